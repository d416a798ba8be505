package app.upload;

import android.content.Context;

/**
 * The same spinner as ProgressDialog, under the name some screens use.
 */
public class WaitDialog extends ProgressDialog {

    public WaitDialog(Context context) {
        super(context);
    }
}
