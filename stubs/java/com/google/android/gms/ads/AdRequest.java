// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (the Mobile Ads SDK is not
// served by Maven Central).
package com.google.android.gms.ads;

public class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
