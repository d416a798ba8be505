/*
 * Loads one photobook page from up to three XML files, turns their elements into editable frames,
 * and writes a filled-in page back into XML. When searchBook is set, reload picks the background,
 * layout and deco file names from the book's background items by template id. It downloads any
 * missing files, parses them with DOM and collects text, image and icon frames from the first page
 * element of each document; loadPage, loadLayout and loadLayoutIcons reparse one part from local
 * files only. The nested frame classes read their box from a node's x, y, width and height
 * attributes, and every ImageFrame also appends a rect to the page's slots list, so slots and
 * imageFrames grow together. buildPageXml must follow a successful load: it places the page's
 * photo items into the image frames, restyles the text frames, and appends clones of frames and
 * icons to the background page element in a fixed order.
 */
package fenralix.app.newphotobook;

import app.aluminum.util.AttrHelper;
import app.aluminum.util.AttributeUtil;
import app.aluminum.util.ErrorLogger;
import app.aluminum.util.ImageHelper;
import app.aluminum.util.NodeHelper;
import app.aluminum.util.StringHelper;
import app.aluminum.util.TextJoiner;
import app.aluminum.util.XmlAttributes;

import app.book.model.FloatRect;
import app.book.model.PhotoItem;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import app.config.UrlBuilder;

import app.upload.UploadDialog;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;

import app.cart.CartTextBuilder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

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

import fenralix.app.dicabook.BookItem;
import fenralix.app.ixritra.IxritraColors;

import strings.IntJoiner;
import strings.PrefixJoiner;

public class IxriTraPage extends app.ixritra.ui.IxriTraPage {
    /**
     * Cleared when any load method starts and set true only when that method reaches its end, so
     * an exception caught inside a load leaves it false.
     */
    public boolean loaded = false;

    /**
     * Parsed background page document; buildPageXml creates the output nodes with it and appends
     * everything to its page element.
     */
    public Document pageDocument;
    /**
     * Parsed layout document, the source of the text, image and layout icon frames; buildPageXml
     * edits its image frame nodes in place and moves its text frame nodes out of it.
     */
    public Document layoutDocument;
    /**
     * Parsed deco document, read only for its icon images; it keeps its previous value when a load
     * skips the deco file.
     */
    public Document decoDocument;

    /**
     * First page element under the first book element of the background document; reset to null
     * when reload or loadPage starts, and the page size getters return 0 while it is null.
     */
    public Node pageNode = null;
    /**
     * Same first-book, first-page lookup in the layout document; the layout size getters read it.
     */
    public Node layoutPageNode = null;
    /**
     * Only carried across by copy2; nothing else in this class assigns it.
     */
    public Node extraNode = null;
    /**
     * Background image of the page, an image element whose src is res:background; its filename
     * attribute is stored in memo, and getBackgroundFileName returns memo only while this is set.
     */
    public Node backgroundNode = null;
    /**
     * First page element of the deco document, searched only for icon images.
     */
    public Node decoPageNode = null;
    /**
     * Background image inside the layout page, found the same way as backgroundNode.
     */
    public Node layoutBackgroundNode = null;

    /**
     * Text frames of the layout in document order; the copy constructor overwrites or extends them
     * by index from the source page's elements, and buildPageXml writes them out.
     */
    public ArrayList<TextFrame> textFrames = new ArrayList<TextFrame>();
    /**
     * Image frames of the layout in document order; buildPageXml fills frame i with items.get(i),
     * so this order decides which photo lands in which frame.
     */
    public ArrayList<ImageFrame> imageFrames = new ArrayList<ImageFrame>();
    /** The photo frames as rects: left, top, and width and height in right and bottom. */
    public ArrayList<FloatRect> slots = new ArrayList<FloatRect>();
    /**
     * Icon images of the background page itself, collected only by reload.
     */
    public ArrayList<IconFrame> iconFrames = new ArrayList<IconFrame>();
    /**
     * Icon images of the layout page; buildPageXml splits them by whether the id contains low or
     * high.
     */
    public ArrayList<IconFrame> layoutIcons = new ArrayList<IconFrame>();
    /**
     * Icon images of the deco page, split by buildPageXml in the same way as layoutIcons.
     */
    public ArrayList<IconFrame> decoIcons = new ArrayList<IconFrame>();

    public Integer pageKind = -1;

    /**
     * Frame read from the file at StoragePaths.textXmlPath during reload; the copy constructor
     * copies it for each source element that has no layout text frame at the same index, so reload
     * must have set it first.
     */
    public TextFrame templateText;

    /**
     * When true, reload skips the deco file; of the constructors only the one copying another page
     * sets it false, and loadLayout and loadLayoutIcons do not check it.
     */
    public boolean noDeco = true;
    /**
     * When true, reload replaces title, author and note with the first matching background item of
     * the book; when false it parses the file names the page already holds.
     */
    public boolean searchBook = true;
    /**
     * Only the value LF changes anything: reload then appends ^LF to the product key used to find
     * the cover.
     */
    public String variant = "";

    /**
     * Passed to ImageUtils.getProductKey to build the key a cover background item must match.
     */
    public int bookIndex;
    /**
     * Supplies the backgroundItems that reload searches; it must be set whenever searchBook is
     * true, or the load ends in the outer catch.
     */
    public BookItem book;

    /**
     * Box of one XML node, read once at construction; later changes to these fields reach the node
     * only where buildPageXml writes them back.
     */
    public class BaseFrame implements Serializable {
        public Node node;
        public float left;
        public float top;
        public float width;
        public float height;

        /**
         * Leaves node null and all four values at 0; TextFrame.copy uses it and fills every field
         * afterwards.
         */
        public BaseFrame() {

        }

        /**
         * Reads x, y, width and height as floats through ImageHelper.getFloatAttribute and keeps
         * the node, so later edits made through this field change the parsed document itself.
         */
        public BaseFrame(Node node) {
            this.node = node;
            this.left = ImageHelper.getFloatAttribute(node, "x");
            this.top = ImageHelper.getFloatAttribute(this.node, "y");
            this.width = ImageHelper.getFloatAttribute(this.node, "width");
            this.height = ImageHelper.getFloatAttribute(this.node, "height");
        }
    }

    /**
     * Text box parsed from a textFrame element: its role kind comes from attributes, and its
     * content, color, size and alignment from the style of its text child.
     */
    public class TextFrame extends BaseFrame {
        /**
         * Value of the id attribute, or null when absent; buildPageXml compares it with fixed ids
         * to skip or rotate a frame.
         */
        public String frameId;
        public String text = "";

        /**
         * Role number set from the publogapp attributes or the cover rule; -1 means no rule
         * matched.
         */
        public int kind = -1;

        /**
         * Only left and right in the style change it; any other text-align value keeps CENTER.
         */
        public Paint.Align align = Paint.Align.CENTER;
        public String verticalAlign = "top";
        public float lineHeight = 1.2f;

        /**
         * The node parser never changes this default; only the page's copy constructor replaces
         * it, from an element's caption.
         */
        public String fontFamily = "nanumgothic";
        /**
         * Replaced by the style's font-size, truncated toward zero.
         */
        public int fontSize = 14;

        public String fontStyle = "";

        public int extraIndex = 9;
        public boolean noMove = false;
        public int extraFlag = 0;

        /**
         * Color channels parsed from the style's rgb value; they stay 0 when the style has no
         * color entry.
         */
        public int red, green, blue;

        public TextFrame() {
            super();
        }

