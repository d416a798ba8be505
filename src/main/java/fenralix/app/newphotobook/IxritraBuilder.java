/*
 * Fetches one product's design catalog as XML text and turns it into four lists: covers with their
 * spine rows, categories with options, designs with their backgrounds, and section names. The
 * constructor does the fetch, then parse, then writes the same text to local storage. Any
 * exception in these steps is printed and swallowed, so the lists keep whatever parse had added
 * before the failure. The no-argument constructor plus a call to parse builds a catalog from XML
 * text already at hand, with no download and no file written.
 */
package fenralix.app.newphotobook;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import catalog.Category;
import fenralix.app.dicabook.BookItem;
import fenralix.app.dicabook.CoverItem;
import model.OptionPair;

/**
 * The design catalog of an ixritra product, read from the shop's server
 * (design_<product key>.xml): the covers of each size, the design categories with their product
 * options (and the book's price with each), the designs (book templates with their page backgrounds: type, key, page, xml, layout,
 * deco and thumb files) and the catalog sections.
 * Lists stay empty when the catalog cannot be read.
 */
public class IxritraBuilder {

    public static final String BASE_URL = "https://files.ixritra.example/download/ixritra_s8/xml/";

    public ArrayList<CoverItem> coverItems = new ArrayList<CoverItem>();
    public ArrayList<Category> categories = new ArrayList<Category>();
    public ArrayList<BookItem> bookItems = new ArrayList<BookItem>();
    public ArrayList<PageItem> pageItems = new ArrayList<PageItem>();

    /** An empty catalog, for parse. */
    public IxritraBuilder() {
    }

    /** The catalog of product, fetched and kept (as the cart's ProductCatalog reads it) under StoragePaths.ixritraRootDir. */
    public IxritraBuilder(Context context, int product) {
        try {
            String name = "design_" + ImageUtils.productKey(product) + ".xml";
            // The file name is built from the product key, and the same name is used for the
            // download and the local copy.
            String xml = FileDownloader.fetchString(context, BASE_URL + name);
            // A null fetch result leaves every list empty and writes no file.
            if (xml != null) {
                parse(xml);
                // The directory is created first because Files.write does not create missing
                // parent directories.
                new java.io.File(StoragePaths.ixritraRootDir).mkdirs();
                // Written only after parse returns, so text that fails to parse is never stored.
                // An existing file of the same name is overwritten.
                java.nio.file.Files.write(new java.io.File(StoragePaths.ixritraRootDir + name).toPath(), xml.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parse(String xml) throws Exception {
        // The text is re-encoded as UTF-8 bytes before parsing.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
        // getElementsByTagName matches descendants at any depth in document order, so cover
        // elements are found wherever they are nested.
        NodeList covers = root.getElementsByTagName("cover");
        for (int i = 0; i < covers.getLength(); i++) {
            Element e = (Element) covers.item(i);
            CoverItem cover = new CoverItem();
            cover.key = e.getAttribute("key");
            cover.name = e.getAttribute("name");
            cover.pageHeight = number(e.getAttribute("pageHeight"));
            cover.marginLeft = number(e.getAttribute("marginLeft"));
            // Searches only inside this cover, so each spine row belongs to the cover that
            // contains it.
            NodeList rows = e.getElementsByTagName("spine");
            for (int j = 0; j < rows.getLength(); j++) {
                Element r = (Element) rows.item(j);
                CoverItem.Row row = new CoverItem.Row();
                // The row's fields take attributes under other names: left gets pages, top gets y,
                // width gets width, and height gets the paper string.
                row.left = number(r.getAttribute("pages"));
                row.top = number(r.getAttribute("y"));
                row.width = number(r.getAttribute("width"));
                row.height = r.getAttribute("paper");
                cover.rects.add(row);
            }
            coverItems.add(cover);
        }
        NodeList list = root.getElementsByTagName("category");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            Category category = new Category();
            category.key = e.getAttribute("key");
            category.name = e.getAttribute("name");
            // The order value is parsed as a float and then truncated, so "2.7" becomes 2.
            category.sortOrder = (int) number(e.getAttribute("order"));
            NodeList options = e.getElementsByTagName("option");
            for (int j = 0; j < options.getLength(); j++) {
                Element o = (Element) options.item(j);
                OptionPair option = new OptionPair();
                option.productType = o.getAttribute("productType");
                option.subType = o.getAttribute("subType");
                // A missing or empty price leaves the option's default price. A value such as
                // "12.5" makes parseInt throw, which ends the whole parse.
                if (!o.getAttribute("price").isEmpty()) option.price = Integer.parseInt(o.getAttribute("price"));
                category.options.add(option);
            }
            categories.add(category);
        }
        NodeList designs = root.getElementsByTagName("design");
        for (int i = 0; i < designs.getLength(); i++) {
            Element e = (Element) designs.item(i);
            BookItem book = new BookItem();
            book.code = e.getAttribute("code");
            book.name = e.getAttribute("name");
            book.bookType = e.getAttribute("style");
            book.version = (int) number(e.getAttribute("version"));
            NodeList backgrounds = e.getElementsByTagName("background");
            for (int j = 0; j < backgrounds.getLength(); j++) {
                Element b = (Element) backgrounds.item(j);
                BookItem.BackgroundItem background = new BookItem.BackgroundItem();
                background.type = b.getAttribute("type");
                background.xml = b.getAttribute("xml");
                background.thumb = b.getAttribute("thumb");
                background.key = b.getAttribute("key");
                // The page number is set only when the attribute is present, otherwise the item's
                // default stays.
                if (!b.getAttribute("page").isEmpty()) background.pageNumber = b.getAttribute("page");
                // The xml attribute fills three fields: xml, title and fileName.
                background.title = background.fileName = background.xml;
                // The layout attribute is stored in author and the deco attribute in note.
                background.author = b.getAttribute("layout");
                background.note = b.getAttribute("deco");
                book.backgroundItems.add(background);
            }
            bookItems.add(book);
        }
        NodeList sections = root.getElementsByTagName("section");
        for (int i = 0; i < sections.getLength(); i++) {
            // Only the name of each section is read.
            PageItem section = new PageItem();
            section.name = ((Element) sections.item(i)).getAttribute("name");
            pageItems.add(section);
        }
    }

    static float number(String s) {
        // DOM getAttribute returns an empty string for a missing attribute, which counts as 0
        // here. Non-numeric text such as "abc" throws NumberFormatException.
        return s.isEmpty() ? 0 : Float.parseFloat(s);
    }
}
