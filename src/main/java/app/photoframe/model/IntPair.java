package app.photoframe.model;

import java.io.Serializable;

/**
 * A simple class to represent a pair of integers.
 */
public class IntPair implements Serializable {
    /**
     * Both values are zero until they are set.
     */
    public int first = 0;
    public int second = 0;
}
