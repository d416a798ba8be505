package app.book.model;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * One page of a photo print order (print.xml): belrarel (version 3.5, unit pixel) holding a book
 * whose imagecount is the number of prints, and a page with the photo as the upload sends it.
 * The upload builds one per photo and moves the later pages into the first one's book.
 */
public class XmlPageBuilder {

    /** The document of this page. */
    public Document document;
    /** The book element; its imagecount attribute holds imageCount. */
    public Node bookNode;
    /** The page element added by addPage; null before. */
    public Node pageNode;
    /** Prints of the pages in the book (each photo counts its sampleRate). */
    public int imageCount;

    public XmlPageBuilder(Context context) {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        Element root = document.createElement("belrarel");
        root.setAttribute("version", "3.5");
        root.setAttribute("unit", "pixel");
        document.appendChild(root);
        Element book = document.createElement("book");
        book.setAttribute("imagecount", "0");
        root.appendChild(book);
        bookNode = book;
    }

    /**
     * Adds the page of one photo: the uploaded file fileName (found at imageUrl + fileName), its
     * preview previewName, its pixel size, print size, rotation, crop and number of prints.
     */
    public void addPage(MediaFile file, String imageUrl, String fileName, String previewName) {
        Element page = document.createElement("page");
        page.setAttribute("width", String.valueOf(file.printWidth > 0 ? file.printWidth : file.widthPx));
        page.setAttribute("height", String.valueOf(file.printHeight > 0 ? file.printHeight : file.heightPx));
        page.setAttribute("size", app.storage.ImageUtils.PRINT_SIZES[file.zoomLevel]);
        page.setAttribute("count", String.valueOf(file.sampleRate));
        page.setAttribute("preview", previewName);
        Element image = document.createElement("image");
        image.setAttribute("filename", fileName);
        image.setAttribute("src", (imageUrl == null ? "" : imageUrl) + fileName);
        image.setAttribute("src-width", String.valueOf(file.widthPx));
        image.setAttribute("src-height", String.valueOf(file.heightPx));
        image.setAttribute("angle", String.valueOf(file.rotation));
        if (file.cropLeft >= 0 && file.cropTop >= 0 && file.cropRight >= 0 && file.cropBottom >= 0) {
            image.setAttribute("crop-left", String.valueOf(file.cropLeft));
            image.setAttribute("crop-top", String.valueOf(file.cropTop));
            image.setAttribute("crop-right", String.valueOf(file.cropRight));
            image.setAttribute("crop-bottom", String.valueOf(file.cropBottom));
        }
        page.appendChild(image);
        bookNode.appendChild(page);
        pageNode = page;
        imageCount += file.sampleRate;
        ((Element) bookNode).setAttribute("imagecount", String.valueOf(imageCount));
    }
}
