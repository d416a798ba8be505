package catalog;

import java.io.Serializable;
import java.util.ArrayList;

import model.OptionPair;

/**
 * A design category of the ixritra catalog: its key (the style its designs carry), its display
 * order, and the product options it offers; selectedOption is the first option that fits the
 * product, when hasSelection.
 */
public class Category implements Serializable {
    public String key = "";
    public String name = "";
    public int sortOrder;
    public ArrayList<OptionPair> options = new ArrayList<OptionPair>();
    public OptionPair selectedOption;
    public boolean hasSelection = false;
    /** Goods size tabs (tumbler): the book type and size code their designs carry. */
    public String bookType = "";
    public String sizeCode = "";
}
