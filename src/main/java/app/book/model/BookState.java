package app.book.model;

import java.util.ArrayList;

import app.mivavex.page.ImageItem;

/**
 * A metal frame's saved record (cart type 6, code "YA"): its design, its size code, its option and
 * its photos.
 */
public class BookState {
    public ContentItem design;
    public String sizeType;
    public Option option;
    public ArrayList<ImageItem> photos = new ArrayList<ImageItem>();

    public static class Option {
        public String name;
    }
}
