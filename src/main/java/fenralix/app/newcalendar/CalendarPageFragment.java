package fenralix.app.newcalendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

import app.storage.FileDownloader;
import app.storage.StoragePaths;
import calendar.CalendarCellState;
import calendar.CalendarImage;
import fenralix.app.drag.CalendarDragLayer;
import fenralix.app.drag.CalendarImageCell;

/**
 * One page of the calendar editor: the page background with a CalendarImageCell in each photo
 * slot. Under the drag layer, a LinearLayout holds a RelativeLayout with one child per slot; each
 * child places its slot with a width spacer (widthIds[i], the slot's left) and a height spacer
 * (heightIds[i], its top) before the slot frame (frameIds[i]) that holds the cell and, as child 1,
 * the selection mark. A tap on a cell selects it (selection.index is its slot, selectedCell the
 * cell) and a second tap clears the selection.
 */
public class CalendarPageFragment extends Fragment {

    public static final int MAX_SLOTS = 40;
    public static final int[] frameIds = new int[MAX_SLOTS];
    public static final int[] widthIds = new int[MAX_SLOTS];
    public static final int[] heightIds = new int[MAX_SLOTS];

    static {
        for (int i = 0; i < MAX_SLOTS; i++) {
            frameIds[i] = View.generateViewId();
            widthIds[i] = View.generateViewId();
            heightIds[i] = View.generateViewId();
        }
    }

    /** The selected slot of the page, -1 for none. */
    public static class Selection {
        public int index = -1;
    }

    public Selection selection = new Selection();
    public CalendarImageCell selectedCell;
    /** The tools shown for a selected cell; hidden when the selection changes. */
    public View overlayView;
    public int pageIndex;

    public static CalendarPageFragment newInstance(int pageIndex) {
        CalendarPageFragment fragment = new CalendarPageFragment();
        Bundle args = new Bundle();
        args.putInt("page", pageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /** The view scale of a page of the given width shown in availableWidth pixels. */
    public static float fitScale(float pageWidth, float pageHeight, int availableWidth, int availableHeight) {
        if (pageWidth <= 0 || pageHeight <= 0) {
            return 1f;
        }
        return Math.min(availableWidth / pageWidth, availableHeight / pageHeight);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageIndex = getArguments() != null ? getArguments().getInt("page") : 0;
        CalendarEditActivity activity = (CalendarEditActivity) getActivity();
        Context context = activity;
        CalendarPage page = activity.pages.get(pageIndex);

        CalendarDragLayer layer = new CalendarDragLayer(context, null);
        layer.setDragController(activity.dragController);
        layer.setPager(activity.pager);

        float pageWidth = page.getWidth() == 0 ? page.getDefaultWidth() : page.getWidth();
        float pageHeight = page.getHeight() == 0 ? page.getDefaultHeight() : page.getHeight();
        int availableWidth = container != null && container.getWidth() > 0 ? container.getWidth()
                : context.getResources().getDisplayMetrics().widthPixels;
        int availableHeight = container != null && container.getHeight() > 0 ? container.getHeight()
                : context.getResources().getDisplayMetrics().heightPixels / 2;
        float scale = fitScale(pageWidth, pageHeight, availableWidth, availableHeight);

        LinearLayout line = new LinearLayout(context);
        RelativeLayout area = new RelativeLayout(context);
        line.addView(area, new LinearLayout.LayoutParams((int) (pageWidth * scale), (int) (pageHeight * scale)));
        layer.addView(line, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        File background = new File(StoragePaths.calendarBackgroundDir + page.getBackgroundFile());
        if (background.isFile()) {
            Bitmap bitmap = FileDownloader.decodeBitmap(background.getPath(), 1024);
            if (bitmap != null) {
                area.setBackground(new BitmapDrawable(getResources(), bitmap));
            }
        } else {
            area.setBackgroundColor(Color.WHITE);
        }

        ArrayList<CalendarImage> photos = pageIndex < activity.calendar.pages.size()
                ? activity.calendar.pages.get(pageIndex) : new ArrayList<CalendarImage>();
        for (int i = 0; i < page.slots.size() && i < MAX_SLOTS; i++) {
            CalendarPage.Slot slot = page.slots.get(i);
            CalendarImage photo = i < photos.size() ? photos.get(i) : null;
            area.addView(slotView(activity, slot, i, photo, scale));
        }
        return layer;
    }

    /** The views of slot i: the spacers that place it and its frame with the cell and the selection mark. */
    public View slotView(CalendarEditActivity activity, CalendarPage.Slot slot, int index, CalendarImage photo, float scale) {
        Context context = activity;
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        ImageView heightSpacer = new ImageView(context);
        heightSpacer.setId(heightIds[index]);
        column.addView(heightSpacer, new LinearLayout.LayoutParams(1, Math.max(0, (int) (slot.y * scale))));
        LinearLayout row = new LinearLayout(context);
        ImageView widthSpacer = new ImageView(context);
        widthSpacer.setId(widthIds[index]);
        row.addView(widthSpacer, new LinearLayout.LayoutParams(Math.max(0, (int) (slot.x * scale)), 1));

        FrameLayout frame = new FrameLayout(context);
        frame.setId(frameIds[index]);
        CalendarImageCell cell = new CalendarImageCell(context, null);
        cell.setTag(index);
        cell.slot = slot;
        cell.state = activity.cellState(pageIndex, index);
        cell.setPageFragment(this);
        cell.setDragController(activity.dragController);
        int width = Math.max(1, (int) (slot.width * scale));
        int height = Math.max(1, (int) (slot.height * scale));
        Bitmap source = photo == null ? null
                : FileDownloader.decodeSampledBitmap(photo.path, 1024, photo.rotation);
        if (source != null) {
            cell.imageWidth = source.getWidth();
            cell.imageHeight = source.getHeight();
            Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mask.eraseColor(Color.WHITE);
            cell.cellBitmap = mask;
            cell.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            cell.setImageBitmap(source);
        } else {
            // An empty slot shows grey and takes no pan or zoom.
            cell.locked = true;
            cell.setBackgroundColor(Color.rgb(0xDD, 0xDD, 0xDD));
        }
        frame.addView(cell, new FrameLayout.LayoutParams(width, height));
        View mark = new View(context);
        GradientDrawable border = new GradientDrawable();
        border.setStroke(Math.max(2, (int) (3 * context.getResources().getDisplayMetrics().density)), Color.rgb(0xFF, 0xC7, 0x3C));
        mark.setBackground(border);
        mark.setVisibility(View.GONE);
        frame.addView(mark, new FrameLayout.LayoutParams(width, height));
        row.addView(frame, new LinearLayout.LayoutParams(width, height));
        column.addView(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return column;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        overlayView = getActivity().findViewById(fenralix.app.R.id.layoutCellMenu);
    }
}
