/*
 * Dialog that asks before fetching product files and then shows download progress. The caller
 * fills products before confirm is pressed; confirm starts two tasks in parallel, one fetching the
 * icon XML and every product XML, the other every product image, both counting through
 * incrementDownloaded and reporting to updateProgress. When the second of them finishes,
 * ResourceDownloadTask fetches again any file still absent or empty. It dismisses the dialog only
 * if both the config and image passes reported done, setting completed first so a dismiss listener
 * can tell success from a plain close.
 */
package product.download;

import app.aluminum.util.ViewTextUtil;

import app.config.SizeCalculator;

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

import app.book.model.ContentItem;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import files.FileResolver;

import app.storage.FileDownloader;

import org.json.JSONArray;
import org.json.JSONObject;

import fenralix.app.R;

public class ProductDownloadDialog extends Dialog {
	public Context context;

	/**
	 * Set only right before the automatic dismiss, so false after dismissal means the user closed
	 * the dialog or the download did not finish.
	 */
	public boolean completed = false;
	public int downloadedCount = 0;
	public int totalCount;
	public String titleText = "메탈액자 서비스를\n업데이트 합니다.";
	public ProgressBar progressBar;

	public boolean configDone = false;
	public boolean imagesDone = false;
	/**
	 * Changed only in onPostExecute callbacks, which run on the main thread, so it needs no lock.
	 */
	public int finishedTasks = 0;
	public ArrayList<ContentItem> products = new ArrayList<>();
	/**
	 * Created along with the dialog, so it posts to the looper of the thread that built it, which
	 * ProgressTextUpdater relies on for view updates.
	 */
	public Handler handler = new Handler();

	public ProductDownloadDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCanceledOnTouchOutside(false);

