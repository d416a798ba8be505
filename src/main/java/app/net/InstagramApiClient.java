/*
 * Builds a Graph API URL with the token and params in the query string, sends it with the given
 * method over HttpURLConnection, and returns a 200 reply's body decoded as UTF-8.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Calls the Instagram Graph API with the signed-in user's access token.
 */
public class InstagramApiClient {
    public static String apiBaseUrl = "https://graph.instagram.com";

    public final String accessToken;

    public InstagramApiClient(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Sends method to apiBaseUrl + path with params and the access token in the query string, and
     * returns the reply's text. A reply other than 200 throws IOException.
     */
    public String request(String method, String path, List<RequestParam> params) throws IOException {
        StringBuilder url = new StringBuilder(apiBaseUrl).append(path.startsWith("/") ? "" : "/").append(path)
                .append(path.contains("?") ? '&' : '?').append("access_token=").append(URLEncoder.encode(accessToken, "UTF-8"));
        if (params != null) {
            // Params follow the token, each after '&' with name and value encoded; null params
            // adds nothing.
            for (RequestParam param : params) {
                url.append('&').append(URLEncoder.encode(param.getName(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            connection.setRequestMethod(method);
            int status = connection.getResponseCode();
            // Only a 200 reply's body is read; any other status throws with the status code and
            // reason phrase.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Instagram request failed: " + status + " " + connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // The reply is read in 8 KB chunks until end of stream, then decoded as UTF-8.
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } finally {
            // Runs even when the status check or the read throws.
            connection.disconnect();
        }
    }
}
