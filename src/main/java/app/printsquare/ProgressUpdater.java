/*
 * DownloadTask.onProgressUpdate starts this runnable on its own thread. It only posts a job
 * through the task's handler, and that job writes the task's percent, cast to int, followed by "%"
 * into the dialog's percent text.
 */
package app.printsquare;

import android.widget.TextView;

import app.aluminum.util.ProgressTextFormatter;

public class ProgressUpdater implements Runnable
{
    public final ProductDownloadDialog.DownloadTask owner;

    public ProgressUpdater(ProductDownloadDialog.DownloadTask owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                TextView percentText = owner.getDialog().percentText;
                // The percent is read when the posted job runs, not when it was posted, so it
                // shows the latest value at that moment.
                ProgressTextFormatter.appendAndSetText(new StringBuilder(), (int) owner.percent, "%", percentText);
            }
        });
    }
}
