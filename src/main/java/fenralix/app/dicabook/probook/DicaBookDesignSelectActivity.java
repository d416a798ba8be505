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

    @Override
    public String nextScreen() {
        return "fenralix.app.dicabook.probook.DicaBookSelectImageActivity";
    }
}
