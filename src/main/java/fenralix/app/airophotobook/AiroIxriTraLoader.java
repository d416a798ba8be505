package fenralix.app.airophotobook;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import fenralix.app.dicabook.BookItem;

/**
 * The page backgrounds of the AI ("airo") photobook of one product, read from the shop's server
 * by load(): background elements (type cover/prolog/page/epilog, size = the size code a cover is
 * for, key = the product key a cover is for, index = 1 for the default cover, xml = the background file, layout, deco, thumb) of
 * airo_<product key>.xml. Empty when the file cannot be read.
 */
public class AiroIxriTraLoader {

    public static final String BASE_URL = "https://files.ixritra.example/download/ixritra_s8/xml/";

    public final Context context;
    public final int product;
    public ArrayList<BookItem.BackgroundItem> backgrounds = new ArrayList<BookItem.BackgroundItem>();

    public AiroIxriTraLoader(Context context, int product) {
        this.context = context;
        this.product = product;
    }

    public void load() {
        backgrounds.clear();
        try {
            String xml = FileDownloader.fetchString(context, BASE_URL + "airo_" + ImageUtils.productKey(product) + ".xml");
            if (xml != null) parse(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parse(String xml) throws Exception {
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement().getElementsByTagName("background");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            BookItem.BackgroundItem item = new BookItem.BackgroundItem();
            item.type = e.getAttribute("type");
            item.xml = e.getAttribute("xml");
            item.thumb = e.getAttribute("thumb");
            item.sizeCode = e.getAttribute("size");
            item.key = e.getAttribute("key");
            if (!e.getAttribute("index").isEmpty()) item.index = e.getAttribute("index");
            item.backgroundFile = item.xml;
            item.layoutFile = e.getAttribute("layout");
            item.decoFile = e.getAttribute("deco");
            backgrounds.add(item);
        }
    }
}
