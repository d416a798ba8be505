package app.callbacks;

import android.util.Log;

/**
 * Logs the completion of a Kakao sign-out started from the logo screen.
 */
public final class LogoSignOutCallback implements kotlin.jvm.functions.Function1 {

	/**
	 * Single instance that can be called everywhere.
	 */
	public static final LogoSignOutCallback
			instance = new LogoSignOutCallback();

	@Override
	public final Object invoke(Object p1) {
		// A fixed tag is used because no activity is held. The result is always null.
		Log.d("LOGO_ACTIVITY+TAG", "Kakao:Sign Out Success");
		return null;
	}
}
