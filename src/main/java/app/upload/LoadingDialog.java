package app.upload;

import android.content.Context;

/**
 * The same spinner as ProgressDialog, under the name some screens use.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }
}
