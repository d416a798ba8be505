/*
 * Loads one page of a book XML file and downloads the image files it names. Each constructor
 * stores its arguments, then calls parsePage. parsePage fills pageNode, backgroundNode and images
 * from the first page element inside the first book element. downloadBackground or downloadIcons
 * then fetch those files and clear that parsed state, so parsePage must run again before another
 * download finds anything. Whether config is set decides how parsePage opens xmlPath, and
 * downloadIcons does nothing without it.
 */
package app.book.model;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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

import app.aluminum.util.XmlAttributes;
import app.storage.FileDownloader;
import app.storage.StoragePaths;

public class BookAssets {
	/**
	 * Keeps the DOM node it was built from; construction needs all four geometry attributes, where
	 * a missing one raises NullPointerException and a non-numeric one NumberFormatException.
	 */
	public class PageElement implements Serializable {
		public Node node;

		public PageElement(Node node) {
			this.node = node;
			float _x, _y, _width, _height;

			// Parses the geometry attributes; a malformed element fails here.
			_x = Float.parseFloat(node.getAttributes().getNamedItem("x")
					.getTextContent());
			_y = Float.parseFloat(this.node.getAttributes().getNamedItem("y")
					.getTextContent());
			_width = Float.parseFloat(this.node.getAttributes()
					.getNamedItem("width").getTextContent());
			_height = Float.parseFloat(this.node.getAttributes()
					.getNamedItem("height").getTextContent());
		}
	};

	public class ImageElement extends PageElement {
		public String fileName;

		public ImageElement(Node node) {
			super(node);
			this.fileName = XmlAttributes.getAttribute(node, "filename");
		}
	};

	/**
	 * Parsed state shared by the methods: parsePage resets and then fills it, and each download
	 * method empties it again once all its downloads have been made.
	 */
	public Node pageNode = null;
	public Node backgroundNode = null;
	public ArrayList<ImageElement> images = new ArrayList<ImageElement>();
	/**
	 * Used only by downloadBackground to pick the server folder; it keeps this default when the
	 * TemplateConfig constructor is used.
	 */
	public String pageNo = "01";
	public String xmlPath = "";
	public Context context = null;

	public TemplateConfig config = null;

	/**
	 * Creates the icon and background folders, downloads the background from config.downloadUrl
	 * into getBgDir(), then each image from config.iconDir into calendarDir/icon/. Any exception,
	 * including an IOException from isWithinDir, stops the remaining downloads, skips the clearing
	 * below and is discarded.
	 */
	public void downloadIcons()
	{
		try	{
			if( this.config != null )	{
				String	path = StoragePaths.calendarDir + "icon/";
				File	file = new File(path);
				if( file.isDirectory() == false )	{
					file.mkdirs();
				}

				path = this.config.getBgDir();
				file = new File(path);
				if( file.isDirectory() == false )	{
					file.mkdirs();
				}

				// With no background node the name is null, and no background is downloaded.
				String	url = this.config.downloadUrl + getBackgroundFileName();
				String	dest = this.config.getBgDir() + getBackgroundFileName();
				if( getBackgroundFileName() != null && isWithinDir(this.config.getBgDir(), dest) )	{
					FileDownloader.download(url, dest);
				}

				for (ImageElement image : images) {
					url = this.config.iconDir + image.fileName;
					path = StoragePaths.calendarDir + "icon/";

					// Skips a file name that resolves outside the icon folder, such as one
					// containing ../.
					if( !isWithinDir(path, path + image.fileName) )	{
						continue;
					}
					FileDownloader.download(url, path + image.fileName);
				}

				pageNode = null;
				images.clear();
				backgroundNode = null;
			}
		}
		catch( Exception ex )	{
		}
	}

	/**
	 * Fields are assigned before parsePage because it reads config and xmlPath; with config
	 * non-null, xmlPath is opened exactly as given.
	 */
	public BookAssets(Context context, TemplateConfig config, String xmlPath) {
		this.xmlPath = xmlPath;
		this.config = config;
		this.context = context;

		parsePage();
	}

	/**
	 * config stays null here, so parsePage opens xmlPath relative to StoragePaths.appDir.
	 */
	public BookAssets(Context context, String pageNo, String xmlPath) {
		this.xmlPath = xmlPath;
		this.pageNo = pageNo;
		this.context = context;

		parsePage();
	}

