package pathutil;

import android.content.Context;

import app.storage.ImageUtils;

/**
 * Prices of products priced by code and option (photo packs: option 1 prints only, 0 with
 * cards; magazines: the option index), kept like the other product prices (ImageUtils.getPrice),
 * under "price_" + code + "_" + option; 0 when none is kept.
 */
public class PathUtil {
    public static int getPrice(Context context, String code, int option) {
        return ImageUtils.getPrice(context, "price_" + code + "_" + option);
    }
}
