/*
 * Applies a confirmed design option dialog to the editing activity and then refreshes its preview.
 * The host's target picks what changes: a whole design, only the background file, or only the
 * layout file.
 */
package fenralix.app.bigprint;

import android.content.DialogInterface;

import app.upload.DesignOptionDialog;

import design.DesignCatalog;

public class EditOptionDismissListener implements DialogInterface.OnDismissListener {
    public final BigPrintEditActivity.EditDesignHost editHost;

    public EditOptionDismissListener(BigPrintEditActivity.EditDesignHost host) {
        this.editHost = host;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        DesignOptionDialog designOptionDialog = (DesignOptionDialog) dialog;
        if (designOptionDialog.confirmed) {
            // For "design", the first catalog entry with the chosen id supplies the layout,
            // background and overlay files of its first page option; if no entry matches, only the
            // design id changes.
            if (editHost.target.equals("design")) {
                editHost.activity.designData.designId = designOptionDialog.designId;
                for (int i = 0; i < DesignCatalog.designs.size(); i++) {
                    if (editHost.activity.designData.designId.equals(DesignCatalog.designs.get(i).designId)) {
                        editHost.activity.designData.catalogEntry = DesignCatalog.designs.get(i);
                        editHost.activity.designData.layoutFile = DesignCatalog.designs.get(i).pageOptions.get(0).layoutFile;
                        editHost.activity.designData.backgroundFile = DesignCatalog.designs.get(i).pageOptions.get(0).backgroundFile;
                        editHost.activity.designData.overlayFile = DesignCatalog.designs.get(i).pageOptions.get(0).overlayFile;
                        break;
                    }
                }
            } else if (editHost.target.equals("background")) {
                editHost.activity.designData.backgroundFile = designOptionDialog.background;
            } else if (editHost.target.equals("layout")) {
                editHost.activity.designData.layoutFile = designOptionDialog.layout;
            }
            // Runs for every confirmed dialog, including any target other than the three handled
            // above, which changes nothing before the preview.
            editHost.activity.new PreviewTask(editHost.target).execute();
        }
    }
}
