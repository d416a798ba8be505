package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.aluminum.util.FileRegistry;
import app.aluminum.util.MathHelper;
import app.book.model.MediaFile;
import app.book.model.OrderInfo;
import app.book.model.BelrarelWriter;
import app.book.model.ProjectStore;
import app.book.model.XmlPageBuilder;
import app.bookinfo.BookInfo;
import app.calendar.CalendarProduct;
import app.config.PathJoiner;
import app.httpclient.HttpClient;
import app.httprequest.HttpRequest2;
import app.httpresponse.HttpResponse;
import app.httpresponse.HttpResponse2;
import app.multipart.FilePart;
import app.multipart.StringPart;
import app.belrarel.ExportException;
import app.belrarel.ExportJob;
import app.belrarel.BelrarelExporter;
import app.stickertext.StickerText;
import app.storage.CoverUtils;
import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.StoragePaths;
import photo.db.DataSource;
import fenralix.app.namesticker.NameStickerItem;
import fenralix.app.newcalendar.CalendarPage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Dialog that carries one upload's shared state. UploadTask writes the counters, error texts,
 * upload mode and raw server response into these fields.
 */
public class UploadDialog extends Dialog {
    public static String storageId = "";
    public ProjectStore currentItem;
    public float progress;
    public int itemType;
    public UploadListener backgroundUploader;
    public CardUploader backgroundStore;
    public LoadingDialog callback;
    public OrderInfo orderInfo;
    public boolean isUploading = false;
    public boolean isFinished = false;
    public String userId = "";
    public int count = 0;
    public int selectedIndex = -1;
    public String errorMessage = "";
    public String errorText = "";
    public String statusText = "";
    public String detailText = "";
    public String noteText = "";
    public String uploadMode = "";
    public String response = "";
    public Context context;

    public class UploadTask extends AsyncTask {
        public String message = "";
        public boolean done = false;
        public ExportJob job;

