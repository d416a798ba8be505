package app.book.model;

import java.io.Serializable;
import java.util.ArrayList;

import app.element.PageElement;

public class PrintSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	public int startPage = -1;
	public int endPage   = -1;
	/**
	 * Defaults to 1, while ProjectSettings.copies defaults to 0.
	 */
	public int copies    = 1;  // 복사 수
	public int pageScale = 1;
	public FrameStyle frameStyle = new FrameStyle( );
	public TextStyle textStyle   = new TextStyle( );
	public ArrayList<PageElement> elements = new ArrayList<PageElement>( );
}
