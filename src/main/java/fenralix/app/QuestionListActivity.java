/*
 * Shows the member's question list in a WebView, loaded with the saved auto-login id as the
 * login_id query parameter, and lets the page call back through a bridge named javascriptAccessor.
 * A questionSent call opens a dialog that offers rating the app or returning to the main screen; a
 * logout call clears the app's logged-in flag, also signs a Kakao member out through the Kakao
 * SDK, and closes the screen.
 */
package fenralix.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.kakao.sdk.user.UserApiClient;

import app.callbacks.QuestionListSignOutLogger;
import app.callbacks.QuestionRateClickListener;
import app.callbacks.QuestionToMainClickListener;
import app.storage.FileDownloader;

/**
 * The member's questions to the shop in a web page. When the page says a question was sent, the
 * screen asks for a rating of the app (to the store, or back to the main screen); when it asks
 * for a logout, the member and a Kakao sign-in are signed out.
 */
public class QuestionListActivity extends Activity {
    public String logTag = "QuestionListActivity";
    public static final String QUESTION_URL = "https://app.pelredor.example//service/question/list.asp";

    public WebView webView;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_page);
        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.main_question);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps the page's links inside this WebView instead of handing them
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        // The page calls javascriptAccessor.questionSent() and javascriptAccessor.logout(); both
        // are methods of LogoutHandler.
        webView.addJavascriptInterface(new LogoutHandler(), "javascriptAccessor");
        // appendQueryParameter URL-encodes the stored id, so an id with reserved characters still
        // reaches the server as one value.
        webView.loadUrl(Uri.parse(QUESTION_URL).buildUpon()
                .appendQueryParameter("login_id", prefs.getString("autologin_userid", ""))
                .build().toString());
    }

    /** The page's calls. */
    public class LogoutHandler {
        /**
         * The enclosing activity, used as the Context of the dialog and its two button listeners.
         */
        public final QuestionListActivity questionActivity = QuestionListActivity.this;

        @JavascriptInterface
        public void questionSent() {
            // WebView calls bridge methods on a background thread, so the dialog is built and
            // shown on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(questionActivity)
                            .setMessage(R.string.main_rate_app)
                            .setPositiveButton(R.string.main_rate, new QuestionRateClickListener(questionActivity))
                            .setNegativeButton(R.string.main_go_main, new QuestionToMainClickListener(questionActivity))
                            .show();
                }
            });
        }

        @JavascriptInterface
        public void logout() {
            SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
            // The local logged-in flag is cleared for every member, whatever site they signed in
            // with.
            FileDownloader.setLoggedIn(questionActivity, false);
            // Only a member whose saved sns site is "kakao" is also signed out of the Kakao SDK;
            // others are signed out locally only.
            if (prefs.getString("user_sns_site", "").equals("kakao")) {
                UserApiClient.getInstance().logout(new QuestionListSignOutLogger(this));
            }
            Log.d(logTag, "Member signed out");
            finish();
        }
    }
}
