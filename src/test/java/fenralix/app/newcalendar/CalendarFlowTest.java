package fenralix.app.newcalendar;

import static fenralix.app.pelredor.PhotoPrintFlowTest.idle;
import static fenralix.app.pelredor.PhotoPrintFlowTest.tapPhotos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.book.model.CartItem2;
import app.storage.StoragePaths;
import calendar.CalendarProduct;
import fenralix.app.CartActivity;
import fenralix.app.DevicePhotos;
import fenralix.app.R;
import fenralix.app.newcalendar.newcalendar_s8.CalendarS8_DesignSelectActivity;
import fenralix.app.newcalendar.newcalendar_s8.CalendarS8_DesignUpdateActivity;
import fenralix.app.newcalendar.newcalendar_s8.CalendarS8_MakeProductActivity;
import fenralix.app.newcalendar.newcalendar_s8.CalendarS8_SelectImageActivity;
import frame.FrameFlow;
import photo.db.UploadSession;

@RunWith(RobolectricTestRunner.class)
public class CalendarFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the screen the last one handed on to, checking which one it is. */
    static Activity next(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity to = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return to;
    }

    /** The editor's page shows its first slot's cell on the screen, drawn there with device photo number. */
    static void showsPhoto(Activity editor, int number) {
        idle();
        ViewPager pager = editor.findViewById(R.id.pager);
        View cell = ((ViewGroup) pager.findViewById(CalendarPageFragment.frameIds[0])).getChildAt(0);
        FrameFlow.assertOnScreen(cell);
        View window = editor.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        Rect seen = new Rect();
        cell.getGlobalVisibleRect(seen);
        assertTrue(seen.toString(), DevicePhotos.shows(Bitmap.createBitmap(screen, seen.left, seen.top, seen.width(), seen.height()), number));
    }

    @After
    public void spinnersAsRobolectricHasThem() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDesignChosenAndTwoPhotosPickedPutTheCalendarInTheCart() throws Exception {
        // Android's galleries tell their listener of a new selection only (Robolectric's own
        // shadow calls it on every setSelection, which the page gallery's listener makes)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage
        DevicePhotos.add(app, 2, 1600, 2400);
        // the main menu's "calendar_make_6x8"; the designs come from the shop's list
        Activity select = next(FrameFlow.menu("calendar_make_6x8"), CalendarDesignSelectActivity.class);
        ListView designs = select.findViewById(R.id.listDesign);
        assertEquals(1, designs.getAdapter().getCount());
        FrameFlow.tapFirst(designs);

        Activity update = next(select, CalendarDesignUpdateActivity.class);
        assertNotNull(((ImageView) update.findViewById(R.id.gifDownloadImage)).getDrawable()); // its upload icon
        Activity photos = next(update, CalendarSelectImageActivity.class);
        RecyclerView grid = photos.findViewById(R.id.recyclerView);
        tapPhotos(grid);
        // the page's preview shows within its calendar's shadow, a dark edge
        android.widget.Gallery pages = photos.findViewById(R.id.gallery);
        int edge = ((BitmapDrawable) ((ImageView) pages.getSelectedView()).getDrawable()).getBitmap().getPixel(1, 1);
        assertTrue(Integer.toHexString(edge), android.graphics.Color.alpha(edge) > 0x40 && android.graphics.Color.red(edge) < 0xC0);
        // the design's cover and month sides offer a slot each (its last page takes none): both
        // photos are taken, none refused; going on with slots left asks first
        assertEquals(null, ShadowDialog.getLatestDialog());
        FrameFlow.press(photos.findViewById(R.id.btnNext));
        assertEquals("사진이 전부 채워지지 않았습니다.\n편집 화면으로 이동하시겠습니까?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage)).getText().toString());
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));

        Activity make = next(photos, CalendarMakeProductActivity.class);
        Activity editor = next(make, CalendarEditActivity.class);
        showsPhoto(editor, 2); // the cover, with the photo placed on it
        FrameFlow.press(editor.findViewById(R.id.btnCart));
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm)); // "go to the cart"

        UploadSession session = new UploadSession(app).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        CalendarProduct made = cart.get(0).loadCalendar(session);
        session.close();
        assertEquals(1, cart.size());
        assertEquals(9, cart.get(0).type);
        // the first one tapped (the newest photo, which the gallery shows first) on the cover, the other on January's front
        assertEquals(new File(app.getCacheDir(), "DCIM/photo2.png").getPath(), made.pages.get(0).get(0).path);
        assertEquals(new File(app.getCacheDir(), "DCIM/photo1.png").getPath(), made.pages.get(1).get(0).path);
        // the cart's row shows the calendar's first page
        Activity cartScreen = next(editor, CartActivity.class);
        View row = ((LinearLayout) cartScreen.findViewById(R.id.layoutList)).getChildAt(0);
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgBookPhoto)).getDrawable()).getBitmap());
    }

    /** A design file the phone cannot store fails the update: its message, back to the designs, no version kept. */
    @Test
    public void aDownloadThatFailsIsReportedAndKeepsNoVersion() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity select = next(FrameFlow.menu("calendar_make_6x8"), CalendarDesignSelectActivity.class);
        // a folder stands where a page background's thumbnail is to be saved
        assertTrue(new File(StoragePaths.calendarBackgroundDir, "cal01_01_thumb.jpg").mkdirs());
        FrameFlow.tapFirst(select.findViewById(R.id.listDesign));
        Activity update = next(select, CalendarDesignUpdateActivity.class);
        assertEquals("디자인 업데이트에 실패하였습니다.\n인테넷연결상태와 폰의 여유용량을 확인해주세요.", ShadowToast.getTextOfLatestToast());
        next(update, CalendarDesignSelectActivity.class);
        assertTrue(app.getSharedPreferences("fenralix_photo", 0).getAll().toString(),
                app.getSharedPreferences("fenralix_photo", 0).getAll().keySet().stream().noneMatch(k -> k.startsWith("CalendarBackgroundVersion_")));
    }

    /** The S8 line's mini calendar (menu "calendar_s8_make_4x5_mini") made into the cart shows the S8 price of its size and its twelve months there. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anS8CalendarMadeIntoTheCartShowsItsPrice() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DevicePhotos.add(app, 2, 1600, 2400);
        Activity select = next(FrameFlow.menu("calendar_s8_make_4x5_mini"), CalendarS8_DesignSelectActivity.class);
        FrameFlow.tapFirst(select.findViewById(R.id.listDesign));
        Activity update = next(select, CalendarS8_DesignUpdateActivity.class);
        Activity photos = next(update, CalendarS8_SelectImageActivity.class);
        tapPhotos(photos.findViewById(R.id.recyclerView));
        FrameFlow.press(photos.findViewById(R.id.btnNext));
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm)); // slots left: go on
        Activity make = next(photos, CalendarS8_MakeProductActivity.class);
        Activity editor = next(make, CalendarEditActivity.class);
        showsPhoto(editor, 2);
        FrameFlow.press(editor.findViewById(R.id.btnCart));
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm)); // "go to the cart"
        View row = ((LinearLayout) next(editor, CartActivity.class).findViewById(R.id.layoutList)).getChildAt(0);
        assertEquals("9,000원", ((TextView) row.findViewById(R.id.txtPriceValue)).getText().toString());
        String kind = ((TextView) row.findViewById(R.id.txtBookType)).getText().toString(); // January to December of its year
        assertTrue(kind, kind.matches("미니 달력 \\(유광 / (\\d+)년 1월 ~ \\1년 12월\\)"));
    }

    /**
     * Each calendar size of the menus, of either line, offers the designs of the shop's lists; the
     * chosen one's files are fetched and its photos asked for.
     */
    @Test
    public void eachSizeOfTheMenusListsItsDesigns() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String[][] menus = {{"calendar_s8_make_6x8", "Simple white"}, {"calendar_make_8x4", "Green leaves"},
                {"calendar_make_11x8W", "Green leaves"}, {"calendar_s8_make_15x10", "Green leaves"}};
        for (String[] menu : menus) {
            Activity main = FrameFlow.menu(menu[0]);
            Intent start = shadowOf(main).getNextStartedActivity();
            Activity select = Robolectric.buildActivity(Class.forName(start.getComponent().getClassName())
                    .asSubclass(Activity.class), start).setup().get();
            idle();
            ListView designs = select.findViewById(R.id.listDesign);
            assertEquals(menu[0], 1, designs.getAdapter().getCount());
            assertEquals(menu[1], designs.getAdapter().getItem(0));
            FrameFlow.tapFirst(designs);
            Intent update = shadowOf(select).getNextStartedActivity();
            Activity updating = Robolectric.buildActivity(Class.forName(update.getComponent().getClassName())
                    .asSubclass(Activity.class), update).setup().get();
            idle();
            // the design's files fetched, its photo picker opens
            assertTrue(menu[0], shadowOf(updating).getNextStartedActivity().getComponent().getClassName().endsWith("SelectImageActivity"));
        }
    }
}
