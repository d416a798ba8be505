package app.belrarel;

/**
 * The upload target of a presigned address; getRequest().getSource().getName() is the address a
 * file is PUT to.
 */
public class TransferResult {
    public Request request;

    public Request getRequest() {
        return request;
    }

    public static class Request {
        public Source source;

        public Source getSource() {
            return source;
        }
    }

    public static class Source {
        public String name;

        public String getName() {
            return name;
        }
    }
}
