package products;

import android.content.Context;

import app.storage.StoragePaths;
import calendarlayout.LayoutInfo;

/** The page layouts of the S8 calendars, fetched from their server (see calendar.LayoutLoader). */
public class LayoutLoader {

    public static final String LIST_URL = "https://app100.ixritra.example/download/calendar_s9/layout/layout_list.xml";

    public LayoutInfo layoutInfo;

    public LayoutLoader(Context context) {
        layoutInfo = new calendar.LayoutLoader(context, LIST_URL, StoragePaths.calendarLayoutDir).layoutInfo;
    }
}
