/*
 * Loads one big-print page from up to three XML files and exposes their element nodes and
 * positioned items. The constructor parses the background file first, then the layout file if one
 * is named, then the icon file if one is named. Each time it takes the first page element of the
 * first book element and sorts that page's element children into the background node, the icon
 * lists and the image frames. Each collected item records its node and its x, y, width and height
 * attributes. A parsing error is printed and stops loading, leaving whatever was collected so far.
 */
package fenralix.app.bigprint;

import app.aluminum.util.ImageHelper;
import app.aluminum.util.XmlAttributes;

import app.storage.StoragePaths;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import document.BaseDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DesignPage extends BaseDocument {
    /**
     * First page of the background file; its children give the background node and designIcons.
     */
    public Node designPage;
    public Node backgroundNode;
    /**
     * First page of the layout file; the frames and the page size getters come from it.
     */
    public Node basePage;
    /**
     * First page of the icon file, or null when no icon file is named.
     */
    public Node overlayPage;
    public ArrayList<ImageFrame> frames;
    public ArrayList<IconItem> designIcons;
    public ArrayList<IconItem> baseIcons;
    public ArrayList<IconItem> overlayIcons;
    /**
     * Parsed layout file; stays null when layoutFile is empty.
     */
    public Document baseDoc;
    public Document designDoc;
    /** The photos of the frames, by frame index (null for an empty frame); set by the product that loads the page. */
    public ArrayList<app.mivavex.page.ImageItem> imageItemList = new ArrayList<app.mivavex.page.ImageItem>();

    /**
     * A photo slot read from an imageFrame element of the layout page; its bounds come from
     * NodeBounds.
     */
    public class ImageFrame extends NodeBounds {
        public ImageFrame(Node source) {
            super(source);
            if (source.getAttributes().getNamedItem("publogapp") != null) {
                String appmodeName = XmlAttributes.getAttribute(source, "publogapp");
                if (appmodeName.equals("왼쪽사진") || appmodeName.equals("오른쪽사진")) {
                }
            }
        }
    }

    /**
     * An icon image with its id and filename attributes; the background, layout and icon pages
     * each fill their own list of these.
     */
    public class IconItem extends NodeBounds {
        public String iconId;
        public String fileName;

        public IconItem(Node source) {
            super(source);
            this.iconId = XmlAttributes.getAttribute(source, "id");
            this.fileName = XmlAttributes.getAttribute(source, "filename");
        }
    }

    /**
     * Position and size of one element, read once from its x, y, width and height attributes in
     * the constructor; later changes to the node are not reflected in these fields.
     */
    public class NodeBounds implements Serializable {
        /** The page whose documents hold this element. */
        public DesignPage owner = DesignPage.this;
        public Node source;
        public float boxHeight;
        public float boxWidth;
        public float posX;
        public float posY;

        public NodeBounds(Node source) {
            this.source = source;
            this.posX = ImageHelper.getFloatAttribute(this.source, "x");
            this.posY = ImageHelper.getFloatAttribute(this.source, "y");
            this.boxWidth = ImageHelper.getFloatAttribute(this.source, "width");
            this.boxHeight = ImageHelper.getFloatAttribute(this.source, "height");
        }
    }

    /**
     * Reads the margin element's bleed attribute. Its space-separated numbers fill bleedValues in
     * order, so "1 2 3 4" gives {1, 2, 3, 4}, and an absent or empty attribute leaves all four at
     * zero.
     */
    public class MarginInfo implements Serializable {
        public float[] bleedValues = new float[4];
        public String bleed = "";

        public MarginInfo(Node source) {
            Element elt = (Element) source;
            if (elt.hasAttribute("type")) {
                source.getAttributes().getNamedItem("type").getTextContent();
            }
            if (elt.hasAttribute("bleed")) {
                this.bleed = XmlAttributes.getAttribute(source, "bleed");
            }
            if (!this.bleed.isEmpty()) {
                String[] bleeds = this.bleed.split(" ");
                for (int i = 0; i < bleeds.length; i++) {
                    this.bleedValues[i] = Float.valueOf(bleeds[i]).floatValue();
                }
            }
            if (elt.hasAttribute("user-cut")) {
                source.getAttributes().getNamedItem("user-cut").getTextContent();
            }
            if (elt.hasAttribute("text-cut")) {
                source.getAttributes().getNamedItem("text-cut").getTextContent();
            }
        }
    }

    /**
     * bgFile is always opened from the background directory. layoutFile and iconFile are read from
     * their own directories only when they are not empty, and iconFile may also be null.
     */
    public DesignPage(Context pContext, int rotation, String bgFile, String layoutFile, String iconFile, boolean getSize) {
        this.designPage = null;
        this.backgroundNode = null;
        this.basePage = null;
        this.overlayPage = null;
        this.frames = new ArrayList<>();
        this.designIcons = new ArrayList<>();
        this.baseIcons = new ArrayList<>();
        this.overlayIcons = new ArrayList<>();
        this.layoutFile = layoutFile;
        this.bgFile = bgFile;
        this.iconFile = iconFile;
        try {
            this.frames.clear();
            this.designIcons.clear();
            this.baseIcons.clear();
            this.overlayIcons.clear();
            this.backgroundNode = null;
            this.designPage = null;
            this.overlayPage = null;
            // One builder is reused for all three files, which are parsed one after another.
            DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            this.designDoc = parseFile(dBuilder, StoragePaths.bigPrintBackgroundDir + this.bgFile);
            NodeList nodeList = this.designDoc.getDocumentElement().getChildNodes();
            boolean findPage = false;
            int i = 0;
            // only the first "book" element is searched for its first "page"
            while (i < nodeList.getLength() && !findPage) {
                Node node = nodeList.item(i);
                // Type 1 is Node.ELEMENT_NODE, so text and comment nodes between elements are
                // skipped.
                if (node.getNodeType() == 1 && node.getNodeName().equals("book")) {
                    NodeList childNodes = node.getChildNodes();
                    int j = 0;
                    while (j < childNodes.getLength() && !findPage) {
                        Node childnode = childNodes.item(j);
                        if (childnode.getNodeType() == 1 && childnode.getNodeName().equals("page")) {
                            this.designPage = childnode;
                            findPage = true;
                        }
                        j++;
                    }
                    // Leaves the outer loop after the first book even when it had no page, so
                    // designPage then stays null.
                    break;
                }
                i++;
            }
            NodeList childe_list = this.designPage.getChildNodes();
            for (int i2 = 0; i2 < childe_list.getLength(); i2++) {
                Node child_node = childe_list.item(i2);
                if (child_node.getNodeType() == 1) {
                    // A child can match both tests: an image with type background and src res:icon
                    // becomes the background node and also an icon. If several background images
                    // exist, the last one wins.
                    if (child_node.getNodeName().equals("image") && child_node.getAttributes().getNamedItem("type").getTextContent().equals("background")) {
                        this.backgroundNode = child_node;
                    }
                    if (child_node.getNodeName().equals("image") && child_node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                        IconItem ii = new IconItem(child_node);
                        this.designIcons.add(ii);
                    }
                }
            }
            // The file name is cached here so getBackgroundFileName can return it without reading
            // the node again.
            if (this.backgroundNode != null) {
                this.backgroundFileName = this.backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
            }
            // Searches the layout file the same way as the background file: first book, then its
            // first page.
            if (!this.layoutFile.equals("")) {
                this.baseDoc = parseFile(dBuilder, StoragePaths.bigPrintLayoutDir + this.layoutFile);
                NodeList nodeList2 = this.baseDoc.getDocumentElement().getChildNodes();
                boolean findPage2 = false;
                int i3 = 0;
                while (i3 < nodeList2.getLength() && !findPage2) {
                    Node node2 = nodeList2.item(i3);
                    if (node2.getNodeType() == 1 && node2.getNodeName().equals("book")) {
                        NodeList childNodes2 = node2.getChildNodes();
                        int j2 = 0;
                        while (j2 < childNodes2.getLength() && !findPage2) {
                            Node childnode2 = childNodes2.item(j2);
                            if (childnode2.getNodeType() == 1 && childnode2.getNodeName().equals("page")) {
                                this.basePage = childnode2;
                                findPage2 = true;
                            }
                            j2++;
                        }
                        break;
                    }
                    i3++;
                }
            }
            // With no layout file the page has no frames or base icons, and the loop below is
            // skipped.
            NodeList childe_list2 = this.basePage == null ? null : this.basePage.getChildNodes();
            for (int i4 = 0; childe_list2 != null && i4 < childe_list2.getLength(); i4++) {
                Node child_node2 = childe_list2.item(i4);
                if (child_node2.getNodeType() == 1) {
                    // Frames are kept in document order, which is the frame index that
                    // imageItemList follows.
                    if (child_node2.getNodeName().equals("imageFrame")) {
                        ImageFrame image_frame = new ImageFrame(child_node2);
                        this.frames.add(image_frame);
                    }
                    if (child_node2.getNodeName().equals("image") && child_node2.getAttributes().getNamedItem("type").getTextContent().equals("icon")) {
                        IconItem ii2 = new IconItem(child_node2);
                        this.baseIcons.add(ii2);
                    }
                    if (child_node2.getNodeName().equals("margin")) {
                        new MarginInfo(child_node2);
                    }
                }
            }
            // An icon file that is null or empty leaves overlayPage null, so no overlay icons are
            // collected.
            if (!(this.iconFile == null || this.iconFile.equals(""))) {
                NodeList nodeList3 = parseFile(dBuilder, StoragePaths.bigPrintIconDir + this.iconFile).getDocumentElement().getChildNodes();
                boolean findPage3 = false;
                int i5 = 0;
                while (i5 < nodeList3.getLength() && !findPage3) {
                    Node node3 = nodeList3.item(i5);
                    if (node3.getNodeType() == 1 && node3.getNodeName().equals("book")) {
                        NodeList childNodes3 = node3.getChildNodes();
                        int j3 = 0;
                        while (j3 < childNodes3.getLength() && !findPage3) {
                            Node childnode3 = childNodes3.item(j3);
                            if (childnode3.getNodeType() == 1 && childnode3.getNodeName().equals("page")) {
                                this.overlayPage = childnode3;
                                findPage3 = true;
                            }
                            j3++;
                        }
                        break;
                    }
                    i5++;
                }
            }
            if (this.overlayPage != null) {
                NodeList childe_list3 = this.overlayPage.getChildNodes();
                for (int i6 = 0; i6 < childe_list3.getLength(); i6++) {
                    Node child_node3 = childe_list3.item(i6);
                    // Only image elements typed icon become overlay icons; other children of the
                    // icon page are ignored.
                    if (child_node3.getNodeType() == 1 && child_node3.getNodeName().equals("image") && child_node3.getAttributes().getNamedItem("type").getTextContent().equals("icon")) {
                        this.overlayIcons.add(new IconItem(child_node3));
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e2) {
            e2.printStackTrace();
        } catch (SAXException e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Closes the stream in finally so it is released whether parsing succeeds or throws.
     */
    private static Document parseFile(DocumentBuilder dBuilder, String path) throws IOException, SAXException {
        FileInputStream in = new FileInputStream(path);
        try {
            return dBuilder.parse(in);
        } finally {
            in.close();
        }
    }

    /**
     * Returns null when the background page had no background image.
     */
    public String getBackgroundFileName() {
        if (this.backgroundNode != null) {
            return this.backgroundFileName;
        }
        return null;
    }

    /**
     * Returns 0 when no design page was found. Otherwise it returns the height attribute of the
     * layout page; for example, a layout page with height="1200" gives 1200.
     */
    public float getPageHeight() {
        if (this.designPage == null) {
            return 0.0f;
        }
        return ImageHelper.getFloatAttribute(this.basePage, "height");
    }

    /**
     * Same as getPageHeight, but for the width attribute.
     */
    public float getPageWidth() {
        if (this.designPage == null) {
            return 0.0f;
        }
        return ImageHelper.getFloatAttribute(this.basePage, "width");
    }
}
