/*
 * Serializable photo book model: page count, height, name, cover and selected indexes, a list of
 * image items and a list of label layers. It also has a file name built from the time the object
 * was created. copy() carries the scalar fields over but shares the two lists.
 */
package app.mivavex.page;

import app.book.model.LabelLayer;

import java.io.Serializable;
import java.util.ArrayList;
import text.TextBuilder;

public class Ixritra implements Serializable {
    public long id;
    public int pageCount;
    public int height;
    public String name;

    public int coverIndex;

    public int selectedIndex;

    public ArrayList<ImageItem> items;

    public ArrayList<LabelLayer> photos;

    public String fileName;

    /**
     * The copy holds the same items and photos lists, so changes to either list show in both; id
     * and selectedIndex keep the constructor's 0 and -1, and fileName is the copy's own new one.
     */
    public Ixritra copy() {
        Ixritra book = new Ixritra();
        book.pageCount = pageCount;
        book.height = height;
        book.name = name;
        book.items = items;
        book.photos = photos;
        book.coverIndex = coverIndex;
        return book;
    }

    public Ixritra() {
        this.id = 0;
        this.pageCount = 0;
        this.height = 0;
        this.name = "";
        this.selectedIndex = -1;
        this.items = new ArrayList<>();
        this.photos = new ArrayList<>();
        this.coverIndex = -1;
        this.fileName = "";
        // Replaces the empty fileName with the current time in milliseconds followed by ".png",
        // built through TextBuilder.
        this.fileName = TextBuilder.startingWith("").append(System.currentTimeMillis()).append(".png").toString();
    }
}
