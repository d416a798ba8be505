/*
 * Shows a message with a confirm and a cancel button, or, in count mode, a quantity field as well;
 * the caller reads confirmed and count once the dialog is dismissed. The constructors only store
 * fields and onCreate builds the view from them, so they must be set before the dialog is first
 * shown.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fenralix.app.R;

/**
 * Yes/no question. confirmed becomes true only through btnConfirm; any other way of closing
 * leaves it false. Built with a count, it asks for a quantity instead and hands it back in count.
 */
public class ConfirmDialog extends Dialog {

    public boolean confirmed = false;
    /**
     * In count mode this holds the starting quantity before showing and the entered quantity after
     * a confirm. A parsed value below 1 is also stored here even though the dialog stays open.
     */
    public int count = 0;
    public String message;
    public String yesText;
    public String noText;
    /** True when built with a count: the quantity field is shown. */
    public boolean countMode = false;

    public ConfirmDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    /**
     * A null yesText or noText keeps the button label from the layout.
     */
    public ConfirmDialog(Context context, String message, String yesText, String noText) {
        super(context);
        this.message = message;
        this.yesText = yesText;
        this.noText = noText;
    }

    /**
     * Count mode always uses its fixed message, whatever the caller wants to ask.
     */
    public ConfirmDialog(Context context, int count) {
        super(context);
        this.count = count;
        this.countMode = true;
        this.message = "선택하신 상품을 복사합니다.\n복사할 수량을 입력해 주십시오.";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_confirm);

        ((TextView) findViewById(R.id.txtMessage)).setText(message);
        if (yesText != null)
            ((Button) findViewById(R.id.btnConfirm)).setText(yesText);
        if (noText != null)
            ((Button) findViewById(R.id.btnCancel)).setText(noText);

        final EditText edtCount = findViewById(R.id.edtCount);
        // Only count mode makes the field visible and prefills it with count, e.g. 3 shows "3".
        if (countMode) {
            edtCount.setVisibility(View.VISIBLE);
            edtCount.setText(String.valueOf(count));
        }

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countMode) {
                    // An empty or non-numeric quantity keeps the dialog open.
                    try {
                        // The trim lets " 5 " parse as 5.
                        count = Integer.parseInt(edtCount.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // Entries such as "0" or "-2" keep the dialog open, but count already holds
                    // that value.
                    if (count < 1)
                        return;
                }
                confirmed = true;
                dismiss();
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves confirmed false and count at whatever was last stored.
                dismiss();
            }
        });
    }
}
