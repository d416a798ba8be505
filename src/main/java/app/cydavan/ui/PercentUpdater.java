/*
 * Runnable started on a fresh thread by CaseDownloadTask.onProgressUpdate; it only posts to the
 * task's handler, so the dialog's txtPercentValue label is changed on the handler's thread,
 * showing task.percent truncated to an int, e.g. 24.9 as 24%.
 */
package app.cydavan.ui;

import android.widget.TextView;

import app.aluminum.util.ProgressTextFormatter;

import fenralix.app.R;

public class PercentUpdater implements Runnable {
   public final CydaVanDownloadDialog2.CaseDownloadTask task;

   public PercentUpdater(CydaVanDownloadDialog2.CaseDownloadTask task) {
      this.task = task;
   }

   @Override
   public void run() {
      task.handler.post(new Runnable() {
         @Override
         public void run() {
            TextView txtPercentValue = (TextView)task.dialog.findViewById(R.id.txtPercentValue);
            ProgressTextFormatter.appendAndSetText(new StringBuilder(), (int)(task.percent), "%", txtPercentValue);
         }
      });
   }
}
