package fenralix.app.kakao;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.story.StoryApiClient;
import com.kakao.sdk.story.model.Story;
import com.kakao.sdk.story.model.StoryImage;
import com.kakao.sdk.user.UserApiClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.book.model.ImageSources;
import app.kakao.KakaoLoginResultHandler;
import app.kakao.KakaoLoginResultHandlerAlt;
import fenralix.app.R;
import fenralix.app.SnsPhotoList;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Signs in to Kakao and lists the photos of the account's Kakao Story as source 1 of
 * SelectedPhotos.sources, then returns RESULT_OK; a failed or cancelled sign-in returns
 * RESULT_CANCELED. The photo pickers start it for a result.
 */
public class NewKaKaoLoginActivity extends Activity {
    public static final String TAG = "NewKaKaoLogin";
    public static final int KAKAO_SOURCE = 1;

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
        getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit()
                .putString("account_kakao", token.getAccessToken())
                .putBoolean("selphotofromkakao", true)
                .commit();
        StoryApiClient.getInstance().stories(new Function2<List<Story>, Throwable, Unit>() {
            @Override
            public Unit invoke(List<Story> stories, Throwable error) {
                if (stories == null) {
                    Log.d(TAG, "Kakao Story photos not read: " + (error == null ? "" : error.getMessage()));
                }
                SnsPhotoList.publish(KAKAO_SOURCE, storyPhotos(stories));
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(0, 0);
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * The photos of the account's stories: every image of every story, in order, with its original
     * as url and its small size as thumbnail, dated by the story's day (UTC) as "2014.06.02".
     */
    public static List<ImageSources.Photo> storyPhotos(List<Story> stories) {
        List<ImageSources.Photo> photos = new ArrayList<ImageSources.Photo>();
        if (stories == null) {
            return photos;
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (Story story : stories) {
            if (story.getMedia() == null) {
                continue;
            }
            String date = story.getCreatedAt() == null ? "" : day.format(story.getCreatedAt());
            for (int m = 0; m < story.getMedia().size(); m++) {
                StoryImage image = story.getMedia().get(m);
                String original = image.getOriginal();
                if (original == null || original.isEmpty()) {
                    continue;
                }
                String thumb = image.getSmall() == null ? original : image.getSmall();
                photos.add(SnsPhotoList.photo(story.getId() + "_" + m, original, thumb, date, 0, 0));
            }
        }
        return photos;
    }
}
