package app.net;

/**
 * A POST to url; body, when set, is sent as the request body.
 */
public class HttpRequest2 {
    public final String url;
    public HttpResponse body;

    public HttpRequest2(String url) {
        this.url = url;
    }
}
