package app.belrarel;

import images.ImageData;
import app.book.model.CartItem2;
import app.book.model.PackageWriter;
import app.book.model.PrintSettings;
import oki.OkiPodliteWriter;
import photo.PhotoItem;
import printers.DjPodliteWriter;
import printers.FcfPodliteWriter;
import fenralix.app.sticker.StickerItem;
import fenralix.app.sticker.StickerItem2;
import photo.db.UploadSession;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.UrlBuilder;
import uhq.UhqPodliteWriter;
import app.upload.UploadDialog;
import app.aluminum.util.AttributeUtil;
import app.aluminum.util.MathHelper;
import app.aluminum.util.NodeUtil;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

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

	/**
	 * Writes belrarel.xml for the cart item in the layout selected by its print settings.
	 */
	public static void writeBelrarelFile(UploadSession uu, CartItem2 item, String dir, String downloadDir) {
		final PrintSettings ps = uu.getPrintSettings(item.index);

		// startPage picks the writer. A value of 0 builds the XML here from the design file, and 1
		// to 4 hand off to the other writers. Any other value writes nothing.
		final int driverIndex = ps.startPage;
		if( driverIndex == 0 ) {
			// target path and source design
			String belrarelPath = MathHelper.concat(downloadDir, "belrarel.xml");
			String designPath = ps.design.filePath;
			ArrayList<PhotoItem> images = ps.images;

			FileInputStream stream = null;
			String xml;
			try {
				// parse design file
				stream = new FileInputStream(DjPodliteWriter.resolvePath(designPath));
				Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);

				// each book
				NodeList bookNodes = document.getDocumentElement().getChildNodes();
				for( int i = 0; i < bookNodes.getLength(); i++ ) {
					// Only root > book > page > imageFrame is visited. Frames nested deeper are
					// left untouched.
					if( bookNodes.item(i).getNodeType() == Node.ELEMENT_NODE && bookNodes.item(i).getNodeName().equals("book") ) {
						// each page
						NodeList pageNodes = bookNodes.item(i).getChildNodes();
						for( int j = 0; j < pageNodes.getLength(); j++ ) {
							if( pageNodes.item(j).getNodeType() == Node.ELEMENT_NODE && pageNodes.item(j).getNodeName().equals("page") ) {
								// each frame
								NodeList frameNodes = pageNodes.item(j).getChildNodes();
								for( int k = 0; k < frameNodes.getLength(); k++ ) {
									Node node = frameNodes.item(k);
									if( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("imageFrame") ) {
										// frame geometry
										float frameWidth = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
										float frameHeight = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
										float frameX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
										float frameY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
										node.getAttributes().getNamedItem("id").getTextContent();

										// first photo fills the frame
										images.size();
										// Every imageFrame on every page takes the first photo,
										// and the number is always 0, so all frames name the same
										// pp_0000 file. An empty list throws
										// IndexOutOfBoundsException, which none of the catches
										// below handle.
										PhotoItem photo = images.get(0);

										// image node
										Element image = document.createElement("image");
										// The trailing dot lets the extension be appended
										// directly. For example, "JPG" gives pp_0000.jpg.
										String number = String.format("%04d.", Integer.valueOf(0));
										String extension = photo.getExtension();
										Locale locale = Locale.ENGLISH;
										// Lowercasing with Locale.ENGLISH avoids locale-specific
										// case rules, such as the Turkish dotted i.
										image.setAttribute("filename", "pp_" + number + extension.toLowerCase(locale));
										String storageFolder = UploadDialog.storageFolder;
										// The src must end with the same name built for filename
										// above.
										image.setAttribute("src", UrlBuilder.join("https://files.example/storage/", UploadDialog.storageFolder) + "pp_" + String.format("%04d.", Integer.valueOf(0)) + photo.getExtension().toLowerCase(locale));
										image.setAttribute("src-width", Integer.toString(photo.getSourceWidth()));
										image.setAttribute("src-height", Integer.toString(photo.getSourceHeight()));

										// scale the crop area to the frame
										float cropRight = photo.cropRight;
										float cropLeft = photo.cropLeft;
										// The scale maps the crop rectangle onto the frame. With a
										// frame 200 wide and a crop from 50 to 150, scaleX is 2, a
										// 300-wide display image becomes 600 wide, and x is frameX
										// - 100. Equal crop edges give an infinite or NaN scale,
										// because float division does not throw.
										float scaleX = frameWidth / (cropRight - cropLeft);
										float cropBottom = photo.cropBottom;
										float cropTop = photo.cropTop;
										float scaleY = frameHeight / (cropBottom - cropTop);
										float imageWidth = photo.getDisplayWidth() * scaleX;
										float imageHeight = photo.getDisplayHeight() * scaleY;
										// Shifting by the scaled crop origin puts the crop's
										// top-left corner on the frame's corner, so image parts
										// outside the crop fall outside the frame.
										image.setAttribute("x", Float.toString(frameX - cropLeft * scaleX));
										image.setAttribute("y", Float.toString(frameY - cropTop * scaleY));
										image.setAttribute("width", Float.toString(imageWidth));
										image.setAttribute("height", Float.toString(imageHeight));
										image.setAttribute("angle", "0.0");

										// rotation
										int rotation = photo.rotation;
										if( rotation != 0 ) {
											// Only 90, 180 and 270 map to a rotate value. Any
											// other non-zero rotation is written as "none", the
											// same as 0.
											if( rotation == 90 )
												image.setAttribute("rotate-flip", "rotate90");
											else if( rotation == 180 )
												image.setAttribute("rotate-flip", "rotate180");
											else if( rotation != 270 )
												image.setAttribute("rotate-flip", "none");
											else
												image.setAttribute("rotate-flip", "rotate270");
										} else {
											image.setAttribute("rotate-flip", "none");
										}
										image.setAttribute("align", "stretch");
										image.setAttribute("filter", "color:none");
										node.appendChild(image);

										// thumbnail node
										Node thumbnail = document.createElement("thumbnail");
										// This produces dir + "thumbnail/01_preview.jpg". dir is
										// concatenated without a separator, so it must end with
										// one.
										thumbnail.appendChild(document.createCDATASection(String.format("%s%s%02d_preview.%s", dir, "thumbnail/", Integer.valueOf(1), "jpg")));
										node.appendChild(thumbnail);
									}
								}
							}
						}
					}
				}

				// serialize document
				TransformerFactory factory = TransformerFactory.newInstance();
				Transformer transformer;
				try {
					transformer = factory.newTransformer();
				} catch( TransformerConfigurationException e ) {
					e.printStackTrace();
					transformer = null;
				}
				// The declaration is left out here because a UTF-8 one is prepended by hand below.
				transformer.setOutputProperty("omit-xml-declaration", "yes");
				transformer.setOutputProperty("indent", "yes");
				StringWriter writer = new StringWriter();
				StreamResult result = new StreamResult(writer);
				DOMSource source = new DOMSource(document);
				try {
					transformer.transform(source, result);
				} catch( TransformerException e ) {
					e.printStackTrace();
				}
				// If transform failed, writer is empty and only the declaration remains.
				xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + writer.toString();
			} catch( IOException e ) {
				e.printStackTrace();
				// Any read or parse failure leaves xml null.
				xml = null;
			} catch( ParserConfigurationException e ) {
				e.printStackTrace();
				xml = null;
			} catch( SAXException e ) {
				e.printStackTrace();
				xml = null;
			}

			// close design file
			if( stream != null ) {
				try {
					stream.close();
				} catch( IOException e ) {
					e.printStackTrace();
				}
			}

			// write file
			try {
				File file = new File(belrarelPath);
				// FileOutputStream creates or truncates the file anyway, so an existing
				// belrarel.xml is overwritten.
				if( !FileUtils.exists(file) )
					file.createNewFile();
				FileOutputStream out = new FileOutputStream(file);
				// getBytes uses the platform charset, which is UTF-8 on Android and matches the
				// declaration.
				out.write(xml.getBytes());
				out.close();
			} catch( IOException e ) {
				e.printStackTrace();
			}
		} else if( driverIndex == 1 ) {
			OkiPodliteWriter.write(MathHelper.concat(downloadDir, "belrarel.xml"), dir, ps.design.filePath, ps.images);
		} else if( driverIndex == 2 ) {
			DjPodliteWriter.write(MathHelper.concat(downloadDir, "belrarel.xml"), dir, ps.design.filePath, ps.images);
		} else if( driverIndex == 3 ) {
			FcfPodliteWriter.write(MathHelper.concat(downloadDir, "belrarel.xml"), dir, ps.design.filePath, ps.images);
		} else if( driverIndex == 4 ) {
			UhqPodliteWriter.write(MathHelper.concat(downloadDir, "belrarel.xml"), dir, ps.design.filePath, ps.images);
		}
	}

	/**
	 * Builds belrarel.xml in dir from all sticker items of the cart item. The first item with a
	 * missing design or a failed validation throws ExportException, and in that case nothing is
	 * saved.
	 */
	public static File buildStickerFile(Context context, UploadSession uu, CartItem2 item, String dir) throws ExportException {
		// new sticker item
		StickerItem2 si = item.getStickerItem(uu);

		// var
		Vector<StickerItem> allStickerItem = null;
		StickerItem stickerItem = null;

		// load sticker item
		if( si.type == 13 )
			allStickerItem = si.loadSpecialItems(context);
		else
			allStickerItem = si.loadItems(context);

		// new sticker writer
		PackageWriter writer = new PackageWriter(context);

		// each elements
		for( int i = 0; i < allStickerItem.size(); i++ ) {
			// get item
			stickerItem = allStickerItem.get(i);

			// check design file exist
			if( !stickerItem.designFound ) {
				// Thrown before this item is rewritten. Items already processed keep their changes
				// in memory, but no file is written.
				String errorTitle = MathHelper.concat(android.support.v4.media.a_2.b(ImageUtils.typeName(si.type)+" ").append(ImageUtils.typeSuffix(si.type)).toString(), " 업로드에 실패 하였습니다.");
				String errorDesc = " 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.";
				ExportException e = new ExportException(errorTitle, errorDesc);
				throw e;
			}

			// special sticker type
			if( si.type == 13 ) {
				// sticker background relative path
				String backgroundFileName = si.backgroundPath;

				// adjust background path
				{
					// sticker frame node
					ArrayList<Node> pictureFrameNodes = new ArrayList<Node>();
					ArrayList<Node> textFrameNodes = new ArrayList<Node>();
					ArrayList<Node> shapeNodes = new ArrayList<Node>();

					// add type attribute
					Element root = (Element) stickerItem.xmlNode;
					Attr attrType = stickerItem.document.createAttribute("type");
					stickerItem.xmlNode.getAttributes().setNamedItem(attrType);

					// get child nodes
					NodeList childNodes = stickerItem.xmlNode.getChildNodes();

					// set background image path
					for( int j = 0; j < childNodes.getLength(); j++ ) {
						// get node
						Node node = childNodes.item(j);

						// image node
						if( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("image") ) {
							// backgound?
							if( android.support.v4.media.a_2.d(node, "type", "background") ) {
								// set background path
								node.getAttributes().getNamedItem("filename").setNodeValue(backgroundFileName);
							}
						}
					}

					// remove node
					for( int j = 0; j < childNodes.getLength(); j++ ) {
						// get node
						Node node = childNodes.item(j);

						// text frame node
						if( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("textFrame") ) {
							stickerItem.xmlNode.removeChild(node);
						}
					}

					// remove image frames and icon images
					{
						// collect image frames in reverse order
						for( int j = NodeUtil.lastChildIndex(stickerItem.xmlNode, 1); j >= 0; j-- ) {
							// get node
							Node node = (Node) stickerItem.xmlNode.getChildNodes().item(j);

							// if `imageframe`
							if( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("imageFrame") ) {
								pictureFrameNodes.add(node);
								stickerItem.xmlNode.removeChild(node);
							}
							// if `image` is the icon
							else if( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("image") ) {
								if( android.support.v4.media.a_2.d(node, "src", "res:icon") )
									stickerItem.xmlNode.removeChild(node);
							}
						}
					}

					// each nodes
					int __imageTotal = -1;
					int __imageIndex = -1;
					for( int j = 0; j < stickerItem.nodes.size(); j++ ) {
						// get node
						StickerItem.StickerNode node = stickerItem.nodes.get(j);

						// if shape
						if( node.kind == 2 ) {
							// shape item
							StickerItem.ShapeItem shape = (StickerItem.ShapeItem) node;

							// properties
							final String filename = shape.filename;
							final float posX = shape.posX;
							final float posY = shape.posY;
							final float width = shape.width;
							final float height = shape.height;
							// Rotation is stored in radians; for example, π/2 becomes 90 degrees.
							final float angle = shape.rotation * 180.0f / (float) Math.PI;

							// import node
							shape.owner.document.adoptNode(shape.node);

							// x property
							final Attr attrX = shape.owner.document.createAttribute("x");
							AttributeUtil.setFloatValue(posX, "", attrX);
							shape.node.getAttributes().setNamedItem(attrX);

							// y property
							final Attr attrY = shape.owner.document.createAttribute("y");
							AttributeUtil.setFloatValue(posY, "", attrY);
							shape.node.getAttributes().setNamedItem(attrY);

							// width property
							final Attr attrWidth = shape.owner.document.createAttribute("width");
							AttributeUtil.setFloatValue(width, "", attrWidth);
							shape.node.getAttributes().setNamedItem(attrWidth);

							// height property
							final Attr attrHeight = shape.owner.document.createAttribute("height");
							AttributeUtil.setFloatValue(height, "", attrHeight);
							shape.node.getAttributes().setNamedItem(attrHeight);

							// angle property
							final Attr attrAngle = shape.owner.document.createAttribute("angle");
							AttributeUtil.setFloatValue(angle, "", attrAngle);
							shape.node.getAttributes().setNamedItem(attrAngle);

							// rotate-flip property
							{
								if( shape.flip != null && !shape.flip.equals("") ) {
									Node attrNode = shape.owner.document.createAttribute("rotate-flip");
									String value = shape.flip;
									// The values rotate180 and rotate180flipx are swapped when
									// written. Any other non-empty value is copied unchanged.
									if( value.equals("rotate180") )
										value = "rotate180flipx";
									else if( value.equals("rotate180flipx") )
										value = "rotate180";
									attrNode.setTextContent(""+value);
									shape.node.getAttributes().setNamedItem(attrNode);
								}
							}


							// id property
							final Node attrId = shape.owner.document.createAttribute("id");
							attrId.setTextContent(shape.id);
							shape.node.getAttributes().setNamedItem(attrId);

							// file name property
							final Node attrFileName = shape.owner.document.createAttribute("filename");
							attrFileName.setTextContent(filename);
							shape.node.getAttributes().setNamedItem(attrFileName);

							// get children nodes
							NodeList _node = shape.node.getChildNodes();

							// import child node
							stickerItem.document.adoptNode(shape.node.cloneNode(true));

							// append node to root
							root.appendChild(shape.node.cloneNode(true));
						}
						// if text
						else if( node.kind == 3 ) {
							// text item
							StickerItem.TextItem text = (StickerItem.TextItem) node;

							// if not empty
							if( !text.text.equals("") ) {
								// arguments
								final int rgb = Color.rgb(text.red, text.green, text.blue);

								// seneca special
								if( text.styleId.equals("book_textbox_seneca") ) {

								}

								// The rendered string also overwrites text.text, so the item keeps
								// the rendered value after this call.
								final String textStr = text.text = ImageUtils.renderText(context, text.text, text.fontKey, rgb, text.fontSize, text.width, text.align);
								final String fontName = ImageUtils.getFontName(context, text.fontKey);
								final String textR = Integer.toString(text.red);
								final String textG = Integer.toString(text.green);
								final String textB = Integer.toString(text.blue);
								final float x = text.posX;
								final float y = text.posY;
								final float width = text.width;
								final float height = text.height;
								final Paint.Align align = text.align;
								final float angle = text.rotation * 180.0f / (float) Math.PI;

								// apply style
								((StickerItem.TextItem) node).applyStyle(context, textStr, fontName, textR, textG, textB, x, y, width, height, align, angle);

								// import node
								stickerItem.document.adoptNode(node.node.cloneNode(true));

								// append node to root
								root.appendChild(node.node.cloneNode(true));
							}
						}
						// if image
						else if( node.kind == 1 ) {
							// image frame item
							StickerItem.ImageItem frame = (StickerItem.ImageItem) node;

							// increase total
							__imageTotal++;

							// increase str index
							__imageIndex++;

							// get image node
							frame.node = pictureFrameNodes.get(pictureFrameNodes.size() - 1 - __imageTotal);

							// try catch
							try {
								// image item
								ImageData imgage = stickerItem.imageItems.get(__imageIndex);

								// if not blank
								if( imgage != null ) {
									// bind image node
									frame.bindImage(imgage);

									// if has rotation?
									if( imgage.rotation > -1 ) {
										// apply rotation
										frame.applyRotation(imgage.rotation);
									}

									// append node to root
									root.appendChild(frame.node.cloneNode(true));
								}
							}
							catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			} else {
				// picture frame nodes
				final ArrayList<Node> pictureFrameNodes = new ArrayList<Node>();
				final ArrayList<Node> shapeNodes = new ArrayList<Node>();
				final ArrayList<Node> textFrameNodes = new ArrayList<Node>();

				// add type attribute
				final Element root = (Element) stickerItem.xmlNode;
				final Attr attr = stickerItem.document.createAttribute("type");

				stickerItem.xmlNode.getAttributes().setNamedItem(attr);
				// get child nodes
				final NodeList childNodes = stickerItem.xmlNode.getChildNodes();

				// 이미지 프레임
				{
					// get init element
					for( int j = 0; j < stickerItem.imageNodes.size(); j++ ) {
						// get image node
						StickerItem.ImageItem node = stickerItem.imageNodes.get(j);
						// imageNodes and imageItems are paired by index, so imageItems needs at
						// least as many entries. A null entry leaves that frame out.
						ImageData imageItem = stickerItem.imageItems.get(j);

						// if not blank
						if( imageItem != null ) {
							// bind image node
							node.bindImage(imageItem);

							// if has rotation?
							if( imageItem.rotation > -1 ) {
								node.applyRotation(imageItem.rotation);
							}

							// import node
							pictureFrameNodes.add(node.node.cloneNode(true));
						}
					}

					// get shape
					if( stickerItem.shapes.size() > 0 ) {
						// for each
						for( StickerItem.ShapeItem shape : stickerItem.shapes ) {
							// import node
							shapeNodes.add(shape.node.cloneNode(true));
						}
					}

					// remove image frames and icon images
					{
						// Walking backward so that removals do not shift children not yet visited.
						for( int j = NodeUtil.lastChildIndex(stickerItem.xmlNode, 1); j >= 0; j-- ) {
							// get node
							Node node = (Node) stickerItem.xmlNode.getChildNodes().item(j);

							// if `imageframe`
							if( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("imageFrame") )
								stickerItem.xmlNode.removeChild(node);
							// if `image` is the icon
							else if( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("image") ) {
								if( android.support.v4.media.a_2.d(node, "src", "res:icon") )
									stickerItem.xmlNode.removeChild(node);
							}
						}
					}

					if( stickerItem.texts.size() > 0 ) {
						// for each
						for( StickerItem.TextItem text : stickerItem.texts ) {
							// if not empty
							if( !text.text.equals("") ) {
								// arguments
								final int rgb = Color.rgb(text.red, text.green, text.blue);
								// seneca text boxes are turned by 450 degrees
								final float angle = text.styleId.equals("book_textbox_seneca") ? 450 : 0;
								final String textStr = text.text = ImageUtils.renderText(context, text.text, text.fontKey, rgb, text.fontSize, text.width, text.align);
								final String fontName = ImageUtils.getFontName(context, text.fontKey);
								final String textR = Integer.toString(text.red);
								final String textG = Integer.toString(text.green);
								final String textB = Integer.toString(text.blue);
								final float x = text.posX;
								final float y = text.posY;
								final float width = text.width;
								final float height = text.height;
								final Paint.Align align = text.align;

								// apply style
								text.applyStyle(context, textStr, fontName, textR, textG, textB, x, y, width, height, align, angle);

								// import node
								textFrameNodes.add(text.node.cloneNode(true));
							}
						}
					}

					// add low shape nodes
					for( int j = 0; j < shapeNodes.size(); j++ ) {
						// low id
						if( ((Element) shapeNodes.get(j)).getAttribute("id").contains("low") ) {
							root.appendChild(shapeNodes.get(j));
						}
					}

					// add image nodes
					for( int j = 0; j < pictureFrameNodes.size(); j++ ) {
						root.appendChild(pictureFrameNodes.get(j));
					}

					// high id
					for( int j = 0; j < shapeNodes.size(); j++ ) {
						if( ((Element) shapeNodes.get(j)).getAttribute("id").contains("high") ) {
							root.appendChild(shapeNodes.get(j));
						}
					}

					// add text nodes
					for( int j = 0; j < textFrameNodes.size(); j++ ) {
						// Text clones are adopted into the item's document before appending; shape
						// and frame clones are appended as they are.
						stickerItem.document.adoptNode(textFrameNodes.get(j));
						root.appendChild(textFrameNodes.get(j));
					}
				}
			}

			// valid?
			if( !writer.validate(stickerItem.xmlNode) ) {
				String errorTitle = MathHelper.concat(android.support.v4.media.a_2.b(ImageUtils.typeName(si.type)+" ").append(ImageUtils.typeSuffix(si.type)).toString(), " 스티커 업로드에 실패 하였습니다.");
				String errorDesc = "스티커 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.";
				ExportException e = new ExportException(errorTitle, errorDesc);
				throw e;
			}
		}

		// belrarel path
		String belrarelFilePath = dir+"belrarel.xml";

		// write file
		writer.save(belrarelFilePath);

		// return file
		return new File(belrarelFilePath);
	}
}
