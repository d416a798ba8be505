/*
 * Turns a cart item's saved design into a belrarel.xml upload file, with one public static entry
 * point per product type. Most entry points follow one of two patterns. In the first, a product
 * page model is loaded, each imageFrame is filled with an image element, and the page's children
 * are rebuilt in the order low overlays, image frames, high overlays; every page then goes through
 * PackageWriter.addPage before PackageWriter.save. In the second, a layout XML file is parsed,
 * image and thumbnail elements are added under each imageFrame found at root/book/page depth, and
 * the serialized string is written directly. Both patterns match images to frames by index, and
 * most image src values read the static UploadDialog.statusMessage at call time, so it must be set
 * before an export runs.
 */
package app.belrarel;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;

import util.AttrWriter;
import app.aluminum.util.CursorLongMapper;
import app.aluminum.util.ImageHelper;
import app.aluminum.util.MathHelper;
import app.aluminum.util.MiscHelper;
import app.aluminum.util.NodeUtil;
import app.aluminum.util.ServiceLoaderHelper;
import app.book.model.BookData;
import app.book.model.BookData2;
import fenralix.app.dicabook.BookItem;
import app.book.model.BookState;
import app.book.model.CartItem2;
import app.book.model.CaseDetail;
import app.book.model.CouponBook;
import app.book.model.HeightMapFiles;
import app.mivavex.page.ImageItem;
import app.book.model.ItemRecord;
import app.book.model.IxriTraLayout;
import app.book.model.PackageWriter;
import app.book.model.PageImage;
import app.book.model.PageItem;
import app.book.model.PrintSettings;
import app.book.model.SkinLoader;
import app.book.model.TumblerLayout;
import app.config.PathJoiner;
import app.config.UrlBuilder;
import app.cydavan.ImageUrls;
import product.PhotoFrameProduct;
import canvas.AnimalBookInfo;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import app.upload.UploadDialog;
import design.BasketInfo;
import design.DesignStorage;
import fenralix.app.diagonal.DiagonalDocument;
import fenralix.app.diagonal.DiagonalDocument.DiagonalFrame;
import fenralix.app.diagonal.DiagonalDocument.DiagonalLayer;
import fenralix.app.fourcut.FourCutItem;
import fenralix.app.ixritra.IxritraColors;
import fenralix.app.kidsgom.BookPageBuilder;
import fenralix.app.kidsgom.KidsGomItem;
import fenralix.app.longsticker.LongStickerPage;
import fenralix.app.mask.MaskPage;
import fenralix.app.mivavex.BookPage;
import fenralix.app.mivavex.MivaVexModel;
import fenralix.app.newphotoframe.PhotoFrameData;
import fenralix.app.photocard.PhotoCard;
import fenralix.app.sticker.StickerItem;
import fenralix.app.sticker.StickerItem2;
import fenralix.app.transparentphotocard.PageLayoutParser;
import files.FileResolver;
import kotlin.jvm.internal.Intrinsics;
import oki.OkiPodliteWriter;
import paths.PathResolver;
import photo.db.PhotoPackThemeDbAdapter;
import photo.db.UploadSession;
import printers.DjPodliteWriter;
import printers.FcfPodliteWriter;
import uhq.UhqPodliteWriter;
import util.LogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import text.TextBuilder;

/**
 * 알루미늄 액자, 대형출력, 캔버스 디자인에 이미지 정보를 넣어 belrarel.xml 로 저장하는 로직
 * 업로드용 belrarel.xml 디자인 파일을 생성합니다.
 * Book export path: lays out each page's nodes in the belrarel XML and writes
 * the finished file.
 * Builds belrarel.xml from a book's layout XML. Each imageFrame gets an image element placed by its
 * crop, plus a thumbnail path. Both entry points share the same walk and only differ in where the
 * book data and the source XML path come from.
 * Writes belrarel.xml files by filling the imageFrame elements of a layout XML. Frames are matched
 * to images by position only, so the image list and the frames must be in the same order.
 * Builds belrarel.xml packages for photo cards, photo frames and photo packs. Each page goes
 * through PackageWriter and is saved only after every page is accepted.
 */
public class BelrarelExporter {

