package photo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.book.model.ImageItem;
import app.book.model.SearchHistory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The cart database: cart rows (CART_INFO) with the photo rows of some products, orders
 * (ORDER_INFO), push messages (FCM_MESSAGE) and search words (SEARCH_HISTORY). As with the other
 * adapters here, CartDbHelper creates no table: seed() creates the missing ones and migrate() adds
 * columns that an older file lacks, both run once at start-up. open() must run before the other
 * methods, and close() closes the file again.
 */
public class UploadSession {

    /** Each table with its columns, as seed() creates them and migrate() completes them. */
    public static final String[][] TABLES = {
            {"CART_INFO", "idx integer primary key autoincrement", "type integer", "count integer",
                    "status integer default 0", "upload_status integer default 0", "basket_no text",
                    "server_no text", "url_path text", "couponprice integer", "couponuid text",
                    "papertype integer", "printsize integer", "phonesize text", "caseid text",
                    "casetype integer"},
            {"ORDER_INFO", "idx integer primary key autoincrement", "order_no text", "orderdate text",
                    "totalprice integer", "status integer", "userid text", "username text", "post1 text",
                    "post2 text", "address text", "addressdetail text", "phone1 text", "phone2 text",
                    "phone3 text", "email text", "paymethod text", "deliveryprice integer",
                    "economic_photo_price integer", "economic_book_price integer", "vitamin_price integer",
                    "coupon_price integer", "couponprice integer", "couponuid text"},
            {"FCM_MESSAGE", "id integer primary key autoincrement", "message_data text",
                    "is_read integer default 0"},
            {"SEARCH_HISTORY", "id integer primary key autoincrement", "key_word text"},
            {"CYDAVAN_FILE", "idx integer primary key autoincrement", "cartidx integer", "filepath text",
                    "thumbnailId integer", "isedit integer", "rotation real", "cropleft real", "croptop real",
                    "cropright real", "cropbottom real", "imageleft real", "imagetop real", "imageright real",
                    "imagebottom real", "matrixvalue0 real", "matrixvalue1 real", "matrixvalue2 real",
                    "matrixvalue3 real", "matrixvalue4 real", "matrixvalue5 real", "matrixvalue6 real",
                    "matrixvalue7 real", "matrixvalue8 real"},
            {"PRINTFRAME_FILE", "idx integer primary key autoincrement", "cartidx integer", "type integer",
                    "count integer", "papertype integer", "printsize integer", "filepath text",
                    "thumbnailId integer", "isedit integer", "rotation real", "cropleft real", "croptop real",
                    "cropright real", "cropbottom real", "imageleft real", "imagetop real", "imageright real",
                    "imagebottom real", "matrixvalue0 real", "matrixvalue1 real", "matrixvalue2 real",
                    "matrixvalue3 real", "matrixvalue4 real", "matrixvalue5 real", "matrixvalue6 real",
                    "matrixvalue7 real", "matrixvalue8 real", "upload_status integer default 0",
                    "basket_no text", "server_no text", "url_path text"},
            {"METALFRAME_FILE", "idx integer primary key autoincrement", "cartidx integer", "id text",
                    "name text", "path text", "xml text", "type integer", "sizetype integer", "count integer",
                    "filepath text", "thumbnailId integer", "isedit integer", "rotation real", "cropleft real",
                    "croptop real", "cropright real", "cropbottom real", "imageleft real", "imagetop real",
                    "imageright real", "imagebottom real", "matrixvalue0 real", "matrixvalue1 real",
                    "matrixvalue2 real", "matrixvalue3 real", "matrixvalue4 real", "matrixvalue5 real",
                    "matrixvalue6 real", "matrixvalue7 real", "matrixvalue8 real",
                    "upload_status integer default 0", "basket_no text", "server_no text", "url_path text"},
            {"PHOTOPACK_INFO", "idx integer primary key autoincrement", "cartidx integer", "themeidx integer",
                    "covertype integer", "sizetype integer"},
            {"PHOTOPACK_FILE", "idx integer primary key autoincrement", "cartidx integer", "filepath text",
                    "thumbnailId integer", "isedit integer", "rotation real", "cropleft real", "croptop real",
                    "cropright real", "cropbottom real", "imageleft real", "imagetop real", "imageright real",
                    "imagebottom real", "matrixvalue text"},
    };

