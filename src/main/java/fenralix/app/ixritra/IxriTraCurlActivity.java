/*
 * Shows a book's built pages in a ViewPager, labels the current spread, and passes the book on to
 * the page-manage, photo-manage and cart screens. The page views live in the static pageViews,
 * which is built on create only when it is empty. A page-manage result reorders both the views and
 * the book's saved pages. A photo-manage result replaces the book and rebuilds its views. After
 * either change showPages makes a new adapter. The static renderPage, centerCrop and drawImage
 * draw a page into a bitmap at a reduced scale.
 */
package fenralix.app.ixritra;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import app.book.model.AlbumLayout;
import app.book.model.PageView;
import app.book.model.PhotoItem;
import app.storage.StoragePaths;
import fenralix.app.CartActivity;
import fenralix.app.R;
import ixritra.ui.IxriTraPagerAdapter;

/**
 * Shows the pages of an ixritra theme book one spread at a time. From here the pages can be
 * reordered (IxriTraPageManageActivity), the photos reordered (IxriTraPhotoManageActivity), and
 * the book taken to the cart.
 *
 * Extras: PHOTO_BOOK (AlbumLayout), NEW_MAKE (boolean). pageViews holds the built pages of the
 * book being shown; the cover and setting screens read and replace it.
 */
public class IxriTraCurlActivity extends FragmentActivity implements View.OnClickListener {

    public static final int PAGE_MANAGE_REQUEST = 1;
    public static final int PHOTO_MANAGE_REQUEST = 2;

    /**
     * Static, so it outlives this activity; onCreate reuses whatever it holds unless it is null or
     * empty.
     */
    public static Vector<PageView> pageViews = new Vector<PageView>();

