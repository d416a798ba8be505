/*
 * Builds the download list from the product list already cached on the device: the icon list
 * first, then one XML file per product. After the downloads, it saves the products as a JSON array
 * under PRODUCTS_KEY and the list's version under PRODUCTS_KEY + "_version". saved() writes
 * whatever the last files() call loaded, so files() must run first.
 */
package app.printid;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.book.model.ContentItem2;
import app.pelredor.PrintCatalog;
import app.storage.FileDownloader;
import data.CachePathResolver;
import fenralix.app.DownloadFilesDialog;

/**
 * Downloads the ID photo service's icon list and each product's XML, then keeps the products as
 * "printIdPhoto_updated_product_info" and the list's version as
 * "printIdPhoto_updated_product_info_version" (what ProductDownloadCheck.needsIdPhotoDownload compares with).
 */
public class IdPhotoDownloadDialog extends DownloadFilesDialog {
    public static final String PRODUCTS_KEY = "printIdPhoto_updated_product_info";
    public ArrayList<ContentItem2> products = new ArrayList<>();
    public String version = "";

    public IdPhotoDownloadDialog(Context context) {
        super(context, "증명사진 서비스를\n업데이트 합니다.");
    }

    @Override
    public List<String[]> files() {
        // Reads the products and the list version from local copies, so this method downloads
        // nothing itself.
        products = CachePathResolver.loadProducts(context);
        version = PrintCatalog.version(PrintCatalog.readXml(CachePathResolver.getLocalPath(CachePathResolver.LIST_URL)));
        List<String[]> files = new ArrayList<>();
        // Each entry is {remote URL, local path}.
        files.add(new String[]{CachePathResolver.ICON_URL, CachePathResolver.getLocalPath(CachePathResolver.ICON_URL)});
        for (ContentItem2 product : products) {
            files.add(new String[]{product.xmlUrl, CachePathResolver.getLocalPath(product.xmlUrl)});
        }
        return files;
    }

    @Override
    public void saved() {
        try {
            JSONArray array = new JSONArray();
            for (ContentItem2 item : products) {
                JSONObject object = new JSONObject();
                object.put("id", item.id);
                object.put("name", item.name);
                object.put("path", item.path);
                object.put("size", item.size);
                object.put("version", item.version);
                // The JSON keys differ from the field names in places (popularity is "hot",
                // imageUrl is "img"), and anything reading this array must use these keys.
                object.put("hot", item.popularity);
                object.put("desc", item.description);
                object.put("img", item.imageUrl);
                object.put("xml", item.xmlUrl);
                object.put("book_size", item.bookSize);
                object.put("book_type", item.bookType);
                array.put(object);
            }
            FileDownloader.savePreference(context, PRODUCTS_KEY, array.toString());
            FileDownloader.savePreference(context, PRODUCTS_KEY + "_version", version);
        } catch (Exception e) {
            // If building the JSON fails, neither preference is written, so the saved products and
            // version stay as they were.
            e.printStackTrace();
        }
    }
}
