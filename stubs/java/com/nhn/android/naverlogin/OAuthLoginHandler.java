// Stand-in for Naver's com.nhn.android.naverlogin.OAuthLoginHandler (Naver's login SDK is not
// served by Maven Central): told whether a sign-in succeeded.
package com.nhn.android.naverlogin;

import android.os.Handler;

public abstract class OAuthLoginHandler extends Handler {
    public abstract void run(boolean success);
}
