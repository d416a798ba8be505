package fenralix.app.apparel;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An apparel print being made: its design (layout files, printed sides with their background and
 * icon images) and the chosen background.
 */
public class Sticker implements Serializable {

    public static class Layout implements Serializable {
        public String fileName = "";
    }

    /** One printed side of the design. */
    public static class Page implements Serializable {
        public ArrayList<String> backgroundNames = new ArrayList<String>();
        public ArrayList<String> iconNames = new ArrayList<String>();
    }

    public static class Design implements Serializable {
        public String designCode = "";
        public String backgroundUrlPrefix = "";
        public String iconUrlPrefix = "";
        public ArrayList<Layout> layouts = new ArrayList<Layout>();
        public ArrayList<Page> pages = new ArrayList<Page>();
    }

    /** The layout of one side: its background image (null when the side has none). */
    public static class PageLayout implements Serializable {
        public String backgroundFilename;

        public String getBackgroundFilename() {
            return backgroundFilename;
        }
    }

    public Design design = new Design();
    public String backgroundFilename;

    /** One layout per printed side, with the side's first background. */
    public ArrayList<PageLayout> loadPageLayouts(Context context) {
        ArrayList<PageLayout> layouts = new ArrayList<PageLayout>();
        for (Page page : design.pages) {
            PageLayout layout = new PageLayout();
            layout.backgroundFilename = page.backgroundNames.isEmpty() ? null : page.backgroundNames.get(0);
            layouts.add(layout);
        }
        return layouts;
    }
}
