/*
 * Stores photo-pack theme entries as BookItem rows in PHOTOPACK_THEME_INFO, in the same
 * PUBLOGPHOTO_THEME file that MivaVexDbAdapter uses. open() sets packDb. checkTables() then
 * creates the table or adds the columns an older table lacks. saveItem, loadItem and
 * loadItemsByCover read and write all fourteen columns. The helper never creates the table, so
 * checkTables has to run before the other calls on a new or upgraded file.
 */
package photo.db;

import app.aluminum.util.MiscHelper;
import app.storage.ImageUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import fenralix.app.dicabook.BookItem;

import java.util.ArrayList;

public class PhotoPackThemeDbAdapter {

    public static class PhotoPackThemeDbHelper extends SQLiteOpenHelper {

        public PhotoPackThemeDbHelper(final Context context) {
            // This has the same file name and version as MivaVexDbHelper. A version change
            // has to be made in both helpers together.
            super(context, "PUBLOGPHOTO_THEME", null, 2);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
        }

        /**
         * Android stores one version per file. After a version bump, only the helper that opens
         * the file first runs its onUpgrade, and that call drops PHOTOPACK_THEME_INFO alone.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            Log.w("PhotoPackThemeDbAdapter",
                    "Upgrading database from version " + oldVersion + " to "
                            + newVersion
                            + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + "PHOTOPACK_THEME_INFO");
        }
    }

    public final Context packContext;
    public SQLiteDatabase packDb;
    public PhotoPackThemeDbHelper packHelper;

    public PhotoPackThemeDbAdapter(Context context) {
        packContext = context;

    }

    /**
     * The ContentValues comes from MiscHelper.deleteRows, called with the table and the idx
     * clause. It is then filled with all fourteen columns and inserted once. These puts, the
     * create statement in checkTables and the reads in both load methods use the same column
     * names, so a new field must be added in all of them.
     */
    public void saveItem(final BookItem item) {
        final ContentValues values = MiscHelper.deleteRows(packDb, "PHOTOPACK_THEME_INFO",
                MiscHelper.joinWithIndex("idx='", item.index, "'"), null);
        values.put("idx", item.index);
        values.put("name", item.name);
        values.put("path", item.path);
        values.put("code", item.code);
        values.put("type", item.type);
        values.put("cover", item.cover);
        values.put("version", item.version);
        values.put("theme_version", item.themeVersion);
        values.put("config_version", item.configVersion);
        values.put("hot", item.hot);
        values.put("page", item.page);
        values.put("ic_type", item.icType);
        values.put("islocal", item.islocal);
        values.put("status", item.status);
        packDb.insert("PHOTOPACK_THEME_INFO", null, values);
    }

    public void close() {
        packHelper.close();
    }

    /**
     * Uses sqlite_master to see whether the table exists. A missing table is created with the full
     * current schema, where idx is the primary key and status and islocal default to 0.
     */
    public void checkTables() {
        final Cursor cursor = packDb.query(true, "sqlite_master",
                new String[]{"name"}, "name='PHOTOPACK_THEME_INFO'", null,
                null, null, null, null);
        if (cursor.getCount() == 0) {
            /*
             * 表格不存在,建錶
             */
            packDb.execSQL(" create table PHOTOPACK_THEME_INFO (idx integer primary key,"
                    + " name char(200), path char(200), code char(200), type char(200), cover char(200), version integer, theme_version integer, config_version integer, hot integer, page integer, ic_type integer, status integer default 0, islocal integer default 0 )");
        } else {
            // An existing table is checked for each later column with ImageUtils.hasColumn. Any
            // missing column is added through ImageUtils.addColumn as an integer with default 0,
            // so old rows read 0 for it. A column added to the create statement needs a check here
            // too, because the load queries name every column and fail on a table that lacks one.
            Log.d("TEST", "No Empty Theme Table.");
            final boolean exist =ImageUtils.hasColumn(packDb,
                    "PHOTOPACK_THEME_INFO","ic_type");
            Log.d("TEST", "exist=" + exist);
            if (!exist) {
                ImageUtils.addColumn(packDb,
                        "PHOTOPACK_THEME_INFO","ic_type", " integer DEFAULT 0");
            }
            final boolean themeVersionExit =ImageUtils.hasColumn(packDb,
                    "PHOTOPACK_THEME_INFO","theme_version");
            Log.d("TEST", "exist=" + themeVersionExit);
            if (!themeVersionExit) {
                ImageUtils.addColumn(packDb,
                        "PHOTOPACK_THEME_INFO","theme_version", " integer DEFAULT " +
                                0);
            }
            final boolean configVersionExit =ImageUtils.hasColumn(packDb,
                    "PHOTOPACK_THEME_INFO","config_version");
            Log.d("TEST", "exist=" + configVersionExit);
            if (!configVersionExit) {
                ImageUtils.addColumn(packDb,
                        "PHOTOPACK_THEME_INFO","config_version", " integer DEFAULT " +
                                0);
            }
        }
        cursor.close();
    }


