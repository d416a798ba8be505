/*
 * Runnable posted to the UI thread that writes loading progress into the activity's loading text
 * view. It needs both that view and the shared page list. For pro books it first swaps the shared
 * message held by ProgressHandlerCallback, so that later updates use the new text too. The count
 * is the progress value over half the book's page count, using integer division: progress 5 on a
 * 40-page book reads "(5/20)".
 */
package fenralix.app.dicabook.probook;

import android.widget.TextView;

import app.storage.ImageUtils;

import fenralix.app.R;
import fenralix.app.dicabook.DicaBookEditActivity;

public class ProgressTextUpdater implements Runnable {
  public ProgressTextUpdater(ProgressHandlerCallback callback, int what) {
    this.callback = callback;
    this.what = what;
  }

  @Override
  public void run() {
    if ((this.callback.activity.findViewById(R.id.txtLoading) != null) && (DicaBookEditActivity.pageList != null)) {
      if (ImageUtils.isProBook(this.callback.activity.book.productCode)) {
        this.callback.loadingMessage = ("\ud504\ub85c\ud3ec\ud1a0\ubd81 \ud398\uc774\uc9c0\ub97c \ubc30\uce58\ud558\ub294 \uc911\uc785\ub2c8\ub2e4 ");
      }
      ((TextView)this.callback.activity.findViewById(R.id.txtLoading)).setText(this.callback.loadingMessage +
      "(" + this.what + "/" + this.callback.activity.book.pageCount / 2 + ")");
    }
  }

  public final ProgressHandlerCallback callback;
  public final int what;
}
