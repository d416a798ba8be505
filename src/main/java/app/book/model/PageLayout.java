/*
 * Loads one calendar page's layout from an XML file under the app folder and turns its parts into
 * background, image item, text frame and image frame objects. Each constructor first sets the page
 * kind, style, theme and numbering, then calls loadLayout, which builds the relative path from
 * those fields, parses the file and fills the lists. TextFrame also reads the outer pageType, so
 * that field must be set before loading. Frame geometry comes straight from each element's x, y,
 * width and height attributes.
 */
package app.book.model;

import android.content.Context;
import android.graphics.Paint;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.aluminum.util.ImageHelper;
import app.aluminum.util.XmlAttributes;
import app.storage.StoragePaths;

@SuppressWarnings("serial")
public class PageLayout extends BasePage {

	// variables
	public Node pageNode = null;
	/**
	 * The image element whose src is res:background; when several exist, the last one wins.
	 */
	public Node backgroundNode = null;
	public ArrayList<TextFrame> textFrames = new ArrayList<TextFrame>();
	public ArrayList<ImageFrame> imageFrames = new ArrayList<ImageFrame>();
	public ArrayList<ImageItem> images = new ArrayList<ImageItem>();
	
	public int layoutStyle;
	public String themeName = "sd_app_animal";
	
	
	//=============================================================
	// Layout 생성자
	//=============================================================
	public PageLayout(Context context, int pageType, int layoutStyle, String themeName, int coverIndex, int variant) {
		
		this.pageType = pageType;
		this.layoutStyle = layoutStyle;
		this.themeName = themeName;
		this.coverIndex = coverIndex;
		this.variant = variant;
		
		loadLayout();
	}
	
	public PageLayout(Context context, int pageType, boolean active, String themeName, int layoutStyle, int pageNumber, int subPageNumber) {
		
		this.pageType = pageType;
		this.pageNumber = pageNumber;
		this.subPageNumber = subPageNumber;
		this.active = active;
		
		this.themeName = themeName;
		this.layoutStyle = layoutStyle;
		
		loadLayout();
	}
	
	/**
	 * Carries over the saved page's fields, including fileName, so a background file name already
	 * chosen survives loading. elements is the same list object as in data.
	 */
	public PageLayout(Context context, BasePage data, int layoutStyle, String themeName) {
		
		this.serial = data.serial;
		this.pageType = data.pageType;
		this.active = data.active;
		this.folder = data.folder;
		this.fontName = data.fontName;
		this.frameIndex = data.frameIndex;
		this.elements = data.elements;
		this.tempImageName = data.tempImageName;
		this.coverIndex = data.coverIndex;
		this.variant = data.variant;
		this.pageNumber = data.pageNumber;
		this.subPageNumber = data.subPageNumber;
		this.fileName = data.fileName;
		this.layoutStyle = layoutStyle;
		this.themeName = themeName;
		
		loadLayout();
	}
	
	// =============================================================
	// layout xml 경로
	// =============================================================
	public String xmlPath = "";
	
	//=============================================================
	// getBackgroundFileName( ) : 배경이미지 파일명 가져오기
	//=============================================================
	public String getBackgroundFileName () {
		// Returns fileName only when the loaded layout has a background. fileName may have been
		// set from the background element or kept from earlier; with no background the result is
		// null.
		if( backgroundNode != null ) {
			return fileName;
		} else {
			return null;
		}
	}
	
	//=============================================================
	// getHeight( ) : 높이
	//=============================================================
	public float getHeight () {
		// Before a successful load, or after a load that found no page, the size reads as 0.
		if( pageNode == null ) {
			return 0.0f;
		}
		return ImageHelper.getFloatAttribute( pageNode, "height" );
	}
	
	//=============================================================
	// getWidth( ) : 폭
	//=============================================================
	public float getWidth () {
		if( pageNode == null ) {
			return 0.0f;
		}
		return ImageHelper.getFloatAttribute( pageNode, "width" );
	}
	
