package app.belrarel;

import android.content.Context;
import android.graphics.BitmapFactory;
import app.aluminum.util.CursorLongMapper;
import app.aluminum.util.NodeUtil;
import app.aluminum.util.StringUtil;
import app.book.model.CartItem2;
import app.book.model.ImageItem;
import app.book.model.PackageWriter;
import app.product.AnimalBookInfo;
import app.storage.ImageUtils;
import app.storage.UrlBuilder;
import app.upload.UploadDialog;
import java.util.ArrayList;
import java.util.Locale;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import photo.db.UploadSession;

/**
 * 알루미늄 액자, 대형출력, 캔버스 디자인에 이미지 정보를 넣어 belrarel.xml 로 저장하는 로직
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
        fenralix.app.bigprint.BigPrintLayout l = ci.getBigPrintInfo(sn).loadBigPrintLayout(context);

        PackageWriter writer = new PackageWriter(context);

        ArrayList<Node> newImageList = new ArrayList<>();
        ArrayList<Node> iconlist = new ArrayList<>();

        Element designPage = (Element) l.designPage;

        for (int i=0; i<l.frames.size(); i++) {
            fenralix.app.bigprint.BigPrintLayout.ImageFrame frame = l.frames.get(i);
            // imageItemList is read by the same index as frames. It must be at least as long, or
            // get throws outside the try and aborts the export.
            ImageItem imageItem = l.imageItemList.get(i);

            if (imageItem != null) {
                try {
                    Node image = frame.owner.designDoc.createElement("image");

                    if (imageItem.selected) {
                        float x, y, width, height;

                        // orderIndex 0 and 180 keep the field pairs; any other value swaps width
                        // and height. For example, offsetX=10, offsetY=110, rotation=20, zoom=70
                        // gives x=10, y=20, width=100, height=50 at 0 and width=50, height=100 at
                        // 90. Negative values such as -90 also take the swapped branch, since -90
                        // % 180 is -90.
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
                        // Float string conversion is locale-independent and always keeps a decimal
                        // part, for example 100 becomes "100.0".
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

                    Node imageFilename = frame.owner.designDoc.createAttribute("filename");
                    // Locale.ENGLISH keeps "JPG" as "jpg" on every device. Under a Turkish locale,
                    // "I" would otherwise lower to a dotless i. filename and src must end in the
                    // same name.
                    imageFilename.setTextContent(imageItem.label + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                    image.getAttributes().setNamedItem(imageFilename);

                    Node imageSrcAttr = frame.owner.designDoc.createAttribute("src");
                    imageSrcAttr.setTextContent(UrlBuilder.build("https://storage.example/images/", UploadDialog.statusMessage) + imageItem.label + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                    image.getAttributes().setNamedItem(imageSrcAttr);

                    // 원본 이미지 크기만 읽음
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds, decodeFile reads only the header and returns no
                    // bitmap. If the file can't be decoded, outWidth and outHeight come back as
                    // -1, and that is what gets written.
                    options.inJustDecodeBounds = true;

                    BitmapFactory.decodeFile(imageItem.path, options);

                    int width = options.outWidth;
                    int height = options.outHeight;

                    Node imageSrcwidthAttr = frame.owner.designDoc.createAttribute("src-width");
                    imageSrcwidthAttr.setTextContent("" + width);
                    image.getAttributes().setNamedItem(imageSrcwidthAttr);

                    Node imageSrcheightAttr = frame.owner.designDoc.createAttribute("src-height");
                    imageSrcheightAttr.setTextContent("" + height);
                    image.getAttributes().setNamedItem(imageSrcheightAttr);

                    Node imageFilterAttr = frame.owner.designDoc.createAttribute("filter");
                    imageFilterAttr.setTextContent("color:none");
                    image.getAttributes().setNamedItem(imageFilterAttr);

                    Node imageAlignAttr = frame.owner.designDoc.createAttribute("align");
                    // Selected items carry explicit x/y/width/height and stretch into them.
                    // Unselected items get no geometry and use "outer".
                    imageAlignAttr.setTextContent(imageItem.selected ? "stretch" : "outer");
                    image.getAttributes().setNamedItem(imageAlignAttr);

                    int rotationflip = imageItem.orderIndex;

                    Node rotateflip = frame.owner.designDoc.createAttribute("rotate-flip");

                    // Only 0, 90, 180 and 270 set a value. Any other orderIndex still attaches
                    // rotate-flip, with whatever value createAttribute gave it.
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

                    // The image was created in designDoc but goes under a node of frameDoc.
                    // appendChild across documents throws WRONG_DOCUMENT_ERR, so the adopt must
                    // come first.
                    frame.owner.frameDoc.adoptNode(image);
                    frame.node.appendChild(image);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The clone is taken even when the try failed. A failure before appendChild
                // exports the frame without the new image, and the error is only printed. A null
                // imageItem skips this, so its frame is not in newImageList and is not re-added
                // after the old imageFrame elements are removed.
                newImageList.add(frame.node.cloneNode(true));
            }
        }

        if (l.baseIcons.size() > 0) {
            for (fenralix.app.bigprint.BigPrintLayout.IconItem iconItem : l.baseIcons) {
                // Base icons are listed before overlay icons, so within the low and high groups
                // base icons come first.
                iconlist.add(iconItem.node.cloneNode(true));
            }
        }

        if (l.overlayIcons.size() > 0) {
            for (fenralix.app.bigprint.BigPrintLayout.IconItem iconItem : l.overlayIcons) {
                iconlist.add(iconItem.node.cloneNode(true));
            }
        }

        // low 아이콘 부착
        for (int i=0; i<iconlist.size(); i++){
            // The id is matched as a substring anywhere in the value, and a missing id reads as
            // "", so the icon is never attached. An id holding both "low" and "high" is appended
            // twice, and the second append moves it into the high group.
            if (((Element)iconlist.get(i)).getAttribute("id").contains("low") == true) {
                // Clones keep the owner document of their source, so they are adopted into
                // designDoc before being appended to the page.
                l.designDoc.adoptNode(iconlist.get(i));
                designPage.appendChild(iconlist.get(i));
            }
        }

        // old images 제거
        for (int i=NodeUtil.childIndexFromEnd(l.designPage, 1); i>=0; i--) {
            Node xnode = l.designPage.getChildNodes().item(i);
            if (xnode.getNodeType() == Node.ELEMENT_NODE && xnode.getNodeName().equals("imageFrame")) {
                l.designPage.removeChild(xnode);
            }
        }

        // new images 부착
        for (int i=0; i<newImageList.size(); i++) {
            l.designDoc.adoptNode(newImageList.get(i));
            designPage.appendChild(newImageList.get(i));
        }

        // high 아이콘 부착
        for (int i=0; i<iconlist.size(); i++){
            if (((Element)iconlist.get(i)).getAttribute("id").contains("high") == true) {
                l.designDoc.adoptNode(iconlist.get(i));
                designPage.appendChild(iconlist.get(i));
            }
        }

        // The writer is loaded with the rebuilt page. On false, nothing is written and the user is
        // told to update the design via edit.
        if (writer.loadDesign(l.designPage) == false) {
            throw new ExportException(
                    "대형출력 업로드에 실패 하였습니다.",
                    "디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다."
            );
        }

        // Plain concatenation, so tempFolderName must end with a separator. For example, "/tmp/x/"
        // gives "/tmp/x/belrarel.xml".
        writer.writeTo(tempFolderName + "belrarel.xml");
    }

    // ======================================================
    // 알루미늄 액자
    // ======================================================

    public static void exportAluminum(Context context, UploadSession sn, CartItem2 ci, String tempFolderName)
            throws ExportException {
        // Same steps as exportBigPrint, for the aluminum layout. Here all icons come from
        // iconItems, and the image is adopted into frameDocument.
        fenralix.app.aluminum.PageLayout l = ci.getAluminumInfo(sn).loadAluminumLayout(context);

        PackageWriter writer = new PackageWriter(context);

        ArrayList<Node> newImageList = new ArrayList<>();
        ArrayList<Node> iconlist = new ArrayList<>();

        Element designPage = (Element) l.pageNode;

        for (int i=0; i<l.frames.size(); i++) {
            fenralix.app.aluminum.PageLayout.FrameItem frame = l.frames.get(i);
            ImageItem imageItem = l.imageItemList.get(i);

            if (imageItem != null) {
                try {
                    Node image = frame.owner.document.createElement("image");

                    if (imageItem.selected) {
                        float x, y, width, height;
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
                    imageSrcAttr.setTextContent(UrlBuilder.build("https://storage.example/images/", UploadDialog.statusMessage) + imageItem.label + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                    image.getAttributes().setNamedItem(imageSrcAttr);

                    // 원본 이미지 크기만 읽음
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;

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

                    frame.owner.frameDocument.adoptNode(image);
                    frame.node.appendChild(image);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                newImageList.add(frame.node.cloneNode(true));
            }
        }

        if (l.iconItems.size() > 0) {
            for (fenralix.app.aluminum.PageLayout.IconItem iconItem : l.iconItems) {
                iconlist.add(iconItem.node.cloneNode(true));
            }
        }

        // low 아이콘 부착
        for (int i=0; i<iconlist.size(); i++){
            if (((Element)iconlist.get(i)).getAttribute("id").contains("low") == true) {
                l.document.adoptNode(iconlist.get(i));
                designPage.appendChild(iconlist.get(i));
            }
        }

        // old images 제거
        for (int i=NodeUtil.childIndexFromEnd(l.pageNode, 1); i>=0; i--) {
            Node xnode = l.pageNode.getChildNodes().item(i);
            if (xnode.getNodeType() == Node.ELEMENT_NODE && xnode.getNodeName().equals("imageFrame")) {
                l.pageNode.removeChild(xnode);
            }
        }

        // new images 부착
        for (int i=0; i<newImageList.size(); i++) {
            l.document.adoptNode(newImageList.get(i));
            designPage.appendChild(newImageList.get(i));
        }

        // high 아이콘 부착
        for (int i=0; i<iconlist.size(); i++){
            if (((Element)iconlist.get(i)).getAttribute("id").contains("high") == true) {
                l.document.adoptNode(iconlist.get(i));
                designPage.appendChild(iconlist.get(i));
            }
        }

        if (writer.loadDesign(l.pageNode) == false) {
            throw new ExportException(
                    "알루미늄액자 업로드에 실패 하였습니다.",
                    "디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다."
            );
        }

        writer.writeTo(tempFolderName + "belrarel.xml");
    }

    // ======================================================
    // 캔버스
    // ======================================================
    public static void exportCanvas(Context context, UploadSession sn, CartItem2 ci, String tempFolderName)
            throws ExportException {
        // Same steps as exportBigPrint, for the canvas project. imageSlots pair by index with
        // imageItemList, and frameSlots serve as the icons. Errors are logged through
        // CursorLongMapper.
        AnimalBookInfo v = ci.getCanvasInfo(sn);
        fenralix.app.canvas.CanvasProject l = v.loadCanvasProject(context);

        PackageWriter writer = new PackageWriter(context);
        ArrayList<Node> newImageList = new ArrayList<>();
        ArrayList<Node> iconlist = new ArrayList<>();

        Element designPage = (Element) l.rootNode;

        for (int i=0; i<l.imageSlots.size(); i++) {
            fenralix.app.canvas.CanvasProject.ImageSlot frame = l.imageSlots.get(i);
            ImageItem imageItem = l.imageItemList.get(i);

            if (imageItem != null) {
                try {
                    Node image = frame.owner.document.createElement("image");

                    if (imageItem.selected) {
                        float x, y, width, height;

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
                    imageSrcAttr.setTextContent(UrlBuilder.build("https://storage.example/images/", UploadDialog.statusMessage) + imageItem.label + "." + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                    image.getAttributes().setNamedItem(imageSrcAttr);

                    // 원본 이미지 크기만 읽음
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;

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

                    // There is no adopt step here, so frame.node must belong to
                    // frame.owner.document. Otherwise appendChild throws WRONG_DOCUMENT_ERR and
                    // the catch drops the image.
                    frame.node.appendChild(image);
                } catch (Exception e) {
                    CursorLongMapper.logError("Error =", e, "Error");
                }

                newImageList.add(frame.node.cloneNode(true));
            }
        }

        if (l.frameSlots.size() > 0) {
            for (fenralix.app.canvas.CanvasProject.FrameSlot iconItem : l.frameSlots) {
                iconlist.add(iconItem.node.cloneNode(true));
            }
        }

        // low 아이콘 부착
        for (int i=0; i<iconlist.size(); i++){
            if (((Element)iconlist.get(i)).getAttribute("id").contains("low") == true) {
                l.document.adoptNode(iconlist.get(i));
                designPage.appendChild(iconlist.get(i));
            }
        }

        // old images 제거
        for (int i=NodeUtil.childIndexFromEnd(l.rootNode, 1); i>=0; i--) {
            Node xnode = l.rootNode.getChildNodes().item(i);
            if (xnode.getNodeType() == Node.ELEMENT_NODE && xnode.getNodeName().equals("imageFrame")) {
                l.rootNode.removeChild(xnode);
            }
        }

        // new images 부착
        for (int i=0; i<newImageList.size(); i++) {
            l.document.adoptNode(newImageList.get(i));
            designPage.appendChild(newImageList.get(i));
        }

        // high 아이콘 부착
        for (int i=0; i<iconlist.size(); i++){
            if (((Element)iconlist.get(i)).getAttribute("id").contains("high") == true) {
                l.document.adoptNode(iconlist.get(i));
                designPage.appendChild(iconlist.get(i));
            }
        }

        if (writer.loadDesign(l.rootNode) == false) {
            // Unlike the other two exports, this title names the item using v.category and v.title
            // before the failure suffix.
            String title = StringUtil.concat(
                    android.support.v4.media.a_2.b(ImageUtils.getDisplayName(v.category) + " ").append(v.title).toString(),
                    " 업로드에 실패 하였습니다.");
            throw new ExportException(
                    title,
                    "액자 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다."
            );
        }

        writer.writeTo(tempFolderName + "belrarel.xml");
    }
}
