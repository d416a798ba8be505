package photo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Products kept with their cart row: the whole made product (a calendar, a big print) stored as
 * its serialized form under the idx of its CART_INFO row and a kind ("calendar", "bigprint").
 */
public class SavedProductDb {

    public static class Helper extends SQLiteOpenHelper {
        public Helper(Context context) {
            super(context, "FENRALIX_PRODUCTS", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table if not exists SAVED_PRODUCT (cartidx integer primary key, kind text, data blob)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public final Helper helper;

    public SavedProductDb(Context context) {
        helper = new Helper(context);
    }

    /** Stores product under cartIdx, replacing what was there. */
    public void save(long cartIdx, String kind, Serializable product) {
        ContentValues values = new ContentValues();
        values.put("cartidx", cartIdx);
        values.put("kind", kind);
        values.put("data", toBytes(product));
        helper.getWritableDatabase().insertWithOnConflict("SAVED_PRODUCT", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The product stored under cartIdx with that kind, or null. */
    public Object load(long cartIdx, String kind) {
        Cursor cursor = helper.getReadableDatabase().query("SAVED_PRODUCT", new String[]{"data"},
                "cartidx = ? and kind = ?", new String[]{String.valueOf(cartIdx), kind}, null, null, null);
        try {
            return cursor.moveToFirst() ? fromBytes(cursor.getBlob(0)) : null;
        } finally {
            cursor.close();
        }
    }

    public void close() {
        helper.close();
    }

    /** Drops what is stored under cartIdx (its cart row deleted). */
    public static void delete(Context context, long cartIdx) {
        SavedProductDb db = new SavedProductDb(context);
        db.helper.getWritableDatabase().delete("SAVED_PRODUCT", "cartidx = ?", new String[]{String.valueOf(cartIdx)});
        db.close();
    }

    static byte[] toBytes(Serializable product) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(product);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    static Object fromBytes(byte[] data) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adds a cart row of the given product type (one copy) to the cart database, or keeps the
     * given row when cartIdx is above 0, and stores product under it. Returns the row's idx.
     */
    public static long addToCart(Context context, long cartIdx, int type, String kind, Serializable product) {
        if (cartIdx <= 0) {
            UploadSession session = new UploadSession(context);
            session.open();
            session.seed();
            ContentValues values = new ContentValues();
            values.put("type", type);
            values.put("count", 1);
            cartIdx = session.database.insert("CART_INFO", null, values);
            session.close();
        }
        SavedProductDb db = new SavedProductDb(context);
        db.save(cartIdx, kind, product);
        db.close();
        return cartIdx;
    }

    /** As addToCart, with the row's price (won, one copy) as the product's catalog gives it. */
    public static long addToCart(Context context, long cartIdx, int type, String kind, Serializable product, int price) {
        cartIdx = addToCart(context, cartIdx, type, kind, product);
        UploadSession session = new UploadSession(context);
        session.open();
        ContentValues values = new ContentValues();
        values.put("price", price);
        session.database.update("CART_INFO", values, "idx = ?", new String[]{String.valueOf(cartIdx)});
        session.close();
        return cartIdx;
    }
}
