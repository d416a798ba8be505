package app.elbetia.download;

/**
 * Tag the download tasks of ProductDownloadDialog are created with; the dialog passes null and the
 * tasks ignore it.
 */
public class DownloadTaskTag {
}
