package listener;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Vector;

import fenralix.app.dicabook.BookPage;
import fenralix.app.dicabook.DicaBookEditActivity;
import fenralix.app.dicabook.probook.DicaBookPageManageActivity;

/**
 * The save button of the pro photobook page manager. The grid's spreads (addedPageNumbers: their
 * indexes in DicaBookEditActivity.pageList, in grid order, dropped ones gone) become the book's
 * inner spreads between its first two pages and its last, as IxriTraEditActivity.reorderInnerPages
 * orders a photobook; the book's photo lists and page count follow, and the book goes back to the
 * editor (extra "DICABOOK") with RESULT_OK.
 */
public class DesignListLoader implements View.OnClickListener {

    public final DicaBookPageManageActivity activity;

    public DesignListLoader(DicaBookPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Vector<BookPage> pages = DicaBookEditActivity.pageList;
        if (pages.size() >= 3) {
            Vector<BookPage> reordered = new Vector<BookPage>();
            reordered.add(pages.get(0));
            reordered.add(pages.get(1));
            for (int index : activity.addedPageNumbers) reordered.add(pages.get(index));
            reordered.add(pages.lastElement());
            activity.book.pageImages = new ArrayList<ArrayList<app.mivavex.page.ImageItem>>();
            for (BookPage page : reordered) activity.book.pageImages.add(page.images);
            activity.book.pageCount = (activity.addedPageNumbers.size() + 1) * 2;
            DicaBookEditActivity.pageList = reordered;
        }
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("DICABOOK", activity.book));
        activity.finish();
    }
}
