/*
 * Shows the message in one text view under an OK button that only dismisses. The dialog records no
 * choice, so the caller acts in its dismiss listener.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the server's notice about lightning delivery; the caller decides on dismissal which
 * delivery method stays selected.
 */
public class LightningNoticeDialog extends Dialog {
    public final String message;

    public LightningNoticeDialog(Context context, String message) {
        super(context);
        // onCreate reads this on the first show, so the message is fixed at construction.
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        TextView text = new TextView(getContext());
        text.setText(message);
        layout.addView(text);
        Button ok = new Button(getContext());
        ok.setText("확인");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back and outside touches also dismiss, so the caller's dismiss listener runs for
                // every way out.
                dismiss();
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }
}
