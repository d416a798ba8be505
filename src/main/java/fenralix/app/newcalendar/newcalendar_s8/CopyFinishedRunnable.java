package fenralix.app.newcalendar.newcalendar_s8;

/**
 * Runs on the main thread when an SNS photo has been copied to the device: the photo grid is
 * redrawn so that the copied photo shows as placed.
 */
public class CopyFinishedRunnable implements Runnable {

    public final CalendarS8_SelectImageActivity.ImageCopyTask task;

    public CopyFinishedRunnable(CalendarS8_SelectImageActivity.ImageCopyTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        CalendarS8_SelectImageActivity activity = task.activity();
        if (activity.adapter != null) {
            activity.adapter.notifyDataSetChanged();
        }
    }
}
