/*
 * A Runnable started on a worker thread for each progress update, which posts the text change
 * through the task's handler to the UI thread. There it shows the task's percent, truncated to a
 * whole number, e.g. 33.3 becomes 33%.
 */
package app.photoframe.ui;

import android.widget.TextView;

import fenralix.app.R;

public class ProgressUpdateRunnable implements Runnable {
    public final PhotoFrameDownloadDialog.DownloadTask task;

    public ProgressUpdateRunnable(PhotoFrameDownloadDialog.DownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.handler.post(new Runnable() {
            @Override
            public void run() {
                TextView percentText = (TextView) task.getDialog().findViewById(R.id.txtPercentValue);
                percentText.setText((int) task.percent + "%");
            }
        });
    }
}
