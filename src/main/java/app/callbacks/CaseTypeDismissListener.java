package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.Objects;

import app.cydavan.ui.CydaVanDownloadDialog2;
import fenralix.app.LoginActivity;
import fenralix.app.cydavan.CydaVanSelectActivity;

/**
 * Callback triggered when a {@link CydaVanDownloadDialog2} is dismissed.
 */
public final class CaseTypeDismissListener implements DialogInterface.OnDismissListener {

	public final LoginActivity.LoginHandler owner;
	public final String caseType;

	/**
	 * Called when the download dialog is dismissed.
	 *
	 * @param dialogInterface the dialog being dismissed
	 */
	@Override
	public final void onDismiss(DialogInterface dialogInterface) {
		LoginActivity.LoginHandler subject = this.owner;
		String caseType = this.caseType;

		Objects.requireNonNull(subject);

		// Nothing happens unless the dialog reports a finished download. The dialog must be a
		// CydaVanDownloadDialog2, or the cast throws.
		if (((CydaVanDownloadDialog2) dialogInterface).downloadDone) {
			Intent intent = new Intent(subject.loginActivity, CydaVanSelectActivity.class);
			// Only "case_tough_make" maps to 2. Every other value, "case_hard_make" included, maps
			// to 1. A null caseType throws here.
			if (!caseType.equals("case_hard_make") && caseType.equals("case_tough_make")) {
				intent.putExtra("caseType", 2);
			} else {
				intent.putExtra("caseType", 1);
			}

			subject.loginActivity.startActivity(intent);
			// The current activity finishes after the selection screen starts.
			subject.loginActivity.finish();
		}
	}

	public CaseTypeDismissListener(LoginActivity.LoginHandler owner, String caseType) {
		this.owner = owner;
		this.caseType = caseType;
	}

}
