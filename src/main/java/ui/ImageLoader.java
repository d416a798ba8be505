package ui;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import app.mivavex.page.ImageItem;
import app.storage.FileDownloader;
import app.storage.StoragePaths;

/**
 * Reads a photo pack theme's templates. The theme's config (its path, the config's address on the
 * shop's server; kept under StoragePaths.photopackXmlDir) holds one template element per product,
 * named "code^case type^size code"; in it a cover, a content (inner cover) and the layout elements of
 * the content pages, each naming its page file (file), decoration (extra), whether it takes a
 * photo (photo="1") and whether it is one-sided (single="1"). A cover element may give the case
 * cover it is for (cover); the loader's cover type picks it. Page files lie beside the config, and
 * the config and page files missing here are fetched from beside the config's address.
 */
public class ImageLoader {

    /** The case cover the pack is made with. */
    public String coverType;

    public ImageLoader(Context context, String coverType) {
        this.coverType = coverType;
    }

    /** The faces and layouts of template templateName of the theme at themePath; empty when it is not there. */
    public ImageResult loadTemplate(String themePath, String templateName, Context context) {
        ImageResult result = new ImageResult();
        Document document = parse(themeFile(themePath, FileDownloader.getFileName(themePath)));
        if (document == null) return result;
        NodeList templates = document.getDocumentElement().getElementsByTagName("template");
        for (int i = 0; i < templates.getLength(); i++) {
            Element template = (Element) templates.item(i);
            if (!template.getAttribute("name").equals(templateName)) continue;
            boolean coverFound = false;
            NodeList children = template.getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                if (children.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                Element element = (Element) children.item(j);
                if (element.getNodeName().equals("cover")) {
                    String cover = element.getAttribute("cover");
                    if (!coverFound || cover.equals(coverType)) {
                        fill(result.cover, element);
                        coverFound = cover.equals(coverType);
                    }
                } else if (element.getNodeName().equals("content")) {
                    fill(result.content, element);
                } else if (element.getNodeName().equals("layout")) {
                    ImageResult.Part layout = new ImageResult.Part();
                    fill(layout, element);
                    result.layouts.add(layout);
                }
            }
            break;
        }
        return result;
    }

    /**
     * The page of pageFile (first book > page), with photo number photoIndex placed by its crop in its first
     * imageFrame as pp_0000.jpg and so on under projectFilePath. Null when the page file is missing.
     */
    public static Node createPageNode(String themePath, String projectFilePath, String pageFile, ImageItem photo, int photoIndex) {
        Document document = parse(themeFile(themePath, pageFile));
        if (document == null) return null;
        Node page = null;
        NodeList books = document.getDocumentElement().getElementsByTagName("book");
        if (books.getLength() > 0) {
            NodeList children = books.item(0).getChildNodes();
            for (int i = 0; i < children.getLength() && page == null; i++) {
                if (children.item(i).getNodeType() == Node.ELEMENT_NODE && children.item(i).getNodeName().equals("page")) {
                    page = children.item(i);
                }
            }
        }
        if (page == null || photo == null) return page;

        NodeList elements = page.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            if (elements.item(i).getNodeType() != Node.ELEMENT_NODE || !elements.item(i).getNodeName().equals("imageFrame")) continue;
            Element frame = (Element) elements.item(i);
            String fileName = "pp_" + String.format(Locale.ENGLISH, "%04d.", photoIndex) + photo.getExtension().toLowerCase(Locale.ENGLISH);
            Element image = document.createElement("image");
            image.setAttribute("filename", fileName);
            image.setAttribute("src", projectFilePath + fileName);
            image.setAttribute("src-width", Integer.toString(photo.getSourceWidth()));
            image.setAttribute("src-height", Integer.toString(photo.getSourceHeight()));
            // The whole photo, scaled so that its crop fills the frame and placed so that the crop's corner is the frame's.
            float rateX = Float.parseFloat(frame.getAttribute("width")) / (photo.cropRight - photo.cropLeft);
            float rateY = Float.parseFloat(frame.getAttribute("height")) / (photo.cropBottom - photo.cropTop);
            image.setAttribute("x", Float.parseFloat(frame.getAttribute("x")) - photo.cropLeft * rateX + "");
            image.setAttribute("y", Float.parseFloat(frame.getAttribute("y")) - photo.cropTop * rateY + "");
            image.setAttribute("width", photo.width * rateX + "");
            image.setAttribute("height", photo.height * rateY + "");
            int rotation = (int) photo.rotation;
            image.setAttribute("rotate-flip", rotation == 90 ? "rotate90" : rotation == 180 ? "rotate180" : rotation == 270 ? "rotate270" : "none");
            image.setAttribute("align", "stretch");
            image.setAttribute("filter", "color:none");
            frame.appendChild(image);
            break;
        }
        return page;
    }

    /** The file name beside the theme's config, fetched from beside its address when missing here. */
    private static File themeFile(String themePath, String name) {
        String path = StoragePaths.photopackXmlDir + name;
        if (!name.isEmpty() && !FileDownloader.fileExists(path) && themePath.contains("/")) {
            FileDownloader.download(themePath.substring(0, themePath.lastIndexOf('/') + 1) + name, path);
        }
        return new File(path);
    }

    private static void fill(ImageResult.Part part, Element element) {
        part.name = element.getAttribute("file");
        part.extra = element.getAttribute("extra");
        part.enabled = element.getAttribute("photo").equals("1");
        part.singleSide = element.getAttribute("single").equals("1");
    }

    private static Document parse(File file) {
        try {
            FileInputStream stream = new FileInputStream(file);
            try {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
