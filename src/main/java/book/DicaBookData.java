package book;

import java.io.Serializable;

/**
 * A DicaBook photobook being made (simple, pro and classic lines): the product code the design
 * screens start it with and its title. Passed between the DicaBook screens as extra "DicaBook".
 */
public class DicaBookData implements Serializable {
    public int productCode;
    public String title = "";
    public int pageCount;
}
