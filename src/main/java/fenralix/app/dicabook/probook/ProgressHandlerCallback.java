/*
 * Handler callback that receives thumbnail progress: it posts a text update to the UI thread and
 * sends stage 2 to the activity's stageHandler when the final page number arrives.
 */
package fenralix.app.dicabook.probook;

import android.os.Handler;
import android.os.Message;

import fenralix.app.dicabook.DicaBookEditActivity;

public class ProgressHandlerCallback implements Handler.Callback {
  public final DicaBookPageManageActivity activity;
  public String loadingMessage;
  public ProgressHandlerCallback(DicaBookPageManageActivity activity) {
    this.activity = activity;
    // Default loading text; ProgressTextUpdater may replace it for pro books.
    this.loadingMessage = ("\uc778\ud654\ud3ec\ud1a0\ubd81 \ud398\uc774\uc9c0\ub97c \ubc30\uce58\ud558\ub294 \uc911\uc785\ub2c8\ub2e4 ");
  }

  @Override
  public boolean handleMessage(Message msg) {
    int what = msg.what;
    this.activity.runOnUiThread(new ProgressTextUpdater(this, what));
    // The check is on the value rather than on how many messages have come in: with 22 entries,
    // stage 2 is sent when 21 arrives, from the task for page 20.
    if (msg.what == DicaBookEditActivity.pageList.size() - 1) {
      this.activity.stageHandler.sendEmptyMessage(2);
    }
    // Returning false lets the Handler's own handleMessage run as well, which for a plain Handler
    // does nothing.
    return false;
  }
}
