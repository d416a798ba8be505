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
 * style such as "desk", "wall" or "mini") and the calendars put in the cart (the cart database's
 * CALENDAR table). seedCalendars() and checkTables() run once at start-up; open() before the queries.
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
     * CalendarCoverActivity reads them back: id the row's number (the themes share version 1),
     * subtitle its template name, style "mini".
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

    /** The calendar kept with cart row cartIdx (the cart database's CALENDAR table), or null. */
    public CalendarProduct findCalendar(long cartIdx) {
        UploadSession session = new UploadSession(context).open();
        session.seed();
        Cursor cursor = session.database.query("CALENDAR", new String[]{"data"}, "idx = ?",
                new String[]{String.valueOf(cartIdx)}, null, null, null);
        try {
            return cursor.moveToFirst() ? (CalendarProduct) SavedProductDb.fromBytes(cursor.getBlob(0)) : null;
        } finally {
            cursor.close();
            session.close();
        }
    }

    /**
     * Puts the calendar in the cart (a new row of type 9 unless cartIdx is above 0, when that row
     * keeps it) and returns the row's idx, which becomes the calendar's productId. The calendar is
     * kept under that idx in the cart database's CALENDAR table, where the cart deletes it.
     */
    public long saveCalendar(long cartIdx, CalendarProduct calendar) {
        UploadSession session = new UploadSession(context).open();
        session.seed();
        if (cartIdx <= 0) {
            ContentValues row = new ContentValues();
            row.put("type", 9);
            row.put("count", 1);
            cartIdx = session.database.insert("CART_INFO", null, row);
        }
        calendar.id = calendar.productId = (int) cartIdx;
        ContentValues values = new ContentValues();
        values.put("idx", cartIdx);
        values.put("data", SavedProductDb.toBytes(calendar));
        session.database.insertWithOnConflict("CALENDAR", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        session.close();
        return cartIdx;
    }
}
