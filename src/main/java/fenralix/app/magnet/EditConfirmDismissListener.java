/*
 * Runs after the user confirms a design change in the magnet editor. It checks whether each photo
 * already placed on the current page is large enough for the matching frame of the new design.
 * Photos below the required pixel size are collected into an overlap dialog. If any exist, the
 * change waits for that dialog's confirmation; otherwise it is applied at once. Applying stores
 * the design in the shared static field, re-selects the category whose code equals the design's
 * first item code, and asks the activity to redraw.
 */
package fenralix.app.magnet;

import android.content.DialogInterface;

import designdialog.ConfirmDialog;

import app.upload.PageOverlapDialog;

import app.aluminum.util.Category;

import photoedit.PhotoItem;

import fenralix.app.sticker.StickerItem;

import app.storage.ImageUtils;

public class EditConfirmDismissListener implements DialogInterface.OnDismissListener {
    public final MagnetEditActivity.ConfirmDismissOwner owner;

    public EditConfirmDismissListener(final MagnetEditActivity.ConfirmDismissOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        final ConfirmDialog d = (ConfirmDialog) dialog;
        if (d.confirmed) {
            // 디자인 변경이 가능한지 검사한다.
            PageOverlapDialog overlapDialog = new PageOverlapDialog(this.owner.activity);
            overlapDialog.checked = true;
            PhotoItem pi = MagnetEditActivity.pages.get(this.owner.activity.currentPage);
            // Only the first item's category code is used, and it is passed in both category
            // positions of the size helpers.
            String magnetCode = d.design.items.get(0).categoryCode;

            // Only the first gallery page of the new design is checked; its frames are paired with
            // the current page's stickers by index.
            StickerItem si = d.design.loadGalleryPages(this.owner.activity).get(0);
            // The loop stops at the shorter list, so extra stickers or extra frames are not
            // compared; empty frames (null stickers) are skipped.
            for (int ii = 0; ii < pi.stickers.size() && ii < si.frames.size(); ++ii) {
                if (pi.stickers.get(ii) == null) continue;

                // The helper derives the required pixel width from the constant 150, the new
                // page's size and this frame's width; the height below is derived the same way.
                int needWidth = ImageUtils.minPixelWidth(
                        150,
                        si.getWidth(),
                        si.getHeight(),
                        magnetCode,
                        si.frames.get(ii).width,
                        magnetCode
                );

                int needHeight = ImageUtils.minPixelHeight(
                        150,
                        si.getWidth(),
                        si.getHeight(),
                        magnetCode,
                        si.frames.get(ii).height,
                        magnetCode
                );

                // The cast drops any fraction of the photo's stored size before the comparison.
                int oldWidth = (int) pi.stickers.get(ii).width;
                int oldHeight = (int) pi.stickers.get(ii).height;

                // A photo is flagged when either side is too small; e.g. 1200x800 against a need
                // of 1000x900 is flagged for its height. Each flagged photo adds one entry to all
                // five lists, so the same index describes the same photo in every list.
                if (oldWidth < needWidth || oldHeight < needHeight) {
                    overlapDialog.photoNames.add(pi.stickers.get(ii).path);
                    overlapDialog.photoWidths.add(oldWidth);
                    overlapDialog.photoHeights.add(oldHeight);
                    overlapDialog.requiredWidths.add(needWidth);
                    overlapDialog.requiredHeights.add(needHeight);
                }
            }

            if (overlapDialog.photoNames.size() > 0) {
                // The listener is attached after show() but still runs when the dialog later
                // closes.
                overlapDialog.show();
                overlapDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        final PageOverlapDialog dismissed = (PageOverlapDialog) dialog;
                        dismissed.checked = true;

                        // Declining the overlap dialog leaves the current design and category
                        // unchanged.
                        if (dismissed.confirmed) {
                            MagnetEditActivity.currentDesign = d.design;
                            // Reset first so selectedCategory stays null when no category code
                            // matches the design.
                            owner.activity.selectedCategory = null;
                            for (final Category category : owner.activity.categories) {
                                if (MagnetEditActivity.currentDesign.items.get(0).categoryCode.equals(category.code)) {
                                    owner.activity.selectedCategory = category;
                                    break;
                                }
                            }
                            owner.activity.refreshDesign();
                        }
                    }
                });
            } else {
                MagnetEditActivity.currentDesign = d.design;
                this.owner.activity.selectedCategory = null;
                for (final Category category : this.owner.activity.categories) {
                    if (MagnetEditActivity.currentDesign.items.get(0).categoryCode.equals(category.code)) {
                        this.owner.activity.selectedCategory = category;
                        break;
                    }
                }
                this.owner.activity.refreshDesign();
            }
        }
    }
}
