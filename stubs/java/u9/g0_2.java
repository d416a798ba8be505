// Stand-in for an obfuscated Google Play services (Firebase measurement) internal type, known in
// the decompiled code only as u9.g0_2 (not served by a registry): the type of h0_2.b.
package u9;

public class g0_2 {
}
