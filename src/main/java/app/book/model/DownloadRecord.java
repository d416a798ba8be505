/*
 * Serializable download record; status starts at 1 and retryCount at 0.
 */
package app.book.model;

import java.io.Serializable;

public class DownloadRecord implements Serializable {
	public int number;
	public int type;
	public long timestamp;
    public String name = "";
	public int status = 1;
	public int retryCount = 0;
}
