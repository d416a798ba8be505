/*
 * Click handler that closes the photo-manage screen with RESULT_CANCELED and no Intent, so changes
 * made to the activity's photo order are not returned to the caller.
 */
package ixritra.ui;

import android.app.Activity;
import android.view.View;

import fenralix.app.ixritra.IxriTraPhotoManageActivity;

/**
 * 사진 관리 취소 처리.
 */
public class CancelPhotoManageListener implements View.OnClickListener {

    public final IxriTraPhotoManageActivity activity;

    public CancelPhotoManageListener(IxriTraPhotoManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
