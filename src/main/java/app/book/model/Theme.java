/*
 * A plain theme record of id, title, subtitle and book style, with style defaulting to desk.
 */
package app.book.model;

import java.io.Serializable;

// Theme Data Class
// ====================================================================================================================
@SuppressWarnings("serial")
public class Theme implements Serializable{

    public int id = 0; // 아이디
    public String title = "";
    public String subtitle = "";
    public String style = "desk"; // 책 스타일
}
