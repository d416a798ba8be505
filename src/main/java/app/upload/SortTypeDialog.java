package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import fenralix.app.R;

/**
 * Picks the photo order. selectedType is 0 newest added first, 1 oldest added first, 2 newest
 * taken first, 3 oldest taken first, and stays -1 when the dialog is closed without a choice.
 */
public class SortTypeDialog extends Dialog {

    public int selectedType = -1;

    public SortTypeDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_sort_type);

        int[] buttons = {R.id.btnSortAddedNew, R.id.btnSortAddedOld, R.id.btnSortTakenNew, R.id.btnSortTakenOld};
        for (int i = 0; i < buttons.length; i++) {
            final int type = i;
            findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedType = type;
                    dismiss();
                }
            });
        }
    }
}
