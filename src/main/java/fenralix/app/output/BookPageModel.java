/*
 * Loads one book page from up to three XML files and keeps the parsed nodes and items for editing
 * code to read. The base page file gives the page node, its background image and its main icons.
 * The layout file gives the overlay page, its image frames and its overlay icons. The decoration
 * file, when it exists, gives saved icons. A constructor sets the file names and options and then
 * calls load(), while loadPageFile and loadFiles later replace only the base part or only the
 * overlay and decoration parts; each loader sets loaded to true only when it reaches its end
 * without a caught exception.
 */
package fenralix.app.output;

import android.content.Context;

import app.aluminum.util.ImageHelper;
import app.aluminum.util.XmlAttributes;

import common.BookState;

import app.storage.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import fenralix.app.dicabook.BookItem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Extends BookState, whose pageFile, layoutFile, decoFile and backgroundFile fields are both the
 * inputs of the loaders and, for backgroundFile, one of their outputs.
 */
public class BookPageModel extends BookState {

	/**
	 * Checked before every file open: 22 selects the designId directories in StoragePaths, and any
	 * other value selects the output directories.
	 */
	public int bookType;
	/**
	 * Wraps a DOM node and copies its x, y, width and height attributes once at construction, so
	 * later edits to the node's attributes do not show in these fields.
	 */
	public class PageItem implements Serializable {
		/** The page model this item belongs to (its documents hold the item's node). */
		public BookPageModel owner = BookPageModel.this;

		public Node node;
		public float left, top, width, height;

		public PageItem(Node node) {
			this.node = node;
			this.left = ImageHelper.getFloatAttribute(node, "x");
			this.top = ImageHelper.getFloatAttribute(this.node, "y");
			this.width = ImageHelper.getFloatAttribute(this.node, "width");
			this.height = ImageHelper.getFloatAttribute(this.node, "height");
		}

	}

	/**
	 * An image element whose src is res:icon, plus its id and filename attributes.
	 */
	public class PageIcon extends PageItem {

		public String fileName, id;

		public PageIcon(Node node) {
			super(node);
			this.id = XmlAttributes.getAttribute(node, "id");
			this.fileName = XmlAttributes.getAttribute(node, "filename");
		}
	}

	/**
	 * An imageFrame element from the layout file; of its attributes only the geometry read by
	 * PageItem is kept.
	 */
	public class ImageFrame extends PageItem {

		public ImageFrame(Node node) {
			super(node);
			if (node.getAttributes().getNamedItem("publogapp") != null) {
				String imageSetting = XmlAttributes.getAttribute(this.node, "publogapp");
				if (imageSetting.equals("왼쪽사진")) {

				}
				else if (imageSetting.equals("오른쪽사진")) {

				}
			}
		}
	}

	public BookItem bookInfo;
	/**
	 * Parsed base page file; basePage and backgroundNode are nodes inside it.
	 */
	public Document mainDocument;
	/**
	 * Parsed layout file; a later load with an empty layout name leaves the previous document
	 * here.
	 */
	public Document overlayDocument;
	public Node basePage = null;
	public Node overlayPage = null;
	public Node backgroundNode = null;
	/**
	 * Page node of the last parsed decoration file; no loader resets it, so it can belong to an
	 * earlier file.
	 */
	public Node savedPage = null;
	/**
	 * Filled from the overlay page in document order, so a frame's position here is the index that
	 * selectedIndex refers to.
	 */
	public ArrayList<ImageFrame> frames = new ArrayList<ImageFrame>();
	/** The photos placed in the frames, one entry per frame in frame order, null where empty. */
	public ArrayList<app.mivavex.page.ImageItem> imageItems = new ArrayList<app.mivavex.page.ImageItem>();
	/**
	 * Icons from the base, layout and decoration files respectively; load() reads decoration icons
	 * only when skipIcons is false, while loadFiles reads them regardless.
	 */
	public ArrayList<PageIcon> mainIcons = new ArrayList<PageIcon>();
	public ArrayList<PageIcon> overlayIcons = new ArrayList<PageIcon>();
	public ArrayList<PageIcon> savedIcons = new ArrayList<PageIcon>();
	public boolean loaded = false;
	/**
	 * Stays -1 until a frame cell is clicked, then holds an index into frames.
	 */
	public Integer selectedIndex = -1;
	public boolean skipIcons = true;
	public int pageIndex = 0;
	/**
	 * When true, load() overwrites the three file-name fields with those of bookInfo.states at
	 * pageIndex before parsing.
	 */
	public boolean loadFromIndex = true;

