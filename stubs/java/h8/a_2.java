// Stand-in for Google Play services' GoogleSignInClient, known in the decompiled code only as
// h8.a_2 (Google sign-in is not served by Maven Central): c() signs out, which needs no account
// store here and succeeds at once.
package h8;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

public class a_2 {
    public a_2(Context context, GoogleSignInOptions options) {
    }

    public Task<Void> c() {
        return new Task<Void>(null, null);
    }
}
