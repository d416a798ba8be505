package fenralix.app.bigprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.book.model.CartItem2;
import app.book.model.SelectedPhotos;
import app.storage.StoragePaths;
import design.DesignCatalog;
import fenralix.app.R;
import fenralix.app.pelredor.PhotoPrintFlowTest;
import fenralix.app.tumbler.TumblerFlowTest;
import frame.FrameFlow;
import photo.db.UploadSession;

/**
 * A person opens the A3 big print (menu "big_print_a3_make": the shop's design list is fetched,
 * then the design screen opens with Product 2), taps the first landscape design, goes on with
 * its paper, picks two device photos for its two frames and puts the print in the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class BigPrintFlowTest {

    @Test
    public void aTwoPhotoDesignEndsInTheCartAsOneBigPrint() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FrameFlow.addPhotos(2, 1300, 1800);
        BigPrintEditActivity edit = made();
        assertEquals("A3", edit.designData.sizeCode);
        assertEquals(2, edit.page.frames.size());
        assertEquals(2, edit.designData.photos.size());
        FrameFlow.press(edit.findViewById(R.id.btnCart));

        UploadSession session = new UploadSession(edit).open();
        ArrayList<CartItem2> cart = session.loadCartItems();
        session.close();
        assertEquals(1, cart.size());
        assertEquals(23, cart.get(0).type);
        assertArrayEquals(new String[]{"Two photos", "A3", "12,000원"}, FrameFlow.shownRow()); // the design; the A3's price in the price file
    }

    /** 편집 on the print's row, then back (in the editor, or on the loading screen, whose files then arrive): the cart opens again, no editor over it, and the next print made from the menu is a row of its own. */
    @Test
    public void aBigPrintLeftUneditedKeepsItsRowFromTheNextPrint() throws Exception {
        aTwoPhotoDesignEndsInTheCartAsOneBigPrint();
        Activity make = Robolectric.buildActivity(BigPrintMakeProductActivity.class, FrameFlow.editable(BigPrintMakeProductActivity.class)).setup().get();
        Activity back = TumblerFlowTest.next(make, BigPrintEditActivity.class);
        FrameFlow.press(back.findViewById(R.id.btnBack));
        assertEquals(fenralix.app.CartActivity.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
        ArrayList<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add); // 편집 again: the print's files still loading
        Activity loading = Robolectric.buildActivity(BigPrintMakeProductActivity.class, FrameFlow.editable(BigPrintMakeProductActivity.class)).setup().get();
        FrameFlow.press(loading.findViewById(R.id.imClose)); // the person closes the loading screen
        loads.forEach(Runnable::run); // the files arrive after it was closed
        FrameFlow.idle();
        assertEquals(fenralix.app.CartActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(loading).getNextStartedActivity()); // no editor over the cart
        FrameFlow.press(made().findViewById(R.id.btnCart));
        assertEquals(2, FrameFlow.cart().size());
    }

    /** The A3 print's editor, as the menu's design, its paper and two device photos open it. */
    static BigPrintEditActivity made() throws Exception {
        BigPrintDesignSelectActivity select = open("big_print_a3_make");
        LinearLayout designs = (LinearLayout) select.findViewById(R.id.layoutList);
        assertEquals(1, designs.getChildCount());
        FrameFlow.press(designs.getChildAt(0));

        Activity option = TumblerFlowTest.next(select, BigPrintOptionActivity.class);
        FrameFlow.press(option.findViewById(R.id.btnNext));
        Intent open = null;
        for (int i = 0; i < 200 && (open = shadowOf(option).getNextStartedActivity()) == null; i++) {
            TumblerFlowTest.settle();
        }
        // visible: the gallery lists its photos once its layout has been measured
        BigPrintSelectImageActivity gallery = Robolectric.buildActivity(BigPrintSelectImageActivity.class, open).setup().visible().get();
        assertEquals(2, gallery.requiredCount);
        TumblerFlowTest.settle();
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recyclerView);
        PhotoPrintFlowTest.tapPhotos(grid);
        assertEquals(2, SelectedPhotos.selected.size());
        FrameFlow.press(gallery.findViewById(R.id.btnNext));

        Activity make = TumblerFlowTest.next(gallery, BigPrintMakeProductActivity.class);
        BigPrintEditActivity edit = (BigPrintEditActivity) TumblerFlowTest.next(make, BigPrintEditActivity.class);
        TumblerFlowTest.settle();
        return edit;
    }

    /** The design screen as the main menu's menuId opens it (the shop's design list read first). */
    static BigPrintDesignSelectActivity open(String menuId) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return FrameFlow.next(FrameFlow.menu(menuId), BigPrintDesignSelectActivity.class);
    }

    @Test
    public void theTabsListTheDesignsOfTheirOrientation() throws Exception {
        BigPrintDesignSelectActivity select = open("big_print_a1_make");
        FrameFlow.press(select.findViewById(R.id.btnCategory1));
        LinearLayout designs = (LinearLayout) select.findViewById(R.id.layoutList);
        assertEquals(1, designs.getChildCount());
        assertEquals("One photo", ((TextView) designs.getChildAt(0)).getText().toString());
        assertEquals("BP02", select.designList.get(0).designId);
    }

    @Test
    public void aDesignWhoseFilesTheShopLacksStaysOnTheOptionScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StoragePaths.initialize(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DesignCatalog.Design design = new DesignCatalog.Design();
        design.designId = "GONE";
        DesignCatalog.PageOption page = new DesignCatalog.PageOption();
        page.layoutFile = "gone_layout.xml";
        page.backgroundFile = "gone_bg.xml";
        design.pageOptions.add(page);
        Intent start = new Intent(app, BigPrintOptionActivity.class).putExtra("designInfo", design)
                .putExtra("categoryInfo", DesignCatalog.categories.get(0)).putExtra("productOption", 1);
        BigPrintOptionActivity option = Robolectric.buildActivity(BigPrintOptionActivity.class, start).setup().get();
        FrameFlow.press(option.findViewById(R.id.btnNext));
        for (int i = 0; i < 40 && ShadowToast.getLatestToast() == null; i++) {
            TumblerFlowTest.settle();
        }
        assertEquals("디자인 파일을 받지 못했습니다.\n인터넷 연결을 확인해주세요.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(option).getNextStartedActivity());
        assertFalse(option.isFinishing());
    }
}
