package fenralix.app.airophotobook;

import android.content.Context;

import java.util.ArrayList;

import app.storage.ImageUtils;
import fenralix.app.dicabook.BookItem;

/**
 * What AiroMakeIxritraActivity works from: the tips shown while it works (read from tipSource),
 * the product's page backgrounds (pageItems), the layouts the server picks per group size
 * (groupLayouts), the background names it picks, and the server queries that return them.
 */
public class AiroResources {

    public static final String SERVER_URL = "https://app.ixritra.example";

    /** One tip text. */
    public class Tip {
        public String text = "";
    }

    public final Context context;
    public final int product;
    public String serverUrl = SERVER_URL;
    public String tipSource = SERVER_URL + "/airo/tip_info.xml";
    /** Query with the six group-size counts in order, answered with the layouts per size. */
    public String layoutFormat = "/airo/layout.json?c1=%d&c2=%d&c3=%d&c4=%d&c5=%d&c6=%d";
    /** Query to which the number of backgrounds wanted is appended. */
    public String backgroundQuery = "/airo/background.json?count=";
    /** Query to which the number of photos is appended, answered with the page count. */
    public String pageCountQuery = "/airo/pagecount.json?photos=";
    public ArrayList<Tip> tips = new ArrayList<Tip>();
    public ArrayList<BookItem.BackgroundItem> pageItems = new ArrayList<BookItem.BackgroundItem>();
    public ArrayList<ArrayList<String>> groupLayouts = new ArrayList<ArrayList<String>>();
    public ArrayList<String> backgroundNames = new ArrayList<String>();

    public AiroResources(Context context, int product) {
        this.context = context;
        this.product = product;
        this.layoutFormat = layoutFormat + "&size=" + ImageUtils.productKey(product);
    }

    /**
     * Reads the product's page backgrounds again. The layouts PageGroupTask got just before stay:
     * PageCountTask takes them right after this.
     */
    public void reset() {
        AiroIxriTraLoader loader = new AiroIxriTraLoader(context, product);
        loader.load();
        pageItems = loader.backgrounds;
    }
}
