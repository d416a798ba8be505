package app.cydavan;

import android.content.Context;

import java.util.ArrayList;

import app.book.model.CaseInfo;
import app.book.model.ProductOption;
import app.cydavan.ui.CoverImage;

import app.storage.FileDownloader;
import app.storage.StoragePaths;

/**
 * Version check of the Note 9 phone case service (mobilecover_s2): the case list's version against
 * the one kept ("PHONE_CASE9_VERSION") when its files were last downloaded. Its case and image
 * lists have the form CydaVanUpdater reads.
 */
public class CaseDataLoader {
    public static final String CASE_LIST_URL = "https://files.pelredor.example//download/mobilecover_s2/mobilecover.asp";

    /** The version of the case list read by the last needsUpdate. */
    public static String version = "";

    public static String getCaseListPath(Context context) {
        return StoragePaths.cydaVan9Dir + "mobilecover.xml";
    }

    /** Where the case image list (mobilecover_img) is kept, next to the case list. */
    public static String getImageListPath(Context context) {
        return StoragePaths.cydaVan9Dir + "mobilecover_img.xml";
    }

    /** The local layout file of a case for a phone size. */
    public static String getFilePath(String size, String caseId) {
        return StoragePaths.cydaVan9Dir + size + "_" + caseId + ".xml";
    }

    public static boolean needsUpdate(Context context) {
        version = CydaVanUpdater.readVersion(context, CASE_LIST_URL, getCaseListPath(context));
        return !version.equals(FileDownloader.getPreference(context, "PHONE_CASE9_VERSION"));
    }

    /** The cases of caseType in the Note 9 case list. */
    public static ArrayList<CaseInfo> loadCases(Context context, int caseType) {
        return CydaVanUpdater.readCases(getCaseListPath(context), caseType);
    }

    /** The phones offered with caseType in the Note 9 case list. */
    public static ArrayList<ProductOption> loadVariants(Context context, int caseType) {
        return CydaVanUpdater.readPhones(getCaseListPath(context), caseType);
    }

    /** The sample images of the Note 9 image list. */
    public static ArrayList<CoverImage> loadExtras(Context context) {
        return CydaVanUpdater.readImages(getImageListPath(context));
    }
}
