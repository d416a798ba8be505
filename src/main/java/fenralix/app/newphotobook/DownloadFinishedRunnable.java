package fenralix.app.newphotobook;

/**
 * Run on the UI thread when the SNS photos of the selection have been downloaded: the photo grid
 * and the selected-photo strip are shown again with the local files.
 */
public class DownloadFinishedRunnable implements Runnable {

    public final IxriTraSelectImageActivity.ImageDownloadTask task;

    public DownloadFinishedRunnable(IxriTraSelectImageActivity.ImageDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        IxriTraSelectImageActivity activity = task.activity();
        if (activity.photoAdapter != null) activity.photoAdapter.notifyDataSetChanged();
        activity.refreshSelectedStrip();
    }
}
