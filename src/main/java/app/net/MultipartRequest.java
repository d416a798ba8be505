/*
 * Keeps named string and file parts in two parallel lists, names[i] naming parts[i].
 * getContentType advertises the boundary, writeBody streams every part with its
 * Content-Disposition head, and getContent buffers the whole body in memory through writeBody.
 */
package app.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A multipart/form-data body. Parts are written in the order they were added.
 */
public class MultipartRequest implements HttpResponse {
    public final int mode;
    /**
     * A random UUID without dashes, 32 hex characters, chosen anew for each body so it is unlikely
     * to occur inside a part.
     */
    public final String boundary = UUID.randomUUID().toString().replace("-", "");
    public final List<String> names = new ArrayList<>();
    public final List<Object> parts = new ArrayList<>();

    public MultipartRequest(int mode) {
        this.mode = mode;
    }

    /**
     * Both overloads append to names and parts together, keeping their indices aligned.
     */
    public void addPart(String name, StringPart part) {
        names.add(name);
        parts.add(part);
    }

    public void addPart(String name, FilePart part) {
        names.add(name);
        parts.add(part);
    }

    @Override
    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public InputStream getContent() throws IOException {
        // Each call writes the body again, reopening every file part.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeBody(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public void writeBody(OutputStream outputStream) throws IOException {
        for (int i = 0; i < parts.size(); i++) {
            Object part = parts.get(i);
            StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(names.get(i)).append('"');
            // A file part gets a filename parameter and its own Content-Type line before the blank
            // line, then the file is copied in 8 KB chunks.
            if (part instanceof FilePart) {
                FilePart filePart = (FilePart) part;
                head.append("; filename=\"").append(filePart.fileName).append("\"\r\n")
                        .append("Content-Type: ").append(filePart.mimeType).append("\r\n\r\n");
                outputStream.write(head.toString().getBytes(StandardCharsets.UTF_8));
                try (InputStream in = new FileInputStream(filePart.file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, n);
                    }
                }
            } else {
                // A string part has no Content-Type line; the blank line ends its head and the
                // value follows as UTF-8.
                head.append("\r\n\r\n");
                outputStream.write(head.toString().getBytes(StandardCharsets.UTF_8));
                outputStream.write(((StringPart) part).value.getBytes(StandardCharsets.UTF_8));
            }
            // CRLF ends each part's data before the next boundary line.
            outputStream.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing delimiter ends with two dashes; with no parts the body is this line alone.
        outputStream.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }
}
