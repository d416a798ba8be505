package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

import fenralix.app.R;

/**
 * Warns that photos already placed on a page are too small for a newly chosen design. The caller
 * fills the five lists, one entry per photo (path, its size, the size the new frame needs).
 * btnConfirm sets confirmed (change the design anyway); btnCancel leaves it false.
 */
public class PageOverlapDialog extends Dialog {

    public final ArrayList<String> photoNames = new ArrayList<String>();
    public final ArrayList<Integer> photoWidths = new ArrayList<Integer>();
    public final ArrayList<Integer> photoHeights = new ArrayList<Integer>();
    public final ArrayList<Integer> requiredWidths = new ArrayList<Integer>();
    public final ArrayList<Integer> requiredHeights = new ArrayList<Integer>();
    /** Set by the caller once the check has run; the dialog only carries it. */
    public boolean checked = false;
    public boolean confirmed = false;

    public PageOverlapDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_page_overlap);

        StringBuilder message = new StringBuilder();
        for (int i = 0; i < photoNames.size(); i++) {
            String path = photoNames.get(i);
            if (message.length() > 0)
                message.append("\n");
            message.append(path.substring(path.lastIndexOf('/') + 1))
                    .append(" : 현재 ").append(photoWidths.get(i)).append("x").append(photoHeights.get(i))
                    .append(" (권장 ").append(requiredWidths.get(i)).append("x").append(requiredHeights.get(i)).append(" 이상)");
        }
        ((TextView) findViewById(R.id.txtMessage)).setText(message);

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = true;
                dismiss();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
