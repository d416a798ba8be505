/*
 * Opens one order's page in a JavaScript-enabled web view. The order number from the "order_no"
 * extra and the member id stored at login go to the page as query parameters, and the back button
 * simply closes the screen.
 */
package fenralix.app;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/** The shop's page of one order ("order_no") of the logged-in member. */
public class OrderDetailActivity extends Activity {
    public static final String DETAIL_URL = "https://app.pelredor.example//service/order/detail.asp";

    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_page);
        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.main_order_detail);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A missing order number is sent as an empty parameter, as is the member id when no login
        // has been stored. For example, order "A1" and id "kim" give
        // DETAIL_URL?order_no=A1&login_id=kim.
        String orderNo = getIntent().getStringExtra("order_no");
        String loginId = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getString("autologin_userid", "");
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(Uri.parse(DETAIL_URL).buildUpon()
                .appendQueryParameter("order_no", orderNo == null ? "" : orderNo)
                .appendQueryParameter("login_id", loginId)
                .build().toString());
    }
}
