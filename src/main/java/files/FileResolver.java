package files;

import app.storage.FileDownloader;
import app.storage.StoragePaths;

/** Where the metal frame service's downloaded files are kept. */
public class FileResolver {

    /** An XML file downloaded from url: metalFrameDir + "xml/" + its file name. */
    public static String localXmlPath(String url) {
        return StoragePaths.metalFrameDir + "xml/" + FileDownloader.getFileName(url);
    }

    /** A picture with this file name: metalFrameDir + "image/" + the name. */
    public static String localImagePath(String fileName) {
        return StoragePaths.metalFrameDir + "image/" + fileName;
    }

    /** The metal frame service's icon list (icon.xml of its icon folder). */
    public static final String ICON_URL = "https://app.pelredor.example//download/metalframe_s2/icon/icon.xml";

    /** The icons of the icon list as last downloaded (localXmlPath of ICON_URL); empty before that. */
    public static java.util.ArrayList<model.IconInfo> loadIcons(android.content.Context context) {
        return app.pelredor.PrintCatalog.icons(localXmlPath(ICON_URL));
    }

    /**
     * Where a file of the service downloaded from url is kept: an XML file under "xml/", an icon
     * (of the server's icon folder) under "icon/" as FrameTemplate's icons are, any other picture
     * under "image/".
     */
    public static String localPath(String url) {
        String name = FileDownloader.getFileName(url);
        if (name.endsWith(".xml")) return localXmlPath(url);
        if (url.contains("/icon/")) return StoragePaths.metalFrameDir + "icon/" + name;
        return localImagePath(name);
    }

    /**
     * The price of a metal frame size (sizeCode) as the metal frame design list (design.xml of the
     * metalframe service, as the design screen last downloaded it) gives it: the list price and sale
     * price of its first design of that size, as selling and discount price (0 for a size it lacks).
     */
    public static app.book.model.PriceInfo2 getPrice(android.content.Context context, String sizeCode) {
        org.json.JSONObject json = new org.json.JSONObject();
        frame.BookCollection designs = new frame.BookCollection();
        designs.parse(app.pelredor.PrintCatalog.readXml(app.pelredor.PrintCatalog.localPath(StoragePaths.metalFrameDir,
                fenralix.app.metalframe.MetalFrameDesignSelectActivity.LIST_URL)), -1);
        try {
            json.put("book_type", "").put("size", sizeCode).put("cover", "")
                    .put("selling_price", 0).put("discount_price", 0).put("page_price", 0).put("print_type", "");
            for (fenralix.app.dicabook.BookItem design : designs.items) {
                if (design.bookSize.equals(sizeCode)) {
                    json.put("selling_price", app.pelredor.PrintCatalog.number(design.originPrice))
                            .put("discount_price", app.pelredor.PrintCatalog.number(design.salePrice));
                    break;
                }
            }
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        return new app.book.model.PriceInfo2(json);
    }
}
