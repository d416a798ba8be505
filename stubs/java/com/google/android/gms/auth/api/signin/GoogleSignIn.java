// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignIn (Google
// sign-in is not served by Maven Central). It never signs in by itself: the result of a sign-in
// is "cancelled" unless a test has put an account in signedInAccount first. Only the members the
// app calls.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    /** The account the next sign-in result carries; null (the default) makes it "cancelled". */
    public static GoogleSignInAccount signedInAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (signedInAccount != null) {
            return new Task<GoogleSignInAccount>(signedInAccount, null);
        }
        // 12501 is GoogleSignInStatusCodes.SIGN_IN_CANCELLED.
        return new Task<GoogleSignInAccount>(null, new ApiException(12501));
    }
}
