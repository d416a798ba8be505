/*
 * Builds a confirmation dialog entirely in code and reports the outcome only through its public
 * fields, which the caller reads once the dialog is dismissed. The layout is one vertical column:
 * the message, two priced lines, a checkbox and two buttons. Apply sets applied and copies the box
 * into dontShowAgain, while cancel clears dontShowAgain.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks before a paid change (DicaBook page adding): a message, two priced lines (label and price,
 * e.g. "2P" / "1,000원"), a "don't show again" box and the apply / cancel buttons. applied says
 * the user chose apply; dontShowAgain that the box was ticked (the dialog then closes as applied).
 */
public class PriceConfirmDialog extends Dialog {
    /**
     * Stays false unless apply is pressed, so closing by cancel or any other way reads as not
     * applied.
     */
    public boolean applied = false;
    /**
     * Holds the caller's initial tick until a button rewrites it, so a dismissal without either
     * button leaves that initial value.
     */
    public boolean dontShowAgain;

    final String message, label1, price1, label2, price2, okText, cancelText;

    public PriceConfirmDialog(Context context, String message, String label1, String price1, String label2,
                              String price2, String okText, String cancelText, boolean dontShowAgain) {
        super(context);
        this.message = message;
        this.label1 = label1;
        this.price1 = price1;
        this.label2 = label2;
        this.price2 = price2;
        this.okText = okText;
        this.cancelText = cancelText;
        this.dontShowAgain = dontShowAgain;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as the framework requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        TextView text = new TextView(getContext());
        text.setText(message);
        layout.addView(text);
        TextView line1 = new TextView(getContext());
        // Two spaces join label and price, so "3P" and "1,500원" show as "3P  1,500원".
        line1.setText(label1 + "  " + price1);
        layout.addView(line1);
        TextView line2 = new TextView(getContext());
        line2.setText(label2 + "  " + price2);
        layout.addView(line2);
        final CheckBox box = new CheckBox(getContext());
        box.setText("다시 보지 않기");
        box.setChecked(dontShowAgain);
        layout.addView(box);
        Button ok = new Button(getContext());
        ok.setText(okText);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applied = true;
                // Read at the moment of applying, so the last state of the box wins.
                dontShowAgain = box.isChecked();
                dismiss();
            }
        });
        layout.addView(ok);
        Button cancel = new Button(getContext());
        cancel.setText(cancelText);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel drops a ticked box, so "don't show again" is only kept together with
                // applied.
                dontShowAgain = false;
                dismiss();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }
}