    public static class CartDbHelper extends SQLiteOpenHelper {

        public CartDbHelper(Context context) {
            super(context, "PUBLOGPHOTO_CART", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("UploadSession", "Upgrading database from version " + oldVersion + " to " + newVersion);
        }
    }

    public final Context context;
    public CartDbHelper dbHelper;
    public SQLiteDatabase database;

    public UploadSession(Context context) {
        this.context = context;
    }

    public UploadSession open() {
        dbHelper = new CartDbHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Opens the database and adds to each existing table the columns of TABLES it lacks. A table
     * that does not exist yet is left to seed().
     */
    public void migrate() {
        open();
        for (String[] table : TABLES) {
            Set<String> present = new HashSet<>();
            Cursor cursor = database.rawQuery("PRAGMA table_info(" + table[0] + ")", null);
            while (cursor.moveToNext()) {
                present.add(cursor.getString(cursor.getColumnIndex("name")));
            }
            cursor.close();
            if (present.isEmpty()) {
                continue;
            }
            for (int i = 1; i < table.length; i++) {
                String column = table[i].split(" ")[0];
                if (!present.contains(column) && !table[i].contains("primary key")) {
                    database.execSQL("ALTER TABLE " + table[0] + " ADD COLUMN " + table[i]);
                }
            }
        }
    }

    /** Creates each table of TABLES that the database does not have yet. */
    public void seed() {
        for (String[] table : TABLES) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table[0]).append(" (");
            for (int i = 1; i < table.length; i++) {
                sql.append(i > 1 ? ", " : "").append(table[i]);
            }
            database.execSQL(sql.append(")").toString());
        }
    }

    /** The number of push messages not read yet, which the main screen shows as its badge. */
    public int getMessageCount() {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM FCM_MESSAGE WHERE is_read = 0", null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /** Search words, the most recent first (a repeated word is stored again as the newest). */
    public List<SearchHistory> getSearchHistory() {
        List<SearchHistory> result = new ArrayList<>();
        Cursor cursor = database.query("SEARCH_HISTORY", new String[]{"id", "key_word"}, null, null, null, null, "id desc");
        try {
            while (cursor.moveToNext()) {
                result.add(new SearchHistory(cursor.getInt(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /** The number of items in the cart (rows with status 0), which the cart badge shows. */
    public int getCount() {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM CART_INFO WHERE status = 0", null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * The photo of a frame cart item, as PhotoFrameSelectActivity saves it in PRINTFRAME_FILE (its
     * column names do not follow the fields: rotation holds orderIndex, imageleft/imageright
     * offsetX/offsetY, imagetop/imagebottom rotation/zoom, cropleft/cropright/croptop/cropbottom
     * cropX/cropY/cropWidth/cropHeight). With no row for cartId the result is an empty ImageItem.
     */
    public ImageItem loadPhoto(long cartId) {
        ImageItem photo = new ImageItem();
        Cursor cursor = database.query("PRINTFRAME_FILE", null, "cartidx = ?", new String[]{String.valueOf(cartId)},
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                photo.lastModified = cursor.getLong(cursor.getColumnIndex("thumbnailId"));
                photo.path = cursor.getString(cursor.getColumnIndex("filepath"));
                photo.orderIndex = cursor.getInt(cursor.getColumnIndex("rotation"));
                photo.offsetX = cursor.getFloat(cursor.getColumnIndex("imageleft"));
                photo.offsetY = cursor.getFloat(cursor.getColumnIndex("imageright"));
                photo.rotation = cursor.getFloat(cursor.getColumnIndex("imagetop"));
                photo.zoom = cursor.getFloat(cursor.getColumnIndex("imagebottom"));
                photo.cropX = cursor.getFloat(cursor.getColumnIndex("cropleft"));
                photo.cropY = cursor.getFloat(cursor.getColumnIndex("cropright"));
                photo.cropWidth = cursor.getFloat(cursor.getColumnIndex("croptop"));
                photo.cropHeight = cursor.getFloat(cursor.getColumnIndex("cropbottom"));
                for (int i = 0; i < 9; i++) {
                    photo.matrix[i] = cursor.getFloat(cursor.getColumnIndex("matrixvalue" + i));
                }
                photo.selected = cursor.getInt(cursor.getColumnIndex("isedit")) > 0;
            }
        } finally {
            cursor.close();
        }
        return photo;
    }
}
