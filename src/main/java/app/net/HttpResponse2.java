/*
 * A status code with an optional body; WebClient builds it from the bytes it read.
 */
package app.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HttpResponse2 {
    public final int statusCode;
    public final HttpResponse response;

    public HttpResponse2(int statusCode, HttpResponse response) {
        this.statusCode = statusCode;
        this.response = response;
    }

    /**
     * The body is kept as bytes; a null array means the reply had no body.
     */
    public HttpResponse2(int statusCode, final byte[] content, final String contentType) {
        // Wraps the bytes in an HttpResponse whose getContent opens a fresh stream on each call,
        // so the body can be read more than once; null content leaves response null, which
        // getResponse then returns.
        this(statusCode, content == null ? null : new HttpResponse() {
            @Override
            public InputStream getContent() {
                return new ByteArrayInputStream(content);
            }

            @Override
            public String getContentType() {
                return contentType;
            }

            @Override
            public void writeBody(OutputStream outputStream) throws IOException {
                outputStream.write(content);
            }
        });
    }

    public HttpResponse getResponse() {
        return response;
    }
}
