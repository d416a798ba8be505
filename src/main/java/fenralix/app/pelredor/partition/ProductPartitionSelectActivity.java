/*
 * Lets the user pick a partition print design, an optional frame and paper options, then loads the
 * design's layout and hands off to photo selection and photo setting. onCreate loads the full
 * product and frame catalogs once; refreshTabs filters them by size tab, rebuilds the name arrays,
 * restores any passed-in choice and refreshes the gallery and price. The adapter, the price text
 * and the hand-off all read the shared sizeTab, productIndex, frameIndex and hasFrame. Next runs
 * LoadPartitionTask, whose picker returns on request 10, and onActivityResult then forwards the
 * choices to PhotoSettingActivity.
 */
package fenralix.app.pelredor.partition;

import app.norvevex.FormatConverter;
import app.book.model.BookInfo;
import app.book.model.BookLayout;
import app.book.model.ContentItem2;
import app.book.model.PriceInfo2;
import app.book.model.SelectedPhotos;
import app.cydavan.ui.AntiAliasPaint;
import app.elbetia.download.FileHelper;
import app.elbetia.download.PartitionSelectListener;
import storage.ImageDownloader;
import app.upload.PaperSettingDialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.pelredor.id.SelectMainDuplicationActivity;
import fenralix.app.utils.OneFlingGallery;

public class ProductPartitionSelectActivity extends PhotoActivity implements View.OnClickListener
{

	public static final int ZERO = 0;

	/**
	 * Size tab 0, 1 or 2; it picks the catalog key through sizeKey, the drawing geometry in
	 * partitionBitmap and the minimum photo size in LoadPartitionTask.
	 */
	public int sizeTab;

	/**
	 * Names of filteredProducts in the same order, rebuilt by each refreshTabs and shown by the
	 * design chooser.
	 */
	public String productNames[];
	/**
	 * Holds one more entry than filteredFrames: slot 0 is the photo-only choice and slot i+1 is
	 * filteredFrames entry i.
	 */
	public String frameNames[];

	public OneFlingGallery gallery;
	public TextView productText, frameText;
	public ArrayList<ContentItem2> filteredProducts;
	public ArrayList<ContentItem2> allProducts;
	public int productIndex;
	public ArrayList<BookInfo> filteredFrames;
	public ArrayList<BookInfo> allFrames;
	/**
	 * Index into frameNames, not filteredFrames, so 0 means no frame and code reaching a frame
	 * subtracts 1.
	 */
	public int frameIndex;

	/**
	 * Paper flags stored as 1 or 0, rewritten when the paper dialog closes and sent on as
	 * key_param6 and key_param7.
	 */
	public int matteFlag = 1;
	public int coatedFlag = 1;

	/**
	 * Written by LoadPartitionTask in the background; staying null tells onPostExecute the layout
	 * could not be loaded.
	 */
	public BookLayout partitionData;

	/**
	 * Cleared by refreshTabs once it has matched the passed-in product and frame, so later tab
	 * switches do not reapply them.
	 */
	public boolean restoring;
	/**
	 * Mirrors frameIndex > 0 once selectFrame has run; the adapter and updatePrices rely on it
	 * meaning frameIndex is at least 1.
	 */
	public boolean hasFrame;
	public ContentItem2 initialProduct;
	public BookInfo initialFrame;
	public PartitionAdapter adapter;


	public ProductPartitionSelectActivity()
	{
		restoring = false;
		hasFrame = false;

		allProducts = new ArrayList<ContentItem2>();
		filteredProducts = new ArrayList<ContentItem2>();
		allFrames = new ArrayList<BookInfo>();
		filteredFrames = new ArrayList<BookInfo>();

		productIndex = 0;
		frameIndex = 0;
		sizeTab = 0;
	}


	@Override
	public void onBackPressed()
	{
		restartMainHome(5);
	}


