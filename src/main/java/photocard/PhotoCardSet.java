package photocard;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import app.mivavex.page.ImageItem;
import callback.CalendarData;
import fenralix.app.photocard.PhotoCard;


/**
 * A set of photo cards being made (extra "card"): the card design (id, name), the layout files of
 * its cards (xmlNames), one entry per card face (templates: layout file, background, copies; a
 * card is a front followed by its back) and the picked photos in card order.
 */
public class PhotoCardSet implements Serializable {
    public String id = "";
    public String name = "";
    public int imageCount = 1;
    /** Card faces of the set, which the upload counts half of; unset (0), the upload takes 34 faces, 17 cards. */
    public int cardCount;
    public ArrayList<String> xmlNames = new ArrayList<>();
    public ArrayList<CalendarData> templates = new ArrayList<>();
    public ArrayList<ImageItem> images = new ArrayList<>();
    /** The price of the set (won): its design's sale price in the card list. */
    public int price;

    // Read by the cart, coupon and payment screens.
    public int glossType;

    /**
     * The cards read from their layout files (under StoragePaths.photocardXmlDir), one per
     * template; the picked photos fill their slots in card and slot order (null once they run out).
     */
    public Vector<PhotoCard> loadCards(Context context) {
        Vector<PhotoCard> cards = new Vector<>();
        int next = 0;
        for (CalendarData template : templates) {
            ArrayList<ImageItem> cardImages = new ArrayList<>();
            PhotoCard card = new PhotoCard(template, cardImages);
            for (int j = 0; j < card.slots.size(); j++) {
                cardImages.add(next < images.size() ? images.get(next++) : null);
            }
            cards.add(card);
        }
        return cards;
    }
}
