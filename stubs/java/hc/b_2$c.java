// Stand-in for the Kakao SDK's answer handler of an unlink request, known in the decompiled code
// only as hc.b_2$c (the Kakao SDK is not served by Maven Central): it hands the answer (here
// always "no error") to the callback it was made with.
package hc;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class b_2$c {
    private final Function1<? super Throwable, Unit> callback;

    public b_2$c(b_2 client, Function1<? super Throwable, Unit> callback) {
        this.callback = callback;
    }

    public void onResponse() {
        callback.invoke(null);
    }
}
