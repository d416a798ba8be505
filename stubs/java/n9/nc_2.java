// Stand-in for an obfuscated Google Play services (Firebase measurement) internal flag supplier,
// known in the decompiled code only as n9.nc_2 (not served by a registry): b.zza_2() gives the
// flags, whose b() gives the flag value. The stand-in has no flag set (null).
package n9;

public final class nc_2 {
    public static final nc_2 b = new nc_2();

    public nc_2 zza_2() {
        return this;
    }

    public Object b() {
        return null;
    }
}
