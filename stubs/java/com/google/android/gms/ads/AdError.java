// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdError (play-services-ads is
// not served by Maven Central).
package com.google.android.gms.ads;

public class AdError {
}
