package photo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.book.model.TextSettings;

/**
 * The ixritra themes installed on the device (table THEME_INFO). A row is one theme of one paper
 * size group (type 68, 66, 88, 1010 or 1212), read back as a TextSettings: idx = colorIndex,
 * category_code = fontName, name = text, path = memo, version = alignment, islocal = repeatCount,
 * islocaltwin = count, hot = style, type = fillColor, img_count = index.
 */
public class ThemeDatabase2 {

    public static final String TABLE = "THEME_INFO";
    public static final String CREATE_TABLE = "create table if not exists THEME_INFO (idx integer, category_code text, name text,"
            + " path text, updatedate text, version integer, islocal integer, islocaltwin integer, hot integer, type integer,"
            + " img_count integer)";

    public static class ThemeDatabaseHelper extends SQLiteOpenHelper {
        public ThemeDatabaseHelper(Context context) {
            super(context, "ixritra_theme.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public final Context context;
    public ThemeDatabaseHelper openHelper;
    public SQLiteDatabase database;

    public ThemeDatabase2(Context context) {
        this.context = context;
    }

    public ThemeDatabase2 open() {
        openHelper = new ThemeDatabaseHelper(context);
        database = openHelper.getWritableDatabase();
        return this;
    }

    /** Creates THEME_INFO when an older database lacks it. */
    public void checkTables() {
        database.execSQL(CREATE_TABLE);
    }

    /** The type code of a layout mode's paper size group: 88 for the square books, else 68. */
    public static int typeOf(int layoutMode) {
        return layoutMode == 3 || layoutMode == 5 || layoutMode == 6 || layoutMode == 8 || layoutMode == 9 ? 88 : 68;
    }

    /** The installed themes of the layout mode's size group, by idx. */
    public ArrayList<TextSettings> loadThemes(int layoutMode) {
        ArrayList<TextSettings> themes = new ArrayList<TextSettings>();
        Cursor c = database.query(TABLE, null, "type=?", new String[]{String.valueOf(typeOf(layoutMode))}, null, null, "idx");
        while (c.moveToNext()) {
            TextSettings t = new TextSettings();
            t.colorIndex = c.getInt(c.getColumnIndex("idx"));
            t.fontName = c.getString(c.getColumnIndex("category_code"));
            t.text = c.getString(c.getColumnIndex("name"));
            t.memo = c.getString(c.getColumnIndex("path"));
            t.alignment = c.getInt(c.getColumnIndex("version"));
            t.repeatCount = c.getInt(c.getColumnIndex("islocal"));
            t.count = c.getInt(c.getColumnIndex("islocaltwin"));
            t.style = c.getInt(c.getColumnIndex("hot"));
            t.fillColor = c.getInt(c.getColumnIndex("type"));
            t.index = c.getInt(c.getColumnIndex("img_count"));
            t.padding = 0;
            themes.add(t);
        }
        c.close();
        return themes;
    }

    /** Stores theme, replacing the row of the same path and type. */
    public void updateTheme(TextSettings theme) {
        ContentValues values = new ContentValues();
        values.put("idx", theme.colorIndex);
        values.put("category_code", theme.fontName);
        values.put("name", theme.text);
        values.put("path", theme.memo);
        values.put("updatedate", new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
        values.put("version", theme.alignment);
        values.put("islocal", theme.repeatCount);
        values.put("islocaltwin", theme.count);
        values.put("hot", theme.style);
        values.put("type", theme.fillColor);
        values.put("img_count", theme.index);
        String[] args = {theme.memo, String.valueOf(theme.fillColor)};
        if (database.update(TABLE, values, "path=? and type=?", args) == 0) {
            database.insert(TABLE, null, values);
        }
    }
}
