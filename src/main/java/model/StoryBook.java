package model;

import java.io.Serializable;

import fenralix.app.dicabook.BookItem;

/** A story book of the cart and the product it was made from. */
public class StoryBook implements Serializable {
    public BookItem product;
}
