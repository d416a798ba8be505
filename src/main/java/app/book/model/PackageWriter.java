package app.book.model;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Collects the finished pages of one cart item and writes them as the belrarel.xml package the
 * upload sends: belrarel (version 3.5, unit point) with creator, lastupdate and one book holding
 * a copy of every accepted page, in the order the pages were added.
 */
public class PackageWriter {

    /** The package being built. */
    private final Document document;

    /** The book element the pages go into. */
    private final Element book;

    /** Number of pages accepted so far. */
    private int pageCount;

    public PackageWriter(Context context) {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        document = doc;
        Element root = document.createElement("belrarel");
        root.setAttribute("version", "3.5");
        root.setAttribute("unit", "point");
        document.appendChild(root);
        Element creator = document.createElement("creator");
        creator.setTextContent("bleed convertor(belrarel generator)");
        root.appendChild(creator);
        Element lastUpdate = document.createElement("lastupdate");
        lastUpdate.setTextContent(new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(new Date()));
        root.appendChild(lastUpdate);
        book = document.createElement("book");
        book.setAttribute("count", "0");
        root.appendChild(book);
    }

    /**
     * Adds a copy of a finished page. A page whose design could not be loaded (no element) is
     * refused with false and nothing is added. Adding the same page twice puts it in twice.
     */
    public boolean addPage(Node page) {
        if (page == null || page.getNodeType() != Node.ELEMENT_NODE) {
            return false;
        }
        book.appendChild(document.importNode(page, true));
        pageCount++;
        book.setAttribute("count", String.valueOf(pageCount));
        return true;
    }

    /** Writes the package to path (UTF-8), replacing any earlier file; a failed write is printed. */
    public void save(String path) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter stringWriter = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(stringWriter));
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + stringWriter.toString();
            FileOutputStream os = new FileOutputStream(new File(path));
            try {
                os.write(xml.getBytes("UTF-8"));
            } finally {
                os.close();
            }
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
