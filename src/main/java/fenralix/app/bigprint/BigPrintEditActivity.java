package fenralix.app.bigprint;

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
import app.upload.DesignEditDialog;
import app.upload.DesignOptionDialog;
import app.upload.ResultDialog;
import design.DesignData;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import photo.db.SavedProductDb;

/**
 * The big print editor: a preview of the print ("BigPrint" extra) with its photos in the design's
 * frames. The buttons change the design, background or layout (DesignOptionDialog), edit the text
 * option (DesignEditDialog) and put the print in the cart (the cart row of
 * BigPrintMakeProductActivity.cartItem when it came from the cart).
 */
public class BigPrintEditActivity extends PhotoActivity implements View.OnClickListener {

    public static final String KIND = "bigprint";

    /** The listeners of the option dialogs: the screen and the part they change. */
    public static class EditDesignHost {
        public final BigPrintEditActivity activity;
        public final String target;

        public EditDesignHost(BigPrintEditActivity activity, String target) {
            this.activity = activity;
            this.target = target;
        }
    }

    /** The listener of the cart result dialog. */
    public static class EditCartHost {
        public final BigPrintEditActivity activity;

        public EditCartHost(BigPrintEditActivity activity) {
            this.activity = activity;
        }
    }

    public DesignData designData;
    public DesignPage page;
    public ImageView previewImage;
    /** The drawn page, once drawn: the cart row's picture. */
    public Bitmap preview;
    public TextView optionText;
    /** The preview tasks started and not yet finished. */
    private int previewTasksRunning;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bigprint_edit);
        designData = (DesignData) getIntent().getSerializableExtra("BigPrint");
        previewImage = (ImageView) findViewById(R.id.imgView);
        optionText = (TextView) findViewById(R.id.txtOption);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnChangeDesign).setOnClickListener(this);
        findViewById(R.id.btnChangeBackground).setOnClickListener(this);
        findViewById(R.id.btnChangeLayout).setOnClickListener(this);
        findViewById(R.id.btnChangeTitle).setOnClickListener(this);
        findViewById(R.id.btnCart).setOnClickListener(this);
        new PreviewTask("design").execute();
    }

    /** Fetches the print's files again (for the changed target), reads its page and redraws the preview. */
    public class PreviewTask extends AsyncTask<Void, Void, Bitmap> {

        public PreviewTask(String target) {
        }

        @Override
        protected void onPreExecute() {
            previewTasksRunning++;
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            previewTasksRunning--;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            FileDownloader.setContext(BigPrintEditActivity.this);
            BigPrintOptionActivity.fetchFiles(designData);
            if (designData.layoutFile.isEmpty()) {
                return null;
            }
            page = new DesignPage(BigPrintEditActivity.this, 0, designData.backgroundFile, designData.layoutFile, designData.overlayFile, true);
            return render(page, designData.photos, 1024);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            previewTasksRunning--;
            preview = bitmap;
            previewImage.setImageBitmap(bitmap);
            optionText.setText(designData.optionValue);
        }
    }

    /**
     * The page drawn at most maxSide pixels on its long side: background picture, then photo i
     * cropped to fill frame i (centre crop), empty frames grey.
     */
    public static Bitmap render(DesignPage page, ArrayList<ImageItem> photos, int maxSide) {
        float width = page.getPageWidth() > 0 ? page.getPageWidth() : 1000f;
        float height = page.getPageHeight() > 0 ? page.getPageHeight() : 700f;
        float scale = maxSide / Math.max(width, height);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        String background = page.getBackgroundFileName();
        if (background != null && new File(StoragePaths.bigPrintBackgroundDir + background).isFile()) {
            Bitmap bg = BitmapFactory.decodeFile(StoragePaths.bigPrintBackgroundDir + background);
            if (bg != null) {
                canvas.drawBitmap(bg, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
            }
        }
        Paint grey = new Paint();
        grey.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
        for (int i = 0; i < page.frames.size(); i++) {
            DesignPage.ImageFrame frame = page.frames.get(i);
            RectF target = new RectF(frame.posX * scale, frame.posY * scale,
                    (frame.posX + frame.boxWidth) * scale, (frame.posY + frame.boxHeight) * scale);
            ImageItem photo = i < photos.size() ? photos.get(i) : null;
            Bitmap image = photo == null ? null : FileDownloader.decodeSampledBitmap(photo.path, maxSide, (int) photo.rotation);
            if (image == null) {
                canvas.drawRect(target, grey);
                continue;
            }
            canvas.drawBitmap(image, centerCrop(image.getWidth(), image.getHeight(), target.width(), target.height()), target, null);
        }
        return bitmap;
    }

    /** The centre part of a w x h image that has the frame's aspect ratio. */
    public static Rect centerCrop(int w, int h, float frameWidth, float frameHeight) {
        if (frameWidth <= 0 || frameHeight <= 0) {
            return new Rect(0, 0, w, h);
        }
        float frameRatio = frameWidth / frameHeight;
        if ((float) w / h > frameRatio) {
            int cropWidth = Math.round(h * frameRatio);
            int left = (w - cropWidth) / 2;
            return new Rect(left, 0, left + cropWidth, h);
        }
        int cropHeight = Math.round(w / frameRatio);
        int top = (h - cropHeight) / 2;
        return new Rect(0, top, w, top + cropHeight);
    }

    /** Leaves the editor: a print opened from the cart keeps its row as it was (no later print is saved there) and the cart opens again. */
    @Override
    public void onBackPressed() {
        if (BigPrintMakeProductActivity.cartItem != null) {
            BigPrintMakeProductActivity.cartItem = null;
            startActivity(new android.content.Intent(this, fenralix.app.CartActivity.class));
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            onBackPressed();
        } else if (id == R.id.btnChangeDesign || id == R.id.btnChangeBackground || id == R.id.btnChangeLayout) {
            String target = id == R.id.btnChangeDesign ? "design" : id == R.id.btnChangeBackground ? "background" : "layout";
            DesignOptionDialog dialog = new DesignOptionDialog(this, target, designData);
            dialog.setOnDismissListener(new EditOptionDismissListener(new EditDesignHost(this, target)));
            dialog.show();
        } else if (id == R.id.btnChangeTitle) {
            DesignEditDialog dialog = new DesignEditDialog(this, designData);
            dialog.setOnDismissListener(new EditDesignDismissListener(new EditDesignHost(this, "option")));
            dialog.show();
        } else if (id == R.id.btnCart) {
            if (previewTasksRunning > 0) {
                return;
            }
            long cartIdx = BigPrintMakeProductActivity.cartItem != null ? BigPrintMakeProductActivity.cartItem.idx : 0;
            frame.FramePreviewBase.nameUploads(designData.photos);
            designData.price = app.storage.ImageUtils.getPrice(this, "price_bigprint_" + designData.sizeCode);
            frame.FramePreviewBase.savePicture(SavedProductDb.addToCart(this, cartIdx, 23, KIND, designData, designData.price), preview);
            BigPrintMakeProductActivity.cartItem = null;
            ResultDialog dialog = new ResultDialog(this, "장바구니에 담았습니다.\n장바구니로 이동하시겠습니까?");
            dialog.setOnDismissListener(new CartDismissListener(new EditCartHost(this)));
            dialog.show();
        }
    }
}
