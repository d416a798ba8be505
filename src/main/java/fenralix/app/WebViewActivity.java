package fenralix.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.callbacks.AdCallback;
import app.callbacks.AdsInitListener;

/**
 * A page of the shop ("URL") under a title bar ("TITLE"). The page's menu clicks come back to the
 * caller as RESULT_OK with "ClickData", and its requests for the main page, the login or the
 * sign-up as "MENU" 1, 15 or 16. Leaving the page shows an interstitial ad when one is loaded.
 */
public class WebViewActivity extends Activity {
    public String TAG = "WebViewActivity";
    public static final String AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    public WebView webView;
    /** Opened as a menu of its own ("ISROOT"): "back" leaves at once instead of going back a page. */
    public boolean isRoot;
    public InterstitialAd interstitialAd;
    /** What waits for the ad shown on leaving to close; null when nothing waits. */
    public Runnable pendingAction;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_page);
        Intent intent = getIntent();
        isRoot = intent.getBooleanExtra("ISROOT", false);
        String title = intent.getStringExtra("TITLE");
        ((TextView) findViewById(R.id.txtTitle)).setText(title == null ? "" : title);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new PageBridge(), "javascriptAccessor");
        String url = intent.getStringExtra("URL");
        if (url != null) {
            webView.loadUrl(url);
        }
        MobileAds.initialize(this, new AdsInitListener(this));
    }

    public class PageBridge {
        @JavascriptInterface
        public void getClickData(final String menuId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent data = new Intent();
                    data.putExtra("ClickData", menuId);
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void callFenralixAppMsg(final String callUrl, String data2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    returnMenu(menuOf(callUrl));
                }
            });
        }
    }

    /** "MENU" of a page request: "member_login" 15, "member_regist" 16, anything else 1. */
    public static int menuOf(String callUrl) {
        if ("member_login".equals(callUrl)) {
            return 15;
        } else if ("member_regist".equals(callUrl)) {
            return 16;
        }
        return 1;
    }

    public final void returnMenu(int menu) {
        Intent data = new Intent();
        data.putExtra("MENU", menu);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (!isRoot && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        Runnable leave = new Runnable() {
            @Override
            public void run() {
                finish();
                overridePendingTransition(0, 0);
            }
        };
        if (interstitialAd != null) {
            pendingAction = leave;
            interstitialAd.show(this);
        } else {
            leave.run();
        }
    }

    /**
     * Loads the next interstitial. After an ad failed to show (showWhenLoaded) the new one is
     * shown as soon as it is there, and when none comes the waiting action runs without it.
     */
    public final void requestAd(final boolean showWhenLoaded) {
        InterstitialAd.load(this, AD_UNIT_ID, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                ad.setFullScreenContentCallback(new AdCallback(WebViewActivity.this));
                if (showWhenLoaded) {
                    ad.show(WebViewActivity.this);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Log.d(TAG, "Ad not loaded: " + error);
                interstitialAd = null;
                if (showWhenLoaded) {
                    afterAdClosed(WebViewActivity.this, pendingAction != null);
                }
            }
        });
    }

    /** Runs what waited for the ad, or else loads the next ad. */
    public static void afterAdClosed(WebViewActivity activity, boolean hasPending) {
        if (hasPending) {
            Runnable action = activity.pendingAction;
            activity.pendingAction = null;
            action.run();
        } else {
            activity.requestAd(false);
        }
    }
}
