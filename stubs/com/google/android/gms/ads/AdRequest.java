// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), not the library itself:
// only the members the app calls; it shows no ads and uses no network.
package com.google.android.gms.ads;

/** An ad request; carries nothing. */
public final class AdRequest {
    private AdRequest() { }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
