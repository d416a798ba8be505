/*
 * Serializable holder pairing a text label with an integer count.
 */
package app.book.model;

import java.io.Serializable;

public class Tag implements Serializable {
	public int count = 0;
	public String label = "";
}
