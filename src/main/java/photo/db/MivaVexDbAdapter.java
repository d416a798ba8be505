/*
 * Stores theme entries as BookItemSettings rows in MIVAVEX_THEME_INFO, inside the
 * PUBLOGPHOTO_THEME file that PhotoPackThemeDbAdapter also opens. saveTheme replaces a row by
 * deleting its idx and inserting it again. loadThemesByType reads back the rows of one type in
 * ascending hot order. No code here creates the table, so it must already exist in the file before
 * either method runs.
 */
package photo.db;

import app.aluminum.util.ImageHelper;
import app.aluminum.util.MiscHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import app.mivavex.page.BookItemSettings;

/**
 * Wraps MIVAVEX_THEME_INFO. open() must run before any other method, and again after
 * close().
 */
public class MivaVexDbAdapter {
    public static class MivaVexDbHelper extends SQLiteOpenHelper {

        public MivaVexDbHelper(Context context) {
            super(context, "PUBLOGPHOTO_THEME", null, 2);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {

        }

        /**
         * Runs only when the stored version is below 2. It drops this adapter's table alone and
         * does not recreate it.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                              final int newVersion) {
            Log.w("MivaVex", "Upgrading database from version " + oldVersion
                    + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + "MIVAVEX_THEME_INFO");
        }
    }

    final public Context themeContext;
    public SQLiteDatabase themeDb;
    public MivaVexDbHelper themeHelper;

    public MivaVexDbAdapter(Context context) {
        themeContext = context;

    }

    /**
     * The clause comes from MiscHelper.joinWithIndex, with idx placed between the two quote
     * pieces. Deleting an idx that has no row changes nothing.
     */
    public void deleteTheme(final int idx) {
        final String where = MiscHelper.joinWithIndex("idx='", idx, "'");

        themeDb.delete("MIVAVEX_THEME_INFO", where, null);
    }


    public void close() {
        themeHelper.close();
    }

    /**
     * Deleting first keeps one row per idx. Fields are stored under columns with other names:
     * title in path, text in type, scale in size, width in version, maskId in hot, offsetX in
     * islocal and lineCount in status. loadThemesByType reads them back with the same mapping, so
     * both must change together.
     */
    public void saveTheme(final BookItemSettings themeItem) {

        deleteTheme(themeItem.index);

        final ContentValues initialValues = new ContentValues();

        initialValues.put("idx", themeItem.index);
        initialValues.put("name", themeItem.name);
        initialValues.put("path", themeItem.title);
        initialValues.put("type", themeItem.text);
        initialValues.put("size", themeItem.scale);
        initialValues.put("version", themeItem.width);
        initialValues.put("hot", themeItem.maskId);
        initialValues.put("islocal", themeItem.offsetX);
        initialValues.put("status", themeItem.lineCount);
        themeDb.insert("MIVAVEX_THEME_INFO", null, initialValues);
    }

    /**
     * The clause already selects on type, and each row is checked again in Java with
     * type.equals(item.text), so only exact matches are kept. A row that throws is printed and
     * skipped. No match gives an empty list. size is read with getFloat because scale is stored
     * there.
     */
    public ArrayList<BookItemSettings> loadThemesByType(final String type) {
        final String where = ImageHelper.joinStrings("type='", type, "'");

        final String orderBy = " hot asc";
        final ArrayList<BookItemSettings> results = new ArrayList<BookItemSettings>();

        Cursor cursor = null;

        cursor = themeDb.query("MIVAVEX_THEME_INFO", new String[]{
                "idx", "name",
                "path", "type",
                "size", "version",
                "hot", "status",
                "islocal"}, where, null, null, null,
                orderBy);
        if (cursor != null) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                try {
                    final BookItemSettings item = new BookItemSettings();
                    item.index = cursor.getInt(cursor
                            .getColumnIndex("idx"));
                    item.name = cursor.getString(cursor
                            .getColumnIndex("name"));
                    item.title = cursor.getString(cursor
                            .getColumnIndex("path"));
                    item.text = cursor.getString(cursor
                            .getColumnIndex("type"));
                    item.width = cursor.getInt(cursor
                            .getColumnIndex("version"));
                    item.scale = cursor.getFloat(cursor
                            .getColumnIndex("size"));
                    item.maskId = cursor.getInt(cursor
                            .getColumnIndex("hot"));
                    item.offsetX = cursor.getInt(cursor
                            .getColumnIndex("islocal"));
                    item.lineCount = cursor.getInt(cursor
                            .getColumnIndex("status"));
                    if (type.equals(item.text)) {
                        results.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                cursor.moveToNext();
            }
            cursor.close();
        }
        return results;
    }

    /**
     * getWritableDatabase is where Android runs onUpgrade for this file. The method returns this
     * so callers can chain it onto the constructor.
     */
    public MivaVexDbAdapter open() {
        themeHelper = new MivaVexDbHelper(themeContext);
        themeDb = themeHelper.getWritableDatabase();
        return this;
    }

}
