package fenralix.app.newphotobook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Vector;

import app.book.model.PhotoItem;
import app.ixritra.ui.IxriTraEditHandler;
import app.ixritra.ui.IxriTraPagerAdapter;
import app.ixritra.ui.IxriTraProject;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import catalog.Category;
import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;
import fenralix.app.dicabook.CoverItem;
import photo.db.UploadSession;

/**
 * Shows the pages of an ixritra book one spread at a time, plays them through on request, and
 * leads to the page manage screen and to the cart: Cart puts the book, its photos collected for the
 * upload (IxriTraProject.collectPhotos), its cover drawn as its picture, in the cart (a row of type
 * 12, UploadSession.saveProject; opened from the cart, the row IxriTraMakeProductActivity.bookLayout keeps it).
 *
 * The book comes in through the static fields (set by IxriTraMakeProductActivity or
 * AiroPortraitEditActivity before starting this screen): project, pages, covers, categories,
 * sectionItems, pageItems. Extras: fromcart, isfromairo (booleans).
 */
public class IxriTraEditActivity extends FragmentActivity implements View.OnClickListener {

    public static final int PAGE_MANAGE_REQUEST = 1;
    /** The most pages a book can be given on the page manage screen. */
    public static final String MAX_PAGES = "60";

    public static IxriTraProject project;
    public static Vector<IxriTraPage> pages = new Vector<IxriTraPage>();
    public static ArrayList<CoverItem> covers = new ArrayList<CoverItem>();
    public static ArrayList<Category> categories = new ArrayList<Category>();
    public static ArrayList<ArrayList<BookItem>> sectionItems = new ArrayList<ArrayList<BookItem>>();
    public static ArrayList<PageItem> pageItems = new ArrayList<PageItem>();

    public boolean fromCart;
    public ViewPager pager;
    public IxriTraPagerAdapter adapter;
    /** The page number label. */
    public TextView View_Scroll;
    public int pageIndex = 0;
    public int pageOffset = 0;
    /** The epilog's index when the page manage screen opened: the spreads it adds come after it. */
    public int epilogIndex;
    /** Playing through the pages; autoNextReady once the current page is shown. */
    public boolean autoNext = false;
    public boolean autoNextReady = false;
    public final IxriTraEditHandler autoNextHandler = new IxriTraEditHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ixritra_edit);
        fromCart = getIntent().getBooleanExtra("fromcart", false);
        pager = (ViewPager) findViewById(R.id.pagerEdit);
        View_Scroll = (TextView) findViewById(R.id.txtPageNumber);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnPageManage).setOnClickListener(this);
        findViewById(R.id.btnAutoPlay).setOnClickListener(this);
        findViewById(R.id.btnCart).setOnClickListener(this);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageIndex = position;
                View_Scroll.setText(String.valueOf(position + 1));
                autoNextReady = true;
            }
        });
        showPages();
    }

    public void showPages() {
        adapter = new IxriTraPagerAdapter(getSupportFragmentManager(), pages.size(), this, project, pager);
        pager.setAdapter(adapter);
        pager.setCurrentItem(Math.min(pageIndex, Math.max(0, pages.size() - 1)));
        View_Scroll.setText(String.valueOf(pager.getCurrentItem() + 1));
    }

    /** Shows page pageIndex; direction is the step that led there (1 forward). */
    public void loadPage(int direction) {
        autoNextReady = false;
        pager.setCurrentItem(pageIndex, true);
        if (autoNext) autoNextHandler.sendEmptyMessageDelayed(0, 1500);
    }

    /** Stops playing through the pages; delay is how long the last page stays before that. */
    public void stopAutoNext(int delay) {
        autoNext = false;
        autoNextHandler.removeMessages(0);
        ((TextView) findViewById(R.id.btnAutoPlay)).setText(R.string.ixritra_auto_play);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            onBackPressed();
        } else if (v.getId() == R.id.btnAutoPlay) {
            if (autoNext) {
                stopAutoNext(100);
            } else {
                autoNext = true;
                autoNextReady = true;
                ((TextView) v).setText(R.string.ixritra_auto_stop);
                autoNextHandler.sendEmptyMessageDelayed(0, 1500);
            }
        } else if (v.getId() == R.id.btnPageManage) {
            IxriTraPageManageActivity.bookInfo = project;
            epilogIndex = pages.size() - 1;
            Intent intent = new Intent(this, IxriTraPageManageActivity.class);
            intent.putExtra("Bookconfiges", bookConfigs(project));
            startActivityForResult(intent, PAGE_MANAGE_REQUEST);
        } else if (v.getId() == R.id.btnCart) {
            UploadSession session = new UploadSession(this);
            project.collectPhotos();
            // the cart row's and the order form's picture: the cover, under the book's id
            FileDownloader.saveBitmap(PageRenderer.renderPage(this, project, pages.get(0), 2.0f),
                    String.format("%s%s.png", StoragePaths.ixritraPrefixDir, project.createdTime), Bitmap.CompressFormat.PNG);
            session.saveProject(project, fromCart ? IxriTraMakeProductActivity.bookLayout : null, this);
            Intent intent = new Intent(this, CartActivity.class);
            intent.putExtra("fromcart", fromCart);
            startActivity(intent);
            finish();
        }
    }

    /** The page settings of the book's product: its name with MAX_PAGES pages at most. */
    public static ArrayList<BaseActivity> bookConfigs(IxriTraProject project) {
        BaseActivity config = new BaseActivity();
        config.code = ImageUtils.toCode(project.pageSpacing);
        config.subCode = ImageUtils.toSubCode(project.pageSpacing);
        BaseActivity.BookEntry entry = new BaseActivity.BookEntry();
        entry.name = project.name;
        entry.maxPages = MAX_PAGES;
        config.entries.add(entry);
        ArrayList<BaseActivity> configs = new ArrayList<BaseActivity>();
        configs.add(config);
        return configs;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PAGE_MANAGE_REQUEST || resultCode != RESULT_OK || data == null) {
            showPages();
            return;
        }
        @SuppressWarnings("unchecked")
        ArrayList<Integer> order = (ArrayList<Integer>) data.getSerializableExtra("REORDER_LIST");
        reorderInnerPages(project, pages, order, epilogIndex);
        showPages();
    }

    /**
     * Keeps the cover, the prolog and the epilog (at epilogIndex; the page manage screen adds its
     * spreads after it) where they are and puts the inner pages in the given order of their
     * indexes; pages not listed are dropped. The book's page list and item lists follow, and its
     * page count becomes two pages per inner spread plus two.
     */
    public static void reorderInnerPages(IxriTraProject project, Vector<IxriTraPage> pages, ArrayList<Integer> order, int epilogIndex) {
        if (order == null || pages.size() < 3) return;
        Vector<IxriTraPage> reordered = new Vector<IxriTraPage>();
        reordered.add(pages.get(0));
        reordered.add(pages.get(1));
        for (int index : order) reordered.add(pages.get(index));
        reordered.add(pages.get(epilogIndex));
        ArrayList<ArrayList<PhotoItem>> itemLists = new ArrayList<ArrayList<PhotoItem>>();
        project.pageList.clear();
        for (IxriTraPage page : reordered) {
            project.pageList.add(page.copy());
            itemLists.add(new ArrayList<PhotoItem>(page.items));
        }
        project.pageItemLists = itemLists;
        project.pageCount = (order.size() + 1) * 2;
        pages.clear();
        pages.addAll(reordered);
    }
}
