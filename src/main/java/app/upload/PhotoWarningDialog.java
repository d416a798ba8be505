package app.upload;

import android.content.Context;

/**
 * The photo warning of ImageWarningDialog, under the name some screens use.
 */
public class PhotoWarningDialog extends ImageWarningDialog {

    public PhotoWarningDialog(Context context) {
        super(context);
    }
}
