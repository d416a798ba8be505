/*
 * Downloads a theme's layout XML files, their background assets and shadow images while showing a
 * progress bar, then records the theme in ThemeDatabase2. onCreate builds the dialog and starts
 * DownloadTask. In the task, onPreExecute creates the local folders and sets the bar's maximum,
 * doInBackground fetches files in a fixed order on a worker thread, and onPostExecute saves the
 * theme and dismisses. theme.memo names both the remote and local folders, and theme.fillColor
 * picks which file set is fetched. The close button cancels the task, which leaves downloaded
 * false; callers read downloaded after the dialog has closed.
 */
package ixritra.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.aluminum.util.HttpUtil;
import app.aluminum.util.MathHelper;
import photo.db.ThemeDatabase2;
import layout.LayoutLoadTaskToken;
import app.book.model.BookAssets;
import app.book.model.TextSettings;
import fenralix.app.R;
import app.storage.FileDownloader;
import app.config.PathJoiner;
import app.storage.StoragePaths;

import java.io.File;
import text.TextBuilder;

public class ThemeDownloadDialog extends Dialog
{
    public Context context;
    /**
     * Becomes true only after the database update in onPostExecute; a closed or cancelled dialog
     * leaves it false.
     */
    public boolean downloaded = false;
    /**
     * Its memo names the remote and local theme folders and forms part of every file name, and its
     * fillColor selects the file set.
     */
    public TextSettings theme = null;
    /**
     * Only displayed in txtDesc; the download itself uses theme.
     */
    public String themeName = "";
    /**
     * Kept so the close button can cancel the running task.
     */
    public DownloadTask downloadTask;
    /**
     * Written on the worker thread and read in onPostExecute; AsyncTask makes writes in
     * doInBackground visible to onPostExecute.
     */
    public boolean succeeded = false;
    
