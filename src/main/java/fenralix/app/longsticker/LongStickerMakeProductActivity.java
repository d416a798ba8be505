package fenralix.app.longsticker;

import android.content.Intent;

import java.io.Serializable;

import fenralix.app.R;
import fenralix.app.sticker.StickerMakeProductActivity;

import app.book.model.CartItem2;
import fenralix.app.CartActivity;
import photo.db.SavedProductDb;

/**
 * Makes a product of the "LongSticker" extra ready: the photos of "Url_List" are fetched to the paths of
 * "File_Path", then the cart (the long sticker is complete once made) opens.
 */
public class LongStickerMakeProductActivity extends StickerMakeProductActivity {

    /** The cart row being edited, set by the cart; null for a new long sticker. */
    public static CartItem2 cartItem;

    public Serializable longSticker;

    @Override
    public int layoutId() {
        return R.layout.activity_long_sticker_make_product;
    }

    @Override
    public String productExtra() {
        return "LongSticker";
    }

    @Override
    public String statusTitle() {
        return "롱스티커 만드는 중";
    }

    @Override
    public void setProduct(Serializable product) {
        longSticker = product;
    }

    /**
     * Puts the made long sticker in the cart (type 30, UploadSession.getLongSticker), its photos named
     * for the upload (FramePreviewBase.nameUploads), then opens the cart. Its id is made its row's,
     * and its first page, as the upload draws it, is its picture in the cart (FramePreviewBase.savePicture)
     * and where the order form and the upload read it (longStickerPrefixDir + id + ".png").
     */
    @Override
    public Intent editIntent() {
        if (longSticker instanceof app.config.LongStickerData) {
            frame.FramePreviewBase.nameUploads(((app.config.LongStickerData) longSticker).getPhotos());
            ((app.config.LongStickerData) longSticker).sheetCount = ((app.config.LongStickerData) longSticker).pages.size(); // the order form's "N장"
        }
        long idx = SavedProductDb.addToCart(this, cartItem == null ? 0 : cartItem.idx, 30, "longsticker", longSticker,
                app.storage.ImageUtils.getPrice(this, "price_longsticker")); // the price file's, per long sticker
        if (longSticker instanceof app.config.LongStickerData) {
            app.config.LongStickerData data = (app.config.LongStickerData) longSticker;
            data.id = (int) idx;
            SavedProductDb.addToCart(this, idx, 30, "longsticker", data);
            java.util.Vector<LongStickerPage> pages = data.getPages(this);
            android.graphics.Bitmap picture = pages.isEmpty() ? null : app.storage.ImageUtils.renderLongSticker(this, pages.get(0), 1f, true);
            if (picture != null) {
                frame.FramePreviewBase.savePicture(idx, picture);
                app.storage.FileDownloader.saveBitmap(picture, app.storage.StoragePaths.longStickerPrefixDir + idx + ".png", android.graphics.Bitmap.CompressFormat.PNG);
            }
        }
        return new Intent(this, CartActivity.class);
    }
}
