/*
 * Shows one theme passed in the starting intent: a cover preview loaded into an ImageView through
 * Picasso and a content preview loaded into a WebView, with the buttons set from the theme's
 * padding state. Padding 0 lets the user choose the theme and return RESULT_OK. Padding 1 to 4
 * starts ThemeDownloadTask, which fetches the theme's XML files, their assets and shadow images on
 * a worker thread, then writes padding 0 for the related themes to ThemeDatabase2. Delete writes
 * padding 3 back, so the theme has to be downloaded again. Running downloads are counted in
 * downloadCount and state changes are flagged in changed, and closeScreen returns theme, POS and
 * changed to the caller, asking first while a download runs.
 */
package fenralix.app.ixritra;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.book.model.BookAssets;
import app.book.model.TextSettings;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import photo.db.ThemeDatabase2;
import app.storage.FileDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;
import app.cydavan.ThemeLoader2;
import app.config.PathJoiner;
import app.upload.ConfirmDialog;
import app.aluminum.util.MathHelper;

import fenralix.app.PhotoActivity;
import fenralix.app.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the cover and content previews of one ixritra theme, and lets the user use, download or
 * delete that theme. The theme's list position and state changes are reported back to the caller.
 */
public class IxriTraThemeDetailActivity extends PhotoActivity  implements View.OnClickListener {

    /**
     * Book size from the CoverSize extra. The square sizes 6x6, 8x8, 10x10 and 12x12 pick the
     * square preview images, and any other value picks the other ones. After a download it is also
     * handed to ThemeLoader2.
     */
    public String coverSize = "";
    /**
     * Cover type from the CoverType extra. Only the value "H" is tested, and it switches the
     * previews to the 8x8 or 6x8 variants.
     */
    public String coverType = "";
    /**
     * The theme being shown, deserialized from the intent. Its padding field drives the button
     * labels and the click handling, memo goes into every preview URL and file name, and fillColor
     * selects the download file set. It is changed in place and sent back in the result intent.
     */
    public TextSettings theme;
    public WebView webView;

    /**
     * List position from the POS extra. Every result returns it unchanged, so the caller can find
     * the row to refresh.
     */
    public int pos = 0;
    /**
     * Number of download tasks that have passed onPreExecute but not yet onPostExecute. While it
     * is above zero, closeScreen asks before leaving.
     */
    public int downloadCount = 0;

    /**
     * Set when a delete or a completed download changed the theme's stored state. It is returned
     * as the changed extra.
     */
    public boolean changed = false;

