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

/**
 * Tumbler layout read from XML with the same structure as IxriTraLayout, adding a rotation angle
 * to icons and frames and a style id to icons.
 */
public class TumblerLayout implements Serializable {
	private static final long serialVersionUID = 1L;
	public String filePath;
	public String title;
	public float pageWidth=0;
	public float pageHeight=0;
	
    /**
     * Non-static inner class, so it is created through a layout instance and serializing it also
     * serializes the enclosing layout; its file path is xBannerDir plus fileName, with no
     * separator added.
     */
    public class TumblerBackground implements Serializable {
        private static final long serialVersionUID = 1L;
    	public String fileName="";
    	public float width=0;
    	public float height=0;
    	public float posX=0;
    	public float posY=0;
    	
    	public String getFilePath() {
    		return StoragePaths.xBannerDir + fileName;
    	}
    }

    public class TumblerIcon implements Serializable {
        private static final long serialVersionUID = 1L;
    	public String fileName="";
        /**
         * This default applies only to icons built outside the parser; the XML constructor
         * replaces it with each parsed icon's id attribute.
         */
        public String styleId = "deco_high";
    	public float width=0;
    	public float height=0;
    	public float posX=0;
    	public float posY=0;
		/**
		 * Read from the icon's angle attribute, which the parser requires.
		 */
		public float angle=0;
    	
    	/**
    	 * Resolves under StoragePaths.photoButtonDir by plain concatenation; the same path is the
    	 * download target.
    	 */
    	public String getFilePath() {
    		return StoragePaths.photoButtonDir + fileName;
    	}
    }

    public class TumblerFrame implements Serializable {
        private static final long serialVersionUID = 1L;
    	public float width=0;
    	public float height=0;
    	public float posX=0;
    	public float posY=0;
		public float angle=0;
    	/**
    	 * Set from the last rect or ellipse child of the imageFrame; empty when it has neither.
    	 */
    	public String shape="";
    }
	
	public ArrayList<TumblerBackground> backgrounds = new ArrayList<TumblerBackground>();
	public ArrayList<TumblerFrame> frames = new ArrayList<TumblerFrame>();
	public ArrayList<TumblerIcon> icons = new ArrayList<TumblerIcon>();
	/**
	 * Neither constructor adds overlays; both leave this list empty.
	 */
	public ArrayList<ImageItem> overlays = new ArrayList<ImageItem>();
	/**
	 * Set to frames.size() at the end of each constructor, counting frames from every page
	 * element.
	 */
	public int pageCount;
	public BookItem bookState;
	public int currentPage;
	
	/**
	 * The lists come from field initializers and are empty here, so pageCount is 0 and no download
	 * happens.
	 */
	public TumblerLayout() {
		long timestamp = System.currentTimeMillis();
		pageCount = frames.size();
		overlays.clear();
		currentPage = 0;
		title = "전문가용 유광인화지";
		bookState = new BookItem();
	}
	
