/*
 * Holds one page's editable state for the layout subclasses and gives each new page its own
 * temporary image name from a synchronized millisecond counter. copy builds a new page from
 * selected fields of this one.
 */
package app.book.model;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class BasePage implements Serializable, Cloneable {

	// variables
	public long serial = 0;
	public int pageType = 0;
	public String fileName = "";
	public boolean active = false;
	public String folder = "";
	public String fontName = "nanumgothic";
	public ArrayList<PhotoItem> elements = new ArrayList<PhotoItem>( );
	public int frameIndex = -1;
	public String tempImageName = "";
	public int coverIndex;
	public int variant;
	
	public int pageNumber;
	public int subPageNumber;
	
	/**
	 * The copy shares this page's elements list rather than getting a new one, so edits to its
	 * items show in both pages. serial and fileName keep their defaults, and tempImageName is the
	 * copy's own fresh name.
	 */
	public BasePage copy( )  {
		
		BasePage data = new BasePage( );
		
		data.pageType 		= this.pageType;
		data.folder 		= this.folder;
		data.fontName 		= this.fontName;
		data.elements 		= this.elements;
		data.active 		= this.active;
		data.frameIndex 	= this.frameIndex;
		data.coverIndex	 	= this.coverIndex;
		data.variant 		= this.variant;
		data.pageNumber 	= this.pageNumber;
		data.subPageNumber 	= this.subPageNumber;
		
		return data;
	}
	
	private static long lastStamp;

	private static synchronized long nextStamp( ) {
		// Two calls within millisecond 1000 give 1000 and then 1001, and a clock that steps back
		// still yields 1002 next.
		lastStamp = Math.max( System.currentTimeMillis( ), lastStamp + 1 );
		return lastStamp;
	}

	public BasePage( ) {
		// Built from the current millisecond, moved forward when needed so that every page gets a
		// distinct name.
		tempImageName = "" + nextStamp( ) + ".png";
	}
}
