// Stand-in for an obfuscated Google Play services (Firebase measurement) internal holder of
// default flag values, known in the decompiled code only as u9.h0_2 (not served by a registry).
package u9;

public final class h0_2 {
    public static final g0_2 b = new g0_2();
}