	//=============================================================
	// loadLayout( ) : xml 파일 읽어오기
	//=============================================================
	public void loadLayout( ) {
		
		// Every list and node is cleared first, so calling loadLayout again replaces the previous
		// result instead of appending to it.
		try {
			
			// initialize
			textFrames.clear( );
			imageFrames.clear( );
			images.clear( );
			backgroundNode = null;
			pageNode = null;
			xmlPath = "";
			
			// 오리지날 레이아웃 경로 ( 11 = 탁상용 )
            xmlPath = (layoutStyle == 11 ? "calendar/desk/" : "calendar/mini/");

            // 테마 경로 붙이기
            // 비활성 A 페이지는 기본 테마 경로 사용
            // ==========================================================================
            if( pageType == 8 && active == false ) {
                // With style 11, an inactive A page uses sd_app_animal, and with any other style
                // it uses mn_app_simple, regardless of themeName.
                xmlPath += (layoutStyle == 11 ? "sd_app_animal/xml/" : "mn_app_simple/xml/");
            } else {
                xmlPath += themeName + "/xml/";
            }

			// 페이지 종류별 xml 파일명 ( 1 = 표지, 3 = 에필로그, 8 = A 페이지, 9 = B 페이지 )
			if( pageType == 1 ) {
				// Page kinds other than 1, 3, 8 and 9 add no file name, so the path ends at the
				// xml folder.
				xmlPath += "cover_" + coverIndex + ".xml";
			} else if( pageType == 3 ) {
				xmlPath += "epliog_" + coverIndex + ".xml";
			} else if( pageType == 8 ) {
				// The sub page number is zero padded to two digits under Locale.US. Style 11,
				// theme sd_app_animal, active A page 3 with sub page 5 gives
				// calendar/desk/sd_app_animal/xml/page_305A.xml, and the inactive form gives
				// page_off_305A.xml. Sub page 12 gives page_312A.xml.
				xmlPath += active ? ("page_" + pageNumber + String.format(Locale.US, "%02d", subPageNumber) + "A.xml") : ("page_off_" + pageNumber + String.format(Locale.US, "%02d", subPageNumber) + "A.xml");
			} else if( pageType == 9 ) {
				xmlPath += "page_" + pageNumber + String.format(Locale.US, "%02d", subPageNumber) + "B.xml";
			}
			
			// init document builder
			DocumentBuilder builder =
					DocumentBuilderFactory.newInstance().newDocumentBuilder( );

			// parse xml document
			FileInputStream in = new FileInputStream( StoragePaths.appDir + xmlPath );
			Document xml;
			try {
				xml = builder.parse( in );
			} finally {
				in.close( );
			}
			
			// get document element
			Element root = xml.getDocumentElement( );
			
			// get child nodes
			NodeList nl =
					root.getChildNodes( );
			
			// for all elements
			for( int i=0; i <nl.getLength( ); ++i ) {
				
				// root book 값 만 읽기
				Node node = nl.item( i );
				
				// 엘리먼트가 아닌 경우 건너 뜀
				if( node.getNodeType( ) != Node.ELEMENT_NODE ) {
					continue;
				}
				
				// 노드 이름이 book 이 아닌 경우 건너 뜀
				if( node.getNodeName( ).equals( "book" ) == false ) {
					continue;
				}
				
				// child nodes
				NodeList ndl =
						node.getChildNodes( );
				
				// for all elements
				for( int j=0; j <ndl.getLength( ); ++j ) {
					
					// page 값 만 읽기
					Node cnode = ndl.item( j );
					
					// 엘리먼트가 아닌 경우 건너 뜀
					if( cnode.getNodeType( ) != Node.ELEMENT_NODE ) {
						continue;
					}
					
					// 노드 이름이 page 이 아닌 경우 건너 뜀
					if( cnode.getNodeName( ).equals( "page" ) == false ) {
						continue;
					}
					
					// page node. 여기서 아이템을 읽음
					this.pageNode = cnode;
					break;
				}
				
				// The outer loop stops at the first book element whether or not it held a page, so
				// later book elements are never searched.
				break;
			}
			
			// 이제 이미지와 텍스트 프레임 읽기 시작
			nl = pageNode.getChildNodes( );
			
			// for all elements
			for( int j=0; j <nl.getLength( ); ++j ) {
				
				Node node = nl.item( j );
				
				// 엘리먼트가 아닌 경우 건너 뜀
				if( node.getNodeType( ) != Node.ELEMENT_NODE ) {
					continue;
				}
				
				// 노드 이름이 image 이면서 백그라운드 상자인 경우
				if( node.getNodeName( ).equals( "image" ) == true &&
						node.getAttributes( ).getNamedItem( "src" ).
							getTextContent( ).equals( "res:background" ) == true ) {
					this.backgroundNode = node;
				}
				
				// 일반 이미지 아이템
				else if( node.getNodeName( ).equals( "image" ) == true ) {
					ImageItem item = new ImageItem( node );
					images.add( item );
				}
				
				// 텍스트 프레임
				if( node.getNodeName( ).equals( "textFrame" ) == true ) {
					TextFrame tframe = new TextFrame( node );
					textFrames.add( tframe );
				}
				
				// 이미지 프레임
				if( node.getNodeName( ).equals( "imageFrame" ) == true ) {
					ImageFrame tframe = new ImageFrame( node );
					imageFrames.add( tframe );
				}
			}
			
			// 속성 정해지기
			if( fileName.equals( "" ) && backgroundNode != null ) {
				fileName = backgroundNode.getAttributes( ).getNamedItem( "filename" ).getTextContent( );
			}
		}
		catch( IOException e ) {
			
			// A missing file or bad XML is only printed and leaves the lists as far as they were
			// filled, possibly with no pageNode.
			e.printStackTrace( );
		} catch( ParserConfigurationException e ) {
			
			e.printStackTrace( );
		} catch( SAXException e ) {
			
			e.printStackTrace( );
		}
	}
	
