/*
 * Exercises FileDownloader against a local HTTP server with two routes. One route serves a small
 * layout file with status 200. The other answers 404 with no body. The success test downloads into
 * a folder that does not exist yet and checks the saved bytes and the name taken from the URL. The
 * failure test checks that a 404 creates no file and that fetchString returns null.
 */
package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    /**
     * These are the exact bytes the success route serves, compared byte for byte with the saved
     * file.
     */
    private final byte[] layout = "<layout width=\"167\"/>".getBytes(StandardCharsets.UTF_8);

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/download/layout.xml", exchange -> {
            exchange.sendResponseHeaders(200, layout.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(layout);
            }
        });
        server.createContext("/missing.xml", exchange -> {
            // A length of -1 sends the 404 with no response body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadSavesTheServedFileInANewFolder() throws Exception {
        File target = new File(folder.getRoot(), "xml/layout.xml");
        // The xml folder under the temporary root does not exist yet, so the download must create
        // it before writing the file.
        FileDownloader.download(new StringBuilder(folder.getRoot() + "/xml/"), "layout.xml", url("/download/layout.xml"));
        assertArrayEquals(layout, Files.readAllBytes(target.toPath()));
        // getFileName returns the last path segment of the URL.
        assertEquals("layout.xml", FileDownloader.getFileName(url("/download/layout.xml")));
    }

    @Test
    public void aMissingFileWritesNothingAndFetchGivesNull() {
        Context context = RuntimeEnvironment.getApplication();
        File target = new File(folder.getRoot(), "missing.xml");
        // This overload takes the URL first and the target path second; on a 404 no target file is
        // created.
        FileDownloader.download(url("/missing.xml"), target.getPath());
        assertFalse(target.exists());
        assertFalse(FileDownloader.fileExists(target.getPath()));
        // fetchString returns null instead of any text when the server answers 404.
        assertNull(FileDownloader.fetchString(context, url("/missing.xml")));
    }
}
