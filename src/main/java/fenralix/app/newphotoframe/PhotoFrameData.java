/*
 * Parses a frame layout XML file into a DOM when the object is built. It keeps the first page
 * element under the first book element, plus that page's imageFrame children as bounds objects.
 * Depending on ImageUtils.usesBackgroundImage(type), it also keeps either a background image node
 * or margin info from the same page. IOException, ParserConfigurationException and SAXException
 * are printed and swallowed, which leaves the fields only partly filled. The page size getters
 * return 0 when no page was found.
 */
package fenralix.app.newphotoframe;

import app.aluminum.util.ImageHelper;
import app.aluminum.util.XmlAttributes;

import app.storage.ImageUtils;
import app.storage.StoragePaths;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import document.BaseDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * fileName and backgroundFileName are inherited from BaseDocument; this class only assigns them.
 */
public class PhotoFrameData extends BaseDocument {
    public Document document;
    /**
     * This is the first page element under the first book element, and stays null until the
     * constructor finds one.
     */
    public Node page = null;
    /**
     * When several matching image nodes exist, the one scanned last is kept.
     */
    public Node backgroundImage = null;
    /**
     * This is set only for types that do not use a background image and only if the page has a
     * margin element; otherwise it stays null.
     */
    public MarginInfo margin;

    public int type;

    /**
     * Filled in document order from the page's imageFrame children.
     */
    public ArrayList<ImageFrame> imageFrames = new ArrayList<>();
    /** The photos placed in the image frames, one entry per frame in frame order, null where empty. */
    public ArrayList<app.mivavex.page.ImageItem> images = new ArrayList<>();

