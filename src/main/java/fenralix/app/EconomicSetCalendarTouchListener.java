/*
 * On touch-down, shows a list of calendar voucher names. Picking one stores the matching value on
 * the activity and puts the chosen name into the touched view.
 */
package fenralix.app;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class EconomicSetCalendarTouchListener implements View.OnTouchListener {
    public final EconomicSetActivity activity;

    public EconomicSetCalendarTouchListener(EconomicSetActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("달력 알뜰상품권 선택");

            // which is the tapped row index; for example, 2 stores calendarVoucherValues[2] and
            // shows calendarVoucherNames[2].
            builder.setItems(activity.calendarVoucherNames, (dialog, which) -> {
                activity.selectedCalendarVoucher = activity.calendarVoucherValues[which];
                ((TextView) view).setText(activity.calendarVoucherNames[which]);
            });

            builder.create().show();
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
