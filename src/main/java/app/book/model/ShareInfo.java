/*
 * The title and message of a share, which default to empty, and an id that stays null until set.
 */
package app.book.model;

import java.io.Serializable;

public class ShareInfo implements Serializable {
    public String title = "";
    public String message = "";
    public String id;

    public ShareInfo() {}
}
