package app.belrarel;

import android.content.Context;

import photo.db.UploadSession;
import files.PathUtil;
import image.ImageItem;
import app.book.model.CartItem2;
import app.book.model.CaseDetail;
import app.book.model.PageImage;
import app.book.model.IxriTraLayout;
import resolver.PathResolver;
import app.storage.FileUtils;
import app.storage.UrlBuilder;
import app.upload.UploadDialog;
import app.aluminum.util.MathHelper;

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
 * Writes belrarel.xml files by filling the imageFrame elements of a layout XML. Frames are matched
 * to images by position only, so the image list and the frames must be in the same order.
 */
public class BelrarelExporter {

    /**
     * Reads the layout XML at the resolved case path and adds one image element to each
     * imageFrame. Each element is filled from the session's page images in order. The result is
     * written to belrarel.xml under idPath.
     */
    static public void exportImageFrames(Context context, UploadSession session, CartItem2 cartItem, String idPath) {
        CaseDetail caseDetail = cartItem.getCaseDetail();
        PathResolver pathResolver = new PathResolver(context, caseDetail);
        ArrayList<PageImage> imageSetList = session.getPageImages(cartItem.id);

        String srcPcBelrarelXmlPath = MathHelper.concat(idPath, "belrarel.xml");
        FileInputStream fis = null;

        String xmlString = null;
        try {
            fis = new FileInputStream((String) pathResolver.path);

            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = docBuilder.parse(fis);

            Element eleBook = doc.getDocumentElement();
            NodeList bookNodeList = eleBook.getChildNodes();
            int idx = 0;
            // Only this exact nesting is visited: book elements directly under the root, page
            // elements directly under a book, and imageFrame elements directly under a page.
            // Anything nested deeper or named differently is skipped, and text and whitespace
            // nodes are skipped too.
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
                                                // width, height, x and y must all be present and
                                                // numeric. A missing attribute makes getNamedItem
                                                // return null, and a bad number throws
                                                // NumberFormatException. Neither is caught here.
                                                float ifWidth = Float.parseFloat(frameNode.getAttributes().getNamedItem("width").getTextContent());
                                                float ifHeight = Float.parseFloat(frameNode.getAttributes().getNamedItem("height").getTextContent());
                                                float ifX = Float.parseFloat(frameNode.getAttributes().getNamedItem("x").getTextContent());
                                                float ifY = Float.parseFloat(frameNode.getAttributes().getNamedItem("y").getTextContent());

                                                // idx counts imageFrame elements across every page
                                                // in document order, and it indexes imageSetList.
                                                // The list must hold at least one entry per frame,
                                                // because a shorter list throws
                                                // IndexOutOfBoundsException out of this method,
                                                // since no catch below handles it.
                                                PageImage imageSet = imageSetList.get(idx);
                                                // A width of 0 means the dimensions have not been
                                                // read yet. src-width, src-height and the fit maths
                                                // below all depend on them, so they are loaded
                                                // first.
                                                if (imageSet.width == 0) {
                                                    imageSet.loadDimensions();
                                                }
                                                Element eleImage = doc.createElement("image");
                                                // The index is zero-padded to four digits, so idx 7
                                                // with a JPG source gives "pc_0007.jpg".
                                                // Locale.ENGLISH keeps lowercasing independent of
                                                // the device locale, for example the Turkish dotted
                                                // and dotless i. The same name is built again for
                                                // src below, so the two must stay in step.
                                                eleImage.setAttribute("filename", "pc_" + String.format("%04d.", idx) + imageSet.getExtension().toLowerCase(Locale.ENGLISH));

                                                String storageBaseUrl = "https://photo-storage.example/BookStorage/";
                                                eleImage.setAttribute("src", UrlBuilder.build(storageBaseUrl, UploadDialog.statusMessage) + "pc_" + String.format("%04d.", idx) + imageSet.getExtension().toLowerCase(Locale.ENGLISH));

                                                eleImage.setAttribute("src-width", Integer.toString(imageSet.width));
                                                eleImage.setAttribute("src-height", Integer.toString(imageSet.height));

                                                if (imageSet.cropped) {
                                                    // Crop edges are added to the frame origin, and the
                                                    // size is the crop span. For example, cropLeft 10
                                                    // and cropRight 110 give a width of 100 at ifX + 10.
                                                    eleImage.setAttribute("x", Float.toString(ifX + imageSet.cropLeft));
                                                    eleImage.setAttribute("y", Float.toString(ifY + imageSet.cropTop));
                                                    eleImage.setAttribute("width", Float.toString(imageSet.cropRight - imageSet.cropLeft));
                                                    eleImage.setAttribute("height", Float.toString(imageSet.cropBottom - imageSet.cropTop));
                                                } else {
                                                    int imageWidth = imageSet.width;
                                                    int imageHeight = imageSet.height;
                                                    if(imageSet.rotation != 90 && imageSet.rotation != 270) {
                                                        int t = imageWidth;
                                                        imageWidth = imageHeight;
                                                        imageHeight = t;
                                                    }
                                                    // grow the frame so the image fills it with its aspect ratio kept
                                                    float ifWidthRatio = imageWidth/(float)ifHeight;
                                                    float ifHeightRatio = imageHeight/(float)ifWidth;
                                                    // For example, after the block above, take image
                                                    // sides 300 and 400 and a 100x100 frame. The ratios
                                                    // are 3 and 4, so the width branch runs: newWidth
                                                    // 133.33, diff 16.67, x shifts left by 16.67 and
                                                    // width becomes 133.33. The frame stays centred.
                                                    if (ifHeightRatio > ifWidthRatio) {
                                                        // new image width > ifWidth
                                                        float newWidth = imageHeight/(float)ifWidthRatio;
                                                        float diff = (newWidth - ifWidth) / 2.0f;
                                                        ifX -= diff;
                                                        ifWidth += diff * 2;
                                                    } else {
                                                        // new image height > ifHeight
                                                        float newHeight = imageWidth/(float)ifHeightRatio;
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
                                                // Only 0, 90, 180 and 270 map to a rotation, and any
                                                // other value is written as "none".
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
            // The serializer's own declaration is turned off, and a fixed UTF-8 declaration is
            // prepended after transform instead.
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

        // The input stream is closed after the parse, whether it succeeded or ended in one of the
        // caught exceptions.
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            File output = new File(srcPcBelrarelXmlPath);
            output.createNewFile();
            if (!FileUtils.ensureWritable(output)) {
                output.createNewFile();
            }
            // FileOutputStream truncates an existing file, so any earlier belrarel.xml at this path
            // is fully replaced.
            FileOutputStream f = new FileOutputStream(output);
            // getBytes() uses the platform default charset, which is UTF-8 on Android, so it
            // matches the declared encoding.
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
        // The layout is loaded once and cached on the cart item, so later calls reuse it.
        if (cartItem.ixriTraLayout == null) {
            cartItem.ixriTraLayout = session.getIxriTraLayout(cartItem.id, context);
        }

        IxriTraLayout ixriTraLayout = cartItem.ixriTraLayout;

        String dstPpBelrarelXmlPath = MathHelper.concat(jobPath, "belrarel.xml");
        String srcPcBelrarelXmlPath = ixriTraLayout.filePath;
        ArrayList<ImageItem> imageItems = ixriTraLayout.overlays;

        FileInputStream fis = null;
        String xmlString = null;
        try {
            fis = new FileInputStream(PathUtil.resolve(srcPcBelrarelXmlPath));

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
                                                float ifWidth = Float.parseFloat(frameNode.getAttributes().getNamedItem("width").getTextContent());
                                                float ifHeight = Float.parseFloat(frameNode.getAttributes().getNamedItem("height").getTextContent());
                                                float ifX = Float.parseFloat(frameNode.getAttributes().getNamedItem("x").getTextContent());
                                                float ifY = Float.parseFloat(frameNode.getAttributes().getNamedItem("y").getTextContent());

                                                // Overlays are matched to frames by document order,
                                                // the same way as in exportImageFrames. imageItems
                                                // needs one entry per imageFrame, or get throws
                                                // IndexOutOfBoundsException.
                                                ImageItem imageItem = imageItems.get(idx);
                                                Element eleImage = doc.createElement("image");
                                                eleImage.setAttribute("filename", "pp_" + String.format("%04d.", idx) + imageItem.getFileName().toLowerCase(Locale.ENGLISH));

                                                String storageBaseUrl = "https://photo-storage.example/BookStorage/";
                                                eleImage.setAttribute("src", UrlBuilder.build(storageBaseUrl, UploadDialog.statusMessage) + "pp_" + String.format("%04d.", idx) + imageItem.getFileName().toLowerCase(Locale.ENGLISH));

                                                eleImage.setAttribute("src-width", Integer.toString(imageItem.getWidth()));
                                                eleImage.setAttribute("src-height", Integer.toString(imageItem.getHeight()));


                                                // ifW and ifH are frame units per unit of the
                                                // overlay's left..right and top..bottom span. For
                                                // example, a frame 200 wide with left 0.25 and right
                                                // 0.75 gives ifW 400, iX = ifX - 100, and iW =
                                                // widthRatio * 400. If right equals left, float
                                                // division gives Infinity or NaN rather than an
                                                // exception.
                                                float ifW = ifWidth / (imageItem.right - imageItem.left) ;
                                                float ifH = ifHeight / (imageItem.bottom - imageItem.top);

                                                float iW = imageItem.getWidthRatio() * ifW;
                                                float iH = imageItem.getHeightRatio() * ifH;

                                                float iX = ifX - imageItem.left * ifW;
                                                float iY = ifY - imageItem.top * ifH;

                                                eleImage.setAttribute("x", Float.toString(iX));
                                                eleImage.setAttribute("y", Float.toString(iY));
                                                eleImage.setAttribute("width", Float.toString(iW));
                                                eleImage.setAttribute("height", Float.toString(iH));
                                                eleImage.setAttribute("angle", "0.0");
                                                switch (imageItem.rotation) {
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
                                                // The pre-increment here is the only place idx
                                                // advances in this method, so it both moves to the
                                                // next overlay and numbers thumbnails from 1 with
                                                // two digits. For example, the first frame uses
                                                // imageItems.get(0) and "pp_0000.", and its
                                                // thumbnail is idPath + "thumbnail/01_preview.jpg".
                                                // idPath is joined by plain concatenation, so it
                                                // must already end with a separator.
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
            if (!FileUtils.ensureWritable(output)) {
                output.createNewFile();
            }
            FileOutputStream f = new FileOutputStream(output);
            f.write(xmlString.getBytes());
            f.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
