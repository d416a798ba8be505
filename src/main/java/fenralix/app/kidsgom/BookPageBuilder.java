/*
 * Turns one page of a picture book into an XML page document by reading a page file, a layout file
 * and an optional deco file, then filling the layout's frames with the user's photos and text. The
 * work happens in two steps. The constructors call loadPage, which picks the three file names from
 * bookData by page type, parses them and collects the background, icon, shape and text frames into
 * the list fields. buildPage then edits those frames, clones them and appends the clones under
 * pageNode in pageDoc. The frame lists and DOM fields are shared mutable state between the two
 * calls, so buildPage must run after a successful loadPage.
 */
package fenralix.app.kidsgom;

import app.cart.CartTextBuilder;

import util.AttrWriter;
import util.BuilderHelper;
import app.aluminum.util.ImageHelper;
import util.LogHelper;
import app.aluminum.util.MathHelper;
import app.aluminum.util.MiscHelper;
import app.aluminum.util.ServiceLoaderHelper;
import util.StringConcat;
import app.aluminum.util.XmlAttributes;

import text.BuilderStart;

import app.book.model.PhotoItem;

import app.storage.ImageUtils;
import app.storage.StoragePaths;
import app.config.UrlBuilder;

import app.upload.UploadDialog;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;

import fenralix.app.dicabook.BookItem;
import fenralix.app.ixritra.IxritraColors;

import page.BookPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import text.TextBuilder;

/**
 * Holds the parsed DOM of one page and the frames found in it. Every field is public and is
 * changed in place by loadPage and buildPage.
 */
public class BookPageBuilder extends BookPage {
    /**
     * Document parsed from pageFile in the background directory. buildPage writes its output into
     * this document under pageNode.
     */
    public Document pageDoc;
    /**
     * Document parsed from layoutFile. The shape, text and frame icon nodes all live in this
     * document until buildPage adopts or clones them into pageDoc.
     */
    public Document frameDoc;

    public BookItem bookData;
    /**
     * Set to false at the start of loadPage and to true only when loadPage reaches its end, so a
     * caught IO or parse failure leaves it false.
     */
    public boolean ready;
    public Integer lastIndex;

    /**
     * First page element under the first book element of pageDoc, or null when there is none. The
     * width, height and buildPage output all depend on it.
     */
    public Node pageNode = null;
    /**
     * Same lookup as pageNode, done on frameDoc. Its children are the shape, icon and text frames.
     */
    public Node framePageNode = null;

    /**
     * Image element in pageDoc whose src is res:background. When it is present, its filename
     * attribute becomes backgroundFile.
     */
    public Node backgroundNode = null;
    /**
     * Page element of the deco file. Its res:icon images become linkedIcons.
     */
    public Node linkedPageNode = null;

    public int bookIndex;

    /**
     * Text frames in the document order of the layout's textFrame elements. The copy constructor
     * pairs them with bookPage.textElements by this index.
     */
    public ArrayList<TextFrame> textFrames = new ArrayList<TextFrame>();
    /**
     * Photo frames in the document order of the layout's imageFrame elements. buildPage pairs
     * entry i with photos.get(i).
     */
    public ArrayList<ShapeFrame> shapeFrames = new ArrayList<ShapeFrame>();
    /**
     * res:icon images already in pageDoc. They stay in place and are never re-appended.
     */
    public ArrayList<ImageItem> pageIcons = new ArrayList<ImageItem>();
    /**
     * res:icon images from the layout file. buildPage clones them into the page after the photo
     * frames.
     */
    public ArrayList<ImageItem> frameIcons = new ArrayList<ImageItem>();

    /**
     * res:icon images from the deco file. buildPage clones them into the page after the frame
     * icons.
     */
    public ArrayList<ImageItem> linkedIcons = new ArrayList<ImageItem>();

    /**
     * Photo frame read from an imageFrame element of the layout. It takes the position and size
     * from BaseFrame and records whether the drawn outline is a rect or an ellipse.
     */
    public class ShapeFrame extends BaseFrame {
        public int shapeType; // 0: rectangle, 1: ellipse

        public ShapeFrame(Node node) {
            super(node);

            if (node.getAttributes().getNamedItem("publogapp") != null)
            {
                String str = XmlAttributes.getAttribute(this.node, "publogapp");
                if (str.equals("왼쪽사진")) ;
                if (str.equals("오른쪽사진")) ;
            }

            // The first rect or ellipse element child decides shapeType. A frame with neither
            // keeps the int default 0, the same value as rect.
            for (int i = 0; i < this.node.getChildNodes().getLength(); i++) {
                Node node1 = this.node.getChildNodes().item(i);
                if (node1.getNodeType() == Node.ELEMENT_NODE && node1.getNodeName().equals("rect")) {
                    shapeType = 0;
                    break;
                } else if (node1.getNodeType() == Node.ELEMENT_NODE && node1.getNodeName().equals("ellipse")) {
                    shapeType = 1;
                    break;
                }
            }
        }
    }

    /**
     * Text frame read from a textFrame element. It holds the layout role, the text and the styling
     * parsed from the inline style of its text child. buildPage later writes these values back
     * into the node.
     */
    public class TextFrame extends BaseFrame {
        public String text = "";
        public int layoutKind = -1;
        public Paint.Align textAlign = Paint.Align.CENTER;
        public boolean hasRoundedRect = false;

