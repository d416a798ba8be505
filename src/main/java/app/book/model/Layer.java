/*
 * Base of the page layers, holding only the numeric type that each subclass sets in its
 * constructor: 2 for TextLayer, 3 for LabelLayer.
 */
package app.book.model;

public class Layer {
    public int type;

    public Layer() {
    }
}
