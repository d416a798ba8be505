/*
 * Serializable settings for one text item: label, text, memo, counts, font size and name, colour,
 * fill, style, alignment and padding.
 */
package app.book.model;

import java.io.Serializable;

public class TextSettings implements Serializable {
	public String label="";
	public String text="";
	public String memo="";
	public int repeatCount=1;
	public int count=1;
	public float fontSize;
	public int colorIndex;
	public int fillColor=0x44;
	public String fontName;
	public int style=0;
	public int alignment;
	public int padding=0;
	public int index;
}
