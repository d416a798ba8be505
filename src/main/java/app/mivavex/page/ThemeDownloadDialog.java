/*
 * Shows a dialog with a progress bar while a theme's files download. onCreate builds the window,
 * wires the close button and starts ThemeDownloadTask. In the background the task loads the
 * template entries for bookIndex and picks the one matching the theme, then downloads an XML file
 * and a thumbnail for each of its items. After a complete download, onPostExecute updates the
 * theme and saves it to the database. The close button cancels the task and dismisses the dialog.
 */
package app.mivavex.page;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.storage.FileDownloader;
import app.config.PathJoiner;
import app.loader.TemplateLoader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import fenralix.app.dicabook.BookItem;

import java.util.ArrayList;

import photo.db.MivaVexDbAdapter;
import fenralix.app.R;
import fenralix.app.mivavex.MivaVexThemeMainActivity;
import text.TextBuilder;

public class ThemeDownloadDialog extends Dialog {
    public Context context;
    public int bookIndex;
    public BookItemSettings theme = null;
    public String title = "";
    /**
     * Created and started in onCreate; the close button cancels it.
     */
    public ThemeDownloadTask downloadTask;

    public class ThemeDownloadTask extends AsyncTask<Void, Integer, Void> {
        public ProgressBar progressBar;
        public ArrayList<BookContentHolder> entryList;
        /**
         * Counts finished files across both kinds, and is the numerator of the published
         * percentage.
         */
        public int progress = 0;
        /**
         * Becomes true only after every item's two files; a cancel or an unmatched theme leaves it
         * false, so nothing is saved.
         */
        public boolean done = false;
        public BookContentHolder selectedEntry;

        ThemeDownloadTask() {
            this.entryList = new ArrayList<>();
        }

        // Downloads the XML and thumbnail file of every item of the theme
        public Void doInBackground(Void... paramVarArgs) {
            this.entryList = new TemplateLoader(ThemeDownloadDialog.this.context, bookIndex).load(ThemeDownloadDialog.this.context);
            // The key joins the theme's text, the type code and the title with "^", and must equal
            // an entry's title exactly.
            String n = theme.text + "^" + ImageUtils.typeCode(bookIndex) + "^" + theme.title;
            selectedEntry = null;
            // The first matching entry wins. If none matches, selectedEntry stays null and
            // nothing is downloaded or saved.
            for (int i = 0; i < entryList.size(); i++) {
                if (n.equals(entryList.get(i).title)) {
                    selectedEntry = entryList.get(i);
                    break;
                }
            }
            if (selectedEntry == null) {
                return null;
            }
            // Two files per item: with 3 items, total is 6 and the steps publish 16, 33, 50, 66,
            // 83, 100. With no items the loop never divides and done still becomes true.
            int total = selectedEntry.items.size() * 2;

            String path_xml = PathJoiner.join(new StringBuilder().append(StoragePaths.instagramDir), theme.title, "/xml/");
            String path_sample = PathJoiner.join(new StringBuilder().append(StoragePaths.instagramDir), theme.title, "/sample/");
            // Creates the theme folder before its xml and sample subfolders.
            ImageUtils.ensureDirectory(StoragePaths.instagramDir + theme.title);
            ImageUtils.ensureDirectory(path_xml);
            ImageUtils.ensureDirectory(path_sample);

            for (BookItem item : selectedEntry.items) {
                FileDownloader.download(TextBuilder.startingWith(path_xml), item.xmlName, MivaVexThemeMainActivity.baseUrl + theme.title + "/xml/" + item.xmlName);
                int progress = ++this.progress * 100 / total;
                publishProgress(new Integer[]{progress});

                // Thumbnails are fetched from the theme's "/thumb/" path but stored in its sample
                // folder.
                FileDownloader.download(TextBuilder.startingWith(path_sample), item.thumbName, MivaVexThemeMainActivity.baseUrl + theme.title + "/thumb/" + item.thumbName);
                progress = ++this.progress * 100 / total;
                publishProgress(new Integer[]{progress});

                // Checked once per item, after both its files, so a cancel during an item still
                // goes through that item's downloads.
                if (isCancelled()) {
                    return null;
                }
            }

            done = true;
            return null;
        }

        /**
         * Runs on the main thread; AsyncTask skips it for a cancelled task.
         */
        public void onPostExecute(Void result) {
            if (done) {
                // Sets lineCount to 0 and offsetX to 1 on the theme before it is saved.
                theme.lineCount = 0;
                theme.offsetX = 1;
                MivaVexDbAdapter themedb = new MivaVexDbAdapter(ThemeDownloadDialog.this.context);
                themedb.open();
                themedb.saveTheme(theme);
                // The adapter is closed through its themeHelper once the save is done.
                themedb.themeHelper.close();
            }
        }

        public void onPreExecute() {
            this.progressBar.setProgress(0);
            this.progressBar.setMax(100);
        }

        public void onProgressUpdate(Integer... values) {
            this.progressBar.setProgress(values[0]);
        }
    }

    public ThemeDownloadDialog(Context context, int bookIndex, BookItemSettings theme, String title) {
        super(context);
        this.context = context;
        this.bookIndex = bookIndex;
        this.theme = theme;
        this.title = title;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A colour of 0 is fully transparent, so only the layout's own background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Touches outside the dialog do not dismiss it, which leaves the close button as the
        // on-screen way out.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dlg_theme_download);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                downloadTask.cancel(true);
                dismiss();
            }
        });
        ((TextView) findViewById(R.id.txtDesc)).setText(this.title);
        this.downloadTask = new ThemeDownloadTask();
        // The bar must be set before execute, because onPreExecute, which runs on execute, resets
        // it.
        this.downloadTask.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.downloadTask.execute(new Void[0]);
    }
}
