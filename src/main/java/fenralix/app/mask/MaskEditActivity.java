package fenralix.app.mask;

import android.os.Bundle;

import app.book.model.CartItem2;
import fenralix.app.R;
import fenralix.app.sticker.StickerEditActivity;

import android.os.AsyncTask;

/**
 * 마스크 편집: shows the product of the "maskinfo" extra; the make button puts it in the cart and opens the
 * cart. cartItem is the cart row when it comes from the cart.
 */
public class MaskEditActivity extends StickerEditActivity {

    /** The cart row being edited, set by the cart; null for a new product. */
    public static CartItem2 cartItem;

    /** The mask page built by photo selection. */
    public static MaskPage sharedMaskPage;

    public MaskInfo maskInfo;

    /** Holds the editor for the layout picker's dismiss listener. */
    public class LayoutDialogOwner {
        public final MaskEditActivity activity = MaskEditActivity.this;
        public String action;
    }

    /** Holds the editor for the cart result dialog's dismiss listener. */
    public class CartDialogOwner {
        public final MaskEditActivity activity = MaskEditActivity.this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maskInfo = (MaskInfo) product;
        if (maskInfo == null) {
            maskInfo = new MaskInfo();
        }
    }

    /** Rebuilds the mask page after a change (action "layout" after a new layout). */
    public class LoadTask extends AsyncTask<Void, Void, MaskPage> {

        public LoadTask(String action) {
        }

        @Override
        protected MaskPage doInBackground(Void... params) {
            return maskInfo.buildPage(MaskEditActivity.this);
        }

        @Override
        protected void onPostExecute(MaskPage page) {
            sharedMaskPage = page;
            infoText.setText(describe());
        }
    }

    /**
     * The mask's picture (its photos in its layout's frames): the preview and delegate its upload sends
     * (ImageUtils.getMaskPath); its photos named for the upload (FramePreviewBase.nameUploads), saved again.
     */
    @Override
    public void onSaved(long idx) {
        maskInfo.shapeName = maskInfo.layoutLabel; // its shape, colour and size as the order form reads them
        maskInfo.colorName = maskInfo.styleLabel;
        maskInfo.sizeName = maskInfo.subtitle;
        maskInfo.sizeCode = maskInfo.title; // the size its upload and payment lines name: the title (KIDS, ADULT) whose name is the subtitle
        frame.FramePreviewBase.savePicture(idx, picture());
        frame.FramePreviewBase.nameUploads(maskInfo.imageItems);
        photo.db.SavedProductDb.addToCart(this, idx, cartType(), cartKind(), maskInfo);
    }

    /** The mask's photos drawn in its layout's frames (MaskRenderer). */
    @Override
    public android.graphics.Bitmap picture() {
        return MaskRenderer.render(maskInfo.buildPage(this), maskInfo.imageItems);
    }

    /** Priced at its title's price in the mask list. */
    @Override
    public int price() {
        return maskInfo.price;
    }

    @Override
    public long cartIdx() {
        return cartItem == null ? 0 : cartItem.idx;
    }

    @Override
    public int cartType() {
        return 29;
    }

    @Override
    public String cartKind() {
        return "mask";
    }

    @Override
    public int layoutId() {
        return R.layout.activity_mask_edit;
    }

    @Override
    public String productExtra() {
        return "maskinfo";
    }

    @Override
    public String title() {
        return "마스크 편집";
    }
}
