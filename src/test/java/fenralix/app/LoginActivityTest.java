/*
 * Drives the main screen, the web login page and the Google, Naver, Kakao and Apple sign-in
 * screens under Robolectric, passing each started activity's intent and result back by hand with
 * receiveResult. Static fields on the sign-in library classes (signedInAccount, signedInToken,
 * signedInUser, apiReply) decide what those libraries return; tests set them first and the @After
 * method clears them. The screens share state through the "fenralix_photo" preferences: the sns
 * site, id and name after a sign-in, and the login status and auto-login user after the member's
 * login. A member login follows a fixed order: the menu's login row, LoginActivity built from the
 * started intent, LoginHandler.loginSuccess, its result handed back to the main screen, then a
 * pause and resume so the main screen redraws its menu.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.UserApiClient;
import com.kakao.sdk.user.model.Account;
import com.kakao.sdk.user.model.Profile;
import com.kakao.sdk.user.model.User;
import com.nhn.android.naverlogin.OAuthLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.storage.StoragePaths;
import fenralix.app.apple.AppleLoginActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** Each test is a new start of the app: the main screen sets up storage and its tables itself. */
    @Before
    public void newProcess() {
        // externalRootDir is static, so it is reset from the device's external storage for every
        // test.
        StoragePaths.externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @After
    public void signOutOfTheStandIn() {
        // These statics outlive a test, so they are cleared to keep the next test's sign-ins empty
        // unless it sets them.
        GoogleSignIn.signedInAccount = null;
        OAuthLogin.signedInToken = null;
        OAuthLogin.apiReply = null;
        UserApiClient.signedInToken = null;
        UserApiClient.signedInUser = null;
    }

    /** The person opens the main screen's menu (its popup) and presses the menu's row id. */
    static void menuRow(MainHomeActivity main, int id) {
        frame.FrameFlow.press(main.findViewById(R.id.iv_menu));
        // The menu is a popup dialog, so the row is found in the latest dialog, not in the
        // activity.
        frame.FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(id));
    }

    /** The person opens the main screen's menu: it shows the shown half of its sign-in rows, not the hidden half; closes it. */
    static void assertMenuOffers(MainHomeActivity main, int shownHalf, int hiddenHalf) {
        frame.FrameFlow.press(main.findViewById(R.id.iv_menu));
        android.app.Dialog menu = ShadowDialog.getLatestDialog();
        frame.FrameFlow.assertOnScreen(menu.findViewById(shownHalf));
        // isShown is false when the row or any of its parents is not visible.
        assertFalse(menu.findViewById(hiddenHalf).isShown());
        // Closes the menu, so the next press of iv_menu opens a new dialog that getLatestDialog
        // returns.
        frame.FrameFlow.press(menu.findViewById(R.id.btnClose));
    }

    /** The main screen once the person has signed in as userId through its menu's login page (the member's login). */
    public static MainHomeActivity signedIn(String userId) {
        ActivityController<MainHomeActivity> controller = Robolectric.buildActivity(MainHomeActivity.class).setup();
        MainHomeActivity main = controller.get();
        SharedPreferences prefs = main.getSharedPreferences("fenralix_photo", 0);
        // Both the login status and a matching auto-login user are needed to skip the login; a
        // different user goes through the menu again.
        if (prefs.getBoolean("loginstatus", false) && userId.equals(prefs.getString("autologin_userid", ""))) {
            return main; // signed in already, by an order before: the menu offers the member's rows, not login
        }
        menuRow(main, R.id.layoutMenuCommonLogin);
        ShadowActivity.IntentForResult toLogin = shadowOf(main).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
        // Calls the handler directly instead of through the page's script; the result intent it
        // sets is handed back on the next line.
        login.new LoginHandler().loginSuccess(userId, userId, userId + "@mail.example", "01012345678");
        shadowOf(main).receiveResult(toLogin.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        // Pausing and resuming makes the main screen read the new login state and redraw its menu.
        controller.pause().resume();
        return main;
    }

    /** The menu's login opens the login page; its Google button signs in; the member's login returns to the main screen signed in. */
    @Test
    public void googleSignInThenMemberLoginShowsTheSignedInMenu() {
        ActivityController<MainHomeActivity> controller = Robolectric.buildActivity(MainHomeActivity.class).setup();
        MainHomeActivity main = controller.get();
        // A fresh start shows the signed-out menu half.
        assertEquals(View.VISIBLE, main.loginBeforeLayout.getVisibility());

        menuRow(main, R.id.layoutMenuCommonLogin);
        ShadowActivity.IntentForResult toLogin = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
        assertEquals(LoginActivity.LOGIN_URL, shadowOf(login.webView).getLastLoadedUrl());
        // "javascriptAccessor" is the name the page's script calls the handler by; the sns and
        // member logins below go through this instance.
        LoginActivity.LoginHandler page = (LoginActivity.LoginHandler) shadowOf(login.webView).getJavascriptInterface("javascriptAccessor");

        // Sets the account the Google sign-in result will carry before the button is pressed.
        GoogleSignIn.signedInAccount = new GoogleSignInAccount("g-123", "hong@mail.example", "홍길동");
        page.snsLogin("google");
        ShadowActivity.IntentForResult toGoogle = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(LoginActivity.RC_GOOGLE, toGoogle.requestCode);
        // The result intent is empty; the account comes from GoogleSignIn.signedInAccount.
        shadowOf(login).receiveResult(toGoogle.intent, Activity.RESULT_OK, new Intent());
        SharedPreferences prefs = login.getSharedPreferences("fenralix_photo", 0);
        assertEquals("google", prefs.getString("user_sns_site", ""));
        // The login page is reloaded with the account's site and id, e.g.
        // sns_site=google&sns_id=g-123.
        assertTrue(shadowOf(login.webView).getLastLoadedUrl().contains("sns_site=google&sns_id=g-123"));

        // the shop's login page, given the Google account, signs it in as a member (its script's bridge call)
        String shown = app.storage.FileDownloader.fetchString(login, shadowOf(login.webView).getLastLoadedUrl());
        // String.valueOf turns a null reply into "null", so find fails with the reply as the
        // message instead of throwing.
        java.util.regex.Matcher call = java.util.regex.Pattern.compile("loginSuccess\\('([^']*)', '([^']*)', '([^']*)', '([^']*)'\\)").matcher(String.valueOf(shown));
        assertTrue(shown, call.find());
        page.loginSuccess(call.group(1), call.group(2), call.group(3), call.group(4));
        // A successful member login finishes the login page with RESULT_OK and its result intent.
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(main).receiveResult(toLogin.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        controller.pause().resume();
        assertEquals(View.VISIBLE, main.loginAfterLayout.getVisibility());
        // The greeting uses the first loginSuccess argument, here the Google account's id.
        assertEquals("g-123님 안녕하세요!", ((TextView) main.findViewById(R.id.txtLoginAlert)).getText().toString());
    }

    /** The menu's Naver login signs in through Naver at once and hands its profile to the login page. */
    @Test
    public void theNaverMenuSignsInThroughNaver() throws Exception {
        OAuthLogin.signedInToken = "naver-token";
        // The profile reply carries resultcode "00" with the id and name that the login page and
        // the preferences should receive.
        OAuthLogin.apiReply = "{\"resultcode\":\"00\",\"response\":{\"id\":\"n-7\",\"name\":\"김네이버\"}}";
        MainHomeActivity main = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        menuRow(main, R.id.layoutMenuNaverLogin);
        Intent toLogin = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        SharedPreferences prefs = login.getSharedPreferences("fenralix_photo", 0);
        // Polls up to 100 times, 20 ms apart (about 2 seconds), idling the main looper each time
        // so results posted by the profile thread are handled.
        for (int i = 0; i < 100 && !"naver".equals(prefs.getString("user_sns_site", "")); i++) {
            Thread.sleep(20); // the profile is read on a thread of its own
            ShadowLooper.idleMainLooper();
        }
        assertEquals("김네이버", prefs.getString("user_sns_name", ""));
        // The Naver token becomes sns_key alongside the profile's id.
        assertTrue(shadowOf(login.webView).getLastLoadedUrl().contains("sns_site=naver&sns_id=n-7&sns_key=naver-token"));
    }

    /** The login page's Kakao button signs in through Kakao; after the member's login the main page opens as that Kakao member. */
    @Test
    public void kakaoSignInThenMemberLoginOpensTheMainPageAsTheKakaoMember() {
        UserApiClient.signedInToken = new OAuthToken("kakao-token");
        // The Kakao user's number 4711 becomes sns_id and the profile name is kept as
        // user_sns_name.
        UserApiClient.signedInUser = new User(4711L, new Account(new Profile("김카카오")));
        ActivityController<MainHomeActivity> controller = Robolectric.buildActivity(MainHomeActivity.class).setup();
        MainHomeActivity main = controller.get();
        menuRow(main, R.id.layoutMenuCommonLogin);
        ShadowActivity.IntentForResult toLogin = shadowOf(main).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
        LoginActivity.LoginHandler page = (LoginActivity.LoginHandler) shadowOf(login.webView).getJavascriptInterface("javascriptAccessor");

        page.snsLogin("kakao");
        ShadowActivity.IntentForResult toKakao = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(LoginActivity.RC_KAKAO, toKakao.requestCode);
        KakaoLoginActivity kakao = Robolectric.buildActivity(KakaoLoginActivity.class, toKakao.intent).setup().get();
        // The Kakao screen finishes straight away with its result; it is handed back to the login
        // page by hand.
        assertTrue(kakao.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(kakao).getResultCode());
        shadowOf(login).receiveResult(toKakao.intent, Activity.RESULT_OK, shadowOf(kakao).getResultIntent());
        assertEquals("김카카오", login.getSharedPreferences("fenralix_photo", 0).getString("user_sns_name", ""));
        assertTrue(shadowOf(login.webView).getLastLoadedUrl().contains("sns_site=kakao&sns_id=4711&sns_key=kakao-token"));

        page.loginSuccess("kim", "김카카오", "kim@mail.example", "01098765432");
        shadowOf(main).receiveResult(toLogin.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        controller.pause().resume();
        // Lets the main screen load its page after the resume so its last loaded URL carries the
        // login.
        ShadowLooper.idleMainLooper();
        assertEquals("kim님 안녕하세요!", ((TextView) main.findViewById(R.id.txtLoginAlert)).getText().toString());
        String mainPage = shadowOf(main.webView).getLastLoadedUrl();
        // The main page's URL carries both the member id and the Kakao account from the earlier
        // sign-in.
        assertTrue(mainPage, mainPage.contains("login_id=kim") && mainPage.contains("&sns_site=kakao&sns_id=4711&sns_key=kakao-token"));
    }

    /** The menu's logout and the page's logout both sign the member out: the next start is signed out. */
    @Test
    public void theMenuAndThePageLogoutLeaveTheNextStartSignedOut() {
        // Runs the same sign-in, then a logout through the menu on the first pass and through the
        // page on the second.
        for (String logout : new String[] {"menu", "page"}) {
            ActivityController<MainHomeActivity> controller = Robolectric.buildActivity(MainHomeActivity.class).setup();
            MainHomeActivity main = controller.get();
            // Before the login the menu must offer the signed-out half and hide the member's half.
            assertMenuOffers(main, R.id.layoutMenuLoginBefore, R.id.layoutMenuLoginAfter);
            menuRow(main, R.id.layoutMenuCommonLogin);
            ShadowActivity.IntentForResult toLogin = shadowOf(main).getNextStartedActivityForResult();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
            login.new LoginHandler().loginSuccess("hong", "홍길동", "hong@mail.example", "01012345678");
            shadowOf(main).receiveResult(toLogin.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
            controller.pause().resume();
            assertEquals("hong님 안녕하세요!", ((TextView) main.findViewById(R.id.txtLoginAlert)).getText().toString());
            assertMenuOffers(main, R.id.layoutMenuLoginAfter, R.id.layoutMenuLoginBefore);

            if (logout.equals("menu")) {
                menuRow(main, R.id.layoutMenuLogout);
            } else {
                // The page's logout arrives as this bridge click key.
                main.jsBridge.getClickData("fenralix_app_logout");
            }
            ShadowLooper.idleMainLooper();
            assertEquals("로그아웃 되었습니다.", ShadowToast.getTextOfLatestToast());
            assertMenuOffers(main, R.id.layoutMenuLoginBefore, R.id.layoutMenuLoginAfter);
            // Destroys this screen so the next start builds a new activity that reads only the
            // saved preferences.
            controller.pause().stop().destroy();

            MainHomeActivity next = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
            assertEquals(logout, "로그인하고 다양한 서비스를 이용해보세요.", ((TextView) next.findViewById(R.id.txtLoginAlert)).getText().toString());
            SharedPreferences prefs = next.getSharedPreferences("fenralix_photo", 0);
            // Joining the two values checks that both the auto-login user and the user name are
            // empty with one assertion.
            assertEquals(logout, "", prefs.getString("autologin_userid", "") + prefs.getString("username", ""));
            assertFalse(logout, prefs.getBoolean("autologin", false));
        }
    }

    /** The review list's Kakao and Apple sign-ins hand the account to the login page; after the member's login the main screen is signed in. */
    @Test
    public void theReviewListsKakaoAndAppleSignInsSignTheMemberIn() {
        UserApiClient.signedInToken = new OAuthToken("kakao-token");
        UserApiClient.signedInUser = new User(4711L, new Account(new Profile("김카카오")));
        // A three-part token whose middle part is the URL-safe, unpadded Base64 of {"sub":"a-42"};
        // the expected account uses a-42 as sns_id and the whole token as sns_key.
        String appleToken = "h." + Base64.encodeToString("{\"sub\":\"a-42\"}".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".s";
        String[] users = {"kim", "lee"}, accounts = {"sns_site=kakao&sns_id=4711&sns_key=kakao-token", "sns_site=apple&sns_id=a-42&sns_key=" + appleToken};
        // way is both the row of listSign that is tapped and, less one, the index into users and
        // accounts.
        for (int way = 1; way <= 2; way++) { // the list's Kakao, then Apple
            ActivityController<MainHomeActivity> controller = Robolectric.buildActivity(MainHomeActivity.class).setup();
            MainHomeActivity main = controller.get();
            menuRow(main, R.id.p12_ReviewWrite);
            ListView ways = ShadowDialog.getLatestDialog().findViewById(R.id.listSign);
            frame.FrameFlow.assertOnScreen(ways.getChildAt(way));
            frame.FrameFlow.tap(ways, ways.getChildAt(way));
            frame.FrameFlow.idle();

            ShadowActivity.IntentForResult toLogin = shadowOf(main).getNextStartedActivityForResult();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
            ShadowActivity.IntentForResult toSite = shadowOf(login).getNextStartedActivityForResult();
            Activity site;
            if (way == 1) {
                assertEquals(KakaoLoginActivity.class.getName(), toSite.intent.getComponent().getClassName());
                site = Robolectric.buildActivity(KakaoLoginActivity.class, toSite.intent).setup().get();
            } else {
                AppleLoginActivity apple = Robolectric.buildActivity(AppleLoginActivity.class, toSite.intent).setup().get();
                // The Apple screen's result comes from its web view being sent to REDIRECT_URI
                // with the token in an id_token fragment.
                shadowOf(apple.webView).getWebViewClient().shouldOverrideUrlLoading(apple.webView, AppleLoginActivity.REDIRECT_URI + "#id_token=" + appleToken);
                site = apple;
            }
            // Each site's own result code and intent are handed back, so a site that did not
            // finish with a result fails the URL check.
            shadowOf(login).receiveResult(toSite.intent, shadowOf(site).getResultCode(), shadowOf(site).getResultIntent());
            assertTrue(shadowOf(login.webView).getLastLoadedUrl().contains(accounts[way - 1]));

            login.new LoginHandler().loginSuccess(users[way - 1], users[way - 1], users[way - 1] + "@mail.example", "01098765432");
            shadowOf(main).receiveResult(toLogin.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
            controller.pause().resume();
            ShadowLooper.idleMainLooper();
            assertEquals(users[way - 1] + "님 안녕하세요!", ((TextView) main.findViewById(R.id.txtLoginAlert)).getText().toString());
            String mainPage = shadowOf(main.webView).getLastLoadedUrl();
            // The leading "&" checks that the account follows another parameter in the main page's
            // URL.
            assertTrue(mainPage, mainPage.contains("&" + accounts[way - 1]));
        }
    }

    /** Orders need a member: a signed-out person is sent to the login page, and the order list opens after the login. */
    @Test
    public void theOrderListOpensOnlyAfterTheLogin() {
        MainHomeActivity main = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        menuRow(main, R.id.p2_Delivery);
        // Delivery uses a plain start, not one for a result, so the login page itself opens the
        // order list afterwards.
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        LoginActivity.LoginHandler page = (LoginActivity.LoginHandler) shadowOf(login.webView).getJavascriptInterface("javascriptAccessor");
        page.loginSuccess("hong", "홍길동", "hong@mail.example", "01012345678");
        assertEquals(OrderListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The member login also records the login status in the shared preferences.
        assertTrue(login.getSharedPreferences("fenralix_photo", 0).getBoolean("loginstatus", false));
    }

    /** A Google sign-in the person cancels keeps no account and leaves the login page as it was. */
    @Test
    public void aCancelledGoogleSignInKeepsNoAccount() {
        // Built without an intent, as no main screen started it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.snsLogin("google");
        ShadowActivity.IntentForResult toGoogle = shadowOf(login).getNextStartedActivityForResult();
        // RESULT_CANCELED with an empty intent is the cancelled Google sign-in.
        shadowOf(login).receiveResult(toGoogle.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("", login.getSharedPreferences("fenralix_photo", 0).getString("user_sns_site", ""));
        assertEquals(LoginActivity.LOGIN_URL, shadowOf(login.webView).getLastLoadedUrl());
        // A cancelled sign-in leaves the login page open for another try.
        assertTrue(!login.isFinishing());
    }
}
