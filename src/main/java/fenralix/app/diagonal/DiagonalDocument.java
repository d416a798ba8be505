package fenralix.app.diagonal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.mivavex.page.ImageItem;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import app.pelredor.PrintCatalog;

/**
 * The page of a diagonal frame read from its layout file (under StoragePaths.diagonalLayoutDir):
 * the first page of the first book (root), its image frames in document order and its layers
 * (elements whose id says "low" or "high"; under a "layers" element), the background picture its
 * "background" image names, and the photos for the frames (images, slot order). document is the
 * parsed file; frameDocument is the document frames are copied into (the same one here).
 */
public class DiagonalDocument {

    /** An image frame: its element and position/size in page units. */
    public static class DiagonalFrame {
        public Element element;
        public float x, y, width, height;

        public DiagonalFrame(Element element) {
            this.element = element;
            this.x = (float) PrintCatalog.number(element.getAttribute("x"));
            this.y = (float) PrintCatalog.number(element.getAttribute("y"));
            this.width = (float) PrintCatalog.number(element.getAttribute("width"));
            this.height = (float) PrintCatalog.number(element.getAttribute("height"));
        }
    }

    /** A decoration layer: its element and id. */
    public static class DiagonalLayer {
        public Element element;
        public String id;

        public DiagonalLayer(Element element) {
            this.element = element;
            this.id = element.getAttribute("id");
        }
    }

    public Document document;
    public Document frameDocument;
    public Node root;
    public float width, height;
    public String backgroundFileName;
    public ArrayList<DiagonalFrame> frames = new ArrayList<>();
    public ArrayList<DiagonalLayer> layers = new ArrayList<>();
    public ArrayList<ImageItem> images = new ArrayList<>();

    /** Reads layoutFile; a missing or unreadable file leaves the page empty (root null). */
    public DiagonalDocument(String layoutFile, ArrayList<ImageItem> images) {
        this.images = images == null ? new ArrayList<ImageItem>() : images;
        File file = new File(StoragePaths.diagonalLayoutDir + layoutFile);
        if (layoutFile == null || !file.isFile()) return;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            frameDocument = document;
            NodeList books = document.getDocumentElement().getElementsByTagName("book");
            if (books.getLength() == 0) return;
            NodeList pages = ((Element) books.item(0)).getElementsByTagName("page");
            if (pages.getLength() == 0) return;
            Element page = (Element) pages.item(0);
            root = page;
            width = (float) PrintCatalog.number(page.getAttribute("width"));
            height = (float) PrintCatalog.number(page.getAttribute("height"));
            NodeList children = page.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                Element child = (Element) children.item(i);
                if (child.getNodeName().equals("imageFrame")) {
                    frames.add(new DiagonalFrame(child));
                } else if (child.getNodeName().equals("image") && child.getAttribute("type").equals("background")) {
                    backgroundFileName = child.getAttribute("filename");
                } else if (child.getNodeName().equals("layers")) {
                    NodeList layerNodes = child.getChildNodes();
                    for (int j = 0; j < layerNodes.getLength(); j++) {
                        if (layerNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
                            layers.add(new DiagonalLayer((Element) layerNodes.item(j)));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The page width as the frame hangs: the layout is drawn portrait, so a landscape frame
     * ("width") has the page height as its width.
     */
    public float containerWidth(String orientation) {
        return "width".equals(orientation) ? height : width;
    }

    public float containerHeight(String orientation) {
        return "width".equals(orientation) ? width : height;
    }

    /**
     * The page drawn maxSide pixels on its long side, as the frame hangs (orientation): its
     * background picture, photo i centre-cropped into frame i (grey where there is none) and
     * caption, if any, along the bottom. A landscape frame's photos go in turned a quarter
     * clockwise, as the upload turns them, and the page is turned back to show them upright.
     */
    public Bitmap render(ArrayList<ImageItem> photos, String caption, String orientation, int maxSide) {
        boolean landscape = "width".equals(orientation);
        float pageWidth = width > 0 ? width : 1000f;
        float pageHeight = height > 0 ? height : 800f;
        float scale = maxSide / Math.max(pageWidth, pageHeight);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (pageWidth * scale)), Math.max(1, (int) (pageHeight * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (backgroundFileName != null && new File(StoragePaths.diagonalBackgroundDir + backgroundFileName).isFile()) {
            Bitmap bg = BitmapFactory.decodeFile(StoragePaths.diagonalBackgroundDir + backgroundFileName);
            if (bg != null) canvas.drawBitmap(bg, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
        }
        Paint grey = new Paint();
        grey.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
        for (int i = 0; i < frames.size(); i++) {
            DiagonalFrame frame = frames.get(i);
            RectF target = new RectF(frame.x * scale, frame.y * scale, (frame.x + frame.width) * scale, (frame.y + frame.height) * scale);
            ImageItem photo = photos != null && i < photos.size() ? photos.get(i) : null;
            Bitmap image = photo == null || photo.path == null ? null : FileDownloader.decodeSampledBitmap(photo.path, maxSide, (int) photo.rotation + (landscape ? 90 : 0));
            if (image == null) {
                canvas.drawRect(target, grey);
                continue;
            }
            float ratio = target.width() / Math.max(1f, target.height());
            int cropWidth = image.getWidth();
            int cropHeight = image.getHeight();
            if ((float) cropWidth / cropHeight > ratio) cropWidth = Math.round(cropHeight * ratio);
            else cropHeight = Math.round(cropWidth / ratio);
            int left = (image.getWidth() - cropWidth) / 2;
            int top = (image.getHeight() - cropHeight) / 2;
            canvas.drawBitmap(image, new Rect(left, top, left + cropWidth, top + cropHeight), target, null);
        }
        if (caption != null && !caption.isEmpty()) {
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(Color.rgb(0x33, 0x33, 0x33));
            text.setTextSize(Math.max(12f, bitmap.getHeight() / 24f));
            canvas.drawText(caption, 8, bitmap.getHeight() - 8, text);
        }
        if (!landscape) return bitmap;
        Matrix turn = new Matrix();
        turn.postRotate(-90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), turn, true);
    }
}
