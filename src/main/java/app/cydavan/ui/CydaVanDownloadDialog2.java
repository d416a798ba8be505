/*
 * Dialog that downloads phone case XML files and their background images, then records the case
 * lists as updated. Confirm starts two tasks in parallel: CaseDownloadTask fetches every hard
 * case/option pair and CaseXmlDownloadTask every bumper pair, both advancing one shared counter
 * that drives the progress bar. When the bumper task ends it chains BackgroundDownloadTask, which
 * re-checks bumper files, waits for the hard task, re-checks hard files, and fetches only missing
 * or empty ones. The dialog dismisses itself through checkAllDone once hardReady and bumperReady
 * are both set, after saving both lists to preferences.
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
import app.config.SizeCalculator;
import app.cydavan.CydaVanUpdater;
import app.norvevex.FormatConverter;
import app.storage.FileDownloader;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import fenralix.app.R;
import text.TextBuilder;

public class CydaVanDownloadDialog2 extends Dialog {
   /**
    * Prompt text placed into the txtFontName view by onCreate.
    */
   public String message = "폰케이스 서비스를\n업데이트 합니다.";
   /**
    * Bar maximum, computed when Confirm is pressed; also the divisor for the percent label in
    * CaseDownloadTask.
    */
   public int maxProgress;
   /**
    * Advanced by both first-pass tasks on worker threads, so it is only changed through the
    * synchronized incrementCompleted.
    */
   public int completedCount = 0;
   /**
    * Set only in checkAllDone, right before the dismiss, so it stays false when btnClose closes
    * the dialog.
    */
   public boolean downloadDone = false;
   public ProgressBar progressBar;
   public Context context;
   /**
    * Read by checkAllDone; hardReady is set by CaseDownloadTask and again at the end of
    * BackgroundDownloadTask, bumperReady only by BackgroundDownloadTask.
    */
   public boolean hardReady = false;
   public boolean bumperReady = false;
   /**
    * Filled in onCreate from product id 1 (hard) and 2 (bumper); every case is paired with every
    * option of its own product.
    */
   public ArrayList<CaseInfo> hardCases = new ArrayList<CaseInfo>();
   public ArrayList<ProductOption> hardItems = new ArrayList<ProductOption>();
   public ArrayList<CaseInfo> bumperCases = new ArrayList<CaseInfo>();
   public ArrayList<ProductOption> bumperItems = new ArrayList<ProductOption>();
   public ArrayList<CoverImage> options = new ArrayList<CoverImage>();
   /**
    * Kept so BackgroundDownloadTask can block on it before its hard pass.
    */
   private CaseDownloadTask hardTask;

   /**
    * First pass over the bumper lists: downloads each case/option XML and its images without
    * checking for existing files, then starts the checking pass.
    */
   public class CaseXmlDownloadTask extends AsyncTask<Void, Integer, Void> {
      @Override
      public void onPreExecute() {
      }

      @Override
      public Void doInBackground(Void... params) {
         // Local to this task and passed to containsName and addAndCreateBuilder, so duplicate
         // skipping does not reach across to CaseDownloadTask.
         ArrayList<String> downloadedImages = new ArrayList<String>();

         for (CaseInfo ci : bumperCases) {
            for (ProductOption po : bumperItems) {
               FileDownloader.setContext(context);
               // Remote XML is base, case path, /xml/, then size_id.xml, e.g. size A and id 7 end
               // in /xml/A_7.xml; xmlPath2 is the local copy's path from CydaVanUpdater.
               String xmlPath = String.format("%s%s%s%s%s%s%s", "https://files.example//download/mobilecover_s2/", ci.path, "/xml/", po.size, "_", ci.id, ".xml");
               String xmlPath2 = CydaVanUpdater.getCaseXmlPath(po.size, ci.id);
               FileDownloader.download(xmlPath, xmlPath2);
               // 이미지 리스트에 관련된 배경이미지를 모두 다운로드 한다.
               CaseDetail cd = new CaseDetail(po.size, ci.id);

               // Assets and backgrounds share one URL shape, base from HttpUtil.appendBaseUrl,
               // then case path, /background/ and the file name, and are saved to each entry's
               // getFilePath().
               for (CaseDetail.Asset a : cd.assets) {
                  if (containsName(downloadedImages, a.name)) {
                     continue;
                  }

                  StringBuilder xmlDownloadPath = StringListUtil.addAndCreateBuilder(downloadedImages, a.name);
                  HttpUtil.appendBaseUrl(context, xmlDownloadPath, "https://files.example/", "/download/mobilecover_s2/");
                  xmlDownloadPath.append(ci.path).append("/background/").append(a.name);
                  FileDownloader.download(xmlDownloadPath.toString(), a.getFilePath());
               }

               for (CaseDetail.Background b : cd.backgrounds) {
                  if (containsName(downloadedImages, b.name)) {
                     continue;
                  }

                  StringBuilder xmlDownloadPath = StringListUtil.addAndCreateBuilder(downloadedImages, b.name);
                  HttpUtil.appendBaseUrl(context, xmlDownloadPath, "https://files.example/", "/download/mobilecover_s2/");
                  xmlDownloadPath.append(ci.path).append("/background/").append(b.name);
                  FileDownloader.download(xmlDownloadPath.toString(), b.getFilePath());
               }

               //　프로그래스 바
               publishProgress(incrementCompleted());
            }

            // Cancellation is checked only after all options of a case are done; once cancelled,
            // AsyncTask calls onCancelled instead of onPostExecute, so the checking pass is never
            // started.
            if (isCancelled()) {
               break;
            }
         }

         return null;
      }

      @Override
      public void onProgressUpdate(Integer... values) {
         // Runs on the main thread with the shared count, so the bar shows both tasks combined,
         // e.g. 4 hard and 3 bumper pairs done shows 7.
         progressBar.setProgress(values[0]);
      }

      @Override
      public void onPostExecute(Void result) {
         // Started only after this pass ends, so its existence checks see the files just written.
         new BackgroundDownloadTask().execute();
      }
   }

   /**
    * Second pass that repairs incomplete downloads: for bumper, then hard pairs, it fetches an XML
    * or image only when the local file is absent or zero bytes, and publishes no progress.
    */
   public class BackgroundDownloadTask extends AsyncTask<Void, Integer, Void> {
      @Override
      public void onPreExecute() {
         // Reset before the pass so checkAllDone stays blocked until the bumper files have been
         // re-checked.
         bumperReady = false;
      }

      @Override
      public Void doInBackground(Void... params) {
         // One list for both the bumper and hard loops, so a name handled for a bumper case is
         // skipped for hard cases.
         ArrayList<String> downloadedImages = new ArrayList<String>();

         for (CaseInfo ci : bumperCases) {

            for (ProductOption po : bumperItems) {
               FileDownloader.setContext(context);
               String xmlPath = String.format("%s%s%s%s%s%s%s", "https://files.example//download/mobilecover_s2/", ci.path, "/xml/", po.size, "_", ci.id, ".xml");
               String xmlPath2 = CydaVanUpdater.getCaseXmlPath(po.size, ci.id);

               File f = new File(xmlPath2); // save path

               // A missing file or one left at 0 bytes is fetched again; any non-empty file is
               // kept as it is.
               if (!f.exists() || f.length() == 0) {
                  FileDownloader.download(xmlPath, xmlPath2);
               }

               // update된  xml을 다시 로딩하라
               CaseDetail cd = new CaseDetail(po.size, ci.id);

               for (CaseDetail.Asset a : cd.assets) {
                  if (containsName(downloadedImages, a.name)) {
                     continue;
                  }

                  StringBuilder xmlDownloadPath = StringListUtil.addAndCreateBuilder(downloadedImages, a.name);
                  HttpUtil.appendBaseUrl(context, xmlDownloadPath, "https://files.example/", "/download/mobilecover_s2/");
                  xmlDownloadPath.append(ci.path).append("/background/").append(a.name);

                  File fi = new File(a.getFilePath()); // save path

                  // Same rule as for the XML: re-download only when the saved image is absent or
                  // empty.
                  if (!fi.exists() || fi.length() == 0) {
                     FileDownloader.download(xmlDownloadPath.toString(), a.getFilePath());
                  }
               }

               for (CaseDetail.Background b : cd.backgrounds) {
                  if (containsName(downloadedImages, b.name)) {
                     continue;
                  }

                  StringBuilder xmlDownloadPath = StringListUtil.addAndCreateBuilder(downloadedImages, b.name);
                  HttpUtil.appendBaseUrl(context, xmlDownloadPath, "https://files.example/", "/download/mobilecover_s2/");
                  xmlDownloadPath.append(ci.path).append("/background/").append(b.name);

                  File fi = new File(b.getFilePath()); // save path

                  if (!fi.exists() || fi.length() == 0) {
                     FileDownloader.download(xmlDownloadPath.toString(), b.getFilePath());
                  }
               }
            }
         }

         // Marks the bumper re-check complete before the hard pass begins.
         bumperReady = true;

         try {
            // Blocks this worker thread until CaseDownloadTask's background work ends, so the hard
            // re-check does not run alongside its first download; cancellation or interruption
            // exceptions are ignored and the pass runs anyway.
            hardTask.get();
         } catch (Exception e) {
         }

         // Hard pass: the same missing-or-empty rule as above, over every pair of hardCases and
         // hardItems.
         for (CaseInfo ci : hardCases) {
            for (ProductOption po : hardItems) {
               FileDownloader.setContext(context);
               String xmlPath = String.format("%s%s%s%s%s%s%s", "https://files.example//download/mobilecover_s2/", ci.path, "/xml/", po.size, "_", ci.id, ".xml");
               String xmlPath2 = CydaVanUpdater.getCaseXmlPath(po.size, ci.id);

               File f = new File(xmlPath2); // save path

               if (!f.exists() || f.length() == 0) {
                  FileDownloader.download(xmlPath, xmlPath2);
               }

               // update된  xml을 다시 로딩하라
               CaseDetail cd = new CaseDetail(po.size, ci.id);

               for (CaseDetail.Asset a : cd.assets) {
                  if (containsName(downloadedImages, a.name)) {
                     continue;
                  }

                  StringBuilder xmlDownloadPath = StringListUtil.addAndCreateBuilder(downloadedImages, a.name);
                  HttpUtil.appendBaseUrl(context, xmlDownloadPath, "https://files.example/", "/download/mobilecover_s2/");
                  xmlDownloadPath.append(ci.path).append("/background/").append(a.name);

                  File fi = new File(a.getFilePath()); // save path

                  if (!fi.exists() || fi.length() == 0) {
                     FileDownloader.download(xmlDownloadPath.toString(), a.getFilePath());
                  }
               }

               for (CaseDetail.Background b : cd.backgrounds) {
                  if (containsName(downloadedImages, b.name)) {
                     continue;
                  }

                  StringBuilder xmlDownloadPath = StringListUtil.addAndCreateBuilder(downloadedImages, b.name);
                  HttpUtil.appendBaseUrl(context, xmlDownloadPath, "https://files.example/", "/download/mobilecover_s2/");
                  xmlDownloadPath.append(ci.path).append("/background/").append(b.name);

                  File fi = new File(b.getFilePath()); // save path

                  if (!fi.exists() || fi.length() == 0) {
                     FileDownloader.download(xmlDownloadPath.toString(), b.getFilePath());
                  }
               }
            }
         }

         // Set after the hard re-check; onPostExecute then calls checkAllDone, which dismisses
         // only if bumperReady is still true.
         hardReady = true;
         return null;
      }

      @Override
      public void onPostExecute(Void result) {
         checkAllDone(CydaVanDownloadDialog2.this);
      }
   }

   /**
    * First pass over the hard lists, fetching every XML and image without checking existing files;
    * it also drives the percent label and is held in hardTask so BackgroundDownloadTask can wait
    * on it.
    */
   public class CaseDownloadTask extends AsyncTask<Void, Integer, Void> {
      /**
       * Created with the task, which onClick builds on the main thread, so posts run on the main
       * looper; PercentUpdater uses it to change the label.
       */
      public Handler handler = new Handler();
      /**
       * Written in onProgressUpdate and read later by PercentUpdater's posted runnable, which may
       * therefore show a newer value than the one that started it.
       */
      public float percent;
      // owning dialog, used by PercentUpdater to find the percent label
      final CydaVanDownloadDialog2 dialog = CydaVanDownloadDialog2.this;

      @Override
      public void onPreExecute() {
      }

      @Override
      public Void doInBackground(Void... params) {
         // Local to this task, so an image also listed for a bumper case is fetched again here.
         ArrayList<String> downloadedImages = new ArrayList<String>();

         for (CaseInfo ci : hardCases) {
            for (ProductOption po : hardItems) {
               FileDownloader.setContext(context);
               String xmlPath = String.format("%s%s%s%s%s%s%s", "https://files.example//download/mobilecover_s2/", ci.path, "/xml/", po.size, "_", ci.id, ".xml");
               String xmlPath2 = CydaVanUpdater.getCaseXmlPath(po.size, ci.id);
               FileDownloader.download(xmlPath, xmlPath2);
               // 이미지 리스트에 관련된 배경이미지를 모두 다운로드 한다.
               CaseDetail cd = new CaseDetail(po.size, ci.id);

               for (CaseDetail.Asset a : cd.assets) {
                  if (containsName(downloadedImages, a.name)) {
                     continue;
                  }

                  StringBuilder xmlDownloadPath = StringListUtil.addAndCreateBuilder(downloadedImages, a.name);
                  HttpUtil.appendBaseUrl(context, xmlDownloadPath, "https://files.example/", "/download/mobilecover_s2/");
                  xmlDownloadPath.append(ci.path).append("/background/").append(a.name);
                  FileDownloader.download(xmlDownloadPath.toString(), a.getFilePath());
               }

               for (CaseDetail.Background b : cd.backgrounds) {
                  if (containsName(downloadedImages, b.name)) {
                     continue;
                  }

                  StringBuilder xmlDownloadPath = StringListUtil.addAndCreateBuilder(downloadedImages, b.name);
                  HttpUtil.appendBaseUrl(context, xmlDownloadPath, "https://files.example/", "/download/mobilecover_s2/");
                  xmlDownloadPath.append(ci.path).append("/background/").append(b.name);
                  FileDownloader.download(xmlDownloadPath.toString(), b.getFilePath());
               }

               //　프로그래스 바
               publishProgress(incrementCompleted());
            }

            // When cancelled it returns before hardReady is set, and AsyncTask then skips
            // onPostExecute.
            if (isCancelled()) {
               return null;
            }
         }

         hardReady = true;
         return null;
      }

      @Override
      public void onProgressUpdate(Integer... values) {
         progressBar.setProgress(values[0]);
         // Share of maxProgress, e.g. count 30 of 120 gives 25.0; the count includes bumper pairs,
         // but only this task refreshes the label.
         percent = (float) values[0] * 100.0f / (float) maxProgress;

         // A new thread per update that only posts back to handler, so the label itself changes on
         // the main thread.
         Thread t = new Thread(new PercentUpdater(this));
         t.start();
      }

      @Override
      public void onPostExecute(Void result) {
         // checkAllDone does nothing here until bumperReady is also true.
         checkAllDone(CydaVanDownloadDialog2.this);
      }
   }

   /**
    * Keeps the context for downloads, URL building and preferences; the lists are filled later in
    * onCreate.
    */
   public CydaVanDownloadDialog2(Context context) {
      super(context);
      this.context = context;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Untitled transparent window that outside touches do not close; back-press cancel is not
      // disabled here.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      setCanceledOnTouchOutside(false);
      setContentView(R.layout.dlg_cydavan_download);
      // Product id 1 feeds the hard lists and 2 the bumper lists, the same ids saveList maps to
      // UPDATED_CASE_HARD_LIST and UPDATED_CASE_BUMPER_LIST.
      hardCases.addAll(CydaVanUpdater.loadCaseList(context, 1));
      hardItems.addAll(CydaVanUpdater.loadSavedCases(context, 1));

      bumperCases.addAll(CydaVanUpdater.loadCaseList(context, 2));
      bumperItems.addAll(CydaVanUpdater.loadSavedCases(context, 2));
      options.addAll(CydaVanUpdater.loadImageList(context));
      progressBar = (ProgressBar)findViewById(R.id.progressBar);
      findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
         @Override
         @SuppressLint("NewApi")
         public void onClick(View v) {
            // Hiding the button row keeps Confirm from being pressed again and starting a second
            // set of tasks.
            findViewById(R.id.layoutButtons).setVisibility(View.GONE);
            findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            // Bumper input goes in as the case list plus option count, hard input as a pair count,
            // e.g. 5 hard cases with 2 options give 10.
            maxProgress = SizeCalculator.calculateTotal(bumperCases, bumperItems.size(), hardCases.size() * hardItems.size());
            progressBar.setMax(maxProgress);

            // hardTask must be assigned before the bumper chain starts, since
            // BackgroundDownloadTask calls hardTask.get(); THREAD_POOL_EXECUTOR lets both tasks
            // download in parallel instead of one after another on AsyncTask's serial executor.
            hardTask = new CaseDownloadTask();
            hardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new CaseXmlDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         }
      });
      findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Closes without downloading; downloadDone stays false.
            dismiss();
         }
      });
      DecimalFormat df = ViewTextUtil.setTextAndCreateFormat((TextView)findViewById(R.id.txtFontName), message, "#,###.#");
      // Each case's size string is parsed as a float and unparsable entries are skipped, e.g.
      // "12.5", "x", "7.5" sum to 20.
      float totalSize = 0;

      for (CaseInfo ci : hardCases) {
         try {
            totalSize += Float.parseFloat(ci.size);
         } catch (Exception e) {
         }
      }

      for (CaseInfo ci : bumperCases) {
         try {
            totalSize += Float.parseFloat(ci.size);
         } catch (Exception e) {
         }
      }

      TextView sizeText = (TextView)findViewById(R.id.txtFontSize);
      // The shown figure is 0.7 of the sum, e.g. 20 becomes 14, formatted with the "#,###.#"
      // pattern and followed by MB.
      sizeText.setText(FormatConverter.formatAndAppend(df, totalSize * 0.7f, TextBuilder.startingWith("다운로드 사이즈 - "), "MB"));
      // The progress section stays hidden until Confirm is pressed.
      findViewById(R.id.layoutDownload).setVisibility(View.GONE);
   }

   /**
    * Static so either task can call it with the outer dialog from onPostExecute on the main
    * thread; only when both flags are true does it save the hard list (id 1), then the bumper list
    * (id 2), set downloadDone and dismiss.
    */
   public static void checkAllDone(CydaVanDownloadDialog2 dialog) {
      if (dialog.hardReady && dialog.bumperReady) {
         dialog.saveList(dialog.hardCases, 1);
         dialog.saveList(dialog.bumperCases, 2);
         dialog.downloadDone = true;
         dialog.dismiss();
      }
   }

   /**
    * Synchronized because CaseDownloadTask and CaseXmlDownloadTask call it at the same time from
    * pool threads; it returns the new count, so the first call gives 1.
    */
   private synchronized int incrementCompleted() {
      return ++completedCount;
   }

   /**
    * Linear scan with equals that returns true at the first match and false for an empty list.
    */
   public boolean containsName(ArrayList<String> imgNames, String name) {
      boolean yn = false;

      for (int i = 0; i < imgNames.size(); i++) {
         String n = imgNames.get(i);

         if (n.equals(name)) {
            yn = true;
            break;
         }
      }

      return yn;
   }

   /**
    * Builds a JSON array of each case's fields and writes it to preferences only when every case
    * converted; a case whose put throws is left out, the count check then fails, and nothing, not
    * even the version, is saved.
    */
   public final void saveList(ArrayList<CaseInfo> cases, int productId) {
      JSONArray arr = new JSONArray();

      for (int i = 0; i < cases.size(); ++i) {
         CaseInfo ci = cases.get(i);

         try {
            JSONObject o = new JSONObject();
            o.put("id", ci.id);
            o.put("name", ci.name);
            o.put("path", ci.path);
            o.put("size", ci.size);
            o.put("version", ci.version);
            o.put("hot", ci.hot);
            o.put("desc", ci.desc);
            o.put("type", ci.caseType);
            arr.put(o);
         } catch (Exception e) {
         }
      }

      // An empty list passes (0 equals 0) and stores "[]" with the version; the version is written
      // on every passing call, so twice per finished download, and a productId other than 1 or 2
      // stores only the version.
      if (cases.size() == arr.length()) {
         FileDownloader.savePreference(context, "PHONE_CASE_VERSION", CydaVanUpdater.latestVersion);
         if (productId == 1) {
            FileDownloader.savePreference(context, "UPDATED_CASE_HARD_LIST", arr.toString());
         } else if (productId == 2) {
            FileDownloader.savePreference(context, "UPDATED_CASE_BUMPER_LIST", arr.toString());
         }
      }
   }
}
