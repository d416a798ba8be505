package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import app.aluminum.util.ImageHelper;
import app.book.model.CartItem2;
import app.book.model.PackageWriter;
import app.book.model.UploadListener;
import app.config.PathJoiner;
import app.config.TextJoiner;
import app.belrarel.ProgressListener;
import app.storage.ImageUtils;
import bookdata.DicaBookData;
import photo.db.UploadSession;
import java.util.Vector;
import org.w3c.dom.Node;
import fenralix.app.dicabook.BookPage;

public class UploadDialog extends Dialog {

    /**
     * Static, so the message is shared by every dialog instance.
     */
    public static String statusMessage = "";
    public String bookInfo = "";
    public boolean finished = false;
    public boolean failed = false;
    public int count = 0;

    public Context context;
    public Handler messageHandler;
    /**
     * As an inner class, the task writes errorMessage, basketNo2 and count on the owning dialog.
     */
    public class UploadTask extends AsyncTask<String, String, Boolean> {
        public String currentFile = "";
        public boolean hasError = false;
        public ProgressListener callback;
        /**
         * Edits the loaded pages' DOM in place: frame shifts, spine widening and cover renaming.
         * It returns true after writing the package, and returns false with the database closed on
         * the first invalid page.
         */
        public Boolean uploadPages(UploadSession dbsession, CartItem2 item, String path) {
            DicaBookData ddata = item.loadBook(dbsession);
            Vector<BookPage> pages = ddata.getPages(context, false);

            PackageWriter writer = new PackageWriter(context);
            for (int i = 0; i < pages.size(); i++) {
                BookPage page = pages.get(i);
                // One invalid page aborts the whole upload before anything is written.
                if (page.valid == false) {
                    errorMessage = ddata.bookName + " ";
                    errorMessage += ImageUtils.getTypeName(ddata.bookCode);
                    if (ImageUtils.isDelegateType((ddata.bookCode))) {
                        errorMessage += " 심플북 업로드에 실패 하였습니다.";
                    }
                    else if (ImageUtils.isIxritraType((ddata.bookCode))) {
                        errorMessage += " 프로포토북 업로드에 실패 하였습니다.";
                    }
                    else {
                        errorMessage += " 인화포토북 업로드에 실패 하였습니다.";
                    }
                    basketNo2 = " 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.";
                    // The session database is closed on every failure return, so the caller must
                    // not reuse it after a false result.
                    dbsession.db.close();
                    // count -1 marks the failed upload. errorMessage and basketNo2 carry the text
                    // to show.
                    count = -1;
                    return false;
                }

                // 15 mm and 20 mm expressed in points
                float heightOffset;
                // Only the "10x8^H" size gets the 15 mm vertical offset. Every other size uses 20
                // mm, while the horizontal shift is always 15 mm.
                if (ImageUtils.getPageSizeCode(page.pageCode).equals("10x8^H")) {
                    heightOffset = 42.51969F;
                }
                else {
                    heightOffset = 56.69291F;
                }

                // Only for bookType 2 cover pages with layout "H": every frame moves 15 mm right
                // and heightOffset down. The model field and the DOM attribute are both updated so
                // they stay in sync. This runs before page.prepare.
                if(ddata.bookType == 2 &&  page.type == 1 ) {
                    if (ImageUtils.getLayoutCode(page.pageCode).equals("H")) {

                        for (int b = 0; b < page.textFrames.size(); b++) {

                            page.textFrames.get(b).posX = page.textFrames.get(b).posX + 42.51969F;
                            page.textFrames.get(b).posY = page.textFrames.get(b).posY + heightOffset;
                            page.textFrames.get(b).node.getAttributes().getNamedItem("x").setNodeValue(String.valueOf(page.textFrames.get(b).posX));
                            page.textFrames.get(b).node.getAttributes().getNamedItem("y").setNodeValue(String.valueOf(page.textFrames.get(b).posY));
                        }

                        for (int j = 0; j < page.imageFrames.size(); j++) {

                            page.imageFrames.get(j).posX = page.imageFrames.get(j).posX + 42.51969F;
                            page.imageFrames.get(j).posY = page.imageFrames.get(j).posY + heightOffset;
                            page.imageFrames.get(j).node.getAttributes().getNamedItem("x").setNodeValue(String.valueOf(page.imageFrames.get(j).posX));
                            page.imageFrames.get(j).node.getAttributes().getNamedItem("y").setNodeValue(String.valueOf(page.imageFrames.get(j).posY));
                        }

                        for (int m = 0; m < page.stickerFrames.size(); m++) {

                            page.stickerFrames.get(m).posX = page.stickerFrames.get(m).posX + 42.51969F;
                            page.stickerFrames.get(m).posY = page.stickerFrames.get(m).posY + heightOffset;
                            page.stickerFrames.get(m).node.getAttributes().getNamedItem("x").setNodeValue(String.valueOf(page.stickerFrames.get(m).posX));
                            page.stickerFrames.get(m).node.getAttributes().getNamedItem("y").setNodeValue(String.valueOf(page.stickerFrames.get(m).posY));
                        }
                        for (int m = 0; m < page.maskFrames.size(); m++) {

                            page.maskFrames.get(m).posX = page.maskFrames.get(m).posX + 42.51969F;
                            page.maskFrames.get(m).posY = page.maskFrames.get(m).posY + heightOffset;
                            page.maskFrames.get(m).node.getAttributes().getNamedItem("x").setNodeValue(String.valueOf(page.maskFrames.get(m).posX));
                            page.maskFrames.get(m).node.getAttributes().getNamedItem("y").setNodeValue(String.valueOf(page.maskFrames.get(m).posY));
                        }
                    }
                }


                page.prepare(item.productId, context);
                // Spine widening runs only for page type 1 and a positive spineWidth. A zero or
                // negative spine leaves the page as it is.
                if (page.type == 1 && ddata.spineWidth > 0) {


                    // The midpoint is taken before the width attribute is widened at 114.
                    float midPageWidth = page.getWidth() / 2;
                    float pageWidth = Float.parseFloat(page.pageNode.getAttributes().getNamedItem("width").getNodeValue());
                    float newWidth = pageWidth + ddata.spineWidth;
                    page.pageNode.getAttributes().getNamedItem("width").setNodeValue(String.valueOf(newWidth));
                    for (int k = 0; k < page.pageNode.getChildNodes().getLength(); k++) {
                        Node n = page.pageNode.getChildNodes().item(k);

                        if (n.getNodeName().equals("image") && android.support.v4.media.a_2.d(n, "src", "res:background")) {
                            String filename = n.getAttributes().getNamedItem("filename").getNodeValue();
                            String suffix = "";
                            // The rebuilt name keeps the leading underscore-separated parts and
                            // replaces the last segment with ddata.suffix. The extension is taken
                            // from tFile2[1]. A last segment with no "." makes tFile2[1] throw.
                            String[] tFile = filename.split("_");
                            String[] tFile2 = tFile[tFile.length - 1].split("\\.");

                            for (int d = 0; d < tFile.length - 1; d++) {
                                suffix = PathJoiner.join(android.support.v4.media.a_2.b(suffix), tFile[d], "_");
                            }
                            String newFilename = android.support.v4.media.a_2.b(suffix).append(ddata.suffix).append(".").append(tFile2[1]).toString();

                            page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("filename").setNodeValue(newFilename);
                            float imageWidth = Float.parseFloat(n.getAttributes().getNamedItem("width").getNodeValue());
                            float newImageWidth = imageWidth + ddata.spineWidth;
                            page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("width").setNodeValue(String.valueOf(newImageWidth));

                        }
                        else if((n.getNodeName().equals("image") && android.support.v4.media.a_2.d(n, "src", "res:icon")) || n.getNodeName().equals("imageFrame") || n.getNodeName().equals("textFrame"))
                        {
                            float x = Float.parseFloat(n.getAttributes().getNamedItem("x").getNodeValue());
                            int angle = (int)ImageHelper.getFloatAttribute(n, "angle");
                            // A rotated text frame moves by half the spine, so spine 10 moves it
                            // 5. The angle is truncated to int first, so an angle of 0.5 counts as
                            // unrotated.
                            if (n.getNodeName().equals("textFrame") && angle != 0) {
                                float newX = x + (ddata.spineWidth / 2);
                                page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(newX));

                            }
                            else if (x > midPageWidth) {

                                float newX = x + ddata.spineWidth;
                                page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(newX));

                                // Images inside a shifted frame get the same spine shift, so the
                                // content keeps its place in the frame.
                                for (int y = 0; y < n.getChildNodes().getLength(); y++) {
                                    Node frame = n.getChildNodes().item(y);

                                    if (frame.getNodeName().equals("image")) {
                                        if (frame.getAttributes() != null && frame.getAttributes().getNamedItem("x") != null) {
                                            float fx = Float.parseFloat(frame.getAttributes().getNamedItem("x").getNodeValue());
                                            float newfx = fx + ddata.spineWidth;
                                            frame.getAttributes().getNamedItem("x").setNodeValue(String.valueOf(newfx));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if(ddata.bookType == 2 &&  page.type == 1 ) {
                    if (ImageUtils.getLayoutCode(page.pageCode).equals("H")) {

                        for (int k = 0; k < page.pageNode.getChildNodes().getLength(); k++) {
                            Node n = page.pageNode.getChildNodes().item(k);

                            if (n.getNodeName().equals("imageFrame")) {
                                for (int y = 0; y < n.getChildNodes().getLength(); y++) {
                                    Node frame = n.getChildNodes().item(y);

                                    if (frame.getNodeName().equals("image") ) {
                                        if (frame.getAttributes() != null && frame.getAttributes().getNamedItem("x") != null) {
                                            float fx = Float.parseFloat(frame.getAttributes().getNamedItem("x").getNodeValue());
                                            float fy = Float.parseFloat(frame.getAttributes().getNamedItem("y").getNodeValue());
                                            float newfx = fx + 42.51969F;
                                            float newfy = fy + heightOffset;
                                            frame.getAttributes().getNamedItem("x").setNodeValue(String.valueOf(newfx));
                                            frame.getAttributes().getNamedItem("y").setNodeValue(String.valueOf(newfy));



                                        }
                                    }
                                }
                            }
                        }

                    }
                }
                // Ixritra covers swap the background for a leather cover image named from the
                // type and the cover theme.
                if (ImageUtils.isIxritraType(ddata.bookCode) && page.type == 1)
                {
                    for (int k = 0; k < page.pageNode.getChildNodes().getLength(); k++) {
                        Node n = page.pageNode.getChildNodes().item(k);

                        if (n.getNodeName().equals("image") && android.support.v4.media.a_2.d(n, "src", "res:background"))
                        {
                            n.getAttributes().getNamedItem("filename").getNodeValue();
                            String newFilename = TextJoiner.formatName(new StringBuilder().append("leather_cover_").append(ImageUtils.getTypeName(ddata.bookCode)).append("_"), ddata.coverTheme, ".jpg");
                            page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("filename").setNodeValue(newFilename);
                        }
                        if (n.getNodeName().equals("image") && android.support.v4.media.a_2.d(n, "src", "res:icon"))
                        {
                            // coverType is parsed as an int and reprinted, so "03" becomes "3". A
                            // non-numeric coverType throws here, outside the try below.
                            String newFilename = PathJoiner.join(android.support.v4.media.a_2.b("coverfrom_").append(String.format("%d", Integer.parseInt(ddata.coverType))).append("_"), ddata.iconName , ".png");

                            page.pageNode.getChildNodes().item(k).getAttributes().getNamedItem("filename").setNodeValue(newFilename);

                            Float.parseFloat(n.getAttributes().getNamedItem("x").getNodeValue());
                            Float.parseFloat(n.getAttributes().getNamedItem("y").getNodeValue());
                            float imageWidth = Float.parseFloat(n.getAttributes().getNamedItem("width").getNodeValue());
                            float imageHeight = Float.parseFloat(n.getAttributes().getNamedItem("height").getNodeValue());

                            // Any parse or null failure is printed and skipped. The attributes are
                            // set only after every value is computed, so an early failure leaves
                            // the icon unchanged.
                            try{
                                // The first icon's size is stored in ddata, so later pages scale
                                // against that same original size.
                                if (ddata.originalWidth == null || ddata.originalHeight == null || ddata.originalWidth.equals("") || ddata.originalHeight.equals("")) {
                                    ddata.originalHeight = String.format("%f", imageHeight);
                                    ddata.originalWidth = String.format("%f", imageWidth);
                                }

                                float newImgX;
                                float newImgY;

                                // Layout "2" anchors the icon to the bottom-right corner.
                                if (ddata.layoutType.equals("2")) {
                                    newImgX = page.getWidth() - imageWidth;
                                    newImgY = page.getHeight() - imageHeight;
                                }
                                else {
                                    // The icon is centred in the right half, with its height
                                    // rescaled to the original aspect ratio. For example, page
                                    // 600x400, icon width 100 and original 200x100 give x = 300 +
                                    // (300 - 100) / 2 = 400, height = 50 and y = (400 - 50) / 2 =
                                    // 175.
                                    float centerLeft = (page.getWidth() / 2);
                                    newImgX = centerLeft + (((page.getWidth() / 2) - imageWidth) / 2);

                                    float widthRatio = imageWidth / Float.parseFloat(ddata.originalWidth);
                                    imageHeight = Float.parseFloat(ddata.originalHeight) * widthRatio;

                                    newImgY = (page.getHeight() - imageHeight) / 2;
                                }

                                n.getAttributes().getNamedItem("x").setNodeValue(String.valueOf(newImgX));
                                n.getAttributes().getNamedItem("y").setNodeValue(String.valueOf(newImgY));
                                n.getAttributes().getNamedItem("width").setNodeValue(String.valueOf(imageWidth));
                                n.getAttributes().getNamedItem("height").setNodeValue(String.valueOf(imageHeight));
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // The page is checked only after all edits to its node, so validation sees the
                // shifted, widened and renamed version.
                if (writer.isValid(page.pageNode) == false) {
                    errorMessage = ddata.bookName + " ";
                    errorMessage += ImageUtils.getTypeName(ddata.bookCode);
                    if (ImageUtils.isDelegateType((ddata.bookCode))) {
                        errorMessage += " 심플북 업로드에 실패 하였습니다.";
                    }
                    else if (ImageUtils.isIxritraType((ddata.bookCode))) {
                        errorMessage += " 프로포토북 업로드에 실패 하였습니다.";
                    }
                    else {
                        errorMessage += " 인화포토북 업로드에 실패 하였습니다.";
                    }
                    basketNo2 = " 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.";
                    dbsession.db.close();
                    count = -1;
                    return false;
                }
            }
            // The file is written only after every page passes. path is concatenated directly, so
            // it must end with a separator.
            writer.write(path + "belrarel.xml");
            return true;
        }


    }
    public CartItem2 currentItem;
    public String basketNo = "";
    public UploadListener settings;
    public BackgroundUploader backgroundUploader;
    public String errorText = "";
    public String errorMessage = "";
    public String uploadMode = "";
    public String basketNo2 = "";

}
