package common;

import android.content.Context;

import java.io.Serializable;

import app.aluminum.util.ProductSelection;
import fenralix.app.aluminum.PageLayout;
import fenralix.app.dicabook.BookItem;

/**
 * An aluminum frame being made, handed from the design screen to the photo picker as the extra
 * "AluminumFrame": the design (code, its background and template layout files), its size label
 * ("8x10", ...; the product's bookSize), orientation ("width" or "height"), how many photos it
 * takes and the photos picked for it (null for an empty slot).
 */
public class AluminumFrame extends ProductSelection {
    public String name = "";
    /** The template layout file (under StoragePaths.aluminumLayoutDir), "" for none. */
    public String templatePath = "";

    /** The frame's size label, base size, background layout file (under StoragePaths.aluminumBackgroundDir) and content code's second field start empty; it takes one photo. */
    public AluminumFrame() {
        label = bookSize = layoutPath = extraCode = "";
        pageCount = 1;
    }

    /** The frame of design item, size label label and orientation ("width"/"height"). */
    public AluminumFrame(BookItem item, String label, String orientation) {
        this();
        this.code = item.bookContent;
        this.name = item.name;
        this.bookSize = item.bookSize;
        this.label = label == null || label.isEmpty() ? item.bookSize : label;
        this.orientation = orientation;
        this.bookInfo = item;
        if (!item.backgroundItems.isEmpty()) {
            BookItem.BackgroundItem background = item.backgroundItems.get(0);
            this.layoutPath = background.backgroundFile.isEmpty() ? background.xml : background.backgroundFile;
            this.templatePath = background.layoutFile;
        }
        try {
            this.pageCount = Math.max(1, Integer.parseInt(item.needImg.trim()));
        } catch (NumberFormatException e) {
            this.pageCount = 1;
        }
    }

    /** The frame's page read from its layout files, for the editor. */
    public PageLayout buildDesign(Context context) {
        return new PageLayout(context, layoutPath, templatePath, true);
    }

    /** The frame's page (buildDesign) with this frame's photos in its slots, as the upload exports it. */
    public PageLayout loadAluminumLayout(Context context) {
        PageLayout layout = buildDesign(context);
        layout.pageItems.addAll(pageImages);
        return layout;
    }

    /** The background picture of the frame's page, as its layout files name it. */
    public static class Background implements Serializable {
        private final String fileName;

        public Background(String fileName) {
            this.fileName = fileName;
        }

        /** Its file name under StoragePaths.aluminumBackgroundDir, "" when the page has none. */
        public String getFileName() {
            return fileName;
        }
    }

    /** The background picture of the frame's page (buildDesign's background image). */
    public Background getBackground(Context context) {
        String name = buildDesign(context).getBackgroundFilename();
        return new Background(name == null ? "" : name);
    }
}
