/*
 * Edits a calendar page by page and puts it in the cart. onCreate builds the page list once from
 * the calendar extra, and the pager asks for each page's fragment by position only, reading the
 * count from that list. cellState hands out per-slot edit state that lives only in this activity.
 * addToCart saves the calendar, renders the first page as the cart picture and then offers the
 * cart, while back asks before leaving. Both clear the static cartItem only when the person
 * confirms.
 */
package fenralix.app.newcalendar;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.Vector;

import app.book.model.CartItem2;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import app.upload.ConfirmDialog3;
import app.upload.ResultDialog;
import calendar.CalendarCellState;
import calendar.CalendarProduct;
import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.drag.DragController;
import photo.db.CalendarDb;

/**
 * The calendar editor: the pages of the "Calendar" extra one by one (swipe or the arrow
 * buttons), each with its photos in their slots; a tap selects a photo. "장바구니 담기" puts the
 * calendar in the cart (the row of cartItem when it was opened from the cart) with its first page
 * as the row's picture, and offers to go to the cart.
 */
public class CalendarEditActivity extends FragmentActivity implements View.OnClickListener {

    /** The cart row being edited, set by the cart before it opens the editor; null for a new calendar. */
    public static CartItem2 cartItem;

    public CalendarProduct calendar;
    public Vector<CalendarPage> pages;
    public ViewPager pager;
    public TextView pageTitle;
    public DragController dragController;
    /**
     * Keyed "page:slot"; a new activity instance starts with an empty map, so slot states do not
     * outlive it.
     */
    public final HashMap<String, CalendarCellState> cellStates = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_edit);
        calendar = (CalendarProduct) getIntent().getSerializableExtra("Calendar");
        // Built once here; the pager's count and the title both read this list, so it must be
        // filled before the adapter is set.
        pages = calendar.buildPages(this, false);
        dragController = new DragController(this);

        pageTitle = (TextView) findViewById(R.id.txtTitle);
        pager = (ViewPager) findViewById(R.id.pager);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);
        findViewById(R.id.btnCart).setOnClickListener(this);

        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return CalendarPageFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle(position);
            }
        });
        // The page listener fires only on a change, so the first title is set by hand.
        updateTitle(0);
    }

    /** The edit state of slot slotIndex of page pageIndex, made when first asked for. */
    public CalendarCellState cellState(int pageIndex, int slotIndex) {
        // For example, page 2, slot 0 gives "2:0"; the state made on the first call is the one
        // returned on every later call for that slot.
        String key = pageIndex + ":" + slotIndex;
        CalendarCellState state = cellStates.get(key);
        if (state == null) {
            state = new CalendarCellState();
            cellStates.put(key, state);
        }
        return state;
    }

    /** "표지" for the cover, else "n / total". */
    public static String pageLabel(CalendarPage page, int position, int total) {
        if (page.pageType == 1) {
            return "표지";
        }
        // The cover still counts in total, so position 3 of 14 pages reads "4 / 14".
        return (position + 1) + " / " + total;
    }

    public void updateTitle(int position) {
        // Skips an empty list or a position past its end.
        if (position < pages.size()) {
            pageTitle.setText(pageLabel(pages.get(position), position, pages.size()));
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            onBackPressed();
        } else if (id == R.id.btnGoPrevPage) {
            // Both arrows check the ends so the pager is never asked for a page outside 0..size-1.
            if (pager.getCurrentItem() > 0) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        } else if (id == R.id.btnGoNextPage) {
            if (pager.getCurrentItem() < pages.size() - 1) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        } else if (id == R.id.btnCart) {
            addToCart();
        }
    }

    public void addToCart() {
        CalendarDb db = new CalendarDb(this);
        // 0 stands for a calendar not yet in the cart; the helper is closed right after the single
        // save.
        db.saveCalendar(cartItem != null ? cartItem.idx : 0, calendar);
        db.helper.close();
        // the cart row's picture: the first page, 512 pixels wide
        CalendarPage first = pages.get(0);
        // Scales the first page to 512 pixels wide, falling back to the default width when its own
        // is 0: a 2048-wide page gives 0.25. The page list must not be empty here.
        Bitmap picture = ImageUtils.renderCalendarPage(this, calendar, first,
                512f / (first.getWidth() > 0 ? first.getWidth() : first.getDefaultWidth()));
        FileDownloader.saveBitmap(picture, String.format("%s%s.png", StoragePaths.ixritraPrefixDir, calendar.productId),
                Bitmap.CompressFormat.PNG);
        ResultDialog dialog = new ResultDialog(this, "장바구니에 담았습니다.\n장바구니로 이동하시겠습니까?");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (((ResultDialog) d).confirmed) {
                    // Cleared before leaving so the next editor opened is not tied to this cart
                    // row; if the person declines, the editor stays open with cartItem unchanged.
                    cartItem = null;
                    startActivity(new Intent(CalendarEditActivity.this, CartActivity.class));
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Covers the system back key and the back button alike; the editor closes only after the
        // person confirms.
        ConfirmDialog3 dialog = new ConfirmDialog3(this, "편집을 종료하시겠습니까?\n저장하지 않은 내용은 사라집니다.", "예", "아니오");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (((ConfirmDialog3) d).confirmed) {
                    cartItem = null;
                    finish();
                }
            }
        });
        dialog.show();
    }
}
