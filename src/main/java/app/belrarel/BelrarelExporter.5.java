package app.belrarel;

import android.content.Context;
import android.graphics.BitmapFactory;

import photo.db.UploadSession;
import image.StickerImage;
import app.book.model.CartItem2;
import model.ImageItem;
import app.book.model.PackageWriter;
import app.storage.UrlBuilder;
import app.upload.UploadDialog;
import app.aluminum.util.CursorLongMapper;
import app.aluminum.util.MathHelper;
import app.aluminum.util.MiscHelper;
import app.aluminum.util.NodeUtil;
import app.aluminum.util.ServiceLoaderHelper;

import fenralix.app.longsticker.LongStickerPage;
import fenralix.app.mask.MaskPage;
import fenralix.app.ixritra.IxritraColors;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BelrarelExporter {

    /**
     * Rebuilds every page of a long sticker item into one belrarel.xml and returns that file. It
     * throws ExportException when a page has no design or fails verification.
     */
    public static File buildLongStickerBelrarel(Context context, UploadSession session, CartItem2 item, String outputDir) throws ExportException {
        Vector<LongStickerPage> pageContainer = item.getPages(session).load(context);
        PackageWriter packageWriter = new PackageWriter(context);

        for (int i = 0; i < pageContainer.size(); i++) {
            LongStickerPage page = pageContainer.get(i);
            if(!page.designFound) {
                throw new ExportException("포토카드 업로드에 실패 하였습니다.", " 디자인 파일을 찾을 수 없습니다.\n" +
                        "수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }
            // pageIndex is the 0-based position in the loaded list. impo-j writes it as pageIndex
            // + 1.
            page.pageIndex = i;


            ArrayList<Node> imageFrmeNodes = new ArrayList<>();
            ArrayList<Node> overlayNodes   = new ArrayList<>();

            // content 추가
            Element pageElement = (Element)page.pageNode;

            // The page node gets a "type" attribute with no text.
            Attr smaskTypeAttr = page.document.createAttribute("type");
            page.pageNode.getAttributes().setNamedItem(smaskTypeAttr);

            for(int j = 0; j < page.slots.size();j++){
                LongStickerPage.PageSlot slot = page.slots.get(j);
                StickerImage imageItem = page.images.get(j);

                if(imageItem != null) {
                    try {
                        // Only the text after the last dot is compared, and the comparison is
                        // case-sensitive. "a.png" gets tint 1.0, while "a.PNG", "a.jpg" or a path
                        // with no dot get tint 0.1.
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

                        slot.frameNode.getAttributes().setNamedItem(hpiWhiteColor);

                        float x, y, width, height;
                        // Frame geometry is rewritten only for cropped images. Otherwise the frame
                        // keeps the position and size from the design.
                        if(imageItem.cropped) {
                            if(imageItem.colorIndex > -1) {
                                // With a colour border (colorIndex > -1), the box is inset 4.55 on
                                // each side, so 9.1 in total. Example: left 10, width 100 gives x
                                // 14.55 and width 90.9.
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

                        if(imageItem.cropped) {

                            if(imageItem.colorIndex > -1) {
                                // The image box gets the same 4.55-per-side inset, taken from the
                                // item's left/top/right/bottom. Example: left 0, right 200 gives x
                                // 4.55 and width 190.9.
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
                        // Locale.ENGLISH keeps lower-casing from depending on the device locale,
                        // so filename and src always carry the same extension text.
                        attrFileName.setTextContent(imageItem.name + "."
                                +imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                        imageNode.getAttributes().setNamedItem(attrFileName);

                        Attr attrSrc = slot.page.document.createAttribute("src");
                        attrSrc.setTextContent(UrlBuilder.build("https://storage.example/images/",UploadDialog.statusMessage)+ imageItem.name +"."+
                                imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                        imageNode.getAttributes().setNamedItem(attrSrc);

                        // inJustDecodeBounds reads only the size, without allocating pixels. If
                        // the file can't be decoded, outWidth and outHeight are -1, and -1 is
                        // written as src-width and src-height.
                        BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                        bitmapFactoryOptions.inJustDecodeBounds = true;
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
                        // Cropped images carry an explicit box and use "stretch". Uncropped ones
                        // have no box and use "outer".
                        attrAlign.setTextContent(imageItem.cropped ? "stretch" : "outer");
                        imageNode.getAttributes().setNamedItem(attrAlign);

                        Attr attRotateFlip = slot.page.document.createAttribute("rotate-flip");
                        // Any angle other than 0, 90, 180 or 270 leaves rotate-flip attached with
                        // empty text.
                        switch (imageItem.rotation) {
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

                        slot.frameNode.appendChild(imageNode);

                    }catch(Exception e){CursorLongMapper.logError("Error =", e,"Error");}

                    // Only the first rect child is restyled. colorIndex must be a valid index into
                    // IxritraColors.colors.
                    if(imageItem.colorIndex > -1) {
                        NodeList rectNodes = slot.frameNode.getChildNodes();
                        for(int k = 0; k < rectNodes.getLength();k++){
                            Node rectNode = rectNodes.item(k);
                            if(rectNode.getNodeType() == Node.ELEMENT_NODE && rectNode.getNodeName().equals("rect")){

                                String color = IxritraColors.colors[imageItem.colorIndex];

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
                                MiscHelper.setAttrTextAndReplace(targetAttr, "auto", rectNode, targetAttr);
                                break;
                            }
                        }
                    }

                    // The deep clone is taken after the image, spot colour and rect style are set,
                    // so it carries all of them. cloneNode keeps the same owner document, so no
                    // adoption is needed before it is appended to this page.
                    imageFrmeNodes.add(slot.frameNode.cloneNode(true));
                }
            }

            if(page.overlays.size() > 0){
                for(LongStickerPage.StickerOverlay overlay : page.overlays){
                    overlayNodes.add(overlay.node.cloneNode(true));
                }
            }

            // Children are walked from the last element index down to 0, so each removal only
            // shifts positions that were already visited. Image frames and image elements picked
            // by the src check are removed here; the updated clones are added back below.
            int count =  NodeUtil.lastIndex(page.pageNode, Node.ELEMENT_NODE);

            for(int z = count; z >= 0;z--){
                Node childNode = page.pageNode.getChildNodes().item(z);
                if ((( childNode.getNodeType() == Node.ELEMENT_NODE
                        && childNode.getNodeName().equals("imageFrame"))
                        || (childNode.getNodeType() == Node.ELEMENT_NODE
                        && childNode.getNodeName().equals("image")
                        && android.support.v4.media.a_2.d(childNode, "src", "res:icon")))) {
                    page.pageNode.removeChild(childNode);
                }
            }

            Node impoNode = page.document.createElement("impo-j");
            // The payload holds a 1-based page number "g", fixed "i" 1 and "r" 0, and the page's
            // count, width and height. Example: pageIndex 0, count 2, size 100x50 gives
            // {"g":"1","i":"1","r":"0","count":"2","w":"100","h":"50"}.
            impoNode.setTextContent(android.support.v4.media.a_2.b("<![CDATA[{\"g\":\"")
                    .append(page.pageIndex + 1)
                    .append("\",\"i\":\"1\",\"r\":\"0\",\"count\":\"")
                    .append(page.count)
                    .append("\",\"w\":\"")
                    .append(page.getWidth())
                    .append("\",\"h\":\"")
                    .append(page.getHeight()).append("\"}]]>").toString());
            // impo-j is always placed as the page's first child.
            pageElement.insertBefore(impoNode, pageElement.getFirstChild());

            // Document order is rebuilt as impo-j, then "low" overlays, then image frames, then
            // "high" overlays. An overlay whose id has neither word is dropped. One whose id has
            // both is appended here and then moved to the end by the "high" pass.
            for(int idx = 0; idx < overlayNodes.size(); idx++){
                if(((Element)overlayNodes.get(idx)).getAttribute("id").contains("low"))
                    pageElement.appendChild(overlayNodes.get(idx));
            }

            for(int idx = 0; idx < imageFrmeNodes.size(); idx++){
                pageElement.appendChild(imageFrmeNodes.get(idx));
            }

            for(int idx = 0; idx < overlayNodes.size(); idx++){
                if(((Element)overlayNodes.get(idx)).getAttribute("id").contains("high"))
                    pageElement.appendChild(overlayNodes.get(idx));
            }

            // Each page is checked after it is rebuilt. One failing page aborts the export before
            // anything is saved.
            if(!packageWriter.verify(page.pageNode))
                throw new ExportException("포토카드 업로드에 실패 하였습니다."
                        ," 디자인 파일을 찾을 수 없습니다.\n"
                        +"수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");

        }


        // outputDir is joined to the file name as-is, so it must end with a separator. For
        // example, "/out/" gives "/out/belrarel.xml".
        String savePath = outputDir + "belrarel.xml";
        packageWriter.save(savePath);

        return new File(savePath);
    }


    /**
     * Rebuilds the single mask page for the item and saves it as belrarel.xml under outputDir. It
     * throws ExportException when the page fails verification.
     */
    public static void buildMaskBelrarel(Context context, UploadSession uploadSession, CartItem2 item, String outputDir) throws ExportException {
        MaskPage pageSpec = uploadSession.getPage(item.id).load(context);
        PackageWriter packageWriter = new PackageWriter(context);
        Node maskPage = pageSpec.pageNode;

        // The page node must already have a "color" attribute. getNamedItem returns null
        // otherwise, and setNodeValue then throws.
        Node mPageType = pageSpec.pageNode.getAttributes().getNamedItem("color");
        mPageType.setNodeValue("none");


        ArrayList<Node> imageFrmeNodes = new ArrayList<>();
        ArrayList<Node> overlayNodes   = new ArrayList<>();

        Element pageElement = (Element)maskPage;
        for(int i = 0; i < pageSpec.frames.size();i++){
            MaskPage.FrameElement pageElement_ = pageSpec.frames.get(i);
            ImageItem imageItem = pageSpec.images.get(i);

            if(imageItem != null) {
                try{
                Node imageNode = pageElement_.page.doc.createElement("image");
                float x, y, width, height;
                if (imageItem.selected) {
                    // orderIndex is the same angle the rotate-flip switch reads. At 0 or 180 the
                    // width comes from offsetY - offsetX. Otherwise the two spans swap. Example:
                    // offsetX 10, offsetY 110, rotation 20, zoom 70 gives 100x50 at 0 and 50x100
                    // at 90.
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
                attrSrc.setTextContent(UrlBuilder.build("https://storage.example/images/",UploadDialog.statusMessage)+ imageItem.label +"."+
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
                // adoptNode makes editDoc the owner of the new image node. appendChild requires
                // the node and the frame it joins to have the same owner document.
                pageElement_.page.editDoc.adoptNode(imageNode);
                pageElement_.frameNode.appendChild(imageNode);
            }catch(Exception e){e.printStackTrace();}

                    // The frame is cloned even when building its image failed in the try block.
                    imageFrmeNodes.add(pageElement_.frameNode.cloneNode(true));
            }
        }

        if(pageSpec.userIcons.size() > 0){
            for(MaskPage.IconElement element : pageSpec.userIcons){
                overlayNodes.add(element.node.cloneNode(true));
            }
        }

        // "Low" overlays are appended before the removal passes below. They survive only if they
        // are not imageFrame or image elements.
        for(int idx = 0; idx < overlayNodes.size(); idx++){
            if(((Element)overlayNodes.get(idx)).getAttribute("id").contains("low")) {
                pageSpec.doc.adoptNode(overlayNodes.get(idx));
                pageElement.appendChild(overlayNodes.get(idx));
            }
        }

        int count =  NodeUtil.lastIndex(pageSpec.pageNode, Node.ELEMENT_NODE);

        // Walking down from the last index keeps removals from shifting positions not yet visited.
        for(int z = count; z >= 0;z--){
            Node childNode = pageSpec.pageNode.getChildNodes().item(z);
            if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("imageFrame")) {
                pageSpec.pageNode.removeChild(childNode);
            }
        }

        pageElement.getElementsByTagName("image");

        // The child count is taken again because the imageFrame removals above shortened the list.
        count =  NodeUtil.lastIndex(pageSpec.pageNode, Node.ELEMENT_NODE);

        for(int z = count; z >= 0;z--){
            Node childNode = pageSpec.pageNode.getChildNodes().item(z);
            if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("image")) {
                pageSpec.pageNode.removeChild(childNode);
            }
        }

        for(int idx = 0; idx < imageFrmeNodes.size(); idx++){
            // The clones still belong to the frames' document, so each is adopted into
            // pageSpec.doc before it goes under pageElement.
            pageSpec.doc.adoptNode(imageFrmeNodes.get(idx));
            pageElement.appendChild(imageFrmeNodes.get(idx));
        }

        for(int idx = 0; idx < overlayNodes.size(); idx++){
            if(((Element)overlayNodes.get(idx)).getAttribute("id").contains("high")) {
                pageSpec.doc.adoptNode(overlayNodes.get(idx));
                pageElement.appendChild(overlayNodes.get(idx));
            }
        }

        if(!packageWriter.verify(pageSpec.pageNode))
            throw new ExportException("마스크 업로드에 실패 하였습니다."
                    ,"디자인 파일을 찾을 수 없습니다.\n"
                    +"수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");

        // Unlike the long sticker export, this returns nothing. Any earlier belrarel.xml in
        // outputDir is written over.
        packageWriter.save(outputDir + "belrarel.xml");
    }
}
