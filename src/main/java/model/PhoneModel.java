package model;

import java.io.Serializable;

/**
 * A phone model of the phone case catalog (mobilecover list): its code (layout files are
 * <case code>_<model code>.xml), its folder on the download server, its display name (the part
 * before '[' is shown) and its case type (1 hard case, else tough case).
 */
public class PhoneModel implements Serializable {
    public String code;
    public String folder;
    public String name;
    public int caseType;
}
