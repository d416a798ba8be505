package fenralix.app.output;

/** After a photo download of the output's photo selection: redraws the photo grid. */
public class DownloadFinishedRunnable implements Runnable {

    public final OutputSelectDuplicationImageActivity.ImageDownloadTask task;

    public DownloadFinishedRunnable(OutputSelectDuplicationImageActivity.ImageDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        OutputSelectDuplicationImageActivity activity = task.activity();
        if (activity.adapter != null) {
            activity.adapter.notifyDataSetChanged();
        }
    }
}
