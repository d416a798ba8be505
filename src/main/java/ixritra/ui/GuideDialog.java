/*
 * Full-screen, untitled help dialog whose picture depends on the book name and which records
 * whether the user asked not to see it again. The caller passes the name at construction. onCreate
 * picks the image and wires four click targets, and every one of them dismisses the dialog. Only
 * two of them also set neverShowAgain, which the caller can read after dismissal.
 */
package ixritra.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import fenralix.app.R;

public class GuideDialog extends Dialog {

    /**
     * Stays false when the dialog is closed by the image, the confirm button or an outside touch;
     * only btn_noSee and btnCancel set it to true.
     */
    public boolean neverShowAgain = false;
    public String bookName = "IxriTra";

    public GuideDialog(Context context, String bookName) {
        super(context);
        this.bookName = bookName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.setContentView(R.layout.dlg_photo_manage_guide);

        ImageView imgHelper = findViewById(R.id.imgHelp);

        // Only the names "IxriTra" and "DicaBook" swap the image; any other name keeps whatever
        // the layout sets for imgHelp, and a null name throws here.
        if(bookName.equals("IxriTra"))
            imgHelper.setImageResource(R.drawable.guide_img04);
        else if(bookName.equals("DicaBook"))
            imgHelper.setImageResource(R.drawable.guide05);

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        this.setCanceledOnTouchOutside(true);

        findViewById(R.id.btn_noSee).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuideDialog.this.dismiss();
                neverShowAgain = true;
            }
        });

        findViewById(R.id.imgHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuideDialog.this.dismiss();
            }
        });


        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                GuideDialog.this.dismiss();
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                GuideDialog.this.dismiss();
                neverShowAgain = true;
            }
        });
    }
}
