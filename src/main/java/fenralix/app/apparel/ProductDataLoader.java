package fenralix.app.apparel;

import android.content.Context;

/**
 * The design of an apparel order code (product, design and layout codes of "apparel_make_..."):
 * its one layout file is the layout code's XML, with one printed side.
 */
public class ProductDataLoader {

    public Sticker.Design design = new Sticker.Design();

    public ProductDataLoader(Context context, String productCode, String designCode, String layoutCode) {
        design.designCode = designCode;
        Sticker.Layout layout = new Sticker.Layout();
        layout.fileName = layoutCode + ".xml";
        design.layouts.add(layout);
        design.pages.add(new Sticker.Page());
    }
}
