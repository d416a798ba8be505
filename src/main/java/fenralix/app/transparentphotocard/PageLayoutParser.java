/*
 * Reads a photocard layout XML file from the photocard XML directory and picks out the parts of
 * its first page: the page node that gives the size, the background image, the photo frames and
 * the icons. load fills frames, icons, pageNode, backgroundNode and the inherited
 * backgroundFileName, and sets loaded only when it finds a background image. The constructors that
 * take a product code or another entry call load themselves. Each PageElement subclass reads its
 * bounds from its node's x, y, width and height attributes and keeps a link back to the parser
 * that built it.
 */
package fenralix.app.transparentphotocard;

import app.aluminum.util.ImageHelper;
import app.aluminum.util.XmlAttributes;

import android.content.Context;

import app.storage.StoragePaths;

import callback.CalendarData;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PageLayoutParser extends CalendarData {

	/**
	 * The first page element under the first book element, or null until load finds one; getWidth
	 * and getHeight read from it.
	 */
	public Node pageNode = null;
	/**
	 * The last image child of the page whose src is res:background; load takes backgroundFileName
	 * from its filename attribute.
	 */
	public Node backgroundNode = null;

	/**
	 * One entry per imageFrame child of the page, in document order; load clears this list before
	 * parsing.
	 */
	public ArrayList<ImageFrameElement> frames = new ArrayList<ImageFrameElement>();
	public ArrayList<IconElement> icons = new ArrayList<IconElement>();
	/** The photos placed in the frames, one entry per frame in frame order, null where empty. */
	public ArrayList<app.mivavex.page.ImageItem> images = new ArrayList<app.mivavex.page.ImageItem>();
	/** Copies of the card printed (each one a preview of the same page). */
	public int copies = 1;

	public Document document;

	/**
	 * True only after a load that found a page holding a background image; a read or parse error
	 * or a missing background leaves it false.
	 */
	public boolean loaded = false;
	
	public int index = 0;
	
	public float getHeight() {
		if ( pageNode == null ) return 0;
		return ImageHelper.getFloatAttribute(pageNode, "height");
	}

	public float getWidth() {
		if ( pageNode == null ) return 0;
		return ImageHelper.getFloatAttribute(pageNode, "width");
	}
	
	/**
	 * Uses the product code directly as the XML file name and loads it at once.
	 */
	public PageLayoutParser(Context context, String productCode) {
		this.xmlFileName = productCode;

		load();
	}

	/**
	 * Leaves everything empty; the caller must set xmlFileName before calling load.
	 */
	public PageLayoutParser() {
	}
	
	/**
	 * Copies the other entry's descriptor fields, so this parser reads the same layout file, and
	 * records which index this page has.
	 */
	public PageLayoutParser(Context context, CalendarData frontCoverInfo, int index) {
		this.code = frontCoverInfo.code;
		this.xmlFileName = frontCoverInfo.xmlFileName;
		this.backgroundFileName = frontCoverInfo.backgroundFileName;
		this.type = frontCoverInfo.type;
		this.size = frontCoverInfo.size;
		this.content = frontCoverInfo.content;
		this.index = index;
		
		load();
	}

	public void load() {

		try {
			// Reset first so a failed reload doesn't report the previous file's page, frames or
			// icons; images and copies are kept.
			loaded = false;
			frames.clear();
			icons.clear();
			
			backgroundNode = null;
			pageNode = null;
			DocumentBuilder builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();

			try (FileInputStream in = new FileInputStream(StoragePaths.transPhotocardXmlDir + xmlFileName)) {
				document = builder.parse(in);
			}

			// Only the first book child of the root is used, and within it only the first page
			// child; later books and pages are ignored.
			NodeList nodes = document.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);

				if (node.getNodeType() == Node.ELEMENT_NODE
						&& node.getNodeName().equals("book")) {
					NodeList subNodes = node.getChildNodes();

					for (int j = 0; j < subNodes.getLength(); j++) {
						Node subNode = subNodes.item(j);

						if (subNode.getNodeType() == Node.ELEMENT_NODE
								&& subNode.getNodeName().equals("page")) {
							pageNode = subNode;
							break;
						}
					}
					break;
				}
			}

			// A file with no book or no page in its first book leaves everything empty.
			if (pageNode == null) {
				return;
			}
			NodeList elementsList = pageNode.getChildNodes();
			// One pass sorts the page's element children: an image is the background or an icon by
			// its src, an imageFrame becomes a frame, and any other element is skipped; if several
			// images use res:background, the last one wins.
			for (int i = 0; i < elementsList.getLength(); i++) {
				Node elementNode = elementsList.item(i);
				if (elementNode.getNodeType() == Node.ELEMENT_NODE) {
					if (elementNode.getNodeName().equals("image")) {
						if ((elementNode.getAttributes()
								.getNamedItem("src").getTextContent()
								.equals("res:background"))) {
							backgroundNode = elementNode;
						}
					}
					if (elementNode.getNodeName().equals("imageFrame")) {

						ImageFrameElement frame = new ImageFrameElement(
								elementNode);

						frames.add(frame);
					}
					if (elementNode.getNodeName().equals("image")) {
						if ((elementNode.getAttributes()
								.getNamedItem("src").getTextContent()
								.equals("res:icon"))) {
							
							IconElement icon = new IconElement(elementNode);
							icons.add(icon);
						}
					}
				}
			}
			// The filename replaces the inherited value only when a background exists; otherwise
			// the old name stays and the page counts as not loaded.
			if ( backgroundNode != null ) {
				this.backgroundFileName = backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
				loaded = true;
			}
			else {
				loaded = false;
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
	 * Inner class, so each element holds the parser that created it; the bounds are read once at
	 * construction and are not read again if the node changes.
	 */
	public class PageElement implements Serializable {
		/** The parser whose document holds this element. */
		public PageLayoutParser parser = PageLayoutParser.this;

		public float left;
		public float top;
		public float width;
		public float height;

		public Node node;

		public PageElement(Node aNode) {
			node = aNode;
			left = ImageHelper.getFloatAttribute(node, "x");
			top = ImageHelper.getFloatAttribute(node, "y");
			width = ImageHelper.getFloatAttribute(node, "width");
			height = ImageHelper.getFloatAttribute(node, "height");
		}

	}

	public class IconElement extends PageElement {

		public String imageId;
		public String fileName;

		public IconElement(Node aNode) {
			super(aNode);

			// 이미지 아이디
			imageId = XmlAttributes.getAttribute(node, "id");

			// 아이콘 이미지 파일명
			String src = XmlAttributes.getAttribute(node, "filename");
			fileName = src;
		}

	}

	public class ImageFrameElement extends PageElement {

		public ImageFrameElement(Node aNode) {
			super(aNode);

			Node firstPageAttr = node.getAttributes().getNamedItem("publogapp");
			if (firstPageAttr != null) {
				String firstpage = XmlAttributes.getAttribute(node, "publogapp");
				if (firstpage.equals("왼쪽사진")) {
				} else {
					if (firstpage.equals("오른쪽사진")) {
					}
				}
			}

			NodeList nodes = node.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node childNode = nodes.item(i);
				if (childNode.getNodeType() == Node.ELEMENT_NODE
						&& childNode.getNodeName().equals("rect")) {

					break;

				} else if (childNode.getNodeType() == Node.ELEMENT_NODE
						&& childNode.getNodeName().equals("ellipse")) {

					break;

				}
			}
		}

	}
}
