// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), not the library itself:
// only the members the app calls; it shows no ads and uses no network.
package com.google.android.gms.ads.initialization;

/** Called when initialization has finished. */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
