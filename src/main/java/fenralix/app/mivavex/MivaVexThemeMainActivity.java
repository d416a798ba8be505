/*
 * Shows the design themes for the page size chosen by the cover type. Each theme is marked as
 * ready to use, needing an update, needing a download or downloading, and the user can download,
 * delete, preview or pick one. onCreate reads the cover type and starts ThemeLoadTask, which fills
 * allThemes and themeConfigs off the main thread. refreshThemes then merges those with the records
 * saved in the local theme table into visibleThemes, the list the adapter shows. Each download
 * runs as a ThemeDownloadTask, tracked in runningDownloads and activeDownloadCount, and on success
 * is saved to the table. Picking a ready theme, here or from the detail screen, opens the option
 * select screen and finishes this one.
 */
package fenralix.app.mivavex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;


import photo.db.MivaVexDbAdapter;

import app.upload.ConfirmDialog;
import app.upload.ProgressDialog;


import fenralix.app.dicabook.BookItem;

import java.util.ArrayList;

import fenralix.app.PhotoActivity;
import fenralix.app.R;

import repository.ThemeLoader;

import app.book.model.SelectedPhotos;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import app.mivavex.page.BookContentHolder;
import app.mivavex.page.BookItemSettings;
import app.mivavex.page.ThemeDialogDismissListener;
import text.TextBuilder;

public class MivaVexThemeMainActivity extends PhotoActivity implements OnClickListener {
    /**
     * Derived from the cover type in onCreate; a theme is listed only when its text equals this
     * value, and only saved records with this page size are loaded.
     */
    public String pageSize = "";
    public ListView listView;
    public ThemeAdapter adapter;

    /**
     * Starts at 1 and is replaced by the "Cover" intent extra; it is forwarded unchanged to the
     * detail and option select screens.
     */
    public int coverType = 1;
    /**
     * Part of the config lookup key, and the value "H" selects the landscape preview image in
     * getView.
     */
    public String bookKind = "";

    /**
     * Static, so it is shared by every instance; it is assigned in onCreate and prefixes every
     * download URL built in ThemeDownloadTask.
     */
    public static String baseUrl;
    public ThemeLoader themeRepository;
    public BookItemSettings selectedTheme = new BookItemSettings();
    /**
     * Stays null when no config title matches the theme's key, and is passed on as is in that
     * case.
     */
    public BookContentHolder selectedConfig;
    /**
     * Replaced in the background by ThemeLoader's list; it holds themes of every page size until
     * refreshThemes filters them.
     */
    public ArrayList<BookItemSettings> allThemes = new ArrayList<BookItemSettings>();
    public ArrayList<BookItemSettings> installedThemes = new ArrayList<BookItemSettings>();
    /**
     * The adapter keeps this exact list object, so it must only be cleared and refilled, never
     * reassigned, or the adapter would stop seeing updates.
     */
    public ArrayList<BookItemSettings> visibleThemes = new ArrayList<BookItemSettings>();

    /**
     * Holds every download started on this screen; refreshThemes scans it to keep state 5 for
     * themes still downloading, and cancelDownloads cancels each entry.
     */
    public ArrayList<ThemeDownloadTask> runningDownloads = new ArrayList<ThemeDownloadTask>();
    /**
     * Raised in each download's onPreExecute and lowered in its onPostExecute; a nonzero value
     * makes leaving or picking a theme ask for confirmation first.
     */
    public int activeDownloadCount = 0;

    /**
     * Configs are matched by title against the key "text^bookKind^title" built from a theme.
     */
    public ArrayList<BookContentHolder> themeConfigs = new ArrayList<BookContentHolder>();

    @Override
    public void onBackPressed() {
        // With downloads running, the screen is not closed directly; the confirm dialog's dismiss
        // listener decides what happens next.
        if (activeDownloadCount > 0) {
            ConfirmDialog c = new ConfirmDialog(this, "다운로드중인 디자인이 있습니다.\n다운로드를 취소하시겠습니까?");
            c.show();
            c.setOnDismissListener(new ThemeDialogDismissListener(this));
        } else {
            finish();
        }
    }

