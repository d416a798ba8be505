// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds (the Mobile Ads SDK is not
// served by Maven Central). It reports at once that it is ready, with no ad adapters.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
