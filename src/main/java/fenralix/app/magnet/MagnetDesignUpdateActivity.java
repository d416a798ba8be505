package fenralix.app.magnet;

import android.content.Intent;
import android.os.Bundle;

import fenralix.app.dicabook.BookItem;
import fenralix.app.sticker.StickerDesignUpdateActivity;
import fenralix.app.sticker.StickerItem2;

/**
 * Design update of a magnet: hands the magnet ("Sticker", or editSticker) to the sticker design
 * update, which fetches the design files and opens photo selection; the magnet's base and overlay
 * pictures are those of its design.
 */
public class MagnetDesignUpdateActivity extends StickerDesignUpdateActivity {

    /** The magnet, set by the design list. */
    public static StickerItem2 editSticker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        StickerItem2 sticker = (StickerItem2) intent.getSerializableExtra("Sticker");
        StickerDesignUpdateActivity.currentSticker = sticker != null ? sticker : editSticker;
        fillLayers(StickerDesignUpdateActivity.currentSticker);
        super.onCreate(savedInstanceState);
    }

    /**
     * The magnet's base picture (basePath, the background its order file names) and its layer's
     * overlay: the pictures its design's sheet names, files of the design package that the
     * update fetches.
     */
    static void fillLayers(StickerItem2 magnet) {
        if (magnet.items.isEmpty() || magnet.items.get(0).pictures.isEmpty()) {
            return;
        }
        BookItem.Picture sheet = magnet.items.get(0).pictures.get(0);
        magnet.basePath = sheet.baseFile;
        StickerItem2.Layer layer = new StickerItem2.Layer();
        layer.overlayPath = sheet.overlayFile;
        magnet.layers.clear();
        magnet.layers.add(layer);
    }
}
