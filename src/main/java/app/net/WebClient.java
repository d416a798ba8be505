/*
 * Runs an HttpRequest2 as a POST over HttpURLConnection, writing its body when set and buffering
 * the whole reply into an HttpResponse2. It shares request.lock with whoever cancels: it refuses a
 * request already cancelled, publishes the connection's disconnect as request.call for the
 * exchange, and clears call in finally, so a cancel during the exchange closes the connection.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Sends an HttpRequest2 as a POST and reads the whole reply.
 */
public class WebClient {
    /** Milliseconds; 0 waits without limit. */
    public int connectTimeout;
    /**
     * Milliseconds to wait for data once connected; 0 waits without limit.
     */
    public int readTimeout;

    /**
     * A connection that times out before the server answers throws ServerException; a read that
     * times out throws SocketTimeoutException. A reply with an error status is returned like any
     * other, its body read from the error stream.
     */
    public HttpResponse2 execute(HttpRequest2 request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        // The cancel check and the setting of call happen under one lock, so a cancel either finds
        // call set or makes this throw.
        request.lock.lock();
        try {
            if (request.cancelled) {
                throw new IOException("request cancelled: " + request.url);
            }
            request.call = connection::disconnect;
        } finally {
            request.lock.unlock();
        }
        try {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod("POST");
            // Output and the content type must be set before connect is called.
            if (request.body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.body.getContentType());
            }
            try {
                // Only a timeout while connecting becomes ServerException; other failures
                // propagate unchanged.
                connection.connect();
            } catch (SocketTimeoutException e) {
                throw new ServerException("connect timed out: " + request.url, e);
            }
            if (request.body != null) {
                try (OutputStream out = connection.getOutputStream()) {
                    request.body.writeBody(out);
                }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and up are read from the error stream, which may be null; then
            // content stays null and the response has no body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] content = null;
            if (in != null) {
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                    content = bytes.toByteArray();
                } finally {
                    in.close();
                }
            }
            return new HttpResponse2(status, content, connection.getContentType());
        } finally {
            // call is cleared under the lock so a later cancel no longer reaches this finished
            // exchange.
            request.lock.lock();
            try {
                request.call = null;
            } finally {
                request.lock.unlock();
            }
            connection.disconnect();
        }
    }
}
