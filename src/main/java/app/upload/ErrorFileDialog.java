package app.upload;

import android.content.Context;

/**
 * The photo warning of ImageWarningDialog, under the name some screens use.
 */
public class ErrorFileDialog extends ImageWarningDialog {

    public ErrorFileDialog(Context context) {
        super(context);
    }
}
