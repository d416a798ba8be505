package app.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import photo.db.UploadSession;

import app.storage.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class FcmMessageDialogTest {

    /** Each test is a new start of the app: the main screen sets up storage and its tables itself. */
    @Before
    public void newProcess() {
        StoragePaths.externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Two stored messages make the badge; the list shows them; a swipe deletes one; closing clears the badge. */
    @Test
    public void storedMessagesAreListedAndASwipeDeletesOne() {
        UploadSession db = new UploadSession(RuntimeEnvironment.getApplication()).open();
        db.seed();
        for (String title : new String[] {"첫 소식", "둘째 소식"}) {
            ContentValues row = new ContentValues();
            row.put("message_data", "{\"notification\":{\"title\":\"" + title + "\",\"body\":\"본문\"}}");
            db.database.insert("FCM_MESSAGE", null, row);
        }
        MainHomeActivity main = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        assertEquals("2", main.notificationCount.getText().toString());
        assertEquals(View.VISIBLE, main.notificationCount.getVisibility());

        main.findViewById(R.id.iv_messsage).performClick();
        FcmMessageDialog dialog = (FcmMessageDialog) ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        RecyclerView list = dialog.promotionRecyclerView;
        assertEquals(2, list.getChildCount());
        assertEquals("첫 소식", ((TextView) list.getChildAt(0).findViewById(R.id.tv_fcm_title)).getText().toString());

        View first = list.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        float y = first.getTop() + first.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, y, 0));
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, 600 - 60 * i, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, 0, y, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, dialog.getMessageAdapter().items.size());
        assertEquals("둘째 소식", dialog.getMessageAdapter().items.get(0).getNotification().getTitle());
        assertEquals(1, main.database.database.query("FCM_MESSAGE", null, null, null, null, null, null).getCount());

        dialog.findViewById(R.id.iv_close).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, main.notificationCount.getVisibility());
        assertTrue(main.database.getMessageCount() == 0);
    }

    /** "Delete all" empties the store and the list, and the empty notice shows. */
    @Test
    public void deleteAllEmptiesTheListAndShowsTheEmptyNotice() {
        UploadSession db = new UploadSession(RuntimeEnvironment.getApplication()).open();
        db.seed();
        ContentValues row = new ContentValues();
        row.put("message_data", "{\"notification\":{\"title\":\"소식\",\"body\":\"본문\"}}");
        db.database.insert("FCM_MESSAGE", null, row);
        FcmMessageDialog dialog = new FcmMessageDialog(Robolectric.buildActivity(android.app.Activity.class).setup().get(), null);
        dialog.show();
        assertEquals(View.GONE, dialog.emptyMessageLayout.getVisibility());

        dialog.findViewById(R.id.tv_delete_all_message).performClick();
        assertEquals(0, dialog.getMessageAdapter().getItemCount());
        assertEquals(View.VISIBLE, dialog.emptyMessageLayout.getVisibility());
        assertEquals(0, db.database.query("FCM_MESSAGE", null, null, null, null, null, null).getCount());
    }
}
