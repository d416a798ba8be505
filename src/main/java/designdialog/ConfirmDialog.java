package designdialog;

import android.content.Context;

import fenralix.app.sticker.StickerItem2;

/** Asks whether to change to design; confirmed is true only after yes. */
public class ConfirmDialog extends app.upload.ConfirmDialog {

    /** The design the question is about. */
    public StickerItem2 design;

    public ConfirmDialog(Context context, StickerItem2 design) {
        super(context, "디자인을 변경하시겠습니까?", "예", "아니오");
        this.design = design;
    }
}