    /**
     * Reads the extras, configures the buttons from theme.padding, then starts both preview loads.
     * Any later click handling depends on theme having been read here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ixritra_theme_detail);

        coverSize = getIntent().getStringExtra("CoverSize");
        coverType = getIntent().getStringExtra("CoverType");

        theme = (TextSettings) getIntent().getSerializableExtra("theme");
        pos = Integer.valueOf(getIntent().getIntExtra("POS",0));

        findViewById(R.id.btnBack).setOnClickListener(this);

        // Delete is offered only for padding 0 and 1. Every other state hides it, including 3, the
        // state the delete handler itself writes.
        if( theme.padding == 0 || theme.padding == 1 ) {

            findViewById(R.id.btn_DeleteTheme).setVisibility(View.VISIBLE);
            // The listener is attached only when the button is shown. When a download later makes
            // the button visible, onPostExecute attaches it.
            findViewById(R.id.btn_DeleteTheme).setOnClickListener(this);
        }
        else
            findViewById(R.id.btn_DeleteTheme).setVisibility(View.GONE);


        ((TextView) findViewById(R.id.txtTitle)).setText(theme.text);
        ((TextView) findViewById(R.id.txtSize)).setText("파일크기 " + theme.fontSize + "MB");

        ((TextView) findViewById(R.id.txtDetail)).setText(theme.label.replace("\\n","\n"));

        // url is reused. It first holds the cover preview address, and later the content preview
        // address, which also serves as the WebView base URL.
        String url = "";


        // Cover choice: type H with a square size uses the top_8x8 image, H with any other size
        // uses top_6x8, and other types use top_6x6 for square sizes and top_5x7 otherwise. For
        // example, H with 10x10 gives top_8x8_ followed by theme.memo.
        if( coverType.equals("H") ) {
            if( coverSize.equals("6x6") || coverSize.equals("8x8") || coverSize.equals("10x10") || coverSize.equals("12x12") ) {
                // FileDownloader holds its context through a setter called on the class. Each
                // branch points it at this activity before any download in this screen runs.
                FileDownloader.setContext(this);
                url = String.format("https://server.example//service/preview/img/top_8x8_%s.jpg", theme.memo);
            }
            else {
                FileDownloader.setContext(this);
                url = String.format("https://server.example//service/preview/img/top_6x8_%s.jpg", theme.memo);
            }
        }
        else {
            if( coverSize.equals("6x6") || coverSize.equals("8x8") || coverSize.equals("10x10") || coverSize.equals("12x12") ) {
                FileDownloader.setContext(this);
                url = String.format("https://server.example//service/preview/img/top_6x6_%s.jpg", theme.memo);
            }
            else {
                FileDownloader.setContext(this);
                url = String.format("https://server.example//service/preview/img/top_5x7_%s.jpg", theme.memo);
            }
        }

        
        // Picasso loads the cover asynchronously, and desiredWidthTransformation scales it before
        // it is set on imgMain. The null callback means a failed load gets no handling here.
        RequestCreator request = Picasso.with(IxriTraThemeDetailActivity.this).load(url);

        request.transform(desiredWidthTransformation);
        request.into((ImageView) findViewById(R.id.imgMain), null);


        // padding 0, 1, 3 and 5 each set their own label; 1, 3 and 5 also turn the text white. For
        // 2, 4 or any other value the layout's default text stays, yet 2 and 4 still start a
        // download when tapped.
        switch (theme.padding) {
            case 0:
                ((Button) findViewById(R.id.btnTheme)).setText("사용하기");
                break;

            case 1:
                ((Button) findViewById(R.id.btnTheme)).setText("업데이트");
                ((Button) findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
                break;

            case 3:
                ((Button) findViewById(R.id.btnTheme)).setText("다운로드");
                ((Button) findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
                break;

            case 5:
                ((Button) findViewById(R.id.btnTheme)).setText("다운로드중");
                ((Button) findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
                break;
        }

        // Both views route to onClick, but onClick matches only the btnBack, btnTheme and
        // btn_DeleteTheme ids, so a tap on layoutDownload falls through with no effect.
        findViewById(R.id.btnTheme).setOnClickListener(this);
        findViewById(R.id.layoutDownload).setOnClickListener(this);


        // The WebView shows the content preview. JavaScript must be on for the resize script below
        // to run.
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        //웹 플러그인 허용
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        //이미지를 자동 로딩으로 설정
        webView.getSettings().setLoadsImagesAutomatically(true);

        // Local file access is off. The page refers only to the remote content image.
        webView.getSettings().setAllowFileAccess(false);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);

        //세로 스크롤바 없애기
        webView.setVerticalScrollBarEnabled(false);

        //가로 스크롤바 없애기
        webView.setHorizontalScrollBarEnabled(false);

        // With the scrollbars disabled and not overlaid, the image takes the whole view width that
        // the script measures.
        webView.setVerticalScrollbarOverlay(false);
        webView.setHorizontalScrollbarOverlay(false);

        // Fallback window size given to the script. It is used only when none of the browser
        // measurements are available.
        String width = "630";
        String height = "460";

        // Same type and size rule as the cover, applied to the cont_ content images. For example,
        // H with 6x6 gives cont_8x8, and a non-H type with 5x7 gives cont_5x7.
        if( coverType.equals("H") ) {
            if( coverSize.equals("6x6") || coverSize.equals("8x8") || coverSize.equals("10x10") || coverSize.equals("12x12") ) {
                FileDownloader.setContext(this);
                url = String.format("https://server.example//service/preview/img/cont_8x8_%s.jpg", theme.memo);
            }
            else {
                FileDownloader.setContext(this);
                url = String.format("https://server.example//service/preview/img/cont_6x8_%s.jpg", theme.memo);
            }
        }
        else {
            if( coverSize.equals("6x6") || coverSize.equals("8x8") || coverSize.equals("10x10") || coverSize.equals("12x12") ) {
                FileDownloader.setContext(this);
                url = String.format("https://server.example//service/preview/img/cont_6x6_%s.jpg", theme.memo);
            }
            else {
                FileDownloader.setContext(this);
                url = String.format("https://server.example//service/preview/img/cont_5x7_%s.jpg", theme.memo);
            }
        }

        // the script shrinks images wider than the window to fit it
        String html = MathHelper.concat(String.format("<img src='%s' />", url),

            "<script type='text/javascript'> " +
                    "window.onload = function()" +
                    "{ " +
                    "var winW = " + width + ", winH = " + height + "; " +
                    "if (document.body && document.body.offsetWidth) " +
                    "{ " +
                    "winW = document.body.offsetWidth; " +
                    "winH = document.body.offsetHeight;" +
                    "}" +
                    "if (document.compatMode=='CSS1Compat' &&" +
                    "document.documentElement &&" +
                    "document.documentElement.offsetWidth ) " +
                    "{" +
                    "winW = document.documentElement.offsetWidth; " +
                    "winH = document.documentElement.offsetHeight; " +
                    "}" +
                    "if (window.innerWidth && window.innerHeight) " +
                    "{ " +
                    "winW = window.innerWidth; winH = window.innerHeight; " +
                    "} " +
                    "w=winW; " +
                    "for( var i = 0; i < document.images.length; i++ ) " +
                    "{ var img = document.images[i]; " +
                    "if( img.width > w) " +
                    "{ " +
                    "var het = Math.round( img.height * ( w/img.width ) );" +
                    " img.height = het + 'px'; " +
                    "img.style.height = het + 'px'; " +
                    "var wid = w-5;" +
                    " img.width = wid + 'px'; " +
                    "img.style.width = wid + 'px'; " +
                    "img.style.display='block'; }; " +
                    "}" +
                    "} </script>");

        // The content image URL is passed as both the base URL, so relative references resolve
        // against it, and the history URL.
        webView.loadDataWithBaseURL(url, html, "text/html", "utf8", url);

    }

    @Override
    public void onBackPressed() {

        // Hardware back goes through closeScreen, so a running download is confirmed first and the
        // caller still receives theme, POS and changed.
        closeScreen();

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Last download task started, kept so closeScreen can cancel it. onPostExecute sets it back to
     * null after a completed run.
     */
    public ThemeDownloadTask downloadTask = null;

