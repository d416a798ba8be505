package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The body of an HTTP message: what a request sends (HttpRequest2.body) and what a response
 * carries (HttpResponse2.getResponse()).
 */
public interface HttpResponse {

    InputStream getContent() throws IOException;

    String getContentType();

    void writeBody(OutputStream outputStream) throws IOException;
}
