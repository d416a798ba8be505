package app.upload;

import android.content.Context;

/**
 * Asked when a print is saved with empty frames. confirmed (예) keeps the user on the edit screen;
 * 아니오 or back leaves it false, and callers then open the photo chooser.
 */
public class ConfirmDialog2 extends ConfirmDialog {

    public ConfirmDialog2(Context context) {
        super(context, context.getString(fenralix.app.R.string.ui_photos_missing));
    }
}
