package app.upload;

import android.content.Context;

/**
 * The same spinner as ProgressDialog, under the name some screens use.
 */
public class SaveProgressDialog extends ProgressDialog {

    public SaveProgressDialog(Context context) {
        super(context);
    }
}
