package app.book.model;

import java.io.Serializable;

/**
 * Serializable holder; the setters below ignore null, so a null argument leaves the previous value
 * in place.
 */
public class BookInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String title;
	public String description = "";
	public String id = "";
	public String coverName = "";
	public String path;
	public int count = 0;
	public String subtitle = "";
	public double score;
	/** Partition print frames: the size key they fit (such as "T4x6"), their code, label and option. */
	public String sizeType = "";
	public String code = "";
	public String label = "";
	public String option = "";
	/**
	 * Photo frames (CartItem2.getBookInfo): the frame's product code, boxed so that
	 * ImageUtils.getProductCode names its kind; its size, design and paper index.
	 */
	public Integer productId = 0;
	public String pageCount = "";
	public String themeCode = "";
	public int paperType;
	
	/**
	 * Starts title and path empty rather than null, like the other string fields.
	 */
	public BookInfo()
	{
		title = "";
		path = "";
	}

	public
	String
	getId()
	{
		return	this.id;
	}

	public
	String
	getPath()
	{
		return	this.path;
	}

	public
	String
	getCoverName()
	{
		return	this.coverName;
	}

	public
	double
	getScore()
	{
		return	this.score;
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
	setCoverName(
		String	coverName
	)
	{
		if( coverName != null )	{
			this.coverName = coverName;
		}
	}

	public
	void
	setScore(
		double	score
	)
	{
		this.score = score;
	}
}
