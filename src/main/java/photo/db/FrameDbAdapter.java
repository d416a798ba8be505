/*
 * Keeps a list of photo frames in the FRAME_INFO table of the PUBLOGPHOTO_PHOTOFRAME database and
 * reads them back as DownloadRecord objects. The nested helper only opens the file. It creates no
 * table, and when the version changes it drops FRAME_INFO without rebuilding it. The required
 * order is open() to set frameDb, then seedFrames() to create and fill the table if it is missing,
 * and only then loadFrames(). Any call made before open() fails on a null frameDb.
 */
package photo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.book.model.DownloadRecord;

import app.norvevex.FormatConverter;
import app.norvevex.SqlHelper;

import java.util.ArrayList;
import java.util.Date;

public class FrameDbAdapter {
    /**
     * Opens the file at version 1. onCreate stays empty because FRAME_INFO is built in seedFrames,
     * which checks sqlite_master every time it runs.
     */
    public static class FrameDbHelper extends SQLiteOpenHelper {

        public FrameDbHelper(final Context context) {
            super(context, "PUBLOGPHOTO_PHOTOFRAME", null, 1);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
        }

        /**
         * Runs only once the version passed to the constructor is raised. It drops FRAME_INFO
         * without recreating it, so the next seedFrames call finds the table gone, rebuilds it and
         * inserts the default frames again.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                              final int newVersion) {
            Log.w("PhotoFrameDbAdapter",
                    "Upgrading database from version " + oldVersion + " to "
                            + newVersion
                            + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + "FRAME_INFO");
        }
    }

    public final Context frameContext;

    public SQLiteDatabase frameDb;

    public FrameDbHelper frameHelper;

    public FrameDbAdapter(final Context context) {
        frameContext = context;
    }

    /**
     * Returns every FRAME_INFO row as a DownloadRecord, newest updatedate first. Columns map to
     * fields as idx to number, updatedate to timestamp, version to type and islocal to status, so
     * any schema change must be matched here. An empty table gives an empty list, not null.
     */
    public ArrayList<DownloadRecord> loadFrames() {
        final String orderBy = " updatedate desc";
        final ArrayList<DownloadRecord> results = new ArrayList<DownloadRecord>();
        final Cursor cursor = frameDb.query("FRAME_INFO", new String[]{
                        "idx",
                        "name",
                        "updatedate",
                        "version",
                        "islocal"}, "",
                null, null, null, orderBy);

        if (cursor != null) {
            cursor.moveToFirst();
            // The loop runs getCount times from the first row. moveToNext sits outside the try, so
            // a row that throws is printed and left out while the cursor stays in step with i.
            for (int i = 0; i < cursor.getCount(); i++) {
                try {
                    final DownloadRecord record = new DownloadRecord();
                    record.number = cursor.getInt(cursor
                            .getColumnIndex("idx"));
                    record.name = cursor.getString(cursor
                            .getColumnIndex("name"));
                    record.timestamp = cursor.getInt(cursor
                            .getColumnIndex("updatedate"));
                    record.type = cursor.getInt(cursor
                            .getColumnIndex("version"));
                    record.status = cursor.getInt(cursor
                            .getColumnIndex("islocal"));
                    results.add(record);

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
     * Builds a new helper and opens the file for writing, which is when Android creates the file
     * or runs onUpgrade. It returns this so the call can be chained onto the constructor.
     */
    public FrameDbAdapter open() {
        frameHelper = new FrameDbHelper(frameContext);
        frameDb = frameHelper.getWritableDatabase();
        return this;
    }

    /**
     * Creates FRAME_INFO when it is missing and, only then, inserts ten frames with idx 33, 24,
     * 23, 15, 10, 7, 6, 4, 2 and 1. When the table already exists, the sqlite_master lookup is all
     * that runs.
     */
    public void seedFrames() {
        boolean exist = true;

        // sqlite_master lists the tables in the file, so zero rows named FRAME_INFO means the
        // table must be built. This is also how the table comes back after onUpgrade drops it.
        final Cursor cursor = frameDb.query(true, "sqlite_master",
                new String[]{"name"}, "name='FRAME_INFO'", null, null, null,
                null, null);
        if (cursor.getCount() == 0) {
            /*
             * 表格不存在,建錶
             */
            frameDb.execSQL(" create table FRAME_INFO (idx integer primary key,"
                    + " name char(200), updatedate long, version integer, islocal integer default 1 "
                    + ")");
            exist = false;
        }
        cursor.close();

        // Default frames are only inserted into a freshly created table
        if (!exist) {
            final Integer islocal = 1;
            final Integer version = 1;
            // Milliseconds since the epoch. Only the first seeded row, idx 33, gets this value
            // directly.
            final long now = new Date().getTime();

            // Each variable holds what the insert for its frame returned, and that value becomes
            // the updatedate of the next frame inserted.
            long frame02InsertedAt = 0;
            long frame04InsertedAt = 0;
            long frame06InsertedAt = 0;
            long frame07InsertedAt = 0;
            long frame10InsertedAt = 0;
            long frame15InsertedAt = 0;
            long frame23InsertedAt = 0;
            long frame24InsertedAt = 0;
            long frame33InsertedAt = 0;

            ContentValues initialValues = new ContentValues();
            // FormatConverter.putIntAndString receives 33, the idx key, the name key and the name
            // value. The other three columns are put directly below.
            FormatConverter.putIntAndString(33, initialValues,
                    "idx",
                    "name", "4x6_frame_33");
            initialValues.put("updatedate", now);
            initialValues.put("version", version);
            initialValues.put("islocal", islocal);
            // The value returned here is written as the updatedate of the idx 24 row. Every later
            // row is chained the same way to the insert before it, so the order loadFrames returns
            // depends on these returned values.
            frame33InsertedAt = SqlHelper.insertWithTimestamp(frameDb, "FRAME_INFO",
                    null, initialValues);

            initialValues = new ContentValues();
            FormatConverter.putIntAndString(24, initialValues,
                    "idx",
                    "name", "4x6_frame_24");
            initialValues.put("updatedate",
                    frame33InsertedAt);
            initialValues.put("version", version);
            initialValues.put("islocal", islocal);
            frame24InsertedAt = SqlHelper.insertWithTimestamp(frameDb, "FRAME_INFO",
                    null, initialValues);

            initialValues = new ContentValues();
            FormatConverter.putIntAndString(23, initialValues,
                    "idx",
                    "name", "4x6_frame_23");
            initialValues.put("updatedate",
                    frame24InsertedAt);
            initialValues.put("version", version);
            initialValues.put("islocal", islocal);
            frame23InsertedAt = SqlHelper.insertWithTimestamp(frameDb, "FRAME_INFO",
                    null, initialValues);

            initialValues = new ContentValues();
            FormatConverter.putIntAndString(15, initialValues,
                    "idx",
                    "name", "4x6_frame_15");
            initialValues.put("updatedate",
                    frame23InsertedAt);
            initialValues.put("version", version);
            initialValues.put("islocal", islocal);
            frame15InsertedAt = SqlHelper.insertWithTimestamp(frameDb, "FRAME_INFO",
                    null, initialValues);

            initialValues = new ContentValues();
            FormatConverter.putIntAndString(10, initialValues,
                    "idx",
                    "name", "4x6_frame_10");
            initialValues.put("updatedate",
                    frame15InsertedAt);
            initialValues.put("version", version);
            initialValues.put("islocal", islocal);
            frame10InsertedAt = SqlHelper.insertWithTimestamp(frameDb, "FRAME_INFO",
                    null, initialValues);

            initialValues = new ContentValues();
            FormatConverter.putIntAndString(7, initialValues,
                    "idx",
                    "name", "4x6_frame_07");
            initialValues.put("updatedate",
                    frame10InsertedAt);
            initialValues.put("version", version);
            initialValues.put("islocal", islocal);
            frame07InsertedAt = SqlHelper.insertWithTimestamp(frameDb, "FRAME_INFO",
                    null, initialValues);

            initialValues = new ContentValues();
            FormatConverter.putIntAndString(6, initialValues,
                    "idx",
                    "name", "4x6_frame_06");
            initialValues.put("updatedate",
                    frame07InsertedAt);
            initialValues.put("version", version);
            initialValues.put("islocal", islocal);
            frame06InsertedAt = SqlHelper.insertWithTimestamp(frameDb, "FRAME_INFO",
                    null, initialValues);

            initialValues = new ContentValues();
            FormatConverter.putIntAndString(4, initialValues,
                    "idx",
                    "name", "4x6_frame_04");
            initialValues.put("updatedate",
                    frame06InsertedAt);
            initialValues.put("version", version);
            initialValues.put("islocal", islocal);
            frame04InsertedAt = SqlHelper.insertWithTimestamp(frameDb, "FRAME_INFO",
                    null, initialValues);

            initialValues = new ContentValues();
            FormatConverter.putIntAndString(2, initialValues,
                    "idx",
                    "name", "4x6_frame_02");
            initialValues.put("updatedate",
                    frame04InsertedAt);
            initialValues.put("version", version);
            initialValues.put("islocal", islocal);
            frame02InsertedAt = SqlHelper.insertWithTimestamp(frameDb, "FRAME_INFO",
                    null, initialValues);

            // The last frame, idx 1, is filled with plain put calls and inserted with
            // frameDb.insert. Nothing follows it, so the result of its insert is not kept.
            initialValues = new ContentValues();
            initialValues.put("idx", 1);
            initialValues.put("name", "4x6_frame_01");
            initialValues.put("updatedate",
                    frame02InsertedAt);
            initialValues.put("version", version);
            initialValues.put("islocal", islocal);
            frameDb.insert("FRAME_INFO", null, initialValues);
        }
    }
}
