package app.belrarel;
import android.content.Context;
import app.book.model.CartItem2;
import app.book.model.ItemRecord;
import app.book.model.ImageItem;
import app.book.model.HeightMapFiles;
import app.book.model.SkinLoader;
import photo.db.UploadSession;
import app.cydavan.ImageUrls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.storage.EditorCanvas;
import app.storage.FileUtils;
import app.storage.UrlBuilder;

public class BelrarelExporter {

    /**
     * Writes photo.xml for one cart item into outputDir, replacing any earlier file. The page
     * holds the skin's master, the foreground and a single masked user image. IOException is
     * printed, not thrown, so callers get no sign that the write failed.
     */
    public static void writePhotoXml(Context context, UploadSession session, CartItem2 itemRecord, String projectDir, String clipsDir, String outputDir) {
        float imgRatio;
        HeightMapFiles paths = itemRecord.getHeightMapFiles();
        SkinLoader info = new SkinLoader(context, paths);
        ImageItem img = session.getImageItem(itemRecord.index);
        // Prefix for the source and thumbnail paths used only when the item has no ItemRecord.
        String 썸네일 = UrlBuilder.combine(projectDir, clipsDir);
        // Plain concatenation, so outputDir must already end with a path separator.
        String photoPath = outputDir + "photo.xml";
        // A width of 0 means the size is not loaded yet. The fallback branch writes img.width and
        // img.height into the source tag.
        if (img.width == 0) {
            img.loadImageSize();
        }

        String xml = "<?xml version='1.0' encoding='euc-kr'?>\n";
        xml += "<photo version='2.5' >\n";
        xml += "<title>photo book format</title>\n";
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

        int editW = EditorCanvas.W;

        // Page id and name are both the skin's height base name. The copies count comes from the
        // cart item.
        xml += "<page id='" + info.skinInfo.getHeightBaseName() + "' skin='"
                + info.skinInfo.getHeightXmlName()
                + "' name='" + info.skinInfo.getHeightBaseName() + "' size='' photorectcolor='" + "255,0,0,0"
                + "' maskrectcolor='" + "255,0,0,0"
                + "' thumb='" + "delegate_img.jpg" + "' type='page' alias='" + ""
                + "' copies='" + itemRecord.copies + "'>\n";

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

        // Rect and clip both span the whole foreground from the origin.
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
        // This mask rect is also the starting point for the fitted crop rect below.
        xml += "<rect x='" + info.maskX + "' y='"
                + info.maskY + "' width='" + info.maskWidth + "' height='" + info.maskHeight
                + "' angle='" + "0.000000" + "' />\n";
        xml += "<effect rotateflip='" + "none" + "' alpha='" + "255" + "' monotone='" + "none" + "' multiply='" + "false" + "' contrast='" + "1.0000"
                + "' brightness='" + "0.0000" + "'/>\n";
        xml += "</maskrect>\n";

        xml += "</maskimage>\n";

        xml += "<userimage ismask='" + "true" + "' gid='" + "" + "' >\n";

        ItemRecord itrc = itemRecord.getItemRecord();
        // True only for 90 or 270. Only then do width and height keep their places.
        boolean pixed = img.orderIndex == 90 || img.orderIndex == 270;

        String userimage = "";

        // With an ItemRecord, the image is named by its title under ImageUrls' source and
        // thumbnail prefixes. Without one, it falls back to papp_0001 with the image's own
        // extension.
        if (itrc != null) {

            userimage += "< file><![CDATA[" + itrc.title + "]]>< /file>\n";

            userimage += "<source width='" + itrc.width + "' height='" + itrc.height + "'><![CDATA[" ;
            userimage += ImageUrls.sourceUrl;
            userimage += itrc.title ;
            userimage += "]]></source>\n";
            userimage += "<thumbnail><![CDATA[" + ImageUrls.thumbnailUrl + itrc.title + "]]></thumbnail>\n";

            int userImageW =  itrc.width;
            int userImageH =  itrc.height;
            // width and height trade places unless the image is turned by 90 or 270 degrees
            if (!pixed) {
                int w = userImageH;
                userImageH = userImageW;
                userImageW = w;
            }

            img.loadImageSize();
            String cropXml = "";
            // A selected image writes its stored fields as the rect, with no fitting to the mask.
            if (img.selected) {
                cropXml += "<rect x='" + "" + img.offsetX
                        + "' y='" + img.rotation
                        + "' width='" + ( img.offsetY - img.offsetX )+ "' height='" + (float) ( img.zoom - img.rotation )
                        + "' angle='" + "0.000000" + "' />\n";
            }

            else {

                float rectX = info.maskX;
                float rectY = info.maskY;
                float rectWidth = info.maskWidth;
                float rectHeight = info.maskHeight;

                // Float division, so a zero mask or image size gives Infinity or NaN in the output
                // instead of throwing.
                imgRatio = (float)userImageW/(float)rectHeight;
                float destRatio;

                destRatio = (float)userImageH/(float)rectWidth;
                // the two ratios decide whether the mask rect is widened or heightened to fit the image

                if(destRatio > imgRatio){

                    // The rect keeps the mask height and grows its width to reach
                    // userImageH:userImageW. It stays centred on the mask. Example: a 100x100 mask
                    // at (0,0) with W=200, H=400 gives imgRatio 2 and destRatio 4, so the width
                    // becomes 200 and x becomes -50.
                    rectWidth = userImageH/imgRatio;

                    rectX = rectX - (rectWidth - info.maskWidth)/2f;
                    rectWidth = info.maskWidth + ((rectWidth - info.maskWidth)/2f)*2;

                } else {

                    // The other case keeps the mask width and grows the height, centred vertically
                    // the same way.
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


        } else {

            userimage += "< file><![CDATA[" + "papp_0001.jpg" + "]]>< /file>\n";
            // Locale.ENGLISH keeps the lowercased extension free of locale-specific case rules.
            userimage += "<source width='" + img.width + "' height='" + img.height + "'><![CDATA[" + 썸네일 + "papp_0001."
                    + img.getExtension().toLowerCase(Locale.ENGLISH) + "]]></source>\n";

            userimage += "<thumbnail><![CDATA[" + 썸네일 + "papp_0001."
                    + img.getExtension().toLowerCase(Locale.ENGLISH) + "]]></thumbnail>\n";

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

                // Same fitting as the ItemRecord branch, but from the image's own size.
                imgRatio = (float)userImageW/(float)rectHeight;

                float destRatio;

                destRatio = (float)userImageH/(float)rectWidth;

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

        // Only 90, 180 and 270 map to a rotation. Every other orderIndex, 0 included, writes none.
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

        userimage = userimage + "<effect rotateflip='" + rotateflip + "' alpha='" + "255" + "' monotone='" + "none" + "' multiply='" + "false" + "' contrast='" + "1.0000"
                + "' brightness='" + "0.0000" + "'/>\n";


        // Closing tags must mirror the openings above: userimage, layer, page, book, photo.
        xml = xml + userimage;
        xml = xml + "</userimage>\n";
        xml = xml + "</layer>\n";

        xml = xml + "</page>\n";

        xml = xml + "</book>\n";

        xml = xml + "</photo>";

        try {
            File targetFile = new File(photoPath);
            // FileOutputStream truncates an existing file, so stale content is never kept.
            if (!FileUtils.exists(targetFile)) {
                targetFile.createNewFile();
            }
            FileOutputStream fileStream = new FileOutputStream(targetFile);

            fileStream.write(xml.getBytes());
            fileStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
