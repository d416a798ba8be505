/*
 * Starts a Kakao sign-in as soon as the screen is created, using the KakaoTalk app when it can be
 * used and the Kakao account sign-in otherwise. One callback receives the token: without one it
 * cancels, and with one it hands the access token to readUser, which asks for the user and
 * finishes with the result. Each failing path ends in cancel, which also serves the on-screen
 * cancel button.
 */
package fenralix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.UserApiClient;
import com.kakao.sdk.user.model.Account;
import com.kakao.sdk.user.model.Profile;
import com.kakao.sdk.user.model.User;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Signs in to Kakao for the shop's member login and returns RESULT_OK with the Kakao user's id
 * ("KAKAO_ID"), nickname ("KAKAO_NAME") and access token ("KAKAO_TOKEN"); a failed or cancelled
 * sign-in returns RESULT_CANCELED. LoginActivity starts it for a result.
 */
public class KakaoLoginActivity extends Activity {
    public static final String TAG = "KakaoLogin";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sns_login);
        ((TextView) findViewById(R.id.txtLoginMessage)).setText(R.string.main_kakao_login);
        findViewById(R.id.btnLoginCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        // The error argument is not looked at; a null token alone decides that the sign-in failed
        // or was cancelled.
        Function2<OAuthToken, Throwable, Unit> callback = new Function2<OAuthToken, Throwable, Unit>() {
            @Override
            public Unit invoke(OAuthToken token, Throwable error) {
                if (token == null) {
                    cancel();
                } else {
                    readUser(token.getAccessToken());
                }
                return Unit.INSTANCE;
            }
        };
        UserApiClient client = UserApiClient.getInstance();
        if (client.isKakaoTalkLoginAvailable(this)) {
            client.loginWithKakaoTalk(this, callback);
        } else {
            client.loginWithKakaoAccount(this, callback);
        }
    }

    /**
     * The isFinishing check keeps a second caller, such as the button after a callback, from
     * setting the result again on a closing screen.
     */
    public final void cancel() {
        if (!isFinishing()) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /** Asks Kakao for the signed-in user (its id and its account's nickname) and returns them. */
    public final void readUser(final String accessToken) {
        UserApiClient.getInstance().me(new Function2<User, Throwable, Unit>() {
            @Override
            public Unit invoke(User user, Throwable error) {
                // A missing user or id counts as a failed sign-in. The error text, "" when there
                // is none, is only logged.
                if (user == null || user.getId() == null) {
                    Log.d(TAG, "Kakao user not read: " + (error == null ? "" : error.getMessage()));
                    cancel();
                    return Unit.INSTANCE;
                }
                Account account = user.getKakaoAccount();
                Profile profile = account == null ? null : account.getProfile();
                // The nickname falls back to "" when the account, its profile or the nickname is
                // missing, so the result always carries all three extras.
                String name = profile == null || profile.getNickname() == null ? "" : profile.getNickname();
                Intent data = new Intent();
                // The numeric id is sent as its decimal text, so 12345 becomes "12345".
                data.putExtra("KAKAO_ID", String.valueOf(user.getId()));
                data.putExtra("KAKAO_NAME", name);
                data.putExtra("KAKAO_TOKEN", accessToken);
                setResult(RESULT_OK, data);
                finish();
                return Unit.INSTANCE;
            }
        });
    }
}