        /**
         * Builds the design XML for the item's type in its temp folder, attaches it as "exml" with
         * a SHA-256 hex "hash", posts it and returns a status: 1 on failure, 2 on success, 3 when
         * cancelled. A missing design file is thrown as ExportException rather than returned.
         */
        public final int uploadPreview(DataSource dataSource, ProjectStore item, String urlTail) throws IOException, NoSuchAlgorithmException,
                ParserConfigurationException, TransformerException, ExportException, JSONException {
            Context context = UploadDialog.this.getContext();
            String sUrl;

            try {
                // storageId must begin with eight digits split 4/2/2 into path folders. An id
                // starting "12345678" gives ".../AppStorage/1234/56/78/<storageId>/images/".
                String sYear = storageId.substring(0, 4);
                String sMonth = storageId.substring(4, 6);
                String sDay = storageId.substring(6, 8);
                FileDownloader.init(context);
                sUrl = "https://app100.upload.example/AppStorage/" + sYear + '/' + sMonth + '/' + sDay + '/' + storageId + "/images/";
            } catch (Exception e) {
                sUrl = "";
                Log.d("UploadUtil", "getPartUrlUploadWithoutSource: " + e.getMessage());
            }

            Context appContext = UploadDialog.this.context;
            FileDownloader.init(appContext);
            String url = "https://app100.upload.example//api/upload.class.asp?mode=app_upload_preview_xml" + "&server_no=" + item.serverNo;

            url = MathHelper.concat(url, urlTail);
            // book_type comes from the stored book info for type 13. For types 35 and 36 it is the
            // fourth '^'-separated field of options, so options needs at least four fields or the
            // split index throws.
            if (item.type == 13) {
                BookInfo bookInfo = item.loadBookInfo(dataSource);
                url += "&book_type=" + CoverUtils.getBookTypeXml(bookInfo.typeCode);
            } else if (item.type == 35)
                url += "&book_type=" + item.options.split("\\^")[3];
            else if (item.type == 36)
                url += "&book_type=" + item.options.split("\\^")[3];
            else url += "&book_type=" + item.getBookTypeName(appContext);

            HttpRequest2 request = new HttpRequest2(url);

            // The callback closes the data source only when the task has been cancelled. Other
            // paths close it themselves or leave it open.
            UploadRequest httpRequest = new UploadRequest(
                    2,
                    request,
                    true,
                    // closes the data source once the task has been cancelled
                    () -> {
                        if (isCancelled())
                            dataSource.connection.close();
                    });

            httpRequest.addPart("user_id", new StringPart(userId));
            httpRequest.addPart("basket_no", new StringPart(item.basketNo));

            String workPath = StoragePaths.tempPath + item.folderName;
            File workDir = new File(workPath);
            if (!workDir.isDirectory())
                FileUtils.createDirectory(StoragePaths.tempPath + item.folderName);

            // Re-adds the folder path with a trailing slash so file names can be appended
            // directly.
            workPath = StoragePaths.tempPath + item.folderName + "/";

            // Type 0 builds one document from the first page and moves every later page into it.
            // Page p (0-based) is named with p + 1: p = 11 gives "papp_0012.<ext>" and
            // "12_preview.jpg". Extensions are lowercased with Locale.ENGLISH so the result does
            // not depend on the device language.
            if (item.type == 0) {
                if (item.pages.size() > 0) {
                    MediaFile firstFile = item.pages.get(0);
                    XmlPageBuilder previewPage = new XmlPageBuilder(appContext);
                    previewPage.addPage(firstFile, sUrl, "papp_0001." + firstFile.getExtension().toLowerCase(Locale.ENGLISH), "01_preview." + "jpg");

                    for (int p = 1; p < item.pages.size(); ++p) {
                        MediaFile mediaFile = item.pages.get(p);
                        XmlPageBuilder page = new XmlPageBuilder(appContext);
                        page.addPage(mediaFile, sUrl, String.format("papp_%04d.%s", (p + 1), mediaFile.getExtension().toLowerCase(Locale.ENGLISH)), String.format("%02d_preview.%s", (p + 1), "jpg"));

                        // move the page into the preview document and update its image count
                        Node pageNode = previewPage.document.adoptNode(page.pageNode);
                        // adoptNode was needed first, because a node created by another Document
                        // cannot be appended here.
                        previewPage.bookNode.appendChild(pageNode);
                        // The count grows by each later page's sampleRate. The attribute is
                        // replaced on every pass, so the last value written covers all pages.
                        previewPage.imageCount += mediaFile.sampleRate;
                        Node countAttribute = previewPage.document.createAttribute("imagecount");
                        countAttribute.setTextContent("" + previewPage.imageCount);
                        previewPage.bookNode.getAttributes().setNamedItem(countAttribute);
                    }

                    String savePath = MathHelper.concat(workPath, "print.xml");

                    // Write errors here are only printed. A print.xml that was never written is
                    // caught by the existence check after the type branches.
                    try {
                        // write xml
                        File pageFile = new File(savePath);
                        if (!FileUtils.isFileReady(pageFile))
                            pageFile.createNewFile();

                        FileOutputStream outs = new FileOutputStream(pageFile);

                        // create transformer factory
                        TransformerFactory transformerFactory = TransformerFactory.newInstance();

                        // creating transformer
                        Transformer transformer = transformerFactory.newTransformer();

                        // tranforming into xml file
                        DOMSource source = new DOMSource(previewPage.document);

                        StreamResult result = new StreamResult(outs);

                        transformer.transform(source, result);

                        outs.close();
                    } catch (TransformerConfigurationException tce) {
                        tce.printStackTrace();
                    } catch (TransformerException te) {
                        te.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (item.type == 12) {
                // A failed print export marks count as -1 and returns failure before any request
                // is sent.
                if (!uploadPrint(dataSource, item, workPath)) {
                    count = -1;
                    return 1;
                }
            } else if (item.type == 9) {
                CalendarProduct calendar = item.loadCalendar(dataSource);
                Vector<CalendarPage> pages = calendar.getPages(appContext, false);
                BelrarelWriter pdl = new BelrarelWriter(appContext);
                // Every calendar page must be prepared and then accepted by the writer. The first
                // page that fails records which design files are missing, closes the connection,
                // sets count to -1 and returns 1. belrarel.xml is written only after every page
                // passes.
                for (int p = 0; p < pages.size(); ++p) {
                    CalendarPage page = pages.get(p);
                    String detail;

                    if (!page.prepared) {
                        errorText = calendar.name + " " + CoverUtils.formatDate(calendar.date) + " 달력 업로드에 실패 하였습니다.";
                        detail = "배경:" + page.backgroundName + "그리드:" + page.stickerName + "레이아웃:" + page.layoutName;
                        if (page.backgroundFile == null)
                            detail = MathHelper.concat(detail, " 배경 오류 ");
                        if (page.layoutFile == null)
                            detail = MathHelper.concat(detail, " 레이아웃 오류 ");
                        if (page.stickerFile == null)
                            detail = MathHelper.concat(detail, " 그리드 오류 ");
                        if (page.pageFile == null)
                            detail = MathHelper.concat(detail, " 페이지 오류 ");
                        if (page.stickerImages.size() == 0 || page.stickerImages == null)
                            detail = MathHelper.concat(detail, " 그리드 이미지오류 ");
                        errorMessage = PathJoiner.joinPath(new StringBuilder(), "포토달력 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.", detail);
                        dataSource.connection.close();
                        count = -1;
                        return 1;
                    }
                    page.prepare(item.sizeCode, appContext);
                    // Only pages the writer reports as written continue; anything else is treated
                    // as a failure below.
                    if (pdl.isWritten(page.pageFile))
                        continue;
                    errorText = calendar.name + " " + CoverUtils.formatDate(calendar.date) + " 달력 업로드에 실패 하였습니다.";
                    detail = "배경 :" + page.backgroundName + "그리드 :" + page.stickerName + "레이아웃 :" + page.layoutName;
                    if (pdl.rootNode == null)
                        detail = MathHelper.concat(detail, " 노드 오류 ");
                    if (page.pageFile == null)
                        detail = MathHelper.concat(detail, " 페이지 오류 ");
                    if (page.backgroundFile == null)
                        detail = MathHelper.concat(detail, " 배경 오류 ");
                    if (page.layoutFile == null)
                        detail = MathHelper.concat(detail, " 레이아웃 오류 ");
                    if (page.stickerFile == null)
                        detail = MathHelper.concat(detail, " 그리드 오류 ");
                    if (page.stickerImages.size() == 0 || page.stickerImages == null)
                        detail = MathHelper.concat(detail, " 그리드 이미지오류 ");
                    errorMessage = PathJoiner.joinPath(new StringBuilder(), "포토달력 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.", detail);
                    dataSource.connection.close();
                    count = -1;
                    return 1;
                }
                pdl.write(workPath + "belrarel.xml");
            } else if (item.type == 10) {
                // Types 10 and 18 return failure without changing count.
                if (!uploadStickers(dataSource, item, workPath)) return 1;
            } else if (item.type == 18) {
                if (!uploadPhoto(dataSource, item, workPath)) return 1;
            } else if (item.type == 21) {
                // These types attach their own built file as an "exml" part here.
                File f = BelrarelExporter.buildBelrarelFile(appContext, dataSource, item, workPath);
                httpRequest.addPart("exml", new FilePart(f));
            } else if (item.type == 25) {
                File f = BelrarelExporter.buildPhotoCardXml(appContext, dataSource, item, workPath);
                httpRequest.addPart("exml", new FilePart(f));
            } else if (item.type == 26) {
                File f = BelrarelExporter.buildBelrarelXml(appContext, dataSource, item, workPath);
                httpRequest.addPart("exml", new FilePart(f));
            } else if (item.type == 30) {
                File f = BelrarelExporter.buildExportXml(appContext, dataSource, item, workPath);
                httpRequest.addPart("exml", new FilePart(f));
            } else if (item.type == 27) {
                NameStickerItem stickerItem = item.loadNameSticker(dataSource);
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document document = db.newDocument();

                // Type 27 builds a single-page name-sticker belrarel in points. 396.850403 x
                // 566.929138 pt is 140 x 200 mm, which matches the background file name.
                Element rootElement = document.createElement("belrarel");
                rootElement.setAttribute("version", "3.5");
                rootElement.setAttribute("unit", "point");
                document.appendChild(rootElement);
                Element tempAttribute1 = document.createElement("creator");
                tempAttribute1.setTextContent("bleed convertor(belrarel generator)");
                rootElement.appendChild(tempAttribute1);
                Element tempAttribute2 = document.createElement("lastupdate");
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                tempAttribute2.setTextContent(dateFormat.format(new Date()));
                rootElement.appendChild(tempAttribute2);
                Element bookNode = document.createElement("book");
                bookNode.setAttribute("count", "1");
                rootElement.appendChild(bookNode);

                Element pageNode = document.createElement("page");
                pageNode.setAttribute("width", "396.850403");
                pageNode.setAttribute("height", "566.929138");
                pageNode.setAttribute("color", "rgb(255,255,255)");
                bookNode.appendChild(pageNode);

                Element infoNode = document.createElement("info");
                infoNode.setAttribute("image-frame-count", String.valueOf(stickerItem.getCount()));
                pageNode.appendChild(infoNode);
                Element marginNode = document.createElement("margin");
                marginNode.setAttribute("bleed", "0.000000 0.000000 0.000000 0.000000");
                marginNode.setAttribute("text-cut", "0.000000 0.000000 0.000000 0.000000");
                pageNode.appendChild(marginNode);

                String w = String.valueOf(stickerItem.getFrameWidth());
                String h = String.valueOf(stickerItem.getFrameHeight());
                // Text frame width: 56.692913 pt is 20 mm for layoutType 0, and 73.70079 pt is 26
                // mm otherwise.
                String tw = String.valueOf(stickerItem.layoutType == 0 ? 56.692913f : 73.70079f);

                // Frame i is mapped to a sticker by subtracting each sticker's lineCount until the
                // index goes negative. With lineCounts 3 and 2, frames 0–2 use sticker 0 and
                // frames 3–4 use sticker 1.
                for (int i = 0; i < stickerItem.getCount(); i++) {
                    int index = i;
                    StickerText sticker = null;
                    int stickerCount = stickerItem.getStickerCount();
                    for (int j = 0; j < stickerCount; j++) {
                        index -= stickerItem.stickers.get(j).lineCount;
                        if (index < 0) {
                            sticker = stickerItem.stickers.get(j);
                            break;
                        }
                    }

                    Element imageFrame = document.createElement("image");
                    imageFrame.setAttribute("id", "");
                    imageFrame.setAttribute("type", "picture");
                    imageFrame.setAttribute("filename", sticker.fileName);
                    imageFrame.setAttribute("src", "res:background");
                    NameStickerItem.StickerPosition pos = stickerItem.getPosition(i);
                    // Coordinates are stored as strings at once, so shifting pos for the text
                    // frames later does not change the image frame.
                    imageFrame.setAttribute("x", String.valueOf(pos.posX));
                    imageFrame.setAttribute("y", String.valueOf(pos.posY));
                    imageFrame.setAttribute("width", w);
                    imageFrame.setAttribute("height", h);
                    imageFrame.setAttribute("angle", "0.000000");
                    pageNode.appendChild(imageFrame);

                    Element textFrame = document.createElement("textFrame");
                    textFrame.setAttribute("id", "");
                    textFrame.setAttribute("publogapp_option", "");
                    pos = stickerItem.getPosition(i);
                    // Text sits to the right of the image frame: 31.181103 pt for layoutType 0,
                    // 40.535435 pt otherwise. The vertical offset depends on the sticker kind and
                    // the text length.
                    pos.posX += stickerItem.layoutType == 0 ? 31.181103f : 40.535435f;
                    textFrame.setAttribute("x", String.valueOf(pos.posX));
                    pos.posY += stickerItem.lineOffset(sticker.kind, true, sticker.text.length());
                    textFrame.setAttribute("y", String.valueOf(pos.posY));
                    textFrame.setAttribute("width", tw);
                    textFrame.setAttribute("height", String.valueOf(stickerItem.lineHeight(sticker.kind, true)));
                    textFrame.setAttribute("angle", "0.000000");
                    pageNode.appendChild(textFrame);

                    Element rect = document.createElement("rect");
                    rect.setAttribute("radius", "0");
                    rect.setAttribute("style", "fill:none;fill-opacity:1;stroke:none;stroke-width:0.1;stroke-opacity:1;stroke-dash:solid;stroke-join:miter;stroke-cap:butt;stroke-start-anchor:none;stroke-end-anchor:none;");
                    textFrame.appendChild(rect);

                    Element text = document.createElement("text");
                    // The last flag of fontSizeFor is false for the first line and true for the
                    // second line below.
                    text.setAttribute("style", "font-family:'" + sticker.fontName() + "';font-size:" + StickerText.fontSizeFor(stickerItem.layoutType, sticker.kind, sticker.sizeCode, sticker.text.length(), false) + ";text-align:center;vertical-align:top;text-orientation:horizontal;color:rgb(0,0,0);text-tab:50.000000;");
                    textFrame.appendChild(text);

                    // The text goes in as CDATA, so markup characters in it are kept as written
                    // instead of becoming entities.
                    text.appendChild(document.createCDATASection(sticker.text));

                    // Kind 1 stickers get a second text frame for secondText, placed by the
                    // non-first-line offset and height.
                    if (sticker.kind == 1) {
                        textFrame = document.createElement("textFrame");
                        textFrame.setAttribute("id", "");
                        textFrame.setAttribute("publogapp_option", "");
                        pos = stickerItem.getPosition(i);
                        pos.posX += stickerItem.layoutType == 0 ? 31.181103f : 40.535435f;
                        textFrame.setAttribute("x", String.valueOf(pos.posX));
                        pos.posY += stickerItem.lineOffset(sticker.kind, false, 0);
                        textFrame.setAttribute("y", String.valueOf(pos.posY));
                        textFrame.setAttribute("width", tw);
                        textFrame.setAttribute("height", String.valueOf(stickerItem.lineHeight(sticker.kind, false)));
                        textFrame.setAttribute("angle", "0.000000");
                        pageNode.appendChild(textFrame);

                        rect = document.createElement("rect");
                        rect.setAttribute("radius", "0");
                        rect.setAttribute("style", "fill:none;fill-opacity:1;stroke:none;stroke-width:0.1;stroke-opacity:1;stroke-dash:solid;stroke-join:miter;stroke-cap:butt;stroke-start-anchor:none;stroke-end-anchor:none;");
                        textFrame.appendChild(rect);

                        text = document.createElement("text");
                        text.setAttribute("style", "font-family:'" + sticker.fontName() + "';font-size:" + StickerText.fontSizeFor(stickerItem.layoutType, sticker.kind, sticker.sizeCode, sticker.text.length(), true) + ";text-align:center;vertical-align:top;text-orientation:horizontal;color:rgb(0,0,0);text-tab:50.000000;");
                        textFrame.appendChild(text);

                        text.appendChild(document.createCDATASection(sticker.secondText));
                    }
                }

                Element layersElement = document.createElement("layers");
                pageNode.appendChild(layersElement);
                Element layerNode = document.createElement("layer");
                layerNode.setAttribute("name","bottom");
                layerNode.setAttribute("ctrl","noprint lock ");
                layersElement.appendChild(layerNode);
                Element imageNode = document.createElement("image");
                imageNode.setAttribute("id","");
                imageNode.setAttribute("type","background");
                imageNode.setAttribute("filename","140x200_sticker_index.png");
                imageNode.setAttribute("src","res:background");
                imageNode.setAttribute("x","0.000000");
                imageNode.setAttribute("y","0.000000");
                imageNode.setAttribute("width","396.850403");
                imageNode.setAttribute("height","566.929138");
                imageNode.setAttribute("angle","0.000000");
                layerNode.appendChild(imageNode);
                Element topLayerNode = document.createElement("layer");
                topLayerNode.setAttribute("name","top");
                topLayerNode.setAttribute("ctrl","noprint lock ");
                layersElement.appendChild(topLayerNode);
                imageNode = document.createElement("image");
                imageNode.setAttribute("id","");
                imageNode.setAttribute("type","icon");
                imageNode.setAttribute("filename", stickerItem.baseName() + "_namesticker_print.png");
                imageNode.setAttribute("src","res:icon");
                imageNode.setAttribute("x","0.000000");
                imageNode.setAttribute("y","0.000000");
                imageNode.setAttribute("width","396.850403");
                imageNode.setAttribute("height","566.929138");
                imageNode.setAttribute("angle","0.000000");
                layerNode.appendChild(imageNode);

                String savePath = PathJoiner.joinPath(new StringBuilder(), workPath, "belrarel.xml");

                // write xml
                File pageFile = new File(savePath);
                if (!FileUtils.isFileReady(pageFile))
                    pageFile.createNewFile();

                FileOutputStream outs = new FileOutputStream(pageFile);

                // create transformer factory
                TransformerFactory transformerFactory = TransformerFactory.newInstance();

                // creating transformer
                Transformer transformer = transformerFactory.newTransformer();

                // tranforming into xml file
                DOMSource source = new DOMSource(document);

                StreamResult result = new StreamResult(outs);

                transformer.transform(source, result);

                outs.close();

                // After serializing, every escaped &lt; and &gt; in the file is turned back into a
                // literal angle bracket, attribute values included.
                File tempFile = new File(savePath);
                String text = FileDownloader.readText(tempFile);
                text = text.replaceAll("&lt;", "<");
                text = text.replaceAll("&gt;", ">");
                FileDownloader.writeText(tempFile, text);

                // The finished file is registered on the request under the "exml" part name.
                FileRegistry.addFileEntry(new File(savePath), httpRequest, "exml");
            } else if (item.type == 11) {
                BelrarelExporter.widenPageLayout(appContext, dataSource, item, workPath);
            } else if (item.type == 8) {
                BelrarelExporter.exportBook(appContext, dataSource, item, workPath);
            } else if (item.type == 2) {
                BelrarelExporter.writePhotoXml(appContext, dataSource, item, "https://media-storage.example/AppStorage/", storageId, workPath);
            } else if (item.type == 13) {
                BelrarelExporter.buildPhotoFrameXml(appContext, dataSource, item, workPath);
            } else if (item.type == 20) {
                BelrarelExporter.exportCanvas(appContext, dataSource, item, workPath);
            } else if (item.type == 23) {
                BelrarelExporter.exportBigPrint(appContext, dataSource, item, workPath);
            } else if (item.type == 24) {
                BelrarelExporter.exportAluminum(appContext, dataSource, item, workPath);
            } else if (item.type == 29) {
                BelrarelExporter.buildMaskBelrarel(appContext, dataSource, item, workPath);
            } else if (item.type == 28) {
                BelrarelExporter.writeDiagonalBelrarel(appContext, dataSource, item, workPath);
            } else if (item.type == 3) {
                BelrarelExporter.exportImageFrames(appContext, dataSource, item, workPath);
            } else if (item.type == 5) {
                BelrarelExporter.writeBelrarelFile(dataSource, item, sUrl, workPath);
            } else if (item.type == 6) {
                BelrarelExporter.exportBelrarel(dataSource, item, sUrl, workPath);
            } else if (item.type == 7 || item.type == 17) {
                BelrarelExporter.exportPhotoPack(appContext, dataSource, item, sUrl, workPath);
            } else if (item.type == 14) {
                BelrarelExporter.writeBelrarelXml(dataSource, item, sUrl, workPath);
            } else if (item.type == 19) {
                BelrarelExporter.exportBelrarelFile(appContext, dataSource, item, sUrl, workPath);
            } else if (item.type == 16) {
                BelrarelExporter.exportBelrarelWithContext(appContext, dataSource, item, sUrl, workPath);
            } else if (item.type == 22) {
                BelrarelExporter.writeBelrarelFile2(appContext, dataSource, item, sUrl, workPath);
            } else if (item.type == 15) {
                BelrarelExporter.exportPreviewFrames(appContext, dataSource, item, sUrl, workPath);
            }

            // The name must match what the branch above wrote: print.xml for type 0, photo.xml for
            // type 2, belrarel.xml for every other type.
            String fullPath;
            if (item.type == 0)
                fullPath = workPath + "print.xml";
            else if (item.type == 2)
                fullPath = workPath + "photo.xml";
            else fullPath = workPath + "belrarel.xml";

            File file = new File(fullPath);
            if (!file.exists()) {
                String failText = item.getDisplayName(appContext) + " 업로드에 실패 하였습니다.";
                throw new ExportException(failText, "디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }
            String text = FileDownloader.readText(file);
            // Every .heic/.heif reference, in any letter case, is rewritten to .jpg before upload.
            text = text.replaceAll("(?i).heic", ".jpg");
            text = text.replaceAll("(?i).heif", ".jpg");
            FileDownloader.writeText(file, text);

            File checkedFile = new File(fullPath);
            // The existence check runs again after the file is rewritten, before it is attached.
            if (!checkedFile.exists()) {
                String failText = item.getDisplayName(appContext) + " 업로드에 실패 하였습니다.";
                throw new ExportException(failText, "디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
            }
            httpRequest.addPart("exml", new FilePart(checkedFile));

            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fullPath));

            byte[] data = new byte[bis.available()];
            bis.close();

            MessageDigest sh = MessageDigest.getInstance("SHA-256");
            sh.update(data);
            byte byteData[] = sh.digest();

            // convert the digest to hex format
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < byteData.length; i++) {
                // Each byte is masked to 0–255 and 0x100 is added so there are always three hex
                // digits, then the first is dropped. 0x0a becomes "10a" and then "0a", giving 64
                // characters for SHA-256.
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }

            String hash = sb.toString();
            httpRequest.addPart("hash", new StringPart(hash));

            // A cancel before sending closes the connection and returns 3 without any network
            // call.
            if (isCancelled()) {
                dataSource.connection.close();
                return 3;
            }

            request.body = httpRequest;

            HttpClient client = FileDownloader.createClient();
            HttpResponse2 response2 = executeRequest(client, request);

            // After a cancel during the request, 3 is returned here with no explicit close; the
            // request callback closes the data source when cancelled.
            if (isCancelled()) {
                return 3;
            }

            HttpResponse response = response2.getResponse();
            // uploadMode and itemType are set before the result checks, so failUpload and
            // reportError see this upload's values.
            uploadMode = "app_upload_preview_xml";
            itemType = item.type;

            if (response == null) {
                failUpload();
                return 1;
            }

            byte[] bytes = response.getBody();
            // The body is decoded as EUC-KR before parsing. A response without a "result" key
            // makes getString throw JSONException, which leaves this method.
            UploadDialog.this.response = FileDownloader.decode(bytes, "euc-kr");
            JSONObject jsonObject = new JSONObject(UploadDialog.this.response);
            String result = jsonObject.getString("result");

            // Any result other than "success" is reported with the raw response and counted as a
            // failure.
            if (!result.equals("success")) {
                UploadDialog.reportError(UploadDialog.this, item.type, "app_upload_preview_xml", userId, item.basketNo, UploadDialog.this.response, "미리보기 파일 업로드에 실패했습니다.");
                failUpload();
                return 1;
            }

            // On success, progress moves up by one and is published, and the item is stored as
            // uploadStatus 2 through markUploaded.
            ++progress;
            publishProgress();
            item.uploadStatus = 2;
            dataSource.markUploaded(item);
            return 2;
        }
    }
}
