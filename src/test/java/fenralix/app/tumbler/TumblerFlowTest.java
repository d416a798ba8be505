package fenralix.app.tumbler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.book.model.CartItem2;
import app.book.model.TumblerLayout;
import app.storage.ImageUtils;
import fenralix.app.CartActivity;
import fenralix.app.DevicePhotos;
import fenralix.app.R;
import fenralix.app.general.SinglePageSelectImageActivity;
import photo.db.UploadSession;

/**
 * A person opens the tumbler (menu "tumbler_make", selected_category 0), applies the first design
 * the shop lists, picks one device photo for its frame and puts the tumbler in the cart.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures drawn and read back
public class TumblerFlowTest {

    /** The design list's thumbnails (Picasso, on its own threads) are finished while its screen still stands. */
    @After
    public void thumbnailsDone() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            settle();
        }
    }

    @Test
    public void anAppliedDesignWithAPhotoEndsInTheCart() throws Exception {
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 1, 600, 600);
        TumblerDesignSelectActivity select = frame.FrameFlow.next(frame.FrameFlow.menu("tumbler_make"), TumblerDesignSelectActivity.class);
        ListView list = (ListView) select.findViewById(R.id.layoutList);
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            settle();
        }
        assertEquals(1, list.getAdapter().getCount());
        frame.FrameFlow.idle(); // the list laid out
        frame.FrameFlow.press(list.getChildAt(0).findViewById(R.id.btnTheme)); // the shown row's 선택하기

        Activity edit = pickOnePhotoAndMake(select, TumblerEditActivity.class);

        UploadSession session = new UploadSession(edit).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        assertEquals(1, cart.size());
        assertEquals(22, cart.get(0).type);
        TumblerLayout tumbler = session.getTumbler(cart.get(0).idx, edit);
        session.close();
        assertEquals("TB01", tumbler.bookState.code);
        assertEquals(1, tumbler.overlays.size());
        assertTrue(DevicePhotos.shows(ImageUtils.getCartImagePath(cart.get(0).idx), 1)); // the row's picture, of the photo
        assertArrayEquals(new String[]{"Stripes", "3x5", "15,000원"}, frame.FrameFlow.shownRow()); // the design's name and the price the shop's list gives it
    }

    /** The price the first row of the cart shows, the cart opened as the editor's make button opens it. */
    public static String cartRowPrice(Activity edit) throws InterruptedException {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // the device's storage, which the cart asks for
        Activity cart = Robolectric.buildActivity(CartActivity.class, new Intent(edit, CartActivity.class)).setup().get();
        android.widget.LinearLayout rows = (android.widget.LinearLayout) cart.findViewById(R.id.layoutList);
        for (int i = 0; i < 100 && rows.getChildCount() == 0; i++) {
            settle();
        }
        return ((TextView) rows.getChildAt(0).findViewById(R.id.txtPriceValue)).getText().toString();
    }

    @Test
    public void eachSizeTabListsTheDesignsOfItsSize() throws Exception {
        TumblerDesignSelectActivity select = frame.FrameFlow.next(frame.FrameFlow.menu("tumbler_make"), TumblerDesignSelectActivity.class);
        for (int i = 0; i < 200 && select.categoryLayout.getChildCount() == 0; i++) {
            settle();
        }
        ListView list = (ListView) select.findViewById(R.id.layoutList);
        assertEquals(2, select.categoryLayout.getChildCount());
        frame.FrameFlow.press(select.categoryLayout.getChildAt(1));
        assertEquals(true, select.categoryLayout.getChildAt(1).isSelected()); // the chosen tab shows as chosen
        assertEquals(false, select.categoryLayout.getChildAt(0).isSelected());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Dots", title(list));
        frame.FrameFlow.press(select.categoryLayout.getChildAt(0));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Stripes", title(list));

        frame.FrameFlow.press(list.getChildAt(0).findViewById(R.id.btnThemeDetail)); // the shown row's 상세보기
        Activity detail = next(select, TumblerDesignDetailActivity.class);
        TextView size = (TextView) detail.findViewById(R.id.txtProductSize);
        for (int i = 0; i < 100 && size.getText().length() == 0; i++) {
            settle();
        }
        assertEquals("350ml", size.getText().toString()); // the shop's detail of the 3x5 design
        frame.FrameFlow.shown((android.widget.ImageView) detail.findViewById(R.id.imgDetail2)); // the shop's pictures of the design, scrolled to above 선택하기
        frame.FrameFlow.press(detail.findViewById(R.id.btnBottomUse));
        assertEquals(1, ((SinglePageSelectImageActivity) next(detail, SinglePageSelectImageActivity.class)).requiredCount);
    }

    private static String title(ListView list) {
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtTitle)).getText().toString();
    }

    /**
     * The one-photo picker that from opens: the first device photo tapped, then the editor it opens
     * (expected) made into the cart, which it opens. Returns the editor.
     */
    public static Activity pickOnePhotoAndMake(Activity from, Class<? extends Activity> expected) throws Exception {
        Activity edit = next(pickOnePhoto(from), expected);
        fenralix.app.sticker.StickerFlowTest.make(edit);
        assertEquals(CartActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        return edit;
    }

    /** The one-photo picker that from opens, with the first device photo tapped. */
    public static SinglePageSelectImageActivity pickOnePhoto(Activity from) throws Exception {
        SinglePageSelectImageActivity photos = (SinglePageSelectImageActivity) next(from, SinglePageSelectImageActivity.class);
        assertEquals(1, photos.requiredCount);
        RecyclerView grid = (RecyclerView) photos.findViewById(R.id.recyclerView);
        int photo = -1;
        for (int i = 0; i < 100 && photo < 0; i++) {
            settle();
            for (int row = 0; row < grid.getAdapter().getItemCount() && photo < 0; row++) {
                if (grid.getAdapter().getItemViewType(row) == 2) photo = row;
            }
        }
        View cell = grid.findViewHolderForAdapterPosition(photo).itemView;
        frame.FrameFlow.assertOnScreen(cell);
        tap(grid, cell);
        return photos;
    }

    /** A person's tap on a row of the grid (the grid reports row taps from its touch events). */
    public static void tap(RecyclerView grid, View row) {
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits (up to ten seconds) for the screen to start the next one, which is then started. */
    public static Activity next(Activity from, Class<? extends Activity> expected) throws Exception {
        Intent intent = null;
        for (int i = 0; i < 200 && intent == null; i++) {
            settle();
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Lets background tasks (real threads in the paused looper mode) run and idles the main looper. */
    public static void settle() throws InterruptedException {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Thread.sleep(50);
    }
}
