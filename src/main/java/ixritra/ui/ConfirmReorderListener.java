/*
 * Click handler that ends the page-manage screen with RESULT_OK and returns the activity's current
 * pageOrder list to the caller.
 */
package ixritra.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import fenralix.app.ixritra.IxriTraPageManageActivity;

/**
 * 페이지 재배열 확인 처리.
 */
public class ConfirmReorderListener implements View.OnClickListener {

    public final IxriTraPageManageActivity activity;

    public ConfirmReorderListener(IxriTraPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent a_intent = new Intent();
        // The caller reads the new order under the "REORDER_LIST" extra key, as the list stands
        // after any drag moves.
        a_intent.putExtra("REORDER_LIST", activity.pageOrder);
        activity.setResult(Activity.RESULT_OK, a_intent);
        activity.finish();
    }
}
