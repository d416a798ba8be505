/*
 * Turns a tap on a layout cell into a choice. The view's tag is the cell position and selects the
 * layout's file name. The dialog is then marked selected and dismissed.
 */
package fenralix.app.mask;

import android.view.View;

public class LayoutItemClickListener implements View.OnClickListener {
    public final LayoutPickerDialog dialog;

    public LayoutItemClickListener(final LayoutPickerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        final int tag = (int) v.getTag();
        this.dialog.selectedLayout = this.dialog.categories.get(tag).fileName;
        this.dialog.selected = true;
        this.dialog.dismiss();
    }
}
