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
 * Shown after a print is saved to the cart. result is 0 for "go to the cart", 1 for "change the
 * photo", 2 for "choose the product again", and stays -1 when the dialog is closed otherwise.
 */
public class DialogResult extends Dialog {

    public int result = -1;
    public String message;

    public DialogResult(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_save_result);

        ((TextView) findViewById(R.id.txtMessage)).setText(message);
        int[] buttons = {R.id.btnGoCart, R.id.btnChangePhoto, R.id.btnReselect};
        for (int i = 0; i < buttons.length; i++) {
            final int choice = i;
            findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result = choice;
                    dismiss();
                }
            });
        }
    }
}
