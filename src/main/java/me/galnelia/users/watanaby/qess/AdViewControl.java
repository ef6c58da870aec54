/*
 * Loads a banner ad into the activity's adView with a default request, then initializes the Mobile
 * Ads SDK with an empty completion callback.
 */
package me.galnelia.users.watanaby.qess;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class AdViewControl {
	static void init(MainActivity mainActivity) {
		AdView adView = mainActivity.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		MobileAds.initialize(mainActivity, initializationStatus -> { });
	}
}
