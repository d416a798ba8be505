package fenralix.app.newphotoframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;


import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.book.model.CartItem2;
import app.photoframe.ui.PhotoFrameDownloadDialog;
import app.storage.StoragePaths;
import fenralix.app.DevicePhotos;
import fenralix.app.R;
import fenralix.app.photoframe.PhotoFrameMainActivity;
import fenralix.app.photoframe.PhotoFramePhotoEditActivity;
import fenralix.app.photoframe.PhotoFrameSelectActivity;
import frame.FrameFlow;
import photo.db.SavedProductDb;
import product.PhotoFrameProduct;

/** A line frame (the main menu's "simple_lineframe_make"): a design, its photo, made and put in the cart at its price. */
@RunWith(RobolectricTestRunner.class)
public class PhotoFrameFlowTest {

    @Test
    public void aDesignWithItsPhotoLandsInTheCart() throws Exception {
        StoragePaths.initialize(RuntimeEnvironment.getApplication()); // as the main screen does at start
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 2, 900, 1300);
        // The person looks at the cp frames first; the line frames keep a list of their own.
        PhotoFrameDesignSelectActivity cpFrames = FrameFlow.next(FrameFlow.menu("cp_solidframe_make"),
                PhotoFrameDesignSelectActivity.class);
        waitForDesigns(cpFrames);
        assertEquals("CP01", cpFrames.designAdapter.designs.get(0).code);
        PhotoFrameDesignSelectActivity designs = FrameFlow.next(FrameFlow.menu("simple_lineframe_make"),
                PhotoFrameDesignSelectActivity.class);
        waitForDesigns(designs);
        // the category tabs, each with its picture drawn: Wood lists its own design, Basic its two again
        FrameFlow.press(designs.categoryLayout.getChildAt(1));
        assertEquals(1, designs.designListView.getCount());
        assertTrue(((TextView) designs.designListView.getChildAt(0)).getText().toString().startsWith("Oak"));
        for (int i = 0; i < 2; i++) FrameFlow.shown((ImageView) designs.categoryLayout.getChildAt(i).findViewById(R.id.txtImg));
        FrameFlow.press(designs.categoryLayout.getChildAt(0));
        assertEquals(2, designs.designListView.getCount());
        FrameFlow.assertOnScreen(designs.designListView.getChildAt(0));
        FrameFlow.tap(designs.designListView, designs.designListView.getChildAt(0));
        PhotoFrameSelectImageActivity gallery = Robolectric.buildActivity(PhotoFrameSelectImageActivity.class,
                started(designs)).setup().visible().get();
        assertEquals(1, gallery.requiredCount);
        DevicePhotos.tapInGallery(gallery, 1);

        PhotoFrameMakeProductActivity make = FrameFlow.next(gallery, PhotoFrameMakeProductActivity.class);
        FrameFlow.idle();
        PhotoFrameEditActivity edit = FrameFlow.next(make, PhotoFrameEditActivity.class);
        FrameFlow.press(edit.findViewById(R.id.btnCart));

