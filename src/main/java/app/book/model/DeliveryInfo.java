package app.book.model;

import java.io.Serializable;

/**
 * The orderer's or the recipient's details of an order and the chosen pay method, handed from
 * screen to screen as an extra and stored in ORDER_INFO.
 */
public class DeliveryInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name = "";
    public String post1 = "";
    public String post2 = "";
    public String address = "";
    public String addressDetail = "";
    public String phone1 = "";
    public String phone2 = "";
    public String phone3 = "";
    public String email = "";
    public String memo = "";
    public int payMethod = 0;
}
