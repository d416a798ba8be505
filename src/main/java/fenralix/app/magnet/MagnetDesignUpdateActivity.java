package fenralix.app.magnet;

import android.content.Intent;
import android.os.Bundle;

import fenralix.app.sticker.StickerDesignUpdateActivity;
import fenralix.app.sticker.StickerItem2;
import fenralix.app.sticker.StickerSelectImageActivity;

/**
 * Design update of a magnet: hands the magnet ("Sticker", or editSticker) to the sticker design
 * update, which fetches the design files and opens photo selection (with the list's BOOKSIZE and
 * DPI); the magnet's base and overlay pictures are those of its design (StickerItem2.fillLayers,
 * as the sticker update fills them).
 */
public class MagnetDesignUpdateActivity extends StickerDesignUpdateActivity {

    /** The magnet, set by the design list. */
    public static StickerItem2 editSticker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        StickerItem2 sticker = (StickerItem2) intent.getSerializableExtra("Sticker");
        StickerDesignUpdateActivity.currentSticker = sticker != null ? sticker : editSticker;
        super.onCreate(savedInstanceState);
    }

    /** The photo selection gets the magnet's size and print resolution the design list handed on, for its back to reopen that list. */
    @Override
    public void startActivity(Intent intent) {
        if (intent.getComponent() != null && intent.getComponent().getClassName().equals(StickerSelectImageActivity.class.getName())) {
            intent.putExtra("BOOKSIZE", getIntent().getStringExtra("BOOKSIZE"));
            intent.putExtra("DPI", getIntent().getIntExtra("DPI", 0));
        }
        super.startActivity(intent);
    }
}
