package fenralix.app.xbanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;

import app.book.model.CartItem2;
import app.book.model.CouponBook;
import app.mivavex.page.ImageItem;
import app.storage.ImageUtils;
import photo.db.SavedProductDb;
import fenralix.app.R;
import fenralix.app.sticker.StickerEditActivity;

/**
 * X배너 편집: shows the product of the "Xbanner" extra; the make button puts it in the cart and opens the
 * cart. cartItem is the cart row when it comes from the cart.
 */
public class XbannerEditActivity extends StickerEditActivity {

    /** The cart row being edited, set by the cart; null for a new product. */
    public static CartItem2 cartItem;

    /**
     * The banner as its upload sends it: its page drawn (picture) as its one preview page, the cart
     * row's picture and delegate (ImageUtils.getCartImagePath, getDelegatePath), its photos named for
     * the upload; then saved again, priced by its design and print mode (PathUtil.getPrice).
     */
    @Override
    public void onSaved(long idx) {
        if (!(product instanceof CouponBook)) return;
        CouponBook banner = (CouponBook) product;
        Bitmap page = picture();
        ImageItem drawn = new ImageItem();
        drawn.path = ImageUtils.getCartImagePath(idx);
        savePicture(page, drawn.path);
        savePicture(page, ImageUtils.getDelegatePath(idx));
        page.recycle();
        banner.pages.clear();
        banner.pages.add(drawn);
        frame.FramePreviewBase.nameUploads(banner.images);
        SavedProductDb.addToCart(this, idx, cartType(), cartKind(), banner,
                pathutil.PathUtil.getPrice(this, banner.config.code, banner.printMode.equals("출력만") ? 1 : 0));
    }

    /** The banner's page drawn: white, each photo over its frame, at most 1200 px a side. */
    @Override
    public Bitmap picture() {
        if (!(product instanceof CouponBook)) return null;
        CouponBook banner = (CouponBook) product;
        float scale = Math.min(1f, 1200f / Math.max(1f, Math.max(banner.width, banner.height)));
        Bitmap page = Bitmap.createBitmap(Math.max(1, Math.round(banner.width * scale)),
                Math.max(1, Math.round(banner.height * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < banner.frames.size() && i < banner.images.size(); i++) {
            Bitmap photo = banner.images.get(i) == null ? null : banner.images.get(i).loadBitmap();
            if (photo == null) continue;
            CouponBook.Frame f = banner.frames.get(i);
            canvas.drawBitmap(photo, null, new RectF(f.left * scale, f.top * scale, (f.left + f.width) * scale, (f.top + f.height) * scale), null);
            photo.recycle();
        }
        return page;
    }

    @Override
    public long cartIdx() {
        return cartItem == null ? 0 : cartItem.idx;
    }

    @Override
    public int cartType() {
        return 14;
    }

    @Override
    public String cartKind() {
        return "xbanner";
    }

    @Override
    public int layoutId() {
        return R.layout.activity_xbanner_edit;
    }

    @Override
    public String productExtra() {
        return "Xbanner";
    }

    @Override
    public String title() {
        return "X배너 편집";
    }
}
