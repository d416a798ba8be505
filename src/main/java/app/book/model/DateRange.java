/*
 * Serializable holder of a start year and month, end year and current year.
 */
package app.book.model;

import java.io.Serializable;

public class DateRange implements Serializable {
	public int startYear = 2015;
	public int startMonth = 11;
	public int endYear = 2016;

	public int currentYear = 2016;
}
