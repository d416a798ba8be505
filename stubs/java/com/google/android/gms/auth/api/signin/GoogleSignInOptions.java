// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInOptions
// (Google sign-in is not served by Maven Central): the options of a Google sign-in. Only the
// members the app calls. MainHomeActivity reads the options through the SDK's getters; the
// hosted domain (A), the email, openid, games-lite and games scopes (F/G/H/I) and the extension
// map (Y0) keep their obfuscated names, as the SDK has no public name for them either.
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
    /**
     * This stub starts with no scopes, whereas the SDK's DEFAULT_SIGN_IN asks for id and profile,
     * so its scopes include openid and profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(3, new ArrayList<Scope>(), null, false, false, false, null, null, new HashMap<Object, Object>(), null);

    private final ArrayList<Scope> scopes;
    private final Account account;
    private final boolean serverAuthCodeRequested;
    private final boolean forceCodeForRefreshToken;
    private final String serverClientId;
    public final String A;
    private final ArrayList<Object> extensions = new ArrayList<Object>();
    private final String logSessionId;

    public GoogleSignInOptions(int version, ArrayList<Scope> scopes, Account account, boolean idTokenRequested,
                               boolean serverAuthCodeRequested, boolean forceCodeForRefreshToken, String serverClientId,
                               String hostedDomain, Map extensions, String logSessionId) {
        // The id-token flag and the extensions argument are dropped here, unlike in the SDK, which
        // keeps both.
        this.scopes = scopes;
        this.account = account;
        this.serverAuthCodeRequested = serverAuthCodeRequested;
        this.forceCodeForRefreshToken = forceCodeForRefreshToken;
        this.serverClientId = serverClientId;
        this.A = hostedDomain;
        this.logSessionId = logSessionId;
    }

    public ArrayList<Scope> getScopes() {
        return scopes;
    }

    public Account getAccount() {
        return account;
    }

    public boolean isServerAuthCodeRequested() {
        return serverAuthCodeRequested;
    }

    public boolean isForceCodeForRefreshToken() {
        return forceCodeForRefreshToken;
    }

    public String getServerClientId() {
        return serverClientId;
    }

    public ArrayList<Object> getExtensions() {
        return extensions;
    }

    public String getLogSessionId() {
        return logSessionId;
    }

    public static Map<Object, Object> Y0(ArrayList<Object> extensions) {
        return new HashMap<Object, Object>();
    }

    public static final class Builder {
        private final ArrayList<Scope> scopes;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<Scope>(options.scopes);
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

        /**
         * Only the scopes survive. Unlike the SDK's Builder, this stub does not carry the copied
         * options' account, server client id, hosted domain or request flags into build().
         */
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(3, scopes, null, false, false, false, null, null, new HashMap<Object, Object>(), null);
        }
    }
}
