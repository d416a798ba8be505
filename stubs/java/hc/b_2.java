// Stand-in for the Kakao SDK's UserApiClient, known in the decompiled code only as hc.b_2 (the
// Kakao SDK is not served by Maven Central): a() is the client, b(callback) signs out, and
// a_5.a().r(...) sends the unlink request, whose answer reaches the b_2$c it is given. Signing out
// and unlinking need no server here: both answer at once with no error.
package hc;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class b_2 {
    private static final b_2 INSTANCE = new b_2();

    /** The user API (unlink). */
    public final UserApi a_5 = new UserApi();

    public static b_2 a() {
        return INSTANCE;
    }

    public void b(Function1<? super Throwable, Unit> callback) {
        callback.invoke(null);
    }

    public static class UserApi {
        public UnlinkCall a() {
            return new UnlinkCall();
        }
    }

    public static class UnlinkCall {
        public void r(b_2$c callback) {
            callback.onResponse();
        }
    }
}
