/*
 * Fills a print design's image frames with photos and writes the result as belrarel.xml. write
 * parses the design file and walks book, page and imageFrame children with a single photo counter,
 * so frames across all pages take photos in document order. addImage derives each photo's file
 * name, shown size and rotation and appends image and thumbnail elements. The document is then
 * serialized with a fixed UTF-8 header and written over belrarelPath.
 */
package printers;

import app.config.UrlBuilder;
import app.mivavex.page.ImageItem;
import app.upload.UploadDialog;
import fenralix.app.sticker.StickerItem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Writes belrarel.xml for a print product (wallet, polaroid, square and partition prints): the
 * print's design with one photo in each book > page > imageFrame, in document order. Each frame
 * gets an image element placed by the photo's crop (pp_0000.jpg, pp_0001.jpg, ... under the
 * upload folder) and a thumbnail (dir + "thumbnail/01_preview.jpg", ...). Frames past the last
 * photo are left empty.
 */
public class PodliteWriter {

    /** Fills designFile's frames with images and writes the result to belrarelPath. */
    public static void write(String belrarelPath, String dir, String designFile, ArrayList<ImageItem> images) {
        // Any failure (unreadable design, bad frame attribute, write error) is only printed, so
        // the caller cannot tell whether the file was written.
        try {
            FileInputStream stream = new FileInputStream(designFile);
            Document document;
            try {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
            } finally {
                // Closed in finally so a parse error does not leave the design file open.
                stream.close();
            }

            // Shared across books and pages. With two pages of three frames and four photos, page
            // one takes photos 0 to 2, page two's first frame takes photo 3, and its other two
            // frames stay empty.
            int imageIndex = 0;
            NodeList bookNodes = document.getDocumentElement().getChildNodes();
            for (int i = 0; i < bookNodes.getLength(); i++) {
                // Only direct children are visited, so frames nested deeper than book > page >
                // imageFrame are not filled.
                if (!isElement(bookNodes.item(i), "book")) continue;
                NodeList pageNodes = bookNodes.item(i).getChildNodes();
                for (int j = 0; j < pageNodes.getLength(); j++) {
                    if (!isElement(pageNodes.item(j), "page")) continue;
                    NodeList frameNodes = pageNodes.item(j).getChildNodes();
                    for (int k = 0; k < frameNodes.getLength(); k++) {
                        Node frame = frameNodes.item(k);
                        // Skips rather than breaks, so the walk continues once photos run out but
                        // adds nothing.
                        if (!isElement(frame, "imageFrame") || imageIndex >= images.size()) continue;
                        addImage(document, (Element) frame, images.get(imageIndex), imageIndex, dir);
                        imageIndex++;
                    }
                }
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The transformer's own declaration is dropped so the fixed UTF-8 header below is the
            // only one.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + writer.toString();

            FileOutputStream out = new FileOutputStream(new File(belrarelPath));
            try {
                // Encoded as UTF-8 to match the declared encoding.
                out.write(xml.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isElement(Node node, String name) {
        return node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name);
    }

    /** Adds the image and thumbnail elements of photo number index to frame. */
    private static void addImage(Document document, Element frame, ImageItem photo, int index, String dir) {
        // A missing or non-numeric attribute throws NumberFormatException, which aborts the whole
        // write.
        float frameWidth = Float.parseFloat(frame.getAttribute("width"));
        float frameHeight = Float.parseFloat(frame.getAttribute("height"));
        float frameX = Float.parseFloat(frame.getAttribute("x"));
        float frameY = Float.parseFloat(frame.getAttribute("y"));

        // width/height and rotation as the photo is shown, as read back from the cart (its size read from the file where unknown)
        photo.loadImageSize();
        int rotation = (int) photo.rotation;
        // For 90 or 270, width and height swap. A 4000x3000 photo rotated 90 gets src-width 3000
        // and src-height 4000.
        boolean turned = rotation == 90 || rotation == 270;

        // Index 7 with extension "JPG" gives "pp_0007.jpg".
        String fileName = "pp_" + String.format(Locale.ENGLISH, "%04d.", index) + photo.getExtension().toLowerCase(Locale.ENGLISH);
        Element image = document.createElement("image");
        image.setAttribute("filename", fileName);
        image.setAttribute("src", UrlBuilder.concat("https://files.example/storage/", UploadDialog.statusMessage) + fileName);
        image.setAttribute("src-width", Integer.toString((int) (turned ? photo.height : photo.width)));
        image.setAttribute("src-height", Integer.toString((int) (turned ? photo.width : photo.height)));

        StickerItem.placeCrop(image, photo, frameX, frameY, frameWidth, frameHeight);
        // Rotation is carried only by rotate-flip. Any rotation other than 90, 180 or 270 is
        // written as "none".
        image.setAttribute("angle", "0.0");
        if (rotation == 90) image.setAttribute("rotate-flip", "rotate90");
        else if (rotation == 180) image.setAttribute("rotate-flip", "rotate180");
        else if (rotation == 270) image.setAttribute("rotate-flip", "rotate270");
        else image.setAttribute("rotate-flip", "none");
        image.setAttribute("align", "stretch");
        image.setAttribute("filter", "color:none");
        frame.appendChild(image);

        Element thumbnail = document.createElement("thumbnail");
        // One-based and at least two digits: index 0 gives dir + "thumbnail/01_preview.jpg", and
        // index 99 gives "100_preview.jpg".
        thumbnail.appendChild(document.createCDATASection(String.format(Locale.ENGLISH, "%s%s%02d_preview.%s", dir, "thumbnail/", index + 1, "jpg")));
        frame.appendChild(thumbnail);
    }
}
