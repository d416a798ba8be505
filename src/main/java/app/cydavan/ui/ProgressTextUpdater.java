/*
 * Updates the download percent text. onProgressUpdate starts run on a new thread, and run hands a
 * runnable to the task's handler, which writes the text.
 */
package app.cydavan.ui;

import android.widget.TextView;

import app.aluminum.util.ProgressTextFormatter;

import fenralix.app.R;

/**
 * 다운로드 진행률 텍스트를 UI 스레드에서 업데이트하는 Runnable.
 */
public class ProgressTextUpdater implements Runnable
{
    public final CydaVanDownloadDialog.ProgressDownloadTask task;

    public ProgressTextUpdater(CydaVanDownloadDialog.ProgressDownloadTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        task.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                TextView tv = (TextView) task.outer.findViewById(R.id.txtPercentValue);
                StringBuilder sb = new StringBuilder();
                // The cast truncates, so 49.9 percent shows as 49.
                ProgressTextFormatter.appendAndSetText(sb, (int) task.percent, "%", tv);
            }
        });
    }
}