    /**
     * Rebuilds visibleThemes from allThemes and the saved records, then redraws the list;
     * lineCount acts as the row state (0 use, 1 update, 3 download, 5 downloading).
     */
    public final void refreshThemes() {
        installedThemes.clear();

        final MivaVexDbAdapter dbAdapter = new MivaVexDbAdapter(this);
        dbAdapter.open();
        // Reassigns the field with the saved records for the current page size only, so the clear
        // above does not touch the returned list.
        installedThemes = dbAdapter.loadThemesByType(pageSize);
        dbAdapter.themeHelper.close();

        visibleThemes.clear();

        // Every catalogue theme is first reset to 3 (download needed) with offsetX 0, including
        // themes of other page sizes that are then skipped. A saved record with the same index
        // and page size restores its state, and a theme still downloading keeps state 5.
        for (BookItemSettings theme : allThemes) {
            theme.lineCount = 3;    //다운로드필요
            theme.offsetX = 0;

            if (!pageSize.equals(theme.text))
                continue;

            for (BookItemSettings instTheme : installedThemes) {
                // A catalogue theme matches a saved record by index and page size; only the first
                // match is used, because of the break.
                if (theme.index == instTheme.index
                        && instTheme.text.equals(pageSize)) {
                    theme.offsetX = instTheme.offsetX;
                    theme.lineCount = instTheme.lineCount;
                    // A saved record whose width is smaller than the catalogue's marks the theme
                    // as needing an update. For example, catalogue width 3 over saved width 2
                    // gives state 1 even if the record said 0.
                    if (theme.width > instTheme.width) {
                        theme.lineCount = 1;
                    }
                    break;
                }
            }
            for (ThemeDownloadTask task : runningDownloads) {
                // Tasks that finished successfully or were cancelled are ignored, so a cancelled
                // download falls back to the saved or download state.
                if (task.theme == theme && !task.succeeded && !task.isCancelled()) {
                    theme.lineCount = 5;
                }
            }

            visibleThemes.add(theme);
        }

        updateAdapter();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Refreshes first so that any download finished or deleted while the other screen was open
        // shows correctly, whatever the result.
        refreshThemes();
        updateAdapter();

        // Request code 10 is the one used to start the detail view; its result carries the chosen
        // theme and config under "theme" and "config".
        if (resultCode == RESULT_OK && requestCode == 10) {
            selectedTheme = (BookItemSettings) data.getSerializableExtra("theme");
            selectedConfig = (BookContentHolder) data.getSerializableExtra("config");

            // Clears the shared photo selection so the next screen starts with no photos from an
            // earlier book.
            SelectedPhotos.selected.clear();

            Intent optionSelectActivity = new Intent(MivaVexThemeMainActivity.this, MivaVexOptionSelectActivity.class);
            optionSelectActivity.putExtra("themeInfo", selectedTheme);
            optionSelectActivity.putExtra("configInfo", selectedConfig);
            optionSelectActivity.putExtra("Cover", coverType);
            startActivity(optionSelectActivity);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int btnId = v.getId();

        if (btnId == R.id.btnBack) {
            onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ixritra_theme_main);

        // 1. tab 선택관련 화면 제거
        final RelativeLayout categoryLayout = findViewById(R.id.categoryLayout);
        categoryLayout.setVisibility(View.GONE);

        // 2. 모드 설정
        coverType = getIntent().getIntExtra("Cover", 1);

        // Both values come from the cover type and drive filtering, config keys, preview URLs and
        // cover file names.
        bookKind = ImageUtils.coverKind(coverType);
        pageSize = ImageUtils.pageSize(coverType);

        Button btnSetting = (Button) findViewById(R.id.btn_setting);
        // The setting button is hidden but still gets the click listener; onClick reacts only to
        // the back button.
        btnSetting.setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_setting).setOnClickListener(this);

        findViewById(R.id.btnBack).setOnClickListener(this);
        // Must be found before ThemeLoadTask runs, because its onPostExecute reaches
        // updateAdapter, which sets the adapter on this view.
        listView = (ListView) findViewById(R.id.layoutList);

        FileDownloader.setContext(this);
        baseUrl = "https://ixritra.example//download/snsbook/instagram/";


        // Loading runs off the main thread; the list stays empty until onPostExecute calls
        // refreshThemes.
        new ThemeLoadTask().execute();
    }

    /**
     * Shows a progress dialog while the catalogue and configs load, then builds the list on the
     * main thread.
     */
    public class ThemeLoadTask extends AsyncTask<Void, Void, Void> {
        public ProgressDialog progressDialog;

