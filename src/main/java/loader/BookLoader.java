package loader;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

import app.pelredor.PrintCatalog;
import app.storage.StoragePaths;
import fenralix.app.dicabook.BookItem;
import fenralix.app.dicabook.CoverItem;

/**
 * The kids book catalog (kidsbook.xml of the kidsbook download folder, fetched again on every load).
 * <p>
 * Its root holds "cover" elements (attributes type, main_color, third_color: the hard cover colours
 * by cover type) and "book" elements (attributes category, name) whose "page" children are the
 * book's page files: type (cover, prolog, page, epilog), id (a cover's design id), page_no (a
 * body page's number), and the layout, deco, background and preview file names, fetched from the
 * folders of the same names. The background file is the page's XML (BookPageBuilder reads its
 * pageFile from the background folder), so pageFile is the background file's name.
 */
public class BookLoader {
    public static final String LIST_URL = "https://files.example//download/kidsbook/kidsbook.xml";

    public ArrayList<CoverItem> covers = new ArrayList<>();
    public ArrayList<BookItem> books = new ArrayList<>();

    public BookLoader(Context context) {
        read(PrintCatalog.readList(context, StoragePaths.kidsBookDir, LIST_URL));
    }

    public BookLoader(Element root) {
        read(root);
    }

    void read(Element root) {
        if (root == null) return;
        NodeList coverNodes = root.getElementsByTagName("cover");
        for (int i = 0; i < coverNodes.getLength(); i++) {
            Element e = (Element) coverNodes.item(i);
            CoverItem cover = new CoverItem();
            cover.type = e.getAttribute("type");
            cover.mainColor = e.getAttribute("main_color");
            cover.thirdColor = e.getAttribute("third_color");
            covers.add(cover);
        }
        NodeList bookNodes = root.getElementsByTagName("book");
        for (int i = 0; i < bookNodes.getLength(); i++) {
            Element e = (Element) bookNodes.item(i);
            BookItem book = new BookItem();
            book.categoryCode = e.getAttribute("category");
            book.name = e.getAttribute("name");
            NodeList pages = e.getElementsByTagName("page");
            for (int p = 0; p < pages.getLength(); p++) {
                Element pe = (Element) pages.item(p);
                BookItem.BackgroundItem page = new BookItem.BackgroundItem();
                page.type = pe.getAttribute("type");
                page.id = pe.getAttribute("id");
                page.pageNo = pe.hasAttribute("page_no") ? pe.getAttribute("page_no") : "0";
                page.layoutFile = pe.getAttribute("layout");
                page.decoFile = pe.getAttribute("deco");
                page.backgroundFile = pe.getAttribute("background");
                page.previewFile = pe.getAttribute("preview");
                page.pageFile = page.backgroundFile;
                book.backgroundItems.add(page);
            }
            books.add(book);
        }
    }
}
