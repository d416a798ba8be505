/*
 * Deletes the sticker at the index given at construction once the confirming dialog is dismissed
 * with confirmed set, then redraws the fragment and the MagnetEditActivity layer list.
 */
package photoedit;

import android.content.DialogInterface;

import app.upload.ConfirmDialog3;

import fenralix.app.magnet.MagnetEditActivity;
import fenralix.app.sticker.StickerSliderFragment;

public class MagnetItemRemoveListener implements DialogInterface.OnDismissListener
{
	public final StickerSliderFragment editor;
	public final int index;
	public MagnetItemRemoveListener(StickerSliderFragment fragment, int index)
	{
		this.editor = fragment;
		this.index = index;
	}
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		ConfirmDialog3 dialog3 = (ConfirmDialog3) dialog;
		// The bounds test guards the removal; a negative or too-large index leaves everything
		// untouched.
		if (dialog3.confirmed)
			if (editor.editItem.stickers.size() > index && index >= 0)
			{
				editor.editItem.stickers.remove(index);
				// The fragment is redrawn before the host's layer list is refreshed.
				editor.refresh();
				((MagnetEditActivity)editor.hostActivity).refreshLayerList();
			}
	}
}
