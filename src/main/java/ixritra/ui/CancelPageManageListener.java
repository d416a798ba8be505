/*
 * Click handler that closes the page-manage screen with RESULT_CANCELED and no Intent, so any
 * reordering done in pageOrder is not passed back to the caller.
 */
package ixritra.ui;

import android.app.Activity;
import android.view.View;

import fenralix.app.ixritra.IxriTraPageManageActivity;

/**
 * 페이지 재배열 취소 처리.
 */
public class CancelPageManageListener implements View.OnClickListener {

    public final IxriTraPageManageActivity activity;

    public CancelPageManageListener(IxriTraPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
