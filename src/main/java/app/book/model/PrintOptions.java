/*
 * Serializable settings for one print job: its display text, link, type, quality, paper, copies,
 * note, discount, file size and ratio. quality and copies start at 1 and the others start empty or
 * zero.
 */
package app.book.model;

import java.io.Serializable;

public class PrintOptions implements Serializable {
    public String title = "";
    public String subtitle = "";
    public String url = "";
    public int type;
    public int quality = 1;
    public String code = "";
    public String paperType = "";
    public int copies = 1;
    public String note = "";
    public int discount = 0;
    public long fileSize;

    public float ratio;
    public int count;

    public PrintOptions() {}
}
