package fenralix.app.mivavex;

import android.content.Context;
import android.graphics.Color;

import app.book.model.LabelLayer;

import app.mivavex.page.BookInfo;
import app.mivavex.page.ImageItem;
import app.mivavex.page.Ixritra;

import fenralix.app.mivavex.CalendarData.PageField;

import app.storage.ImageUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

public class MivaVexModel implements Serializable {

	/**
	 * Changing this value makes models serialized earlier fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	public BookInfo bookInfo = new BookInfo();
	public int discountRate = 0;

	public String title = "";

	/**
	 * Passed unchanged to every CalendarData constructor in buildPages.
	 */
	public int style = 1;

	public String periodStart = "";
	public String periodEnd = "";
	public String note = "";
	public int copies = 1;

	public boolean returnToCart = true;

	public int startIndex;
	/**
	 * Goes into cover field 2 on the first build and into field and label 2 of layout-1 pages on
	 * every rebuild.
	 */
	public String signature;
	public String recipient;
	public String fontName = "nanumgothic";

	public long sequence = 0;
	public String imagePath = "";

	public String label = "";


	public Vector<ImageItem> pageItems = new Vector();
	/**
	 * Built pages in book order. Once non-empty, it makes buildPages take the rebuild branch.
	 */
	public Vector<Ixritra> pages = new Vector<Ixritra>();

	public long createdAt = System.currentTimeMillis();

	/**
	 * Only the cover receives this in the third constructor argument; the other first-build pages
	 * pass 0 there and theme as the sixth argument.
	 */
	public int theme = 1;
	public float scale = 0.00f;

	public int pageWidth = 0;

	/**
	 * Number of body pages placed by buildPages. bookInfo.pages needs at least this many entries,
	 * since each body page takes its code from there.
	 */
	public int spreadCount = 0;

	public MivaVexModel() {
		this.returnToCart = true;
		this.startIndex = 0;
		this.signature = "";
		this.recipient = "";
		this.sequence = 0;
		this.imagePath = "";
		this.label = "";
	}

