/*
 * On confirmation, shows a theme download dialog for the host activity's theme and download
 * target, and returns to the cart only after that dialog closes. On decline, it returns at once.
 * Both routes leave the cover activity only when its returnToCart flag is set.
 */
package fenralix.app.mivavex;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import app.upload.ConfirmDialog;

import fenralix.app.CartActivity;

import app.mivavex.page.ThemeDownloadDialog;

public class CoverDismissListener implements DialogInterface.OnDismissListener {

	public final MivaVexCoverActivity.CoverActivityListener host;

	public CoverDismissListener(MivaVexCoverActivity.CoverActivityListener cal) {
		host = cal;
	}

	@Override
	public void onDismiss(DialogInterface d) {

		// The cast means this listener may only be attached to a ConfirmDialog; any other dialog
		// throws ClassCastException.
		ConfirmDialog bounceDialog = (ConfirmDialog) d;
		boolean isConfirmed = bounceDialog.confirmed;

		if (isConfirmed) {
			String msg = host.activity.theme.name + " 테마를 다운로드 합니다.";
			Dialog dialog = new ThemeDownloadDialog(host.activity, host.activity.downloadConfig.target, host.activity.theme, msg);

			dialog.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ThemeDownloadDialog tdd = (ThemeDownloadDialog)dialog;

					if (host.activity.returnToCart) {
						Intent i = new Intent(host.activity, CartActivity.class);
						host.activity.startActivity(i);
						host.activity.finish();
						// Passing 0 for both animations makes the cart appear without a
						// transition, on both the confirm and decline routes.
						host.activity.overridePendingTransition(0, 0);
					}
				}
			});
		}
		else
		{
			if (host.activity.returnToCart) {
				Intent i = new Intent(host.activity, CartActivity.class);
				host.activity.startActivity(i);
				host.activity.finish();
				host.activity.overridePendingTransition(0, 0);
			}
		}
	}
}
