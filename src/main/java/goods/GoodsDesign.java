package goods;

import java.io.Serializable;

/** A goods product's design: size code, design id and design name. */
public class GoodsDesign implements Serializable {
    public String sizeCode;
    public String designId;
    public String designName;
}
