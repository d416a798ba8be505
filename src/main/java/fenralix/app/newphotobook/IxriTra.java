package fenralix.app.newphotobook;

/**
 * A photobook product of the catalog, matched to a project by product name and code.
 */
public class IxriTra {
    public String productName;
    public String productCode;
}
