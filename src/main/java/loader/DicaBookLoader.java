package loader;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.storage.FileDownloader;
import app.storage.StoragePaths;
import fenralix.app.dicabook.DicaBookItem;

/**
 * The DicaBook products (cart type 32) of the simple book v2 service: "config.asp" in the
 * DicaBook v2 folder, {@code <product code content title size description/>} elements, one per
 * product. Fetched again when update is true, else read from the local copy (fetched only when
 * missing). Empty when the list cannot be read. The cart, coupon, payment and upload screens use
 * the first product.
 */
public class DicaBookLoader {
    public static final String CONFIG_URL = "https://app100.ixritra.example/download/simplebook_v2/config.asp";

    public static ArrayList<DicaBookItem> loadBooks(Context context, boolean update) {
        String path = StoragePaths.dicaBookV2Dir + "config.asp";
        if (update || !new File(path).exists()) {
            FileDownloader.setContext(context);
            FileDownloader.download(CONFIG_URL, path);
        }
        ArrayList<DicaBookItem> books = new ArrayList<>();
        try (InputStream in = new FileInputStream(path)) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getElementsByTagName("product");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                DicaBookItem book = new DicaBookItem();
                book.code = e.getAttribute("code");
                book.bookContent = e.getAttribute("content");
                book.title = e.getAttribute("title");
                book.sizeCode = e.getAttribute("size");
                book.description = e.getAttribute("description");
                books.add(book);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return books;
    }
}
