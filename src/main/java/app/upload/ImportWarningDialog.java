package app.upload;

import android.content.Context;

/**
 * The photo warning of ImageWarningDialog, under the name some screens use.
 */
public class ImportWarningDialog extends ImageWarningDialog {

    public ImportWarningDialog(Context context) {
        super(context);
    }
}
