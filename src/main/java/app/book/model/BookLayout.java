/*
 * Reads a book layout XML file once, in the constructor, into a page size and three lists:
 * background images, icon images and image frames. Every page of every book element is scanned.
 * Each page overwrites pageWidth and pageHeight, so the size of the last page is kept, while
 * entries from all pages accumulate. The entry classes hold position and size, and the two image
 * kinds turn their file name into a local path chosen by a book size index.
 */
package app.book.model;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.storage.StoragePaths;

public class BookLayout implements Serializable {
	private static final long serialVersionUID = 1L;
	public float pageWidth = 0;
	public float pageHeight = 0;

	/**
	 * The entry classes are inner, non-static classes, so serializing an entry also serializes its
	 * enclosing BookLayout.
	 */
	public class BackgroundEntry implements Serializable {
		private static final long serialVersionUID = 1L;

		public String fileName = "";
		public float width = 0;
		public float height = 0;
		public float x = 0;
		public float y = 0;

		/**
		 * Maps bookSize 0 to 4 to a photo folder, and any other value, negative included, to the
		 * same folder as 0, then appends fileName. Example: bookSize 7 with fileName bg.png gives
		 * idPhotoDir + bg.png.
		 */
		public String resolvePath(int bookSize) {
			String strPath = "";

			if (bookSize == 0) {
				strPath = StoragePaths.idPhotoDir;
			} else if (bookSize == 1) {
				strPath = StoragePaths.walletPhotoDir;
			} else if (bookSize == 2) {
				strPath = StoragePaths.walletPhotoAltDir;
			} else if (bookSize == 3) {
				strPath = StoragePaths.squarePhotoDir;
			} else if (bookSize == 4) {
				strPath = StoragePaths.partitionPhotoDir;
			}
			else	{
				strPath = StoragePaths.idPhotoDir;
			}

			strPath += this.fileName;

			return strPath;
		}
	}

	public class FrameEntry implements Serializable {
		private static final long serialVersionUID = 1L;

		public float width = 0;
		public float height = 0;
		public float x = 0;
		public float y = 0;
	}

	public class IconEntry implements Serializable {
		private static final long serialVersionUID = 1L;

		public String fileName = "";
		public float width = 0;
		public float height = 0;
		public float x = 0;
		public float y = 0;
		/**
		 * The constructor never assigns prefix, so parsed icons keep this empty default unless a
		 * caller sets it.
		 */
		public String prefix = "";

		/**
		 * Chooses the folder as BackgroundEntry does, then inserts prefix and the literal _x_
		 * before the file name. Example: bookSize 3, prefix p2 and fileName star.png give
		 * squarePhotoDir + p2_x_star.png; with the empty default prefix the result is
		 * squarePhotoDir + _x_star.png.
		 */
		public String resolvePath(int bookSize) {
			String strPath = "";

			if (bookSize == 0) {
				strPath = StoragePaths.idPhotoDir;
			} else if (bookSize == 1) {
				strPath = StoragePaths.walletPhotoDir;
			} else if (bookSize == 2) {
				strPath = StoragePaths.walletPhotoAltDir;
			} else if (bookSize == 3) {
				strPath = StoragePaths.squarePhotoDir;
			} else if (bookSize == 4) {
				strPath = StoragePaths.partitionPhotoDir;
			}
			else	{
				strPath = StoragePaths.idPhotoDir;
			}

			strPath = String.format("%s%s%s%s", strPath, this.prefix, "_x_",
					this.fileName);

			return strPath;
		}
	}

	public ArrayList<BackgroundEntry> backgrounds = new ArrayList<BookLayout.BackgroundEntry>();
	public ArrayList<FrameEntry> frames = new ArrayList<BookLayout.FrameEntry>();
	public ArrayList<IconEntry> icons = new ArrayList<BookLayout.IconEntry>();

