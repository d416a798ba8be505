/*
 * Encodes the form once, in the constructor, and serves those same bytes as a stream or writes
 * them to an output; the content type names the encoding charset.
 */
package httpform;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import app.net.HttpResponse;
import app.net.RequestParam;

/**
 * A form body (application/x-www-form-urlencoded): the pairs in their order, names and values
 * percent-encoded in the given charset (the order upload sends its form as "euc-kr").
 */
public class EucKrRequest implements HttpResponse {
    public final String charset;
    public final byte[] content;

    public EucKrRequest(List<? extends RequestParam> params, String charset) throws UnsupportedEncodingException {
        this.charset = charset;
        StringBuilder form = new StringBuilder();
        for (RequestParam param : params) {
            // The separator goes only between pairs, so a=1 and b=2 give "a=1&b=2" with no
            // trailing '&'.
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(param.getName(), charset)).append('=');
            // A null value still writes its name and '=': name "a b" with a null value becomes
            // "a+b=".
            if (param.getValue() != null) form.append(URLEncoder.encode(param.getValue(), charset));
        }
        content = form.toString().getBytes(charset);
    }

    @Override
    public InputStream getContent() {
        // Each call wraps the stored bytes anew, so the body can be read more than once.
        return new ByteArrayInputStream(content);
    }

    @Override
    public String getContentType() {
        return "application/x-www-form-urlencoded; charset=" + charset;
    }

    @Override
    public void writeBody(OutputStream outputStream) throws IOException {
        outputStream.write(content);
    }
}
