package photo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The shared theme database file (PUBLOGPHOTO_THEME, version 2) opened once at start-up, before
 * the adapters that keep their tables in it (PhotoPackThemeDbAdapter, MivaVexDbAdapter), so that
 * its version upgrade runs here. Its tables are made by those adapters' own checks.
 */
public class ThemeDatabase {

    public final PhotoPackThemeDbAdapter.PhotoPackThemeDbHelper helper;
    public SQLiteDatabase database;

    public ThemeDatabase(Context context) {
        helper = new PhotoPackThemeDbAdapter.PhotoPackThemeDbHelper(context);
    }

    /** Opens the database file, creating or upgrading it. */
    public void seedThemes() {
        database = helper.getWritableDatabase();
    }

    /** Makes sure the file is open and current. */
    public void checkTables() {
        if (database == null) seedThemes();
    }
}
