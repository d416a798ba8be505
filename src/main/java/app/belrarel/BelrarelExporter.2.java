package app.belrarel;

import android.content.Context;
import android.graphics.BitmapFactory;
import basket.BasketInfo;
import photo.db.UploadSession;
import image.FourCutImage;
import model.CartItem;
import model.ImageItem;
import app.book.model.PackageWriter;
import fenralix.app.diagonal.DiagonalDocument;
import fenralix.app.diagonal.DiagonalDocument.DiagonalFrame;
import fenralix.app.diagonal.DiagonalDocument.DiagonalLayer;
import fenralix.app.fourcut.FourCutItem;
import app.storage.FileUtils;
import app.storage.StoragePaths;
import app.storage.UrlBuilder;
import app.upload.UploadDialog;
import app.aluminum.util.MathHelper;
import app.aluminum.util.NodeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;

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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 업로드용 belrarel.xml 디자인 파일을 생성합니다.
 */
public class BelrarelExporter {

    /**
     * Adds an image element to each frame of the diagonal document, rebuilds root as low layers,
     * frames, high layers, then validates and saves. Frames and images are read by the same index,
     * so images needs at least as many entries as frames.
     */
    public static void writeDiagonalBelrarel(Context context, UploadSession uploadSession, CartItem cartItem, String destinationDir) throws ExportException {
        BasketInfo basketInfo = cartItem.getBasketInfo(uploadSession);
        DiagonalDocument diagonalDocument = basketInfo.toDocument(context);

        PackageWriter belrarelWriter = new PackageWriter(context);

        String fitMode = basketInfo.fitMode;

        ArrayList<Node> imageFrames = new ArrayList<>();
        ArrayList<Node> layers = new ArrayList<>();

        Element rootElement = (Element) diagonalDocument.root;

        for (int i = 0; i < diagonalDocument.frames.size(); i++) {
            DiagonalFrame imageFrame = diagonalDocument.frames.get(i);
            ImageItem imageContent = diagonalDocument.images.get(i);

            if (imageContent == null) {
                continue;
            }

            try {
                Element imageElement = diagonalDocument.document.createElement("image");

                // Only selected images get x, y, width and height; unselected ones are written
                // with align "outer". Here width is offsetY minus offsetX and height is zoom minus
                // rotation.
                if (imageContent.selected) {
                    float x = imageContent.offsetX;
                    float y = imageContent.rotation;
                    float width = imageContent.offsetY - x;
                    float height = imageContent.zoom - y;

                    // In width mode imageContent is rewritten in place: crop fields are swapped
                    // and offsetX, offsetY, rotation and zoom are recomputed. Running this again
                    // on the same item starts from the rewritten values.
                    if (fitMode.equals("width")) {
                        // 가로 기준: 크롭 영역을 90도 회전한 좌표로 바꾸고 첫 프레임에 맞춰 위치를 다시 계산
                        float warningPaperWidth;
                        float warningPaperHeight;

                        float photoWidth;
                        float photoHeight;

                        photoWidth = imageContent.cropY;
                        photoHeight = imageContent.cropX;
                        warningPaperWidth = imageContent.cropHeight;
                        warningPaperHeight = imageContent.cropWidth;

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imageContent.path, options);

                        float finalPhotoWidth = options.outWidth;
                        float finalPhotoHeight = options.outHeight;

                        float frameWidth;
                        float frameHeight;

                        // When orderIndex is a multiple of 180 the decoded size is used as is;
                        // otherwise width and height are swapped. Both branches take the frame
                        // size from frame 0.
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

                        imageContent.cropX = finalPhotoHeight - warningPaperWidth;
                        imageContent.cropY = finalPhotoHeight - warningPaperHeight;

                        imageContent.cropHeight = photoWidth;
                        imageContent.cropWidth = photoHeight;

                        // Float division, so a zero crop span yields Infinity or NaN rather than
                        // an exception. With frame width 300 and span 150, the rate is 2.
                        float fitHorizontalRate = frameWidth / (imageContent.cropY - imageContent.cropX);
                        float fitVerticalRate = frameHeight / (imageContent.cropHeight - imageContent.cropWidth);

                        // With frame x 10, cropX 20 and rate 2, offsetX is 10 - 40 = -30, and
                        // offsetY is -30 + 2 × finalPhotoHeight.
                        imageContent.offsetX = diagonalDocument.frames.get(0).x - imageContent.cropX * fitHorizontalRate;
                        imageContent.offsetY = imageContent.offsetX + (fitHorizontalRate * finalPhotoHeight);

                        imageContent.rotation = diagonalDocument.frames.get(0).y - imageContent.cropWidth * fitVerticalRate;
                        imageContent.zoom = imageContent.rotation + (fitVerticalRate * finalPhotoWidth);

                        x = imageContent.offsetX;
                        y = imageContent.rotation;
                        width = imageContent.offsetY - x;
                        height = imageContent.zoom - y;
                    }

                    // float + "" uses Float.toString, so very large or small values come out in
                    // exponent form such as "1.0E-4".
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


                Node fileNameAttribute = diagonalDocument.document.createAttribute("filename");
                fileNameAttribute.setTextContent(imageContent.label + "." + imageContent.getExtension().toLowerCase(Locale.ENGLISH));
                imageElement.getAttributes().setNamedItem(fileNameAttribute);


                Node srcAttribute = diagonalDocument.document.createAttribute("src");
                String testPath = "https://media-storage.example/ImageStorage/";
                // filename and src end with the same lowercased label and extension.
                String testPath1 = UploadDialog.statusMessage;
                testPath1 = UrlBuilder.build(testPath, UploadDialog.statusMessage);
                srcAttribute.setTextContent(testPath1 + imageContent.label + "." + imageContent.getExtension().toLowerCase(Locale.ENGLISH));
                imageElement.getAttributes().setNamedItem(srcAttribute);

                // Decoded again, so src-width and src-height are the file's own pixel size, never
                // swapped for orientation.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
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

                // The added 90 stays on imageContent. Only 0, 90, 180, 270 and 360 get text below;
                // any other value leaves rotate-flip attached with no text.
                if (fitMode.equals("width")) {
                    imageContent.orderIndex += 90;
                }


                Node rotateFlipAttribute = diagonalDocument.document.createAttribute("rotate-flip");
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

                // imageElement was created by diagonalDocument.document. It must be adopted by the
                // document that owns imageFrame.element before appendChild, or the DOM rejects a
                // node from another document.
                diagonalDocument.frameDocument.adoptNode(imageElement);

                imageFrame.element.appendChild(imageElement);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // The deep clone is taken after the image element is appended, so the copy carries it.
            // When an exception was caught, the copy still goes in, with whatever attributes were
            // set. A frame skipped by the null check above never reaches this line, so it is gone
            // once the imageFrame children are removed from root.
            imageFrames.add(imageFrame.element.cloneNode(true));
        }

        if (diagonalDocument.layers.size() > 0) {
            for (DiagonalLayer layerContent : diagonalDocument.layers) {
                layers.add(layerContent.element.cloneNode(true));
            }
        }


        // Root order ends up as: low layers, then the cloned frames, then high layers. Matching is
        // by substring of id, so an id containing both words is added twice and one containing
        // neither is not re-added. The original layer elements are not removed here.
        for (int n = 0; n < layers.size(); n++) {
            if (((Element) layers.get(n)).getAttribute("id").contains("low")) {
                diagonalDocument.document.adoptNode(layers.get(n));
                rootElement.appendChild(layers.get(n));
            }
        }

        // Walks backwards so removing a child does not shift the indexes still to be visited. Only
        // direct children of root named imageFrame are removed.
        for (int n = NodeUtil.lastChildIndex(diagonalDocument.root, Node.ELEMENT_NODE); n >= 0; n--) {
            Node frameNode = diagonalDocument.root.getChildNodes().item(n);
            if (frameNode.getNodeType() == Node.ELEMENT_NODE) {
                if (frameNode.getNodeName().equals("imageFrame")) {
                    diagonalDocument.root.removeChild(frameNode);
                }
            }
        }

        for (int n = 0; n < imageFrames.size(); n++) {
            diagonalDocument.document.adoptNode(imageFrames.get(n));
            rootElement.appendChild(imageFrames.get(n));
        }


        for (int n = 0; n < layers.size(); n++) {
            if (((Element) layers.get(n)).getAttribute("id").contains("high")) {
                diagonalDocument.document.adoptNode(layers.get(n));
                rootElement.appendChild(layers.get(n));
            }
        }

        // Validation failure throws ExportException before anything is saved.
        if (!belrarelWriter.validateDocument(diagonalDocument.root)) {
            throw new ExportException("원목사선액자 업로드에 실패 하였습니다.", "디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
        }

        // destinationDir is joined without a separator, so it must already end with one.
        belrarelWriter.saveToFile(destinationDir + "belrarel.xml");
    }

    /**
     * Fills every book/page/imageFrame in the four-cut template with an image and a thumbnail
     * element, then writes the result. Checked parsing and IO errors are only logged.
     */
    public static void writeBelrarelFile(Context context, UploadSession uploadSession, CartItem cartItem, String serverDestPath, String belrarelFileName) {

        // The four-cut item is created once and cached on cartItem for later calls.
        if (cartItem.fourCutItem == null) cartItem.fourCutItem = uploadSession.createFourCut(cartItem.itemId, context);

        FourCutItem temp = cartItem.fourCutItem;
        String finalString = null;

        String zipFilePath = MathHelper.concat(belrarelFileName, "belrarel.xml");

        String clName;
        ArrayList<FourCutImage> images;

        clName = temp.xmlName;
        images = temp.images;

        FileInputStream in = null;

        try {
            in = new FileInputStream(StoragePaths.fourCutXmlDir + clName);

            DocumentBuilderFactory dbFactoty = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = null;
            dBuilder = dbFactoty.newDocumentBuilder();

            Document doc = null;
            doc = dBuilder.parse(in);

            NodeList nList = doc.getDocumentElement().getChildNodes();
            // imageCount counts imageFrame elements across all pages in document order. images
            // needs one entry per frame. A shorter list makes images.get throw
            // IndexOutOfBoundsException, which none of the catches below handle, so no file is
            // written.
            int imageCount = 0;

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
                                                float fWidth = Float.parseFloat(fElem.getAttributes().getNamedItem("width").getTextContent());
                                                float fHeight = Float.parseFloat(fElem.getAttributes().getNamedItem("height").getTextContent());

                                                float fX = Float.parseFloat(fElem.getAttributes().getNamedItem("x").getTextContent());
                                                float fY = Float.parseFloat(fElem.getAttributes().getNamedItem("y").getTextContent());

                                                FourCutImage ii = images.get(imageCount);

                                                Element imageElem = doc.createElement("image");

                                                // %04d zero-pads the index to four digits, giving
                                                // "pp_0003." followed by the lowercased name.
                                                String idx = String.format("%04d.", imageCount);
                                                imageElem.setAttribute("filename", "pp_" + idx + ii.getName().toLowerCase(Locale.ENGLISH));

                                                String testPath = "https://media-storage.example/ImageStorage/";
                                                String testPath1 = UploadDialog.statusMessage;
                                                testPath1 = UrlBuilder.build(testPath, UploadDialog.statusMessage);
                                                imageElem.setAttribute("src", testPath1 + "pp_" + String.format("%04d.", imageCount) + ii.getName().toLowerCase(Locale.ENGLISH));

                                                imageElem.setAttribute("src-width", Integer.toString(ii.getWidth()));
                                                imageElem.setAttribute("src-height", Integer.toString(ii.getHeight()));

                                                // With frame width 200 and crop 100..300, the rate
                                                // is 1.0, and a unit width of 400 gives width
                                                // "400.0".
                                                float fitHorizontalRate = fWidth / (ii.cropRight - ii.cropLeft);
                                                float fitVerticalRate = fHeight / (ii.cropBottom - ii.cropTop);

                                                String finalWidth = ii.getUnitWidth() * fitHorizontalRate + "";
                                                String finalHeight = ii.getUnitHeight() * fitVerticalRate + "";

                                                // Evaluated left to right, so the arithmetic
                                                // finishes before + "" makes it a string. With fX
                                                // 50, cropLeft 100 and rate 0.5, finalX is "0.0".
                                                String finalX = fX - ii.cropLeft * fitHorizontalRate + "";
                                                String finalY = fY - ii.cropTop * fitVerticalRate + "";

                                                imageElem.setAttribute("x", finalX);
                                                imageElem.setAttribute("y", finalY);

                                                imageElem.setAttribute("width", finalWidth);
                                                imageElem.setAttribute("height", finalHeight);


                                                imageElem.setAttribute("angle", "0.0");

                                                // Any rotation other than 0, 90, 180 or 270 is
                                                // written as "none".
                                                switch (ii.rotation) {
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

                                                imageElem.setAttribute("align", "stretch");
                                                imageElem.setAttribute("filter", "color:none");

                                                fElem.appendChild(imageElem);

                                                Element thumbnailElem = doc.createElement("thumbnail");
                                                // The prefix increment is the only place imageCount
                                                // advances, and it runs after the image element has
                                                // used the old value. So the first frame gets
                                                // pp_0000 and thumbnail 01_preview.jpg, and the
                                                // second gets pp_0001 and 02_preview.jpg.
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
            // The declaration is omitted here and prepended by hand with encoding UTF-8.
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
            finalString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + stringWriter.toString();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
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
            // getBytes uses the platform default charset, which is UTF-8 on Android, so it matches
            // the declaration.
            os.write(finalString.getBytes());
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
