/*
 * Drives an Instagram OAuth authorization-code sign-in inside a WebView, then exchanges the code
 * and reads the account's media on a worker thread. The WebViewClient watches for navigation to
 * REDIRECT_URI, pulls the code out with authorizationCode and hands it to fetchPhotos. fetchPhotos
 * posts the code to TOKEN_URL, makes one "/me/media" request through InstagramApiClient with a
 * limit of 100, and flattens the reply with parseMedia. Back on the UI thread a missing token
 * cancels; otherwise the token is stored, the photos are published as source 4 and the activity
 * finishes.
 */
package fenralix.app.instagram;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.book.model.ImageSources;
import app.net.ApiParam;
import app.net.InstagramApiClient;
import app.net.RequestParam;
import fenralix.app.R;
import fenralix.app.SnsPhotoList;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signs in to Instagram in a web page (OAuth authorization code), keeps the access token as
 * "account_instagram_session" for the pickers' further pages, and lists the account's photos as
 * source 4 of SelectedPhotos.sources, then returns RESULT_OK; a refused or cancelled sign-in
 * returns RESULT_CANCELED. The photo pickers start it for a result.
 */
public class InstagramLoginActivity extends Activity {
    public static final String TAG = "InstagramLogin";
    /**
     * The source index given to SnsPhotoList.publish.
     */
    public static final int INSTAGRAM_SOURCE = 4;
    /**
     * Sent both in the authorize URL and in the token request, which must carry the same value.
     */
    public static final String CLIENT_ID = "YOUR_INSTAGRAM_APP_ID";
    /**
     * Sent in the authorize URL and in the token exchange, where the two must match, and also the
     * prefix that shouldOverrideUrlLoading watches for.
     */
    public static final String REDIRECT_URI = "https://app.pelredor.example/instagram/auth";
    public static final String AUTHORIZE_URL = "https://api.instagram.com/oauth/authorize";
    /** The shop's server, which exchanges the code at Instagram with the app secret that it alone holds. */
    public static final String TOKEN_URL = "https://app.pelredor.example/instagram/token";

