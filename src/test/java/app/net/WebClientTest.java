/*
 * Runs WebClient against a real HTTP server on the loopback interface, so requests cross an actual
 * socket. The server is started before each test and stopped after it. Its single handler records
 * the method, Content-Type and body of every request into fields, then answers with whatever
 * status and body the fields hold at that moment. A test can therefore change the reply before
 * executing. Afterwards it checks both what the server received and the status and content
 * WebClient returned.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WebClientTest {
    private HttpServer server;
    private String receivedMethod;
    private String receivedType;
    private String receivedBody;
    /**
     * The handler reads replyStatus and replyBody only when a request arrives, so a test that sets
     * them before calling execute changes that one reply; otherwise the reply is 200 with the JSON
     * body.
     */
    private int replyStatus = 200;
    private String replyBody = "{\"result\":\"success\"}";

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the operating system for any free port, so tests never clash over a fixed
        // port; url() reads the chosen port back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            receivedMethod = exchange.getRequestMethod();
            receivedType = exchange.getRequestHeaders().getFirst("Content-Type");
            // The whole request body is drained before the response is started, so the recorded
            // body is complete when execute returns.
            receivedBody = readAll(exchange.getRequestBody());
            byte[] reply = replyBody.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent as the Content-Length, so the client reads a
            // fixed-size body rather than a chunked one.
            exchange.sendResponseHeaders(replyStatus, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, freeing its port before the next test starts a
        // new server.
        server.stop(0);
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private String url() {
        // The context on "/" matches every path, so this path and query only shape the request
        // line; the server answers them the same way as any other URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/upload.class.asp?mode=app_upload_preview_img";
    }

    @Test
    public void postsTheMultipartBodyAndReadsTheReply() throws Exception {
        File file = File.createTempFile("preview", ".jpg");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("JPEGDATA".getBytes(StandardCharsets.UTF_8));
        }
        HttpRequest2 request = new HttpRequest2(url());
        MultipartRequest body = new MultipartRequest(2);
        body.addPart("user_id", new StringPart("kim"));
        body.addPart("delegate", new FilePart(file, "image/jpeg", "delegate_img.jpg"));
        // The test expects WebClient to send a POST when a body is set, and to derive the
        // Content-Type header from the body's boundary.
        request.body = body;

        HttpResponse2 response = new WebClient().execute(request);

        assertEquals("POST", receivedMethod);
        assertEquals("multipart/form-data; boundary=" + body.boundary, receivedType);
        assertTrue(receivedBody.contains("Content-Disposition: form-data; name=\"user_id\"\r\n\r\nkim\r\n"));
        assertTrue(receivedBody.contains("name=\"delegate\"; filename=\"delegate_img.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nJPEGDATA\r\n"));
        // The body must close with the final delimiter, which is the boundary with two dashes on
        // each side followed by CRLF.
        assertTrue(receivedBody.endsWith("--" + body.boundary + "--\r\n"));
        assertEquals(200, response.statusCode);
        assertEquals(replyBody, readAll(response.getResponse().getContent()));
    }

    @Test
    public void anErrorStatusIsReturnedWithItsBody() throws Exception {
        // These are set before execute, so the handler answers this request with a 500 status and
        // a plain-text body.
        replyStatus = 500;
        replyBody = "server error";

        HttpResponse2 response = new WebClient().execute(new HttpRequest2(url()));

        // An error status comes back as a response object that still carries the server's body.
        assertEquals(500, response.statusCode);
        assertEquals("server error", readAll(response.getResponse().getContent()));
    }
}
