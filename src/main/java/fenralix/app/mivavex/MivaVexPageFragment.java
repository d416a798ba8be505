/*
 * Puts one editor page on screen from a BookPage's photo slots and lets the user select a cell and
 * act on it. refreshPage lays out the slots as nested spacer views inside a drag layer. Each
 * cell's size comes from its slot, the page scale and that slot's frame ratio. A tap selects or
 * deselects a cell and shows or hides the menus, and each menu button's listener is given this
 * fragment. The page comes either from the full constructor or, after a restore, from the saved
 * arguments in onCreateView, and refreshPage draws nothing until both bookPage and pageLayout
 * exist.
 */
package fenralix.app.mivavex;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.Vector;

import app.mivavex.page.ChangePhotoClickListener;
import app.mivavex.page.EnlargeFrameListener;
import app.mivavex.page.ImageItem;
import app.mivavex.page.ResetFrameAltListener;
import app.mivavex.page.RotateClickListener;
import app.mivavex.page.RotateLeftClickListener;
import app.mivavex.page.RotateRightClickListener;
import app.mivavex.page.SelectImageCountListener;
import app.mivavex.page.ShowImageModeListener;
import app.mivavex.page.ShowTextModeListener;
import app.mivavex.page.ShrinkFrameListener;
import app.mivavex.page.ZoomInClickListener;
import app.mivavex.page.ZoomOutClickListener;
import app.storage.FileDownloader;
import fenralix.app.drag.MivaVexDragController;
import fenralix.app.drag.MivaVexDragLayer;
import fenralix.app.drag.MivaVexImageCell;

/**
 * One page of the MivaVex book editor's pager (PageAdapter): the page (a BookPage of
 * MivaVexModel.buildPages) drawn with one photo cell per photo slot, and the image, text and
 * detail menus whose buttons the app.mivavex.page listeners serve.
 * <p>
 * The page view is a MivaVexDragLayer holding a LinearLayout whose first child is a RelativeLayout
 * with one child per slot: a spacer of the slot's top (cellHeightViewIds[i]) above a row of a
 * spacer of the slot's left (cellWidthViewIds[i]) and the slot's FrameLayout (cellLayoutIds[i]:
 * the MivaVexImageCell, then its selection overlay), as MivaVexDragLayer reads them.
 */
public class MivaVexPageFragment extends Fragment implements View.OnClickListener {

    /**
     * Upper bound on the slots drawn per page: refreshPage stops at this many, and the three id
     * arrays and frameRatios are sized by it.
     */
    public static final int MAX_CELLS = 32;
    /**
     * The ids are made once per process and shared by every page, so slot i has the same three ids
     * on every page and a view can be found by its slot index.
     */
    public static final int[] cellLayoutIds = newIds();
    public static final int[] cellWidthViewIds = newIds();
    public static final int[] cellHeightViewIds = newIds();

    static int[] newIds() {
        int[] ids = new int[MAX_CELLS];
        // View.generateViewId returns ids that do not clash with the build-generated resource ids.
        for (int i = 0; i < MAX_CELLS; i++) ids[i] = View.generateViewId();
        return ids;
    }

    public Context hostContext;
    /**
     * The book being edited; it also goes into the arguments, so the page can be rebuilt after a
     * restore.
     */
    public MivaVexModel ixriTra;
    public ViewPager viewPager;
    /**
     * Stays null when the position is past the last built page, and refreshPage then draws
     * nothing.
     */
    public BookPage bookPage;

    public View rootView;
    public RelativeLayout pageLayout;
    public View imageMenu;
    public View textMenu;
    public View detailMenu;
    /**
     * The cell tapped last, or null; refreshPage clears it because it replaces every cell view.
     */
    public MivaVexImageCell selectedCell;
    /** 0 nothing selected, 1 a cell selected, 2 a cell's frame changed. */
    public int editState;
    /** Frame size of each slot against the page's, 1 = as the page file gives it. */
    public float[] frameRatios = new float[MAX_CELLS];

    public MivaVexPageFragment() {
        // Every slot starts at its page-file size; a ratio of 1.2 would make it 20% wider and
        // taller.
        java.util.Arrays.fill(frameRatios, 1f);
    }

