package fenralix.app.fourcut;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;

import app.book.model.CartItem2;
import app.book.model.SelectedPhotos;
import app.mivavex.page.ImageItem;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import app.upload.ProgressDialog;
import fenralix.app.CartActivity;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.id.SelectMainActivity;
import photo.db.UploadSession;

/**
 * Four-cut photo settings: the four chosen photos of a design, one per cut, which can be chosen
 * again and put in the cart (a cart row of type 19 with one photo row per cut, and a strip of the
 * four as its picture). Opened by the design list with the design as the "FourCut" extra, or from
 * the cart with key_param1 the cart row (its photos are read back) and cartItem the row.
 */
public class FourCutPhotoSettingActivity extends PhotoActivity implements View.OnClickListener {

    public static final int PRODUCT_TYPE = 19;
    public static final int CUT_COUNT = 4;
    public static final int[] CUT_VIEWS = {R.id.ivCut1, R.id.ivCut2, R.id.ivCut3, R.id.ivCut4};

    /** The cart row being edited, or null for a new four-cut photo. */
    public static CartItem2 cartItem;

    public Serializable fourCut;
    public long cartIdx;
    public ArrayList<ImageItem> photos = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fourcut_photo_setting);
        fourCut = getIntent().getSerializableExtra("FourCut");
        Object idx = getIntent().getExtras() == null ? null : getIntent().getExtras().get("key_param1");
        cartIdx = idx instanceof Number ? ((Number) idx).longValue() : 0;
        if (designOf(fourCut) != null) {
            ((TextView) findViewById(R.id.txtTitle)).setText(designOf(fourCut).name);
        }
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnChangePhoto).setOnClickListener(this);
        findViewById(R.id.btnSave).setOnClickListener(this);
        if (cartIdx > 0) {
            UploadSession session = new UploadSession(this);
            session.open();
            photos = session.loadImageItems(cartIdx);
            session.database.close();
        } else {
            photos = photosOfSelection();
        }
        showPhotos();
    }

    /** The shared selection as photo slots, in selection order (gallery photos by their path). */
    public ArrayList<ImageItem> photosOfSelection() {
        ArrayList<ImageItem> items = new ArrayList<>();
        for (SelectedPhotos.SelectedPhoto selected : SelectedPhotos.selected) {
            ImageItem item = new ImageItem();
            if (selected.sourceType == 0) {
                PhotoStore.PhotoEntry entry = PhotoStore.getPhoto(selected.photoId);
                if (entry == null) continue;
                item.path = entry.path;
                item.id = entry.id;
            } else {
                app.book.model.ImageSources.Photo photo = SelectedPhotos.sources.elementAt(selected.sourceType)
                        .photos.elementAt(selected.photoId.intValue());
                item.path = StoragePaths.sharePlatformDirs[selected.sourceType] + photo.fileName;
                item.id = photo.id;
            }
            item.photoId = item.id;
            items.add(item);
        }
        return items;
    }

    public void showPhotos() {
        for (int i = 0; i < CUT_COUNT; i++) {
            ImageView view = (ImageView) findViewById(CUT_VIEWS[i]);
            if (i < photos.size()) {
                view.setImageBitmap(FileDownloader.decodeSampledBitmap(photos.get(i).path, 512, FileDownloader.getRotation(photos.get(i).path)));
            } else {
                view.setImageResource(R.drawable.bg_no_image);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            onBackPressed();
        } else if (id == R.id.btnChangePhoto) {
            SelectedPhotos.selected.clear();
            Intent intent = new Intent(this, SelectMainActivity.class);
            intent.putExtra("IMG_COUNT", CUT_COUNT);
            intent.putExtra("CHANGE_PHOTO", true);
            intent.putExtra("MIN_WIDTH", FourCutSelectActivity.MIN_SIZE);
            intent.putExtra("MIN_HEIGHT", FourCutSelectActivity.MIN_SIZE);
            startActivityForResult(intent, 12);
        } else if (id == R.id.btnSave) {
            if (photos.size() < CUT_COUNT) {
                Toast.makeText(this, R.string.prints_need_photos, Toast.LENGTH_SHORT).show();
                return;
            }
            new SaveTask().execute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12 && resultCode == RESULT_OK && SelectedPhotos.selected.size() >= CUT_COUNT) {
            photos = photosOfSelection();
            showPhotos();
        }
    }

    @Override
    public void onBackPressed() {
        if (cartIdx > 0) {
            startActivity(new Intent(this, CartActivity.class));
        } else {
            startActivity(new Intent(this, FourCutSelectActivity.class));
        }
        finish();
        overridePendingTransition(0, 0);
    }

    /** Saves the four-cut photo to the cart (a new row, or the edited one), then opens the cart. */
    public class SaveTask extends AsyncTask<Void, Void, Void> {
        public ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(FourCutPhotoSettingActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            UploadSession session = new UploadSession(FourCutPhotoSettingActivity.this);
            session.open();
            cartIdx = saveToCart(session, cartIdx, photos);
            session.database.close();
            saveDesign(FourCutPhotoSettingActivity.this, cartIdx, fourCut);
            Bitmap strip = renderStrip(photos, 300);
            FileDownloader.saveBitmap(strip, ImageUtils.getFourCutPath(cartIdx), Bitmap.CompressFormat.JPEG);
            strip.recycle();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            Toast.makeText(FourCutPhotoSettingActivity.this, R.string.prints_saved, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(FourCutPhotoSettingActivity.this, CartActivity.class));
            finish();
        }
    }

    /**
     * Writes the cart row (type 19 at its price, one copy when made) and one photo row per cut; cartIdx 0 adds a row,
     * another value replaces that row's photos. Returns the row's idx.
     */
    public static long saveToCart(UploadSession session, long cartIdx, ArrayList<ImageItem> photos) {
        ContentValues values = new ContentValues();
        values.put("type", PRODUCT_TYPE);
        values.put("price", ImageUtils.getPrice(session.context, "price_fourcut")); // the one four-cut product's, from the price file
        if (cartIdx > 0) {
            session.database.update("CART_INFO", values, "idx = ?", new String[]{String.valueOf(cartIdx)});
            session.database.delete("PRINTFRAME_FILE", "cartidx = ?", new String[]{String.valueOf(cartIdx)});
        } else {
            values.put("count", 1); // the row's copies, set when it is made; the cart changes them
            cartIdx = session.database.insert("CART_INFO", null, values);
        }
        for (ImageItem photo : photos) {
            ContentValues row = new ContentValues();
            row.put("cartidx", cartIdx);
            row.put("type", PRODUCT_TYPE);
            row.put("count", 1);
            row.put("filepath", photo.path);
            row.put("thumbnailId", photo.id);
            session.database.insert("PRINTFRAME_FILE", null, row);
        }
        return cartIdx;
    }

    /** The design of the catalog's BookItem (a new four-cut photo) or of the cart row's FourCutItem, or null. */
    static BookItem designOf(Serializable fourCut) {
        return fourCut instanceof FourCutItem ? ((FourCutItem) fourCut).product : fourCut instanceof BookItem ? (BookItem) fourCut : null;
    }

    /**
     * Keeps the design (the catalog's BookItem, or the edited row's FourCutItem product) with cart row
     * cartIdx (SavedProductDb kind "fourcut", as UploadSession.loadFourCut reads it) and fetches its
     * layout file, which the upload's export reads from StoragePaths.fourCutXmlDir, when it is not there.
     */
    public static void saveDesign(android.content.Context context, long cartIdx, Serializable fourCut) {
        BookItem design = designOf(fourCut);
        if (design == null) return;
        photo.db.SavedProductDb saved = new photo.db.SavedProductDb(context);
        saved.save(cartIdx, "fourcut", design);
        saved.close();
        String xml = design.backgroundItems.isEmpty() ? "" : design.backgroundItems.get(0).layoutFile;
        if (xml == null || xml.isEmpty() || new java.io.File(StoragePaths.fourCutXmlDir + xml).isFile()) return;
        FileDownloader.setContext(context);
        FileDownloader.download("https://app100.service.example//download/4cut_fancy/xml/" + xml, StoragePaths.fourCutXmlDir + xml);
    }

    /**
     * The cuts one above the other, each cutWidth wide and 3/4 as high, each photo centre-cropped
     * to its cut, on white with a margin of cutWidth / 20.
     */
    public static Bitmap renderStrip(ArrayList<ImageItem> photos, int cutWidth) {
        int margin = cutWidth / 20;
        int cutHeight = cutWidth * 3 / 4;
        Bitmap strip = Bitmap.createBitmap(cutWidth + 2 * margin, CUT_COUNT * (cutHeight + margin) + margin,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(strip);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (int i = 0; i < CUT_COUNT && i < photos.size(); i++) {
            Bitmap photo = FileDownloader.decodeSampledBitmap(photos.get(i).path, cutWidth * 2, FileDownloader.getRotation(photos.get(i).path));
            if (photo == null) continue;
            int top = margin + i * (cutHeight + margin);
            canvas.drawBitmap(photo, centreCrop(photo.getWidth(), photo.getHeight(), cutWidth, cutHeight),
                    new Rect(margin, top, margin + cutWidth, top + cutHeight), paint);
            photo.recycle();
        }
        return strip;
    }

    /** The largest centred part of a width x height picture with the proportions of the target. */
    public static Rect centreCrop(int width, int height, int targetWidth, int targetHeight) {
        if ((long) width * targetHeight > (long) height * targetWidth) {
            int cropWidth = (int) ((long) height * targetWidth / targetHeight);
            int left = (width - cropWidth) / 2;
            return new Rect(left, 0, left + cropWidth, height);
        }
        int cropHeight = (int) ((long) width * targetHeight / targetWidth);
        int top = (height - cropHeight) / 2;
        return new Rect(0, top, width, top + cropHeight);
    }
}
