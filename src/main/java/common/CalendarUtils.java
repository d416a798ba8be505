package common;

import java.io.File;

import app.storage.StoragePaths;

/**
 * Calendar product codes: 21 desk 8x6, 22 desk 11x8, 23 wall 11x8, 24 wall 15x10, 25 desk 6x8,
 * 26 desk 8x4, 27 wood desk 8x6, 28 wood desk 8x4, 29 wood wall 11x16, 30 wall 11x16,
 * 31 wall 15x22, 32 scheduler 11x8, 33 mini 4x5, 34 wall 20x28. Code c is index c - 21 of the
 * size tables in StoragePaths.
 */
public class CalendarUtils {

    public static final int FIRST_CODE = 21;

    /** The table index of a product code, or -1 when it is not a calendar. */
    public static int index(int productCode) {
        int i = productCode - FIRST_CODE;
        return i >= 0 && i < StoragePaths.sizeCodesStandard.length ? i : -1;
    }

    /** The size key of a product, e.g. 22 gives "11x8D"; "" for other codes. */
    public static String productKey(int productCode) {
        int i = index(productCode);
        return i < 0 ? "" : StoragePaths.sizeCodesStandard[i];
    }

    /** "portrait" when the product is narrower than tall (e.g. 25, 6x8), else "landscape". */
    public static String orientation(int productCode) {
        int i = index(productCode);
        if (i < 0) {
            return "landscape";
        }
        String[] wh = StoragePaths.sizeDimensionsCm[i].replace("cm", "").split("x");
        return Float.parseFloat(wh[0]) < Float.parseFloat(wh[1]) ? "portrait" : "landscape";
    }

    /** The product's name as the shop lists it, e.g. 21 gives "탁상 스탠다드". */
    public static String productName(int productCode) {
        int i = index(productCode);
        return i < 0 ? "" : StoragePaths.themeNames[i];
    }

    public static void makeDirs(String dir) {
        new File(dir).mkdirs();
    }
}