        public ThemeLoadTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MivaVexThemeMainActivity.this);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // ThemeLoader is built with the cover type; its themes and configs replace the
            // activity fields before refreshThemes reads them.
            themeRepository = new ThemeLoader(MivaVexThemeMainActivity.this, coverType);
            allThemes = themeRepository.themes;
            themeConfigs = themeRepository.loadConfigs(MivaVexThemeMainActivity.this);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            refreshThemes();
            progressDialog.dismiss();
        }
    }

    /**
     * Binds each theme to a row with a preview image, an action button whose label follows
     * lineCount, a delete button and a detail button.
     */
    public class ThemeAdapter extends BaseAdapter {
        public ArrayList<BookItemSettings> themes = new ArrayList<BookItemSettings>();

        public LayoutInflater inflater;
        public Context context;
        public int thumbPadding = 50;
        public com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
        public com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

        public ThemeAdapter(Context context,
                     ArrayList<BookItemSettings> themes) {
            this.context = context;
            this.themes.clear();
            // Keeps the caller's list object, so later changes to visibleThemes show after
            // notifyDataSetChanged.
            this.themes = themes;

            this.inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            final com.nostra13.universalimageloader.core.DisplayImageOptions.Builder dispBuilder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
            dispBuilder.cacheOnDisk(true);
            dispBuilder.cacheInMemory(true);
            dispBuilder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY);
            dispBuilder.resetViewBeforeLoading(false);
            displayOptions = dispBuilder.build();

            // Sets up the shared image loader singleton with memory and disk caching; the disk
            // cache is 1024 * 1024 * 100 = 104,857,600 bytes.
            com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder configBuilder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context.getApplicationContext());
            configBuilder.defaultDisplayImageOptions(displayOptions);
            configBuilder.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache());
            configBuilder.diskCacheSize(1024 * 1024 * 100);
            com.nostra13.universalimageloader.core.ImageLoaderConfiguration config = configBuilder.build();
            imageLoader.init(config);

            // Replaces the default of 50 with 40 dp converted to pixels; it is applied as left and
            // right padding on each preview image.
            this.thumbPadding = FileDownloader.dpToPx(context, 40.0F);
        }

        @Override
        public int getCount() {
            return this.themes.size();
        }

        @Override
        public Object getItem(int position) {
            return this.themes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View v, ViewGroup parent) {
            if (v == null) {
                v = inflater.inflate(R.layout.ixritra_theme_main_item, null);
            }

            final BookItemSettings theme = this.themes.get(i);
            // Overwrites the activity's selectedTheme each time a row is drawn; the click handlers
            // set it again before using it.
            selectedTheme = theme;

            ((TextView) v.findViewById(R.id.txtImgCnt)).setVisibility(View.GONE);
            ((TextView) v.findViewById(R.id.txtTitle)).setText(theme.name);

            //사용하기 or 업데이트 버튼일때만 보여줌
            if (theme.lineCount == 0 || theme.lineCount == 1) {
                v.findViewById(R.id.theme_delete).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.theme_delete).setVisibility(View.GONE);
            }

            // Rows are recycled, so the position and the row view are stored as tags and read back
            // when clicked instead of being captured.
            v.findViewById(R.id.theme_delete).setTag(i);
            v.findViewById(R.id.theme_delete).setTag(R.string.KEY_PARAM_2, v);
            v.findViewById(R.id.theme_delete).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    final BookItemSettings theme = themes.get(position);

                    final View convertView = (View) v.getTag(R.string.KEY_PARAM_2);

                    ConfirmDialog c = new ConfirmDialog(MivaVexThemeMainActivity.this, "테마를 삭제하시겠습니까?\n(삭제후 재설치 가능)");
                    c.show();
                    c.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (((ConfirmDialog) dialog).confirmed) {

                                //DB 테이블에서 해당 theme 정보 삭제
                                SQLiteOpenHelper helper = new MivaVexDbAdapter.MivaVexDbHelper(
                                        MivaVexThemeMainActivity.this);
                                SQLiteDatabase db = helper.getWritableDatabase();

                                // Removes the saved record for this theme index; with no record
                                // left, refreshThemes resets the theme to state 3.
                                String whereQuery = "idx='" + theme.index + "'";
                                db.delete("MIVAVEX_THEME_INFO", whereQuery, null);

                                helper.close();

                                ((Button) convertView.findViewById(R.id.btnTheme)).setText("다운로드");
                                ((Button) convertView.findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
                                // The row is changed at once to the download look; the refresh
                                // below then redraws from the rebuilt state.
                                convertView.findViewById(R.id.theme_delete).setVisibility(View.GONE);

                                refreshThemes();
                                updateAdapter();
                            }
                        }
                    });
                }
            });


            final Button btnTheme = (Button) v.findViewById(R.id.btnTheme);
            // States 0, 1, 3 and 5 are handled; any other value leaves the recycled row's earlier
            // button state in place.
            switch (theme.lineCount) {
                case 0:
                    btnTheme.setText("사용하기");
                    btnTheme.setVisibility(Button.VISIBLE);
                    btnTheme.setTextColor(Color.WHITE);
                    v.findViewById(R.id.layoutDownload).setVisibility(View.GONE);
                    break;

                case 1:
                    btnTheme.setText("업데이트");
                    btnTheme.setVisibility(Button.VISIBLE);
                    btnTheme.setTextColor(Color.WHITE);
                    v.findViewById(R.id.layoutDownload).setVisibility(View.GONE);
                    break;

                case 3:
                    btnTheme.setText("다운로드");
                    btnTheme.setTextColor(Color.WHITE);
                    btnTheme.setVisibility(Button.VISIBLE);
                    v.findViewById(R.id.layoutDownload).setVisibility(View.GONE);
                    break;

                // While downloading, the button is replaced by the download progress layout, so
                // the label set here is not visible.
                case 5:
                    btnTheme.setVisibility(Button.GONE);
                    v.findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
                    btnTheme.setText("다운로드 중");
                    break;
            }

            // The progress bar and row view travel as tags, so the download task updates the bar
            // of the row that was clicked.
            btnTheme.setTag(i);
            btnTheme.setTag(R.string.KEY_PARAM_1, v.findViewById(R.id.progressBar));
            btnTheme.setTag(R.string.KEY_PARAM_2, v);
            btnTheme.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    final ProgressBar progressBar = (ProgressBar) v.getTag(R.string.KEY_PARAM_1);
                    final View convertView = (View) v.getTag(R.string.KEY_PARAM_2);

                    BookItemSettings theme = themes.get(position);

                    // Builds the config key from page size text, book kind and theme title, such
                    // as "8x8^K^abc" for text "8x8", kind "K" and title "abc".
                    String key = theme.text + "^" + bookKind + "^" + theme.title;
                    selectedConfig = null;
                    for (int i = 0; i < themeConfigs.size(); i++) {
                        if (key.equals(themeConfigs.get(i).title)) {
                            selectedConfig = themeConfigs.get(i);
                            break;
                        }
                    }

                    // States 1 and 3 start a download; state 5 falls through both branches, so
                    // tapping again during a download does nothing.
                    if (theme.lineCount > 0 && theme.lineCount < 5) {
                        theme.lineCount = 5;                //다운로드시작

                        convertView.findViewById(R.id.btnTheme).setVisibility(View.GONE);
                        convertView.findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);

                        ThemeDownloadTask downloadTask = new ThemeDownloadTask();
                        downloadTask.progressBar = progressBar;
                        downloadTask.theme = theme;
                        downloadTask.config = selectedConfig;
                        downloadTask.execute();
                        // Added after execute so refreshThemes can find the task and keep the
                        // theme in state 5.
                        runningDownloads.add(downloadTask);
                    }

                    if (theme.lineCount == 0) {
                        // Opening a theme finishes this screen, so running downloads are first
                        // confirmed and cancelled.
                        if (activeDownloadCount > 0) {
                            ConfirmDialog c = new ConfirmDialog(context, "다운로드중인 디자인이 있습니다.\n다운로드를 취소하시겠습니까?");
                            c.show();
                            c.setOnDismissListener(new OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (((ConfirmDialog) dialog).confirmed) {
                                        // Cancels every tracked task before moving on; the screen
                                        // finishes right after.
                                        cancelDownloads(MivaVexThemeMainActivity.this);

                                        selectedTheme = theme;
                                        SelectedPhotos.selected.clear();

                                        Intent optionSelectActivity = new Intent(MivaVexThemeMainActivity.this, MivaVexOptionSelectActivity.class);
                                        optionSelectActivity.putExtra("themeInfo", selectedTheme);
                                        optionSelectActivity.putExtra("configInfo", selectedConfig);
                                        optionSelectActivity.putExtra("Cover", coverType);
                                        startActivity(optionSelectActivity);
                                        finish();
                                    }
                                }
                            });
                        } else {
                            selectedTheme = theme;
                            SelectedPhotos.selected.clear();

                            Intent optionSelectActivity = new Intent(MivaVexThemeMainActivity.this, MivaVexOptionSelectActivity.class);
                            optionSelectActivity.putExtra("themeInfo", selectedTheme);
                            optionSelectActivity.putExtra("configInfo", selectedConfig);
                            optionSelectActivity.putExtra("Cover", coverType);
                            startActivity(optionSelectActivity);
                            finish();
                        }
                    }
                }
            });

            String url = "";

            // Kind "H" uses the 8x6 preview, the four square sizes share the 6x6 preview, and
            // every other size uses the 5x7 preview.
            if (bookKind.equals("H")) {
                FileDownloader.setContext(MivaVexThemeMainActivity.this);

                url = String.format("https://ixritra.example//service/preview/img/top_8x6_insta_%s.jpg", theme.title);
            } else if (pageSize.equals("6x6") || pageSize.equals("8x8") || pageSize.equals("10x10") || pageSize.equals("12x12")) {
                FileDownloader.setContext(MivaVexThemeMainActivity.this);

                url = String.format("https://ixritra.example//service/preview/img/top_6x6_%s.jpg", theme.title);
            } else {
                FileDownloader.setContext(MivaVexThemeMainActivity.this);

                url = String.format("https://ixritra.example//service/preview/img/top_5x7_%s.jpg", theme.title);
            }

            ImageView btnThemeImg = (ImageView) v.findViewById(R.id.imgTheme);
            // The image loader caches by URL using the options built in the constructor, so rows
            // for the same theme reuse the image.
            imageLoader.displayImage(url, btnThemeImg, displayOptions);
            btnThemeImg.setAdjustViewBounds(true);
            btnThemeImg.setPadding(thumbPadding, 0, thumbPadding, 0);

            v.findViewById(R.id.btnThemeDetail).setTag(i);
            View btnPreview = v.findViewById(R.id.btnThemeDetail);
            btnPreview.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    // Reads visibleThemes rather than the adapter's list; both are the same
                    // object, as built in updateAdapter.
                    BookItemSettings theme = visibleThemes.get(position);

                    selectedTheme = theme;

                    String key = theme.text + "^" + bookKind + "^" + theme.title;
                    selectedConfig = null;
                    for (int i = 0; i < themeConfigs.size(); i++) {
                        if (key.equals(themeConfigs.get(i).title)) {
                            selectedConfig = themeConfigs.get(i);
                            break;
                        }
                    }

                    Intent infoActivity = new Intent(MivaVexThemeMainActivity.this, MivaVexThemeDetailViewActivity.class);
                    infoActivity.putExtra("Cover", coverType);
                    infoActivity.putExtra("themeInfo", selectedTheme);
                    infoActivity.putExtra("configInfo", selectedConfig);
                    // Opened with request code 10 so onActivityResult can react when a theme is
                    // chosen on the detail screen.
                    startActivityForResult(infoActivity, 10);
                    overridePendingTransition(0, 0);
                }
            });

            return v;
        }
    }

    /**
     * Creates the adapter once around visibleThemes and attaches it; later calls only notify it,
     * which is why the list is changed in place.
     */
    public final void updateAdapter() {
        if (adapter == null) {
            adapter = new ThemeAdapter(this, visibleThemes);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Asks each tracked task not already cancelled to stop; the tasks check isCancelled between
     * files, so stopping waits for the current file.
     */
    public static void cancelDownloads(MivaVexThemeMainActivity activity) {
        for (ThemeDownloadTask task : activity.runningDownloads) {
            if (!task.isCancelled()) {
                task.cancel(true);
            }
        }
    }

    /**
     * Downloads one theme's cover XML, item XML and thumbnails, and shadow images into local
     * folders, then saves the theme as installed on success.
     */
    public class ThemeDownloadTask extends AsyncTask<Void, Integer, Void> {
        public ProgressBar progressBar;
        public BookItemSettings theme;
        public BookContentHolder config;
        public int progressCount = 0;
        /**
         * Set only after the last shadow file, so a task cancelled at any check point leaves it
         * false and saves nothing.
         */
        public boolean succeeded = false;

        public ThemeDownloadTask() {

        }

        @Override
        protected void onPreExecute() {
            progressBar.setProgress(0);

            // 아이템당 xml/썸네일 2개 + 그림자 파일 3개
            int maxProgress = config.items.size() * 2 + 3;
            // For example, a config with 10 items gives a maximum of 10 * 2 + 3 = 23, matching one
            // step per item file and per shadow file.
            progressBar.setMax(maxProgress);

            // Counted on the main thread before background work begins, so the back press and
            // theme pick checks see it at once.
            activeDownloadCount++;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Each theme gets its own folder under the theme directory, with xml and sample
            // subfolders created before any download.
            String xmlFolder = StoragePaths.themeDir + theme.title + "/xml/";
            String sampleFolder = StoragePaths.themeDir + theme.title + "/sample/";

            ImageUtils.ensureDirectory(StoragePaths.themeDir + theme.title);
            ImageUtils.ensureDirectory(xmlFolder);
            ImageUtils.ensureDirectory(sampleFolder);

            // 커버 파일 다운로드
            for (int p = 2; p <= 4; p++) {
                // Fetches covers 2 to 4 without progress steps; for page size "8x8" and title
                // "abc", cover 2 is "8x8_insta_cover_abc002.xml" in the xml folder.
                String urlCover = baseUrl + theme.title + "/xml/" + ImageUtils.pageSize(coverType) + "_insta_cover_";
                String cover = xmlFolder + ImageUtils.pageSize(coverType) + "_insta_cover_";

                String cUrl = urlCover + theme.title + "00" + p + ".xml";
                String cFile = cover + theme.title + "00" + p + ".xml";
                FileDownloader.download(cUrl, cFile);
            }

            // 설정된 아이템 정보 한번씩 다운로드. 공통 영역
            for (BookItem item : config.items) {
                String url = baseUrl + theme.title + "/xml/" + item.xmlName;
                // Each item adds two progress steps, one for its XML and one for its thumbnail,
                // which is saved to the sample folder.
                FileDownloader.download(new StringBuilder().append(xmlFolder), item.xmlName, url);
                publishProgress(++progressCount);

                url = baseUrl + theme.title + "/thumb/" + item.thumbName;
                FileDownloader.download(new StringBuilder().append(sampleFolder), item.thumbName, url);
                publishProgress(++progressCount);

                // Cancellation is checked only after both files of an item are fetched, so an
                // item's pair is not split.
                if (this.isCancelled()) {
                    return null;
                }
            }

            // 공통 영역 그림자 파일 다운로드
            FileDownloader.setContext(MivaVexThemeMainActivity.this);

            String shadowFolder = StoragePaths.themeDir + "shadow/";
            ImageUtils.ensureDirectory(shadowFolder);

            //"하드" 그림자 파일 다운로드
            if (!this.isCancelled()) {
                // The three shadow files are nested so that each one is fetched only if the task
                // was not cancelled after the one before.
                String fileName = "big_hard_shadow";
                String shadowFile = fileName + theme.title + ".png";
                String url = baseUrl + "shadow/" + shadowFile;

                FileDownloader.download(shadowFolder, shadowFile, url);
                publishProgress(++progressCount);

                //"소프트" 그림자 파일 다운로드
                if (!this.isCancelled()) {
                    fileName = "big_soft_shadow";
                    shadowFile = fileName + theme.title + ".png";
                    url = baseUrl + "shadow/" + shadowFile;

                    FileDownloader.download(shadowFolder, shadowFile, url);
                    publishProgress(++progressCount);

                    if (!this.isCancelled()) {
                        // The third shadow name is built by TextBuilder from a fixed prefix,
                        // number and suffix, with the theme title and ".png" appended.
                        shadowFile = TextBuilder.withNumber("instabook_paper_", 86, "_shadow_app").append(theme.title).append(".png").toString();
                        url = baseUrl + "shadow/" + shadowFile;

                        FileDownloader.download(shadowFolder, shadowFile, url);
                        publishProgress(++progressCount);

                        succeeded = true;
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only a full download changes the theme; failed or partial runs leave the state for
            // refreshThemes to restore from saved records.
            if (this.succeeded) {
                theme.lineCount = 0;
                // State 0 and offsetX 1 are stored in the saved record, and refreshThemes copies
                // both back onto the catalogue theme later.
                theme.offsetX = 1;

                MivaVexDbAdapter dbAdapter = new MivaVexDbAdapter(MivaVexThemeMainActivity.this);
                dbAdapter.open();
                dbAdapter.saveTheme(theme);
                dbAdapter.themeHelper.close();

                refreshThemes();
                updateAdapter();
            }

            // Runs on success or failure alike, so the count and the tracked list shrink once for
            // each download that finished.
            activeDownloadCount--;
            runningDownloads.remove(this);
        }
    }

}
