package app.upload;

/**
 * Written from its uses: the type of UploadDialog's uploadObserver and observer fields, which no
 * code reads or sets; no file shows its members.
 */
public interface UploadObserver {
}
