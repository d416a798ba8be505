// Stand-in for Google Play services' OnCompleteListener, known in the decompiled code only as
// z9.d_2 (not served by Maven Central).
package z9;

public interface d_2<T> {
    void onComplete(i_2<T> task);
}
