package a4;

import android.content.Context;

import app.norvevex.PageExporter;
import app.pelredor.ProductDownloadCheck;

/**
 * Whether the wallet photo service's files must be downloaded before its screens open (the
 * project's own helper, known in the decompiled code only as a4.b_2).
 */
public final class b_2 {
    public static boolean l(Context context) {
        return ProductDownloadCheck.needsDownload(context, "norveVex_updated_product_info", PageExporter.getVersion(context));
    }
}
