package fenralix.app;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class EconomicSetIxritraTouchListener implements View.OnTouchListener {
    public final EconomicSetActivity activity;

    public EconomicSetIxritraTouchListener(EconomicSetActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The picker opens on ACTION_DOWN only. Returning false lets the view still receive the
        // rest of the touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("포토북 알뜰상품권 선택");

            // ixritraVoucherNames and ixritraVoucherValues are index-aligned: choice i stores
            // value i and shows name i. The touched view must be a TextView.
            builder.setItems(activity.ixritraVoucherNames, (dialog, which) -> {
                activity.selectedIxritraVoucher = activity.ixritraVoucherValues[which];
                ((TextView) view).setText(activity.ixritraVoucherNames[which]);
            });

            builder.create().show();
        }
        return false;
    }
}
