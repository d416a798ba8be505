/*
 * Names a set of files by baseName and variant, and builds each file name by handing PathJoiner a
 * builder holding baseName plus an underscore, then variant, then a fixed suffix; the three
 * getters differ only in that suffix. SkinLoader appends getHeightXmlName to the print frame
 * directory to find its skin XML.
 */
package app.book.model;

import java.io.Serializable;

import app.config.PathJoiner;

public class HeightMapFiles implements Serializable {
	public String baseName;
	public String tag="";
	public String variant="";
	public int dpi = 0;
	public int revision=0;
	public int index;
	
	public String getHeightPngName() {
		return PathJoiner.join(new StringBuilder().append(baseName).append("_"), variant, "_height.png");
	}
	
	public String getHeightBaseName() {
		return PathJoiner.join(new StringBuilder().append(baseName).append("_"), variant, "_height");
	}
	
	public String getHeightXmlName() {
		return PathJoiner.join(new StringBuilder().append(baseName).append("_"), variant, "_height.xml");
	}

    // Read by the cart, coupon and payment screens.
    public int id;
    public String name = "";
}
