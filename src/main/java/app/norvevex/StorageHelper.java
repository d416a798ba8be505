/*
 * Implements both a retrofit `Converter`, which serialises a `Map` through `ValueSerializer`, and
 * an OkHttp logger, which forwards to OkHttp's platform log. It also holds static helpers for
 * ContentValues and cursors, for class-name strings and for opening an `UploadSession`. The class
 * has no instance fields, so its two static instances behave alike.
 */
package app.norvevex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.facebook.FacebookSdk;
import com.facebook.internal.Validate;

import kotlin.jvm.internal.Intrinsics;

import app.serial.ValueSerializer;

import java.util.Date;
import java.util.Map;

import app.storage.FileDownloader;
import photo.db.UploadSession;

public final class StorageHelper implements retrofit2.Converter, okhttp3.logging.HttpLoggingInterceptor.Logger {

    public static final StorageHelper instance = new StorageHelper();
    public static final StorageHelper secondInstance = new StorageHelper();

    /**
     * value is one-based: with offset 10, value 3 returns 12. Zero throws a NullPointerException.
     * The SDK must be initialized before its offset is read.
     */
    public static int computeOffset(int value) {
        Validate.sdkInitialized();
        int offset = FacebookSdk.getCallbackRequestCodeOffset();
        if (value == 0) {
            throw null;
        }
        // For example, with an offset of 10, a value of 1 gives 10 and a value of 5 gives 14.
        return offset + (value - 1);
    }

    @Override
    public void log(String message) {
        okhttp3.internal.platform.Platform.get().log(message, 4, null);
    }

    @Override
    public Object convert(Object obj) {
        // A non-`Map` argument throws `ClassCastException`, and null fails the check that follows.
        Map map = (Map) obj;
        Intrinsics.checkNotNull(map, "map");
        return ValueSerializer.instance.serialize(map);
    }

    public static String putIntAndReadString(ContentValues target, String key, Integer value,
                                             Cursor cursor, String columnName) {
        target.put(key, value);
        // `getString` reads the cursor's current row at the named column.
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    public static String appendClassNames(Class cls, StringBuilder builder,
                                          String middle, String suffix) {
        // The simple name is written twice. For example, `String` with " -> " and "" gives "String
        // -> String".
        builder.append(cls.getSimpleName());
        builder.append(middle);
        builder.append(cls.getSimpleName());
        builder.append(suffix);
        return builder.toString();
    }

    public static StringBuilder newBuilderAfterCheck(Context context) {
        // Sets the downloader's context as a side effect and returns an empty builder.
        FileDownloader.setContext(context);
        return new StringBuilder();
    }

    public static UploadSession createSession(Context context) {
        UploadSession session = new UploadSession(context);
        // The session is opened before it is returned, so the caller gets it ready to use.
        session.open();
        return session;
    }

    public static void putStringAndTimestamp(ContentValues target, String key, String value,
                                             String timeKey) {
        target.put(key, value);
        // The timestamp is the current time in milliseconds, taken when this call runs.
        target.put(timeKey, new Date().getTime());
    }
}