	@SuppressLint("NewApi")
	@Override
	public void onClick(View v)
	{
		int id = v.getId();

		switch (id)
		{
			case R.id.btnBack:
				restartMainHome(5);
				break;
			case R.id.btnGoNextPage:
			{
				if (productIndex < productNames.length - 1)
				{
					productIndex++;
					selectProduct(productIndex);
				}
				break;
			}
			case R.id.btnGoPrevPage:
			{
				if (productIndex > 0)
				{
					productIndex--;
					selectProduct(productIndex);
				}
				break;
			}
			case R.id.txtProduct:
			{
				// Choosing a design only moves the gallery selection; further handling is left to
				// the gallery's item-selected listener.
				AlertDialog.Builder ad = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
				ad.setTitle("분할 디자인 선택");
				ad.setItems(productNames, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (gallery != null)
							gallery.setSelection(which);
					}
				});
				ad.create().show();

				break;
			}
			case R.id.txtFrame:
			{
				AlertDialog.Builder ad = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
				ad.setTitle("액자 선택");
				ad.setItems(frameNames, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						selectFrame(which);
					}
				});
				ad.create().show();

				break;
			}
			case R.id.btnNext:
			{
				new LoadPartitionTask().execute();
				break;
			}
			case R.id.btnTabMini:
			{
				sizeTab = 0;
				refreshTabs();
				break;
			}
			case R.id.btnTabOriginal:
			{
				sizeTab = 1;
				refreshTabs();
				break;
			}
			case R.id.btnTabLarge:
			{
				sizeTab = 2;
				refreshTabs();
				break;
			}
			case R.id.ivPaperSetting:
			{
				// The dialog opens with the current flags turned into booleans, any value above 0
				// counting as on.
				final PaperSettingDialog paperDialog = new PaperSettingDialog(ProductPartitionSelectActivity.this,
						coatedFlag > 0, matteFlag > 0);
				paperDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface d)
					{
						// The flags are rewritten on every dismissal, however the dialog was
						// closed: glossy drives matteFlag and correction drives coatedFlag.
						if (paperDialog.glossy)
							matteFlag = 1;
						else
							matteFlag = 0;

						if (paperDialog.correction)
							coatedFlag = 1;
						else
							coatedFlag = 0;
					}
				});
				paperDialog.show();
				break;
			}
			default:
			{}
		}

	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_partition_product_select);

		// These restore extras use the same key_param2 to key_param5 meanings that
		// onActivityResult writes for PhotoSettingActivity.
		restoring = getIntent().getBooleanExtra("key_param1", false);
		if (restoring)
		{
			sizeTab = getIntent().getIntExtra("key_param2", 0);
			initialProduct = (ContentItem2) getIntent().getSerializableExtra("key_param3");
			hasFrame = getIntent().getBooleanExtra("key_param4", false);
			if (hasFrame)
			{
				// A frame is restored only when the serialized frame is present, whatever
				// key_param4 said.
				initialFrame = (BookInfo) getIntent().getSerializableExtra("key_param5");
				if (initialFrame != null)
					hasFrame = true;
				else
					hasFrame = false;
			}
		}

		findViewById(R.id.btnTabMini).setOnClickListener(this);
		findViewById(R.id.btnTabOriginal).setOnClickListener(this);
		findViewById(R.id.btnTabLarge).setOnClickListener(this);

		gallery = (OneFlingGallery) findViewById(R.id.gallery);
		gallery.setAlwaysDrawnWithCacheEnabled(true);
		productText = (TextView) findViewById(R.id.txtProduct);
		productText.setOnClickListener(this);
		frameText = (TextView) findViewById(R.id.txtFrame);
		frameText.setOnClickListener(this);

		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);

		findViewById(R.id.ivPaperSetting).setOnClickListener(this);

		gallery.setOnItemSelectedListener(new PartitionSelectListener(ProductPartitionSelectActivity.this));

		allProducts.addAll(FileHelper.loadProducts(this));
		allFrames.addAll(FileHelper.loadFrames(this));

		// Must run after the views and catalogs are ready, since it fills the lists, creates the
		// adapter and selects the first items.
		refreshTabs();
	}


	/**
	 * Resets all three tabs to the unselected look, then disables clicks and highlights only the
	 * current one before rebuilding both filtered lists. An unknown sizeTab returns before any
	 * list is touched.
	 */
	public final void refreshTabs()
	{
		((RelativeLayout) findViewById(R.id.btnTabMini)).setClickable(true);
		((RelativeLayout) findViewById(R.id.btnTabOriginal)).setClickable(true);
		((RelativeLayout) findViewById(R.id.btnTabLarge)).setClickable(true);

		((TextView) findViewById(R.id.txtTabMini)).setTextColor(Color.parseColor("#313431"));
		((TextView) findViewById(R.id.txtTabOriginal)).setTextColor(Color.parseColor("#313431"));
		((TextView) findViewById(R.id.txtTabLarge)).setTextColor(Color.parseColor("#313431"));

		((RelativeLayout) findViewById(R.id.btnTabMini)).setBackgroundResource(R.drawable.tab_btn_h);
		((RelativeLayout) findViewById(R.id.btnTabOriginal)).setBackgroundResource(R.drawable.tab_btn_h);
		((RelativeLayout) findViewById(R.id.btnTabLarge)).setBackgroundResource(R.drawable.tab_btn_h);

		switch (sizeTab)
		{
			case 0:
			{
				((RelativeLayout) findViewById(R.id.btnTabMini)).setClickable(false);
				((RelativeLayout) findViewById(R.id.btnTabMini)).setBackgroundResource(R.drawable.tab_btn);
				((TextView) findViewById(R.id.txtTabMini)).setTextColor(Color.parseColor("#ff5014"));
				break;
			}
			case 1:
			{
				((RelativeLayout) findViewById(R.id.btnTabOriginal)).setClickable(false);
				((RelativeLayout) findViewById(R.id.btnTabOriginal)).setBackgroundResource(R.drawable.tab_btn);
				((TextView) findViewById(R.id.txtTabOriginal)).setTextColor(Color.parseColor("#ff5014"));
				break;
			}
			case 2:
			{
				((RelativeLayout) findViewById(R.id.btnTabLarge)).setClickable(false);
				((RelativeLayout) findViewById(R.id.btnTabLarge)).setBackgroundResource(R.drawable.tab_btn);
				((TextView) findViewById(R.id.txtTabLarge)).setTextColor(Color.parseColor("#ff5014"));
				break;
			}
			default:
				return;
		}

		// 선택한 사이즈의 상품만 복사해서 담는다.
		filteredProducts.clear();
		String productKey = sizeKey(sizeTab);
		ArrayList<ContentItem2> products = new ArrayList<ContentItem2>();
		if (!productKey.equals(""))
		{
			for (int i = 0; i < allProducts.size(); i++)
			{
				if (productKey.equals(allProducts.get(i).categoryNo))
				{
					// Only products whose categoryNo equals the size key are kept, e.g. tab 1
					// keeps the T5x7 ones.
					products.add(allProducts.get(i).copy());
				}
			}
		}
		filteredProducts.addAll(products);
		productNames = new String[filteredProducts.size()];
		for (int i = 0; i < filteredProducts.size(); i++)
		{
			productNames[i] = filteredProducts.get(i).name;
		}

		if (restoring)
		{
			// No break here, so with duplicate ids the last matching product wins, while the frame
			// search below stops at the first match.
			for (int i = 0; i < filteredProducts.size(); i++)
			{
				if (filteredProducts.get(i).id.equals(initialProduct.id))
				{
					productIndex = i;
				}
			}
		}

		// 선택한 사이즈의 액자만 복사해서 담는다.
		filteredFrames.clear();
		String frameKey = sizeKey(sizeTab);
		ArrayList<BookInfo> frames = new ArrayList<BookInfo>();
		if (!frameKey.equals(""))
		{
			for (int i = 0; i < allFrames.size(); i++)
			{
				if (frameKey.equals(allFrames.get(i).sizeType))
				{
					BookInfo source = allFrames.get(i);
					// Each matching frame is rebuilt field by field into a new BookInfo, so the
					// filtered entries are distinct objects from those in allFrames.
					BookInfo frame = new BookInfo();
					frame.sizeType = source.sizeType;
					frame.code = source.code;
					frame.id = source.id;
					frame.coverName = source.coverName;
					frame.label = source.label;
					frame.option = source.option;
					frame.path = source.path;
					frame.score = source.score;
					frames.add(frame);
				}
			}
		}
		filteredFrames.addAll(frames);
		// With three matching frames this array has four names: the photo-only label, then the
		// three cover names.
		frameNames = new String[filteredFrames.size() + 1];
		frameNames[0] = "사진만";
		for (int i = 0; i < filteredFrames.size(); i++)
		{
			frameNames[i + 1] = filteredFrames.get(i).coverName;
		}

		if (restoring)
		{
			restoring = false;

			if (hasFrame)
				for (int i = 0; i < filteredFrames.size(); i++)
				{
					if (filteredFrames.get(i).id.equals(initialFrame.id))
					{
						frameIndex = i + 1;
						break;
					}
				}
		}


		// The adapter keeps a reference to filteredProducts, which is why the list is cleared and
		// refilled in place; later calls only need notifyDataSetChanged.
		if (adapter == null)
		{
			adapter = new PartitionAdapter(this, filteredProducts);
			gallery.setAdapter(adapter);
		}
		else
		{
			adapter.notifyDataSetChanged();
		}

		selectProduct(productIndex);
		// frameIndex can come from a tab with more frames, e.g. 4 when this tab has two frames and
		// frameNames has length 3, so it falls back to photo-only.
		if (frameIndex >= frameNames.length)
			frameIndex = 0;
		selectFrame(frameIndex);
		updatePrices(sizeKey(sizeTab));

	}


	/**
	 * Maps tabs 0, 1 and 2 to T4x6, T5x7 and T8x10; any other index also gives T4x6.
	 */
	public final String sizeKey(int index)
	{
		String ret = "T4x6";
		switch (index)
		{
			case 0:
			{
				ret = "T4x6";
				break;
			}
			case 1:
			{
				ret = "T5x7";
				break;
			}
			case 2:
			{
				ret = "T8x10";
				break;
			}
		}
		return ret;
	}


 //가격표시
	public final void updatePrices(String key)
	{
		// Looks up the price for the size key; with none the user gets a message and is sent home.
		// The list price is struck through, and the selling price is the discount price plus the
		// chosen frame's score, both grouped by "#,##0".
		if (!key.equals(""))
		{
			DecimalFormat df = new DecimalFormat("#,##0");

			PriceInfo2 info = FileHelper.getPrice(ProductPartitionSelectActivity.this, key);
			if (info == null)
			{
				Toast.makeText(ProductPartitionSelectActivity.this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
				restartMainHome(5);
				return;
			}

			/***********원래가격************/
			TextView txtOriginalPrice = (TextView) findViewById(R.id.txtOriginalPrice);
			StringBuilder builder = new StringBuilder();
			txtOriginalPrice.setText(FormatConverter.formatAndAppend(df, info.sellingPrice, builder, "원"));
			txtOriginalPrice.setPaintFlags(txtOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			/******************************/

			/**********판매가격***********/
			TextView txtSellingPrice = (TextView) findViewById(R.id.txtSellingPrice);
			if (hasFrame)
			{
				builder = new StringBuilder();
				builder.append("→");
				// Relies on selectFrame having set hasFrame only for frameIndex of at least 1;
				// e.g. discountPrice 10000 with frame score 3000 formats as 13,000.
				txtSellingPrice.setText(FormatConverter.formatAndAppend(df,
						info.discountPrice + filteredFrames.get(frameIndex - 1).score, builder, "원"));

			}
			else
			{
				builder = new StringBuilder();
				builder.append("→");
				txtSellingPrice.setText(FormatConverter.formatAndAppend(df, info.discountPrice, builder, "원"));
			}
			/******************************/
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
		{
			return;
		}

		// Request 10 is the picker opened by LoadPartitionTask; its success carries the current
		// choices to PhotoSettingActivity.
		if (requestCode == 10)
		{
			Intent intent = new Intent(ProductPartitionSelectActivity.this, PhotoSettingActivity.class);

			intent.putExtra("key_param2", sizeTab);
			intent.putExtra("key_param3", filteredProducts.get(productIndex));
			// key_param5 is sent only for a real frame, taken at frameIndex - 1.
			if (frameIndex == 0)
				intent.putExtra("key_param4", false);
			else
			{
				intent.putExtra("key_param4", true);
				intent.putExtra("key_param5", filteredFrames.get(frameIndex - 1));
			}
			intent.putExtra("key_param6", matteFlag);
			intent.putExtra("key_param7", coatedFlag);
			startActivity(intent);
			// This screen closes after the hand-off; PartitionDismissListener can start it again
			// without restore extras.
			finish();
		}
	}


	/**
	 * Takes an index into frameNames, updates the label, hasFrame and price, then redraws the
	 * gallery so each thumbnail gets the new frame.
	 */
	public final void selectFrame(int index)
	{
		frameIndex = index;
		frameText.setText(frameNames[index]);

		if (index == 0)
			hasFrame = false;
		else
			hasFrame = true;

		updatePrices(sizeKey(sizeTab));
		// getView reads frameIndex and hasFrame from this activity, so this refresh is what makes
		// the frame appear.
		adapter.notifyDataSetChanged();
	}


	public final void selectProduct(int pos)
	{
		if (gallery != null)
			gallery.setSelection(pos);
	}


	/**
	 * Shows each filtered product as a composed preview. The constructor sets up the shared
	 * ImageLoader singleton with disk caching, a weak-reference memory cache and a 100 MB disk
	 * limit, and converts 18 dp of side padding to pixels.
	 */
	public class PartitionAdapter extends BaseAdapter
	{
		public com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		public int padding = 0;
		public Context context;
		public ArrayList<ContentItem2> items;
		public com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;


		public PartitionAdapter(Context context, ArrayList<ContentItem2> items)
		{
			this.context = context;
			this.items = items;

			com.nostra13.universalimageloader.core.DisplayImageOptions.Builder ob = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();

			ob.cacheOnDisk(true);
			ob.cacheInMemory(true);
			ob.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY);
			ob.resetViewBeforeLoading(false);

			displayOptions = ob.build();

			com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder builder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(this.context.getApplicationContext());
			builder.defaultDisplayImageOptions(displayOptions);
			builder.memoryCache(new WeakMemoryCache());
			builder.diskCacheSize(100 * 1024 * 1024); // 100MB
			com.nostra13.universalimageloader.core.ImageLoaderConfiguration config = builder.build();

			imageLoader.init(config);

			padding = ImageDownloader.dpToPx(context, 18f);
		}


		@Override
		public int getCount()
		{
			return items.size();
		}


		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}


		@Override
		public long getItemId(int position)
		{
			return position;
		}


		/**
		 * Builds a new ImageView on each call without reusing convertView and composes the preview
		 * on the calling thread through partitionBitmap, using the activity's current frame and
		 * size tab.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ImageView imageView = new ImageView(context);
			String localPath = FileHelper.thumbnailPath(ImageDownloader.localPath(items.get(position).imageUrl));

			String framePath = "";
			if (hasFrame)
			{
				if (frameIndex > 0)
				{
					framePath = FileHelper.thumbnailPath(ImageDownloader.localPath(
							filteredFrames.get(frameIndex - 1).path));
				}
			}

			Bitmap bm = null;
			bm = partitionBitmap(localPath, framePath, hasFrame, sizeTab);

			// A null result, from an unknown tab or a failed composition, leaves the view without
			// an image.
			if (bm != null && !bm.isRecycled())
			{
				imageView.setImageBitmap(bm);
			}

			imageView.setAdjustViewBounds(true);
			imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
			imageView.setPadding(padding, 0, padding, 0);

			return imageView;
		}
	}


	/**
	 * Composes one preview: the photo is stretched over a template-sized canvas, that canvas is
	 * scaled into the bearing box of a larger output with a margin, and the frame, when asked for,
	 * is stretched over the whole output. Sizes given in millimetres are converted at 2 px per mm;
	 * an unknown tab or any error gives null.
	 */
	private Bitmap partitionBitmap(String imagePath, String frameImagePath, boolean hasFrame, int tabFlag)
	{
		final AntiAliasPaint paint = new AntiAliasPaint();
		float mmToPx = 2.f;
		float orgWidth;
		float orgHeight;
		float bearingLMm;
		float bearingTMm;
		float bearingRMm;
		float bearingBMm;

		switch (tabFlag)
		{
			case 0:
			{
				orgWidth = 430.866f;
				orgHeight = 289.134f;
				bearingLMm = 18f;
				bearingTMm = 26f;
				bearingRMm = 162f;
				bearingBMm = 125f;
				break;
			}
			case 1:
			{
				orgWidth = 504.567f;
				orgHeight = 360f;
				bearingLMm = 16f;
				bearingTMm = 23f;
				bearingRMm = 164.5f;
				bearingBMm = 127.5f;
				break;
			}
			case 2:
			{
				orgWidth = 720.0f;
				orgHeight = 575.433f;
				bearingLMm = 17f;
				bearingTMm = 16.5f;
				bearingRMm = 164f;
				bearingBMm = 134f;
				break;
			}
			default:
				return null;
		}
		Bitmap image = null;
		Bitmap canvasBuf = null;
		float orgWidthPx = orgWidth * mmToPx;
		float orgHeightPx = orgHeight * mmToPx;
		int orgWid, orgHei;

		orgWid = (int) orgWidthPx;
		orgHei = (int) orgHeightPx;
		float bearingLPx = bearingLMm * mmToPx;
		float bearingTPx = bearingTMm * mmToPx;
		float bearingRPx = bearingRMm * mmToPx;
		float bearingBPx = bearingBMm * mmToPx;

		try
		{
			canvasBuf = Bitmap.createBitmap(orgWid, orgHei, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(canvasBuf);

			// 사진을 그린다.
			image = ImageDownloader.loadBitmap(imagePath, 1024);
			if (image != null)
			{
				Rect src = new Rect();
				src.left = 0;
				src.top = 0;
				src.right = image.getWidth();
				src.bottom = image.getHeight();
				Rect dest = new Rect(0, 0, orgWid, orgHei);
				canvas.drawBitmap(image, src, dest, paint);
				// Recycling the source right after drawing frees its memory before the larger
				// output bitmap is created.
				image.recycle();
			}

			// 사진을 틀 안쪽 영역에 맞춰 여유분을 두고 옮긴다.
			float resScale = orgWidthPx / (bearingRPx - bearingLPx);
			// For tab 0 the canvas is 861 x 578 and the bearings are 36, 52, 324 and 250 px, so
			// resScale = 861.732 / 288 ≈ 2.992, hPlus ≈ 0.24 x 107.72 ≈ 25.85 and vPlus ≈ 25.85 x
			// 578.268 / 861.732 ≈ 17.35.
			float hPlus = 0.24f * (bearingLPx * resScale);
			float vPlus = orgHeightPx / orgWidthPx * hPlus;

			// Tab 0 gives a 1077 x 897 output, and the template canvas lands at about (81,
			// 138)-(995, 765), the scaled bearing box widened by the margins.
			int desWidth = (int) (360f * resScale);
			int desHeight = (int) (300f * resScale);

			image = Bitmap.createBitmap(desWidth, desHeight, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(image);
			canvas.drawBitmap(canvasBuf, new Rect(0, 0, canvasBuf.getWidth(), canvasBuf.getHeight()), new Rect(
					(int) (bearingLPx * resScale - hPlus), (int) (bearingTPx * resScale - vPlus), (int) (bearingRPx
							* resScale + hPlus), (int) (bearingBPx * resScale + vPlus)), paint);
			canvasBuf.recycle();

			// 액자를 그린다.
			if (hasFrame)
			{
				// The frame is stretched over the whole output on top of the photo and recycled
				// after drawing; a missing frame file leaves the photo alone.
				Bitmap frameImage = ImageDownloader.loadBitmap(frameImagePath, 1024);
				if (frameImage != null)
				{
					canvas.drawBitmap(frameImage, new Rect(0, 0, frameImage.getWidth(), frameImage.getHeight()),
							new Rect(0, 0, image.getWidth(), image.getHeight()), paint);
					frameImage.recycle();
				}
			}

		}
		catch (OutOfMemoryError e)
		{
			// Out-of-memory and any other failure both return null, which getView treats as no
			// image.
			e.printStackTrace();
			image = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			image = null;
		}
		return image;
	}


	/**
	 * Loads the chosen design's layout off the main thread with photoLoader shown, then opens the
	 * multi-photo picker. doInBackground downloads the layout XML only when no local copy exists
	 * and parses it; any exception or out-of-memory error leaves partitionData null, which
	 * onPostExecute reports as a network problem.
	 */
	public class LoadPartitionTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();

			if (photoLoader != null)
				photoLoader.show();
		}


		@Override
		public Void doInBackground(Void... arg0)
		{
			partitionData = null;
			try
			{
				String xmlPath = FileHelper.localXmlPath(filteredProducts.get(productIndex).xmlUrl);
				if (!new File(xmlPath).exists())
				{
					ImageDownloader.downloadFile(filteredProducts.get(productIndex).xmlUrl, xmlPath);
				}
				partitionData = new BookLayout(xmlPath);

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
			}

			return null;
		}


		@Override
		public void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (photoLoader != null)
			{
				photoLoader.dismiss();
			}

			Boolean loadSuccess = true;
			if (partitionData == null)
			{
				loadSuccess = false;
			}

			if (loadSuccess == false)
			{
				Toast.makeText(ProductPartitionSelectActivity.this,
						"네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
			}
			else if (partitionData != null)
			{
				float maxWidth = 0f;
				float maxHeight = 0f;
				for (BookLayout.FrameEntry info : partitionData.frames)
				{
					if (info.width > maxWidth)
						maxWidth = info.width;
					if (info.height > maxHeight)
						maxHeight = info.height;
				}

				// The shared photo selection is cleared so the picker starts empty, as
				// PartitionDismissListener also does before reopening selection.
				SelectedPhotos.selected.clear();

				// 사진 선택하러 이동.
				Intent intent = new Intent(ProductPartitionSelectActivity.this, SelectMainDuplicationActivity.class);

				// Minimum photo sizes grow with the tab; the 400 x 600 defaults also cover an
				// out-of-range tab.
				int minWid = 400;
				int minHei = 600;
				switch (sizeTab)
				{
					case 0:
						minWid = 400;
						minHei = 600;
						break;
					case 1:
						minWid = 500;
						minHei = 700;
						break;
					case 2:
						minWid = 800;
						minHei = 1000;
						break;
				}
				// IMG_COUNT asks for one photo per frame entry in the parsed layout.
				intent.putExtra("IMG_COUNT", partitionData.frames.size());
				intent.putExtra("CHANGE_PHOTO", false);
				intent.putExtra("MIN_WIDTH", minWid);
				intent.putExtra("MIN_HEIGHT", minHei);
				intent.putExtra("TYPE_PRODUCT", 4); // 분할 인쇄면
				intent.putExtra("ALLOW_LOW", true);
				startActivityForResult(intent, 10);
			}
		}

	}
}
