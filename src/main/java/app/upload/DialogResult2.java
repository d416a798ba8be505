/*
 * A title-less dialog on a transparent window that reports one boolean to the caller; every way of
 * backing out goes through the overridden cancel, so the flag is set before the dialog closes.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import fenralix.app.R;

/**
 * Shown after a product is saved to the cart. btnConfirm goes on (to the cart); btnCancel or the
 * back key sets cancelled, which keeps the current screen open.
 */
public class DialogResult2 extends Dialog {

    /**
     * Read by the caller after dismissal; false means btnConfirm closed it, because dismiss does
     * not pass through cancel.
     */
    public boolean cancelled = false;
    public String message;

    public DialogResult2(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_confirm);

        ((TextView) findViewById(R.id.txtMessage)).setText(message);
        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    @Override
    public void cancel() {
        // The back key and btnCancel both end here, and the flag is set before super.cancel so
        // that an OnCancelListener already sees true.
        cancelled = true;
        super.cancel();
    }
}
