// Stand-in for an obfuscated Google Play services (Firebase measurement) internal flag supplier
// interface, known in the decompiled code only as u9.f0_2 (not served by a registry).
package u9;

public interface f0_2 {
    Object zza_2();
}
