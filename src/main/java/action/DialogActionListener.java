package action;

import android.view.View;

import app.fcm.FcmMessageDialog;

/**
 * An action on the push message list: action 1 ("delete all") deletes every stored message and
 * shows the emptied list.
 */
public final class DialogActionListener implements View.OnClickListener {
    public final FcmMessageDialog dialog;
    public final int action;

    public DialogActionListener(FcmMessageDialog dialog, int action) {
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        if (action == 1) {
            dialog.getDbAdapter().database.execSQL("DELETE FROM FCM_MESSAGE");
            dialog.reloadMessages();
        }
    }
}
