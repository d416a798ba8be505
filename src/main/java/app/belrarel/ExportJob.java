package app.belrarel;

/**
 * Written from its one use: the type of the upload task's job field (UploadDialog.UploadTask),
 * which no code reads or sets; no file shows its members.
 */
public class ExportJob {
}
