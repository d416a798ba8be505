package app.callbacks;

import android.util.Log;

import fenralix.app.LoginActivity;

/**
 * Logs the completion of a Kakao sign-out started from {@link LoginActivity}.
 */
public final class LoginSignOutCallback implements kotlin.jvm.functions.Function1 {

	public final LoginActivity.LoginHandler holder;

	@Override
	public final Object invoke(Object p1) {
		LoginActivity activity = this.holder.loginActivity;
		// This only logs. No account state or preferences change, and the result is always null.
		Log.d(activity.TAG, "Kakao:Sign Out Success");
		return null;
	}

	public LoginSignOutCallback(LoginActivity.LoginHandler holder) {
		this.holder = holder;
	}

}
