package fenralix.app.newphotoframe;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import app.mivavex.page.ImageItem;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import app.upload.DialogResult;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.bigprint.BigPrintEditActivity;
import photo.db.SavedProductDb;
import product.PhotoFrameProduct;

/**
 * The photo frame editor: a preview of the frame ("PhotoFrame" extra, its layout parsed by
 * PhotoFrameMakeProductActivity into frameData) with the picked photos in its frames. The cart
 * button stores the frame in the cart (type 13; the cart row of
 * PhotoFrameMakeProductActivity.sharedConfig when it came from the cart) and asks where to go next
 * (EditDismissListener: 0 cart, 1 pick the photos again, 2 close).
 */
public class PhotoFrameEditActivity extends PhotoActivity implements View.OnClickListener {

    public static final String KIND = "photoframe";

    /** Set by PhotoFrameMakeProductActivity before this screen starts. */
    public static PhotoFrameData frameData;

    /** The listener of the result dialog. */
    public static class OptionDialogHandler {
        public final PhotoFrameEditActivity activity;

        public OptionDialogHandler(PhotoFrameEditActivity activity) {
            this.activity = activity;
        }
    }

    public PhotoFrameProduct photoFrame;
    public long lastActionTime;
    public ImageView previewImage;
    /** The drawn frame, once drawn: the cart row's picture. */
    public Bitmap preview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frames_edit);
        photoFrame = (PhotoFrameProduct) getIntent().getSerializableExtra("PhotoFrame");
        previewImage = (ImageView) findViewById(R.id.imgView);
        ((TextView) findViewById(R.id.txtTitle)).setText("액자 편집");
        if (photoFrame != null && photoFrame.selectedItem != null) {
            ((TextView) findViewById(R.id.txtOption)).setText(photoFrame.selectedItem.name);
        }
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnCart).setOnClickListener(this);
        new PreviewTask().execute();
    }

    /** Draws the frame with its photos off the main thread. */
    public class PreviewTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... params) {
            if (frameData == null || photoFrame == null) return null;
            return render(frameData, photoFrame.images, 1024);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            preview = bitmap;
            if (bitmap != null) previewImage.setImageBitmap(bitmap);
        }
    }

    /**
     * The frame page drawn at most maxSide pixels on its long side: its background picture, then
     * photo i cropped to fill image frame i (centre crop); empty frames grey.
     */
    public static Bitmap render(PhotoFrameData data, ArrayList<ImageItem> photos, int maxSide) {
        float width = data.getPageWidth() > 0 ? data.getPageWidth() : 800f;
        float height = data.getPageHeight() > 0 ? data.getPageHeight() : 1000f;
        float scale = maxSide / Math.max(width, height);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        String background = data.getBackgroundFilename();
        if (background != null && new File(StoragePaths.frameXmlDir + background).isFile()) {
            Bitmap bg = BitmapFactory.decodeFile(StoragePaths.frameXmlDir + background);
            if (bg != null) {
                canvas.drawBitmap(bg, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
            }
        }
        Paint grey = new Paint();
        grey.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
        for (int i = 0; i < data.imageFrames.size(); i++) {
            PhotoFrameData.ImageFrame frame = data.imageFrames.get(i);
            RectF target = new RectF(frame.left * scale, frame.top * scale,
                    (frame.left + frame.width) * scale, (frame.top + frame.height) * scale);
            ImageItem photo = i < photos.size() ? photos.get(i) : null;
            Bitmap image = photo == null ? null : FileDownloader.decodeSampledBitmap(photo.path, maxSide, (int) photo.rotation);
            if (image == null) {
                canvas.drawRect(target, grey);
                continue;
            }
            canvas.drawBitmap(image, BigPrintEditActivity.centerCrop(image.getWidth(), image.getHeight(), target.width(), target.height()), target, null);
        }
        return bitmap;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            onBackPressed();
        } else if (id == R.id.btnCart) {
            long cartIdx = PhotoFrameMakeProductActivity.sharedConfig != null ? PhotoFrameMakeProductActivity.sharedConfig.idx : 0;
            frame.FramePreviewBase.nameUploads(photoFrame.images);
            frame.FramePreviewBase.savePicture(SavedProductDb.addToCart(this, cartIdx, 13, KIND, photoFrame, photoFrame.price), preview);
            PhotoFrameMakeProductActivity.sharedConfig = null;
            lastActionTime = System.currentTimeMillis();
            DialogResult dialog = new DialogResult(this, "장바구니에 담았습니다.");
            dialog.setOnDismissListener(new EditDismissListener(new OptionDialogHandler(this)));
            dialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 12: the photos were picked again (EditDismissListener); the frame is made anew with them.
        if (requestCode == 12 && resultCode == RESULT_OK) {
            photoFrame.images.clear();
            Intent intent = new Intent(this, PhotoFrameSelectImageActivity.class);
            intent.putExtra("PhotoFrame", photoFrame);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
