package fenralix.app.dicabook;

/**
 * Runs on the main thread when a remote photo has been downloaded for the DicaBook photo picker:
 * the photo grid is redrawn so that the photo shows as placed (as the calendar pickers'
 * CopyFinishedRunnable does).
 */
public class ImageDownloadDoneRunnable implements Runnable {

    public final DicaBookSelectImageActivity.ImageDownloadTask task;

    public ImageDownloadDoneRunnable(DicaBookSelectImageActivity.ImageDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        DicaBookSelectImageActivity activity = task.activity();
        if (activity.photoAdapter != null) {
            activity.photoAdapter.notifyDataSetChanged();
        }
    }
}
