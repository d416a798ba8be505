package app.norvevex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import kotlin.jvm.internal.Intrinsics;

import app.setup.ConfigInitializer;

import app.serial.MapSerializer;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import app.log.AppLogger;
import app.logging.LogBridge;
import app.logging.LogSettings;
import app.storage.FileDownloader;
import photo.db.UploadSession;

import app.cache.CacheKey;
import app.cache.CacheRegistry;

public final class StorageHelper implements app.convert.ValueConverter, LogBridge.LogCallback {

    public static final StorageHelper instance = new StorageHelper();
    public static final StorageHelper secondInstance = new StorageHelper();

    /**
     * value is one-based: with offset 10, value 3 returns 12. Zero throws a NullPointerException.
     * ensureReady must run before offset is read.
     */
    public static int computeOffset(int value) {
        HashSet<CacheKey> keys = CacheRegistry.keys;
        ConfigInitializer.ensureReady();
        int offset = CacheRegistry.offset;
        if (value == 0) {
            throw null;
        }
        return offset + (value - 1);
    }

    @Override
    public void log(String message) {
        int level = LogSettings.level;
        // Every message goes out at level 4 with no throwable.
        AppLogger.instance.log(4, message, null);
    }

    @Override
    public Object convert(Object obj) {
        // A non-Map throws ClassCastException before the null check. Null passes the cast and is
        // rejected by checkNotNull.
        Map map = (Map) obj;
        Intrinsics.checkNotNull(map, "map");
        return MapSerializer.instance.serialize(map);
    }

    public static String putIntAndReadString(ContentValues target, String key, Integer value,
                                             Cursor cursor, String columnName) {
        target.put(key, value);
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    /**
     * The simple name is written twice, e.g. String with " -> " and "!" gives "String -> String!".
     * Existing builder content stays in front.
     */
    public static String appendClassNames(Class cls, StringBuilder builder,
                                          String middle, String suffix) {
        builder.append(cls.getSimpleName());
        builder.append(middle);
        builder.append(cls.getSimpleName());
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * prepare runs for its side effect before the empty builder is returned.
     */
    public static StringBuilder newBuilderAfterCheck(Context context) {
        FileDownloader.setContext(context);
        return new StringBuilder();
    }

    public static UploadSession createSession(Context context) {
        UploadSession session = new UploadSession(context);
        // The session is returned already opened.
        session.open();
        return session;
    }

    public static void putStringAndTimestamp(ContentValues target, String key, String value,
                                             String timeKey) {
        target.put(key, value);
        // Milliseconds since the epoch at the moment of the call.
        target.put(timeKey, new Date().getTime());
    }
}