	/**
	 * Returns 0 while basePage is null, which is the case after a load that failed before finding
	 * the page.
	 */
	public float getPageHeight() {
		if (this.basePage == null) {
			return 0;
		} else {
			return ImageHelper.getFloatAttribute(this.basePage, "height");
		}
	}

	public float getPageWidth() {
		if (this.basePage == null) {
			return 0;
		} else {
			return ImageHelper.getFloatAttribute(this.basePage, "width");
		}
	}

	/**
	 * Returns 0 only when no layout has ever been parsed, because the loaders never reset
	 * overlayPage.
	 */
	public float getOverlayHeight() {
		if (this.overlayPage == null) {
			return 0;
		} else {
			return ImageHelper.getFloatAttribute(this.overlayPage, "height");
		}
	}

	public float getOverlayWidth() {
		if (this.overlayPage == null) {
			return 0;
		} else {
			return ImageHelper.getFloatAttribute(this.overlayPage, "width");
		}
	}

	/**
	 * Returns the field only while backgroundNode is set, so a base page without a background
	 * image yields null even if backgroundFile still holds a name from a copied BookState or an
	 * earlier load.
	 */
	public String getBackgroundFile() {
		if (this.backgroundNode == null) {
			return null;
		}
		return this.backgroundFile;

	}

	/**
	 * Leaves every file name unset and parses nothing.
	 */
	public BookPageModel() {
    }

	/**
	 * loadFromIndex keeps its default of true, so load() takes the file names from bookInfo.states
	 * at pageIndex and parses them immediately.
	 */
	public BookPageModel(Context context, int pageIndex, int bookType, BookItem bookInfo, boolean skipIcons) {
		this.bookType = bookType;
		this.bookInfo = bookInfo;
		this.pageIndex = pageIndex;
		this.skipIcons = skipIcons;
		load();
	}

	/**
	 * Copies the file names and size codes from another BookState, then loads with icons always
	 * read. When manualInput is false, load() parses the copied names; when it is true, load()
	 * replaces them with those of bookInfo.states at selectionIndex.
	 */
	public BookPageModel(Context context, BookState page, int bookType, BookItem bookInfo, boolean manualInput, int selectionIndex) {
		super();
		this.bookId = page.bookId;
		this.pageFile = page.pageFile;
		this.layoutFile = page.layoutFile;
		this.decoFile = page.decoFile;
		this.backgroundFile = page.backgroundFile;
		this.bookTitle = page.bookTitle;
		this.pageWidthCode = page.pageWidthCode;
		this.pageHeightCode = page.pageHeightCode;
		this.coverCode = page.coverCode;
		this.bookType = bookType;
		this.bookInfo = bookInfo;
		this.skipIcons = false;
		this.pageIndex = selectionIndex;
		this.loadFromIndex = manualInput;
		load();
	}

	/**
	 * Has the same effect as the pageIndex constructor, with the arguments in a different order.
	 */
	public BookPageModel(Context context, BookItem bookInfo, int bookType, int selectionIndex, boolean skipIcons) {
		this.bookInfo = bookInfo;
		this.bookType = bookType;
		this.skipIcons = skipIcons;
		this.pageIndex = selectionIndex;
		load();
	}

