package fenralix.app.mivavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.book.model.CartItem2;
import app.mivavex.page.ImageItem;
import app.storage.StoragePaths;
import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.instagram.InstagramLoginActivity;
import frame.FrameFlow;
import photo.db.UploadSession;

/**
 * A person signed in to Instagram (the sign-in lists the account's posts from the stub server's
 * Graph API) picks the hard cover 8x6 Instagram book in the main menu, downloads and uses the
 * shop's theme, takes the posts of a period of March, and puts the book in the cart; with more
 * posts than the sign-in listed, scrolling to their end loads the rest. The row's 편집 reopens the
 * cover on that book (its theme, its posts), and saving it again keeps the row.
 */
@RunWith(RobolectricTestRunner.class)
public class MivaVexFlowTest {

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void postsOfMarchInTheHardCoverThemeBookEndInTheCart() throws Exception {
        MivaVexPhotoSelectActivity posts = postsOfMarch("signed-in-token", "2026-03-20");
        assertEquals(20, posts.photoList.size()); // the account's posts of March 1 to 20: all in view, none more to load
        FrameFlow.press(posts.findViewById(R.id.btnNext));

        MivaVexMakeProcessActivity make = FrameFlow.next(posts, MivaVexMakeProcessActivity.class);
        MivaVexCoverActivity cover = FrameFlow.next(make, MivaVexCoverActivity.class);
        FrameFlow.press(cover.findViewById(R.id.btnCart));
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel)); // no theme download
        Activity cartScreen = FrameFlow.next(cover, CartActivity.class);
        // the row, once the cart has loaded the shop's catalog; the price: 22 pages, 1,000 more per two more
        assertArrayEquals(new String[]{"인스타북", "8x6 하드커버 인스타북 (24P)", "21,000원"}, FrameFlow.shownRow(cartScreen));

        ArrayList<CartItem2> cart = FrameFlow.cart();
        assertEquals(1, cart.size());
        assertEquals(8, cart.get(0).type);
        UploadSession session = new UploadSession(RuntimeEnvironment.getApplication()).open();
        MivaVexModel book = cart.get(0).getMivaVex(session);
        session.close();
        assertEquals("Daily Feed", book.title); // the theme's name, by which the pages find its folder
        assertEquals(1, book.theme); // hard cover
        assertEquals(20, book.spreadCount);
        HashSet<String> photos = new HashSet<>();
        for (ImageItem item : book.pageItems) {
            if (item.exists()) photos.add(item.path);
        }
        assertEquals(20, photos.size());
        assertEquals("HS,8x6,H,24,", app.sync.UploadCodes.mivaVexCode(book));
        // as the upload makes it: cover, title, intro, ten spreads of two posts, colophon, each
        // from the downloaded theme's 8x6 page files
        Vector<?> pages = book.buildPages(cover, false, false);
        assertEquals(14, pages.size());
        for (Object page : pages) assertTrue(((BookPage) page).loaded);
        FrameFlow.press(cartScreen.findViewById(R.id.btnEditBook)); // the one row's edit reopens the book
        MivaVexCoverActivity again = FrameFlow.next(cartScreen, MivaVexCoverActivity.class);
        assertEquals("Daily Feed", ((TextView) again.findViewById(R.id.txtTitle)).getText().toString());
        FrameFlow.press(again.findViewById(R.id.btnPreview)); // its twenty posts
        MivaVexCurlActivity preview = FrameFlow.next(again, MivaVexCurlActivity.class);
        assertEquals("1 / 20", ((TextView) preview.findViewById(R.id.txtPage)).getText().toString());
        FrameFlow.press(again.findViewById(R.id.btnCart));
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm)); // 예: the theme downloads again
        FrameFlow.idle();
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnClose)); // the download done, the person closes it
        assertArrayEquals(new String[]{"인스타북", "8x6 하드커버 인스타북 (24P)", "21,000원"},
                FrameFlow.shownRow(FrameFlow.next(again, CartActivity.class)));
        assertEquals(1, FrameFlow.cart().size());
    }

    /**
     * From the main menu through the hard cover 8x6 theme (downloaded and used) and the period of
     * March 1 to end to the posts screen of the Instagram account signed in.
     */
    static MivaVexPhotoSelectActivity postsOfMarch(String account, String end) throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        StoragePaths.externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity main = FrameFlow.menu("instagram_make_hard_8x6");
        MivaVexThemeMainActivity themes = FrameFlow.next(main, MivaVexThemeMainActivity.class);
        FrameFlow.idle();
        ListView list = themes.listView;
        assertEquals(1, list.getAdapter().getCount()); // the 8x6 theme of the shop's list
        FrameFlow.press(list.getChildAt(0).findViewById(R.id.btnTheme)); // download
        FrameFlow.idle();
        assertEquals(0, themes.visibleThemes.get(0).lineCount); // installed
        FrameFlow.press(list.getChildAt(0).findViewById(R.id.btnTheme)); // use

        MivaVexOptionSelectActivity options = FrameFlow.next(themes, MivaVexOptionSelectActivity.class);
        ((EditText) options.findViewById(R.id.editStartDate)).setText("2026-03-01");
        ((EditText) options.findViewById(R.id.editEndDate)).setText(end);
        signedInToInstagram(account); // the main screen starts with empty photo sources
        FrameFlow.press(options.findViewById(R.id.btnNext));
        Intent next = shadowOf(options).getNextStartedActivity();
        assertEquals(MivaVexPhotoSelectActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MivaVexPhotoSelectActivity.class, next).setup().visible().get();
    }

    @Test
    public void moreThanTwentyThreePostsLoadTheRestOfTheAccountsWhenThePersonScrollsToTheEnd() throws Exception {
        // the account (the stub server's Instagram stand-in) has 104 posts of March; the sign-in
        // listed its newest 100
        MivaVexPhotoSelectActivity posts = postsOfMarch("many-posts-token", "2026-03-31");
        assertEquals(100, posts.photoList.size());
        GridView grid = posts.findViewById(R.id.ImageGrid);
        for (int i = 0; i < 40 && posts.photoList.size() == 100; i++) { // the finger drags the grid up to its end
            int x = grid.getWidth() / 2;
            long now = SystemClock.uptimeMillis();
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, grid.getHeight() - 10, 0));
            for (int y = grid.getHeight() - 20; y > 10; y -= 20) {
                grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, 10, 0));
            FrameFlow.idle();
        }
        assertFalse(posts.isFinishing());
        assertEquals(104, posts.photoList.size()); // all the account's posts of March
    }

    /** The person signs in to Instagram: the sign-in's page hands back the code of the account (the stub server's stand-in). */
    public static void signedInToInstagram(String account) throws Exception {
        InstagramLoginActivity login = Robolectric.buildActivity(InstagramLoginActivity.class).setup().get();
        shadowOf(login.webView).getWebViewClient().shouldOverrideUrlLoading(login.webView, InstagramLoginActivity.REDIRECT_URI + "?code=" + account + "#_");
        for (int i = 0; i < 200 && !login.isFinishing(); i++) {
            Thread.sleep(50);
            FrameFlow.idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }
}