	/**
	 * Parses filename as XML and fills backgrounds, icons and frames. Checked parse and I/O errors
	 * are printed and swallowed, after which the setup and downloads still run on whatever was
	 * read. Compared with IxriTraLayout, icons also require angle and id attributes and frames an
	 * angle attribute; any missing attribute makes getNamedItem return null and the constructor
	 * throws.
	 */
	@SuppressWarnings("unused")
	public TumblerLayout(String filename, Context context) {
		
		FileInputStream fis = null;
		
		try {
            fis = new FileInputStream(filename);

            try {
				DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				
				Document doc = db.parse(fis);
				Element docEle = doc.getDocumentElement();
				NodeList rootNodeList = docEle.getChildNodes();
		
				// Only book elements that are direct children of the root are read, and all of
				// them are.
				for(int i=0; i<rootNodeList.getLength(); i++) {
					if(rootNodeList.item(i).getNodeType()==Node.ELEMENT_NODE && rootNodeList.item(i).getNodeName().equals("book") ) {

						NodeList childNodes = rootNodeList.item(i).getChildNodes();
					
						for(int j=0; j<childNodes.getLength(); j++) {
							if(childNodes.item(j).getNodeType()==Node.ELEMENT_NODE && childNodes.item(j).getNodeName().equals("page") ) {
								// Every page overwrites pageWidth and pageHeight, so the last
								// page's size remains while the items of all pages accumulate.
								pageWidth = Float.parseFloat(childNodes.item(j).getAttributes().getNamedItem("width").getTextContent());
								pageHeight = Float.parseFloat(childNodes.item(j).getAttributes().getNamedItem("height").getTextContent());
								
								NodeList pageNodes = childNodes.item(j).getChildNodes();
								
								for(int k=0; k<pageNodes.getLength(); k++) {
									Node node = pageNodes.item(k);
									
									if(node.getNodeType()==Node.ELEMENT_NODE && node.getNodeName().equals("image") ) {
										// Images with any other src value are skipped.
										if(node.getAttributes().getNamedItem("src").getTextContent().equals("res:background") ) {
											TumblerBackground item = new TumblerBackground();
											item.fileName = node.getAttributes().getNamedItem("filename").getTextContent();
											item.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
											item.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
											item.posX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
											item.posY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
											
											backgrounds.add(item);
										}
										else if(node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon") ) {
											TumblerIcon item = new TumblerIcon();
											item.fileName = node.getAttributes().getNamedItem("filename").getTextContent();
											item.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
											item.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
											item.posX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
											item.posY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
											// Float.parseFloat throws NumberFormatException on a
											// non-numeric angle, and this constructor does not
											// catch it, so it propagates to the caller.
											item.angle = Float.parseFloat(node.getAttributes().getNamedItem("angle").getTextContent());
                                            item.styleId = node.getAttributes().getNamedItem("id").getTextContent();
											
											icons.add(item);
										}
									}
									else if(node.getNodeType()==Node.ELEMENT_NODE && node.getNodeName().equals("imageFrame") ) {
										TumblerFrame item = new TumblerFrame();
										item.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
										item.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
										item.posX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
										item.posY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
                                        // Frames need an angle attribute too; the shape comes from
                                        // the child elements below, not from attributes.
                                        item.angle = Float.parseFloat(node.getAttributes().getNamedItem("angle").getTextContent());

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
		}
		
		// Reached after parsing completes or a checked exception is caught; fis is null when
		// opening failed, so nothing is closed then.
		if(fis != null) {
			try {
				fis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		long timestamp = System.currentTimeMillis();
		// Runs even when reading failed, so an unreadable file gives pageCount 0 and empty lists.
		pageCount = frames.size();
		overlays.clear();
		currentPage = 0;
		title = "전문가용 유광인화지";
		// Records the XML path that was given, whether or not it could be read.
		filePath = filename;
		
		// fetch resources that are not stored locally yet
		for(int i=0; i< backgrounds.size(); i++) {
			TumblerBackground item = backgrounds.get(i);
			File file = new File(item.getFilePath());
			// Downloads only files that are absent and whose resolved path stays under xBannerDir;
			// a fileName like ../x.png leaves the directory and is skipped.
			if(!file.exists() && isWithinDir(StoragePaths.xBannerDir, item.getFilePath())) {
				FileDownloader.setContext(context);
				// The URL appends the raw fileName to a fixed tumbler background path; setContext
				// is called before every download.
				FileDownloader.download("https://files.example//download/tumbler/background/" + item.fileName, item.getFilePath());
			}
		}
		
		for(int i=0; i< icons.size(); i++) {
			TumblerIcon item = icons.get(i);
			File file = new File(item.getFilePath());
			// Icons follow the same rule under photoButtonDir, using a fixed tumbler icon path.
			if(!file.exists() && isWithinDir(StoragePaths.photoButtonDir, item.getFilePath())) {
				FileDownloader.setContext(context);
				FileDownloader.download("https://files.example//download/tumbler/icon/" + item.fileName, item.getFilePath());
			}
		}

		// A fresh BookItem is assigned last, after any downloads were requested.
		bookState = new BookItem();
	}

	/**
	 * True when some ancestor of the canonical target equals the canonical base, so subdirectories
	 * also pass; an IOException gives false.
	 */
	private static boolean isWithinDir(String baseDir, String path) {
		try {
			// Appending _ and taking the parent yields baseDir itself when it ends with a slash
			// (/d/b/ gives /d/b), but its parent when it does not (/d/b gives /d).
			File base = new File(baseDir + "_").getAbsoluteFile().getParentFile().getCanonicalFile();
			File target = new File(path).getCanonicalFile();
			// Example: with base /d/b, target /d/b/sub/x.png has ancestors /d/b/sub and then /d/b,
			// which matches; target /d/x.png has ancestors /d and /, so it never matches.
			for(File f = target.getParentFile(); f != null; f = f.getParentFile()) {
				if(f.equals(base)) return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
