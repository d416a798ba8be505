/*
 * Loads one shop member page, chosen by pageUrl from the "Where" extra, and lets its script drive
 * the screen through LoginHandler, whose calls are moved to the UI thread. SNS sign-ins run in
 * different ways. Kakao and Apple are activities started for a result, and Google is its sign-in
 * intent. Naver is its own login activity followed by a profile request on a worker thread. Each
 * successful sign-in ends in snsSignedIn, which stores the account and reloads the login page with
 * it. The page's later loginSuccess or guestLogin call ends in loggedIn, which returns the result
 * and closes the screen.
 */
package fenralix.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import org.json.JSONObject;

import app.storage.FileDownloader;
import fenralix.app.apple.AppleLoginActivity;

/**
 * The shop's member pages (login, sign-up, coupons, or the page of "URL") in a web view. The page
 * reports a member login through the "javascriptAccessor" bridge (LoginHandler); a sign-in with
 * Kakao, Naver, Google or Apple asked for by the page (or at once, by the extra "naverlogin",
 * "kakaologin" or "applelogin") is made here and handed back to the login page as sns_site/sns_id/sns_key. After a login the screen returns RESULT_OK with "MENU" 1 (the
 * main page) and the "ClickData" it was started with, and opens the order list first when
 * "openpage" is "orderlist".
 */
public class LoginActivity extends Activity {
    public String TAG = "LoginActivity";
    public static final String LOGIN_URL = "https://app.pelredor.example//service/member/login.asp";
    public static final String JOIN_URL = "https://app.pelredor.example//service/member/join.asp";
    public static final String COUPON_URL = "https://app.pelredor.example//service/mypage/coupon.asp";
    public static final String ACCOUNT_URL = "https://app.pelredor.example//service/mypage/account.asp";
    public static final String NAVER_PROFILE_URL = "https://openapi.naver.com/v1/nid/me";
    /**
     * onActivityResult matches these codes to the sign-in that returned. Naver has none, since its
     * result arrives through a handler.
     */
    public static final int RC_KAKAO = 31;
    public static final int RC_GOOGLE = 32;
    public static final int RC_APPLE = 33;

