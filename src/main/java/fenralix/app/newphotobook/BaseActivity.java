package fenralix.app.newphotobook;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The page settings of one ixritra product (code and sub code of its size and cover): the books it
 * offers, each with the most pages it can have.
 */
public class BaseActivity implements Serializable {

    public static class BookEntry implements Serializable {
        public String name = "";
        /** The most pages, as a number string. */
        public String maxPages = "";
    }

    /** Endpaper pages of a book of product pageSpacing: two in a hard cover ("H"), none else. */
    public static int getEndpaperCount(int pageSpacing, BaseActivity config, String name) {
        return app.storage.ImageUtils.getCoverType(pageSpacing).equals("H") ? 2 : 0;
    }

    /** Pictorial (photo-print) pages of the book: none of the ixritra books have them. */
    public static int getPictorialCount(int pageSpacing, BaseActivity config, String name) {
        return 0;
    }

    public String code = "";
    public String subCode = "";
    public ArrayList<BookEntry> entries = new ArrayList<BookEntry>();
}
