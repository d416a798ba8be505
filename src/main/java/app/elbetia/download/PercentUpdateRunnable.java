/*
 * Shows an XmlDownloadTask's current percent in the dialog's percent label by posting the update
 * to that task's Handler.
 */
package app.elbetia.download;

import android.widget.TextView;

import app.aluminum.util.ProgressTextFormatter;

import fenralix.app.R;

public class PercentUpdateRunnable implements Runnable {
   public final ProductDownloadDialog.XmlDownloadTask task;

    public PercentUpdateRunnable(ProductDownloadDialog.XmlDownloadTask task) {
      this.task = task;
    }

    @Override
   public void run() {
      // The runnable runs on a plain thread, so the view is touched only inside this post. The
      // Handler belongs to the thread that built the task, which is the UI thread in
      // ProductDownloadDialog.
      task.handler.post(new Runnable() {
         @Override
        public void run() {
            TextView percentText = (TextView) task.getDialog().findViewById(R.id.txtPercentValue);
            // The cast truncates, so a percent of 25.9 is shown as 25.
            ProgressTextFormatter.appendAndSetText(new StringBuilder(), (int) task.percent, "%", percentText);
         }
      });
   }
}
