package app.callbacks;

import android.util.Log;

import fenralix.app.WebViewActivity;

/**
 * Listener for ads SDK initialization completion.
 */
public final class AdsInitListener implements com.google.android.gms.ads.initialization.OnInitializationCompleteListener {

	public final WebViewActivity activity;

	/**
	 * Called when the ads SDK initialisation process is just completed.
	 *
	 * @param initStatus the completion status
	 */
	@Override
	public final void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initStatus) {
		WebViewActivity activity = this.activity;
		Log.i(activity.TAG, "initAds initializationStatus=" + initStatus);
		// The first ad is requested whatever the status. Here false is passed; the show-failure
		// path in AdCallback passes true.
		activity.requestAd(false);
	}

	/**
	 * Constructs the listener
	 *
	 * @param activity the master activity
	 */
	public AdsInitListener(WebViewActivity activity) {
		this.activity = activity;
	}

}
