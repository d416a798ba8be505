/*
 * Serializable name and value string pair with a count starting at 0.
 */
package app.book.model;

import java.io.Serializable;

public class NamedValue implements Serializable {
	public String name="";
	public String value="";
	public int count=0;
}
