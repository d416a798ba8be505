// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInClient
// (not served by Maven Central). The sign-in intent names no screen: the stand-in has none.
// Signing out needs no account store here and succeeds at once.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<Void> signOut() {
        return new Task<Void>(null, null);
    }
}
