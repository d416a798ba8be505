package model;

import java.io.Serializable;

/**
 * One case kind of the phone-case line, as the case-type list names it (CydaVanUpdater.loadCaseTypes).
 * Its code and a phone model's code name the case layout file: {code}_{model code}.xml.
 */
public class CaseType implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The case kind's code (first part of its layout file names). */
    public String code = "";
}
