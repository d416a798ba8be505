/*
 * Keeps a device font list in its own SQLite file. open() builds the helper and the writable
 * handle that seedCards and loadFonts both use, so it must run before either of them. seedCards
 * inserts the one bundled font only when the table is empty, and loadFonts reads every row in idx
 * order.
 */
package photo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import app.book.model.PrintOptions;

/**
 * The fonts installed on the device (table FONT_INFO: idx, name, path, updatedate, version,
 * islocal), read back as PrintOptions: idx = type, name = subtitle, path = url, version = count,
 * islocal = quality.
 */
public class CardDatabase {

    /**
     * Because of "if not exists", running this in onCreate and again in seedCards leaves an
     * existing table and its rows untouched.
     */
    public static final String CREATE_TABLE = "create table if not exists FONT_INFO (idx integer, name text, path text,"
            + " updatedate text, version integer, islocal integer)";

    public static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Version 1 with an empty onUpgrade, so raising the number alone runs no migration.
            super(context, "font.db", null, 1);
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
    public DatabaseHelper helper;
    public SQLiteDatabase database;

    public CardDatabase(Context context) {
        this.context = context;
    }

    public CardDatabase open() {
        helper = new DatabaseHelper(context);
        database = helper.getWritableDatabase();
        return this;
    }

    /** Puts the bundled font (nanumgothic, idx 1) in an empty table. */
    public void seedCards() {
        // onCreate runs only when the file is first created, so this creates the table in a file
        // that lacks it before the count query reads it.
        database.execSQL(CREATE_TABLE);
        Cursor c = database.rawQuery("select count(*) from FONT_INFO", null);
        // When the count row can't be read, empty stays false and nothing is inserted.
        boolean empty = c.moveToFirst() && c.getInt(0) == 0;
        c.close();
        if (!empty) return;
        ContentValues values = new ContentValues();
        values.put("idx", 1);
        values.put("name", "나눔고딕");
        values.put("path", "nanumgothic");
        values.put("version", 1);
        values.put("islocal", 1);
        database.insert("FONT_INFO", null, values);
    }

    /** Every installed font, by idx. */
    public ArrayList<PrintOptions> loadFonts() {
        ArrayList<PrintOptions> fonts = new ArrayList<PrintOptions>();
        // All columns are read and then found by name, so their order in the table does not
        // matter.
        Cursor c = database.query("FONT_INFO", null, null, null, null, null, "idx");
        while (c.moveToNext()) {
            PrintOptions font = new PrintOptions();
            font.type = c.getInt(c.getColumnIndex("idx"));
            font.subtitle = c.getString(c.getColumnIndex("name"));
            font.url = c.getString(c.getColumnIndex("path"));
            font.count = c.getInt(c.getColumnIndex("version"));
            font.quality = c.getInt(c.getColumnIndex("islocal"));
            fonts.add(font);
        }
        c.close();
        return fonts;
    }
}
