// Stand-in for Google Play services' GoogleSignInClient, known in the decompiled code only as
// h8.a_2 (Google sign-in is not served by Maven Central): c() signs out, which needs no account
// store here and succeeds at once.
package h8;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import z9.i_2;

public class a_2 {
    public a_2(Context context, GoogleSignInOptions options) {
    }

    public i_2<Void> c() {
        return new i_2<Void>(null, null);
    }
}
