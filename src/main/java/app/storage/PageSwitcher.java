package app.storage;

/**
 * Paging of a multi-page view (a guide dialog's pages): the screen that shows the pages is told
 * which page is now shown.
 */
public class PageSwitcher {

    /** Told each time another page is shown (0 is the first). */
    public interface PageChangeListener {
        void showPage(int pageIndex);
    }
}
