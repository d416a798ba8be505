package design;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import app.storage.FileDownloader;
import fenralix.app.dicabook.DesignPackage;

/**
 * The design package of a sticker product type (the shared files its designs need): package.xml of
 * the type's server folder, with one &lt;entry code file version/&gt; per file. It stays empty when
 * the list cannot be read.
 */
public class DesignPackageLoader {

    public static final String BASE_URL = "https://app100.pelredor.example//download/";

    public DesignPackage designPackage = new DesignPackage();

    public DesignPackageLoader(int productType, Context context) {
        try {
            String xml = FileDownloader.fetchString(context, BASE_URL + folder(productType) + "/xml/package.xml");
            if (xml != null) designPackage = parse(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The server folder of a sticker type, as the design update uses it. */
    public static String folder(int productType) {
        switch (productType) {
            case 5:
            case 8:
                return "custom_sticker_s1";
            case 6:
                return "sticker_s2";
            case 7:
                return "tattoo_sticker_s1";
            case 9:
            case 10:
            case 11:
                return "tincase_s1";
            case 12:
                return "smarttok_s1";
            case 13:
                return "magnet_s1";
            default:
                return "sticker_s1";
        }
    }

    public static DesignPackage parse(String xml) throws Exception {
        DesignPackage designPackage = new DesignPackage();
        NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement()
                .getElementsByTagName("entry");
        for (int i = 0; i < entries.getLength(); i++) {
            Element e = (Element) entries.item(i);
            DesignPackage.Entry entry = new DesignPackage.Entry();
            entry.code = e.getAttribute("code");
            entry.fileName = e.getAttribute("file");
            entry.version = e.getAttribute("version").isEmpty() ? 0 : Integer.parseInt(e.getAttribute("version"));
            designPackage.items.add(entry);
        }
        return designPackage;
    }
}
