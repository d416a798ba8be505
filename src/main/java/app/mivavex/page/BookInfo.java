/*
 * Holds a serializable book record: a title, path and code, each starting as an empty string, and
 * an empty list of page records.
 */
package app.mivavex.page;

import java.io.Serializable;
import java.util.ArrayList;

public class BookInfo implements Serializable {
    public ArrayList<BookRecord> pages;

    public String code;
    public String path;
    public String title;

    public BookInfo() {
        this.title = "";

        this.path = "";
        this.code = "";
        this.pages = new ArrayList<>();

        this.pages.clear();
    }
}
