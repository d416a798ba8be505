package app.belrarel;

/**
 * Callback handed to a multipart upload body; implementations close the upload session once the
 * task that owns the body has been cancelled.
 */
public interface TransferRequest {
    void closeIfCancelled();
}
