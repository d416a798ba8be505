package app.belrarel;

import android.content.Context;
import android.graphics.BitmapFactory;
import util.LogHelper;
import app.aluminum.util.MathHelper;
import app.aluminum.util.MiscHelper;
import app.aluminum.util.NodeUtil;
import app.aluminum.util.ServiceLoaderHelper;
import app.book.model.CartItem2;
import app.book.model.PackageWriter;
import app.book.model.TumblerLayout;
import design.DesignStorage;
import app.storage.FileUtils;
import app.storage.UrlBuilder;
import app.upload.UploadDialog;
import picture.ImageItem;
import photo.PhotoItem;
import photo.db.UploadSession;
import fenralix.app.ixritra.IxritraColors;
import fenralix.app.transparentphotocard.PageLayoutParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BelrarelExporter {
	public static File buildBelrarelFile(Context context, UploadSession session, CartItem2 tumblerItem, String designPath) throws ExportException {
		Vector<PageLayoutParser> parsers = tumblerItem.getDesign(session).parsePages(context);
		PackageWriter packageWriter = new PackageWriter(context);

		for (int i = 0; i < parsers.size(); i++) {
			PageLayoutParser parser =  parsers.get(i);
			// One unloaded page aborts the whole export and no file is written.
			if (!parser.loaded)
				throw new ExportException("투명포토카드 업로드에 실패 하였습니다.", " 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");

			// Set before the impo-j element reads it.
			parser.index = i;

            ArrayList<Node> frame_list = new ArrayList<>();
			ArrayList<Node> icon_list = new ArrayList<>();

			Element pageElement = (Element)parser.pageNode;
			Attr attrType = parser.document.createAttribute("type");
			parser.pageNode.getAttributes().setNamedItem(attrType);
			// Filling Frames with Images
			for (int frameIndex = 0; frameIndex < parser.frames.size(); frameIndex++) {
                PageLayoutParser.ImageFrameElement frameElement = parser.frames.get(frameIndex); //이미지 프레임 객체
                ImageItem imageItem = parser.images.get(frameIndex); //배치된 이미지 정보
				// An empty frame never reaches the clone below, so it is dropped from the output
				// entirely once the originals are removed.
				if (imageItem== null) continue; // Skip Empty Frames
				// Processing Image Frames
                try {
					//이미지 프레임의 사이즈를 설정함.
					if (imageItem.stretch) {
						float image_x, image_y, image_h, image_w;
						if (imageItem.colorIndex >-1) {
							// 테두리가 있을경우에는 테두리두께만큼 각 좌표별로 안쪽으로 밀어넣음.
							image_x = frameElement.left + 4.55f;
							image_y = frameElement.top + 4.55f;
							image_w = frameElement.width - 9.1f;
							image_h = frameElement.height - 9.1f;
						} else {
							//테두리가 없을 경우에는 일반 좌표값을 넣음.
							image_x = frameElement.left;
							image_y = frameElement.top;
							image_w = frameElement.width;
							image_h = frameElement.height;
						}

						Attr attrX = frameElement.parser.document.createAttribute("x");
						attrX.setTextContent(""+image_x);
						frameElement.node.getAttributes().setNamedItem(attrX);

						Attr attrY = frameElement.parser.document.createAttribute("y");
						attrY.setTextContent(""+image_y);
						frameElement.node.getAttributes().setNamedItem(attrY);

						Attr attrW = frameElement.parser.document.createAttribute("width");
						attrW.setTextContent(""+image_w);
						frameElement.node.getAttributes().setNamedItem(attrW);

						Attr attrH = frameElement.parser.document.createAttribute("height");
						attrH.setTextContent(""+image_h);
						frameElement.node.getAttributes().setNamedItem(attrH);

					}
					Node node_image = frameElement.parser.document.createElement("image");

					if (imageItem.stretch) {
						//이미지노드에 좌표값넣기
						float image_x, image_y, image_h, image_w;
						if (imageItem.colorIndex >-1) {
							// 테두리가 있을경우에는 테두리두께만큼 각 좌표별로 안쪽으로 밀어넣음.
							image_x = imageItem.left + 4.55f;
							image_y = imageItem.top + 4.55f;
							image_w = (imageItem.right-imageItem.left) - 9.1f;
							image_h = (imageItem.bottom-imageItem.top) - 9.1f;
						} else {
							//테두리가 없을 경우에는 일반 좌표값을 넣음.
							image_x = imageItem.left;
							image_y = imageItem.top;
							image_w = imageItem.right-imageItem.left;
							image_h = imageItem.bottom-imageItem.top;
						}

						Attr attrX = frameElement.parser.document.createAttribute("x");
						attrX.setTextContent(""+image_x);
						node_image.getAttributes().setNamedItem(attrX);

						Attr attrY = frameElement.parser.document.createAttribute("y");
						attrY.setTextContent(""+image_y);
						node_image.getAttributes().setNamedItem(attrY);

						Attr attrW = frameElement.parser.document.createAttribute("width");
						attrW.setTextContent(""+image_w);
						node_image.getAttributes().setNamedItem(attrW);

						Attr attrH = frameElement.parser.document.createAttribute("height");
						attrH.setTextContent(""+image_h);
						node_image.getAttributes().setNamedItem(attrH);
					}

					//이미지 속성값넣기
					Attr attrFilename = frameElement.parser.document.createAttribute("filename");
					attrFilename.setTextContent(imageItem.fileName+"."+imageItem.extension().toLowerCase(Locale.ENGLISH));
					node_image.getAttributes().setNamedItem(attrFilename);

					Attr attrSrc = frameElement.parser.document.createAttribute("src");
					attrSrc.setTextContent(UrlBuilder.join("https://files.example/uploads/", UploadDialog.statusMessage)
							+imageItem.fileName+"."+imageItem.extension().toLowerCase(Locale.ENGLISH));
					node_image.getAttributes().setNamedItem(attrSrc);

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					// Reads only the dimensions without decoding pixels; if the file cannot be
					// decoded, outWidth and outHeight are -1.
					BitmapFactory.decodeFile(imageItem.filePath, options);

					int imageHeight = options.outHeight;
					int imageWidth = options.outWidth;
					// The extension is the text after the last dot of the path; with no dot it is
					// the whole lowercased path.
					String[] extensionStr = imageItem.filePath.toLowerCase().split("\\.");

					if (extensionStr[extensionStr.length-1].equals("png")) {
						Attr attrSpot = frameElement.parser.document.createAttribute("spotcolor");
						attrSpot.setTextContent("ink:HPI-White;tint:1.0;target:self;composite:over;");
						node_image.getAttributes().setNamedItem(attrSpot);
					}

					Attr attrSrcW = frameElement.parser.document.createAttribute("src-width");
					attrSrcW.setTextContent(""+imageWidth);
					node_image.getAttributes().setNamedItem(attrSrcW);

					Attr attrSrcH = frameElement.parser.document.createAttribute("src-height");
					attrSrcH.setTextContent(""+imageHeight);
					node_image.getAttributes().setNamedItem(attrSrcH);

                    Attr attrColor = frameElement.parser.document.createAttribute("filter");
					attrColor.setTextContent("color:none");
                    node_image.getAttributes().setNamedItem(attrColor);

					Attr attrAlign = frameElement.parser.document.createAttribute("align");
					attrAlign.setTextContent("outer");
					if (imageItem.stretch) {
						attrAlign.setTextContent("stretch");
					}
					node_image.getAttributes().setNamedItem(attrAlign);

					Attr attrFilp = frameElement.parser.document.createAttribute("rotate-flip");
					// Any other rotation leaves this attribute with no text, yet it is still set.
					if (imageItem.rotation==0) {
						attrFilp.setTextContent("none");
					} else if (imageItem.rotation==90) {
						attrFilp.setTextContent("rotate90");
					} else if (imageItem.rotation==180) {
						attrFilp.setTextContent("rotate180");
					} else if (imageItem.rotation==270) {
						attrFilp.setTextContent("rotate270");
					}
					node_image.getAttributes().setNamedItem(attrFilp);
					frameElement.node.appendChild(node_image);
				} catch (Exception e) {
					LogHelper.logError("Error =", e, "Error");
                }

                // Colour the frame's rect with the selected border colour
                if (imageItem.colorIndex > -1) {
                    NodeList children = frameElement.node.getChildNodes();
                    for (int childIndex = 0; childIndex < children.getLength(); childIndex++) {
                        if (children.item(childIndex).getNodeType() == Node.ELEMENT_NODE && children.item(childIndex).getNodeName().equals("rect")) {
                            // colorIndex must be below the colors array length; this lookup is
                            // outside the try, so a bad index aborts the whole export.
                            String selcolor = IxritraColors.colors[imageItem.colorIndex];
                            ServiceLoaderHelper.setAttributeText(children.item(childIndex), "style", "fill:" + selcolor + ";fill-opacity:1; stroke:" + selcolor +
                                    ";stroke-width:7;stroke-opacity:1;stroke-dash:solid;stroke-join:miter;stroke-cap:butt;stroke-start-anchor:none;stroke-end-anchor:none;");
                            Attr attrTarget = frameElement.parser.document.createAttribute("target");
                            MiscHelper.setAttrTextAndReplace(attrTarget, "auto", children.item(childIndex), attrTarget);
                            // Only the first rect child of the frame is coloured.
                            break;
                        }
                    }
                }
				// The clone is taken after the image and colour are filled in, and before the
				// original frame is removed from the page, so only this copy survives into the
				// output, where it is re-appended below.
				frame_list.add(frameElement.node.cloneNode(true));
			}

			if (parser.icons.size()>0) {
				for (PageLayoutParser.IconElement iconElement : parser.icons) {
					icon_list.add(iconElement.node.cloneNode(true));
				}
			}

			// 이 파싱된 DOM객체에서 불필요한 부분을 제거한다. : imageframe부분을 제거
			for (int k = NodeUtil.childCountMinus(parser.pageNode,1); k >= 0; k--) {
				Node pod_node = parser.pageNode.getChildNodes().item(k);
				// 이미지 프레임 제거
				if (pod_node.getNodeType() == Node.ELEMENT_NODE && pod_node.getNodeName().equals("imageFrame")) {
					parser.pageNode.removeChild(pod_node);
				} else if (pod_node.getNodeType() == Node.ELEMENT_NODE && pod_node.getNodeName().equals("image") && android.support.v4.media.a_2.d(pod_node, "src", "res:icon")) {
					// 아이콘 제거
					parser.pageNode.removeChild(pod_node);
				} else if (pod_node.getNodeType() == Node.ELEMENT_NODE && pod_node.getNodeName().equals("image") && android.support.v4.media.a_2.d(pod_node, "src", "res:background")) {

					Node nName = pod_node.getAttributes().getNamedItem("filename");
					String fileName = nName.getTextContent().toLowerCase();
					String[] extensionStr = fileName.split("\\.");
					if (extensionStr[extensionStr.length-1].equals("png")) {
						Attr attrSpot = parser.document.createAttribute("spotcolor");
						MiscHelper.setAttrTextAndReplace(attrSpot, "ink:HPI-White;tint:1.0;target:self;composite:over;", pod_node, attrSpot);
					}
				}
			}

			Node impo_node = parser.document.createElement("impo-j");
			// g is the 1-based page number and count is the copy count, e.g. index 0 with 2 copies
			// gives g "1" and count "2".
			impo_node.setTextContent("<![CDATA[{\"g\":\""+(parser.index+1)+"\",\"i\":\""+1+"\",\"r\":\""+0+"\",\"count\":\""+parser.copies+"\",\"w\":\""+parser.getWidth()+"\",\"h\":\""+parser.getHeight()+"\"}]]>");
			// Placed as the first child, ahead of all content appended below.
			pageElement.insertBefore(impo_node, pageElement.getFirstChild());

			// Drawing order is built by append order: page content left after removal, then icons
			// whose id contains "low", then frames, then icons whose id contains "high". Icons
			// matching neither are not re-added; an icon matching both ends up in the "high"
			// position because appending a node again moves it.
			for (int j = 0; j < icon_list.size(); j++) {
				Element iconElement = (Element) icon_list.get(j);
				String idVal = iconElement.getAttribute("id");
				if (idVal.contains("low")) {
					Node nodeName = icon_list.get(j).getAttributes().getNamedItem("filename");
					String fileName = nodeName.getTextContent().toLowerCase();
					String[] extensionStr = fileName.split("\\.");
					if (extensionStr[extensionStr.length-1].equals("png")) {
						Attr attrSpot = parser.document.createAttribute("spotcolor");
						attrSpot.setTextContent("ink:HPI-White;tint:1.0;target:self;composite:over;");
						icon_list.get(j).getAttributes().setNamedItem(attrSpot);
					}
					pageElement.appendChild(icon_list.get(j));
				}
			}

			for (int j = 0; j < frame_list.size(); j++) {
				pageElement.appendChild(frame_list.get(j));
			}

			for (int j = 0; j < icon_list.size(); j++) {
				Element iconElement = (Element) icon_list.get(j);
				String idVal = iconElement.getAttribute("id");
				if (idVal.contains("high")) {
					Node nodeName = icon_list.get(j).getAttributes().getNamedItem("filename");
					String fileName = nodeName.getTextContent().toLowerCase();
					String[] extensionStr = fileName.split("\\.");
					if (extensionStr[extensionStr.length-1].equals("png")) {
						Attr attrSpot = parser.document.createAttribute("spotcolor");
						attrSpot.setTextContent("ink:HPI-White;tint:1.0;target:self;composite:over;");
						icon_list.get(j).getAttributes().setNamedItem(attrSpot);
					}
					pageElement.appendChild(icon_list.get(j));
				}
			}

			// validate runs once per copy and throws on the first false; with copies 0 it never
			// runs for this page.
			for (int j = 0; j < parser.copies; j++) {
				if (!packageWriter.validate(parser.pageNode)) {
					throw new ExportException("투명포토카드 업로드에 실패 하였습니다.","스티커 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
				}
			}
		}

		// designPath is concatenated directly, so it must already end with a separator.
		String xmlPath = designPath+"belrarel.xml";
		packageWriter.writeFile(xmlPath);
		return new File(xmlPath);
	}

	/**
	 * Adds an image and a thumbnail element to every image frame of the layout's design file
	 * and writes the result as belrarel.xml into the given directory.
	 */
	public static void writeBelrarelFile2(Context context, UploadSession session, CartItem2 s, String imageWritePath, String designFileDir) {
		// The layout is loaded lazily and cached on the item for later calls.
		if (s.layout==null) s.layout = session.loadLayout(s.itemId, context);

		TumblerLayout layout = s.layout;
		String outputPath = MathHelper.concat(designFileDir, "belrarel.xml");

		String path = layout.designPath;
		ArrayList<PhotoItem> images = layout.posY;

		FileInputStream in = null;
		String xml = null;
		try {
			in = new FileInputStream(DesignStorage.resolvePath(path));

			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);

			NodeList nodes = document.getDocumentElement().getChildNodes();
			int imgIndex = 0;
			for (int i=0; i<nodes.getLength(); i++) {
				if (nodes.item(i).getNodeType()==Node.ELEMENT_NODE && nodes.item(i).getNodeName().equals("book")) {
					NodeList inodes = nodes.item(i).getChildNodes();
					for (int j=0; j<inodes.getLength(); j++) {
						if (inodes.item(j).getNodeType()==Node.ELEMENT_NODE && inodes.item(j).getNodeName().equals("page")) {
							NodeList jnodes = inodes.item(j).getChildNodes();
							for (int k=0; k<jnodes.getLength(); k++) {
								Node knode = jnodes.item(k);
								if (knode.getNodeType()==Node.ELEMENT_NODE && knode.getNodeName().equals("imageFrame")) {
									// Only direct imageFrame children of book > page are handled;
									// each must carry width, height, x, y and angle, or the lookup
									// fails outside the caught exceptions.
									float W = Float.parseFloat(knode.getAttributes().getNamedItem("width").getTextContent());
									float H = Float.parseFloat(knode.getAttributes().getNamedItem("height").getTextContent());
									float X = Float.parseFloat(knode.getAttributes().getNamedItem("x").getTextContent());
									float Y = Float.parseFloat(knode.getAttributes().getNamedItem("y").getTextContent());

									// Images are consumed in document order across all pages;
									// there must be at least as many as imageFrame elements, or
									// the index error escapes this method.
									PhotoItem item = images.get(imgIndex);
									Element image = document.createElement("image");
									// The name is 0-based and four digits, e.g. index 0 gives
									// "pp_0000.jpg", while the thumbnail below uses the
									// pre-incremented, 1-based two-digit index, e.g.
									// "thumbnail/01_preview.jpg".
									image.setAttribute("filename", "pp_" + String.format("%04d.", imgIndex) + item.extension().toLowerCase(Locale.ENGLISH));
									image.setAttribute("src", UrlBuilder.join("https://files.example/uploads/", UploadDialog.statusMessage)
											+"pp_" + String.format("%04d.", imgIndex) + item.extension().toLowerCase(Locale.ENGLISH));
									image.setAttribute("src-width", Integer.toString(item.pixelWidth()));
									image.setAttribute("src-height", Integer.toString(item.pixelHeight()));
									// The scale maps the item's [minX, maxX] window onto the
									// frame, e.g. W 200 over a window of 0.5 gives 400; unitWidth
									// 1 then gives width 400, and with minX 0.25 and X 10 the
									// image x is 10 - 100 = -90. Equal min and max give an
									// infinite rate.
									float XRATE = W / (item.maxX-item.minX);
									float YRATE = H / (item.maxY-item.minY);
									float finalW = item.unitWidth() * XRATE;
									float finalH = item.unitHeight() * YRATE;

									image.setAttribute("x", Float.toString(X - item.minX*XRATE));
									image.setAttribute("y", Float.toString(Y - item.minY*YRATE));
									image.setAttribute("width", Float.toString(finalW));
									image.setAttribute("height", Float.toString(finalH));
									image.setAttribute("angle", knode.getAttributes().getNamedItem("angle").getTextContent());
									if (item.rotation==0) image.setAttribute("rotate-flip", "none");
									else if (item.rotation==90) image.setAttribute("rotate-flip", "rotate90");
									else if (item.rotation==180) image.setAttribute("rotate-flip", "rotate180");
									else if (item.rotation==270) image.setAttribute("rotate-flip", "rotate270");
									else {
										image.setAttribute("rotate-flip", "none");
									}

									image.setAttribute("align", "stretch");
									image.setAttribute("filter", "color:none");
									knode.appendChild(image);

									Node thumbnail = document.createElement("thumbnail");
									thumbnail.appendChild(document.createCDATASection(String.format("%s%s%02d_preview.%s", imageWritePath, "thumbnail/", ++imgIndex, "jpg")));
									knode.appendChild(thumbnail);
								}
							}
						}
					}
				}
			}

			TransformerFactory transFactory = TransformerFactory.newInstance();

			Transformer transFormer = null;
			try {
				transFormer = transFactory.newTransformer();
			} catch (TransformerConfigurationException e) {
				e.printStackTrace();
			}

			// The declaration is left out here because an explicit UTF-8 header is prepended to
			// the serialized text below.
			transFormer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transFormer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter sw = new StringWriter();
			StreamResult sr = new StreamResult(sw);
			DOMSource dSource = new DOMSource(document);
			try {
				transFormer.transform(dSource, sr);
			} catch (TransformerException e) {
				e.printStackTrace();
			}

			xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+sw.toString();
		}
		catch (IOException e4) {
			e4.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		if (in != null) {
			try {
				in.close();
			} catch (IOException e3) {
				e3.printStackTrace();
			}
		}

		File oFile = new File(outputPath);
		try {
			if (!FileUtils.exists(oFile))
				oFile.createNewFile();

			// Opening the stream truncates any existing file, so the old contents are replaced.
			FileOutputStream oStream = new FileOutputStream(oFile);
			oStream.write(xml.getBytes());
			oStream.close();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}

}