    public WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instagram_login);
        findViewById(R.id.btnLoginCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        webView = (WebView) findViewById(R.id.webLogin);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets every other page, including the sign-in form itself, load
                // normally in the WebView.
                if (!url.startsWith(REDIRECT_URI)) {
                    return false;
                }
                // A null code means the redirect carried no code, as when the person refused, and
                // the sign-in is cancelled.
                String code = authorizationCode(url);
                if (code == null) {
                    cancel();
                } else {
                    // The web view is hidden and the progress view shown while the token and the
                    // photos load.
                    webView.setVisibility(View.GONE);
                    findViewById(R.id.progressLogin).setVisibility(View.VISIBLE);
                    fetchPhotos(code);
                }
                // Returning true keeps the WebView from loading the redirect page itself.
                return true;
            }
        });
        // Uri.Builder encodes each query value; the scope asks for the profile and the media.
        webView.loadUrl(Uri.parse(AUTHORIZE_URL).buildUpon()
                .appendQueryParameter("client_id", CLIENT_ID)
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("scope", "user_profile,user_media")
                .appendQueryParameter("response_type", "code")
                .build().toString());
    }

    /** The code of the redirect, without the "#_" Instagram appends; null when the person refused. */
    public static String authorizationCode(String redirectUrl) {
        // getQueryParameter returns the decoded value, or null when the redirect has no "code" at
        // all.
        String code = Uri.parse(redirectUrl).getQueryParameter("code");
        if (code == null || code.isEmpty()) {
            return null;
        }
        int hash = code.indexOf('#');
        // "abc#_" gives "abc"; a code without '#' is returned as it is.
        return hash < 0 ? code : code.substring(0, hash);
    }

    public final void fetchPhotos(final String code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ImageSources.Photo> photos = new ArrayList<ImageSources.Photo>();
                String token = null;
                try {
                    // The form must carry the same client_id and redirect_uri as the authorize URL
                    // for the code to be accepted.
                    Request request = new Request.Builder().url(TOKEN_URL).post(new FormBody.Builder()
                            .add("client_id", CLIENT_ID)
                            .add("grant_type", "authorization_code")
                            .add("redirect_uri", REDIRECT_URI)
                            .add("code", code)
                            .build()).build();
                    try (Response response = new OkHttpClient().newCall(request).execute()) {
                        if (response.isSuccessful() && response.body() != null) {
                            // The null default leaves token null when the reply has no
                            // access_token, just as a failed reply does.
                            token = new JSONObject(response.body().string()).optString("access_token", null);
                        }
                    }
                    // Media are requested only with a token; without one the UI step below
                    // cancels.
                    if (token != null) {
                        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
                        // The children field expansion brings album children back in the same
                        // reply, which parseMedia needs to list album photos.
                        params.add(new ApiParam("fields", "id,media_type,media_url,thumbnail_url,timestamp,children{id,media_url,media_type}"));
                        params.add(new ApiParam("limit", "100"));
                        photos.addAll(parseMedia(new InstagramApiClient(token).request("GET", "/me/media", params)));
                    }
                } catch (Exception e) {
                    // An error after the token was obtained still counts as a sign-in: the token
                    // is kept and an empty list is published with RESULT_OK.
                    Log.d(TAG, "Instagram photos not read: " + e.getMessage());
                }
                // Copied into a final local so that the inner Runnable can capture it.
                final String accessToken = token;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (accessToken == null) {
                            cancel();
                            return;
                        }
                        // commit stores the token synchronously before the photos are published.
                        getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit()
                                .putString("account_instagram_session", accessToken).commit();
                        SnsPhotoList.publish(INSTAGRAM_SOURCE, photos);
                        setResult(RESULT_OK);
                        finish();
                        overridePendingTransition(0, 0);
                    }
                });
            }
        }).start();
    }

    /**
     * Used by the cancel button, a refused sign-in and a failed token exchange, each finishing
     * without a transition animation.
     */
    public final void cancel() {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * The photos of a "/me/media" reply, as the pickers' Instagram loaders list them: images, and
     * each image child j of an album as a photo of its own (media id "<album id>_<j>", j counting
     * all the album's children, with the album's date); videos, and albums' videos, are left out.
     * timestamp "2020-01-02T…" becomes "2020.01.02".
     */
    public static List<ImageSources.Photo> parseMedia(String json) throws JSONException {
        List<ImageSources.Photo> photos = new ArrayList<ImageSources.Photo>();
        // A reply without "data" gives an empty list.
        JSONArray data = new JSONObject(json).optJSONArray("data");
        if (data == null) {
            return photos;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject media = data.getJSONObject(i);
            String url = media.optString("media_url", "");
            // Entries without a media_url or of type VIDEO are skipped, so an album also needs its
            // own media_url to reach the child loop below.
            if (url.isEmpty() || "VIDEO".equals(media.optString("media_type"))) {
                continue;
            }
            String timestamp = media.optString("timestamp", "");
            String date = timestamp.length() >= 10 ? timestamp.substring(0, 10).replace("-", ".") : timestamp;
            // The album itself is not added; only its image children are, all sharing the album's
            // date.
            if ("CAROUSEL_ALBUM".equals(media.optString("media_type"))) {
                JSONObject children = media.optJSONObject("children");
                JSONArray album = children == null ? null : children.optJSONArray("data");
                // j counts every child, so a skipped video still uses up its number: children
                // image, video, image give ids "<id>_0" and "<id>_2".
                for (int j = 0; album != null && j < album.length(); j++) {
                    JSONObject child = album.getJSONObject(j);
                    String childUrl = child.optString("media_url", "");
                    if (!childUrl.isEmpty() && "IMAGE".equals(child.optString("media_type"))) {
                        // A child's media_url serves as both the full image and the thumbnail, and
                        // width and height are 0 because they are not requested.
                        photos.add(SnsPhotoList.photo(media.optString("id", "") + "_" + j, childUrl, childUrl, date, 0, 0));
                    }
                }
                continue;
            }
            // thumbnail_url is used when present; otherwise media_url doubles as the thumbnail.
            photos.add(SnsPhotoList.photo(media.optString("id", ""), url, media.optString("thumbnail_url", url), date, 0, 0));
        }
        return photos;
    }
}
