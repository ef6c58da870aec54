// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), not the library itself:
// only the members the app calls; it shows no ads and uses no network.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Start-up entry point; initialization completes at once. */
public final class MobileAds {
    private MobileAds() { }

    /** Calls the listener (if any) right away with an empty status. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) {
            listener.onInitializationComplete(new InitializationStatus() { });
        }
    }
}
