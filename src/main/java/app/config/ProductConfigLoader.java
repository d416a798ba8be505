/*
 * Builds product and option lists from an XML config and reads sale prices back from a local copy
 * of it. The constructor does everything at once: it downloads the config to a file under
 * `StoragePaths.longStickerRootDir`, opens a stream for the same URL and parses it with DOM. It
 * walks only the root's direct children, filling `options` and `products`. The static
 * `loadSalePrices` never parses the network copy; it reads the local file written by a download.
 * Calling it with `update` true and later with false gives prices from a fresh copy.
 */
package app.config;

import android.content.Context;

import app.aluminum.util.ItemGrouper;
import app.book.model.Tag;
import app.storage.StoragePaths;
import app.storage.FileDownloader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import fenralix.app.dicabook.BookItem;
import fenralix.app.dicabook.BookItem.BackgroundItem;
import fenralix.app.dicabook.BookItem.ProductExtra;

/**
 * Downloads the long-sticker config and fills options from the fenralix_product_option section and
 * products from the fenralix_product_list section, all inside the constructor.
 */
public class ProductConfigLoader {

    /**
     * Set once in the constructor; the same URL is also written out literally in `loadSalePrices`.
     */
    public String configUrl;

    /**
     * Filled by the constructor, one `BookItem` per `product` element, in document order; it keeps
     * growing across every product-list section.
     */
    public ArrayList<BookItem> products = new ArrayList<BookItem>();
    /**
     * Holds the options of the last `fenralix_product_option` section only, because each such
     * section clears it first.
     */
    public ArrayList<Tag> options = new ArrayList<Tag>();

