// Stand-in for the Kakao SDK's com.kakao.sdk.user.model.Account (the Kakao SDK is not served by
// Maven Central): the Kakao account of a User. Only the members the app calls.
package com.kakao.sdk.user.model;

public class Account {
    private final Profile profile;

    public Account(Profile profile) {
        this.profile = profile;
    }

    public Profile getProfile() {
        return profile;
    }
}