        ArrayList<CartItem2> cart = FrameFlow.cart();
        assertEquals(1, cart.size());
        assertEquals(13, cart.get(0).type);
        assertEquals("12,000원", FrameFlow.shownPrice()); // LF01's sale price in the line frame list
        SavedProductDb saved = new SavedProductDb(edit);
        PhotoFrameProduct frame = (PhotoFrameProduct) saved.load(cart.get(0).idx, PhotoFrameEditActivity.KIND);
        saved.close();
        assertEquals("LF01", frame.itemCode);
        assertEquals(1, frame.images.size());
    }

    /**
     * The older photo frame (the main menu's "frame_photo_make"): the frame files' download, an own
     * photo, the frames of its print size with their prices, saved to the cart with the chosen frame.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the frame's picture drawn
    public void anOwnPhotoInAFrameOfItsSizeLandsInTheCart() throws Exception {
        PhotoFrameSelectActivity select = framesOfItsSize("frame_photo_make");
        // The 4x6 frames of the frame list: the first one's selling price.
        assertEquals(2, PhotoFrameSelectActivity.frameList.size());
        assertEquals("→15,000원", ((TextView) select.findViewById(R.id.txtSellingPrice)).getText().toString());
        // 사진 편집: the photo turned once more (its top band now on its right), dragged left as far as it goes, 적용
        PhotoFramePhotoEditActivity edit = editPosition(select);
        android.graphics.RectF seen = new android.graphics.RectF(edit.imageView.getDrawable().getBounds());
        edit.imageView.getImageMatrix().mapRect(seen);
        assertEquals(edit.imageView.getWidth() / 2f, seen.centerX(), 1); // opened with the photo in the middle of the frame
        FrameFlow.press(edit.findViewById(R.id.btn_rotate_right));
        long now = android.os.SystemClock.uptimeMillis();
        edit.imageView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 150, 150, 0));
        edit.imageView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_MOVE, 50, 150, 0));
        edit.imageView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, 50, 150, 0));
        float[] placed = new float[9];
        edit.imageView.getImageMatrix().getValues(placed);
        FrameFlow.press(edit.findViewById(R.id.btn_save));
        shadowOf(select).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        FrameFlow.idle();
        // the frame's window shows the photo as placed: its band (the photo's right eighth, 472..540) in view
        android.graphics.Bitmap shown = FrameFlow.shown((ImageView) select.gallery.getSelectedView());
        assertEquals(android.graphics.Color.BLACK, shown.getPixel(490, 450));
        assertEquals(android.graphics.Color.rgb(80, 120, 200), shown.getPixel(300, 450));
        // 사진 편집 again shows it the same
        float[] reopened = new float[9];
        editPosition(select).imageView.getImageMatrix().getValues(reopened);
        org.junit.Assert.assertArrayEquals(placed, reopened, 0.01f);
        FrameFlow.press(select.findViewById(R.id.btnNext));

        ArrayList<CartItem2> cart = FrameFlow.cart();
        assertEquals(1, cart.size());
        assertEquals(2, cart.get(0).type);
        assertEquals(1, cart.get(0).printSize); // the frame's index
        String[] row = FrameFlow.shownRow();
        assertEquals("15,000원", row[2]);
        assertEquals("4x6 inch / 일반액자 > basic", row[1]); // its size and frame, as the order form shows them
        // The frame's picture the cart keeps (the upload's delegate): the photo picked (the gallery's
        // newest, photo2) inside the frame's window, the frame's own colour around it.
        android.graphics.Bitmap picture = android.graphics.BitmapFactory.decodeFile(
                app.storage.StoragePaths.ixritraPrefixDir + "printframe_" + cart.get(0).idx + ".png");
        assertEquals(600, picture.getWidth()); // the 4x6 frame's picture
        assertEquals(android.graphics.Color.rgb(80, 120, 200), picture.getPixel(300, 450));
        assertEquals(android.graphics.Color.rgb(0x5a, 0x3e, 0x2b), picture.getPixel(30, 30));

        // 편집 opens the frame screen on the row, and saving it keeps the one row
        select = Robolectric.buildActivity(PhotoFrameSelectActivity.class, FrameFlow.editable(PhotoFrameSelectActivity.class)).setup().get();
        FrameFlow.idle();
        FrameFlow.press(select.findViewById(R.id.btnNext));
        assertEquals(1, FrameFlow.cart().size());
    }

    /** 사진 변경 on the older frame's page: the photo, taken turned, picked again is framed upright as it was at first. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aTurnedPhotoPickedAgainIsFramedUpright() throws Exception {
        PhotoFrameSelectActivity select = framesOfItsSize("frame_photo_make");
        FrameFlow.press(select.findViewById(R.id.btnChangeImageFile));
        org.robolectric.shadows.ShadowActivity.IntentForResult change = shadowOf(select).getNextStartedActivityForResult();
        PhotoFrameMainActivity start = Robolectric.buildActivity(PhotoFrameMainActivity.class, change.intent).setup().get();
        for (int i = 0; i < 200 && start.menuLayout.getChildCount() == 0; i++) {
            Thread.sleep(50);
            FrameFlow.idle();
        }
        FrameFlow.press(start.menuLayout.getChildAt(0)); // "내 사진으로 만들기"
        FrameFlow.pickPhotos(start, 1);
        shadowOf(select).receiveResult(change.intent, shadowOf(start).getResultCode(), shadowOf(start).getResultIntent());
        FrameFlow.idle();
        // the photo's top band (its file's left side) along the top of the frame's window
        android.graphics.Bitmap shown = FrameFlow.shown((ImageView) select.gallery.getSelectedView());
        assertEquals(android.graphics.Color.BLACK, shown.getPixel(300, 80));
    }

    /** A size no photo frame is made in (6x8): the frames shown stay, and 액자 선택 still picks the next one, at its price. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aSizeWithNoFramesKeepsTheFramesShown() throws Exception {
        PhotoFrameSelectActivity select = framesOfItsSize("frame_photo_make");
        FrameFlow.press(select.findViewById(R.id.txtSelSize));
        android.widget.ListView list = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView();
        FrameFlow.tap(list, list.getChildAt(2)); // "6x8 inch"
        FrameFlow.idle();
        FrameFlow.press(select.findViewById(R.id.txtSelFrame));
        list = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView();
        FrameFlow.tap(list, list.getChildAt(1)); // "flower"
        FrameFlow.idle();
        assertEquals("→17,000원", ((TextView) select.findViewById(R.id.txtSellingPrice)).getText().toString());
    }

    /** The older photo frame's screen from the main menu's menuId (its frame files' download, an own photo taken turned), its frames listed. */
    public static PhotoFrameSelectActivity framesOfItsSize(String menuId) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DevicePhotos.add(RuntimeEnvironment.getApplication(), 2, 900, 1300);
        DevicePhotos.turned(RuntimeEnvironment.getApplication(), 2);
        Activity main = FrameFlow.menu(menuId);
        FrameFlow.idle();
        // First use: the frame files are not on the device yet, so their download asks first.
        PhotoFrameDownloadDialog download = (PhotoFrameDownloadDialog) ShadowDialog.getLatestDialog();
        FrameFlow.press(download.findViewById(R.id.btnConfirm));
        PhotoFrameMainActivity start = FrameFlow.next(main, PhotoFrameMainActivity.class);
        assertTrue(download.downloaded);
        for (int i = 0; i < 200 && start.menuLayout.getChildCount() == 0; i++) {
            Thread.sleep(50);
            FrameFlow.idle();
        }
        FrameFlow.press(start.menuLayout.getChildAt(0)); // "내 사진으로 만들기"
        FrameFlow.pickPhotos(start, 1);

        PhotoFrameSelectActivity select = FrameFlow.next(start, PhotoFrameSelectActivity.class);
        for (int i = 0; i < 200 && (PhotoFrameSelectActivity.frameList == null || PhotoFrameSelectActivity.frameList.isEmpty()); i++) {
            Thread.sleep(50);
            FrameFlow.idle();
        }
        return select;
    }

    /** 사진 편집 pressed on the frame page: the editor, once it has fitted its view to the frame. */
    static PhotoFramePhotoEditActivity editPosition(PhotoFrameSelectActivity select) throws InterruptedException {
        FrameFlow.press(select.findViewById(R.id.btnChangeImagePosition));
        PhotoFramePhotoEditActivity edit = FrameFlow.next(select, PhotoFramePhotoEditActivity.class);
        for (int i = 0; i < 20 && edit.imageView.initPending; i++) org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        FrameFlow.idle();
        return edit;
    }

    static void waitForDesigns(PhotoFrameDesignSelectActivity designs) throws InterruptedException {
        for (int i = 0; i < 200 && designs.designAdapter.getCount() == 0; i++) {
            Thread.sleep(50);
            FrameFlow.idle();
        }
    }

    /** The activity from starts from a background thread. */
    static Intent started(Activity from) throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 200 && (intent = shadowOf(from).getNextStartedActivity()) == null; i++) {
            Thread.sleep(50);
            FrameFlow.idle();
        }
        assertNotNull(intent);
        return intent;
    }
}
