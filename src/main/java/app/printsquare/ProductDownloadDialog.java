/*
 * A dialog that offers to download the square-print product files and shows the download size and
 * progress. onCreate must run first: it loads all items and keeps copies of those in category
 * "S12x12" in selectedItems, which every later step reads. The confirm button swaps the buttons
 * for the progress layout and starts DownloadTask. That task fetches an icon XML and then each
 * selected item's XML, publishing a running count. When it ends, SaveInfoTask fetches any file
 * still missing or empty and stores the app version; then, on the UI thread, it saves the selected
 * items as a JSON preference, sets finished and dismisses the dialog.
 */
package app.printsquare;

import app.aluminum.util.ViewTextUtil;

import app.norvevex.FormatConverter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import data.PhotoDataUtil;

import app.book.model.ContentItem2;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.storage.FileDownloader;

import org.json.JSONArray;
import org.json.JSONObject;

import fenralix.app.R;
import text.TextBuilder;

public class ProductDownloadDialog extends Dialog
{
    public Context context;

    /**
     * This is set to true only at the end of SaveInfoTask.onPostExecute, before dismiss(), so a
     * dismiss listener can tell a completed update from the close button.
     */
    public boolean finished = false;

    //// UI
    public ProgressBar progressBar;
    public TextView percentText;

    //// Download
    public int downloadedCount = 0;
    /**
     * This becomes the title text in onCreate, with its embedded newline splitting it over two
     * lines.
     */
    public String message = "정사각형사진인화 서비스를\n업데이트 합니다.";
    public ArrayList<ContentItem2> items = new ArrayList<ContentItem2>();
    /**
     * Both download tasks, the progress maximum, the size total and the saved JSON use only this
     * list, never items. If no item matches "S12x12", it stays empty and the size shows as zero.
     */
    public ArrayList<ContentItem2> selectedItems = new ArrayList<ContentItem2>();

