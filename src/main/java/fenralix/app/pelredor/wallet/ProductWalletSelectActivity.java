/*
 * Lets the user browse wallet photo designs in a fling gallery, see the discounted price, and set
 * paper options before moving on. Next runs LoadImageTask, which loads the chosen design's layout
 * file off the UI thread, downloading it only when no local copy exists. It then opens photo
 * selection with request code 10, asking for as many photos as the layout has frames. When that
 * returns OK, onActivityResult passes the source type, chosen design and paper flags to
 * PhotoSettingActivity and closes this screen. selectedIndex is the shared cursor: the page
 * buttons move it and the Next path reads it.
 */
package fenralix.app.pelredor.wallet;

import app.norvevex.PageExporter;

import app.norvevex.FormatConverter;
import app.norvevex.ProductWalletSpinnerListener;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.book.model.BookLayout;
import app.book.model.ContentItem2;
import app.book.model.PriceInfo2;
import app.book.model.SelectedPhotos;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.storage.FileDownloader;

import app.upload.PaperSettingDialog;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.pelredor.id.SelectMainDuplicationActivity;
import fenralix.app.utils.OneFlingGallery;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;

public class ProductWalletSelectActivity extends PhotoActivity implements View.OnClickListener {

	/**
	 * Default for sourceType when the screen was not opened from a previous step or the caller
	 * passed no value.
	 */
	public final static int NO_VALUE = 0;
	public String[] itemNames;
	public TextView selectionLabel;
	public OneFlingGallery gallery;
	public ImageAdapter adapter;
	public int selectedIndex;
	public ArrayList<ContentItem2> photoList = new ArrayList<ContentItem2>();
	/**
	 * frontPrint and glossy are 1/0 flags that both start at 1. They change only when the paper
	 * setting dialog closes, and are forwarded as key_param4 and key_param5.
	 */
	public int frontPrint = 1;
	public int glossy = 1;
	public int sourceType = NO_VALUE;
	/**
	 * When key_param1 is true, sourceType and selectedItem are read from the intent and onCreate
	 * preselects that design once.
	 */
	public boolean fromPrevious = false;
	public ContentItem2 selectedItem;
	/**
	 * Layout parsed by LoadImageTask; null after a failed load.
	 */
	public BookLayout loadedImage;

	public void onBackPressed() {
		restartMainHome(5);
	}

