/*
 * Reads a mug cup layout from an XML file into a page size, background images, icon images and
 * image frames, then fetches any listed background or icon file that is missing from local
 * storage. Parsing walks root, then book, then page elements. Each page overwrites pageWidth and
 * pageHeight while its children append to the lists, so pageCount, taken from the frame count
 * after parsing, covers every page read. The download step runs only after parsing, and
 * isInsideDir keeps each download target within the mug cup folder.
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

public class BookData implements Serializable {

	private static final long serialVersionUID = 1L;

	//=====================================================
	// Backgrounds 구조체 정의
	//=====================================================
	public class BackgroundImage implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * As an inner class, each instance keeps a reference to its BookData, so serializing one
		 * image also serializes the whole BookData.
		 */
		public String filename = "";
		public float  width    = 0.0f;
		public float  height   = 0.0f;
		public float  x        = 0.0f;
		public float  y        = 0.0f;
		
		/**
		 * Joins the mug cup folder and the filename as plain strings, so any separator must come
		 * from one of them; the same path serves as both the existence check and the download
		 * target.
		 */
		public String getFullPath( ) {
			return StoragePaths.mugcupDir + filename;
		}
	}
	
	//=====================================================
	// Icons 구조체 정의
	//=====================================================
	public class IconImage implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		public String filename = "";
		public float  width    = 0.0f;
		public float  height   = 0.0f;
		public float  x        = 0.0f;
		public float  y        = 0.0f;
		
		public String getFullPath( ) {
			return StoragePaths.mugcupDir + filename;
		}
	}
	
	//=====================================================
	// ImageFrame 구조체 정의
	//=====================================================
	public class ImageFrameData implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * Position and size as read from an imageFrame element's attributes, with no scaling
		 * applied.
		 */
		public float width  = 0.0f;
		public float height = 0.0f;
		public float x      = 0.0f;
		public float y      = 0.0f;
	}
	
	//===========================================================================================
	// 변수
	//===========================================================================================
		
	public float pageWidth = 0.0f;
	public float pageHeight = 0.0f;
	public ArrayList<BackgroundImage> backgrounds = new ArrayList<BackgroundImage>( );
	public ArrayList<ImageFrameData> imageFrames = new ArrayList<ImageFrameData>( );
	public ArrayList<IconImage> icons = new ArrayList<IconImage>( );
	/**
	 * Set from the number of image frames, not from the number of page elements, so an empty or
	 * unreadable file leaves 0.
	 */
	public int pageCount = 0;
	public String title;
	public String coverName;
	public ArrayList<PhotoItem> elements2 = new ArrayList<PhotoItem>();
	public String sourceFile;
	/** A mug cup order made from this layout: its product, output and paper, the layout xml, the photo count and the placed photos. */
	public String output = "";
	public String paper = "";
	public String xml = "";
	public int photoCount;
	public ArrayList<app.mivavex.page.ImageItem> elements = new ArrayList<app.mivavex.page.ImageItem>();
	public fenralix.app.dicabook.BookItem config = null;

	/**
	 * Leaves every list empty, so pageCount is 0, and creates a fresh config; sourceFile stays
	 * null.
	 */
	public BookData( ) {
		System.currentTimeMillis( );
		pageCount = imageFrames.size( );
		elements2.clear( );
		title = "";
		coverName = "";
		config = new fenralix.app.dicabook.BookItem( );
	}
	
	/**
	 * Exceptions outside the three caught types leave this constructor after the stream is closed.
	 * That covers a NullPointerException from a missing attribute and a NumberFormatException from
	 * a non-numeric size. For the caught types, the layout keeps whatever was parsed before the
	 * failure, and the download step still runs.
	 */
	public BookData( String path, Context context ) {
		
		FileInputStream stream = null;		
		try {
			stream = new FileInputStream( path );
			
			// 파서 초기화
			DocumentBuilder builder =
					DocumentBuilderFactory.newInstance( ).newDocumentBuilder( );
			
			// 루트 얻기
			Document xml =
					builder.parse( stream );
			Element root =
					xml.getDocumentElement( );
			NodeList nl =
					root.getChildNodes( );
			
			// book 파일 레이아웃 읽기
			for( int i=0; i <nl.getLength( ); ++i ) {
				
				// Only element children named book are read; text and comment nodes between
				// elements fail the node-type test and are skipped.
				if( nl.item( i ).getNodeType( ) == Node.ELEMENT_NODE &&
						nl.item( i ).getNodeName( ).equals( "book" ) == true ) {				
					NodeList nl2 =
							nl.item( i ).getChildNodes( );
					
					for( int j=0; j <nl2.getLength( ); ++j ) {
						
						if( nl2.item( j ).getNodeType( ) == Node.ELEMENT_NODE &&
								nl2.item( j ).getNodeName( ).equals( "page" ) == true ) {					
							
							// Each page element replaces the size, so with several pages the last
							// page's width and height win.
							this.pageWidth = 	Float.parseFloat( nl2.item( j ).getAttributes( ).getNamedItem( "width" ).getTextContent( ) );
							this.pageHeight = 	Float.parseFloat( nl2.item( j ).getAttributes( ).getNamedItem( "height" ).getTextContent( ) );
							
							NodeList nl3 =
									nl2.item( j ).getChildNodes( );
							
							for( int k=0; k <nl3.getLength( ); ++k ) {
								Node node = nl3.item( k );
								
								// element 객체
								if( node.getNodeType( ) == Node.ELEMENT_NODE &&
										node.getNodeName( ).equals( "image" ) == true ) {
									
									// 백그라운드 이미지 플래그
									boolean isBackground =
											(node.getAttributes( ).getNamedItem( "src" ).
													getTextContent( ).equals( "res:background" ) == true )
											? true : false;
									
									// 아이콘 이미지 플래그
									boolean isIcon =
											(node.getAttributes( ).getNamedItem( "src" ).
													getTextContent( ).equals( "res:icon" ) == true )
											? true : false;
									
									// 백그라운드 이미지 처리
									if( isBackground == true ) {
										
										// Reaching here needs src to equal res:background. src
										// must exist on every image element because it is read
										// before either test, and images with any other src value
										// are dropped.
										BackgroundImage bimage = new BackgroundImage();
										bimage.filename = node.getAttributes( ).getNamedItem( "filename" ).getTextContent( );
										bimage.width    = Float.parseFloat( node.getAttributes( ).getNamedItem( "width" ).getTextContent( ) );
										bimage.height   = Float.parseFloat( node.getAttributes( ).getNamedItem( "height" ).getTextContent( ) );
										bimage.x        = Float.parseFloat( node.getAttributes( ).getNamedItem( "x" ).getTextContent( ) );
										bimage.y        = Float.parseFloat( node.getAttributes( ).getNamedItem( "y" ).getTextContent( ) );
										
										backgrounds.add( bimage );
									}
									
									// 아이콘 이미지 처리
									else if( isIcon == true ) {
										
										IconImage iicon = new IconImage();
										iicon.filename = node.getAttributes( ).getNamedItem( "filename" ).getTextContent( );
										iicon.width    = Float.parseFloat( node.getAttributes( ).getNamedItem( "width" ).getTextContent( ) );
										iicon.height   = Float.parseFloat( node.getAttributes( ).getNamedItem( "height" ).getTextContent( ) );
										iicon.x        = Float.parseFloat( node.getAttributes( ).getNamedItem( "x" ).getTextContent( ) );
										iicon.y        = Float.parseFloat( node.getAttributes( ).getNamedItem( "y" ).getTextContent( ) );
										
										icons.add( iicon );
									}
								}
								
								// 이미지 프레임
								else if( node.getNodeType( ) == Node.ELEMENT_NODE &&
										node.getNodeName( ).equals( "imageFrame" ) == true ) {
									
									// 이미지 프레임 객체 생성
									ImageFrameData iframe = new ImageFrameData();
									iframe.width  = Float.parseFloat( node.getAttributes( ).getNamedItem( "width" ).getTextContent( ) );
									iframe.height = Float.parseFloat( node.getAttributes( ).getNamedItem( "height" ).getTextContent( ) );
									iframe.x      = Float.parseFloat( node.getAttributes( ).getNamedItem( "x" ).getTextContent( ) );
									iframe.y      = Float.parseFloat( node.getAttributes( ).getNamedItem( "y" ).getTextContent( ) );
									
									// 추가
									imageFrames.add( iframe );
								}
							}
						}
					}
				}
			}
		}
		catch( IOException e ) {
			// A read or parse failure is only printed; construction continues with the partial
			// lists and still resets the fields below.
			e.printStackTrace( );
		} catch( ParserConfigurationException e ) {
			e.printStackTrace( );
		} catch( SAXException e ) {
			e.printStackTrace( );
		} finally {
		
			// Closed once here, so success, all three caught failures and any runtime exception share the same cleanup.
		if( stream != null ) {
			try {
				stream.close( );
			} catch( IOException e ) {
				e.printStackTrace( );
				}
			}
		}
		
		System.currentTimeMillis( );
		pageCount = imageFrames.size( );
		elements2.clear( );
		title = "";
		coverName = "";
		// sourceFile is set even when parsing failed, so it records the path requested, not one
		// that was read successfully.
		sourceFile = path;

		// 백그라운드 파일 다시 받기
		// ==========================================================
		for( int i=0; i <backgrounds.size( ); ++i ) {
			
			BackgroundImage image = backgrounds.get( i );
			File file = new File( image.getFullPath( ) );
			
			// A download is attempted only for a missing file whose resolved path stays under the
			// mug cup folder; a filename such as ../x resolves outside it and is skipped. Files
			// that already exist are never fetched again.
			if( file.exists( ) == false && isInsideDir( StoragePaths.mugcupDir, image.getFullPath( ) ) ) {
				
				FileDownloader.setContext( context );
				
				// The remote address is the fixed background location with the raw filename
				// appended, and the local target is the same getFullPath value checked above.
				String url = "https://files.example//download/mugcup/background/" + image.filename;
				FileDownloader.download( url, image.getFullPath( ) );
			}
		}
		
		// 아이콘 파일 다시 받기
		// ==========================================================
		for( int i=0; i <icons.size( ); ++i ) {
			
			IconImage image = icons.get( i );
			File file = new File( image.getFullPath( ) );
			
			if( file.exists( ) == false && isInsideDir( StoragePaths.mugcupDir, image.getFullPath( ) ) ) {
				
				FileDownloader.setContext( context );
				
				// Icons follow the same rule as backgrounds, with the icon location in place of
				// the background one.
				String url = "https://files.example//download/mugcup/icon/" + image.filename;
				FileDownloader.download( url, image.getFullPath( ) );
			}
		}
		
		// config
		config = new fenralix.app.dicabook.BookItem( );
	}
	
	/**
	 * Resolves both paths with getCanonicalPath, which removes . and .. parts and follows symbolic
	 * links, then checks a prefix that ends in the separator. With base /data/mug, /data/mug/a.png
	 * passes while /data/mugcup/a.png fails, because the prefix is /data/mug/. If canonicalization
	 * throws, the path counts as outside.
	 */
	private static boolean isInsideDir( String baseDir, String path ) {
		try {
			String base = new File( baseDir ).getCanonicalPath( );
			String target = new File( path ).getCanonicalPath( );
			String prefix = base.endsWith( File.separator ) ? base : base + File.separator;
			return target.startsWith( prefix );
		} catch( IOException e ) {
			return false;
		}
	}
}
