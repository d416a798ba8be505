/*
 * Runs Google sign-in with the read-only Photos library scope, then reads every page of the
 * account's media on a worker thread and hands the images to SnsPhotoList. onCreate starts the
 * sign-in intent straight away, and onActivityResult takes the signed-in account from the result.
 * A background thread then gets an OAuth token, follows nextPageToken until none is left, and
 * parses each page with parseMediaItems. The outcome goes back to the UI thread, where a failure
 * calls cancel() and success records "selphotofromgoogle", publishes the list as source 2 and
 * finishes.
 */
package fenralix.app.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.book.model.ImageSources;
import fenralix.app.R;
import fenralix.app.SnsPhotoList;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signs in to Google and lists the account's photos as source 2 of SelectedPhotos.sources, then
 * returns RESULT_OK; a failed or cancelled sign-in, or a failed read, returns RESULT_CANCELED. The photo pickers
 * start it for a result.
 */
public class GoogleSignInActivity extends Activity {
    public static final String TAG = "GoogleSignIn";
    /**
     * The source index given to SnsPhotoList.publish.
     */
    public static final int GOOGLE_SOURCE = 2;
    /**
     * The request code of the sign-in screen; results arriving with any other code are ignored.
     */
    public static final int RC_SIGN_IN = 9001;
    /**
     * Requested at sign-in and again as "oauth2:" plus this scope when the token is fetched, so
     * both places use the same scope.
     */
    public static final String PHOTOS_SCOPE = "https://www.googleapis.com/auth/photoslibrary.readonly";
    /**
     * The first-page URL; later pages append "&pageToken=", which works because this URL already
     * carries a query string.
     */
    public static final String MEDIA_URL = "https://photoslibrary.googleapis.com/v1/mediaItems?pageSize=100";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sns_login);
        ((TextView) findViewById(R.id.txtLoginMessage)).setText(R.string.main_google_login);
        findViewById(R.id.btnLoginCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(PHOTOS_SCOPE))
                .build();
        // Sign-in starts as soon as the screen is created; meanwhile the layout only shows the
        // message and the cancel button.
        startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        final GoogleSignInAccount account;
        try {
            // getResult throws ApiException when sign-in fails or is cancelled, and that path ends
            // with RESULT_CANCELED.
            account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
        } catch (ApiException e) {
            Log.d(TAG, "Google sign-in failed: " + e.getStatusCode());
            cancel();
            return;
        }
        // The token and the pages are fetched on a plain thread because network calls and
        // GoogleAuthUtil.getToken block; the outcome is posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ImageSources.Photo> photos = new ArrayList<ImageSources.Photo>();
                // A one-element array because the inner Runnable can capture only effectively
                // final locals, yet the flag is set both in the loop and in the catch.
                final boolean[] failed = {false};
                try {
                    String token = GoogleAuthUtil.getToken(GoogleSignInActivity.this, account.getAccount(), "oauth2:" + PHOTOS_SCOPE);
                    String url = MEDIA_URL;
                    // Pages are read while the reply names a next page.
                    while (url != null) {
                        Request request = new Request.Builder().url(url).header("Authorization", "Bearer " + token).build();
                        String body;
                        // try-with-resources closes each response once its body has been read.
                        try (Response response = new OkHttpClient().newCall(request).execute()) {
                            // A failed reply or a missing body stops the paging and marks the
                            // whole read failed, so pages already read are dropped by the cancel
                            // that follows.
                            if (!response.isSuccessful() || response.body() == null) {
                                failed[0] = true;
                                break;
                            }
                            body = response.body().string();
                        }
                        photos.addAll(parseMediaItems(body));
                        // On the last page there is no nextPageToken, so next is "" and url
                        // becomes null, which ends the loop; a token "abc" gives MEDIA_URL +
                        // "&pageToken=abc".
                        String next = new JSONObject(body).optString("nextPageToken", "");
                        url = next.isEmpty() ? null : MEDIA_URL + "&pageToken=" + next;
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Google photos not read: " + e.getMessage());
                    // Any exception, whether from the token, the network or malformed JSON, counts
                    // as a failed read.
                    failed[0] = true;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (failed[0]) {
                            cancel();
                            return;
                        }
                        // commit writes the flag synchronously before the list is published and
                        // the activity finishes.
                        getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit().putBoolean("selphotofromgoogle", true).commit();
                        // Publishing happens only when every page was read without a failure.
                        SnsPhotoList.publish(GOOGLE_SOURCE, photos);
                        setResult(RESULT_OK);
                        finish();
                        overridePendingTransition(0, 0);
                    }
                });
            }
        }).start();
    }

    /**
     * Used by the cancel button, a failed sign-in and a failed read alike, each finishing without
     * a transition animation.
     */
    public final void cancel() {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * The images of one page of a Google Photos mediaItems reply. A base url is fetched whole with
     * "=d" and as a thumbnail with a size; the extension comes from the file name, and
     * creationTime "2020-01-02T…" becomes "2020.01.02". Videos are left out.
     */
    public static List<ImageSources.Photo> parseMediaItems(String json) throws JSONException {
        // A reply without "mediaItems" gives an empty list.
        List<ImageSources.Photo> photos = new ArrayList<ImageSources.Photo>();
        JSONArray items = new JSONObject(json).optJSONArray("mediaItems");
        if (items == null) {
            return photos;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!item.optString("mimeType", "").startsWith("image/")) {
                continue;
            }
            // getString throws JSONException when an image has no baseUrl, and the caller then
            // fails the whole read.
            String baseUrl = item.getString("baseUrl");
            JSONObject meta = item.optJSONObject("mediaMetadata");
            String created = meta == null ? "" : meta.optString("creationTime", "");
            // "2020-01-02T10:00:00Z" gives "2020.01.02"; a string shorter than 10 characters, ""
            // included, passes unchanged.
            String date = created.length() >= 10 ? created.substring(0, 10).replace("-", ".") : created;
            // Width and height stay 0 when mediaMetadata is missing.
            int width = meta == null ? 0 : meta.optInt("width", 0);
            int height = meta == null ? 0 : meta.optInt("height", 0);
            ImageSources.Photo photo = SnsPhotoList.photo(item.optString("id", ""), baseUrl + "=d", baseUrl + "=w300-h300-c", date, width, height);
            String name = item.optString("filename", "");
            // lastIndexOf returns -1 when there is no dot, so the whole name becomes the
            // extension: "IMG_1.JPG" gives "JPG", "photo" gives "photo", and "" gives "".
            photo.extension = name.substring(name.lastIndexOf(".") + 1);
            photos.add(photo);
        }
        return photos;
    }
}
