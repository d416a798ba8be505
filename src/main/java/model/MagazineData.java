package model;

import java.io.Serializable;

import fenralix.app.dicabook.BookItem;

/** A magazine product of the cart: the product and the chosen option (StoragePaths.magazineOptions index). */
public class MagazineData implements Serializable {
    public BookItem product;
    public int optionIndex;
}
