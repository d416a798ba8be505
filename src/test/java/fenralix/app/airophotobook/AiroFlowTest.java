package fenralix.app.airophotobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.book.model.CartItem2;
import app.book.model.SelectedPhotos;
import app.ixritra.ui.IxriTraProject;
import app.storage.StoragePaths;
import app.upload.MessageDialog;
import fenralix.app.CartActivity;
import fenralix.app.DevicePhotos;
import fenralix.app.R;
import fenralix.app.mivavex.MivaVexFlowTest;
import fenralix.app.newphotobook.IxriTraDesignUpdateActivity;
import fenralix.app.newphotobook.IxriTraEditActivity;
import fenralix.app.newphotobook.IxriTraMakeProductActivity;
import frame.FrameFlow;
import photo.db.SavedProductDb;

/**
 * The AI photobook (the main menu's "ai_ixritra_make"): an 8x8 soft cover, 40 device photos, the
 * book Airo lays out (page count, page groups, layouts and backgrounds from the shop's server), a
 * title, the preview, the cart, and the cart row's edit back to the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class AiroFlowTest {

    @Before
    public void setUp() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /** The photo screen of the test: it is left without onDestroy, so its receiver is let go here. */
    private static AiroSelectImageActivity gallery;

    @After
    public void tearDown() {
        if (gallery != null) LocalBroadcastManager.getInstance(gallery).unregisterReceiver(gallery.progressReceiver);
        gallery = null;
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void fortyPhotosAreLaidOutTitledPutInTheCartAndReopenedFromIt() throws Exception {
        pickDaysPhotos(40, R.id.radioSize2); // the 8x8 soft cover
        assertEquals(40, SelectedPhotos.selected.size());
        FrameFlow.press(gallery.findViewById(R.id.btnNext));

        AiroMakeIxritraActivity make = FrameFlow.next(gallery, AiroMakeIxritraActivity.class);
        waitFor(() -> make.findViewById(R.id.layoutTitle).getVisibility() == View.VISIBLE);
        // the server's page count for the 39 photos after the cover photo: 26 book pages, 13 page groups
        assertEquals(26, make.bookPageCount);
        assertEquals(13, make.pageGroups.size());
        // the title step: the title field and 확인 on the screen, under the finished progress circle
        FrameFlow.assertOnScreen(make.findViewById(R.id.editTitle));
        ((EditText) make.findViewById(R.id.editTitle)).setText("Summer");
        FrameFlow.press(make.findViewById(R.id.txtTitleOk));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // "check the preview": closing it opens the editor
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));

        AiroPortraitEditActivity edit = FrameFlow.next(make, AiroPortraitEditActivity.class);
        // cover, prolog, the 13 groups' pages, epilog: each with its background, the groups' photos on their pages
        assertEquals(16, AiroPortraitEditActivity.bookPages.size());
        for (int page = 0; page < 16; page++) {
            assertNotNull(AiroPortraitEditActivity.bookPages.get(page).pageDocument);
        }
        assertEquals(1, AiroPortraitEditActivity.bookPages.get(0).items.size());
        assertEquals(make.pageGroups.get(0).size(), AiroPortraitEditActivity.bookPages.get(2).items.size());
        FrameFlow.idle();
        // the preview: the cover the flipper shows and the list of the pages after it, each drawn as Airo rendered it
        ViewFlipper covers = edit.findViewById(R.id.flipper);
        LinearLayout pages = edit.findViewById(R.id.layoutPreview);
        FrameFlow.shown(covers.getCurrentView().findViewById(R.id.imgPreview));
        assertEquals(15, pages.getChildCount());
        for (int page = 0; page < 15; page++) {
            View row = pages.getChildAt(page);
            FrameFlow.shown(row.findViewById(R.id.imagePreview));
            // scrolled to, the page is seen whole in the list under the cover
            FrameFlow.assertOnScreen(row);
            Rect seen = new Rect();
            row.getGlobalVisibleRect(seen);
            assertEquals(seen + " of " + row.getWidth() + "x" + row.getHeight(), row.getHeight(), seen.height());
        }
        String preview = ((TextView) edit.findViewById(R.id.txtInfo)).getText().toString();
        // 편집 opens the design files' update on the way to the editor
        FrameFlow.press(edit.findViewById(R.id.txtEdit));
        Intent designs = shadowOf(edit).getNextStartedActivity();
        assertEquals(IxriTraDesignUpdateActivity.class.getName(), designs.getComponent().getClassName());
        FrameFlow.press(edit.findViewById(R.id.txtSave));
        Intent toCart = started(edit);
        assertEquals(CartActivity.class.getName(), toCart.getComponent().getClassName());
        ArrayList<CartItem2> cart = FrameFlow.cart();
        assertEquals(1, cart.size());
        assertEquals(12, cart.get(0).type);
        SavedProductDb saved = new SavedProductDb(edit);
        IxriTraProject book = (IxriTraProject) saved.load(cart.get(0).idx, "ixritra");
        saved.close();
        assertEquals("Summer", book.title);
        assertEquals(28, book.pageCount);

        // the row's edit reopens the book in the editor, its pages as saved
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity cartScreen = Robolectric.buildActivity(CartActivity.class, toCart).setup().get();
        LinearLayout rows = cartScreen.findViewById(R.id.layoutList);
        waitFor(() -> rows.getChildCount() == 1); // the cart loads the shop's catalog first
        String price = ((TextView) rows.getChildAt(0).findViewById(R.id.txtPriceValue)).getText().toString();
        assertTrue(preview + " / " + price, !price.equals("0원") && preview.equals("8x8 소프트커버 | 28페이지 " + price)); // the preview's size, cover, pages and price
        FrameFlow.press(rows.getChildAt(0).findViewById(R.id.btnEditBook));
        Activity remake = FrameFlow.next(cartScreen, IxriTraMakeProductActivity.class);
        // the design files of the 8x8 soft cover photobook that the AI book lacks are fetched first
        waitFor(() -> shadowOf(remake).peekNextStartedActivity() != null);
        ShadowActivity.IntentForResult update = shadowOf(remake).getNextStartedActivityForResult();
        shadowOf(remake).getNextStartedActivity();
        assertEquals(IxriTraDesignUpdateActivity.class.getName(), update.intent.getComponent().getClassName());
        Activity updating = Robolectric.buildActivity(IxriTraDesignUpdateActivity.class, update.intent).setup().get();
        waitFor(updating::isFinishing);
        shadowOf(remake).receiveResult(update.intent, shadowOf(updating).getResultCode(), shadowOf(updating).getResultIntent());
        FrameFlow.next(remake, IxriTraEditActivity.class);
        assertEquals(16, IxriTraEditActivity.pages.size());
    }

    @Test
    public void fewerThanTwentyThreePhotosAreNotLaidOut() throws Exception {
        pickDaysPhotos(22, R.id.radioSize1);
        assertEquals(22, SelectedPhotos.selected.size());
        FrameFlow.press(gallery.findViewById(R.id.btnNext));
        FrameFlow.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog);
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void anInstagramPhotoPickedBelowAnAlbumStaysPickedWhenTheGridsEndLoadsTheAccountAgain() throws Exception {
        StoragePaths.externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 1, 1000, 1000);
        Activity main = FrameFlow.menu("ai_ixritra_make");
        // the stub server's account of 28 posts, the second an album of three pictures
        MivaVexFlowTest.signedInToInstagram("album-token");
        AiroDesignSelectActivity sizes = FrameFlow.next(main, AiroDesignSelectActivity.class);
        FrameFlow.press(sizes.findViewById(R.id.radioSize1));
        FrameFlow.press(sizes.findViewById(R.id.btnStart));
        gallery = FrameFlow.next(sizes, AiroSelectImageActivity.class);
        FrameFlow.press(gallery.findViewById(R.id.layoutDetailTitle)); // the sources
        FrameFlow.press(gallery.findViewById(R.id.btnSNSInstagram));
        RecyclerView grid = gallery.photoRecycler;
        View cell = FrameFlow.cell(grid, 5); // the second row's last photo
        Bitmap tapped = FrameFlow.shown(cell.findViewById(R.id.iv_animal));
        int picture = tapped.getPixel(tapped.getWidth() / 2, tapped.getHeight() / 2);
        FrameFlow.tap(grid, cell);
        FrameFlow.idle();
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm)); // its low resolution taken
        assertTrue(FrameFlow.cell(grid, 5).findViewById(R.id.tv_pos).isShown()); // its badge
        for (int i = 0; i < 40 && grid.canScrollVertically(1); i++) FrameFlow.drag(grid); // to the grid's end, where its photos load again
        for (int i = 0; i < 40 && grid.canScrollVertically(-1); i++) { // and the finger drags it back down to its top
            int x = grid.getWidth() / 2;
            long now = SystemClock.uptimeMillis();
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
            for (int y = 30; y < grid.getHeight() - 10; y += 20) {
                grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, grid.getHeight() - 10, 0));
            FrameFlow.idle();
        }
        View picked = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.tv_pos).isShown()) picked = grid.getChildAt(i);
        }
        assertNotNull(picked);
        Bitmap shown = FrameFlow.shown(picked.findViewById(R.id.iv_animal));
        assertEquals(picture, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)); // the photo tapped, with its badge
    }

    /**
     * From the main menu to the photo screen through the size screen's size button, where the person
     * taps the header of the day's count photos.
     */
    private static void pickDaysPhotos(int count, int size) throws Exception {
        StoragePaths.externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DevicePhotos.add(RuntimeEnvironment.getApplication(), count, 1000, 1000);
        Activity main = FrameFlow.menu("ai_ixritra_make");
        AiroDesignSelectActivity sizes = FrameFlow.next(main, AiroDesignSelectActivity.class);
        FrameFlow.press(sizes.findViewById(size));
        FrameFlow.press(sizes.findViewById(R.id.btnStart));
        gallery = FrameFlow.next(sizes, AiroSelectImageActivity.class);
        FrameFlow.idle();
        RecyclerView grid = gallery.photoRecycler;
        assertEquals(1, grid.getChildViewHolder(grid.getChildAt(0)).getItemViewType());
        FrameFlow.assertOnScreen(grid.getChildAt(0));
        FrameFlow.tap(grid, grid.getChildAt(0));
        FrameFlow.idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static Intent started(Activity from) throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 200 && (intent = shadowOf(from).getNextStartedActivity()) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(intent);
        return intent;
    }
}
