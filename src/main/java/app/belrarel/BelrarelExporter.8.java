package app.belrarel;

import app.aluminum.util.CursorLongMapper;
import app.aluminum.util.MiscHelper;
import app.aluminum.util.NodeUtil;
import app.aluminum.util.ServiceLoaderHelper;

import android.content.Context;
import android.graphics.BitmapFactory;
import app.book.model.BookData2;
import app.book.model.BookItem;
import app.book.model.CartItem2;
import app.book.model.ImageItem;
import app.book.model.PackageWriter;
import app.book.model.PageItem;
import app.card.model.CardImageItem;
import app.config.AppSettings;
import app.frame.model.BookInfo;
import app.pack.PackPhoto;
import app.storage.ImageUtils;
import app.storage.UrlBuilder;
import photo.db.PhotoPackThemeDbAdapter;
import photo.db.UploadSession;
import fenralix.app.newphotoframe.PhotoFrameData;
import fenralix.app.ixritra.IxritraColors;
import fenralix.app.photocard.PhotoCard;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds belrarel.xml packages for photo cards, photo frames and photo packs. Each page goes
 * through PackageWriter and is saved only after every page is accepted.
 */
public class BelrarelExporter {

	/**
	 * Rewrites each card's page with its images, borders and overlays, then saves the package and
	 * returns the written file. Throws ExportException when a design is missing or a page is
	 * rejected.
	 */
	public static File buildPhotoCardXml(final Context context, final UploadSession uploadSession, CartItem2 cartItem,
                                         String projectFolderPath) throws ExportException {
        final Vector<PhotoCard> photoCards = cartItem.getPhotoCardInfo(uploadSession).loadCards(context);
        final PackageWriter packageWriter = new PackageWriter(context);

        for(int index = 0; index < photoCards.size(); ++index) {
            final PhotoCard photoCard = photoCards.get(index);
            // Checked before this card is changed. Earlier cards are already rewritten, but
            // nothing is saved when this throws.
            if(photoCard.designLoaded == false) {
                throw new ExportException("포토카드 업로드에 실패 하였습니다.", " 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }

            photoCard.pageIndex = index;
            ArrayList<Node> slotNodes = new ArrayList<Node>();
            ArrayList<Node> overlayNodes = new ArrayList<Node>();
            Element element = (Element)photoCard.pageNode;

            Attr attr_type = photoCard.document.createAttribute("type");
            photoCard.pageNode.getAttributes().setNamedItem(attr_type);

            for(int i = 0; i < photoCard.slots.size(); ++i) {
                final PhotoCard.CardSlot cardSlot = photoCard.slots.get(i);
                // images is read in step with slots, so it needs at least as many entries as
                // slots. A null entry leaves that slot untouched.
                final CardImageItem imageItem = photoCard.images.get(i);
                if(imageItem != null) {
                    try {
                        Node n;
                        Node n2;
                        // Only fit-to-frame images rewrite the slot's own geometry. This mutates
                        // the loaded card document in place.
                        if((imageItem.fitToFrame != false)) {
                            float frameX;
                            float frameY;
                            float frameWidth;
                            float frameHeight;
                            // The 4.55 inset on each side adds up to the 9.1 taken from the size.
                            // A slot at left 10, width 100 becomes x 14.55, width 90.9.
                            if(imageItem.borderColorIndex > -1) {
                                // Shrink the frame to leave room for the border
                                frameX = cardSlot.left + 4.55f;
                                frameY = cardSlot.top + 4.55f;
                                frameWidth = cardSlot.width - 9.1f;
                                frameHeight = cardSlot.height - 9.1f;
                            }
                            else {
                                frameX = cardSlot.left;
                                frameY = cardSlot.top;
                                frameWidth = cardSlot.width;
                                frameHeight = cardSlot.height;
                            }

                            n = cardSlot.card.document.createAttribute("x");
                            n.setTextContent("" + frameX);
                            cardSlot.node.getAttributes().setNamedItem(n);
                            n2 = cardSlot.card.document.createAttribute("y");
                            n2.setTextContent("" + frameY);
                            cardSlot.node.getAttributes().setNamedItem(n2);
                            n = cardSlot.card.document.createAttribute("width");
                            n.setTextContent("" + frameWidth);
                            cardSlot.node.getAttributes().setNamedItem(n);
                            n2 = cardSlot.card.document.createAttribute("height");
                            n2.setTextContent("" + frameHeight);
                            cardSlot.node.getAttributes().setNamedItem(n2);
                        }

                        Node node = cardSlot.card.document.createElement("image");
                        if(imageItem.fitToFrame) {
                            final boolean hasBorder = imageItem.borderColorIndex > -1;
                            float imageX;
                            float imageY;
                            float imageWidth;
                            float imageHeight;
                            if(hasBorder) {
                                // The image gets the same inset as the frame so it stays aligned
                                // with the shrunk frame. For example, crop 0 to 200 gives x 4.55,
                                // width 190.9.
                                imageX = imageItem.cropLeft + 4.55f;
                                imageY = imageItem.cropTop + 4.55f;
                                imageWidth = imageItem.cropRight - imageItem.cropLeft - 9.1f;
                                imageHeight = imageItem.cropBottom - imageItem.cropTop - 9.1f;
                            }
                            else {
                                imageX = imageItem.cropLeft;
                                imageY = imageItem.cropTop;
                                imageWidth = imageItem.cropRight - imageX;
                                imageHeight = imageItem.cropBottom - imageY;
                            }

                            n = cardSlot.card.document.createAttribute("x");
                            n.setTextContent("" + imageX);
                            node.getAttributes().setNamedItem(n);
                            n2 = cardSlot.card.document.createAttribute("y");
                            n2.setTextContent("" + imageY);
                            node.getAttributes().setNamedItem(n2);
                            n = cardSlot.card.document.createAttribute("width");
                            n.setTextContent("" + imageWidth);
                            node.getAttributes().setNamedItem(n);
                            n2 = cardSlot.card.document.createAttribute("height");
                            n2.setTextContent("" + imageHeight);
                            node.getAttributes().setNamedItem(n2);
                        }

                        Node filename = cardSlot.card.document.createAttribute("filename");
                        // Locale.ENGLISH keeps the lowercased extension the same whatever the
                        // device locale is.
                        filename.setTextContent(imageItem.fileName + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                        node.getAttributes().setNamedItem(filename);
                        Node src = cardSlot.card.document.createAttribute("src");
                        src.setTextContent(UrlBuilder.build("https://storage.example/photos/", AppSettings.storageFolder) + imageItem.fileName + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                        node.getAttributes().setNamedItem(src);
                        // inJustDecodeBounds reads only the dimensions without allocating a
                        // bitmap. If the file can't be decoded, outWidth and outHeight come back
                        // as -1 and are written as-is.
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imageItem.localPath, opt);
                        int width = opt.outWidth;
                        int height = opt.outHeight;

                        Node srcWidth = cardSlot.card.document.createAttribute("src-width");
                        srcWidth.setTextContent("" + width);
                        node.getAttributes().setNamedItem(srcWidth);
                        Node srcHeight = cardSlot.card.document.createAttribute("src-height");
                        srcHeight.setTextContent("" + height);
                        node.getAttributes().setNamedItem(srcHeight);
                        Node filter = cardSlot.card.document.createAttribute("filter");
                        filter.setTextContent("color:none");
                        node.getAttributes().setNamedItem(filter);
                        Node align = cardSlot.card.document.createAttribute("align");
                        // Fit-to-frame images are stretched into the frame; others use outer
                        // alignment.
                        align.setTextContent(((imageItem.fitToFrame != false)) ? "stretch" : "outer");
                        node.getAttributes().setNamedItem(align);
                        Node rotate_flip = cardSlot.card.document.createAttribute("rotate-flip");
                        // Any rotation other than these four leaves the attribute's text unset.
                        if(imageItem.rotation == 0) {
                            rotate_flip.setTextContent("none");
                        }
                        else if(imageItem.rotation == 90) {
                            rotate_flip.setTextContent("rotate90");
                        }
                        else if(imageItem.rotation == 180) {
                            rotate_flip.setTextContent("rotate180");
                        }
                        else if(imageItem.rotation == 270) {
                            rotate_flip.setTextContent("rotate270");
                        }

                        node.getAttributes().setNamedItem(rotate_flip);
                        cardSlot.node.appendChild(node);
                    }
                    catch(Exception e) {
                        // A failure here is only logged. The slot is still bordered and cloned
                        // below, possibly with some attributes set and no image child.
                        CursorLongMapper.logError("Error =", e, "Error");
                    }

                    // Runs outside the try, so a borderColorIndex past the end of colorCodes
                    // throws out of the method. Only the first rect child is restyled.
                    if(imageItem.borderColorIndex > -1) {
                        NodeList childNodes = cardSlot.node.getChildNodes();
                        for(int iNode = 0; iNode < childNodes.getLength(); iNode++) {
                            Node childNode = childNodes.item(iNode);
                            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                                if (childNode.getNodeName().equals("rect")) {
                                    String clrCode = IxritraColors.colorCodes[imageItem.borderColorIndex];
                                    String clrFNCode = "fill:" + clrCode;
                                    String clrStCode = "stroke:" + clrCode;
                                    String strBorderLineStyle = clrFNCode + ";" + "fill-opacity:1; " + clrStCode + ";stroke-width:7;" + "stroke-opacity:1;stroke-dash:solid;stroke-join:miter;stroke-cap:butt;stroke-start-anchor:none;stroke-end-anchor:none;";
                                    ServiceLoaderHelper.setAttributeText(childNode, "style", strBorderLineStyle);

                                    Attr attr = cardSlot.card.document.createAttribute("target");
                                    MiscHelper.setAttrTextAndReplace(attr, "auto", childNode, attr);
                                    break;
                                }
                            }
                        }
                    }

                    // Cloned after every change to the slot, so the copy carries the new geometry,
                    // the image and the border style. Slots whose image is null are never cloned,
                    // so they are not re-added to the page.
                    slotNodes.add(cardSlot.node.cloneNode(true));
                }
            }

            if(photoCard.overlays.size() > 0) {
                for(int ii = 0; ii < photoCard.overlays.size(); ++ii) {
                    overlayNodes.add(photoCard.overlays.get(ii).node.cloneNode(true));
                }
            }

            // Walk backwards because each removal shifts the indexes of later children. Slots and
            // overlays were already deep-cloned, so removing the originals here doesn't touch what
            // is re-added below.
            for(int ind = NodeUtil.lastChildIndex(photoCard.pageNode, 1); ind >= 0; --ind) {
                Node nodeToRemove = photoCard.pageNode.getChildNodes().item(ind);
                if(((nodeToRemove.getNodeType() == Node.ELEMENT_NODE) && nodeToRemove.getNodeName().equals("imageFrame")) || ((nodeToRemove.getNodeType() == Node.ELEMENT_NODE) && nodeToRemove.getNodeName().equals("image") && android.support.v4.media.a_2.d(nodeToRemove, "src", "res:icon"))) {
                    photoCard.pageNode.removeChild(nodeToRemove);
                }
            }

            Node impoNode = photoCard.document.createElement("impo-j");
            // Cards are grouped in pairs: g is pageIndex / 2 + 1 and i is pageIndex % 2 + 1. For
            // example, pageIndex 3 gives g 2 and i 2, and pageIndex 0 gives g 1 and i 1.
            impoNode.setTextContent("<![CDATA[{\"g\":\"" + ((photoCard.pageIndex / 2) + 1) + "\",\"i\":\"" + ((photoCard.pageIndex % 2) + 1) + "\",\"r\":\"0\",\"count\":\"" + photoCard.count + "\",\"w\":\"" + photoCard.getWidth() + "\",\"h\":\"" + photoCard.getHeight() + "\"}]]>");
            // Inserted as the first child so it comes before everything appended afterwards.
            element.insertBefore(impoNode, element.getFirstChild());

            // Paint order is low overlays, then image slots, then high overlays. An overlay whose
            // id has neither word is dropped. appendChild moves a node that is already attached,
            // so an id containing both ends up in the high position.
            for(int index1 = 0; index1 < overlayNodes.size(); ++index1) {
                Element impoElement = (Element)overlayNodes.get(index1);
                if(impoElement.getAttribute("id").contains("low")) {
                    element.appendChild(overlayNodes.get(index1));
                }
            }

            for(int index1 = 0; index1 < slotNodes.size(); ++index1) {
                element.appendChild(slotNodes.get(index1));
            }

            for(int index1 = 0; index1 < overlayNodes.size(); ++index1) {
                Element impoElement2 = (Element)overlayNodes.get(index1);
                if(impoElement2.getAttribute("id").contains("high")) {
                    element.appendChild(overlayNodes.get(index1));
                }
            }

            // A rejected page aborts the whole export before save, so no partial file is written
            // by this call.
            if(!packageWriter.addPage(photoCard.pageNode)) {
                throw new ExportException("포토카드 업로드에 실패 하였습니다.", " 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }
        }

        // The file name is appended directly, so projectFolderPath must end with a separator.
        packageWriter.save(projectFolderPath + "belrarel.xml");
        return new File(projectFolderPath + "belrarel.xml");
    }

	/**
	 * Same image-element layout as the card export but with no border handling. Writes destination
	 * + "belrarel.xml" and returns nothing.
	 */
	public static void buildPhotoFrameXml(final Context context, final UploadSession uploadSession, CartItem2 cartItem,
                                          String destination) throws ExportException {
        final BookInfo bookInfo = cartItem.getFrameInfo(uploadSession);
        final PhotoFrameData photoFrame = bookInfo.loadFrame(context);
        final PackageWriter packageWriter = new PackageWriter(context);
        ArrayList<Node> frameNodes = new ArrayList<Node>();
        new ArrayList<Node>();
        new ArrayList<Node>();
        new ArrayList<Node>();
        Element page = (Element)photoFrame.pageNode;

        for(int i = 0; i < photoFrame.frames.size(); ++i) {
            final PhotoFrameData.ImageFrame imageFrame = photoFrame.frames.get(i);
            final ImageItem imageItem = photoFrame.images.get(i);
            if(imageItem != null) {
                try {
                    Node node = imageFrame.frame.document.createElement("image");
                    if(imageItem.fitToFrame) {
                        float frameX;
                        float frameY;
                        float frameWidth;
                        float frameHeight;
                        // A rotation of 90 or 270 swaps the crop extents. For example, a crop of
                        // 0,0 to 300,200 at 90 degrees gives width 200 and height 300. Negative
                        // rotations such as -90 also take the swapped branch.
                        if(imageItem.rotation % 180 == 0) {
                            frameX = imageItem.cropLeft;
                            frameWidth = imageItem.cropRight - frameX;
                            frameY = imageItem.cropTop;
                            frameHeight = imageItem.cropBottom - frameY;
                        }
                        else {
                            // Rotated by 90 or 270 degrees: width and height swap
                            frameX = imageItem.cropLeft;
                            frameY = imageItem.cropTop;
                            frameWidth = imageItem.cropBottom - frameY;
                            frameHeight = imageItem.cropRight - frameX;
                        }

                        Node x = imageFrame.frame.document.createAttribute("x");
                        x.setTextContent("" + frameX);
                        node.getAttributes().setNamedItem(x);
                        Node y = imageFrame.frame.document.createAttribute("y");
                        y.setTextContent("" + frameY);
                        node.getAttributes().setNamedItem(y);
                        Node width = imageFrame.frame.document.createAttribute("width");
                        width.setTextContent("" + frameWidth);
                        node.getAttributes().setNamedItem(width);
                        Node height = imageFrame.frame.document.createAttribute("height");
                        height.setTextContent("" + frameHeight);
                        node.getAttributes().setNamedItem(height);
                    }

                    Node filename = imageFrame.frame.document.createAttribute("filename");
                    filename.setTextContent(imageItem.fileName + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                    node.getAttributes().setNamedItem(filename);
                    Node src = imageFrame.frame.document.createAttribute("src");
                    src.setTextContent(UrlBuilder.build("https://storage.example/photos/", AppSettings.storageFolder) + imageItem.fileName + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                    node.getAttributes().setNamedItem(src);
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imageItem.localPath, opt);
                    int width = opt.outWidth;
                    int height = opt.outHeight;

                    Node srcWidth = imageFrame.frame.document.createAttribute("src-width");
                    srcWidth.setTextContent("" + width);
                    node.getAttributes().setNamedItem(srcWidth);
                    Node srcHeight = imageFrame.frame.document.createAttribute("src-height");
                    srcHeight.setTextContent("" + height);
                    node.getAttributes().setNamedItem(srcHeight);
                    Node filter = imageFrame.frame.document.createAttribute("filter");
                    filter.setTextContent("color:none");
                    node.getAttributes().setNamedItem(filter);
                    Node align = imageFrame.frame.document.createAttribute("align");
                    align.setTextContent(((imageItem.fitToFrame != false)) ? "stretch" : "outer");
                    node.getAttributes().setNamedItem(align);
                    Node rotate_flip = imageFrame.frame.document.createAttribute("rotate-flip");
                    if(imageItem.rotation == 0) {
                        rotate_flip.setTextContent("none");
                    }
                    else if(imageItem.rotation == 90) {
                        rotate_flip.setTextContent("rotate90");
                    }
                    else if(imageItem.rotation == 180) {
                        rotate_flip.setTextContent("rotate180");
                    }
                    else if(imageItem.rotation == 270) {
                        rotate_flip.setTextContent("rotate270");
                    }

                    node.getAttributes().setNamedItem(rotate_flip);
                    imageFrame.node.appendChild(node);
                }
                catch(Exception e) {
                    CursorLongMapper.logError("Error =", e, "Error");
                }

                // The frame is cloned even when building its image failed, so it may be re-added
                // without an image.
                frameNodes.add(imageFrame.node.cloneNode(true));
            }
        }

        // Backwards again, so removals don't shift indexes still to be visited.
        for(int i = NodeUtil.lastChildIndex(photoFrame.pageNode, 1); i >= 0; --i) {
            Node nodeToRemove = photoFrame.pageNode.getChildNodes().item(i);
            if((nodeToRemove.getNodeType() == Node.ELEMENT_NODE) && nodeToRemove.getNodeName().equals("imageFrame")) {
                photoFrame.pageNode.removeChild(nodeToRemove);
            }
        }

        for(int i1 = 0; i1 < frameNodes.size(); ++i1) {
            // Adoption makes each clone owned by photoFrame.document, which appendChild requires
            // of the node it inserts.
            photoFrame.document.adoptNode(frameNodes.get(i1));
            page.appendChild(frameNodes.get(i1));
        }

        if(!packageWriter.addPage(photoFrame.pageNode)) {
            throw new ExportException(ImageUtils.getProductName(bookInfo.productType) + " " + bookInfo.optionName + " 업로드에 실패 하였습니다.", "액자 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
        }

        packageWriter.save(destination + "belrarel.xml");
    }

	/**
	 * Pages go in a fixed order: cover, then inner cover, then content pages. Stops at the first
	 * page the writer rejects.
	 */
	public static void exportPhotoPack(Context context, UploadSession uploadSession, CartItem2 cartItem,
                                       String projectFilePath, String exportPath) throws ExportException {
        BookData2 bookData = uploadSession.getBookData(cartItem.id);

        PhotoPackThemeDbAdapter packHelper = new PhotoPackThemeDbAdapter(context);
        packHelper.open();
        BookItem bookItem = packHelper.loadItem(bookData.itemId);
        packHelper.db.close();

        // Parts are joined with '^', for example "T1", "H", "S" gives "T1^H^S".
        final String templateName = bookItem.themeCode + "^" + bookItem.caseType + "^" + bookItem.sizeCode;
        ui.ImageLoader loader = new ui.ImageLoader(context, bookData.resourcePath);
        ui.ImageResult imageResult = loader.loadTemplate(bookItem.templateKey, templateName, context);

        new ArrayList<PageItem>();
        ArrayList<PageItem> pages = ImageUtils.buildPages(imageResult, bookItem, new ArrayList<>(), context);

        int index = 0;
        final PackageWriter packageWriter = new PackageWriter(context);
        int coverIndex = 0;

        // An empty cover path skips the cover page, and it then takes no photo.
        if(!imageResult.cover.path.equals("")) {
            PackPhoto imageItem = null;
            // A cover that shows a photo consumes photos[0] and advances coverIndex, so content
            // pages start from photo 1. The list must then be non-empty.
            if(imageResult.cover.usesPhoto) {
                imageItem = bookData.photos.get(0);
                coverIndex++;
            }
            // Add the cover page
            Node node;
            node = ui.ImageLoader.createPageNode(bookItem.templateKey, projectFilePath, imageResult.cover.path, imageItem, index);
            if(!packageWriter.addPage(node)) {
                // Case type "H" selects one message; any other case type selects the other.
                String message = bookItem.caseType.equals("H") ? " 틴케이스 포토팩 업로드에 실패 하였습니다." : " 소프트케이스 포토팩 업로드에 실패 하였습니다.";
                throw new ExportException(message, "포토팩 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }
        }

        // Add the inner cover page
        if(!(imageResult.innerCover.path.equals(""))) {
            // The inner cover never carries a photo.
            Node node1 = ui.ImageLoader.createPageNode(bookItem.templateKey, projectFilePath, imageResult.innerCover.path, null, -1);
            if(!packageWriter.addPage(node1)) {
                String message = bookItem.caseType.equals("H") ? " 틴케이스 포토팩 업로드에 실패 하였습니다." : " 소프트케이스 포토팩 업로드에 실패 하였습니다.";
                throw new ExportException(message, "포토팩 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }
        }

        // Add the content pages; only every other page carries a photo
        for(index = 0; index < pages.size(); ++index) {
            PageItem pageItem = pages.get(index);
            // Layouts repeat in a cycle: with 3 layouts, page 4 uses layout 1. An empty layouts
            // list makes the modulo throw ArithmeticException.
            int layoutIndex = index % imageResult.layouts.size();
            Node node;
            // Even content pages take the next photo and odd pages take none. Five pages with a
            // photo cover use photos 0 to 3, so bookData.photos needs four entries. Fewer throws
            // IndexOutOfBoundsException.
            if(index % 2 == 0) {
                final PackPhoto imageItem = bookData.photos.get(coverIndex);
                node = ui.ImageLoader.createPageNode(bookItem.templateKey, projectFilePath, imageResult.layouts.get(layoutIndex).path, imageItem, coverIndex);
                coverIndex++;
            }
            else {
                node = ui.ImageLoader.createPageNode(bookItem.templateKey, projectFilePath, imageResult.layouts.get(layoutIndex).path, null, -1);
            }

            if(!packageWriter.addPage(node)) {
                String message = bookItem.caseType.equals("H") ? " 틴케이스 포토팩 업로드에 실패 하였습니다." : " 소프트케이스 포토팩 업로드에 실패 하였습니다.";
                throw new ExportException(message, "포토팩 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }
        }

        // exportPath must end with a separator, since the file name is appended directly.
        packageWriter.save(exportPath + "belrarel.xml");
    }
}