    public ThemeDownloadDialog(Context context, TextSettings theme, String themeName)
    {
        super(context);
        this.context = context;
        this.theme = theme;
        this.themeName = themeName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // An outside touch cannot end the dialog while the task runs.
        this.setCanceledOnTouchOutside(false);
        this.setContentView(R.layout.dlg_theme_download);
        this.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // cancel(true) also interrupts the worker thread. doInBackground then stops at its
                // next isCancelled check, and AsyncTask calls onCancelled instead of
                // onPostExecute, so nothing is saved.
                downloadTask.cancel(true);
                dismiss();
            }
        });
        
        TextView textView = (TextView)findViewById(R.id.txtDesc);
        textView.setText(this.themeName);
        
        // The task is created after setContentView so that findViewById can supply the progress
        // bar, which onPreExecute needs straight away.
        downloadTask = new DownloadTask();
        downloadTask.progressBar = (ProgressBar)findViewById(R.id.progressBar);
        downloadTask.execute();
    }
    
    public class DownloadTask extends AsyncTask<Void, Integer, Void>
    {
        /**
         * Counts finished steps: each file download and each background fetch adds one and
         * publishes the new total.
         */
        public int progress = 0;
        
        public ProgressBar progressBar;
        
        @Override
        public void onPreExecute()
        {
            // Runs on the UI thread before the download starts. mkdir creates only the last
            // folder, so themeDir must already exist, and this folder must be made before its xml
            // subfolder below.
            File theme = new File(StoragePaths.themeDir + "/" + ThemeDownloadDialog.this.theme.memo);
            if (!theme.isDirectory())
            {
                theme.mkdir();
            }
            
            // Target of every XML download; it is created after its parent because mkdir makes
            // only one level.
            File theme2 = new File(PathJoiner.join(new StringBuilder().append(StoragePaths.themeDir).append("/"), ThemeDownloadDialog.this.theme.memo, "/xml"));
            if (!theme2.isDirectory())
            {
                theme2.mkdir();
            }
            
            // progress is reset together with the bar, so both start from zero before the first
            // publishProgress.
            progressBar.setProgress(0);
            
            // The bar's maximum depends on the format: 45 when fillColor is 68, and 62 for any
            // other value.
            if (ThemeDownloadDialog.this.theme.fillColor == 68)
            {
                progressBar.setMax(45);
            }
            else
            {
                progressBar.setMax(62);
            }
            
            progress = 0;
        }
        
        @Override
        public void onProgressUpdate(Integer... progress)
        {
            // Runs on the UI thread with each value passed to publishProgress.
            progressBar.setProgress(progress[0]);
        }
        
        @Override
        public Void doInBackground(Void... args)
        {
            StringBuilder httpUrl = new StringBuilder();
            // appendBaseUrl fills httpUrl with the remote base, which the next line extends with
            // memo and /xml/ to give the folder each XML file is fetched from.
            HttpUtil.appendBaseUrl(context, httpUrl, "https://downloads.example/", "/download/ixritra0617/");
            String downloadUrl = PathJoiner.join(httpUrl, ThemeDownloadDialog.this.theme.memo, "/xml/");
            
            // Local counterpart of downloadUrl: the xml folder made in onPreExecute.
            String localPath = PathJoiner.join(new StringBuilder().append(StoragePaths.themeDir), ThemeDownloadDialog.this.theme.memo, "/xml/");
            
            httpUrl = new StringBuilder();
            // The shadow base goes through LayoutLoadTaskToken.resolveUrl with its own shadow
            // path, and is not joined with memo.
            String downloadUrl_shadow = LayoutLoadTaskToken.resolveUrl(context, httpUrl, "https://downloads.example/", "/download/ixritra0617/shadow/");
            
            // Shadow images are stored in one shadow folder under themeDir, not in the theme's own
            // folder.
            String localPath_shadow = PathJoiner.join(new StringBuilder(), StoragePaths.themeDir, "/shadow/");
            
            // Relative theme path, starting with /theme/, that BookAssets receives together with
            // each file name.
            String xmlUrl = PathJoiner.join(TextBuilder.startingWith("/theme/"), ThemeDownloadDialog.this.theme.memo, "/xml/");
            
            // Reused by every step; each step overwrites it before downloading.
            String filename = "";
            
            // fillColor 68 selects the 6x8/5x7/8x11 set and 88 selects the 8x8/6x6/10x10 set. Any
            // other value downloads nothing, yet still marks success.
            if (ThemeDownloadDialog.this.theme.fillColor == 68)
            {
                // Each step saves one XML file to localPath from downloadUrl plus its name, then
                // lets BookAssets fetch that layout's background, publishing progress after both.
                // With memo abc, the name here is 6x8_app_abc_cover001.xml.
                filename = PathJoiner.join(TextBuilder.startingWith("6x8_app_"), ThemeDownloadDialog.this.theme.memo, "_cover001.xml");
                FileDownloader.download(localPath, filename, MathHelper.concat(downloadUrl, filename));
                publishProgress(++progress);
                
                // BookAssets gets the theme memo and the XML file's relative path, and
                // downloadBackground fetches that layout's background.
                BookAssets assets = new BookAssets(context, ThemeDownloadDialog.this.theme.memo, MathHelper.concat(xmlUrl, filename));
                assets.downloadBackground();
                publishProgress(++progress);

                // Cancellation is only checked between steps, so a download that has already begun
                // finishes first unless the interrupt stops it.
                if (isCancelled()) return null;
                
                filename = PathJoiner.join(TextBuilder.startingWith("5x7_app_"), ThemeDownloadDialog.this.theme.memo, "_cover001.xml");
                FileDownloader.download(localPath, filename, MathHelper.concat(downloadUrl, filename));
                publishProgress(++progress);
                
                assets = new BookAssets(context, ThemeDownloadDialog.this.theme.memo, MathHelper.concat(xmlUrl, filename));
                assets.downloadBackground();
                publishProgress(++progress);
                
                if (isCancelled()) return null;

                filename = PathJoiner.join(TextBuilder.startingWith("6x8_app_"), ThemeDownloadDialog.this.theme.memo, "_preview001.xml");
                FileDownloader.download(localPath, filename, MathHelper.concat(downloadUrl, filename));
                publishProgress(++progress);
                
                assets = new BookAssets(context, ThemeDownloadDialog.this.theme.memo, MathHelper.concat(xmlUrl, filename));
                assets.downloadBackground();
                publishProgress(++progress);
                
                if (isCancelled()) return null;
                
                filename = PathJoiner.join(TextBuilder.startingWith("6x8_app_"), ThemeDownloadDialog.this.theme.memo, "_preview_s001.xml");
                FileDownloader.download(localPath, filename, MathHelper.concat(downloadUrl, filename));
                publishProgress(++progress);
                
                assets = new BookAssets(context, ThemeDownloadDialog.this.theme.memo, MathHelper.concat(xmlUrl, filename));
                assets.downloadBackground();
                publishProgress(++progress);
                
                if (isCancelled()) return null;
                
                filename = PathJoiner.join(TextBuilder.startingWith("5x7_app_"), ThemeDownloadDialog.this.theme.memo, "_cover_s001.xml");
                FileDownloader.download(localPath, filename, MathHelper.concat(downloadUrl, filename));
                publishProgress(++progress);
                
                assets = new BookAssets(context, ThemeDownloadDialog.this.theme.memo, MathHelper.concat(xmlUrl, filename));
                assets.downloadBackground();
                publishProgress(++progress);
                
                if (isCancelled()) return null;
                
                filename = PathJoiner.join(TextBuilder.startingWith("8x11_app_"), ThemeDownloadDialog.this.theme.memo, "_prolog001.xml");
                FileDownloader.download(localPath, filename, MathHelper.concat(downloadUrl, filename));
                publishProgress(++progress);
                
                assets = new BookAssets(context, ThemeDownloadDialog.this.theme.memo, MathHelper.concat(xmlUrl, filename));
                assets.downloadBackground();
                publishProgress(++progress);
                
                if (isCancelled()) return null;
                
                filename = PathJoiner.join(TextBuilder.startingWith("8x11_app_"), ThemeDownloadDialog.this.theme.memo, "_epilog001.xml");
                FileDownloader.download(localPath, filename, MathHelper.concat(downloadUrl, filename));
                publishProgress(++progress);
                
                assets = new BookAssets(context, ThemeDownloadDialog.this.theme.memo, MathHelper.concat(xmlUrl, filename));
                assets.downloadBackground();
                publishProgress(++progress);
                
                if (isCancelled()) return null;

                filename = PathJoiner.join(TextBuilder.startingWith("8x11_app_"), ThemeDownloadDialog.this.theme.memo, "_epilog_off001.xml");
                FileDownloader.download(localPath, filename, MathHelper.concat(downloadUrl, filename));
                publishProgress(++progress);
                
                assets = new BookAssets(context, ThemeDownloadDialog.this.theme.memo, MathHelper.concat(xmlUrl, filename));
                assets.downloadBackground();
                publishProgress(++progress);
                
                if (isCancelled()) return null;
                
                // Pages 1 to 11 each take two steps; %03d pads the number, giving _page001.xml
                // through _page011.xml.
                for (int i = 1; i <= 11; i++)
                {
                    if (isCancelled()) return null;
                    
                    filename = String.format(PathJoiner.join(TextBuilder.startingWith("8x11_app_"), ThemeDownloadDialog.this.theme.memo, "_page%03d.xml"), i);
                    FileDownloader.download(localPath, filename, MathHelper.concat(downloadUrl, filename));
                    publishProgress(++progress);
                    
                    assets = new BookAssets(context, ThemeDownloadDialog.this.theme.memo, MathHelper.concat(xmlUrl, filename));
                    assets.downloadBackground();
                    publishProgress(++progress);
                }
                
                if (isCancelled()) return null;
                
                // Shadow images are plain PNG files saved to the shadow folder with no BookAssets
                // step, so each one adds only one to progress.
                filename = PathJoiner.join(TextBuilder.startingWith("big_hard_shadow"), ThemeDownloadDialog.this.theme.memo, ".png");
                FileDownloader.download(localPath_shadow, filename, MathHelper.concat(downloadUrl_shadow, filename));
                publishProgress(++progress);
                
                if (isCancelled()) return null;
                
                filename = PathJoiner.join(TextBuilder.startingWith("big_soft_shadow"), ThemeDownloadDialog.this.theme.memo, ".png");
                FileDownloader.download(localPath_shadow, filename, MathHelper.concat(downloadUrl_shadow, filename));
                publishProgress(++progress);
                
                if (isCancelled()) return null;
                
                filename = PathJoiner.join(TextBuilder.startingWith("ixritra_paper_shadow_app"), ThemeDownloadDialog.this.theme.memo, ".png");
                FileDownloader.download(localPath_shadow, filename, MathHelper.concat(downloadUrl_shadow, filename));
                publishProgress(++progress);
            }
            else if (ThemeDownloadDialog.this.theme.fillColor == 88)
            {
                // The 88 set begins with a cancellation check, fetches its preview file first, and
                // gets its two shadow images before the pages.
                if (isCancelled()) return null;
                
                filename = PathJoiner.join(TextBuilder.startingWith("8x8_app_"), ThemeDownloadDialog.this.theme.memo, "_preview001.xml");
                FileDownloader.download(localPath, filename, MathHelper.concat(downloadUrl, filename));
                publishProgress(++progress);
                
                BookAssets assets = new BookAssets(context, ThemeDownloadDialog.this.theme.memo, MathHelper.concat(xmlUrl, filename));
                assets.downloadBackground();
                publishProgress(++progress);
                
                if (isCancelled()) return null;
                
                filename = PathJoiner.join(TextBuilder.startingWith("8x8_app_"), ThemeDownloadDialog.this.theme.memo, "_cover001.xml");
                FileDownloader.download(localPath, filename, MathHelper.concat(downloadUrl, filename));
                publishProgress(++progress);
                
                assets = new BookAssets(context, ThemeDownloadDialog.this.theme.memo, MathHelper.concat(xmlUrl, filename));
                assets.downloadBackground();
                publishProgress(++progress);
                
                if (isCancelled()) return null;
                
                filename = PathJoiner.join(TextBuilder.startingWith("6x6_app_"), ThemeDownloadDialog.this.theme.memo, "_cover001.xml");
                FileDownloader.download(localPath, filename, MathHelper.concat(downloadUrl, filename));
                publishProgress(++progress);
                
                assets = new BookAssets(context, ThemeDownloadDialog.this.theme.memo, MathHelper.concat(xmlUrl, filename));
                assets.downloadBackground();
                publishProgress(++progress);
                
                if (isCancelled()) return null;
                
                filename = PathJoiner.join(TextBuilder.startingWith("8x8_app_"), ThemeDownloadDialog.this.theme.memo, "_preview_s001.xml");
                FileDownloader.download(localPath, filename, MathHelper.concat(downloadUrl, filename));
                publishProgress(++progress);
                
                assets = new BookAssets(context, ThemeDownloadDialog.this.theme.memo, MathHelper.concat(xmlUrl, filename));
                assets.downloadBackground();
                publishProgress(++progress);
                
                if (isCancelled()) return null;
                
                filename = PathJoiner.join(TextBuilder.startingWith("10x10_app_"), ThemeDownloadDialog.this.theme.memo, "_prolog001.xml");
                FileDownloader.download(localPath, filename, MathHelper.concat(downloadUrl, filename));
                publishProgress(++progress);
                
                assets = new BookAssets(context, ThemeDownloadDialog.this.theme.memo, MathHelper.concat(xmlUrl, filename));
                assets.downloadBackground();
                publishProgress(++progress);
                
                if (isCancelled()) return null;
                
                filename = PathJoiner.join(TextBuilder.startingWith("10x10_app_"), ThemeDownloadDialog.this.theme.memo, "_epilog001.xml");
                FileDownloader.download(localPath, filename, MathHelper.concat(downloadUrl, filename));
                publishProgress(++progress);
                
                assets = new BookAssets(context, ThemeDownloadDialog.this.theme.memo, MathHelper.concat(xmlUrl, filename));
                assets.downloadBackground();
                publishProgress(++progress);
                
                if (isCancelled()) return null;
                
                filename = PathJoiner.join(TextBuilder.startingWith("10x10_app_"), ThemeDownloadDialog.this.theme.memo, "_epilog_off001.xml");
                FileDownloader.download(localPath, filename, MathHelper.concat(downloadUrl, filename));
                publishProgress(++progress);
                
                assets = new BookAssets(context, ThemeDownloadDialog.this.theme.memo, MathHelper.concat(xmlUrl, filename));
                assets.downloadBackground();
                publishProgress(++progress);
                
                if (isCancelled()) return null;
                
                filename = PathJoiner.join(TextBuilder.startingWith("big_88_shadow"), ThemeDownloadDialog.this.theme.memo, ".png");
                FileDownloader.download(localPath_shadow, filename, MathHelper.concat(downloadUrl_shadow, filename));
                publishProgress(++progress);
                
                if (isCancelled()) return null;
                
                filename = PathJoiner.join(TextBuilder.startingWith("ixritra_paper_88_shadow_app"), ThemeDownloadDialog.this.theme.memo, ".png");
                FileDownloader.download(localPath_shadow, filename, MathHelper.concat(downloadUrl_shadow, filename));
                publishProgress(++progress);
                
                // Pages 1 to 11 with the 10x10 prefix, each taking two progress steps.
                for (int i = 1; i <= 11; i++)
                {
                    if (isCancelled()) return null;
                    
                    filename = String.format(PathJoiner.join(TextBuilder.startingWith("10x10_app_"), ThemeDownloadDialog.this.theme.memo, "_page%03d.xml"), i);
                    FileDownloader.download(localPath, filename, MathHelper.concat(downloadUrl, filename));
                    publishProgress(++progress);
                    
                    // This loop also checks for cancellation between a page's XML file and its
                    // background fetch.
                    if (isCancelled()) return null;
                    
                    assets = new BookAssets(context, ThemeDownloadDialog.this.theme.memo, MathHelper.concat(xmlUrl, filename));
                    assets.downloadBackground();
                    publishProgress(++progress);
                }
            }
            
            // Reached only when no isCancelled check returned early.
            succeeded = true;
            
            return null;
        }
         
        @Override
        public void onPostExecute(Void result)
        {
            // AsyncTask never calls this method after cancel, and succeeded guards the save as
            // well.
            if (succeeded)
            {
                // These values are set on the theme object just before updateTheme writes it to
                // the database.
                ThemeDownloadDialog.this.theme.padding = 0;
                ThemeDownloadDialog.this.theme.repeatCount = 2;
                ThemeDownloadDialog.this.theme.count = 2;
                
                // The database is opened, updated and closed on the UI thread, so the write
                // finishes before dismiss.
                ThemeDatabase2 db = new ThemeDatabase2(context);
                db.open();
                db.updateTheme(ThemeDownloadDialog.this.theme);
                db.database.close();
                
                // Set before dismiss, so code reacting to the dismissal already sees true.
                ThemeDownloadDialog.this.downloaded = true;
                
                dismiss();
            }
        }
    }
}
