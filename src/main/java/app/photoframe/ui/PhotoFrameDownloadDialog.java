/*
 * A dialog that downloads photo-frame assets, a background PNG and an XML file for each frame,
 * into StoragePaths.printFrameDir. Confirm swaps the buttons for a progress view and starts
 * DownloadTask. That task fetches every file for the fancy frames and then the normal frames, and
 * updates the bar once per frame. When it completes without being cancelled, it starts
 * VersionCheckTask, which fetches again only the files that are missing or empty. If that pass
 * also completes, the frame version is saved in shared preferences and the dialog dismisses
 * itself. Stopping the dialog cancels DownloadTask, and both tasks check that flag between frames.
 */
package app.photoframe.ui;

import app.aluminum.util.HttpUtil;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.book.model.HeightMapFiles;

import java.io.File;

import app.cydavan.PhotoFrameLoader;
import app.storage.FileDownloader;
import app.storage.StoragePaths;

import fenralix.app.R;

public class PhotoFrameDownloadDialog extends Dialog {
    /**
     * Used to build each download URL and to open the preferences file.
     */
    public Context context;


    /**
     * Becomes true only after the verification pass has succeeded; closing the dialog any other
     * way leaves it false.
     */
    public boolean downloaded = false;
    public String message = "포토액자 서비스를\n업데이트 합니다.";

    /**
     * Stays null until Confirm is pressed, which is why onStop checks it; VersionCheckTask also
     * reads its cancel flag.
     */
    public DownloadTask downloadTask;

    /**
     * Shared by both tasks: each sets it at the end of its loop, and VersionCheckTask resets it
     * first, so a value left by DownloadTask cannot trigger the save.
     */
    public boolean finished = false;
    /**
     * Frame count over both lists, used as the bar maximum and as the percent divisor.
     */
    public int totalCount = 0;

    public class DownloadTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Must be assigned before execute, because onPreExecute calls it straight away.
         */
        public ProgressBar progressBar;
        public float percent;

        /**
         * Counts frames, not files: it goes up once after both files of a frame are fetched.
         */
        public int progress = 0;

        /**
         * Created when the task is built inside the Confirm click handler, so it posts to the UI
         * thread.
         */
        public Handler handler = new Handler();

        /**
         * Lets ProgressUpdateRunnable reach the dialog's views from outside this class.
         */
        PhotoFrameDownloadDialog getDialog() {
            return PhotoFrameDownloadDialog.this;
        }

        @Override
        public void onPreExecute() {
            progressBar.setProgress(0);

            // mkdir creates only the last directory level.
            File file = new File(StoragePaths.printFrameDir);
            if (!file.isDirectory()) {
                file.mkdir();
            }

            totalCount = PhotoFrameLoader.fancyFrames.size() + PhotoFrameLoader.normalFrames.size();
            progressBar.setMax(totalCount);
        }

