package print;

import java.io.Serializable;

/** A printed design product: size code, design id and design name. */
public class PrintDesign implements Serializable {
    public String sizeCode;
    public String designId;
    public String designName;
}
