/*
 * Shows loading progress against a total of pageCount / 2 - 1, and does nothing if the text view
 * or the shared page list is missing.
 */
package fenralix.app.newphotobook;

import android.widget.TextView;

import fenralix.app.R;

public class ProgressTextRunnable implements Runnable {

    public final ProgressCallback callback;
    public final int progress;

    public ProgressTextRunnable(ProgressCallback callback2, int progress2) {
        this.callback = callback2;
        this.progress = progress2;
    }

    @Override
    public void run() {
        if (!(this.callback.activity.findViewById(R.id.txtLoading) == null || IxriTraEditActivity.pages == null)) {
            // Progress above the total is shown as the total; for example, pageCount 24 gives a
            // total of 11, so progress 13 is shown as 11/11.
            if (this.progress > IxriTraPageManageActivity.bookInfo.pageCount / 2 - 1) {
                ((TextView) this.callback.activity.findViewById(R.id.txtLoading)).setText("포토북 페이지를 배치하는 중입니다 (" + (IxriTraPageManageActivity.bookInfo.pageCount / 2 - 1) + "/" + (IxriTraPageManageActivity.bookInfo.pageCount / 2 - 1) + ")");
            } else {
                ((TextView) this.callback.activity.findViewById(R.id.txtLoading)).setText("포토북 페이지를 배치하는 중입니다 (" + this.progress + "/" + (IxriTraPageManageActivity.bookInfo.pageCount / 2 - 1) + ")");
            }
        }
    }
}
