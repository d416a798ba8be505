package app.belrarel;

/**
 * Told when an upload run ends in failure.
 */
public interface ProgressListener {
    void onFailure();
}
