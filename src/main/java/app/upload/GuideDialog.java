package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.storage.PageSwitcher;
import fenralix.app.R;

/**
 * The two-page guide to taking an ID photo of the given size, shown before the ID photo settings.
 * The owning screen draws each page (page dots, button texts) in its showPage; Next on the first
 * page turns to the second, where that button (닫기) closes the guide and the one shown beside it,
 * 다시 보지 않기, closes it for good (preference fenralix_id_guide).
 */
public class GuideDialog extends Dialog {

    public Context context;
    public String bookSize;
    public int currentPage = 0;

    public GuideDialog(Context context, String bookSize) {
        super(context);
        this.context = context;
        this.bookSize = bookSize;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setContentView(R.layout.dlg_print_id_guide);
        ((TextView) findViewById(R.id.txtGuideSize)).setText(bookSize);
        findViewById(R.id.txtClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("fenralix_id_guide", false).apply();
                dismiss();
            }
        });
        findViewById(R.id.txtOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPage == 0) {
                    showPage(1);
                } else {
                    dismiss();
                }
            }
        });
        showPage(0);
    }

    public void showPage(int page) {
        currentPage = page;
        ((TextView) findViewById(R.id.txtGuideText)).setText(page == 0
                ? R.string.prints_id_guide_1 : R.string.prints_id_guide_2);
        if (context instanceof PageSwitcher.PageChangeListener) {
            ((PageSwitcher.PageChangeListener) context).showPage(page);
        }
    }
}
