package common;

import java.io.Serializable;

/**
 * The files of one page of a stationery output design: the page (background) XML, the layout
 * overlay XML and the saved decoration XML, with the book's id, title and size codes.
 */
public class BookState implements Serializable {
    public String bookId = "";
    public String bookTitle = "";
    public String pageFile = "";
    public String layoutFile = "";
    public String decoFile = "";
    public String backgroundFile = "";
    public String pageWidthCode = "";
    public String pageHeightCode = "";
    public String coverCode = "";
}
