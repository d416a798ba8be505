package fenralix.app.output;

import android.os.Bundle;

import java.util.ArrayList;

import app.book.model.CartItem2;
import fenralix.app.R;
import fenralix.app.sticker.StickerEditActivity;
import product.ActionItem;

/**
 * 출력물 편집: shows the product of the "Output" extra; the make button puts it in the cart and opens the
 * cart. cartItem is the cart row when it comes from the cart.
 */
public class OutputEditActivity extends StickerEditActivity {

    /** The cart row being edited, set by the cart; null for a new product. */
    public static CartItem2 cartItem;

    /** Holds the editor for the cart dialog's dismiss listener. */
    public class DialogHost {
        public final OutputEditActivity activity = OutputEditActivity.this;
    }

    /** A design ID's price is its size's in the ID photo lists, as the order form reads it; another output's is price_output_<size>. */
    @Override
    public int price() {
        ActionItem output = (ActionItem) product;
        if (output.productType != 22) return super.price();
        app.book.model.PriceInfo2 price = pricing.CachePathResolver.getPaperPrice(this, output.sizeCode);
        return price == null ? 0 : (int) price.getPrice();
    }

    @Override
    public String priceCode() {
        return ((ActionItem) product).sizeCode;
    }

    @Override
    public long cartIdx() {
        return cartItem == null ? 0 : cartItem.idx;
    }

    @Override
    public int cartType() {
        return 18;
    }

    @Override
    public String cartKind() {
        return "output";
    }

    @Override
    public int layoutId() {
        return R.layout.activity_output_edit;
    }

    @Override
    public String productExtra() {
        return "Output";
    }

    @Override
    public String title() {
        return "출력물 편집";
    }

    /** The output's first page as the upload previews it (ImageUtils.renderPageBitmap). */
    @Override
    public android.graphics.Bitmap picture() {
        if (!(product instanceof ActionItem)) return null;
        java.util.Vector<BookPageModel> pages = ((ActionItem) product).getPages(this, false);
        return pages.isEmpty() ? null : app.storage.ImageUtils.renderPageBitmap(this, pages.get(0), 1f);
    }

    /** An output's picture, its id made idx, where the order form reads it: outputPrefixDir + idx + ".png". */
    @Override
    public String orderPicture(long idx) {
        ((ActionItem) product).id = (int) idx;
        return app.storage.StoragePaths.outputPrefixDir + idx + ".png";
    }

    /** The output's pages and the photos placed on them. */
    @Override
    public String describe() {
        if (!(product instanceof ActionItem)) {
            return "";
        }
        ActionItem output = (ActionItem) product;
        int photos = 0;
        for (ArrayList<?> page : output.photoPages) {
            for (Object photo : page) {
                if (photo != null) photos++;
            }
        }
        return "페이지 " + output.pages.size() + "장, 사진 " + photos + "장";
    }
}