    // ======================================================
    // 대형출력
    // ======================================================
    public static void exportBigPrint(Context context, UploadSession sn, CartItem2 ci, String tempFolderName)
            throws ExportException {
        // Writes the big-print layout to tempFolderName + "belrarel.xml". Each frame with an image
        // item gets an image element, and the page's imageFrame elements are replaced by those
        // frames. Throws ExportException when the writer can't load the design.
        fenralix.app.bigprint.DesignPage l = ci.getDesignData(sn).loadBigPrintLayout(context);

        // The writer is created first but only receives the page after the whole DOM rebuild
        // below, and save is the last call. An ExportException from addPage therefore stops the
        // method before save is reached.
        PackageWriter writer = new PackageWriter(context);

        // Deep clones of each filled frame are kept here in frame order. They are appended back
        // after every existing imageFrame element has been removed from the page.
        ArrayList<Node> newImageList = new ArrayList<>();
        // Clones of both base and overlay icons are collected here. Their id later decides whether
        // they are appended before or after the image frames.
        ArrayList<Node> iconlist = new ArrayList<>();

        // This is the same node as l.designPage, held as an Element. The append loops use this
        // reference, and the removal loop walks l.designPage.
        Element designPage = (Element) l.designPage;

        // frames and imageItemList are paired by index, so imageItemList must be at least as long
        // as frames. A null entry leaves that frame out of the output entirely, because a clone is
        // only collected inside the null check and every original imageFrame is removed later.
        for (int i=0; i<l.frames.size(); i++) {
            fenralix.app.bigprint.DesignPage.ImageFrame frame = l.frames.get(i);
            ImageItem imageItem = l.imageItemList.get(i);

            if (imageItem != null) {
                try {
                    // The image element is created in frame.owner.designDoc. The adoptNode call
                    // below moves it to frame.owner.baseDoc before it is appended to frame.source.
                    Node image = frame.owner.designDoc.createElement("image");

                    // Only a selected item gets explicit x, y, width and height. An unselected
                    // item gets no box, and its align attribute is set to outer below, while a
                    // selected one gets stretch.
                    if (imageItem.selected) {
                        float x, y, width, height;

                        // The box spans offsetX to offsetY horizontally and rotation to zoom
                        // vertically. At 0 or 180 degrees, width is offsetY minus offsetX and
                        // height is zoom minus rotation; at 90 or 270 the two spans trade places.
                        // Example: offsetX 10, offsetY 110, rotation 20 and zoom 70 give 100×50
                        // unrotated and 50×100 when orderIndex is 90.
                        if (imageItem.orderIndex % 180 == 0) {
                            x = imageItem.offsetX;
                            y = imageItem.rotation;
                            width = imageItem.offsetY - imageItem.offsetX;
                            height = imageItem.zoom - imageItem.rotation;
                        } else {
                            x = imageItem.offsetX;
                            y = imageItem.rotation;
                            width = imageItem.zoom - imageItem.rotation;
                            height = imageItem.offsetY - imageItem.offsetX;
                        }

                        Node imagexAttr = frame.owner.designDoc.createAttribute("x");
                        // String concatenation writes the float in Java's default float form, so a
                        // width of 100 becomes "100.0".
                        imagexAttr.setTextContent("" + x);
                        image.getAttributes().setNamedItem(imagexAttr);

                        Node imageyAttr = frame.owner.designDoc.createAttribute("y");
                        imageyAttr.setTextContent("" + y);
                        image.getAttributes().setNamedItem(imageyAttr);

                        Node imagewidthAttr = frame.owner.designDoc.createAttribute("width");
                        imagewidthAttr.setTextContent("" + width);
                        image.getAttributes().setNamedItem(imagewidthAttr);

                        Node imageheightAttr = frame.owner.designDoc.createAttribute("height");
                        imageheightAttr.setTextContent("" + height);
                        image.getAttributes().setNamedItem(imageheightAttr);
                    }

                    // The filename is the label plus the lower-cased extension. Locale.ENGLISH
                    // keeps lower-casing independent of the device locale, for example for the
                    // Turkish dotted and dotless i. A label pp_0003 with extension JPG gives
                    // pp_0003.jpg.
                    Node imageFilename = frame.owner.designDoc.createAttribute("filename");
                    imageFilename.setTextContent(imageItem.label + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                    image.getAttributes().setNamedItem(imageFilename);

                    Node imageSrcAttr = frame.owner.designDoc.createAttribute("src");
                    // src is the storage base joined with UploadDialog.statusMessage through
                    // UrlBuilder.concat, followed by the same file name as filename. The static
                    // field is read at this moment, so it must already be set for this upload.
                    imageSrcAttr.setTextContent(UrlBuilder.concat("https://storage.example/images/", UploadDialog.statusMessage) + imageItem.label + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                    image.getAttributes().setNamedItem(imageSrcAttr);

                    // 원본 이미지 크기만 읽음
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;

                    // Because inJustDecodeBounds is set, decodeFile fills only outWidth and
                    // outHeight and returns no bitmap. If the file can't be decoded, both fields
                    // stay at -1, and that value is what src-width and src-height receive.
                    BitmapFactory.decodeFile(imageItem.path, options);

                    // These are the stored file's pixel dimensions, before any rotation. The box
                    // above, by contrast, already accounts for orderIndex.
                    int width = options.outWidth;
                    int height = options.outHeight;

                    Node imageSrcwidthAttr = frame.owner.designDoc.createAttribute("src-width");
                    imageSrcwidthAttr.setTextContent("" + width);
                    image.getAttributes().setNamedItem(imageSrcwidthAttr);

                    Node imageSrcheightAttr = frame.owner.designDoc.createAttribute("src-height");
                    imageSrcheightAttr.setTextContent("" + height);
                    image.getAttributes().setNamedItem(imageSrcheightAttr);

                    // Every image from this export carries filter color:none; no other filter
                    // value is produced.
                    Node imageFilterAttr = frame.owner.designDoc.createAttribute("filter");
                    imageFilterAttr.setTextContent("color:none");
                    image.getAttributes().setNamedItem(imageFilterAttr);

                    Node imageAlignAttr = frame.owner.designDoc.createAttribute("align");
                    imageAlignAttr.setTextContent(imageItem.selected ? "stretch" : "outer");
                    image.getAttributes().setNamedItem(imageAlignAttr);

                    // orderIndex is read as a rotation in degrees. A value other than 0, 90, 180
                    // or 270 matches no branch, and the attribute is still attached with an empty
                    // value.
                    int rotationflip = imageItem.orderIndex;

                    Node rotateflip = frame.owner.designDoc.createAttribute("rotate-flip");

                    if (rotationflip == 0) {
                        rotateflip.setTextContent("none");
                    } else if (rotationflip == 90) {
                        rotateflip.setTextContent("rotate90");
                    } else if (rotationflip == 180) {
                        rotateflip.setTextContent("rotate180");
                    } else if (rotationflip == 270) {
                        rotateflip.setTextContent("rotate270");
                    }

                    image.getAttributes().setNamedItem(rotateflip);

                    // adoptNode changes the element's owner document. DOM appendChild rejects a
                    // node owned by a different document, so the adopt has to come before the
                    // append to frame.source.
                    frame.owner.baseDoc.adoptNode(image);
                    frame.source.appendChild(image);

                } catch (Exception e) {
                    // A failure anywhere in the block above is only printed. The frame is still
                    // cloned below, carrying whatever image attributes were set before the
                    // failure, or no image at all.
                    e.printStackTrace();
                }

                // The clone is taken after the image child is appended, so it includes the new
                // image. The clone, not frame.source, is what gets appended back to the page
                // later.
                newImageList.add(frame.source.cloneNode(true));
            }
        }

        if (l.baseIcons.size() > 0) {
            for (fenralix.app.bigprint.DesignPage.IconItem iconItem : l.baseIcons) {
                // Base icons are cloned before overlay icons. Within each of the low and high
                // passes, base icons therefore come first.
                iconlist.add(iconItem.source.cloneNode(true));
            }
        }

        if (l.overlayIcons.size() > 0) {
            for (fenralix.app.bigprint.DesignPage.IconItem iconItem : l.overlayIcons) {
                iconlist.add(iconItem.source.cloneNode(true));
            }
        }

        // low 아이콘 부착
        for (int i=0; i<iconlist.size(); i++){
            // An id containing "low" is placed before the image frames. An id with neither "low"
            // nor "high" is never appended. An id with both is appended here and then moved by the
            // high pass, because appendChild on a node already in the tree moves it.
            if (((Element)iconlist.get(i)).getAttribute("id").contains("low") == true) {
                // The clone is adopted into l.designDoc so that it can be appended under
                // designPage.
                l.designDoc.adoptNode(iconlist.get(i));
                designPage.appendChild(iconlist.get(i));
            }
        }

        // old images 제거
        for (int i=NodeUtil.lastChildIndex(l.designPage, 1); i>=0; i--) {
            // The walk runs backwards from the index NodeUtil.lastChildIndex returns, because
            // getChildNodes is live. Removing a child shifts later indexes, and going from the end
            // visits each remaining child once.
            Node xnode = l.designPage.getChildNodes().item(i);
            // Only elements named imageFrame are removed. Text nodes, other elements and the low
            // icon clones just appended all stay in place.
            if (xnode.getNodeType() == Node.ELEMENT_NODE && xnode.getNodeName().equals("imageFrame")) {
                l.designPage.removeChild(xnode);
            }
        }

        // new images 부착
        for (int i=0; i<newImageList.size(); i++) {
            // Rebuilt frames go after the page's remaining children and the low icons, so in
            // document order they follow everything kept above.
            l.designDoc.adoptNode(newImageList.get(i));
            designPage.appendChild(newImageList.get(i));
        }

        // high 아이콘 부착
        for (int i=0; i<iconlist.size(); i++){
            // High icons are appended last, after every rebuilt frame.
            if (((Element)iconlist.get(i)).getAttribute("id").contains("high") == true) {
                l.designDoc.adoptNode(iconlist.get(i));
                designPage.appendChild(iconlist.get(i));
            }
        }

        // If addPage returns false, the export is aborted with the big-print title and
        // description. The design-missing text is passed to ExportException unchanged.
        if (writer.addPage(l.designPage) == false) {
            throw new ExportException(
                    "대형출력 업로드에 실패 하였습니다.",
                    "디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다."
            );
        }

        // Plain concatenation, so tempFolderName must end with a separator. For example, "/tmp/x/"
        // gives "/tmp/x/belrarel.xml".
        writer.save(tempFolderName + "belrarel.xml");
    }

    // ======================================================
    // 알루미늄 액자
    // ======================================================

    public static void exportAluminum(Context context, UploadSession sn, CartItem2 ci, String tempFolderName)
            throws ExportException {
        // Same build as exportBigPrint, but the layout comes from
        // getAluminum(sn).loadAluminumLayout. In this layout the page is pageNode, the images are
        // pageItems, each frame's node is x, and icons come from iconItems.
        fenralix.app.aluminum.PageLayout l = ci.getAluminum(sn).loadAluminumLayout(context);

        // addPage is only reached after every frame and icon has been rebuilt, and save runs only
        // if addPage accepts the page.
        PackageWriter writer = new PackageWriter(context);

        ArrayList<Node> newImageList = new ArrayList<>();
        ArrayList<Node> iconlist = new ArrayList<>();

        // This is the page node held as an Element for the append loops. The removal loop walks
        // l.pageNode directly.
        Element designPage = (Element) l.pageNode;

        // frames and pageItems are paired by index, so pageItems must be at least as long as
        // frames. A null entry drops that frame from the output, because only filled frames are
        // re-appended after all imageFrames are removed.
        for (int i=0; i<l.frames.size(); i++) {
            fenralix.app.aluminum.PageLayout.FrameItem frame = l.frames.get(i);
            ImageItem imageItem = l.pageItems.get(i);

            if (imageItem != null) {
                try {
                    // The element is created in frame.owner.document and moved to
                    // frame.owner.templateDocument by adoptNode before it is appended to frame.x.
                    Node image = frame.owner.document.createElement("image");

                    if (imageItem.selected) {
                        float x, y, width, height;
                        // Same edge mapping as the big-print export: the box spans
                        // offsetX..offsetY and rotation..zoom, and the two spans swap at 90 and
                        // 270 degrees.
                        if (imageItem.orderIndex % 180 == 0) {
                            x = imageItem.offsetX;
                            y = imageItem.rotation;
                            width = imageItem.offsetY - imageItem.offsetX;
                            height = imageItem.zoom - imageItem.rotation;
                        } else {
                            x = imageItem.offsetX;
                            y = imageItem.rotation;
                            width = imageItem.zoom - imageItem.rotation;
                            height = imageItem.offsetY - imageItem.offsetX;
                        }

                        Node imagexAttr = frame.owner.document.createAttribute("x");
                        imagexAttr.setTextContent("" + x);
                        image.getAttributes().setNamedItem(imagexAttr);

                        Node imageyAttr = frame.owner.document.createAttribute("y");
                        imageyAttr.setTextContent("" + y);
                        image.getAttributes().setNamedItem(imageyAttr);

                        Node imagewidthAttr = frame.owner.document.createAttribute("width");
                        imagewidthAttr.setTextContent("" + width);
                        image.getAttributes().setNamedItem(imagewidthAttr);

                        Node imageheightAttr = frame.owner.document.createAttribute("height");
                        imageheightAttr.setTextContent("" + height);
                        image.getAttributes().setNamedItem(imageheightAttr);
                    }

                    Node imageFilename = frame.owner.document.createAttribute("filename");
                    // The label plus the lower-cased extension is used for both filename and the
                    // tail of src, so the two always name the same file.
                    imageFilename.setTextContent(imageItem.label + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                    image.getAttributes().setNamedItem(imageFilename);

                    Node imageSrcAttr = frame.owner.document.createAttribute("src");
                    imageSrcAttr.setTextContent(UrlBuilder.concat("https://storage.example/images/", UploadDialog.statusMessage) + imageItem.label + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                    image.getAttributes().setNamedItem(imageSrcAttr);

                    // 원본 이미지 크기만 읽음
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;

                    // Only the bounds are decoded. An undecodable file leaves -1 in both fields,
                    // and that value is written as src-width and src-height.
                    BitmapFactory.decodeFile(imageItem.path, options);

                    int width = options.outWidth;
                    int height = options.outHeight;

                    Node imageSrcwidthAttr = frame.owner.document.createAttribute("src-width");
                    imageSrcwidthAttr.setTextContent("" + width);
                    image.getAttributes().setNamedItem(imageSrcwidthAttr);

                    Node imageSrcheightAttr = frame.owner.document.createAttribute("src-height");
                    imageSrcheightAttr.setTextContent("" + height);
                    image.getAttributes().setNamedItem(imageSrcheightAttr);

                    Node imageFilterAttr = frame.owner.document.createAttribute("filter");
                    imageFilterAttr.setTextContent("color:none");
                    image.getAttributes().setNamedItem(imageFilterAttr);

                    Node imageAlignAttr = frame.owner.document.createAttribute("align");
                    // A selected item with an explicit box gets stretch; an unselected one gets
                    // outer and no box.
                    imageAlignAttr.setTextContent(imageItem.selected ? "stretch" : "outer");
                    image.getAttributes().setNamedItem(imageAlignAttr);

                    // orderIndex values outside 0, 90, 180 and 270 leave rotate-flip attached with
                    // an empty value.
                    int rotationflip = imageItem.orderIndex;

                    Node rotateflip = frame.owner.document.createAttribute("rotate-flip");

                    if (rotationflip == 0) {
                        rotateflip.setTextContent("none");
                    } else if (rotationflip == 90) {
                        rotateflip.setTextContent("rotate90");
                    } else if (rotationflip == 180) {
                        rotateflip.setTextContent("rotate180");
                    } else if (rotationflip == 270) {
                        rotateflip.setTextContent("rotate270");
                    }

                    image.getAttributes().setNamedItem(rotateflip);

                    // The adopt into templateDocument must come before the append, because
                    // appendChild refuses a node owned by another document.
                    frame.owner.templateDocument.adoptNode(image);
                    frame.x.appendChild(image);
                } catch (Exception e) {
                    // Errors are printed and the loop goes on. The frame is still cloned on the
                    // next line, with or without its image.
                    e.printStackTrace();
                }
                // The clone taken here, including its new image child, is what goes back into the
                // page.
                newImageList.add(frame.x.cloneNode(true));
            }
        }

        if (l.iconItems.size() > 0) {
            // Only iconItems feed the icon list here. Unlike big print, there is no separate base
            // and overlay list.
            for (fenralix.app.aluminum.PageLayout.ImageItem iconItem : l.iconItems) {
                iconlist.add(iconItem.x.cloneNode(true));
            }
        }

        // low 아이콘 부착
        for (int i=0; i<iconlist.size(); i++){
            // Icons whose id contains "low" go first, before the rebuilt frames. Ids with neither
            // "low" nor "high" are never appended.
            if (((Element)iconlist.get(i)).getAttribute("id").contains("low") == true) {
                l.document.adoptNode(iconlist.get(i));
                designPage.appendChild(iconlist.get(i));
            }
        }

        // old images 제거
        for (int i=NodeUtil.lastChildIndex(l.pageNode, 1); i>=0; i--) {
            // This is the same backwards walk as in big print, because removing a child from the
            // live list shifts later indexes.
            Node xnode = l.pageNode.getChildNodes().item(i);
            if (xnode.getNodeType() == Node.ELEMENT_NODE && xnode.getNodeName().equals("imageFrame")) {
                l.pageNode.removeChild(xnode);
            }
        }

        // new images 부착
        for (int i=0; i<newImageList.size(); i++) {
            // Each rebuilt frame is adopted into l.document and appended after the low icons.
            l.document.adoptNode(newImageList.get(i));
            designPage.appendChild(newImageList.get(i));
        }

        // high 아이콘 부착
        for (int i=0; i<iconlist.size(); i++){
            // Icons whose id contains "high" are appended after every frame.
            if (((Element)iconlist.get(i)).getAttribute("id").contains("high") == true) {
                l.document.adoptNode(iconlist.get(i));
                designPage.appendChild(iconlist.get(i));
            }
        }

        // A rejected page throws with the aluminum title. save is then never reached.
        if (writer.addPage(l.pageNode) == false) {
            throw new ExportException(
                    "알루미늄액자 업로드에 실패 하였습니다.",
                    "디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다."
            );
        }

        // tempFolderName is joined by plain concatenation, so it needs a trailing separator.
        writer.save(tempFolderName + "belrarel.xml");
    }

    // ======================================================
    // 캔버스
    // ======================================================
    public static void exportCanvas(Context context, UploadSession sn, CartItem2 ci, String tempFolderName)
            throws ExportException {
        // The AnimalBookInfo is kept because its category and title build the error title if the
        // page is rejected.
        AnimalBookInfo v = ci.getAnimalBook(sn);
        // The canvas project supplies the root node, the document, image slots with their items,
        // and frame slots used as overlays.
        fenralix.app.canvas.CanvasProject l = v.loadCanvasProject(context);

        PackageWriter writer = new PackageWriter(context);
        ArrayList<Node> newImageList = new ArrayList<>();
        ArrayList<Node> iconlist = new ArrayList<>();

        // rootNode is the page that gets rebuilt and passed to addPage.
        Element designPage = (Element) l.rootNode;

        // imageSlots and imageItemList are paired by index. A null item drops the slot from the
        // output, because only filled slots are cloned.
        for (int i=0; i<l.imageSlots.size(); i++) {
            fenralix.app.canvas.CanvasProject.ImageSlot frame = l.imageSlots.get(i);
            ImageItem imageItem = l.imageItemList.get(i);

            if (imageItem != null) {
                try {
                    // Unlike the big-print and aluminum exports, the image is appended to
                    // frame.node without an adoptNode call, so it stays owned by
                    // frame.owner.document.
                    Node image = frame.owner.document.createElement("image");

                    if (imageItem.selected) {
                        float x, y, width, height;

                        // Same box mapping as the other exports: offsetX..offsetY and
                        // rotation..zoom, with the spans swapped when orderIndex is 90 or 270.
                        if (imageItem.orderIndex % 180 == 0) {
                            x = imageItem.offsetX;
                            y = imageItem.rotation;
                            width = imageItem.offsetY - imageItem.offsetX;
                            height = imageItem.zoom - imageItem.rotation;
                        } else {
                            x = imageItem.offsetX;
                            y = imageItem.rotation;
                            width = imageItem.zoom - imageItem.rotation;
                            height = imageItem.offsetY - imageItem.offsetX;
                        }

                        Node imagexAttr = frame.owner.document.createAttribute("x");
                        imagexAttr.setTextContent("" + x);
                        image.getAttributes().setNamedItem(imagexAttr);

                        Node imageyAttr = frame.owner.document.createAttribute("y");
                        imageyAttr.setTextContent("" + y);
                        image.getAttributes().setNamedItem(imageyAttr);

                        Node imagewidthAttr = frame.owner.document.createAttribute("width");
                        imagewidthAttr.setTextContent("" + width);
                        image.getAttributes().setNamedItem(imagewidthAttr);

                        Node imageheightAttr = frame.owner.document.createAttribute("height");
                        imageheightAttr.setTextContent("" + height);
                        image.getAttributes().setNamedItem(imageheightAttr);
                    }

                    Node imageFilename = frame.owner.document.createAttribute("filename");
                    imageFilename.setTextContent(imageItem.label + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                    image.getAttributes().setNamedItem(imageFilename);

                    Node imageSrcAttr = frame.owner.document.createAttribute("src");
                    imageSrcAttr.setTextContent(UrlBuilder.concat("https://storage.example/images/", UploadDialog.statusMessage) + imageItem.label + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                    image.getAttributes().setNamedItem(imageSrcAttr);

                    // 원본 이미지 크기만 읽음
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;

                    // Only bounds are read. outWidth and outHeight stay -1 on a decode error.
                    BitmapFactory.decodeFile(imageItem.path, options);

                    int width = options.outWidth;
                    int height = options.outHeight;

                    Node imageSrcwidthAttr = frame.owner.document.createAttribute("src-width");
                    imageSrcwidthAttr.setTextContent("" + width);
                    image.getAttributes().setNamedItem(imageSrcwidthAttr);

                    Node imageSrcheightAttr = frame.owner.document.createAttribute("src-height");
                    imageSrcheightAttr.setTextContent("" + height);
                    image.getAttributes().setNamedItem(imageSrcheightAttr);

                    Node imageFilterAttr = frame.owner.document.createAttribute("filter");
                    imageFilterAttr.setTextContent("color:none");
                    image.getAttributes().setNamedItem(imageFilterAttr);

                    Node imageAlignAttr = frame.owner.document.createAttribute("align");
                    imageAlignAttr.setTextContent(imageItem.selected ? "stretch" : "outer");
                    image.getAttributes().setNamedItem(imageAlignAttr);

                    // Values other than 0, 90, 180 and 270 leave rotate-flip empty.
                    int rotationflip = imageItem.orderIndex;

                    Node rotateflip = frame.owner.document.createAttribute("rotate-flip");

                    if (rotationflip == 0) {
                        rotateflip.setTextContent("none");
                    } else if (rotationflip == 90) {
                        rotateflip.setTextContent("rotate90");
                    } else if (rotationflip == 180) {
                        rotateflip.setTextContent("rotate180");
                    } else if (rotationflip == 270) {
                        rotateflip.setTextContent("rotate270");
                    }

                    image.getAttributes().setNamedItem(rotateflip);

                    // The image is appended directly to the slot's node; the clone taken after the
                    // catch carries it.
                    frame.node.appendChild(image);
                } catch (Exception e) {
                    // Errors go through CursorLongMapper.logError instead of printStackTrace. The
                    // slot is still cloned below either way.
                    CursorLongMapper.logError("Error =", e, "Error");
                }

                // The deep clone of the filled slot is what gets re-appended after the old
                // imageFrames are removed.
                newImageList.add(frame.node.cloneNode(true));
            }
        }

        if (l.frameSlots.size() > 0) {
            for (fenralix.app.canvas.CanvasProject.FrameSlot iconItem : l.frameSlots) {
                // frameSlots play the overlay role here. Their id decides whether they go before
                // or after the images.
                iconlist.add(iconItem.node.cloneNode(true));
            }
        }

        // low 아이콘 부착
        for (int i=0; i<iconlist.size(); i++){
            // Low slots are adopted into l.document before being appended to the root.
            if (((Element)iconlist.get(i)).getAttribute("id").contains("low") == true) {
                l.document.adoptNode(iconlist.get(i));
                designPage.appendChild(iconlist.get(i));
            }
        }

        // old images 제거
        for (int i=NodeUtil.lastChildIndex(l.rootNode, 1); i>=0; i--) {
            // The walk goes backwards over the live child list, and only imageFrame elements are
            // removed.
            Node xnode = l.rootNode.getChildNodes().item(i);
            if (xnode.getNodeType() == Node.ELEMENT_NODE && xnode.getNodeName().equals("imageFrame")) {
                l.rootNode.removeChild(xnode);
            }
        }

        // new images 부착
        for (int i=0; i<newImageList.size(); i++) {
            // Rebuilt slots follow the low frame slots in document order.
            l.document.adoptNode(newImageList.get(i));
            designPage.appendChild(newImageList.get(i));
        }

        // high 아이콘 부착
        for (int i=0; i<iconlist.size(); i++){
            // High frame slots are appended last.
            if (((Element)iconlist.get(i)).getAttribute("id").contains("high") == true) {
                l.document.adoptNode(iconlist.get(i));
                designPage.appendChild(iconlist.get(i));
            }
        }

        if (writer.addPage(l.rootNode) == false) {
            // The title is the category's display name, a space, the item title and the failure
            // text. It is joined through TextBuilder and Kotlin's Intrinsics.stringPlus, which
            // concatenates two strings. For display name D and title T, the title starts with "D
            // T".
            String title = Intrinsics.stringPlus(
                    TextBuilder.startingWith(ImageUtils.getDisplayName(v.category) + " ").append(v.title).toString(),
                    " 업로드에 실패 하였습니다.");
            throw new ExportException(
                    title,
                    "액자 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다."
            );
        }

        // tempFolderName is joined by plain concatenation and so must end with a separator.
        writer.save(tempFolderName + "belrarel.xml");
    }

    /**
     * Builds belrarel.xml for the diagonal frame: each DiagonalFrame element gets an image, and
     * the root is rebuilt as low layers, frames and high layers. When the basket orientation is
     * "width", each selected image's crop box and rotation are recomputed for a 90-degree turn,
     * and those new values are written back onto the ImageItem.
     */
    public static void writeDiagonalBelrarel(Context context, UploadSession uploadSession, CartItem2 cartItem, String destinationDir) throws ExportException {
        BasketInfo basketInfo = cartItem.getBasketInfo(uploadSession);
        // The DiagonalDocument supplies root, document, frameDocument, frames, images and layers.
        DiagonalDocument diagonalDocument = basketInfo.createDocument(context);

        PackageWriter belrarelWriter = new PackageWriter(context);

        // Only the exact string "width" switches on the rotated layout in the loop below.
        String fitMode = basketInfo.orientation;


        ArrayList<Node> imageFrames = new ArrayList<>();
        ArrayList<Node> layers = new ArrayList<>();

        // rootElement and diagonalDocument.root are the same node. The append loops use the
        // Element reference.
        Element rootElement = (Element) diagonalDocument.root;

        // frames and images are paired by index, so images must be at least as long as frames.
        for (int i = 0; i < diagonalDocument.frames.size(); i++) {
            DiagonalFrame imageFrame = diagonalDocument.frames.get(i);
            ImageItem imageContent = diagonalDocument.images.get(i);

            // A null image skips the frame completely. Nothing is cloned, so the frame disappears
            // once the old imageFrames are removed.
            if (imageContent == null) {
                continue;
            }

            try {
                // The image is created in diagonalDocument.document and adopted into frameDocument
                // before it is appended to the frame element.
                Element imageElement = diagonalDocument.document.createElement("image");

                // Outside width mode the box uses the same edge mapping as the other exports, with
                // no swap for orderIndex.
                if (imageContent.selected) {
                    float x = imageContent.offsetX;
                    float y = imageContent.rotation;
                    float width = imageContent.offsetY - x;
                    float height = imageContent.zoom - y;

                    if (fitMode.equals("width")) {
                        // 가로 기준: 크롭 영역을 90도 회전한 좌표로 바꾸고 첫 프레임에 맞춰 위치를 다시 계산
                        float warningPaperWidth;
                        float warningPaperHeight;

                        float photoWidth;
                        float photoHeight;

                        // The four crop fields are overwritten below, so they are copied out
                        // first. photoWidth takes cropY, photoHeight takes cropX,
                        // warningPaperWidth takes cropHeight and warningPaperHeight takes
                        // cropWidth.
                        photoWidth = imageContent.cropY;
                        photoHeight = imageContent.cropX;
                        warningPaperWidth = imageContent.cropHeight;
                        warningPaperHeight = imageContent.cropWidth;

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // Only bounds are decoded, to get the photo's stored pixel size for the
                        // refit.
                        BitmapFactory.decodeFile(imageContent.path, options);

                        float finalPhotoWidth = options.outWidth;
                        float finalPhotoHeight = options.outHeight;

                        float frameWidth;
                        float frameHeight;

                        // Both branches take the size of frames.get(0), so every image in width
                        // mode is fitted to the first frame. At 90 or 270 degrees, only the
                        // decoded width and height trade places.
                        if ((imageContent.orderIndex % 180) == 0) {
                            frameWidth = diagonalDocument.frames.get(0).width;
                            frameHeight = diagonalDocument.frames.get(0).height;
                        } else {
                            float finalPhotoHeightTemp = finalPhotoHeight;
                            frameWidth = diagonalDocument.frames.get(0).width;
                            frameHeight = diagonalDocument.frames.get(0).height;
                            finalPhotoHeight = finalPhotoWidth;
                            finalPhotoWidth = finalPhotoHeightTemp;
                        }

                        // Worked example: a 100×200 photo at orderIndex 0, first frame at (5, 5)
                        // sized 50×30, and old crop cropX 10, cropY 90, cropWidth 20, cropHeight
                        // 80. cropX becomes 200−80 = 120, cropY 200−20 = 180, cropHeight 90 and
                        // cropWidth 10.
                        imageContent.cropX = finalPhotoHeight - warningPaperWidth;
                        imageContent.cropY = finalPhotoHeight - warningPaperHeight;

                        imageContent.cropHeight = photoWidth;
                        imageContent.cropWidth = photoHeight;

                        // Continuing the example: fitHorizontalRate is 50 / (180−120) ≈ 0.833 and
                        // fitVerticalRate is 30 / (90−10) = 0.375. A zero span would divide by
                        // zero and give an infinite or NaN rate.
                        float fitHorizontalRate = frameWidth / (imageContent.cropY - imageContent.cropX);
                        float fitVerticalRate = frameHeight / (imageContent.cropHeight - imageContent.cropWidth);

                        // offsetX = 5 − 120×0.833 ≈ −95 and offsetY = −95 + 0.833×200 ≈ 71.7. The
                        // whole photo is scaled so that the crop span exactly covers the first
                        // frame's width, starting at its x.
                        imageContent.offsetX = diagonalDocument.frames.get(0).x - imageContent.cropX * fitHorizontalRate;
                        imageContent.offsetY = imageContent.offsetX + (fitHorizontalRate * finalPhotoHeight);

                        // rotation = 5 − 10×0.375 = 1.25 and zoom = 1.25 + 0.375×100 = 38.75, the
                        // vertical counterpart of the two lines above.
                        imageContent.rotation = diagonalDocument.frames.get(0).y - imageContent.cropWidth * fitVerticalRate;
                        imageContent.zoom = imageContent.rotation + (fitVerticalRate * finalPhotoWidth);

                        // The box is re-read from the updated fields; in the example, x ≈ −95, y
                        // 1.25, width ≈ 166.7 and height 37.5. These field writes stay on
                        // imageContent after the export.
                        x = imageContent.offsetX;
                        y = imageContent.rotation;
                        width = imageContent.offsetY - x;
                        height = imageContent.zoom - y;
                    }

                    Node xAttribute = diagonalDocument.document.createAttribute("x");
                    xAttribute.setTextContent(x + "");
                    imageElement.getAttributes().setNamedItem(xAttribute);


                    Node yAttribute = diagonalDocument.document.createAttribute("y");
                    yAttribute.setTextContent(y + "");
                    imageElement.getAttributes().setNamedItem(yAttribute);


                    Node widthAttribute = diagonalDocument.document.createAttribute("width");
                    widthAttribute.setTextContent(width + "");
                    imageElement.getAttributes().setNamedItem(widthAttribute);


                    Node heightAttribute = diagonalDocument.document.createAttribute("height");
                    heightAttribute.setTextContent(height + "");
                    imageElement.getAttributes().setNamedItem(heightAttribute);
                }


                // The filename is the label plus the lower-cased extension, using Locale.ENGLISH
                // so the device locale does not change the case mapping.
                Node fileNameAttribute = diagonalDocument.document.createAttribute("filename");
                fileNameAttribute.setTextContent(imageContent.label + "." + imageContent.getExtension().toLowerCase(Locale.ENGLISH));
                imageElement.getAttributes().setNamedItem(fileNameAttribute);


                Node srcAttribute = diagonalDocument.document.createAttribute("src");
                String testPath = "https://media-storage.example/ImageStorage/";
                String testPath1 = UploadDialog.statusMessage;
                // The src prefix is UrlBuilder.concat of the storage base and
                // UploadDialog.statusMessage, turned into a String. This assignment replaces the
                // value given to testPath1 on the line before.
                testPath1 = UrlBuilder.concat(testPath, UploadDialog.statusMessage).toString();
                srcAttribute.setTextContent(testPath1 + imageContent.label + "." + imageContent.getExtension().toLowerCase(Locale.ENGLISH));
                imageElement.getAttributes().setNamedItem(srcAttribute);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // The bounds are decoded again for src-width and src-height on every image,
                // whether or not the width-mode branch already read them. A decode error gives -1.
                BitmapFactory.decodeFile(imageContent.path, options);

                int finalPhotoWidth = options.outWidth;
                int finalPhotoHeight = options.outHeight;

                Node srcWidthAttribute = diagonalDocument.document.createAttribute("src-width");
                srcWidthAttribute.setTextContent(finalPhotoWidth + "");
                imageElement.getAttributes().setNamedItem(srcWidthAttribute);

                Node srcHeightAttribute = diagonalDocument.document.createAttribute("src-height");
                srcHeightAttribute.setTextContent(finalPhotoHeight + "");
                imageElement.getAttributes().setNamedItem(srcHeightAttribute);

                Node filterAttribute = diagonalDocument.document.createAttribute("filter");
                filterAttribute.setTextContent("color:none");
                imageElement.getAttributes().setNamedItem(filterAttribute);

                Node alignAttribute = diagonalDocument.document.createAttribute("align");
                alignAttribute.setTextContent(imageContent.selected ? "stretch" : "outer");
                imageElement.getAttributes().setNamedItem(alignAttribute);

                // In width mode, orderIndex on the item itself is advanced by 90. An image at 0
                // becomes 90 and is written as rotate90; one at 270 reaches 360, which the switch
                // maps back to none.
                if (fitMode.equals("width")) {
                    imageContent.orderIndex += 90;
                }


                Node rotateFlipAttribute = diagonalDocument.document.createAttribute("rotate-flip");
                // Values outside 0, 90, 180, 270 and 360 match no case and leave rotate-flip with
                // an empty value.
                switch (imageContent.orderIndex) {
                    case 0:
                        rotateFlipAttribute.setTextContent("none");
                        break;

                    case 90:
                        rotateFlipAttribute.setTextContent("rotate90");
                        break;

                    case 180:
                        rotateFlipAttribute.setTextContent("rotate180");
                        break;

                    case 270:
                        rotateFlipAttribute.setTextContent("rotate270");
                        break;

                    case 360:
                        rotateFlipAttribute.setTextContent("none");
                        break;
                }

                imageElement.getAttributes().setNamedItem(rotateFlipAttribute);

                // The element moves to frameDocument here, so the append on the next line does not
                // cross documents.
                diagonalDocument.frameDocument.adoptNode(imageElement);

                imageFrame.element.appendChild(imageElement);
            } catch (Exception exception) {
                // A failure is printed, and the frame is still cloned below with whatever was set.
                exception.printStackTrace();
            }

            // The clone carries the new image child and is what gets appended back under the root.
            imageFrames.add(imageFrame.element.cloneNode(true));
        }

        if (diagonalDocument.layers.size() > 0) {
            for (DiagonalLayer layerContent : diagonalDocument.layers) {
                // Every layer is cloned; its id decides below whether it is placed before or after
                // the frames.
                layers.add(layerContent.element.cloneNode(true));
            }
        }


        for (int n = 0; n < layers.size(); n++) {
            // Layers whose id contains "low" are adopted into the document and appended before the
            // frames.
            if (((Element) layers.get(n)).getAttribute("id").contains("low")) {
                diagonalDocument.document.adoptNode(layers.get(n));
                rootElement.appendChild(layers.get(n));
            }
        }

        // NodeUtil.lastChildIndex receives Node.ELEMENT_NODE, the same value 1 the other exports
        // pass literally. The walk is backwards so that removals from the live list don't skip
        // children.
        for (int n = NodeUtil.lastChildIndex(diagonalDocument.root, Node.ELEMENT_NODE); n >= 0; n--) {
            Node frameNode = diagonalDocument.root.getChildNodes().item(n);
            if (frameNode.getNodeType() == Node.ELEMENT_NODE) {
                if (frameNode.getNodeName().equals("imageFrame")) {
                    diagonalDocument.root.removeChild(frameNode);
                }
            }
        }

        for (int n = 0; n < imageFrames.size(); n++) {
            // Rebuilt frames are adopted and appended after the low layers.
            diagonalDocument.document.adoptNode(imageFrames.get(n));
            rootElement.appendChild(imageFrames.get(n));
        }


        for (int n = 0; n < layers.size(); n++) {
            // High layers are appended last. A layer id with neither "low" nor "high" is never
            // appended.
            if (((Element) layers.get(n)).getAttribute("id").contains("high")) {
                diagonalDocument.document.adoptNode(layers.get(n));
                rootElement.appendChild(layers.get(n));
            }
        }

        // If addPage rejects the root, the export throws with the diagonal-frame title, and save
        // is skipped.
        if (!belrarelWriter.addPage(diagonalDocument.root)) {
            throw new ExportException("원목사선액자 업로드에 실패 하였습니다.", "디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
        }

        // destinationDir is joined by plain concatenation, so it needs a trailing separator.
        belrarelWriter.save(destinationDir + "belrarel.xml");
    }

    /**
     * Builds the four-cut belrarel.xml by parsing the item's layout XML from
     * StoragePaths.fourCutXmlDir and adding image and thumbnail elements under each imageFrame. It
     * throws no checked exception: parse and read errors are printed, and the method returns
     * without writing. serverDestPath only prefixes the thumbnail paths.
     */
    public static void writeBelrarelFile(Context context, UploadSession uploadSession, CartItem2 cartItem, String serverDestPath, String belrarelFileName) {

        // The four-cut item is loaded once and cached on the cart item, so later calls reuse it
        // instead of reloading it.
        if (cartItem.fourCutItem == null) cartItem.fourCutItem = uploadSession.loadFourCut(cartItem.idx, context);

        FourCutItem temp = cartItem.fourCutItem;
        String finalString = null;

        // The output path is belrarelFileName joined with belrarel.xml through MathHelper.concat.
        String zipFilePath = MathHelper.concat(belrarelFileName, "belrarel.xml");

        String clName;
        ArrayList<ImageItem> images;

        // xmlName is appended to StoragePaths.fourCutXmlDir to open the layout. photos are matched
        // to imageFrames in document order.
        clName = temp.xmlName;
        images = temp.photos;


        FileInputStream in = null;

        try {
            in = new FileInputStream(StoragePaths.fourCutXmlDir + clName);

            DocumentBuilderFactory dbFactoty = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = null;
            dBuilder = dbFactoty.newDocumentBuilder();

            Document doc = null;
            // The whole layout is parsed into a DOM, and the image elements are added to this same
            // document before it is serialized.
            doc = dBuilder.parse(in);

            NodeList nList = doc.getDocumentElement().getChildNodes();
            // imageCount is the running frame number across all books and pages. It picks the
            // photo and numbers both the image file and the thumbnail.
            int imageCount = 0;

            // Only children at root → book → page → imageFrame depth are visited. An imageFrame
            // nested deeper, or a page outside a book element, gets no image.
            for (int i = 0; i < nList.getLength(); ++i) {
                Node bNode = nList.item(i);
                if (bNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element bElem = (Element) bNode;
                    if (bNode.getNodeName().equals("book")) {
                        NodeList pNodeList = bElem.getChildNodes();

                        for (int j = 0; j < pNodeList.getLength(); ++j) {
                            Node pNode = pNodeList.item(j);
                            if (pNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element pElem = (Element) pNode;
                                if (pNode.getNodeName().equals("page")) {
                                    NodeList fNodeList = pElem.getChildNodes();

                                    for (int k = 0; k < fNodeList.getLength(); ++k) {
                                        Node fNode = fNodeList.item(k);
                                        if (fNode.getNodeType() == Node.ELEMENT_NODE) {
                                            Element fElem = (Element) fNode;
                                            if (fNode.getNodeName().equals("imageFrame")) {
                                                // Each imageFrame must carry numeric width, height,
                                                // x and y attributes. A missing one makes
                                                // getNamedItem return null, and the resulting
                                                // NullPointerException leaves the method, because
                                                // only IOException, ParserConfigurationException and
                                                // SAXException are caught.
                                                float fWidth = Float.parseFloat(fElem.getAttributes().getNamedItem("width").getTextContent());
                                                float fHeight = Float.parseFloat(fElem.getAttributes().getNamedItem("height").getTextContent());

                                                float fX = Float.parseFloat(fElem.getAttributes().getNamedItem("x").getTextContent());
                                                float fY = Float.parseFloat(fElem.getAttributes().getNamedItem("y").getTextContent());

                                                // More frames than photos throws
                                                // IndexOutOfBoundsException out of the method, for
                                                // the same reason.
                                                ImageItem ii = images.get(imageCount);

                                                Element imageElem = doc.createElement("image");

                                                // File numbers are zero-based and four digits wide:
                                                // the first frame gets pp_0000 plus the extension,
                                                // and the tenth gets pp_0009.
                                                String idx = String.format("%04d.", imageCount);
                                                imageElem.setAttribute("filename", "pp_" + idx + ii.getExtension().toLowerCase(Locale.ENGLISH));

                                                String testPath = "https://media-storage.example/ImageStorage/";
                                                String testPath1 = UploadDialog.statusMessage;
                                                testPath1 = UrlBuilder.concat(testPath, UploadDialog.statusMessage).toString();
                                                // src is the storage base joined with
                                                // UploadDialog.statusMessage, followed by the same
                                                // pp_ file name.
                                                imageElem.setAttribute("src", testPath1 + "pp_" + String.format("%04d.", imageCount) + ii.getExtension().toLowerCase(Locale.ENGLISH));

                                                // src-width and src-height come from getSourceWidth
                                                // and getSourceHeight rather than from decoding the
                                                // file.
                                                imageElem.setAttribute("src-width", Integer.toString(ii.getSourceWidth()));
                                                imageElem.setAttribute("src-height", Integer.toString(ii.getSourceHeight()));

                                                // Frame size divided by crop span gives the scale
                                                // from photo units to frame units. Example: a frame
                                                // 100 wide with cropLeft 20 and cropRight 70 gives
                                                // 2.0.
                                                float fitHorizontalRate = fWidth / (ii.cropRight - ii.cropLeft);
                                                float fitVerticalRate = fHeight / (ii.cropBottom - ii.cropTop);

                                                // The whole photo is scaled by these rates, so a
                                                // photo with width 200 becomes 400 wide.
                                                String finalWidth = ii.width * fitHorizontalRate + "";
                                                String finalHeight = ii.height * fitVerticalRate + "";

                                                // x moves left by the scaled crop offset, so the
                                                // crop's left edge lands on the frame's x. With
                                                // frame x 10, that is 10 − 20×2 = −30.
                                                String finalX = fX - ii.cropLeft * fitHorizontalRate + "";
                                                String finalY = fY - ii.cropTop * fitVerticalRate + "";

                                                imageElem.setAttribute("x", finalX);
                                                imageElem.setAttribute("y", finalY);

                                                imageElem.setAttribute("width", finalWidth);
                                                imageElem.setAttribute("height", finalHeight);


                                                // angle is always written as 0.0 in this export.
                                                imageElem.setAttribute("angle", "0.0");

                                                // rotation is truncated to int. Any value other than
                                                // 0, 90, 180 or 270 falls to the default and is
                                                // written as none.
                                                switch ((int) ii.rotation) {
                                                    case 0:
                                                        imageElem.setAttribute("rotate-flip", "none");
                                                        break;

                                                    case 90:
                                                        imageElem.setAttribute("rotate-flip", "rotate90");
                                                        break;

                                                    case 180:
                                                        imageElem.setAttribute("rotate-flip", "rotate180");
                                                        break;

                                                    case 270:
                                                        imageElem.setAttribute("rotate-flip", "rotate270");
                                                        break;

                                                    default:
                                                        imageElem.setAttribute("rotate-flip", "none");
                                                        break;
                                                }

                                                // Every image here gets align stretch and filter
                                                // color:none, whatever the photo's state.
                                                imageElem.setAttribute("align", "stretch");
                                                imageElem.setAttribute("filter", "color:none");

                                                fElem.appendChild(imageElem);

                                                Element thumbnailElem = doc.createElement("thumbnail");
                                                // ++imageCount runs here, after the filename used
                                                // the old value, so thumbnail numbers are one-based
                                                // with two digits. Frame pp_0000 pairs with
                                                // serverDestPath + thumbnail/01_preview.jpg, and
                                                // serverDestPath needs its own trailing separator.
                                                thumbnailElem.appendChild(doc.createCDATASection(String.format("%s%s%02d_preview.%s", serverDestPath, "thumbnail/", ++imageCount, "jpg")));
                                                fElem.appendChild(thumbnailElem);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = null;
            try {
                transformer = transformerFactory.newTransformer();
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            }
            // The Transformer omits the declaration, and one naming UTF-8 is prepended by hand
            // further down.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter stringWriter = new StringWriter();
            StreamResult result = new StreamResult(stringWriter);
            DOMSource domSource = new DOMSource(doc);
            try {
                transformer.transform(domSource, result);
            } catch (TransformerException e) {
                e.printStackTrace();
            }
            // finalString is only assigned when the walk and serialization got this far without a
            // caught exception.
            finalString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + stringWriter.toString();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } finally {

        // The input stream is closed here on every path, including when parsing failed.
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        }

        // finalString stays null after any caught parse or read error. Returning here leaves any
        // existing belrarel.xml untouched.
        if (finalString == null) {
            return;
        }

        // xml 파일 생성
        FileOutputStream os = null;
        try {
            File belrarelFile = new File(zipFilePath);
            if (!FileUtils.exists(belrarelFile)) {
                belrarelFile.createNewFile();
            }
            // FileOutputStream truncates an existing file, so belrarel.xml is always replaced, not
            // appended.
            os = new FileOutputStream(belrarelFile);
            // getBytes uses the platform default charset, which is UTF-8 on Android and matches
            // the declaration prepended above.
            os.write(finalString.getBytes());
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes photo.xml for a single-photo item by string concatenation instead of a DOM. The
     * page's skin, master, foreground and mask come from SkinLoader, and the user image layer's
     * rect is either the photo's saved box or the mask rect grown to the photo's aspect ratio.
     * Write errors are printed; nothing is thrown.
     */
    public static void writePhotoXml(Context context, UploadSession session, CartItem2 itemRecord, String projectDir, String clipsDir, String outputDir) {
        float imgRatio;
        HeightMapFiles paths = itemRecord.getHeightMapFiles();
        // SkinLoader is built from the item's HeightMapFiles. Its skinInfo names, masterFileName,
        // foreground size and mask box fill the page below.
        SkinLoader info = new SkinLoader(context, paths);
        app.book.model.ImageItem img = session.loadPhoto(itemRecord.idx);
        // This combined path is used only in the branch without an ItemRecord, as the prefix of
        // the photo's source and thumbnail.
        String 썸네일 = UrlBuilder.combine(projectDir, clipsDir);
        // outputDir is joined by plain concatenation and so must end with a separator.
        String photoPath = outputDir + "photo.xml";
        // A width of 0 means the size has not been read yet, so it is loaded before any ratio math
        // uses it.
        if (img.width == 0) {
            img.loadImageSize();
        }

        String xml = "<?xml version='1.0' encoding='euc-kr'?>\n";
        xml += "<photo version='2.5' >\n";
        xml += "<title>photo book format</title>\n";
        // SimpleDateFormat without a locale formats the current time with the device's default
        // locale and time zone.
        xml += "<lastupdate>"
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date()) + "</lastupdate>\n";
        xml += "<creator><![CDATA[" + " FenralixApp " + "]]></creator>\n";
        xml += "<config><![CDATA[" + " " + "]]></config>\n";

        xml += "<descritpion><![CDATA[" + " FenralixApp "
                + "]]></descritpion>\n";
        xml += "<option code=''>\n";
        xml += "<page min='0' max='0' per='0' > <![CDATA[    ]]> </page>\n";
        xml += "</option>\n";
        xml += "<book name='' theme='' totalpages='1' size='' material='' color='' etc='' description=''  textclipping='25' locale=''>\n";


        // id and name are the skin's base name, skin is its XML name, and copies is the cart
        // quantity.
        xml += "<page id='" + info.skinInfo.getHeightBaseName() + "' skin='"
                + info.skinInfo.getHeightXmlName()
                + "' name='" + info.skinInfo.getHeightBaseName() + "' size='' photorectcolor='" + "255,0,0,0"
                + "' maskrectcolor='" + "255,0,0,0"
                + "' thumb='" + "delegate_img.jpg" + "' type='page' alias='" + ""
                + "' copies='" + itemRecord.quantity + "'>\n";

        xml += "<master>\n";
        xml += "< file>" + info.masterFileName
                + "< /file>\n";

        xml += "<rect x='" + "0.000000" + "' y='" + "0.000000" + "' width='" + "0.000000" + "' height='" + "0.000000"
                + "' angle='" + "0.000000" + "' />\n";

        xml += "<scale>" + "0.000000" + "</scale>\n";
        xml += "</master>";

        xml += "<foreground>\n";
        xml += "< file>" + info.skinInfo.getHeightPngName()
                + "< /file>\n";

        // The foreground rect and clip both start at the origin and span the full foreground size
        // from SkinLoader.
        xml += "<rect x='" + "0.000000" + "' y='" + "0.000000" + "' width='" + info.foregroundWidth + "' height='" + info.foregroundHeight
                + "' angle='" + "0.000000" + "' />\n";

        xml += "<clip x='" + "0.000000" + "' y='" + "0.000000" + "' width='" + info.foregroundWidth + "' height='" + info.foregroundHeight
                + "' angle='" + "0.000000" + "' />\n";

        xml += "</foreground>\n";
        xml += "<background>\n";
        xml += "<maskimage>\n";
        xml += "< file>< /file>\n";
        xml += "</maskimage>\n";

        xml += "<userimage ismask='" + "true" + "'>\n";
        xml += "< file>< /file>\n";
        xml += "<source width='0' height='0'>" +
                "<![CDATA[" + "" + "]]></source>\n";
        xml += "<crop x='" + "0.000000" + "' y='" + "0.000000" + "' width='" + "0.000000" + "' height='" + "0.000000"
                + "' angle='" + "0.000000" + "' />\n";
        xml += "<rect x='" + "0.000000" + "' y='" + "0.000000" + "' width='" + "0.000000" + "' height='" + "0.000000"
                + "' angle='" + "0.000000" + "' />\n";

        xml += "<effect rotateflip='" + "none" + "' alpha='" + "255" + "' monotone='" + "none" + "' multiply='" + "false" + "' contrast='" + "1.0000"
                + "' brightness='" + "0.0000" + "'/>\n";
        xml += "</userimage>\n";
        xml += "</background>\n";

        xml += "<layer>\n";
        xml += "<maskimage>\n";
        xml += "< file>< /file>\n";
        xml += "<maskrect movelock='" + "false" + "' zorderlock='"
                + "true" + "' require='" + "false"
                + "' description='" + "" + "' grouping='" + ""
                + "' gid='" + "" + "' macro='" + "" + "'>\n";
        // The mask rect is SkinLoader's mask box. The same box is the starting point for the
        // fitted rect below when the photo is not selected.
        xml += "<rect x='" + info.maskX + "' y='"
                + info.maskY + "' width='" + info.maskWidth + "' height='" + info.maskHeight
                + "' angle='" + "0.000000" + "' />\n";
        xml += "<effect rotateflip='" + "none" + "' alpha='" + "255" + "' monotone='" + "none" + "' multiply='" + "false" + "' contrast='" + "1.0000"
                + "' brightness='" + "0.0000" + "'/>\n";
        xml += "</maskrect>\n";

        xml += "</maskimage>\n";

        xml += "<userimage ismask='" + "true" + "' gid='" + "" + "' >\n";

        ItemRecord itrc = itemRecord.getItemRecord();
        // pixed is true for a photo turned by 90 or 270 degrees. It controls whether the record's
        // width and height are swapped before the ratio math.
        boolean pixed = img.orderIndex == 90 || img.orderIndex == 270;

        String userimage = "";

        // With an ItemRecord, that record's title, width and height describe the source and
        // thumbnail. Without one, the photo's own size and the fixed papp_0001 name are used.
        if (itrc != null) {

            userimage += "< file><![CDATA[" + itrc.title + "]]>< /file>\n";

            userimage += "<source width='" + itrc.width + "' height='" + itrc.height + "'><![CDATA[" ;
            // Source and thumbnail both point at ImageUrls.baseUrl followed by the record title.
            userimage += ImageUrls.baseUrl;
            userimage += itrc.title ;
            userimage += "]]></source>\n";
            userimage += "<thumbnail><![CDATA[" + ImageUrls.baseUrl + itrc.title + "]]></thumbnail>\n";

            int userImageW =  itrc.width;
            int userImageH =  itrc.height;
            // width and height trade places unless the image is turned by 90 or 270 degrees
            if (!pixed) {
                int w = userImageH;
                userImageH = userImageW;
                userImageW = w;
            }

            // The photo size is loaded again before the crop rect is chosen.
            img.loadImageSize();
            String cropXml = "";
            // A selected photo writes its saved box directly, using offsetX/offsetY and
            // rotation/zoom as the horizontal and vertical edges.
            if (img.selected) {
                cropXml += "<rect x='" + "" + img.offsetX
                        + "' y='" + img.rotation
                        + "' width='" + ( img.offsetY - img.offsetX )+ "' height='" + ( img.zoom - img.rotation )
                        + "' angle='" + "0.000000" + "' />\n";
            }

            else {

                // An unselected photo starts from the mask rect and grows it on one axis to match
                // the photo's proportions.
                float rectX = info.maskX;
                float rectY = info.maskY;
                float rectWidth = info.maskWidth;
                float rectHeight = info.maskHeight;

                // Image width is compared with mask height, and image height with mask width,
                // consistent with the swap above.
                imgRatio = (float)userImageW/rectHeight;
                float destRatio;

                destRatio = (float)userImageH/rectWidth;
                // the two ratios decide whether the mask rect is widened or heightened to fit the image

                if(destRatio > imgRatio){

                    // When destRatio is above imgRatio, the width is recomputed from the image
                    // height and the rect is widened evenly on both sides.
                    rectWidth = userImageH/imgRatio;

                    // Taking half the growth off x keeps the rect centred. The next line adds both
                    // halves back to the mask width, which equals the new width.
                    rectX = rectX - (rectWidth - info.maskWidth)/2f;
                    rectWidth = info.maskWidth + ((rectWidth - info.maskWidth)/2f)*2;

                } else {

                    // Otherwise the height grows. Example: mask 100×50 with a swapped image of
                    // 200×300 gives imgRatio 200/50 = 4 and destRatio 300/100 = 3. The height
                    // becomes 200/3 ≈ 66.7, y moves up by ≈ 8.3, and the written height is ≈ 66.7.
                    rectHeight = userImageW/destRatio;

                    rectY = rectY -(rectHeight - info.maskHeight)/2f;
                    rectHeight = info.maskHeight + ((rectHeight - info.maskHeight)/2f)*2;

                }

                // The fitted rect replaces cropXml, so only one rect element is emitted per photo.
                cropXml = "<rect x='" + "" + rectX
                        + "' y='" + rectY
                        + "' width='" + rectWidth + "' height='" + rectHeight
                        + "' angle='" + "0.000000" + "' />\n";

            }
            userimage += cropXml;


        } else {

            // The file element always names papp_0001.jpg, while source and thumbnail use
            // papp_0001 with the photo's real extension lower-cased.
            userimage += "< file><![CDATA[" + "papp_0001.jpg" + "]]>< /file>\n";
            userimage += "<source width='" + img.width + "' height='" + img.height + "'><![CDATA[" + 썸네일 + "papp_0001."
                    + img.getExtension().toLowerCase(Locale.ENGLISH) + "]]></source>\n";

            userimage += "<thumbnail><![CDATA[" + 썸네일 + "papp_0001."
                    + img.getExtension().toLowerCase(Locale.ENGLISH) + "]]></thumbnail>\n";

            // In this branch a zero crop element is written before the rect.
            userimage += "<crop x='" + "0.000000" + "' y='" + "0.000000" + "' width='" + "0.000000" + "' height='" + "0.000000"
                    + "' angle='" + "0.000000" + "' />\n";

            String cropXml = "";
            if (img.selected) {
                cropXml += "<rect x='" + "" + img.offsetX
                        + "' y='" + img.rotation
                        + "' width='" + (img.offsetY - img.offsetX) + "' height='" + (img.zoom - img.rotation)
                        + "' angle='" + "0.000000" + "' />\n";

            }
            else {
                // The size is reloaded so that the fit below uses current width and height.
                img.loadImageSize();
                float rectX = info.maskX;
                float rectY = info.maskY;
                float rectWidth = info.maskWidth;
                float rectHeight = info.maskHeight;

                int userImageW = img.width;
                int userImageH = img.height;
                // width and height trade places unless the image is turned by 90 or 270 degrees
                if (img.orderIndex != 90 && img.orderIndex != 270) {
                    int w = userImageH;
                    userImageH = userImageW;
                    userImageW = w;
                }

                // This is the same cross-axis ratio fit as the ItemRecord branch, here with the
                // photo's own width and height.
                imgRatio = (float)userImageW/rectHeight;

                float destRatio;

                destRatio = (float)userImageH/rectWidth;

                if(destRatio > imgRatio){

                    rectWidth = userImageH/imgRatio;

                    rectX = rectX - (rectWidth - info.maskWidth)/2f;
                    rectWidth = info.maskWidth + ((rectWidth - info.maskWidth)/2f)*2;

                } else {

                    rectHeight = userImageW/destRatio;

                    rectY = rectY -(rectHeight - info.maskHeight)/2f;
                    rectHeight = info.maskHeight + ((rectHeight - info.maskHeight)/2f)*2;

                }

                cropXml = "<rect x='" + "" + rectX
                        + "' y='" + rectY
                        + "' width='" + rectWidth + "' height='" + rectHeight
                        + "' angle='" + "0.000000" + "' />\n";

            }



            userimage += cropXml;
        }

        // rotateflip starts as none. The default branch also covers 0 and any angle other than 90,
        // 180 or 270.
        int rotate = img.orderIndex;

        String rotateflip = "none";
        switch (rotate) {

            case 90:
                rotateflip = "rotate90";
                break;
            case 180:
                rotateflip = "rotate180";
                break;
            case 270:
                rotateflip = "rotate270";
                break;
            default:
                rotateflip = "none";
                break;
        }

        // The effect element closes the user image. Only rotateflip varies; alpha, monotone,
        // multiply, contrast and brightness are fixed.
        userimage = userimage + "<effect rotateflip='" + rotateflip + "' alpha='" + "255" + "' monotone='" + "none" + "' multiply='" + "false" + "' contrast='" + "1.0000"
                + "' brightness='" + "0.0000" + "'/>\n";


        // The user image, layer, page, book and photo elements are closed in that order to finish
        // the string.
        xml = xml + userimage;
        xml = xml + "</userimage>\n";
        xml = xml + "</layer>\n";

        xml = xml + "</page>\n";

        xml = xml + "</book>\n";

        xml = xml + "</photo>";

        try {
            // The existing file is created if missing and then overwritten by the stream below.
            File targetFile = new File(photoPath);
            if (!FileUtils.exists(targetFile)) {
                targetFile.createNewFile();
            }
            FileOutputStream fileStream = new FileOutputStream(targetFile);

            // Platform charset (UTF-8) whatever the declaration says: the upload reads the file back
            // as UTF-8 and rewrites it before sending it.
            fileStream.write(xml.getBytes());
            // The stream is closed only when the write succeeds; any IOException is printed.
            fileStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

  // ======================================================================
  // exportBook() — 책 전체 export
  // ======================================================================
  public static void exportBook(Context context, UploadSession upload, CartItem2 item, String item_dir) throws ExportException {

    // The cart item's MivaVexModel provides theme, signature, spine scale, pageWidth and title for
    // the whole export.
    MivaVexModel localbook = item.getMivaVex(upload);
    int style = localbook.style;

    // buildPages is called with true and false, and the result is cast to Vector<BookPage>. Each
    // page carries its own pageNode, templateNode, items, imageItems and fields.
    Vector<BookPage> pages = (Vector<BookPage>) localbook.buildPages(context, true, false);

    // Pages are added one by one as they are rebuilt; save runs only after every page is accepted.
    PackageWriter writer = new PackageWriter(context);

    // Each page is checked by addPage right after it is rebuilt, so a failure stops the export at
    // that page.
    for (int i = 0; i < pages.size(); i++) {
      BookPage nowpage = pages.get(i);

      // An unloaded page aborts before any DOM change. Category code "H" selects the first
      // wording, and every other code the second.
      if (!nowpage.loaded) {
        String mesttt = localbook.signature + " " + ImageUtils.getProductName(localbook.theme);
        if (ImageUtils.getCategoryCode(localbook.theme).equals("H")) {
          mesttt += " 소프트커버 인스타북 업로드에 실패 하였습니다.";
        } else {
          mesttt += " 하드커버 인스타북 업로드에 실패 하였습니다.";
        }
        throw new ExportException(mesttt,"인스타북 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
      }


      // For type-1 pages in category S, every item whose left is less than 20 past half the page
      // height moves 6 left and grows 6 taller. Example: page height 400 gives target 200; an item
      // at left 210 qualifies (210 − 200 = 10 < 20), one at 230 does not. Items left of the target
      // qualify too.
      if (ImageUtils.getCategoryCode(localbook.theme).equals("S") && nowpage.type == 1) {
        for(int j = 0; j < nowpage.items.size(); j++) {
          BookPage.PageImage nowitem = nowpage.items.get(j);
          float target = (float) nowpage.getHeight() / 2;
          if (nowitem != null && nowitem.left - target < 20) {
            nowitem.left = nowitem.left - 6;
            nowitem.height = nowitem.height + 6;
          }
        }
      }

      // Type 1 and type 3 pages take the else branch, which copies each ImageItem before applying
      // the layout and offsets type-1 content for a cover of non-default size. All other types
      // edit the page's ImageItems in place.
      if (nowpage.type != 1 && nowpage.type != 3) {
        ArrayList<Node> imageframe = new ArrayList<Node>();
        ArrayList<Node> itemframe = new ArrayList<Node>();
        ArrayList<Node> pageframe = new ArrayList<Node>();
        ArrayList<Node> textframe = new ArrayList<Node>();

        imageframe.add(nowpage.templateNode.cloneNode(true));
        for (int j = 0; j < nowpage.items.size(); j++) {
          BookPage.PageImage nowitem = nowpage.items.get(j);
          // items and imageItems are paired by index, so imageItems must be at least as long as
          // items.
          ImageItem imageitem = nowpage.imageItems.get(j);

          // 페이지 범위 안으로 제한
          if (nowitem.top < 0)
            nowitem.top = 0;

          if (nowitem.left < 0)
            nowitem.left = 0;

          // Width and height are capped at the page size on their own. Left plus width is not
          // compared with the page.
          if (nowitem.width > nowpage.getWidth())
            nowitem.width = nowpage.getWidth();

          if (nowitem.height > nowpage.getHeight())
            nowitem.height = nowpage.getHeight();

          // The clamped box is written into the ImageItem before applyTo: offsetX = left, offsetY
          // = left + height, scale = top, rotation = top + width. Example: left 10, top 20, width
          // 100 and height 50 give offsetX 10, offsetY 60, scale 20 and rotation 120.
          imageitem.rotation = nowitem.width + nowitem.top;
          imageitem.offsetX = nowitem.left;
          imageitem.offsetY = nowitem.height + nowitem.left;
          imageitem.scale = nowitem.top;
          // The clone of nowitem.node is taken after applyTo, so it reflects whatever applyTo
          // changed.
          nowitem.applyTo(imageitem);
          itemframe.add(nowitem.node.cloneNode(true));
        }


        if (nowpage.fields.size() > 0) {
          for (int j = 0; j < nowpage.fields.size(); j++) {

            BookPage.PageField field = (BookPage.PageField) nowpage.fields.get(j);
            // Kind 10 fields are always rendered with empty text.
            if(field.kind == 10){
              field.text="";
            }
            String righttext = "";
            // A non-empty suffix is joined to the font name after one space, so font F with suffix
            // B becomes "F B".
            if (!field.suffix.equals("")) {

              righttext = " " + field.suffix;
            } else {
              righttext = "";
            }

            // render takes text, font, size, line height and letter spacing as strings, then left,
            // top, height, width, align and angle 0. The clone is taken after rendering.
            field.render(context, field.text, ImageUtils.getFontName(context, field.source) + righttext, Integer.toString(field.fontSize), Integer.toString(field.lineHeight), Integer.toString(field.letterSpacing), field.left, field.top, field.height, field.width, field.align, 0);

            textframe.add(field.node.cloneNode(true));
          }
        }

        // 기존 imageFrame / textFrame 제거
        int l = NodeUtil.lastChildIndex(nowpage.pageNode, 1);
        // The walk goes backwards over the live child list. imageFrame and textFrame are both
        // removed here, and the rebuilt versions are put back next.
        while (l >= 0) {
          Node ee = nowpage.pageNode.getChildNodes().item(l);
          if ( ee.getNodeType() == Node.ELEMENT_NODE && ee.getNodeName().equals("imageFrame") ) {
            nowpage.pageNode.removeChild(ee);
          } else if ( ee.getNodeType() == Node.ELEMENT_NODE && ee.getNodeName().equals("textFrame") ) {
            nowpage.pageNode.removeChild(ee);
          }
          l--;
        }

        // Frames are inserted in reverse before child index 4, which leaves them in list order
        // from index 4 on; text nodes count as children. Example: A, B and C end up at 4, 5 and 6.
        // With four or fewer children, the frame is appended instead.
        for(int j = itemframe.size() - 1; j >= 0; j--){
          if(nowpage.pageNode.getChildNodes().getLength() > 4)
            nowpage.pageNode.insertBefore(itemframe.get(j), nowpage.pageNode.getChildNodes().item(4));
          else
            nowpage.pageNode.appendChild(itemframe.get(j));
        }

        // Text frames go at the end, after every image frame.
        for(int j = 0; j < textframe.size(); j++ ) {
          nowpage.pageNode.appendChild(textframe.get(j));
        }


      } else {
        ArrayList<Node> imageframe = new ArrayList<Node>();
        ArrayList<Node> itemframe = new ArrayList<Node>();
        ArrayList<Node> pageframe = new ArrayList<Node>();
        ArrayList<Node> textframe = new ArrayList<Node>();

        imageframe.add(nowpage.templateNode.cloneNode(true));
        nowpage.getHeight();
        nowpage.getWidth();

        float height_target =0;
        float width_target =0;
        float topeta=0;
        float lefteta=0;
        // 앞표지는 기본 표지 크기와의 차이의 절반만큼 위치를 옮김
        if(nowpage.type == 1) {
          // A type-1 page built from the same theme, size and style gives the default cover size.
          // Example: a page 620 wide over a 600-wide default gives lefteta (620−600)/2 = 10. Type
          // 3 pages keep both offsets at 0.
          BookPage temp = new BookPage(context, 1, nowpage.theme, nowpage.size, nowpage.style);
          height_target = (float) temp.getHeight();
          width_target = (float) temp.getWidth();
          topeta = ((float) nowpage.getHeight() - height_target) / 2;
          lefteta = ((float) nowpage.getWidth() - width_target) / 2;
        }

        for(int j = 0; j < nowpage.items.size(); j++) {
          BookPage.PageImage nowitem = nowpage.items.get(j);

          if (nowitem.top < 0)
            nowitem.top = 0;

          if (nowitem.left < 0)
            nowitem.left = 0;

          if (nowitem.width > nowpage.getWidth())
            nowitem.width = nowpage.getWidth();

          if (nowitem.height > nowpage.getHeight())
            nowitem.height = nowpage.getHeight();



          ImageItem imageitem = nowpage.imageItems.get(j);
          // A new ImageItem receives copies of the stored fields, so the page's own ImageItems
          // keep their values. Only imageitem2 gets the layout box and the page item's label.
          ImageItem imageitem2 = new ImageItem();
          imageitem2.title = imageitem.title;
          imageitem2.selected = imageitem.selected;
          imageitem2.type = imageitem.type;
          imageitem2.id = imageitem.id;
          imageitem2.path = imageitem.path;
          imageitem2.width = imageitem.width;
          imageitem2.status = imageitem.status;
          imageitem2.pivotX = imageitem.pivotX;
          imageitem2.maxX = imageitem.maxX;
          imageitem2.maxY = imageitem.maxY;
          imageitem2.pivotY = imageitem.pivotY;
          // This is the same box mapping as the in-place branch: rotation is top + width, offsetX
          // is left, offsetY is left + height and scale is top.
          imageitem2.rotation = nowitem.width + nowitem.top;
          imageitem2.offsetX = nowitem.left;
          imageitem2.offsetY = nowitem.height + nowitem.left;
          imageitem2.scale = nowitem.top;
          imageitem2.caption = imageitem.caption;
          imageitem2.minY = imageitem.minY;
          imageitem2.height = imageitem.height;
          imageitem2.minX = imageitem.minX;
          imageitem2.type = imageitem.type;
          imageitem2.matrix = imageitem.matrix;
          imageitem2.mode = imageitem.mode;
          imageitem2.maskId = imageitem.maskId;
          imageitem2.label = nowitem.label;


          // Only an image with a positive crop width and height is shifted: offsetX and offsetY
          // move by topeta, and scale and rotation by lefteta. Example: topeta 5, lefteta 10, left
          // 30 and top 40 give offsetX 35 and scale 50.
          if(imageitem.cropWidth> 0 && imageitem.cropHeight> 0){
            imageitem2.offsetX= nowitem.left+topeta;
            imageitem2.offsetY= nowitem.height + nowitem.left+topeta;
            imageitem2.scale = nowitem.top+lefteta;
            imageitem2.rotation = nowitem.width + nowitem.top+lefteta;
          }

          // applyTo receives the copy, so the layout reaches nowitem without changing the stored
          // ImageItem.
          nowitem.applyTo(imageitem2);
          itemframe.add(nowitem.node.cloneNode(true));

        }
        if (nowpage.fields.size() > 0) {
          for (int j = 0; j < nowpage.fields.size(); j++) {

            BookPage.PageField field = (BookPage.PageField) nowpage.fields.get(j);
            if(field.kind == 10){
              field.text="";
            }

            String righttext = "";
            if (!field.suffix.equals("")) {

              righttext = " " + field.suffix;
            } else {
              righttext = "";
            }

            // Types 5 and 6 are the only fields moved by the cover offsets. Their left gets topeta
            // and their top gets lefteta, the same pairing used for images.
            if (field.fieldType == 5 || field.fieldType == 6) {
              // 6은 90도 회전
              field.render(context, field.text, ImageUtils.getFontName(context, field.source) + righttext, Integer.toString(field.fontSize), Integer.toString(field.lineHeight), Integer.toString(field.letterSpacing), field.left+topeta, field.top+lefteta, field.height, field.width, field.align, (field.fieldType == 6 ? 90 : 0));
            } else if (field.fieldType == 7) {
              // Type 7 uses a fixed font name joined with the suffix through MathHelper.concat,
              // not the field's own font.
              field.render(context, field.text , MathHelper.concat("나눔고딕", righttext), Integer.toString(field.fontSize), Integer.toString(field.lineHeight), Integer.toString(field.letterSpacing), field.left, field.top, field.height, field.width,
                  field.align, 0);
            } else if (field.fieldType == 8) {
              // Type 8 ignores field.text and renders the current date as formatted by
              // ImageUtils.formatDate.
              String time = ImageUtils.formatDate(new Date());
              field.render(context, time, MathHelper.concat("나눔고딕", righttext), Integer.toString(field.fontSize), Integer.toString(field.lineHeight), Integer.toString(field.letterSpacing), field.left, field.top, field.height, field.width,
                  field.align, 0);
            } else if (field.fieldType == 11) {
              // Type 11 also uses the fixed font, joined here by plain concatenation.
              field.render(context, field.text , "나눔고딕" + righttext, Integer.toString(field.fontSize), Integer.toString(field.lineHeight), Integer.toString(field.letterSpacing), field.left, field.top, field.height, field.width,
                  field.align, 0);
            } else {
              // All other types use the field's own font, at its stored position, with no
              // rotation.
              field.render(context, field.text, ImageUtils.getFontName(context, field.source) + righttext, Integer.toString(field.fontSize), Integer.toString(field.lineHeight), Integer.toString(field.letterSpacing), field.left, field.top, field.height, field.width, field.align, 0);
            }
            textframe.add(field.node.cloneNode(true));
          }
        }

        // 기존 imageFrame / textFrame 제거
        int l = NodeUtil.lastChildIndex(nowpage.pageNode, 1);
        // This is the same backwards removal of imageFrame and textFrame elements as in the
        // in-place branch.
        while(l >= 0) {
          Node ee = nowpage.pageNode.getChildNodes().item(l);
          if ( ee.getNodeType() == Node.ELEMENT_NODE && ee.getNodeName().equals("imageFrame") ) {
            nowpage.pageNode.removeChild(ee);
          } else if ( ee.getNodeType() == Node.ELEMENT_NODE && ee.getNodeName().equals("textFrame") ) {
            nowpage.pageNode.removeChild(ee);
          }
          l--;
        }

        // This is the same reverse insertion before child index 4, so the frames keep their list
        // order.
        for(int j = itemframe.size() - 1; j >= 0; j--){
          if(nowpage.pageNode.getChildNodes().getLength() > 4)
            nowpage.pageNode.insertBefore(itemframe.get(j), nowpage.pageNode.getChildNodes().item(4));
          else
            nowpage.pageNode.appendChild(itemframe.get(j));
        }

        for(int j = 0; j < textframe.size(); j++ ) {
          nowpage.pageNode.appendChild(textframe.get(j));
        }
      }


      // This spine pass handles covers only: type-1 pages with a positive scale and pageWidth
      // above 36. Elements right of target, which is half the page height, move right by scale.
      if(localbook.scale > 0 && nowpage.type == 1 && localbook.pageWidth > 36) {
        float target = (float) nowpage.getHeight() / 2;

        // pageWidth selects the spine template: type 12 for (36, 66], 13 for (66, 86] and 14 above
        // 86. The outer check guarantees one of the three matches.
        BookPage temp = null;
        //책등 삽입
        if (localbook.pageWidth > 36 && localbook.pageWidth <= 66)
          temp = new BookPage(context, 12, localbook.theme, localbook.title, localbook.style);
        else if (localbook.pageWidth > 66 && localbook.pageWidth <= 86)
          temp = new BookPage(context, 13, localbook.theme, localbook.title, localbook.style);
        else if (localbook.pageWidth > 86)
          temp = new BookPage(context, 14, localbook.theme, localbook.title, localbook.style);


        // The cover's width attribute is replaced by the template page's width string, unchanged.
        String width = temp.pageNode.getAttributes().getNamedItem("width").getNodeValue();
        nowpage.pageNode.getAttributes().getNamedItem("width").setNodeValue(width);

        // If the template has no res:background image, these stay empty strings, and the cover's
        // background attributes are set to empty strings below.
        String filename="", width1="", height1="", x="", y="";
        for(int j = 0; j < temp.pageNode.getChildNodes().getLength(); j++ ) {
          Node ee = temp.pageNode.getChildNodes().item(j);
          // Only the first res:background image of the template is read; the break stops at it.
          if ( ee.getNodeName().equals("image") && NodeUtil.hasAttributeValue(ee, "src","res:background")) {
            filename = ee.getAttributes().getNamedItem("filename").getNodeValue();
            width1 = ee.getAttributes().getNamedItem("width").getNodeValue();
            height1 = ee.getAttributes().getNamedItem("height").getNodeValue();
            x = ee.getAttributes().getNamedItem("x").getNodeValue();
            y = ee.getAttributes().getNamedItem("y").getNodeValue();
            break;
          }
        }

        // Every res:background image on the cover takes the template's filename, width, height, x
        // and y.
        for(int j = 0; j < nowpage.pageNode.getChildNodes().getLength(); j++ ) {
          Node ee = nowpage.pageNode.getChildNodes().item(j);
          if ( ee.getNodeName().equals("image") && NodeUtil.hasAttributeValue(ee, "src","res:background")) {
            nowpage.pageNode.getChildNodes().item(j).getAttributes().getNamedItem("filename").setNodeValue(filename);
            nowpage.pageNode.getChildNodes().item(j).getAttributes().getNamedItem("width").setNodeValue(width1);
            nowpage.pageNode.getChildNodes().item(j).getAttributes().getNamedItem("height").setNodeValue(height1);
            nowpage.pageNode.getChildNodes().item(j).getAttributes().getNamedItem("x").setNodeValue(x);
            nowpage.pageNode.getChildNodes().item(j).getAttributes().getNamedItem("y").setNodeValue(y);
          }
          else if ( ee.getNodeName().equals("image") && NodeUtil.hasAttributeValue(ee, "src","res:icon")) {
            // Every icon, imageFrame and textFrame child must carry a numeric x attribute, or
            // parsing throws.
            float nowleft = Float.parseFloat(ee.getAttributes().getNamedItem("x").getNodeValue());

            int angle = (int) ImageHelper.getFloatAttribute(ee, "angle");

            if( ee.getNodeName().equals("textFrame") && angle != 0) {
              float left = nowleft + (localbook.scale/2);
              nowpage.pageNode.getChildNodes().item(j).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(left));
            }else if (nowleft > target) {
              // 가운데 이후 요소는 책등 폭만큼 오른쪽으로 이동
              float left = nowleft + localbook.scale;
              // Example: with scale 20 and target 300, an element at x 350 moves to 370, and one
              // at 250 stays.
              nowpage.pageNode.getChildNodes().item(j).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(left));
            }

          }
          else if ( (ee.getNodeName().equals("imageFrame") )  ) {
            // imageFrame elements follow the same rule as icons: those right of target move by the
            // full scale.
            float nowleft = Float.parseFloat(ee.getAttributes().getNamedItem("x").getNodeValue());

            int angle = (int) ImageHelper.getFloatAttribute(ee, "angle");

            if( ee.getNodeName().equals("textFrame") && angle != 0) {
              float left = nowleft + (localbook.scale/2);
              nowpage.pageNode.getChildNodes().item(j).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(left));
            }else if (nowleft > target) {
              float left = nowleft + localbook.scale;
              nowpage.pageNode.getChildNodes().item(j).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(left));
            }
          }else if(ee.getNodeName().equals("textFrame") ) {
            // Rotated text moves by half the scale wherever it sits. At x 250 with scale 20, it
            // moves to 260.
            float nowleft = Float.parseFloat(ee.getAttributes().getNamedItem("x").getNodeValue());


            int angle = (int) ImageHelper.getFloatAttribute(ee, "angle");

            if( ee.getNodeName().equals("textFrame") && angle != 0) {
              // 회전된 텍스트는 책등 폭의 절반만 이동
              float left = nowleft + (localbook.scale/2);
              nowpage.pageNode.getChildNodes().item(j).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(left));
            }else if (nowleft > target) {
              float left = nowleft + localbook.scale;
              nowpage.pageNode.getChildNodes().item(j).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(left));
            }
          }


        }



      }



      // addPage is called with the rebuilt node. A rejection throws with the cover-type wording
      // chosen the same way as for unloaded pages.
      if( !writer.addPage(nowpage.pageNode)) {
        String mesttt = localbook.signature + " " + ImageUtils.getProductName(localbook.theme);
        if (ImageUtils.getCategoryCode(localbook.theme).equals("H")) {
          mesttt += " 소프트커버 업로드에 실패 하였습니다.";
        } else {
          mesttt += " 하드커버 업로드에 실패 하였습니다.";
        }
        throw new ExportException(mesttt,"인스타북 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
      }

    }

    // item_dir is joined by plain concatenation, so it needs a trailing separator.
    writer.save(item_dir + "belrarel.xml");
  }

    /**
     * Rebuilds every page of a long sticker item into one belrarel.xml and returns that file. It
     * throws ExportException when a page has no design or fails verification.
     */
    public static File buildLongStickerBelrarel(Context context, UploadSession session, CartItem2 item, String outputDir) throws ExportException {
        // Each LongStickerPage carries its own document, page node, slots with images, overlays
        // and copy count.
        Vector<LongStickerPage> pageContainer = item.getLongSticker(session).getPages(context);

        PackageWriter packageWriter = new PackageWriter(context);

        for (int i = 0; i < pageContainer.size(); i++) {
            LongStickerPage page = pageContainer.get(i);
            // A page without a design aborts the whole export before any page is saved.
            if(!page.designFound) {
                throw new ExportException("포토카드 업로드에 실패 하였습니다.", " 디자인 파일을 찾을 수 없습니다.\n" +
                        "수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }
            // pageIndex is set before the impo-j text is built, where it becomes the one-based g
            // value.
            page.pageIndex = i;


            ArrayList<Node> imageFrmeNodes = new ArrayList<>();
            ArrayList<Node> overlayNodes   = new ArrayList<>();

            // content 추가
            Element pageElement = (Element)page.pageNode;

            // A type attribute with no value is set on the page node. setNamedItem replaces any
            // existing type attribute, so the page ends up with an empty one.
            Attr smaskTypeAttr = page.document.createAttribute("type");
            page.pageNode.getAttributes().setNamedItem(smaskTypeAttr);

            // slots and images are paired by index, and a null image leaves the slot out of the
            // rebuilt page.
            for(int j = 0; j < page.slots.size();j++){
                LongStickerPage.PageSlot slot = page.slots.get(j);
                ImageItem imageItem = page.images.get(j);

                if(imageItem != null) {
                    try {
                        // The extension is the text after the last dot of path, compared
                        // case-sensitively: a.png gets tint 1.0, while a.PNG or a.jpg gets tint
                        // 0.1. A path without a dot compares the whole path.
                        String[] nameParts = imageItem.path.split("\\.");
                        Node hpiWhiteColor;
                        if(nameParts[nameParts.length-1].equals("png")) {
                            hpiWhiteColor = slot.page.document.createAttribute("spotcolor");
                            hpiWhiteColor.setTextContent
                                    ("ink:HPI-White;tint:1.0;composite:over;name:smask;");

                        }else{
                            hpiWhiteColor = slot.page.document.createAttribute("spotcolor");
                            hpiWhiteColor.setTextContent
                                    ("ink:HPI-White;tint:0.1;composite:over;name:smask;");
                        }

                        // The spot colour goes on the frame node itself, not on the image element.
                        slot.frameNode.getAttributes().setNamedItem(hpiWhiteColor);

                        float x, y, width, height;
                        if(imageItem.edited) {
                            if(imageItem.colorIndex > -1) {
                                // With a border colour, the frame shrinks by 4.55 on each side,
                                // 9.1 per axis. Example: a slot at (10, 20) sized 100×150 becomes
                                // (14.55, 24.55) sized 90.9×140.9.
                                x = slot.left + 4.55f;
                                y = slot.top + 4.55f;
                                width = slot.width - 9.1f;
                                height = slot.height - 9.1f;
                            }else{
                                x = slot.left;
                                y = slot.top;
                                width = slot.width;
                                height = slot.height;
                            }

                            Attr frameX = slot.page.document.createAttribute("x");
                            frameX.setTextContent(x + "");
                            slot.frameNode.getAttributes().setNamedItem(frameX);

                            Attr frameY = slot.page.document.createAttribute("y");
                            frameY.setTextContent(y + "");
                            slot.frameNode.getAttributes().setNamedItem(frameY);

                            Attr frameWidth = slot.page.document.createAttribute("width");
                            frameWidth.setTextContent(width + "");
                            slot.frameNode.getAttributes().setNamedItem(frameWidth);

                            Attr frameHeight = slot.page.document.createAttribute("height");
                            frameHeight.setTextContent(height + "");
                            slot.frameNode.getAttributes().setNamedItem(frameHeight);
                        }

                        Node imageNode = slot.page.document.createElement("image");

                        if(imageItem.edited) {

                            if(imageItem.colorIndex > -1) {
                                // The image box comes from the item's left/top/right/bottom with
                                // the same 4.55 inset. An unedited item gets no box and align
                                // outer.
                                x = imageItem.left + 4.55f;
                                y = imageItem.top + 4.55f;
                                width = imageItem.right - imageItem.left - 9.1f;
                                height = imageItem.bottom - imageItem.top - 9.1f;
                            }else {
                                x = imageItem.left;
                                y = imageItem.top;
                                width = imageItem.right - imageItem.left;
                                height = imageItem.bottom - imageItem.top;
                            }

                            Attr attrX = slot.page.document.createAttribute("x");
                            attrX.setTextContent(x + "");
                            imageNode.getAttributes().setNamedItem(attrX);

                            Attr attrY = slot.page.document.createAttribute("y");
                            attrY.setTextContent(y + "");
                            imageNode.getAttributes().setNamedItem(attrY);

                            Attr attrWidth = slot.page.document.createAttribute("width");
                            attrWidth.setTextContent(width + "");
                            imageNode.getAttributes().setNamedItem(attrWidth);

                            Attr attrHeight = slot.page.document.createAttribute("height");
                            attrHeight.setTextContent(height + "");
                            imageNode.getAttributes().setNamedItem(attrHeight);
                        }

                        Attr attrFileName = slot.page.document.createAttribute("filename");
                        attrFileName.setTextContent(imageItem.label + "."
                                +imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                        imageNode.getAttributes().setNamedItem(attrFileName);

                        Attr attrSrc = slot.page.document.createAttribute("src");
                        attrSrc.setTextContent(UrlBuilder.concat("https://storage.example/images/",UploadDialog.statusMessage)+ imageItem.label +"."+
                                imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                        imageNode.getAttributes().setNamedItem(attrSrc);

                        BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                        bitmapFactoryOptions.inJustDecodeBounds = true;
                        // Only bounds are decoded, for src-width and src-height. A decode error
                        // leaves -1.
                        BitmapFactory.decodeFile(imageItem.path, bitmapFactoryOptions);
                        int imageActualWidth = bitmapFactoryOptions.outWidth;
                        int imageActualHeight = bitmapFactoryOptions.outHeight;

                        Attr attrSrcWidth = slot.page.document.createAttribute("src-width");
                        attrSrcWidth.setTextContent(imageActualWidth + "");
                        imageNode.getAttributes().setNamedItem(attrSrcWidth);

                        Attr attrSrcHeight = slot.page.document.createAttribute("src-height");
                        attrSrcHeight.setTextContent(imageActualHeight + "");
                        imageNode.getAttributes().setNamedItem(attrSrcHeight);

                        Attr attrFillter = slot.page.document.createAttribute("filter");
                        attrFillter.setTextContent("color:none");
                        imageNode.getAttributes().setNamedItem(attrFillter);

                        Attr attrAlign = slot.page.document.createAttribute("align");
                        attrAlign.setTextContent(imageItem.edited ? "stretch" : "outer");
                        imageNode.getAttributes().setNamedItem(attrAlign);

                        Attr attRotateFlip = slot.page.document.createAttribute("rotate-flip");
                        // rotation is truncated to int, and a value other than 0, 90, 180 or 270
                        // leaves rotate-flip empty.
                        switch ((int) imageItem.rotation) {
                            case 0: {
                                attRotateFlip.setTextContent("none");
                                break;
                            }
                            case 90: {
                                attRotateFlip.setTextContent("rotate90");
                                break;
                            }
                            case 180: {
                                attRotateFlip.setTextContent("rotate180");
                                break;
                            }
                            case 270: {
                                attRotateFlip.setTextContent("rotate270");
                                break;
                            }
                        }

                        imageNode.getAttributes().setNamedItem(attRotateFlip);

                        // The image is appended without adoptNode; it was created from
                        // slot.page.document.
                        slot.frameNode.appendChild(imageNode);

                    }catch(Exception e){CursorLongMapper.logError("Error =", e,"Error");}

                    // Only the first rect child is restyled. colorIndex must be a valid index into
                    // IxritraColors.colors.
                    if(imageItem.colorIndex > -1) {
                        NodeList rectNodes = slot.frameNode.getChildNodes();
                        for(int k = 0; k < rectNodes.getLength();k++){
                            Node rectNode = rectNodes.item(k);
                            if(rectNode.getNodeType() == Node.ELEMENT_NODE && rectNode.getNodeName().equals("rect")){

                                // The chosen colour code fills both fill and stroke, with a stroke
                                // width of 7, so the rect becomes a solid border of that colour.
                                String color = IxritraColors.colorCodes[imageItem.colorIndex];

                                String style = MathHelper.concat(MathHelper.concat(MathHelper.concat(MathHelper.concat("fill:", color), ";" +
                                        "fill-opacity:1; stroke:"), color), ";" +
                                        "stroke-width:7;" +
                                        "stroke-opacity:1;" +
                                        "stroke-dash:solid;" +
                                        "stroke-join:miter;" +
                                        "stroke-cap:butt;" +
                                        "stroke-start-anchor:none;" +
                                        "stroke-end-anchor:none;");

                                ServiceLoaderHelper.setAttributeText(rectNode, "style", style);

                                Attr targetAttr = slot.page.document.createAttribute("target");
                                // target is set to auto through MiscHelper.setAttrTextAndReplace
                                // on the same rect.
                                MiscHelper.setAttrTextAndReplace(targetAttr, "auto", rectNode, targetAttr);
                                // The break stops after the first rect child, so later rects keep
                                // their style.
                                break;
                            }
                        }
                    }

                    // The clone is taken after the border styling, so it carries the new style. A
                    // failure in the try block above still reaches this line.
                    imageFrmeNodes.add(slot.frameNode.cloneNode(true));
                }
            }

            if(page.overlays.size() > 0){
                for(LongStickerPage.StickerOverlay overlay : page.overlays){
                    // Every overlay is cloned; its id decides whether it is placed before or after
                    // the frames.
                    overlayNodes.add(overlay.node.cloneNode(true));
                }
            }

            // imageFrame elements and res:icon images are both removed, walking backwards over the
            // live child list.
            int count =  NodeUtil.lastChildIndex(page.pageNode, Node.ELEMENT_NODE);

            for(int z = count; z >= 0;z--){
                Node childNode = page.pageNode.getChildNodes().item(z);
                if ((( childNode.getNodeType() == Node.ELEMENT_NODE
                        && childNode.getNodeName().equals("imageFrame"))
                        || (childNode.getNodeType() == Node.ELEMENT_NODE
                        && childNode.getNodeName().equals("image")
                        && NodeUtil.hasAttributeValue(childNode, "src", "res:icon")))) {
                    page.pageNode.removeChild(childNode);
                }
            }

            // Example: pageIndex 0, count 3, width 100 and height 200 give
            // {"g":"1","i":"1","r":"0","count":"3","w":"100","h":"200"} inside the CDATA markers,
            // where i and r are fixed.
            Node impoNode = page.document.createElement("impo-j");
            impoNode.setTextContent(TextBuilder.startingWith("<![CDATA[{\"g\":\"")
                    .append(page.pageIndex + 1)
                    .append("\",\"i\":\"1\",\"r\":\"0\",\"count\":\"")
                    .append(page.count)
                    .append("\",\"w\":\"")
                    .append(page.getPageWidth())
                    .append("\",\"h\":\"")
                    .append(page.getPageHeight()).append("\"}]]>").toString());
            // Inserting before the first child puts impo-j at the very top of the page.
            pageElement.insertBefore(impoNode, pageElement.getFirstChild());

            for(int idx = 0; idx < overlayNodes.size(); idx++){
                // Overlay clones are appended without adoptNode. An id with neither "low" nor
                // "high" is left out.
                if(((Element)overlayNodes.get(idx)).getAttribute("id").contains("low"))
                    pageElement.appendChild(overlayNodes.get(idx));
            }

            // Frames follow the low overlays in document order.
            for(int idx = 0; idx < imageFrmeNodes.size(); idx++){
                pageElement.appendChild(imageFrmeNodes.get(idx));
            }

            for(int idx = 0; idx < overlayNodes.size(); idx++){
                if(((Element)overlayNodes.get(idx)).getAttribute("id").contains("high"))
                    pageElement.appendChild(overlayNodes.get(idx));
            }

            // A rejected page throws before any save, so no file is written for a partly accepted
            // item.
            if(!packageWriter.addPage(page.pageNode))
                throw new ExportException("포토카드 업로드에 실패 하였습니다."
                        ," 디자인 파일을 찾을 수 없습니다.\n"
                        +"수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");

        }


        // outputDir is joined to the file name as-is, so it must end with a separator. For
        // example, "/out/" gives "/out/belrarel.xml".
        String savePath = outputDir + "belrarel.xml";
        packageWriter.save(savePath);

        // The returned File points at the path just saved; this method performs no existence
        // check.
        return new File(savePath);
    }


    /**
     * Rebuilds the single mask page for the item and saves it as belrarel.xml under outputDir. It
     * throws ExportException when the page fails verification.
     */
    public static void buildMaskBelrarel(Context context, UploadSession uploadSession, CartItem2 item, String outputDir) throws ExportException {
        // The mask page is built from the session's mask for productIdx. It supplies doc,
        // pageNode, frames with images, and userIcons.
        MaskPage pageSpec = uploadSession.getMask(item.productIdx).buildPage(context);

        PackageWriter packageWriter = new PackageWriter(context);
        Node maskPage = pageSpec.pageNode;

        // The page must already carry a color attribute. getNamedItem returns null otherwise, and
        // setNodeValue then throws.
        Node mPageType = pageSpec.pageNode.getAttributes().getNamedItem("color");
        mPageType.setNodeValue("none");


        ArrayList<Node> imageFrmeNodes = new ArrayList<>();
        ArrayList<Node> overlayNodes   = new ArrayList<>();

        Element pageElement = (Element)maskPage;
        // frames and images are paired by index, and a null image drops that frame from the
        // output.
        for(int i = 0; i < pageSpec.frames.size();i++){
            MaskPage.FrameElement pageElement_ = pageSpec.frames.get(i);
            ImageItem imageItem = pageSpec.images.get(i);

            if(imageItem != null) {
                try{
                Node imageNode = pageElement_.page.doc.createElement("image");
                float x, y, width, height;
                if (imageItem.selected) {
                    // Same box mapping as the other exports, with the horizontal and vertical
                    // spans swapped at 90 and 270 degrees.
                    if(imageItem.orderIndex % 180  == 0) {
                        x = imageItem.offsetX;
                        y = imageItem.rotation;
                        width = imageItem.offsetY - imageItem.offsetX;
                        height = imageItem.zoom - imageItem.rotation;
                    }else{
                        x = imageItem.offsetX;
                        y = imageItem.rotation;
                        width = imageItem.zoom - imageItem.rotation;
                        height = imageItem.offsetY - imageItem.offsetX;
                    }

                    Attr attrX = pageElement_.page.doc.createAttribute("x");
                    attrX.setTextContent(x + "");
                    imageNode.getAttributes().setNamedItem(attrX);

                    Attr attrY = pageElement_.page.doc.createAttribute("y");
                    attrY.setTextContent(y + "");
                    imageNode.getAttributes().setNamedItem(attrY);

                    Attr attrWidth = pageElement_.page.doc.createAttribute("width");
                    attrWidth.setTextContent(width + "");
                    imageNode.getAttributes().setNamedItem(attrWidth);

                    Attr attrHeight = pageElement_.page.doc.createAttribute("height");
                    attrHeight.setTextContent(height + "");
                    imageNode.getAttributes().setNamedItem(attrHeight);

                }

                Attr attrFileName = pageElement_.page.doc.createAttribute("filename");
                attrFileName.setTextContent(imageItem.label + "." +imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                imageNode.getAttributes().setNamedItem(attrFileName);

                Attr attrSrc = pageElement_.page.doc.createAttribute("src");
                attrSrc.setTextContent(UrlBuilder.concat("https://storage.example/images/",UploadDialog.statusMessage)+ imageItem.label +"."+
                        imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                imageNode.getAttributes().setNamedItem(attrSrc);

                BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                bitmapFactoryOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageItem.path, bitmapFactoryOptions);
                int imageActualWidth = bitmapFactoryOptions.outWidth;
                int imageActualHeight = bitmapFactoryOptions.outHeight;

                Attr attrSrcWidth = pageElement_.page.doc.createAttribute("src-width");
                attrSrcWidth.setTextContent(imageActualWidth + "");
                imageNode.getAttributes().setNamedItem(attrSrcWidth);

                Attr attrSrcHeight = pageElement_.page.doc.createAttribute("src-height");
                attrSrcHeight.setTextContent(imageActualHeight + "");
                imageNode.getAttributes().setNamedItem(attrSrcHeight);

                Attr attrFillter = pageElement_.page.doc.createAttribute("filter");
                attrFillter.setTextContent("color:none");
                imageNode.getAttributes().setNamedItem(attrFillter);

                Attr attrAlign = pageElement_.page.doc.createAttribute("align");
                attrAlign.setTextContent(imageItem.selected ? "stretch" : "outer");
                imageNode.getAttributes().setNamedItem(attrAlign);

                Attr attRotateFlip = pageElement_.page.doc.createAttribute("rotate-flip");
                // orderIndex has no default case, so an angle outside the four listed leaves
                // rotate-flip empty.
                switch (imageItem.orderIndex) {
                    case 0: {
                        attRotateFlip.setTextContent("none");
                        break;
                    }
                    case 90: {
                        attRotateFlip.setTextContent("rotate90");
                        break;
                    }
                    case 180: {
                        attRotateFlip.setTextContent("rotate180");
                        break;
                    }
                    case 270: {
                        attRotateFlip.setTextContent("rotate270");
                        break;
                    }
                }

                imageNode.getAttributes().setNamedItem(attRotateFlip);
                // The image is adopted into page.editDoc before it is appended to the frame node,
                // so it is not appended across documents.
                pageElement_.page.editDoc.adoptNode(imageNode);
                pageElement_.node.appendChild(imageNode);
            }catch(Exception e){e.printStackTrace();}

                    // The frame is cloned even if the try block failed, with whatever it holds at
                    // that point.
                    imageFrmeNodes.add(pageElement_.node.cloneNode(true));
            }
        }

        if(pageSpec.userIcons.size() > 0){
            for(MaskPage.IconElement element : pageSpec.userIcons){
                // Every user icon is cloned into the overlay list; its id decides where it goes.
                overlayNodes.add(element.node.cloneNode(true));
            }
        }

        // "Low" overlays are appended before the removal passes below, which leave them in place.
        for(int idx = 0; idx < overlayNodes.size(); idx++){
            if(((Element)overlayNodes.get(idx)).getAttribute("id").contains("low")) {
                // Low overlays are adopted into pageSpec.doc before they are appended.
                pageSpec.doc.adoptNode(overlayNodes.get(idx));
                pageElement.appendChild(overlayNodes.get(idx));
            }
        }

        int count =  NodeUtil.lastChildIndex(pageSpec.pageNode, Node.ELEMENT_NODE);

        // The first backwards pass removes every imageFrame from the live child list.
        for(int z = count; z >= 0;z--){
            Node childNode = pageSpec.pageNode.getChildNodes().item(z);
            if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("imageFrame")) {
                pageSpec.pageNode.removeChild(childNode);
            }
        }

        pageElement.getElementsByTagName("image");

        count =  NodeUtil.lastChildIndex(pageSpec.pageNode, Node.ELEMENT_NODE);

        // The second pass removes res:icon images. overlayNodes holds the very objects just
        // appended as low overlays, so contains() spares them while the template's own icons go.
        for(int z = count; z >= 0;z--){
            Node childNode = pageSpec.pageNode.getChildNodes().item(z);
            if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("image")
                    && NodeUtil.hasAttributeValue(childNode, "src", "res:icon") && !overlayNodes.contains(childNode)) {
                pageSpec.pageNode.removeChild(childNode);
            }
        }

        for(int idx = 0; idx < imageFrmeNodes.size(); idx++){
            // Rebuilt frames are adopted and appended after the low overlays.
            pageSpec.doc.adoptNode(imageFrmeNodes.get(idx));
            pageElement.appendChild(imageFrmeNodes.get(idx));
        }

        for(int idx = 0; idx < overlayNodes.size(); idx++){
            // High overlays are adopted and appended last.
            if(((Element)overlayNodes.get(idx)).getAttribute("id").contains("high")) {
                pageSpec.doc.adoptNode(overlayNodes.get(idx));
                pageElement.appendChild(overlayNodes.get(idx));
            }
        }

        // A rejected page throws with the mask title, and save is skipped.
        if(!packageWriter.addPage(pageSpec.pageNode))
            throw new ExportException("마스크 업로드에 실패 하였습니다."
                    ,"디자인 파일을 찾을 수 없습니다.\n"
                    +"수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");

        // Unlike the long sticker export, this returns nothing. Any earlier belrarel.xml in
        // outputDir is written over.
        packageWriter.save(outputDir + "belrarel.xml");
    }

    // 원본 XML을 읽어 각 imageFrame의 기하 정보에 맞춰 image/thumbnail 엘리먼트를 추가해 belrarel.xml을 저장
    public static void exportBelrarel(UploadSession uploadSession, CartItem2 cartItem, String filepath, String uploadKey) {
        // The metal-frame BookState supplies the design's XML file and the photo list. Photos are
        // matched to imageFrames in document order.
        BookState bookData = uploadSession.getMetalFrame(cartItem.productIdx);
        // The output is uploadKey joined with belrarel.xml; filepath is used only for thumbnail
        // paths.
        String src = MathHelper.concat(uploadKey, "belrarel.xml");
        String belrarelFilePath = bookData.design.xmlFile;
        ArrayList<ImageItem> k = bookData.photos;
        FileInputStream is = null;
        Document d;
        Element element;
        Transformer transformer;
        Result result;
        String belrarelDescription = null;
        try {
            is = new FileInputStream(FileResolver.localXmlPath(belrarelFilePath));
            d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
            Element element2 = d.getDocumentElement();
            NodeList nodeList = element2.getChildNodes();
            int cnt = 0; // 저장된 image 개수
            // Only children at root → book → page → imageFrame depth get an image; deeper frames
            // are not visited.
            for (int i = 0; i < nodeList.getLength(); i++){
                if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    if (nodeList.item(i).getNodeName().equals("book")) {
                        NodeList nodeList2 = nodeList.item(i).getChildNodes();
                        for (int j = 0; j < nodeList2.getLength(); j++) {
                            if (nodeList2.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                if (nodeList2.item(j).getNodeName().equals("page")) {
                                    NodeList nodeList3 = nodeList2.item(j).getChildNodes();
                                    for (int k2 = 0; k2 < nodeList3.getLength(); k2++) {
                                        Node n = nodeList3.item(k2);
                                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                                            if (n.getNodeName().equals("imageFrame")) {
                                                // Each imageFrame must carry numeric width, height,
                                                // x and y. A missing attribute throws
                                                // NullPointerException, which leaves the method
                                                // because the catch below does not include it.
                                                float tw = Float.parseFloat(n.getAttributes().getNamedItem("width").getTextContent());
                                                float th = Float.parseFloat(n.getAttributes().getNamedItem("height").getTextContent());
                                                float tx = Float.parseFloat(n.getAttributes().getNamedItem("x").getTextContent());
                                                float ty = Float.parseFloat(n.getAttributes().getNamedItem("y").getTextContent());
                                                // More frames than photos throws
                                                // IndexOutOfBoundsException out of the method.
                                                ImageItem imageItem = k.get(cnt);
                                                element = d.createElement("image");
                                                // Locale.getDefault() is passed to String.format
                                                // explicitly. The number is zero-based and four
                                                // digits wide, for example pp_0000.jpg.
                                                element.setAttribute("filename", "pp_" + String.format(Locale.getDefault(), "%04d.", cnt) + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                                                element.setAttribute("src", UrlBuilder.concat("https://storage.example/files/", UploadDialog.statusMessage) + "pp_" + String.format(Locale.getDefault(), "%04d.", cnt) + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                                                element.setAttribute("src-width", Integer.toString(imageItem.getSourceWidth()));
                                                element.setAttribute("src-height", Integer.toString(imageItem.getSourceHeight()));
                                                // The scale is the frame size over the crop span.
                                                // Example: frame 90 wide with left 10 and right 40
                                                // gives tw2 3.
                                                float tw2 = tw / (imageItem.right - imageItem.left);
                                                float th2 = th / (imageItem.bottom - imageItem.top);
                                                float l = imageItem.left;
                                                float w = imageItem.width * tw2;
                                                float h = imageItem.height * th2;
                                                // x = frame x − left × scale, so in the example a
                                                // frame at x 5 gives 5 − 30 = −25, and a photo width
                                                // 60 gives an image width of 180.
                                                element.setAttribute("x", Float.toString(tx - (l * tw2)));
                                                element.setAttribute("y", Float.toString(ty - (imageItem.top * th2)));
                                                element.setAttribute("width", Float.toString(w));
                                                element.setAttribute("height", Float.toString(h));
                                                element.setAttribute("angle", "0.0");
                                                // The nested checks map 90, 180 and 270 to their
                                                // rotate values; every other truncated rotation is
                                                // written as none.
                                                int i1 = (int) imageItem.rotation;
                                                if (i1 != 0) {
                                                    if (i1 == 90) {
                                                        element.setAttribute("rotate-flip", "rotate90");
                                                    } else if (i1 == 180) {
                                                        element.setAttribute("rotate-flip", "rotate180");
                                                    } else if (i1 != 270) {
                                                        element.setAttribute("rotate-flip", "none");
                                                    } else {
                                                        element.setAttribute("rotate-flip", "rotate270");
                                                    }
                                                } else {
                                                    element.setAttribute("rotate-flip", "none");
                                                }
                                                element.setAttribute("align", "stretch");
                                                element.setAttribute("filter", "color:none");
                                                n.appendChild(element);
                                                Element thumbnail = d.createElement("thumbnail");
                                                // ++cnt comes after the filename used the old value.
                                                // Image pp_0000 pairs with filepath +
                                                // thumbnail/01_preview.jpg.
                                                thumbnail.appendChild(d.createCDATASection(String.format(Locale.getDefault(), "%s%s%02d_preview.%s", filepath, "thumbnail/", ++cnt, "jpg")));
                                                n.appendChild(thumbnail);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            try {
                transformer = transformerFactory.newTransformer();
            } catch (TransformerConfigurationException e) {
                transformer = null;
                e.printStackTrace();
            }

            StringWriter writer = new StringWriter();
            try {
                // The declaration is omitted here and prepended by hand with UTF-8 below.
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                Source source = new DOMSource(d);
                result = new StreamResult(writer);
                transformer.transform(source, result);
            } catch (TransformerException e) {
                e.printStackTrace();
            }
            // This assignment is reached only when parsing succeeded. A caught I/O or parse error
            // leaves belrarelDescription null, and nothing is written.
            belrarelDescription = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + writer.toString();
        } catch (IOException | ParserConfigurationException | SAXException e) {
            e.printStackTrace();
        }
        // The input stream is closed after the try, on success and on a caught failure alike.
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // XML을 만들지 못했으면 저장하지 않음
        if (belrarelDescription == null) {
            return;
        }

        try {
            File file = new File(src);
            if (!FileUtils.exists(file)) {
                // A missing file is created first; the stream below truncates an existing one.
                file.createNewFile();
            }
            // Opening without append truncates an earlier belrarel.xml, so each export replaces the
            // whole file.
            FileOutputStream fos = new FileOutputStream(file);
            // getBytes uses the platform default charset, which is UTF-8 on Android and matches
            // the declaration.
            fos.write(belrarelDescription.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // cartItem의 BookData(없으면 불러옴)의 XML을 파싱해 imageFrame을 순회하며 image/thumbnail 엘리먼트를 새로 생성해 belrarel.xml 저장
    public static void exportBelrarelWithContext(Context context, UploadSession uploadSession, CartItem2 cartItem, String filepath, String uploadKey) {
        // The mug-cup BookData is loaded once through getMugCup and cached on the cart item.
        if (cartItem.bookData == null){
            cartItem.bookData = uploadSession.getMugCup(cartItem.productIdx, context);
        }
        BookData bookData = cartItem.bookData;
        String src = MathHelper.concat(uploadKey, "belrarel.xml");
        // xml is the design file name, resolved through PathResolver.resolve below. elements are
        // the photos, in frame order.
        String belrarelFilePath = bookData.xml;
        ArrayList<ImageItem> k = bookData.elements;
        FileInputStream is = null;
        Document d;
        Element element;
        Transformer transformer;
        Result result;
        String belrarelDescription = null;
        try {
            is = new FileInputStream(PathResolver.resolve(belrarelFilePath));
            d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
            Element element2 = d.getDocumentElement();
            NodeList nodeList = element2.getChildNodes();
            int cnt = 0; // 저장된 image 개수
            // The walk goes root → book → page → imageFrame only, and cnt runs across all pages.
            for (int i = 0; i < nodeList.getLength(); i++){
                if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    if (nodeList.item(i).getNodeName().equals("book")) {
                        NodeList nodeList2 = nodeList.item(i).getChildNodes();
                        for (int j = 0; j < nodeList2.getLength(); j++) {
                            if (nodeList2.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                if (nodeList2.item(j).getNodeName().equals("page")) {
                                    NodeList nodeList3 = nodeList2.item(j).getChildNodes();
                                    for (int k2 = 0; k2 < nodeList3.getLength(); k2++) {
                                        Node n = nodeList3.item(k2);
                                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                                            if (n.getNodeName().equals("imageFrame")) {
                                                // Each imageFrame must carry numeric width, height,
                                                // x and y, or a NullPointerException leaves the
                                                // method.
                                                float tw = Float.parseFloat(n.getAttributes().getNamedItem("width").getTextContent());
                                                float th = Float.parseFloat(n.getAttributes().getNamedItem("height").getTextContent());
                                                float tx = Float.parseFloat(n.getAttributes().getNamedItem("x").getTextContent());
                                                float ty = Float.parseFloat(n.getAttributes().getNamedItem("y").getTextContent());
                                                // elements must hold at least as many entries as
                                                // there are frames; otherwise get throws out of the
                                                // method.
                                                ImageItem imageItem = k.get(cnt);
                                                element = d.createElement("image");
                                                // String.format without a locale uses the default
                                                // locale, and the number is zero-based: pp_0000,
                                                // pp_0001 and so on.
                                                element.setAttribute("filename", "pp_" + String.format("%04d.", cnt) + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                                                element.setAttribute("src", UrlBuilder.concat("https://storage.example/files/", UploadDialog.statusMessage) + "pp_" + String.format("%04d.", cnt) + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                                                element.setAttribute("src-width", Integer.toString(imageItem.getSourceWidth()));
                                                element.setAttribute("src-height", Integer.toString(imageItem.getSourceHeight()));
                                                // Example: a frame 120 high with top 10 and bottom
                                                // 70 gives th2 2; a photo height 100 becomes 200,
                                                // and y = frame y − 20.
                                                float tw2 = tw / (imageItem.right - imageItem.left);
                                                float th2 = th / (imageItem.bottom - imageItem.top);
                                                float l = imageItem.left;
                                                float w = imageItem.width * tw2;
                                                float h = imageItem.height * th2;
                                                element.setAttribute("x", Float.toString(tx - (l * tw2)));
                                                element.setAttribute("y", Float.toString(ty - (imageItem.top * th2)));
                                                element.setAttribute("width", Float.toString(w));
                                                element.setAttribute("height", Float.toString(h));
                                                element.setAttribute("angle", "0.0");
                                                // Truncated rotations 90, 180 and 270 map to their
                                                // rotate values; anything else becomes none.
                                                int i1 = (int) imageItem.rotation;
                                                if (i1 != 0) {
                                                    if (i1 == 90) {
                                                        element.setAttribute("rotate-flip", "rotate90");
                                                    } else if (i1 == 180) {
                                                        element.setAttribute("rotate-flip", "rotate180");
                                                    } else if (i1 != 270) {
                                                        element.setAttribute("rotate-flip", "none");
                                                    } else {
                                                        element.setAttribute("rotate-flip", "rotate270");
                                                    }
                                                } else {
                                                    element.setAttribute("rotate-flip", "none");
                                                }
                                                element.setAttribute("align", "stretch");
                                                element.setAttribute("filter", "color:none");
                                                n.appendChild(element);
                                                Element thumbnail = d.createElement("thumbnail");
                                                // The thumbnail number is one-based because cnt is
                                                // incremented here, after the filename used it.
                                                thumbnail.appendChild(d.createCDATASection(String.format("%s%s%02d_preview.%s", filepath, "thumbnail/", ++cnt, "jpg")));
                                                n.appendChild(thumbnail);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            try {
                transformer = transformerFactory.newTransformer();
            } catch (TransformerConfigurationException e) {
                transformer = null;
                e.printStackTrace();
            }

            StringWriter writer = new StringWriter();
            try {
                // Serialization omits the declaration, and one naming UTF-8 is prepended
                // afterwards.
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                Source source = new DOMSource(d);
                result = new StreamResult(writer);
                transformer.transform(source, result);
            } catch (TransformerException e) {
                e.printStackTrace();
            }
            // Reached only when nothing above threw a caught exception; otherwise the null check
            // below skips the write.
            belrarelDescription = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + writer.toString();
        } catch (IOException | ParserConfigurationException | SAXException e) {
            e.printStackTrace();
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // XML을 만들지 못했으면 저장하지 않음
        if (belrarelDescription == null) {
            return;
        }

        try {
            File file = new File(src);
            if (!FileUtils.exists(file)) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            // The whole string is written in the platform default charset, which is UTF-8 on
            // Android.
            fos.write(belrarelDescription.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the layout XML at the resolved case path and adds one image element to each
     * imageFrame. Each element is filled from the session's page images in order. The result is
     * written to belrarel.xml under idPath.
     */
    static public void exportImageFrames(Context context, UploadSession session, CartItem2 cartItem, String idPath) {
        CaseDetail caseDetail = cartItem.getCaseDetail();
        // PathResolver is built from the case detail, and its path field is cast to String and
        // opened as the layout XML.
        PathResolver pathResolver = new PathResolver(context, caseDetail);
        // Page images are loaded by productIdx and used in frame order across all pages.
        ArrayList<PageImage> imageSetList = session.loadPhotoPages(cartItem.productIdx);

        // The output goes under idPath; no thumbnail elements are written by this export.
        String srcPcBelrarelXmlPath = MathHelper.concat(idPath, "belrarel.xml");
        FileInputStream fis = null;

        String xmlString = null;
        try {
            fis = new FileInputStream((String) pathResolver.path);

            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = docBuilder.parse(fis);

            Element eleBook = doc.getDocumentElement();
            NodeList bookNodeList = eleBook.getChildNodes();
            // idx is the running frame index; it picks the page image and numbers the pc_ file.
            int idx = 0;
            for (int i=0; i<bookNodeList.getLength(); ++i) {
                Node bookNode = bookNodeList.item(i);
                if (bookNode.getNodeType() == Node.ELEMENT_NODE) {
                    if (bookNode.getNodeName().equals("book")) {
                        NodeList pageNodeList = bookNode.getChildNodes();
                        for (int j=0; j<pageNodeList.getLength(); ++j) {
                            Node pageNode = pageNodeList.item(j);
                            if (pageNode.getNodeType() == Node.ELEMENT_NODE) {
                                if (pageNode.getNodeName().equals("page")) {
                                    NodeList frameNodeList = pageNode.getChildNodes();
                                    for (int k=0; k<frameNodeList.getLength(); ++k) {
                                        Node frameNode = frameNodeList.item(k);
                                        if (frameNode.getNodeType() == Node.ELEMENT_NODE) {
                                            if (frameNode.getNodeName().equals("imageFrame")) {
                                                // Each imageFrame needs numeric width, height, x and
                                                // y attributes, or parsing throws out of the method.
                                                float ifWidth = Float.parseFloat(frameNode.getAttributes().getNamedItem("width").getTextContent());
                                                float ifHeight = Float.parseFloat(frameNode.getAttributes().getNamedItem("height").getTextContent());
                                                float ifX = Float.parseFloat(frameNode.getAttributes().getNamedItem("x").getTextContent());
                                                float ifY = Float.parseFloat(frameNode.getAttributes().getNamedItem("y").getTextContent());

                                                // More frames than page images throws
                                                // IndexOutOfBoundsException, which the catch list
                                                // does not cover.
                                                PageImage imageSet = imageSetList.get(idx);
                                                // A width of 0 means the dimensions have not been
                                                // read yet, so they are loaded before use.
                                                if (imageSet.width == 0) {
                                                    imageSet.loadDimensions();
                                                }
                                                Element eleImage = doc.createElement("image");
                                                // This export names files pc_ plus the zero-based
                                                // number, for example pc_0000.jpg.
                                                eleImage.setAttribute("filename", "pc_" + String.format("%04d.", idx) + imageSet.getExtension().toLowerCase(Locale.ENGLISH));

                                                String storageBaseUrl = "https://photo-storage.example/BookStorage/";
                                                eleImage.setAttribute("src", UrlBuilder.concat(storageBaseUrl, UploadDialog.statusMessage) + "pc_" + String.format("%04d.", idx) + imageSet.getExtension().toLowerCase(Locale.ENGLISH));

                                                eleImage.setAttribute("src-width", Integer.toString(imageSet.width));
                                                eleImage.setAttribute("src-height", Integer.toString(imageSet.height));

                                                if (imageSet.edited) {
                                                    // An edited image offsets the frame's x and y by
                                                    // cropLeft and cropTop and takes the crop span as
                                                    // its size. Example: frame at (10, 20) with crop
                                                    // 5..105 × 0..80 gives x 15, y 20, width 100 and
                                                    // height 80.
                                                    eleImage.setAttribute("x", Float.toString(ifX + imageSet.cropLeft));
                                                    eleImage.setAttribute("y", Float.toString(ifY + imageSet.cropTop));
                                                    eleImage.setAttribute("width", Float.toString(imageSet.cropRight - imageSet.cropLeft));
                                                    eleImage.setAttribute("height", Float.toString(imageSet.cropBottom - imageSet.cropTop));
                                                } else {
                                                    int imageWidth = imageSet.width;
                                                    int imageHeight = imageSet.height;
                                                    // Width and height trade places unless the rotation
                                                    // is 90 or 270, the same convention writePhotoXml
                                                    // uses.
                                                    if(imageSet.rotation != 90 && imageSet.rotation != 270) {
                                                        int t = imageWidth;
                                                        imageWidth = imageHeight;
                                                        imageHeight = t;
                                                    }
                                                    // grow the frame so the image fills it with its aspect ratio kept
                                                    float ifWidthRatio = imageWidth/ifHeight;
                                                    // Image width is compared with frame height, and
                                                    // image height with frame width. Example: frame
                                                    // 100×50 with image 400×300 gives ifWidthRatio 8 and
                                                    // ifHeightRatio 3, so the else branch runs.
                                                    float ifHeightRatio = imageHeight/ifWidth;
                                                    if (ifHeightRatio > ifWidthRatio) {
                                                        // new image width > ifWidth
                                                        float newWidth = imageHeight/ifWidthRatio;
                                                        // Half the growth is taken off x and both halves are
                                                        // added to the width, so the frame's centre stays
                                                        // fixed.
                                                        float diff = (newWidth - ifWidth) / 2.0f;
                                                        ifX -= diff;
                                                        ifWidth += diff * 2;
                                                    } else {
                                                        // new image height > ifHeight
                                                        float newHeight = imageWidth/ifHeightRatio;
                                                        // Continuing the example: newHeight = 400 / 3 ≈
                                                        // 133.3 and diff ≈ 41.7, so y moves up 41.7 and the
                                                        // height becomes ≈ 133.3.
                                                        float diff = (newHeight - ifHeight) / 2.0f;
                                                        ifY -= diff;
                                                        ifHeight += diff * 2;
                                                    }
                                                    eleImage.setAttribute("x", Float.toString(ifX));
                                                    eleImage.setAttribute("y", Float.toString(ifY));
                                                    eleImage.setAttribute("width", Float.toString(ifWidth));
                                                    eleImage.setAttribute("height", Float.toString(ifHeight));
                                                }
                                                eleImage.setAttribute("angle", "0.0");
                                                // The int rotation maps 90, 180 and 270 to their
                                                // rotate values; 0 and anything else become none.
                                                switch (imageSet.rotation) {
                                                    case 0:
                                                        eleImage.setAttribute("rotate-flip", "none");
                                                        break;
                                                    case 90:
                                                        eleImage.setAttribute("rotate-flip", "rotate90");
                                                        break;
                                                    case 180:
                                                        eleImage.setAttribute("rotate-flip", "rotate180");
                                                        break;
                                                    case 270:
                                                        eleImage.setAttribute("rotate-flip", "rotate270");
                                                        break;
                                                    default:
                                                        eleImage.setAttribute("rotate-flip", "none");
                                                }
                                                eleImage.setAttribute("align", "stretch");
                                                eleImage.setAttribute("filter", "color:none");
                                                frameNode.appendChild(eleImage);
                                                // idx advances only after a frame has been filled,
                                                // so skipped elements don't consume images.
                                                ++idx;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = null;
            try {
                trans = transfac.newTransformer();
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            }
            // Declaration output is turned off, and the UTF-8 declaration is prepended by hand
            // below.
            trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            trans.setOutputProperty(OutputKeys.INDENT, "yes");

            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            try {
                trans.transform(source, result);
            } catch (TransformerException e) {
                e.printStackTrace();
            }
            // Left null after a caught I/O or parse error, which makes the write below return
            // early.
            xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + sw.toString();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (xmlString == null) {
            return;
        }
        try {
            File output = new File(srcPcBelrarelXmlPath);
            output.createNewFile();
            if (!FileUtils.exists(output)) {
                output.createNewFile();
            }
            // FileOutputStream truncates an existing file, so any earlier belrarel.xml at this path
            // is fully replaced.
            FileOutputStream f = new FileOutputStream(output);
            // The string is written with the platform default charset, UTF-8 on Android, matching
            // the declaration.
            f.write(xmlString.getBytes());
            f.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the preview version of belrarel.xml from the cart item's photo book layout. Each
     * imageFrame gets an image positioned from its overlay and a thumbnail reference. The result
     * is written under jobPath, and idPath is used only to build thumbnail paths.
     */
    static public void exportPreviewFrames(Context context, UploadSession session, CartItem2 cartItem, String idPath,
                                           String jobPath) {
        // The IxriTraLayout is loaded once through getPhotoButton and cached on the cart item.
        if (cartItem.ixriTraLayout == null) {
            cartItem.ixriTraLayout = session.getPhotoButton(cartItem.productIdx, context);
        }

        IxriTraLayout ixriTraLayout = cartItem.ixriTraLayout;

        // The output goes under jobPath, while thumbnails are addressed under idPath.
        String dstPpBelrarelXmlPath = MathHelper.concat(jobPath, "belrarel.xml");
        // filePath is opened directly, with no resolver step.
        String srcPcBelrarelXmlPath = ixriTraLayout.filePath;
        // overlays are the images, matched to imageFrames in document order.
        ArrayList<ImageItem> imageItems = ixriTraLayout.overlays;

        FileInputStream fis = null;
        String xmlString = null;
        try {
            fis = new FileInputStream(srcPcBelrarelXmlPath);

            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = docBuilder.parse(fis);

            Element eleBook = doc.getDocumentElement();
            NodeList bookNodeList = eleBook.getChildNodes();
            int idx = 0;
            for (int i=0; i<bookNodeList.getLength(); ++i) {
                Node bookNode = bookNodeList.item(i);
                if (bookNode.getNodeType() == Node.ELEMENT_NODE) {
                    if (bookNode.getNodeName().equals("book")) {
                        NodeList pageNodeList = bookNode.getChildNodes();
                        for (int j=0; j<pageNodeList.getLength(); ++j) {
                            Node pageNode = pageNodeList.item(j);
                            if (pageNode.getNodeType() == Node.ELEMENT_NODE) {
                                if (pageNode.getNodeName().equals("page")) {
                                    NodeList frameNodeList = pageNode.getChildNodes();
                                    for (int k=0; k<frameNodeList.getLength(); ++k) {
                                        Node frameNode = frameNodeList.item(k);
                                        if (frameNode.getNodeType() == Node.ELEMENT_NODE) {
                                            if (frameNode.getNodeName().equals("imageFrame")) {
                                                // Each imageFrame must carry numeric width, height,
                                                // x and y, or the parse throws out of the method.
                                                float ifWidth = Float.parseFloat(frameNode.getAttributes().getNamedItem("width").getTextContent());
                                                float ifHeight = Float.parseFloat(frameNode.getAttributes().getNamedItem("height").getTextContent());
                                                float ifX = Float.parseFloat(frameNode.getAttributes().getNamedItem("x").getTextContent());
                                                float ifY = Float.parseFloat(frameNode.getAttributes().getNamedItem("y").getTextContent());

                                                // More frames than overlays throws
                                                // IndexOutOfBoundsException out of the method.
                                                ImageItem imageItem = imageItems.get(idx);
                                                Element eleImage = doc.createElement("image");
                                                eleImage.setAttribute("filename", "pp_" + String.format("%04d.", idx) + imageItem.getExtension().toLowerCase(Locale.ENGLISH));

                                                String storageBaseUrl = "https://photo-storage.example/BookStorage/";
                                                eleImage.setAttribute("src", UrlBuilder.concat(storageBaseUrl, UploadDialog.statusMessage) + "pp_" + String.format("%04d.", idx) + imageItem.getExtension().toLowerCase(Locale.ENGLISH));

                                                // src-width and src-height are the item's width and
                                                // height truncated to int.
                                                eleImage.setAttribute("src-width", Integer.toString((int) imageItem.width));
                                                eleImage.setAttribute("src-height", Integer.toString((int) imageItem.height));


                                                // The scale is frame size over crop span, the crop
                                                // given by left..right and top..bottom.
                                                float ifW = ifWidth / (imageItem.right - imageItem.left) ;
                                                float ifH = ifHeight / (imageItem.bottom - imageItem.top);

                                                // The image size is the item's width and height
                                                // ratios scaled into frame units. Example: frame 120
                                                // wide with left 0.2 and right 0.8 gives ifW 200; a
                                                // width ratio of 1 gives width 200, and x = frame x
                                                // − 0.2×200 = frame x − 40.
                                                float iW = imageItem.getWidthRatio() * ifW;
                                                float iH = imageItem.getHeightRatio() * ifH;

                                                float iX = ifX - imageItem.left * ifW;
                                                float iY = ifY - imageItem.top * ifH;

                                                eleImage.setAttribute("x", Float.toString(iX));
                                                eleImage.setAttribute("y", Float.toString(iY));
                                                eleImage.setAttribute("width", Float.toString(iW));
                                                eleImage.setAttribute("height", Float.toString(iH));
                                                eleImage.setAttribute("angle", "0.0");
                                                // The truncated rotation maps to rotate90, rotate180
                                                // or rotate270; other values become none.
                                                switch ((int) imageItem.rotation) {
                                                    case 0:
                                                        eleImage.setAttribute("rotate-flip", "none");
                                                        break;
                                                    case 90:
                                                        eleImage.setAttribute("rotate-flip", "rotate90");
                                                        break;
                                                    case 180:
                                                        eleImage.setAttribute("rotate-flip", "rotate180");
                                                        break;
                                                    case 270:
                                                        eleImage.setAttribute("rotate-flip", "rotate270");
                                                        break;
                                                    default:
                                                        eleImage.setAttribute("rotate-flip", "none");
                                                }
                                                eleImage.setAttribute("align", "stretch");
                                                eleImage.setAttribute("filter", "color:none");
                                                frameNode.appendChild(eleImage);

                                                Element eleThumbnail = doc.createElement("thumbnail");
                                                // ++idx makes thumbnails one-based, so pp_0000 pairs
                                                // with idPath + thumbnail/01_preview.jpg.
                                                eleThumbnail.appendChild(doc.createCDATASection(String.format("%s%s%02d_preview.%s", idPath, "thumbnail/", ++idx, "jpg")));
                                                frameNode.appendChild(eleThumbnail);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = null;
            try {
                trans = transfac.newTransformer();
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            }
            // The declaration is omitted here and prepended with UTF-8 below.
            trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            trans.setOutputProperty(OutputKeys.INDENT, "yes");

            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            try {
                trans.transform(source, result);
            } catch (TransformerException e) {
                e.printStackTrace();
            }
            xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + sw.toString();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            File output = new File(dstPpBelrarelXmlPath);
            if (!FileUtils.exists(output)) {
                output.createNewFile();
            }
            FileOutputStream f = new FileOutputStream(output);
            f.write(xmlString.getBytes());
            f.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	public static File buildPhotoCardXml(final Context context, final UploadSession uploadSession, CartItem2 cartItem,
                                         String projectFolderPath) throws ExportException {
        // loadCards returns one PhotoCard per page, each with its own document, page node, slots,
        // images, overlays and copy count.
        final Vector<PhotoCard> photoCards = cartItem.getPhotoCardSet(uploadSession).loadCards(context);
        final PackageWriter packageWriter = new PackageWriter(context);

        for(int index = 0; index < photoCards.size(); ++index) {
            final PhotoCard photoCard = photoCards.get(index);
            // A card without a loaded design aborts the whole export before anything is saved.
            if(photoCard.designLoaded == false) {
                throw new ExportException("포토카드 업로드에 실패 하였습니다.", " 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }

            // pageIndex feeds the g and i values of impo-j below.
            photoCard.pageIndex = index;
            ArrayList<Node> slotNodes = new ArrayList<Node>();
            ArrayList<Node> overlayNodes = new ArrayList<Node>();
            Element element = (Element)photoCard.pageNode;

            // A type attribute with no value replaces any existing type on the page node.
            Attr attr_type = photoCard.document.createAttribute("type");
            photoCard.pageNode.getAttributes().setNamedItem(attr_type);

            // slots and images are paired by index, and a null image leaves that slot out.
            for(int i = 0; i < photoCard.slots.size(); ++i) {
                final PhotoCard.CardSlot cardSlot = photoCard.slots.get(i);
                final ImageItem imageItem = photoCard.images.get(i);
                if(imageItem != null) {
                    try {
                        Node n;
                        Node n2;
                        // Only edited images rewrite the slot node's own x, y, width and height.
                        if((imageItem.edited != false)) {
                            float frameX;
                            float frameY;
                            float frameWidth;
                            float frameHeight;
                            // With a border colour, the frame shrinks 4.55 per side. Example: slot
                            // (0, 0) sized 200×300 becomes (4.55, 4.55) sized 190.9×290.9.
                            if(imageItem.colorIndex > -1) {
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
                        if(imageItem.edited) {
                            final boolean hasBorder = imageItem.colorIndex > -1;
                            float imageX;
                            float imageY;
                            float imageWidth;
                            float imageHeight;
                            if(hasBorder) {
                                // The image box comes from the crop edges, inset by 4.55 per side
                                // when a border is present.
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
                        filename.setTextContent(imageItem.label + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                        node.getAttributes().setNamedItem(filename);
                        Node src = cardSlot.card.document.createAttribute("src");
                        src.setTextContent(UrlBuilder.concat("https://storage.example/photos/", UploadDialog.statusMessage) + imageItem.label + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                        node.getAttributes().setNamedItem(src);
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inJustDecodeBounds = true;
                        // Only bounds are decoded, so src-width and src-height are the file's
                        // pixel size, or -1 on a decode error.
                        BitmapFactory.decodeFile(imageItem.path, opt);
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
                        // Edited images get stretch; unedited ones get outer and no box.
                        align.setTextContent(((imageItem.edited != false)) ? "stretch" : "outer");
                        node.getAttributes().setNamedItem(align);
                        Node rotate_flip = cardSlot.card.document.createAttribute("rotate-flip");
                        // Rotation values other than 0, 90, 180 and 270 leave rotate-flip empty.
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
                        CursorLongMapper.logError("Error =", e, "Error");
                    }

                    // Only the first rect child is styled; colorIndex must be a valid index into
                    // IxritraColors.colorCodes.
                    if(imageItem.colorIndex > -1) {
                        NodeList childNodes = cardSlot.node.getChildNodes();
                        for(int iNode = 0; iNode < childNodes.getLength(); iNode++) {
                            Node childNode = childNodes.item(iNode);
                            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                                if (childNode.getNodeName().equals("rect")) {
                                    String clrCode = IxritraColors.colorCodes[imageItem.colorIndex];
                                    String clrFNCode = "fill:" + clrCode;
                                    String clrStCode = "stroke:" + clrCode;
                                    String strBorderLineStyle = clrFNCode + ";" + "fill-opacity:1; " + clrStCode + ";stroke-width:7;" + "stroke-opacity:1;stroke-dash:solid;stroke-join:miter;stroke-cap:butt;stroke-start-anchor:none;stroke-end-anchor:none;";
                                    ServiceLoaderHelper.setAttributeText(childNode, "style", strBorderLineStyle);

                                    Attr attr = cardSlot.card.document.createAttribute("target");
                                    // target is set to auto on the same rect through
                                    // MiscHelper.setAttrTextAndReplace.
                                    MiscHelper.setAttrTextAndReplace(attr, "auto", childNode, attr);
                                    break;
                                }
                            }
                        }
                    }

                    // The slot is cloned after the image and border are applied, even if the try
                    // block failed.
                    slotNodes.add(cardSlot.node.cloneNode(true));
                }
            }

            if(photoCard.overlays.size() > 0) {
                for(int ii = 0; ii < photoCard.overlays.size(); ++ii) {
                    // Every overlay is cloned; the id test below decides its position.
                    overlayNodes.add(photoCard.overlays.get(ii).node.cloneNode(true));
                }
            }

            // The backwards walk removes imageFrame elements and res:icon images from the live
            // child list.
            for(int ind = NodeUtil.lastChildIndex(photoCard.pageNode, 1); ind >= 0; --ind) {
                Node nodeToRemove = photoCard.pageNode.getChildNodes().item(ind);
                if(((nodeToRemove.getNodeType() == Node.ELEMENT_NODE) && nodeToRemove.getNodeName().equals("imageFrame")) || ((nodeToRemove.getNodeType() == Node.ELEMENT_NODE) && nodeToRemove.getNodeName().equals("image") && NodeUtil.hasAttributeValue(nodeToRemove, "src", "res:icon"))) {
                    photoCard.pageNode.removeChild(nodeToRemove);
                }
            }

            Node impoNode = photoCard.document.createElement("impo-j");
            // Cards are grouped in twos: g is pageIndex / 2 + 1 and i is pageIndex % 2 + 1.
            // Example: index 3 gives g 2 and i 2; index 4 gives g 3 and i 1.
            impoNode.setTextContent("<![CDATA[{\"g\":\"" + ((photoCard.pageIndex / 2) + 1) + "\",\"i\":\"" + ((photoCard.pageIndex % 2) + 1) + "\",\"r\":\"0\",\"count\":\"" + photoCard.count + "\",\"w\":\"" + photoCard.getWidth() + "\",\"h\":\"" + photoCard.getHeight() + "\"}]]>");
            element.insertBefore(impoNode, element.getFirstChild());

            // Low overlays go first, then slots, then high overlays. Ids with neither "low" nor
            // "high" are dropped.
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

            // A rejected card throws before save, so nothing is written for the item.
            if(!packageWriter.addPage(photoCard.pageNode)) {
                throw new ExportException("포토카드 업로드에 실패 하였습니다.", " 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }
        }

        // projectFolderPath is joined by plain concatenation and needs a trailing separator; the
        // same path is returned as a File.
        packageWriter.save(projectFolderPath + "belrarel.xml");
        return new File(projectFolderPath + "belrarel.xml");
    }

	/**
	 * Same image-element layout as the card export but with no border handling. Writes destination
	 * + "belrarel.xml" and returns nothing.
	 */
	public static void buildPhotoFrameXml(final Context context, final UploadSession uploadSession, CartItem2 cartItem,
                                          String destination) throws ExportException {
        final PhotoFrameProduct bookInfo = cartItem.getPhotoFrame(uploadSession);
        // loadFrame returns the frame data with its document, page, image frames and images.
        final PhotoFrameData photoFrame = bookInfo.loadFrame(context);
        final PackageWriter packageWriter = new PackageWriter(context);
        ArrayList<Node> frameNodes = new ArrayList<Node>();
        new ArrayList<Node>();
        new ArrayList<Node>();
        new ArrayList<Node>();
        Element page = (Element)photoFrame.page;

        // imageFrames and images are paired by index, and a null image drops that frame.
        for(int i = 0; i < photoFrame.imageFrames.size(); ++i) {
            final PhotoFrameData.ImageFrame imageFrame = photoFrame.imageFrames.get(i);
            final ImageItem imageItem = photoFrame.images.get(i);
            if(imageItem != null) {
                try {
                    Node node = imageFrame.frame.document.createElement("image");
                    if(imageItem.edited) {
                        float frameX;
                        float frameY;
                        float frameWidth;
                        float frameHeight;
                        // Example: left 10, right 110, top 20 and bottom 70 give 100×50 at 0 or
                        // 180 degrees and width 50, height 100 at 90 or 270.
                        if(imageItem.rotation % 180 == 0) {
                            frameX = imageItem.left;
                            frameWidth = imageItem.right - frameX;
                            frameY = imageItem.top;
                            frameHeight = imageItem.bottom - frameY;
                        }
                        else {
                            // Rotated by 90 or 270 degrees: width and height swap
                            frameX = imageItem.left;
                            frameY = imageItem.top;
                            frameWidth = imageItem.bottom - frameY;
                            frameHeight = imageItem.right - frameX;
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
                    filename.setTextContent(imageItem.label + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                    node.getAttributes().setNamedItem(filename);
                    Node src = imageFrame.frame.document.createAttribute("src");
                    src.setTextContent(UrlBuilder.concat("https://storage.example/photos/", UploadDialog.statusMessage) + imageItem.label + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                    node.getAttributes().setNamedItem(src);
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imageItem.path, opt);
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
                    align.setTextContent(((imageItem.edited != false)) ? "stretch" : "outer");
                    node.getAttributes().setNamedItem(align);
                    // Rotation values other than 0, 90, 180 and 270 leave rotate-flip empty.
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
                    // The image is appended without adoptNode, directly into the frame node.
                    imageFrame.node.appendChild(node);
                }
                catch(Exception e) {
                    CursorLongMapper.logError("Error =", e, "Error");
                }

                // The clone carries the new image and is adopted into photoFrame.document when it
                // is re-appended.
                frameNodes.add(imageFrame.node.cloneNode(true));
            }
        }

        // The backwards walk removes every imageFrame from the live child list; no icons are
        // touched here.
        for(int i = NodeUtil.lastChildIndex(photoFrame.page, 1); i >= 0; --i) {
            Node nodeToRemove = photoFrame.page.getChildNodes().item(i);
            if((nodeToRemove.getNodeType() == Node.ELEMENT_NODE) && nodeToRemove.getNodeName().equals("imageFrame")) {
                photoFrame.page.removeChild(nodeToRemove);
            }
        }

        for(int i1 = 0; i1 < frameNodes.size(); ++i1) {
            // Frames are adopted before appending, because they may come from another document.
            photoFrame.document.adoptNode(frameNodes.get(i1));
            page.appendChild(frameNodes.get(i1));
        }

        // The error title is the product name for the code, a space, the paper's size name and the
        // failure text.
        if(!packageWriter.addPage(photoFrame.page)) {
            throw new ExportException(ImageUtils.getProductName(bookInfo.productCode) + " " + bookInfo.paper.sizeName + " 업로드에 실패 하였습니다.", "액자 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
        }

        packageWriter.save(destination + "belrarel.xml");
    }

	public static void exportPhotoPack(Context context, UploadSession uploadSession, CartItem2 cartItem,
                                       String projectFilePath, String exportPath) throws ExportException {
        // The photo pack BookData2 supplies themeId, cover and the photo list.
        BookData2 bookData = uploadSession.getPhotoPack(cartItem.productIdx);

        PhotoPackThemeDbAdapter packHelper = new PhotoPackThemeDbAdapter(context);
        // The theme database is opened only to load the BookItem and is closed through
        // packHelper.packDb right after.
        packHelper.open();
        BookItem bookItem = packHelper.loadItem(bookData.themeId);
        packHelper.packDb.close();

        // The template name joins code, type and size code with ^: code A, type H and size S give
        // A^H^S.
        final String templateName = bookItem.code + "^" + bookItem.type + "^" + bookItem.sizeCode;
        ui.ImageLoader loader = new ui.ImageLoader(context, bookData.cover);
        // ImageLoader loads the template, which yields the cover, content and layouts used below.
        ui.ImageResult imageResult = loader.loadTemplate(bookItem.path, templateName, context);

        new ArrayList<PageItem>();
        // buildPages decides how many content pages follow; each entry becomes one page below.
        ArrayList<PageItem> pages = ImageUtils.buildPages(imageResult, bookItem, new ArrayList<>(), context);

        int index = 0;
        final PackageWriter packageWriter = new PackageWriter(context);
        // coverIndex is the next photo to use. It starts at 0 and moves to 1 only when the cover
        // takes the first photo.
        int coverIndex = 0;

        // A cover page is made only when the cover name is non-empty. When cover.enabled is false,
        // it is built with no photo.
        if(!imageResult.cover.name.equals("")) {
            ImageItem imageItem = null;
            if(imageResult.cover.enabled) {
                imageItem = bookData.photos.get(0);
                coverIndex++;
            }
            // Add the cover page
            Node node;
            // The cover page is built with index 0 and the first photo, or null when the cover is
            // disabled.
            node = ui.ImageLoader.createPageNode(bookItem.path, projectFilePath, imageResult.cover.name, imageItem, index);
            if(!packageWriter.addPage(node)) {
                // Type H selects the tin-case wording and every other type the soft-case wording.
                String message = bookItem.type.equals("H") ? " 틴케이스 포토팩 업로드에 실패 하였습니다." : " 소프트케이스 포토팩 업로드에 실패 하였습니다.";
                throw new ExportException(message, "포토팩 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }
        }

        // Add the inner cover page
        if(!(imageResult.content.name.equals(""))) {
            // The inner page is built with no photo and index -1.
            Node node1 = ui.ImageLoader.createPageNode(bookItem.path, projectFilePath, imageResult.content.name, null, -1);
            if(!packageWriter.addPage(node1)) {
                String message = bookItem.type.equals("H") ? " 틴케이스 포토팩 업로드에 실패 하였습니다." : " 소프트케이스 포토팩 업로드에 실패 하였습니다.";
                throw new ExportException(message, "포토팩 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }
        }

        // Add the content pages; only every other page carries a photo
        for(index = 0; index < pages.size(); ++index) {
            PageItem pageItem = pages.get(index);
            // Layouts repeat in order, so with 3 layouts page 4 uses layout 1. An empty layout
            // list makes this modulo throw ArithmeticException.
            int layoutIndex = index % imageResult.layouts.size();
            Node node;
            // Even pages take the next photo and odd pages none. Example: with an enabled cover
            // and 4 pages, pages 0 and 2 take photos 1 and 2, so photos must hold the cover photo
            // plus one per even page.
            if(index % 2 == 0) {
                final ImageItem imageItem = bookData.photos.get(coverIndex);
                node = ui.ImageLoader.createPageNode(bookItem.path, projectFilePath, imageResult.layouts.get(layoutIndex).name, imageItem, coverIndex);
                coverIndex++;
            }
            else {
                node = ui.ImageLoader.createPageNode(bookItem.path, projectFilePath, imageResult.layouts.get(layoutIndex).name, null, -1);
            }

            if(!packageWriter.addPage(node)) {
                String message = bookItem.type.equals("H") ? " 틴케이스 포토팩 업로드에 실패 하였습니다." : " 소프트케이스 포토팩 업로드에 실패 하였습니다.";
                throw new ExportException(message, "포토팩 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }
        }

        // exportPath is joined by plain concatenation, so it needs a trailing separator.
        packageWriter.save(exportPath + "belrarel.xml");
    }

	/**
	 * Writes belrarel.xml for the cart item in the layout selected by its print settings.
	 */
	public static void writeBelrarelFile(UploadSession uu, CartItem2 item, String dir, String downloadDir) {
		final PrintSettings ps = uu.getPrintSettings(item.idx);

		// startPage selects the writer: 0 builds the XML here, 1 to 4 delegate to the Oki, Dj, Fcf
		// and Uhq writers, and any other value writes nothing.
		final int driverIndex = ps.startPage;
		if( driverIndex == 0 ) {
			// target path and source design
			String belrarelPath = MathHelper.concat(downloadDir, "belrarel.xml");
			// The frame style's path is the design XML, and ps.photos is the photo list.
			String designPath = ps.frameStyle.path;
			ArrayList<ImageItem> images = ps.photos;

			FileInputStream stream = null;
			String xml;
			try {
				// parse design file
				stream = new FileInputStream(DjPodliteWriter.resolvePath(designPath));
				Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);

				// each book
				NodeList bookNodes = document.getDocumentElement().getChildNodes();
				// The walk visits only root → book → page → imageFrame children.
				for( int i = 0; i < bookNodes.getLength(); i++ ) {
					if( bookNodes.item(i).getNodeType() == Node.ELEMENT_NODE && bookNodes.item(i).getNodeName().equals("book") ) {
						// each page
						NodeList pageNodes = bookNodes.item(i).getChildNodes();
						for( int j = 0; j < pageNodes.getLength(); j++ ) {
							if( pageNodes.item(j).getNodeType() == Node.ELEMENT_NODE && pageNodes.item(j).getNodeName().equals("page") ) {
								// each frame
								NodeList frameNodes = pageNodes.item(j).getChildNodes();
								for( int k = 0; k < frameNodes.getLength(); k++ ) {
									Node node = frameNodes.item(k);
									if( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("imageFrame") ) {
										// frame geometry
										float frameWidth = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
										float frameHeight = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
										float frameX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
										float frameY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
										node.getAttributes().getNamedItem("id").getTextContent();

										// first photo fills the frame
										images.size();
										// Every frame takes the first photo, so an empty photo
										// list throws IndexOutOfBoundsException, which no catch
										// here covers.
										ImageItem photo = images.get(0);

										// image node
										Element image = document.createElement("image");
										// The number is fixed at 0, so every image is pp_0000 with
										// the first photo's extension, and every thumbnail is dir
										// + thumbnail/01_preview.jpg.
										String number = String.format("%04d.", Integer.valueOf(0));
										String extension = photo.getExtension();
										Locale locale = Locale.ENGLISH;
										image.setAttribute("filename", "pp_" + number + extension.toLowerCase(locale));
										String storageFolder = UploadDialog.statusMessage;
										image.setAttribute("src", UrlBuilder.concat("https://files.example/storage/", UploadDialog.statusMessage) + "pp_" + String.format("%04d.", Integer.valueOf(0)) + photo.getExtension().toLowerCase(locale));
										image.setAttribute("src-width", Integer.toString(photo.getSourceWidth()));
										image.setAttribute("src-height", Integer.toString(photo.getSourceHeight()));

										// scale the crop area to the frame
										float cropRight = photo.cropRight;
										float cropLeft = photo.cropLeft;
										// Example: a frame 80 wide with crop 10..50 gives scaleX
										// 2; photo width 150 becomes 300, and x = frame x − 20.
										float scaleX = frameWidth / (cropRight - cropLeft);
										float cropBottom = photo.cropBottom;
										float cropTop = photo.cropTop;
										float scaleY = frameHeight / (cropBottom - cropTop);
										float imageWidth = photo.width * scaleX;
										float imageHeight = photo.height * scaleY;
										image.setAttribute("x", Float.toString(frameX - cropLeft * scaleX));
										image.setAttribute("y", Float.toString(frameY - cropTop * scaleY));
										image.setAttribute("width", Float.toString(imageWidth));
										image.setAttribute("height", Float.toString(imageHeight));
										image.setAttribute("angle", "0.0");

										// rotation
										int rotation = (int) photo.rotation;
										// 90, 180 and 270 map to their rotate values; 0 and any
										// other angle become none.
										if( rotation != 0 ) {
											if( rotation == 90 )
												image.setAttribute("rotate-flip", "rotate90");
											else if( rotation == 180 )
												image.setAttribute("rotate-flip", "rotate180");
											else if( rotation != 270 )
												image.setAttribute("rotate-flip", "none");
											else
												image.setAttribute("rotate-flip", "rotate270");
										} else {
											image.setAttribute("rotate-flip", "none");
										}
										image.setAttribute("align", "stretch");
										image.setAttribute("filter", "color:none");
										node.appendChild(image);

										// thumbnail node
										Node thumbnail = document.createElement("thumbnail");
										thumbnail.appendChild(document.createCDATASection(String.format("%s%s%02d_preview.%s", dir, "thumbnail/", Integer.valueOf(1), "jpg")));
										node.appendChild(thumbnail);
									}
								}
							}
						}
					}
				}

				// serialize document
				TransformerFactory factory = TransformerFactory.newInstance();
				Transformer transformer;
				try {
					transformer = factory.newTransformer();
				} catch( TransformerConfigurationException e ) {
					e.printStackTrace();
					transformer = null;
				}
				// These literal property names are the values of OutputKeys.OMIT_XML_DECLARATION
				// and OutputKeys.INDENT.
				transformer.setOutputProperty("omit-xml-declaration", "yes");
				transformer.setOutputProperty("indent", "yes");
				StringWriter writer = new StringWriter();
				StreamResult result = new StreamResult(writer);
				DOMSource source = new DOMSource(document);
				try {
					transformer.transform(source, result);
				} catch( TransformerException e ) {
					e.printStackTrace();
				}
				// The hand-written declaration names UTF-8; the Transformer's own one is
				// suppressed.
				xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + writer.toString();
			} catch( IOException e ) {
				e.printStackTrace();
				// xml is set to null in every catch, so the write step returns without touching
				// the file.
				xml = null;
			} catch( ParserConfigurationException e ) {
				e.printStackTrace();
				xml = null;
			} catch( SAXException e ) {
				e.printStackTrace();
				xml = null;
			}

			// close design file
			if( stream != null ) {
				try {
					stream.close();
				} catch( IOException e ) {
					e.printStackTrace();
				}
			}

			// write file
			if( xml == null )
				return;
			try {
				File file = new File(belrarelPath);
				// FileOutputStream creates or truncates the file anyway, so an existing
				// belrarel.xml is overwritten.
				if( !FileUtils.exists(file) )
					file.createNewFile();
				FileOutputStream out = new FileOutputStream(file);
				// getBytes uses the platform default charset, UTF-8 on Android.
				out.write(xml.getBytes());
				out.close();
			} catch( IOException e ) {
				e.printStackTrace();
			}
		} else if( driverIndex == 1 ) {
			// Each delegate gets the output path, dir, the design path and the photo list.
			OkiPodliteWriter.write(MathHelper.concat(downloadDir, "belrarel.xml"), dir, ps.frameStyle.path, ps.photos);
		} else if( driverIndex == 2 ) {
			DjPodliteWriter.write(MathHelper.concat(downloadDir, "belrarel.xml"), dir, ps.frameStyle.path, ps.photos);
		} else if( driverIndex == 3 ) {
			FcfPodliteWriter.write(MathHelper.concat(downloadDir, "belrarel.xml"), dir, ps.frameStyle.path, ps.photos);
		} else if( driverIndex == 4 ) {
			UhqPodliteWriter.write(MathHelper.concat(downloadDir, "belrarel.xml"), dir, ps.frameStyle.path, ps.photos);
		}
	}

	/**
	 * Builds belrarel.xml in dir from all sticker items of the cart item. The first item with a
	 * missing design or a failed validation throws ExportException, and in that case nothing is
	 * saved.
	 */
	public static File buildStickerFile(Context context, UploadSession uu, CartItem2 item, String dir) throws ExportException {
		// new sticker item
		StickerItem2 si = item.getSticker(uu);

		// var
		Vector<StickerItem> allStickerItem = null;
		// Type 13 items load through loadSpecialItems and all others through loadItems; each
		// StickerItem becomes one page.
		StickerItem stickerItem = null;

		// load sticker item
		if( si.productType == 13 )
			allStickerItem = si.loadSpecialItems(context);
		else
			allStickerItem = si.loadItems(context);

		// new sticker writer
		PackageWriter writer = new PackageWriter(context);

		// each elements
		for( int i = 0; i < allStickerItem.size(); i++ ) {
			// get item
			stickerItem = allStickerItem.get(i);

			// check design file exist
			if( !stickerItem.designFound ) {
				// The title is typeName, a space, typeSuffix and the failure text, joined through
				// TextBuilder and MathHelper.concat.
				String errorTitle = MathHelper.concat(TextBuilder.startingWith(ImageUtils.typeName(si.productType)+" ").append(ImageUtils.typeSuffix(si.productType)).toString(), " 업로드에 실패 하였습니다.");
				String errorDesc = " 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.";
				ExportException e = new ExportException(errorTitle, errorDesc);
				throw e;
			}

			// special sticker type
			if( si.productType == 13 ) {
				// sticker background relative path
				String backgroundFileName = si.basePath;

				// adjust background path
				{
					// sticker frame node
					ArrayList<Node> pictureFrameNodes = new ArrayList<Node>();
					ArrayList<Node> textFrameNodes = new ArrayList<Node>();
					ArrayList<Node> shapeNodes = new ArrayList<Node>();

					// add type attribute
					Element root = (Element) stickerItem.xmlNode;
					// A type attribute with no value replaces any existing type on the sticker
					// root.
					Attr attrType = stickerItem.document.createAttribute("type");
					stickerItem.xmlNode.getAttributes().setNamedItem(attrType);

					// get child nodes
					NodeList childNodes = stickerItem.xmlNode.getChildNodes();

					// set background image path
					for( int j = 0; j < childNodes.getLength(); j++ ) {
						// get node
						Node node = childNodes.item(j);

						// image node
						if( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("image") ) {
							// backgound?
							if( NodeUtil.hasAttributeValue(node, "type", "background") ) {
								// set background path
								node.getAttributes().getNamedItem("filename").setNodeValue(backgroundFileName);
							}
						}
					}

					// remove node
					for( int j = childNodes.getLength() - 1; j >= 0; j-- ) {
						// get node
						Node node = childNodes.item(j);

						// text frame node
						if( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("textFrame") ) {
							// Text frames are removed in a backwards walk over the live child
							// list; text is rebuilt from the TextItem nodes below.
							stickerItem.xmlNode.removeChild(node);
						}
					}

					// remove image frames and icon images
					{
						// collect image frames in reverse order
						for( int j = NodeUtil.lastChildIndex(stickerItem.xmlNode, 1); j >= 0; j-- ) {
							// get node
							Node node = stickerItem.xmlNode.getChildNodes().item(j);

							// if `imageframe`
							if( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("imageFrame") ) {
								// Frames are collected in reverse document order as they are
								// removed, so frames F0, F1, F2 are stored as F2, F1, F0.
								pictureFrameNodes.add(node);
								stickerItem.xmlNode.removeChild(node);
							}
							// if `image` is the icon
							else if( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("image") ) {
								// Only image elements whose src is res:icon are removed;
								// background images stay.
								if( NodeUtil.hasAttributeValue(node, "src", "res:icon") )
									stickerItem.xmlNode.removeChild(node);
							}
						}
					}

					// each nodes
					int __imageTotal = -1;
					// The two counters start at −1 and rise together on each image node. Image
					// node k takes pictureFrameNodes.get(size − 1 − k), which is the k-th frame in
					// document order: with F2, F1, F0 stored, the first image node gets F0.
					int __imageIndex = -1;
					// Nodes are appended to root in the order stickerItem.nodes lists them, so
					// that list alone sets the stacking of shapes, texts and images.
					for( int j = 0; j < stickerItem.nodes.size(); j++ ) {
						// get node
						StickerItem.StickerNode node = stickerItem.nodes.get(j);

						// if shape
						if( node.kind == 2 ) {
							// shape item
							StickerItem.ShapeItem shape = (StickerItem.ShapeItem) node;

							// properties
							final String filename = shape.filename;
							final float posX = shape.posX;
							final float posY = shape.posY;
							final float width = shape.width;
							final float height = shape.height;
							// rotation is in radians and is converted to degrees, so π/2 becomes
							// 90.
							final float angle = shape.rotation * 180.0f / (float) Math.PI;

							// import node
							shape.owner.document.adoptNode(shape.node);

							// x property
							final Attr attrX = shape.owner.document.createAttribute("x");
							AttrWriter.setFloatText(posX, "", attrX);
							shape.node.getAttributes().setNamedItem(attrX);

							// y property
							final Attr attrY = shape.owner.document.createAttribute("y");
							AttrWriter.setFloatText(posY, "", attrY);
							shape.node.getAttributes().setNamedItem(attrY);

							// width property
							final Attr attrWidth = shape.owner.document.createAttribute("width");
							AttrWriter.setFloatText(width, "", attrWidth);
							shape.node.getAttributes().setNamedItem(attrWidth);

							// height property
							final Attr attrHeight = shape.owner.document.createAttribute("height");
							AttrWriter.setFloatText(height, "", attrHeight);
							shape.node.getAttributes().setNamedItem(attrHeight);

							// angle property
							final Attr attrAngle = shape.owner.document.createAttribute("angle");
							AttrWriter.setFloatText(angle, "", attrAngle);
							shape.node.getAttributes().setNamedItem(attrAngle);

							// rotate-flip property
							{
								// rotate180 and rotate180flipx are swapped on output. Any other
								// non-empty flip is written unchanged, and a null or empty flip
								// writes no attribute.
								if( shape.flip != null && !shape.flip.equals("") ) {
									Node attrNode = shape.owner.document.createAttribute("rotate-flip");
									String value = shape.flip;
									if( value.equals("rotate180") )
										value = "rotate180flipx";
									else if( value.equals("rotate180flipx") )
										value = "rotate180";
									attrNode.setTextContent(""+value);
									shape.node.getAttributes().setNamedItem(attrNode);
								}
							}


							// id property
							final Node attrId = shape.owner.document.createAttribute("id");
							// The shape's id and filename are written onto its node before a fresh
							// deep clone is appended to root.
							attrId.setTextContent(shape.id);
							shape.node.getAttributes().setNamedItem(attrId);

							// file name property
							final Node attrFileName = shape.owner.document.createAttribute("filename");
							attrFileName.setTextContent(filename);
							shape.node.getAttributes().setNamedItem(attrFileName);

							// get children nodes
							NodeList _node = shape.node.getChildNodes();

							// import child node
							stickerItem.document.adoptNode(shape.node.cloneNode(true));

							// append node to root
							root.appendChild(shape.node.cloneNode(true));
						}
						// if text
						else if( node.kind == 3 ) {
							// text item
							StickerItem.TextItem text = (StickerItem.TextItem) node;

							// if not empty
							if( !text.text.equals("") ) {
								// arguments
								final int rgb = Color.rgb(text.red, text.green, text.blue);

								// seneca special
								if( text.styleId.equals("book_textbox_seneca") ) {

								}

								// renderText's result is stored back into text.text as well as
								// passed to applyStyle.
								final String textStr = text.text = ImageUtils.renderText(context, text.text, text.fontKey, rgb, text.fontSize, text.width, text.align);
								final String fontName = ImageUtils.getFontName(context, text.fontKey);
								final String textR = Integer.toString(text.red);
								final String textG = Integer.toString(text.green);
								final String textB = Integer.toString(text.blue);
								final float x = text.posX;
								final float y = text.posY;
								final float width = text.width;
								final float height = text.height;
								final Paint.Align align = text.align;
								// Text rotation is converted from radians to degrees, like the
								// shapes above.
								final float angle = text.rotation * 180.0f / (float) Math.PI;

								// apply style
								((StickerItem.TextItem) node).applyStyle(context, textStr, fontName, textR, textG, textB, x, y, width, height, align, angle);

								// import node
								stickerItem.document.adoptNode(node.node.cloneNode(true));

								// append node to root
								root.appendChild(node.node.cloneNode(true));
							}
						}
						// if image
						else if( node.kind == 1 ) {
							// image frame item
							StickerItem.ImageItem frame = (StickerItem.ImageItem) node;

							// increase total
							__imageTotal++;

							// increase str index
							__imageIndex++;

							// get image node
							frame.node = pictureFrameNodes.get(pictureFrameNodes.size() - 1 - __imageTotal);

							// try catch
							try {
								// image item
								ImageItem imgage = stickerItem.imageItems.get(__imageIndex);

								// if not blank
								if( imgage != null ) {
									// bind image node
									frame.bindImage(imgage);

									// if has rotation?
									if( imgage.rotation > -1 ) {
										// apply rotation
										frame.applyRotation(imgage.rotation);
									}

									// append node to root
									root.appendChild(frame.node.cloneNode(true));
								}
							}
							catch(Exception e) {
								// A missing image entry or a failure in bindImage is printed, and
								// that image is left out of the page.
								e.printStackTrace();
							}
						}
					}
				}
			} else {
				// picture frame nodes
				final ArrayList<Node> pictureFrameNodes = new ArrayList<Node>();
				final ArrayList<Node> shapeNodes = new ArrayList<Node>();
				final ArrayList<Node> textFrameNodes = new ArrayList<Node>();

				// add type attribute
				final Element root = (Element) stickerItem.xmlNode;
				// A type attribute with no value replaces any existing type on the root.
				final Attr attr = stickerItem.document.createAttribute("type");

				stickerItem.xmlNode.getAttributes().setNamedItem(attr);
				// get child nodes
				final NodeList childNodes = stickerItem.xmlNode.getChildNodes();

				// 이미지 프레임
				{
					// get init element
					for( int j = 0; j < stickerItem.imageNodes.size(); j++ ) {
						// get image node
						StickerItem.ImageItem node = stickerItem.imageNodes.get(j);
						// imageNodes and imageItems are paired by index, so imageItems must be at
						// least as long. A null image leaves that frame out.
						ImageItem imageItem = stickerItem.imageItems.get(j);

						// if not blank
						if( imageItem != null ) {
							// bind image node
							node.bindImage(imageItem);

							// if has rotation?
							if( imageItem.rotation > -1 ) {
								// A rotation of −1 or below skips applyRotation, and the bound
								// image keeps its orientation.
								node.applyRotation(imageItem.rotation);
							}

							// import node
							pictureFrameNodes.add(node.node.cloneNode(true));
						}
					}

					// get shape
					if( stickerItem.shapes.size() > 0 ) {
						// for each
						for( StickerItem.ShapeItem shape : stickerItem.shapes ) {
							// import node
							shapeNodes.add(shape.node.cloneNode(true));
						}
					}

					// remove image frames and icon images
					{
						// The backwards walk removes imageFrame elements and res:icon images from
						// the live child list.
						for( int j = NodeUtil.lastChildIndex(stickerItem.xmlNode, 1); j >= 0; j-- ) {
							// get node
							Node node = stickerItem.xmlNode.getChildNodes().item(j);

							// if `imageframe`
							if( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("imageFrame") )
								stickerItem.xmlNode.removeChild(node);
							// if `image` is the icon
							else if( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("image") ) {
								if( NodeUtil.hasAttributeValue(node, "src", "res:icon") )
									stickerItem.xmlNode.removeChild(node);
							}
						}
					}

					// Only non-empty texts are styled and collected; an empty text adds nothing.
					if( stickerItem.texts.size() > 0 ) {
						// for each
						for( StickerItem.TextItem text : stickerItem.texts ) {
							// if not empty
							if( !text.text.equals("") ) {
								// arguments
								final int rgb = Color.rgb(text.red, text.green, text.blue);
								// seneca text boxes are turned by 450 degrees
								final float angle = text.styleId.equals("book_textbox_seneca") ? 450 : 0;
								// renderText's result is stored back into text.text, so the item
								// keeps the rendered string.
								final String textStr = text.text = ImageUtils.renderText(context, text.text, text.fontKey, rgb, text.fontSize, text.width, text.align);
								final String fontName = ImageUtils.getFontName(context, text.fontKey);
								final String textR = Integer.toString(text.red);
								final String textG = Integer.toString(text.green);
								final String textB = Integer.toString(text.blue);
								final float x = text.posX;
								final float y = text.posY;
								final float width = text.width;
								final float height = text.height;
								final Paint.Align align = text.align;

								// apply style
								text.applyStyle(context, textStr, fontName, textR, textG, textB, x, y, width, height, align, angle);

								// import node
								textFrameNodes.add(text.node.cloneNode(true));
							}
						}
					}

					// add low shape nodes
					for( int j = 0; j < shapeNodes.size(); j++ ) {
						// low id
						if( ((Element) shapeNodes.get(j)).getAttribute("id").contains("low") ) {
							// Low shapes are appended first, without adoptNode, unlike the text
							// clones below.
							root.appendChild(shapeNodes.get(j));
						}
					}

					// add image nodes
					for( int j = 0; j < pictureFrameNodes.size(); j++ ) {
						// Image frames follow the low shapes.
						root.appendChild(pictureFrameNodes.get(j));
					}

					// high id
					for( int j = 0; j < shapeNodes.size(); j++ ) {
						if( ((Element) shapeNodes.get(j)).getAttribute("id").contains("high") ) {
							// High shapes come after the frames; a shape whose id has neither
							// "low" nor "high" is dropped.
							root.appendChild(shapeNodes.get(j));
						}
					}

					// add text nodes
					for( int j = 0; j < textFrameNodes.size(); j++ ) {
						// Text frames are adopted and appended last, after the high shapes.
						stickerItem.document.adoptNode(textFrameNodes.get(j));
						root.appendChild(textFrameNodes.get(j));
					}
				}
			}

			// valid?
			if( !writer.addPage(stickerItem.xmlNode) ) {
				// A rejected sticker throws before save, so no belrarel.xml is written for the
				// item.
				String errorTitle = MathHelper.concat(TextBuilder.startingWith(ImageUtils.typeName(si.productType)+" ").append(ImageUtils.typeSuffix(si.productType)).toString(), " 스티커 업로드에 실패 하였습니다.");
				String errorDesc = "스티커 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.";
				ExportException e = new ExportException(errorTitle, errorDesc);
				throw e;
			}
		}

		// belrarel path
		String belrarelFilePath = dir+"belrarel.xml";

		// write file
		writer.save(belrarelFilePath);

		// return file
		return new File(belrarelFilePath);
	}
	/**
	 * Builds belrarel.xml for transparent photo cards. Each page's frames are filled; PNG images,
	 * PNG backgrounds and PNG icons get the HPI-White spot-colour string; and each page is added
	 * copies times.
	 */
	public static File buildBelrarelFile(Context context, UploadSession session, CartItem2 tumblerItem, String designPath) throws ExportException {
		// loadPages returns one parser per page, each holding document, pageNode, frames, images,
		// icons and copies.
		Vector<PageLayoutParser> parsers = tumblerItem.getPlan(session).loadPages(context);
		PackageWriter packageWriter = new PackageWriter(context);

		for (int i = 0; i < parsers.size(); i++) {
			PageLayoutParser parser =  parsers.get(i);
			// An unloaded page aborts the export before anything is saved.
			if (!parser.loaded)
				throw new ExportException("투명포토카드 업로드에 실패 하였습니다.", " 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");

			// index is set before impo-j is built, where it becomes the one-based g value.
			parser.index = i;

            ArrayList<Node> frame_list = new ArrayList<>();
			ArrayList<Node> icon_list = new ArrayList<>();

			Element pageElement = (Element)parser.pageNode;
			// A type attribute with no value replaces any existing type on the page node.
			Attr attrType = parser.document.createAttribute("type");
			parser.pageNode.getAttributes().setNamedItem(attrType);
			// Filling Frames with Images
			for (int frameIndex = 0; frameIndex < parser.frames.size(); frameIndex++) {
                PageLayoutParser.ImageFrameElement frameElement = parser.frames.get(frameIndex); //이미지 프레임 객체
                ImageItem imageItem = parser.images.get(frameIndex); //배치된 이미지 정보
				if (imageItem== null) continue; // Skip Empty Frames
				// Processing Image Frames
                try {
					//이미지 프레임의 사이즈를 설정함.
					if (imageItem.edited) {
						float image_x, image_y, image_h, image_w;
						if (imageItem.colorIndex >-1) {
							// 테두리가 있을경우에는 테두리두께만큼 각 좌표별로 안쪽으로 밀어넣음.
							image_x = frameElement.left + 4.55f;
							image_y = frameElement.top + 4.55f;
							image_w = frameElement.width - 9.1f;
							image_h = frameElement.height - 9.1f;
						} else {
							//테두리가 없을 경우에는 일반 좌표값을 넣음.
							image_x = frameElement.left;
							image_y = frameElement.top;
							image_w = frameElement.width;
							image_h = frameElement.height;
						}

						// The frame node's own x, y, width and height are replaced by the possibly
						// inset box.
						Attr attrX = frameElement.parser.document.createAttribute("x");
						attrX.setTextContent(""+image_x);
						frameElement.node.getAttributes().setNamedItem(attrX);

						Attr attrY = frameElement.parser.document.createAttribute("y");
						attrY.setTextContent(""+image_y);
						frameElement.node.getAttributes().setNamedItem(attrY);

						Attr attrW = frameElement.parser.document.createAttribute("width");
						attrW.setTextContent(""+image_w);
						frameElement.node.getAttributes().setNamedItem(attrW);

						Attr attrH = frameElement.parser.document.createAttribute("height");
						attrH.setTextContent(""+image_h);
						frameElement.node.getAttributes().setNamedItem(attrH);

					}
					Node node_image = frameElement.parser.document.createElement("image");

					if (imageItem.edited) {
						//이미지노드에 좌표값넣기
						float image_x, image_y, image_h, image_w;
						if (imageItem.colorIndex >-1) {
							// 테두리가 있을경우에는 테두리두께만큼 각 좌표별로 안쪽으로 밀어넣음.
							image_x = imageItem.left + 4.55f;
							image_y = imageItem.top + 4.55f;
							image_w = (imageItem.right-imageItem.left) - 9.1f;
							image_h = (imageItem.bottom-imageItem.top) - 9.1f;
						} else {
							//테두리가 없을 경우에는 일반 좌표값을 넣음.
							image_x = imageItem.left;
							image_y = imageItem.top;
							image_w = imageItem.right-imageItem.left;
							image_h = imageItem.bottom-imageItem.top;
						}

						// The image box uses the item's left/top/right/bottom, inset by 4.55 per
						// side when a border is present.
						Attr attrX = frameElement.parser.document.createAttribute("x");
						attrX.setTextContent(""+image_x);
						node_image.getAttributes().setNamedItem(attrX);

						Attr attrY = frameElement.parser.document.createAttribute("y");
						attrY.setTextContent(""+image_y);
						node_image.getAttributes().setNamedItem(attrY);

						Attr attrW = frameElement.parser.document.createAttribute("width");
						attrW.setTextContent(""+image_w);
						node_image.getAttributes().setNamedItem(attrW);

						Attr attrH = frameElement.parser.document.createAttribute("height");
						attrH.setTextContent(""+image_h);
						node_image.getAttributes().setNamedItem(attrH);
					}

					//이미지 속성값넣기
					Attr attrFilename = frameElement.parser.document.createAttribute("filename");
					attrFilename.setTextContent(imageItem.label+"."+imageItem.getExtension().toLowerCase(Locale.ENGLISH));
					node_image.getAttributes().setNamedItem(attrFilename);

					Attr attrSrc = frameElement.parser.document.createAttribute("src");
					// src is the upload base joined with UploadDialog.statusMessage, followed by
					// the same file name as filename.
					attrSrc.setTextContent(UrlBuilder.concat("https://files.example/uploads/", UploadDialog.statusMessage)
							+imageItem.label+"."+imageItem.getExtension().toLowerCase(Locale.ENGLISH));
					node_image.getAttributes().setNamedItem(attrSrc);

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(imageItem.path, options);

					int imageHeight = options.outHeight;
					int imageWidth = options.outWidth;
					// The path is lower-cased before the extension test, so .PNG also counts. Only
					// PNG images get the spot colour, set on the image element.
					String[] extensionStr = imageItem.path.toLowerCase().split("\\.");

					if (extensionStr[extensionStr.length-1].equals("png")) {
						Attr attrSpot = frameElement.parser.document.createAttribute("spotcolor");
						attrSpot.setTextContent("ink:HPI-White;tint:1.0;target:self;composite:over;");
						node_image.getAttributes().setNamedItem(attrSpot);
					}

					Attr attrSrcW = frameElement.parser.document.createAttribute("src-width");
					attrSrcW.setTextContent(""+imageWidth);
					node_image.getAttributes().setNamedItem(attrSrcW);

					Attr attrSrcH = frameElement.parser.document.createAttribute("src-height");
					attrSrcH.setTextContent(""+imageHeight);
					node_image.getAttributes().setNamedItem(attrSrcH);

                    Attr attrColor = frameElement.parser.document.createAttribute("filter");
					attrColor.setTextContent("color:none");
                    node_image.getAttributes().setNamedItem(attrColor);

					Attr attrAlign = frameElement.parser.document.createAttribute("align");
					// align starts as outer and becomes stretch only for edited images.
					attrAlign.setTextContent("outer");
					if (imageItem.edited) {
						attrAlign.setTextContent("stretch");
					}
					node_image.getAttributes().setNamedItem(attrAlign);

					Attr attrFilp = frameElement.parser.document.createAttribute("rotate-flip");
					// Rotation values other than 0, 90, 180 and 270 leave rotate-flip empty.
					if (imageItem.rotation==0) {
						attrFilp.setTextContent("none");
					} else if (imageItem.rotation==90) {
						attrFilp.setTextContent("rotate90");
					} else if (imageItem.rotation==180) {
						attrFilp.setTextContent("rotate180");
					} else if (imageItem.rotation==270) {
						attrFilp.setTextContent("rotate270");
					}
					node_image.getAttributes().setNamedItem(attrFilp);
					frameElement.node.appendChild(node_image);
				} catch (Exception e) {
					// Errors are logged and the frame is still processed below, keeping whatever
					// was set.
					LogHelper.logError("Error =", e, "Error");
                }

                // Colour the frame's rect with the selected border colour
                if (imageItem.colorIndex > -1) {
                    NodeList children = frameElement.node.getChildNodes();
                    for (int childIndex = 0; childIndex < children.getLength(); childIndex++) {
                        if (children.item(childIndex).getNodeType() == Node.ELEMENT_NODE && children.item(childIndex).getNodeName().equals("rect")) {
                            // The colour code fills both fill and stroke of the first rect child,
                            // with stroke width 7.
                            String selcolor = IxritraColors.colorCodes[imageItem.colorIndex];
                            ServiceLoaderHelper.setAttributeText(children.item(childIndex), "style", "fill:" + selcolor + ";fill-opacity:1; stroke:" + selcolor +
                                    ";stroke-width:7;stroke-opacity:1;stroke-dash:solid;stroke-join:miter;stroke-cap:butt;stroke-start-anchor:none;stroke-end-anchor:none;");
                            Attr attrTarget = frameElement.parser.document.createAttribute("target");
                            // target is set to auto on the same rect through
                            // MiscHelper.setAttrTextAndReplace.
                            MiscHelper.setAttrTextAndReplace(attrTarget, "auto", children.item(childIndex), attrTarget);
                            break;
                        }
                    }
                }
				// The clone is taken after the image and border are applied.
				frame_list.add(frameElement.node.cloneNode(true));
			}

			if (parser.icons.size()>0) {
				for (PageLayoutParser.IconElement iconElement : parser.icons) {
					// Every icon is cloned; its id decides where it goes.
					icon_list.add(iconElement.node.cloneNode(true));
				}
			}

			// 이 파싱된 DOM객체에서 불필요한 부분을 제거한다. : imageframe부분을 제거
			for (int k = NodeUtil.lastChildIndex(parser.pageNode,1); k >= 0; k--) {
				// The backwards walk over the live child list removes frames and icons and tags
				// PNG backgrounds in one pass.
				Node pod_node = parser.pageNode.getChildNodes().item(k);
				// 이미지 프레임 제거
				if (pod_node.getNodeType() == Node.ELEMENT_NODE && pod_node.getNodeName().equals("imageFrame")) {
					parser.pageNode.removeChild(pod_node);
				} else if (pod_node.getNodeType() == Node.ELEMENT_NODE && pod_node.getNodeName().equals("image") && NodeUtil.hasAttributeValue(pod_node, "src", "res:icon")) {
					// 아이콘 제거
					parser.pageNode.removeChild(pod_node);
				} else if (pod_node.getNodeType() == Node.ELEMENT_NODE && pod_node.getNodeName().equals("image") && NodeUtil.hasAttributeValue(pod_node, "src", "res:background")) {

					// A res:background image whose filename ends in png gets the same spot colour.
					// The filename attribute must exist.
					Node nName = pod_node.getAttributes().getNamedItem("filename");
					String fileName = nName.getTextContent().toLowerCase();
					String[] extensionStr = fileName.split("\\.");
					if (extensionStr[extensionStr.length-1].equals("png")) {
						Attr attrSpot = parser.document.createAttribute("spotcolor");
						MiscHelper.setAttrTextAndReplace(attrSpot, "ink:HPI-White;tint:1.0;target:self;composite:over;", pod_node, attrSpot);
					}
				}
			}

			Node impo_node = parser.document.createElement("impo-j");
			// count is the copy count, and g is index + 1.
			impo_node.setTextContent("<![CDATA[{\"g\":\""+(parser.index+1)+"\",\"i\":\""+1+"\",\"r\":\""+0+"\",\"count\":\""+parser.copies+"\",\"w\":\""+parser.getWidth()+"\",\"h\":\""+parser.getHeight()+"\"}]]>");
			pageElement.insertBefore(impo_node, pageElement.getFirstChild());

			for (int j = 0; j < icon_list.size(); j++) {
				Element iconElement = (Element) icon_list.get(j);
				String idVal = iconElement.getAttribute("id");
				if (idVal.contains("low")) {
					// Low icons whose filename ends in png get the spot colour before they are
					// appended.
					Node nodeName = icon_list.get(j).getAttributes().getNamedItem("filename");
					String fileName = nodeName.getTextContent().toLowerCase();
					String[] extensionStr = fileName.split("\\.");
					if (extensionStr[extensionStr.length-1].equals("png")) {
						Attr attrSpot = parser.document.createAttribute("spotcolor");
						attrSpot.setTextContent("ink:HPI-White;tint:1.0;target:self;composite:over;");
						icon_list.get(j).getAttributes().setNamedItem(attrSpot);
					}
					pageElement.appendChild(icon_list.get(j));
				}
			}

			// Frames follow the low icons in document order.
			for (int j = 0; j < frame_list.size(); j++) {
				pageElement.appendChild(frame_list.get(j));
			}

			for (int j = 0; j < icon_list.size(); j++) {
				Element iconElement = (Element) icon_list.get(j);
				String idVal = iconElement.getAttribute("id");
				if (idVal.contains("high")) {
					// High icons get the same PNG spot-colour check and go last.
					Node nodeName = icon_list.get(j).getAttributes().getNamedItem("filename");
					String fileName = nodeName.getTextContent().toLowerCase();
					String[] extensionStr = fileName.split("\\.");
					if (extensionStr[extensionStr.length-1].equals("png")) {
						Attr attrSpot = parser.document.createAttribute("spotcolor");
						attrSpot.setTextContent("ink:HPI-White;tint:1.0;target:self;composite:over;");
						icon_list.get(j).getAttributes().setNamedItem(attrSpot);
					}
					pageElement.appendChild(icon_list.get(j));
				}
			}

			// The same page node is passed to addPage copies times. Example: copies 3 gives three
			// pages of this card, while copies 0 adds none and skips the check.
			for (int j = 0; j < parser.copies; j++) {
				if (!packageWriter.addPage(parser.pageNode)) {
					throw new ExportException("투명포토카드 업로드에 실패 하였습니다.","스티커 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
				}
			}
		}

		// designPath is joined by plain concatenation and needs a trailing separator.
		String xmlPath = designPath+"belrarel.xml";
		packageWriter.save(xmlPath);
		return new File(xmlPath);
	}

	/**
	 * Adds an image and a thumbnail element to every image frame of the layout's design file
	 * and writes the result as belrarel.xml into the given directory.
	 */
	public static void writeBelrarelFile2(Context context, UploadSession session, CartItem2 s, String imageWritePath, String designFileDir) {
		// The TumblerLayout is loaded once through getTumbler and cached on the cart item.
		if (s.layout==null) s.layout = session.getTumbler(s.idx, context);

		TumblerLayout layout = s.layout;
		// The output is designFileDir joined with belrarel.xml; imageWritePath prefixes only the
		// thumbnails.
		String outputPath = MathHelper.concat(designFileDir, "belrarel.xml");

		String path = layout.filePath;
		ArrayList<ImageItem> images = layout.overlays;

		FileInputStream in = null;
		String xml = null;
		try {
			in = new FileInputStream(DesignStorage.getArchivePath(path));

			// The design file is opened from DesignStorage.getArchivePath and parsed into a DOM.
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);

			NodeList nodes = document.getDocumentElement().getChildNodes();
			// imgIndex runs across all pages and picks the overlay for each frame.
			int imgIndex = 0;
			for (int i=0; i<nodes.getLength(); i++) {
				if (nodes.item(i).getNodeType()==Node.ELEMENT_NODE && nodes.item(i).getNodeName().equals("book")) {
					NodeList inodes = nodes.item(i).getChildNodes();
					for (int j=0; j<inodes.getLength(); j++) {
						if (inodes.item(j).getNodeType()==Node.ELEMENT_NODE && inodes.item(j).getNodeName().equals("page")) {
							NodeList jnodes = inodes.item(j).getChildNodes();
							for (int k=0; k<jnodes.getLength(); k++) {
								Node knode = jnodes.item(k);
								if (knode.getNodeType()==Node.ELEMENT_NODE && knode.getNodeName().equals("imageFrame")) {
									// Each imageFrame needs numeric width, height, x and y, and
									// also angle, which is copied below.
									float W = Float.parseFloat(knode.getAttributes().getNamedItem("width").getTextContent());
									float H = Float.parseFloat(knode.getAttributes().getNamedItem("height").getTextContent());
									float X = Float.parseFloat(knode.getAttributes().getNamedItem("x").getTextContent());
									float Y = Float.parseFloat(knode.getAttributes().getNamedItem("y").getTextContent());

									// More frames than overlays throws IndexOutOfBoundsException
									// out of the method.
									ImageItem item = images.get(imgIndex);
									Element image = document.createElement("image");
									image.setAttribute("filename", "pp_" + String.format("%04d.", imgIndex) + item.getExtension().toLowerCase(Locale.ENGLISH));
									image.setAttribute("src", UrlBuilder.concat("https://files.example/uploads/", UploadDialog.statusMessage)
											+"pp_" + String.format("%04d.", imgIndex) + item.getExtension().toLowerCase(Locale.ENGLISH));
									image.setAttribute("src-width", Integer.toString(item.getSourceWidth()));
									image.setAttribute("src-height", Integer.toString(item.getSourceHeight()));
									// minX..maxX and minY..maxY are the crop span. Example: frame
									// width 90 with minX 10 and maxX 40 gives XRATE 3; item width
									// 60 becomes 180, and x = X − 30.
									float XRATE = W / (item.maxX-item.minX);
									float YRATE = H / (item.maxY-item.minY);
									float finalW = item.width * XRATE;
									float finalH = item.height * YRATE;

									image.setAttribute("x", Float.toString(X - item.minX*XRATE));
									image.setAttribute("y", Float.toString(Y - item.minY*YRATE));
									image.setAttribute("width", Float.toString(finalW));
									image.setAttribute("height", Float.toString(finalH));
									// angle is copied from the frame's own angle attribute instead
									// of being written as 0.0.
									image.setAttribute("angle", knode.getAttributes().getNamedItem("angle").getTextContent());
									if (item.rotation==0) image.setAttribute("rotate-flip", "none");
									else if (item.rotation==90) image.setAttribute("rotate-flip", "rotate90");
									else if (item.rotation==180) image.setAttribute("rotate-flip", "rotate180");
									else if (item.rotation==270) image.setAttribute("rotate-flip", "rotate270");
									else {
										image.setAttribute("rotate-flip", "none");
									}

									image.setAttribute("align", "stretch");
									image.setAttribute("filter", "color:none");
									knode.appendChild(image);

									Node thumbnail = document.createElement("thumbnail");
									// ++imgIndex makes thumbnails one-based: pp_0000 pairs with
									// imageWritePath + thumbnail/01_preview.jpg.
									thumbnail.appendChild(document.createCDATASection(String.format("%s%s%02d_preview.%s", imageWritePath, "thumbnail/", ++imgIndex, "jpg")));
									knode.appendChild(thumbnail);
								}
							}
						}
					}
				}
			}

			TransformerFactory transFactory = TransformerFactory.newInstance();

			Transformer transFormer = null;
			try {
				transFormer = transFactory.newTransformer();
			} catch (TransformerConfigurationException e) {
				e.printStackTrace();
			}

			// The declaration is omitted and prepended with UTF-8 below.
			transFormer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transFormer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter sw = new StringWriter();
			StreamResult sr = new StreamResult(sw);
			DOMSource dSource = new DOMSource(document);
			try {
				transFormer.transform(dSource, sr);
			} catch (TransformerException e) {
				e.printStackTrace();
			}

			xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+sw.toString();
		}
		catch (IOException e4) {
			e4.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		if (in != null) {
			try {
				in.close();
			} catch (IOException e3) {
				e3.printStackTrace();
			}
		}

		// The output file is created if missing; the stream truncates an existing one.
		File oFile = new File(outputPath);
		try {
			if (!FileUtils.exists(oFile))
				oFile.createNewFile();

			FileOutputStream oStream = new FileOutputStream(oFile);
			// The string is written in the platform default charset, UTF-8 on Android.
			oStream.write(xml.getBytes());
			oStream.close();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}

    // Builds belrarel.xml by adding an image and a thumbnail element to every image frame of the design.
    public static void writeBelrarelXml(UploadSession session, CartItem2 cartItem2, String bookDirName, String getRealFileDir) {
        // The CouponBook is loaded once through getXbanner and cached on the cart item.
        if (cartItem2.couponBook == null) {
            cartItem2.couponBook = session.getXbanner(cartItem2.productIdx);
        }
        CouponBook couponBook = cartItem2.couponBook;
        // The output is getRealFileDir joined with belrarel.xml; bookDirName prefixes the
        // thumbnails.
        String filePath = MathHelper.concat(getRealFileDir, "belrarel.xml");
        String designPathStr = couponBook.designPath;
        ArrayList<ImageItem> images = couponBook.images;

        String result = null;
        FileInputStream inputStream = null;

        // Parse the design XML and collect image layout data into a Document
        try {
            // The design path is resolved through PathResolver.resolve before it is opened.
            inputStream = new FileInputStream(PathResolver.resolve(designPathStr));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(inputStream);

            Element rootElement = document.getDocumentElement();

            NodeList bookList = rootElement.getChildNodes();
            // imageCount is the running frame index across books and pages.
            int imageCount = 0;
            for (int i = 0; i < bookList.getLength(); i++) {
                // Non-book children are skipped with continue, giving the same root → book → page
                // → imageFrame walk as the other parsers.
                if (!(bookList.item(i).getNodeType() == Node.ELEMENT_NODE && bookList.item(i).getNodeName().equals("book")))
                    continue;

                NodeList pageList = bookList.item(i).getChildNodes();
                for (int j = 0; j < pageList.getLength(); j++) {
                    if (!(pageList.item(j).getNodeType() == Node.ELEMENT_NODE && pageList.item(j).getNodeName().equals("page"))) {
                        continue;
                    }

                    NodeList pageChilds = pageList.item(j).getChildNodes();
                    for (int k = 0; k < pageChilds.getLength(); k++) {
                        Node frameNode = pageChilds.item(k);
                        if (frameNode.getNodeType() == Node.ELEMENT_NODE && frameNode.getNodeName().equals("imageFrame")) {
                            // read image
                            float baseWidth = Float.parseFloat(frameNode.getAttributes().getNamedItem("width").getTextContent());
                            // All four frame attributes must exist and be numeric, or the parse
                            // throws out of the method.
                            float baseHeight = Float.parseFloat(frameNode.getAttributes().getNamedItem("height").getTextContent());
                            float posX = Float.parseFloat(frameNode.getAttributes().getNamedItem("x").getTextContent());
                            float posY = Float.parseFloat(frameNode.getAttributes().getNamedItem("y").getTextContent());

                            // More frames than images throws IndexOutOfBoundsException out of the
                            // method.
                            ImageItem item = images.get(imageCount);

                            Element frameImageElement = document.createElement("image");
                            // The number is zero-based and four digits wide, so the first frame
                            // gets pp_0000.
                            frameImageElement.setAttribute("filename", "pp_" + String.format("%04d.", imageCount) + item.getExtension().toLowerCase(Locale.ENGLISH));
                            String uploadUrl = UploadDialog.statusMessage;
                            frameImageElement.setAttribute("src", UrlBuilder.concat("https://storage.example/uploads/", uploadUrl) + "pp_" + String.format("%04d.", imageCount) + item.getExtension().toLowerCase(Locale.ENGLISH));
                            frameImageElement.setAttribute("src-width", Integer.toString(item.getSourceWidth()));
                            frameImageElement.setAttribute("src-height", Integer.toString(item.getSourceHeight()));
                            // Example: a frame 60 high with minY 5 and maxY 35 gives heightRatio
                            // 2; item height 40 becomes 80, and y = posY − 10.
                            float widthRatio = baseWidth / (item.maxX - item.minX);
                            float heightRatio = baseHeight / (item.maxY - item.minY);
                            float fittedWidth = item.width * widthRatio;
                            float fittedHeight = item.height * heightRatio;
                            frameImageElement.setAttribute("x", Float.toString(posX - item.minX * widthRatio));
                            frameImageElement.setAttribute("y", Float.toString(posY - item.minY * heightRatio));
                            frameImageElement.setAttribute("width", Float.toString(fittedWidth));
                            frameImageElement.setAttribute("height", Float.toString(fittedHeight));
                            // angle is always written as 0.0 here.
                            frameImageElement.setAttribute("angle", "0.0");

                            // 90, 180 and 270 map to their rotate values; 0 and any other rotation
                            // become none.
                            if (item.rotation == 0) {
                                frameImageElement.setAttribute("rotate-flip", "none");
                            } else if (item.rotation == 90) {
                                frameImageElement.setAttribute("rotate-flip", "rotate90");
                            } else if (item.rotation == 180) {
                                frameImageElement.setAttribute("rotate-flip", "rotate180");
                            } else if (item.rotation == 270) {
                                frameImageElement.setAttribute("rotate-flip", "rotate270");
                            } else {
                                frameImageElement.setAttribute("rotate-flip", "none");
                            }

                            frameImageElement.setAttribute("align", "stretch");
                            frameImageElement.setAttribute("filter", "color:none");
                            frameNode.appendChild(frameImageElement);

                            Element imageElement = document.createElement("thumbnail");
                            // The thumbnail number is one-based, because imageCount is incremented
                            // here after the filename used it.
                            imageElement.appendChild(document.createCDATASection(String.format("%s%s%02d_preview.%s", bookDirName, "thumbnail/", ++imageCount, "jpg")));
                            frameNode.appendChild(imageElement);
                        }
                    }
                }
            }
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = null;
            try {
                transformer = transformerFactory.newTransformer();
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            }
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter sw = new StringWriter();
            StreamResult streamResult = new StreamResult(sw);
            DOMSource domSource = new DOMSource(document);
            try {
                transformer.transform(domSource, streamResult);
            } catch (TransformerException e) {
                e.printStackTrace();
            }
            // The declaration names UTF-8 and is prepended to the serialized document.
            String extXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
            String rawXml = sw.toString();
            result = extXml + rawXml;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        } catch (SAXException e1) {
            e1.printStackTrace();
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A null result means a caught parse or read error, and the existing file is left as it
        // was.
        if (result == null) {
            return;
        }

        // Write the assembled XML string to belrarel.xml on disk
        try {
            File file = new File(filePath);
            // FileOutputStream truncates an existing file, so belrarel.xml is always fully
            // overwritten.
            if (FileUtils.exists(file) == false) file.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(file);
            // getBytes uses the platform default charset, UTF-8 on Android.
            outputStream.write(result.getBytes());
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Builds every page, widens inside pages by the item's extra width and writes them to belrarel.xml.
    public static void widenPageLayout(Context context, UploadSession uploadSession, CartItem2 cartItem2, String getRealFileDir) throws ExportException {
        // The KidsGomItem supplies id, title, extraWidth and suffix used for the widening below.
        KidsGomItem item = cartItem2.getKidsBook(uploadSession);
        // buildPages returns one builder per page, each with ready, pageType and its own pageNode.
        Vector<BookPageBuilder> pages = item.buildPages(context);
        PackageWriter packageWriter = new PackageWriter(context);

        for (int i = 0; i < pages.size(); i++) {
            BookPageBuilder builder = pages.get(i);
            // A page that isn't ready aborts the export before anything is saved.
            if (!builder.ready) {
                String message = "8x8 키즈곰곰북 업로드에 실패 하였습니다.";
                String description = "키즈곰곰북 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.";
                throw new ExportException(message, description);
            }
            // buildPage gets the item id as a string and runs before the widening, so the node
            // edited below is the built page.
            builder.buildPage(String.valueOf(item.id), context);

            // Only type-1 pages with a positive extraWidth are widened.
            if (builder.pageType == 1 && item.extraWidth > 0) {
                // width is half the built page width, taken before the width attribute grows.
                // Elements right of it move.
                float width = builder.getWidth() / 2;
                // Example: a width attribute of 400 with extraWidth 20 is rewritten as "420.0".
                String newWidth = String.valueOf(Float.parseFloat(builder.pageNode.getAttributes().getNamedItem("width").getNodeValue()) + item.extraWidth);
                builder.pageNode.getAttributes().getNamedItem("width").setNodeValue(newWidth);
                for (int ii = 0; ii < builder.pageNode.getChildNodes().getLength(); ii++) {
                    Node node = builder.pageNode.getChildNodes().item(ii);
                    // The res:background image gets the suffixed filename and grows by extraWidth.
                    if (node.getNodeName().equals("image") && NodeUtil.hasAttributeValue(node, "src", "res:background")) {
                        String currentFileName = node.getAttributes().getNamedItem("filename").getNodeValue();
                        // The filename is split on underscores. For cover_a_1.jpg the parts are
                        // cover, a and 1.jpg, and splitting the last part on dots gives 1 and jpg.
                        String[] fileSplitFileName = currentFileName.split("_");
                        String[] fileSplitExt = fileSplitFileName[fileSplitFileName.length - 1].split("\\.");
                        String wholeFileNameExceptExt = "";
                        // Every part but the last goes through PathJoiner.join with an underscore;
                        // item.suffix and the extension then replace the last part. A last part
                        // without a dot makes fileSplitExt[1] throw.
                        for (int iii = 0; iii < fileSplitFileName.length - 1; iii++) {
                            wholeFileNameExceptExt = PathJoiner.join(TextBuilder.startingWith(wholeFileNameExceptExt), fileSplitFileName[iii], "_");
                        }
                        currentFileName = TextBuilder.startingWith(wholeFileNameExceptExt).append(item.suffix).append(".").append(fileSplitExt[1]).toString();
                        builder.pageNode.getChildNodes().item(ii).getAttributes().getNamedItem("filename").setNodeValue(currentFileName);
                        float currentWidth = Float.parseFloat(node.getAttributes().getNamedItem("width").getNodeValue());
                        currentWidth += item.extraWidth;
                        builder.pageNode.getChildNodes().item(ii).getAttributes().getNamedItem("width").setNodeValue(String.valueOf(currentWidth));
                    } else if (node.getNodeName().equals("image") && NodeUtil.hasAttributeValue(node, "src", "res:icon") || node.getNodeName().equals("imageFrame") || node.getNodeName().equals("textFrame")) {
                        // Icons, imageFrames and textFrames must carry a numeric x attribute.
                        float nodeX = Float.parseFloat(node.getAttributes().getNamedItem("x").getNodeValue());
                        int nodeAngle = (int) NodeUtil.getFloatAttribute(node, "angle");
                        // Rotated text moves by half the extra width wherever it sits: extraWidth
                        // 20 moves it 10.
                        if (node.getNodeName().equals("textFrame") && nodeAngle != 0) {
                            float currentPosX = nodeX + item.extraWidth / 2;
                            builder.pageNode.getChildNodes().item(ii).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(currentPosX));
                        } else if (nodeX > width) {
                            float currentPosX = nodeX + (item.extraWidth);
                            builder.pageNode.getChildNodes().item(ii).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(currentPosX));
                            for (int jj = 0; jj < node.getChildNodes().getLength(); jj++) {
                                Node child = node.getChildNodes().item(jj);
                                if (child.getNodeName().equals("image") && child.getAttributes() != null && child.getAttributes().getNamedItem("x") != null) {
                                    currentPosX = Float.parseFloat(child.getAttributes().getNamedItem("x").getNodeValue());
                                    currentPosX += item.extraWidth;
                                    child.getAttributes().getNamedItem("x").setNodeValue(String.valueOf(currentPosX));
                                }
                            }
                        }
                    }
                }
            }

            // The error title is the item title, a space, 8x8 and the failure text.
            if (!packageWriter.addPage(builder.pageNode)) {
                StringBuilder titleBuilder = TextBuilder.startingWith(PathJoiner.join(new StringBuilder(), item.title, " "));
                String message = MathHelper.concat(titleBuilder.append("8x8").toString(), " 키즈곰곰북 업로드에 실패 하였습니다.");
                String description = "키즈곰곰북 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.";
                throw new ExportException(message, description);
            }
        }

        // getRealFileDir is joined by plain concatenation, so it needs a trailing separator.
        packageWriter.save(getRealFileDir + "belrarel.xml");
    }
}
