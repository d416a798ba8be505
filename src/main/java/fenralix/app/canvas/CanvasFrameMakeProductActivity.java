/*
 * Supplies a canvas frame's data to the shared preview-and-cart screen of its base class.
 * readExtras takes the frame from the "CanvasFrame" extra, and the getters report its title,
 * photos, price, cart type 20 and kind "canvas". prepare downloads the design's template into the
 * canvas template folder when it is not there yet. The static cartItem carries the cart row being
 * edited, and addToCart clears it after saving so the next product is added as a new row.
 */
package fenralix.app.canvas;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import app.book.model.CartItem2;
import app.mivavex.page.ImageItem;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import canvas.AnimalBookInfo;
import frame.FramePreviewBase;

/**
 * Makes a canvas frame ("CanvasFrame") with its photos and puts it in the cart (cart type 20; the
 * row of cartItem when it came from the cart).
 */
public class CanvasFrameMakeProductActivity extends FramePreviewBase {

    public static final String KIND = "canvas";

    /**
     * Set from outside before this screen opens; when not null, getCartIdx reports its idx.
     */
    public static CartItem2 cartItem;

    public Serializable canvasFrame;
    public AnimalBookInfo frame;

    @Override
    public void readExtras() {
        canvasFrame = getIntent().getSerializableExtra("CanvasFrame");
        // A missing extra, or one of another type, falls back to an empty frame so the getters
        // always have an object to read.
        frame = canvasFrame instanceof AnimalBookInfo ? (AnimalBookInfo) canvasFrame : new AnimalBookInfo();
        // When no extra came, the empty frame is also what getProduct hands out.
        if (canvasFrame == null) canvasFrame = frame;
    }

    @Override
    public String getTitleText() {
        return "캔버스 액자 만들기";
    }

    @Override
    public String getDescription() {
        return frame.title != null ? frame.title : "";
    }

    @Override
    public ArrayList<ImageItem> getImages() {
        return frame.photos;
    }

    @Override
    public int getSlotCount() {
        // At least one slot, even with no photos.
        return Math.max(1, frame.photos.size());
    }

    @Override
    public Serializable getProduct() {
        return canvasFrame;
    }

    @Override
    public int getCartType() {
        return 20;
    }

    @Override
    public String getKind() {
        return KIND;
    }

    /** The design's template, which the upload's export reads (StoragePaths.canvasXmlDir), fetched when it is not there. */
    @Override
    public void prepare() {
        // Nothing is fetched without a template name, or when the file already exists.
        if (frame.xmlName == null || frame.xmlName.isEmpty() || new File(StoragePaths.canvasXmlDir + frame.xmlName).isFile()) return;
        FileDownloader.setContext(this);
        FileDownloader.download("https://app100.service.example//download/canvas/xml/" + frame.xmlName, StoragePaths.canvasXmlDir + frame.xmlName);
    }

    @Override
    public int getPrice() {
        return frame.price;
    }

    @Override
    public long getCartIdx() {
        // 0 when no cart row is being edited.
        return cartItem != null ? cartItem.idx : 0;
    }

    @Override
    public void addToCart() {
        super.addToCart();
        // Cleared after saving so a later frame is not saved over the same cart row.
        cartItem = null;
    }
}
