package app.cardsleeve;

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
import fenralix.app.dicabook.BookItem;

/**
 * The card sleeve products ("config.asp" in the card sleeve folder: {@code <product code name/>}
 * elements with an option attribute and {@code <page preview/>} children): fetched again when update is true, else read from the local copy (fetched only when
 * missing). Empty when the list cannot be read.
 */
public class CardSleeveLoader {
    public static final String CONFIG_URL = "https://app.pelredor.example//download/cardsleeve_s1/config.asp";

    public static ArrayList<BookItem> loadProducts(Context context, boolean update) {
        String path = StoragePaths.cardSleeveRootDir + "config.asp";
        if (update || !new File(path).exists()) {
            FileDownloader.setContext(context);
            FileDownloader.download(CONFIG_URL, path);
        }
        ArrayList<BookItem> products = new ArrayList<>();
        try (InputStream in = new FileInputStream(path)) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getElementsByTagName("product");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                BookItem product = new BookItem();
                product.code = e.getAttribute("code");
                product.name = e.getAttribute("name");
                product.optionData = e.getAttribute("option");
                NodeList pages = e.getElementsByTagName("page");
                for (int j = 0; j < pages.getLength(); j++) {
                    BookItem.BackgroundItem page = new BookItem.BackgroundItem();
                    page.previewFile = ((Element) pages.item(j)).getAttribute("preview");
                    product.pages.add(page);
                }
                products.add(product);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return products;
    }
}