    public MivaVexPageFragment(Context context, int position, MivaVexModel editor, ViewPager viewPager, boolean looping) {
        this();
        this.hostContext = context;
        this.ixriTra = editor;
        this.viewPager = viewPager;
        // The pages are built here so bookPage is ready before the view exists; the position, book
        // and looping flag are saved below so onCreateView can build the same page again.
        Vector pages = editor.buildPages(context, looping, false);
        if (position < pages.size()) this.bookPage = (BookPage) pages.get(position);
        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        arguments.putSerializable("editor", editor);
        arguments.putBoolean("looping", looping);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After a restore only the empty constructor has run, so the activity is used as the
        // context.
        if (hostContext == null) hostContext = getActivity();
        if (ixriTra == null && getArguments() != null) {
            // Restored by the system through the empty constructor: the page is built again from its arguments.
            ixriTra = (MivaVexModel) getArguments().getSerializable("editor");
            Vector pages = ixriTra.buildPages(hostContext, getArguments().getBoolean("looping"), false);
            if (getArguments().getInt("position") < pages.size()) bookPage = (BookPage) pages.get(getArguments().getInt("position"));
        }
        // After a restore the pager is taken from the container when the container is a ViewPager.
        if (viewPager == null && container instanceof ViewPager) viewPager = (ViewPager) container;
        LinearLayout screen = new LinearLayout(hostContext);
        screen.setOrientation(LinearLayout.VERTICAL);

        MivaVexDragLayer dragLayer = new MivaVexDragLayer(hostContext, null);
        dragLayer.setPager(viewPager);
        dragLayer.setDragController(new MivaVexDragController(hostContext));
        LinearLayout holder = new LinearLayout(hostContext);
        pageLayout = new RelativeLayout(hostContext);
        pageLayout.setBackgroundColor(Color.WHITE);
        holder.addView(pageLayout);
        dragLayer.addView(holder);
        // Height 0 with weight 1 gives the drag layer all the height the three menu rows leave
        // free.
        screen.addView(dragLayer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Each label's button gets the listener at the same index, so the two arrays must stay the
        // same length and order.
        imageMenu = menu(new String[]{"+", "-", "⟲", "⟳", "↺", "▣+", "▣-", "▣", "사진"},
                new View.OnClickListener[]{new ZoomInClickListener(this), new ZoomOutClickListener(this),
                        new RotateLeftClickListener(this), new RotateRightClickListener(this),
                        new RotateClickListener(this), new EnlargeFrameListener(this),
                        new ShrinkFrameListener(this), new ResetFrameAltListener(this),
                        new SelectImageCountListener(this)});
        textMenu = menu(new String[]{"글자"}, new View.OnClickListener[]{new ShowTextModeListener(this)});
        detailMenu = menu(new String[]{"사진편집"}, new View.OnClickListener[]{new ShowImageModeListener(this)});
        screen.addView(imageMenu);
        screen.addView(textMenu);
        screen.addView(detailMenu);
        rootView = screen;
        refreshPage();
        return screen;
    }

    View menu(String[] labels, View.OnClickListener[] listeners) {
        LinearLayout row = new LinearLayout(hostContext);
        for (int i = 0; i < labels.length; i++) {
            Button button = new Button(hostContext);
            button.setText(labels[i]);
            button.setOnClickListener(listeners[i]);
            row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        // Every menu starts hidden; a tap on a cell shows them.
        row.setVisibility(View.GONE);
        return row;
    }

    /** Page pixels per page-file unit: the page fills the pager's width. */
    float pageScale() {
        // Before the pager is laid out its width is 0, so the screen width is used instead; a page
        // 540 units wide on a 1080-pixel pager scales by 2.
        int width = viewPager != null && viewPager.getWidth() > 0 ? viewPager.getWidth()
                : hostContext.getResources().getDisplayMetrics().widthPixels;
        // With no page, or a page of no width, the scale stays 1, which avoids a division by zero.
        return bookPage == null || bookPage.getWidth() <= 0 ? 1f : (float) width / bookPage.getWidth();
    }

    /** Draws the page's cells again from the page and its photos. */
    public void refreshPage() {
        if (pageLayout == null || bookPage == null) return;
        pageLayout.removeAllViews();
        selectedCell = null;
        float scale = pageScale();
        for (int i = 0; i < bookPage.items.size() && i < MAX_CELLS; i++) {
            BookPage.PageImage slot = bookPage.items.get(i);
            // At scale 2, a slot with left 100, width 200 and ratio 1.2 gives w = 480 and left =
            // (100 + 100) * 2 - 240 = 160, so the frame's centre stays at pixel 400 whatever the
            // ratio.
            int w = (int) (slot.width * frameRatios[i] * scale);
            int h = (int) (slot.height * frameRatios[i] * scale);
            int left = (int) ((slot.left + slot.width / 2) * scale - w / 2f);
            int top = (int) ((slot.top + slot.height / 2) * scale - h / 2f);

            LinearLayout column = new LinearLayout(hostContext);
            column.setOrientation(LinearLayout.VERTICAL);
            ImageView heightView = new ImageView(hostContext);
            heightView.setId(cellHeightViewIds[i]);
            // No layout rules are set, so each column sits at the RelativeLayout's top left and
            // only these spacers place the slot; a negative offset, from a frame grown past the
            // page edge, is clamped to 0.
            column.addView(heightView, new LinearLayout.LayoutParams(1, Math.max(top, 0)));
            LinearLayout row = new LinearLayout(hostContext);
            ImageView widthView = new ImageView(hostContext);
            widthView.setId(cellWidthViewIds[i]);
            row.addView(widthView, new LinearLayout.LayoutParams(Math.max(left, 0), 1));

            FrameLayout cellLayout = new FrameLayout(hostContext);
            cellLayout.setId(cellLayoutIds[i]);
            MivaVexImageCell cell = new MivaVexImageCell(hostContext, null);
            // The tag is the slot index, which applyFrameRatio uses to index frameRatios.
            cell.setTag(i);
            cell.setBackgroundColor(Color.LTGRAY);
            cell.setOnClickListener(this);
            // The long press goes to the photo-change listener and returns true, which consumes it
            // so the tap listener does not fire as well.
            cell.setOnLongClickListener(v -> {
                new ChangePhotoClickListener(this).onClick(v);
                return true;
            });
            // Slots past the end of the page's images stay as empty grey cells.
            if (i < bookPage.images.size()) showPhoto(cell, bookPage.images.get(i));
            cellLayout.addView(cell, new FrameLayout.LayoutParams(w, h));
            View overlay = new View(hostContext);
            overlay.setBackgroundColor(0x332196F3);
            overlay.setVisibility(View.GONE);
            // The overlay is added second, so it is child 1 of the frame, the child that onClick
            // shows and hides.
            cellLayout.addView(overlay, new FrameLayout.LayoutParams(w, h));
            row.addView(cellLayout, new LinearLayout.LayoutParams(w, h));
            column.addView(row);
            pageLayout.addView(column);
        }
        // The menus exist only after onCreateView has run; any selection is gone now, so they are
        // hidden.
        if (imageMenu != null) {
            imageMenu.setVisibility(View.GONE);
            textMenu.setVisibility(View.GONE);
            detailMenu.setVisibility(View.GONE);
        }
    }

    void showPhoto(MivaVexImageCell cell, ImageItem photo) {
        // The item is stored even when it has no file, so later edits of the slot still reach it.
        cell.photo = photo;
        if (photo == null || photo.path == null) return;
        // The bitmap is decoded at the cell's current rotation, so rotateSelected only has to
        // change imageRotation and call this again.
        Bitmap bitmap = FileDownloader.decodeSampledBitmap(photo.path, 1024, cell.imageRotation);
        if (bitmap == null) return;
        cell.imageWidth = bitmap.getWidth();
        cell.imageHeight = bitmap.getHeight();
        cell.setImageBitmap(bitmap);
        // Entry 8 of Android's 3x3 matrix values is 1 in any affine matrix.
        if (photo.matrix != null && photo.matrix[8] != 0) cell.matrix.setValues(photo.matrix); // all zeros: never placed
        cell.setImageMatrix(cell.matrix);
        // savedMatrix starts out equal to the matrix on screen.
        cell.savedMatrix.set(cell.matrix);
    }

    /** A tap on a cell selects it (its overlay and the detail menu show); a second tap deselects. */
    @Override
    public void onClick(View view) {
        MivaVexImageCell cell = (MivaVexImageCell) view;
        // The old selection is cleared first, whether the same cell or another one was tapped.
        if (selectedCell != null) {
            selectedCell.imageState = 0;
            ((FrameLayout) selectedCell.getParent()).getChildAt(1).setVisibility(View.GONE);
        }
        // A second tap on the selected cell leaves nothing selected and hides every menu.
        if (selectedCell == cell) {
            selectedCell = null;
            editState = 0;
            detailMenu.setVisibility(View.GONE);
            imageMenu.setVisibility(View.GONE);
            textMenu.setVisibility(View.GONE);
            return;
        }
        selectedCell = cell;
        cell.imageState = 1;
        editState = 1;
        ((FrameLayout) cell.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
        // Only the detail and image menus are shown here; the text menu stays hidden.
        detailMenu.setVisibility(View.VISIBLE);
        imageMenu.setVisibility(View.VISIBLE);
    }

    /** Sets the cell's frame to ratio times its slot's size (kept around the slot's centre). */
    public void applyFrameRatio(MivaVexImageCell cell, float ratio) {
        // Only the ratio is stored; the cell keeps its size until refreshPage draws the slots
        // again, centred on the slot.
        frameRatios[(Integer) cell.getTag()] = ratio;
    }

    /** Turns the selected cell's photo by degrees (clockwise) and fits it to the cell again. */
    public void rotateSelected(int degrees) {
        MivaVexImageCell cell = selectedCell;
        // With 90-degree steps the rotation goes 0, 90, 180, 270 and back to 0, because 270 + 90 =
        // 360 wraps to 0.
        cell.imageRotation = (cell.imageRotation + degrees) % 360;
        // The matrix is cleared before the bitmap is decoded again at the new rotation, then
        // fitted and centred on the cell.
        cell.matrix.reset();
        showPhoto(cell, cell.photo);
        cell.fitMatrix(cell.matrix);
        cell.centerImage();
        // The fitted matrix becomes savedMatrix and is then stored through saveState.
        cell.savedMatrix.set(cell.matrix);
        cell.saveState();
    }

    /** Edits the caption of the selected cell's photo. */
    public void showTextEditor() {
        final MivaVexImageCell cell = selectedCell;
        // A cell with no photo item has no caption to edit.
        if (cell.photo == null) return;
        final EditText input = new EditText(hostContext);
        input.setText(cell.photo.caption);
        new AlertDialog.Builder(hostContext)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> cell.photo.caption = input.getText().toString())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
