package themes;

import java.io.Serializable;

/** A design category tab: its code, its name and the tab images when chosen or not. */
public class Category implements Serializable {
    public String code = "";
    public String name = "";
    public String normalImage = "";
    public String selectedImage = "";
}
