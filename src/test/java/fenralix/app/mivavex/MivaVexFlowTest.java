package fenralix.app.mivavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.book.model.CartItem2;
import app.book.model.ImageSources.Photo;
import app.book.model.SelectedPhotos;
import app.mivavex.page.ImageItem;
import app.storage.StoragePaths;
import fenralix.app.CartActivity;
import fenralix.app.R;
import frame.FrameFlow;
import photo.db.UploadSession;

/**
 * A person signed in to Instagram (the sign-in leaves the account's posts in the Instagram
 * source; set here as it would) picks the hard cover 8x6 Instagram book in the main menu,
 * downloads and uses the shop's theme, takes the posts of March, and puts the book in the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class MivaVexFlowTest {

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void postsOfMarchInTheHardCoverThemeBookEndInTheCart() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        StoragePaths.externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity main = FrameFlow.menu("instagram_make_hard_8x6");
        MivaVexThemeMainActivity themes = FrameFlow.next(main, MivaVexThemeMainActivity.class);
        FrameFlow.idle();
        ListView list = themes.listView;
        assertEquals(1, list.getAdapter().getCount()); // the 8x6 theme of the shop's list
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnTheme).performClick(); // download
        FrameFlow.idle();
        assertEquals(0, themes.visibleThemes.get(0).lineCount); // installed
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnTheme).performClick(); // use

        MivaVexOptionSelectActivity options = FrameFlow.next(themes, MivaVexOptionSelectActivity.class);
        ((EditText) options.findViewById(R.id.editStartDate)).setText("2026-03-01");
        ((EditText) options.findViewById(R.id.editEndDate)).setText("2026-03-31");
        signedInToInstagram(); // the main screen starts with empty photo sources
        options.findViewById(R.id.btnNext).performClick();
        MivaVexPhotoSelectActivity posts = FrameFlow.next(options, MivaVexPhotoSelectActivity.class);
        assertEquals(20, posts.photoList.size());
        posts.findViewById(R.id.btnNext).performClick();

        MivaVexMakeProcessActivity make = FrameFlow.next(posts, MivaVexMakeProcessActivity.class);
        MivaVexCoverActivity cover = FrameFlow.next(make, MivaVexCoverActivity.class);
        cover.findViewById(R.id.btnCart).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick(); // no theme download
        FrameFlow.next(cover, CartActivity.class);

        ArrayList<CartItem2> cart = FrameFlow.cart();
        assertEquals(1, cart.size());
        assertEquals(8, cart.get(0).type);
        UploadSession session = new UploadSession(RuntimeEnvironment.getApplication()).open();
        MivaVexModel book = cart.get(0).getMivaVex(session);
        session.close();
        assertEquals("daily", book.title);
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
    }

    /** The Instagram sign-in's result: the account's 22 posts, 20 of March and 2 of April, on the Instagram source. */
    static void signedInToInstagram() {
        SelectedPhotos.sources.elementAt(4).photos.clear();
        for (int i = 1; i <= 22; i++) {
            Photo post = new Photo();
            post.id = i - 1;
            post.mediaId = "1790" + i;
            post.url = post.thumbnailUrl = "https://files.example/download/instagram/media/p" + i + ".png";
            post.extension = "png";
            post.width = post.height = 64;
            post.date = i <= 20 ? String.format("2026.03.%02d", i) : "2026.04.0" + (i - 20); // two of April
            SelectedPhotos.sources.elementAt(4).photos.add(post);
        }
    }
}
