/*
 * Dialog with two choices that stores a code in selectedOrder and closes: 2 for the page option, 1
 * for the photo option.
 */
package ixritra.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import fenralix.app.R;

public class PageOrderDialog extends Dialog {

    /**
     * Stays -1 when the dialog is closed by an outside touch or back, so the caller can tell that
     * no choice was made.
     */
    public int selectedOrder = -1;

    public PageOrderDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.setContentView(R.layout.dlg_page_order);
        this.setCanceledOnTouchOutside(true);

        findViewById(R.id.txtOrderPage).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                selectedOrder = 2;
                PageOrderDialog.this.dismiss();
            }
        });

        findViewById(R.id.txtOrderPhoto).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                selectedOrder = 1;
                PageOrderDialog.this.dismiss();
            }
        });
    }
}
