/*
 * Holds one downloadable design entry, filled from a JSON object by reading its required keys in a
 * fixed order.
 */
package app.book.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ContentItem implements Serializable {

    public static final long serialVersionUID = 1L;
	
    // Variables
    // ======================================================================================
    public int id = 0;
    public String name = "";
    public String path = "";
    public String type = "";
    public double size = 0;
    public int version = 0;
    public int sort = 0;
    public String imageFile = "";
    public String xmlFile = "";
    /** The design's content code, as an order's content info names it (metal frames). */
    public String code = "";


    // Constructors
    // ======================================================================================
    public ContentItem() {}

    /**
     * Any missing or mistyped key throws and is swallowed, so fields read before it keep their
     * values and the rest keep their defaults. With no version key, id through size are set while
     * version, sort, imageFile and xmlFile stay 0 or empty. code is never read here.
     */
    public ContentItem(JSONObject obj) {
        try {
            id = obj.getInt( "id" );
            name = obj.getString( "name" );
            path = obj.getString( "path" );
            type = obj.getString( "type" );
            size = obj.getDouble( "size" );
            version = obj.getInt( "version" );
            sort = obj.getInt( "sort" );
            imageFile = obj.getString( "img" );
            xmlFile = obj.getString( "xml" );
        }
        catch( Exception ex ) {
        }
    }
}
