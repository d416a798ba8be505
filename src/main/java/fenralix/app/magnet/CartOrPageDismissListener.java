/*
 * Handles the closing of a result dialog in the magnet editor. A confirmed dialog opens the cart
 * screen and closes the editor. An unconfirmed one scans the shared static page list, in page
 * order, for the first page whose sticker list holds a null entry, meaning an empty photo frame.
 * If such a page exists, it asks whether to jump to that page.
 */
package fenralix.app.magnet;

import android.content.DialogInterface;
import android.content.Intent;

import app.upload.ConfirmDialog3;
import app.upload.ResultDialog;

import fenralix.app.CartActivity;

public class CartOrPageDismissListener implements DialogInterface.OnDismissListener {
    public final MagnetEditActivity.CartDismissOwner owner;

    public CartOrPageDismissListener(final MagnetEditActivity.CartDismissOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        final ResultDialog resultDialog = (ResultDialog) dialog;
        // Not confirmed: pageIndex stays -1 when every frame on every page is filled, and then no
        // dialog is shown.
        if (!resultDialog.confirmed) {
            int pageIndex = -1;
            for (int ii = 0; ii < MagnetEditActivity.pages.size(); ++ii) {
                boolean hasEmptyFrame = false;
                // Only the first null on a page matters, so the inner loop breaks at once and the
                // outer loop stops at the first such page.
                for (int jj = 0; jj < MagnetEditActivity.pages.get(ii).stickers.size(); ++jj) {
                    if (MagnetEditActivity.pages.get(ii).stickers.get(jj) == null) {
                        hasEmptyFrame = true;
                        break;
                    }
                }
                if (hasEmptyFrame) {
                    pageIndex = ii;
                    break;
                }
            }
            if (pageIndex != -1) {
                final ConfirmDialog3 confirmDialog3 = new ConfirmDialog3(this.owner.activity, "\ube48\uc0ac\uc9c4\ud2c0\uc774 \uc788\uc2b5\ub2c8\ub2e4.\n\ud574\ub2f9 \ud398\uc774\uc9c0\ub85c \uc774\ub3d9\ud560\uae4c\uc694?", "\uc608", "\uc544\ub2c8\uc624");
                // Copied into a final local so the anonymous listener can capture it; e.g. if page
                // 0 is full and page 1 has a null sticker, targetPage is 1 and the pager moves to
                // the second page.
                final int targetPage = pageIndex;
                confirmDialog3.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        if (((ConfirmDialog3) dialog).confirmed) {
                            owner.activity.viewPager.setCurrentItem(targetPage);
                        }
                    }
                });
                confirmDialog3.show();
            }
        } else {
            final Intent intent = new Intent(owner.activity, CartActivity.class);
            owner.activity.startActivity(intent);
            owner.activity.finish();
            // Passing 0, 0 as the animation resources turns off the transition, so the cart
            // replaces the editor without animation.
            owner.activity.overridePendingTransition(0, 0);
        }
    }
}
