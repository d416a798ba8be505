/*
 * Saves and restores the photos chosen for each product type in the PUBLOGPHOTO_PHOTO database.
 * PHOTOSELECT_INFO gets one row per saved type. PHOTOSELECT_ID_INFO gets one row per photo,
 * holding its source, id, resolution flag, page and slot. open() must run first. Nothing here
 * creates either table, and onUpgrade drops both.
 */
package photo.db;

import app.aluminum.util.CoreMathUtil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.book.model.SelectedPhotos.SelectedPhoto;

import java.util.ArrayList;

public class PhotoSelectDbAdapter {
    public static class PhotoSelectDbHelper extends SQLiteOpenHelper {

        public PhotoSelectDbHelper(final Context context) {
            super(context, "PUBLOGPHOTO_PHOTO", null, 1);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            Log.w("PhotoSelectedDbAdapter",
                    "Upgrading database from version " + oldVersion + " to "
                            + newVersion
                            + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + "PHOTOSELECT_INFO");
            db.execSQL("DROP TABLE IF EXISTS " + "PHOTOSELECT_ID_INFO");
        }

    }

    public final Context selectContext;
    public SQLiteDatabase selectDb;
    public PhotoSelectDbHelper selectHelper;

    public PhotoSelectDbAdapter(Context context) {
        selectContext = context;
    }

    /**
     * type is an int, so concatenating it gives a clause such as type=3. The method clears both
     * tables for that product type; the per-photo table keys it as product_type.
     */
    public void deleteSelection(final int type) {
        selectDb.delete("PHOTOSELECT_INFO", "type=" + type, null);
        selectDb.delete("PHOTOSELECT_ID_INFO", "product_type=" + type, null);
    }

    /**
     * Deletes the old rows for productType first, so saving twice leaves a single set. It then
     * inserts one header row and one row per photo. An empty list still writes the header row.
     */
    public void saveSelection(final ArrayList<SelectedPhoto> selectedPhotos, final int productType) {
        deleteSelection(productType);

        /*
         * 資訊
         */
        ContentValues initialValues = new ContentValues();
        initialValues.put("type", productType);
        selectDb.insert("PHOTOSELECT_INFO", null, initialValues);

        for (final SelectedPhoto photo : selectedPhotos) {
            initialValues = new ContentValues();
            initialValues.put("product_type", productType);
            initialValues.put("type", photo.sourceType);
            initialValues.put("thumbids", photo.photoId);
            // ContentValues stores the boolean in SQLite as 1 or 0, and loadSelection turns it
            // back into a boolean by testing > 0.
            initialValues.put("islow", photo.lowResolution);
            initialValues.put("pageno", photo.page);
            initialValues.put("imageno", photo.slot);
            selectDb.insert("PHOTOSELECT_ID_INFO", null, initialValues);
        }

    }

    /**
     * Reads only the per-photo table, with a clause built by CoreMathUtil.concatIndex from the
     * prefix and productType. There is no ORDER BY, so rows come back in whatever order SQLite
     * returns them, each carrying its own page and slot. A row that throws is printed and left
     * out. No rows gives an empty list.
     */
    public ArrayList<SelectedPhoto> loadSelection(final int productType) {
        final String where = CoreMathUtil.concatIndex(
                "product_type = ", productType);
        final ArrayList<SelectedPhoto> results = new ArrayList<SelectedPhoto>();
        final Cursor cursor = selectDb.query("PHOTOSELECT_ID_INFO", new String[]{
                        "type", "thumbids", "islow", "pageno", "imageno"}, where,
                null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                try {
                    final SelectedPhoto item = new SelectedPhoto();
                    item.sourceType = cursor.getInt(cursor.getColumnIndex("type"));
                    item.photoId = cursor.getLong(cursor
                            .getColumnIndex("thumbids"));
                    item.lowResolution = cursor.getInt(cursor
                            .getColumnIndex("islow")) > 0;
                    item.page = cursor.getInt(cursor
                            .getColumnIndex("pageno"));
                    item.slot = cursor.getInt(cursor
                            .getColumnIndex("imageno"));
                    results.add(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                cursor.moveToNext();
            }
            cursor.close();
        }
        return results;
    }

    public PhotoSelectDbAdapter open() {
        selectHelper = new PhotoSelectDbHelper(selectContext);
        selectDb = selectHelper.getWritableDatabase();
        return this;
    }

}
