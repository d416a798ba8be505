package app.upload;

/**
 * Written from its one use: the type of UploadDialog's uploadHost field, which no code reads or
 * sets; no file shows its members.
 */
public class UploadHost {
}
