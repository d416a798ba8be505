package app.belrarel;

import android.content.Context;

import app.book.model.CartItem2;
import app.norvevex.SqlHelper;

/**
 * Builds the address to which the preview images of a cart item are posted.
 */
public final class FilePathHelper {

    /**
     * The preview upload address for the item's server and book type, followed by suffix (the
     * caller's extra query, such as the app version).
     */
    public static String getPreviewUploadUrl(Context context, CartItem2 item, String suffix) {
        StringBuilder builder = new StringBuilder("https://app100.ixritra.example//api/upload.class.asp?mode=app_upload_preview_img")
                .append("&server_no=").append(item.serverNo).append("&book_type=");
        return SqlHelper.appendRecordInfo(item, context, builder) + suffix;
    }
}
