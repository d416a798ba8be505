/*
 * Reacts to a tap on a design in the magnet design list. It makes the tapped design the single
 * item of the activity's sticker, opens the update screen with that sticker, the book size and the
 * DPI, and closes the list.
 */
package fenralix.app.magnet;

import android.content.Intent;
import android.view.View;

public class DesignItemClickListener implements View.OnClickListener {
    public final MagnetDesignSelectActivity.SelectAdapter selectBinding;
    public final fenralix.app.dicabook.BookItem item;

    public DesignItemClickListener(final MagnetDesignSelectActivity.SelectAdapter _this, final fenralix.app.dicabook.BookItem item) {
        this.selectBinding = _this;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        int position = (int) view.getTag();

        selectBinding.activity.sticker.selectImageMode = 1;
        // items and itemCodes are cleared and refilled together, so each holds exactly one entry
        // and the code matches the single item.
        selectBinding.activity.sticker.items.clear();
        selectBinding.activity.sticker.items.add(this.item);
        selectBinding.activity.sticker.itemCodes.clear();
        selectBinding.activity.sticker.itemCodes.add(selectBinding.activity.sticker.items.get(0).designCode);

        Intent intent = new Intent(selectBinding.activity, MagnetDesignUpdateActivity.class);
        intent.putExtra("Sticker", selectBinding.activity.sticker);
        // The same sticker object is also stored in a static field of the next screen, besides
        // being put in the intent.
        MagnetDesignUpdateActivity.editSticker = selectBinding.activity.sticker;
        intent.putExtra("BOOKSIZE", selectBinding.activity.bookSize);
        intent.putExtra("DPI", selectBinding.activity.bookInfo.dpi);

        selectBinding.activity.startActivity(intent);
        selectBinding.activity.finish();
    }
}