        public String verticalAlign = "top";
        public float lineHeight = 1.2f;
        public String fontFamily = "nanumgothic";
        public String fontName = "";
        public int fontSize = 14;
        public String subText = "";
        public int margin = 9;
        public String frameId;
        public boolean noMove = false;
        public boolean isArt = false;
        public int colorRed, colorGreen, colorBlue;
        public float maxWidth = frameHeight;
        public float maxHeight = top;

        /**
         * Every step sits inside one try block. A malformed node prints the stack trace and leaves
         * the fields set so far, with the defaults above for the rest. The frame is still created
         * and added.
         */
        public TextFrame(Node node) {
            super(node);

            try {
                if (node.getAttributes().getNamedItem("id") != null) {
                    frameId = this.node.getAttributes().getNamedItem("id").getTextContent();
                }
                // A frame is flagged as art when its id contains _art_, for example page_art_01.
                if (frameId != null && frameId.contains("_art_")) {
                    isArt = true;
                }
                // Maps each listed publogapp value to a layoutKind code. Two different values both
                // map to 1, and an unlisted value keeps -1.
                if (this.node.getAttributes().getNamedItem("publogapp") != null) {
                    String str = this.node.getAttributes().getNamedItem("publogapp").getTextContent();
                    if (str.equals("왼쪽촬영일")) {
                        layoutKind = 3;
                    } else if (str.equals("왼쪽글쓰기")) {
                        layoutKind = 1;
                    } else if (str.equals("오른쪽촬영일")) {
                        layoutKind = 4;
                    } else if (str.equals("오른쪽글쓰기")) {
                        layoutKind = 2;
                    } else if (str.equals("가로제목")) {
                        layoutKind = 5;
                    } else if (str.equals("세로제목")) {
                        layoutKind = 6;
                    } else if (str.equals("글쓰기")) {
                        layoutKind = 1;
                    } else if (str.equals("지은이")) {
                        layoutKind = 7;
                    } else if (str.equals("만든일")) {
                        layoutKind = 8;
                    }
                }
                // noMove follows the ctrl attribute only when ctrl is present. For example,
                // ctrl="nomove,noresize" gives true.
                if (this.node.getAttributes().getNamedItem("ctrl") != null) {
                    if (this.node.getAttributes().getNamedItem("ctrl").getTextContent().contains("nomove") == true)
                        noMove = true;
                    else
                        noMove = false;
                }
                // cover text frames without a layout kind: horizontal title at angle 0, vertical otherwise
                if (layoutKind == -1 && pageType == 1) {
                    // pageType is the enclosing builder's field, which each constructor sets
                    // before loadPage. A cover frame without an angle attribute throws here, and
                    // the catch below ends parsing for that frame with layoutKind still -1.
                    int angle = (int) Float.parseFloat(this.node.getAttributes().getNamedItem("angle").getTextContent());

                    if (angle == 0) {
                        layoutKind = 5;
                    } else
                        layoutKind = 6;
                }

                NodeList list = this.node.getChildNodes();

                // Handles every text and rect element child. Both kinds assign text, so the child
                // that comes later in document order sets the final text.
                for (int i = 0; i < list.getLength(); i++) {
                    Node node1 = list.item(i);
                    if (node1.getNodeType() == Node.ELEMENT_NODE && node1.getNodeName().equals("text")) {
                        text = node1.getTextContent();

                        String style = node1.getAttributes().getNamedItem("style").getTextContent();
                        // The style is split into key:value pairs on ';' and then ':'. Keys are
                        // compared exactly, so a space before a key stops it matching.
                        String[] styles = style.split(";");
                        for (String s : styles) {
                            String[] vals = s.split(":");
                            if (vals[0].equals("color")) {
                                // Expects rgb(r,g,b). For example, color:rgb(12,34,56) gives 12,
                                // 34 and 56. The parts are parsed as they stand, so each one must
                                // be a bare integer.
                                String[] rgb = vals[1].split("\\(")[1].split("\\)")[0].split(",");
                                colorRed = Integer.parseInt(rgb[0]);
                                colorGreen = Integer.parseInt(rgb[1]);
                                colorBlue = Integer.parseInt(rgb[2]);
                            } else if (vals[0].equals("font-size")) {
                                // The font size is cut to an int, so 15.8 becomes 15.
                                fontSize = (int) Float.parseFloat(vals[1]);
                            } else if (vals[0].equals("font-family")) {
                                // each listed font name selects its own family
                                switch (vals[1]) {
                                    // A family name not listed here leaves fontFamily at its
                                    // default or at the last matched value.
                                    case "'서울남산체 M'":
                                        fontFamily = "seoulnamsan";
                                        break;
                                    case "'나눔고딕'":
                                        fontFamily = "nanumgothic";
                                        break;
                                    case "'김제시체L'":
                                        fontFamily = "gimje";
                                        break;
                                    case "'성동명조 R'":
                                        fontFamily = "sungdongmyungjo";
                                        break;
                                    case "'제주한라산'":
                                        fontFamily = "jejuhallasan";
                                        break;
                                    case "'나눔손글씨 펜'":
                                        fontFamily = "nanumpen";
                                        break;
                                }
                            } else if (vals[0].equals("line-height")) {
                                lineHeight = Float.valueOf(vals[1]);
                            } else if (vals[0].equals("text-align")) {
                                // Only left and right change the alignment. Any other value keeps
                                // CENTER.
                                if (vals[1].equals("left"))
                                    textAlign = Paint.Align.LEFT;
                                else if (vals[1].equals("right"))
                                    textAlign = Paint.Align.RIGHT;
                            } else if (vals[0].equals("vertical-align")) {
                                // An empty value keeps the default "top". A key with no ':' has no
                                // vals[1] and throws into the catch.
                                if (vals[1] != null && !vals[1].equals(""))
                                    verticalAlign = vals[1];
                            }
                        }
                    } else if (node1.getNodeType() == Node.ELEMENT_NODE && node1.getNodeName().equals("rect")) {
                        // When the rect has a radius other than "0", the frame is marked as a
                        // rounded rectangle. The radius attribute must exist, or the catch ends
                        // parsing.
                        text = node1.getTextContent();
                        String r = node1.getAttributes().getNamedItem("radius").getTextContent();
                        if (r.equals("0") == false)
                            hasRoundedRect = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Icon image from a page, layout or deco file. It records the id and the file name as they
     * were at load time, and buildPage restores the name from fileName.
     */
    public class ImageItem extends BaseFrame {
        public String elementId;
        public String fileName;

        public ImageItem(Node node) {
            super(node);

            elementId = XmlAttributes.getAttribute(node, "id");
            fileName = XmlAttributes.getAttribute(node, "filename");
        }
    }

    /**
     * Base for all frames. It keeps the DOM node and reads the x, y, width and height attributes
     * once, when the frame is created.
     */
    public class BaseFrame implements Serializable {
        public Node node;
        public float left, top, frameWidth, frameHeight;

        public BaseFrame(Node node) {
            this.node = node;
            left = ImageHelper.getFloatAttribute(node, "x");
            top = ImageHelper.getFloatAttribute(this.node, "y");
            frameWidth = ImageHelper.getFloatAttribute(this.node, "width");
            frameHeight = ImageHelper.getFloatAttribute(this.node, "height");
        }
    }

    /**
     * Returns a file name only when the last loadPage found a res:background image. Otherwise it
     * returns null, even if backgroundFile still holds an older value.
     */
    public String getBackgroundFilename()
    {
        if(backgroundNode != null ) return backgroundFile;
        return null;
    }

    /**
     * Reads the height from the page node each time it is called. It returns 0 before any
     * successful load.
     */
    public float getHeight() {
        if (pageNode == null) return 0;
        return ImageHelper.getFloatAttribute(pageNode, "height");
    }

    /**
     * Reads the width from the page node each time it is called, with the same 0 result when there
     * is no page node.
     */
    public float getWidth() {
        if (pageNode == null) return 0;
        return ImageHelper.getFloatAttribute(pageNode, "width");
    }

    /**
     * Leaves every frame list empty and loads nothing. The caller must set the fields and call
     * loadPage itself.
     */
    public BookPageBuilder() {
        ready = false;
        lastIndex = -1;
    }

    /**
     * Sets the type, book index and data, then loads at once. pageNumber is not set here, so for
     * type 7 the page lookup uses the inherited value.
     */
    public BookPageBuilder(Context context, int paragonPageType, int bookIndex, BookItem bookData) {
        ready = false;
        lastIndex = -1;
        this.pageType = paragonPageType;
        this.bookIndex = bookIndex;
        this.bookData = bookData;
        loadPage();
    }

    /**
     * Same as the constructor above, but also sets pageNumber, which loadPage matches against each
     * background item's pageNo when pageType is 7.
     */
    public BookPageBuilder(Context context, int paragonPageType, int bookIndex, BookItem bookData, int pageNumber) {
        ready = false;
        lastIndex = -1;
        this.pageType = paragonPageType;
        this.bookData = bookData;
        this.bookIndex = bookIndex;
        this.pageNumber = pageNumber;
        loadPage();
    }

    /**
     * Create a new page from the base page with the text data changed
     */
    public BookPageBuilder(Context context, BookPage bookPage, int bookIndex, BookItem bookData) {
        ready = false;
        lastIndex = -1;

        // The lists photos and textElements are assigned, not copied, so this builder and bookPage
        // share the same list objects.
        this.pageX = bookPage.pageX;
        this.pageType = bookPage.pageType;
        this.pageFile = bookPage.pageFile;
        this.layoutFile = bookPage.layoutFile;
        this.decoFile = bookPage.decoFile;
        this.backgroundFile = bookPage.backgroundFile;
        this.pageTitle = bookPage.pageTitle;
        this.pageIndex = bookPage.pageIndex;
        this.photos = bookPage.photos;
        this.textElements = bookPage.textElements;
        this.locked = bookPage.locked;
        this.bookIndex = bookIndex;
        this.bookData = bookData;
        this.pageNumber = bookPage.pageNumber;

        // loadPage finds the file names from bookData by pageType. If it finds no match, it keeps
        // the file names copied above. It also rebuilds textFrames from the layout file with
        // default values.
        loadPage();

        // With no saved text elements, the frames keep the values parsed from the layout.
        if (bookPage.textElements.size() == 0) return;

        // loadPage()때는 기본 페이지로 생성되기때문에, 변경된 값을 적용시켜준다.
        for (int i = 0; (i < bookPage.textElements.size()) && (i < textFrames.size()); i++) {
            // Pairs are matched by position up to the shorter list. For example, 3 saved elements
            // and 2 layout frames overwrite only frames 0 and 1. lineHeight, verticalAlign, noMove
            // and frameId are not overwritten, so they keep the layout's values.
            TextFrame frame = textFrames.get(i);

            frame.text = bookPage.textElements.get(i).text;
            frame.colorRed = bookPage.textElements.get(i).colorRed;
            frame.colorGreen = bookPage.textElements.get(i).colorGreen;
            frame.colorBlue = bookPage.textElements.get(i).colorBlue;
            frame.left = bookPage.textElements.get(i).left;
            frame.top = bookPage.textElements.get(i).top;
            frame.frameWidth = bookPage.textElements.get(i).frameWidth;
            frame.frameHeight = bookPage.textElements.get(i).frameHeight;
            frame.margin = bookPage.textElements.get(i).margin;
            frame.layoutKind = bookPage.textElements.get(i).layoutKind;
            frame.textAlign = bookPage.textElements.get(i).textAlign;
            frame.fontSize = bookPage.textElements.get(i).fontSize;
            frame.subText = bookPage.textElements.get(i).subText;
            frame.fontFamily = bookPage.textElements.get(i).fontFamily;
        }
    }

    /**
     * Parses up to three XML files in a fixed order: the page file, then the layout file if it is
     * named, then the deco file if it exists on disk. Each file is searched only in the first page
     * element of its first book element. Only IOException, ParserConfigurationException and
     * SAXException are caught. Other runtime exceptions, such as a missing attribute or a
     * non-numeric pageNo, pass to the caller.
     */
    public void loadPage() {
        try {
            ready = false;

            // Clearing first lets loadPage be called again without doubling the frames. pageNode
            // and backgroundNode are reset so that the checks below see only the result of this
            // load.
            textFrames.clear();
            shapeFrames.clear();
            pageIcons.clear();
            frameIcons.clear();
            linkedIcons.clear();
            backgroundNode = null;
            pageNode = null;

            // The first matching item wins, and its page, layout and deco file names are taken
            // together. A pageType other than 1, 2, 3 or 7 matches nothing, and the current file
            // names are kept.
            for (int i = 0; i < bookData.backgroundItems.size(); i++) {
                if (pageType == 1) {
                    if (bookData.backgroundItems.get(i).type.equals("cover")
                            && bookData.backgroundItems.get(i).id.equals(ImageUtils.coverIdOf(bookIndex))) {
                        pageFile = bookData.backgroundItems.get(i).pageFile;
                        layoutFile = bookData.backgroundItems.get(i).layoutFile;
                        decoFile = bookData.backgroundItems.get(i).decoFile;
                        break;
                    }
                } else if (pageType == 2) {
                    if (bookData.backgroundItems.get(i).type.equals("prolog")) {
                        pageFile = bookData.backgroundItems.get(i).pageFile;
                        layoutFile = bookData.backgroundItems.get(i).layoutFile;
                        decoFile = bookData.backgroundItems.get(i).decoFile;
                        break;
                    }
                } else if (pageType == 7) {
                    // pageNo is parsed for every "page" item checked, so each one must hold an
                    // integer. For example, pageNo "4" matches pageNumber 4.
                    if (bookData.backgroundItems.get(i).type.equals("page") &&
                            Integer.parseInt(bookData.backgroundItems.get(i).pageNo) == this.pageNumber) {
                        pageFile = bookData.backgroundItems.get(i).pageFile;
                        layoutFile = bookData.backgroundItems.get(i).layoutFile;
                        decoFile = bookData.backgroundItems.get(i).decoFile;
                        break;
                    }
                } else if (pageType == 3) {
                    if (bookData.backgroundItems.get(i).type.equals("epilog")) {
                        pageFile = bookData.backgroundItems.get(i).pageFile;
                        layoutFile = bookData.backgroundItems.get(i).layoutFile;
                        decoFile = bookData.backgroundItems.get(i).decoFile;
                        break;
                    }
                }
            }


            // One DocumentBuilder parses all three files in turn, one after another.
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            // The file name is joined directly to the directory path, and try-with-resources
            // closes each stream after its parse.
            try (FileInputStream pageIn = new FileInputStream(StoragePaths.kidsBookBackgroundDir + pageFile)) {
                pageDoc = documentBuilder.parse(pageIn);
            }
            NodeList wl = pageDoc.getDocumentElement().getChildNodes();

            // Only the first book element is searched, and only for its first page element. If
            // there is none, pageNode stays null and the page is left not ready.
            for (int i = 0; i < wl.getLength(); i++) {
                Node node = wl.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book")) {
                    NodeList wl1 = node.getChildNodes();
                    for (int j = 0; j < wl1.getLength(); j++) {
                        Node node1 = wl1.item(j);
                        if (node1.getNodeType() == Node.ELEMENT_NODE && node1.getNodeName().equals("page")) {
                            pageNode = node1;
                            break;
                        }
                    }
                    break;
                }
            }

            // Without a page element there is nothing to fill. The method returns with ready still
            // false.
            if (pageNode == null) return;
            NodeList wl2 = pageNode.getChildNodes();

            for (int i = 0; i < wl2.getLength(); i++) {
                Node imgNode = wl2.item(i);

                if (imgNode.getNodeType() == Node.ELEMENT_NODE) {
                    // Each image element must carry a src attribute, or getNamedItem returns null
                    // and the call on it throws. If several background images exist, the last one
                    // is kept.
                    if (imgNode.getNodeName().equals("image") && imgNode.getAttributes().getNamedItem("src").getTextContent().equals("res:background") == true)
                        backgroundNode = imgNode;

                    if (imgNode.getNodeName().equals("image") && imgNode.getAttributes().getNamedItem("src").getTextContent().equals("res:icon") == true) {
                        // Page icons are only recorded here, because they are already part of
                        // pageDoc.
                        ImageItem page_icon = new ImageItem(imgNode);
                        pageIcons.add(page_icon);
                    }
                }
            }

            // The background image must have a filename attribute, and its value replaces the file
            // name copied by the copy constructor.
            if (backgroundNode != null)
                backgroundFile = backgroundNode.getAttributes().getNamedItem("filename").getTextContent();

            //Load layout data
            if (layoutFile.equals("") == false) {
                // An empty layoutFile skips this whole block, so the layout-driven frame lists
                // stay empty.
                try (FileInputStream layoutIn = new FileInputStream(StoragePaths.kidsBookLayoutDir + layoutFile)) {
                    frameDoc = documentBuilder.parse(layoutIn);
                }
                NodeList wl3 = frameDoc.getDocumentElement().getChildNodes();
                for (int i = 0; i < wl3.getLength(); i++) {
                    Node node = wl3.item(i);

                    if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book")) {
                        NodeList wl4 = node.getChildNodes();
                        for (int j = 0; j < wl4.getLength(); j++) {
                            Node node1 = wl4.item(j);
                            if (node1.getNodeType() == Node.ELEMENT_NODE && node1.getNodeName().equals("page")) {
                                framePageNode = node1;
                                break;
                            }
                        }
                        break;
                    }
                }

                // framePageNode must be set by now. It is either found in this layout or left from
                // an earlier load, otherwise this call throws.
                NodeList wl5 = framePageNode.getChildNodes();

                // Frames are added in the document order of their nodes. buildPage and the copy
                // constructor depend on this order through index pairing.
                for (int i = 0; i < wl5.getLength(); i++) {
                    Node node = wl5.item(i);

                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        if (node.getNodeName().equals("image") && node.getAttributes().getNamedItem("src").getTextContent().equals("res:background") == true)
                            ;
                        if (node.getNodeName().equals("imageFrame")) {
                            ShapeFrame frame = new ShapeFrame(node);
                            shapeFrames.add(frame);
                        }

                        if (node.getNodeName().equals("image") && node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon") == true) {
                            ImageItem frame_icon = new ImageItem(node);
                            frameIcons.add(frame_icon);
                        }
                        if (node.getNodeName().equals("textFrame")) {
                            TextFrame frame = new TextFrame(node);
                            textFrames.add(frame);
                        }
                    }
                }
            }

            // A deco file that is named but missing on disk is skipped quietly. The linked icons
            // then stay empty.
            if ((decoFile.equals("") == false) && (new File(StoragePaths.kidsBookDecoDir + decoFile).exists() == true)) {
                NodeList wl6;
                try (FileInputStream decoIn = new FileInputStream(StoragePaths.kidsBookDecoDir + decoFile)) {
                    wl6 = documentBuilder.parse(decoIn).getDocumentElement().getChildNodes();
                }

                // Find linked page node
                for (int i = 0; i < wl6.getLength(); i++) {
                    Node node = wl6.item(i);

                    if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book")) {
                        NodeList wl7 = node.getChildNodes();
                        for (int j = 0; j < wl7.getLength(); j++) {
                            Node node1 = wl7.item(j);
                            if (node1.getNodeType() == Node.ELEMENT_NODE && node1.getNodeName().equals("page")) {
                                linkedPageNode = node1;
                                break;
                            }
                        }
                        break;
                    }
                }

                // Load icons
                NodeList wl8 = linkedPageNode.getChildNodes();

                // Only res:icon images are taken from the deco page. Any other element is ignored.
                for (int i = 0; i < wl8.getLength(); i++) {
                    Node node = wl8.item(i);

                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        if (node.getNodeName().equals("image") && node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon") == true) {
                            ImageItem linked_icon = new ImageItem(node);
                            linkedIcons.add(linked_icon);
                        }
                    }
                }
            }

            if (framePageNode == null) ready = false;
            if (backgroundNode == null) ready = false;

            // ready is true whenever the method gets this far, whether or not the checks on the
            // two lines above found null nodes.
            ready = true;
        } catch (IOException er) {
            er.printStackTrace();
        } catch (ParserConfigurationException ex) {
            ex.printStackTrace();
        } catch (SAXException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Fills the loaded layout with the user's content and merges it into pageDoc. Photo frames are
     * sized and given an image child, text frames are refitted and restyled, and icons are cloned.
     * Everything is then appended under pageNode. It needs pageNode, pageDoc and frameDoc from
     * loadPage, and a photos list with at least as many entries as shapeFrames. It changes frame
     * nodes in place, so a second call works on already edited nodes.
     */
    public void buildPage(String bookId, Context context) {
        ArrayList<Node> pages=new ArrayList<Node>();
        ArrayList<Node> frameIconNodes=new ArrayList<Node>();
        ArrayList<Node> linkedIconNodes=new ArrayList<Node>();
        ArrayList<Node> textNodes=new ArrayList<Node>();

        Element root = (Element) this.pageNode;
        // Records the page kind on the page element. Any other pageType gets a type attribute with
        // empty text.
        Attr newAttr = pageDoc.createAttribute("type");
        if (pageType == 1)
            newAttr.setTextContent("cover");
        else if (pageType == 2)
            newAttr.setTextContent("prolog");
        else if (pageType == 7)
            newAttr.setTextContent("page");
        else if (pageType == 3)
            newAttr.setTextContent("epilog");
        pageNode.getAttributes().setNamedItem(newAttr);

        // photos.get(i) sits outside the try, so a photos list shorter than shapeFrames throws out
        // of buildPage.
        for (int i=0; i<shapeFrames.size(); i++) {
            ShapeFrame frame = shapeFrames.get(i);
            PhotoItem photo = photos.get(i);
            // page 1 always uses the second photo
            if (pageNumber==1) photo = photos.get(1);

            if(photo == null) continue;

            // A failure in this block is logged, and the frame is still coloured and cloned with
            // whatever changes were made before the failure.
            try {
                //match frame size
                if (photo.selected) {
                    float x, y, width, height;
                    if (photo.layerIndex > -1) {
                        // When the photo has a frame colour, the frame is inset by 4.55 on each
                        // side and therefore shrinks by 9.1. For example, left 100 and width 200
                        // become x 104.55 and width 190.9. Only the node attributes change, and
                        // frame.left and the other fields keep the loaded values.
                        x = frame.left + 4.55f;
                        y = frame.top + 4.55f;
                        width = frame.frameWidth - 9.1f;
                        height = frame.frameHeight - 9.1f;
                    } else {
                        x = frame.left;
                        y = frame.top;
                        width = frame.frameWidth;
                        height = frame.frameHeight;
                    }

                    Attr xAttr = frameDoc.createAttribute("x");
                    xAttr.setTextContent("" + x);
                    frame.node.getAttributes().setNamedItem(xAttr);
                    Attr yAttr = frameDoc.createAttribute("y");
                    yAttr.setTextContent("" + y);
                    frame.node.getAttributes().setNamedItem(yAttr);
                    Attr widthAttr = frameDoc.createAttribute("width");
                    widthAttr.setTextContent("" + width);
                    frame.node.getAttributes().setNamedItem(widthAttr);
                    Attr heightAttr = frameDoc.createAttribute("height");
                    heightAttr.setTextContent("" + height);
                    frame.node.getAttributes().setNamedItem(heightAttr);
                }

                Node imgNode = pageDoc.createElement("image");

                //match photo size in frame
                if (photo.selected) {
                    float x, y, width, height;
                    if (photo.layerIndex > -1) {
                        // rotation and translateY act as the left and top offsets inside the
                        // frame. translateX and skew act as the right and bottom edges. For
                        // example, with frame.left 100, rotation 10 and translateX 150, x is 110
                        // and width is 140. With a colour, x is 114.55 and width is 130.9.
                        x = frame.left + photo.rotation + 4.55f;
                        y = frame.top + photo.translateY + 4.55f;
                        width = photo.translateX - photo.rotation - 9.1f;
                        height = photo.skew - photo.translateY - 9.1f;
                    } else {
                        x = frame.left + photo.rotation;
                        y = frame.top + photo.translateY;
                        width = photo.translateX - photo.rotation;
                        height = photo.skew - photo.translateY;
                    }

                    Attr xAttr = pageDoc.createAttribute("x");
                    xAttr.setTextContent("" + x);
                    imgNode.getAttributes().setNamedItem(xAttr);
                    Attr yAttr = pageDoc.createAttribute("y");
                    yAttr.setTextContent("" + y);
                    imgNode.getAttributes().setNamedItem(yAttr);
                    Attr widthAttr = pageDoc.createAttribute("width");
                    widthAttr.setTextContent("" + width);
                    imgNode.getAttributes().setNamedItem(widthAttr);
                    Attr heightAttr = pageDoc.createAttribute("height");
                    heightAttr.setTextContent("" + height);
                    imgNode.getAttributes().setNamedItem(heightAttr);
                }

                Attr fileNameAttr = pageDoc.createAttribute("filename");
                // The file name is the photo's note plus its extension in lower case.
                // Locale.ENGLISH keeps the case mapping the same on every device locale.
                fileNameAttr.setTextContent(photo.note + "." + photo.getExtension().toLowerCase(Locale.ENGLISH));
                imgNode.getAttributes().setNamedItem(fileNameAttr);
                Attr srcAttr = pageDoc.createAttribute("src");
                // src joins a fixed storage base with UploadDialog.statusMessage, then adds the
                // same file name used in the filename attribute.
                srcAttr.setTextContent(UrlBuilder.concat("https://files.example/storage/", UploadDialog.statusMessage) + photo.note + "." + photo.getExtension().toLowerCase(Locale.ENGLISH));
                imgNode.getAttributes().setNamedItem(srcAttr);

                // Get image info
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // inJustDecodeBounds reads only the image size and allocates no bitmap. If
                // decoding fails, outWidth and outHeight are -1, and those values are written.
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(photo.path , bmOptions);
                int photoWidth = bmOptions.outWidth;
                int photoHeight = bmOptions.outHeight;
                Attr srcWidthAttr = pageDoc.createAttribute("src-width");
                srcWidthAttr.setTextContent("" + photoWidth);
                imgNode.getAttributes().setNamedItem(srcWidthAttr);
                Attr srcHeightAttr = pageDoc.createAttribute("src-height");
                srcHeightAttr.setTextContent("" + photoHeight);
                imgNode.getAttributes().setNamedItem(srcHeightAttr);
                Attr imgFormatAttr = pageDoc.createAttribute("filter");
                imgFormatAttr.setTextContent("color:none");
                imgNode.getAttributes().setNamedItem(imgFormatAttr);

                // Image fit
                Attr alignAttr = pageDoc.createAttribute("align");
                // A selected photo is stretched into the computed box. Otherwise the outer fit
                // mode is used with no size attributes.
                alignAttr.setTextContent(photo.selected ? "stretch" : "outer");
                imgNode.getAttributes().setNamedItem(alignAttr);
                Attr rotatedFlippedAttr = pageDoc.createAttribute("rotate-flip");
                // Only 0, 90, 180 and 270 are mapped. Any other orientation leaves the rotate-flip
                // value empty.
                if (photo.orientation == 0)
                    rotatedFlippedAttr.setTextContent("none");
                else if (photo.orientation == 90)
                    rotatedFlippedAttr.setTextContent("rotate90");
                else if (photo.orientation == 180)
                    rotatedFlippedAttr.setTextContent("rotate180");
                else if (photo.orientation == 270)
                    rotatedFlippedAttr.setTextContent("rotate270");
                imgNode.getAttributes().setNamedItem(rotatedFlippedAttr);

                // imgNode was created by pageDoc but goes under a frameDoc node. DOM refuses a
                // child from another document, so it is adopted first.
                frameDoc.adoptNode(imgNode);
                frame.node.appendChild(imgNode);
            } catch (Exception ex) {
                LogHelper.logError("Error =", ex, "Error");
            }

            // layerIndex indexes IxritraColors.frameColors and must be in range. This block is
            // outside the try, so a bad index throws out of buildPage. Only the first rect child
            // gets the colour.
            if (photo.layerIndex > -1) {
                //set the color of the frame
                NodeList frameChildren = frame.node.getChildNodes();
                for (int j = 0; j < frameChildren.getLength(); j++) {
                    Node frameChild = frameChildren.item(j);
                    if ((frameChild.getNodeType() == Node.ELEMENT_NODE) && (frameChild.getNodeName().equals("rect"))) {
                        String colorHex = IxritraColors.colorCodes[photo.layerIndex];
                        ServiceLoaderHelper.setAttributeText(frameChild, "style", MathHelper.concat(MathHelper.concat(MathHelper.concat(MathHelper.concat("fill:", colorHex), ";fill-opacity:1; stroke:"), colorHex), ";stroke-width:7;stroke-opacity:1;stroke-dash:solid;stroke-join:miter;stroke-cap:butt;stroke-start-anchor:none;stroke-end-anchor:none;"));

                        Attr newAttr1 = frameDoc.createAttribute("target");
                        MiscHelper.setAttrTextAndReplace(newAttr1, "auto", frameChild, newAttr1);
                        break;
                    }
                }
            }

            // A deep clone is taken after all edits, so the colour and the image child are
            // included. The clone is adopted into pageDoc at the end.
            Node newNode = frame.node.cloneNode(true);
            pages.add(newNode);
        }

        if (textFrames.size() > 0) {
            for (TextFrame frame : textFrames) {
                // Frames with empty text are left out of the page entirely.
                if (frame.text.equals("")) continue;

                int rgb = Color.rgb(frame.colorRed, frame.colorGreen, frame.colorBlue);
                int rotationAngle;
                // Only the frame with this exact id gets the 450 angle, which the vertical-align
                // rule below also tests. Every other frame gets 0.
                if ("book_textbox_seneca".equals(frame.frameId)) rotationAngle = 450;
                else rotationAngle = 0;
                // The fitted text is also stored back into frame.text. A later buildPage therefore
                // starts from the fitted text, not the original.
                String fittedText = frame.text = ImageUtils.fitText(context, frame.text, frame.fontFamily, rgb, frame.fontSize, frame.frameWidth, frame.textAlign);
                String fontName = ImageUtils.getFontName(context, frame.fontFamily);
                String red = Integer.toString(frame.colorRed);
                String green = Integer.toString(frame.colorGreen);
                String blue = Integer.toString(frame.colorBlue);
                float left = frame.left;
                float top = frame.top;
                float width = frame.frameWidth;
                float height = frame.frameHeight;
                float lineHeight = frame.lineHeight;
                Paint.Align textAlign = frame.textAlign;

                // Moves the frame node itself from frameDoc into pageDoc, which detaches it from
                // the layout page. The attributes below are then created by the document that now
                // owns the node.
                pageDoc.adoptNode(frame.node);
                Attr xAttr = pageDoc.createAttribute("x");
                AttrWriter.setFloatText(left, "", xAttr);
                frame.node.getAttributes().setNamedItem(xAttr);
                Attr yAttr = pageDoc.createAttribute("y");
                AttrWriter.setFloatText(top, "", yAttr);
                frame.node.getAttributes().setNamedItem(yAttr);
                Attr widthAttr = pageDoc.createAttribute("width");
                AttrWriter.setFloatText(width, "", widthAttr);
                frame.node.getAttributes().setNamedItem(widthAttr);
                Attr heightAttr = pageDoc.createAttribute("height");
                AttrWriter.setFloatText(height, "", heightAttr);
                frame.node.getAttributes().setNamedItem(heightAttr);
                Attr angleAttr = pageDoc.createAttribute("angle");
                // The angle is written with six decimals, for example 0.000000 or 450.000000.
                angleAttr.setTextContent(rotationAngle + ".000000");
                frame.node.getAttributes().setNamedItem(angleAttr);

                NodeList frameChildren = frame.node.getChildNodes();
                for (int j = 0; j < frameChildren.getLength(); j++) {
                    Node textNode = frameChildren.item(j);
                    if (textNode.getNodeType() != Node.ELEMENT_NODE || !textNode.getNodeName().equals("text")) continue;

                    // replace the text content with the formatted text
                    NodeList textChildren = textNode.getChildNodes();
                    // Removing item(0) until the list is empty clears all children, because the
                    // NodeList is live and shrinks after each removal.
                    while (textChildren.getLength() > 0) {
                        textNode.removeChild(textChildren.item(0));
                    }
                    // Formatting uses the frame's width and the text already fitted above. The
                    // result goes into one CDATA section, so its characters are not escaped as
                    // markup.
                    String formattedText = ImageUtils.formatText(context, fittedText, frame.fontFamily, frame.fontSize, width, frame.textAlign);
                    textNode.appendChild(pageDoc.createCDATASection(formattedText));

                    // rebuild the style from the frame's current values
                    String[] styles = textNode.getAttributes().getNamedItem("style").getTextContent().split(";");
                    // The style is rebuilt in the original key order, with each known key replaced
                    // by the frame's current value. A key missing from the original style is not
                    // added, for example a color set on a frame whose style had no color entry.
                    String style = "";
                    for (String s : styles) {
                        String[] vals = s.split(":");
                        if (vals[0].equals("font-family")) {
                            style = StringConcat.join(style, "font-family:'", fontName, "';");
                        } else if (vals[0].equals("font-size")) {
                            style = BuilderStart.create(style, "font-size:").append(frame.fontSize).append(";").toString();
                        } else if (vals[0].equals("color")) {
                            style = BuilderHelper.appendAll(CartTextBuilder.concat(style, "color:rgb(", red, ",", green), ",", blue, ");");
                        } else if (vals[0].equals("text-align")) {
                            String alignText;
                            if (textAlign == Paint.Align.CENTER)
                                alignText = "center";
                            else if (textAlign == Paint.Align.LEFT)
                                alignText = "left";
                            else if (textAlign == Paint.Align.RIGHT)
                                alignText = "right";
                            else
                                alignText = "center";
                            style = TextBuilder.joining(style, "text-align:", alignText).append(";").toString();
                        } else if (vals[0].equals("vertical-align")) {
                            // The value is forced to top when it is missing or empty, or on a
                            // cover page unless the angle is 450. Because && binds tighter than
                            // ||, a non-cover page keeps its own non-empty value.
                            style = StringConcat.join(style, "vertical-align:",
                                    vals.length < 2 || vals[1].equals("") || pageType == 1 && rotationAngle != 450 ? "top" : vals[1], ";");
                        } else if (vals[0].equals("line-height")) {
                            // A line height equal to the 1.2 default is dropped from the style
                            // rather than written out.
                            if (lineHeight == 1.2f) continue;
                            style = style + "line-height:" + lineHeight + ";";
                        } else {
                            // Keys not handled above, such as font-weight, are copied through
                            // unchanged.
                            style = BuilderStart.create(style, s).append(";").toString();
                        }
                    }
                    // text-layout is appended after every other key, once per text element.
                    ServiceLoaderHelper.setAttributeText(textNode, "style", MathHelper.concat(style, "text-layout:nowarp;"));
                    // Only the first text child of each frame is rewritten.
                    break;
                }

                // A clone goes into the output, and the adopted original stays detached.
                textNodes.add(frame.node.cloneNode(true));
            }
        }

        ImageItem tempIconItem;
        if (frameIcons.size() > 0) {
            for (int i = 0; i < frameIcons.size(); i++) {
                tempIconItem = frameIcons.get(i);
                // Each layout icon's filename attribute is set back to the name read at load time.
                // Every such icon must have a filename attribute.
                tempIconItem.node.getAttributes().getNamedItem("filename").setTextContent(tempIconItem.fileName);
                Node newNode = tempIconItem.node.cloneNode(true);
                frameIconNodes.add(newNode);
            }
        }
        if (linkedIcons.size() > 0) {
            for (int i = 0; i < linkedIcons.size(); i++) {
                tempIconItem = linkedIcons.get(i);
                // Deco icons are cloned without change.
                Node newNode = tempIconItem.node.cloneNode(true);
                linkedIconNodes.add(newNode);
            }
        }

        // append images, frame icons, linked icons, then texts
        for (int i=0; i<pages.size(); i++) {
            // Each clone still belongs to frameDoc or to the deco document, so it is adopted into
            // pageDoc before it is appended. All of them come after the children that pageNode
            // already had.
            pageDoc.adoptNode(pages.get(i));
            root.appendChild(pages.get(i));
        }
        for (int i = 0; i < frameIconNodes.size(); i++) {
            pageDoc.adoptNode(frameIconNodes.get(i));
            root.appendChild(frameIconNodes.get(i));
        }
        for (int i = 0; i < linkedIconNodes.size(); i++) {
            pageDoc.adoptNode(linkedIconNodes.get(i));
            root.appendChild(linkedIconNodes.get(i));
        }
        for (int i=0; i<textNodes.size(); i++) {
            pageDoc.adoptNode(textNodes.get(i));
            root.appendChild(textNodes.get(i));
        }

    }


}
