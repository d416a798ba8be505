/*
 * Shows the photo-book themes for one cover size as a list grouped into categories, and lets the
 * user download, update, delete or choose a theme. On the first resume, refreshHandler waits for a
 * display width and starts ThemeLoadTask. That task merges the server list from ThemeLoader2 with
 * the rows from ThemeDatabase2 into savedThemes. reloadThemes then sorts that list and splits it
 * into themesByCategory, which ThemeAdapter reads through categoryIndex. Each download is a
 * ThemeDownloadTask, counted in activeDownloads and listed in downloadTasks. Choosing a theme
 * either returns it to the caller or, when themeName is "-1", starts a new book through photo
 * selection and then the cover screen.
 */
package fenralix.app.ixritra;

import photo.db.ThemeDatabase2;
import app.upload.ConfirmDialog;
import app.upload.LoadingDialog;
import app.storage.FileDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;
import app.cydavan.ThemeLoader2;
import app.book.model.AlbumLayout;
import app.book.model.BookAssets;
import app.book.model.SelectedPhotos;
import app.book.model.ShareInfo;
import app.book.model.TextSettings;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import ixritra.ui.ThemeSettingDialog;
import app.aluminum.util.MathHelper;
import app.aluminum.util.ThumbnailLoader;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Each row is a TextSettings whose padding field holds the row status: 0 shows the use label (and,
 * for a new book, the delete icon), 1 the update label, 3 the download label, and 5 hides the
 * button and shows the progress layout while a download runs.
 */
public class IxriTraThemeMainActivity extends PhotoActivity implements View.OnClickListener {
    /**
     * Working list of merged themes. reloadThemes points it at savedThemes or dbThemes without
     * copying, so sorting it reorders whichever list it refers to at that moment.
     */
    public ArrayList<TextSettings> displayedThemes = new ArrayList<>();
    /**
     * Category list from ThemeLoader2. Its order sets the order of themesByCategory, and each
     * ShareInfo id is matched against a theme's fontName.
     */
    public ArrayList<ShareInfo> categories = new ArrayList<>();
    /**
     * Holds one list per entry of categories, at the same index. reloadThemes rebuilds it, and the
     * adapter, the download task and the detail result read it through categoryIndex.
     */
    public ArrayList<ArrayList<TextSettings>> themesByCategory = new ArrayList<>();
    public LinearLayout categoryLayout;
    public ListView listView;
    public ThemeAdapter adapter;
    /**
     * The book being started. It is built from the chosen theme and passed as the PHOTO_BOOK extra
     * to photo selection and then to the cover screen.
     */
    public AlbumLayout ixriTra;

    /**
     * Index into themesByCategory for the rows on screen. It must stay below
     * themesByCategory.size() once lists exist, since getView indexes with it directly.
     */
    public int categoryIndex;

    /**
     * Theme memo from the launching intent. The row whose memo equals it shows the selection mark,
     * and the value "-1" means a new book is being made.
     */
    public String themeName;
    /**
     * Full merge result of the last ThemeLoadTask, shown when onlyDownload is false.
     */
    public ArrayList<TextSettings> savedThemes = new ArrayList<>();
    /**
     * Themes stored in ThemeDatabase2 for coverSize. reloadThemes rereads them, and they are shown
     * alone when onlyDownload is true.
     */
    public ArrayList<TextSettings> dbThemes = new ArrayList<>();
    /**
     * Server themes from the last load. A finished download searches them with
     * ThemeLoader2.findRelatedThemes.
     */
    public ArrayList<TextSettings> serverThemes = new ArrayList<>();

    /**
     * True when themeName is "-1". Choosing a theme then opens photo selection instead of
     * returning a result, and the rows show the photo count and the delete icon.
     */
    public boolean isNewGo;
    /**
     * Running download tasks. Each task removes itself in onPostExecute or onCancelled, and
     * cancelAllDownloads walks this list.
     */
    public ArrayList<ThemeDownloadTask> downloadTasks = new ArrayList<>();
    /**
     * Settings that the settings dialog edits. hotSelected sorts by style, otherwise the list is
     * sorted by colorIndex, and onlyDownload limits the list to database themes.
     */
    public boolean hotSelected = true;
    public boolean onlyDownload = false;
    /**
     * Number of downloads between onPreExecute and onPostExecute or onCancelled. While it is above
     * zero, leaving the screen or choosing a theme asks the user to cancel them first.
     */
    public int activeDownloads = 0;

    /**
     * coverSizeStr and coverType are derived from coverSize in onCreate. They pick the preview
     * image, the merge rules and the ThemeLoader2 request.
     */
    public String coverSizeStr = "";
    public String coverType = "";
    /**
     * Cover size code from the CoverSize extra, 3 by default. It is also an index into
     * StoragePaths.pageCounts, so it must be in range for that array.
     */
    public int coverSize = 3;

