package frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.book.model.CartItem2;
import app.storage.StoragePaths;
import fenralix.app.CartActivity;
import fenralix.app.DevicePhotos;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.pelredor.id.SelectMainActivity;
import photo.db.UploadSession;

/** Steps the frame and card flow tests share: device photos, the picker, the next screen, the cart. */
public class FrameFlow {

    /** count small PNG photos (400x800, above the picker's minimum) in the device's gallery. */
    public static void addPhotos(int count) throws Exception {
        addPhotos(count, 400, 800);
    }

    /** count PNG photos of width x height pixels in the device's gallery. */
    public static void addPhotos(int count, int width, int height) throws Exception {
        DevicePhotos.add(RuntimeEnvironment.getApplication(), count, width, height);
    }

    /** A print test's start, before its menu item: background tasks run at once, count device photos of width x height pixels. */
    public static Application startPrints(int count, int width, int height) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        addPhotos(count, width, height);
        return app;
    }

    public static void idle() {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Waits for the design list read in the background, then taps the design at position, the list dragged up until it shows. */
    public static void tapDesign(FrameDesignSelectBase screen, int position) throws InterruptedException {
        for (int i = 0; i < 200 && screen.designs.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        idle();
        ListView list = screen.designListView;
        for (int i = 0; i < 50; i++) {
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            if (position >= list.getFirstVisiblePosition() && row != null && row.getTop() + row.getHeight() / 2 < list.getHeight()) {
                assertOnScreen(row);
                tap(list, row);
                idle();
                return;
            }
            drag(list);
        }
        throw new AssertionError("no design at " + position);
    }

    /** The main screen, with the person tapping the menu item menuId (its JavaScript bridge). */
    public static Activity menu(String menuId) {
        // The app's first-start setup (folders, cart tables): the main screen runs it only once a process.
        StoragePaths.initialize(RuntimeEnvironment.getApplication());
        MainHomeActivity main = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        idle();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the main screen opened on its own
        }
        main.jsBridge.getClickData(menuId);
        return main;
    }

    /** The activity from starts next (waiting for its background work), started as type. */
    public static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        Intent intent = waitForStart(from);
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        if (type.getName().endsWith("SelectImageActivity")) {
            return openPicker(type, intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent waitForStart(Activity from) throws InterruptedException {
        for (int i = 0; i < 200 && shadowOf(from).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Intent next = shadowOf(from).getNextStartedActivity();
        if (from.isFinishing()) { // a finished screen is ended as on the phone, its delayed checks (a retry dialog of stalled progress) with it
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(from);
        }
        return next;
    }

    /** A photo picker started with intent, its device gallery shown. */
    public static <T extends Activity> T openPicker(Class<T> type, Intent intent) {
        T picker = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return picker;
    }

    /** The person taps the first count photos of the picker's grid. */
    public static void tapPhotos(Activity picker, int count) {
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recyclerView);
        int picked = 0;
        for (int i = 0; picked < count && i < grid.getAdapter().getItemCount(); i++) {
            if (grid.getAdapter().getItemViewType(i) != 2) continue;
            tap(grid, cell(grid, i));
            picked++;
            idle();
        }
        assertEquals(count, picked);
    }

    /** The grid's cell of position, the grid dragged up by a finger until the cell's middle shows, on the phone's screen. */
    public static View cell(RecyclerView grid, int position) {
        for (int i = 0; i < 50; i++) {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
            if (holder != null && holder.itemView.getTop() + holder.itemView.getHeight() / 2 < grid.getHeight()) {
                assertOnScreen(holder.itemView);
                return holder.itemView;
            }
            drag(grid);
        }
        throw new AssertionError("no cell at " + position);
    }

    /** The person taps the first row of list where the screen shows it, once the list is laid out. */
    public static void tapFirst(ListView list) {
        idle();
        assertOnScreen(list.getChildAt(0));
        tap(list, list.getChildAt(0));
        idle();
    }

    /** A finger drags list up by a quarter of its height. */
    public static void drag(View list) {
        float x = list.getWidth() / 2f;
        float y = list.getHeight() * 3 / 4f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * step, MotionEvent.ACTION_MOVE, x, y - y / 2 * step / 10, 0));
        }
        // lifted after a pause, so that the list does not fling on
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y / 2, 0));
        idle();
    }

    /**
     * The person picks the first count photos in the picker that from opened for a result, then
     * from gets the picker's result.
     */
    public static void pickPhotos(Activity from, int count) {
        pickPhotos(from, SelectMainActivity.class, count);
    }

    /** As pickPhotos, in a picker of type pickerType. */
    public static void pickPhotos(Activity from, Class<? extends Activity> pickerType, int count) {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(request);
        shadowOf(from).getNextStartedActivity();
        Activity picker = openPicker(pickerType, request.intent);
        tapPhotos(picker, count);
        if (!picker.isFinishing()) {
            press(picker.findViewById(R.id.btnNext));
        }
        assertTrue(picker.isFinishing());
        shadowOf(from).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** The picker's grid shows rows of photo cells a finger can tap: several a row, each whole within the grid and at least 48dp high. */
    public static void assertTappableCells(Activity picker) {
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recyclerView);
        View cell = null;
        for (int i = 0; cell == null && i < grid.getChildCount(); i++) {
            cell = grid.getChildViewHolder(grid.getChildAt(i)).getItemViewType() == 2 ? grid.getChildAt(i) : null;
        }
        float dp = picker.getResources().getDisplayMetrics().density;
        assertTrue(cell.getWidth() + "x" + cell.getHeight() + " in " + grid.getWidth() + "x" + grid.getHeight(),
                cell.getWidth() * 2 <= grid.getWidth() && cell.getHeight() <= grid.getHeight() && cell.getHeight() >= 48 * dp);
    }

    /** The person presses view where the phone's screen shows it, scrolled to by its scrolling parents. */
    public static void press(View view) {
        idle();
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle();
        assertOnScreen(view);
        view.performClick();
        idle();
    }

    /** view is shown on the phone's screen with a size, not wholly clipped by its parents. */
    public static void assertOnScreen(View view) {
        android.graphics.Rect seen = new android.graphics.Rect();
        android.util.DisplayMetrics screen = view.getResources().getDisplayMetrics();
        boolean shown = view.isShown() && view.getGlobalVisibleRect(seen) && seen.intersect(0, 0, screen.widthPixels, screen.heightPixels);
        String name = view.getId() == View.NO_ID ? view.getClass().getSimpleName() : view.getResources().getResourceEntryName(view.getId());
        assertTrue(name + " at " + seen + " " + view.getWidth() + "x" + view.getHeight()
                + " on a " + screen.widthPixels + "x" + screen.heightPixels + " screen", shown && seen.width() > 0 && seen.height() > 0);
    }

    /** The picture view shows once its loader has drawn it, scrolled to as a person would: on the screen with a size; its bitmap. */
    public static android.graphics.Bitmap shown(android.widget.ImageView view) throws InterruptedException {
        for (int i = 0; i < 200 && !(view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable); i++) {
            Thread.sleep(50);
            idle();
        }
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle();
        assertOnScreen(view);
        assertTrue("shows " + view.getDrawable(), view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap() != null);
        return ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** A finger's tap on child, at its middle, as parent's touch events. */
    public static void tap(View parent, View child) {
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** 사진 편집 of a settings screen's photo: the editor's buttons first pressed (such as its turn), zoomed in once and applied; the editor it was done in. */
    public static fenralix.app.pelredor.id.PhotoEditActivity zoomInOnce(Activity setting, int... first) throws InterruptedException {
        fenralix.app.pelredor.id.PhotoEditActivity edit = openEditor(setting);
        for (int button : first) press(edit.findViewById(button));
        press(edit.findViewById(R.id.btn_zoomin));
        apply(setting, edit);
        return edit;
    }

    /** 사진 편집 opened on a settings screen's photo. */
    public static fenralix.app.pelredor.id.PhotoEditActivity openEditor(Activity setting) throws InterruptedException {
        press(setting.findViewById(R.id.btnBottomEdit));
        fenralix.app.pelredor.id.PhotoEditActivity edit = next(setting, fenralix.app.pelredor.id.PhotoEditActivity.class);
        idle();
        return edit;
    }

    /** The editor's 적용: the settings screen gets the edited photo back. */
    public static void apply(Activity setting, fenralix.app.pelredor.id.PhotoEditActivity edit) {
        press(edit.findViewById(R.id.btn_save));
        shadowOf(setting).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
    }

    /** The picture an editor draws in the background, once drawn. */
    public static android.graphics.Bitmap picture(FramePreviewBase edit) throws InterruptedException {
        for (int i = 0; i < 200 && edit.preview == null; i++) {
            Thread.sleep(50);
            idle();
        }
        return edit.preview;
    }

    /** The price the cart's first row shows, the cart opened by the main screen's cart button. */
    public static String shownPrice() throws InterruptedException {
        return shownRow()[2];
    }

    /** The name, size and price the cart's first row shows, the cart opened by the main screen's cart button. */
    public static String[] shownRow() throws InterruptedException {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        MainHomeActivity main = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        idle();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the main screen opened on its own
        }
        press(main.findViewById(R.id.cart_button));
        return shownRow(Robolectric.buildActivity(CartActivity.class, shadowOf(main).getNextStartedActivity()).setup().get());
    }

    /** The name, size and price the first row of the cart screen shows, once the cart has loaded its rows. */
    public static String[] shownRow(android.app.Activity cart) throws InterruptedException {
        android.widget.LinearLayout rows = cart.findViewById(R.id.layoutList);
        for (int i = 0; i < 200 && rows.getChildCount() == 0; i++) { // the rows the cart loads in the background
            Thread.sleep(50);
            idle();
        }
        View row = rows.getChildAt(0);
        FrameFlow.row = row;
        String[] shown = new String[3];
        int[] ids = {R.id.txtTitle, R.id.txtBookType, R.id.txtPriceValue};
        for (int i = 0; i < 3; i++) shown[i] = ((android.widget.TextView) row.findViewById(ids[i])).getText().toString();
        return shown;
    }

    /** The cart row shownRow read last. */
    public static View row;

    /** Whether a cart row or order-form line shows its picture (under NATIVE graphics only a file that is there decodes). */
    public static boolean pictured(View row) {
        android.graphics.drawable.Drawable picture = ((android.widget.ImageView) row.findViewById(R.id.imgBookPhoto)).getDrawable();
        return picture instanceof android.graphics.drawable.BitmapDrawable && ((android.graphics.drawable.BitmapDrawable) picture).getBitmap() != null;
    }

    /** The cart row shownRow read last offers 편집 and 복사, and 편집 opens editor; the editor's start. */
    public static Intent editable(Class<? extends Activity> editor) {
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnCopy).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnEditBook).getVisibility());
        press(row.findViewById(R.id.btnEditBook));
        Intent start = shadowOf((Activity) row.getContext()).getNextStartedActivity();
        assertEquals(editor.getName(), start.getComponent().getClassName());
        return start;
    }

    /** The person presses 복사 on the row shownRow read last and confirms one copy; the cart's rows then shown. */
    public static android.widget.LinearLayout copy() throws InterruptedException {
        android.widget.LinearLayout rows = ((Activity) row.getContext()).findViewById(R.id.layoutList);
        int before = rows.getChildCount();
        press(row.findViewById(R.id.btnCopy));
        press(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        for (int i = 0; i < 200 && rows.getChildCount() <= before; i++) { // the copy made in the background
            Thread.sleep(50);
            idle();
        }
        return rows;
    }

    /** The person ticks the row shownRow read last and deletes it, confirmed. */
    public static void delete() {
        press(row.findViewById(R.id.chkSelected));
        press(((Activity) row.getContext()).findViewById(R.id.btnDelete));
        press(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
    }

    /** The cart's rows, the most recently added first. */
    public static ArrayList<CartItem2> cart() {
        UploadSession session = new UploadSession(RuntimeEnvironment.getApplication());
        session.open();
        ArrayList<CartItem2> items = session.loadCartItems();
        session.close();
        return items;
    }

    /** The cart's only row, a print (type 5) of print kind printSize holding photoCount photos. */
    public static CartItem2 onePrint(int printSize, int photoCount) {
        ArrayList<CartItem2> cart = cart();
        assertEquals(1, cart.size());
        assertEquals(5, cart.get(0).type);
        assertEquals(printSize, cart.get(0).printSize);
        UploadSession session = new UploadSession(RuntimeEnvironment.getApplication()).open();
        assertEquals(photoCount, session.loadImageItems(cart.get(0).idx).size());
        session.close();
        return cart.get(0);
    }
}
