package fenralix.app.dicabook.probook;

/**
 * Runs on the main thread when a remote photo has been copied for the pro photobook photo picker:
 * the photo grid is redrawn so that the photo shows as placed (as the calendar pickers'
 * CopyFinishedRunnable does).
 */
public class FileCopyCallback implements Runnable {

    public final DicaBookSelectImageActivity.FileCopyTask task;

    public FileCopyCallback(DicaBookSelectImageActivity.FileCopyTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        DicaBookSelectImageActivity activity = task.activity();
        if (activity.headerAdapter != null) {
            activity.headerAdapter.notifyDataSetChanged();
        }
    }
}
