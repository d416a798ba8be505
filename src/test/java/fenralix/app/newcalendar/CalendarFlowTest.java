package fenralix.app.newcalendar;

import static fenralix.app.pelredor.PhotoPrintFlowTest.idle;
import static fenralix.app.pelredor.PhotoPrintFlowTest.putPhotos;
import static fenralix.app.pelredor.PhotoPrintFlowTest.tapPhotos;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.book.model.CartItem2;
import app.storage.StoragePaths;
import fenralix.app.R;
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

    @After
    public void spinnersAsRobolectricHasThem() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void aDesignChosenAndTwoPhotosPickedPutTheCalendarInTheCart() throws Exception {
        // Android's galleries tell their listener of a new selection only (Robolectric's own
        // shadow calls it on every setSelection, which the page gallery's listener makes)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StoragePaths.initialize(app); // as the main screen does on start
        putPhotos(app, 1600, 2400);
        // as the main menu's "calendar_make_6x8" opens it; the designs come from the shop's list
        Activity select = Robolectric.buildActivity(CalendarDesignSelectActivity.class,
                new Intent(app, CalendarDesignSelectActivity.class).putExtra("Product", 25)).setup().get();
        idle();
        ListView designs = select.findViewById(R.id.listDesign);
        assertEquals(1, designs.getAdapter().getCount());
        designs.performItemClick(null, 0, 0);

        Activity update = next(select, CalendarDesignUpdateActivity.class);
        Activity photos = next(update, CalendarSelectImageActivity.class);
        RecyclerView grid = photos.findViewById(R.id.recyclerView);
        tapPhotos(grid);
        Dialog shown = ShadowDialog.getLatestDialog();
        photos.findViewById(R.id.btnNext).performClick();
        idle();
        if (ShadowDialog.getLatestDialog() != shown) { // fewer photos than slots: go on anyway
            ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
            idle();
        }

        Activity make = next(photos, CalendarMakeProductActivity.class);
        Activity editor = next(make, CalendarEditActivity.class);
        editor.findViewById(R.id.btnCart).performClick();
        idle();

        UploadSession session = new UploadSession(app).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        session.close();
        assertEquals(1, cart.size());
        assertEquals(9, cart.get(0).type);
    }
}