    public ProductConfigLoader(Context context) {
        InputStream is = null;
        FileDownloader.setContext(context);

        configUrl = "https://app100.ixritra.example//download/longsticker_s1/config.asp";

        try {
            // Writes a local copy that `loadSalePrices` reads later. The data parsed below comes
            // from the stream opened next, not from this file.
            FileDownloader.download(configUrl, StoragePaths.longStickerRootDir + "config.asp");
            is = FileDownloader.openStream(configUrl);

            // If no stream is available, nothing is parsed, no exception is raised, and both lists
            // stay empty.
            if (is != null) {
                DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document document;
                try {
                    // If parsing throws, the finally block still closes the stream, and the
                    // `SAXException` or `IOException` reaches the catch clauses at the end.
                    document = docBuilder.parse(is);
                } finally {
                    is.close();
                }

                // Only the root's immediate children are checked, so sections nested deeper are
                // never found.
                NodeList nlList = document.getDocumentElement().getChildNodes();

                for (int i = 0; i < nlList.getLength(); i++) {
                    // The node-type test comes first so that whitespace and text nodes between
                    // elements are skipped.
                    if (nlList.item(i).getNodeType() == Node.ELEMENT_NODE
                        && nlList.item(i).getNodeName().equals("fenralix_product_option")) {

                        NodeList fenralix_product_option = nlList.item(i).getChildNodes();

                        // The options list is cleared for every fenralix_product_option section, so
                        // only the last one survives. Products instead accumulate across every
                        // fenralix_product_list section.
                        options.clear();
                        for (int k = 0; k < fenralix_product_option.getLength(); k++) {
                            if (fenralix_product_option.item(k).getNodeType() == Node.ELEMENT_NODE
                                && fenralix_product_option.item(k).getNodeName().equals("option")) {
                                Tag option = new Tag();
                                Element tempElement = (Element) fenralix_product_option.item(k);
                                // `getAttribute` returns an empty string for a missing attribute,
                                // so `label` is never null.
                                option.label = tempElement.getAttribute("book_size");
                                // `parseInt` throws `NumberFormatException` on a missing or
                                // non-numeric `product_count`. None of the catch clauses below
                                // handle it, so it escapes the constructor. For example, "12"
                                // gives 12 and "" throws.
                                option.count = Integer.parseInt(tempElement.getAttribute("product_count"));
                                options.add(option);
                            }
                        }
                    } else if (nlList.item(i).getNodeType() == Node.ELEMENT_NODE
                               && nlList.item(i).getNodeName().equals("fenralix_product_list")) {
                        NodeList fenralix_product_list = nlList.item(i).getChildNodes();

                        for (int k = 0; k < fenralix_product_list.getLength(); k++) {
                            // Fresh lists are made for every child node, including text nodes, so
                            // no product shares its `items` or `extras` list with another.
                            ArrayList<BackgroundItem> items = new ArrayList<BackgroundItem>();
                            items.clear();

                            ArrayList<ProductExtra> extras = new ArrayList<ProductExtra>();
                            extras.clear();

                            if (fenralix_product_list.item(k).getNodeType() == Node.ELEMENT_NODE
                                && fenralix_product_list.item(k).getNodeName().equals("product")) {

                                NodeList product = fenralix_product_list.item(k).getChildNodes();

                                // A field whose element is absent keeps its default value. If an
                                // element appears twice, the later value overwrites the earlier
                                // one.
                                final BookItem book = new BookItem();

                                // Each recognised child element name sets one field from its text
                                // content; unknown element names are ignored.
                                for (int moo = 0; moo < product.getLength(); moo++) {
                                    if (product.item(moo).getNodeType() == Node.ELEMENT_NODE
                                        && product.item(moo).getNodeName().equals("book_type")) {
                                        book.bookType = product.item(moo).getTextContent();
                                    } else if (product.item(moo).getNodeType() == Node.ELEMENT_NODE
                                              && product.item(moo).getNodeName().equals("book_size")) {
                                        book.bookSize = product.item(moo).getTextContent();
                                    } else if (product.item(moo).getNodeType() == Node.ELEMENT_NODE
                                               && product.item(moo).getNodeName().equals("version")) {
                                        // An uncaught `NumberFormatException` here also aborts the
                                        // whole constructor. For example, "3" gives 3.
                                        book.version = Integer.parseInt(product.item(moo).getTextContent());
                                    } else if (product.item(moo).getNodeType() == Node.ELEMENT_NODE
                                               && product.item(moo).getNodeName().equals("size")) {
                                        // `Float.parseFloat` accepts forms like "2.5", which gives
                                        // 2.5f; any non-numeric text throws uncaught.
                                        book.size = Float.parseFloat(product.item(moo).getTextContent());
                                    } else if (product.item(moo).getNodeType() == Node.ELEMENT_NODE
                                               && product.item(moo).getNodeName().equals("name")) {
                                        book.name = product.item(moo).getTextContent();
                                    } else if (product.item(moo).getNodeType() == Node.ELEMENT_NODE
                                               && product.item(moo).getNodeName().equals("book_content")) {
                                        book.bookContent = product.item(moo).getTextContent();
                                    } else if (product.item(moo).getNodeType() == Node.ELEMENT_NODE
                                               && product.item(moo).getNodeName().equals("origin_price")) {
                                        // Prices are kept as raw text, with no numeric parsing.
                                        book.originPrice = product.item(moo).getTextContent();
                                    } else if (product.item(moo).getNodeType() == Node.ELEMENT_NODE
                                               && product.item(moo).getNodeName().equals("sale_price")) {
                                        book.salePrice = product.item(moo).getTextContent();
                                    } else if (product.item(moo).getNodeType() == Node.ELEMENT_NODE
                                               && product.item(moo).getNodeName().equals("need_img")) {
                                        book.needImg = product.item(moo).getTextContent();
                                    } else if (product.item(moo).getNodeType() == Node.ELEMENT_NODE
                                               && product.item(moo).getNodeName().equals("code")) {
                                        book.code = product.item(moo).getTextContent();
                                    } else if (product.item(moo).getNodeType() == Node.ELEMENT_NODE
                                               && product.item(moo).getNodeName().equals("item")) {
                                        // Each `item` element becomes one `BackgroundItem` built
                                        // from its `type`, `xml` and `thumb` attributes, in
                                        // document order.
                                        final BackgroundItem item = new BackgroundItem();

                                        Element element = (Element) product.item(moo);
                                        item.type = element.getAttribute("type");
                                        item.xml = element.getAttribute("xml");
                                        item.thumb = element.getAttribute("thumb");

                                        items.add(item);
                                    }
                                }

                                book.backgroundItems = items;
                                book.productExtras = extras;

                                // A product is added even when none of its children were
                                // recognised.
                                products.add(book);
                            }
                        }
                    }
                }
            }

            if (is != null) {
                is.close();
            }

        } catch (IOException e) {
            // Each failure is only printed. The object is still built, and it keeps whatever was
            // added before the failure.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * With `update` true, this only downloads and returns the starting list unchanged. With false,
     * it parses the local file and appends each product's sale prices.
     */
    public static ArrayList<String> loadSalePrices(Context context, boolean update) {
        // Prices are appended after whatever entries `ItemGrouper.createList` supplies.
        ArrayList<String> salePrices = ItemGrouper.createList(context);
        // The path is the same file the constructor downloads to.
        String fileName = PathJoiner.join(new StringBuilder(), StoragePaths.longStickerRootDir, "config.asp");

        if (update) {
            FileDownloader.download("https://app100.ixritra.example//download/longsticker_s1/config.asp", fileName);
        } else {
            try {
                // A missing file throws `FileNotFoundException`, which is an `IOException`. It is
                // caught below, and the starting list is returned.
                FileInputStream fis = new FileInputStream(fileName);

                Document document;
                try {
                DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    document = docBuilder.parse(fis);
                } finally {
                    fis.close();
                }

                NodeList nlList = document.getDocumentElement().getChildNodes();

                for (int i = 0; i < nlList.getLength(); i++) {
                    if (nlList.item(i).getNodeType() == Node.ELEMENT_NODE
                        && nlList.item(i).getNodeName().equals("fenralix_product_list")) {
                        // Switches to the first fenralix_product_list only, and later sections are
                        // ignored. If none exists, the next loop walks the root's own children
                        // instead.
                        nlList = nlList.item(i).getChildNodes();
                        break;
                    }
                }

                // Only direct `product` children are checked, so a product nested in another
                // element is skipped.
                for (int k = 0; k < nlList.getLength(); k++) {
                    if (nlList.item(k).getNodeType() == Node.ELEMENT_NODE
                        && nlList.item(k).getNodeName().equals("product")) {
                        NodeList product = nlList.item(k).getChildNodes();

                        // Every `sale_price` child is appended, in document order. A product with
                        // two of them adds two entries, and one with none adds nothing, so indices
                        // need not match products.
                        for (int foo = 0; foo < product.getLength(); foo++) {
                            Node node = product.item(foo);
                            if (node.getNodeType() == Node.ELEMENT_NODE
                                && node.getNodeName().equals("sale_price")) {
                                salePrices.add(node.getTextContent());
                            }
                        }
                    }
                }

            } catch (IOException e) {
                // Parsing finishes before any price is added, so a parse failure returns the
                // starting list alone.
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
        }

        return salePrices;
    }
}
