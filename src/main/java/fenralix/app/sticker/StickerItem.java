package fenralix.app.sticker;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One sticker sheet (page) of a sticker product: its size and the photo frames on it.
 */
public class StickerItem implements Serializable {

    /** A photo frame on the sheet, in the sheet's units. */
    public static class Frame implements Serializable {
        public float left;
        public float top;
        public float width;
        public float height;
        /** 0 = rectangle, 1 = ellipse. */
        public int shape;
    }

    /** A cut-out form of the sheet: the image drawn over it. */
    public static class Form implements Serializable {
        public String imagePath = "";
    }

    /** An image placed on the sheet (its first one is the sheet's tab icon). */
    public static class Icon implements Serializable {
        public String fileName = "";
        public int x;
        public int y;
        public int width;
        public int height;
    }

    public int width;
    public int height;
    public String xmlFile = "";
    public String backgroundFile = "";
    public ArrayList<Frame> frames = new ArrayList<Frame>();
    public ArrayList<Icon> objects = new ArrayList<Icon>();
    public ArrayList<Form> forms = new ArrayList<Form>();
    /** The design code of the page (sent after the product's design code for name stickers). */
    public String code = "";

    // ---- The sheet's design XML, as the sticker upload rebuilds it ----

    /** False when the sheet's design file could not be found. */
    public boolean designFound;
    /** The design XML of the sheet and its page element. */
    public transient org.w3c.dom.Document document;
    public transient org.w3c.dom.Node xmlNode;
    /** The elements of the page in document order (magnets: photo frames, shapes and texts together). */
    public ArrayList<StickerNode> nodes = new ArrayList<StickerNode>();
    /** The photo frames, shapes and text frames of the page. */
    public ArrayList<ImageItem> imageNodes = new ArrayList<ImageItem>();
    public ArrayList<ShapeItem> shapes = new ArrayList<ShapeItem>();
    public ArrayList<TextItem> texts = new ArrayList<TextItem>();
    /** The photos placed in the frames, one entry per frame in frame order, null where empty. */
    public ArrayList<app.mivavex.page.ImageItem> imageItems = new ArrayList<app.mivavex.page.ImageItem>();

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** An element of the sheet's design (kind 1 photo frame, 2 shape, 3 text) and its node. */
    public class StickerNode implements Serializable {
        public int kind;
        public transient org.w3c.dom.Node node;

        public StickerNode(int kind, org.w3c.dom.Node node) {
            this.kind = kind;
            this.node = node;
        }

        float attribute(String name) {
            org.w3c.dom.Node attr = node == null ? null : node.getAttributes().getNamedItem(name);
            if (attr == null) return 0;
            try {
                return Float.parseFloat(attr.getTextContent());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        String text(String name) {
            org.w3c.dom.Node attr = node == null ? null : node.getAttributes().getNamedItem(name);
            return attr == null ? "" : attr.getTextContent();
        }
    }

    /**
     * A shape (image element) of the design: its picture file, place and size, rotation in
     * radians (the angle attribute is in degrees), rotate-flip value and id.
     */
    public class ShapeItem extends StickerNode {
        /** The sheet whose document holds this shape. */
        public StickerItem owner = StickerItem.this;
        public String id;
        public String filename;
        public String flip;
        public float posX;
        public float posY;
        public float width;
        public float height;
        public float rotation;

        public ShapeItem(org.w3c.dom.Node node) {
            super(2, node);
            id = text("id");
            filename = text("filename");
            flip = text("rotate-flip");
            posX = attribute("x");
            posY = attribute("y");
            width = attribute("width");
            height = attribute("height");
            rotation = (float) Math.toRadians(attribute("angle"));
        }
    }

    /**
     * A text frame of the design. Its text, font, size, alignment and colour come from the style of
     * its text child (font-family, font-size, text-align, color:rgb(r,g,b)); styleId is its id.
     */
    public class TextItem extends StickerNode {
        public String text = "";
        public String styleId;
        public String fontKey = "";
        /** Font size in points (rounded). */
        public int fontSize;
        public int red;
        public int green;
        public int blue;
        public android.graphics.Paint.Align align = android.graphics.Paint.Align.LEFT;
        public float posX;
        public float posY;
        public float width;
        public float height;
        public float rotation;

        public TextItem(org.w3c.dom.Node node) {
            super(3, node);
            styleId = text("id");
            posX = attribute("x");
            posY = attribute("y");
            width = attribute("width");
            height = attribute("height");
            rotation = (float) Math.toRadians(attribute("angle"));
            org.w3c.dom.Element textElement = textElement();
            if (textElement == null) return;
            text = textElement.getTextContent();
            for (String entry : textElement.getAttribute("style").split(";")) {
                int colon = entry.indexOf(':');
                if (colon < 0) continue;
                String key = entry.substring(0, colon).trim();
                String value = entry.substring(colon + 1).trim();
                if (key.equals("font-family")) {
                    fontKey = value.replace("'", "");
                } else if (key.equals("font-size")) {
                    try {
                        fontSize = Math.round(Float.parseFloat(value));
                    } catch (NumberFormatException e) {
                        fontSize = 0;
                    }
                } else if (key.equals("text-align")) {
                    align = value.equals("center") ? android.graphics.Paint.Align.CENTER
                            : value.equals("right") ? android.graphics.Paint.Align.RIGHT : android.graphics.Paint.Align.LEFT;
                } else if (key.equals("color") && value.startsWith("rgb(") && value.endsWith(")")) {
                    String[] rgb = value.substring(4, value.length() - 1).split(",");
                    if (rgb.length == 3) {
                        red = Integer.parseInt(rgb[0].trim());
                        green = Integer.parseInt(rgb[1].trim());
                        blue = Integer.parseInt(rgb[2].trim());
                    }
                }
            }
        }

        private org.w3c.dom.Element textElement() {
            org.w3c.dom.NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && children.item(i).getNodeName().equals("text")) {
                    return (org.w3c.dom.Element) children.item(i);
                }
            }
            return null;
        }

