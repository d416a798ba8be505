package fenralix.app.canvas;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.mivavex.page.ImageItem;
import app.storage.StoragePaths;

/**
 * A canvas frame's design as its template file (StoragePaths.canvasXmlDir + xmlName) gives it:
 * the first book > page element and the file name of its background image (the image element
 * of type "background"). A template that is missing or unreadable leaves rootNode null and
 * backgroundName "".
 */
public class CanvasProject {

    /** The parsed template; null when it could not be read. */
    public Document document;
    /** The design's page element. */
    public Node rootNode;
    /** File name of the page's background image. */
    public String backgroundName = "";
    /** The photo slots of the page (imageFrame elements). */
    public ArrayList<ImageSlot> imageSlots = new ArrayList<ImageSlot>();
    /** The icons of the page (image elements of type "icon"; their ids say "low" or "high"). */
    public ArrayList<FrameSlot> frameSlots = new ArrayList<FrameSlot>();
    /** The photo of each slot, by slot index (null for an empty slot); set by whoever loads it for a product. */
    public ArrayList<ImageItem> imageItemList = new ArrayList<ImageItem>();

    public CanvasProject(Context context, int frameType, String xmlName) {
        try (InputStream in = new FileInputStream(StoragePaths.canvasXmlDir + xmlName)) {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        NodeList books = document.getDocumentElement().getElementsByTagName("book");
        if (books.getLength() == 0) return;
        NodeList children = books.item(0).getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("page")) {
                rootNode = child;
                break;
            }
        }
        if (rootNode == null) return;
        NodeList elements = rootNode.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            Node element = elements.item(i);
            if (element.getNodeType() != Node.ELEMENT_NODE) continue;
            if (element.getNodeName().equals("imageFrame")) {
                imageSlots.add(new ImageSlot(element));
            } else if (element.getNodeName().equals("image") && ((Element) element).getAttribute("type").equals("icon")) {
                frameSlots.add(new FrameSlot(element));
            }
        }
        NodeList items = rootNode.getChildNodes();
        for (int i = 0; i < items.getLength(); i++) {
            Node item = items.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("image")
                    && ((Element) item).getAttribute("type").equals("background")) {
                backgroundName = ((Element) item).getAttribute("filename");
                break;
            }
        }
    }

    /** A photo slot (imageFrame element) of the page. */
    public class ImageSlot implements Serializable {
        /** The project whose document holds this slot. */
        public CanvasProject owner = CanvasProject.this;
        public Node node;

        public ImageSlot(Node aNode) {
            node = aNode;
        }
    }

    /** An icon of the page, laid under ("low") or over ("high") the photos. */
    public class FrameSlot implements Serializable {
        public Node node;

        public FrameSlot(Node aNode) {
            node = aNode;
        }
    }
}
