/*
 * Drives the app under Robolectric as the system would, starting each activity from the intent the
 * previous one started. After each start it idles the main looper so that delayed hand-offs fire.
 * One test resolves the launcher entry, follows it to the main screen, prints the visible texts
 * and saves a native-graphics screenshot. The other marks the process as backgrounded and feeds a
 * message to the app's messaging service. It checks the single notification, sends its tap intent
 * and follows the same launch chain to the main screen's web view.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.storage.StoragePaths;

/**
 * The README's start command: starts the app as Android does (the manifest's MAIN/LAUNCHER
 * activity, then the screen it hands on to), prints what the main screen shows and writes its
 * screenshot to target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    /** A new process: the storage root is the device's until the main screen moves it (static state). */
    @Before
    public void newProcess() {
        // Reset before each test, because a test that reaches the main screen moves this static
        // root.
        StoragePaths.externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Test
    public void launcherOpensMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The store_version extra is read by the launch path, so the update prompt does not block
        // the hand-off.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName()).putExtra("store_version", "9.6.8"); // the store has this build: no update asked
        // The query goes through the manifest, so exactly one MAIN/LAUNCHER activity must be
        // declared.
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        Activity logo = start(found.get(0).activityInfo.name, launch);
        // Idling for five seconds runs tasks the logo screen posts with a delay; without it, no
        // next activity would have started yet.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // getNextStartedActivity returns the intent the logo screen started, which is then built
        // into a real activity in the next steps.
        Intent next = shadowOf(logo).getNextStartedActivity();
        assertEquals(MainHomeActivity.class.getName(), next.getComponent().getClassName());
        Activity main = start(next.getComponent().getClassName(), next);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        View root = main.getWindow().getDecorView().getRootView();
        List<String> shown = new ArrayList<>();
        collect(root, shown);
        System.out.println("== " + main.getClass().getName() + " shows:");
        for (String line : shown) {
            System.out.println("  " + line);
        }
        // A zero-sized root would make createBitmap throw, so the size is checked first.
        assertTrue(root.getWidth() > 0 && root.getHeight() > 0);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so it lands under the working directory the tests run in.
        File png = new File("target/screenshots/main.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Compression quality is ignored for PNG, which is lossless; compress returns false if
            // the image could not be written.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    /**
     * A message with a link (its data's DeeplinkData) that comes while the app is left in the
     * background is shown as a notification; its tap starts the app, whose main screen opens the link.
     */
    @Test
    public void aMessagesLinkOpensFromItsNotification() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the launcher intent the package manager builds, which leads to the same first
        // screen as the query in the first test.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity logo = start(launch.getComponent().getClassName(), launch);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Intent first = shadowOf(logo).getNextStartedActivity();
        start(first.getComponent().getClassName(), first);
        ActivityManager.RunningAppProcessInfo away = new ActivityManager.RunningAppProcessInfo(context.getPackageName(),
                android.os.Process.myPid(), null); // the person went to the home screen
        // A cached importance makes code that asks the ActivityManager for running processes see
        // the app as not in the foreground.
        away.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(away));

        // Finds the service the manifest registers for messaging events, so the test does not name
        // its class.
        ResolveInfo service = context.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
        // The title and body extras are the notification fields of the message; DeeplinkData
        // carries the link as JSON.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "shop")
                .putExtra("gcm.notification.title", "이벤트 안내").putExtra("gcm.notification.body", "새 이벤트")
                .putExtra("DeeplinkData", "{\"mode\":\"main\",\"directLink\":\"service/event/list.s2.asp\"}");
        // startCommand delivers the message intent to the service's onStartCommand after create.
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), message)
                .create().startCommand(0, 1);
        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification is expected for the one message.
        assertEquals(1, shown.size());
        assertEquals("이벤트 안내", shadowOf(shown.get(0)).getContentTitle().toString());

        // Sending the content intent makes Robolectric record the activity start on the
        // application, where the next line reads it.
        shown.get(0).contentIntent.send();
        Intent tapped = shadowOf((android.app.Application) context).getNextStartedActivity();
        // The tap restarts from the logo screen, so the same idle and hand-off steps are repeated
        // to reach the main screen.
        logo = start(tapped.getComponent().getClassName(), tapped);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Intent next = shadowOf(logo).getNextStartedActivity();
        MainHomeActivity main = (MainHomeActivity) start(next.getComponent().getClassName(), next);
        // The link's relative directLink is resolved against the web host and loaded in the main
        // screen's web view.
        assertEquals("https://app.pelredor.example/service/event/list.s2.asp", shadowOf(main.webView).getLastLoadedUrl());
    }

    /**
     * asSubclass throws if the named class is not an Activity; setup() runs the create, start and
     * resume steps.
     */
    private static Activity start(String className, Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(className).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The visible texts of a view tree (buttons and list rows included), in drawing order. */
    private static void collect(View view, List<String> out) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text is listed by its text; a TextView with empty text, like any other
        // view, falls back to its content description when it has one.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            out.add(view.getClass().getSimpleName() + ": " + view.getContentDescription());
        }
        // Children are visited in index order, which is also the order they are drawn in.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
