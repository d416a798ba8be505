package photoedit;

import app.book.model.LabelLayer;
import app.book.model.Layer;
import app.book.model.TextLayer;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable and Cloneable, but copy() below builds the duplicate by hand and shares its layer
 * lists.
 */
public class PhotoItem implements Serializable, Cloneable
{
	public long fileSize = 0;
	public int count = 0;
	public String title = "";						//제목
	public String path = "";				//이미지 파일 경로
	public ArrayList<app.mivavex.page.ImageItem> stickers = new ArrayList<app.mivavex.page.ImageItem>();
	public ArrayList<LabelLayer> texts = new ArrayList<LabelLayer>();									//텍스트
	public ArrayList<TextLayer> shapes = new ArrayList<TextLayer>();									//도형
	public ArrayList<Layer> images = new ArrayList<Layer>();

	public String fileName = "";			//포토 파일명

	public PhotoItem()
	{
		fileName = "" + System.currentTimeMillis() + ".png";
	}

	/** The width of the item's picture (path) in pixels, read from the file; 0 when it cannot be read. */
	public float getItemWidth()
	{
		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeFile(path, options);
		return Math.max(options.outWidth, 0);
	}

	/** The height of the item's picture (path) in pixels, read from the file; 0 when it cannot be read. */
	public float getItemHeight()
	{
		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeFile(path, options);
		return Math.max(options.outHeight, 0);
	}

	/**
	 * 객체를 복사하기 위해 사용한다.
	 */
	public PhotoItem copy()
	{
		// The constructor gives the copy a fresh time-based fileName; fileSize, count and title
		// keep their defaults.
		PhotoItem copy = new PhotoItem();
		copy.path = path;
		// The lists are assigned by reference, so edits through either item change both.
		copy.stickers = stickers;
		copy.texts = texts;
		copy.shapes = shapes;
		copy.images = images;
		return copy;
	}
}