	/**
	 * Rebuilds the page from the file-name fields. Caught IO and parser exceptions are printed and
	 * leave loaded false with the lists partly filled. Other runtime exceptions, such as a bad
	 * pageIndex or a missing element, reach the caller.
	 */
	public void load() {
		try {
            this.loaded = false;
            this.frames.clear();
            this.mainIcons.clear();
            this.overlayIcons.clear();
            this.savedIcons.clear();
            this.backgroundNode = null;
            this.basePage = null;
			// bookInfo.states must have an entry at pageIndex; an out-of-range index throws
			// IndexOutOfBoundsException, which is not among the caught types.
			if (this.loadFromIndex) {
                this.pageFile = this.bookInfo.states.get(this.pageIndex).layoutFile;
				this.layoutFile = this.bookInfo.states.get(this.pageIndex).backgroundFile;
				this.decoFile = this.bookInfo.states.get(this.pageIndex).decoFile;
			}
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// book type 22 keeps its files in the design-id directories
            try (FileInputStream in = this.bookType == 22 ? new FileInputStream(StoragePaths.designIdBackgroundDir + this.pageFile) : new FileInputStream(StoragePaths.outputBackgroundDir + this.pageFile)) {
                this.mainDocument = dBuilder.parse(in);
            }

			Element element = this.mainDocument.getDocumentElement();
			NodeList nodeList = element.getChildNodes();
			// Takes the first page element under the first book child of the root, as in root >
			// book > page. The outer break stops after the first book even if that book has no
			// page.
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book")) {
					NodeList nodeList1 = node.getChildNodes();
					for (int i1 = 0; i1 < nodeList1.getLength(); i1++) {
						Node node1 = nodeList1.item(i1);
						if (node1.getNodeType() == Node.ELEMENT_NODE && node1.getNodeName().equals("page")) {
                            this.basePage = node1;
							break;
						}
					}
					break;
				}
			}

