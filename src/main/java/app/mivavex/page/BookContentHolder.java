/*
 * A serializable holder for a title and a list of book items. The list starts empty in the
 * constructor.
 */
package app.mivavex.page;

import java.io.Serializable;
import java.util.ArrayList;

import fenralix.app.dicabook.BookItem;

public class BookContentHolder implements Serializable
{
    public static final long serialVersionUID = 1L;
    public String title;
    public ArrayList<BookItem> items;



    public BookContentHolder()
    {
        this.items = new ArrayList<>();

    }



}
