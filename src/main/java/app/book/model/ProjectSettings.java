/*
 * Holds a calendar project's theme, font, photos, pages, year range and editing position in one
 * serializable object.
 */
package app.book.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Vector;

//=====================================================================================================
// 프로젝트 설정 클래스
//=====================================================================================================
public class ProjectSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	// 프로젝트 속성
	//=====================================================
	public String themeName = "sd_app_animal";
	public String title;
	public String fontName = "nanumgothic";
	public Vector<PhotoItem> elements = new Vector<PhotoItem>( );
	public Vector<BasePage> pages = new Vector<BasePage>( );
	public int firstYear = 2018;
	public int lastYear = 2018;
	public int currentYear = 2017;
	public int startMonth = 10;
	public long createdAt;
	/**
	 * Taken when the object is created; createdAt has no initializer and starts at 0.
	 */
	public long timestamp = System.currentTimeMillis( );
	public int version = 2;
	public int pageIndex = 0;
	public int selectedIndex = 0;
	public int copies = 0;
	public String description = "";
	
	// 생성자
	//=====================================================
	public ProjectSettings( ) {
		
		// init currentYear
		Calendar cal = Calendar.getInstance( );
		// The constructor replaces two field defaults: currentYear becomes the device calendar's
		// year and startMonth becomes 1, while firstYear and lastYear keep 2018.
		currentYear = cal.get( Calendar.YEAR );
		
		// init startMonth
		startMonth = 1;
	}
}
