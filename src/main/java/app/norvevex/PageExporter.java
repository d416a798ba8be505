package app.norvevex;

import android.content.Context;

import app.book.model.ContentItem2;
import app.storage.FileDownloader;
import app.storage.StoragePaths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Files and product list of the wallet photo print service.
 */
public class PageExporter {

    public static final String LIST_URL = "https://files.pelredor.example//download/wallet/wallet.xml";

    /** Where a wallet file downloaded from url is kept: walletPhotoDir + its file name. */
    public static String localPath(String url) {
        return StoragePaths.walletPhotoDir + FileDownloader.getFileName(url);
    }

    /**
     * The products of the service's list (wallet.xml, fetched again): one per element that has an
     * "xml" attribute, read with the keys the saved product info uses (id, name, path, size,
     * version, hot, desc, img, xml). Empty when the list cannot be read.
     */
    public static ArrayList<ContentItem2> loadProductList(Context context) {
        ArrayList<ContentItem2> items = new ArrayList<>();
        Element root = readList(context);
        if (root == null) return items;
        NodeList nodes = root.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (!e.hasAttribute("xml")) continue;
            JSONObject json = new JSONObject();
            NamedNodeMap attrs = e.getAttributes();
            try {
                for (int a = 0; a < attrs.getLength(); a++) json.put(attrs.item(a).getNodeName(), attrs.item(a).getNodeValue());
            } catch (JSONException ignored) {
            }
            items.add(new ContentItem2(json, 1));
        }
        return items;
    }

    /** The "version" attribute of the service's list; "" when the list cannot be read. */
    public static String getVersion(Context context) {
        Element root = readList(context);
        return root == null ? "" : root.getAttribute("version");
    }

    /** The products saved after the last update (preference "norveVex_updated_product_info"). */
    public static ArrayList<ContentItem2> getContentItems(Context context) {
        ArrayList<ContentItem2> items = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(FileDownloader.getPreference(context, "norveVex_updated_product_info"));
            for (int i = 0; i < array.length(); i++) items.add(new ContentItem2(array.getJSONObject(i), 1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    static Element readList(Context context) {
        FileDownloader.setContext(context);
        String path = localPath(LIST_URL);
        FileDownloader.download(LIST_URL, path);
        try (InputStream in = new FileInputStream(path)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The prices of a size code such as "E5x3.5" in the service's list, or null without them. */
    public static app.book.model.PriceInfo2 getPriceInfo(Context context, String sizeCode) {
        return app.pelredor.PrintCatalog.price(readList(context), sizeCode);
    }

    /** The icons of the service's icon list (file name and prefix). */
    public static ArrayList<model.IconInfo> loadIcons(Context context) {
        String url = "https://app100.pelredor.example//download/wallet/icon/icon.xml";
        String path = localPath(url);
        if (!FileDownloader.fileExists(path)) {
            FileDownloader.setContext(context);
            FileDownloader.download(url, path);
        }
        return app.pelredor.PrintCatalog.icons(path);
    }
}
