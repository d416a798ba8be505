package fenralix.app.dicabook.probook;

/**
 * Design selection of the pro book (products 22 and 23): as the DicaBook one, handing the new book
 * to the pro book photo selection.
 */
public class DicaBookDesignSelectActivity extends fenralix.app.dicabook.DicaBookDesignSelectActivity {

    /** Holds the screen for DesignSelectRefresher, which refreshes its list on the UI thread. */
    public static class DesignLoader {
        public final DicaBookDesignSelectActivity activity;

        public DesignLoader(DicaBookDesignSelectActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * The design's files are fetched first. The photo selection reads the book's pages (their photo slots, one per spread) from its static
     * bookPages and the layout list of the book service (oh.CalendarData, as the simple book's update
     * screen) from extra "Layout".
     */
    @Override
    public void prepare(book.DicaBookData book, android.content.Intent intent) {
        // The design's files, fetched where the simple book's update screen keeps them (none here fetches them later).
        String service = "https://app100.ixritra.example/download/simplebook_v2/";
        for (fenralix.app.dicabook.BookItem.BackgroundItem item : book.bookItem.backgroundItems) {
            if (!new java.io.File(app.storage.StoragePaths.dicaBookV2BackgroundDir + item.backgroundFile).exists()) {
                app.storage.FileDownloader.download(app.storage.StoragePaths.dicaBookV2BackgroundDir, item.backgroundFile, service + "background/" + item.backgroundFile);
            }
            if (!new java.io.File(app.storage.StoragePaths.dicaBookV2LayoutDir + item.layoutFile).exists()) {
                app.storage.FileDownloader.download(app.storage.StoragePaths.dicaBookV2LayoutDir, item.layoutFile, service + "layout/" + item.layoutFile);
            }
        }
        java.util.Vector<fenralix.app.dicabook.BookPage> pages = book.getPages(this, true);
        // The pro book shows totalPages / 2 + 2 spreads, one more inner page than getPages reads.
        while (pages.size() < book.totalPages / 2 + 2) {
            pages.add(book.getPage(7, (pages.size() - 1) % 8 + 1));
            book.maxPhotos += pages.lastElement().frames.size();
        }
        DicaBookSelectImageActivity.bookPages = pages;
        intent.putExtra("Layout", new oh.CalendarData(this, book.productCode, "11").layoutInfo);
    }

    @Override
    public String nextScreen() {
        return "fenralix.app.dicabook.probook.DicaBookSelectImageActivity";
    }
}
