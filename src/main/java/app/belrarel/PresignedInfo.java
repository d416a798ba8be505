package app.belrarel;

/**
 * The storage's answer to a request for an upload address: the key the file is stored under and
 * the presigned address to PUT it to (null when none was issued).
 */
public class PresignedInfo {
    public String fileKey;
    public PresignedUrl presignedUrl;
}
