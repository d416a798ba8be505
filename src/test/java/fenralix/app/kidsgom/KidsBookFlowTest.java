package fenralix.app.kidsgom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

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

import app.book.model.CartItem2;
import app.storage.StoragePaths;
import fenralix.app.CartActivity;
import fenralix.app.MainApplication;
import fenralix.app.R;
import fenralix.app.dicabook.DicaBookFlowTest;
import frame.FrameFlow;
import photo.db.UploadSession;

/**
 * A person who wrote posts for a kid in the kids app (the app shares its key and the kid's posts,
 * set here as it would) picks the soft cover kids book in the main menu, the first design, the
 * period of the posts, 22 posts for 24 pages, and puts the made book in the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class KidsBookFlowTest {

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The editor of the kids book made from the main menu of 22 of the kid's 25 posts. */
    static KidsBookEditActivity editor() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Application application = RuntimeEnvironment.getApplication();
        StoragePaths.externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        application.getSharedPreferences("fenralix_photo", 0).edit().putString("kidsgomkey", "kid-key").commit();
        ((MainApplication) application).kidsInfo = postsOfOneKid(25);

        Activity main = FrameFlow.menu("kidsbook_make_soft_8x8");
        KidsBookDesignSelectActivity designs = FrameFlow.next(main, KidsBookDesignSelectActivity.class);
        ListView list = designs.findViewById(R.id.listDesign);
        for (int i = 0; i < 200 && (KidsBookDesignSelectActivity.catalog == null || !"Our Days".equals(list.getAdapter().getItem(0))); i++) {
            Thread.sleep(50);
            FrameFlow.idle();
        }
        FrameFlow.idle();
        FrameFlow.assertOnScreen(list.getChildAt(0));
        FrameFlow.tap(list, list.getChildAt(0));
        FrameFlow.idle();

        KidsBookOptionSelectActivity options = FrameFlow.next(designs, KidsBookOptionSelectActivity.class);
        ((EditText) options.findViewById(R.id.editStartDate)).setText("2026-03-01");
        ((EditText) options.findViewById(R.id.editEndDate)).setText("2026-03-31");
        FrameFlow.press(options.findViewById(R.id.btnNext));

        KidsBookPhotoSelectActivity posts = FrameFlow.next(options, KidsBookPhotoSelectActivity.class);
        GridView grid = posts.findViewById(R.id.ImageGrid);
        assertEquals(25, grid.getAdapter().getCount());
        for (int i = 0; i < 22; i++) {
            View cell = cell(grid, i);
            FrameFlow.assertOnScreen(cell);
            FrameFlow.tap(grid, cell);
            FrameFlow.idle();
        }
        FrameFlow.press(posts.findViewById(R.id.btnNext));

        KidsBookMakeProductActivity make = FrameFlow.next(posts, KidsBookMakeProductActivity.class);
        return FrameFlow.next(make, KidsBookEditActivity.class);
    }

    /** The grid's cell of position, the grid dragged up by a finger until the cell shows whole. */
    static View cell(GridView grid, int position) {
        for (int i = 0; i < 50; i++) {
            View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
            if (position >= grid.getFirstVisiblePosition() && cell != null && cell.getBottom() <= grid.getHeight()) return cell;
            FrameFlow.drag(grid);
        }
        throw new AssertionError("no cell at " + position);
    }

    @Test
    public void theMadeBookIsInTheCartEvenWhenThePersonStaysOnTheEditor() throws Exception {
        KidsBookEditActivity edit = editor();
        FrameFlow.press(edit.findViewById(R.id.btnCart));
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel)); // "stay here"
        FrameFlow.idle();
        assertNull(org.robolectric.Shadows.shadowOf(edit).getNextStartedActivity());
        assertEquals("키즈곰곰북", FrameFlow.shownRow()[0]);
        assertEquals(1, FrameFlow.cart().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the editor's pages drawn and read back
    public void postsOfTheKidsAppPickedFromTheMenuEndInTheCartAsAKidsBook() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        KidsBookEditActivity edit = editor();
        assertEquals(25, KidsBookEditActivity.pages.size()); // cover, prolog, a body page per post, epilog
        DicaBookFlowTest.turnPage(edit, 25);
        assertFalse(edit.findViewById(R.id.btnPageManage).isShown()); // the pages follow the posts
        FrameFlow.press(edit.findViewById(R.id.btnCart));
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        Activity cartScreen = FrameFlow.next(edit, CartActivity.class);
        // the row, once the cart has loaded the shop's catalog; the price: the price file's book, 1,000 more per two pages over 22
        assertArrayEquals(new String[]{"키즈곰곰북", "8x8소프트커버 키즈곰곰북 (24P)", "18,000원"}, FrameFlow.shownRow(cartScreen));

        UploadSession session = new UploadSession(application).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        assertEquals(1, cart.size());
        assertEquals(11, cart.get(0).type);
        KidsGomItem book = session.getKidsBook(cart.get(0).productIdx);
        session.close();
        assertEquals(24, book.pageCount);
        assertEquals(23, book.photoList.size()); // the cover photo, then the 22 posts
        assertNotNull(book.photoList.get(0));
        FrameFlow.press(cartScreen.findViewById(R.id.btnEditBook)); // the one row's edit reopens the book
        KidsBookMakeProductActivity remake = FrameFlow.next(cartScreen, KidsBookMakeProductActivity.class);
        assertEquals(book.pageCount, remake.kidsBook.pageCount);
        edit = FrameFlow.next(remake, KidsBookEditActivity.class); // put in the cart again, it keeps its row
        FrameFlow.press(edit.findViewById(R.id.btnCart));
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        FrameFlow.next(edit, CartActivity.class);
        assertEquals(1, FrameFlow.cart().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures drawn and read back
    public void aCopyOfTheBookEditedAndPutInTheCartAgainShowsACoverOfItsOwn() throws Exception {
        postsOfTheKidsAppPickedFromTheMenuEndInTheCartAsAKidsBook();
        FrameFlow.shownRow();
        LinearLayout rows = FrameFlow.copy();
        assertEquals(2, rows.getChildCount());
        Activity cartScreen = (Activity) rows.getContext();
        FrameFlow.press(rows.getChildAt(0).findViewById(R.id.btnEditBook)); // the copy, the newest row
        KidsBookEditActivity edit = FrameFlow.next(FrameFlow.next(cartScreen, KidsBookMakeProductActivity.class), KidsBookEditActivity.class);
        FrameFlow.press(edit.findViewById(R.id.btnCart));
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm));
        rows = FrameFlow.next(edit, CartActivity.class).findViewById(R.id.layoutList);
        for (int i = 0; i < 200 && rows.getChildCount() < 2; i++) {
            Thread.sleep(50);
            FrameFlow.idle();
        }
        assertEquals(2, rows.getChildCount());
        assertTrue(FrameFlow.pictured(rows.getChildAt(0)));
        assertTrue(FrameFlow.pictured(rows.getChildAt(1)));
        // each book's cover is a picture of its own, which the copy's edit drew again
        UploadSession session = new UploadSession(RuntimeEnvironment.getApplication()).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        assertNotEquals(session.getKidsBook(cart.get(0).productIdx).id, session.getKidsBook(cart.get(1).productIdx).id);
        session.close();
    }

    @Test
    public void thePhotoScreenOffersOnlyTheChosenKidsPostsOfThePeriod() {
        StoragePaths.initialize(RuntimeEnvironment.getApplication());
        CartDataHolder info = postsOfOneKid(0);
        CartDataHolder.Kid other = new CartDataHolder.Kid();
        other.childId = 9;
        info.kids.add(0, other); // the chosen kid (7, "Mina") is now the second
        CartDataHolder.PageGroup group = new CartDataHolder.PageGroup();
        group.imageUrl = "https://files.example/download/kidsbook/post/g.jpg";
        String[][] pages = {{"7", "2026-03-01", "a.jpg"}, {"7", "2026-03-31", "b.jpg"}, {"7", "2026-04-01", "c.jpg"},
                {"9", "2026-03-10", "d.jpg"}, {"7", "2026-03-05", ""}, {"7", "2026-03-06", "null"}};
        for (String[] p : pages) {
            CartDataHolder.PagePhoto photo = new CartDataHolder.PagePhoto();
            photo.childId = Integer.parseInt(p[0]);
            photo.date = p[1];
            photo.imageUrl = p[2].isEmpty() || p[2].equals("null") ? p[2] : group.imageUrl.replace("g.jpg", p[2]);
            photo.comment = "said on " + p[1];
            group.photos.add(photo);
        }
        info.pageGroups.add(group);
        CartDataHolder.ExtraPhoto extra = new CartDataHolder.ExtraPhoto();
        extra.childId = 7;
        extra.date = "2026-03-15";
        extra.imageUrl = "https://files.example/download/kidsbook/post/e.jpg";
        info.extraPhotos.add(extra);
        ((MainApplication) RuntimeEnvironment.getApplication()).kidsInfo = info;

        KidsGomItem book = KidsBookOptionSelectActivity.makeBook(1, 0, 1, 0, 0, "2026-03-01", "2026-03-31");
        KidsBookPhotoSelectActivity posts = Robolectric.buildActivity(KidsBookPhotoSelectActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), KidsBookPhotoSelectActivity.class)
                        .putExtra("KidsBook", book)).setup().get();
        // a.jpg and b.jpg (both ends of the period), one entry for the two pages without a picture
        // (their comments joined), the extra photo; not c.jpg (April) nor d.jpg (the other kid)
        assertEquals(4, posts.photos.size());
        assertEquals("said on 2026-03-05\nsaid on 2026-03-06", posts.photos.get(2).comment);
        assertEquals("7e.jpg", posts.photos.get(3).fileName); // the kid's id before the file's name
    }

    /** One kid's posts of March 2026 (one photo each, 1000x1000) and a cover, on the kids app's server. */
    static CartDataHolder postsOfOneKid(int count) {
        CartDataHolder info = new CartDataHolder();
        CartDataHolder.Kid kid = new CartDataHolder.Kid();
        kid.childId = 7;
        kid.name = "Mina";
        info.kids.add(kid);
        for (int i = 1; i <= count; i++) {
            CartDataHolder.PageGroup post = new CartDataHolder.PageGroup();
            post.groupId = "g" + i;
            post.itemId = "post" + i; // the post's key
            CartDataHolder.PagePhoto photo = new CartDataHolder.PagePhoto();
            photo.childId = 7;
            photo.date = String.format("2026-03-%02d", i);
            photo.imageUrl = photo.thumbUrl = "https://files.example/download/kidsbook/post/p" + i + ".jpg";
            photo.comment = "day " + i;
            photo.width = photo.height = 1000;
            post.photos.add(photo);
            info.pageGroups.add(post);
        }
        CartDataHolder.Cover cover = new CartDataHolder.Cover();
        cover.key = "c1";
        cover.url = "https://files.example/download/kidsbook/post/cover.jpg";
        info.coverList.add(cover);
        return info;
    }
}
