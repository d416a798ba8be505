package fenralix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.UserApiClient;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signs in to Kakao for the shop's member login and returns RESULT_OK with the Kakao user's id
 * ("KAKAO_ID"), nickname ("KAKAO_NAME") and access token ("KAKAO_TOKEN"); a failed or cancelled
 * sign-in returns RESULT_CANCELED. LoginActivity starts it for a result.
 */
public class KakaoLoginActivity extends Activity {
    public static final String TAG = "KakaoLogin";
    public static final String ME_URL = "https://kapi.kakao.com/v2/user/me";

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

    public final void cancel() {
        if (!isFinishing()) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /** Reads the signed-in user ("id", "kakao_account.profile.nickname") and returns them. */
    public final void readUser(final String accessToken) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = null;
                String name = "";
                try {
                    Request request = new Request.Builder().url(ME_URL).header("Authorization", "Bearer " + accessToken).build();
                    try (Response response = new OkHttpClient().newCall(request).execute()) {
                        if (response.isSuccessful() && response.body() != null) {
                            JSONObject user = new JSONObject(response.body().string());
                            id = user.optString("id", null);
                            JSONObject account = user.optJSONObject("kakao_account");
                            JSONObject profile = account == null ? null : account.optJSONObject("profile");
                            name = profile == null ? "" : profile.optString("nickname", "");
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Kakao user not read: " + e.getMessage());
                }
                final String userId = id;
                final String userName = name;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (userId == null) {
                            cancel();
                            return;
                        }
                        Intent data = new Intent();
                        data.putExtra("KAKAO_ID", userId);
                        data.putExtra("KAKAO_NAME", userName);
                        data.putExtra("KAKAO_TOKEN", accessToken);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            }
        }).start();
    }
}
