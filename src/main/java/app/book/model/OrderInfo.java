/*
 * A serializable record of one order line's display text, image path, count, price, size and
 * color, defaulting to empty strings and zeros.
 */
package app.book.model;

import java.io.Serializable;

public class OrderInfo implements Serializable {
    public String title = "";
    public String subtitle = "";
    public String imagePath = "";
    public int count = 0;
    public int price = 0;
    public String size = "";
    public String color = "";

    public OrderInfo() {}
}
