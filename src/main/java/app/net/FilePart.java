/*
 * A file for MultipartRequest to stream as one part, under fileName and mimeType.
 */
package app.net;

import java.io.File;

public class FilePart {
    public final File file;
    public final String mimeType;
    public final String fileName;

    public FilePart(File file) {
        // Defaults to a generic binary content type and the file's own name.
        this(file, "application/octet-stream", file.getName());
    }

    public FilePart(File file, String mimeType, String fileName) {
        this.file = file;
        this.mimeType = mimeType;
        this.fileName = fileName;
    }
}
