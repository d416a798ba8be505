package pricing;

import android.content.Context;

import app.book.model.PriceInfo2;
import app.norvevex.PageExporter;

/**
 * Prices of the photo print products for the cart and payment screens, read from the product
 * lists the print screens download: paper prices (ID photos, print type 0; the wallet size
 * "E5x3.5", print type 1) and sheet prices (polaroid, print type 2).
 */
public class CachePathResolver {
    /** The ID photo list's prices of a paper code, else the wallet list's; null when neither has it. */
    public static PriceInfo2 getPaperPrice(Context context, String paperCode) {
        PriceInfo2 price = data.CachePathResolver.getPriceInfo(context, paperCode);
        return price != null ? price : PageExporter.getPriceInfo(context, paperCode);
    }

    /** The polaroid list's prices of a size code, or null. */
    public static PriceInfo2 getSheetPrice(Context context, String sizeCode) {
        return cache.CachePathResolver.getPriceInfo(context, sizeCode);
    }
}
