package page;

import android.graphics.Paint;

import java.io.Serializable;
import java.util.ArrayList;

import app.book.model.PhotoItem;

/**
 * The saved state of one kids book page, which fenralix.app.kidsgom.BookPageBuilder extends and
 * copies from: its type (1 cover, 2 prolog, 7 page, 3 epilog), number, files, photos and the text
 * boxes edited on it.
 */
public class BookPage implements Serializable {
    public int pageX;
    public int pageType;
    public int pageNumber;
    public int pageIndex;
    public String pageTitle = "";
    public String pageFile = "";
    public String layoutFile = "";
    public String decoFile = "";
    public String backgroundFile = "";
    public boolean locked;
    public ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
    public ArrayList<TextElement> textElements = new ArrayList<TextElement>();

    /** An edited text box: its text, colour, frame and font. */
    public static class TextElement implements Serializable {
        public String text = "";
        public int colorRed, colorGreen, colorBlue;
        public float left, top, frameWidth, frameHeight;
        public int margin = 9;
        public int layoutKind = -1;
        public Paint.Align textAlign = Paint.Align.CENTER;
        public int fontSize = 14;
        public String subText = "";
        public String fontFamily = "nanumgothic";
    }
}
