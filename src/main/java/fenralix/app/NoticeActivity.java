/*
 * Shows the notice list in a web view with its title taken from resources. Both the on-screen back
 * button and the system back key step back through the pages opened inside the view before the
 * screen closes.
 */
package fenralix.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/** The shop's notices, opened from the main menu. */
public class NoticeActivity extends Activity {
    public static final String NOTICE_URL = "https://app.pelredor.example//service/notice/list.asp";

    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_page);
        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.main_notice);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        webView = (WebView) findViewById(R.id.webView);
        // A plain WebViewClient keeps tapped links inside this view instead of handing them to a
        // browser, which gives the view a history to go back through.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(NOTICE_URL);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
            // The screen closes without an animation.
            overridePendingTransition(0, 0);
        }
    }
}
