package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.upload.MenuPopupDialog;

import app.storage.FileDownloader;
import app.storage.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class MainHomeMenuTest {

    /** Each test is a new start of the app: the main screen sets up storage and its tables itself. */
    @Before
    public void newProcess() {
        StoragePaths.externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** A signed-in person opens the menu popup, taps each row and gets that row's screen, laid out. */
    @Test
    public void eachMenuRowOpensItsScreenWithItsLayout() throws Exception {
        MainHomeActivity main = LoginActivityTest.signedIn("tester");
        int[] rows = {R.id.p1_Notice, R.id.p2_Delivery, R.id.p3_Invite, R.id.p4_Question, R.id.p5_SNS,
                R.id.p8_Event, R.id.p10_Cart, R.id.p13_Coupon};
        Class<?>[] screens = {NoticeActivity.class, OrderListActivity.class, WebViewActivity.class,
                QuestionListActivity.class, SNSSettingActivity.class, WebViewActivity.class,
                CartActivity.class, LoginActivity.class};
        for (int i = 0; i < rows.length; i++) {
            frame.FrameFlow.press(main.findViewById(R.id.iv_menu));
            Dialog popup = ShadowDialog.getLatestDialog();
            assertTrue(popup instanceof MenuPopupDialog);
            frame.FrameFlow.press(popup.findViewById(rows[i]));
            assertTrue(!popup.isShowing());
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get();
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            ViewGroup content = screen.findViewById(android.R.id.content);
            assertTrue(screens[i].getSimpleName(), content.getChildCount() > 0);
            answers(screen, content);
            if (screen instanceof CartActivity) { // the cart's help
                frame.FrameFlow.press(screen.findViewById(R.id.btnHelp));
                Activity help = Robolectric.buildActivity(LoginActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
                answers(help, help.findViewById(android.R.id.content));
            }
        }
    }

    /** The menu's 회원가입 opens the shop's sign-up page; signed in, its 회원정보 the member's account page. */
    @Test
    public void theMenuOpensTheSignUpPageThenTheMembersAccountPage() {
        MainHomeActivity main = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        assertTrue(page(main, R.id.layoutMenuSignup).contains("<h1>Join</h1>"));
        main = LoginActivityTest.signedIn("alice");
        assertTrue(page(main, R.id.layoutMenuAccountManage).contains("ID: alice</p><p>Points: 1500"));
    }

    /** The text the stand-in answers for the page the login screen opened by the menu's row loads. */
    static String page(MainHomeActivity main, int row) {
        LoginActivityTest.menuRow(main, row);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        return String.valueOf(FileDownloader.fetchString(login, shadowOf(login.webView).getLastLoadedUrl()));
    }

    /** The page of each web view the screen shows answers at the shop (its text fetched as the view loads it). */
    static void answers(Activity screen, android.view.View view) {
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            assertTrue(url, FileDownloader.fetchString(screen, url) != null);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            answers(screen, ((ViewGroup) view).getChildAt(i));
        }
    }
}