	//=============================================================
	// 프레임 클래스 정의
	//=============================================================
	public class Frame implements Serializable {
		
		/**
		 * Geometry is read once at construction, and node is kept so that subclasses can read more
		 * attributes from it.
		 */
		public float x, y, width, height;
		public Node node;
		
		public Frame( Node node ) {
			
			// 노드
			this.node = node;
			
			// 위치 및 크기
			this.x      = ImageHelper.getFloatAttribute( this.node, "x" );
			this.y      = ImageHelper.getFloatAttribute( this.node, "y" );
			this.width  = ImageHelper.getFloatAttribute( this.node, "width" );
			this.height = ImageHelper.getFloatAttribute( this.node, "height" );
		}
	}
	
	//=============================================================
	// TextFrame 클래스 정의
	//=============================================================
	public class TextFrame extends Frame {
		
		public String text = "";
		public int red, green, blue;
		/**
		 * -1 means unset. Each recognised publogapp value maps to a code from 1 to 8, and an
		 * unrecognised value keeps -1.
		 */
		public int alignCode = -1;
		public int fontSize;
		
		/**
		 * Stays centered unless a text-align entry says exactly left or right.
		 */
		public Paint.Align align = Paint.Align.CENTER;
		
		public TextFrame( Node node ) {
			super( node );
			
			try {
				
				// publogapp 속성 해석
				if( node.getAttributes( ).getNamedItem( "publogapp" ) != null ) {
					String type = this.node.getAttributes( ).getNamedItem( "publogapp" ).getTextContent( );
					
					// 왼쪽 텍스트들
					if( type.equals( "왼쪽촬영일" ) == true ) {
						alignCode = 3;
					} else if( type.equals( "왼쪽글쓰기" ) == true ) {
						alignCode = 1;
					}
					
					// 오른쪽 텍스트들
					else if( type.equals( "오른쪽촬영일" ) == true ) {
						alignCode = 4;
					} else if( type.equals( "오른쪽글쓰기" ) == true ) {
						alignCode = 2;
					}
					
					// 제목, 글쓰기, 지은이, 만든일
					else if( type.equals( "가로제목" ) == true ) {
						alignCode = 5;
					} else if( type.equals( "세로제목" ) == true ) {
						alignCode = 6;
					} else if( type.equals( "글쓰기" ) == true ) {
						alignCode = 1;
					} else if( type.equals( "지은이" ) == true ) {
						alignCode = 7;
					} else if( type.equals( "만든일" ) == true ) {
						alignCode = 8;
					}
				}
				
				// 표지에서 지정이 없으면 각도 0 은 가로제목, 그 외는 세로제목으로 설정
				if( alignCode == -1 && pageType == 1 ) {
					// On a cover with no recognised publogapp value, the angle attribute decides.
					// It is truncated to int, so 0.4 counts as 0 and gives 5, while 12.5 gives 6.
					// A missing angle throws and is caught, which stops the rest of the parse.
					int angle = (int)Float.parseFloat( this.node.getAttributes( ).getNamedItem( "angle" ).getTextContent( ) );
					
					if( angle == 0 ) {
						alignCode = 5;
					} else {
						alignCode = 6;
					}
				}
				
				// get style string
				NodeList nl =
						this.node.getChildNodes( );
				
				// search
				for( int j=0; j <nl.getLength( ); ++j ) {
					Node childNode =
							nl.item( j );

					// 엘리먼트 타입 노드만 받아들임
					if( childNode.getNodeType( ) != Node.ELEMENT_NODE ) {
						continue;
					}
					
					// text 노드만 받아들임
					if( childNode.getNodeName( ).equals( "text" ) == false ) {
						continue;
					}
					
					// Each text child overwrites the text and style values, so with several
					// children the last one decides; the style attribute is required.
					this.text = childNode.getTextContent( );
					
					String styleString =
							childNode.getAttributes( ).getNamedItem( "style" ).getTextContent( );
					
					String[] styles =
							styleString.split( ";" );
					
					// The style is split on ; and then on :, and keys are compared exactly. For
					// color:rgb(10,20,30);font-size:12.5;text-align:left this gives red 10, green
					// 20, blue 30, fontSize 12 and align LEFT.
					for( String style : styles ) {
						
						String[] keyValue =
								style.split( ":" );
						
						// 글자 색상 해석
						if( keyValue[0].equals( "color" ) == true ) {
							String rgb =
									keyValue[1].split( "\\(" )[1].split( "\\)" )[0];
							
							String []rgbParts =
									rgb.split( "," );
							
							this.red   = Integer.parseInt( rgbParts[0] );
							this.green = Integer.parseInt( rgbParts[1] );
							this.blue  = Integer.parseInt( rgbParts[2] );
						}
						
						// 폰트 크기
						else if( keyValue[0].equals( "font-size" ) == true ) {
							this.fontSize = (int) Float.parseFloat( keyValue[1] );
						}
						
						// 좌우 정렬
						else if( keyValue[0].equals( "text-align" ) == true ) {
							if( keyValue[1].equals( "left" ) == true ) {
								this.align = Paint.Align.LEFT;
							}
							else if( keyValue[1].equals( "right" ) == true ) {
								this.align = Paint.Align.RIGHT;
							}
						}
					}
				}
			}
			catch( Exception ex ) {
				// Any malformed part, such as a style entry without a colon, throws and is caught
				// here, so values set before it stay and later ones keep their defaults.
				ex.printStackTrace( );
			}
		}
	}
	
	//=============================================================
	// ImageFrame 클래스 정의
	//=============================================================
	public class ImageFrame extends Frame {

		public ImageFrame( Node node ) {
			
			super( node );
			
			// publogapp 속성 해석 : 왼쪽/오른쪽 사진 ( 별도 처리 없음 )
			if( node.getAttributes( ).getNamedItem( "publogapp" ) != null ) {
				String type = XmlAttributes.getAttribute( this.node, "publogapp" );
				
				if( type.equals( "왼쪽사진" ) == true ) {
				} else if( type.equals( "오른쪽사진" ) == true ) {
				}
			}
		}
	}
	
	//=============================================================
	// ImageItem 클래스 정의
	//=============================================================
	public class ImageItem extends Frame {
		
		/**
		 * Read from the element's filename attribute through XmlAttributes.
		 */
		public String filename;

		public ImageItem( Node node ) {
			
			super( node );
			
			// filename
			this.filename = XmlAttributes.getAttribute( node, "filename" );
		}
	}
}
