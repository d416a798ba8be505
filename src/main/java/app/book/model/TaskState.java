/*
 * A serializable progress record of one task: its title, url, version, tag, priority, timestamp,
 * progress, status, retry count and collected messages.
 */
package app.book.model;

import java.io.Serializable;
import java.util.Vector;

public class TaskState implements Serializable {
    public String title = "";
    public String url = "";
    public int version = 1;
    public String tag = "";
    public int priority;
    public long timestamp;
    public float progress = 0.0f;
    public int status;
    public int retryCount = 0;
    public Vector<String> messages = new Vector<String>();
}
