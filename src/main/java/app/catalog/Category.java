package app.catalog;

import java.util.ArrayList;

import app.book.model.BookOption;

/** A book category of the cart's product catalog: its code (a book's categoryCode) and price options. */
public class Category {
    public String code = "";
    public ArrayList<BookOption> options = new ArrayList<BookOption>();
}
