package book;

import java.io.Serializable;

import fenralix.app.dicabook.BookItem;
import fenralix.app.dicabook.BookPage;
import app.pelredor.PrintCatalog;


/**
 * A DicaBook photobook being made or kept in the cart (simple, pro and classic lines; cart files
 * also read their album records through it). Passed between the DicaBook screens as extra
 * "DicaBook". productCode is the product code as the design screens were started with it, as
 * text (the ImageUtils product helpers take it so).
 */
public class DicaBookData implements Serializable {
    public String productCode = "";
    public String title = "";
    public int version;
    public int pageCount;
    public int totalPages;
    public int sheetCount;
    public int maxPhotos;
    public int copies = 1;
    public String bookType = "";
    public int coverStyle;
    public int paperIndex;
    public float spineWidth;
    public int coverType;
    public String coverTheme = "";
    public String designId = "";
    public String seriesCode = "";
    public String episode = "0";
    public String volume = "";
    public String edition = "";
    public String bindingType = "";
    public String frameName = "";
    public String paperOption = "";
    public String sideOption = "";
    public String stampOption = "";
    public String alignCode = "";
    public String leatherColor = "";
    public String iconName = "";
    public String layoutType = "";
    public String originalWidth = "";
    public String originalHeight = "";
    public String suffix = "";
    public BookItem bookItem;

    // Read by the cart, coupon and payment screens; the id names the book's picture (ixritra_<id>.png).
    public int id = (int) System.currentTimeMillis();
    public int height;
    public java.util.ArrayList<java.util.ArrayList<fenralix.app.newphotobook.IxriTraPage>> pages = new java.util.ArrayList<java.util.ArrayList<fenralix.app.newphotobook.IxriTraPage>>();

    // The photos of the book, one list per page and one entry per slot (null for an empty slot), as
    // the DicaBook photo pickers fill it and the pro page manager extends it (dica3).
    public java.util.ArrayList<java.util.ArrayList<app.mivavex.page.ImageItem>> pageImages = new java.util.ArrayList<java.util.ArrayList<app.mivavex.page.ImageItem>>();

    /**
     * The page layouts of the chosen simple book design when it has its own (background and layout
     * file of each), fetched with the design; empty otherwise.
     */
    public java.util.ArrayList<BookItem.BackgroundItem> pageLayouts = new java.util.ArrayList<BookItem.BackgroundItem>();

    /**
     * The book's spreads read from the design's files, as the photo picker lays them out: spread 0
     * is the cover (the "cover" background whose sizeCode is the product's cover code, as the simple
     * book photo picker matches it), spreads 1 ..
     * totalPages / 2 the inner pages, which take the "page" backgrounds numbered 1 .. 8 in turn.
     * Each page is the background file's {@code <book><page>} (dicaBookV2BackgroundDir, else
     * albumBackgroundDir) with the children of the layout file's page (imageFrame, textFrame,
     * res:icon images) added; the imageFrames are its slots. A page whose files cannot be read is
     * not valid. With reset (or when none are kept yet) pageImages becomes one null per slot of
     * each page, and maxPhotos the count of their slots; the pages take their photos from pageImages,
     * each placed in its slot's imageFrame (placePhotos).
     */
    public java.util.Vector<BookPage> getPages(android.content.Context context, boolean reset) {
        java.util.Vector<BookPage> pages = new java.util.Vector<BookPage>();
        if (bookItem == null) {
            return pages;
        }
        boolean fresh = reset || pageImages.isEmpty();
        if (fresh) {
            pageImages.clear();
            maxPhotos = 0;
        }
        // the design's spreads and those the book keeps photos for beyond them (the pro book's last
        // inner spread, the spreads its page manager added)
        int spreads = Math.max(totalPages / 2 + 1, pageImages.size());
        for (int position = 0; position < spreads; position++) {
            int pageIndex = (position - 1) % 8 + 1;
            BookItem.BackgroundItem design = null;
            for (BookItem.BackgroundItem background : bookItem.backgroundItems) {
                if (position == 0 && background.type.equals("cover") && background.sizeCode.equals(app.storage.ImageUtils.getCoverCode(productCode))
                        || position > 0 && background.type.equals("page") && Integer.parseInt(background.pageNumber.trim()) == pageIndex) {
                    design = background;
                    break;
                }
            }
            BookPage page = new BookPage();
            page.type = position == 0 ? 1 : 7;
            if (design != null) {
                readPage(page, design);
            }
            page.valid = page.pageNode != null;
            if (fresh) maxPhotos += page.frames.size();
            if (pageImages.size() <= position) {
                java.util.ArrayList<app.mivavex.page.ImageItem> empty = new java.util.ArrayList<app.mivavex.page.ImageItem>();
                for (int i = 0; i < page.frames.size(); i++) {
                    empty.add(null);
                }
                pageImages.add(empty);
            }
            page.images = pageImages.get(position);
            placePhotos(page);
            pages.add(page);
        }
        return pages;
    }

