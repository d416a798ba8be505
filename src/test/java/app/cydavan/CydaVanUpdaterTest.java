/*
 * Serves two case lists from a local HTTP server and checks CydaVanUpdater.readVersion on each.
 * The version comes from the text of a version element when one is present, and otherwise from the
 * root's version attribute. When nothing is served at the URL, the result is an empty string.
 */
package app.cydavan;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class CydaVanUpdaterTest {
    private HttpServer server;
    private String base;

    /**
     * Registers a handler that answers every request under path with status 200 and the UTF-8
     * body. The exact length is sent so the client can read the whole reply.
     */
    private void serve(String path, final String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the system for a free port, which is read back through getAddress when base
        // is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/element", "<list><version>12</version><case id=\"1\"/></list>");
        serve("/attribute", "<list version=\"7\"><case id=\"1\"/></list>");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void theListVersionComesFromItsVersionElementElseTheRootAttribute() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        String path = new File(dir, "cases.xml").getPath();
        assertEquals("12", CydaVanUpdater.readVersion(RuntimeEnvironment.getApplication(), base + "/element", path));
        assertEquals("7", CydaVanUpdater.readVersion(RuntimeEnvironment.getApplication(), base + "/attribute", path));
        // No context is registered for /missing, so the server replies 404, and the expected
        // version is the empty string.
        assertEquals("", CydaVanUpdater.readVersion(RuntimeEnvironment.getApplication(), base + "/missing",
                new File(dir, "none.xml").getPath()));
    }
}
