/*
 * Handles the close of a confirm dialog from the logo screen. If confirmed, opens this app's store
 * listing and finishes the activity; declining finishes the activity straight away.
 */
package fenralix.app;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import dialog.DebugLog;

public class MarketRedirectDismissListener implements DialogInterface.OnDismissListener {
    public final LogoActivity.MarketRedirectTask owner;

    public MarketRedirectDismissListener(LogoActivity.MarketRedirectTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (((DebugLog) dialog).confirmed) {
            // Tries the store app's market scheme first. If no app handles it, the
            // ActivityNotFoundException branch opens the store's web page for the same package
            // name instead.
            try {
                owner.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse
                        ("market://details?id=" + owner.activity.appPackageName)));
                owner.activity.finish();
            } catch (ActivityNotFoundException anfe) {
                owner.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse
                        ("https://play.google.com/store/apps/details?id=" +
                                owner.activity.appPackageName)));
                owner.activity.finish();
            }
        } else {
            owner.activity.finish();
        }
    }
}
