/*
 * Reads a product configuration XML in two separate ways. The constructor points the shared
 * FileDownloader at the given context and immediately calls loadConfig, which opens a stream for
 * url, parses it, and fills products, options and previews from the root's fenralix_product_list
 * and fenralix_product_option children. loadProductKeys is static and independent of any instance:
 * with downloading set it only saves the config file into the sticker directory, and otherwise it
 * parses that saved copy into size_price keys. Parse and I/O failures are printed, and the lists
 * keep whatever was added before the failure.
 */
package product.config;

import app.aluminum.util.ItemGrouper;

import app.config.PathJoiner;

import android.content.Context;

import app.book.model.Tag;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.storage.FileDownloader;
import app.storage.StoragePaths;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import fenralix.app.dicabook.BookItem;

public class ConfigXmlParser {
	/**
	 * Address that loadConfig reads; the constructor sets it before its own loadConfig call, so
	 * assigning another value only affects later loadConfig calls.
	 */
	public String url;

	/**
	 * One BookItem per product element; loadConfig never clears this list, so each further call
	 * appends another copy of every product.
	 */
	public ArrayList<BookItem> products = new ArrayList<>();


	/**
	 * Tags built from option elements, with the label from book_size and the count from
	 * product_count; the list is replaced, not merged, each time a fenralix_product_option element
	 * is met.
	 */
	public ArrayList<Tag> options = new ArrayList<>();
	/**
	 * Masking and background image names from preview elements, replaced on each
	 * fenralix_product_option element in the same way as options.
	 */
	public ArrayList<StringPair> previews = new ArrayList<>();

	public ConfigXmlParser(Context context) {
		FileDownloader.setContext(context);
		url = "https://app.pelredor.example//download/smarttok_s1/config.asp";

		// Parsing runs on the constructing thread, so the lists are already filled, or partly
		// filled after a failure, when the constructor returns.
		loadConfig();
	}

