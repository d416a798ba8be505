package fenralix.app.ixritra;

/**
 * Run on the UI thread when a theme download has finished: refreshes the theme list so the row
 * shows its installed state.
 */
public class PageLayout implements Runnable {

    public final IxriTraThemeMainActivity.ThemeDownloadTask task;

    public PageLayout(IxriTraThemeMainActivity.ThemeDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        IxriTraThemeMainActivity activity = task.activity();
        IxriTraThemeMainActivity.reloadThemes(activity, activity.hotSelected, activity.onlyDownload);
        activity.adapter.notifyDataSetChanged();
    }
}