    /**
     * Returns the row whose idx matches, or a fresh BookItem with default fields when none does,
     * so the result is never null. A new BookItem is built for each row, so with several matches
     * the last would win; in the table checkTables creates, idx is the primary key, so there is at
     * most one. A row that throws leaves item as a partly filled new object.
     */
    public BookItem loadItem(final int idx) {
        final String where = MiscHelper.joinWithIndex("idx='", idx,
                "'");
        final String orderBy = " hot asc";

        BookItem item = new BookItem();
        final Cursor cursor = packDb.query("PHOTOPACK_THEME_INFO", new String[]{
                "idx", "name",
                "path", "code",
                "type", "cover",
                "version", "theme_version",
                "config_version", "hot",
                "page", "ic_type",
                "status", "islocal"}, where, null, null, null,
                orderBy);
        if (cursor != null) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                try {
                    item = new BookItem();
                    item.index = cursor.getInt(cursor.getColumnIndex("idx"));
                    item.name = cursor.getString(cursor.getColumnIndex("name"));
                    item.path = cursor.getString(cursor.getColumnIndex("path"));
                    item.code = cursor.getString(cursor.getColumnIndex("code"));
                    item.type = cursor.getString(cursor.getColumnIndex("type"));
                    item.cover = cursor.getString(cursor.getColumnIndex("cover"));
                    item.version = cursor.getInt(cursor
                            .getColumnIndex("version"));
                    item.themeVersion = cursor.getInt(cursor
                            .getColumnIndex("theme_version"));
                    item.configVersion = cursor.getInt(cursor
                            .getColumnIndex("config_version"));
                    item.hot = cursor.getInt(cursor.getColumnIndex("hot"));
                    item.page = cursor.getInt(cursor.getColumnIndex("page"));
                    item.spreadCount = item.page; // a card per photo, its front and back two pages
                    item.icType = cursor.getInt(cursor
                            .getColumnIndex("ic_type"));
                    item.islocal = cursor.getInt(cursor
                            .getColumnIndex("islocal"));
                    item.status = cursor.getInt(cursor.getColumnIndex("status"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                cursor.moveToNext();
            }
            cursor.close();
        }
        return item;

    }

    /**
     * Selects rows by cover and ic_type through bound arguments, in ascending hot order. Both
     * values are bound as text, and SQLite applies the integer affinity of ic_type, so "3" matches
     * 3. Each row is checked again with selctId.equals(item.cover). Unlike loadItem, this method
     * leaves spreadCount unset. No match gives an empty list.
     */
    public ArrayList<BookItem> loadItemsByCover(final int icType, final String selctId) {
        final String where = "cover=? and ic_type=?";
        final String[] whereArgs = new String[]{String.valueOf(selctId), String.valueOf(icType)};
        final String orderBy = " hot asc";
        final ArrayList<BookItem> results = new ArrayList<BookItem>();

        final Cursor cursor = packDb.query("PHOTOPACK_THEME_INFO", new String[]{
                "idx", "name",
                "path", "code",
                "type", "cover",
                "version", "theme_version",
                "config_version", "hot",
                "page", "ic_type",
                "status", "islocal"}, where, whereArgs, null,
                null, orderBy);
        if (cursor != null) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                try {
                    final BookItem item = new BookItem();
                    item.index = cursor.getInt(cursor.getColumnIndex("idx"));
                    item.name = cursor.getString(cursor.getColumnIndex("name"));
                    item.path = cursor.getString(cursor.getColumnIndex("path"));
                    item.code = cursor.getString(cursor.getColumnIndex("code"));
                    item.type = cursor.getString(cursor.getColumnIndex("type"));
                    item.cover = cursor.getString(cursor.getColumnIndex("cover"));
                    item.version = cursor.getInt(cursor
                            .getColumnIndex("version"));
                    item.themeVersion = cursor.getInt(cursor
                            .getColumnIndex("theme_version"));
                    item.configVersion = cursor.getInt(cursor
                            .getColumnIndex("config_version"));
                    item.hot = cursor.getInt(cursor.getColumnIndex("hot"));
                    item.page = cursor.getInt(cursor.getColumnIndex("page"));
                    item.icType = cursor.getInt(cursor
                            .getColumnIndex("ic_type"));
                    item.islocal = cursor.getInt(cursor
                            .getColumnIndex("islocal"));
                    item.status = cursor.getInt(cursor.getColumnIndex("status"));
                    if (selctId.equals(item.cover)) {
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
     * Builds a new helper each call. getWritableDatabase creates the file or runs onUpgrade, and
     * the method returns this for chaining.
     */
    public PhotoPackThemeDbAdapter open() {
        packHelper = new PhotoPackThemeDbHelper(packContext);
        packDb = packHelper.getWritableDatabase();
        return this;
    }

}
