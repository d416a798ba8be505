package fenralix.app.ixritra;

import android.content.DialogInterface;

import ixritra.ui.FontDownloadConfirmDialog;
import ixritra.ui.ThemeDownloadDialog;

/**
 * Closes the "update the design?" question of the cover screen. On yes the newer theme is
 * downloaded first; either way the cover is then drawn.
 */
public class DismissListener implements DialogInterface.OnDismissListener {

    public final IxriTraCoverActivity.ThemeCheckTask task;

    public DismissListener(IxriTraCoverActivity.ThemeCheckTask task) {
        this.task = task;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        final IxriTraCoverActivity activity = task.activity();
        if (((FontDownloadConfirmDialog) dialog).confirmed) {
            ThemeDownloadDialog download = new ThemeDownloadDialog(activity, activity.upgradeTheme, activity.upgradeTheme.text);
            download.setOnDismissListener(d -> {
                activity.needsRebuild = true;
                activity.resizeHandler.sendEmptyMessageDelayed(0, 100);
            });
            download.show();
        } else {
            activity.resizeHandler.sendEmptyMessageDelayed(0, 100);
        }
    }
}
