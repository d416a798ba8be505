package paths;

import android.content.Context;

import app.book.model.CaseDetail;
import app.cydavan.CydaVanUpdater;
import app.storage.FileDownloader;

/**
 * Where a phone case's layout xml is kept (path: the case list's file of the case detail's phone
 * size and case id; the Note 9 case list's for "Note9s", as CaseDetail reads it), and the price of a product
 * priced by code alone (story books), kept like the other product prices in the prices shipped with
 * the app (ImageUtils.getPrice) under "price_" + code; 0 when none is kept.
 */
public class PathResolver {
    public final Object path;

    public PathResolver(Context context, CaseDetail caseDetail) {
        this.path = caseDetail.phoneSize.equals("Note9s") ? app.cydavan.CaseDataLoader.getFilePath(caseDetail.phoneSize, caseDetail.caseId)
                : CydaVanUpdater.getCaseXmlPath(caseDetail.phoneSize, caseDetail.caseId);
    }

    public static int getPrice(Context context, String code) {
        return app.storage.ImageUtils.getPrice(context, "price_" + code);
    }

    /**
     * The local file of a design file a product keeps: a path to an existing file as it is; a design
     * named by its file name or download url is read from StoragePaths.designDir under its file name.
     */
    public static String resolve(String designPath) {
        if (designPath != null && new java.io.File(designPath).isFile()) {
            return designPath;
        }
        return app.storage.StoragePaths.designDir + FileDownloader.getFileName(designPath == null ? "" : designPath);
    }
}
