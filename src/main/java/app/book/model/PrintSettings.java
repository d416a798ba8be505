package app.book.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PrintSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	public int startPage = -1;
	public int endPage   = -1;
	/**
	 * Defaults to 1, while ProjectSettings.copies defaults to 0.
	 */
	public int copies    = 1;  // 복사 수
	public int pageScale = 1;
	public ContentItem2 frameStyle = new ContentItem2( );
	public BookInfo textStyle   = new BookInfo( );
	public ArrayList<PhotoItem> elements = new ArrayList<PhotoItem>( );
}
