package app.book.model;

import java.io.Serializable;

/**
 * One phone case of the case list: its id (file prefix, also caseId), its folder on the case
 * service (path), name, type (1 hard, 2 bumper), picture, prices (list, selling, discount; as
 * the list gives them) and options, and the phone sizes and label it is offered with.
 */
public class CaseInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String id = "";
    public String caseId = "";
    public String path = "";
    public String name = "";
    public int caseType = 1;
    public String imageUrl = "";
    public String listPrice = "";
    public String sellingPrice = "";
    public String discountPrice = "";
    public String options = "";
    public String size = "";
    public String label = "";
    /** The case's version, hot flag and description, as the case list gives them. */
    public String version = "";
    public String hot = "";
    public String desc = "";
}
