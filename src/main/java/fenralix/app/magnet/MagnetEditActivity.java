package fenralix.app.magnet;

import android.os.Bundle;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import app.aluminum.util.Category;
import app.storage.StoragePaths;
import app.book.model.CartItem2;
import fenralix.app.R;
import fenralix.app.sticker.StickerEditActivity;
import fenralix.app.sticker.StickerItem2;
import photoedit.PhotoItem;
import photoedit.StickerPagerAdapter;

/**
 * Edits a made magnet ("Sticker" extra): one page per magnet sheet, with its design and category;
 * the make button puts it in the cart and opens the cart.
 */
public class MagnetEditActivity extends StickerEditActivity {

    /** The pages of the magnet, one per sheet; a null sticker is an empty frame. */
    public static ArrayList<PhotoItem> pages = new ArrayList<PhotoItem>();
    /** One edit page per sheet, read by the sheet pager. */
    public static ArrayList<PhotoItem> editItems = new ArrayList<PhotoItem>();
    /** The design the magnet is made with. */
    public static StickerItem2 currentDesign;

    public ViewPager viewPager;
    public int currentPage;
    public ArrayList<Category> categories = new ArrayList<Category>();
    public Category selectedCategory;

    /** Holds the editor for the cart result dialog's dismiss listener. */
    public class CartDismissOwner {
        public final MagnetEditActivity activity = MagnetEditActivity.this;
    }

    /** Holds the editor for the design change dialog's dismiss listener. */
    public class ConfirmDismissOwner {
        public final MagnetEditActivity activity = MagnetEditActivity.this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (product instanceof StickerItem2) {
            currentDesign = (StickerItem2) product;
            pages.clear();
            for (ArrayList<app.mivavex.page.ImageItem> sheet : currentDesign.imageItems) { // one page per sheet, its photos
                PhotoItem page = new PhotoItem();
                page.stickers = sheet;
                pages.add(page);
            }
        }
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        editItems.clear();
        for (PhotoItem page : pages) { // one a sheet, its picture the design's base, whose sides the pager fits the sheet to
            PhotoItem item = page.copy();
            item.path = StoragePaths.stickerPDownloadDir + currentDesign.basePath;
            editItems.add(item);
        }
        currentDesign.loadGalleryPages(this); // the sheets the pager draws, with their photos
        viewPager.setAdapter(new StickerPagerAdapter(getSupportFragmentManager(), editItems.size(), this, currentDesign, viewPager));
        refreshDesign();
    }

    @Override
    public long cartIdx() {
        return MagnetMakeProductActivity.cartItem == null ? 0 : MagnetMakeProductActivity.cartItem.idx;
    }

    @Override
    public int layoutId() {
        return R.layout.activity_magnet_edit;
    }

    @Override
    public String title() {
        return "자석 편집";
    }

    /** Shows the current design's sheets after a design change. */
    public void refreshDesign() {
        infoText.setText(describe());
        refreshLayerList();
    }

    /** Shows the layers (photos) of the current page after one was added or removed. */
    public void refreshLayerList() {
        int count = 0;
        if (currentPage < pages.size()) {
            for (Object sticker : pages.get(currentPage).stickers) {
                if (sticker != null) count++;
            }
        }
        ((TextView) findViewById(R.id.txtTitle)).setText(title() + " (" + (currentPage + 1) + "쪽, 사진 " + count + "장)");
    }
}
