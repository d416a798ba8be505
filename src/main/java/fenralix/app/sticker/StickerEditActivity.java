package fenralix.app.sticker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.Serializable;
import java.util.ArrayList;

import fenralix.app.CartActivity;
import fenralix.app.R;
import app.storage.StoragePaths;
import photo.db.SavedProductDb;
import photoedit.PhotoItem;

/**
 * Edits a made sticker: it shows the sticker ("Sticker" extra) and its sheets; the make button
 * puts it in the cart and opens the cart. A FragmentActivity, as the magnet's sheets are the
 * pages of a fragment pager.
 */
public class StickerEditActivity extends FragmentActivity implements View.OnClickListener {

    /** One edit page per sticker sheet, read by the sheet pager. */
    public static ArrayList<PhotoItem> editItems = new ArrayList<PhotoItem>();

    public Serializable product;
    public TextView titleText;
    public TextView infoText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId());
        product = getIntent().getSerializableExtra(productExtra());
        titleText = (TextView) findViewById(R.id.txtTitle);
        titleText.setText(title());
        infoText = (TextView) findViewById(R.id.txtInfo);
        infoText.setText(describe());
        TextView make = (TextView) findViewById(R.id.btnMake);
        make.setText(R.string.goods_add_to_cart);
        make.setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);
    }

    /** The editor set up (its product read by each kind's onCreate), it shows the product's picture. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        showPicture();
    }

    /** Shows in imgPreview, where the layout has one, the picture the cart row gets (picture), when there is one. */
    public void showPicture() {
        ImageView preview = (ImageView) findViewById(R.id.imgPreview);
        android.graphics.Bitmap picture = preview == null ? null : picture();
        if (picture != null) {
            preview.setImageBitmap(picture);
        }
    }

    public int layoutId() {
        return R.layout.activity_sticker_edit;
    }

    public String productExtra() {
        return "Sticker";
    }

    public String title() {
        return "스티커 편집";
    }

    /** A line about the product being edited. */
    public String describe() {
        if (product instanceof StickerItem2) {
            StickerItem2 sticker = (StickerItem2) product;
            return "시트 " + sticker.pages.size() + "장, 사진 " + sticker.photoCount + "장";
        }
        return "";
    }

    /** The cart row the product was opened from (0 for a new product), as the cart set it. */
    public long cartIdx() {
        return StickerMakeProductActivity.cartItem == null ? 0 : StickerMakeProductActivity.cartItem.idx;
    }

    /** The cart type of the product's row and the kind it is kept by (UploadSession.getSticker). */
    public int cartType() {
        return 21;
    }

    public String cartKind() {
        return "sticker";
    }

    /** The price (won, one copy) of the product's cart row: the price file's price_<cart kind>_<priceCode>. */
    public int price() {
        return app.storage.ImageUtils.getPrice(this, "price_" + cartKind() + "_" + priceCode());
    }

    /** The code the price file keeps the product's price under: a sticker's product type. */
    public String priceCode() {
        return product instanceof StickerItem2 ? String.valueOf(((StickerItem2) product).productType) : "";
    }

    /**
     * The product was saved as cart row idx: its picture (ImageUtils.getCartImagePath), drawn by
     * picture, is saved here, and as a PNG where the order form reads it (orderPicture; the product
     * kept again with the id that names it).
     */
    public void onSaved(long idx) {
        android.graphics.Bitmap picture = picture();
        if (picture != null) {
            savePicture(picture, app.storage.ImageUtils.getCartImagePath(idx));
        }
        String orderPicture = orderPicture(idx);
        if (picture != null && orderPicture != null) {
            SavedProductDb.addToCart(this, idx, cartType(), cartKind(), product);
            app.storage.FileDownloader.saveBitmap(picture, orderPicture, android.graphics.Bitmap.CompressFormat.PNG);
        }
    }

    /**
     * Where the order form reads the picture of the product saved as cart row idx, its id made idx: a
     * sticker's (tin case's, magnet's) under stickerPrefixDir, or newStickerPrefixDir for kinds 9 to 11
     * and 13; null for a product the order form pictures by its row.
     */
    public String orderPicture(long idx) {
        if (!(product instanceof StickerItem2)) return null;
        StickerItem2 sticker = (StickerItem2) product;
        sticker.id = (int) idx;
        int kind = sticker.productType;
        return (kind != 9 && kind != 10 && kind != 13 && kind != 11 ? StoragePaths.stickerPrefixDir : StoragePaths.newStickerPrefixDir) + idx + ".png";
    }

    /** The sticker's first sheet as the upload previews it (ImageUtils.renderSticker); null when it has none. */
    public android.graphics.Bitmap picture() {
        if (!(product instanceof StickerItem2)) return null;
        StickerItem2 sticker = (StickerItem2) product;
        java.util.Vector<StickerItem> sheets = sticker.loadGalleryPages(this);
        if (sheets.isEmpty() || !sheets.get(0).designFound) return null;
        return sticker.productType == 13
                ? app.storage.ImageUtils.renderStickerWithMask(this, sheets.get(0), 1f, sticker.basePath, sticker.layers.get(0).overlayPath)
                : app.storage.ImageUtils.renderSticker(this, sheets.get(0), 1f, sticker.productType);
    }

    /** Writes picture as a JPEG file at path (its folder made). */
    public static void savePicture(android.graphics.Bitmap picture, String path) {
        app.storage.FileDownloader.saveBitmap(picture, path, android.graphics.Bitmap.CompressFormat.JPEG);
    }

    /** Opens the cart; the screen leaves the back stack. */
    public void goToCart() {
        startActivity(new Intent(this, CartActivity.class));
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnMake) {
            if (product instanceof StickerItem2) {
                frame.FramePreviewBase.nameUploads(((StickerItem2) product).getPhotos());
            }
            onSaved(SavedProductDb.addToCart(this, cartIdx(), cartType(), cartKind(), product, price()));
            goToCart();
        } else if (view.getId() == R.id.btnBack) {
            onBackPressed();
        }
    }
}
