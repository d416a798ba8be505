/*
 * Passes a login callback's two arguments to the activity's handleLoginResult, cast to an
 * OAuthToken and a Throwable, and returns null.
 */
package app.kakao;

import com.kakao.sdk.auth.model.OAuthToken;

import kotlin.jvm.functions.Function2;

import fenralix.app.kakao.NewKaKaoLoginActivity;

public final class KakaoLoginResultHandlerAlt implements Function2 {
    public final NewKaKaoLoginActivity activity;

    public KakaoLoginResultHandlerAlt(NewKaKaoLoginActivity newKaKaoLoginActivity) {
        this.activity = newKaKaoLoginActivity;
    }

    @Override
    public final Object invoke(Object token, Object error) {
        NewKaKaoLoginActivity newKaKaoLoginActivity = this.activity;
        // Both casts accept null, so either argument may be absent; any other type throws
        // ClassCastException before the activity is reached.
        OAuthToken oAuthToken = (OAuthToken) token;
        Throwable throwable = (Throwable) error;
        newKaKaoLoginActivity.handleLoginResult(oAuthToken, throwable);
        return null;
    }
}
