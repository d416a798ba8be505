package app.belrarel;

import android.content.Context;

import app.book.model.BookData;
import app.book.model.BookState;
import app.book.model.CartItem2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;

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

import app.aluminum.util.MathHelper;
import files.FileResolver;
import paths.PathResolver;
import app.storage.FileUtils;
import app.storage.UrlBuilder;
import app.upload.UploadDialog;
import photo.db.UploadSession;
import image.ImageItem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Builds belrarel.xml from a book's layout XML. Each imageFrame gets an image element placed by its
 * crop, plus a thumbnail path. Both entry points share the same walk and only differ in where the
 * book data and the source XML path come from.
 */
public class BelrarelExporter {

    // 원본 XML을 읽어 각 imageFrame의 기하 정보에 맞춰 image/thumbnail 엘리먼트를 추가해 belrarel.xml을 저장
    public static void exportBelrarel(UploadSession uploadSession, CartItem2 cartItem, String filepath, String uploadKey) {
        BookState bookData = uploadSession.loadBookState(cartItem.id);
        String src = MathHelper.concat(uploadKey, "belrarel.xml");
        String belrarelFilePath = bookData.info.coverName;
        ArrayList<ImageItem> k = bookData.images;
        FileInputStream is = null;
        Document d;
        Element element;
        Transformer transformer;
        Result result;
        String belrarelDescription = null;
        try {
            is = new FileInputStream(FileResolver.resolve(belrarelFilePath));
            d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
            Element element2 = d.getDocumentElement();
            NodeList nodeList = element2.getChildNodes();
            // cnt ties the n-th imageFrame, in document order across all pages, to images.get(n).
            // A frame with no matching image makes k.get(cnt) throw IndexOutOfBoundsException,
            // which is not caught here.
            int cnt = 0; // 저장된 image 개수
            // Only the direct path root > book > page > imageFrame is visited. Frames nested any
            // deeper are left without image or thumbnail elements.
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
                                                // Every imageFrame must carry width, height, x and
                                                // y. A missing one makes getNamedItem return null,
                                                // and the resulting NullPointerException leaves this
                                                // method with nothing written.
                                                float tw = Float.parseFloat(n.getAttributes().getNamedItem("width").getTextContent());
                                                float th = Float.parseFloat(n.getAttributes().getNamedItem("height").getTextContent());
                                                float tx = Float.parseFloat(n.getAttributes().getNamedItem("x").getTextContent());
                                                float ty = Float.parseFloat(n.getAttributes().getNamedItem("y").getTextContent());
                                                ImageItem imageItem = k.get(cnt);
                                                element = d.createElement("image");
                                                // The filename index is the 0-based cnt, padded to
                                                // four digits. For example, cnt 3 with extension
                                                // "JPG" gives "pp_0003.jpg". The src URL below must
                                                // repeat the same name.
                                                element.setAttribute("filename", "pp_" + String.format(Locale.getDefault(), "%04d.", cnt) + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                                                element.setAttribute("src", UrlBuilder.join("https://storage.example/files/", UploadDialog.uploadPath) + "pp_" + String.format(Locale.getDefault(), "%04d.", cnt) + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                                                element.setAttribute("src-width", Integer.toString(imageItem.getSourceWidth()));
                                                element.setAttribute("src-height", Integer.toString(imageItem.getSourceHeight()));
                                                // The scale maps crop units to frame units, so the
                                                // whole image is stretched until its cropped part
                                                // fills the frame. For example, frame width 200 with
                                                // crop 0.25..0.75 gives 400. Equal crop edges give
                                                // an infinite scale.
                                                float tw2 = tw / (imageItem.cropRight - imageItem.cropLeft);
                                                float th2 = th / (imageItem.cropBottom - imageItem.cropTop);
                                                float l = imageItem.cropLeft;
                                                float w = imageItem.getWidth() * tw2;
                                                float h = imageItem.getHeight() * th2;
                                                // The image is shifted left by the cropped-off part
                                                // so the crop window lines up with the frame. For
                                                // example, tx 100, cropLeft 0.25 and scale 400 give
                                                // x = 0.
                                                element.setAttribute("x", Float.toString(tx - (l * tw2)));
                                                element.setAttribute("y", Float.toString(ty - (imageItem.cropTop * th2)));
                                                element.setAttribute("width", Float.toString(w));
                                                element.setAttribute("height", Float.toString(h));
                                                element.setAttribute("angle", "0.0");
                                                // Only exactly 90, 180 and 270 map to a rotation.
                                                // Every other value, including negatives and 360, is
                                                // written as "none".
                                                int i1 = imageItem.rotation;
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
                                                // The image is appended before the thumbnail, so
                                                // each frame ends with image and then thumbnail in
                                                // that order.
                                                n.appendChild(element);
                                                Element thumbnail = d.createElement("thumbnail");
                                                // ++cnt advances to the next image and also numbers
                                                // the thumbnail 1-based with two digits. For
                                                // example, the frame with filename pp_0003 gets
                                                // "04_preview.jpg". Moving the increment changes
                                                // both names.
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
                // The transformer's declaration is switched off and a fixed UTF-8 header is
                // prepended below, so the output always starts with exactly that text.
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                Source source = new DOMSource(d);
                result = new StreamResult(writer);
                transformer.transform(source, result);
            } catch (TransformerException e) {
                e.printStackTrace();
            }
            // Reached even when the transform threw, in which case the writer holds only what was
            // written before the failure.
            belrarelDescription = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + writer.toString();
        } catch (IOException | ParserConfigurationException | SAXException e) {
            e.printStackTrace();
        }
        // The stream is closed after the try, so it is closed both after success and after a
        // caught parse or read failure.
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
            // Opening without append truncates an earlier belrarel.xml, so each export replaces the
            // whole file.
            FileOutputStream fos = new FileOutputStream(file);
            // getBytes() uses the platform default charset while the header declares UTF-8.
            fos.write(belrarelDescription.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // cartItem의 BookData(없으면 불러옴)의 XML을 파싱해 imageFrame을 순회하며 image/thumbnail 엘리먼트를 새로 생성해 belrarel.xml 저장
    public static void exportBelrarelWithContext(Context context, UploadSession uploadSession, CartItem2 cartItem, String filepath, String uploadKey) {
        // The loaded BookData is stored on cartItem, so later calls with the same item reuse it
        // instead of loading again.
        if (cartItem.bookData == null){
            cartItem.bookData = uploadSession.loadBookData(cartItem.id, context);
        }
        BookData bookData = cartItem.bookData;
        String src = MathHelper.concat(uploadKey, "belrarel.xml");
        String belrarelFilePath = bookData.xmlPath;
        ArrayList<ImageItem> k = bookData.images;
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
            // cnt ties the n-th imageFrame, in document order across all pages, to images.get(n).
            // Running out of images throws IndexOutOfBoundsException.
            int cnt = 0; // 저장된 image 개수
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
                                                float tw = Float.parseFloat(n.getAttributes().getNamedItem("width").getTextContent());
                                                float th = Float.parseFloat(n.getAttributes().getNamedItem("height").getTextContent());
                                                float tx = Float.parseFloat(n.getAttributes().getNamedItem("x").getTextContent());
                                                float ty = Float.parseFloat(n.getAttributes().getNamedItem("y").getTextContent());
                                                ImageItem imageItem = k.get(cnt);
                                                element = d.createElement("image");
                                                // Without a locale argument, format uses the default
                                                // locale, the same as the first method. The index is
                                                // 0-based with four digits, for example
                                                // "pp_0003.jpg".
                                                element.setAttribute("filename", "pp_" + String.format("%04d.", cnt) + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                                                element.setAttribute("src", UrlBuilder.join("https://storage.example/files/", UploadDialog.uploadPath) + "pp_" + String.format("%04d.", cnt) + imageItem.getExtension().toLowerCase(Locale.ENGLISH));
                                                element.setAttribute("src-width", Integer.toString(imageItem.getSourceWidth()));
                                                element.setAttribute("src-height", Integer.toString(imageItem.getSourceHeight()));
                                                // Crop-to-frame scale. For example, frame width 200
                                                // with crop 0.25..0.75 gives 400, and tx 100 then
                                                // yields x = 0 below.
                                                float tw2 = tw / (imageItem.cropRight - imageItem.cropLeft);
                                                float th2 = th / (imageItem.cropBottom - imageItem.cropTop);
                                                float l = imageItem.cropLeft;
                                                float w = imageItem.getWidth() * tw2;
                                                float h = imageItem.getHeight() * th2;
                                                element.setAttribute("x", Float.toString(tx - (l * tw2)));
                                                element.setAttribute("y", Float.toString(ty - (imageItem.cropTop * th2)));
                                                element.setAttribute("width", Float.toString(w));
                                                element.setAttribute("height", Float.toString(h));
                                                element.setAttribute("angle", "0.0");
                                                // Only exactly 90, 180 and 270 map to a rotation.
                                                // Any other value is written as "none".
                                                int i1 = imageItem.rotation;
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
                                                // ++cnt moves to the next image and numbers the
                                                // thumbnail 1-based, for example "04_preview.jpg"
                                                // next to pp_0003.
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
                // The declaration is omitted here and a fixed UTF-8 header is prepended below.
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                Source source = new DOMSource(d);
                result = new StreamResult(writer);
                transformer.transform(source, result);
            } catch (TransformerException e) {
                e.printStackTrace();
            }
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
            // The file is truncated and rewritten in full on each export.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(belrarelDescription.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
