package output;

import android.content.Context;

import app.storage.StoragePaths;
import catalog.LayoutCatalog;
import layouts.LayoutInfo;

/**
 * The backgrounds and layouts of a paper product (stationery output of a product type other than
 * the design ID photo): the catalogs background.xml and layout.xml of the product's folder
 * (xml/ and its size code, ProductCodes.actionType) in the server's paper_fancy_s2 folder, asked
 * for the option code (query parameter option), in the form LayoutCatalog reads, default groups
 * included. Kept in StoragePaths.outputXmlDir.
 */
public class PaperCatalog {

    public static final String BASE_URL = "https://app100.service.example//download/paper_fancy_s2/";

    public LayoutInfo backgrounds;
    public LayoutInfo layouts;

    public PaperCatalog(Context context, int productType, String option) {
        String folder = BASE_URL + "xml/" + app.storage.ProductCodes.actionType(productType) + "/";
        String query = "?option=" + option;
        backgrounds = LayoutCatalog.load(context, folder + "background.xml" + query, StoragePaths.outputXmlDir + "paper_background.xml", true);
        layouts = LayoutCatalog.load(context, folder + "layout.xml" + query, StoragePaths.outputXmlDir + "paper_layout.xml", true);
    }
}
