// Stand-in for Google Mobile Ads' com.google.android.gms.ads.LoadAdError (the Mobile Ads SDK is
// not served by Maven Central).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
