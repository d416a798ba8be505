package app.book.model;

import java.io.Serializable;
import java.util.ArrayList;

/*
 * A print product's settings (cart type 5), under the names the cart, payment, upload and print
 * screens read them by: startPage the print kind (0 ID photo, 1 wallet, 2 polaroid, 3 square,
 * 4 partition; -1 none), endPage the size index within the kind (the editor's product type),
 * copies the gloss flag (1 glossy), pageScale the correction flag, frameStyle the paper and
 * textStyle the partition print's add-on frame. UploadSession.getPrintSettings fills the first
 * four from what UploadSession.saveCartItem stores; paper and add-on are not stored.
 */
public class PrintSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	public int startPage = -1;
	public int endPage   = -1;
	/**
	 * Defaults to 1, while ProjectSettings.copies defaults to 0.
	 */
	public int copies    = 1;  // 복사 수
	public int pageScale = 1;
	public ContentItem2 frameStyle = new ContentItem2( );
	public BookInfo textStyle   = new BookInfo( );
	public ArrayList<PhotoItem> elements = new ArrayList<PhotoItem>( );
	/** The product's photos as saved with it (PRINTFRAME_FILE rows: path, id and crop), in saved order. */
	public ArrayList<app.mivavex.page.ImageItem> photos = new ArrayList<app.mivavex.page.ImageItem>( );
}