        @Override
        public Void doInBackground(Void... values) {

            for (HeightMapFiles f : PhotoFrameLoader.fancyFrames) {

                // For example, base name a and variant b give the prefix a_b_height, saved as
                // a_b_height.png and a_b_height.xml.
                String strFilePrefix = f.baseName + "_" + f.variant + "_height";
                String pngPath = StoragePaths.printFrameDir + strFilePrefix + ".png";
                String xmlPath = StoragePaths.printFrameDir + strFilePrefix + ".xml";

                StringBuilder pngUrlBuilder = new StringBuilder();
                // appendBaseUrl writes the server prefix with the framelist path into the builder,
                // and the background folder and file name are appended after it.
                HttpUtil.appendBaseUrl(context, pngUrlBuilder, "https://app100.printshop.example/", "/download/photoframe/framelist/");
                String pngUrl = pngUrlBuilder.append(f.baseName).append("/background/").append(strFilePrefix).append(".png").toString();

                StringBuilder xmlUrlBuilder = new StringBuilder();
                HttpUtil.appendBaseUrl(context, xmlUrlBuilder, "https://app100.printshop.example/", "/download/photoframe/framelist/");
                String xmlUrl = xmlUrlBuilder.append(f.baseName).append("/xml/").append(strFilePrefix).append(".xml").toString();

                // Both files are fetched whether or not they already exist.
                FileDownloader.download(pngUrl, pngPath);
                FileDownloader.download(xmlUrl, xmlPath);

                publishProgress(++progress);

                // Cancellation is checked after each frame, so the frame being fetched when onStop
                // runs still completes.
                if (isCancelled()) {
                    return null;
                }
            }

            // Normal frames use the same naming, but under the matlist path.
            for (HeightMapFiles f : PhotoFrameLoader.normalFrames) {

                String strFilePrefix = f.baseName + "_" + f.variant + "_height";
                String pngPath = StoragePaths.printFrameDir + strFilePrefix + ".png";
                String xmlPath = StoragePaths.printFrameDir + strFilePrefix + ".xml";

                StringBuilder pngUrlBuilder = new StringBuilder();
                HttpUtil.appendBaseUrl(context, pngUrlBuilder, "https://app100.printshop.example/", "/download/photoframe/matlist/");
                String pngUrl = pngUrlBuilder.append(f.baseName).append("/background/").append(strFilePrefix).append(".png").toString();

                StringBuilder xmlUrlBuilder = new StringBuilder();
                HttpUtil.appendBaseUrl(context, xmlUrlBuilder, "https://app100.printshop.example/", "/download/photoframe/matlist/");
                String xmlUrl = xmlUrlBuilder.append(f.baseName).append("/xml/").append(strFilePrefix).append(".xml").toString();

                FileDownloader.download(pngUrl, pngPath);
                FileDownloader.download(xmlUrl, xmlPath);

                publishProgress(++progress);

                if (isCancelled()) {
                    return null;
                }
            }


            finished = true;
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            progressBar.setProgress(progress[0]);
            // Multiplying before dividing in float keeps the fraction, e.g. 3 of 12 frames gives
            // 300 / 12 = 25.0.
            percent = progress[0] * 100;
            percent = percent / totalCount;

            // A new thread is started for each update, and all it does is post the text change
            // back through the handler.
            new Thread(new ProgressUpdateRunnable(this)).start();
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // AsyncTask skips onPostExecute for a cancelled task, so the verification pass only
            // starts after an uncancelled run.
            VersionCheckTask task = new VersionCheckTask();
            task.execute();
        }
    }


    public class VersionCheckTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            // Clears the flag DownloadTask set, so the later save depends only on this pass
            // reaching its end.
            finished = false;
        }

        @Override
        public Void doInBackground(Void... voids) {

            for (HeightMapFiles f : PhotoFrameLoader.fancyFrames) {
                // onStop cancels only downloadTask, so this pass watches that task's flag and
                // checks it before each frame.
                if (downloadTask.isCancelled()) {
                    return null;
                }
                String strFilePrefix = f.baseName + "_" + f.variant + "_height";
                String pngPath = StoragePaths.printFrameDir + strFilePrefix + ".png";
                String xmlPath = StoragePaths.printFrameDir + strFilePrefix + ".xml";

                StringBuilder pngUrlBuilder = new StringBuilder();
                HttpUtil.appendBaseUrl(context, pngUrlBuilder, "https://app100.printshop.example/", "/download/photoframe/framelist/");
                String pngUrl = pngUrlBuilder.append(f.baseName).append("/background/").append(strFilePrefix).append(".png").toString();

                StringBuilder xmlUrlBuilder = new StringBuilder();
                HttpUtil.appendBaseUrl(context, xmlUrlBuilder, "https://app100.printshop.example/", "/download/photoframe/framelist/");
                String xmlUrl = xmlUrlBuilder.append(f.baseName).append("/xml/").append(strFilePrefix).append(".xml").toString();



                File pngFile = new File(pngPath);

                // A file counts as new when it is missing or zero bytes long, so only those files
                // are fetched again.
                boolean isNew = !pngFile.exists();
                if(!isNew){
                    isNew = (pngFile.length() == 0l);
                }

                if (isNew) {
                    FileDownloader.download(pngUrl, pngPath);

                }
                File xmlFile = new File(xmlPath);
                isNew = !xmlFile.exists();
                if(!isNew){
                    isNew = (xmlFile.length() == 0l);
                }

                if (isNew) {

                    FileDownloader.download(xmlUrl, xmlPath);
                }
            }

            for (HeightMapFiles f : PhotoFrameLoader.normalFrames) {
                if (downloadTask.isCancelled()) {
                    return null;
                }
                String strFilePrefix = f.baseName + "_" + f.variant + "_height";
                String pngPath = StoragePaths.printFrameDir + strFilePrefix + ".png";
                String xmlPath = StoragePaths.printFrameDir + strFilePrefix + ".xml";

                StringBuilder pngUrlBuilder = new StringBuilder();
                HttpUtil.appendBaseUrl(context, pngUrlBuilder, "https://app100.printshop.example/", "/download/photoframe/matlist/");
                String pngUrl = pngUrlBuilder.append(f.baseName).append("/background/").append(strFilePrefix).append(".png").toString();

                StringBuilder xmlUrlBuilder = new StringBuilder();
                HttpUtil.appendBaseUrl(context, xmlUrlBuilder, "https://app100.printshop.example/", "/download/photoframe/matlist/");
                String xmlUrl = xmlUrlBuilder.append(f.baseName).append("/xml/").append(strFilePrefix).append(".xml").toString();


                File pngFile = new File(pngPath);

                boolean isNew = !pngFile.exists();
                if(!isNew){
                    isNew = (pngFile.length() == 0l);
                }

                if (isNew) {
                    FileDownloader.download(pngUrl, pngPath);

                }

                File xmlFile = new File(xmlPath);
                isNew = !xmlFile.exists();
                if(!isNew){
                    isNew = (xmlFile.length() == 0l);
                }

                if (isNew) {

                    FileDownloader.download(xmlUrl, xmlPath);
                }
            }


            finished = true;
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Saves the version and dismisses only when the loop ran to the end and the download
            // task was not cancelled since.
            if (finished && !downloadTask.isCancelled()) {
                SharedPreferences pref = context.getSharedPreferences(
                        "fenralix_photo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Stores the current frame version under PhotoFrame_Version; commit writes it
                // synchronously.
                editor.putInt("PhotoFrame_Version", PhotoFrameLoader.frameVersion);
                editor.commit();

                // Clears the loader's flag so that the downloads are not asked for again in this
                // process.
                PhotoFrameLoader.needsDownload = false;
                downloaded = true;
                dismiss();
            }
        }
    };

    public PhotoFrameDownloadDialog(Context context) {
        super(context);

        this.context = context;
    }

    @Override
    protected void onStop() {
        // cancel(false) does not interrupt a running download; the loops stop at their next
        // isCancelled check.
        super.onStop();
        if (downloadTask != null) {
            downloadTask.cancel(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touching outside the dialog does not close it, so only Close, the back key or completion
        // dismisses it.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dlg_photoframe_download);

        View btn = findViewById(R.id.btnConfirm);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the buttons so that Confirm cannot be pressed again and start a second
                // task.
                findViewById(R.id.layoutButtons).setVisibility(View.GONE);
                findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
                downloadTask = new DownloadTask();
                downloadTask.progressBar = (ProgressBar) findViewById(R.id.progressBar);
                downloadTask.execute();
            }
        });

        btn = findViewById(R.id.btnClose);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes without downloading; downloaded stays false.
                dismiss();
            }
        });

        TextView tv = ((TextView) findViewById(R.id.txtFontName));
        tv.setText(message);
        tv = (TextView) findViewById(R.id.txtFontSize);
        tv.setText("다운로드 사이즈 - " + PhotoFrameLoader.frameSize + "MB");


        // The progress layout stays hidden until Confirm is pressed.
        findViewById(R.id.layoutDownload).setVisibility(View.GONE);
    }

}
