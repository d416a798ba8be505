package fenralix.app.dicabook;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One product of a product config: book type and size, prices, the image count it needs and its
 * background designs.
 */
public class BookItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One background design of a product: its type and the names of its XML and thumbnail files.
     */
    public static class BackgroundItem implements Serializable {
        private static final long serialVersionUID = 1L;
        public String type = "";
        public String xml = "";
        public String thumb = "";
    }

    public static class ProductExtra implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    public String bookType = "";
    public String bookSize = "";
    public int version = 0;
    public float size = 0;
    public String name = "";
    public String bookContent = "";
    public String originPrice = "";
    public String salePrice = "";
    public String needImg = "";
    public String code = "";
    public String bookMm = "";
    public ArrayList<BackgroundItem> backgroundItems = new ArrayList<BackgroundItem>();
    public ArrayList<ProductExtra> productExtras = new ArrayList<ProductExtra>();
}
