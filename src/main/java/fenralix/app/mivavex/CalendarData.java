package fenralix.app.mivavex;

import android.content.Context;

import app.mivavex.page.Ixritra;

/**
 * A MivaVex book page as MivaVexModel builds it: the same class as BookPage (which see for the page
 * file format), under the name MivaVexModel uses. PageField is declared here too so that
 * MivaVexModel's import of CalendarData.PageField names it; BookPage's text boxes are of this type.
 */
public class CalendarData extends BookPage {

    public CalendarData(Context context, int type, int theme, String title, int style) {
        super(context, type, theme, title, style);
    }

    public CalendarData(Context context, int type, int pageIndex, String title, int style, int theme) {
        super(context, type, pageIndex, title, style, theme);
    }

    public CalendarData(Context context, Ixritra saved, int theme, String title, int style, boolean isCCW) {
        super(context, saved, theme, title, style, isCCW);
    }

    public static class PageField extends BookPage.PageField {
    }
}
