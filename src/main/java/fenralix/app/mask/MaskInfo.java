/*
 * Serializable description of one mask product. parseCode turns a product code into titles,
 * labels, price and layout details by looking up tokens in the caret-separated lists of the
 * attached LayoutIndex. buildPage loads the page template and pads or trims the image list to
 * match the template's frame count.
 */
package fenralix.app.mask;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class MaskInfo implements Serializable {
    /**
     * Source of the caret-separated lookup lists; it must be filled before parseCode is called.
     */
    public LayoutIndex index;
    public String title;
    public String subtitle;
    public String styleCode;
    public String styleLabel;
    public String layoutCode;
    public String layoutLabel;
    public String remark;
    public String note;
    public String pageFile;
    public String layoutType = "";
    public String layoutOption = "";
    public String category;
    public String fontCode;
    public String fontName;
    public String sizeText;
    public int sizeValue;
    public int pageCount;
    /** The price (won) of the mask's title in the mask list. */
    public int price;
    public ArrayList<app.mivavex.page.ImageItem> imageItems;

    public long timestamp;

    public MaskInfo() {
        this.index = new LayoutIndex();
        this.imageItems = new ArrayList<app.mivavex.page.ImageItem>();
    }

    /**
     * Example: "X_a^b^c" splits on underscores, and its second part yields title token a, style
     * token b and layout token c. Anything after a second underscore is ignored. Any other number
     * of caret parts, or a token not found, returns with the fields unchanged.
     */
    public void parseCode(final String code) {
        String[] codes = code.split("_");
        if (codes.length > 1) {
            codes = codes[1].split("\\^");
            if (codes.length == 3) {
                final int titleIndex = this.indexOfToken(this.index.titles, codes[0]);
                // Lookups run for title, then layout, then style; no field is assigned until all
                // three are found.
                if (titleIndex == -1) return;
                final int layoutIndex = this.indexOfToken(this.index.layoutCodes, codes[2]);
                if (layoutIndex == -1) return;
                final int styleIndex = this.indexOfToken(this.index.styleCodes, codes[1]);
                if (styleIndex == -1) return;
                // Titles, subtitles and prices are parallel lists sharing one index, as are style
                // codes with style labels and layout codes with layout labels.
                this.title = this.tokenAt(this.index.titles, titleIndex);
                this.subtitle = this.tokenAt(this.index.subtitles, titleIndex);
                this.price = (int) app.pelredor.PrintCatalog.number(this.tokenAt(this.index.prices, titleIndex));
                this.styleCode = this.tokenAt(this.index.styleCodes, styleIndex);
                this.styleLabel = this.tokenAt(this.index.styleLabels, styleIndex);
                this.layoutCode = this.tokenAt(this.index.layoutCodes, layoutIndex);
                this.layoutLabel = this.tokenAt(this.index.layoutLabels, layoutIndex);
                this.fontName = this.index.fontName;
                this.pageFile = this.index.layout.fileName;
                this.category = this.index.category;
                this.fontCode = this.index.fontCode;
                this.sizeText = this.index.size;
                // index.size must be a decimal integer string, or parseInt throws
                // NumberFormatException after the other fields are already set.
                this.sizeValue = Integer.parseInt(this.index.size);
            }
        }
    }

    /**
     * Case-insensitive match that returns the first position; e.g. "A^b^C" with "c" gives 2, and
     * no match gives -1.
     */
    public int indexOfToken(final String tokens, final String token) {
        final String[] split = tokens.split("\\^");
        for (int i = 0; i < split.length; ++i) {
            if (split[i].toLowerCase().equals(token.toLowerCase())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An index past the end yields "" instead of throwing, so a shorter parallel list gives empty
     * text.
     */
    public String tokenAt(final String tokens, final int index) {
        final String[] split = tokens.split("\\^");
        if (index >= split.length) {
            return "";
        }
        return split[index];
    }

    /**
     * pageCount becomes the frame count. A non-empty image list is padded with nulls or trimmed
     * from the end to that count; e.g. 2 images and 4 frames give [a, b, null, null]. An empty
     * list stays empty. Only non-null entries are copied into the page's images, so nulls keep
     * frame positions in imageItems but not in page.images.
     */
    public MaskPage buildPage(final Context context) {
        final MaskPage page = new MaskPage(context, pageFile, true);
        pageCount = page.frames.size();
        if (!imageItems.isEmpty()) {
            if (pageCount > imageItems.size()) {
                for (int i = imageItems.size(); i < pageCount; ++i) {
                    imageItems.add(null);
                }
            } else if (pageCount < imageItems.size()) {
                for (int j = imageItems.size() - 1; j >= pageCount; --j) {
                    imageItems.remove(j);
                }
            }
        }
        final Iterator<app.mivavex.page.ImageItem> iterator = imageItems.iterator();
        while (iterator.hasNext()) {
            final app.mivavex.page.ImageItem imageItem = iterator.next();
            if (imageItem != null) {
                page.images.add(imageItem);
            }
        }
        return page;
    }

    // Read by the cart, coupon and payment screens.
    public String shapeName = "";
    public String colorName = "";
    public String sizeName = "";
    public String sizeCode = "";
    public String designId = "";
    public String option = "";
}
