package app.upload;

import android.content.Context;

/**
 * ConfirmDialog asking before leaving a screen.
 */
public class ExitConfirmDialog extends ConfirmDialog {

    public ExitConfirmDialog(Context context, String message) {
        super(context, message);
    }
}
