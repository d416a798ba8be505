package app.stickercatalog;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.storage.FileDownloader;
import design.DesignPackageLoader;
import fenralix.app.dicabook.BookItem;

/**
 * The design list of a sticker product type (design.xml of the type's server folder): its sheet
 * sizes ({@code <size code name count/>}, count = sheets of the product) and its designs
 * ({@code <design code name thumb xml base overlay size/>}, xml = its sheet's design file; magnets: base
 * and overlay = its pictures in the design package). A type with a size code of its own
 * (ProductCodes.stickerType) keeps the size of that code and the designs made in it (no size: any).
 * Both stay empty when the list cannot be read.
 */
public class StickerCatalog {

    public static class Size {
        public int count;
        public String code = "", name = "";
    }

    public ArrayList<Size> sizes = new ArrayList<>();
    public ArrayList<BookItem> designs = new ArrayList<>();

    public StickerCatalog(int productType, Context context) {
        String xml = FileDownloader.fetchString(context,
                DesignPackageLoader.BASE_URL + DesignPackageLoader.folder(productType) + "/xml/design.xml");
        if (xml == null) return;
        String size = app.storage.ProductCodes.stickerType(productType);
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
            NodeList nodes = root.getElementsByTagName("size");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                if (!size.isEmpty() && !size.equals(e.getAttribute("code"))) continue;
                Size sheets = new Size();
                sheets.count = e.getAttribute("count").isEmpty() ? 0 : Integer.parseInt(e.getAttribute("count"));
                sheets.code = e.getAttribute("code");
                sheets.name = e.getAttribute("name");
                sizes.add(sheets);
            }
            nodes = root.getElementsByTagName("design");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                if (!size.isEmpty() && !e.getAttribute("size").isEmpty() && !size.equals(e.getAttribute("size"))) continue;
                BookItem design = new BookItem();
                design.code = e.getAttribute("code");
                design.name = e.getAttribute("name");
                design.thumbName = e.getAttribute("thumb");
                // The sheet's design file (xml), which the design update fetches and the upload reads.
                BookItem.Picture picture = new BookItem.Picture();
                picture.xmlFile = e.getAttribute("xml");
                picture.baseFile = e.getAttribute("base"); // magnets: base and overlay pictures
                picture.overlayFile = e.getAttribute("overlay");
                design.pictures.add(picture);
                design.designCode = design.code;
                designs.add(design);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