    //////// Constructor
    public ProductDownloadDialog(Context context1)
    {
        super(context1);
        this.context = context1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The order below matters: the layout must be set before findViewById, and selectedItems
        // must be filled before the size sum and before any task reads it.
        super.onCreate(savedInstanceState);

        //////// Initialize DialogBoxType
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside the dialog do not dismiss it, so a stray tap cannot close it
        // mid-download.
        this.setCanceledOnTouchOutside(false);
        setContentView(R.layout.dlg_print_product_download);

        //////// Load ContentItem2s
        items.addAll(PhotoDataUtil.loadItems(context));

        //// Select S12x12 Products
        for(int cntI = 0; cntI < items.size(); ++cntI)
            if(items.get(cntI).categoryNo.equals("S12x12"))
                selectedItems.add(items.get(cntI).copy());

        //////// Get Download UIs
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        // The download task never writes this text directly: ProgressUpdater posts the write
        // through the task's Handler.
        percentText = (TextView)findViewById(R.id.txtPercentValue);

        //////// Confirm Button
        View btnConfirm = findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener()
        {
            // executeOnExecutor exists only from API 11, hence the lint suppression.
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v)
            {
                //// Get Buttons_Layout
                findViewById(R.id.layoutButtons).setVisibility(View.GONE);

                //// Get Download_Layout
                findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);

                progressBar.setProgress(0);

                // The thread pool executor lets this task run alongside other AsyncTasks instead
                // of queuing behind them on the default serial executor.
                new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        //////// Close Button
        View btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });


        //// Set Title Message
        TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
        // The format returned here is reused below, so the title and the download size share one
        // number pattern.
        DecimalFormat df = ViewTextUtil.setTextAndCreateFormat(txtTitle, message, "#,###.#");

        //// Get DownloadSize_Text
        TextView txtDownLoadSize = (TextView)findViewById(R.id.txtDownLoadSize);

        //// Sum Download Size
        double capacity = 0.0d;
        StringBuilder appendBuilder = TextBuilder.startingWith("다운로드 사이즈 - ");
        // This sums the sizes of the selected items only, for example 12.5 and 3.0 give a capacity
        // of 15.5, shown with "MB" appended.
        for(int cntI = 0; cntI < selectedItems.size(); ++cntI)
            capacity += selectedItems.get(cntI).size;

        //// Show Download Size
        txtDownLoadSize.setText(FormatConverter.formatAndAppend(df, capacity, appendBuilder, "MB"));

        //// Set Download_Layout
        findViewById(R.id.layoutDownload).setVisibility(View.GONE);
    }

    /**
     * This task runs only from the confirm button. It downloads the files and reports per-item
     * progress; its completion starts SaveInfoTask.
     */
    public class DownloadTask extends AsyncTask<Void,Integer,Void>
    {
        public float percent;
        public int downloadCount;
        /**
         * The task is built inside the confirm click on the UI thread, so this Handler belongs to
         * the main looper, and ProgressUpdater can post text changes back to the UI thread through
         * it.
         */
        public Handler handler = new Handler();

        //// Owning dialog
        public ProductDownloadDialog getDialog()
        {
            return ProductDownloadDialog.this;
        }

        @Override
        protected void onPreExecute()
        {
            // This runs on the UI thread before the background work. With no selected items the
            // maximum is 0 and no progress is ever published.
            downloadCount = selectedItems.size();

            progressBar.setMax(downloadCount);
        }

        @Override
        protected Void doInBackground(Void... param)
        {
            FileDownloader.setContext(context);
            String serverPath = "https://download-server.example/";

            String relativePath = "/download/square/icon/icon.xml";

            String url = serverPath + relativePath;
            String savePath = PhotoDataUtil.getLocalPath(url);

            //// Download file
            FileDownloader.setContext(context);
            // The icon XML is fetched first and is not counted in the progress. Each item then
            // publishes its running count, and cancellation is checked only after an item's
            // download has finished.
            FileDownloader.download(url, savePath);

            //// Download product files
            for(ContentItem2 item1 : selectedItems)
            {
                //// Download xml
                FileDownloader.download(item1.xmlUrl, PhotoDataUtil.getLocalPath(item1.xmlUrl));

                //// For Update progressBar
                publishProgress(++downloadedCount);

                //// Check Cancel Download
                if(isCancelled())
                    break;
            }

            return null;
        }

        /**
         * AsyncTask skips onPostExecute for a cancelled task, so cancelling never reaches the save
         * step and the dialog does not dismiss itself.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            (new SaveInfoTask()).execute();
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            progressBar.setProgress(values[0]);
            // For example, 3 of 8 items gives 3 * 100 / 8 = 37.5, shown as 37 after the int cast
            // in ProgressUpdater.
            percent = values[0] * 100.0f / downloadCount;

            // A new thread is started for each update, but it only posts the text change back
            // through the task's handler.
            Thread percentUpdater = new Thread(new ProgressUpdater(this));
            percentUpdater.start();
        }
    }

    /**
     * This runs after DownloadTask. It fetches any file the first pass left missing or empty, then
     * records the app version and the product list as preferences.
     */
    public class SaveInfoTask extends AsyncTask<Void,Integer,Void>
    {
        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected Void doInBackground(Void... param)
        {
            FileDownloader.setContext(context);
            String serverPath = "https://download-server.example/";

            String relativePath = "/download/square/icon/icon.xml";

            String url = serverPath + relativePath;
            String savePath = PhotoDataUtil.getLocalPath(url);

            //// Icon상태
            File file1 = new File(savePath);

            //// 파일이 없으면
            if(!file1.exists() || file1.length() == 0L)
            {
                //// Download file
                FileDownloader.setContext(context);
                FileDownloader.download(url, savePath);
            }

            //// Download missing product files
            for(ContentItem2 item1 : selectedItems)
            {
                File file = new File(PhotoDataUtil.getLocalPath(item1.xmlUrl));

                //// 파일이 없으면
                if(!file.exists() || file.length() == 0L)
                    //// Download xml
                    FileDownloader.download(item1.xmlUrl, PhotoDataUtil.getLocalPath(item1.xmlUrl));
            }

            //// Save Version
            Context context = ProductDownloadDialog.this.context;
            String appVersion = PhotoDataUtil.getAppVersion(context);

            try
            {
                // Any failure while saving the version is swallowed, and the task still goes on to
                // onPostExecute.
                FileDownloader.savePreference(context, "printSquare_updated_product_info_version", appVersion);
            }
            catch(Exception ex)
            {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // This runs on the UI thread. Each selected item becomes one JSON object, with
            // popularity stored under "hot" and the description under "desc".
            JSONArray product_list = new JSONArray();

            Context context = ProductDownloadDialog.this.context;
            // This local shadows the items field and refers to selectedItems, so only the "S12x12"
            // copies are saved.
            ArrayList<ContentItem2> items = selectedItems;
            try
            {
                //// 전체 설정 파일들의 위치를 리스트로 저장
                for(ContentItem2 item : items)
                {
                    JSONObject jObject = new JSONObject();
                    jObject.put("category_no", item.categoryNo);
                    jObject.put("category_name", item.categoryName);

                    jObject.put("id", item.id);
                    jObject.put("name", item.name);
                    jObject.put("path", item.path);
                    jObject.put("size", item.size);
                    jObject.put("version", item.version);
                    jObject.put("hot", item.popularity);
                    jObject.put("desc", item.description);
                    jObject.put("img", item.imageUrl);
                    jObject.put("xml", item.xmlUrl);

                    product_list.put(jObject);
                }

                //// 로컬 저장
                FileDownloader.savePreference(context, "printSquare_updated_product_info", product_list.toString());
            }
            catch(Exception ex)
            {
            }

            // The empty catch above means finished is set and the dialog dismissed even when
            // building or saving the JSON fails.
            finished = true;

            dismiss();

        }
    }

}// End of class ProductDownloadDialog
