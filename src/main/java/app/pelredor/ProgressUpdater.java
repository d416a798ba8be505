/*
 * Started on its own thread for each progress update. It posts to the task's handler, which writes
 * the percent, truncated to an integer and followed by "%", into the task's text view.
 */
package app.pelredor;

import app.aluminum.util.ProgressTextFormatter;

public class ProgressUpdater implements Runnable {
    public final ProductDownloadDialog.IconDownloadTask task;

    public ProgressUpdater(ProductDownloadDialog.IconDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.handler.post(new Runnable() {
            @Override
            public void run() {
                // The percent is read when the posted code runs, so it may already be a later
                // value; 66.7 shows as 66.
                ProgressTextFormatter.appendAndSetText(new StringBuilder(), (int) task.progressPercent, "%",
                        task.percentText);
            }
        });
    }
}
