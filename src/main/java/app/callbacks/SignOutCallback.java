package app.callbacks;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.book.model.SelectedPhotos;
import fenralix.app.SNSSettingActivity;

/**
 * Handles the result of the Kakao sign-out started from {@link SNSSettingActivity}.
 */
public final class SignOutCallback implements kotlin.jvm.functions.Function1 {

	public final SNSSettingActivity.DialogDismissListener holder;

	@Override
	public final Object invoke(Object p1) {
		SNSSettingActivity activity = this.holder.activity;
		Log.d(activity.TAG, "Kakao:Sign Out Success");
		// Reset the state of the account entry at index 1
		SelectedPhotos.sources.elementAt(1).state = 0;
		SharedPreferences prefs = activity.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
		// commit() writes synchronously, so the cleared Kakao flag and account are stored before
		// refreshAccountViews runs.
		prefs.edit()
				.putBoolean("selphotofromkakao", false)
				.putString("account_kakao", "")
				.commit();
		activity.refreshAccountViews();
		return null;
	}

	public SignOutCallback(SNSSettingActivity.DialogDismissListener holder) {
		this.holder = holder;
	}
}
