// Stand-in for the Kakao SDK's com.kakao.sdk.user.model.User (the Kakao SDK is not served by Maven
// Central): the signed-in user that UserApiClient.me() answers. Only the members the app calls.
package com.kakao.sdk.user.model;

public class User {
    private final Long id;
    private final Account kakaoAccount;

    public User(Long id, Account kakaoAccount) {
        this.id = id;
        this.kakaoAccount = kakaoAccount;
    }

    public Long getId() {
        return id;
    }

    public Account getKakaoAccount() {
        return kakaoAccount;
    }
}
