package app.config;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import app.storage.StoragePaths;
import fenralix.app.longsticker.LongStickerPage;


import app.mivavex.page.ImageItem;
import app.pelredor.PrintCatalog;

/**
 * A long sticker being made: its page files, the photos it needs, and per page the photo placed in
 * each frame (null for an empty frame).
 */
public class LongStickerData implements Serializable {
    public ArrayList<String> pages = new ArrayList<String>();
    /**
     * The catalog designs the pages were chosen from (the first background item's layout file of
     * each is a page file, fetched again when the cart reopens the sticker); empty when the design
     * screen handed on none.
     */
    public ArrayList<fenralix.app.dicabook.BookItem> designs = new ArrayList<fenralix.app.dicabook.BookItem>();
    public int imageCount;
    public ArrayList<ArrayList<ImageItem>> selectedFrames = new ArrayList<ArrayList<ImageItem>>();

    /**
     * The pages read from their design files (pages, under StoragePaths.longStickerXmlDir): each
     * file holds {@code <book><page width height>} with the photo frames as imageFrame elements
     * (x, y, width, height, shape), the background as an image with src "res:background" and the
     * decorations as images with src "res:icon" (filename; id "low" or "high"). Each page gets
     * the photos chosen for it (selectedFrames), one per frame. A page whose file cannot be read
     * is returned with designFound false.
     */
    public Vector<LongStickerPage> getPages(Context context) {
        Vector<LongStickerPage> result = new Vector<LongStickerPage>();
        for (int i = 0; i < pages.size(); i++) {
            LongStickerPage page = new LongStickerPage();
            page.pageIndex = i;
            page.imageName = pages.get(i).replace(".xml", "") + ".png";
            try {
                page.document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new File(StoragePaths.longStickerXmlDir + pages.get(i)));
                page.pageNode = firstChild(firstChild(page.document.getDocumentElement(), "book"), "page");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (page.pageNode == null) {
                result.add(page);
                continue;
            }
            page.designFound = true;
            Element pageElement = (Element) page.pageNode;
            page.pageWidth = (float) PrintCatalog.number(pageElement.getAttribute("width"));
            page.pageHeight = (float) PrintCatalog.number(pageElement.getAttribute("height"));
            NodeList children = page.pageNode.getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                if (children.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                Element e = (Element) children.item(j);
                if (e.getNodeName().equals("imageFrame")) {
                    LongStickerPage.PageSlot slot = new LongStickerPage.PageSlot();
                    slot.page = page;
                    slot.frameNode = e;
                    slot.left = (float) PrintCatalog.number(e.getAttribute("x"));
                    slot.top = (float) PrintCatalog.number(e.getAttribute("y"));
                    slot.width = (float) PrintCatalog.number(e.getAttribute("width"));
                    slot.height = (float) PrintCatalog.number(e.getAttribute("height"));
                    page.slots.add(slot);
                    LongStickerPage.Frame frame = new LongStickerPage.Frame();
                    frame.x = slot.left;
                    frame.y = slot.top;
                    frame.width = slot.width;
                    frame.height = slot.height;
                    frame.shape = (int) PrintCatalog.number(e.getAttribute("shape"));
                    page.frames.add(frame);
                } else if (e.getNodeName().equals("image") && e.getAttribute("src").equals("res:background")) {
                    page.backgroundName = e.getAttribute("filename");
                } else if (e.getNodeName().equals("image") && e.getAttribute("src").equals("res:icon")) {
                    LongStickerPage.StickerOverlay overlay = new LongStickerPage.StickerOverlay();
                    overlay.node = e;
                    page.overlays.add(overlay);
                    LongStickerPage.Icon icon = new LongStickerPage.Icon();
                    icon.iconName = e.getAttribute("filename");
                    page.icons.add(icon);
                }
            }
            ArrayList<ImageItem> chosen = i < selectedFrames.size() ? selectedFrames.get(i) : new ArrayList<ImageItem>();
            for (int j = 0; j < page.slots.size(); j++) {
                page.images.add(j < chosen.size() ? chosen.get(j) : null);
            }
            result.add(page);
        }
        return result;
    }

    static Node firstChild(Node parent, String name) {
        if (parent == null) return null;
        if (parent.getNodeName().equals(name)) return parent;
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeName().equals(name)) return children.item(i);
        }
        return null;
    }

    /** The photos of all pages in page and frame order (null for an empty frame). */
    public ArrayList<ImageItem> getPhotos() {
        ArrayList<ImageItem> photos = new ArrayList<ImageItem>();
        for (ArrayList<ImageItem> page : selectedFrames) {
            photos.addAll(page);
        }
        return photos;
    }

    // Read by the cart, coupon and payment screens.

    public int id;
    public int sheetCount;
    public String designId = "";
}
