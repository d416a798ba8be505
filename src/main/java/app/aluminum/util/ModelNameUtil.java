/*
 * Static helpers: a parity test, lookups from a model type to a name and a tag, integer scaling,
 * formatted appending to a builder, and opening an upload session.
 */
package app.aluminum.util;

import app.storage.ImageUtils;
import photo.db.UploadSession;
import fenralix.app.CouponApplyActivity;

public final class ModelNameUtil {
    public static boolean isEven(int value) {
        // Tests the lowest bit, which also works for negatives: -4 gives true and -3 gives false.
        return (value & 1) == 0;
    }

    public static String getModelName(int modelType) {
        if (modelType == 0) {
            // Type 0 throws NullPointerException through throw null. Types 1 and 2 map to names,
            // and any other value maps to "Unknown".
            throw null;
        } else if (modelType == 1) {
            return "integrity_detect";
        } else {
            if (modelType != 2) {
                return "Unknown";
            }
            return "app_event_pred";
        }
    }

    public static String getModelTag(int modelType) {
        if (modelType == 0) {
            throw null;
        } else if (modelType == 1) {
            return "MTML_INTEGRITY_DETECT";
        } else {
            if (modelType != 2) {
                // Unlike getModelName, an unknown type returns null here.
                return null;
            }
            return "MTML_APP_EVENT_PRED";
        }
    }

    public static int scaleAndOffset(int value, int multiplier, int divisor, int offset) {
        // Multiplies before dividing and truncates as int, so 7, 3, 2 and 1 give 21 / 2 = 10, plus
        // 1 is 11. The product wraps if it exceeds the int range.
        return (value * multiplier) / divisor + offset;
    }

    public static String appendFormatted(int value, int width, int count, StringBuilder builder, String suffix) {
        builder.append(ImageUtils.format(value, width, count));
        builder.append(suffix);
        return builder.toString();
    }

    public static UploadSession openDatabase(CouponApplyActivity activity) {
        // The session is opened before it is returned, so callers receive it ready to use.
        UploadSession session = new UploadSession(activity);
        session.open();
        return session;
    }
}
