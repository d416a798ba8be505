package listener;

import android.view.View;

import app.fcm.FcmMessageDialog;

/**
 * A click on a button of the push message list: action 1 (its close button) closes the list.
 */
public final class DialogClickListener implements View.OnClickListener {
    public final FcmMessageDialog dialog;
    public final int action;

    public DialogClickListener(FcmMessageDialog dialog, int action) {
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        if (action == 1) {
            dialog.dismiss();
        }
    }
}
