package fenralix.app.photopack;

/**
 * Run on the UI thread when an SNS photo of the photo pack selection has been downloaded: the
 * photo grid and the selected-photo strip are shown again with the local file.
 */
public class DownloadFinishedRunnable implements Runnable {

    public final PhotoPackSelectImageActivity.FileDownloadTask task;

    public DownloadFinishedRunnable(PhotoPackSelectImageActivity.FileDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        PhotoPackSelectImageActivity activity = task.activity();
        if (activity.adapter != null) activity.adapter.notifyDataSetChanged();
        activity.refreshSelectedStrip();
    }
}
