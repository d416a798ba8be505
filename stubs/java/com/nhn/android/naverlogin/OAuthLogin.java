// Stand-in for Naver's com.nhn.android.naverlogin.OAuthLogin (Naver's login SDK is not served by
// Maven Central). It never signs in by itself: a sign-in answers "failed" unless a test has put
// a token in signedInToken first, and API calls answer apiReply (null unless a test set it).
// Only the members the app calls.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;

public class OAuthLogin {
    private static final OAuthLogin INSTANCE = new OAuthLogin();

    /** The access token the next sign-in gives; null (the default) makes it fail. */
    public static String signedInToken;

    /** What the next API call answers (the body the Naver API would send); null by default. */
    public static String apiReply;

    private String accessToken;

    public static OAuthLogin getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        accessToken = signedInToken;
        handler.run(accessToken != null);
    }

    public String getAccessToken(Context context) {
        return accessToken;
    }

    public String requestApi(Context context, String accessToken, String url) {
        return accessToken != null && accessToken.equals(this.accessToken) ? apiReply : null;
    }

    public void logout(Context context) {
        accessToken = null;
    }
}
