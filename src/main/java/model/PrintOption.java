package model;

import java.io.Serializable;

/**
 * Prints of one size with one combination of the four print options (bit3..bit0, each 1 when
 * chosen), and how many of them.
 */
public class PrintOption implements Serializable {
    public int sizeIndex;
    public int bit0;
    public int bit1;
    public int bit2;
    public int bit3;
    public int quantity;
}
