// Stand-in for an obfuscated Google Play services (Firebase measurement) internal interface, known
// in the decompiled code only as l9.p9_2 (not served by a registry). No members are called.
package l9;

public interface p9_2 {
}