    @Override
    public void onClick(View view) {

        // Dispatches on the id of the clicked view. Ids other than the three tested here are
        // ignored.
        if( view.getId() == R.id.btnBack ) {

            closeScreen();
        }
        else if( view.getId() == R.id.btnTheme ) {

            // padding 0 returns the theme to the caller as chosen. 1 to 4 swap the button for the
            // progress layout and start a new ThemeDownloadTask. 5 and any other value do nothing.
            switch (theme.padding) {
                case 0:

                    Intent intent = new Intent();
                    intent.putExtra("theme", theme);
                    intent.putExtra("POS", pos);
                    // isuse 1 with RESULT_OK marks a selection. closeScreen, by contrast, always
                    // returns RESULT_CANCELED together with changed.
                    intent.putExtra("isuse", 1);

                    setResult(RESULT_OK, intent);

                    finish();

                    break;

                case 1:
                case 2:
                case 3:
                case 4:

                    // Hiding btnTheme stops a second task from being started for the same theme
                    // while this one runs.
                    findViewById(R.id.btnTheme).setVisibility(View.GONE);
                    findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);

                    downloadTask = new ThemeDownloadTask();

                    // The progress bar must be set before execute, because AsyncTask runs
                    // onPreExecute synchronously inside execute on this thread, and onPreExecute
                    // uses it.
                    downloadTask.progressBar = (ProgressBar) findViewById(R.id.progressBar);

                    downloadTask.execute();

                    break;
            }
        }
        else if(view.getId() == R.id.btn_DeleteTheme) {

            // Deletion asks first. Nothing changes unless the dialog reports confirmed when it is
            // dismissed.
            Dialog dialog = new ConfirmDialog(this, "테마를 삭제하시겠습니까?\n(삭제후 재설치 가능)");

            dialog.show();

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The dialog given to onDismiss is the ConfirmDialog shown above, so this cast
                    // matches it.
                    if( ((ConfirmDialog)dialog).confirmed ) {

                        ThemeDatabase2 database = new ThemeDatabase2(IxriTraThemeDetailActivity.this);
                        database.open();
                        // padding 3 is the state labelled for download, and it starts a download
                        // on the next tap. repeatCount 1 is stored with it, where a finished
                        // download writes 2.
                        theme.padding = 3;
                        theme.repeatCount = 1;
                        database.updateTheme(theme);
                        // The helper's database handle is closed directly once this single update
                        // is written.
                        database.database.close();

                        ((Button)findViewById(R.id.btnTheme)).setText("다운로드");
                        ((Button) findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);
                        findViewById(R.id.btn_DeleteTheme).setVisibility(View.GONE);

                        changed = true;

                    }
                }
            });
        }
    }
    /**
     * Scales each cover bitmap to the display width minus ImageUtils.dpToPx of 20 and keeps the
     * aspect ratio. For example, with a 1080 px display and a dpToPx result of 60, the target is
     * 1020, and a 510x340 source becomes 1020x680.
     */
    public Transformation desiredWidthTransformation = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            int targetWidth = getWindowManager().getDefaultDisplay().getWidth() - ImageUtils.dpToPx(IxriTraThemeDetailActivity.this, 20.0F);
            int targetHeight = (int) (source.getHeight() * (((float) targetWidth) / (float) source.getWidth()));
            Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);

            // createScaledBitmap can return the source itself, so only a different bitmap's source
            // is recycled. Picasso expects a transformation to recycle the input it replaces.
            if (result != source) {
                source.recycle();
            }

            return result;
        }

        @Override
        public String key() {
            // Picasso adds this string to the request's cache key.
            return "transformation desiredWidth";
        }
    };

    /**
     * Downloads the theme's files on a worker thread and reports each step to progressBar.
     * completed is set only when doInBackground reaches its end, and onPostExecute uses it to
     * decide whether to record the new state.
     */
    public class ThemeDownloadTask extends AsyncTask<Void,Integer,Void> {

        /**
         * Running step count for this run. It is incremented before each publishProgress call, so
         * the bar shows 1, 2, 3 and so on.
         */
        public int progressCount = 0;
        public boolean completed = false;

        /**
         * Assigned by onClick before execute. onPreExecute and onProgressUpdate use it on the UI
         * thread.
         */
        public ProgressBar progressBar;

        @Override
        public void onPreExecute() {
            // Counted before any work, so closeScreen treats the task as running from the start.
            downloadCount++;

            // mkdir creates only the last path component, so StoragePaths.themeDir must already
            // exist. The theme folder is created before its xml child for the same reason.
            File fc = new File(StoragePaths.themeDir + "/" + theme.memo);

            if( !fc.isDirectory() ) {
                fc.mkdir();
            }

            File fxml = new File(PathJoiner.join(new StringBuilder().append(StoragePaths.themeDir).append("/"),theme.memo,"/xml"));

            if( !fxml.isDirectory() ) {
                fxml.mkdir();
            }

            progressBar.setProgress(0);

            // one step per file download and per asset fetch
            switch (theme.fillColor) {
                // The max equals the number of publishProgress calls in each branch. For 68: ten
                // named XML files at two steps each (20), eleven pages at two steps each (22) and
                // three shadow images, giving 45. For the square group: nineteen XML files (38),
                // eleven pages (22) and two shadows, giving 62.
                case 68 :
                    progressBar.setMax(45);
                    break;

                case 66 :
                case 88 :
                case 1010 :
                case 1212 :
                    progressBar.setMax(62);
                    break;
            }

            // Reset so this run's progress starts counting from zero.
            progressCount = 0;
        }

        @Override
        public void onPostExecute(Void result) {

            // Runs on the UI thread after doInBackground. completed is false only when
            // doInBackground returned early at a cancel check.
            if( completed ) {

                // A new ThemeLoader2 for coverSize supplies the list that findRelatedThemes
                // searches. Each theme it returns is written with padding 0, repeatCount 2 and
                // count 2.
                ThemeLoader2 tl = new ThemeLoader2(IxriTraThemeDetailActivity.this, coverSize);

                ArrayList<TextSettings> themes = new ArrayList<>();

                themes = ThemeLoader2.findRelatedThemes(theme, tl.themes);

                ThemeDatabase2 database = new ThemeDatabase2(IxriTraThemeDetailActivity.this);
                database.open();

                for (TextSettings t : themes) {
                    t.padding = 0;
                    t.repeatCount = 2;
                    t.count = 2;
                    database.updateTheme(t);
                }

                // The shown theme object gets the same state in memory, so the result intent and
                // later taps on btnTheme see padding 0.
                theme.padding = 0;
                theme.repeatCount = 2;
                database.database.close();

                // If the task was cancelled meanwhile, the database writes above are kept and only
                // the view updates are skipped.
                if( isCancelled() ) {
                    return;
                }

                // Delete gets its listener here because onCreate attached none when the theme was
                // outside states 0 and 1.
                findViewById(R.id.btn_DeleteTheme).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_DeleteTheme).setOnClickListener(IxriTraThemeDetailActivity.this);
                ((TextView) findViewById(R.id.btnTheme)).setText("사용하기");
                findViewById(R.id.btnTheme).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutDownload).setVisibility(View.GONE);

                ((Button) findViewById(R.id.btnTheme)).setTextColor(Color.WHITE);

                changed = true;

                // Cleared so closeScreen has no finished task left to cancel.
                downloadTask = null;
            }

            // Pairs with the increment in onPreExecute.
            downloadCount--;
        }


        @Override
        public void onProgressUpdate(Integer... values) {
            // values[0] is the step count passed to publishProgress.
            progressBar.setProgress(values[0]);
        }



        @Override
        public Void doInBackground(Void... voids) {

            Void result = downloadThemeFiles();

            return  result;

        }

        /**
         * Fetches files in a fixed order selected by theme.fillColor: 68 gets the 5x7, 6x8, 6x8S
         * and 8x11 set, while 66, 88, 1010 and 1212 share the square set. Each XML file is saved
         * with FileDownloader, then BookAssets processes the same file through its /theme/ path,
         * and each of the two counts as one step. isCancelled is checked between files, so a
         * cancel stops at the next file boundary. Any other fillColor downloads nothing and still
         * sets completed.
         */
        public Void downloadThemeFiles()
        {

            FileDownloader.setContext(IxriTraThemeDetailActivity.this);
            // Remote folder of this theme's XML files and the matching local folder under
            // StoragePaths.themeDir. Each file name is appended to both.
            String  server_pubtheme = PathJoiner.join(new StringBuilder().append("https://server.example/").append("/download/ixritra0617/"),theme.memo,"/xml/");
            String  pubtheme_path = PathJoiner.join(new StringBuilder().append(StoragePaths.themeDir),theme.memo,"/xml/");

            FileDownloader.setContext(IxriTraThemeDetailActivity.this);
            // Shadow images come from a shared shadow folder rather than the theme's own folder,
            // and are saved under themeDir/shadow/.
            String  server_pbshadow = new StringBuilder().append("https://server.example/").append("/download/ixritra0617/shadow/").toString();
            String  pbshadow_path = PathJoiner.join(new StringBuilder(),StoragePaths.themeDir,"/shadow/");

            // Relative path handed to BookAssets to locate each downloaded XML file.
            String theme_xml_path = PathJoiner.join(new StringBuilder("/theme/"),theme.memo,"/xml/");

            switch (theme.fillColor) {
                case 68 :

                    if( isCancelled() ) {
                        return null;
                    }

                    // Each name is a prefix, memo and a suffix joined by PathJoiner. The same name
                    // is used for the local file and the remote address.
                    String name = PathJoiner.join(new StringBuilder("5x7_app_"),theme.memo,"_cover001.xml");

                    // download takes the local folder, the file name and the full remote address,
                    // which is the server folder followed by that same name.
                    FileDownloader.download(pubtheme_path, name, MathHelper.concat(server_pubtheme, name));
                    publishProgress(++progressCount);

                    // Runs only after the XML file is saved, because BookAssets is given that
                    // file's path.
                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, name)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    name = PathJoiner.join(new StringBuilder("5x7_app_"),theme.memo,"_cover_s001.xml");

                    FileDownloader.download(pubtheme_path, name, MathHelper.concat(server_pubtheme, name));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, name)).downloadBackground();

                    publishProgress(++progressCount);

                    name = PathJoiner.join(new StringBuilder("6x8_app_"),theme.memo,"_cover001.xml");

                    FileDownloader.download(pubtheme_path, name, MathHelper.concat(server_pubtheme, name));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, name)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }
                    name = PathJoiner.join(new StringBuilder("6x8_app_"),theme.memo,"_preview001.xml");

                    FileDownloader.download(pubtheme_path, name, MathHelper.concat(server_pubtheme, name));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, name)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    name = PathJoiner.join(new StringBuilder("6x8_app_"),theme.memo,"_preview_s001.xml");

                    FileDownloader.download(pubtheme_path, name, MathHelper.concat(server_pubtheme, name));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, name)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    name = PathJoiner.join(new StringBuilder("6x8S_app_"),theme.memo,"_cover001.xml");

                    FileDownloader.download(pubtheme_path, name,MathHelper.concat(server_pubtheme, name));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, name)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    name = PathJoiner.join(new StringBuilder("6x8S_app_"),theme.memo,"_cover_s001.xml");

                    FileDownloader.download(pubtheme_path, name, MathHelper.concat(server_pubtheme, name));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, name)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    name = PathJoiner.join(new StringBuilder("8x11_app_"),theme.memo,"_prolog001.xml");

                    FileDownloader.download(pubtheme_path, name, MathHelper.concat(server_pubtheme, name));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, name)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    name = PathJoiner.join(new StringBuilder("8x11_app_"),theme.memo,"_epilog001.xml");

                    FileDownloader.download(pubtheme_path, name, MathHelper.concat(server_pubtheme, name));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, name)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    name = PathJoiner.join(new StringBuilder("8x11_app_"),theme.memo,"_epilog_off001.xml");

                    FileDownloader.download(pubtheme_path, name, MathHelper.concat(server_pubtheme, name));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, name)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    // Pages 1 to 11. The joined name keeps the %03d pattern for String.format to
                    // fill, so i = 7 gives a name ending in _page007.xml.
                    for(int i=1;i<= 11;i++) {

                        if( isCancelled() ) {
                            return null;
                        }

                        name = PathJoiner.join(new StringBuilder("8x11_app_"),theme.memo,"_page%03d.xml");
                        name = String.format(name, i);

                        FileDownloader.download(pubtheme_path, name, MathHelper.concat(server_pubtheme, name));
                        publishProgress(++progressCount);

                        new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, name)).downloadBackground();

                        publishProgress(++progressCount);
                    }

                    if( isCancelled() ) {
                        return null;
                    }

                    // Shadow PNGs have no BookAssets step, so each counts as a single step.
                    name = PathJoiner.join(new StringBuilder("big_hard_shadow"),theme.memo,".png");

                    FileDownloader.download(pbshadow_path, name, MathHelper.concat(server_pbshadow, name));
                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    name = PathJoiner.join(new StringBuilder("big_soft_shadow"),theme.memo,".png");

                    FileDownloader.download(pbshadow_path, name, MathHelper.concat(server_pbshadow, name));
                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    name = PathJoiner.join(new StringBuilder("ixritra_paper_shadow_app"),theme.memo,".png");

                    FileDownloader.download(pbshadow_path, name, MathHelper.concat(server_pbshadow, name));
                    publishProgress(++progressCount);

                    break;

                // All four values share one file list. Which of them is set does not change what
                // is downloaded.
                case 66 :
                case 88 :
                case 1010 :
                case 1212 :

                    if( isCancelled() ) {
                        return null;
                    }

                    // First file of the square set. The order of the files here is also the order
                    // of the progress steps.
                    String nameCS = PathJoiner.join(new StringBuilder("12x12H_app_"),theme.memo,"_cover001.xml");

                    FileDownloader.download(pubtheme_path, nameCS, MathHelper.concat(server_pubtheme, nameCS));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, nameCS)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    nameCS = PathJoiner.join(new StringBuilder("12x12H_app_"),theme.memo,"_preview001.xml");

                    FileDownloader.download(pubtheme_path, nameCS, MathHelper.concat(server_pubtheme, nameCS));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, nameCS)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    nameCS = PathJoiner.join(new StringBuilder("12x12H_app_"),theme.memo,"_preview_s001.xml");

                    FileDownloader.download(pubtheme_path, nameCS, MathHelper.concat(server_pubtheme, nameCS));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, nameCS)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    nameCS = PathJoiner.join(new StringBuilder("10x10_app_"),theme.memo,"_cover001.xml");

                    FileDownloader.download(pubtheme_path, nameCS, MathHelper.concat(server_pubtheme, nameCS));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, nameCS)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    nameCS = PathJoiner.join(new StringBuilder("10x10_app_"),theme.memo,"_preview001.xml");

                    FileDownloader.download(pubtheme_path, nameCS, MathHelper.concat(server_pubtheme, nameCS));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, nameCS)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    nameCS = PathJoiner.join(new StringBuilder("10x10_app_"),theme.memo,"_preview_s001.xml");

                    FileDownloader.download(pubtheme_path, nameCS, MathHelper.concat(server_pubtheme, nameCS));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, nameCS)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    nameCS = PathJoiner.join(new StringBuilder("8x8_app_"),theme.memo,"_preview001.xml");

                    FileDownloader.download(pubtheme_path, nameCS, MathHelper.concat(server_pubtheme, nameCS));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, nameCS)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    nameCS = PathJoiner.join(new StringBuilder("8x8_app_"),theme.memo,"_cover001.xml");

                    FileDownloader.download(pubtheme_path, nameCS, MathHelper.concat(server_pubtheme, nameCS));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, nameCS)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    nameCS = PathJoiner.join(new StringBuilder("8x8_app_"),theme.memo,"_preview_s001.xml");

                    FileDownloader.download(pubtheme_path, nameCS, MathHelper.concat(server_pubtheme, nameCS));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, nameCS)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    nameCS = PathJoiner.join(new StringBuilder("8x8S_app_"),theme.memo,"_cover001.xml");

                    FileDownloader.download(pubtheme_path, nameCS, MathHelper.concat(server_pubtheme, nameCS));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, nameCS)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    nameCS = PathJoiner.join(new StringBuilder("8x8S_app_"),theme.memo,"_cover_s001.xml");

                    FileDownloader.download(pubtheme_path, nameCS, MathHelper.concat(server_pubtheme, nameCS));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, nameCS)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    nameCS = PathJoiner.join(new StringBuilder("6x6H_app_"),theme.memo,"_preview001.xml");

                    FileDownloader.download(pubtheme_path, nameCS, MathHelper.concat(server_pubtheme, nameCS));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, nameCS)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    nameCS = PathJoiner.join(new StringBuilder("6x6H_app_"),theme.memo,"_cover001.xml");

                    FileDownloader.download(pubtheme_path, nameCS, MathHelper.concat(server_pubtheme, nameCS));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, nameCS)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    nameCS = PathJoiner.join(new StringBuilder("6x6H_app_"),theme.memo,"_preview_s001.xml");

                    FileDownloader.download(pubtheme_path, nameCS, MathHelper.concat(server_pubtheme, nameCS));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, nameCS)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    nameCS = PathJoiner.join(new StringBuilder("6x6_app_"),theme.memo,"_cover001.xml");

                    FileDownloader.download(pubtheme_path, nameCS, MathHelper.concat(server_pubtheme, nameCS));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, nameCS)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    nameCS = PathJoiner.join(new StringBuilder("6x6_app_"),theme.memo,"_cover_s001.xml");

                    FileDownloader.download(pubtheme_path, nameCS, MathHelper.concat(server_pubtheme, nameCS));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, nameCS)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    nameCS = PathJoiner.join(new StringBuilder("10x10_app_"),theme.memo,"_prolog001.xml");

                    FileDownloader.download(pubtheme_path, nameCS, MathHelper.concat(server_pubtheme, nameCS));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, nameCS)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    nameCS = PathJoiner.join(new StringBuilder("10x10_app_"),theme.memo,"_epilog001.xml");

                    FileDownloader.download(pubtheme_path, nameCS, MathHelper.concat(server_pubtheme, nameCS));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, nameCS)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    nameCS = PathJoiner.join(new StringBuilder("10x10_app_"),theme.memo,"_epilog_off001.xml");

                    FileDownloader.download(pubtheme_path, nameCS, MathHelper.concat(server_pubtheme, nameCS));
                    publishProgress(++progressCount);

                    new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, nameCS)).downloadBackground();

                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    // The two shadow images in this branch are fetched before the page loop,
                    // unlike in the 68 branch, where they come after it.
                    nameCS = PathJoiner.join(new StringBuilder("big_88_shadow"),theme.memo,".png");

                    FileDownloader.download(pbshadow_path, nameCS, MathHelper.concat(server_pbshadow, nameCS));
                    publishProgress(++progressCount);

                    if( isCancelled() ) {
                        return null;
                    }

                    nameCS = PathJoiner.join(new StringBuilder("ixritra_paper_88_shadow_app"),theme.memo,".png");

                    FileDownloader.download(pbshadow_path, nameCS, MathHelper.concat(server_pbshadow, nameCS));
                    publishProgress(++progressCount);

                    // Same eleven pages as in the 68 branch, using the 10x10 names. Here
                    // cancellation is also checked between a page's download and its asset step.
                    for(int i=1;i<= 11;i++) {

                        if( isCancelled() ) {
                            return null;
                        }

                        nameCS = PathJoiner.join(new StringBuilder("10x10_app_"),theme.memo,"_page%03d.xml");
                        nameCS = String.format(nameCS, i);

                        FileDownloader.download(pubtheme_path, nameCS, MathHelper.concat(server_pubtheme, nameCS));
                        publishProgress(++progressCount);

                        if( isCancelled() ) {
                            return null;
                        }

                        new BookAssets(IxriTraThemeDetailActivity.this, theme.memo, MathHelper.concat(theme_xml_path, nameCS)).downloadBackground();

                        publishProgress(++progressCount);
                    }

            }

            // Reached only when no cancel check returned early. It is also reached for a fillColor
            // outside both cases, with nothing downloaded.
            completed = true;

            return null;
        }

    }


    /**
     * Leaves the screen, always with RESULT_CANCELED plus theme, POS and changed, so the caller
     * has to read changed to see a delete or a download. While downloadCount is above zero it asks
     * first. On confirm it cancels the task with interruption and finishes. On refusal the screen
     * stays and the download goes on.
     */
    public final void closeScreen() {

        if( downloadCount > 0 ) {
            Dialog dialog = new ConfirmDialog(this, "다운로드중인 디자인이 있습니다.\n다운로드를 취소하시겠습니까?");

            dialog.show();

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    if (((ConfirmDialog) dialog).confirmed) {

                        // downloadTask is null after a completed run, so only a task that has not
                        // completed is cancelled here.
                        if (downloadTask != null)
                            downloadTask.cancel(true);

                        Intent intent = new Intent();
                        intent.putExtra("theme", theme);
                        intent.putExtra("POS", pos);
                        intent.putExtra("changed", changed);

                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                }
            });
        }
        else {
            Intent intent = new Intent();
            intent.putExtra("theme", theme);
            intent.putExtra("POS", pos);
            intent.putExtra("changed", changed);

            setResult(RESULT_CANCELED, intent);
            finish();
        }

    }

}
