/*
 * Run on its own thread, it posts back to the task's handler. There it writes the task's current
 * percent into the dialog's `txtPercentValue` view, followed by "%".
 */
package app.norvevex;

import android.widget.TextView;

import app.aluminum.util.ProgressTextFormatter;

import fenralix.app.R;

public class ProgressTextUpdater implements Runnable {

    public final DownloadDialog.IconDownloadTask task;

    public ProgressTextUpdater(DownloadDialog.IconDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.handler.post(new Runnable() {
            @Override
            public void run() {
                TextView percent = (TextView) task.dialog.findViewById(R.id.txtPercentValue);
                // The cast truncates, so 66.67 is shown as 66.
                ProgressTextFormatter.appendAndSetText(new StringBuilder(), (int) task.percent, "%", percent);
            }
        });
    }
}
