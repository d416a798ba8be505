/*
 * Shows one page image of "File_Path" at a time with a position label, and the previous and next
 * buttons step through the pages. currentPage is the only state the buttons and showPage share:
 * each button passes a neighbouring index, and showPage settles it. Closing the cart's result
 * dialog runs CurlDismissListener, which gets this screen wrapped in CurlActivityListener.
 */
package fenralix.app.mivavex;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.upload.ResultDialog;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.DicaBookEditActivity;

/**
 * Page-by-page preview of an Instagram theme book (the page images of "File_Path"). Cart shows
 * the result dialog; confirming it opens the cart (CurlDismissListener).
 */
public class MivaVexCurlActivity extends PhotoActivity {

    /** Holds the screen for CurlDismissListener. */
    public static class CurlActivityListener {
        public final MivaVexCurlActivity activity;

        public CurlActivityListener(MivaVexCurlActivity activity) {
            this.activity = activity;
        }
    }

    public ArrayList<String> paths = new ArrayList<String>();
    /**
     * Index into paths of the page on screen, as showPage last set it.
     */
    public int currentPage;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booksb_edit);
        ArrayList<String> list = (ArrayList<String>) getIntent().getSerializableExtra("File_Path");
        if (list != null) paths = list;
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());
        // Prev and next pass an index one away from the current page, which can fall outside the
        // list; showPage runs it through clampPage before using it.
        findViewById(R.id.btnPrev).setOnClickListener(v -> showPage(currentPage - 1));
        findViewById(R.id.btnNext).setOnClickListener(v -> showPage(currentPage + 1));
        findViewById(R.id.btnCart).setOnClickListener(v -> {
            ResultDialog dialog = new ResultDialog(this, getString(R.string.booksb_cart_added));
            dialog.show();
            dialog.setOnDismissListener(new CurlDismissListener(new CurlActivityListener(this)));
        });
        // The first page is drawn at once, so the label and image are filled before any tap.
        showPage(0);
    }

    public void showPage(int index) {
        currentPage = DicaBookEditActivity.clampPage(index, paths.size());
        ((TextView) findViewById(R.id.txtPage)).setText((currentPage + 1) + " / " + paths.size());
        // With no pages the label is still written above, but the list is not read.
        if (!paths.isEmpty()) {
            ((ImageView) findViewById(R.id.imgPage)).setImageBitmap(BitmapFactory.decodeFile(paths.get(currentPage)));
        }
    }
}
