// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.FullScreenContentCallback
// (play-services-ads is not served by Maven Central).
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
