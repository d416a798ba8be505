/*
 * Loads the discount events that apply to the logged-in user into events, doing all the work
 * inside the constructor. The constructor returns early with events empty unless the user is
 * logged in and guest is "0". Otherwise it reads event XML cached in preferences, or, when none is
 * cached, downloads it from the event URL built from the stored user identifiers. The XML is
 * parsed with DOM. Event children of product_price become CartItem entries and event children of
 * delivery_price become CouponEvent entries. Any I/O, parser or null error is printed and stops
 * parsing, and the entries added so far are kept.
 */
package app.book.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.storage.FileDownloader;

public class EventChecker {
    /**
     * The base event-check address plus the user query parameters that the context constructor
     * appends; null after the no-argument constructor.
     */
    public String url;
    public EventList events;
    /**
     * The last direct child of the root named product_price. If there is none it stays null, and
     * the first event loop then throws NullPointerException, so neither event list is filled.
     */
    public Element productElement;
    public Element deliveryElement;

    /**
     * Builds an empty EventList without reading preferences or the network, and leaves url null.
     */
    public EventChecker() {
        new ArrayList<>();
        new ArrayList<>();
        events = new EventList();
    }

    public EventChecker(Context context) {
        new ArrayList<>();
        new ArrayList<>();
        FileDownloader.setContext(context);
        url = "https://app100.example//api/event.class.asp?mode=event_check&";
        events = new EventList();

        SharedPreferences prefs = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        // Check auto login
        if (prefs.getBoolean("loginstatus", false)) {
            // A missing guest key reads as "0", so the check passes. Any other value ends the
            // constructor with no events.
            if (!prefs.getString("guest", "0").equals("0")) return;
        } else return;

        // Each parameter takes an empty value when its preference is missing, giving for example
        // user_id=&sns_site=.
        url += ("user_id=" + prefs.getString("autologin_userid", ""));
        url += ("&sns_site=" + prefs.getString("user_sns_site", ""));
        url += ("&sns_id=" + prefs.getString("user_sns_id", ""));
        url += ("&sns_key=" + prefs.getString("user_sns_key", ""));
        url += ("&frkey=" + prefs.getString("friend_invitation", ""));

        InputStream remoteInputStream = null;
        ByteArrayInputStream byteInputStream = null;
        try {
            String temp = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getString("discount_event_xml", "");
            // Cached XML under discount_event_xml is used as it is, and no request is made. Only
            // an empty or missing cache starts the download, and the downloaded text is not saved
            // back here.
            if(temp.isEmpty()){
                remoteInputStream = FileDownloader.openStream(url);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] byteBuffer = new byte[1024];

                int length = 0;
                // Copies the response in 1024-byte chunks until read returns -1 at end of stream.
                while ((length = remoteInputStream.read(byteBuffer)) != -1) {
                    baos.write(byteBuffer, 0, length);
                }
                baos.flush();
                // Decodes with the platform default charset, the same one that getBytes uses
                // below, so the bytes given to the parser match what was read.
                temp = new String(baos.toByteArray());
                // Every newline, carriage return and tab is removed from the whole text, attribute
                // values included, before parsing.
                temp = temp.replace("\n", "");
                temp = temp.replace("\r", "");
                temp = temp.replace("\t", "");
            }
            byteInputStream = new ByteArrayInputStream(temp.getBytes());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities where the parser supports turning them off
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Element saveresults = builder.parse(byteInputStream).getDocumentElement();
            NodeList list = saveresults.getChildNodes();

            // Only direct children of the root are checked. If a name appears more than once, the
            // last one wins.
            for (int index = 0; index < list.getLength(); index++) {
                Node checkNode = list.item(index);
                if (checkNode.getNodeType() == Node.ELEMENT_NODE && checkNode.getNodeName().equals("product_price")) {
                    productElement = (Element) list.item(index);
                }
                if (checkNode.getNodeType() == Node.ELEMENT_NODE && checkNode.getNodeName().equals("delivery_price")) {
                    deliveryElement = (Element) list.item(index);
                }
            }

            for (int index = 0; index < productElement.getChildNodes().getLength(); index++) {
                Node checkNode = productElement.getChildNodes().item(index);
                if (checkNode.getNodeType() == Node.ELEMENT_NODE && checkNode.getNodeName().equals("event")) {
                    CartItem cartItem = new CartItem();
                    Element element = (Element) productElement.getChildNodes().item(index);
                    cartItem.size = element.getAttribute("size");
                    // A missing attribute reads as "", and parseInt then throws
                    // NumberFormatException, and that event is skipped.
                    try {
                    cartItem.discountPrice = Integer.parseInt(element.getAttribute("discount_price"));
                    cartItem.limitCount = Integer.parseInt(element.getAttribute("limit_count"));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    ((ArrayList) events.productEvents).add(cartItem);
                }
            }
            for (int index = 0; index < deliveryElement.getChildNodes().getLength(); index++) {
                if (deliveryElement.getChildNodes().item(index).getNodeType() == Node.ELEMENT_NODE && deliveryElement.getChildNodes().item(index).getNodeName().equals("event")) {
                    Element element = (Element) deliveryElement.getChildNodes().item(index);
                    CouponEvent coupon = new CouponEvent();
                    coupon.bookType = element.getAttribute("book_type");
                    coupon.size = element.getAttribute("size");
                    coupon.cover = element.getAttribute("cover");
                    try {
                    // The price is parsed only so that a non-numeric price skips the event; its
                    // value is not kept.
                    Integer.parseInt(element.getAttribute("price"));
                    coupon.couponUse = Integer.parseInt(element.getAttribute("coupon_use"));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    ((ArrayList) events.deliveryEvents).add(coupon);
                }
            }
        }
        catch (IOException | ParserConfigurationException | SAXException | NullPointerException e) {
            e.printStackTrace();
        }
        finally {
            if (remoteInputStream != null) {
                try {
                    remoteInputStream.close();
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
