package app.ixritra.ui;

import android.graphics.Color;

import app.book.model.LabelLayer;
import app.book.model.PhotoItem;

import java.io.Serializable;
import java.util.ArrayList;
import text.TextBuilder;

/**
 * One page of a ixritra: its texts, styling, photos and text layers.
 */
public class IxriTraPage implements Serializable, Cloneable
{
	public long pageId = 0;
	public int templateId = 0;
	public String title = "";
	public String author = "";
	public String note = "";
	public String memo = "";
	public String extraText = "";
	public String fontName = "nanumgothic";
	public int colorIndex = 0;
	public int backgroundColor = Color.WHITE;
	public ArrayList<PhotoItem> items = new ArrayList<>();
	public int itemCount = 0;
	public ArrayList<TextElement> elements = new ArrayList<>();
	
	public String fileName = "";
	/** Where the page's background sits on the spread (page units), as the upload registers it with the background set. */
	public float left;
	public float top;
	
	public IxriTraPage()
	{
		// Each new page gets a timestamp-based PNG name, so a copy never shares its original's
		// file name.
		fileName = TextBuilder.startingWith("").append(System.currentTimeMillis()).append(".png").toString();
	}
	
	/**
	 * pageId, backgroundColor, itemCount and elements keep their defaults in the copy.
	 */
	public IxriTraPage copy()
	{
		IxriTraPage np = new IxriTraPage();
		np.templateId = this.templateId;
		np.memo = this.memo;
		np.title = this.title;
		np.author = this.author;
		np.note = this.note;
		np.colorIndex = this.colorIndex;
		np.extraText = this.extraText;
		np.fontName = this.fontName;
		// The list is shared, not copied: adding or removing photos on either page changes both.
		np.items = this.items;
		
		return np;
	}
}