    /**
     * One page of the design as getPages reads it: the cover (type 1) or the inner page that takes
     * the "page" background numbered pageNumber (1 .. 8); its images are left for the caller. Not
     * valid when the design has no such page or its files cannot be read.
     */
    public BookPage getPage(int type, int pageNumber) {
        BookPage page = new BookPage();
        page.type = type;
        if (bookItem != null) {
            for (BookItem.BackgroundItem background : bookItem.backgroundItems) {
                if (type == 1 && background.type.equals("cover") && background.sizeCode.equals(app.storage.ImageUtils.getCoverCode(productCode))
                        || type != 1 && background.type.equals("page") && Integer.parseInt(background.pageNumber.trim()) == pageNumber) {
                    readPage(page, background);
                    break;
                }
            }
        }
        page.valid = page.pageNode != null;
        return page;
    }

    static void readPage(BookPage page, BookItem.BackgroundItem design) {
        try {
            javax.xml.parsers.DocumentBuilder builder = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder();
            java.io.File background = firstExisting(design.backgroundFile, app.storage.StoragePaths.dicaBookV2BackgroundDir, app.storage.StoragePaths.albumBackgroundDir);
            if (background == null) {
                return;
            }
            org.w3c.dom.Document document = builder.parse(background);
            org.w3c.dom.Element pageElement = pageOf(document);
            if (pageElement == null) {
                return;
            }
            java.io.File layout = firstExisting(design.layoutFile, app.storage.StoragePaths.dicaBookV2LayoutDir, app.storage.StoragePaths.albumLayoutDir);
            if (layout != null) {
                org.w3c.dom.Element layoutPage = pageOf(builder.parse(layout));
                if (layoutPage != null) {
                    org.w3c.dom.NodeList children = layoutPage.getChildNodes();
                    for (int i = 0; i < children.getLength(); i++) {
                        if (children.item(i).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                            pageElement.appendChild(document.importNode(children.item(i), true));
                        }
                    }
                }
            }
            page.pageNode = pageElement;
            page.width = (float) PrintCatalog.number(pageElement.getAttribute("width"));
            page.height = (float) PrintCatalog.number(pageElement.getAttribute("height"));
            org.w3c.dom.NodeList frames = pageElement.getElementsByTagName("imageFrame");
            for (int i = 0; i < frames.getLength(); i++) {
                org.w3c.dom.Element frame = (org.w3c.dom.Element) frames.item(i);
                BookPage.Slot slot = new BookPage.Slot();
                slot.x = (float) PrintCatalog.number(frame.getAttribute("x"));
                slot.y = (float) PrintCatalog.number(frame.getAttribute("y"));
                slot.posX = slot.width = (float) PrintCatalog.number(frame.getAttribute("width"));
                slot.posY = slot.height = (float) PrintCatalog.number(frame.getAttribute("height"));
                page.frames.add(slot);
            }
        } catch (Exception e) {
            e.printStackTrace();
            page.pageNode = null;
        }
    }

    /**
     * Puts each photo of page into its slot's imageFrame as an image of the name the upload stores
     * it under (its label and extension, in the order's storage), filling the frame centre-cut.
     */
    static void placePhotos(BookPage page) {
        if (page.pageNode == null) {
            return;
        }
        org.w3c.dom.NodeList frames = ((org.w3c.dom.Element) page.pageNode).getElementsByTagName("imageFrame");
        for (int i = 0; i < frames.getLength() && i < page.images.size(); i++) {
            app.mivavex.page.ImageItem photo = page.images.get(i);
            if (photo == null) {
                continue;
            }
            String name = photo.label + "." + photo.getExtension().toLowerCase(java.util.Locale.ENGLISH);
            org.w3c.dom.Element image = page.pageNode.getOwnerDocument().createElement("image");
            image.setAttribute("filename", name);
            image.setAttribute("src", "https://files.example/storage/" + app.upload.UploadDialog.statusMessage + name);
            image.setAttribute("align", "outer");
            frames.item(i).appendChild(image);
        }
    }

    static java.io.File firstExisting(String name, String... dirs) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (String dir : dirs) {
            java.io.File file = new java.io.File(dir + name);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    static org.w3c.dom.Element pageOf(org.w3c.dom.Document document) {
        org.w3c.dom.NodeList books = document.getElementsByTagName("book");
        org.w3c.dom.Element book = books.getLength() > 0 ? (org.w3c.dom.Element) books.item(0) : document.getDocumentElement();
        org.w3c.dom.NodeList children = book.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeName().equals("page")) {
                return (org.w3c.dom.Element) children.item(i);
            }
        }
        return null;
    }

    /** The photos of all pages in page and slot order (null for an empty slot). */
    public java.util.ArrayList<app.mivavex.page.ImageItem> getPhotos() {
        java.util.ArrayList<app.mivavex.page.ImageItem> photos = new java.util.ArrayList<app.mivavex.page.ImageItem>();
        for (java.util.ArrayList<app.mivavex.page.ImageItem> page : pageImages) {
            photos.addAll(page);
        }
        return photos;
    }

}
