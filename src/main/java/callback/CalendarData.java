package callback;

import java.io.Serializable;

/**
 * One page of a card set as the cart keeps it: the product code, the layout XML file name, the
 * background file name and how many copies of the page are ordered. PageLayoutParser extends it
 * and reads the layout named here.
 */
public class CalendarData implements Serializable {
    public String code;
    public String xmlFileName;
    public String backgroundFileName;
    public int type;
    public String size;
    public String content;
    public int quantity = 1;
}
