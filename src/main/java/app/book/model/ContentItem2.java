/*
 * Holds one catalog entry read from a JSON object, with setters that ignore null and a
 * field-by-field copy. The JSON constructor reads keys in a fixed order, and its catch discards
 * the exception. A missing or mistyped key therefore leaves that field and every later one at its
 * default.
 */
package app.book.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ContentItem2 implements Serializable {
	private static final long serialVersionUID = 1L;
	public String categoryNo = "";
	public String categoryName = "";
	public String id = "";
	public String name = "";
	public String path = "";
	public double size = 0;
	public String version = "";
	public int popularity = 0;
	public String description = "";
	public String imageUrl = "";
	public String xmlUrl = "";
	
	public String bookType    = "";
	public String bookSize    = "";

	public ContentItem2() {
	}

	/**
	 * Types 2, 3 and 4 also read category_no and category_name first; type 0 also reads book_size
	 * and book_type, last; other types read neither. Example: a type 0 object without hot fills id
	 * through version, while popularity stays 0 and description through bookType stay empty.
	 */
	public ContentItem2(JSONObject json, int type) {
		try {
			if (type == 2 
				|| type == 4 
				|| type == 3) 
			{
				this.categoryNo = json.getString("category_no");
				this.categoryName = json.getString("category_name");
			}
			this.id = json.getString("id");
			this.name = json.getString("name");
			this.path = json.getString("path");
			this.size = json.getDouble("size");
			this.version = json.getString("version");
			this.popularity = json.getInt("hot");
			this.description = json.getString("desc");
			this.imageUrl = json.getString("img");
			this.xmlUrl = json.getString("xml");
			if (type == 0) {
				this.bookSize    = json.getString("book_size");
				this.bookType    = json.getString("book_type");
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * Copies every field into a new instance; the String fields refer to the same immutable
	 * objects.
	 */
	public ContentItem2 copy() {
		ContentItem2 item = new ContentItem2();
		item.categoryNo = this.categoryNo;
		item.categoryName = this.categoryName;
		item.id = this.id;
		item.name = this.name;
		item.path = this.path;
		item.size = this.size;
		item.version = this.version;
		item.popularity = this.popularity;
		item.description = this.description;
		item.imageUrl = this.imageUrl;
		item.xmlUrl = this.xmlUrl;
		item.bookSize = this.bookSize;
		item.bookType = this.bookType;

		return item;
	}

	public
	String
	getBookSize()
	{
		return	this.bookSize;
	}

	public
	String
	getCategoryNo()
	{
		return	this.categoryNo;
	}

	public
	String
	getId()
	{
		return	this.id;
	}

	public
	String
	getName()
	{
		return	this.name;
	}

	public
	String
	getPath()
	{
		return	this.path;
	}

	public
	String
	getXmlUrl()
	{
		return	this.xmlUrl;
	}

	/**
	 * Each setter ignores null, so these fields stay non-null unless they are assigned directly.
	 */
	public
	void
	setCategoryNo(
		String	categoryNo
	)
	{
		if( categoryNo != null )	{
			this.categoryNo = categoryNo;
		}
	}

	public
	void
	setId(
		String	id
	)
	{
		if( id != null )	{
			this.id = id;
		}
	}

	public
	void
	setName(
		String	name
	)
	{
		if( name != null )	{
			this.name = name;
		}
	}

	public
	void
	setPath(
		String	path
	)
	{
		if( path != null )	{
			this.path = path;
		}
	}

	public
	void
	setXmlUrl(
		String	xmlUrl
	)
	{
		if( xmlUrl != null )	{
			this.xmlUrl = xmlUrl;
		}
	}
}
