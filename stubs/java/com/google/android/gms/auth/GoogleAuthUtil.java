// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil (not served by
// Maven Central). It has no account store: asking for a token always fails.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        throw new GoogleAuthException("no Google account token (stand-in)");
    }
}
