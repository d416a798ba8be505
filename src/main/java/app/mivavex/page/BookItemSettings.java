/*
 * A serializable record of one book item's settings. The strings default to empty, lineCount to 3
 * and maskId to 0.
 */
package app.mivavex.page;

import java.io.Serializable;

public class BookItemSettings implements Serializable {
    public int index;
    public float scale;
    public String name = "";
    public String title = "";
    public int width;
    public int offsetX = 0;
    public String text = "";
    public int maskId = 0;
    public int lineCount = 3;
    public String content = "";
}
