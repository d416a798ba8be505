// Stand-in for the Kakao SDK's com.kakao.sdk.user.UserApiClient (the Kakao SDK is not served by
// Maven Central). It never signs in by itself: every sign-in answers "cancelled" unless a test
// has put a token in signedInToken first, and me() answers "not signed in" unless a test has also
// put the account's user in signedInUser. Only the members the app calls.
package com.kakao.sdk.user;

import android.content.Context;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.model.User;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class UserApiClient {
    private static final UserApiClient INSTANCE = new UserApiClient();

    /** The token the next sign-in hands back; null (the default) makes it answer "cancelled". */
    public static OAuthToken signedInToken;

    /** The user of the signed-in account, as me() answers it; null (the default) answers "not signed in". */
    public static User signedInUser;

    public static UserApiClient getInstance() {
        return INSTANCE;
    }

    public boolean isKakaoTalkLoginAvailable(Context context) {
        return false;
    }

    public void loginWithKakaoTalk(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        answer(callback);
    }

    public void loginWithKakaoAccount(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        answer(callback);
    }

    public void me(Function2<? super User, ? super Throwable, Unit> callback) {
        if (signedInToken != null && signedInUser != null) {
            callback.invoke(signedInUser, null);
        } else {
            callback.invoke(null, new IllegalStateException("Kakao not signed in (stand-in)"));
        }
    }

    /** Signing out and unlinking need no server here: both answer at once with no error. */
    public void logout(Function1<? super Throwable, Unit> callback) {
        callback.invoke(null);
    }

    public void unlink(Function1<? super Throwable, Unit> callback) {
        callback.invoke(null);
    }

    private static void answer(Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        if (signedInToken != null) {
            callback.invoke(signedInToken, null);
        } else {
            callback.invoke(null, new IllegalStateException("Kakao sign-in cancelled (stand-in)"));
        }
    }
}
