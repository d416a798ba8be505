package app.upload;

import android.content.Context;

/**
 * ConfirmDialog with the caller's own button words.
 */
public class ConfirmDialog3 extends ConfirmDialog {

    public ConfirmDialog3(Context context, String message, String yesText, String noText) {
        super(context, message, yesText, noText);
    }
}
