package fenralix.app.google;

import android.app.Dialog;

/**
 * Holds the dialog a screen has open, for app.dialog.DialogDismisser to close.
 */
public class DialogOwner {

    public final DialogState dialogState = new DialogState();

    public static class DialogState {
        public Dialog dialog;
    }
}
