package fenralix.app.apple;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import apple.login.AppleLoginCancelListener;
import fenralix.app.R;

/**
 * Signs in with Apple in a web page and returns RESULT_OK with the account's id ("APPLE_ID", the
 * id token's subject), its e-mail ("APPLE_EMAIL", may be empty) and the id token ("APPLE_TOKEN").
 * A refused sign-in or the close button returns RESULT_CANCELED.
 */
public class AppleLoginActivity extends Activity {
    public static final String CLIENT_ID = "YOUR_APPLE_SERVICE_ID";
    public static final String REDIRECT_URI = "https://app.pelredor.example/apple/auth";
    public static final String AUTHORIZE_URL = "https://appleid.apple.com/auth/authorize";

    public WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apple_login);
        findViewById(R.id.btnLoginCancel).setOnClickListener(new AppleLoginCancelListener(this));
        webView = (WebView) findViewById(R.id.webLogin);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(REDIRECT_URI)) {
                    return false;
                }
                finishWith(url);
                return true;
            }
        });
        webView.loadUrl(Uri.parse(AUTHORIZE_URL).buildUpon()
                .appendQueryParameter("client_id", CLIENT_ID)
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("response_type", "code id_token")
                .appendQueryParameter("response_mode", "fragment")
                .build().toString());
    }

    /** Returns the account of the redirect's id token, or cancels when it carries none. */
    public final void finishWith(String redirectUrl) {
        String fragment = Uri.parse(redirectUrl).getFragment();
        String idToken = fragment == null ? null : Uri.parse("?" + fragment).getQueryParameter("id_token");
        JSONObject claims = idToken == null ? null : claims(idToken);
        if (claims == null || claims.optString("sub", "").isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra("APPLE_ID", claims.optString("sub"));
            data.putExtra("APPLE_EMAIL", claims.optString("email", ""));
            data.putExtra("APPLE_TOKEN", idToken);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /** The payload of a JSON web token (its second, base64url part), or null when it is not one. */
    public static JSONObject claims(String jwt) {
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            return new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
