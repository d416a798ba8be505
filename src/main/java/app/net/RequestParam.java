package app.net;

/**
 * One name/value pair of a request (query or form field).
 */
public interface RequestParam {

    String getName();

    String getValue();
}
