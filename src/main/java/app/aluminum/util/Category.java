package app.aluminum.util;

/**
 * One entry of the aluminum frame catalog's category list.
 */
public class Category {
    public String name;
    public String code;
}
