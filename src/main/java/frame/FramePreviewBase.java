package frame;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

import app.mivavex.page.ImageItem;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.upload.ResultDialog;
import fenralix.app.CartActivity;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.bigprint.BigPrintEditActivity;
import photo.db.SavedProductDb;

/**
 * The plain make/edit screen the frame and card lines share (layout frames_edit): a preview of
 * the product (renderPicture), a line about the product and a cart
 * button that stores the product in the cart (SavedProductDb, under the cart row it came from, if
 * any) and then asks whether to open the cart (onAddedToCart).
 */
public abstract class FramePreviewBase extends PhotoActivity implements View.OnClickListener {

    public ImageView previewImage;
    /** The drawn preview, once drawn. */
    public Bitmap preview;
    public TextView optionText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frames_edit);
        readExtras();
        previewImage = (ImageView) findViewById(R.id.imgView);
        optionText = (TextView) findViewById(R.id.txtOption);
        ((TextView) findViewById(R.id.txtTitle)).setText(getTitleText());
        optionText.setText(getDescription());
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnCart).setOnClickListener(this);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                prepare();
                return renderPicture();
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                preview = bitmap;
                previewImage.setImageBitmap(bitmap);
            }
        }.execute();
    }

    /**
     * slots square cells side by side, maxSide pixels wide in all: photo i centre-cropped into
     * cell i, a grey cell where there is no photo.
     */
    public static Bitmap render(ArrayList<ImageItem> images, int slots, int maxSide) {
        int count = Math.max(1, Math.max(slots, images.size()));
        int cell = Math.max(1, maxSide / count);
        Bitmap bitmap = Bitmap.createBitmap(cell * count, cell, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        android.graphics.Paint grey = new android.graphics.Paint();
        grey.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
        for (int i = 0; i < count; i++) {
            RectF target = new RectF(i * cell + 4, 4, (i + 1) * cell - 4, cell - 4);
            ImageItem photo = i < images.size() ? images.get(i) : null;
            Bitmap image = photo == null || photo.path == null ? null : FileDownloader.decodeSampledBitmap(photo.path, cell, (int) photo.rotation);
            if (image == null) {
                canvas.drawRect(target, grey);
            } else {
                canvas.drawBitmap(image, BigPrintEditActivity.centerCrop(image.getWidth(), image.getHeight(), target.width(), target.height()), target, null);
            }
        }
        return bitmap;
    }

    /** The product's picture: by default its photos side by side (render; empty slots grey). */
    public Bitmap renderPicture() {
        return render(getImages(), getSlotCount(), 1024);
    }

    public abstract void readExtras();

    public abstract String getTitleText();

    public abstract String getDescription();

    public abstract ArrayList<ImageItem> getImages();

    public int getSlotCount() {
        return getImages().size();
    }

    /** The product stored in the cart. */
    public abstract Serializable getProduct();

    /** The cart row's product type (CART_INFO type). */
    public abstract int getCartType();

    public abstract String getKind();

    /** Fetches what the product's upload will need from the shop (before the preview is drawn, off the main thread). */
    public void prepare() {
    }

    /** The price of one copy (won) as the product's catalog gives it, kept with its cart row. */
    public abstract int getPrice();

    /** The cart row it came from, 0 for a new one. */
    public abstract long getCartIdx();

    public void addToCart() {
        nameUploads(getImages());
        long idx = SavedProductDb.addToCart(this, getCartIdx(), getCartType(), getKind(), getProduct(), getPrice());
        savePicture(idx, preview != null ? preview : renderPicture());
        onAddedToCart();
    }

    /**
     * Names each photo's upload (label: its photo id, id or else photoId as the picker set it; the name the
     * server stores it under, as the upload and its export read it).
     */
    public static void nameUploads(ArrayList<ImageItem> images) {
        for (ImageItem image : images) {
            if (image != null && (image.label == null || image.label.isEmpty())) image.label = String.valueOf(image.id != 0 ? image.id : image.photoId);
        }
    }

    /** Cart row idx's picture (its drawn preview), which the cart shows and its upload sends (ImageUtils.getCartImagePath). */
    public static void savePicture(long idx, Bitmap picture) {
        if (picture != null) FileDownloader.saveBitmap(picture, ImageUtils.getCartImagePath(idx), Bitmap.CompressFormat.JPEG);
    }

    /** Asks whether to open the cart; yes opens it and closes this screen. */
    public void onAddedToCart() {
        ResultDialog dialog = new ResultDialog(this, "장바구니에 담았습니다.\n장바구니로 이동하시겠습니까?");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (((ResultDialog) d).confirmed) {
                    startActivity(new Intent(FramePreviewBase.this, CartActivity.class));
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBack) {
            onBackPressed();
        } else if (view.getId() == R.id.btnCart) {
            addToCart();
        }
    }
}