	/**
	 * IOException, parser and SAX errors all arise before the element loop, so the object is still
	 * built, with zero page size and empty lists.
	 */
	public BookLayout(String path) {
		FileInputStream input_stream = null;
		try {
			input_stream = new FileInputStream(path);

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = builder.parse(input_stream);

			Element elementRoot = doc.getDocumentElement();
			NodeList nodelist_root = elementRoot.getChildNodes();

			for (int l = 0; l < nodelist_root.getLength(); l++) {
				if (nodelist_root.item(l).getNodeType() != Node.ELEMENT_NODE)
					continue;
				if (!nodelist_root.item(l).getNodeName().equals("book"))
					continue;

				NodeList nodelist_book = nodelist_root.item(l).getChildNodes();

				for (int m = 0; m < nodelist_book.getLength(); m++) {
					if (nodelist_book.item(m).getNodeType() != Node.ELEMENT_NODE)
						continue;
					if (!nodelist_book.item(m).getNodeName().equals("page"))
						continue;

					// A page without width or height, or with a non-numeric value, throws
					// NullPointerException or NumberFormatException; these are not caught and
					// leave the constructor after the finally block.
					pageWidth = Float.parseFloat(nodelist_book.item(m)
							.getAttributes().getNamedItem("width")
							.getTextContent());
					pageHeight = Float.parseFloat(nodelist_book.item(m)
							.getAttributes().getNamedItem("height")
							.getTextContent());

					NodeList nodelist_images = nodelist_book.item(m)
							.getChildNodes();
					for (int i = 0; i < nodelist_images.getLength(); i++) {
						Node node = nodelist_images.item(i);
						if (node.getNodeType() != Node.ELEMENT_NODE)
							continue;

						// Image children are sorted by src: res:background goes to backgrounds,
						// res:icon to icons, and other src values are ignored. A missing src
						// throws. Each kept image needs filename, width, height, x and y.
						if (node
								.getNodeName()
								.equals("image")
								&& node.getAttributes()
										.getNamedItem("src").getTextContent()
										.equals("res:background")) {
							BackgroundEntry entry = new BackgroundEntry();
							entry.fileName = node.getAttributes()
									.getNamedItem("filename").getTextContent();
							entry.width = Float.parseFloat(node.getAttributes()
									.getNamedItem("width").getTextContent());
							entry.height = Float.parseFloat(node
									.getAttributes().getNamedItem("height")
									.getTextContent());
							entry.x = Float.parseFloat(node.getAttributes()
									.getNamedItem("x").getTextContent());
							entry.y = Float.parseFloat(node.getAttributes()
									.getNamedItem("y").getTextContent());

							backgrounds.add(entry);
						} else if (node
								.getNodeName()
								.equals("image")
								&& node
								.getAttributes()
								.getNamedItem("src")
								.getTextContent()
								.equals("res:icon")) {
							IconEntry entry = new IconEntry();

							entry.fileName = node.getAttributes()
									.getNamedItem("filename").getTextContent();
							entry.width = Float.parseFloat(node.getAttributes()
									.getNamedItem("width").getTextContent());
							entry.height = Float.parseFloat(node
									.getAttributes().getNamedItem("height")
									.getTextContent());
							entry.x = Float.parseFloat(node.getAttributes()
									.getNamedItem("x").getTextContent());
							entry.y = Float.parseFloat(node.getAttributes()
									.getNamedItem("y").getTextContent());

							icons.add(entry);
						} else if (node.getNodeName().equals("imageFrame")) {
							FrameEntry entry = new FrameEntry();

							entry.width = Float.parseFloat(node.getAttributes()
									.getNamedItem("width").getTextContent());
							entry.height = Float.parseFloat(node
									.getAttributes().getNamedItem("height")
									.getTextContent());
							entry.x = Float.parseFloat(node.getAttributes()
									.getNamedItem("x").getTextContent());
							entry.y = Float.parseFloat(node.getAttributes()
									.getNamedItem("y").getTextContent());

							String strFrameID = node.getAttributes()
									.getNamedItem("id").getTextContent();
							frames.add(entry);
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} finally {
		// Closes the stream on every path, including an exception from the loop that no catch
		// clause handles.
		if (input_stream != null) {
			try {
				input_stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	}

}