    public PhotoFrameData(Context context, int xmlType, String filename) {
        this.type = xmlType;
        this.fileName = filename;

        try {
            this.imageFrames.clear();
            this.backgroundImage = null;
            this.page = null;
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // The path is the frameXmlDir string joined directly with fileName, and
            // try-with-resources closes the stream once parsing ends.
            try (FileInputStream in = new FileInputStream(StoragePaths.frameXmlDir + this.fileName)) {
                this.document = documentBuilderFactory.newDocumentBuilder().parse(in);
            }
            NodeList rootChildren = this.document.getDocumentElement().getChildNodes();
            for (int i = 0; i < rootChildren.getLength(); i++) {
                Node item = rootChildren.item(i);
                // Node type 1 is an element node. Only the first book element is examined, because
                // the break below stops the outer scan even if that book has no page.
                if (item.getNodeType() == 1 && item.getNodeName().equals("book")) {
                    NodeList bookChildren = item.getChildNodes();
                    int j = 0;
                    while (true) {
                        if (j >= bookChildren.getLength()) {
                            break;
                        }
                        Node item2 = bookChildren.item(j);
                        if (item2.getNodeType() == 1 && item2.getNodeName().equals("page")) {
                            this.page = item2;
                            break;
                        }
                        j++;
                    }
                    break;
                }
            }
            // This needs page to be non-null; it is reached only after a successful parse.
            NodeList childNodes = this.page.getChildNodes();
            for (int k = 0; k < childNodes.getLength(); k++) {
                Node item3 = childNodes.item(k);
                if (item3.getNodeType() == 1) {
                    if (item3.getNodeName().equals("imageFrame")) {
                        this.imageFrames.add(new ImageFrame(item3));
                    }

                    // Each element child of the page is checked against this type-dependent
                    // branch, on top of the imageFrame check above.
                    if (ImageUtils.usesBackgroundImage(this.type)) {
                        // This assumes every image child carries a type attribute, since
                        // getNamedItem returns null when it is missing.
                        if (item3.getNodeName().equals("image") && item3.getAttributes().getNamedItem("type").getTextContent().equals("background")) {
                            this.backgroundImage = item3;
                        }
                    } else {
                        if (item3.getNodeName().equals("margin")) {
                            this.margin = new MarginInfo(item3);
                        }
                        if (item3.getNodeName().equals("layers")) {
                            // This walks layers, then each layer element, then that layer's image
                            // children. Each match overwrites the last, so the last image in the
                            // last layer wins.
                            NodeList layerNodes = item3.getChildNodes();
                            for (int m = 0; m < layerNodes.getLength(); m++) {
                                Node item4 = layerNodes.item(m);
                                if (item4.getNodeType() == 1) {
                                    NodeList layerChildren = item4.getChildNodes();
                                    for (int n = 0; n < layerChildren.getLength(); n++) {
                                        Node item5 = layerChildren.item(n);
                                        if (item5.getNodeName().equals("image")) {
                                            this.backgroundImage = item5;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // A background node found in either branch must carry a filename attribute, which is
            // copied into backgroundFileName.
            if (this.backgroundImage != null) {
                this.backgroundFileName = this.backgroundImage.getAttributes().getNamedItem("filename").getTextContent();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e2) {
            e2.printStackTrace();
        } catch (SAXException e3) {
            e3.printStackTrace();
        }
    }

    public float getPageWidth() {
        if (this.page == null) {
            return 0.0f;
        }
        // Reads the page's width attribute as a float through ImageHelper; height below works the
        // same way.
        return ImageHelper.getFloatAttribute(this.page, "width");
    }

    public float getPageHeight() {
        if (this.page == null) {
            return 0.0f;
        }
        return ImageHelper.getFloatAttribute(this.page, "height");
    }

    /**
     * Holds the x, y, width and height attributes of one XML element as left, top, width and
     * height. It also keeps the node itself and a link to the owning PhotoFrameData.
     */
    public class ElementBounds implements Serializable {
        /** The frame data whose document holds this element. */
        public PhotoFrameData frame = PhotoFrameData.this;
        public Node node;
        public float height;
        public float width;
        public float left;
        public float top;

        public ElementBounds(Node xmlElement) {
            this.node = xmlElement;
            this.left = ImageHelper.getFloatAttribute(xmlElement, "x");
            this.top = ImageHelper.getFloatAttribute(xmlElement, "y");
            this.width = ImageHelper.getFloatAttribute(xmlElement, "width");
            this.height = ImageHelper.getFloatAttribute(xmlElement, "height");
        }
    }

    /**
     * Bounds of one imageFrame element, built from the same four attributes as ElementBounds.
     */
    public class ImageFrame extends ElementBounds {
        public ImageFrame(Node node) {
            super(node);
            String name;
            if (node.getAttributes().getNamedItem("publogapp") != null) {
                if ((name = XmlAttributes.getAttribute(this.node, "publogapp")).equals("왼쪽사진")) {
                    return;
                }
                if (name.equals("오른쪽사진")) {
                }
            }
        }
    }

    /**
     * Holds a margin element's bleed attribute and its parsed numbers.
     */
    public class MarginInfo implements Serializable {
        public String bleed = "";
        /**
         * There are four slots; any slot the bleed string does not fill stays 0.
         */
        public float[] bleedMargins = new float[4];

        public MarginInfo(Node node) {
            Element element = (Element) node;

            if (element.hasAttribute("type")) {
                node.getAttributes().getNamedItem("type").getTextContent();
            }

            if (element.hasAttribute("bleed")) {
                this.bleed = XmlAttributes.getAttribute(node, "bleed");
            }
            // bleed 속성이 없으면 여백 값은 0으로 둔다.
            if (!this.bleed.isEmpty()) {
                // Values are split on single spaces, so "2 4" gives [2, 4, 0, 0]. More than four
                // values overflow the array, and a non-numeric value throws NumberFormatException.
                String[] bleedValues = this.bleed.split(" ");
                for (int i = 0; i < bleedValues.length; i++) {
                    this.bleedMargins[i] = Float.valueOf(bleedValues[i]);
                }
            }

            if (element.hasAttribute("user-cut")) {
                node.getAttributes().getNamedItem("user-cut").getTextContent();
            }

            if (element.hasAttribute("text-cut")) {
                node.getAttributes().getNamedItem("text-cut").getTextContent();
            }
        }
    }

    /**
     * Returns null whenever no background node was found, even if backgroundFileName was set
     * elsewhere.
     */
    public String getBackgroundFilename() {
        if (this.backgroundImage != null) {
            return this.backgroundFileName;
        }
        return null;
    }
}
