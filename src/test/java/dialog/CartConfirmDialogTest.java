/*
 * Tests CartConfirmDialog.buildMessage. It produces a header line, then one line per discount
 * event with the number of prints applied, then a free delivery line when a delivery event is
 * given.
 */
package dialog;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import app.book.model.CartItem;
import app.book.model.CouponEvent;

public class CartConfirmDialogTest {

    /**
     * Builds only the fields the message reads: the size, the event's limit and the count still
     * remaining.
     */
    private static CartItem event(String size, int limitCount, int remainCount) {
        CartItem event = new CartItem();
        event.size = size;
        event.limitCount = limitCount;
        event.remainCount = remainCount;
        return event;
    }

    @Test
    public void listsPrintsEachEventCovers() {
        ArrayList<CartItem> events = new ArrayList<>();
        events.add(event("4x6", 10, 4));
        events.add(event("5x7", 3, 0));
        // The applied count is limit minus remaining: 10 - 4 = 6 for 4x6 and 3 - 0 = 3 for 5x7.
        assertEquals("할인 이벤트가 적용되었습니다.\n4x6 할인 이벤트 6장 적용\n5x7 할인 이벤트 3장 적용",
                CartConfirmDialog.buildMessage(events, null));
    }

    @Test
    public void addsFreeDeliveryWhenADeliveryEventMatched() {
        // An empty event list adds no per-size lines, and a non-null delivery event adds the free
        // delivery line; the first test passes null and gets no such line.
        assertEquals("할인 이벤트가 적용되었습니다.\n무료배송 이벤트 적용",
                CartConfirmDialog.buildMessage(new ArrayList<CartItem>(), new CouponEvent()));
    }
}
