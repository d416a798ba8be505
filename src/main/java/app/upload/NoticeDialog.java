/*
 * Two constructors choose between a titled notice and a handler-backed one. onCreate shows the
 * title only when it is non-null, and it locks the dialog when a handler is present, so OK, which
 * sends the message, is the only way out.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import fenralix.app.R;

/**
 * Notice with an optional title and one OK button. Built with a handler, it cannot be cancelled
 * and OK sends the handler an empty message (what 0) before closing.
 */
public class NoticeDialog extends Dialog {

    public String title;
    public String message;
    public Handler handler;

    public NoticeDialog(Context context, String title, String message) {
        super(context);
        this.title = title;
        this.message = message;
    }

    /**
     * This constructor leaves title null, so onCreate skips the title block.
     */
    public NoticeDialog(Context context, String message, Handler handler) {
        super(context);
        this.message = message;
        this.handler = handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_message);

        if (title != null) {
            TextView txtTitle = findViewById(R.id.txtTitle);
            txtTitle.setText(title);
            txtTitle.setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.txtMessage)).setText(message);
        // Without a handler the back key can still close the notice, and no message is sent.
        if (handler != null)
            setCancelable(false);

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is queued and handled later on the handler's thread, not within this
                // click.
                if (handler != null)
                    handler.sendEmptyMessage(0);
                dismiss();
            }
        });
    }
}
