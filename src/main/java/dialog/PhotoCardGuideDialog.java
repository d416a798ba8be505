package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import fenralix.app.R;

/**
 * How to pick photos for transparent photo cards, shown by the gallery. Closing it with "don't
 * show again" ticked sets "pref_key_trans_photo_card_guide", after which the gallery skips it.
 */
public class PhotoCardGuideDialog extends Dialog {
    public PhotoCardGuideDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_photo_card_guide);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) findViewById(R.id.chkNoMoreHelp)).isChecked()) {
                    getContext().getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).edit()
                            .putBoolean("pref_key_trans_photo_card_guide", true).commit();
                }
                dismiss();
            }
        });
    }
}
