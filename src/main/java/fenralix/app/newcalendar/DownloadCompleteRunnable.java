package fenralix.app.newcalendar;

/**
 * Runs on the main thread when an SNS photo has been downloaded: the photo grid is redrawn so
 * that the downloaded photo shows as placed.
 */
public class DownloadCompleteRunnable implements Runnable {

    public final CalendarSelectImageActivity.ImageDownloadTask task;

    public DownloadCompleteRunnable(CalendarSelectImageActivity.ImageDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        CalendarSelectImageActivity activity = task.activity();
        if (activity.photoAdapter != null) {
            activity.photoAdapter.notifyDataSetChanged();
        }
    }
}
