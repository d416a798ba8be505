package app.net;

/**
 * The reply to a PUT of a file to a presigned storage URL.
 */
public class PutResponse extends HttpResponse2 {

    public PutResponse(int statusCode, byte[] content, String contentType) {
        super(statusCode, content, contentType);
    }
}
