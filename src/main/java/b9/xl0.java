package b9;

import android.content.Context;

import data.PhotoDataUtil;
import app.pelredor.ProductDownloadCheck;

/**
 * Whether the square print service's files must be downloaded before its screens open (the
 * project's own helper, known in the decompiled code only as b9.xl0).
 */
public final class xl0 {
    public static boolean n(Context context) {
        return ProductDownloadCheck.needsDownload(context, "printSquare_updated_product_info", PhotoDataUtil.getAppVersion(context));
    }
}
