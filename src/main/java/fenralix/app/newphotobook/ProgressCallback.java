/*
 * Handles progressHandler messages: it posts each message's value, a finished thumbnail's index
 * plus one, to the UI thread as loading text. When that value equals the shared page count minus
 * one, it sends uiHandler message 2 to reveal the main layout.
 */
package fenralix.app.newphotobook;

import android.os.Handler;
import android.os.Message;

// 썸네일 진행 상황을 표시하고, 모두 끝나면 메인 화면을 보이게 한다
public class ProgressCallback implements Handler.Callback {
    public final IxriTraPageManageActivity activity;

    public ProgressCallback(IxriTraPageManageActivity activity2) {
        this.activity = activity2;
    }

    @Override
    public boolean handleMessage(Message msg) {
        this.activity.runOnUiThread(new ProgressTextRunnable(this, msg.what));
        if (msg.what == IxriTraEditActivity.pages.size() - 1) {
            this.activity.uiHandler.sendEmptyMessage(2);
        }
        return false;
    }
}
