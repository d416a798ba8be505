package app.belrarel;

import app.aluminum.util.ImageHelper;
import app.aluminum.util.NodeUtil;

import android.content.Context;
import app.book.model.CartItem2;
import app.book.model.CouponBook;
import app.book.model.PackageWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import app.storage.FileUtils;
import app.storage.UrlBuilder;

import app.upload.UploadDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import photo.db.UploadSession;
import fenralix.app.kidsgom.BookPageBuilder;
import fenralix.app.kidsgom.KidsGomItem;
import app.images.ImageItem;
import app.paths.PathResolver;
import app.config.PathJoiner;

public class BelrarelExporter {

    // Builds belrarel.xml by adding an image and a thumbnail element to every image frame of the design.
    public static void writeBelrarelXml(UploadSession session, CartItem2 cartItem2, String bookDirName, String getRealFileDir) {
        if (cartItem2.couponBook == null) {
            cartItem2.couponBook = session.loadCouponBook(cartItem2.couponId);
        }
        CouponBook couponBook = cartItem2.couponBook;
        String filePath = ImageHelper.concat(getRealFileDir, "belrarel.xml");
        String designPathStr = couponBook.designPath;
        ArrayList<ImageItem> images = couponBook.images;

        String result = null;
        FileInputStream inputStream = null;

        // Parse the design XML and collect image layout data into a Document
        try {
            inputStream = new FileInputStream(PathResolver.resolve(designPathStr));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(inputStream);

            Element rootElement = document.getDocumentElement();

            NodeList bookList = rootElement.getChildNodes();
            // imageCount indexes couponBook.images in document order across all books and pages,
            // so the list needs at least one entry per imageFrame; a shorter list throws
            // IndexOutOfBoundsException, which none of the catch blocks below handle.
            int imageCount = 0;
            for (int i = 0; i < bookList.getLength(); i++) {
                // Only root > book > page > imageFrame is walked; frames nested any deeper are not
                // visited and do not use up an image.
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
                            float baseHeight = Float.parseFloat(frameNode.getAttributes().getNamedItem("height").getTextContent());
                            float posX = Float.parseFloat(frameNode.getAttributes().getNamedItem("x").getTextContent());
                            float posY = Float.parseFloat(frameNode.getAttributes().getNamedItem("y").getTextContent());

                            ImageItem item = images.get(imageCount);

                            Element frameImageElement = document.createElement("image");
                            // The file index is zero-based and padded to four digits, and the
                            // format itself adds the dot: index 3 with "IMG.JPG" gives
                            // "pp_0003.img.jpg".
                            frameImageElement.setAttribute("filename", "pp_" + String.format("%04d.", imageCount) + item.getFileName().toLowerCase(Locale.ENGLISH));
                            String uploadUrl = UploadDialog.statusMessage;
                            // The src ends with exactly the same name as the filename attribute,
                            // appended to the URL built from UploadDialog.statusMessage.
                            frameImageElement.setAttribute("src", UrlBuilder.build("https://storage.example/uploads/", uploadUrl) + "pp_" + String.format("%04d.", imageCount) + item.getFileName().toLowerCase(Locale.ENGLISH));
                            frameImageElement.setAttribute("src-width", Integer.toString(item.getSrcWidth()));
                            frameImageElement.setAttribute("src-height", Integer.toString(item.getSrcHeight()));
                            // These ratios map the item's crop box onto the frame. With a frame
                            // 150 wide, minX 100 and maxX 400, the ratio is 0.5. An 800-wide image
                            // then becomes 400 wide at x = posX - 50, so the crop box lands
                            // exactly on the frame.
                            float widthRatio = baseWidth / (item.maxX - item.minX);
                            float heightRatio = baseHeight / (item.maxY - item.minY);
                            float fittedWidth = item.getWidth() * widthRatio;
                            float fittedHeight = item.getHeight() * heightRatio;
                            frameImageElement.setAttribute("x", Float.toString(posX - item.minX * widthRatio));
                            frameImageElement.setAttribute("y", Float.toString(posY - item.minY * heightRatio));
                            frameImageElement.setAttribute("width", Float.toString(fittedWidth));
                            frameImageElement.setAttribute("height", Float.toString(fittedHeight));
                            frameImageElement.setAttribute("angle", "0.0");

                            // Any rotation other than 0, 90, 180 or 270 falls back to "none".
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
                            // This pre-increment is the only place imageCount advances, so it must
                            // stay after the image element is built. Thumbnails are therefore
                            // one-based: the frame holding pp_0000 gets 01_preview.jpg. From the
                            // 100th frame on, %02d yields three digits.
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
            // The transformer drops its own declaration and a fixed UTF-8 one is prepended below.
            // On Android getBytes() defaults to UTF-8, which keeps the bytes matching that
            // declaration.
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

        // Write the assembled XML string to belrarel.xml on disk
        try {
            File file = new File(filePath);
            // FileOutputStream truncates an existing file, so belrarel.xml is always fully
            // overwritten.
            if (FileUtils.exists(file) == false) file.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(result.getBytes());
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Builds every page, widens inside pages by the item's extra width and writes them to belrarel.xml.
    public static void widenPageLayout(Context context, UploadSession uploadSession, CartItem2 cartItem2, String getRealFileDir) throws ExportException {
        KidsGomItem item = cartItem2.toKidsGomItem(uploadSession);
        Vector<BookPageBuilder> pages = item.getPages(context);
        PackageWriter packageWriter = new PackageWriter(context);

        // One page that is not ready aborts the whole export. Pages already handed to
        // packageWriter are never finished.
        for (int i = 0; i < pages.size(); i++) {
            BookPageBuilder builder = pages.get(i);
            if (!builder.ready) {
                String message = "8x8 키즈곰곰북 업로드에 실패 하였습니다.";
                String description = "키즈곰곰북 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.";
                throw new ExportException(message, description);
            }
            builder.buildPage(cartItem2.basePath, context);

            // Only type 1 pages with a positive extraWidth are widened; all other pages are
            // written unchanged.
            if (builder.type == 1 && item.extraWidth > 0) {
                // Half the page width before widening is the split line. With a page width of 800
                // and extraWidth 40, the page becomes 840 wide. An element at x 500 moves to 540,
                // and one at x 300 stays put.
                float width = builder.getWidth() / 2;
                String newWidth = String.valueOf(Float.parseFloat(builder.pageNode.getAttributes().getNamedItem("width").getNodeValue()) + item.extraWidth);
                builder.pageNode.getAttributes().getNamedItem("width").setNodeValue(newWidth);
                for (int ii = 0; ii < builder.pageNode.getChildNodes().getLength(); ii++) {
                    Node node = builder.pageNode.getChildNodes().item(ii);
                    if (node.getNodeName().equals("image") && android.support.v4.media.a_2.d(node, "src", "res:background")) {
                        String currentFileName = node.getAttributes().getNamedItem("filename").getNodeValue();
                        // The extension is taken from the second dot-separated part of the last
                        // underscore segment. That segment must contain a dot, or fileSplitExt[1]
                        // throws.
                        String[] fileSplitFileName = currentFileName.split("_");
                        String[] fileSplitExt = fileSplitFileName[fileSplitFileName.length - 1].split("\\.");
                        String wholeFileNameExceptExt = "";
                        for (int iii = 0; iii < fileSplitFileName.length - 1; iii++) {
                            wholeFileNameExceptExt = PathJoiner.join(android.support.v4.media.a_2.b(wholeFileNameExceptExt), fileSplitFileName[iii], "_");
                        }
                        // The last underscore segment is replaced by item.suffix, and the
                        // extension is kept.
                        currentFileName = android.support.v4.media.a_2.b(wholeFileNameExceptExt).append(item.suffix).append(".").append(fileSplitExt[1]).toString();
                        builder.pageNode.getChildNodes().item(ii).getAttributes().getNamedItem("filename").setNodeValue(currentFileName);
                        float currentWidth = Float.parseFloat(node.getAttributes().getNamedItem("width").getNodeValue());
                        currentWidth += item.extraWidth;
                        builder.pageNode.getChildNodes().item(ii).getAttributes().getNamedItem("width").setNodeValue(String.valueOf(currentWidth));
                    } else if (node.getNodeName().equals("image") && android.support.v4.media.a_2.d(node, "src", "res:icon") || node.getNodeName().equals("imageFrame") || node.getNodeName().equals("textFrame")) {
                        float nodeX = Float.parseFloat(node.getAttributes().getNamedItem("x").getNodeValue());
                        int nodeAngle = (int) NodeUtil.getFloatAttribute(node, "angle");
                        // A rotated textFrame moves by half the extra width on either side of the
                        // split line.
                        if (node.getNodeName().equals("textFrame") && nodeAngle != 0) {
                            float currentPosX = nodeX + item.extraWidth / 2;
                            builder.pageNode.getChildNodes().item(ii).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(currentPosX));
                        } else if (nodeX > width) {
                            float currentPosX = nodeX + (item.extraWidth);
                            builder.pageNode.getChildNodes().item(ii).getAttributes().getNamedItem("x").setNodeValue(String.valueOf(currentPosX));
                            // Child images move with their frame. Children without an x attribute
                            // are skipped.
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

            if (!packageWriter.writeNode(builder.pageNode)) {
                StringBuilder titleBuilder = android.support.v4.media.a_2.b(PathJoiner.join(new StringBuilder(), item.title, " "));
                String message = ImageHelper.concat(titleBuilder.append("8x8").toString(), " 키즈곰곰북 업로드에 실패 하였습니다.");
                String description = "키즈곰곰북 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.";
                throw new ExportException(message, description);
            }
        }

        // getRealFileDir is joined by plain concatenation here, so it must end with a path
        // separator.
        packageWriter.finish(getRealFileDir + "belrarel.xml");
    }
}