    public AlbumLayout ixriTra;
    public boolean isNewMake;
    public ViewPager pager;
    public IxriTraPagerAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ixritra_curl);
        ixriTra = (AlbumLayout) getIntent().getSerializableExtra("PHOTO_BOOK");
        isNewMake = getIntent().getBooleanExtra("NEW_MAKE", false);
        // Pages are built only when nothing is cached. The null check covers a screen that set the
        // vector to null.
        if (pageViews == null || pageViews.isEmpty()) {
            pageViews = ixriTra.buildPages(this, ixriTra.layoutType, false, true);
        }
        pager = (ViewPager) findViewById(R.id.pagerCurl);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnPageManage).setOnClickListener(this);
        findViewById(R.id.btnPhotoManage).setOnClickListener(this);
        findViewById(R.id.btnCart).setOnClickListener(this);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the label in step with swipes.
                showPageNumber(position);
            }
        });
        showPages();
    }

    /** (Re)creates the pager over pageViews. */
    public void showPages() {
        // The adapter is given only the page count, not the vector, so every change to pageViews
        // must be followed by a new adapter from this method.
        adapter = new IxriTraPagerAdapter(getSupportFragmentManager(), pageViews.size(), this, ixriTra, pager, false);
        pager.setAdapter(adapter);
        showPageNumber(pager.getCurrentItem());
    }

    public void showPageNumber(int position) {
        ((TextView) findViewById(R.id.txtPageNumber)).setText(pageLabel(position, pageViews.size()));
    }

    /** "커버", "프롤로그", "에필로그", or the two page numbers of an inner spread ("01-02"). */
    public static String pageLabel(int position, int count) {
        // Cover and prologue are checked first, so with two pages position 1 is the prologue, not
        // the epilogue. For example, with 10 pages, position 2 gives "01-02", position 3 gives
        // "03-04", and position 9 gives "에필로그".
        if (position == 0) return "커버";
        if (position == 1) return "프롤로그";
        if (position == count - 1) return "에필로그";
        return String.format("%02d-%02d", (position - 1) * 2 - 1, (position - 1) * 2);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            onBackPressed();
        } else if (v.getId() == R.id.btnPageManage) {
            Intent intent = new Intent(this, IxriTraPageManageActivity.class);
            intent.putExtra("PHOTO_BOOK", ixriTra);
            // The answer comes back in onActivityResult under PAGE_MANAGE_REQUEST.
            startActivityForResult(intent, PAGE_MANAGE_REQUEST);
        } else if (v.getId() == R.id.btnPhotoManage) {
            Intent intent = new Intent(this, IxriTraPhotoManageActivity.class);
            intent.putExtra("PHOTO_BOOK", ixriTra);
            startActivityForResult(intent, PHOTO_MANAGE_REQUEST);
        } else if (v.getId() == R.id.btnCart) {
            Intent intent = new Intent(this, CartActivity.class);
            intent.putExtra("PHOTO_BOOK", ixriTra);
            startActivity(intent);
            // This screen is finished, so back from the cart does not return here.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens the cover screen again with the current book and NEW_MAKE, instead of
        // returning to whatever screen is below in the stack, and it does so without a transition
        // animation.
        Intent intent = new Intent(this, IxriTraCoverActivity.class);
        intent.putExtra("PHOTO_BOOK", ixriTra);
        intent.putExtra("NEW_MAKE", isNewMake);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen, or one with no data, leaves the pages as they are.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == PAGE_MANAGE_REQUEST) {
            @SuppressWarnings("unchecked")
            ArrayList<Integer> order = (ArrayList<Integer>) data.getSerializableExtra("REORDER_LIST");
            reorderPages(order);
            showPages();
        } else if (requestCode == PHOTO_MANAGE_REQUEST) {
            AlbumLayout book = (AlbumLayout) data.getSerializableExtra("PHOTO_BOOK");
            if (book != null) {
                ixriTra = book;
                // The returned book's saved pages are dropped before its views are built again
                // from it.
                ixriTra.pages.clear();
                pageViews = ixriTra.buildPages(this, ixriTra.layoutType, false, true);
                showPages();
            }
        }
    }

    /** Puts the pages (and the book's saved pages) in the order given by their old indexes. */
    public void reorderPages(ArrayList<Integer> order) {
        // A null order, or one whose size differs from the page count, changes nothing. For
        // example, [0, 2, 1] on three views gives view0, view2, view1. An index out of range
        // throws from Vector.get. A repeated index shows one page twice and drops another.
        if (order == null || order.size() != pageViews.size()) return;
        Vector<PageView> views = new Vector<PageView>();
        for (int index : order) views.add(pageViews.get(index));
        pageViews = views;
        // The book's saved pages are reordered only when their count matches; otherwise they are
        // left as they were.
        if (ixriTra.pages.size() == order.size()) {
            Vector<app.book.model.Page> pages = new Vector<app.book.model.Page>();
            for (int index : order) pages.add(ixriTra.pages.get(index));
            ixriTra.pages = pages;
        }
    }

    /**
     * Draws a page at 1/divisor of its size: its background, the photos cropped to their slots,
     * the icons and the texts. Missing files are skipped.
     */
    public static Bitmap renderPage(Context context, AlbumLayout book, PageView page, float divisor) {
        // Sizes are floored at 1 because createBitmap rejects a zero width or height. For example,
        // a 1200×800 page with divisor 4 gives 300×200.
        int width = Math.max(1, (int) (page.getWidth() / divisor));
        int height = Math.max(1, (int) (page.getHeight() / divisor));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White goes down first, so transparent parts of the background come out white.
        canvas.drawColor(Color.WHITE);
        drawImage(context, canvas, page, "background/" + page.getBackgroundName(), new RectF(0, 0, width, height));
        // Slots and photos are paired by index, up to the shorter list. A null photo leaves its
        // slot showing the background.
        for (int i = 0; i < page.slots.size() && i < page.photos.size(); i++) {
            PageView.PageImage slot = page.slots.get(i);
            PhotoItem photo = page.photos.get(i);
            if (photo == null) continue;
            RectF dst = new RectF(slot.x / divisor, slot.y / divisor, (slot.x + slot.width) / divisor, (slot.y + slot.height) / divisor);
            // The full-size file is decoded. A missing or unreadable file gives null and is
            // skipped.
            Bitmap image = BitmapFactory.decodeFile(photo.path);
            if (image == null) continue;
            canvas.drawBitmap(image, centerCrop(image, dst), dst, null);
            // Each photo bitmap is freed right after it is drawn, because it is used only once.
            image.recycle();
        }
        for (PageView.ThemeIconInfo icon : page.iconInfos) {
            drawImage(context, canvas, page, "background/" + icon.fileName,
                    new RectF(icon.left / divisor, icon.top / divisor, (icon.left + icon.width) / divisor, (icon.top + icon.height) / divisor));
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (PageView.PageItem item : page.items) {
            String text = item.text;
            // Kinds 5 and 6 draw the book's coverText, and kind 7 draws its coverImage string,
            // instead of the item's own text.
            if (item.kind == 5 || item.kind == 6) text = book.coverText;
            else if (item.kind == 7) text = book.coverImage;
            if (text == null || text.isEmpty()) continue;
            paint.setColor(Color.rgb(item.red, item.green, item.blue));
            // Font size is doubled, then scaled, with a floor of 1. For example, fontSize 12 with
            // divisor 4 gives 6.
            paint.setTextSize(Math.max(1f, item.fontSize * 2f / divisor));
            paint.setTextAlign(item.align);
            // The x anchor follows the alignment: the left edge for LEFT, the right edge for
            // RIGHT, otherwise the centre. For example, x 100 and width 200 with CENTER gives 200.
            float x = item.align == Paint.Align.LEFT ? item.x : item.align == Paint.Align.RIGHT ? item.x + item.width : item.x + item.width / 2f;
            // drawText takes y as the baseline, so the text sits above the vertical centre of its
            // box.
            canvas.drawText(text, x / divisor, (item.y + item.height / 2f) / divisor, paint);
        }
        return bitmap;
    }

    /** The part of image with dst's aspect ratio, centred. */
    public static Rect centerCrop(Bitmap image, RectF dst) {
        // Taking the larger ratio makes the scaled image cover dst on both axes. The source
        // rectangle is dst's size divided by that scale, centred. For example, a 1000×500 image
        // into 100×100 gives a scale of 0.2, a 500×500 source, and Rect(250,0,750,500).
        float scale = Math.max(dst.width() / image.getWidth(), dst.height() / image.getHeight());
        int w = (int) (dst.width() / scale), h = (int) (dst.height() / scale);
        int l = (image.getWidth() - w) / 2, t = (image.getHeight() - h) / 2;
        return new Rect(l, t, l + w, t + h);
    }

    /** Draws a theme image from the theme folder, or from the assets for a bundled theme. */
    public static void drawImage(Context context, Canvas canvas, PageView page, String path, RectF dst) {
        try {
            InputStream in;
            File file = new File(StoragePaths.themeDir + path);
            // displayMode 1 always reads from the assets. Any other mode prefers the file in the
            // theme folder and falls back to the assets.
            if (page.displayMode != 1 && file.exists()) in = new FileInputStream(file);
            else in = context.getAssets().open(path);
            Bitmap image = BitmapFactory.decodeStream(in);
            in.close();
            if (image == null) return;
            // A null source rect stretches the whole image into dst, with no crop.
            canvas.drawBitmap(image, null, dst, null);
            image.recycle();
        } catch (Exception e) {
            // a missing theme image leaves the area blank
        }
    }
}
