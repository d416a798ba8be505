package photo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import app.book.model.TemplateConfig;
import app.book.model.Theme;
import app.cydavan.ThemeLoader;
import calendar.CalendarProduct;

/**
 * The calendar database: the themes of the photo calendar (CALENDAR_THEME: id, title, subtitle,
 * style such as "desk", "wall" or "mini") and, through SavedProductDb, the calendars put in the
 * cart. seedCalendars() and checkTables() run once at start-up; open() before the queries.
 */
public class CalendarDb {

    public static class Helper extends SQLiteOpenHelper {
        public Helper(Context context) {
            super(context, "FENRALIX_CALENDAR", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static final String KIND = "calendar";

    public final Context context;
    public final Helper helper;
    public SQLiteDatabase db;

    public CalendarDb(Context context) {
        this.context = context;
        this.helper = new Helper(context);
    }

    public CalendarDb open() {
        db = helper.getWritableDatabase();
        return this;
    }

    /** Creates the theme table when it is missing. */
    public void checkTables() {
        helper.getWritableDatabase().execSQL("create table if not exists CALENDAR_THEME "
                + "(id integer primary key, title text, subtitle text, style text)");
    }

    /**
     * Fills the theme table, when it is empty, with the calendar themes of ThemeLoader as
     * CalendarCoverActivity reads them back: id the theme's version, subtitle its template name,
     * style "mini".
     */
    public void seedCalendars() {
        checkTables();
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from CALENDAR_THEME", null);
        long count = cursor.moveToFirst() ? cursor.getLong(0) : 0;
        cursor.close();
        if (count > 0) {
            return;
        }
        if (ThemeLoader.configs == null || ThemeLoader.configs.isEmpty()) {
            new ThemeLoader(context);
        }
        for (TemplateConfig config : ThemeLoader.configs) {
            ContentValues values = new ContentValues();
            values.put("id", config.version);
            values.put("title", config.name);
            values.put("subtitle", config.templateName);
            values.put("style", "mini");
            db.insert("CALENDAR_THEME", null, values);
        }
    }

    /** The themes of one style, by id. */
    public ArrayList<Theme> getThemes(String style) {
        ArrayList<Theme> list = new ArrayList<>();
        Cursor cursor = db.query("CALENDAR_THEME", new String[]{"id", "title", "subtitle", "style"},
                "style = ?", new String[]{style}, null, null, "id");
        while (cursor.moveToNext()) {
            Theme theme = new Theme();
            theme.id = cursor.getInt(0);
            theme.title = cursor.getString(1);
            theme.subtitle = cursor.getString(2);
            theme.style = cursor.getString(3);
            list.add(theme);
        }
        cursor.close();
        return list;
    }

    /** The calendar kept with cart row cartIdx, or null. */
    public CalendarProduct findCalendar(long cartIdx) {
        SavedProductDb db = new SavedProductDb(context);
        Object product = db.load(cartIdx, KIND);
        db.close();
        return (CalendarProduct) product;
    }

    /**
     * Puts the calendar in the cart (a new row of type 9 unless cartIdx is above 0, when that row
     * keeps it) and returns the row's idx, which becomes the calendar's productId.
     */
    public long saveCalendar(long cartIdx, CalendarProduct calendar) {
        if (cartIdx > 0) {
            calendar.productId = (int) cartIdx;
        }
        long idx = SavedProductDb.addToCart(context, cartIdx, 9, KIND, calendar);
        if (calendar.productId != idx) {
            calendar.productId = (int) idx;
            SavedProductDb db = new SavedProductDb(context);
            db.save(idx, KIND, calendar);
            db.close();
        }
        return idx;
    }
}
