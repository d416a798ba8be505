/*
 * Holds one product option (size, name, cover, prices as strings and a numeric case type) and can
 * be filled from a JSON object.
 */
package app.book.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductOption implements Serializable {

    private static final long serialVersionUID = 1L;

    public String size = "";
    public String name = "";
    public String cover = "";
    public String sellingPrice = "0";
    public String discountPrice = "0";
    public String pagePrice = "0";
    public int caseType = 0;

    public ProductOption() {}

    /**
     * Keys are read in order with getString, which throws JSONException when a key is missing. The
     * catch then keeps the fields read so far: with no "cover", size and name are set while cover
     * stays "" and the prices stay "0". A null json leaves every default.
     */
    public ProductOption(JSONObject json) {
        if (json != null) {
            try {
                size = json.getString("size");
                name = json.getString("name");
                cover = json.getString("cover");
                sellingPrice = json.getString("selling_price");
                discountPrice = json.getString("discount_price");
                pagePrice = json.getString("page_price");

                // "m_case" gives 1, "t_case" gives 2, and any other value leaves caseType at 0.
                if (json.getString("case_type").equals("m_case")) caseType = 1;
                else if (json.getString("case_type").equals("t_case")) caseType = 2;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
