package app.belrarel;

/**
 * A presigned upload address as the storage returns it.
 */
public class PresignedUrl {
    public TransferResult result;
}
