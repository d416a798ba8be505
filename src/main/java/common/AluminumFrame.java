package common;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import app.mivavex.page.ImageItem;
import fenralix.app.aluminum.PageLayout;
import fenralix.app.dicabook.BookItem;

/**
 * An aluminum frame being made, handed from the design screen to the photo picker as the extra
 * "AluminumFrame": the design (code, its background and template layout files), its size label
 * ("8x10", ...; the product's bookSize), orientation ("width" or "height"), how many photos it
 * takes and the photos picked for it (null for an empty slot).
 */
public class AluminumFrame implements Serializable {
    public String code = "";
    public String name = "";
    public String label = "";
    public String bookSize = "";
    public String orientation = "width";
    /** The background layout file (under StoragePaths.aluminumBackgroundDir). */
    public String layoutPath = "";
    /** The template layout file (under StoragePaths.aluminumLayoutDir), "" for none. */
    public String templatePath = "";
    public int pageCount = 1;
    public ArrayList<ImageItem> pageImages = new ArrayList<>();
    /** The paper of the frame as the aluminum catalog names it ("frame", or a mat paper; the design screen offers no mat), and its price (the catalog's discount price); the cart reads both. */
    public String kind = "frame";
    public int price;
    /** The design the frame was made with (the catalog product), whose files the cart fetches again before editing. */
    public BookItem bookInfo;
    /** The content code's second field after the design code, "" for none (the editor sets none yet). */
    public String extraCode = "";

    public AluminumFrame() {
    }

    /** The frame of design item, size label label and orientation ("width"/"height"). */
    public AluminumFrame(BookItem item, String label, String orientation) {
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