    public WebView webView;
    /**
     * Both extras are kept from onCreate until loggedIn builds the result; either may be null.
     */
    public String clickData;
    public String openPage;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        Intent intent = getIntent();
        clickData = intent.getStringExtra("ClickData");
        openPage = intent.getStringExtra("openpage");

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.webLogin);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new LoginHandler(), "javascriptAccessor");
        // The stored member id is "" before any login, and pageUrl passes it on as it is for the
        // account page.
        webView.loadUrl(pageUrl(intent.getIntExtra("Where", 0), intent.getStringExtra("URL"),
                getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getString("autologin_userid", "")));

        // Each extra that is set starts its sign-in at once, while the page is still loading; if
        // several are set, several sign-ins start.
        if (intent.getBooleanExtra("naverlogin", false)) {
            snsLogin("naver");
        }
        if (intent.getBooleanExtra("kakaologin", false)) {
            snsLogin("kakao");
        }
        if (intent.getBooleanExtra("applelogin", false)) {
            snsLogin("apple");
        }
    }

    /**
     * The page for "Where": 2 the account page of the signed-in member userId, 3 sign-up, 4 the given
     * url, 5 coupons, anything else the login page.
     */
    public static String pageUrl(int where, String url, String userId) {
        // For example, where 2 with userId "kim" gives ACCOUNT_URL?login_id=kim, with the id
        // URL-encoded.
        if (where == 2) {
            return Uri.parse(ACCOUNT_URL).buildUpon().appendQueryParameter("login_id", userId).toString();
        } else if (where == 3) {
            return JOIN_URL;
        } else if (where == 4 && url != null) {
            return url;
        } else if (where == 5) {
            return COUPON_URL;
        }
        return LOGIN_URL;
    }

    /** The page's calls, made on the web view's thread and handed to the screen's thread. */
    public class LoginHandler {
        public final LoginActivity loginActivity = LoginActivity.this;

        @JavascriptInterface
        public void loginSuccess(final String userId, final String userName, final String email, final String mobile) {
            // Bridge methods run on a WebView thread, not the UI thread, so the preference writes
            // and loggedIn are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences.Editor edit = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).edit();
                    // Other screens read these keys: the order screens send autologin_userid as
                    // login_id, and a "guest" of "0" marks a member rather than a guest.
                    edit.putString("autologin_userid", userId);
                    edit.putString("username", userName);
                    edit.putString("user_email", email);
                    edit.putString("user_mobile", mobile);
                    edit.putBoolean("autologin", true);
                    edit.putString("guest", "0");
                    // commit writes synchronously, so the values are stored before loggedIn
                    // finishes the screen.
                    edit.commit();
                    FileDownloader.setLoggedIn(LoginActivity.this, true);
                    loggedIn();
                }
            });
        }

        @JavascriptInterface
        public void guestLogin() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the guest flag changes; the stored member id and the login flag stay as
                    // they were.
                    getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).edit().putString("guest", "1").commit();
                    loggedIn();
                }
            });
        }

        @JavascriptInterface
        public void snsLogin(final String site) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The qualified call reaches the activity's snsLogin. Unqualified, the name
                    // would resolve to this bridge method, which would post itself again.
                    LoginActivity.this.snsLogin(site);
                }
            });
        }

        @JavascriptInterface
        public void close() {
            finish();
        }
    }

    public final void loggedIn() {
        // The order list is started before finish, so it opens over the screen that this one
        // returns to.
        if ("orderlist".equals(openPage)) {
            startActivity(new Intent(this, OrderListActivity.class));
        }
        Intent data = new Intent();
        // MENU 1 asks the caller for its main page; ClickData goes back only when it came in.
        data.putExtra("MENU", 1);
        if (clickData != null) {
            data.putExtra("ClickData", clickData);
        }
        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(0, 0);
    }

    /** Starts the sign-in of site: "kakao", "naver", "google" or "apple". */
    public final void snsLogin(String site) {
        // Any other site starts nothing.
        if (site.equals("kakao")) {
            startActivityForResult(new Intent(this, KakaoLoginActivity.class), RC_KAKAO);
        } else if (site.equals("google")) {
            // The e-mail is requested too, though only the id and display name are used below.
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
            startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), RC_GOOGLE);
        } else if (site.equals("apple")) {
            startActivityForResult(new Intent(this, AppleLoginActivity.class), RC_APPLE);
        } else if (site.equals("naver")) {
            // The SDK is set up on every Naver sign-in before its login activity starts; a failed
            // or cancelled login is dropped without a message.
            final OAuthLogin naver = OAuthLogin.getInstance();
            naver.init(this, "YOUR_NAVER_CLIENT_ID", "YOUR_NAVER_CLIENT_SECRET", getString(R.string.app_name));
            naver.startOauthLoginActivity(this, new OAuthLoginHandler() {
                @Override
                public void run(boolean success) {
                    if (success) {
                        readNaverProfile(naver.getAccessToken(LoginActivity.this));
                    }
                }
            });
        }
    }

    public final void readNaverProfile(final String accessToken) {
        // The profile request is a blocking network call, so it runs on its own thread and only
        // its result is posted to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reply = OAuthLogin.getInstance().requestApi(LoginActivity.this, accessToken, NAVER_PROFILE_URL);
                try {
                    // The reply must be a JSON object whose "response" member holds id and name,
                    // and optString gives "" for either one if it is missing. A missing or
                    // malformed reply is only logged, leaving the page as it was.
                    final JSONObject profile = new JSONObject(reply).getJSONObject("response");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            snsSignedIn("naver", profile.optString("id"), profile.optString("name"), accessToken);
                        }
                    });
                } catch (Exception e) {
                    Log.d(TAG, "Naver profile not read: " + e.getMessage());
                }
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Google is handled before the result-code check, because a cancelled or failed Google
        // sign-in comes back from the intent as an ApiException, which is caught and logged.
        if (requestCode == RC_GOOGLE) {
            try {
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                // Google gives no token here, so sns_key is sent empty.
                snsSignedIn("google", account.getId(), account.getDisplayName(), "");
            } catch (ApiException e) {
                Log.d(TAG, "Google sign-in failed: " + e.getStatusCode());
            }
            return;
        }
        // A cancelled Kakao or Apple sign-in, or one without data, does nothing and leaves the
        // login page shown.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == RC_KAKAO) {
            snsSignedIn("kakao", data.getStringExtra("KAKAO_ID"), data.getStringExtra("KAKAO_NAME"), data.getStringExtra("KAKAO_TOKEN"));
        } else if (requestCode == RC_APPLE) {
            // Apple returns no name, so an empty one is stored.
            snsSignedIn("apple", data.getStringExtra("APPLE_ID"), "", data.getStringExtra("APPLE_TOKEN"));
        }
    }

    /** Keeps the SNS account and lets the login page log it in as a member. */
    public final void snsSignedIn(String site, String id, String name, String key) {
        // These values outlive the screen: EventActivity's logout reads user_sns_site to decide on
        // a Kakao sign-out.
        SharedPreferences.Editor edit = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).edit();
        edit.putString("user_sns_site", site);
        edit.putString("user_sns_id", id);
        edit.putString("user_sns_name", name);
        edit.putString("user_sns_key", key);
        edit.commit();
        // The name is stored but not sent. With site "kakao", id "12345" and key "abc", the page
        // gets sns_site=kakao&sns_id=12345&sns_key=abc appended, with each value URL-encoded.
        webView.loadUrl(Uri.parse(LOGIN_URL).buildUpon()
                .appendQueryParameter("sns_site", site)
                .appendQueryParameter("sns_id", id)
                .appendQueryParameter("sns_key", key)
                .build().toString());
    }
}
