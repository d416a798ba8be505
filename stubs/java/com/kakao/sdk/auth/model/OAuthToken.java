// Stand-in for the Kakao SDK's com.kakao.sdk.auth.model.OAuthToken (the Kakao SDK is not served by
// Maven Central): the tokens a Kakao sign-in gives. Only the members the app calls.
package com.kakao.sdk.auth.model;

public class OAuthToken {
    private final String accessToken;

    public OAuthToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
