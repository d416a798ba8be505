/*
 * The two public fields serve as both input and output. The constructor seeds them, onCreate
 * copies them into the check boxes, and only the OK listener writes the boxes back. A caller
 * reading the fields after dismissal therefore gets either the new states or the untouched
 * originals.
 */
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
 * Two print options (correction, glossy), started from the values given. OK hands the checked
 * states back in the same fields; cancel or back restores the values given.
 */
public class PaperSettingDialog extends Dialog {

    public boolean correction;
    public boolean glossy;

    public PaperSettingDialog(Context context, boolean correction, boolean glossy) {
        super(context);
        this.correction = correction;
        this.glossy = glossy;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_paper_setting);

        // These are final locals so that the OK listener can read the boxes when it runs.
        final CheckBox chkCorrection = findViewById(R.id.chkCorrection);
        final CheckBox chkGlossy = findViewById(R.id.chkGlossy);
        chkCorrection.setChecked(correction);
        chkGlossy.setChecked(glossy);

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                correction = chkCorrection.isChecked();
                glossy = chkGlossy.isChecked();
                dismiss();
            }
        });
        // Dismissing without copying leaves both fields at their constructor values, however the
        // boxes were toggled; the back key does the same.
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