	@SuppressLint("NewApi")
	public void onClick(View view) {

		int id = view.getId();
		switch (id) {
		case R.id.btnBack:
			restartMainHome(5);
			break;
		case R.id.btnNext:
			new LoadImageTask().execute();
			break;
		case R.id.btnGoNextPage:
			// The bounds checks keep selectedIndex within 0 to itemNames.length - 1. For example,
			// with 4 designs, pressing next at index 3 does nothing.
			if (selectedIndex < itemNames.length - 1) {
				selectedIndex++;
				selectItem(selectedIndex);
			}
			break;
		case R.id.btnGoPrevPage:
			if (selectedIndex > 0) {
				selectedIndex--;
				selectItem(selectedIndex);
			}
			break;
		case R.id.txtSel:
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle("지갑사진 디자인 선택");
			// Picking a name only moves the gallery; selectedIndex is not set here.
			builder.setItems(itemNames, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (gallery != null) {
						gallery.setSelection(which);
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		case R.id.ivPaperSetting:
			final PaperSettingDialog paperDialog = new PaperSettingDialog(this, this.glossy > 0 ? true : false,
					this.frontPrint > 0 ? true : false);
			// The dialog's choices are copied back only when it is dismissed, converted to 1/0
			// integers.
			paperDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (paperDialog.glossy == true) {
						frontPrint = 1;
					} else {
						frontPrint = 0;
					}
					if (paperDialog.correction == true) {
						glossy = 1;
					} else {
						glossy = 0;
					}
				}
			});
			paperDialog.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Only moves the gallery, so callers keep selectedIndex in step themselves.
	 */
	public final void selectItem(int i) {
		if (gallery != null) {
			gallery.setSelection(i);
		}
	}

	/**
	 * Builds a new ImageView for every position, without reusing convertView, and loads each
	 * design image by its URL through the shared ImageLoader singleton.
	 */
	public class ImageAdapter extends BaseAdapter {
		public Context context;
		public int padding = 0;
		public ArrayList<ContentItem2> items;
		public ImageLoader imageLoader = ImageLoader.getInstance();
		public DisplayImageOptions displayOptions;

		public ImageAdapter(Context context, ArrayList<ContentItem2> items) {
			this.context = context;
			this.items = items;

			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.cacheOnDisk(true);
			builder.cacheInMemory(true);
			builder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY);
			builder.resetViewBeforeLoading(false);
			displayOptions = builder.build();

			// Configures the singleton loader with a weak-reference memory cache and a 100 MB disk
			// cache (104857600 = 100 × 1024 × 1024 bytes).
			ImageLoaderConfiguration.Builder cfgBuilder = new ImageLoaderConfiguration.Builder(this.context.getApplicationContext());
			cfgBuilder.defaultDisplayImageOptions(displayOptions);
			cfgBuilder.memoryCache(new WeakMemoryCache());
			cfgBuilder.diskCacheSize(104857600);
			ImageLoaderConfiguration config = cfgBuilder.build();
			imageLoader.init(config);

			// Adds 18dp of padding on the left and right of every image.
			padding = FileDownloader.dpToPx(context, 18.0f);
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			imageView = new ImageView(context);
			ContentItem2 item = items.get(position);
			imageLoader.displayImage(item.imageUrl, imageView, displayOptions);
			imageView.setAdjustViewBounds(true);
			imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,
					Gallery.LayoutParams.MATCH_PARENT));
			imageView.setPadding(padding, 0, padding, 0);
			return imageView;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_wallet_product_select);

		Intent in = getIntent();
		fromPrevious = in.getBooleanExtra("key_param1", false);

		if (fromPrevious) {
			sourceType = getIntent().getIntExtra("key_param2", NO_VALUE);
			selectedItem = (ContentItem2) getIntent().getSerializableExtra("key_param3");
		}

		gallery = (OneFlingGallery) findViewById(R.id.gallery);
		gallery.setAlwaysDrawnWithCacheEnabled(true);

		selectionLabel = (TextView) findViewById(R.id.txtSel);
		selectionLabel.setOnClickListener(this);
		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.ivPaperSetting).setOnClickListener(this);

		gallery.setOnItemSelectedListener(new ProductWalletSpinnerListener(this));

		DecimalFormat formatter = new DecimalFormat("#,##0");
		// Without price info for this product code no prices can be shown, so the screen shows a
		// toast and goes home before the gallery is filled.
		PriceInfo2 priceInfo = PageExporter.getPriceInfo(this, "E5x3.5");
		if (priceInfo == null) {
			Toast.makeText(this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
			restartMainHome(5);
			return;
		}

		TextView txtOriginalPrice = (TextView) findViewById(R.id.txtOriginalPrice);
		txtOriginalPrice.setText(FormatConverter.formatAndAppend(formatter, priceInfo.sellingPrice, new StringBuilder(),
				"원"));
		// The selling price is struck through as the old price, and the discount price below it is
		// prefixed with an arrow.
		txtOriginalPrice.setPaintFlags(txtOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		TextView txtSellingPrice = (TextView) findViewById(R.id.txtSellingPrice);
		txtSellingPrice.setText(FormatConverter.formatAndAppend(formatter, priceInfo.discountPrice, new StringBuilder(
				"→"), "원"));

		photoList.addAll(PageExporter.getContentItems(this));
		// itemNames uses the same indices as photoList, so a choice in the name list maps straight
		// to a gallery position.
		itemNames = new String[photoList.size()];
		for (int i = 0; i < photoList.size(); i++) {
			itemNames[i] = photoList.get(i).name;
		}

		// On a fresh instance adapter is null, so this branch creates it and attaches it to the
		// gallery.
		if (adapter == null) {
			adapter = new ImageAdapter(this, photoList);
			gallery.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		// key_param3 must be present whenever key_param1 is true, because selectedItem.id is
		// dereferenced here. If no id matches, the gallery keeps its default position.
		if (fromPrevious) {
			fromPrevious = false;
			for (int i = 0; i < photoList.size(); i++) {
				if (selectedItem.id.equals(photoList.get(i).id)) {
					selectItem(i);
					return;
				}
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (resultCode) {
		case RESULT_OK:
			// Only the photo selection started by LoadImageTask (request 10) is handled.
			if (requestCode == 10) {
				Intent in = new Intent(ProductWalletSelectActivity.this, PhotoSettingActivity.class);
				// If selectedIndex is out of range, putting key_param3 throws and the paper flags
				// are left out, yet PhotoSettingActivity is still started.
				try {
					in.putExtra("key_param2", sourceType);
					in.putExtra("key_param3", photoList.get(selectedIndex));
					in.putExtra("key_param4", frontPrint);
					in.putExtra("key_param5", glossy);
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				startActivity(in);
				finish();
			}
			break;
		case RESULT_CANCELED:
		default:
			break;
		}
	}

	public class LoadImageTask extends AsyncTask<Void, Void, Void> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// photoLoader comes from PhotoActivity and is shown only if it exists.
			if (photoLoader != null) {
				photoLoader.show();
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			// Resetting first means any failure, including running out of memory while parsing,
			// leaves null for onPostExecute to report.
			loadedImage = null;
			try {
				String url = photoList.get(selectedIndex).xmlUrl;
				String fullPath = PageExporter.localPath(url);
				File file = new File(fullPath);
				// The file is cached at a local path derived from the URL, and an existing file is
				// reused as is.
				if (!file.exists()) {
					FileDownloader.download(photoList.get(selectedIndex).xmlUrl, fullPath);
				}
				loadedImage = new BookLayout(fullPath);
			} catch (Exception ex) {
				ex.printStackTrace();
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (photoLoader != null) {
				photoLoader.dismiss();
			}
			// Null means the download or parsing failed. The user gets a network toast and stays
			// on this screen to retry.
			if (loadedImage == null) {
				Toast.makeText(ProductWalletSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (loadedImage != null) {

				float maxWidth = 0;
				float maxHeight = 0;
				for (BookLayout.FrameEntry f : loadedImage.frames) {
					if (f.width > maxWidth) {
						maxWidth = f.width;
					}
					if (f.height > maxHeight) {
						maxHeight = f.height;
					}
				}
				float minLengthBoundaryW;
				float minLengthBoundaryH;

				// The minimum photo size handed to the picker is fixed at 200 by 300.
				minLengthBoundaryW = 200;
				minLengthBoundaryH = 300;

				// Clears the shared selection so the picker starts empty. IMG_COUNT asks for one
				// photo per layout frame.
				SelectedPhotos.selected.clear();
				Intent intent = new Intent(ProductWalletSelectActivity.this, SelectMainDuplicationActivity.class);
				intent.putExtra("IMG_COUNT", loadedImage.frames.size());
				intent.putExtra("CHANGE_PHOTO", false);
				intent.putExtra("MIN_WIDTH", (int) minLengthBoundaryW);
				intent.putExtra("MIN_HEIGHT", (int) minLengthBoundaryH);
				intent.putExtra("TYPE_PRODUCT", 1);
				intent.putExtra("ALLOW_LOW", true);

				// onActivityResult waits for request code 10 before moving on to
				// PhotoSettingActivity.
				startActivityForResult(intent, 10);
			}
		}
	}
}