	/**
	 * Returns the list ItemGrouper builds for the context, extended with keys from the saved
	 * config; the two modes are described below.
	 */
	public static ArrayList<String> loadProductKeys(
			Context context, boolean downloading
	) {
		ArrayList<String> downloaded_items = ItemGrouper.createList(context);

		String sFileDirPath = StoragePaths.smartTokStickerDir;
		//저장될 파일명(다를경우 필요)
		String fileName = "config.asp";
		String sFilePath = sFileDirPath;
		// Both modes use the same local copy: the sticker directory joined with the fixed name
		// config.asp.
		sFilePath = PathJoiner.join(new StringBuilder(), sFilePath, fileName);

		// Download mode saves the file and returns the grouper's list untouched, so a caller who
		// wants keys must call again with downloading false once the file is present.
		if(downloading) {
			String url = "https://app.pelredor.example//download/smarttok_s1/config.asp";
			FileDownloader.download(url, sFilePath);

			return downloaded_items;
		}

		try {

			File xmlDoc = new File(sFilePath);

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			DocumentBuilder builder = factory.newDocumentBuilder();

			Document document;
			// try-with-resources closes the stream even when parse throws; a missing file surfaces
			// as FileNotFoundException, which the IOException catch below handles.
			try (FileInputStream xmlDocStream = new FileInputStream(xmlDoc)) {
				document = builder.parse(xmlDocStream);
			}

			Element element = document.getDocumentElement();

			NodeList childNodeList = element.getChildNodes();

			for (int i = 0 ; i < childNodeList.getLength() ; i++) {

				if (childNodeList.item(i).getNodeType() == Node.ELEMENT_NODE && childNodeList.item(i).getNodeName().equals("fenralix_product_list")) {

					NodeList childNodeList2 = childNodeList.item(i).getChildNodes();
					for (int j = 0 ; j < childNodeList2.getLength() ; j++) {
						// Reset for each child of the list, so a key never carries over from one
						// product to the next.
						String strKey = "";
						if (childNodeList2.item(j).getNodeType() == Node.ELEMENT_NODE && childNodeList2.item(j).getNodeName().equals("product")) {
							NodeList childNodeList3 = childNodeList2.item(j).getChildNodes();
							for(int k = 0 ; k < childNodeList3.getLength() ; k++) {
								Node item = childNodeList3.item(k);
								if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("book_size")) {
									strKey = item.getTextContent();
								}
								else if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("sale_price")) {
									// A key needs book_size before sale_price in document order:
									// book_size A5 followed by sale_price 12000 gives A5_12000,
									// while a sale_price with no earlier book_size gives _12000.
									strKey += "_" + item.getTextContent();

									// Keys already present, including those from the grouper's
									// list, are not added a second time.
									if(downloaded_items.contains(strKey)==false) {

										downloaded_items.add(strKey);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (IOException | ParserConfigurationException | SAXException e) {
			// The exception is only printed; keys gathered before the failure are still returned.
			e.printStackTrace();
		}

		return downloaded_items;
	}

	public void loadConfig(){

		try {

			InputStream fXmlDocStream = null;
			DocumentBuilderFactory documentBuilderFactory = null;
			DocumentBuilder documentBuilder = null;

			// A null stream skips parsing entirely and leaves all three lists as they were.
			fXmlDocStream= FileDownloader.openStream(url);
			if(fXmlDocStream!=null) {

				documentBuilderFactory = DocumentBuilderFactory.newInstance();
				documentBuilder = documentBuilderFactory.newDocumentBuilder();
				Document document;
				try {
					document = documentBuilder.parse(fXmlDocStream);
				} finally {
					// The finally block closes the stream even when parse throws.
					fXmlDocStream.close();
				}

				Element element = document.getDocumentElement();

				// Defaults to 0 and is read in the same pass as the products, so an update_version
				// element placed after fenralix_product_list leaves the products before it at
				// version 0.
				int update_version=0;
				NodeList childNodeList = element.getChildNodes();

				for (int i = 0 ; i < childNodeList.getLength() ; i++) {

					if (childNodeList.item(i).getNodeType() == Node.ELEMENT_NODE && childNodeList.item(i).getNodeName().equals("update_version")) {
						// A non-integer value throws NumberFormatException, which the catch below
						// does not list, so it propagates out of loadConfig and out of the
						// constructor.
						update_version=Integer.parseInt(childNodeList.item(i).getTextContent());
					}

					if (childNodeList.item(i).getNodeType() == Node.ELEMENT_NODE && childNodeList.item(i).getNodeName().equals("fenralix_product_option")) {

						NodeList childNodeList2 = childNodeList.item(i).getChildNodes();
						options.clear();
						for (int j = 0 ; j < childNodeList2.getLength() ; j++) {

							if (childNodeList2.item(j).getNodeType() == Node.ELEMENT_NODE && childNodeList2.item(j).getNodeName().equals("option")) {
								Tag tag=new Tag();
								tag.label = ((Element)childNodeList2.item(j)).getAttribute("book_size");
								// getAttribute returns an empty string for a missing attribute,
								// and parseInt of an empty string throws NumberFormatException.
								tag.count = Integer.parseInt(((Element)childNodeList2.item(j)).getAttribute("product_count"));
								options.add(tag);
							}

						}

						previews.clear();
						// A second pass over the same children collects the preview elements, so
						// options and previews each keep their own document order however the two
						// kinds are interleaved.
						for (int j = 0 ; j < childNodeList2.getLength() ; j++) {
							if (childNodeList2.item(j).getNodeType() == Node.ELEMENT_NODE && childNodeList2.item(j).getNodeName().equals("preview")) {
								StringPair preview=new StringPair();
								preview.maskingImage = ((Element)(childNodeList2.item(j))).getAttribute("masking_img");
								((Element)childNodeList2.item(j)).getAttribute("masking_output");
								preview.backgroundImage = ((Element)childNodeList2.item(j)).getAttribute("background_img");
								((Element)childNodeList2.item(j)).getAttribute("background_output");
								((Element)(childNodeList2.item(j))).getAttribute("x");
								((Element)(childNodeList2.item(j))).getAttribute("y");
								((Element)(childNodeList2.item(j))).getAttribute("width");
								((Element)(childNodeList2.item(j))).getAttribute("height");

								previews.add(preview);
							}
						}

					}
					else if (childNodeList.item(i).getNodeType() == Node.ELEMENT_NODE && childNodeList.item(i).getNodeName().equals("fenralix_product_list")) {

						NodeList childNodeList2 = childNodeList.item(i).getChildNodes();
						for (int j = 0 ; j < childNodeList2.getLength() ; j++) {

							// A new list for each child keeps every product's background items
							// separate; productExtras stays empty because nothing below adds to
							// it.
							ArrayList<BookItem.BackgroundItem> backgrounds=new ArrayList<>();
							backgrounds.clear();
							ArrayList<BookItem.ProductExtra> productExtras=new ArrayList<>();
							productExtras.clear();

							if (childNodeList2.item(j).getNodeType() == Node.ELEMENT_NODE && childNodeList2.item(j).getNodeName().equals("product")) {
								NodeList childNodeList3 = childNodeList2.item(j).getChildNodes();
								// Fields whose element is absent keep BookItem's defaults, and a
								// repeated element overwrites the earlier value.
								BookItem product=new BookItem();

								for(int k = 0 ; k < childNodeList3.getLength() ; k++) {

									if (childNodeList3.item(k).getNodeType() == Node.ELEMENT_NODE && childNodeList3.item(k).getNodeName().equals("book_type")) {
										product.bookType=childNodeList3.item(k).getTextContent();
									}
									else if (childNodeList3.item(k).getNodeType() == Node.ELEMENT_NODE && childNodeList3.item(k).getNodeName().equals("book_size")) {
										product.bookSize=childNodeList3.item(k).getTextContent();
									}
									else if (childNodeList3.item(k).getNodeType() == Node.ELEMENT_NODE && childNodeList3.item(k).getNodeName().equals("version")) {
										product.version=Integer.parseInt(childNodeList3.item(k).getTextContent());
									}
									else if (childNodeList3.item(k).getNodeType() == Node.ELEMENT_NODE && childNodeList3.item(k).getNodeName().equals("size")) {
										product.size=Float.parseFloat(childNodeList3.item(k).getTextContent());
									}
									else if (childNodeList3.item(k).getNodeType() == Node.ELEMENT_NODE && childNodeList3.item(k).getNodeName().equals("name")) {
										product.name=childNodeList3.item(k).getTextContent();
									}
									else if (childNodeList3.item(k).getNodeType() == Node.ELEMENT_NODE && childNodeList3.item(k).getNodeName().equals("book_content")) {
										product.bookContent=childNodeList3.item(k).getTextContent();
									}
									else if (childNodeList3.item(k).getNodeType() == Node.ELEMENT_NODE && childNodeList3.item(k).getNodeName().equals("origin_price")) {
										product.originPrice=childNodeList3.item(k).getTextContent();
									}
									else if (childNodeList3.item(k).getNodeType() == Node.ELEMENT_NODE && childNodeList3.item(k).getNodeName().equals("sale_price")) {
										product.salePrice=childNodeList3.item(k).getTextContent();
									}
									else if (childNodeList3.item(k).getNodeType() == Node.ELEMENT_NODE && childNodeList3.item(k).getNodeName().equals("need_img")) {
										product.needImg=childNodeList3.item(k).getTextContent();
									}
									else if (childNodeList3.item(k).getNodeType() == Node.ELEMENT_NODE && childNodeList3.item(k).getNodeName().equals("code")) {
										product.code=childNodeList3.item(k).getTextContent();
									}
									else if (childNodeList3.item(k).getNodeType() == Node.ELEMENT_NODE && childNodeList3.item(k).getNodeName().equals("book_mm")) {
										product.bookMm=childNodeList3.item(k).getTextContent();
									}
									else if (childNodeList3.item(k).getNodeType() == Node.ELEMENT_NODE && childNodeList3.item(k).getNodeName().equals("item")) {
										// Each item element becomes one background entry holding
										// its type, xml and thumb attributes, each an empty string
										// when missing.
										BookItem.BackgroundItem item=new BookItem.BackgroundItem();
										item.type = ((Element)(childNodeList3.item(k))).getAttribute("type");

										item.xml  =       ((Element)(childNodeList3.item(k))).getAttribute("xml");

										item.thumb=       ((Element)(childNodeList3.item(k))).getAttribute("thumb");

										backgrounds.add(item);
									}
								}

								product.backgroundItems=backgrounds;
								product.productExtras=productExtras;

								// The update version from the config overrides each product's version
								product.version = update_version;

								products.add(product);
							}
						}

					}
				}

			}

			if(fXmlDocStream!=null){
				fXmlDocStream.close();
			}

		} catch (IOException |
				ParserConfigurationException |
				SAXException e) {
			// Only printed; products added before the failure stay in the list.
			e.printStackTrace();
		}
	}
}