        /**
         * Writes the rendered text into the frame: its place, size and angle (degrees) on the
         * frame, and the font, size, alignment and colour as the style of its text child, whose
         * content becomes textStr.
         */
        public void applyStyle(android.content.Context context, String textStr, String fontName, String textR, String textG, String textB,
                               float x, float y, float width, float height, android.graphics.Paint.Align align, float angle) {
            org.w3c.dom.Element frame = (org.w3c.dom.Element) node;
            frame.setAttribute("x", Float.toString(x));
            frame.setAttribute("y", Float.toString(y));
            frame.setAttribute("width", Float.toString(width));
            frame.setAttribute("height", Float.toString(height));
            frame.setAttribute("angle", Float.toString(angle));
            org.w3c.dom.Element textElement = textElement();
            if (textElement == null) {
                textElement = frame.getOwnerDocument().createElement("text");
                frame.appendChild(textElement);
            }
            String alignName = align == android.graphics.Paint.Align.CENTER ? "center"
                    : align == android.graphics.Paint.Align.RIGHT ? "right" : "left";
            textElement.setAttribute("style", "font-family:'" + fontName + "';font-size:" + fontSize + ";text-align:" + alignName
                    + ";vertical-align:top;text-orientation:horizontal;color:rgb(" + textR + "," + textG + "," + textB + ");text-tab:50.000000;");
            while (textElement.getFirstChild() != null) {
                textElement.removeChild(textElement.getFirstChild());
            }
            textElement.appendChild(frame.getOwnerDocument().createCDATASection(textStr));
        }
    }

    /** Places image so that photo's crop (in the photo's shown pixels) is scaled onto the frame. */
    public static void placeCrop(org.w3c.dom.Element image, app.mivavex.page.ImageItem photo,
                                 float frameX, float frameY, float frameWidth, float frameHeight) {
        float scaleX = frameWidth / (photo.cropRight - photo.cropLeft);
        float scaleY = frameHeight / (photo.cropBottom - photo.cropTop);
        image.setAttribute("x", Float.toString(frameX - photo.cropLeft * scaleX));
        image.setAttribute("y", Float.toString(frameY - photo.cropTop * scaleY));
        image.setAttribute("width", Float.toString(photo.width * scaleX));
        image.setAttribute("height", Float.toString(photo.height * scaleY));
    }

    /**
     * A photo frame (imageFrame element) of the design. bindImage puts the photo in it as an image
     * element, its crop filling the frame; applyRotation sets that image's rotate-flip.
     */
    public class ImageItem extends StickerNode {

        public ImageItem(org.w3c.dom.Node node) {
            super(1, node);
        }

        /** The frame's place and size on the sheet. */
        public Frame frame() {
            Frame frame = new Frame();
            frame.left = attribute("x");
            frame.top = attribute("y");
            frame.width = attribute("width");
            frame.height = attribute("height");
            return frame;
        }

        /** Adds the image element of photo (uploaded as its label + extension) to the frame. */
        public void bindImage(app.mivavex.page.ImageItem photo) {
            org.w3c.dom.Element frame = (org.w3c.dom.Element) node;
            float frameX = attribute("x");
            float frameY = attribute("y");
            float frameWidth = attribute("width");
            float frameHeight = attribute("height");

            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(photo.path, options);

            String fileName = photo.label + "." + photo.getExtension().toLowerCase(java.util.Locale.ENGLISH);
            org.w3c.dom.Element image = frame.getOwnerDocument().createElement("image");
            image.setAttribute("filename", fileName);
            image.setAttribute("src", app.config.UrlBuilder.concat("https://storage.example/images/", app.upload.UploadDialog.statusMessage) + fileName);
            image.setAttribute("src-width", Integer.toString(options.outWidth));
            image.setAttribute("src-height", Integer.toString(options.outHeight));
            if (photo.cropRight > photo.cropLeft && photo.cropBottom > photo.cropTop && photo.width > 0 && photo.height > 0) {
                placeCrop(image, photo, frameX, frameY, frameWidth, frameHeight);
            } else {
                image.setAttribute("x", Float.toString(frameX));
                image.setAttribute("y", Float.toString(frameY));
                image.setAttribute("width", Float.toString(frameWidth));
                image.setAttribute("height", Float.toString(frameHeight));
            }
            image.setAttribute("rotate-flip", "none");
            image.setAttribute("align", "stretch");
            image.setAttribute("filter", "color:none");
            frame.appendChild(image);
        }

        /** Sets rotate-flip of the bound image from a rotation in degrees (90, 180, 270; else none). */
        public void applyRotation(float rotation) {
            org.w3c.dom.NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                org.w3c.dom.Node child = children.item(i);
                if (child.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE || !child.getNodeName().equals("image")) continue;
                int degrees = (int) rotation;
                ((org.w3c.dom.Element) child).setAttribute("rotate-flip",
                        degrees == 90 ? "rotate90" : degrees == 180 ? "rotate180" : degrees == 270 ? "rotate270" : "none");
            }
        }
    }
}
