package app.belrarel;

import app.book.model.CartItem2;

/**
 * Thrown when a preview image of a cart item cannot be made. It carries the item and the file
 * that was being written, so the failure can be reported against them.
 */
public class JsonTimeoutException extends Exception {
    private final CartItem2 item;
    private final String detail;

    public JsonTimeoutException(CartItem2 item, String detail, String message) {
        super(message);
        this.item = item;
        this.detail = detail;
    }

    public CartItem2 getItem() {
        return item;
    }

    /**
     * The path of the file being written when the failure happened.
     */
    public String getDetail() {
        return detail;
    }
}
