package fenralix.app.namesticker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.book.model.CartItem2;
import app.storage.StoragePaths;
import app.stickertext.StickerText;
import fenralix.app.R;
import fenralix.app.sticker.StickerEditActivity;
import photo.db.SavedProductDb;

import java.io.Serializable;

/**
 * 네임스티커 편집: shows the product of the "namestickertemplate" extra; the person types a name and adds it
 * (one frame of the sheet each, drawn as its upload lays it out); the make button puts it in the cart and
 * opens the cart. cartItem is the cart row when it comes from the cart.
 */
public class NameStickerEditActivity extends StickerEditActivity {

    /** Pixels per point of the drawn frames and sheet. */
    static final float SCALE = 3f;

    /** The cart row being edited, set by the cart; null for a new product. */
    public static CartItem2 cartItem;

    /** The name sticker being edited; null starts a new one. */
    public static Serializable editItem;

    public EditText nameEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (product == null) {
            product = editItem;
        }
        if (product == null) {
            // A new name sticker of the size chosen on the layout screen ("size" extra), with no cart row yet.
            cartItem = null;
            NameStickerItem item = new NameStickerItem();
            item.layoutType = "39x13".equals(getIntent().getStringExtra("size")) ? 1 : 0;
            product = item;
        }
        nameEdit = (EditText) findViewById(R.id.edtName);
        findViewById(R.id.btnAddName).setOnClickListener(this);
        showSheet();
    }

    public NameStickerItem item() {
        return (NameStickerItem) product;
    }

    /** Priced by its size (price_namesticker_30x10, _39x13). */
    @Override
    public String priceCode() {
        return item().getSizeCode();
    }

    @Override
    public String describe() {
        return product instanceof NameStickerItem ? getString(R.string.upname_count, item().getStickerCount()) : "";
    }

    void showSheet() {
        infoText.setText(describe());
        ((ImageView) findViewById(R.id.imgPreview)).setImageBitmap(drawSheet(item()));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnAddName) {
            String name = nameEdit.getText().toString().trim();
            if (name.isEmpty()) {
                Toast.makeText(this, R.string.upname_type_name, Toast.LENGTH_SHORT).show();
                return;
            }
            StickerText text = new StickerText();
            text.text = name;
            text.fileName = "namesticker_" + System.currentTimeMillis() + "_" + item().stickers.size() + ".jpg";
            savePicture(drawFrame(item(), text), StoragePaths.stickerRootDir + text.fileName);
            item().stickers.add(text);
            nameEdit.setText("");
            showSheet();
        } else if (view.getId() == R.id.btnMake && item().stickers.isEmpty()) {
            Toast.makeText(this, R.string.upname_type_name, Toast.LENGTH_SHORT).show();
        } else {
            super.onClick(view);
        }
    }

    /**
     * The sheet saved as cart row idx: its id is the row's, its picture the delegate its upload sends
     * (StoragePaths.stickerPrefixDir + id + ".png") and the cart's row picture (nameStickerPrefixDir).
     */
    @Override
    public void onSaved(long idx) {
        NameStickerItem item = item();
        item.id = (int) idx;
        Bitmap sheet = drawSheet(item);
        savePng(sheet, StoragePaths.stickerPrefixDir + item.id + ".png");
        savePng(sheet, StoragePaths.nameStickerPrefixDir + item.id + ".png");
        SavedProductDb.addToCart(this, idx, cartType(), cartKind(), item);
    }

    static void savePng(Bitmap picture, String path) {
        new java.io.File(path).getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * One frame of the sheet with text's name, as its belrarel.xml lays it out: the frame, and the name
     * centred in the text frame right of the picture, at StickerText.fontSizeFor (second line for kind 1).
     */
    public static Bitmap drawFrame(NameStickerItem item, StickerText text) {
        Bitmap frame = Bitmap.createBitmap(Math.round(item.getFrameWidth() * SCALE), Math.round(item.getFrameHeight() * SCALE), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, frame.getWidth() - 1, frame.getHeight() - 1, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(text.fontName(), Typeface.NORMAL));
        float left = item.layoutType == 0 ? 31.181103f : 40.535435f;
        float width = item.layoutType == 0 ? 56.692913f : 73.70079f;
        float x = (left + width / 2) * SCALE;
        float size = StickerText.fontSizeFor(item.layoutType, text.kind, text.sizeCode, text.text.length(), false);
        paint.setTextSize(size * SCALE);
        canvas.drawText(text.text, x, (item.lineOffset(text.kind, true, text.text.length()) + size) * SCALE, paint);
        if (text.kind == 1) {
            size = StickerText.fontSizeFor(item.layoutType, text.kind, text.sizeCode, text.text.length(), true);
            paint.setTextSize(size * SCALE);
            canvas.drawText(text.secondText, x, (item.lineOffset(text.kind, false, 0) + size) * SCALE, paint);
        }
        return frame;
    }

    /** The print page with each frame (NameStickerItem.getPosition) holding the name its lineCount gives it. */
    public static Bitmap drawSheet(NameStickerItem item) {
        Bitmap sheet = Bitmap.createBitmap(Math.round(NameStickerItem.PAGE_WIDTH * SCALE), Math.round(NameStickerItem.PAGE_HEIGHT * SCALE), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sheet);
        canvas.drawColor(Color.WHITE);
        int frame = 0;
        for (StickerText text : item.stickers) {
            Bitmap picture = drawFrame(item, text);
            for (int line = 0; line < text.lineCount && frame < item.getCount(); line++, frame++) {
                NameStickerItem.StickerPosition pos = item.getPosition(frame);
                canvas.drawBitmap(picture, pos.posX * SCALE, pos.posY * SCALE, null);
            }
        }
        return sheet;
    }

    @Override
    public long cartIdx() {
        return cartItem == null ? 0 : cartItem.idx;
    }

    @Override
    public int cartType() {
        return 27;
    }

    @Override
    public String cartKind() {
        return "namesticker";
    }

    @Override
    public int layoutId() {
        return R.layout.activity_name_sticker_edit;
    }

    @Override
    public String productExtra() {
        return "namestickertemplate";
    }

    @Override
    public String title() {
        return "네임스티커 편집";
    }
}
