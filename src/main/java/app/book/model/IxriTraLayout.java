/*
 * Loads a page layout from an XML file into lists of backgrounds, icons and image frames, then
 * fetches any background or icon file that is not yet stored locally. The file constructor walks
 * root, book, page and then image or imageFrame elements with DOM to fill the lists; the
 * no-argument constructor leaves them empty. Both constructors end by setting pageCount to the
 * number of frames, resetting currentPage to 0, setting a fixed title and creating a fresh
 * BookItem. isWithinDir guards each download so that only targets resolving inside the expected
 * directory are fetched.
 */
package app.book.model;

import android.content.Context;

import java.io.File;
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

import app.storage.FileDownloader;
import app.storage.StoragePaths;
import fenralix.app.dicabook.BookItem;
import app.mivavex.page.ImageItem;

public class IxriTraLayout implements Serializable {
	private static final long serialVersionUID = 1L;
	public String filePath;
	public String title;
	public float pageWidth=0;
	public float pageHeight=0;
	
    /**
     * Non-static inner class: it can only be created through a layout instance and holds a
     * reference to it, so serializing one also serializes the enclosing layout.
     */
    public class IxriTraBackground implements Serializable {
        private static final long serialVersionUID = 1L;
    	public String fileName="";
    	public float width=0;
    	public float height=0;
    	public float posX=0;
    	public float posY=0;
    	
    	/**
    	 * Plain concatenation with no separator inserted, so the fileName read from the XML is
    	 * resolved relative to StoragePaths.xBannerDir; the same path is the download target.
    	 */
    	public String getFilePath() {
    		return StoragePaths.xBannerDir + fileName;
    	}
    }

    public class IxriTraIcon implements Serializable {
        private static final long serialVersionUID = 1L;
    	public String fileName="";
    	public float width=0;
    	public float height=0;
    	public float posX=0;
    	public float posY=0;
    	
    	/**
    	 * Same scheme as the background path, but under StoragePaths.photoButtonDir.
    	 */
    	public String getFilePath() {
    		return StoragePaths.photoButtonDir + fileName;
    	}
    }

    public class IxriTraFrame implements Serializable {
        private static final long serialVersionUID = 1L;
    	public float width=0;
    	public float height=0;
    	public float posX=0;
    	public float posY=0;
    	/**
    	 * Set from the last rect or ellipse child of the imageFrame element; stays empty if it has
    	 * neither.
    	 */
    	public String shape="";
    }
	
	public ArrayList<IxriTraBackground> backgrounds = new ArrayList<IxriTraBackground>();
	public ArrayList<IxriTraFrame> frames = new ArrayList<IxriTraFrame>();
	public ArrayList<IxriTraIcon> icons = new ArrayList<IxriTraIcon>();
	/**
	 * Neither constructor adds overlays; both leave this list empty.
	 */
	public ArrayList<ImageItem> overlays = new ArrayList<ImageItem>();
	/**
	 * Set to frames.size() at the end of each constructor, so it counts image frames from every
	 * page element, not page elements.
	 */
	public int pageCount;
	public BookItem bookState;
	public int currentPage;
	/** The photo button option chosen for this layout (index of util.Constants.photoBtnOptions). */
	public int option;
	/** The colour of the photo button (index of its colour names). */
	public int colorIndex;
	
	/**
	 * The field initializers have already created empty lists, so pageCount becomes 0 here and
	 * nothing is downloaded.
	 */
	public IxriTraLayout() {
		long timestamp = System.currentTimeMillis();
		pageCount = frames.size();
		overlays.clear();
		currentPage = 0;
		title = "전문가용 유광인화지";
		bookState = new BookItem();
	}
	
