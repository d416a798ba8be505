package fenralix.app.kakao;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.UserApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.book.model.ImageSources;
import app.kakao.KakaoLoginResultHandler;
import app.kakao.KakaoLoginResultHandlerAlt;
import fenralix.app.R;
import fenralix.app.SnsPhotoList;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signs in to Kakao and lists the photos of the account's Kakao Story as source 1 of
 * SelectedPhotos.sources, then returns RESULT_OK; a failed or cancelled sign-in returns
 * RESULT_CANCELED. The photo pickers start it for a result.
 */
public class NewKaKaoLoginActivity extends Activity {
    public static final String TAG = "NewKaKaoLogin";
    public static final int KAKAO_SOURCE = 1;
    public static final String STORIES_URL = "https://kapi.kakao.com/v1/api/story/mystories";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sns_login);
        ((TextView) findViewById(R.id.txtLoginMessage)).setText(R.string.main_kakao_login);
        findViewById(R.id.btnLoginCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLoginResult(null, null);
            }
        });

        // Kakao Talk's own sign-in when the app is there, else the Kakao account page.
        UserApiClient client = UserApiClient.getInstance();
        if (client.isKakaoTalkLoginAvailable(this)) {
            client.loginWithKakaoTalk(this, new KakaoLoginResultHandler(this));
        } else {
            client.loginWithKakaoAccount(this, new KakaoLoginResultHandlerAlt(this));
        }
    }

    /** The answer of the sign-in: a token, or an error (both null when the person cancels here). */
    public void handleLoginResult(OAuthToken token, Throwable error) {
        if (isFinishing()) {
            return;
        }
        if (token == null) {
            if (error != null) {
                Log.d(TAG, "Kakao sign-in failed: " + error.getMessage());
            }
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        final String accessToken = token.getAccessToken();
        getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit()
                .putString("account_kakao", accessToken)
                .putBoolean("selphotofromkakao", true)
                .commit();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ImageSources.Photo> photos = new ArrayList<ImageSources.Photo>();
                try {
                    Request request = new Request.Builder().url(STORIES_URL)
                            .header("Authorization", "Bearer " + accessToken).build();
                    try (Response response = new OkHttpClient().newCall(request).execute()) {
                        if (response.isSuccessful() && response.body() != null) {
                            photos.addAll(parseStories(response.body().string()));
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Kakao Story photos not read: " + e.getMessage());
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SnsPhotoList.publish(KAKAO_SOURCE, photos);
                        setResult(RESULT_OK);
                        finish();
                        overridePendingTransition(0, 0);
                    }
                });
            }
        }).start();
    }

    /**
     * The photos of a Kakao Story "mystories" reply: every image of every story, in order, with
     * its original as url and its small size as thumbnail; created_at "2014-06-02T05:03:02Z"
     * becomes "2014.06.02".
     */
    public static List<ImageSources.Photo> parseStories(String json) throws JSONException {
        List<ImageSources.Photo> photos = new ArrayList<ImageSources.Photo>();
        JSONArray stories = new JSONArray(json);
        for (int i = 0; i < stories.length(); i++) {
            JSONObject story = stories.getJSONObject(i);
            JSONArray media = story.optJSONArray("media");
            if (media == null) {
                continue;
            }
            String created = story.optString("created_at", "");
            String date = created.length() >= 10 ? created.substring(0, 10).replace("-", ".") : created;
            for (int m = 0; m < media.length(); m++) {
                JSONObject image = media.getJSONObject(m);
                String original = image.optString("original", "");
                if (original.isEmpty()) {
                    continue;
                }
                String thumb = image.optString("small", image.optString("medium", original));
                photos.add(SnsPhotoList.photo(story.optString("id", "") + "_" + m, original, thumb, date, 0, 0));
            }
        }
        return photos;
    }
}
