package frame;

import java.io.Serializable;

/** A photo frame of the cart: frame type, description shown in the cart and its price. */
public class FrameProduct implements Serializable {
    public int frameType;
    public String description;
    public int price;
}
