package fenralix.app.pelredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.TextView;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.book.model.CartItem2;
import app.storage.StoragePaths;
import fenralix.app.R;
import frame.FrameFlow;
import photo.db.UploadSession;

@RunWith(RobolectricTestRunner.class)
public class PhotoPrintFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Two 4x6-sized device photos as the media store lists them. */
    public static void putPhotos(Application app, int width, int height) throws Exception {
        MatrixCursor rows = new MatrixCursor(new String[] {Media._ID, Media.DATA, Media.SIZE, Media.WIDTH,
                Media.HEIGHT, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DATE_ADDED, Media.DATE_TAKEN});
        for (long id = 1; id <= 2; id++) {
            File file = new File(app.getFilesDir(), "photo" + id + ".png");
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            rows.addRow(new Object[] {id, file.getPath(), file.length(), width, height, 7, "Camera", 1700000000L + id, 0L});
        }
        PhotoStoreTest.MediaProvider.rows = rows;
        Robolectric.setupContentProvider(PhotoStoreTest.MediaProvider.class, MediaStore.AUTHORITY);
    }

    public static void idle() {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** A finger's tap on each photo cell (view type 2) of the grid, as the screen lays it out (its item clicks come from a touch listener). */
    public static void tapPhotos(RecyclerView grid) {
        for (int position = 0; position < grid.getAdapter().getItemCount(); position++) {
            if (grid.getAdapter().getItemViewType(position) != 2) continue;
            FrameFlow.tap(grid, FrameFlow.cell(grid, position));
            idle();
        }
    }

    /** The contrast ratio of two colours (WCAG): 4.5 and more reads as text. */
    static double contrast(int a, int b) {
        double la = ColorUtils.calculateLuminance(a), lb = ColorUtils.calculateLuminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    @Test
    public void aFolderWhoseMediaStoreIdIsNegativeListsItsOwnPhotos() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        putPhotos(app, 600, 900);
        MatrixCursor rows = new MatrixCursor(PhotoStoreTest.MediaProvider.rows.getColumnNames());
        for (long id = 1; id <= 3; id++) { // a phone's Camera folder (its bucket id, a hash of its path, below 0) and a second folder
            rows.addRow(new Object[] {id, new File(app.getFilesDir(), "photo" + Math.max(id - 1, 1) + ".png").getPath(), 100L, 600, 900,
                    id > 1 ? -1739773001 : 5, id > 1 ? "Camera" : "Download", 1700000000L + id, 0L});
        }
        PhotoStoreTest.MediaProvider.rows = rows;
        PhotoSelectMainActivity select = FrameFlow.next(FrameFlow.menu("photo_make_4x6"), PhotoSelectMainActivity.class);
        idle();
        FrameFlow.press(select.findViewById(R.id.txtDetailTitle));
        ViewGroup folders = select.findViewById(R.id.layoutList);
        FrameFlow.press(folders.getChildAt(folders.getChildCount() - 1)); // Camera, listed last
        assertEquals("Camera", ((TextView) select.findViewById(R.id.txtDetailTitle)).getText().toString());
        RecyclerView grid = select.findViewById(R.id.recyclerView);
        int photos = 0;
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++)
            if (grid.getAdapter().getItemViewType(i) == 2) photos++;
        assertEquals(2, photos);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // labels laid out in the font's lines
    public void twoPhotosPickedFor4x6PrintsLandInTheCartAsOnePrintJob() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        putPhotos(app, 600, 900);
        Activity main = FrameFlow.menu("photo_make_4x6");
        PhotoSelectMainActivity select = FrameFlow.next(main, PhotoSelectMainActivity.class);
        idle();
        // the folder list, opened from the title, leaves the photo sources and the bottom bar on screen
        FrameFlow.press(select.findViewById(R.id.txtDetailTitle));
        for (int id : new int[] {R.id.btnSNSPhone, R.id.btnSNSKakao, R.id.btnSNSGoogle, R.id.btnSNSFacebook,
                R.id.btnSNSInstagram, R.id.btnAllRemoveSelected, R.id.txtSelInfo})
            FrameFlow.assertOnScreen(select.findViewById(id));
        ViewGroup sources = select.findViewById(R.id.layoutSNSBottom);
        for (int i = 0; i < sources.getChildCount(); i++) { // each source's button lies within its bar, two-line labels too
            android.view.View source = sources.getChildAt(i);
            assertTrue(source.getTop() + "-" + source.getBottom() + " in " + sources.getHeight(), source.getTop() >= 0 && source.getBottom() <= sources.getHeight());
        }
        ViewGroup folders = select.findViewById(R.id.layoutList);
        FrameFlow.press(folders.getChildAt(folders.getChildCount() - 1)); // the photos' own folder
        assertEquals("Camera", ((TextView) select.findViewById(R.id.txtDetailTitle)).getText().toString());

        RecyclerView grid = select.findViewById(R.id.recyclerView);
        ArrayList<Integer> photoRows = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++)
            if (grid.getAdapter().getItemViewType(i) == 2) photoRows.add(i);
        assertEquals(2, photoRows.size());
        tapPhotos(grid);
        // the strip below shows each picked photo at its thumbnail's size, and the count reads on its bar
        ViewGroup strip = select.findViewById(R.id.selPhotoListView);
        int thumb = Math.round(72 * select.getResources().getDisplayMetrics().density);
        assertEquals(2, strip.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(thumb, strip.getChildAt(i).getWidth());
            assertEquals(thumb, strip.getChildAt(i).getHeight());
        }
        TextView count = select.findViewById(R.id.txtSelInfo);
        assertEquals("2장 / 2장", count.getText().toString());
        int bar = ((ColorDrawable) select.findViewById(R.id.layoutBottom).getBackground()).getColor();
        assertTrue(contrast(count.getCurrentTextColor(), bar) >= 4.5);
        for (ForegroundColorSpan span : ((Spanned) count.getText()).getSpans(0, count.length(), ForegroundColorSpan.class))
            assertTrue(contrast(span.getForegroundColor(), bar) >= 4.5);
        FrameFlow.press(select.findViewById(R.id.btnNext));

        Activity settings = FrameFlow.next(select, PrintSettingActivity.class);
        // each photo's + lies whole on the screen, as wide as its -: a press adds a print of it
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) settings.findViewById(R.id.layoutList)).getChildAt(0);
        android.view.View plus = firstRow.getChildAt(firstRow.getChildCount() - 1);
        assertEquals(firstRow.getChildAt(firstRow.getChildCount() - 3).getWidth(), plus.getWidth());
        FrameFlow.press(plus);
        assertEquals("사진 2장 / 인화 3장", ((TextView) settings.findViewById(R.id.txtTotalCount)).getText().toString());
        FrameFlow.press(settings.findViewById(R.id.btnSaveCart));
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));

        UploadSession session = new UploadSession(app).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        session.close();
        assertEquals(1, cart.size());
        assertEquals(0, cart.get(0).type);
        assertEquals(3, cart.get(0).quantity);
        assertEquals(2, cart.get(0).photos.size());
        assertEquals(3, cart.get(0).photos.get(0).zoomLevel);
        // each photo's preview, in the prints' preview folder where the upload takes it from
        for (String name : new String[] {"/01_preview.jpg", "/02_preview.jpg"})
            assertTrue(new File(StoragePaths.printPhotoPreviewDir + cart.get(0).idx + name).isFile());

        // the row's count is the prints' own: tapping it asks for none
        FrameFlow.shownRow();
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        FrameFlow.press(FrameFlow.row.findViewById(R.id.txtCount));
        assertSame(shown, ShadowDialog.getLatestDialog());
        // 편집 on the row opens the settings on its photos; saving keeps the one row
        Activity again = Robolectric.buildActivity(PrintSettingActivity.class, FrameFlow.editable(PrintSettingActivity.class)).setup().get();
        assertEquals("사진 2장 / 인화 3장", ((TextView) again.findViewById(R.id.txtTotalCount)).getText().toString());
        FrameFlow.press(again.findViewById(R.id.btnSaveCart));
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        assertEquals(1, FrameFlow.cart().size());
        assertEquals(3, FrameFlow.cart().get(0).quantity);
    }
}
