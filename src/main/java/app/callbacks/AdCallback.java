package app.callbacks;

import android.util.Log;

import fenralix.app.WebViewActivity;

/**
 * Callback for a full-screen ad.<br/>
 * It handles the dismissal of the ad and the failure to show it.
 */
public class AdCallback extends com.google.android.gms.ads.FullScreenContentCallback {

	public final WebViewActivity activity;

	@Override
	public void onAdDismissedFullScreenContent() {
		Log.d(this.activity.TAG, "Ad dismissed fullscreen content.");
		// The reference is cleared so a dismissed ad is never reused. afterAdClosed is told
		// whether an action is still pending.
		this.activity.interstitialAd = null;
		WebViewActivity activity = this.activity;
		WebViewActivity.afterAdClosed(activity, activity.pendingAction != null);
	}

	@Override
	public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError error) {
		Log.e(this.activity.TAG, "Ad failed to show fullscreen content.");
		// On failure the ad is dropped and a new one requested with true.
		this.activity.interstitialAd = null;
		this.activity.requestAd(true);
	}

	/**
	 * Construct the callback entity
	 * @param activity the master activity
	 */
	public AdCallback(WebViewActivity activity) {
		super();
		this.activity = activity;
	}

}