	/**
	 * Parses filename as XML. Parser configuration, SAX and I/O failures are printed and
	 * swallowed, leaving whatever was read so far, and the trailing setup and downloads still run.
	 * Each page, image and imageFrame element must carry the attributes read below; a missing one
	 * makes getNamedItem return null and the constructor throws.
	 */
	@SuppressWarnings("unused")
	public IxriTraLayout(String filename, Context context) {
		
		FileInputStream fis = null;
		
		try {
            fis = new FileInputStream(filename);

            try {
				DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				
				Document doc = db.parse(fis);
				Element docEle = doc.getDocumentElement();
				NodeList rootNodeList = docEle.getChildNodes();
		
				// Only element children of the root named book are read, so a book nested deeper
				// is ignored; several book elements are all read.
				for(int i=0; i<rootNodeList.getLength(); i++) {
					if(rootNodeList.item(i).getNodeType()==Node.ELEMENT_NODE && rootNodeList.item(i).getNodeName().equals("book") ) {

						NodeList childNodes = rootNodeList.item(i).getChildNodes();
					
						for(int j=0; j<childNodes.getLength(); j++) {
							if(childNodes.item(j).getNodeType()==Node.ELEMENT_NODE && childNodes.item(j).getNodeName().equals("page") ) {
								// Each page overwrites pageWidth and pageHeight, so with several
								// pages the last one's size remains, while the items of all pages
								// accumulate in the same lists.
								pageWidth = Float.parseFloat(childNodes.item(j).getAttributes().getNamedItem("width").getTextContent());
								pageHeight = Float.parseFloat(childNodes.item(j).getAttributes().getNamedItem("height").getTextContent());
								
								NodeList pageNodes = childNodes.item(j).getChildNodes();
								
								for(int k=0; k<pageNodes.getLength(); k++) {
									Node node = pageNodes.item(k);
									
									if(node.getNodeType()==Node.ELEMENT_NODE && node.getNodeName().equals("image") ) {
										// An image whose src is neither res:background nor
										// res:icon is skipped.
										if(node.getAttributes().getNamedItem("src").getTextContent().equals("res:background") ) {
											IxriTraBackground item = new IxriTraBackground();
											item.fileName = node.getAttributes().getNamedItem("filename").getTextContent();
											item.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
											item.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
											item.posX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
											item.posY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
											
											backgrounds.add(item);
										}
										else if(node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon") ) {
											IxriTraIcon item = new IxriTraIcon();
											item.fileName = node.getAttributes().getNamedItem("filename").getTextContent();
											item.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
											item.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
											item.posX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
											item.posY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
											
											icons.add(item);
										}
									}
									else if(node.getNodeType()==Node.ELEMENT_NODE && node.getNodeName().equals("imageFrame") ) {
										IxriTraFrame item = new IxriTraFrame();
										item.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
										item.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
										item.posX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
										item.posY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());

										NodeList imageFrameNodes = node.getChildNodes();
										// The last rect or ellipse child decides the shape; for
										// example a rect followed by an ellipse gives ellipse.
										for(int m=0; m<imageFrameNodes.getLength(); m++) {
											Node imageFrameNode = imageFrameNodes.item(m);
											if(imageFrameNode.getNodeType()==Node.ELEMENT_NODE && imageFrameNode.getNodeName().equals("rect") ) {
												item.shape = "rect";
											}
											else if(imageFrameNode.getNodeType()==Node.ELEMENT_NODE && imageFrameNode.getNodeName().equals("ellipse") ) {
												item.shape = "ellipse";
											}
										}

										frames.add(item);
									}
								}
							}
						}
					}
				}
				
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
		// Runs in finally, so the stream is closed whether parsing succeeded or threw; fis is null
		// only when opening the file failed.
		if(fis != null) {
			try {
				fis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
				}
			}
		}

		long timestamp = System.currentTimeMillis();
		// Runs even after a failed read, so a file that could not be opened gives pageCount 0 and
		// empty lists.
		pageCount = frames.size();
		overlays.clear();
		currentPage = 0;
		title = "전문가용 유광인화지";
		filePath = filename;
		
		// fetch resources that are not stored locally yet
		for(int i=0; i< backgrounds.size(); i++) {
			IxriTraBackground item = backgrounds.get(i);
			File file = new File(item.getFilePath());
			// A download starts only when the file is absent and its resolved path stays under the
			// background directory; a fileName such as ../x.png resolves outside it and is
			// skipped.
			if(!file.exists() && isWithinDir(StoragePaths.xBannerDir, item.getFilePath())) {
				FileDownloader.setContext(context);
				// The URL appends the raw fileName to a fixed background path, and setContext is
				// called before each download.
				FileDownloader.download("https://files.example//download/photobtn_s1/background/" + item.fileName, item.getFilePath());
			}
		}
		
		for(int i=0; i< icons.size(); i++) {
			IxriTraIcon item = icons.get(i);
			File file = new File(item.getFilePath());
			// Icons follow the same rule under photoButtonDir, with a fixed icon path.
			if(!file.exists() && isWithinDir(StoragePaths.photoButtonDir, item.getFilePath())) {
				FileDownloader.setContext(context);
				FileDownloader.download("https://files.example//download/photobtn_s1/icon/" + item.fileName, item.getFilePath());
			}
		}

		// A fresh BookItem is assigned last, after any downloads were requested.
		bookState = new BookItem();
	}

	/**
	 * Returns true only if some ancestor of the canonical target equals the canonical base
	 * directory, so files in subdirectories also pass; an IOException yields false.
	 */
	private static boolean isWithinDir(String baseDir, String path) {
		try {
			// Appending _ and taking the parent yields baseDir itself when it ends with a slash
			// (/d/b/ gives /d/b), but its parent when it does not (/d/b gives /d).
			File base = new File(baseDir + "_").getAbsoluteFile().getParentFile().getCanonicalFile();
			File target = new File(path).getCanonicalFile();
			// Example: with base /d/b, path /d/b/x.png has parent /d/b, a match; path
			// /d/b/../x.png canonicalizes to /d/x.png, whose ancestors /d and / never match.
			for(File f = target.getParentFile(); f != null; f = f.getParentFile()) {
				if(f.equals(base)) return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
