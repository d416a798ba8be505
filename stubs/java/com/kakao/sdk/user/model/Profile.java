// Stand-in for the Kakao SDK's com.kakao.sdk.user.model.Profile (the Kakao SDK is not served by
// Maven Central): the profile of a Kakao account. Only the members the app calls.
package com.kakao.sdk.user.model;

public class Profile {
    private final String nickname;

    public Profile(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }
}