        /**
         * Parses attributes first and the text child last, all inside one try: any exception, such
         * as a missing angle or style attribute, is printed, later steps are skipped, and the
         * frame keeps what was set before the failure.
         */
        public TextFrame(Node node) {
            super(node);
            try {
                // frameId stays null when the node has no id attribute.
                if(node.getAttributes().getNamedItem("id") != null)
                    this.frameId = node.getAttributes().getNamedItem("id").getTextContent();

                // Exact match on the publogapp value; several values share a kind, for example two
                // different values both give 1, and an unlisted value leaves kind at -1.
                if(node.getAttributes().getNamedItem("publogapp") != null) {
                    String app_textbox_role = node.getAttributes().getNamedItem("publogapp").getTextContent();

                    if (app_textbox_role.equals("왼쪽촬영일")) {
                        this.kind = 3;
                    } else if (app_textbox_role.equals("왼쪽글쓰기")) {
                        this.kind = 1;
                    } else if (app_textbox_role.equals("오른쪽촬영일")) {
                        this.kind = 4;
                    } else if (app_textbox_role.equals("오른쪽글쓰기")) {
                        this.kind = 2;
                    } else if (app_textbox_role.equals("가로제목")) {
                        this.kind = 5;
                    } else if (app_textbox_role.equals("세로제목")) {
                        this.kind = 6;
                    } else if (app_textbox_role.equals("글쓰기")) {
                        this.kind = 1;
                    } else if (app_textbox_role.equals("지은이")) {
                        this.kind = 7;
                    } else if (app_textbox_role.equals("만든일")) {
                        this.kind = 8;
                    } else if (app_textbox_role.equals("전화")) {
                        this.kind = 14;
                    } else if (app_textbox_role.equals("주소")) {
                        this.kind = 13;
                    }
                }

                // Option markers override the role; when both markers appear, the second check
                // runs last and kind ends at 13.
                if(node.getAttributes().getNamedItem("publogapp_option") != null) {
                    String app_option = node.getAttributes().getNamedItem("publogapp_option").getTextContent();

                    if (app_option.contains("@전화")) {
                        this.kind = 14;
                    }

                    if (app_option.contains("@주소")) {
                        this.kind = 13;
                    }
                }

                // Without a ctrl attribute noMove keeps its default false; with one, it is true
                // only when the value contains nomove.
                if(node.getAttributes().getNamedItem("ctrl") != null) {
                    String control = node.getAttributes().getNamedItem("ctrl").getTextContent();
                    if (control.contains("nomove")) {
                        this.noMove = true;
                    } else {
                        this.noMove = false;
                    }
                }

                // On the cover an untagged text box becomes a title, horizontal or vertical by its angle
                if(kind == -1 && templateId == 1) {
                    // templateId here is the enclosing page's field, which every constructor sets
                    // before reload builds frames. The angle attribute is required; the float is
                    // truncated toward zero, so 0.7 gives 0 and kind 5, while -1.5 gives -1 and
                    // kind 6. A missing angle attribute throws and the text below is never read.
                    int angle = (int)Float.parseFloat(node.getAttributes().getNamedItem("angle").getTextContent());

                    if(angle == 0) {
                        this.kind = 5;
                    } else {
                        this.kind = 6;
                    }
                }

                {
                    // Walks every child without stopping, so if several text elements exist the
                    // content and style of the last one win.
                    NodeList children = node.getChildNodes();
                    for (int i = 0; i < children.getLength(); i++) {
                        Node child = children.item(i);
                        if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("text")) {
                            this.text = child.getTextContent();

                            // The style attribute is required; it is split on ; into entries and
                            // each entry on : into key and value, so a key matches only when
                            // written with no surrounding spaces.
                            String style = child.getAttributes().getNamedItem("style").getTextContent();

                            String[] styles = style.split(";");
                            for (String styleItem : styles) {
                                String[] styleName = styleItem.split(":");
                                if (styleName[0].equals("color")) {
                                    // Reads the numbers between the brackets: for
                                    // color:rgb(12,34,56) the split on ( leaves 12,34,56) and the
                                    // split on ) leaves 12,34,56, giving red 12, green 34, blue
                                    // 56. A value without brackets, or numbers with spaces, throws
                                    // and ends the parsing.
                                    styleName = styleName[1].split("\\(");
                                    styleName = styleName[1].split("\\)");
                                    String[] components = styleName[0].split(",");
                                    red = Integer.parseInt(components[0]);
                                    green = Integer.parseInt(components[1]);
                                    blue = Integer.parseInt(components[2]);
                                } else if (styleName[0].equals("font-size")) {
                                    // The cast truncates, so a font-size of 14.5 gives 14.
                                    this.fontSize = (int) Float.parseFloat(styleName[1]);
                                } else if (styleName[0].equals("text-align")) {
                                    if (styleName[1].equals("left")) {
                                        this.align = Paint.Align.LEFT;
                                    } else if (styleName[1].equals("right")) {
                                        this.align = Paint.Align.RIGHT;
                                    }
                                } else if (styleName[0].equals("vertical-align")) {
                                    if(styleName[1] != null && !styleName[1].isEmpty()) {
                                        this.verticalAlign = styleName[1];
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are only printed; the constructor still returns the frame, and reload and
                // the load methods add it to their lists.
                e.printStackTrace();
            }
        }

        /**
         * Copies every field one by one for the extra text frames; the node reference is shared,
         * so both frames point at the same XML element.
         */
        public TextFrame copy() {
            TextFrame copied = new TextFrame();
            copied.frameId = this.frameId;
            copied.text = this.text;
            copied.red = this.red;
            copied.green = this.green;
            copied.blue = this.blue;
            copied.kind = this.kind;
            copied.align = this.align;
            copied.verticalAlign = this.verticalAlign;
            copied.fontFamily = this.fontFamily;
            copied.fontSize = this.fontSize;
            copied.fontStyle = this.fontStyle;
            copied.extraIndex = this.extraIndex;
            copied.noMove = this.noMove;
            copied.extraFlag = this.extraFlag;
            copied.left = this.left;
            copied.top = this.top;
            copied.width = this.width;
            copied.height = this.height;
            copied.node = this.node;

            return copied;
        }
    }

    /**
     * Photo slot from an imageFrame element; constructing one also appends its rect to the
     * enclosing page's slots, so slots.get(i) matches imageFrames.get(i) as long as both lists are
     * cleared together.
     */
    public class ImageFrame extends BaseFrame {

        public ImageFrame(Node node) {
            super(node);
            slots.add(new FloatRect(this.left, this.top, this.width, this.height));

            if(node.getAttributes().getNamedItem("publogapp") != null) {
                String fenralixApp = XmlAttributes.getAttribute(node, "publogapp");
                if (fenralixApp.equals("왼쪽사진")) {
                } else if (fenralixApp.equals("오른쪽사진")) {
                }
            }
        }
    }

    /**
     * Icon image carrying the id and filename attributes as read by XmlAttributes.getAttribute;
     * buildPageXml needs iconId to sort the icon.
     */
    public class IconFrame extends BaseFrame {
        public String iconId;
        public String fileName;

        public IconFrame(Node node) {
            super(node);

            this.iconId = XmlAttributes.getAttribute(node, "id");
            this.fileName = XmlAttributes.getAttribute(node, "filename");
        }
    }

    /**
     * Leaves every field at its default and loads nothing; copy2 uses it and sets the fields
     * itself.
     */
    public IxriTraPage() {
    }

    /**
     * Loads a page for template pageIndex with deco skipped; pageNumber becomes bookIndex, the
     * input of the cover key.
     */
    public IxriTraPage(Context context, int pageIndex, int pageNumber, BookItem book) {
        this.templateId = pageIndex;
        this.bookIndex = pageNumber;
        this.book = book;

        this.noDeco = true;

        reload();
    }

    /**
     * Same as the previous constructor, with variant set before reload so that the value LF
     * changes the cover key.
     */
    public IxriTraPage(Context context, int pageIndex, int pageNumber, BookItem book, String variant) {
        this.templateId = pageIndex;
        this.bookIndex = pageNumber;
        this.book = book;

        this.noDeco = true;
        this.variant = variant;

        reload();
    }

    /**
     * Also sets itemCount, which reload compares with a background item's pageNumber when
     * templateId is 7; here the book comes before pageNumber in the argument list.
     */
    public IxriTraPage(Context context, int pageIndex, BookItem book, int pageNumber, int itemCount) {
        this.templateId = pageIndex;
        this.book = book;
        this.bookIndex = pageNumber;

        this.noDeco = true;
        this.itemCount = itemCount;

        reload();
    }

    /**
     * Takes the file names, texts, items and elements of another page, reloads with deco enabled,
     * then overlays each element onto the text frame with the same index. With searchBook false
     * the copied title, author and note name the files to parse; with true they are replaced from
     * the book. The items and elements lists are assigned rather than copied, so both pages share
     * them.
     */
    public IxriTraPage(Context context, app.ixritra.ui.IxriTraPage page, int pageNumber, BookItem book, boolean searchBook, int itemCount) {
        pageId = page.pageId;
        templateId = page.templateId;
        title = page.title;
        author = page.author;
        note = page.note;
        memo = page.memo;

        extraText = page.extraText;
        fontName = page.fontName;
        items = page.items;
        elements = page.elements;
        fileName = page.fileName;

        this.bookIndex = pageNumber;
        this.book = book;

        this.noDeco = false;
        this.itemCount = itemCount;

        this.searchBook = searchBook;
        reload();

        if(page.elements.size() == 0) return;

        // Example: a layout with 2 text frames and a page with 3 elements updates frames 0 and 1
        // in place and appends a copy of templateText for element 2.
        for(int i = 0; i < page.elements.size(); i++) {
            if(i >= textFrames.size()) {
                // Extra frames start from templateText, so reload must have read it; the
                // template's text is kept unless it is empty, in which case the element's path
                // supplies it.
                TextFrame textFrame = templateText.copy();
                if(textFrame.text == null || textFrame.text.length() < 1) {
                    textFrame.text = page.elements.get(i).path;
                }

                // The element fields are assigned to frame fields one to one; this list and the
                // one in the else branch must stay in step so new and existing frames get the same
                // data.
                textFrame.red = page.elements.get(i).orientation;
                textFrame.green = page.elements.get(i).name;
                textFrame.blue = page.elements.get(i).rotationSteps;

                textFrame.left = page.elements.get(i).selected;
                textFrame.top = page.elements.get(i).cropX;
                textFrame.width = page.elements.get(i).cropY;
                textFrame.height = page.elements.get(i).scaleX;
                textFrame.extraFlag = page.elements.get(i).height;
                textFrame.extraIndex = page.elements.get(i).width;
                textFrame.kind = page.elements.get(i).rowIndex;

                textFrame.align = page.elements.get(i).colIndex;
                textFrame.fontFamily = page.elements.get(i).caption;
                textFrame.fontSize = page.elements.get(i).layerIndex;
                textFrame.fontStyle = page.elements.get(i).label;

                textFrames.add(textFrame);
            } else {
                // A frame parsed from the layout always takes the element's path as its text,
                // replacing the layout text; an empty path makes buildPageXml skip the frame.
                TextFrame textFrame = textFrames.get(i);

                textFrame.text = page.elements.get(i).path;
                textFrame.red = page.elements.get(i).orientation;
                textFrame.green = page.elements.get(i).name;
                textFrame.blue = page.elements.get(i).rotationSteps;

                textFrame.left = page.elements.get(i).selected;
                textFrame.top = page.elements.get(i).cropX;
                textFrame.width = page.elements.get(i).cropY;
                textFrame.height = page.elements.get(i).scaleX;
                textFrame.extraFlag = page.elements.get(i).height;
                textFrame.extraIndex = page.elements.get(i).width;
                textFrame.kind = page.elements.get(i).rowIndex;

                textFrame.align = page.elements.get(i).colIndex;
                textFrame.fontFamily = page.elements.get(i).caption;
                textFrame.fontSize = page.elements.get(i).layerIndex;
                textFrame.fontStyle = page.elements.get(i).label;
            }
        }
    }

    /**
     * Reads the height attribute of the background page on each call rather than caching it, so it
     * follows setSize; 0 when no page was found.
     */
    public float getPageHeight() {
        if(pageNode == null) {
            return 0;
        }
        return ImageHelper.getFloatAttribute(this.pageNode, "height");
    }
    /**
     * Reads the width attribute the same way, 0 when no background page was found.
     */
    public float getPageWidth() {
        if(pageNode == null) {
            return 0;
        }
        return ImageHelper.getFloatAttribute(this.pageNode, "width");
    }

    /** Gives the page the size width x height (the page node's width and height). */
    public void setSize(float width, float height) {
        // Without a parsed background page the call does nothing.
        if (pageNode == null) return;
        ((Element) pageNode).setAttribute("width", String.valueOf(width));
        ((Element) pageNode).setAttribute("height", String.valueOf(height));
    }

    /**
     * Layout page size, read on each call; 0 before a layout page has been found.
     */
    public float getLayoutHeight() {
        if(layoutPageNode == null) {
            return 0;
        }
        return ImageHelper.getFloatAttribute(this.layoutPageNode, "height");
    }
    public float getLayoutWidth() {
        if(layoutPageNode == null) {
            return 0;
        }
        return ImageHelper.getFloatAttribute(this.layoutPageNode, "width");
    }

    /**
     * Full load: resets the frame lists and background node, picks file names from the book,
     * fetches missing files, parses background, layout, deco and template text, and fills the
     * lists. Any exception stops the load where it happened, is printed and recorded with
     * Crashlytics, and leaves loaded false; lists filled before that point stay filled.
     */
    public void reload() {
        try {
            this.loaded = false;
            this.textFrames.clear();
            this.imageFrames.clear();
            this.slots.clear();
            this.iconFrames.clear();
            this.layoutIcons.clear();
            this.decoIcons.clear();
            this.backgroundNode = null;
            this.pageNode = null;

            // The first background item matching the template id wins and the loop stops; a
            // template id other than 1, 2, 3 or 7 matches nothing and leaves title, author and
            // note as they were.
            if(this.searchBook) {
                for (int bgIndex = 0; bgIndex < this.book.backgroundItems.size(); bgIndex++) {
                    if (this.templateId == 1) {
                        // A cover match needs type cover and a key equal to the product key; for
                        // example key K becomes K^LF when variant is LF.
                        String layoutName = ImageUtils.getProductKey(this.bookIndex);
                        if (variant.equals("LF")) {
                            layoutName = layoutName + "^LF";
                        }

                        if (this.book.backgroundItems.get(bgIndex).type.equals("cover")
                             && this.book.backgroundItems.get(bgIndex).key.equals(layoutName)) {
                            this.title = this.book.backgroundItems.get(bgIndex).title;
                            this.author = this.book.backgroundItems.get(bgIndex).author;
                            this.note = this.book.backgroundItems.get(bgIndex).note;
                            break;
                        }
                    } else if (this.templateId == 2) {
                        if (this.book.backgroundItems.get(bgIndex).type.equals("prolog")) {
                            this.title = this.book.backgroundItems.get(bgIndex).title;
                            this.author = this.book.backgroundItems.get(bgIndex).author;
                            this.note = this.book.backgroundItems.get(bgIndex).note;
                            break;
                        }
                    } else if (this.templateId == 7) {
                        // pageNumber is parsed as an int and compared with itemCount; a
                        // non-numeric value throws NumberFormatException, which ends the load
                        // through the outer catch.
                        if (this.book.backgroundItems.get(bgIndex).type.equals("page")
                                && Integer.parseInt(this.book.backgroundItems.get(bgIndex).pageNumber) == this.itemCount) {
                            this.title = this.book.backgroundItems.get(bgIndex).title;
                            this.author = this.book.backgroundItems.get(bgIndex).author;
                            this.note = this.book.backgroundItems.get(bgIndex).note;
                            break;
                        }
                    } else if (this.templateId == 3) {
                        if (this.book.backgroundItems.get(bgIndex).type.equals("epilog")) {
                            this.title = this.book.backgroundItems.get(bgIndex).title;
                            this.author = this.book.backgroundItems.get(bgIndex).author;
                            this.note = this.book.backgroundItems.get(bgIndex).note;
                            break;
                        }
                    }
                }
            }

            Node node;
            // One builder parses every file of this load, one after another.
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            try {
                // A missing background file is fetched into the background directory first; a
                // failed download is only printed, and the parse below then fails on the absent
                // file, ending the load through the outer catch.
                File pageFile = new File(StoragePaths.ixritraBackgroundDir + this.title);
                if (!pageFile.exists()) {
                    FileDownloader.download("https://files.ixritra.example//download/ixritra_s8/background/" + this.title, StoragePaths.ixritraBackgroundDir + this.title);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try (FileInputStream in = new FileInputStream(StoragePaths.ixritraBackgroundDir + this.title)) {
                this.pageDocument = builder.parse(in);
            }

            {
                // Takes the first page element inside the first book element; the outer loop stops
                // at the first book even when it has no page, which leaves pageNode null and makes
                // the next block throw.
                NodeList childNodes = this.pageDocument.getDocumentElement().getChildNodes();

                for (int k = 0; k < childNodes.getLength(); k++) {
                    node = childNodes.item(k);
                    if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book")) {
                        NodeList pageChildNodes = node.getChildNodes();

                        for (int l = 0; l < pageChildNodes.getLength(); l++) {
                            node = pageChildNodes.item(l);
                            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("page")) {
                                this.pageNode = node;
                                break;
                            }
                        }

                        break;
                    }
                }
            }

            {
                // Picks the background image and the page's own icons; the src attribute is read
                // for every image element, so an image without src throws, and a later
                // res:background image replaces an earlier one.
                NodeList pageChildNodes = this.pageNode.getChildNodes();

                for (int l = 0; l < pageChildNodes.getLength(); l++) {
                    node = pageChildNodes.item(l);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        if (node.getNodeName().equals("image") && node.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {
                            this.backgroundNode = node;
                        }

                        if (node.getNodeName().equals("image") && node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                            IconFrame textFrame = new IconFrame(node);
                            this.iconFrames.add(textFrame);
                        }
                    }
                }
            }

            if(this.backgroundNode != null) {
                // The filename attribute is required on the background image; its value goes into
                // memo for getBackgroundFileName.
                String memo = this.backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
                this.memo = memo;
            }

            try {
                // The layout is optional: an empty author skips download and parse, leaving the
                // text, image and layout icon lists empty.
                if (!this.author.isEmpty()) {
                    File layoutFile = new File(StoragePaths.ixritraLayoutDir + this.author);
                    if (!layoutFile.exists()) {
                        FileDownloader.download("https://files.ixritra.example//download/ixritra_s8/layout/" + this.author, StoragePaths.ixritraLayoutDir + this.author);
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            if(!this.author.isEmpty()) {
                try (FileInputStream in = new FileInputStream(StoragePaths.ixritraLayoutDir + this.author)) {
                    this.layoutDocument = builder.parse(in);
                }
                {
                    NodeList childNodes = this.layoutDocument.getDocumentElement().getChildNodes();

                    for (int k = 0; k < childNodes.getLength(); k++) {
                        node = childNodes.item(k);
                        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book")) {
                            NodeList pageChildNodes = node.getChildNodes();

                            for (int l = 0; l < pageChildNodes.getLength(); l++) {
                                node = pageChildNodes.item(l);
                                if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("page")) {
                                    this.layoutPageNode = node;
                                    break;
                                }
                            }

                            break;
                        }
                    }
                }

                {
                    // Sorts layout children by element: imageFrame becomes an ImageFrame and a
                    // slot, textFrame becomes a TextFrame, and image becomes the layout background
                    // or a layout icon depending on src.
                    NodeList pageChildNodes = this.layoutPageNode.getChildNodes();

                    for (int l = 0; l < pageChildNodes.getLength(); l++) {
                        node = pageChildNodes.item(l);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            if (node.getNodeName().equals("image") && node.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {
                                this.layoutBackgroundNode = node;
                            }

                            if (node.getNodeName().equals("imageFrame")) {
                                ImageFrame imageFrame = new ImageFrame(node);
                                this.imageFrames.add(imageFrame);
                            }

                            if (node.getNodeName().equals("image") && node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                                IconFrame textFrame = new IconFrame(node);
                                this.layoutIcons.add(textFrame);
                            }

                            if (node.getNodeName().equals("textFrame")) {
                                TextFrame textFrame = new TextFrame(node);
                                this.textFrames.add(textFrame);
                            }
                        }
                    }
                }
            }

            // Deco runs only when noDeco is false and a deco name is set; unlike the background
            // and layout, a deco file still missing after the download attempt is skipped without
            // an error.
            if (!this.noDeco && !this.note.isEmpty()) {
                File decoFile = new File(StoragePaths.ixritraDecoDir + this.note);
                try {
                    if (!decoFile.exists()) {
                        FileDownloader.download("https://files.ixritra.example//download/ixritra_s8/deco/" + this.note, StoragePaths.ixritraDecoDir + this.note);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                if (decoFile.exists()) {
                    try (FileInputStream in = new FileInputStream(StoragePaths.ixritraDecoDir + this.note)) {
                        this.decoDocument = builder.parse(in);
                    }

                    NodeList childNodes = this.decoDocument.getDocumentElement().getChildNodes();

                    for (int k = 0; k < childNodes.getLength(); k++) {
                        node = childNodes.item(k);
                        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book")) {
                            NodeList pageChildNodes = node.getChildNodes();

                            for (int l = 0; l < pageChildNodes.getLength(); l++) {
                                node = pageChildNodes.item(l);
                                if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("page")) {
                                    this.decoPageNode = node;
                                    break;
                                }
                            }

                            break;
                        }
                    }

                    {
                        // Only icon images are taken from the deco page; other children are
                        // ignored.
                        NodeList pageChildNodes = this.decoPageNode.getChildNodes();

                        for (int l = 0; l < pageChildNodes.getLength(); l++) {
                            node = pageChildNodes.item(l);
                            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("image") && node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                                IconFrame textFrame = new IconFrame(node);
                                this.decoIcons.add(textFrame);
                            }
                        }
                    }
                }
            }

            Node documentElement;
            // The template text file is read from local storage only, with no download; its root
            // must itself be a textFrame element, otherwise templateText keeps its previous value.
            try (FileInputStream in = new FileInputStream(StoragePaths.textXmlPath)) {
                documentElement = builder.parse(in).getDocumentElement();
            }
            if (documentElement.getNodeType() == Node.ELEMENT_NODE && documentElement.getNodeName().equals("textFrame")) {
                this.templateText = new TextFrame(documentElement);
            }

            if(this.layoutPageNode == null) {
                this.loaded = false;
            }
            if(this.backgroundNode == null) {
                this.loaded = false;
            }

            // Reached only when every step above ran without an exception.
            this.loaded = true;

        } catch (IOException e) {
            // All four handlers print and record the exception in the same way; the last one also
            // catches runtime errors such as NullPointerException and NumberFormatException from
            // missing nodes or attributes.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (SAXException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Swaps in another background page by file name from local storage, without downloading and
     * without touching the layout, deco or frame lists. loaded ends true only when a
     * res:background image was found. Only IO, parser configuration and SAX errors are caught
     * here; a runtime error, such as a missing page element, reaches the caller.
     */
    public void loadPage(String pageName) {
        try {
            this.loaded = false;
            this.backgroundNode = null;
            this.pageNode = null;
            this.title = pageName;

            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            try (FileInputStream in = new FileInputStream(StoragePaths.ixritraBackgroundDir + this.title)) {
                this.pageDocument = builder.parse(in);
            }

            Node node;
            {
                NodeList childNodes = this.pageDocument.getDocumentElement().getChildNodes();

                for (int k = 0; k < childNodes.getLength(); k++) {
                    node = childNodes.item(k);
                    if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book")) {
                        NodeList pageChildNodes = node.getChildNodes();

                        for (int l = 0; l < pageChildNodes.getLength(); l++) {
                            node = pageChildNodes.item(l);
                            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("page")) {
                                this.pageNode = node;
                                break;
                            }
                        }

                        break;
                    }
                }
            }

            {
                // Unlike reload, only the background image is taken here; the page's own icons are
                // not collected again.
                NodeList pageChildNodes = this.pageNode.getChildNodes();

                for (int l = 0; l < pageChildNodes.getLength(); l++) {
                    node = pageChildNodes.item(l);
                    if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("image") && node.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {
                        this.backgroundNode = node;
                    }
                }
            }

            if(this.backgroundNode != null) {
                String memo = this.backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
                this.memo = memo;
            }

            this.loaded = true;
            if(this.backgroundNode == null) {
                this.loaded = false;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the filename of the background image from the last lookup, or null when that lookup
     * found none.
     */
    public String getBackgroundFileName() {
        if(this.backgroundNode != null) {
            return this.memo;
        } else {
            return null;
        }
    }

    /**
     * Swaps in a layout and deco by file name from local storage and rebuilds the image and text
     * frames. The frame lists are cleared only after the layout parses, so an unreadable layout
     * file leaves the previous frames in place with loaded false. Unlike loadLayoutIcons it leaves
     * layoutIcons empty, and the deco is read whenever its name is non-empty and the file exists,
     * whatever noDeco says.
     */
    public void loadLayout(String layoutLine, String layoutDeco) {
        try {
            this.loaded = false;
            this.author = layoutLine;
            this.note = layoutDeco;

            Node node;
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            try (FileInputStream in = new FileInputStream(StoragePaths.ixritraLayoutDir + this.author)) {
                this.layoutDocument = builder.parse(in);
            }
            {
                NodeList childNodes = this.layoutDocument.getDocumentElement().getChildNodes();

                for (int k = 0; k < childNodes.getLength(); k++) {
                    node = childNodes.item(k);
                    if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book")) {
                        NodeList pageChildNodes = node.getChildNodes();

                        for (int l = 0; l < pageChildNodes.getLength(); l++) {
                            node = pageChildNodes.item(l);
                            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("page")) {
                                this.layoutPageNode = node;
                                break;
                            }
                        }

                        break;
                    }
                }
            }

            // Cleared together so that slots stays aligned with imageFrames as the new ImageFrames
            // append to it.
            this.imageFrames.clear();
            this.slots.clear();
            this.layoutIcons.clear();
            this.decoIcons.clear();
            this.textFrames.clear();

            {
                NodeList pageChildNodes = this.layoutPageNode.getChildNodes();

                for (int l = 0; l < pageChildNodes.getLength(); l++) {
                    node = pageChildNodes.item(l);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        if (node.getNodeName().equals("image") && node.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {
                            this.layoutBackgroundNode = node;
                        }

                        if (node.getNodeName().equals("imageFrame")) {
                            ImageFrame imageFrame = new ImageFrame(node);
                            this.imageFrames.add(imageFrame);
                        }

                        if (node.getNodeName().equals("image")) {
                            node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon");
                        }

                        if (node.getNodeName().equals("textFrame")) {
                            TextFrame textFrame = new TextFrame(node);
                            this.textFrames.add(textFrame);
                        }
                    }
                }
            }

            // An empty deco name or a missing deco file leaves decoIcons empty and decoDocument as
            // it was.
            if(!this.note.isEmpty()) {
                File decoFile = new File(StoragePaths.ixritraDecoDir + this.note);
                if (decoFile.exists()) {
                    try (FileInputStream in = new FileInputStream(StoragePaths.ixritraDecoDir + this.note)) {
                        this.decoDocument = builder.parse(in);
                    }

                    {
                        NodeList childNodes = this.decoDocument.getDocumentElement().getChildNodes();

                        for (int k = 0; k < childNodes.getLength(); k++) {
                            node = childNodes.item(k);
                            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book")) {
                                NodeList pageChildNodes = node.getChildNodes();

                                for (int l = 0; l < pageChildNodes.getLength(); l++) {
                                    node = pageChildNodes.item(l);
                                    if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("page")) {
                                        this.decoPageNode = node;
                                        break;
                                    }
                                }

                                break;
                            }
                        }
                    }

                    {
                        NodeList pageChildNodes = this.decoPageNode.getChildNodes();

                        for (int l = 0; l < pageChildNodes.getLength(); l++) {
                            node = pageChildNodes.item(l);
                            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("image") && node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                                IconFrame textFrame = new IconFrame(node);
                                this.decoIcons.add(textFrame);
                            }
                        }
                    }
                }
            }

            this.loaded = true;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as loadLayout, and it also collects the layout page's icon images into
     * layoutIcons so that buildPageXml can place them.
     */
    public void loadLayoutIcons(String layoutLine, String layoutDeco) {
        try {
            this.loaded = false;
            this.author = layoutLine;
            this.note = layoutDeco;

            Node node;
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            try (FileInputStream in = new FileInputStream(StoragePaths.ixritraLayoutDir + this.author)) {
                this.layoutDocument = builder.parse(in);
            }
            {
                NodeList childNodes = this.layoutDocument.getDocumentElement().getChildNodes();

                for (int k = 0; k < childNodes.getLength(); k++) {
                    node = childNodes.item(k);
                    if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book")) {
                        NodeList pageChildNodes = node.getChildNodes();

                        for (int l = 0; l < pageChildNodes.getLength(); l++) {
                            node = pageChildNodes.item(l);
                            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("page")) {
                                this.layoutPageNode = node;
                                break;
                            }
                        }

                        break;
                    }
                }
            }

            // Cleared after the parse, as in loadLayout, so a failed parse keeps the old frames.
            this.imageFrames.clear();
            this.slots.clear();
            this.layoutIcons.clear();
            this.decoIcons.clear();
            this.textFrames.clear();

            {
                NodeList pageChildNodes = this.layoutPageNode.getChildNodes();

                for (int l = 0; l < pageChildNodes.getLength(); l++) {
                    node = pageChildNodes.item(l);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        if (node.getNodeName().equals("image") && node.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {
                            this.layoutBackgroundNode = node;
                        }

                        if (node.getNodeName().equals("imageFrame")) {
                            ImageFrame imageFrame = new ImageFrame(node);
                            this.imageFrames.add(imageFrame);
                        }

                        if (node.getNodeName().equals("image") && node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                            IconFrame textFrame = new IconFrame(node);
                            this.layoutIcons.add(textFrame);
                        }

                        if (node.getNodeName().equals("textFrame")) {
                            TextFrame textFrame = new TextFrame(node);
                            this.textFrames.add(textFrame);
                        }
                    }
                }
            }

            // Deco is read only from a local file here; nothing is downloaded.
            if(!this.note.isEmpty()) {
                File decoFile = new File(StoragePaths.ixritraDecoDir + this.note);
                if (decoFile.exists()) {
                    try (FileInputStream in = new FileInputStream(StoragePaths.ixritraDecoDir + this.note)) {
                        this.decoDocument = builder.parse(in);
                    }

                    {
                        NodeList childNodes = this.decoDocument.getDocumentElement().getChildNodes();

                        for (int k = 0; k < childNodes.getLength(); k++) {
                            node = childNodes.item(k);
                            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book")) {
                                NodeList pageChildNodes = node.getChildNodes();

                                for (int l = 0; l < pageChildNodes.getLength(); l++) {
                                    node = pageChildNodes.item(l);
                                    if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("page")) {
                                        this.decoPageNode = node;
                                        break;
                                    }
                                }

                                break;
                            }
                        }
                    }

                    {
                        NodeList pageChildNodes = this.decoPageNode.getChildNodes();

                        for (int l = 0; l < pageChildNodes.getLength(); l++) {
                            node = pageChildNodes.item(l);
                            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("image") && node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                                IconFrame textFrame = new IconFrame(node);
                                this.decoIcons.add(textFrame);
                            }
                        }
                    }
                }
            }

            this.loaded = true;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the filled-in page into the background page element and needs a completed load, with
     * pageNode, pageDocument and layoutDocument set. It tags the page with its type, builds a
     * photo image for each image frame that has an item, rewrites the text of each non-empty text
     * frame, sorts icons into low and high groups, and appends clones of all of them to the page.
     * Layout nodes are changed in place and text nodes move documents, so run it once per load.
     */
    public void buildPageXml(String photo, Context context) {
        ImageFrame imageFrame;
        TextFrame textFrame;
        ArrayList<Node> photoNodes = new ArrayList<Node>();
        ArrayList<Node> logoNodes1 = new ArrayList<Node>();
        ArrayList<Node> logoNodes2 = new ArrayList<Node>();
        ArrayList<Node> decoNodes1 = new ArrayList<Node>();
        ArrayList<Node> decoNodes2 = new ArrayList<Node>();
        ArrayList<Node> textNodes = new ArrayList<Node>();

        Element pageElement = (Element) this.pageNode;

        // Template ids 1, 2, 7 and 3 get the same type names reload used for lookup; any other id
        // gets a type attribute with no text set.
        Node nodeAttribute = this.pageDocument.createAttribute("type");
        if(this.templateId == 1) {
            nodeAttribute.setTextContent("cover");
        } else if(this.templateId == 2) {
            nodeAttribute.setTextContent("prolog");
        } else if(this.templateId == 7) {
            nodeAttribute.setTextContent("page");
        } else if(this.templateId == 3) {
            nodeAttribute.setTextContent("epilog");
        }
        this.pageNode.getAttributes().setNamedItem(nodeAttribute);

        // Frame i takes items.get(i); frames past the end of items, or with a null item, are left
        // out of the page.
        for(int i = 0; i < this.imageFrames.size(); i++) {
            imageFrame = this.imageFrames.get(i);
            if(this.items.size() > i) {
                PhotoItem item = this.items.get(i);
                if(item != null) {
                    try {
                        // A stretched photo also resizes its frame, inset when the frame has a colored border
                        if (item.selected == true) {
                            float l;
                            float t;
                            float w;
                            float h;
                            // Frames with a layer index get a colored border below, so the frame
                            // box is inset by 4.55 on each side: a frame at left 10 with width 100
                            // becomes left 14.55 with width 90.9.
                            if(item.layerIndex > -1) {
                                l = imageFrame.left + 4.55f;
                                t = imageFrame.top + 4.55f;
                                w = imageFrame.width - 9.1f;
                                h = imageFrame.height - 9.1f;
                            } else {
                                l = imageFrame.left;
                                t = imageFrame.top;
                                w = imageFrame.width;
                                h = imageFrame.height;
                            }

                            // These attributes are created by the layout document because the
                            // frame node belongs to it; setNamedItem replaces the frame's existing
                            // x, y, width and height.
                            Node nodeX = this.layoutDocument.createAttribute("x");
                            nodeX.setTextContent("" + l);
                            imageFrame.node.getAttributes().setNamedItem(nodeX);
                            Node nodeY = this.layoutDocument.createAttribute("y");
                            nodeY.setTextContent("" + t);
                            imageFrame.node.getAttributes().setNamedItem(nodeY);
                            Node nodeW = this.layoutDocument.createAttribute("width");
                            nodeW.setTextContent("" + w);
                            imageFrame.node.getAttributes().setNamedItem(nodeW);
                            Node nodeH = this.layoutDocument.createAttribute("height");
                            nodeH.setTextContent("" + h);
                            imageFrame.node.getAttributes().setNamedItem(nodeH);
                        }

                        Element photoNode = this.pageDocument.createElement("image");

                        // The photo gets its own box only when stretched or flipped; rotation,
                        // translateY, translateX and skew are used as left, top, right and bottom.
                        // Example: 20, 30, 220, 180 give x 20, y 30, width 200, height 150, or x
                        // 24.55, y 34.55, width 190.9, height 140.9 with a layer index.
                        if (item.selected == true || item.flipped == true) {
                            float l;
                            float t;
                            float w;
                            float h;
                            if(item.layerIndex > -1) {
                                l = item.rotation + 4.55f;
                                t = 4.55f + item.translateY;
                                w = item.translateX - item.rotation - 9.1f;
                                h = item.skew - item.translateY - 9.1f;
                            } else {
                                l = item.rotation;
                                t = item.translateY;
                                w = item.translateX - item.rotation;
                                h = item.skew - item.translateY;
                            }
                            Node nodeX = this.pageDocument.createAttribute("x");
                            nodeX.setTextContent("" + l);
                            photoNode.getAttributes().setNamedItem(nodeX);
                            Node nodeY = this.pageDocument.createAttribute("y");
                            nodeY.setTextContent("" + t);
                            photoNode.getAttributes().setNamedItem(nodeY);
                            Node nodeW = this.pageDocument.createAttribute("width");
                            nodeW.setTextContent("" + w);
                            photoNode.getAttributes().setNamedItem(nodeW);
                            Node nodeH = this.pageDocument.createAttribute("height");
                            nodeH.setTextContent("" + h);
                            photoNode.getAttributes().setNamedItem(nodeH);
                        }

                        // The file name is the caption plus the extension, lowercased with
                        // Locale.ENGLISH so that the device language cannot change letters such as
                        // I.
                        nodeAttribute = this.pageDocument.createAttribute("filename");
                        nodeAttribute.setTextContent(item.caption + "." + item.getExtension().toLowerCase(Locale.ENGLISH));
                        photoNode.getAttributes().setNamedItem(nodeAttribute);

                        nodeAttribute = this.pageDocument.createAttribute("src");
                        // The src joins the storage base with UploadDialog.statusMessage and then
                        // adds the same file name as above.
                        nodeAttribute.setTextContent(UrlBuilder.concat("https://ixritra-storage.example/AppStorage/", UploadDialog.statusMessage) + item.caption + "." + item.getExtension().toLowerCase(Locale.ENGLISH));
                        photoNode.getAttributes().setNamedItem(nodeAttribute);

                        // With inJustDecodeBounds set, decoding reads only the image header and
                        // fills outWidth and outHeight without creating a bitmap.
                        BitmapFactory.Options mOptions = new BitmapFactory.Options();
                        mOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(item.path, mOptions);

                        int src_width = mOptions.outWidth;
                        int src_height = mOptions.outHeight;

                        nodeAttribute = this.pageDocument.createAttribute("src-width");
                        nodeAttribute.setTextContent("" + src_width);
                        photoNode.getAttributes().setNamedItem(nodeAttribute);
                        nodeAttribute = this.pageDocument.createAttribute("src-height");
                        nodeAttribute.setTextContent("" + src_height);
                        photoNode.getAttributes().setNamedItem(nodeAttribute);
                        nodeAttribute = this.pageDocument.createAttribute("filter");
                        nodeAttribute.setTextContent("color:none");
                        photoNode.getAttributes().setNamedItem(nodeAttribute);
                        nodeAttribute = this.pageDocument.createAttribute("align");
                        // Stretched items fill the frame; all others use outer.
                        nodeAttribute.setTextContent(item.selected == true ? "stretch" : "outer");
                        photoNode.getAttributes().setNamedItem(nodeAttribute);
                        nodeAttribute = this.pageDocument.createAttribute("rotate-flip");
                        // Only the four right angles are mapped; any other orientation leaves
                        // rotate-flip with no text set.
                        if (item.orientation == 0) {
                            nodeAttribute.setTextContent("none");
                        } else if (item.orientation == 90) {
                            nodeAttribute.setTextContent("rotate90");
                        } else if (item.orientation == 180) {
                            nodeAttribute.setTextContent("rotate180");
                        } else if (item.orientation == 270) {
                            nodeAttribute.setTextContent("rotate270");
                        }
                        photoNode.getAttributes().setNamedItem(nodeAttribute);

                        // The image was created by the page document but goes under a layout node,
                        // so it is adopted into the layout document first; appending a node owned
                        // by another document throws.
                        this.layoutDocument.adoptNode(photoNode);
                        imageFrame.node.appendChild(photoNode);
                    } catch (Exception e) {
                        // A failure skips the rest of this photo, but the border step and the
                        // clone below still run for the frame.
                        ErrorLogger.logError("Error =", e, "Error");
                    }

                    int layerIndex = item.layerIndex;
                    // The first rect child of the frame gets fill and stroke in the color at
                    // colorCodes[layerIndex] with stroke width 7, plus a target attribute with the
                    // value auto through AttrHelper; an index past the array throws out of this
                    // method.
                    if(layerIndex > -1) {
                        NodeList children = imageFrame.node.getChildNodes();
                        for(int j = 0; j < children.getLength(); j++) {
                            Node child = children.item(j);
                            if(child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("rect")) {
                                String color = IxritraColors.colorCodes[layerIndex];
                                NodeHelper.setAttributeText(child, "style", StringHelper.concat(StringHelper.concat(StringHelper.concat(StringHelper.concat("fill:", color), ";fill-opacity:1; stroke:"), color), ";stroke-width:7;stroke-opacity:1;stroke-dash:solid;stroke-join:miter;stroke-cap:butt;stroke-start-anchor:none;stroke-end-anchor:none;"));
                                Attr targetNode = this.layoutDocument.createAttribute("target");
                                AttrHelper.setAttrTextAndReplace(targetNode, "auto", child, targetNode);
                                break;
                            }
                        }
                    }

                    // A deep clone made after all edits is what goes into the page; the frame node
                    // itself stays in the layout document.
                    photoNodes.add(imageFrame.node.cloneNode(true));
                }
            }
        }

        if(this.textFrames.size() > 0) {
                for(int i = 0; i < this.textFrames.size(); i++) {
                    textFrame = this.textFrames.get(i);
                    // Frames with empty text are left out; on template 3 so are the writer frame
                    // and frames whose id is empty.
                    if (textFrame.text != null) {
                        if (textFrame.text.equals("")) continue;
                        if (this.templateId == 3 && ("book_textbox_writer".equals(textFrame.frameId) || "".equals(textFrame.frameId))) {
                            continue;
                        }
                        int color = Color.rgb(textFrame.red, textFrame.green, textFrame.blue);

                        // Only the frame with id book_textbox_seneca is turned to 450; that angle
                        // also decides below whether its vertical alignment is kept.
                        int angle = 0;
                        if ("book_textbox_seneca".equals(textFrame.frameId)) {
                            angle = 450;
                        }

                        // The formatted text replaces textFrame.text, so the wrap below and any
                        // later call start from the formatted version.
                        textFrame.text = ImageUtils.formatText(context, textFrame.text, textFrame.fontFamily, color, textFrame.fontSize, textFrame.width, textFrame.align);

                        String fontFamilyName = ImageUtils.resolveFontName(context, textFrame.fontFamily);
                        String r = Integer.toString(textFrame.red);
                        String g = Integer.toString(textFrame.green);
                        String b = Integer.toString(textFrame.blue);

                        float x = textFrame.left;
                        float y = textFrame.top;
                        float w = textFrame.width;
                        float h = textFrame.height;

                        Paint.Align alignValue = textFrame.align;

                        // Adopting moves the frame node out of the layout document into the page
                        // document, which the attributes created below require.
                        this.pageDocument.adoptNode(textFrame.node);

                        // The box is rewritten from the frame fields, so values set by the copy
                        // constructor reach the output.
                        Attr nodeX = this.pageDocument.createAttribute("x");
                        AttributeUtil.setFloatAttribute(x, "", nodeX);
                        textFrame.node.getAttributes().setNamedItem(nodeX);

                        Attr nodeY = this.pageDocument.createAttribute("y");
                        AttributeUtil.setFloatAttribute(y, "", nodeY);
                        textFrame.node.getAttributes().setNamedItem(nodeY);

                        Attr nodeW = this.pageDocument.createAttribute("width");
                        AttributeUtil.setFloatAttribute(w, "", nodeW);
                        textFrame.node.getAttributes().setNamedItem(nodeW);

                        Attr nodeH = this.pageDocument.createAttribute("height");
                        AttributeUtil.setFloatAttribute(h, "", nodeH);
                        textFrame.node.getAttributes().setNamedItem(nodeH);

                        Node nodeAngle = this.pageDocument.createAttribute("angle");
                        // Written with six decimals, e.g. 450.000000 or 0.000000.
                        nodeAngle.setTextContent(angle + ".000000");
                        textFrame.node.getAttributes().setNamedItem(nodeAngle);

                        NodeList children = textFrame.node.getChildNodes();
                        for (int j = 0; j < children.getLength(); j++) {
                            Node child = children.item(j);
                            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("text")) {
                                NodeList textChildren = child.getChildNodes();
                                // The child list is live, so remove from the end
                                for(int k = textChildren.getLength() - 1; k >= 0; k--) {
                                    child.removeChild(textChildren.item(k));
                                }

                                // The wrapped text is stored as a CDATA section, so markup
                                // characters in it need no escaping.
                                String buffer = ImageUtils.wrapTextLines(context, textFrame.text, textFrame.fontFamily, textFrame.fontSize, textFrame.width, textFrame.align);

                                child.appendChild(this.pageDocument.createCDATASection(buffer));

                                // Rebuilds the style entry by entry in the original order: font,
                                // size, color and alignment come from the frame, and any other
                                // entry is passed on through ImageHelper.joinStrings.
                                String style = child.getAttributes().getNamedItem("style").getTextContent();
                                String styleValue = "";

                                boolean lineHeightDetected = false;

                                String[] styles = style.split(";");
                                for (String styleItem : styles) {
                                    String[] styleName = styleItem.split(":");
                                    if (styleName[0].equals("font-family")) {
                                        styleValue = TextJoiner.join(styleValue, "font-family:'", fontFamilyName, "';");
                                    } else if (styleName[0].equals("font-size")) {
                                        styleValue = IntJoiner.join(PrefixJoiner.join(styleValue, "font-size:"), textFrame.fontSize, ";");
                                    } else if (styleName[0].equals("color")) {
                                        styleValue = TextJoiner.append(CartTextBuilder.concat(styleValue, "color:rgb(", r, ",", g), ",", b, ");");
                                    } else if (styleName[0].equals("text-align")) {
                                        String align = "center";
                                        if (alignValue == Paint.Align.CENTER) {
                                            align = "center";
                                        } else if (alignValue == Paint.Align.LEFT) {
                                            align = "left";
                                        } else if (alignValue == Paint.Align.RIGHT) {
                                            align = "right";
                                        }
                                        styleValue = TextJoiner.join(styleValue, "text-align:", align, ";");
                                    } else if (styleName[0].equals("vertical-align")) {
                                        // vertical-align keeps its value only on the 450-degree
                                        // frame and only when non-empty; every other frame gets
                                        // top.
                                        String vAlign = styleName.length > 1 ? styleName[1] : "";
                                        if(vAlign.isEmpty() || angle != 450) {
                                            vAlign = "top";
                                        }
                                        styleValue = TextJoiner.join(styleValue, "vertical-align:", vAlign, ";");
                                    } else if (styleName[0].equals("line-height")) {
                                        // line-height is always written as 1.2, whatever the
                                        // template had, and is added at the end when the style
                                        // lacked it.
                                        styleValue = styleValue + "line-height:" + 1.2f + ";";
                                        lineHeightDetected = true;
                                    } else {
                                        styleValue = ImageHelper.joinStrings(styleValue, styleItem, ";");
                                    }
                                }

                                if(!lineHeightDetected) {
                                    styleValue = styleValue + "line-height:" + 1.2f + ";";
                                }

                                styleValue = StringHelper.concat(styleValue, "text-layout:nowarp;");
                                NodeHelper.setAttributeText(child, "style", styleValue);

                                break;
                            }
                        }

                        // As with the photos, a deep clone of the finished node is what the page
                        // receives.
                        textNodes.add(textFrame.node.cloneNode(true));
                    }
                }
        }

        if(this.layoutIcons.size() > 0) {
            IconFrame iconFrame;

            for(int i = 0; i < this.layoutIcons.size(); i++) {
                iconFrame = this.layoutIcons.get(i);
                // Ids containing low go before the photos and ids containing high after them; an
                // id containing both lands in both groups, and one containing neither is left out.
                if(iconFrame.iconId.contains("low")) {
                    logoNodes1.add(iconFrame.node.cloneNode(true));
                }
                if(iconFrame.iconId.contains("high")) {
                    logoNodes2.add(iconFrame.node.cloneNode(true));
                }
            }
        }

        if(this.decoIcons.size() > 0) {
            IconFrame iconFrame;

            for(int i = 0; i < this.decoIcons.size(); i++) {
                iconFrame = this.decoIcons.get(i);
                if(iconFrame.iconId.contains("low")) {
                    decoNodes1.add(iconFrame.node.cloneNode(true));
                }
                if(iconFrame.iconId.contains("high")) {
                    decoNodes2.add(iconFrame.node.cloneNode(true));
                }
            }
        }

        // The append order sets the page's child order: low layout icons, low deco icons, photo
        // frames, high layout icons, high deco icons, then text frames.
        for(int i = 0; i < logoNodes1.size(); i++) {
            // Clones of layout and deco nodes still belong to those documents, so each is adopted
            // into the page document before it is appended.
            this.pageDocument.adoptNode(logoNodes1.get(i));
            pageElement.appendChild(logoNodes1.get(i));
        }
        for(int i = 0; i < decoNodes1.size(); i++) {
            this.pageDocument.adoptNode(decoNodes1.get(i));
            pageElement.appendChild(decoNodes1.get(i));
        }

        for(int i = 0; i < photoNodes.size(); i++) {
            this.pageDocument.adoptNode(photoNodes.get(i));
            pageElement.appendChild(photoNodes.get(i));
        }

        for(int i = 0; i < logoNodes2.size(); i++) {
            this.pageDocument.adoptNode(logoNodes2.get(i));
            pageElement.appendChild(logoNodes2.get(i));
        }
        for(int i = 0; i < decoNodes2.size(); i++) {
            this.pageDocument.adoptNode(decoNodes2.get(i));
            pageElement.appendChild(decoNodes2.get(i));
        }

        for(int i = 0; i < textNodes.size(); i++) {
            this.pageDocument.adoptNode(textNodes.get(i));
            pageElement.appendChild(textNodes.get(i));
        }
    }

    /**
     * Shallow copy: documents, nodes and all frame lists are shared, so a change made through
     * either page shows in both. Of the inherited fields only title, author and note are copied;
     * templateId, items, memo and loaded are not.
     */
    public IxriTraPage copy2() {
        IxriTraPage copied = new IxriTraPage();
        copied.pageDocument = this.pageDocument;
        copied.layoutDocument = this.layoutDocument;
        copied.decoDocument = this.decoDocument;
        copied.pageNode = this.pageNode;
        copied.layoutPageNode = this.layoutPageNode;
        copied.extraNode = this.extraNode;
        copied.backgroundNode = this.backgroundNode;
        copied.decoPageNode = this.decoPageNode;
        copied.layoutBackgroundNode = this.layoutBackgroundNode;

        copied.textFrames = this.textFrames;
        copied.imageFrames = this.imageFrames;
        copied.slots = this.slots;
        copied.iconFrames = this.iconFrames;
        copied.layoutIcons = this.layoutIcons;
        copied.decoIcons = this.decoIcons;

        copied.bookIndex = this.bookIndex;
        copied.book = this.book;

        copied.title = this.title;
        copied.author = this.author;
        copied.note = this.note;
        return copied;
    }
}
