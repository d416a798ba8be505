package photo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The photo selection database (PUBLOGPHOTO_PHOTO) prepared at start-up. Its helper's onCreate
 * makes no table, so the two tables PhotoSelectDbAdapter reads and writes are created here when
 * sqlite_master has no entry for them: PHOTOSELECT_INFO (one marker row per product type) and
 * PHOTOSELECT_ID_INFO (one row per selected photo).
 */
public class PhotoDatabase {

    public static final String CREATE_SELECT_TABLE = "create table PHOTOSELECT_INFO (idx integer primary key autoincrement, type integer)";
    public static final String CREATE_SELECT_ID_TABLE = "create table PHOTOSELECT_ID_INFO (idx integer primary key autoincrement,"
            + " product_type integer, type integer, thumbids integer, islow integer, pageno integer, imageno integer)";

    public final PhotoSelectDbAdapter.PhotoSelectDbHelper helper;
    public SQLiteDatabase database;

    public PhotoDatabase(Context context) {
        helper = new PhotoSelectDbAdapter.PhotoSelectDbHelper(context);
    }

    /** Opens the database file, creating it on first use. */
    public void seedPhotos() {
        database = helper.getWritableDatabase();
    }

    /** Creates the selection tables that do not exist yet; existing rows are kept. */
    public void checkTables() {
        if (database == null) seedPhotos();
        createIfMissing(database, "PHOTOSELECT_INFO", CREATE_SELECT_TABLE);
        createIfMissing(database, "PHOTOSELECT_ID_INFO", CREATE_SELECT_ID_TABLE);
    }

    static void createIfMissing(SQLiteDatabase db, String table, String createSql) {
        Cursor c = db.query(true, "sqlite_master", new String[]{"name"}, "type='table' and name=?",
                new String[]{table}, null, null, null, null);
        boolean missing = c.getCount() == 0;
        c.close();
        if (missing) db.execSQL(createSql);
    }
}