			// basePage is still null here when no such page exists, and getChildNodes then throws
			// a NullPointerException that is not caught.
			NodeList nodeList2 = this.basePage.getChildNodes();
			for (int i2 = 0; i2 < nodeList2.getLength(); i2++) {
				Node node2 = nodeList2.item(i2);
				if (node2.getNodeType() == Node.ELEMENT_NODE) {
                    // Every image child needs a src attribute, because getNamedItem returns null
                    // otherwise. The loop does not stop at a match, so with two background images
                    // the later one becomes backgroundNode.
                    if (node2.getNodeName().equals("image")
                            && node2.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {
						this.backgroundNode = node2;
					}
					if (node2.getNodeName().equals("image")
							&& node2.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                        PageIcon pageIcon = new PageIcon(node2);
						this.mainIcons.add(pageIcon);
					}
				}
			}

			// backgroundFile changes only when a background node was found; otherwise it keeps its
			// old value, although getBackgroundFile then reports null.
			if (this.backgroundNode != null) {
                this.backgroundFile = this.backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
			}

			// layoutFile must not be null. When it is empty, this step is skipped, frames and
			// overlayIcons stay empty, and overlayPage keeps whatever an earlier load set.
			if (!this.layoutFile.equals("")) {
                try (FileInputStream in = this.bookType == 22 ? new FileInputStream(StoragePaths.designIdLayoutDir + this.layoutFile) : new FileInputStream(StoragePaths.outputLayoutDir + this.layoutFile)) {
                    this.overlayDocument = dBuilder.parse(in);
                }

				Element element2 = this.overlayDocument.getDocumentElement();
				NodeList nodeList4 = element2.getChildNodes();
				for (int i4 = 0; i4 < nodeList4.getLength(); i4++) {
					Node node4 = nodeList4.item(i4);
					if (node4.getNodeType() == Node.ELEMENT_NODE && node4.getNodeName().equals("book")) {
						NodeList nodeList5 = node4.getChildNodes();
						for (int i5 = 0; i5 < nodeList5.getLength(); i5++) {
							Node node5 = nodeList5.item(i5);
							if (node5.getNodeType() == Node.ELEMENT_NODE && node5.getNodeName().equals("page")) {
                                this.overlayPage = node5;
								break;
							}
						}
						break;
					}
				}

				// If the layout has no page element, overlayPage keeps its previous value; on a
				// first load that value is null and this line throws.
				NodeList nodeList6 = this.overlayPage.getChildNodes();
				for (int i6 = 0; i6 < nodeList6.getLength(); i6++) {
					Node node6 = nodeList6.item(i6);
					if (node6.getNodeType() == Node.ELEMENT_NODE) {
                        if (node6.getNodeName().equals("image")
                                && node6.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {

						}
						// Frames are appended in document order, which fixes each frame's index.
						if (node6.getNodeName().equals("imageFrame")) {
							ImageFrame image = new ImageFrame(node6);
							this.frames.add(image);
						}
						if (node6.getNodeName().equals("image")
								&& node6.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                            PageIcon pageIcon = new PageIcon(node6);
							this.overlayIcons.add(pageIcon);
						}
					}
				}
			}



			// The && short-circuits, so decoFile is only read when icons are wanted. A decoration
			// file that does not exist is skipped and the load still completes.
			if (!this.skipIcons && !this.decoFile.equals("")) {
				File savedFile = this.bookType == 22 ? new File(StoragePaths.designIdDecoDir + this.decoFile) : new File(StoragePaths.outputDecoDir + this.decoFile);
				if (savedFile.exists()) {
					Document savedDocument;
					try (FileInputStream in = this.bookType == 22 ? new FileInputStream(StoragePaths.designIdDecoDir + this.decoFile) : new FileInputStream(StoragePaths.outputDecoDir + this.decoFile)) {
						savedDocument = dBuilder.parse(in);
					}
					Element element3 = savedDocument.getDocumentElement();
					NodeList nodeList3 = element3.getChildNodes();
					for (int i3 = 0; i3 < nodeList3.getLength(); i3++) {
						Node node3 = nodeList3.item(i3);
						if (node3.getNodeType() == Node.ELEMENT_NODE && node3.getNodeName().equals("book")) {
							NodeList nodeList7 = node3.getChildNodes();
							for (int i7 = 0; i7 < nodeList7.getLength(); i7++) {
								Node node7 = nodeList7.item(i7);
								if (node7.getNodeType() == Node.ELEMENT_NODE && node7.getNodeName().equals("page")) {
                                    this.savedPage = node7;
									break;
								}
							}
							break;
						}
					}

					// Needs a page under the first book of the decoration file; otherwise
					// savedPage keeps its previous value, or is null on first use.
					NodeList nodeList7 = this.savedPage.getChildNodes();
					for (int i7 = 0; i7 < nodeList7.getLength(); i7++) {
						Node node7 = nodeList7.item(i7);
						if (node7.getNodeType() == Node.ELEMENT_NODE && node7.getNodeName().equals("image")
								&& node7.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                            PageIcon pageIcon = new PageIcon(node7);
							this.savedIcons.add(pageIcon);
						}
					}

				}
			}

			if (this.overlayPage == null) {
                this.loaded = false;
			}
			if (this.backgroundNode == null) {
                this.loaded = false;
			}

            this.loaded = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Replaces only the base page: it parses fileName, finds basePage and backgroundNode again,
	 * and updates backgroundFile. Icons in the new file are not read, and mainIcons keeps the
	 * entries of the previous load, whose nodes belong to the old mainDocument.
	 */
	public void loadPageFile(String fileName) {
		try {
            this.loaded = false;
            this.backgroundNode = null;
            this.basePage = null;
            this.pageFile = fileName;
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            try (FileInputStream in = this.bookType == 22 ? new FileInputStream(StoragePaths.designIdBackgroundDir + this.pageFile) : new FileInputStream(StoragePaths.outputBackgroundDir + this.pageFile)) {
                this.mainDocument = dBuilder.parse(in);
            }

			Element element = this.mainDocument.getDocumentElement();
			NodeList nodeList = element.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book")) {
					NodeList nodeList1 = node.getChildNodes();
					for (int i1 = 0; i1 < nodeList1.getLength(); i1++) {
						Node node1 = nodeList1.item(i1);
						if (node1.getNodeType() == Node.ELEMENT_NODE && node1.getNodeName().equals("page")) {
                            this.basePage = node1;
							break;
						}
					}
					break;
				}
			}

			NodeList nodeList2 = this.basePage.getChildNodes();
			for (int i2 = 0; i2 < nodeList2.getLength(); i2++) {
				Node node2 = nodeList2.item(i2);
				if (node2.getNodeType() == Node.ELEMENT_NODE) {
                    if (node2.getNodeName().equals("image")
							&& node2.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {
						this.backgroundNode = node2;
					}
				}
			}

			if (this.backgroundNode != null) {
                this.backgroundFile = this.backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
			}
			if (this.backgroundNode == null) {
                this.loaded = false;
			}
            this.loaded = true;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the overlay and decoration parts with the given names and leaves the base page,
	 * mainIcons and imageItems as they are. Neither name may be null, since isEmpty is called on
	 * both.
	 */
	public void loadFiles(String overlayFile, String decoFile) {
		try {
            this.loaded = false;
            this.layoutFile = overlayFile;
			this.decoFile = decoFile;
            this.frames.clear();
            this.overlayIcons.clear();
            this.savedIcons.clear();

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			// An empty name skips the layout, so frames and overlayIcons end up empty while
			// overlayPage still points into the previous overlayDocument.
			if (!this.layoutFile.isEmpty()) {
                try (FileInputStream in = this.bookType == 22 ? new FileInputStream(StoragePaths.designIdLayoutDir + this.layoutFile) : new FileInputStream(StoragePaths.outputLayoutDir + this.layoutFile)) {
                    this.overlayDocument = dBuilder.parse(in);
                }

				Element element2 = this.overlayDocument.getDocumentElement();
				NodeList nodeList4 = element2.getChildNodes();
				for (int i4 = 0; i4 < nodeList4.getLength(); i4++) {
					Node node4 = nodeList4.item(i4);
					if (node4.getNodeType() == Node.ELEMENT_NODE && node4.getNodeName().equals("book")) {
						NodeList nodeList5 = node4.getChildNodes();
						for (int i5 = 0; i5 < nodeList5.getLength(); i5++) {
							Node node5 = nodeList5.item(i5);
							if (node5.getNodeType() == Node.ELEMENT_NODE && node5.getNodeName().equals("page")) {
                                this.overlayPage = node5;
								break;
							}
						}
						break;
					}
				}

				NodeList nodeList6 = this.overlayPage.getChildNodes();
				for (int i6 = 0; i6 < nodeList6.getLength(); i6++) {
					Node node6 = nodeList6.item(i6);
					if (node6.getNodeType() == Node.ELEMENT_NODE) {
                        if (node6.getNodeName().equals("image")
								&& node6.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {

						}
						if (node6.getNodeName().equals("imageFrame")) {
							ImageFrame image = new ImageFrame(node6);
                            this.frames.add(image);
						}
						if (node6.getNodeName().equals("image")
								&& node6.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                            PageIcon pageIcon = new PageIcon(node6);
                            this.overlayIcons.add(pageIcon);
						}
					}
				}
			}


			// A decoration name whose file does not exist leaves savedIcons empty and raises no
			// error.
			if (!this.decoFile.isEmpty()) {
				File savedFile = this.bookType == 22 ? new File(StoragePaths.designIdDecoDir + this.decoFile) : new File(StoragePaths.outputDecoDir + this.decoFile);
				if (savedFile.exists()) {
					Document savedDocument;
					try (FileInputStream in = this.bookType == 22 ? new FileInputStream(StoragePaths.designIdDecoDir + this.decoFile) : new FileInputStream(StoragePaths.outputDecoDir + this.decoFile)) {
						savedDocument = dBuilder.parse(in);
					}
					Element element3 = savedDocument.getDocumentElement();
					NodeList nodeList3 = element3.getChildNodes();
					for (int i3 = 0; i3 < nodeList3.getLength(); i3++) {
						Node node3 = nodeList3.item(i3);
						if (node3.getNodeType() == Node.ELEMENT_NODE && node3.getNodeName().equals("book")) {
							NodeList nodeList7 = node3.getChildNodes();
							for (int i7 = 0; i7 < nodeList7.getLength(); i7++) {
								Node node7 = nodeList7.item(i7);
								if (node7.getNodeType() == Node.ELEMENT_NODE && node7.getNodeName().equals("page")) {
                                    this.savedPage = node7;
									break;
								}
							}
							break;
						}
					}

					NodeList nodeList7 = this.savedPage.getChildNodes();
					for (int i7 = 0; i7 < nodeList7.getLength(); i7++) {
						Node node7 = nodeList7.item(i7);
						if (node7.getNodeType() == Node.ELEMENT_NODE && node7.getNodeName().equals("image")
								&& node7.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                            PageIcon pageIcon = new PageIcon(node7);
                            this.savedIcons.add(pageIcon);
						}
					}

				}
			}
            this.loaded = true;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

}
