/*
 * Downloads phone-case data for every pair of case and product option, then stores the case list.
 * onCreate loads items, variants and extras through CaseDataLoader and shows the total size. The
 * confirm button sets maxProgress to items times variants and starts ProgressDownloadTask, which
 * fetches each pair's XML and then the assets and backgrounds that CaseDetail lists. When that
 * task ends it starts SaveListTask, which repeats the walk but fetches only missing or empty
 * files, then writes the list as JSON into preferences and dismisses. Both tasks share progress,
 * downloadDone and the context field set by the constructor.
 */
package app.cydavan.ui;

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

import app.aluminum.util.HttpUtil;
import app.aluminum.util.StringListUtil;
import app.aluminum.util.ViewTextUtil;
import app.book.model.CaseDetail;
import app.book.model.CaseInfo;
import app.book.model.ProductOption;
import app.cydavan.CaseDataLoader;
import app.norvevex.FormatConverter;
import app.storage.FileDownloader;

import fenralix.app.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CydaVanDownloadDialog extends Dialog
{
    /**
     * Set true only by SaveListTask, after a completed run has tried to save the list and just
     * before dismissing.
     */
    public boolean finished = false;
    /**
     * Shared counter of finished case-option pairs. Both tasks pre-increment it and it is never
     * reset, so the second pass keeps counting on from the first.
     */
    public int progress = 0;
    public ProgressBar progressBar;
    /**
     * Set on confirm to items.size() * variants.size(), the number of pairs one pass visits; for
     * example, 3 cases and 4 options give 12.
     */
    public int maxProgress;
    /**
     * Kept from the constructor and used by the loaders, FileDownloader and HttpUtil, including on
     * the tasks' worker threads.
     */
    public Context context;
    public String message = "폰케이스 서비스를\n업데이트 합니다.";
    /**
     * Set true when a task's loop reaches every case without being cancelled;
     * SaveListTask.onPostExecute saves only when it is true.
     */
    public boolean downloadDone = false;

    /**
     * Filled once in onCreate. The tasks iterate these lists on worker threads, so they must not
     * change while a task runs.
     */
    public ArrayList<CaseInfo> items = new ArrayList<CaseInfo>();
    public ArrayList<ProductOption> variants = new ArrayList<ProductOption>();
    public ArrayList<CoverImage> extras = new ArrayList<CoverImage>();

    // 파일을 다시 확인해 받은 뒤 케이스 목록을 저장하는 작업
    public class SaveListTask extends AsyncTask<Void, Integer, Void>
    {

        public SaveListTask()
        {
            super();
        }

        @Override
        public void onPreExecute()
        {
        }

        /**
         * Same walk as ProgressDownloadTask, but each file is fetched only when it does not exist
         * locally or has length zero, so this pass fills gaps without fetching the rest again.
         */
        @Override
        public Void doInBackground(Void... params)
        {

            // Names already handled in this run. Assets and backgrounds share this list across all
            // cases, so a name seen under one case's path is skipped for later cases too.
            ArrayList<String> downloaded = new ArrayList<String>();

            Iterator<CaseInfo> caseIter = items.iterator();

            while (caseIter.hasNext())
            {
                CaseInfo caseInfo = caseIter.next();

                Iterator<ProductOption> variantIter = variants.iterator();
                ProductOption variant;

                while (variantIter.hasNext())
                {
                    variant = variantIter.next();

                    // XML 다운로드
                    String xmlUrl = String.format(
                        "%s%s%s%s%s%s%s",
                        "https://cdn.example//download/mobilecover_s2/",
                        caseInfo.path, "/xml/",
                        variant.size, "_", caseInfo.id, ".xml"
                    );
                    // FileDownloader takes its context through a static setter before each
                    // download call rather than as an argument.
                    FileDownloader.setContext(context);
                    // The local path is built from the same size and id that CaseDetail receives
                    // below.
                    String filePath = CaseDataLoader.getFilePath(
                        variant.size, caseInfo.id
                    );
                    File xmlFile = new File(filePath);
                    // A non-empty file already on disk is kept; a zero-length file counts as
                    // missing and is fetched again.
                    if (!(xmlFile.exists() && xmlFile.length() > 0))
                    {
                        FileDownloader.download(xmlUrl, filePath);
                    }

                    // XML 내 에셋 다운로드
                    CaseDetail detail = new CaseDetail(
                        variant.size, caseInfo.id
                    );

                    Iterator<CaseDetail.Asset> assets = detail.assets.iterator();
                    CaseDetail.Asset asset;
                    while (assets.hasNext())
                    {
                        asset = assets.next();

                        // A name already in downloaded is skipped before any URL is built.
                        if (contains(downloaded, asset.name))
                        {
                            continue;
                        }

                        // The builder returned here gets the base URL, then the case path, a
                        // background folder and the asset name; backgrounds below use the same
                        // folder.
                        StringBuilder sbUrl = StringListUtil.addAndCreateBuilder(downloaded, asset.name);
                        HttpUtil.appendBaseUrl(context, sbUrl,
                            "https://cdn.example/",
                            "/download/mobilecover_s2/");
                        String assetUrl = sbUrl.append(caseInfo.path).append("/background/")
                            .append(asset.name).toString();

                        String localPath = asset.getFilePath();
                        File assetFile = new File(localPath);
                        if (!(assetFile.exists() && assetFile.length() > 0))
                        {
                            FileDownloader.download(assetUrl, localPath);
                        }
                    }

                    // 배경 이미지 다운로드
                    Iterator<CaseDetail.Background> backgrounds =
                        detail.backgrounds.iterator();
                    CaseDetail.Background bg;
                    while (backgrounds.hasNext())
                    {
                        bg = backgrounds.next();

                        if (contains(downloaded, bg.name))
                        {
                            continue;
                        }

                        StringBuilder sbUrl = StringListUtil.addAndCreateBuilder(downloaded, bg.name);
                        HttpUtil.appendBaseUrl(context, sbUrl,
                            "https://cdn.example/",
                            "/download/mobilecover_s2/");
                        String bgUrl = sbUrl.append(caseInfo.path).append("/background/")
                            .append(bg.name).toString();

                        String localPath = bg.getFilePath();
                        File bgFile = new File(localPath);
                        if (!(bgFile.exists() && bgFile.length() > 0))
                        {
                            FileDownloader.download(bgUrl, localPath);
                        }
                    }

                    // One step per case-option pair, after all of its files. SaveListTask does not
                    // override onProgressUpdate, so these steps change no view.
                    publishProgress(++progress);
                }

                // Cancellation is checked only after all options of a case, so a cancel waits for
                // the current case to finish; returning here leaves downloadDone as it was.
                if (isCancelled() == true)
                {
                    return null;
                }
            }

            downloadDone = true;
            return null;
        }

        @Override
        public void onPostExecute(Void result)
        {

            // When downloadDone is false, nothing is saved and the dialog stays open with finished
            // still false.
            if (downloadDone == true)
            {
                // 케이스 목록을 JSON 배열로 직렬화하여 저장
                ArrayList<CaseInfo> caseList = items;
                JSONArray jsonArray = new JSONArray();

                int i = 0;
                CaseInfo caseItem;
                while (i < caseList.size())
                {
                    caseItem = caseList.get(i);

                    // A failing put leaves that case out of the array instead of ending the loop.
                    try
                    {
                        JSONObject json = new JSONObject();
                        json.put("id", caseItem.id);
                        json.put("name", caseItem.name);
                        json.put("path", caseItem.path);
                        json.put("size", caseItem.size);
                        json.put("version", caseItem.version);
                        json.put("hot", caseItem.hot);
                        json.put("desc", caseItem.desc);
                        json.put("type", caseItem.caseType);
                        jsonArray.put(json);
                    }
                    catch (Exception e)
                    {
                    }

                    i++;
                }

                // 모든 항목이 직렬화된 경우에만 버전과 목록을 저장
                if (caseList.size() == jsonArray.length())
                {
                    // Worked case: 5 cases with one failing put give an array of 4, so neither
                    // preference is written, yet the dialog still closes below.
                    FileDownloader.savePreference(context, "PHONE_CASE9_VERSION", CaseDataLoader.version);
                    FileDownloader.savePreference(context, "UPDATED_CASE9_HARD_LIST", jsonArray.toString());
                }

                finished = true;
                dismiss();
            }
        }
    }

    /**
     * First pass: fetches every file without checking for existing copies, and drives the progress
     * bar and percent text.
     */
    public class ProgressDownloadTask extends AsyncTask<Void, Integer, Void>
    {
        /**
         * The task is constructed in the confirm click handler on the UI thread, so this Handler
         * posts to that thread.
         */
        public Handler handler;
        /**
         * Last computed percentage, written in onProgressUpdate and read later by the runnable
         * that ProgressTextUpdater posts.
         */
        public float percent;
        /**
         * Lets ProgressTextUpdater reach the dialog's views through the task.
         */
        final CydaVanDownloadDialog outer = CydaVanDownloadDialog.this;

        public ProgressDownloadTask()
        {
            super();

            handler = new Handler();
        }

        @Override
        public void onPreExecute()
        {
        }

        @Override
        public Void doInBackground(Void... params)
        {

            // 이미 다운로드한 파일 이름 목록 (중복 다운로드 방지)
            ArrayList<String> downloaded = new ArrayList<String>();

            Iterator<CaseInfo> caseIter = items.iterator();

            while (caseIter.hasNext())
            {
                CaseInfo caseInfo = caseIter.next();

                Iterator<ProductOption> variantIter = variants.iterator();
                ProductOption variant;

                while (variantIter.hasNext())
                {
                    variant = variantIter.next();

                    // XML 다운로드
                    String xmlUrl = String.format(
                        "%s%s%s%s%s%s%s",
                        "https://cdn.example//download/mobilecover_s2/",
                        caseInfo.path, "/xml/",
                        variant.size, "_", caseInfo.id, ".xml"
                    );
                    FileDownloader.setContext(context);
                    String filePath = CaseDataLoader.getFilePath(variant.size, caseInfo.id);
                    // Unlike SaveListTask, it calls download without checking whether the file
                    // already exists.
                    FileDownloader.download(xmlUrl, filePath);

                    // XML 내 에셋 다운로드
                    CaseDetail detail = new CaseDetail(variant.size, caseInfo.id);

                    Iterator<CaseDetail.Asset> assets = detail.assets.iterator();
                    CaseDetail.Asset asset;
                    while (assets.hasNext())
                    {
                        asset = assets.next();

                        if (contains(downloaded, asset.name))
                        {
                            continue;
                        }

                        StringBuilder sbUrl = StringListUtil.addAndCreateBuilder(downloaded, asset.name);
                        HttpUtil.appendBaseUrl(context, sbUrl,
                            "https://cdn.example/",
                            "/download/mobilecover_s2/");
                        String assetUrl = sbUrl.append(caseInfo.path).append("/background/")
                            .append(asset.name).toString();

                        String localPath = asset.getFilePath();
                        FileDownloader.download(assetUrl, localPath);
                    }

                    // 배경 이미지 다운로드
                    Iterator<CaseDetail.Background> backgrounds =
                        detail.backgrounds.iterator();
                    CaseDetail.Background bg;
                    while (backgrounds.hasNext())
                    {
                        bg = backgrounds.next();

                        if (contains(downloaded, bg.name))
                        {
                            continue;
                        }

                        StringBuilder sbUrl = StringListUtil.addAndCreateBuilder(downloaded, bg.name);
                        HttpUtil.appendBaseUrl(context, sbUrl,
                            "https://cdn.example/",
                            "/download/mobilecover_s2/");
                        String bgUrl = sbUrl.append(caseInfo.path).append("/background/")
                            .append(bg.name).toString();

                        String localPath = bg.getFilePath();
                        FileDownloader.download(bgUrl, localPath);
                    }

                    // For example, with maxProgress 12, the sixth pair publishes 6.
                    publishProgress(++progress);
                }

                if (isCancelled() == true)
                {
                    return null;
                }
            }

            downloadDone = true;
            return null;
        }

        /**
         * AsyncTask calls onCancelled instead of this after a cancel, so the saving pass only
         * follows an uncancelled run. That pass starts with execute(), not on the thread pool used
         * for this task.
         */
        @Override
        public void onPostExecute(Void result)
        {
            new SaveListTask().execute();
        }

        /**
         * Runs on the UI thread with the value given to publishProgress; for example, 6 of 12
         * gives a percent of 50.0.
         */
        @Override
        public void onProgressUpdate(Integer... values)
        {
            progressBar.setProgress(values[0]);

            // 퍼센트 계산: progress * 100 / maxProgress
            percent = values[0] * 100.0f / maxProgress;

            // 별도 Thread에서 handler.post()로 UI 업데이트
            new Thread(new ProgressTextUpdater(this)).start();
        }

    }

    /**
     * Runs when the dialog is first shown; context must already be set, which the constructor
     * does.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 기본 윈도우 스타일
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A transparent window background, so only the layout's own drawing shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside the dialog do not dismiss it while a download runs.
        setCanceledOnTouchOutside(false);

        setContentView(R.layout.dlg_cydavan_download);

        // 케이스 데이터 로드
        items.addAll(CaseDataLoader.loadCases(context, 1));
        variants.addAll(CaseDataLoader.loadVariants(context, 1));
        extras.addAll(CaseDataLoader.loadExtras(context));

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener()
        {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v)
            {

                // Swaps the button row for the progress layout, which onCreate hid at its end.
                findViewById(R.id.layoutButtons).setVisibility(View.GONE);
                findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
                progressBar.setProgress(0);

                // Zero cases or zero options give a max of 0; then neither loop publishes and
                // percent is never computed.
                maxProgress = items.size() * variants.size();
                progressBar.setMax(maxProgress);

                ProgressDownloadTask task = new ProgressDownloadTask();
                // Runs on the shared thread pool rather than the serial default executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only dismisses; a running task is not cancelled here.
                dismiss();
            }
        });

        // 메시지 텍스트 설정 및 숫자 포맷 생성
        DecimalFormat format;
        {
            TextView tv = (TextView) findViewById(R.id.txtFontName);
            // Sets the message text and returns the DecimalFormat used below for the size text.
            format = ViewTextUtil.setTextAndCreateFormat(tv, message, "#,###.#");
        }

        // 총 용량 텍스트 표시
        TextView tvSize = (TextView) findViewById(R.id.txtFontSize);

        // 총 용량 계산 (표시값은 0.7 계수 적용)
        float totalSize = 0;
        Iterator<CaseInfo> it = items.iterator();

        while (it.hasNext())
        {
            try
            {
                // Each case's size string is parsed as a float, and one that fails to parse adds
                // nothing; for example, sizes "12.5", "x" and "7.5" sum to 20.
                totalSize += Float.parseFloat(it.next().size);
            }
            catch (Exception e)
            {
            }
        }

        StringBuilder sbSize = new StringBuilder("다운로드 사이즈 - ");
        // The sum is scaled by 0.7 before formatting, so a total of 20 shows as 14 with the MB
        // suffix.
        String sizeText = FormatConverter.formatAndAppend(format, totalSize * 0.7f, sbSize, "MB");

        tvSize.setText(sizeText);

        // The download layout stays hidden until confirm is pressed.
        findViewById(R.id.layoutDownload).setVisibility(View.GONE);
    }

    /**
     * Stores the context that onCreate and both tasks use; the loaders run later, in onCreate.
     */
    public CydaVanDownloadDialog(Context ctx)
    {
        super(ctx);
        this.context = ctx;
    }

    // 목록에 같은 문자열이 있는지 확인
    public boolean contains(ArrayList<String> list, String value)
    {
        // Stops at the first equal element and returns false for an empty list.
        boolean found = false;

        int i = 0;
        while (i < list.size())
        {
            if (list.get(i).equals(value))
            {
                found = true;
                break;
            }
            i++;
        }

        return found;
    }
}