	/**
	 * Returns one CalendarData per page, in book order. The first call, with pages empty, builds
	 * every page from pageItems and bookInfo and appends each built Ixritra to pages. Later
	 * calls take the first branch, rebuild from pages and only re-apply signature and recipient.
	 */
	public Vector buildPages(Context context, boolean isCCW, boolean NEW_CVR) {
		// The returned list holds the editable CalendarData objects, while pages keeps the built
		// Ixritra for the same pages, index for index.
		Vector<CalendarData> p = new Vector<CalendarData>();

		if( pages.size() > 0 ) {
			for ( int i = 0; i < pages.size(); i++ )
			{
				Ixritra pb = pages.get( i );

				// Only this rebuild constructor receives isCCW; the first-build pages are created
				// without it.
				CalendarData boundData = new CalendarData(context, pb, theme, title, style, isCCW);

				// 1: 표지, 3: 판권
				if ( boundData.layout == 1 ) {
					// Label and field are both set because each label's text was copied from its
					// field when the page was first built; changing only the field would not reach
					// the label.
					boundData.labels.get(2).text = signature;
					boundData.fields.get(2).text = signature;
				}

				if ( boundData.layout == 3 ){
					boundData.labels.get(1).text = recipient;
					boundData.fields.get(1).text = recipient;
				}

				p.add( boundData );
			}

		} else {

			///////////////////////////////////////////////////////////////////////////////////////////////////
			// 표지처리
			///////////////////////////////////////////////////////////////////////////////////////////////////
			{
				// Layout 1 is the cover and uses pageItems slot 0.
				CalendarData boundData = new CalendarData(context, 1, theme, title, style);
				boundData.images.add( pageItems.get(0) );

				boundData.fields.get(0).text = bookInfo.title;
				boundData.fields.get(1).text = (periodStart + " ~ " + periodEnd);
				boundData.fields.get(2).text = signature;

				// Each label copies its field's values at this moment, so every field text must be
				// final before this loop; later edits to field.text do not reach the label.
				for ( final PageField field : boundData.fields ) {
					LabelLayer label = new LabelLayer();
					label.text = field.text;
					label.strokeWidth = field.strokeWidth;
					label.outlineColor = field.outlineColor;
					label.shadowColor = field.shadowColor;
					label.color = field.color;
					label.align = field.align;
					label.fontName = field.fontName;
					label.fontFile = field.fontFile;
					label.fontSize = field.fontSize;
					label.fontStyle = field.fontStyle;
					label.shadowRadius = field.shadowRadius;
					label.lineHeight = field.lineHeight;

					label.marginLeft = field.marginLeft;
					label.marginTop = field.marginTop;
					label.marginRight = field.marginRight;
					boundData.labels.add(label);
				}

				p.add(boundData);
				// build() is called only after the labels are appended, so the stored Ixritra
				// includes them.
				pages.add(boundData.build());
			}

			///////////////////////////////////////////////////////////////////////////////////////////////////
			// 내지제목, 인트로
			///////////////////////////////////////////////////////////////////////////////////////////////////
			{
				CalendarData boundData = new CalendarData(context, 2, 0, title, style, theme);
				boundData.images.add( pageItems.get(1) );

				int page = 0;
				// Template fields whose text equals one of the two literals below get the book
				// title or path. The first three empty fields then get the page count, "0" and
				// "0". With bookInfo.pages holding 20 entries, the first empty field becomes "20".
				// Any fourth empty field stays empty.
				for(int i=0;i<boundData.fields.size();i++) {
					if("MY2HM".equals(boundData.fields.get(i).text)) {
						boundData.fields.get(i).text = String.valueOf(bookInfo.title);
					} else if("test Doe".equals(boundData.fields.get(i).text)) {
						boundData.fields.get(i).text = String.valueOf(bookInfo.path);
					} else if(boundData.fields.get(i).text == null || boundData.fields.get(i).text.equals("")) {
						if(page == 0) {
							boundData.fields.get(i).text = String.valueOf(bookInfo.pages.size());
							page++;
						} else if(page == 1) {
							boundData.fields.get(i).text = String.valueOf(0);
							page++;
						} else if(page == 2) {
							boundData.fields.get(i).text = String.valueOf(0);
							page++;
						}
					}
				}

				for ( final PageField field : boundData.fields ) {
					LabelLayer label = new LabelLayer();
					label.text = field.text;
					label.strokeWidth = field.strokeWidth;
					label.outlineColor = field.outlineColor;
					label.shadowColor = field.shadowColor;
					label.color = field.color;
					label.align = field.align;
					label.fontName = field.fontName;
					label.fontFile = field.fontFile;
					label.fontSize = field.fontSize;
					label.fontStyle = field.fontStyle;
					label.shadowRadius = field.shadowRadius;
					label.lineHeight = field.lineHeight;

					label.marginLeft = field.marginLeft;
					label.marginTop = field.marginTop;
					label.marginRight = field.marginRight;
					boundData.labels.add( label );
				}

				p.add( boundData );
				pages.add( boundData.build() );
			}

			///////////////////////////////////////////////////////////////////////////////////////////////////
			// 인트로 추가
			///////////////////////////////////////////////////////////////////////////////////////////////////
			{

				CalendarData boundData = new CalendarData(context, 5, 0, title, style, theme);

				// Slots 2 to 13 read as three rows of four (2 to 5, 6 to 9, 10 to 13) and are
				// added column by column: 2, 6, 10, then 3, 7, 11, and so on. Slots 14 to 25
				// follow the same way.
				boundData.images.add( pageItems.get(2) );
				boundData.images.add( pageItems.get(6) );
				boundData.images.add( pageItems.get(10) );

				boundData.images.add( pageItems.get(3) );
				boundData.images.add( pageItems.get(7) );
				boundData.images.add( pageItems.get(11) );

				boundData.images.add( pageItems.get(4) );
				boundData.images.add( pageItems.get(8) );
				boundData.images.add( pageItems.get(12) );

				boundData.images.add( pageItems.get(5) );
				boundData.images.add( pageItems.get(9) );
				boundData.images.add( pageItems.get(13) );

				boundData.images.add( pageItems.get(14) );
				boundData.images.add( pageItems.get(18) );
				boundData.images.add( pageItems.get(22) );

				boundData.images.add( pageItems.get(15) );
				boundData.images.add( pageItems.get(19) );
				boundData.images.add( pageItems.get(23) );

				boundData.images.add( pageItems.get(16) );
				boundData.images.add( pageItems.get(20) );
				boundData.images.add( pageItems.get(24) );

				boundData.images.add( pageItems.get(17) );
				boundData.images.add( pageItems.get(21) );
				boundData.images.add( pageItems.get(25) );

				for ( final PageField field : boundData.fields ) {
					LabelLayer label = new LabelLayer();
					label.text = field.text;
					label.strokeWidth = field.strokeWidth;
					label.outlineColor = field.outlineColor;
					label.shadowColor = field.shadowColor;
					label.color = field.color;
					label.align = field.align;
					label.fontName = field.fontName;
					label.fontFile = field.fontFile;
					label.fontSize = field.fontSize;
					label.fontStyle = field.fontStyle;
					label.shadowRadius = field.shadowRadius;
					label.lineHeight = field.lineHeight;

					label.marginLeft = field.marginLeft;
					label.marginTop = field.marginTop;
					label.marginRight = field.marginRight;
					boundData.labels.add( label );
				}

				p.add( boundData );
				pages.add( boundData.build() );

			}

			///////////////////////////////////////////////////////////////////////////////////////////////////
			// 내지 본문 사진
			///////////////////////////////////////////////////////////////////////////////////////////////////
			{
				// Each pass fills one layout-7 page with two body images. With spreadCount = 5,
				// passes i = 0 and 1 use slots 26 to 29 and codes from bookInfo.pages 0 to 3; the
				// fifth page is left to the odd-count block below.
				for ( int i = 0; i < spreadCount / 2; i++ )
				{
					CalendarData boundData = new CalendarData(context, 7, 0, title, style, theme);

					boundData.images.add( pageItems.get(26 + i * 2) );

					// Field 0 carries the left image's code and field 4 carries the right image's
					// code; fields 2 and 6 both get the book title.
					boundData.fields.get(0).text = bookInfo.pages.get(i * 2 + 0).code;
					boundData.fields.get(1).text = String.valueOf(0);
					boundData.fields.get(2).text = bookInfo.title;
					boundData.fields.get(3).updateColor();

					int c = Color.rgb(boundData.fields.get(3).strokeWidth, boundData.fields.get(3).outlineColor, boundData.fields.get(3).shadowColor);

					boundData.images.add( pageItems.get(26 + i * 2 + 1) );

					boundData.fields.get(4).text = bookInfo.pages.get(i * 2 + 1).code;
					boundData.fields.get(6).text = bookInfo.title;
					boundData.fields.get(7).updateColor();

					c = Color.rgb(boundData.fields.get(7).strokeWidth, boundData.fields.get(7).outlineColor, boundData.fields.get(7).shadowColor);

					for ( final PageField field : boundData.fields ) {
						LabelLayer label = new LabelLayer();
						label.text = field.text;
						label.strokeWidth = field.strokeWidth;
						label.outlineColor = field.outlineColor;
						label.shadowColor = field.shadowColor;
						label.color = field.color;
						label.align = field.align;
						label.fontName = field.fontName;
						label.fontFile = field.fontFile;
						label.fontSize = field.fontSize;
						label.fontStyle = field.fontStyle;
						label.shadowRadius = field.shadowRadius;
						label.lineHeight = field.lineHeight;

						label.marginLeft = field.marginLeft;
						label.marginTop = field.marginTop;
						label.marginRight = field.marginRight;
						// Only the body-page layouts copy groupId into their labels.
						label.groupId = field.groupId;

						boundData.labels.add(label);
					}

					p.add( boundData );
					pages.add( boundData.build() );
				}

				///////////////////////////////////////////////////////////////////////////////////////////////////
				// 내지 마지막장 처리
				///////////////////////////////////////////////////////////////////////////////////////////////////
				if( spreadCount % 2 != 0 )
				{
					// Layout 6 holds the single leftover page when spreadCount is odd.
					CalendarData boundData = new CalendarData(context, 6, 0, title, style, theme);

					// 25 + spreadCount is the slot after the last full pair. With spreadCount = 5
					// that is slot 30, matched with bookInfo.pages index 4.
					boundData.images.add( pageItems.get(25 + spreadCount) );

					boundData.fields.get(0).text = bookInfo.pages.get(spreadCount - 1).code;
					boundData.fields.get(2).text = bookInfo.title;
					boundData.fields.get(3).updateColor();

					int c = Color.rgb(boundData.fields.get(3).strokeWidth, boundData.fields.get(3).outlineColor, boundData.fields.get(3).shadowColor);

					for ( final PageField field : boundData.fields ) {
						LabelLayer label = new LabelLayer();
						label.text = field.text;
						label.strokeWidth = field.strokeWidth;
						label.outlineColor = field.outlineColor;
						label.shadowColor = field.shadowColor;
						label.color = field.color;
						label.align = field.align;
						label.fontName = field.fontName;
						label.fontFile = field.fontFile;
						label.fontSize = field.fontSize;
						label.fontStyle = field.fontStyle;
						label.shadowRadius = field.shadowRadius;
						label.lineHeight = field.lineHeight;

						label.marginLeft = field.marginLeft;
						label.marginTop = field.marginTop;
						label.marginRight = field.marginRight;
						label.groupId = field.groupId;

						boundData.labels.add( label );
					}

					p.add( boundData );
					pages.add( boundData.build() );

				}
			}

			///////////////////////////////////////////////////////////////////////////////////////////////////
			// 판권
			///////////////////////////////////////////////////////////////////////////////////////////////////
			{
				CalendarData boundData = new CalendarData(context, 3, 0, title, style, theme);
				boundData.images.add(pageItems.get(26 + spreadCount));

				int page = 0;
				// Like the title page, the first three empty fields are filled in turn: recipient,
				// the current date, then bookInfo.path.
				for(int i=0;i<boundData.fields.size();i++) {
					if(boundData.fields.get(i).text == null || boundData.fields.get(i).text.equals("")) {
						if(page == 0) {
							boundData.fields.get(i).text = recipient;
							page++;
						} else if(page == 1) {
							// The date is taken at the first build. Rebuilds read the stored pages
							// and never fill this field again.
							boundData.fields.get(i).text = ImageUtils.formatDate(new Date());
							page++;
						} else if(page == 2) {
							boundData.fields.get(i).text = bookInfo.path;
							page++;
						}
					}
				}

				for ( final PageField field : boundData.fields ) {
					LabelLayer label = new LabelLayer();
					label.text = field.text;
					label.strokeWidth = field.strokeWidth;
					label.outlineColor = field.outlineColor;
					label.shadowColor = field.shadowColor;
					label.color = field.color;
					label.align = field.align;
					label.fontName = field.fontName;
					label.fontFile = field.fontFile;
					label.fontSize = field.fontSize;
					label.fontStyle = field.fontStyle;
					label.shadowRadius = field.shadowRadius;
					label.lineHeight = field.lineHeight;

					label.marginLeft = field.marginLeft;
					label.marginTop = field.marginTop;
					label.marginRight = field.marginRight;
					boundData.labels.add( label );
				}

				p.add( boundData );
				pages.add( boundData.build() );
			}
		}

		// On a first build that reaches this point, the list holds 5 + spreadCount / 2 pages, plus
		// one more when spreadCount is odd.
		return p;
	}

    // Read by the cart, coupon and payment screens; the id names the book's picture (ixritra_<id>.png).
    public int id = (int) System.currentTimeMillis();
    /** 1 hard cover, 2 soft cover. */
    public int coverType;
    public int pageCount;
    public String coverText = "";
    public int paperIndex;
}