		setContentView(R.layout.dlg_print_product_download);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				findViewById(R.id.layoutButtons).setVisibility(View.GONE);
				findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);


				progressBar.setProgress(0);
				// Each finished download reports one step: the info task one for the icon plus one
				// per product, the image task one per product, so 10 products give 21 steps.
				totalCount = SizeCalculator.calculateSize(products, 2, 2);
				progressBar.setMax(totalCount);

				// THREAD_POOL_EXECUTOR lets both tasks run at once instead of queuing on the
				// serial default.
				new ProductInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				new ImageDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// The size line estimates 0.05 MB per product; 30 products give 1.5, printed with at most
		// one decimal.
		String pattern = "#,###.#";
		DecimalFormat decimalFormat = ViewTextUtil.setTextAndCreateFormat(
				(TextView) findViewById(R.id.txtTitle),
				titleText,
				pattern
		);

		((TextView) findViewById(R.id.txtDownLoadSize)).setText(
				FormatConverter.formatAndAppend(
						decimalFormat,
						products.size() * 0.05F,
						new StringBuilder("다운로드 사이즈 - "),
						"MB"
				)
		);

		// The progress area stays hidden until confirm swaps it in for the buttons.
		findViewById(R.id.layoutDownload).setVisibility(View.GONE);
	}

	public class ProductInfoTask
			extends AsyncTask<Void, Integer, Void> {

		@Override
		public Void doInBackground(Void... voids) {
			FileDownloader.setContext(context);
			String url = "https://app.pelredor.example//download/metalframe_s2/icon/icon.xml";
			String icon_json_path = FileResolver.localXmlPath(url);
			FileDownloader.setContext(context);
			FileDownloader.download(
				url,
				icon_json_path
			);
			publishProgress(incrementDownloaded());
			if(isCancelled())
				return null;
			for(ContentItem product : products) {
				String xml_link = product.xmlFile;
				String xml_path = FileResolver.localXmlPath(xml_link);
				FileDownloader.download(
					xml_link,
					xml_path
				);
				publishProgress(incrementDownloaded());
				if(isCancelled())
					return null;
			}

			configDone = true;

			return null;
		}

		@Override
		public void onPostExecute(Void aVoid) {
			// Stores the downloaded product list as JSON
			try {
				JSONArray array = new JSONArray();
				for(ContentItem product : products) {
					JSONObject object = new JSONObject();
					object.put("id", product.id);
					object.put("name", product.name);
					object.put("path", product.path);
					object.put("type", product.type);
					object.put("size", product.size);
					object.put("version", product.version);
					object.put("sort", product.sort);
					object.put("img", product.imageFile);
					object.put("sort", product.sort);
					array.put(object);
				}
				// Runs after every uncancelled doInBackground, so the list is saved whether or not
				// each file actually arrived.
				FileDownloader.savePreference(context, "MetalFrame_updated_product_info", array.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so a
			// cancellation keeps this count below 2 and the retry pass never starts.
			if(++finishedTasks == 2)
				new ResourceDownloadTask().execute();
		}

		@Override
		public void onProgressUpdate(Integer... values) {
			updateProgress(ProductDownloadDialog.this, values[0]);
		}

		@Override
		public void onPreExecute() {

		}
	}

	public static void updateProgress(ProductDownloadDialog dialog, int progress) {
		dialog.progressBar.setProgress(progress);
		// For example, step 5 of 21 gives about 23.8; float division yields Infinity or NaN for a
		// zero totalCount instead of throwing.
		final float percent = progress * 100f / dialog.totalCount;

		new Thread(new ProgressTextUpdater(dialog, percent)).start();
	}

	/**
	 * Synchronized because both tasks call this from pool threads at the same time; an unguarded
	 * increment could lose a step.
	 */
	private synchronized int incrementDownloaded() {
		return ++downloadedCount;
	}

	public class ImageDownloadTask
			extends AsyncTask<Void, Integer, Void> {

		@Override
		public Void doInBackground(Void... voids) {
			if(isCancelled()) {
				return null;
			}
			for(ContentItem product : products) {
				String image_link = product.imageFile;
				String image_path = FileResolver.localImagePath(
						FileDownloader.getFileName(image_link)
				);

				FileDownloader.download(image_link, image_path);

				publishProgress(incrementDownloaded());
				if(isCancelled()) {
					return null;
				}
			}

			imagesDone = true;


			return null;
		}

		@Override
		public void onPreExecute() {

		}

		@Override
		public void onProgressUpdate(Integer... values) {
			updateProgress(ProductDownloadDialog.this, values[0]);
		}

		@Override
		public void onPostExecute(Void aVoid) {
			// Once both tasks are done, a second pass fetches again any file that is absent or zero
			// bytes. execute() puts it on the default serial executor.
			if(++finishedTasks == 2)
			new ResourceDownloadTask().execute();
		}
	}

	// Downloads again whatever is still missing or empty
	public class ResourceDownloadTask
			extends AsyncTask<Void, Void, Void> {

		@Override
		public Void doInBackground(Void... voids) {
			for(ContentItem product : products) {
				final String image = product.imageFile;
				File file = new File(
						FileResolver.localImagePath(
								FileDownloader.getFileName(image)
						)
				);
				// A zero-byte file is treated as missing and fetched again.
				if(!file.exists() || file.length()==0) {
					String image_link = product.imageFile;
					String image_path = FileResolver.localImagePath(
							FileDownloader.getFileName(image_link)
					);

					FileDownloader.download(image_link, image_path);
				}
			}
			FileDownloader.setContext(context);
			String url = "https://app.pelredor.example//download/metalframe_s2/icon/icon.xml";
			String icon_json_path = FileResolver.localXmlPath(url);
			File file = new File(icon_json_path);
			if(!file.exists() || file.length()==0) {
				FileDownloader.setContext(context);
				FileDownloader.download(
					url,
					icon_json_path
				);
			}
			for(ContentItem product : products) {
				String xml_link = product.xmlFile;
				String xml_path = FileResolver.localXmlPath(xml_link);
				File xml_file = new File(xml_path);
				if(!xml_file.exists() || xml_file.length()==0) {
					FileDownloader.download(
						xml_link,
						xml_path
					);
				}
			}

			configDone = true;


			return null;
		}

		@Override
		public void onPreExecute() {
			// Reset here so the dismiss check reflects this pass finishing; doInBackground sets it
			// again at the end.
			configDone = false;
		}

		@Override
		public void onPostExecute(Void aVoid) {
			// imagesDone comes only from ImageDownloadTask, so the dialog stays open unless that
			// pass ran to its end.
			if(configDone && imagesDone) {
				completed = true;
				dismiss();
			}
		}
	}
}
