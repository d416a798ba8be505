package fenralix.app.newphotobook;

import java.io.Serializable;

/**
 * A section of an ixritra design catalog, by name.
 */
public class PageItem implements Serializable {
    public String name = "";
}
