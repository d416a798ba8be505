package app.upload;

import android.content.Context;

/**
 * The photo warning of ImageWarningDialog, under the name some screens use.
 */
public class AutoSelectWarningDialog extends ImageWarningDialog {

    public AutoSelectWarningDialog(Context context) {
        super(context);
    }
}
