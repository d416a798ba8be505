package oh;

import android.content.Context;

import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import design.DesignPackageLoader;
import fenralix.app.dicabook.DesignPackage;
import templates.LayoutInfo;

/**
 * The layout list and design package of a DicaBook simple book, read from the simplebook_v2
 * service: xml/layout_&lt;kind&gt;_&lt;product key&gt;.xml, in the form of the ixritra lists
 * (app.ixritra.ui.IxritraLoader): the page elements of LayoutInfo under the root (with its
 * version) and one &lt;entry code file version/&gt; per shared design file. Both stay empty when
 * the file cannot be read.
 */
public class CalendarData {

    public static final String BASE_URL = "https://app100.ixritra.example/download/simplebook_v2/xml/";

    public LayoutInfo layoutInfo = new LayoutInfo();
    public DesignPackage designPackage = new DesignPackage();

    public CalendarData(Context context, String productCode, String kind) {
        try {
            String xml = FileDownloader.fetchString(context, BASE_URL + "layout_" + kind + "_" + ImageUtils.productKey(productCode) + ".xml");
            if (xml != null) {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
                layoutInfo = LayoutInfo.read(root);
                designPackage = DesignPackageLoader.parse(xml);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
