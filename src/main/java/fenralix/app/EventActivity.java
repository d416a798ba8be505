/*
 * Shows one event page in a JavaScript-enabled web view over the app and closes it through
 * closeEvent, which the page's logout call on the javascriptAccessor bridge also reaches. The
 * dontShowAgain flag is the only state closeEvent reads. It starts false, so closing writes
 * nothing unless the flag has been set. A failed load of the page itself puts up a dialog that
 * cannot be cancelled, whose only button goes to EventRetryDialogListener.
 */
package fenralix.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kakao.sdk.user.UserApiClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.callbacks.EventRefreshClickListener;
import app.callbacks.EventRetryDialogListener;
import app.callbacks.EventSignOutLogger;
import app.callbacks.EventToggleClickListener;
import app.storage.FileDownloader;

/**
 * An event of the shop ("URL") shown over the app, with "don't show again today": closing with it
 * ticked keeps today's date as "event_nosee_date", which the screens that open events compare
 * with today. A page that cannot be loaded says so and closes.
 */
public class EventActivity extends Activity {
    public String logTag = "EventActivity";
    public static final String EVENT_URL = "https://app.pelredor.example//service/event/list.s2.asp";

    public WebView webView;
    public boolean dontShowAgain = false;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event);
        // Both listeners are given the activity itself, so they can reach its public fields and
        // closeEvent.
        findViewById(R.id.ivNoSee).setOnClickListener(new EventToggleClickListener(this));
        findViewById(R.id.btnClose).setOnClickListener(new EventRefreshClickListener(this));
        webView = (WebView) findViewById(R.id.webEvent);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new LogoutHandler(), "javascriptAccessor");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only failures of the page itself raise the dialog; a failed image or script
                // inside it is ignored. The isFinishing check keeps a dialog from being shown on a
                // closing activity's window.
                if (request.isForMainFrame() && !isFinishing()) {
                    new AlertDialog.Builder(EventActivity.this)
                            .setMessage(R.string.main_event_error)
                            .setPositiveButton(R.string.main_close, new EventRetryDialogListener(EventActivity.this))
                            .setCancelable(false)
                            .show();
                }
            }
        });
        // Without a "URL" extra, the default event list is opened.
        String url = getIntent().getStringExtra("URL");
        webView.loadUrl(url == null ? EVENT_URL : url);
    }

    /** Closes the event, keeping today as the day not to show events again when that is ticked. */
    public final void closeEvent() {
        if (dontShowAgain) {
            // The date is eight digits, year then month then day. Locale.US keeps the digits ASCII
            // in any device language. commit writes at once rather than in the background, so the
            // next screen already reads the value.
            getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).edit()
                    .putString("event_nosee_date", new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()))
                    .commit();
        }
        finish();
        // Called right after finish, this drops the closing animation.
        overridePendingTransition(0, 0);
    }

    /** The page's calls. */
    public class LogoutHandler {
        public final EventActivity eventActivity = EventActivity.this;

        @JavascriptInterface
        public void logout() {
            // Runs when the page's script calls javascriptAccessor.logout(). The app's login flag
            // is cleared first, whatever the sign-in kind.
            SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
            FileDownloader.setLoggedIn(eventActivity, false);
            // user_sns_site is written by LoginActivity.snsSignedIn. With no stored site, the
            // default "" skips the Kakao sign-out.
            if (prefs.getString("user_sns_site", "").equals("kakao")) {
                UserApiClient.getInstance().logout(new EventSignOutLogger(this));
            }
            // Closing goes through closeEvent, so a set dontShowAgain is still kept.
            closeEvent();
        }
    }
}
