/*
 * Drives the push message flow under Robolectric. deliver starts the app's messaging service with
 * a message intent, MainHomeActivity shows an unread badge, and the FcmMessageDialog opened from
 * its message icon lists the stored messages. The tests check four things: swipe deletion together
 * with the badge clearing on close, a message button opening its link, the notice acceptance being
 * reported to a stub server whose log is read back, and delete all. Before each test, newProcess
 * points the external root at the emulated storage.
 */
package app.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
        // StoragePaths holds the root in a static field, so it is set again before each test
        // rather than kept from an earlier one.
        StoragePaths.externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * A push message as the messaging SDK hands it on: to the app's service that the manifest names for
     * com.google.firebase.MESSAGING_EVENT, started with the message's fields as extras.
     */
    public static void deliver(String title, String body, String... data) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Looks up whichever service this package's manifest registers for the messaging event, so
        // the test starts the class the app declares without naming it.
        ResolveInfo service = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        // The extras use the gcm.notification keys for title and body, plus create_date, which the
        // list later shows as the message date.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "shop")
                .putExtra("gcm.notification.title", title).putExtra("gcm.notification.body", body)
                .putExtra("create_date", "2026.12.16");
        // data is read as key and value pairs; the i + 1 bound skips a trailing key that has no
        // value.
        for (int i = 0; i + 1 < data.length; i += 2) message.putExtra(data[i], data[i + 1]); // the message's data fields
        // create and then startCommand run the service's onCreate and onStartCommand with the
        // message intent.
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), message)
                .create().startCommand(0, 1);
    }

    /** Two messages arriving make the badge; the list shows them; a swipe deletes one; closing clears the badge. */
    @Test
    public void arrivingMessagesAreListedAndASwipeDeletesOne() throws Exception {
        // setup takes the activity through create, start and resume, so the badge view exists and
        // is hidden while there are no messages.
        MainHomeActivity main = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        assertEquals(View.GONE, main.notificationCount.getVisibility());
        deliver("첫 소식", "본문");
        deliver("둘째 소식", "본문");
        // The badge shows the number of messages as text, 2 after two deliveries.
        assertEquals("2", main.notificationCount.getText().toString());
        assertEquals(View.VISIBLE, main.notificationCount.getVisibility());

        main.findViewById(R.id.iv_messsage).performClick();
        // The dialog opened by the message icon is fetched as the latest dialog. Idling the main
        // looper lets the RecyclerView lay out its rows before its children are read.
        FcmMessageDialog dialog = (FcmMessageDialog) ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        RecyclerView list = dialog.promotionRecyclerView;
        assertEquals(2, list.getChildCount());
        assertEquals("첫 소식", ((TextView) list.getChildAt(0).findViewById(R.id.tv_fcm_title)).getText().toString());
        // Row 0 holds the first message delivered, and its date is the create_date extra set by
        // deliver.
        assertEquals("2026.12.16", ((TextView) list.getChildAt(0).findViewById(R.id.tv_fcm_date)).getText().toString());

        View first = list.getChildAt(0);
        // A left swipe is built by hand: down at x 600 on the first row's vertical middle, then
        // ten moves of 60 pixels left, 16 ms apart, reaching x 0 at t + 160, then up at x 0 at t +
        // 176.
        long t = SystemClock.uptimeMillis();
        float y = first.getTop() + first.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, y, 0));
        for (int i = 1; i <= 10; i++) {
            // The main looper advances 16 ms between moves so the clock keeps pace with the event
            // times.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, 600 - 60 * i, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, 0, y, 0));
        // Two seconds of idling runs the work posted by the swipe before the adapter and the
        // FCM_MESSAGE table are checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, dialog.getMessageAdapter().items.size());
        assertEquals("둘째 소식", dialog.getMessageAdapter().items.get(0).getNotification().getTitle());
        // The deletion reaches the database too, leaving one row in FCM_MESSAGE.
        assertEquals(1, main.database.database.query("FCM_MESSAGE", null, null, null, null, null, null).getCount());

        dialog.findViewById(R.id.iv_close).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, main.notificationCount.getVisibility());
        // After closing, getMessageCount is 0 although one FCM_MESSAGE row remained after the
        // swipe.
        assertTrue(main.database.getMessageCount() == 0);
    }

    /** A message's button that names no action type opens its link outside the app. */
    @Test
    public void aMessagesButtonOpensItsLink() throws Exception {
        MainHomeActivity main = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        String link = "https://app.pelredor.example//service/event/list.s2.asp";
        // The bottom_button data field is a JSON array of buttons, each with a title and a link;
        // the first button becomes the first child of the row's button layout.
        deliver("이벤트", "본문", "bottom_button", "[{\"title\":\"이벤트 보기\",\"link\":\"" + link + "\"}]");
        main.findViewById(R.id.iv_messsage).performClick();
        FcmMessageDialog dialog = (FcmMessageDialog) ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        android.view.ViewGroup buttons = dialog.promotionRecyclerView.getChildAt(0).findViewById(R.id.layout_fcm_buttons);
        assertEquals("이벤트 보기", ((TextView) buttons.getChildAt(0)).getText().toString());
        buttons.getChildAt(0).performClick();
        Intent opened = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        // The started activity is an ACTION_VIEW on the button's link, and the dialog closes after
        // the click.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getDataString());
        assertFalse(dialog.isShowing());
    }

    /** Accepting the messages notice hides it and reports the setting to the shop, which keeps it. */
    @Test
    public void acceptingTheNoticeReportsItToTheShop() throws Exception {
        MainHomeActivity main = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        main.findViewById(R.id.iv_messsage).performClick();
        FcmMessageDialog dialog = (FcmMessageDialog) ShadowDialog.getLatestDialog();
        // The report is read from alarm.log under the STUB_UPLOADS folder, or a relative default
        // folder. The file length before the click marks where the new content starts.
        java.io.File log = new java.io.File(System.getenv().getOrDefault("STUB_UPLOADS", "stubs/server/target/uploads"), "alarm.log");
        long before = log.length();
        dialog.findViewById(R.id.tv_accept_notice).performClick();
        assertEquals(View.GONE, dialog.notificationLayout.getVisibility());
        // Polls up to 100 times at 50 ms intervals, about five seconds in all, until the log
        // grows.
        for (int i = 0; i < 100 && log.length() == before; i++) Thread.sleep(50); // sent off the main thread
        // Only the content written after the click is kept, so an older gcm_flag=1 entry cannot
        // satisfy the check.
        String kept = new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8").substring((int) before);
        assertTrue(kept, kept.contains("gcm_flag=1"));
    }

    /** "Delete all" empties the store and the list, and the empty notice shows. */
    @Test
    public void deleteAllEmptiesTheListAndShowsTheEmptyNotice() throws Exception {
        // The store is opened and seeded directly, since this test builds no MainHomeActivity to
        // set it up.
        UploadSession db = new UploadSession(RuntimeEnvironment.getApplication()).open();
        db.seed();
        deliver("소식", "본문");
        // The dialog is built on a bare Activity with null as its second argument, without the
        // main screen.
        FcmMessageDialog dialog = new FcmMessageDialog(Robolectric.buildActivity(android.app.Activity.class).setup().get(), null);
        dialog.show();
        // With one delivered message, the empty notice is hidden when the dialog first shows.
        assertEquals(View.GONE, dialog.emptyMessageLayout.getVisibility());

        dialog.findViewById(R.id.tv_delete_all_message).performClick();
        assertEquals(0, dialog.getMessageAdapter().getItemCount());
        assertEquals(View.VISIBLE, dialog.emptyMessageLayout.getVisibility());
        assertEquals(0, db.database.query("FCM_MESSAGE", null, null, null, null, null, null).getCount());
    }
}
