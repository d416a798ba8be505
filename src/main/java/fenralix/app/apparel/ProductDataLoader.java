package fenralix.app.apparel;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import app.storage.FileDownloader;

/**
 * The design of an apparel order code (product, design and layout codes of "apparel_make_..."),
 * as the shop's product file names it (apparel_s1/xml/&lt;product code&gt;.xml): its root's
 * background_url and icon_url prefix its pictures, its layout elements (code, file) give the layout
 * file of the layout code, and each side element (background, icon attributes) is a printed side.
 * Without the file the design keeps the layout code's XML and no side.
 */
public class ProductDataLoader {

    public static final String PRODUCT_URL = "https://content.example//download/apparel_s1/xml/";

    public Sticker.Design design = new Sticker.Design();

    public ProductDataLoader(Context context, String productCode, String designCode, String layoutCode) {
        design.designCode = designCode;
        Sticker.Layout layout = new Sticker.Layout();
        layout.fileName = layoutCode + ".xml";
        design.layouts.add(layout);
        String xml = FileDownloader.fetchString(context, PRODUCT_URL + productCode + ".xml");
        if (xml == null) return;
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
            design.backgroundUrlPrefix = root.getAttribute("background_url");
            design.iconUrlPrefix = root.getAttribute("icon_url");
            NodeList layouts = root.getElementsByTagName("layout");
            for (int i = 0; i < layouts.getLength(); i++) {
                Element e = (Element) layouts.item(i);
                if (e.getAttribute("code").equals(layoutCode)) layout.fileName = e.getAttribute("file");
            }
            NodeList sides = root.getElementsByTagName("side");
            for (int i = 0; i < sides.getLength(); i++) {
                Element e = (Element) sides.item(i);
                Sticker.Page page = new Sticker.Page();
                if (!e.getAttribute("background").isEmpty()) page.backgroundNames.add(e.getAttribute("background"));
                if (!e.getAttribute("icon").isEmpty()) page.iconNames.add(e.getAttribute("icon"));
                design.pages.add(page);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
