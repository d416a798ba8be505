// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInOptions
// (Google sign-in is not served by Maven Central): the options of a Google sign-in. Only the
// members the app calls; MainHomeActivity builds options through the SDK's obfuscated members
// (D the default options, b the scopes, x/y the server auth code flags, z the server client id,
// t the account, A the hosted domain, B the extensions, C the log session id, F/G/H/I the email,
// openid, games-lite and games scopes, Y0 the extension map).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GoogleSignInOptions {
    public static final Scope F = new Scope("email");
    public static final Scope G = new Scope("openid");
    public static final Scope H = new Scope("https://www.googleapis.com/auth/games_lite");
    public static final Scope I = new Scope("https://www.googleapis.com/auth/games");
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(3, new ArrayList<Scope>(), null, false, false, false, null, null, new HashMap<Object, Object>(), null);
    public static final GoogleSignInOptions D = DEFAULT_SIGN_IN;

    public final ArrayList<Scope> b;
    public final Account t;
    public final boolean x;
    public final boolean y;
    public final String z;
    public final String A;
    public final ArrayList<Object> B = new ArrayList<Object>();
    public final String C;

    public GoogleSignInOptions(int version, ArrayList<Scope> scopes, Account account, boolean idTokenRequested,
                               boolean serverAuthCodeRequested, boolean forceCodeForRefreshToken, String serverClientId,
                               String hostedDomain, Map extensions, String logSessionId) {
        this.b = scopes;
        this.t = account;
        this.x = serverAuthCodeRequested;
        this.y = forceCodeForRefreshToken;
        this.z = serverClientId;
        this.A = hostedDomain;
        this.C = logSessionId;
    }

    public static Map<Object, Object> Y0(ArrayList<Object> extensions) {
        return new HashMap<Object, Object>();
    }

    public static final class Builder {
        private final ArrayList<Scope> scopes;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<Scope>(options.b);
        }

        public Builder requestEmail() {
            if (!scopes.contains(F)) {
                scopes.add(F);
            }
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope);
            scopes.addAll(Arrays.asList(more));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(3, scopes, null, false, false, false, null, null, new HashMap<Object, Object>(), null);
        }
    }
}
