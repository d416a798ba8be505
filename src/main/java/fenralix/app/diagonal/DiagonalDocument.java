package fenralix.app.diagonal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.mivavex.page.ImageItem;
import app.storage.StoragePaths;

/**
 * The page of a diagonal frame read from its layout file (under StoragePaths.diagonalLayoutDir):
 * the first page of the first book (root), its image frames in document order and its layers
 * (elements whose id says "low" or "high"; under a "layers" element), the background picture its
 * "background" image names, and the photos for the frames (images, slot order). document is the
 * parsed file; frameDocument is the document frames are copied into (the same one here).
 */
public class DiagonalDocument {

    /** An image frame: its element and position/size in page units. */
    public static class DiagonalFrame {
        public Element element;
        public float x, y, width, height;

        public DiagonalFrame(Element element) {
            this.element = element;
            this.x = number(element.getAttribute("x"));
            this.y = number(element.getAttribute("y"));
            this.width = number(element.getAttribute("width"));
            this.height = number(element.getAttribute("height"));
        }
    }

    /** A decoration layer: its element and id. */
    public static class DiagonalLayer {
        public Element element;
        public String id;

        public DiagonalLayer(Element element) {
            this.element = element;
            this.id = element.getAttribute("id");
        }
    }

    public Document document;
    public Document frameDocument;
    public Node root;
    public float width, height;
    public String backgroundFileName;
    public ArrayList<DiagonalFrame> frames = new ArrayList<>();
    public ArrayList<DiagonalLayer> layers = new ArrayList<>();
    public ArrayList<ImageItem> images = new ArrayList<>();

    static float number(String text) {
        try {
            return Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /** Reads layoutFile; a missing or unreadable file leaves the page empty (root null). */
    public DiagonalDocument(String layoutFile, ArrayList<ImageItem> images) {
        this.images = images == null ? new ArrayList<ImageItem>() : images;
        File file = new File(StoragePaths.diagonalLayoutDir + layoutFile);
        if (layoutFile == null || !file.isFile()) return;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            frameDocument = document;
            NodeList books = document.getDocumentElement().getElementsByTagName("book");
            if (books.getLength() == 0) return;
            NodeList pages = ((Element) books.item(0)).getElementsByTagName("page");
            if (pages.getLength() == 0) return;
            Element page = (Element) pages.item(0);
            root = page;
            width = number(page.getAttribute("width"));
            height = number(page.getAttribute("height"));
            NodeList children = page.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                Element child = (Element) children.item(i);
                if (child.getNodeName().equals("imageFrame")) {
                    frames.add(new DiagonalFrame(child));
                } else if (child.getNodeName().equals("image") && child.getAttribute("type").equals("background")) {
                    backgroundFileName = child.getAttribute("filename");
                } else if (child.getNodeName().equals("layers")) {
                    NodeList layerNodes = child.getChildNodes();
                    for (int j = 0; j < layerNodes.getLength(); j++) {
                        if (layerNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
                            layers.add(new DiagonalLayer((Element) layerNodes.item(j)));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The page width as the frame hangs: the layout is drawn landscape, so a portrait frame
     * ("height") has the page height as its width.
     */
    public float containerWidth(String orientation) {
        return "width".equals(orientation) ? width : height;
    }

    public float containerHeight(String orientation) {
        return "width".equals(orientation) ? height : width;
    }
}
