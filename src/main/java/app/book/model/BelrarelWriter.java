package app.book.model;

import android.content.Context;

import org.w3c.dom.Node;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The belrarel.xml package of a calendar: a PackageWriter that takes each page from the page XML
 * file the calendar page wrote for the upload (CalendarPage.prepare, pageFile).
 */
public class BelrarelWriter extends PackageWriter {

    /** Root element of the page file read last; null when it was missing or could not be parsed. */
    public Node rootNode;

    public BelrarelWriter(Context context) {
        super(context);
    }

    /**
     * Reads the page file and adds its page to the package. False when the file is missing or
     * unreadable, or the page is refused; nothing is added then.
     */
    public boolean isWritten(String pageFile) {
        rootNode = null;
        if (pageFile == null || !new File(pageFile).isFile()) {
            return false;
        }
        try {
            rootNode = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(pageFile)).getDocumentElement();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return addPage(rootNode);
    }
}
