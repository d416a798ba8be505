/*
 * Runs InstagramApiClient against a local HTTP server by replacing its static apiBaseUrl, which
 * tearDown restores. The server records the raw path and query of each request and always replies
 * with the same JSON body, with status 200 for /me and 400 for any other path. The tests check
 * that the token goes first as access_token, that parameters are URL-encoded, that the body comes
 * back as text, and that a status other than 200 raises an IOException naming the status.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class InstagramApiClientTest {
    private HttpServer server;
    private String receivedQuery;
    private String savedBaseUrl;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The raw forms keep the percent-encoding, so the test sees exactly what the client
            // sent.
            receivedQuery = exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery();
            int status = exchange.getRequestURI().getPath().equals("/me") ? 200 : 400;
            byte[] reply = "{\"id\":\"17\",\"media_count\":3}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // The static base URL is saved so tearDown can put it back for other tests.
        savedBaseUrl = InstagramApiClient.apiBaseUrl;
        InstagramApiClient.apiBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        InstagramApiClient.apiBaseUrl = savedBaseUrl;
        server.stop(0);
    }

    @Test
    public void sendsTheTokenAndEncodedParamsAndReturnsTheBody() throws Exception {
        List<RequestParam> params = new ArrayList<>();
        params.add(new ApiParam("fields", "id,children{id}"));

        String body = new InstagramApiClient("tok en").request("GET", "/me", params);

        assertEquals("{\"id\":\"17\",\"media_count\":3}", body);
        // Form encoding turns the space in the token into + and turns the comma and braces into
        // %2C, %7B and %7D.
        assertEquals("/me?access_token=tok+en&fields=id%2Cchildren%7Bid%7D", receivedQuery);
    }

    @Test
    public void aReplyOtherThan200Throws() {
        try {
            new InstagramApiClient("t").request("GET", "/me/media", new ArrayList<RequestParam>());
            fail();
        } catch (IOException expected) {
            // The message carries both the status code and the reason phrase of the reply.
            assertEquals("Instagram request failed: 400 Bad Request", expected.getMessage());
        }
    }
}
