/*
 * On confirmed dismissal, deletes the fragment's currently selected sticker and clears the
 * selection.
 */
package photoedit;

import android.content.DialogInterface;

import app.upload.ConfirmDialog3;

import fenralix.app.sticker.StickerSliderFragment;

public class StickerDismissListener implements DialogInterface.OnDismissListener
{
	public final StickerSliderFragment editor;
	public StickerDismissListener(StickerSliderFragment fragment)
	{
		this.editor = fragment;	
	}
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		ConfirmDialog3 dialog3 = (ConfirmDialog3) dialog;
		if (dialog3.confirmed)
			if (editor.editItem.stickers.size() > editor.selectedIndex && editor.selectedIndex >= 0)
			{
				editor.editItem.stickers.remove(editor.selectedIndex);
				// The index is reset to -1 and the selection target cleared, so neither one still
				// points at the removed sticker.
				editor.selectedIndex = -1;
				
				editor.selection.target = null;
				editor.refresh();
			}
	}
}
