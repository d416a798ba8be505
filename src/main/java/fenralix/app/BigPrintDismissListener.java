/*
 * When the big-print download dialog closes after a completed download, opens the design-selection
 * screen with a "Product" index taken from the owner's product code, then clears the shared photo
 * selection.
 */
package fenralix.app;

import android.content.DialogInterface;
import android.content.Intent;

import app.bigprint.BigPrintDownloadDialog;
import app.book.model.SelectedPhotos;
import fenralix.app.bigprint.BigPrintDesignSelectActivity;

public class BigPrintDismissListener implements DialogInterface.OnDismissListener {
    public final BigPrintTask owner;

    public BigPrintDismissListener(BigPrintTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (((BigPrintDownloadDialog) dialog).completed) {
            Intent designIntent = new Intent(owner.frameTasks.activity, BigPrintDesignSelectActivity.class);

            // Maps the a1, a2 and a3 codes to 0, 1 and 2; for example, big_print_a2_make sends
            // Product=1. Any other code adds no Product extra at all.
            if (owner.productCode.equals("big_print_a1_make"))
                designIntent.putExtra("Product", 0);
            else if (owner.productCode.equals("big_print_a2_make"))
                designIntent.putExtra("Product", 1);
            else if (owner.productCode.equals("big_print_a3_make"))
                designIntent.putExtra("Product", 2);

            owner.frameTasks.activity.startActivity(designIntent);
            SelectedPhotos.selected.clear();
        }
    }
}
