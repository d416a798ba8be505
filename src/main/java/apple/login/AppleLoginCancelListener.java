/*
 * Click handler that closes the Apple login screen, handing RESULT_CANCELED back to whoever
 * started it before finishing the activity.
 */
package apple.login;

import android.app.Activity;
import android.view.View;

import fenralix.app.apple.AppleLoginActivity;

public final class AppleLoginCancelListener
        implements View.OnClickListener {

    public final AppleLoginActivity activity;

    public AppleLoginCancelListener(AppleLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
