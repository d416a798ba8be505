/*
 * Shows an ImageDownloadTask's current percent in the dialog's percent label by posting the update
 * to that task's Handler.
 */
package app.elbetia.download;

import android.widget.TextView;

import app.aluminum.util.ProgressTextFormatter;

import fenralix.app.R;

public class PercentUpdateRunnable2 implements Runnable {
    public final ProductDownloadDialog.ImageDownloadTask task;

    public PercentUpdateRunnable2(ProductDownloadDialog.ImageDownloadTask task) {
      this.task = task;
    }

    @Override
   public void run() {
      // The runnable runs on a plain thread, so the label is set only inside this post, on the
      // thread that created the task's Handler.
      task.handler.post(new Runnable() {
         @Override
        public void run() {
            TextView percentText = (TextView) task.getDialog().findViewById(R.id.txtPercentValue);
            ProgressTextFormatter.appendAndSetText(new StringBuilder(), (int) task.percent, "%", percentText);
         }
      });
   }

}
