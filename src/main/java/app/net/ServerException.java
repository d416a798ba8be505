package app.net;

import java.io.IOException;

/**
 * The server could not be reached in time (the connection timed out).
 */
public class ServerException extends IOException {

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
