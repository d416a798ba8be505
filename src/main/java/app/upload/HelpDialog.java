package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import fenralix.app.R;

/**
 * Help text with a "don't show again" box. checked tells, after dismissal, whether the box was
 * ticked when the dialog was closed with its button.
 */
public class HelpDialog extends Dialog {

    public boolean checked = false;

    public HelpDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_help);

        final CheckBox chkNoMore = findViewById(R.id.chkNoMore);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checked = chkNoMore.isChecked();
                dismiss();
            }
        });
    }
}
