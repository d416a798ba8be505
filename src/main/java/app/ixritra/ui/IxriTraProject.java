package app.ixritra.ui;

import android.content.Context;

import app.book.model.PhotoItem;
import fenralix.app.dicabook.BookItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public class IxriTraProject implements Serializable
{
	public long id;
	public String title = "";
	public String author = "";
	public String note = "";
	public String memo = "";
	public BookItem coverDesign = new BookItem();
	public String extraText = "";
	public BookItem backDesign = new BookItem();
	public String paperSize = "9mm";
    public boolean hasCover = false;
    public boolean isLocked = false;
	public String fontName = "nanumgothic";

	public Vector<PhotoItem> coverPages = new Vector<>();
	public ArrayList<ArrayList<PhotoItem>> pageItemLists = new ArrayList<>();
	public Vector<IxriTraPage> pageList = new Vector<>();
	public long createdTime = 0;
	public int pageSpacing = 3;
	public int pageCount = 16;
	public int totalPageCount = 0;

	public int currentIndex = 0;
	public String name;

	public float pageWidth;
	public float pageHeight;
	public float bleedSize;
	public float marginLeft,marginTop;

	public IxriTraProject()
	{
		id = 0;
		name = note = memo = extraText = "";
		createdTime = System.currentTimeMillis();
	}

	/**
	 * Builds one layout per page. An empty pageList means a new project; otherwise pages are
	 * rebuilt from the saved list.
	 */
	public Vector<fenralix.app.newphotobook.IxriTraPage> createPages (Context context, boolean fitItems)
	{
		Vector<fenralix.app.newphotobook.IxriTraPage> vector = new Vector<>();
		if (pageList.size () <= 0)
		{
			// 최초 또는 초기화된 상태
			fenralix.app.newphotobook.IxriTraPage page = null;
			totalPageCount = 0;
			page = new fenralix.app.newphotobook.IxriTraPage (context, 1, pageSpacing, coverDesign, name);
			totalPageCount += page.imageFrames.size ();
			// A copy goes into pageList, so the next call takes the restore branch.
			vector.add (page); pageList.add (page.copy ());
			page = new fenralix.app.newphotobook.IxriTraPage (context, 2, pageSpacing, coverDesign);
			totalPageCount += page.imageFrames.size ();
			vector.add (page); pageList.add (page.copy ());
			// With the default pageCount of 16 this adds 7 inner layouts. Together with types 1, 2
			// and 3 that makes 10.
			for (int i = 0; i < pageCount / 2 - 1; i ++) {
				page = new fenralix.app.newphotobook.IxriTraPage (context, 7, coverDesign, pageSpacing, i + 1);
				totalPageCount += page.imageFrames.size ();
				vector.add (page); pageList.add (page.copy ());
			}
			page = new fenralix.app.newphotobook.IxriTraPage (context, 3, pageSpacing, coverDesign);
			totalPageCount += page.imageFrames.size ();
			vector.add (page); pageList.add (page.copy ());
		}
		else
		{
			// 복원할 경우
			for (int i = 0; i < coverPages.size (); i ++)
			{
				// Entries whose file is gone become null rather than being removed, so slot
				// positions stay aligned.
				if (coverPages.get (i) != null && coverPages.get (i).isFileValid () == false)
				{
					coverPages.set (i, null);
				}
			}
			for (int i = 0; i < pageList.size (); i ++)
			{
				for (int j = 0; j < pageList.get (i).items.size (); j ++)
				{
					if (pageList.get (i).items.get (j) != null && pageList.get(i).items.get (j).isFileValid () == false)
					{
						pageList.get (i).items.set (j, null);
						// pageItemLists must have one list per page, at least as long as that
						// page's items.
						pageItemLists.get (i).set (j, null);
					}
				}
				// 1-based page number.
				int pageIndex = i + 1;
				fenralix.app.newphotobook.IxriTraPage page = new fenralix.app.newphotobook.IxriTraPage (context, pageList.get (i), pageSpacing, coverDesign, fitItems, pageIndex);
				if (fitItems == true)
				{
					for (int j = 0; j < pageItemLists.get (i).size (); j ++) {
						page.items.add (pageItemLists.get (i).get (j));
					}
				}
				vector.add (page);
			}
		}
		return vector;
	}

	public Vector<fenralix.app.newphotobook.IxriTraPage> createPagesIndexed (Context context, boolean fitItems)
	{
		Vector<fenralix.app.newphotobook.IxriTraPage> vector = new Vector<>();
		if (pageList.size () <= 0)
		{
			// 최초 또는 초기화된 상태
			fenralix.app.newphotobook.IxriTraPage page = null;
			totalPageCount = 0;
			page = new fenralix.app.newphotobook.IxriTraPage (context, 1, pageSpacing, coverDesign, name);
			totalPageCount += page.imageFrames.size ();
			vector.add (page); pageList.add (page.copy ());
			page = new fenralix.app.newphotobook.IxriTraPage (context, 2, pageSpacing, coverDesign);
			totalPageCount += page.imageFrames.size ();
			vector.add (page); pageList.add (page.copy ());
			for (int i = 0; i < pageCount / 2 - 1; i ++)
			{
				// Inner layouts cycle through indexes 1 to 11. For example, i = 11 gives 1 again.
				int index = i % 11 + 1;
				page = new fenralix.app.newphotobook.IxriTraPage (context, 7, coverDesign, pageSpacing, index);
				totalPageCount += page.imageFrames.size ();
				vector.add (page); pageList.add (page.copy ());
			}
			page = new fenralix.app.newphotobook.IxriTraPage (context, 3, pageSpacing, coverDesign);
			totalPageCount += page.imageFrames.size ();
			vector.add (page); pageList.add (page.copy ());
		}
		else
		{
			// 복원할 경우
			for (int i = 0; i < coverPages.size (); i ++)
			{
				if (coverPages.get (i) != null && coverPages.get (i).isFileValid () == false)
				{
					coverPages.set (i, null);
				}
			}
			for (int i = 0; i < pageList.size (); i ++)
			{
				if (pageList.get (i).items.size () > 0) {
					for (int j = 0; j < pageList.get (i).items.size (); j ++)
					{
						if (pageList.get (i).items.get (j) != null && pageList.get(i).items.get (j).isFileValid () == false)
						{
							pageList.get (i).items.set (j, null);
							pageItemLists.get (i).set (j, null);
						}
					}
				}
				// Examples: i = 2 gives 1, i = 11 gives 10, and i = 1 and i = 12 give 11. i = 0
				// gives -1 because Java's % keeps the sign of the dividend.
				int pageIndex = (i - 1) % 11; if (pageIndex == 0) pageIndex = 11;
				fenralix.app.newphotobook.IxriTraPage page = new fenralix.app.newphotobook.IxriTraPage (context, pageList.get (i), pageSpacing, coverDesign, fitItems, pageIndex);
				if (fitItems == true)
				{
					for (int j = 0; j < pageItemLists.get (i).size (); j ++) {
						page.items.add (pageItemLists.get (i).get (j));
					}
				}
				vector.add (page);
			}
		}
		return vector;
	}

    // Read by the cart, coupon and payment screens.
    public String productCode = "";
    public int paperIndex;
    public String option = "";
    public String paperCode = "";

    /**
     * Sets the book's paper (a place in StoragePaths.paperTypeCodes) under each name it is read by:
     * the cart's currentIndex, the upload's paperIndex and the order form's paperCode ("GP", "MP"…).
     */
    public void setPaper(int paper) {
        currentIndex = paperIndex = paper;
        paperCode = app.storage.StoragePaths.paperTypeCodes[paper].toUpperCase(java.util.Locale.ROOT);
    }
    public String defaultTitle = "";
    public boolean airoEnabled;
    public boolean airoPremium;
    public int copies;
    public java.util.ArrayList<java.util.ArrayList<model.BookPhoto>> pages = new java.util.ArrayList<java.util.ArrayList<model.BookPhoto>>();

	/** Width added to the cover for its spine, in page units: the upload widens the cover page and moves its right half by it (0 keeps the cover as laid out). */
	public float coverExtraWidth = 0;
	/** The ending the widened cover's background file takes in place of the text after its last '_' (its variant for that width). */
	public String backgroundSuffix = "";

	/**
	 * Called by the screens that save the book: puts the photos of its pages in coverPages, the
	 * list the upload sends, each named as belrarel.xml names it (caption) and as the upload keys
	 * it (note): photo_0001, photo_0002… in page order.
	 */
	public void collectPhotos()
	{
		coverPages.clear();
		for (IxriTraPage page : pageList) for (PhotoItem p : page.items) if (p != null) {
			p.caption = p.note = String.format(java.util.Locale.ENGLISH, "photo_%04d", coverPages.size() + 1);
			coverPages.add(p);
		}
	}
}
