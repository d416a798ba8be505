/*
 * Lets the user pick one voucher amount for each of three product groups. All three lists come
 * from the same resource arrays, and each field's touch listener gets this activity. Confirm
 * returns the three selected fields as extras.
 */
package fenralix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The economy vouchers (알뜰상품권) to use on an order: one for photo prints, one for photobooks
 * and one for calendars, each picked from a list by touching its field. "Confirm" returns
 * RESULT_OK with the chosen amounts as "PhotoVoucher", "IxritraVoucher" and "CalendarVoucher"
 * (0 when none).
 */
public class EconomicSetActivity extends Activity {
    public String[] photoVoucherNames;
    public int[] photoVoucherValues;
    /**
     * Starts at 0, so a group left unpicked is returned as 0.
     */
    public int selectedPhotoVoucher = 0;
    public String[] ixritraVoucherNames;
    public int[] ixritraVoucherValues;
    public int selectedIxritraVoucher = 0;
    public String[] calendarVoucherNames;
    public int[] calendarVoucherValues;
    public int selectedCalendarVoucher = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.economic_set);
        photoVoucherNames = getResources().getStringArray(R.array.main_voucher_names);
        photoVoucherValues = getResources().getIntArray(R.array.main_voucher_values);
        // The three groups share one array instance, so any change to one list shows in all of
        // them.
        ixritraVoucherNames = photoVoucherNames;
        ixritraVoucherValues = photoVoucherValues;
        calendarVoucherNames = photoVoucherNames;
        calendarVoucherValues = photoVoucherValues;
        // These are touch listeners, not click listeners. Each receives this activity, whose
        // public arrays and selected fields are open to it.
        findViewById(R.id.txtPhotoVoucher).setOnTouchListener(new EconomicSetPhotoTouchListener(this));
        findViewById(R.id.txtIxritraVoucher).setOnTouchListener(new EconomicSetIxritraTouchListener(this));
        findViewById(R.id.txtCalendarVoucher).setOnTouchListener(new EconomicSetCalendarTouchListener(this));
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller RESULT_CANCELED and no voucher
                // extras.
                finish();
            }
        });
        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("PhotoVoucher", selectedPhotoVoucher);
                data.putExtra("IxritraVoucher", selectedIxritraVoucher);
                data.putExtra("CalendarVoucher", selectedCalendarVoucher);
                // The result reaches the caller only after the finish() below.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
