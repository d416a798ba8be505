package photo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.book.model.CartItem2;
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
                    "casetype integer", "refid integer", "optioninfo text", "price integer",
                    "uploaded_count integer default 0", "owner_id text"},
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
            {"METALFRAME_INFO", "idx integer primary key autoincrement", "cartidx integer", "sizetype integer",
                    "id integer", "name text", "xml text", "path text", "type text"},
            {"PHOTOPACK_INFO", "idx integer primary key autoincrement", "cartidx integer", "themeidx integer",
                    "covertype integer", "sizetype integer"},
            {"PHOTOPACK_FILE", "idx integer primary key autoincrement", "cartidx integer", "filepath text",
                    "thumbnailId integer", "isedit integer", "rotation real", "cropleft real", "croptop real",
                    "cropright real", "cropbottom real", "imageleft real", "imagetop real", "imageright real",
                    "imagebottom real", "matrixvalue0 real", "matrixvalue1 real", "matrixvalue2 real",
                    "matrixvalue3 real", "matrixvalue4 real", "matrixvalue5 real", "matrixvalue6 real",
                    "matrixvalue7 real", "matrixvalue8 real"},
            {"ORDER_ITEM", "idx integer primary key autoincrement", "orderidx integer", "cartidx integer"},
            {"CALENDAR", "idx integer primary key", "data blob"},
            {"PRINT_PRODUCT_INFO", "idx integer primary key autoincrement", "cartidx integer"},
            {"PRINT_PRODUCT_FILE", "idx integer primary key autoincrement", "cartidx integer"},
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

    /** Writes the item's fields into its CART_INFO row (the row whose idx is item.idx). */
    public void updateCartItem(CartItem2 item) {
        ContentValues values = new ContentValues();
        values.put("type", item.type);
        values.put("count", item.quantity);
        values.put("status", item.status);
        values.put("upload_status", item.uploadStatus);
        values.put("basket_no", item.basketNo);
        values.put("server_no", item.serverNo);
        values.put("url_path", item.urlPath);
        values.put("couponprice", item.appliedAmount);
        values.put("couponuid", item.couponUid);
        values.put("papertype", item.paperType);
        values.put("printsize", item.printSize);
        values.put("phonesize", item.phoneSize);
        values.put("caseid", item.caseId);
        values.put("casetype", item.caseType);
        values.put("uploaded_count", item.uploadedCount);
        database.update("CART_INFO", values, "idx = ?", new String[]{String.valueOf(item.idx)});
    }

    /** Every cart row, the most recently added first. */
    public ArrayList<CartItem2> loadCartItems() {
        ArrayList<CartItem2> items = new ArrayList<>();
        Cursor cursor = database.query("CART_INFO", null, null, null, null, null, "idx desc");
        try {
            while (cursor.moveToNext()) {
                items.add(readCartItem(cursor));
            }
        } finally {
            cursor.close();
        }
        loadPrintPhotos(items);
        return items;
    }

    /** The cart row whose idx is itemNo, or null when there is none. */
    public CartItem2 loadCartItem(String itemNo) {
        CartItem2 item;
        Cursor cursor = database.query("CART_INFO", null, "idx = ?", new String[]{itemNo}, null, null, null);
        try {
            item = cursor.moveToFirst() ? readCartItem(cursor) : null;
        } finally {
            cursor.close();
        }
        if (item != null) {
            ArrayList<CartItem2> items = new ArrayList<>();
            items.add(item);
            loadPrintPhotos(items);
        }
        return item;
    }

    public CartItem2 readCartItem(Cursor cursor) {
        CartItem2 item = new CartItem2();
        item.idx = cursor.getInt(cursor.getColumnIndex("idx"));
        item.type = cursor.getInt(cursor.getColumnIndex("type"));
        item.quantity = cursor.getInt(cursor.getColumnIndex("count"));
        item.status = cursor.getInt(cursor.getColumnIndex("status"));
        item.uploadStatus = cursor.getInt(cursor.getColumnIndex("upload_status"));
        item.basketNo = cursor.getString(cursor.getColumnIndex("basket_no"));
        item.serverNo = cursor.getString(cursor.getColumnIndex("server_no"));
        item.urlPath = cursor.getString(cursor.getColumnIndex("url_path"));
        item.appliedAmount = cursor.getInt(cursor.getColumnIndex("couponprice"));
        item.couponUid = cursor.getInt(cursor.getColumnIndex("couponuid"));
        item.paperType = cursor.getInt(cursor.getColumnIndex("papertype"));
        item.printSize = cursor.getInt(cursor.getColumnIndex("printsize"));
        item.phoneSize = cursor.getString(cursor.getColumnIndex("phonesize"));
        item.caseId = cursor.getString(cursor.getColumnIndex("caseid"));
        item.caseType = cursor.getInt(cursor.getColumnIndex("casetype"));
        // A row with no refid keeps its product under its own idx (SavedProductDb and the *_INFO tables).
        item.productIdx = cursor.isNull(cursor.getColumnIndex("refid")) ? item.idx : cursor.getLong(cursor.getColumnIndex("refid"));
        item.uid = item.idx;
        item.optionInfo = cursor.getString(cursor.getColumnIndex("optioninfo"));
        item.price = cursor.getInt(cursor.getColumnIndex("price"));
        item.uploadedCount = cursor.getInt(cursor.getColumnIndex("uploaded_count"));
        item.ownerId = cursor.getString(cursor.getColumnIndex("owner_id"));
        calendar.CalendarProduct kept = item.type == 9 ? getCalendar(item.idx) : null;
        if (kept != null) item.sizeCode = common.CalendarUtils.productKey(kept.productCode);
        return item;
    }

    // ---- Print products with settings (ID, wallet, polaroid, square, partition prints) ----

    /**
     * Saves a print product with settings: its CART_INFO row (type 5, one copy when made; printsize holds the
     * print kind, papertype the product type) and one PRINTFRAME_FILE row per photo (type the print
     * kind, papertype the gloss flag, printsize the correction flag, with the photo's path, id and
     * crop). cartId 0 adds a new row; otherwise that row is updated and its photo rows replaced.
     * Returns the row's idx. The paper (product) and add-on (option) are kept with the row as a
     * PrintSettings (SavedProductDb kind "printsettings"); price goes in the row's price column, which
     * the cart reads back (readCartItem) for its order total.
     */
    public long saveCartItem(Context context, CartItem2 cartItem, long cartId, int printKind, int productType,
                             int glossy, int correction, app.book.model.ContentItem2 product,
                             app.book.model.BookInfo option, ArrayList<app.mivavex.page.ImageItem> images, int price) {
        ContentValues values = new ContentValues();
        values.put("type", 5);
        values.put("printsize", printKind);
        values.put("papertype", productType);
        values.put("price", price);
        if (cartId > 0) {
            database.update("CART_INFO", values, "idx = ?", new String[]{String.valueOf(cartId)});
            database.delete("PRINTFRAME_FILE", "cartidx = ?", new String[]{String.valueOf(cartId)});
        } else {
            values.put("count", 1); // the row's copies, set when it is made; the cart changes them
            cartId = database.insert("CART_INFO", null, values);
        }
        for (app.mivavex.page.ImageItem image : images) {
            ContentValues row = new ContentValues();
            row.put("cartidx", cartId);
            row.put("type", printKind);
            row.put("count", 1);
            row.put("papertype", glossy);
            row.put("printsize", correction);
            row.put("filepath", image.path);
            row.put("thumbnailId", image.id);
            row.put("isedit", image.scale != 0 ? 1 : 0);
            row.put("rotation", image.rotation);
            row.put("cropleft", image.left);
            row.put("croptop", image.top);
            row.put("cropright", image.right);
            row.put("cropbottom", image.bottom);
            database.insert("PRINTFRAME_FILE", null, row);
        }
        app.book.model.PrintSettings settings = new app.book.model.PrintSettings();
        settings.startPage = printKind;
        settings.endPage = productType;
        settings.copies = glossy;
        settings.pageScale = correction;
        if (product != null) settings.frameStyle = product;
        if (option != null) settings.textStyle = option;
        SavedProductDb saved = new SavedProductDb(this.context);
        try {
            saved.save(cartId, "printsettings", settings);
        } finally {
            saved.close();
        }
        return cartId;
    }

    /**
     * The settings of print product idx (CART_INFO row of type 5) as saveCartItem stores them: print
     * kind (startPage) and product type (endPage) from the row, gloss (copies) and correction
     * (pageScale) flags from its first photo row, the paper (frameStyle) and add-on (textStyle) from
     * the PrintSettings saveCartItem keeps with the row (empty defaults when there is none), its photos
     * (PRINTFRAME_FILE) with a preview element each; with no row the kind stays -1.
     */
    public app.book.model.PrintSettings getPrintSettings(long idx) {
        app.book.model.PrintSettings settings = new app.book.model.PrintSettings();
        String[] args = new String[]{String.valueOf(idx)};
        Cursor cursor = database.query("CART_INFO", new String[]{"printsize", "papertype"}, "idx = ?", args,
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                settings.startPage = cursor.getInt(0);
                settings.endPage = cursor.getInt(1);
            }
        } finally {
            cursor.close();
        }
        cursor = database.query("PRINTFRAME_FILE", new String[]{"papertype", "printsize"}, "cartidx = ?", args,
                null, null, "idx");
        try {
            if (cursor.moveToFirst()) {
                settings.copies = cursor.getInt(0);
                settings.pageScale = cursor.getInt(1);
            }
        } finally {
            cursor.close();
        }
        Object saved = loadSaved(idx, "printsettings");
        if (saved instanceof app.book.model.PrintSettings) {
            settings.frameStyle = ((app.book.model.PrintSettings) saved).frameStyle;
            settings.textStyle = ((app.book.model.PrintSettings) saved).textStyle;
        }
        settings.photos = loadImageItems(idx); // the photos its belrarel.xml places (BelrarelExporter.writeBelrarelFile)
        for (app.mivavex.page.ImageItem photo : settings.photos) { // and the previews the upload renders of them
            app.book.model.PhotoItem preview = new app.book.model.PhotoItem();
            preview.path = photo.path;
            preview.orientation = (int) photo.rotation;
            settings.elements.add(preview);
        }
        return settings;
    }
    public app.book.model.PrintSettings getPrintSetting(long idx) { return getPrintSettings(idx); }

    /** The photos saved with a print product, in saved order (path, id and crop; size read again). */
    public ArrayList<app.mivavex.page.ImageItem> loadImageItems(long cartId) {
        ArrayList<app.mivavex.page.ImageItem> images = new ArrayList<>();
        Cursor cursor = database.query("PRINTFRAME_FILE", null, "cartidx = ?", new String[]{String.valueOf(cartId)},
                null, null, "idx");
        try {
            while (cursor.moveToNext()) {
                app.mivavex.page.ImageItem image = new app.mivavex.page.ImageItem();
                image.path = cursor.getString(cursor.getColumnIndex("filepath"));
                image.prepare(); // its size, which its crop is scaled by
                image.id = cursor.getLong(cursor.getColumnIndex("thumbnailId"));
                image.photoId = image.id;
                image.rotation = cursor.getFloat(cursor.getColumnIndex("rotation"));
                image.turnAsSaved();
                image.turnSaved = !cursor.isNull(cursor.getColumnIndex("rotation"));
                image.left = image.cropLeft = cursor.getFloat(cursor.getColumnIndex("cropleft"));
                image.top = image.cropTop = cursor.getFloat(cursor.getColumnIndex("croptop"));
                image.right = image.cropRight = cursor.getFloat(cursor.getColumnIndex("cropright"));
                image.bottom = image.cropBottom = cursor.getFloat(cursor.getColumnIndex("cropbottom"));
                images.add(image);
            }
        } finally {
            cursor.close();
        }
        return images;
    }

    // ---- Photo prints ----

    /**
     * Adds the CART_INFO row of a photo print job (type 0; count the number of prints, papertype
     * its paper, printsize the print size of its first photo) and sets the job's idx to it; a job
     * that has its row updates it and drops the row's photos, which insertPhotos writes again.
     */
    public long insertItem(CartItem2 job) {
        int prints = 0;
        for (app.book.model.MediaFile photo : job.photos) {
            prints += photo.sampleRate;
        }
        ContentValues values = new ContentValues();
        values.put("type", 0);
        values.put("count", prints);
        values.put("papertype", job.paperType);
        values.put("printsize", job.photos.isEmpty() ? job.printSize : job.photos.get(0).zoomLevel);
        // A job opened from the cart (편집) is saved into its own row, its photos written again.
        if (job.idx > 0 && database.update("CART_INFO", values, "idx = ?", new String[]{String.valueOf(job.idx)}) > 0) {
            database.delete("PRINTFRAME_FILE", "cartidx = ?", new String[]{String.valueOf(job.idx)});
            return job.idx;
        }
        job.idx = database.insert("CART_INFO", null, values);
        return job.idx;
    }

    /**
     * Adds one PRINTFRAME_FILE row per photo of the job (cartidx the job's idx): its file, id, print
     * size (printsize) and number of prints (count).
     */
    public void insertPhotos(CartItem2 job) {
        for (app.book.model.MediaFile photo : job.photos) {
            ContentValues row = new ContentValues();
            row.put("cartidx", job.idx);
            row.put("type", 0);
            row.put("count", photo.sampleRate);
            row.put("papertype", job.paperType);
            row.put("printsize", photo.zoomLevel);
            row.put("filepath", photo.filePath);
            row.put("thumbnailId", photo.id);
            row.put("rotation", photo.rotation);
            database.insert("PRINTFRAME_FILE", null, row);
        }
    }

    /**
     * Fills the photos of the photo print jobs (type 0) among items with their PRINTFRAME_FILE rows
     * as insertPhotos writes them: file, id, print size (zoomLevel), number of prints (sampleRate)
     * and rotation, with the file's pixel size (widthPx, heightPx; 0 when it can't be read), and the job's
     * prints per size (count3x4 ... countA4).
     */
    public void loadPrintPhotos(ArrayList<CartItem2> items) {
        for (CartItem2 item : items) {
            if (item.type != 0) {
                continue;
            }
            item.photos.clear();
            int[] counts = new int[app.storage.ImageUtils.PRINT_SIZES.length]; // prints per size, as the order form reads them
            Cursor cursor = database.query("PRINTFRAME_FILE", null, "cartidx = ?", new String[]{String.valueOf(item.idx)},
                    null, null, "idx");
            try {
                while (cursor.moveToNext()) {
                    app.book.model.MediaFile photo = new app.book.model.MediaFile();
                    photo.filePath = cursor.getString(cursor.getColumnIndex("filepath"));
                    photo.id = cursor.getLong(cursor.getColumnIndex("thumbnailId"));
                    photo.zoomLevel = cursor.getInt(cursor.getColumnIndex("printsize"));
                    photo.sampleRate = cursor.getInt(cursor.getColumnIndex("count"));
                    photo.rotation = cursor.getInt(cursor.getColumnIndex("rotation"));
                    android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    android.graphics.BitmapFactory.decodeFile(photo.filePath, bounds);
                    photo.widthPx = Math.max(bounds.outWidth, 0);
                    photo.heightPx = Math.max(bounds.outHeight, 0);
                    item.photos.add(photo);
                    counts[photo.zoomLevel] += photo.sampleRate;
                }
            } finally {
                cursor.close();
            }
            item.count3x4 = counts[0]; item.count3x5 = counts[1]; item.countD4 = counts[2]; item.count4x6 = counts[3];
            item.count5x7 = counts[4]; item.count6x8 = counts[5]; item.count8x10 = counts[6]; item.count10x14 = counts[7];
            item.count11x14 = counts[8]; item.count12x17 = counts[9]; item.countA4 = counts[10];
        }
    }

    // ---- Products the shop's web pages put in the cart (main screen) ----

    /**
     * Adds the CART_INFO row of a product made on the web page (type 36): optioninfo keeps its
     * "^"-separated cart data, basket_no its order number, status its temporary-save flag and refid
     * the name (ts) of its downloaded picture. An item edited on its page comes back under its order
     * number: its row is updated, keeping the name its picture is saved under again (refid).
     */
    public long addHtml5Cart(long ts, int count, int tempCheck, String cartData, String orderNo) {
        ContentValues values = new ContentValues();
        values.put("type", 36);
        values.put("count", count);
        values.put("status", tempCheck);
        values.put("optioninfo", cartData);
        Cursor edited = database.query("CART_INFO", new String[]{"idx"}, "type = 36 and basket_no = ?",
                new String[]{orderNo}, null, null, null);
        try {
            if (edited.moveToFirst()) {
                database.update("CART_INFO", values, "idx = ?", new String[]{edited.getString(0)});
                return edited.getLong(0);
            }
        } finally {
            edited.close();
        }
        values.put("basket_no", orderNo);
        values.put("refid", ts);
        return database.insert("CART_INFO", null, values);
    }

    /**
     * Adds the CART_INFO row of an accessory chosen on the web page (type 35, one piece): its
     * "^"-separated option data, its price and the name (ts) of its downloaded picture.
     */
    public long addManualCart(long ts, int price, int tempCheck, String cartData) {
        ContentValues values = new ContentValues();
        values.put("type", 35);
        values.put("count", 1);
        values.put("status", tempCheck);
        values.put("optioninfo", cartData);
        values.put("price", price);
        values.put("refid", ts);
        return database.insert("CART_INFO", null, values);
    }

    /** Adds the CART_INFO row of a card sleeve (type 37, one piece) with its option data. */
    public long addCardSleeveCart(long ts, String optionData) {
        ContentValues values = new ContentValues();
        values.put("type", 37);
        values.put("count", 1);
        values.put("optioninfo", optionData);
        values.put("refid", ts);
        return database.insert("CART_INFO", null, values);
    }

    /**
     * Forgets what belonged to the member who signed out: the coupons applied to cart rows and the
     * saved orders.
     */
    public void resetUserData() {
        ContentValues values = new ContentValues();
        values.put("couponprice", 0);
        values.put("couponuid", "");
        database.update("CART_INFO", values, null, null);
        database.delete("ORDER_INFO", null, null);
    }

    // ---- Made products kept under their cart row's idx (SavedProductDb, CalendarDb), as the cart screens load them ----

    /** The calendar of cart row idx (CalendarDb, the CALENDAR table), or null. */
    public calendar.CalendarProduct getCalendar(long idx) {
        return new CalendarDb(context).findCalendar(idx);
    }

    /** The big print of cart row idx, or null. */
    public design.DesignData getBigPrint(long idx) {
        return (design.DesignData) loadSaved(idx, "bigprint");
    }
    public design.DesignData getLargePrint(long idx) { return getBigPrint(idx); }

    /** The transparent photo card plan of cart row idx, or null. */
    public card.UploadPlan getTransparentCard(long idx) {
        return (card.UploadPlan) loadSaved(idx, "transparentcard");
    }

    /** The photo card set of cart row idx, or null. */
    public photocard.PhotoCardSet getPhotoCard(long idx) {
        return (photocard.PhotoCardSet) loadSaved(idx, "photocard");
    }

    /** The diagonal frame of cart row idx, or null. */
    public design.BasketInfo getDiagonal(long idx) {
        return (design.BasketInfo) loadSaved(idx, "diagonal");
    }
    public design.BasketInfo getWoodFrame(long idx) { return getDiagonal(idx); }

    /** The photo frame of cart row idx, or null. */
    public product.PhotoFrameProduct getPhotoFrame(long idx) {
        return (product.PhotoFrameProduct) loadSaved(idx, "photoframe");
    }

    /** The aluminum frame of cart row idx, as AluminumEditActivity stores it, or null. */
    public common.AluminumFrame getAluminum(long idx) {
        return (common.AluminumFrame) loadSaved(idx, "aluminum");
    }
    public common.AluminumFrame getAluminumFrame(long idx) { return getAluminum(idx); }

    /**
     * The canvas frame of cart row idx, or null: CanvasFrameMakeProductActivity stores the record
     * it was opened with (the upload opens it with an AnimalBookInfo); any other record gives null.
     */
    public canvas.AnimalBookInfo getCanvasFrame(long idx) {
        return loadSaved(idx, "canvas", canvas.AnimalBookInfo.class);
    }

    /**
     * The four-cut photo of cart row idx: the photos of its cuts, as FourCutPhotoSettingActivity
     * saves them (PRINTFRAME_FILE rows of the row), in cut order, and its design (kind "fourcut": the
     * catalog's BookItem) with its layout file as xmlName and that file's page size (widthPx, heightPx;
     * 0 while the file is not on the device); each photo sized from its file and centre-cropped to its
     * 4:3 cut, as the screen draws it (FourCutPhotoSettingActivity.renderStrip); its option its design's size, its quantity one strip.
     */
    public fenralix.app.fourcut.FourCutItem loadFourCut(long idx, Context context) {
        fenralix.app.fourcut.FourCutItem fourCut = new fenralix.app.fourcut.FourCutItem();
        fourCut.photos = loadImageItems(idx);
        for (app.mivavex.page.ImageItem photo : fourCut.photos) {
            photo.prepare();
            photo.fitToFrame(4, 3);
        }
        fourCut.quantity = 1;
        Object design = loadSaved(idx, "fourcut");
        if (design instanceof fenralix.app.dicabook.BookItem) {
            fourCut.product = (fenralix.app.dicabook.BookItem) design;
            fourCut.option = fourCut.product.sizeCode;
            if (!fourCut.product.backgroundItems.isEmpty()) fourCut.xmlName = fourCut.product.backgroundItems.get(0).layoutFile;
        }
        try {
            org.w3c.dom.NodeList pages = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new java.io.File(app.storage.StoragePaths.fourCutXmlDir + fourCut.xmlName)).getElementsByTagName("page");
            if (pages.getLength() > 0) {
                fourCut.widthPx = Float.parseFloat(((org.w3c.dom.Element) pages.item(0)).getAttribute("width"));
                fourCut.heightPx = Float.parseFloat(((org.w3c.dom.Element) pages.item(0)).getAttribute("height"));
            }
        } catch (Exception e) {
            // no layout file (yet): the size stays 0
        }
        return fourCut;
    }
    public fenralix.app.fourcut.FourCutItem getFourCut(long idx, Context context) { return loadFourCut(idx, context); }

    /**
     * The metal frame of cart row idx (type 6) as MetalFramePhotoSettingActivity saves it in
     * METALFRAME_INFO: its design (id, name, xml file, path, type) and its size type, with its
     * photos from METALFRAME_FILE; its option is named by its design's name, as the order form
     * shows it. An unknown row gives an empty design.
     */
    public app.book.model.BookState getMetalFrame(long idx) {
        app.book.model.BookState frame = new app.book.model.BookState();
        frame.design = new app.book.model.ContentItem();
        frame.option = new app.book.model.BookState.Option();
        Cursor cursor = database.query("METALFRAME_INFO", null, "cartidx = ?", new String[]{String.valueOf(idx)},
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                frame.sizeType = cursor.getString(cursor.getColumnIndex("sizetype"));
                frame.design.id = cursor.getInt(cursor.getColumnIndex("id"));
                frame.design.name = cursor.getString(cursor.getColumnIndex("name"));
                frame.design.xmlFile = cursor.getString(cursor.getColumnIndex("xml"));
                frame.design.path = cursor.getString(cursor.getColumnIndex("path"));
                frame.design.type = cursor.getString(cursor.getColumnIndex("type"));
                frame.option.name = frame.design.name;
            }
        } finally {
            cursor.close();
        }
        // Its photos, in saved order, as the same screen saves them in METALFRAME_FILE.
        frame.photos.addAll(loadFileRows("METALFRAME_FILE", idx));
        return frame;
    }

    /**
     * The photo pack of cart row idx (types 7 and 17) as PhotoPackPhotoSettingActivity saves it in
     * PHOTOPACK_INFO: its theme (themeidx), cover (also its code) and size. An unknown row gives an empty record.
     */
    public app.book.model.BookData2 getPhotoPack(long idx) {
        app.book.model.BookData2 pack = new app.book.model.BookData2();
        Cursor cursor = database.query("PHOTOPACK_INFO", null, "cartidx = ?", new String[]{String.valueOf(idx)},
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                pack.themeId = cursor.getInt(cursor.getColumnIndex("themeidx"));
                pack.cover = cursor.getString(cursor.getColumnIndex("covertype"));
                pack.code = pack.cover; // the order's code names the pack by its cover
                pack.size = cursor.getString(cursor.getColumnIndex("sizetype"));
                pack.quantity = pack.size;
            }
        } finally {
            cursor.close();
        }
        // Its photos, in saved order, as the same screen saves them in PHOTOPACK_FILE (screens3).
        pack.photos.addAll(loadFileRows("PHOTOPACK_FILE", idx));
        return pack;
    }

    /**
     * The photo rows of cart row cartIdx in a *_FILE table (PHOTOPACK_FILE, METALFRAME_FILE), in
     * saved order: file (and its size, read again), id, edited flag, rotation, image and crop bounds (the crop also as
     * the frame bounds the photo editor sizes its frame by) and the 3x3 matrix.
     */
    private ArrayList<app.mivavex.page.ImageItem> loadFileRows(String table, long cartIdx) {
        ArrayList<app.mivavex.page.ImageItem> photos = new ArrayList<>();
        Cursor cursor = database.query(table, null, "cartidx = ?", new String[]{String.valueOf(cartIdx)},
                null, null, "idx");
        try {
            while (cursor.moveToNext()) {
                app.mivavex.page.ImageItem photo = new app.mivavex.page.ImageItem();
                photo.photoId = cursor.getLong(cursor.getColumnIndex("thumbnailId"));
                photo.thumbnailId = photo.photoId;
                photo.path = cursor.getString(cursor.getColumnIndex("filepath"));
                photo.prepare(); // its size, which its crop is scaled by
                photo.edited = cursor.getInt(cursor.getColumnIndex("isedit")) > 0;
                photo.rotation = cursor.getFloat(cursor.getColumnIndex("rotation"));
                photo.turnAsSaved();
                photo.imageLeft = cursor.getFloat(cursor.getColumnIndex("imageleft"));
                photo.imageRight = cursor.getFloat(cursor.getColumnIndex("imageright"));
                photo.imageTop = cursor.getFloat(cursor.getColumnIndex("imagetop"));
                photo.imageBottom = cursor.getFloat(cursor.getColumnIndex("imagebottom"));
                photo.left = photo.cropLeft = cursor.getFloat(cursor.getColumnIndex("cropleft"));
                photo.right = photo.cropRight = cursor.getFloat(cursor.getColumnIndex("cropright"));
                photo.top = photo.cropTop = cursor.getFloat(cursor.getColumnIndex("croptop"));
                photo.bottom = photo.cropBottom = cursor.getFloat(cursor.getColumnIndex("cropbottom"));
                for (int i = 0; i < 9; i++) {
                    photo.matrix[i] = cursor.getFloat(cursor.getColumnIndex("matrixvalue" + i));
                }
                photos.add(photo);
            }
        } finally {
            cursor.close();
        }
        return photos;
    }

    /**
     * The photos of phone case cart row cartIdx as CydaVanPhotoSettingActivity saves them
     * (CYDAVAN_FILE), in saved order: file, id, edited flag, rotation, image and crop bounds and
     * the 3x3 matrix.
     */
    public ArrayList<app.book.model.PageImage> loadPhotoPages(long cartIdx) {
        ArrayList<app.book.model.PageImage> photos = new ArrayList<>();
        Cursor cursor = database.query("CYDAVAN_FILE", null, "cartidx = ?", new String[]{String.valueOf(cartIdx)},
                null, null, "idx");
        try {
            while (cursor.moveToNext()) {
                app.book.model.PageImage photo = new app.book.model.PageImage();
                photo.id = cursor.getLong(cursor.getColumnIndex("thumbnailId"));
                photo.path = cursor.getString(cursor.getColumnIndex("filepath"));
                photo.edited = cursor.getInt(cursor.getColumnIndex("isedit")) > 0;
                photo.rotation = cursor.getInt(cursor.getColumnIndex("rotation"));
                photo.imageLeft = cursor.getFloat(cursor.getColumnIndex("imageleft"));
                photo.imageRight = cursor.getFloat(cursor.getColumnIndex("imageright"));
                photo.imageTop = cursor.getFloat(cursor.getColumnIndex("imagetop"));
                photo.imageBottom = cursor.getFloat(cursor.getColumnIndex("imagebottom"));
                photo.cropLeft = cursor.getFloat(cursor.getColumnIndex("cropleft"));
                photo.cropRight = cursor.getFloat(cursor.getColumnIndex("cropright"));
                photo.cropTop = cursor.getFloat(cursor.getColumnIndex("croptop"));
                photo.cropBottom = cursor.getFloat(cursor.getColumnIndex("cropbottom"));
                for (int i = 0; i < 9; i++) {
                    photo.matrix[i] = cursor.getFloat(cursor.getColumnIndex("matrixvalue" + i));
                }
                photos.add(photo);
            }
        } finally {
            cursor.close();
        }
        return photos;
    }

    /**
     * Saves a phone case (CART_INFO row of type 3, one copy: phone size, case id, case type and
     * price) and its photos (CYDAVAN_FILE, in list order, as loadPhotoPages reads them back).
     * cartIdx below 1 adds a new row; otherwise that row is updated and its photo rows replaced.
     * Returns the row's idx.
     */
    public long saveCartItem(long cartIdx, int caseType, app.book.model.CaseDetail caseInfo,
                             ArrayList<app.book.model.PageImage> photos, int price) {
        ContentValues values = new ContentValues();
        values.put("phonesize", caseInfo.phoneSize);
        values.put("caseid", caseInfo.caseId);
        values.put("casetype", caseType);
        values.put("price", price);
        if (cartIdx < 1) {
            values.put("count", 1);
            values.put("type", 3);
            cartIdx = database.insert("CART_INFO", null, values);
        } else {
            database.update("CART_INFO", values, "idx = ?", new String[]{String.valueOf(cartIdx)});
            database.delete("CYDAVAN_FILE", "cartidx = ?", new String[]{String.valueOf(cartIdx)});
        }
        for (app.book.model.PageImage photo : photos) {
            ContentValues row = new ContentValues();
            row.put("cartidx", cartIdx);
            row.put("thumbnailId", photo.id);
            row.put("filepath", photo.path);
            row.put("isedit", photo.edited ? 1 : 0);
            row.put("rotation", photo.rotation);
            row.put("imageleft", photo.imageLeft);
            row.put("imageright", photo.imageRight);
            row.put("imagetop", photo.imageTop);
            row.put("imagebottom", photo.imageBottom);
            row.put("cropleft", photo.cropLeft);
            row.put("cropright", photo.cropRight);
            row.put("croptop", photo.cropTop);
            row.put("cropbottom", photo.cropBottom);
            for (int i = 0; i < 9; i++) {
                row.put("matrixvalue" + i, photo.matrix[i]);
            }
            database.insert("CYDAVAN_FILE", null, row);
        }
        return cartIdx;
    }

    // ---- The made products of the other cart types, one loader each, by cart row idx (loaders) ----
    // Each reads the product its make-product screen keeps with the cart row in SavedProductDb,
    // under the kind named; a row whose screen stored nothing (or another record) gives null.

    /** The Instagram book (type 8, kind "mivavex") of cart row idx, or null. */
    public fenralix.app.mivavex.MivaVexModel getMivaVex(long idx) {
        return loadSaved(idx, "mivavex", fenralix.app.mivavex.MivaVexModel.class);
    }

    /** The DicaBook (type 10, kind "dicabook") of cart row idx, or null. */
    public book.DicaBookData getDicaBook(long idx) {
        return loadSaved(idx, "dicabook", book.DicaBookData.class);
    }

    /** The kids book (type 11, kind "kidsbook") of cart row idx, or null. */
    public fenralix.app.kidsgom.KidsGomItem getKidsBook(long idx) {
        return loadSaved(idx, "kidsbook", fenralix.app.kidsgom.KidsGomItem.class);
    }

    /** The photobook project (type 12, kind "ixritra", as saveProject stores it) of cart row idx, or null. */
    public app.ixritra.ui.IxriTraProject getIxriTra(long idx) {
        return loadSaved(idx, "ixritra", app.ixritra.ui.IxriTraProject.class);
    }

    /**
     * Puts the photobook project in the cart: a new CART_INFO row of type 12 (one copy) unless
     * cartItem names the row it was opened from, which then keeps it (kind "ixritra").
     */
    public void saveProject(app.ixritra.ui.IxriTraProject project, CartItem2 cartItem, Context context) {
        project.id = project.createdTime; // the name of its picture (ixritra_<id>.png), as the order form reads it
        SavedProductDb.addToCart(context, cartItem != null ? cartItem.idx : 0, 12, "ixritra", project);
    }

    /** The X banner (type 14, kind "xbanner") of cart row idx, or null. */
    public app.book.model.CouponBook getXbanner(long idx) {
        return loadSaved(idx, "xbanner", app.book.model.CouponBook.class);
    }
    public app.book.model.CouponBook getMiniBanner(long idx) { return getXbanner(idx); }

    /** The photo button (type 15, kind "photobutton") of cart row idx, or null; context is the caller's screen. */
    public app.book.model.IxriTraLayout getPhotoButton(long idx, Context context) {
        return loadSaved(idx, "photobutton", app.book.model.IxriTraLayout.class);
    }

    /** The mug (type 16, kind "mugcup") of cart row idx, or null; context is the caller's screen. */
    public app.book.model.BookData getMugCup(long idx, Context context) {
        return loadSaved(idx, "mugcup", app.book.model.BookData.class);
    }

    /** The output goods (type 18, kind "output") of cart row idx, or null. */
    public product.ActionItem getOutput(long idx) {
        return loadSaved(idx, "output", product.ActionItem.class);
    }

    /** The sticker or magnet (type 21, kind "sticker") of cart row idx, or null. */
    public fenralix.app.sticker.StickerItem2 getSticker(long idx) {
        return loadSaved(idx, "sticker", fenralix.app.sticker.StickerItem2.class);
    }

    /** The tumbler (type 22, kind "tumbler") of cart row idx, or null; context is the caller's screen. */
    public app.book.model.TumblerLayout getTumbler(long idx, Context context) {
        return loadSaved(idx, "tumbler", app.book.model.TumblerLayout.class);
    }

    /** The name sticker (type 27, kind "namesticker") of cart row idx, or null. */
    public fenralix.app.namesticker.NameStickerItem getNameSticker(long idx) {
        return loadSaved(idx, "namesticker", fenralix.app.namesticker.NameStickerItem.class);
    }

    /** The mask (type 29, kind "mask") of cart row idx, or null. */
    public fenralix.app.mask.MaskInfo getMask(long idx) {
        return loadSaved(idx, "mask", fenralix.app.mask.MaskInfo.class);
    }

    /** The long sticker (type 30, kind "longsticker") of cart row idx, or null. */
    public app.config.LongStickerData getLongSticker(long idx) {
        return loadSaved(idx, "longsticker", app.config.LongStickerData.class);
    }

    /** The desk calendar (type 4, kind "deskcalendar") of cart row idx, or null. */
    public app.book.model.BookData2 getDeskCalendar(long idx) {
        return loadSaved(idx, "deskcalendar", app.book.model.BookData2.class);
    }

    /** Sets the price of the cart row added last (the highest idx), as a make screen does right after adding it. */
    public void saveCartPrice(int price) {
        database.execSQL("update CART_INFO set price = ? where idx = (select max(idx) from CART_INFO)",
                new Object[]{price});
    }

    // ---- The names UploadDialog and BelrarelExporter call the loaders above by ----

    private Object loadSaved(long idx, String kind) {
        SavedProductDb db = new SavedProductDb(context);
        try {
            return db.load(idx, kind);
        } finally {
            db.close();
        }
    }

    /** The product of kind kept with cart row idx when it is a type, else null. */
    private <T> T loadSaved(long idx, String kind, Class<T> type) {
        Object saved = loadSaved(idx, kind);
        return type.isInstance(saved) ? type.cast(saved) : null;
    }

    // ---- Orders: an ORDER_INFO row and the cart rows it holds (ORDER_ITEM), as the cart and payment screens use them ----

    /** Starts an order for userId dated now: inserts its ORDER_INFO row and sets order.idx. */
    public void begin(app.book.model.UploadListener order, String userId) {
        order.userId = userId;
        order.orderDate = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("userid", userId);
        values.put("orderdate", order.orderDate);
        values.put("status", 0);
        values.put("order_no", ""); // the shop numbers it on the order form's submission (PaymentActivity.OrderSubmitTask)
        order.idx = (int) database.insert("ORDER_INFO", null, values);
    }

    /**
     * Records the cart row of item as part of order, with the price the cart gave it (its price
     * column), so that the order read back (the payment's return) keeps it.
     */
    public void addItem(CartItem2 item, app.book.model.UploadListener order, String userId) {
        ContentValues values = new ContentValues();
        values.put("orderidx", order.idx);
        values.put("cartidx", item.idx);
        database.insert("ORDER_ITEM", null, values);
        ContentValues price = new ContentValues();
        price.put("price", item.price);
        database.update("CART_INFO", price, "idx = ?", new String[]{String.valueOf(item.idx)});
    }

    /** The upload of order starts (UploadDialog): the order the cart began keeps its row; one not begun yet is begun. */
    public void init(app.book.model.UploadListener order, String userId) {
        if (order.idx <= 0) {
            begin(order, userId);
        }
    }

    /** The server took the upload of item (its basket, UploadDialog): userId owns its upload (owner_id). */
    public void saveUpload(CartItem2 item, app.book.model.UploadListener order, String userId) {
        item.ownerId = userId;
        ContentValues owner = new ContentValues();
        owner.put("owner_id", userId);
        database.update("CART_INFO", owner, "idx = ?", new String[]{String.valueOf(item.idx)});
    }

    /** The cart rows of order orderIdx, in the order they were added. */
    public ArrayList<CartItem2> getOrderItems(int orderIdx) {
        ArrayList<CartItem2> items = new ArrayList<>();
        Cursor cursor = database.rawQuery("select c.* from CART_INFO c join ORDER_ITEM o on o.cartidx = c.idx"
                + " where o.orderidx = ? order by o.idx", new String[]{String.valueOf(orderIdx)});
        try {
            while (cursor.moveToNext()) {
                items.add(readCartItem(cursor));
            }
        } finally {
            cursor.close();
        }
        loadPrintPhotos(items);
        return items;
    }

    /**
     * Marks order paid: its ORDER_INFO row gets status 1 and the delivery address. Whether the
     * ordered rows leave the cart (cartKeep 0) is the caller's, through clearCart.
     */
    public void completeOrder(app.book.model.UploadListener order, app.book.model.DeliveryInfo info, int cartKeep) {
        ContentValues values = new ContentValues();
        values.put("status", 1);
        values.put("username", info.name);
        values.put("post1", info.post1);
        values.put("post2", info.post2);
        values.put("address", info.address);
        values.put("addressdetail", info.addressDetail);
        values.put("phone1", info.phone1);
        values.put("phone2", info.phone2);
        values.put("phone3", info.phone3);
        values.put("email", info.email);
        values.put("paymethod", info.payMethod);
        database.update("ORDER_INFO", values, "idx = ?", new String[]{String.valueOf(order.idx)});
    }

    /**
     * Forgets what the server had of item's upload (its basket was found no longer valid): the
     * upload starts again from its first step and first file. The caller writes the row.
     */
    public void resetItemState(CartItem2 item) {
        item.uploadStatus = 0;
        item.uploadedCount = 0;
    }

    /** Removes the order's items from the cart (their CART_INFO rows). */
    public void clearCart(app.book.model.UploadListener order) {
        for (CartItem2 item : order.items) {
            database.delete("CART_INFO", "idx = ?", new String[]{String.valueOf(item.idx)});
        }
    }
}
