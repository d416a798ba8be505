package app.ixritra.ui;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import fenralix.app.dicabook.DesignPackage;
import templates.LayoutInfo;

/**
 * Reads the layout list and the design package of an ixritra product from the shop's server:
 * layout_<kind>_<product key>.xml, whose root holds the page elements of LayoutInfo and a package
 * element with file entries (code, file, version). Both stay empty when the file cannot be read.
 */
public class IxritraLoader {

    public static final String BASE_URL = "https://files.ixritra.example/download/ixritra_s8/xml/";

    public LayoutInfo layoutInfo = new LayoutInfo();
    public DesignPackage designPackage = new DesignPackage();

    public IxritraLoader(Context context, int product, String kind) {
        try {
            String xml = FileDownloader.fetchString(context, BASE_URL + "layout_" + kind + "_" + ImageUtils.productKey(product) + ".xml");
            if (xml != null) parse(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parse(String xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
        layoutInfo = LayoutInfo.read(root);
        NodeList entries = root.getElementsByTagName("entry");
        for (int i = 0; i < entries.getLength(); i++) {
            Element e = (Element) entries.item(i);
            DesignPackage.Entry entry = new DesignPackage.Entry();
            entry.code = e.getAttribute("code");
            entry.fileName = e.getAttribute("file");
            entry.version = e.getAttribute("version").isEmpty() ? 0 : Integer.parseInt(e.getAttribute("version"));
            designPackage.items.add(entry);
        }
    }
}
