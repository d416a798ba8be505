package app.upload;

import android.content.Context;

/**
 * The photo warning of ImageWarningDialog, under the name some screens use.
 */
public class ImageRejectDialog extends ImageWarningDialog {

    public ImageRejectDialog(Context context) {
        super(context);
    }
}
