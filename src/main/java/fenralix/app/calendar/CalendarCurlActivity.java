/*
 * Shows a photo calendar one page at a time. onCreate reads the calendar from the "CALENDAR" extra
 * and wires the buttons. showPage clamps the index, sets the label and renders the page off the UI
 * thread, and the arrow buttons step pageIndex by one. The pages come from the shared static
 * pageLayouts, which must be filled before this screen opens; when that list is empty only the
 * calendar's description is shown. The cart button copies the layouts into the calendar's pages
 * before saving it, and Back reopens the cover screen with the calendar.
 */
package fenralix.app.calendar;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import app.book.model.BasePage;
import app.book.model.ProjectSettings;
import app.upload.ResultDialog;
import fenralix.app.CartActivity;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import photo.db.SavedProductDb;
import theme.ThemeRenderer;

/**
 * Page view of the photo calendar ("CALENDAR" extra): its pages (the static pageLayouts built by
 * the cover screen) are shown one at a time with the arrow buttons; "장바구니 담기" puts the
 * calendar in the cart, Back returns to the cover screen.
 */
public class CalendarCurlActivity extends PhotoActivity implements View.OnClickListener {

    /** The calendar's page layouts, in page order; filled by CalendarCoverActivity. */
    public static Vector pageLayouts = new Vector();

    /**
     * Deserialized from the intent; the cart button overwrites its pages and Back passes it on to
     * the cover screen.
     */
    public ProjectSettings calendar;
    /**
     * Index of the page on screen; the arrow buttons step from it, and showPage keeps it within
     * pageLayouts when that list is not empty.
     */
    public int pageIndex;
    public ImageView pageImage;
    public TextView pageTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_curl);
        calendar = (ProjectSettings) getIntent().getSerializableExtra("CALENDAR");
        pageImage = (ImageView) findViewById(R.id.imgView);
        pageTitle = (TextView) findViewById(R.id.txtTitle);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);
        findViewById(R.id.btnCart).setOnClickListener(this);
        // Starts at index 0, the cover.
        showPage(0);
    }

    /** "표지" for the first page, "n / total" for the others. */
    public static String pageLabel(int index, int total) {
        // Index 0 is the cover, so month pages count from 1 to total-1: with 13 layouts, index 5
        // gives "5 / 12".
        return index == 0 ? "표지" : index + " / " + (total - 1);
    }

    public void showPage(int index) {
        if (pageLayouts.isEmpty()) {
            pageTitle.setText(calendar.description);
            return;
        }
        // Clamping makes the arrows stop at the ends, so onClick needs no bounds check: with 13
        // pages, 13 becomes 12 and -1 becomes 0.
        pageIndex = Math.max(0, Math.min(index, pageLayouts.size() - 1));
        pageTitle.setText(pageLabel(pageIndex, pageLayouts.size()));
        // Held in a final local so the background task renders the page chosen now, even if
        // pageIndex changes before it runs.
        final Object page = pageLayouts.get(pageIndex);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // Rendering runs off the UI thread; only onPostExecute touches the view.
                return ThemeRenderer.render(CalendarCurlActivity.this, calendar, page);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                pageImage.setImageBitmap(bitmap);
            }
        }.execute();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            onBackPressed();
        } else if (id == R.id.btnGoPrevPage) {
            showPage(pageIndex - 1);
        } else if (id == R.id.btnGoNextPage) {
            showPage(pageIndex + 1);
        } else if (id == R.id.btnCart) {
            // Bounded by both sizes so set never goes past the end of calendar.pages; each page at
            // an index both lists share is replaced by the copy() of its layout.
            for (int i = 0; i < pageLayouts.size() && i < calendar.pages.size(); i++) {
                calendar.pages.set(i, ((BasePage) pageLayouts.get(i)).copy());
            }
            // Saves the calendar to the cart under the "photocalendar" kind.
            SavedProductDb.addToCart(this, 0, 9, "photocalendar", calendar);
            ResultDialog dialog = new ResultDialog(this, "장바구니에 담았습니다.\n장바구니로 이동하시겠습니까?");
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    // Only a confirmed dismissal moves on to the cart and closes this screen;
                    // otherwise the user stays on this page.
                    if (((ResultDialog) d).confirmed) {
                        startActivity(new Intent(CalendarCurlActivity.this, CartActivity.class));
                        finish();
                    }
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, CalendarCoverActivity.class);
        intent.putExtra("CALENDAR", calendar);
        // The cover screen gets the calendar, with any pages set by the cart button, plus the
        // FROM_EDIT flag.
        intent.putExtra("FROM_EDIT", true);
        startActivity(intent);
        finish();
        // Zero animations make the switch to the cover screen instant.
        overridePendingTransition(0, 0);
    }
}
