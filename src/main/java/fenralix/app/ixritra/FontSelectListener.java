package fenralix.app.ixritra;

import android.content.DialogInterface;

import upload.FontSelectDialog;

/**
 * Takes the font picked in the font dialog of the settings screen: a font still to be downloaded
 * (discount 1 update, 3 new) is fetched first; an installed one is shown at once.
 */
public class FontSelectListener implements DialogInterface.OnDismissListener {

    public final IxriTraSettingActivity activity;

    public FontSelectListener(IxriTraSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        FontSelectDialog fontDialog = (FontSelectDialog) dialog;
        if (fontDialog.selectedFont == null) return;
        if (fontDialog.selectedFont.discount != 0) {
            IxriTraSettingActivity.DownloadFontTask task = activity.new DownloadFontTask();
            task.fontItem = fontDialog.selectedFont;
            task.execute();
        } else {
            activity.selectedFont = fontDialog.selectedFont;
            activity.fontNameText.setText(activity.selectedFont.subtitle);
        }
    }
}
