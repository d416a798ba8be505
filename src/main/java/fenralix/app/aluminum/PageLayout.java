/*
 * Reads a background page XML file and an optional layout-template XML file into DOM trees, then
 * draws a preview bitmap of the page. The constructor parses the background file first and keeps
 * its first page node, its background image node and its "res:icon" images. It then parses the
 * template, if one is named, whose first page supplies the photo frames and icon images.
 * ElementBounds reads x, y, width and height from a node, and FrameItem and ImageItem build on it.
 * render combines the page size, the background file name and the frames with a list of photos to
 * produce the bitmap.
 */
package fenralix.app.aluminum;

import app.aluminum.util.ImageHelper;
import app.aluminum.util.XmlAttributes;
import app.storage.StoragePaths;
import document.BaseDocument;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PageLayout extends BaseDocument  {
	public Node pageNode = null;
	public Node backgroundNode = null;
	public Node templatePageNode = null;
	public ArrayList<FrameItem> frames = new ArrayList<FrameItem>();
	public ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
	public ArrayList<ImageItem> iconItems = new ArrayList<ImageItem>();
	/** The photos placed in the frame's slots, in slot order (ProductSelection.buildDesign). */
	public ArrayList<app.mivavex.page.ImageItem> pageItems = new ArrayList<app.mivavex.page.ImageItem>();
	public Document document;
	public Document templateDocument;
	
	/**
	 * Parse errors and missing files are caught and printed at the end, so the object may be only
	 * partly filled: a missing template file, for example, leaves frames empty while the
	 * background data stays set.
	 */
	public PageLayout(Context c, String fn, String tfn, boolean editMode) {
		templateFileName = tfn;
		fileName = fn;

		try {
			//// 필드 초기화 ////
            frames.clear();
            imageItems.clear();
            iconItems.clear();
            backgroundNode = null;
            pageNode = null;		    
	        // A single DocumentBuilder serves both parses, one after the other.
	        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// 배경이미지 페이지
	        FileInputStream backgroundIn = new FileInputStream(StoragePaths.aluminumBackgroundDir + fileName);
	        // The finally block closes the stream even when parsing throws.
	        try {
	        	document = db.parse(backgroundIn);
	        } finally {
	        	backgroundIn.close();
	        }
	        // Only direct children of the root are scanned; the first "book" element and its first
	        // "page" child are used, and any later ones are ignored.
	        NodeList nlr = document.getDocumentElement().getChildNodes();

	        for (int i = 0; i < nlr.getLength(); i++) {
	        	Node n = nlr.item(i); 
	        	if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("book")) {
	        		// 첫 번째 페이지 노드 찾기
	        		NodeList nl = n.getChildNodes();
	        		for (int j = 0; j < nl.getLength(); j++) {
	        			Node f = nl.item(j);
	        			if (f.getNodeType() == Node.ELEMENT_NODE && f.getNodeName().equals("page")) {
	        				pageNode = f;
	        				break;
	        			}
	        		}
	        		break;
	        	}
	        }
	        //// 배경 이미지, 아이콘 이미지 파싱 ////
	        NodeList nl = pageNode == null ? null : pageNode.getChildNodes();
            for (int i = 0; nl != null && i < nl.getLength(); i++) {
            	Node f = nl.item(i);
        		if (f.getNodeType() == Node.ELEMENT_NODE) {
        			// Later background-typed images overwrite earlier ones, so the last one on the
        			// page wins; "res:icon" images go into imageItems, not iconItems.
        			if (f.getNodeName().equals("image") && f.getAttributes().getNamedItem("type").getTextContent().equals("background")) {
        				backgroundNode = f;
        			}

        			if (f.getNodeName().equals("image") && f.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
        				ImageItem imageItem = new ImageItem(f);
        				imageItems.add(imageItem);
        			}
        		}
            }
	        // backgroundFileName is not declared in this class, so it comes from BaseDocument; it
	        // is set only when a background image node was found.
	        if (backgroundNode != null) {
	        	backgroundFileName = backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
	        }
	        //// 레이아웃 템플릿 페이지 ////
            if(!templateFileName.equals("")){
                FileInputStream templateIn = new FileInputStream(StoragePaths.aluminumLayoutDir + templateFileName);
                try {
                    templateDocument = db.parse(templateIn);
                } finally {
                    templateIn.close();
                }
    	        NodeList nlr_template = templateDocument.getDocumentElement().getChildNodes();
    	        for (int i = 0; i < nlr_template.getLength(); i++) {
    	        	Node n = nlr_template.item(i); 
    	        	if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("book")) {
    	        		NodeList nl_template = n.getChildNodes();
    	        		for (int j = 0; j < nl_template.getLength(); j++) {
    	        			Node f = nl_template.item(j);
    	        			if (f.getNodeType() == Node.ELEMENT_NODE && f.getNodeName().equals("page")) {
    	        				templatePageNode = f;
    	        				break;
    	        			}
    	        		}
    	        		break;
    	        	}
    	        }
            }
	        //// 이미지 프레임 파싱 ////
	        NodeList nl_temp = templatePageNode == null ? null : templatePageNode.getChildNodes();
            for (int i = 0; nl_temp != null && i < nl_temp.getLength(); i++) {
            	Node f = nl_temp.item(i);
        		if (f.getNodeType() == Node.ELEMENT_NODE) {
        			if (f.getNodeName().equals("imageFrame")) {
        				// 이미지 프레임 정보
        				FrameItem frameItem = new FrameItem(f);
        				frames.add(frameItem);
        			}
        			///// 아이콘 처리 /////
        			if (f.getNodeName().equals("image") && f.getAttributes().getNamedItem("type").getTextContent().equals("icon")) {
        				ImageItem imageItem = new ImageItem(f);
        				iconItems.add(imageItem);
        			}
        			//// 마진 정보 처리 ////
        			if (f.getNodeName().equals("margin")) {
        				new MarginInfo(f);
        			}
        		}
            }
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Holds a node's bounds in page units, read as floats through ImageHelper; owner refers to the
	 * enclosing PageLayout.
	 */
	public class ElementBounds implements Serializable {
		/** The layout this element belongs to. */
		public PageLayout owner = PageLayout.this;
		public Node x;
		public float left;
		public float top;
		public float width;
		public float height;

		public ElementBounds(Node _x) {
			x = _x;
			left = ImageHelper.getFloatAttribute(x, "x");
			top = ImageHelper.getFloatAttribute(x, "y");
			width = ImageHelper.getFloatAttribute(x, "width");
			height = ImageHelper.getFloatAttribute(x, "height");
		}
	}

	/**
	 * The bleed attribute is split on single spaces and read in order into values, so "1 2 3 4"
	 * gives {1, 2, 3, 4}; a missing bleed leaves all four at zero, and a part that is not a number
	 * makes Float.valueOf throw NumberFormatException.
	 */
	public class MarginInfo implements Serializable {
		public String bleed = "";
		public float[] values = new float[4];
		public MarginInfo(Node _x) {
			Element e = (Element)_x;
			if (e.hasAttribute("type")) {
				_x.getAttributes().getNamedItem("type").getTextContent(); 
			}
			if (e.hasAttribute("bleed")) {
				bleed = XmlAttributes.getAttribute(_x, "bleed");
			}

			if (!bleed.isEmpty()) {
				String[] value = bleed.split(" ");
				for (int j = 0; j < value.length; j++) {
					values[j] = Float.valueOf(value[j]);
				}
			}
			if (e.hasAttribute("user-cut")) {
				_x.getAttributes().getNamedItem("user-cut").getTextContent();
			}
			if (e.hasAttribute("text-cut")) {
				_x.getAttributes().getNamedItem("text-cut").getTextContent();
			}
		}
	}
	
	public class FrameItem extends ElementBounds {
		public FrameItem(Node _x) {
			super(_x);
			NamedNodeMap map = _x.getAttributes();
			if (map.getNamedItem("publogapp") != null) {
				String text = XmlAttributes.getAttribute(x, "publogapp");
				// 값은 읽기만 하고 별도 처리는 없음
				if (text.equals("왼쪽사진")) {
				}  
				else if (text.equals("오른쪽사진")) {
				}
			}
		}
	}

	/**
	 * Adds the node's id and filename attributes, both read through XmlAttributes, to the
	 * inherited bounds.
	 */
	public class ImageItem extends ElementBounds {
		public String id;
		public String filename;
		
		public ImageItem(Node _x) {
			super(_x);

			id = XmlAttributes.getAttribute(_x, "id");
			filename = XmlAttributes.getAttribute(_x, "filename");
		}
	}
	
	/**
	 * Returns 0 when no background page was found; otherwise the height comes from the template
	 * page's "height" attribute.
	 */
	public float getHeight () {
		if (pageNode == null) {
			return 0;
		}
        return ImageHelper.getFloatAttribute(templatePageNode, "height");
	}

	public float getWidth () {
		if (pageNode == null) {
			return 0;
		}
		return ImageHelper.getFloatAttribute(templatePageNode, "width");
	}

	/**
	 * Returns null when no background image node was found, whatever backgroundFileName holds.
	 */
	public String getBackgroundFilename() {
		if (backgroundNode != null) {
			return backgroundFileName;
		}
		return null;
	}

	/**
	 * The page drawn maxSide pixels on its long side: its background picture (under
	 * StoragePaths.aluminumBackgroundDir), photo i centre-cropped into frame i (grey where there
	 * is none) and caption, if any, along the bottom.
	 */
	public android.graphics.Bitmap render(ArrayList<app.mivavex.page.ImageItem> photos, String caption, int maxSide) {
		// A size that is not positive falls back to 1000 by 800 page units.
		float pageWidth = getWidth() > 0 ? getWidth() : 1000f;
		float pageHeight = getHeight() > 0 ? getHeight() : 800f;
		// The longer page side is mapped to maxSide: a 2000x1000 page with maxSide 500 gives scale
		// 0.25 and a 500x250 bitmap.
		float scale = maxSide / Math.max(pageWidth, pageHeight);
		// Math.max(1, ...) keeps each side at least one pixel, because createBitmap rejects zero
		// sizes.
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, (int) (pageWidth * scale)), Math.max(1, (int) (pageHeight * scale)), android.graphics.Bitmap.Config.ARGB_8888);
		android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
		canvas.drawColor(android.graphics.Color.WHITE);
		String background = getBackgroundFilename();
		if (background != null && new java.io.File(StoragePaths.aluminumBackgroundDir + background).isFile()) {
			android.graphics.Bitmap bg = android.graphics.BitmapFactory.decodeFile(StoragePaths.aluminumBackgroundDir + background);
			// The background is stretched over the whole bitmap, without keeping its aspect ratio.
			if (bg != null) canvas.drawBitmap(bg, null, new android.graphics.Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
		}
		android.graphics.Paint grey = new android.graphics.Paint();
		grey.setColor(android.graphics.Color.rgb(0xDD, 0xDD, 0xDD));
		for (int i = 0; i < frames.size(); i++) {
			FrameItem frame = frames.get(i);
			android.graphics.RectF target = new android.graphics.RectF(frame.left * scale, frame.top * scale, (frame.left + frame.width) * scale, (frame.top + frame.height) * scale);
			// Photo i pairs with frame i: frames without a photo are filled grey, and photos
			// beyond the number of frames are not drawn.
			app.mivavex.page.ImageItem photo = photos != null && i < photos.size() ? photos.get(i) : null;
			android.graphics.Bitmap image = photo == null || photo.path == null ? null : app.storage.FileDownloader.decodeSampledBitmap(photo.path, maxSide, (int) photo.rotation);
			if (image == null) {
				canvas.drawRect(target, grey);
				continue;
			}
			// The centre crop matches the frame's aspect ratio: a 400x300 image in a 100x100 frame
			// gives ratio 1, so cropWidth becomes 300, left 50 and top 0.
			float ratio = target.width() / Math.max(1f, target.height());
			int cropWidth = image.getWidth();
			int cropHeight = image.getHeight();
			if ((float) cropWidth / cropHeight > ratio) cropWidth = Math.round(cropHeight * ratio);
			else cropHeight = Math.round(cropWidth / ratio);
			int left = (image.getWidth() - cropWidth) / 2;
			int top = (image.getHeight() - cropHeight) / 2;
			canvas.drawBitmap(image, new android.graphics.Rect(left, top, left + cropWidth, top + cropHeight), target, null);
		}
		if (caption != null && !caption.isEmpty()) {
			android.graphics.Paint text = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
			text.setColor(android.graphics.Color.rgb(0x33, 0x33, 0x33));
			// The text height is one twenty-fourth of the bitmap height, at least 12, with its
			// baseline 8 pixels above the bottom edge.
			text.setTextSize(Math.max(12f, bitmap.getHeight() / 24f));
			canvas.drawText(caption, 8, bitmap.getHeight() - 8, text);
		}
		return bitmap;
	}
}
