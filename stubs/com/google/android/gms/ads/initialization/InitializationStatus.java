// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), not the library itself:
// only the members the app calls; it shows no ads and uses no network.
package com.google.android.gms.ads.initialization;

/** Result of initialization; this stand-in reports nothing in it. */
public interface InitializationStatus {
}
