/*
 * Serializable state of one image: its file path, pixel size, selection flag, order, and the
 * rotation, crop, zoom and offset values with a nine-float matrix.
 */
package app.book.model;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.Serializable;

import app.storage.FileUtils;

public class ImageItem implements Serializable {

	public String label="";
	public int width=0;
	public int height=0;
	public boolean selected=false;
	public long lastModified=0;
	public String path="";
	public int orderIndex=0;
	public float[] matrix = new float[9];
	
	public float rotation;
	public float cropX;
	public float cropY;
	public float zoom;
	public float offsetX;
	public float offsetY;
	
	public float cropWidth;
	public float cropHeight;

	public boolean fileExists() {
		File file = new File(path);
		return FileUtils.exists(file);
	}
	
	/**
	 * Reads only the image header (inJustDecodeBounds), so width and height are filled without
	 * decoding pixels. Only a positive width skips the work, so a call that leaves width at zero
	 * or below decodes again next time; exceptions are swallowed and leave the size as it was.
	 */
	public void loadImageSize() {
		if(width>0) return;
		
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			width = options.outWidth;
			height = options.outHeight;
			
		} catch (Exception e) {
			// size stays unknown if the file cannot be decoded
		}
	}

	/**
	 * Takes the text after the last dot only if that dot is not the first character and lies after
	 * the last slash: "/x/y.png" gives "png", while "/x.d/y" and ".png" give "".
	 */
	public String getExtension() {
		String extension = "";
		int i = path.lastIndexOf('.');
		if (i > 0 && i > path.lastIndexOf('/')) {
		    extension = path.substring(i+1);
		}
		return extension;
	}
}
