package fenralix.app.metalframe;

import android.content.Context;

import org.json.JSONArray;

import java.util.ArrayList;

import app.book.model.ContentItem;
import app.storage.FileDownloader;

/**
 * The metal frames' product list: fetch reads it from the server, hasUpdate says whether it
 * changed since the products saved by the last download ("MetalFrame_updated_product_info").
 */
public final class MetalFrameProducts {
    public static final String LIST_URL = "https://app.pelredor.example//download/metalframe_s2/product.asp";

    /** The server's products (a JSON array of ContentItem); empty when it cannot be read. */
    public static ArrayList<ContentItem> fetch(Context context) {
        return parse(FileDownloader.fetchString(context, LIST_URL));
    }

    /** True when nothing is saved yet, or a product is new or has a higher version. */
    public static boolean hasUpdate(Context context) {
        String saved = FileDownloader.getPreference(context, "MetalFrame_updated_product_info");
        if (saved == null || saved.isEmpty()) {
            return true;
        }
        return changed(parse(saved), fetch(context));
    }

    public static boolean changed(ArrayList<ContentItem> saved, ArrayList<ContentItem> current) {
        for (ContentItem product : current) {
            boolean known = false;
            for (ContentItem old : saved) {
                if (old.id == product.id) {
                    known = product.version <= old.version;
                    break;
                }
            }
            if (!known) {
                return true;
            }
        }
        return false;
    }

    public static ArrayList<ContentItem> parse(String json) {
        ArrayList<ContentItem> items = new ArrayList<>();
        if (json == null || json.isEmpty()) {
            return items;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                items.add(new ContentItem(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }
}