	/**
	 * Sets the downloader context first, then fetches the background and each image into
	 * themeDir/background/ from a server folder chosen by pageNo. An exception stops the remaining
	 * downloads and leaves the parsed state as it was.
	 */
	public void downloadBackground() {
		String url;
		String fileName;
		String dest;

		try {
			FileDownloader.setContext(this.context);

			// For pageNo "01" this gives ".../ixritra0617/01/background/".
			String rootURL = "https://cdn.example//download/ixritra0617/"
					+ pageNo + "/background/";
			String path = StoragePaths.themeDir + "/background/";

			url = rootURL + getBackgroundFileName();
			fileName = getBackgroundFileName();
			dest = path + fileName;

			if (fileName != null && isWithinDir(path, dest)) {
				FileDownloader.download(url, dest);
			}

			for (ImageElement image : images) {
				fileName = image.fileName;
				url = rootURL + image.fileName;
				dest = path + image.fileName;

				if (!isWithinDir(path, dest)) {
					continue;
				}
				FileDownloader.download(url, dest);
			}

			// Cleared after downloading, so a second call without parsePage downloads nothing.
			pageNode = null;
			images.clear();
			backgroundNode = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * Compares canonical paths, so .. and symbolic links are resolved before the check; the
	 * trailing separator stops a sibling such as /d/bgx from matching /d/bg, and dest equal to dir
	 * returns false. Example: dir /d/bg/ with dest /d/bg/../x.png resolves to /d/x.png and is
	 * rejected. getCanonicalPath may throw IOException, which the callers' catch discards.
	 */
	private static boolean isWithinDir(String dir, String dest) throws IOException {
		String base = new File(dir).getCanonicalPath();
		String target = new File(dest).getCanonicalPath();
		return target.startsWith(base + File.separator);
	}

	/**
	 * Null when parsePage found no background image, or after a download method cleared
	 * backgroundNode.
	 */
	public String getBackgroundFileName() {
		String fileName = null;

		if (backgroundNode != null) {
			fileName = XmlAttributes.getAttribute(backgroundNode, "filename");
		}

		return fileName;
	}

	public void parsePage() {
		InputStream		fis = null;
		try {
			// Resets first, so a failed or empty parse leaves nothing from an earlier call.
			images.clear();
			backgroundNode = null;
			pageNode = null;

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			if( this.config == null )	{
				fis = new FileInputStream( StoragePaths.appDir + this.xmlPath );
			}
			else	{
				fis = new FileInputStream( this.xmlPath );
			}

			Document doc = builder.parse(fis);

			Element elementRoot = doc.getDocumentElement();
			NodeList nodelist_root = elementRoot.getChildNodes();

			// Only the first book element is examined; the outer break ends this loop even when
			// that book holds no page.
			for( int i = 0; i < nodelist_root.getLength(); i++ )
			{
				Node item = nodelist_root.item(i);
				if( item.getNodeType() != Node.ELEMENT_NODE ) continue;
				if( !item.getNodeName().equals("book") ) continue;

				NodeList pageNodes = item.getChildNodes();

				for( int j = 0; j < pageNodes.getLength(); j++ )
				{
					Node pageItem = pageNodes.item(j);

					if( pageItem.getNodeType() != Node.ELEMENT_NODE ) continue;
					if( !pageItem.getNodeName().equals("page") ) continue;

					// Only the first page element of that book is kept.
					this.pageNode = pageItem;
					break;
				}
				break;
			}

			// With no page found, nothing is listed.
			if (this.pageNode == null)
				return;
			NodeList nodelist_images = this.pageNode.getChildNodes();
			for (int i = 0; i < nodelist_images.getLength(); i++) {
				Node node = nodelist_images.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE)
					continue;

				// An image child without a src attribute makes getNamedItem return null and throws
				// NullPointerException, which none of the catch clauses handle, so it reaches the
				// caller. If several children are backgrounds, the last one wins; every other
				// image becomes an ImageElement in document order.
				if (node
						.getNodeName()
						.equals("image")
						&& node.getAttributes()
								.getNamedItem("src").getTextContent()
								.equals("res:background")) {
					this.backgroundNode = node;
				} else if (node.getNodeName().equals("image")) {
					ImageElement img = new ImageElement(node);
					images.add(img);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including an exception that none of the catch clauses handle.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
