/*
 * Serializable holder of name, description, image path, thumbnail and URL strings, each starting
 * empty.
 */
package app.book.model;

import java.io.Serializable;

public class BookMetadata implements Serializable {

	public String name="";
	public String description="";
	public String imagePath="";
	public String thumbnail="";
	public String url="";
}
