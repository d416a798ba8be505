/*
 * Carries the outcome of an operation as a success flag with an optional message and cause.
 * SUCCESS is one shared instance with neither; failure and failureWithCause build unsuccessful
 * results, and the second also keeps the throwable that caused them.
 */
package app.sync;

import javax.annotation.Nullable;

public class OperationResult {
    public static final OperationResult SUCCESS = new OperationResult(true, 3, null, null);

    public final boolean success;
    @Nullable
    public final String message;
    @Nullable
    public final Throwable cause;

    public OperationResult(boolean success, int status, @Nullable String message, @Nullable Throwable cause) {
        this.success = success;
        this.message = message;
        this.cause = cause;
    }

    public static OperationResult failure(String message) {
        return new OperationResult(false, 1, message, null);
    }

    public static OperationResult failureWithCause(String message, Throwable cause) {
        return new OperationResult(false, 1, message, cause);
    }

    @Nullable
    public String getMessage() {
        return this.message;
    }
}
