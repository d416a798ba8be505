package app.storage;

import android.content.Context;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;

import app.book.model.CartItem2;

/**
 * Copies a cart item (the cart's copy button): adds count new CART_INFO rows with every column
 * of the item's row but its idx and its upload and coupon state, each holding what the row holds
 * under its own idx (the rows of the product's tables, its saved product, calendar and pictures;
 * a calendar or book named by its own id), then tells the listener.
 */
public class CartItemTask extends AsyncTask<Void, Void, Void> {
    /** Told on the UI thread once the copies are saved. */
    public interface Listener {
        default void onItemCopied() {
        }
    }

    public final Listener listener;
    public final Context activity;
    public final int count;
    public final CartItem2 item;

    public CartItemTask(Listener listener, Context activity, int count, CartItem2 item) {
        this.listener = listener;
        this.activity = activity;
        this.count = count;
        this.item = item;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        copyRows(activity, item, count);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onItemCopied();
    }

    /** Adds count copies of the item's CART_INFO row; returns how many were added. */
    static int copyRows(Context context, CartItem2 item, int count) {
        photo.db.UploadSession session = new photo.db.UploadSession(context);
        session.open();
        int added = 0;
        try {
            Cursor cursor = session.database.query("CART_INFO", null, "idx = ?",
                    new String[]{String.valueOf(item.idx)}, null, null, null);
            ContentValues values = new ContentValues();
            try {
                if (!cursor.moveToFirst()) {
                    return 0;
                }
                DatabaseUtils.cursorRowToContentValues(cursor, values);
            } finally {
                cursor.close();
            }
            for (String column : new String[]{"idx", "upload_status", "basket_no", "server_no", "url_path",
                    "couponprice", "couponuid", "uploaded_count", "owner_id"}) {
                values.remove(column);
            }
            for (int i = 0; i < count; i++) {
                long copy = session.database.insert("CART_INFO", null, values);
                if (copy != -1) {
                    copyProduct(context, session, item, copy);
                    added++;
                }
            }
        } finally {
            session.close();
        }
        return added;
    }

    /** Puts what cart row item holds under the new row copy, as the cart's delete finds it there. */
    static void copyProduct(Context context, photo.db.UploadSession session, CartItem2 item, long copy) {
        String[] args = {String.valueOf(copy), String.valueOf(item.idx)};
        for (String[] table : photo.db.UploadSession.TABLES) {
            java.util.List<String> columns = new java.util.ArrayList<>();
            boolean rows = false; // a table of rows kept by cart row (cartidx), an order's list aside
            for (int i = 1; i < table.length; i++) {
                String column = table[i].split(" ")[0];
                if (column.equals("cartidx")) rows = !table[0].equals("ORDER_ITEM");
                else if (!column.equals("idx")) columns.add(column);
            }
            if (!rows) continue;
            StringBuilder names = new StringBuilder();
            for (String column : columns) names.append(", ").append(column);
            session.database.execSQL("insert into " + table[0] + " (cartidx" + names + ") select ?" + names
                    + " from " + table[0] + " where cartidx = ?", args);
        }
        photo.db.SavedProductDb saved = new photo.db.SavedProductDb(context);
        saved.helper.getWritableDatabase().execSQL("insert or replace into SAVED_PRODUCT (cartidx, kind, data)"
                + " select ?, kind, data from SAVED_PRODUCT where cartidx = ?", args);
        // a book kept whole names its picture (ixritra_<id>.png) by its id, a photobook by its time
        // made, a card set its picture in its own folder by its id: the copy gets its own, its
        // row's idx, with the picture copied under it
        String kind = item.type == 8 ? "mivavex" : item.type == 10 ? "dicabook" : item.type == 11 ? "kidsbook" : item.type == 12 ? "ixritra"
                : item.type == 25 ? "transparentcard" : item.type == 26 ? "photocard" : null;
        String pictures = item.type == 25 ? StoragePaths.clearCardThumbDir : item.type == 26 ? StoragePaths.photoCardThumbDir : StoragePaths.ixritraPrefixDir;
        Object product = kind == null ? null : saved.load(copy, kind);
        Object id = 0;
        if (product instanceof fenralix.app.mivavex.MivaVexModel) {
            id = ((fenralix.app.mivavex.MivaVexModel) product).id;
            ((fenralix.app.mivavex.MivaVexModel) product).id = (int) copy;
        } else if (product instanceof book.DicaBookData) {
            id = ((book.DicaBookData) product).id;
            ((book.DicaBookData) product).id = (int) copy;
        } else if (product instanceof fenralix.app.kidsgom.KidsGomItem) {
            id = ((fenralix.app.kidsgom.KidsGomItem) product).id;
            ((fenralix.app.kidsgom.KidsGomItem) product).id = (int) copy;
        } else if (product instanceof app.ixritra.ui.IxriTraProject) {
            id = ((app.ixritra.ui.IxriTraProject) product).createdTime;
            ((app.ixritra.ui.IxriTraProject) product).createdTime = ((app.ixritra.ui.IxriTraProject) product).id = copy;
        } else if (product instanceof photocard.PhotoCardSet) {
            id = ((photocard.PhotoCardSet) product).id;
            ((photocard.PhotoCardSet) product).id = String.valueOf(copy);
        } else if (product instanceof card.UploadPlan) {
            id = ((card.UploadPlan) product).id;
            ((card.UploadPlan) product).id = String.valueOf(copy);
        }
        if (product != null) {
            saved.save(copy, kind, (java.io.Serializable) product);
            copyFile(String.format("%s%s.png", pictures, id), String.format("%s%s.png", pictures, copy));
        }
        saved.close();
        calendar.CalendarProduct calendar = item.type == 4 || item.type == 9 ? new photo.db.CalendarDb(context).findCalendar(item.productIdx) : null;
        if (calendar != null) {
            copyFile(String.format("%s%s.png", StoragePaths.ixritraPrefixDir, calendar.productId),
                    String.format("%s%s.png", StoragePaths.ixritraPrefixDir, copy));
            new photo.db.CalendarDb(context).saveCalendar(copy, calendar);
        }
        copyFile(ImageUtils.getCartImagePath(item.idx), ImageUtils.getCartImagePath(copy));
        for (String prefix : new String[]{StoragePaths.ixritraPrefixDir + "printframe_", StoragePaths.ixritraPrefixDir + "cydavan_",
                StoragePaths.nameStickerPrefixDir}) {
            copyFile(prefix + item.idx + ".png", prefix + copy + ".png");
        }
        java.io.File previews = new java.io.File(StoragePaths.printPhotoPreviewDir + item.idx); // a print job's
        java.io.File copied = new java.io.File(StoragePaths.printPhotoPreviewDir + copy);
        if (previews.isDirectory() && copied.mkdirs()) StoragePaths.copyDirectory(previews, copied);
    }

    static void copyFile(String from, String to) {
        try {
            if (new java.io.File(from).isFile()) java.nio.file.Files.copy(java.nio.file.Paths.get(from), java.nio.file.Paths.get(to),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }
}
