/*
 * Reads a skin XML file for a HeightMapFiles entry and exposes its parts as public fields: the
 * foreground file name and size, the master file name, and the mask rectangle from the layer. The
 * constructor does all the work: it opens the file under StoragePaths.printFrameDir, parses it
 * with DOM, records the foreground, layer and master nodes, then reads each node that was found.
 * Fields whose elements are absent keep null or 0.
 */
package app.book.model;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.storage.StoragePaths;

public class SkinLoader {
	public HeightMapFiles skinInfo;
	public String skinFilePath;
	
	public Node foregroundNode=null;
	public Node layerNode=null;
	public Node masterNode=null;
	
	public String fileName;
	public String masterFileName;
	
	public float foregroundWidth;
	public float foregroundHeight;
	public float maskX;
	public float maskY;
	public float maskWidth;
	public float maskHeight;
	
	/**
	 * I/O, parser configuration and SAX errors are printed and swallowed, so a missing or
	 * malformed file yields an object with null names and zero sizes. skinInfo must be non-null,
	 * and each rect read must carry its attributes, since a missing one makes getNamedItem return
	 * null and throws.
	 */
	@SuppressWarnings("unused")
	public SkinLoader(Context context, HeightMapFiles skinInfo) {
		this.skinInfo = skinInfo;
		
		try {
			foregroundNode = null;
			layerNode = null;
			masterNode = null;

			// Assigned before the file is opened, so skinFilePath holds the attempted path even
			// when opening fails.
			skinFilePath = StoragePaths.printFrameDir + this.skinInfo.getHeightXmlName();
			FileInputStream fis = new FileInputStream(skinFilePath);
			Document doc;
			try {

			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			
				doc = db.parse(fis);
			} finally {
				fis.close();
			}
			Element docEle = doc.getDocumentElement();
			NodeList rootNodeList = docEle.getChildNodes();
	
			// only the first <skin> element is read
			for(int i=0; i<rootNodeList.getLength(); i++) {
				if(rootNodeList.item(i).getNodeType()==Node.ELEMENT_NODE && rootNodeList.item(i).getNodeName().equals("skin") ) {

					NodeList childNodes = rootNodeList.item(i).getChildNodes();
				
					for(int j=0; j<childNodes.getLength(); j++) {
						// If a skin has several foreground, layer or master children, the last of
						// each kind wins.
						if(childNodes.item(j).getNodeType()==Node.ELEMENT_NODE && childNodes.item(j).getNodeName().equals("foreground") ) {
							foregroundNode = childNodes.item(j);
						}
						else if(childNodes.item(j).getNodeType()==Node.ELEMENT_NODE && childNodes.item(j).getNodeName().equals("layer") ) {
							layerNode = childNodes.item(j);
						}
						else if(childNodes.item(j).getNodeType()==Node.ELEMENT_NODE && childNodes.item(j).getNodeName().equals("master") ) {
							masterNode = childNodes.item(j);
						}
					}
					break;
				}
			}
			
			if(foregroundNode != null) {
				NodeList nodes = foregroundNode.getChildNodes();
				
				for(int i=0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					if(node.getNodeType()==Node.ELEMENT_NODE && node.getNodeName().equals("file") ) {
						// Text content of the last file child; any whitespace around it in the XML
						// is kept.
						fileName = node.getTextContent();
					}
					else if(node.getNodeType()==Node.ELEMENT_NODE && node.getNodeName().equals("rect") ) {
						NamedNodeMap attrs = node.getAttributes();
						// Only the width and height of the foreground rect are kept; its position
						// is not read.
						foregroundWidth = Float.parseFloat(attrs.getNamedItem("width").getTextContent());
						foregroundHeight = Float.parseFloat(attrs.getNamedItem("height").getTextContent());
					}
				}
			}
			
			if(masterNode != null) {
				NodeList nodes = masterNode.getChildNodes();
				
				for(int i=0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					if(node.getNodeType()==Node.ELEMENT_NODE && node.getNodeName().equals("file") ) {
						masterFileName = node.getTextContent();
					}
				}
			}
			
			if(layerNode != null) {
				NodeList nodes = layerNode.getChildNodes();
				
				for(int i=0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					
					// The mask is found three levels down, through layer, maskimage, maskrect and
					// then rect; the last such rect across all maskimage elements sets all four
					// mask values.
					if(node.getNodeType()==Node.ELEMENT_NODE && node.getNodeName().equals("maskimage") ) {
						NodeList nodes0 = node.getChildNodes();
						
						for(int j=0; j < nodes0.getLength(); j++) {
							Node node0 = nodes0.item(j);
							if(node0.getNodeType()==Node.ELEMENT_NODE && node0.getNodeName().equals("maskrect") ) {
								NodeList nodes1 = node0.getChildNodes();
								
								for(int k=0; k < nodes1.getLength(); k++) {
									Node node1 = nodes1.item(k);
									if(node1.getNodeType()==Node.ELEMENT_NODE && node1.getNodeName().equals("rect") ) {
										NamedNodeMap attrs = node1.getAttributes();
										maskX = Float.parseFloat(attrs.getNamedItem("x").getTextContent());
										maskY = Float.parseFloat(attrs.getNamedItem("y").getTextContent());
										maskWidth = Float.parseFloat(attrs.getNamedItem("width").getTextContent());
										maskHeight = Float.parseFloat(attrs.getNamedItem("height").getTextContent());
									}
								}
							}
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
		}
	}
}
