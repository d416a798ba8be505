/*
 * Loads a mask page template from an XML file in the mask directory and exposes its parts. The
 * constructor parses the file once to find the first page element under the first book element,
 * taking the background image and resource icons. It parses the file a second time to take frames
 * and user icons from the same page. getWidth and getHeight read the size from the background
 * image. The inner element classes read position and size from node attributes. Parse and I/O
 * errors are printed, and the lists stay as far as they were filled.
 */
package fenralix.app.mask;

import android.content.Context;

import common.XmlPageBase;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.storage.StoragePaths;

import app.aluminum.util.ImageHelper;
import app.aluminum.util.XmlAttributes;

public class MaskPage extends XmlPageBase {
    public Document doc;
    public Document editDoc;
    public Node pageNode;
    public Node backgroundNode;
    public Node framePageNode;
    public ArrayList<FrameElement> frames;
    public ArrayList<IconElement> icons;
    public ArrayList<IconElement> userIcons;

    /**
     * Lists are created before parsing, so a failure part-way leaves empty or partly filled lists
     * rather than nulls.
     */
    public MaskPage(final Context context, String fileName, boolean editMode) {
        this.pageNode = null;
        this.backgroundNode = null;
        this.framePageNode = null;
        this.frames = new ArrayList<FrameElement>();
        this.icons = new ArrayList<IconElement>();
        this.userIcons = new ArrayList<IconElement>();
        this.fileName = fileName;
        try {
            this.frames.clear();
            this.icons.clear();
            this.userIcons.clear();
            this.backgroundNode = null;
            this.pageNode = null;
            final DocumentBuilder newDocumentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            final Document parse;
            // Try-with-resources closes the stream even when parsing throws; the path is the mask
            // directory joined directly with the file name.
            try (FileInputStream in = new FileInputStream(StoragePaths.maskXmlDir + this.fileName)) {
                parse = newDocumentBuilder.parse(in);
            }
            this.doc = parse;
            final NodeList childNodes = parse.getDocumentElement().getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                final Node item = childNodes.item(i);
                // Node type 1 is an element node; only the first book element is examined, and
                // within it only the first page element.
                if (item.getNodeType() == 1 && item.getNodeName().equals("book")) {
                    final NodeList childNodes2 = item.getChildNodes();
                    for (int j = 0; j < childNodes2.getLength(); j++) {
                        final Node item2 = childNodes2.item(j);
                        if (item2.getNodeType() == 1 && item2.getNodeName().equals("page")) {
                            this.pageNode = item2;
                            break;
                        }
                    }
                    break;
                }
            }
            // If no book/page element was found, pageNode is null and the page is left empty.
            if (this.pageNode == null) {
                return;
            }
            final NodeList childNodes3 = this.pageNode.getChildNodes();
            for (int k = 0; k < childNodes3.getLength(); k++) {
                final Node item4 = childNodes3.item(k);
                if (item4.getNodeType() == 1) {
                    // Image elements are expected to carry type and src attributes, since both are
                    // read without a null check; if several backgrounds exist, the last one wins.
                    if (item4.getNodeName().equals("image") && item4.getAttributes().getNamedItem("type").getTextContent().equals("background")) {
                        this.backgroundNode = item4;
                    }
                    // Resource icons are recognised by src "res:icon" and go to icons; the second
                    // pass collects images of type "icon" into userIcons.
                    if (item4.getNodeName().equals("image") && item4.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                        final IconElement iconElement = new IconElement(item4);
                        this.icons.add(iconElement);
                    }
                }
            }
            if (this.backgroundNode != null) {
                this.backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
            }
            // The same template is read a second time for its frames, user icons and margins.
            if (!this.fileName.equals("")) {
                try (FileInputStream in = new FileInputStream(StoragePaths.maskXmlDir + this.fileName)) {
                    this.editDoc = newDocumentBuilder.parse(in);
                }
                final NodeList childNodes4 = this.editDoc.getDocumentElement().getChildNodes();
                for (int i3 = 0; i3 < childNodes4.getLength(); i3++) {
                    final Node item5 = childNodes4.item(i3);
                    if (item5.getNodeType() == 1 && item5.getNodeName().equals("book")) {
                        final NodeList childNodes5 = item5.getChildNodes();
                        for (int l = 0; l < childNodes5.getLength(); l++) {
                            final Node item6 = childNodes5.item(l);
                            if (item6.getNodeType() == 1 && item6.getNodeName().equals("page")) {
                                this.framePageNode = item6;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            // Frames and user icons come from editDoc, a separate parse, so their nodes belong to
            // a different DOM tree than pageNode.
            final NodeList childNodes6 = this.framePageNode.getChildNodes();
            for (int i = 0; i < childNodes6.getLength(); i++) {
                final Node item8 = childNodes6.item(i);
                if (item8.getNodeType() == 1) {
                    // Frames keep document order; MaskInfo.buildPage uses their count as the
                    // number of image slots.
                    if (item8.getNodeName().equals("imageFrame")) {
                        final FrameElement f = new FrameElement(item8);
                        this.frames.add(f);
                    }
                    if (item8.getNodeName().equals("image") && item8.getAttributes().getNamedItem("type").getTextContent().equals("icon")) {
                        final IconElement userIcon = new IconElement(item8);
                        this.userIcons.add(userIcon);
                    }
                    if (item8.getNodeName().equals("margin")) {
                        new MarginInfo(item8);
                    }
                }
            }
        }
        catch (IOException exception) {
            exception.printStackTrace();
        }
        catch (ParserConfigurationException ex) {
            ex.printStackTrace();
        }
        catch (SAXException ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Zero when no page element was found; otherwise this is the background image's height
     * attribute.
     */
    public float getHeight() {
        if (this.pageNode == null) {
            return 0.0f;
        }
        return ImageHelper.getFloatAttribute(this.backgroundNode, "height");
    }

    public float getWidth() {
        if (this.pageNode == null) {
            return 0.0f;
        }
        return ImageHelper.getFloatAttribute(this.backgroundNode, "width");
    }

    /**
     * Base for template elements; it reads the node's x, y, width and height attributes as floats.
     */
    public class ElementBounds implements Serializable {
        /** The page whose documents hold this element. */
        public MaskPage page = MaskPage.this;
        public Node node;
        public float left;
        public float top;
        public float width;
        public float height;

        public ElementBounds(final Node node) {
            this.node = node;
            this.left = ImageHelper.getFloatAttribute(node, "x");
            this.top = ImageHelper.getFloatAttribute(this.node, "y");
            this.width = ImageHelper.getFloatAttribute(this.node, "width");
            this.height = ImageHelper.getFloatAttribute(this.node, "height");
        }
    }

    /**
     * Photo slot of the page; its bounds come from the base class.
     */
    public class FrameElement extends ElementBounds {
        public FrameElement(final Node node) {
            super(node);
            if (node.getAttributes().getNamedItem("publogapp") != null) {
                final String a = XmlAttributes.getAttribute(this.node, "publogapp");
                if (!a.equals("\uc67c\ucabd\uc0ac\uc9c4")) {
                    a.equals("\uc624\ub978\ucabd\uc0ac\uc9c4");
                }
            }
        }
    }

    /**
     * Icon with its id and filename attributes besides its bounds.
     */
    public class IconElement extends ElementBounds {
        public String iconId;
        public String iconFile;

        public IconElement(final Node node) {
            super(node);
            this.iconId = XmlAttributes.getAttribute(node, "id");
            this.iconFile = XmlAttributes.getAttribute(node, "filename");
        }
    }

    /**
     * Margin settings of a page; bleed is a space-separated list read in order, e.g. "1 2 3 4"
     * gives [1, 2, 3, 4]. A missing or empty bleed leaves all four at 0. A fifth value throws
     * ArrayIndexOutOfBoundsException, and a non-numeric or empty token from doubled spaces throws
     * NumberFormatException.
     */
    public class MarginInfo implements Serializable {
        public String bleed;
        public float[] bleedMargins;

        public MarginInfo(final Node node) {
            this.bleed = "";
            this.bleedMargins = new float[4];
            final Element element = (Element)node;
            if (element.hasAttribute("type")) {
                node.getAttributes().getNamedItem("type").getTextContent();
            }
            if (element.hasAttribute("bleed")) {
                this.bleed = XmlAttributes.getAttribute(node, "bleed");
            }
            final String[] split = this.bleed.split(" ");
            // Needed because splitting "" yields one empty string, which Float.valueOf would
            // reject.
            if (!this.bleed.isEmpty()) {
                for (int i = 0; i < split.length; ++i) {
                    this.bleedMargins[i] = Float.valueOf(split[i]);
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
}