    /**
     * Reads the launch extras and wires the views. Loading the themes waits for onResume, so
     * nothing is fetched here.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.ixritra_theme_main);

        coverSize = getIntent().getIntExtra("CoverSize", 3);
        coverType = ImageUtils.coverTypeFor(coverSize);
        coverSizeStr = ImageUtils.coverSizeFor(coverSize);

        themeName = getIntent().getStringExtra("themeName");
        // themeName must be present in the intent, because equals is called on it directly.
        if (themeName.equals("-1")) {
            isNewGo = true;
        } else {
            isNewGo = false;
        }

        findViewById(R.id.btn_setting).setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);

        categoryLayout = (LinearLayout) findViewById(R.id.layoutCategory);
        // Starts on the first category. The adapter reads it once themesByCategory has lists.
        categoryIndex = 0;

        listView = (ListView) findViewById(R.id.layoutList);
        // The adapter starts empty, because getCount returns 0 while themesByCategory has no
        // lists.
        adapter = new ThemeAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads only when no themes or no categories are held, so returning from the detail or
        // photo screens keeps the current list. The handler puts the load off until the display
        // has a width.
        if (displayedThemes.size() == 0 || categories.size() == 0) {
            refreshHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same check for running downloads as the back button.
        exitWithConfirm();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            exitWithConfirm();
        } else if (v.getId() == R.id.btn_setting) {

            // The dialog is seeded with the current settings. On dismiss its fields are read back,
            // the lists are regrouped and the adapter is refreshed, whether or not anything
            // changed.
            ThemeSettingDialog settingDialog = new ThemeSettingDialog(this);
            settingDialog.hotSelected = hotSelected;
            settingDialog.onlyDownload = onlyDownload;
            settingDialog.show();

            settingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogObject) {
                    ThemeSettingDialog settingDialog = (ThemeSettingDialog) dialogObject;
                    hotSelected = settingDialog.hotSelected;
                    onlyDownload = settingDialog.onlyDownload;

                    // Regroups from the database and savedThemes without asking the server again.
                    reloadThemes(IxriTraThemeMainActivity.this, hotSelected, onlyDownload);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            });

        }
    }

    /**
     * Finishes at once when no download runs. Otherwise it asks first; on confirm it cancels every
     * task and then finishes, and on decline the screen and its downloads stay as they are.
     */
    public final void exitWithConfirm() {
        if (activeDownloads > 0) {
            final ConfirmDialog confirmDialog = new ConfirmDialog(this, "다운로드중인 디자인이 있습니다.\n다운로드를 취소하시겠습니까?");
            confirmDialog.show();
            confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogObject) {
                    ConfirmDialog dialog = (ConfirmDialog) dialogObject;
                    if (dialog.confirmed) {
                        cancelAllDownloads(IxriTraThemeMainActivity.this);
                        finish();
                    }
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Two requests are handled: 10 comes back from the theme detail screen with the chosen
        // theme, and 11 comes back from photo selection with the filled book. Any result other
        // than RESULT_OK is ignored.
        if (resultCode != RESULT_OK)
            return;

        if (reqCode == 10) // ThemeDetail
        {
            // POS is the row position in the current category, 0 by default.
            int pos = data.getIntExtra("POS", 0);
            TextSettings theme = (TextSettings) data.getSerializableExtra("theme");
            boolean changed = data.getBooleanExtra("changed", false);

            if (resultCode == RESULT_OK) {
                if (isNewGo) {
                    // The new book takes its mode from coverSize, its photo count from
                    // StoragePaths.pageCounts at that index, pageCount from theme.index, name from
                    // theme.memo and layoutType from theme.repeatCount.
                    ixriTra = new AlbumLayout();
                    ixriTra.layoutMode = coverSize;
                    ixriTra.photoCount = StoragePaths.pageCounts[ixriTra.layoutMode];
                    ixriTra.pageCount = theme.index;
                    ixriTra.name = theme.memo;
                    ixriTra.layoutType = theme.repeatCount;
                    // SelectedPhotos.selected is shared static state, so it is cleared before
                    // photo selection, which then starts with no photos picked.
                    SelectedPhotos.selected.clear();
                    final Intent intent = new Intent(this, PhotoSelectMainActivity.class);
                    intent.putExtra("PHOTO_BOOK", ixriTra);
                    intent.putExtra("NEW_MAKE", isNewGo);

                    startActivityForResult(intent, 11);
                } else {
                    // For an existing book, memo, repeatCount and display text go back to the
                    // caller under the keys themename, islocal and strthemename, and the screen
                    // closes without animation.
                    Intent it = new Intent();
                    it.putExtra("themename", theme.memo);
                    it.putExtra("islocal", theme.repeatCount);
                    it.putExtra("strthemename", theme.text);
                    setResult(RESULT_OK, it);
                    finish();
                    overridePendingTransition(0, 0);
                }
            } else if (changed) {
                // Replaces the row with the theme edited on the detail screen and redraws the
                // list.
                themesByCategory.get(categoryIndex).set(pos, theme);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } else if (reqCode == 11) {
            // The book returned by photo selection goes on to the cover screen. This screen
            // finishes, so it is no longer on the back stack.
            ixriTra = (AlbumLayout) data.getSerializableExtra("PHOTO_BOOK");

            Intent in = new Intent(IxriTraThemeMainActivity.this, IxriTraCoverActivity.class);
            in.putExtra("PHOTO_BOOK", ixriTra);
            in.putExtra("NEW_MAKE", isNewGo);
            startActivity(in);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /*********
     * Theme Downloader
     *******/
    public class ThemeDownloadTask extends AsyncTask<Void, Integer, Void> {
        /** The screen the task runs for. */
        public IxriTraThemeMainActivity activity() {
            return IxriTraThemeMainActivity.this;
        }

        /**
         * Row position within the current category. It must be set before execute, because
         * onPreExecute reads the theme through it.
         */
        public int position = 0;
        /**
         * Progress bar of the row. onPreExecute sets its maximum, and each finished step moves it
         * by one.
         */
        public ProgressBar progressBar;
        /**
         * Steps finished so far, published after each file and after each set of backgrounds.
         */
        public int progressCount = 0;
        /**
         * Set only when downloadFiles reaches its end without a cancel return. onPostExecute
         * records the install only in that case.
         */
        public boolean complete = false;
        public TextSettings theme;
        /**
         * Row status before the download began (1 to 4). onCancelled puts it back.
         */
        public int previousStatus;

        @Override
        public void onPreExecute() {
            // The theme is resolved on the UI thread before the work starts. A later change of
            // categoryIndex or of the lists therefore does not change which theme this task
            // downloads.
            theme = themesByCategory.get(categoryIndex).get(position);
            // Counted here and released in onPostExecute or onCancelled, which keeps
            // activeDownloads equal to the number of unfinished tasks.
            activeDownloads++;

            // Creates the theme folder first and then its xml subfolder, because mkdir makes only
            // one level and the second call needs the parent to exist.
            File themeDir = new File(StoragePaths.themeDir + "/" + theme.memo);
            if (!themeDir.isDirectory()) {
                themeDir.mkdir();
            }

            File xmlDir = new File(StoragePaths.themeDir + "/" + theme.memo + "/xml");
            if (!xmlDir.isDirectory()) {
                xmlDir.mkdir();
            }

            // Starts the bar at zero before its maximum is chosen.
            progressBar.setProgress(0);

            // total number of progress steps for each book type
            if (theme.fillColor == 68) {
                // 45 = ten layout files × 2 steps + eleven pages × 2 steps + three shadow images ×
                // 1 step. This matches the publishProgress calls of the first file set in
                // downloadFiles.
                progressBar.setMax(45);
            } else if (theme.fillColor == 66
                    || theme.fillColor == 88
                    || theme.fillColor == 1010
                    || theme.fillColor == 1212) {
                // 62 = nineteen layout files × 2 steps + two shadow images × 1 step + eleven pages
                // × 2 steps. This matches the publishProgress calls of the second file set.
                progressBar.setMax(62);
            }

            // The counter restarts with the bar, so each published value lines up with the maximum
            // set above.
            progressCount = 0;
        }

        @Override
        public Void doInBackground(Void... params) {
            // All network and file work runs off the UI thread. The return value is unused, and
            // completion is signalled through complete.
            downloadFiles();
            return null;
        }

        /**
         * Downloads the XML layout files of the theme in a fixed order. After each file,
         * BookAssets is given that file's local path and fetches its backgrounds. Each XML file
         * counts as two progress steps and each shadow image as one. isCancelled is checked
         * between files, so a cancel takes effect at the next check and not in the middle of a
         * file.
         */
        public Void downloadFiles() {
            FileDownloader.setContext(IxriTraThemeMainActivity.this);

            // Remote folder of the theme's XML files. Each file name is joined to it with
            // MathHelper.concat.
            String thumbnailUrl = "https://app.ixritra.example/" + "/download/ixritra0617/" + theme.memo + "/xml/";

            // Local folder for the XML files, under StoragePaths.themeDir and the theme memo.
            String thumbnailPath = StoragePaths.themeDir + theme.memo + "/xml/";

            FileDownloader.setContext(IxriTraThemeMainActivity.this);
            String shadowUrl = "https://app.ixritra.example/" + "/download/ixritra0617/shadow/";

            // All themes share one shadow folder, so each shadow file name carries theme.memo.
            String shadowPath = StoragePaths.themeDir + "/shadow/";
            // Relative path that BookAssets uses to find the XML file just saved.
            String assetsPath = "/theme/" + theme.memo + "/xml/";

            // Type code 68 selects the first file set, and 66, 88, 1010 and 1212 share the second.
            // A theme with any other code downloads nothing and still reaches complete.
            if (theme.fillColor == 68) {
                if (isCancelled()) return null;

                // First set: cover and preview layouts for each size prefix, then prolog, epilog,
                // epilog_off, eleven numbered pages and three shadow images.
                String fileName = "5x7_app_" + theme.memo + "_cover001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                // BookAssets gets the path of the file saved on the line before, so the download
                // has to come first.
                BookAssets background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "5x7_app_" + theme.memo + "_cover_s001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                fileName = "6x8_app_" + theme.memo + "_cover001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "6x8_app_" + theme.memo + "_preview001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "6x8_app_" + theme.memo + "_preview_s001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "6x8S_app_" + theme.memo + "_cover001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "6x8S_app_" + theme.memo + "_cover_s001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "8x11_app_" + theme.memo + "_prolog001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "8x11_app_" + theme.memo + "_epilog001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "8x11_app_" + theme.memo + "_epilog_off001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                // Pages 1 to 11. %03d pads the number, so page 7 becomes page007 in the file name.
                for (int i = 1; i <= 11; i++) {
                    if (isCancelled()) return null;

                    fileName = String.format("8x11_app_" + theme.memo + "_page%03d.xml", i);
                    FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                    publishProgress(++progressCount);

                    background = new BookAssets(
                            IxriTraThemeMainActivity.this,
                            theme.memo,
                            MathHelper.concat(assetsPath, fileName)
                    );
                    background.downloadBackground();

                    publishProgress(++progressCount);
                }

                if (isCancelled()) return null;

                // The three shadow images, one step each, bring the count to 45.
                fileName = "big_hard_shadow" + theme.memo + ".png";
                FileDownloader.download(shadowPath, fileName, MathHelper.concat(shadowUrl, fileName));

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "big_soft_shadow" + theme.memo + ".png";
                FileDownloader.download(shadowPath, fileName, MathHelper.concat(shadowUrl, fileName));

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "ixritra_paper_shadow_app" + theme.memo + ".png";
                FileDownloader.download(shadowPath, fileName, MathHelper.concat(shadowUrl, fileName));

                publishProgress(++progressCount);
            } else if (theme.fillColor == 66
                    || theme.fillColor == 88
                    || theme.fillColor == 1010
                    || theme.fillColor == 1212) {
                if (isCancelled()) return null;

                // Second set: cover and preview layouts for the 12x12H, 10x10, 8x8, 8x8S, 6x6H and
                // 6x6 prefixes, then prolog, epilog and epilog_off.
                String fileName = "12x12H_app_" + theme.memo + "_cover001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                BookAssets background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "12x12H_app_" + theme.memo + "_preview001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "12x12H_app_" + theme.memo + "_preview_s001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "10x10_app_" + theme.memo + "_cover001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "10x10_app_" + theme.memo + "_preview001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "10x10_app_" + theme.memo + "_preview_s001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "8x8_app_" + theme.memo + "_preview001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "8x8_app_" + theme.memo + "_cover001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "8x8_app_" + theme.memo + "_preview_s001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "8x8S_app_" + theme.memo + "_cover001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "8x8S_app_" + theme.memo + "_cover_s001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "6x6H_app_" + theme.memo + "_preview001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "6x6H_app_" + theme.memo + "_cover001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "6x6H_app_" + theme.memo + "_preview_s001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "6x6_app_" + theme.memo + "_cover001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "6x6_app_" + theme.memo + "_cover_s001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "10x10_app_" + theme.memo + "_prolog001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "10x10_app_" + theme.memo + "_epilog001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "10x10_app_" + theme.memo + "_epilog_off001.xml";
                FileDownloader.download(thumbnailPath, fileName, MathHelper.concat(thumbnailUrl, fileName));

                publishProgress(++progressCount);

                background = new BookAssets(IxriTraThemeMainActivity.this, theme.memo, MathHelper.concat(assetsPath, fileName));
                background.downloadBackground();

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                // In this set the two shadow images come before the pages, and they take steps 39
                // and 40.
                fileName = "big_88_shadow" + theme.memo + ".png";
                FileDownloader.download(shadowPath, fileName, MathHelper.concat(shadowUrl, fileName));

                publishProgress(++progressCount);

                if (isCancelled()) return null;

                fileName = "ixritra_paper_88_shadow_app" + theme.memo + ".png";
                FileDownloader.download(shadowPath, fileName, MathHelper.concat(shadowUrl, fileName));

                publishProgress(++progressCount);

                // Eleven pages, with an extra cancel check between each file and its backgrounds.
                for (int i = 1; i <= 11; i++) {
                    if (isCancelled()) return null;

                    fileName = String.format("10x10_app_" + theme.memo + "_page%03d.xml", i);
                    FileDownloader.download(
                            thumbnailPath, fileName,
                            MathHelper.concat(thumbnailUrl, fileName)
                    );

                    publishProgress(++progressCount);

                    if (isCancelled()) return null;

                    background = new BookAssets(
                            IxriTraThemeMainActivity.this, theme.memo,
                            MathHelper.concat(assetsPath, fileName)
                    );
                    background.downloadBackground();

                    publishProgress(++progressCount);
                }
            }

            // Reached only when no cancel check returned early.
            complete = true;

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // Runs on the UI thread with the latest step count.
            progressBar.setProgress(values[0]);
        }

        @Override
        public void onPostExecute(Void result) {
            // When the files are complete, each theme that ThemeLoader2.findRelatedThemes links to
            // this one in serverThemes is saved to the database with status 0, repeatCount 2 and
            // count 2. The database is closed before the UI is updated.
            if (complete) {
                Log.d("TEST", "count=" + progressCount);
                ArrayList<TextSettings> associatedThemes = new ArrayList<>();
                associatedThemes = ThemeLoader2.findRelatedThemes(
                        theme, serverThemes
                );

                ThemeDatabase2 themeDbHelper = new ThemeDatabase2(IxriTraThemeMainActivity.this);
                themeDbHelper.open();

                for (TextSettings t : associatedThemes) {
                    t.padding = 0;
                    t.repeatCount = 2;
                    t.count = 2;
                    themeDbHelper.updateTheme(t);
                }
                themeDbHelper.openHelper.close();

                // PageLayout gets this task and runs on the UI thread after the database is
                // updated.
                runOnUiThread(new PageLayout(this));

                if (isCancelled()) return;
            }

            // Releases the task's slot and list entry whether or not the files finished.
            activeDownloads--;

            downloadTasks.remove(this);
        }

        @Override
        public void onCancelled(Void result) {
            // A cancelled task gets no onPostExecute, so the row status, the counter and the task
            // list are restored here.
            theme.padding = previousStatus;
            activeDownloads--;
            downloadTasks.remove(this);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Draws the rows of the current category and turns taps into downloads, deletes, detail views
     * or theme choices. Each listener reads the row position and views from tags set in getView,
     * so a recycled row acts on the position it last displayed.
     */
    public class ThemeAdapter extends BaseAdapter {
        /**
         * Rebound to the current category in getCount and getView. The click handlers use whatever
         * list it holds at the moment of the tap.
         */
        public ArrayList<TextSettings> themes = new ArrayList<>();
        public LayoutInflater inflater
                = (LayoutInflater) IxriTraThemeMainActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            // Before the first load there are no categories, so the initial empty list gives a
            // count of 0.
            if (themesByCategory.size() != 0) {
                themes = themesByCategory.get(categoryIndex);
            }
            return themes.size();
        }

        @Override
        public Object getItem(int pos) {
            // Rows are read from themes by position, so this lookup is not used for them.
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row keeps its earlier visibility settings, so every view below is set
            // again for the new position.
            if (view == null) {
                view = inflater.inflate(R.layout.ixritra_theme_main_item, null);
            }

            // Rebinding here keeps the list in step with categoryIndex.
            themes = themesByCategory.get(categoryIndex);
            final TextSettings theme = themes.get(position);

            // Marks the row of the theme the screen was opened with.
            if (theme.memo.equals(themeName)) {
                view.findViewById(R.id.theme_select).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.theme_select).setVisibility(View.GONE);
            }

            TextView text = (TextView) view.findViewById(R.id.txtTitle);
            text.setText(theme.text);

            // For a new book, the row shows the photo count label built from theme.index, and
            // installed themes (status 0) also show the delete icon.
            if (isNewGo) {
                view.findViewById(R.id.txtImgCnt).setVisibility(View.VISIBLE);
                text = (TextView) view.findViewById(R.id.txtImgCnt);
                StringBuilder sb = new StringBuilder();
                sb.append("(사진 ");
                sb.append(theme.index);
                sb.append("장~)");
                text.setText(sb.toString());

                if (theme.padding == 0)
                    view.findViewById(R.id.theme_delete).setVisibility(View.VISIBLE);
                else
                    view.findViewById(R.id.theme_delete).setVisibility(View.GONE);

            } else {
                view.findViewById(R.id.txtImgCnt).setVisibility(View.GONE);
                view.findViewById(R.id.theme_delete).setVisibility(View.GONE);
            }

            // The position and the row view are stored on the delete icon, so its listener finds
            // both after recycling.
            view.findViewById(R.id.theme_delete).setTag(position);
            view.findViewById(R.id.theme_delete).setTag(R.string.KEY_PARAM_2, view);
            view.findViewById(R.id.theme_delete).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On confirm, the listener deletes the database row whose path is the
                            // theme memo and whose type is its fillColor. It then resets this
                            // row's button to the download label, hides the icon and runs
                            // ThemeLoadTask again to rebuild every list.
                            int position = (Integer) v.getTag();
                            final TextSettings selectedTheme = themes.get(position);
                            final View convertView = (View) v.getTag(R.string.KEY_PARAM_2);

                            final ConfirmDialog confirmDialog = new ConfirmDialog(
                                    IxriTraThemeMainActivity.this,
                                    "테마를 삭제하시겠습니까?\n(삭제후 재설치 가능)"
                            );
                            confirmDialog.show();
                            confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface object) {
                                    ConfirmDialog dlg = (ConfirmDialog) object;
                                    if (dlg.confirmed) {
                                        ThemeDatabase2.ThemeDatabaseHelper dbHelper = new ThemeDatabase2.ThemeDatabaseHelper(IxriTraThemeMainActivity.this);
                                        SQLiteDatabase writeDb = dbHelper.getWritableDatabase();
                                        // memo is bound as an argument, while fillColor is an int
                                        // and is added to the clause directly.
                                        String whereClause = "path=? and type=" + selectedTheme.fillColor;
                                        writeDb.delete("THEME_INFO", whereClause, new String[]{selectedTheme.memo});
                                        dbHelper.close();

                                        ((Button) convertView.findViewById(R.id.btnTheme)).setText("다운로드");
                                        ((Button) convertView.findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
                                        convertView.findViewById(R.id.theme_delete).setVisibility(View.GONE);

                                        new ThemeLoadTask().execute();
                                    }
                                }
                            });
                        }
                    }
            );

            Button btn = (Button) view.findViewById(R.id.btnTheme);
            // padding is the row status: 1 shows the update label, 0 the use label, 3 the download
            // label, and 5 hides the button and shows the download layout. Any other value leaves
            // these views as the recycled row had them.
            int selectStatus = theme.padding;
            if (selectStatus == 1) {
                btn.setText("업데이트");
                btn.setVisibility(View.VISIBLE);
                btn.setTextColor(Color.WHITE);
                view.findViewById(R.id.layoutDownload).setVisibility(View.GONE);
            } else if (selectStatus == 0) {
                btn.setText("사용하기");
                btn.setVisibility(View.VISIBLE);
                btn.setTextColor(Color.WHITE);
                view.findViewById(R.id.layoutDownload).setVisibility(View.GONE);
            } else if (selectStatus == 3) {
                btn.setText("다운로드");
                btn.setTextColor(Color.WHITE);
                btn.setVisibility(View.VISIBLE);
                view.findViewById(R.id.layoutDownload).setVisibility(View.GONE);
            } else if (selectStatus == 5) {
                btn.setVisibility(View.GONE);
                view.findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
            }

            // The position, progress bar and row view are stored as tags, so the listener reaches
            // the right bar even in a recycled row.
            btn.setTag(position);
            btn.setTag(R.string.KEY_PARAM_1, view.findViewById(R.id.progressBar));
            btn.setTag(R.string.KEY_PARAM_2, view);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    ProgressBar progressBar = (ProgressBar) v.getTag(R.string.KEY_PARAM_1);
                    View convertView = (View) v.getTag(R.string.KEY_PARAM_2);

                    final TextSettings selectedTheme = themes.get(position);
                    TextSettings theme = selectedTheme;
                    int state = selectedTheme.padding;
                    // Statuses 1 to 4 start a download. The row switches to status 5 at once, so a
                    // second tap does nothing, and the old status is stored so that onCancelled
                    // can put it back.
                    if (state > 0 && state < 5) {
                        theme.padding = 5;
                        convertView.findViewById(R.id.btnTheme).setVisibility(View.GONE);
                        convertView.findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);

                        ThemeDownloadTask task = new ThemeDownloadTask();
                        task.position = position;
                        task.progressBar = progressBar;
                        task.previousStatus = state;
                        // execute and add both run on the UI thread, so the task is in
                        // downloadTasks before any of its callbacks can remove it.
                        task.execute();
                        downloadTasks.add(task);
                    }
                    // Status 0 chooses the theme. If downloads are running, the user must first
                    // confirm cancelling them, and declining leaves everything as it was.
                    if (selectedTheme.padding == 0) {
                        if (activeDownloads > 0) {
                            final ConfirmDialog confirmDialog = new ConfirmDialog(
                                    IxriTraThemeMainActivity.this,
                                    "다운로드중인 디자인이 있습니다.\n다운로드를 취소하시겠습니까?"
                            );
                            confirmDialog.show();
                            confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface object) {
                                    ConfirmDialog dlg = (ConfirmDialog) object;
                                    if (dlg.confirmed) {
                                        cancelAllDownloads(IxriTraThemeMainActivity.this);
                                        // Same hand-off as a result from the detail screen: a new
                                        // book goes to photo selection with request 11, an
                                        // existing one returns the theme to the caller.
                                        if (isNewGo) {
                                            ixriTra = new AlbumLayout();
                                            ixriTra.layoutMode = coverSize;
                                            ixriTra.photoCount = StoragePaths.pageCounts[ixriTra.layoutMode];
                                            ixriTra.pageCount = selectedTheme.index;
                                            ixriTra.name = selectedTheme.memo;
                                            ixriTra.layoutType = selectedTheme.repeatCount;
                                            SelectedPhotos.selected.clear();
                                            Intent intent = new Intent(IxriTraThemeMainActivity.this, PhotoSelectMainActivity.class);
                                            intent.putExtra("PHOTO_BOOK", ixriTra);
                                            intent.putExtra("NEW_MAKE", isNewGo);
                                            startActivityForResult(intent, 11);
                                        } else {
                                            Intent it = new Intent();
                                            it.putExtra("themename", selectedTheme.memo);
                                            it.putExtra("islocal", selectedTheme.repeatCount);
                                            it.putExtra("strthemename", selectedTheme.text);
                                            setResult(RESULT_OK, it);
                                            finish();
                                        }
                                    }
                                }
                            });
                        } else {
                            if (isNewGo) {
                                ixriTra = new AlbumLayout();
                                ixriTra.layoutMode = coverSize;
                                ixriTra.photoCount = StoragePaths.pageCounts[ixriTra.layoutMode];
                                ixriTra.pageCount = selectedTheme.index;
                                ixriTra.name = selectedTheme.memo;
                                ixriTra.layoutType = selectedTheme.repeatCount;
                                SelectedPhotos.selected.clear();
                                Intent intent = new Intent(IxriTraThemeMainActivity.this, PhotoSelectMainActivity.class);
                                intent.putExtra("PHOTO_BOOK", ixriTra);
                                intent.putExtra("NEW_MAKE", isNewGo);
                                startActivityForResult(intent, 11);
                            } else {
                                Intent it = new Intent();
                                it.putExtra("themename", selectedTheme.memo);
                                it.putExtra("islocal", selectedTheme.repeatCount);
                                it.putExtra("strthemename", selectedTheme.text);
                                setResult(RESULT_OK, it);
                                finish();
                            }
                        }
                    }
                }

            });

            // The preview image depends on whether coverType is "H" and whether coverSizeStr is
            // one of 6x6, 8x8, 10x10 or 12x12. That gives four image names, each built from
            // theme.memo.
            String url = null;
            if (coverType.equals("H")) {
                if (coverSizeStr.equals("6x6") || coverSizeStr.equals("8x8") || coverSizeStr.equals("10x10") || coverSizeStr.equals("12x12")) {
                    FileDownloader.setContext(IxriTraThemeMainActivity.this);
                    url = String.format("https://app.ixritra.example//service/preview/img/top_8x8_%s.jpg", theme.memo);
                } else {
                    FileDownloader.setContext(IxriTraThemeMainActivity.this);
                    url = String.format("https://app.ixritra.example//service/preview/img/top_6x8_%s.jpg", theme.memo);
                }
            } else {
                if (coverSizeStr.equals("6x6") || coverSizeStr.equals("8x8") || coverSizeStr.equals("10x10") || coverSizeStr.equals("12x12")) {
                    FileDownloader.setContext(IxriTraThemeMainActivity.this);
                    url = String.format("https://app.ixritra.example//service/preview/img/top_6x6_%s.jpg", theme.memo);
                } else {
                    FileDownloader.setContext(IxriTraThemeMainActivity.this);
                    url = String.format("https://app.ixritra.example//service/preview/img/top_5x7_%s.jpg", theme.memo);
                }
            }

            // Picasso loads the image asynchronously, scales it with scaleTransform and then sets
            // it on the row's image view.
            RequestCreator request = Picasso.with(IxriTraThemeMainActivity.this).load(url);
            request.transform(scaleTransform);
            request.into((ImageView) view.findViewById(R.id.imgTheme), null);

            // The detail handler reads the position from the clicked view's tag, so the view that
            // tagAndFind returns must carry it. The detail screen answers through request 10.
            ThumbnailLoader.tagAndFind(position, view.findViewById(R.id.btnThemeDetail), view, R.id.btnThemeDetail)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (Integer) v.getTag();
                            themes = themesByCategory.get(categoryIndex);
                            TextSettings theme = themes.get(position);

                            Intent in = new Intent(IxriTraThemeMainActivity.this, IxriTraThemeDetailActivity.class);
                            in.putExtra("theme", theme);
                            in.putExtra("CoverSize", coverSizeStr);
                            in.putExtra("CoverType", coverType);
                            in.putExtra("POS", position);
                            startActivityForResult(in, 10);

                            overridePendingTransition(0, 0);
                        }
                    });

            return view;
        }
    }

    /**
     * Scales each preview to the window width less 20 dp, keeping the aspect ratio. Example: a
     * 1080 px display where 20 dp is 60 px gives a width of 1020, so a 510×300 source has ratio
     * 2.0 and becomes 1020×600.
     */
    public Transformation scaleTransform = new Transformation() {
        @Override
        public String key() {
            // Picasso uses this string as part of the cache key for transformed images.
            return "transformation desiredWidth";
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int W = getWindowManager().getDefaultDisplay().getWidth() - ImageUtils.dpToPx(IxriTraThemeMainActivity.this, 20.0F);

            int desiredWidth = W;
            float ratio = (float) desiredWidth / source.getWidth();
            int desiredHeight = (int) (ratio * source.getHeight());

            Bitmap result = Bitmap.createScaledBitmap(source, desiredWidth, desiredHeight, false);
            // Picasso expects the source to be recycled when a new bitmap is returned.
            // createScaledBitmap can return the source itself when the size already matches, and
            // that bitmap must not be recycled.
            if (result != source)
                source.recycle();
            return result;
        }
    };

    /**
     * Starts ThemeLoadTask once the display reports a width above 0, and until then tries again
     * every 100 ms. removeMessages drops retries already queued, so one request leads to one load.
     */
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int width = getWindowManager().getDefaultDisplay().getWidth();
            if (width > 0) {
                refreshHandler.removeMessages(0);
                new ThemeLoadTask().execute();
            } else {
                refreshHandler.sendEmptyMessageDelayed(0, 100);
            }
        }
    };

    /**
     * Loads the themes behind a LoadingDialog. doInBackground merges the server and database
     * themes, and onPostExecute groups them and redraws. It runs on the first resume and again
     * after each delete.
     */
    public class ThemeLoadTask extends AsyncTask<Void, Void, Void> {
        /** The screen the task runs for. */
        public IxriTraThemeMainActivity activity() {
            return IxriTraThemeMainActivity.this;
        }

        public LoadingDialog progressDialog;

        @Override
        public void onPreExecute() {
            // The dialog cannot be dismissed by the user and stays until onPostExecute closes it.
            progressDialog = new LoadingDialog(IxriTraThemeMainActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            // ThemeLoader2 is built with coverSizeStr on the background thread and supplies
            // themes, serverThemes and categoryList.
            final ThemeLoader2 loader = new ThemeLoader2(IxriTraThemeMainActivity.this, coverSizeStr);
            final ArrayList<TextSettings> themes = loader.themes;
            serverThemes = loader.serverThemes;

            ThemeDatabase2 themeDbHelper = new ThemeDatabase2(IxriTraThemeMainActivity.this);
            themeDbHelper.open();
            dbThemes = themeDbHelper.loadThemes(coverSize);
            // Size followed by type, for example "6x6" and "H" give "6x6H".
            String coverTypeStr = coverSizeStr + coverType;

            // When displayedThemes and savedThemes refer to the same list from an earlier load,
            // clearing it empties savedThemes as well.
            displayedThemes.clear();
            // For each database theme, the server theme with the same colorIndex takes its place
            // in the list, with a status set by the comparison below. A database theme with no
            // server match is kept as it is.
            for (TextSettings temp : dbThemes) {
                for (TextSettings theme : themes) {
                    if (temp.colorIndex == theme.colorIndex) {
                        // fontName holds the category id used for grouping, so a changed category
                        // is written back to the database.
                        if (!temp.fontName.equals(theme.fontName)) {
                            temp.fontName = theme.fontName;
                            themeDbHelper.updateTheme(temp);
                        }

                        // A changed index is copied over. For 6x6, 10x10 and 12x12 it also marks
                        // the theme for update, which sends it into the branch below.
                        if (temp.index != theme.index) {
                            temp.index = theme.index;
                            if (coverSizeStr.equals("6x6") || coverSizeStr.equals("10x10") || coverSizeStr.equals("12x12")) {
                                temp.padding = 1;
                                temp.repeatCount = 2;
                            }
                        }

                        // An update is needed when the theme is already marked or when the stored
                        // alignment is lower than the server's. Example: stored alignment 2 and
                        // server alignment 3 give the server entry status 1, which shows the
                        // update label.
                        if (temp.padding == 1 || temp.alignment < theme.alignment) {
                            theme.padding = 1;
                            theme.repeatCount = 2;
                            temp = theme;
                        } else {
                            // Otherwise, for 6x6H, 6x8S and 8x8S, a stored count other than 2 also
                            // forces an update. A finished download writes count 2, so the theme
                            // stops asking once it has been downloaded.
                            if (temp.count != 2 && (coverTypeStr.equals("6x6H") || coverTypeStr.equals("6x8S") || coverTypeStr.equals("8x8S"))) {
                                theme.padding = 1;
                                theme.count = 2;
                                temp = theme;
                            } else {
                                // No update: the server entry keeps its own status and takes the
                                // stored repeatCount.
                                theme.repeatCount = temp.repeatCount;
                                temp = theme;
                            }
                        }
                        // Only the first server theme with a matching colorIndex is used.
                        break;
                    }
                }
                displayedThemes.add(temp);
            }

            // Adds server themes that are not listed yet. Each is looked up in THEME_INFO by its
            // memo as path and by the type codes of its size group.
            for (TextSettings t : themes) {
                boolean isExist = false;
                for (TextSettings dbTheme : displayedThemes) {
                    if (dbTheme.colorIndex == t.colorIndex) {
                        isExist = true;
                        break;
                    }
                }

                if (!isExist) {
                    String path = t.memo;
                    String pathType = ImageUtils.coverSizeFor(coverSize);

                    String whereStr;
                    // Sizes 6x6, 8x8, 10x10 and 12x12 match types 66, 88, 1010 and 1212, and every
                    // other size matches 68. This is the same grouping the download task uses.
                    if (pathType.equals("6x6") || pathType.equals("8x8") || pathType.equals("10x10") || pathType.equals("12x12"))
                        whereStr = "path=?" + " AND (type=66 OR type=88 OR type=1010 OR type=1212)";
                    else
                        whereStr = "path=?" + " AND (type=68)";

                    Cursor c = themeDbHelper.database.query(
                            "THEME_INFO",
                            new String[]{
                                    "idx",
                                    "category_code",
                                    "name",
                                    "path",
                                    "updatedate",
                                    "version",
                                    "islocal",
                                    "islocaltwin",
                                    "hot",
                                    "type",
                                    "img_count"},
                            whereStr,
                            new String[]{path},
                            null,
                            null,
                            null
                    );

                    boolean dbExist = false;
                    // Only the row count matters, and none of the selected columns is read.
                    if (c != null) {
                        c.moveToFirst();

                        if (c.getCount() > 0) {
                            dbExist = true;
                        }
                        c.close();
                    }

                    t.repeatCount = 2;
                    if (dbExist) {
                        t.padding = 1; // switch to update mode, if there is already an exist path with same type.
                    } else {
                        t.padding = 3; // no update history...
                    }

                    displayedThemes.add(t);
                }
            }

            // Closed only after all lookups, since the queries above use the same open database.
            themeDbHelper.openHelper.close();

            // savedThemes and displayedThemes now refer to the same list, which reloadThemes sorts
            // in place when onlyDownload is false.
            savedThemes = displayedThemes;
            // Categories are replaced together with the themes, so grouping uses the category list
            // of this load.
            categories = loader.categoryList;

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isCancelled()) {

                // The themes are grouped here, on the UI thread, with the current sort and
                // filter settings. It runs before the dialog is dismissed, so the list is ready
                // when it becomes visible.
                reloadThemes(IxriTraThemeMainActivity.this, hotSelected, onlyDownload);

                progressDialog.dismiss();

                // LayoutDesign gets this task and runs on the UI thread after the dialog is
                // dismissed.
                runOnUiThread(new LayoutDesign(this));
            }
        }
    }

    /**
     * Rereads dbThemes, picks the list to show, sorts it in descending order and rebuilds
     * themesByCategory with one list per category. Both callers run it on the UI thread. If
     * categories is empty, themesByCategory ends up empty and the adapter shows nothing.
     */
    public static void reloadThemes(
            IxriTraThemeMainActivity that,
            boolean hotSelected,
            boolean onlyDownload) {
        ThemeDatabase2 themeDbHelper = new ThemeDatabase2(that);
        themeDbHelper.open();
        // The database is read again each time, so themes installed since the last load appear
        // when onlyDownload is set.
        that.dbThemes = themeDbHelper.loadThemes(that.coverSize);
        themeDbHelper.openHelper.close();

        // No copy is made, so the sort below reorders dbThemes or savedThemes itself.
        that.displayedThemes = onlyDownload ? that.dbThemes : that.savedThemes;

        // selection sort, highest value first
        if (hotSelected) {
            for (int i = 0; i < that.displayedThemes.size(); i++) {
                // Sorted by style. Example: styles [1, 3, 2] become [3, 1, 2] when i is 0 and [3,
                // 2, 1] when i is 1, and the last pass changes nothing.
                int highestStatus = that.displayedThemes.get(i).style;
                int highestIndex = i;
                for (int j = i + 1; j < that.displayedThemes.size(); j++) {
                    if (highestStatus < that.displayedThemes.get(j).style) {
                        highestStatus = that.displayedThemes.get(j).style;
                        highestIndex = j;
                    }
                }
                TextSettings temp = that.displayedThemes.get(i);
                TextSettings thm = that.displayedThemes.get(highestIndex);
                that.displayedThemes.set(i, thm);
                that.displayedThemes.set(highestIndex, temp);
            }
        } else {
            for (int i = 0; i < that.displayedThemes.size(); i++) {
                // Same selection sort, keyed by colorIndex in descending order.
                int highestStatus = that.displayedThemes.get(i).colorIndex;
                int highestIndex = i;
                for (int j = i + 1; j < that.displayedThemes.size(); j++) {
                    if (highestStatus < that.displayedThemes.get(j).colorIndex) {
                        highestStatus = that.displayedThemes.get(j).colorIndex;
                        highestIndex = j;
                    }
                }
                TextSettings temp = that.displayedThemes.get(i);
                TextSettings thm = that.displayedThemes.get(highestIndex);
                that.displayedThemes.set(i, thm);
                that.displayedThemes.set(highestIndex, temp);
            }
        }

        // A theme goes into each category whose id equals its fontName. A theme that matches no
        // category appears in none of the lists.
        that.themesByCategory.clear();
        for (ShareInfo c : that.categories) {
            ArrayList<TextSettings> thmList = new ArrayList<>();
            for (TextSettings theme : that.displayedThemes) {
                if (c.id.equals(theme.fontName)) {
                    thmList.add(theme);
                }
            }
            that.themesByCategory.add(thmList);
        }
    }

    /**
     * Cancelling with interruption lets a running download stop at its next isCancelled check. The
     * tasks leave the list through their own onPostExecute or onCancelled.
     */
    public static void cancelAllDownloads(IxriTraThemeMainActivity that) {
        // onCancelled runs later on the UI thread and removes the task there, so when this is
        // called from the UI thread the list does not change during the loop.
        for (ThemeDownloadTask task : that.downloadTasks) {
            if (!task.isCancelled()) task.cancel(true);
        }
    }
}
