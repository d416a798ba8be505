/*
 * A single-button message dialog; the two-argument constructor leaves dismissal handling to the
 * caller, while the three-argument one attaches the listener so it fires however the dialog
 * closes.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import fenralix.app.R;

/**
 * Shows a message with one OK button. The optional listener runs when the dialog is dismissed.
 */
public class MessageDialog extends Dialog {

    public String message;

    public MessageDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    public MessageDialog(Context context, String message, DialogInterface.OnDismissListener listener) {
        this(context, message);
        setOnDismissListener(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because the platform refuses
        // window features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_message);

        ((TextView) findViewById(R.id.txtMessage)).setText(message);
        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is dismiss rather than cancel, so an OnCancelListener is not called but the
                // dismiss listener is.
                dismiss();
            }
        });
    }
}
