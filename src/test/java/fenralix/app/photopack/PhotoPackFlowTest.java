package fenralix.app.photopack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.book.model.BookData2;
import app.book.model.CartItem2;
import app.storage.StoragePaths;
import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.gallery.ImageZoomViewerDuplicationActivity;
import frame.FrameFlow;
import photo.db.UploadSession;

/**
 * A soft-cover photo pack, from the main menu's "photopack_3x5_S_make": the shop's themes listed,
 * the first one's two photos picked (one in its zoomed view), the pack saved to the cart from its settings screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPackFlowTest {

    @Before
    public void realSpinnerSelection() {
        // The pack's page gallery selects its page again from its selection listener, as a real spinner allows.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void clearSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void aThemeWithItsTwoPhotosLandsInTheCartAsAPhotoPack() throws Exception {
        StoragePaths.externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FrameFlow.addPhotos(2, 1100, 1400); // over the 9x12 theme's minimum at 100 pixels a unit; turned, a crop as high as it ends at its edge
        for (int i = 1; i <= 2; i++) { // a dark band down each photo's right edge, which shows where a card frames it
            String path = RuntimeEnvironment.getApplication().getCacheDir() + "/DCIM/photo" + i + ".png";
            Bitmap photo = BitmapFactory.decodeFile(path).copy(Bitmap.Config.ARGB_8888, true);
            new Canvas(photo).drawRect(1000, 0, 1100, 1400, new Paint());
            try (FileOutputStream out = new FileOutputStream(path)) {
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        Activity main = FrameFlow.menu("photopack_3x5_S_make");
        PhotoPackThemeMainActivity themes = FrameFlow.next(main, PhotoPackThemeMainActivity.class);
        assertEquals(2, themes.themes.size()); // the soft-cover themes of the shop's list, by "hot"
        ListView list = (ListView) themes.findViewById(R.id.listThemes);
        FrameFlow.idle();
        FrameFlow.assertOnScreen(list.getChildAt(0));
        FrameFlow.tap(list, list.getChildAt(0));
        FrameFlow.idle();

        ShadowActivity.IntentForResult request = shadowOf(themes).getNextStartedActivityForResult();
        assertNotNull(request);
        shadowOf(themes).getNextStartedActivity();
        PhotoPackSelectImageActivity picker = FrameFlow.openPicker(PhotoPackSelectImageActivity.class, request.intent);
        // the photo grid shows beside the pack's open preview
        assertEquals(View.VISIBLE, picker.findViewById(R.id.layoutPreview).getVisibility());
        // the first photo picked in its zoomed view (a long press on its cell), the second tapped
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recyclerView);
        View first = FrameFlow.cell(grid, 1);
        float x = first.getLeft() + first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        FrameFlow.idle();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, x, y, 0));
        ShadowActivity.IntentForResult toViewer = shadowOf(picker).getNextStartedActivityForResult();
        ImageZoomViewerDuplicationActivity viewer = Robolectric.buildActivity(ImageZoomViewerDuplicationActivity.class, toViewer.intent).setup().get();
        FrameFlow.press(viewer.gallery.getSelectedView().findViewById(R.id.bv_select));
        FrameFlow.press(viewer.findViewById(R.id.btnClose));
        shadowOf(picker).receiveResult(toViewer.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        FrameFlow.idle();
        assertEquals(View.VISIBLE, FrameFlow.cell(grid, 1).findViewById(R.id.iv_fill).getVisibility());
        FrameFlow.tap(grid, FrameFlow.cell(grid, 2));
        FrameFlow.idle();
        FrameFlow.press(picker.findViewById(R.id.btnNext));
        shadowOf(themes).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        PhotoPackPhotoSettingActivity setting = FrameFlow.next(themes, PhotoPackPhotoSettingActivity.class);
        FrameFlow.idle();
        assertEquals(2, setting.photos.size());
        assertEquals("폴라로이드 / 8900", setting.productNameView.getText().toString()); // the shop's product information
        FrameFlow.press(setting.findViewById(R.id.btnNext));
        FrameFlow.idle();
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm)); // "saved to the cart"
        FrameFlow.idle();
        assertEquals(CartActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        ArrayList<CartItem2> cart = FrameFlow.cart();
        assertEquals(1, cart.size());
        assertEquals(7, cart.get(0).type);
        UploadSession session = new UploadSession(setting).open();
        BookData2 pack = session.getPhotoPack(cart.get(0).idx);
        session.close();
        assertEquals(301, pack.themeId);
        assertEquals("9x12", pack.size);
        assertEquals("S", pack.cover);
        assertEquals(2, pack.photos.size());
        assertArrayEquals(new String[]{"Pastel days", "9x12", "8,900원"}, FrameFlow.shownRow()); // the theme, at the price the settings showed
        // 편집 opens the pack's editor on its photos, and saving it keeps its one row
        setting = Robolectric.buildActivity(PhotoPackPhotoSettingActivity.class, FrameFlow.editable(PhotoPackPhotoSettingActivity.class)).setup().get();
        FrameFlow.idle();
        assertEquals(2, setting.photos.size());
        // 사진 편집 on the first card: its photo turned and applied as the editor shows it
        fenralix.app.pelredor.id.PhotoEditActivity edit = FrameFlow.openEditor(setting);
        FrameFlow.press(edit.findViewById(R.id.btn_rotate_right));
        FrameFlow.apply(setting, edit);
        showsItsPhotos(setting);
        // 사진 편집 on the second card: its photo turned, zoomed in once and applied stays on the card
        FrameFlow.zoomInOnce(setting, R.id.btn_rotate_right);
        assertEquals(BitmapFactory.decodeFile(setting.photos.get(1).path).getPixel(0, 0), cardMiddle(setting));
        Bitmap applied = card(setting);
        FrameFlow.press(setting.findViewById(R.id.btnNext));
        FrameFlow.idle();
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        FrameFlow.idle();
        assertEquals(1, FrameFlow.cart().size());
        // 복사 adds a row of the same theme, size, price and picture, whose editor opens on its own photos
        FrameFlow.shownRow();
        assertEquals(2, FrameFlow.copy().getChildCount());
        assertArrayEquals(new String[]{"Pastel days", "9x12", "8,900원"}, FrameFlow.shownRow());
        assertEquals(2, FrameFlow.cart().size());
        assertTrue(new java.io.File(app.storage.ImageUtils.getCartImagePath(FrameFlow.cart().get(0).idx)).isFile());
        setting = Robolectric.buildActivity(PhotoPackPhotoSettingActivity.class, FrameFlow.editable(PhotoPackPhotoSettingActivity.class)).setup().get();
        FrameFlow.idle();
        assertEquals(FrameFlow.cart().get(0).idx, setting.cartIdx);
        assertEquals(2, setting.photos.size());
        showsItsPhotos(setting);
        assertTrue(setting.photos.get(1).cropBottom - setting.photos.get(1).cropTop < 1100 / 1.1f); // the zoom kept
        assertTrue(card(setting).sameAs(applied)); // the turned photo framed on its card as 적용 left it
    }

    /** A photo picked twice, then its date's header tapped: the photo is no longer picked at all. */
    @Test
    public void unpickingADateDropsEveryCopyOfItsPhoto() throws Exception {
        StoragePaths.externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FrameFlow.addPhotos(1, 1100, 1400);
        PhotoPackThemeMainActivity themes = FrameFlow.next(FrameFlow.menu("photopack_3x5_S_make"), PhotoPackThemeMainActivity.class);
        ListView list = (ListView) themes.findViewById(R.id.listThemes);
        FrameFlow.idle();
        FrameFlow.tap(list, list.getChildAt(0));
        FrameFlow.idle();
        PhotoPackSelectImageActivity picker = FrameFlow.openPicker(PhotoPackSelectImageActivity.class,
                shadowOf(themes).getNextStartedActivityForResult().intent);
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recyclerView);
        FrameFlow.tap(grid, FrameFlow.cell(grid, 1));
        FrameFlow.idle();
        FrameFlow.tap(grid, FrameFlow.cell(grid, 1));
        FrameFlow.idle();
        assertEquals("+2", ((TextView) FrameFlow.cell(grid, 1).findViewById(R.id.tv_count)).getText().toString());
        FrameFlow.tap(grid, FrameFlow.cell(grid, 0)); // the date's header
        FrameFlow.idle();
        assertTrue(FrameFlow.cell(grid, 1).findViewById(R.id.iv_fill).getVisibility() != View.VISIBLE);
    }

    /** The cards of the pack's editor show its photos, each through its frame's clear middle. */
    private static void showsItsPhotos(PhotoPackPhotoSettingActivity setting) {
        for (int i = 0; i < 2; i++) {
            if (i > 0) FrameFlow.press(setting.findViewById(R.id.btnGoNextPage));
            FrameFlow.idle();
            assertEquals(BitmapFactory.decodeFile(setting.photos.get(i).path).getPixel(0, 0), cardMiddle(setting));
        }
    }

    private static int cardMiddle(PhotoPackPhotoSettingActivity setting) {
        Bitmap card = card(setting);
        return card.getPixel(card.getWidth() / 2, card.getHeight() / 2);
    }

    /** The card the pack's editor shows. */
    private static Bitmap card(PhotoPackPhotoSettingActivity setting) {
        return ((BitmapDrawable) ((ImageView) setting.gallery.getSelectedView()).getDrawable()).getBitmap();
    }

    /** The menu's cover type and private-icon flag pick the themes of the shop's list that the screen offers. */
    @Test
    public void eachMenuListsOnlyTheThemesOfItsCoverAndIconKind() {
        StoragePaths.initialize(RuntimeEnvironment.getApplication()); // as the main screen does at start
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertEquals(Arrays.asList("Classic hard"), themeNames(new Intent().putExtra("PACK_COVER_TYPE", "H")));
        assertEquals(Arrays.asList("Icon pack"), themeNames(new Intent().putExtra("PACK_COVER_TYPE", "S").putExtra("PRIVATE_IC", 1)));
        assertEquals(Arrays.asList("Pastel days", "Square diary"), themeNames(new Intent().putExtra("PACK_COVER_TYPE", "S")));
    }

    private static List<String> themeNames(Intent start) {
        PhotoPackThemeMainActivity screen = Robolectric.buildActivity(PhotoPackThemeMainActivity.class,
                start.setClass(RuntimeEnvironment.getApplication(), PhotoPackThemeMainActivity.class)).setup().get();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < screen.adapter.getCount(); i++) names.add(screen.adapter.getItem(i));
        return names;
    }
}
