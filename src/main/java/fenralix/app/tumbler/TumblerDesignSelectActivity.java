/*
 * Lists the tumbler designs stored on the device in two size tabs and starts photo selection for
 * the chosen one. onResume asks refreshHandler to load while there are no categories yet. The
 * handler waits until the display reports a width, then LoadDesignsTask reads the designs, builds
 * the two categories and groups the designs by size code. setCategory draws one tab per category
 * and DesignListAdapter shows the designs of selectedCategory. In each row, the apply button sets
 * selectedDesign and runs ApplyThemeTask, and the detail button opens TumblerDesignDetailActivity
 * for that design. ApplyThemeTask downloads the archive only when no cached copy exists, builds a
 * TumblerLayout and hands it to the single-page photo picker.
 */
package fenralix.app.tumbler;

import app.aluminum.util.ThumbnailLoader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.book.model.SelectedPhotos;
import app.book.model.TumblerLayout;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import app.upload.ProgressDialog;

import catalog.Category;

import design.DesignStorage;

import java.io.File;
import java.util.ArrayList;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;
import fenralix.app.general.SinglePageSelectImageActivity;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class TumblerDesignSelectActivity extends PhotoActivity implements View.OnClickListener {

	public LinearLayout categoryLayout;
	public ListView listView;
	public DesignListAdapter adapter;

	/**
	 * Replaced as a whole by LoadDesignsTask; it is null or empty after a failed load.
	 */
	public ArrayList<BookItem> designs = new ArrayList<BookItem>();
	public ArrayList<Category> categories = new ArrayList<Category>();
	/**
	 * One list per entry of categories at the same index, so selectedCategory indexes both.
	 */
	public ArrayList<ArrayList<BookItem>> designsByCategory = new ArrayList<ArrayList<BookItem>>();

	public static final int DEFAULT_INDEX = 0;
	/**
	 * Index of the shown tab, taken from the selected_category extra; once designs load it must be
	 * 0 or 1, because exactly two categories are built.
	 */
	public int selectedCategory = 0;

	public BookItem selectedDesign;
	/**
	 * Built by ApplyThemeTask; null there means the download or the layout build failed.
	 */
	public TumblerLayout tumblerProduct; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tumbler_design_select);

		selectedCategory = getIntent().getIntExtra("selected_category", DEFAULT_INDEX);
		 
		categoryLayout = (LinearLayout)findViewById(R.id.layoutCategory);
		listView = (ListView)findViewById(R.id.layoutList);
		adapter = new DesignListAdapter();
		listView.setAdapter(adapter);

		findViewById(R.id.btnBack).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack :
			onBackPressed();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Once categories exist, coming back from the detail screen keeps the current list instead
		// of loading again.
		if ( categories.size() == 0 )
			refreshHandler.sendEmptyMessage(0);
	}

	/**
	 * Polls every 100 ms until the display reports a width above zero, because setCategory and
	 * imageTransform size views from it; removeMessages drops any poll still queued before the
	 * task starts.
	 */
	public Handler refreshHandler = new Handler () {

		@Override
		public void handleMessage(Message msg) {

			WindowManager w = getWindowManager();
			Display d = w.getDefaultDisplay();
			int width = d.getWidth();

			if ( width > 0 ) {
				refreshHandler.removeMessages(0);
				new LoadDesignsTask().execute();
			}
			else {
				refreshHandler.sendEmptyMessageDelayed(0, 100);
			}

		}

	};

	
	public class LoadDesignsTask extends AsyncTask<Void, Void, Void> {
		public ProgressDialog progressDialog;

		@Override
		public void onPreExecute() {
			progressDialog = new ProgressDialog(TumblerDesignSelectActivity.this);
			// Not cancelable, so the dialog stays until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public Void doInBackground(Void... params) {

			// Load Designs on DesignStorage
			designs = DesignStorage.loadDesigns(TumblerDesignSelectActivity.this);

			// A failed or empty load leaves categories empty, so onResume loads again.
			if (designs == null || designs.size() == 0) return null;
			ArrayList<ArrayList<BookItem>> temporaryDesignsByCategory = new ArrayList<ArrayList<BookItem>>();
			
			ArrayList<Category> temporaryCategories = new ArrayList<Category>();
			
			// The two tabs are fixed: each uses book type NU, and they take the first two size
			// codes and labels from StoragePaths in that order.
			Category cate = new Category();
			cate.bookType = "NU";
			cate.sizeCode = StoragePaths.sizeCodes3[0];
			cate.name = StoragePaths.typeLabels[0];
			temporaryCategories.add(cate);
			
			Category cate1 = new Category();
			cate1.bookType = "NU";
			cate1.sizeCode = StoragePaths.sizeCodes3[1];
			cate1.name = StoragePaths.typeLabels[1];
			temporaryCategories.add(cate1);
			
			// categories is assigned before its design lists exist; designsByCategory is assigned
			// only after it is fully built.
			categories = temporaryCategories;
			
			for (Category category : categories) {

				ArrayList<BookItem> arrayByCategory = new ArrayList<BookItem>();

				// A design whose bookSize matches neither size code appears in no tab; each
				// matched design is also given the tab name as its categoryName.
				for (BookItem storedItem : designs) {

					if ( category.sizeCode.equals(storedItem.bookSize) ) {
				 
						storedItem.categoryName = category.name;
						arrayByCategory.add(storedItem);
					}
				}

				temporaryDesignsByCategory.add(arrayByCategory);
			}
			designsByCategory = temporaryDesignsByCategory;

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (isCancelled() == false) {
				progressDialog.dismiss();

				// Same test as the early return in doInBackground, so the toast appears exactly
				// when no categories were built.
				Boolean bCompleted = designs != null && designs.size() != 0;

				if (bCompleted == false) {
					Toast.makeText(TumblerDesignSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
				}
				else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							setCategory();
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		}
	}

	private void setCategory() {

		int categoryWidth = 0;
		// Tabs share the screen width evenly: 1080 px over two categories gives 540 px each; the
		// guard avoids dividing by zero when there are no categories.
		if (categories.size() > 0) categoryWidth = getWindowManager().getDefaultDisplay().getWidth() / categories.size();

		for (int i = 0, iend = categories.size(); i < iend; i++) {

			Category category = categories.get(i);

			TextView txtCategory = (TextView)View.inflate(TumblerDesignSelectActivity.this, R.layout.theme_sub_menu_item, null);
			txtCategory.setText(category.name);
			txtCategory.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The index comes from the tab's tag; rebuilding the tabs and then refreshing
					// the adapter makes getCount read the new category's list.
					selectedCategory = (Integer)v.getTag();
					categoryLayout.removeAllViews(); // the tabs again, the chosen one marked
					setCategory();
					adapter.notifyDataSetChanged();
				}
			});
			txtCategory.setTag(i);

			// Inflated without a parent, so the view has no layout params yet
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(categoryWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			txtCategory.setLayoutParams(param);
			// The selected tab is marked both by its selected state and by its text colour; the
			// others go back to white.
			if (selectedCategory == i) {
				txtCategory.setSelected(true);
				txtCategory.setTextColor(0xff586c9c);
			} else {
				txtCategory.setSelected(false);
				txtCategory.setTextColor(Color.WHITE);
			}


			categoryLayout.addView(txtCategory);
		}

	}

	public class DesignListAdapter extends BaseAdapter {

		/**
		 * Holds the current category's list; getCount and getView reassign it, and the row click
		 * listeners look up positions in it when clicked.
		 */
		public ArrayList<BookItem> currentDesigns = new ArrayList<BookItem>();
		public LayoutInflater inflater;

		public DesignListAdapter() {
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {

			// Before the first load designsByCategory is empty, so the initial empty list gives
			// zero rows.
			if ( designsByCategory.size() != 0 ) {
				currentDesigns = designsByCategory.get(selectedCategory);
			}

			return currentDesigns.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			if (view == null) {
				view = inflater.inflate(R.layout.tumbler_theme_main_item, null);
			}

			// Re-read for each row from the selected category; position fits because getCount
			// returned the size of this same list.
			currentDesigns = designsByCategory.get(selectedCategory);
			BookItem design = currentDesigns.get(position);

			TextView titleView = (TextView)view.findViewById(R.id.txtTitle);
			titleView.setText(design.title);

			view.findViewById(R.id.txtImgCnt).setVisibility(View.GONE);
			view.findViewById(R.id.theme_delete).setVisibility(View.GONE);

			// The first design file supplies the thumbnail, which imageTransform scales to the
			// screen width.
			String thumnailUrl = design.designFiles.get(0).thumbnailUrl;

			RequestCreator request = Picasso.with(TumblerDesignSelectActivity.this).load(thumnailUrl);
			request.transform(imageTransform);
			request.into((ImageView)view.findViewById(R.id.imgTheme), null);

			Button btnApply = (Button)view.findViewById(R.id.btnTheme);
			btnApply.setText("선택하기");
			btnApply.setVisibility(View.VISIBLE);
			btnApply.setTextColor(Color.WHITE);
			view.findViewById(R.id.layoutDownload).setVisibility(View.GONE);

			// The position is stored on the button because the row view, and with it the button,
			// is reused for other positions; the listener reads the position back at click time.
			btnApply.setTag(position);
			btnApply.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					final int index = (Integer)v.getTag();
					selectedDesign = currentDesigns.get(index);

					new ApplyThemeTask().execute();
				}

			});

			// The detail listener likewise reads the row position from the button's tag.
			View btnDetail = ThumbnailLoader.tagAndFind(position, view.findViewById(R.id.btnThemeDetail), view, R.id.btnThemeDetail);
			btnDetail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					final int index = (Integer)v.getTag();
					BookItem item = currentDesigns.get(index);

					Intent intent = new Intent(TumblerDesignSelectActivity.this, TumblerDesignDetailActivity.class);
					intent.putExtra("designInfo", item);
					TumblerDesignSelectActivity.this.startActivity(intent);
				}

			});

			return view;
		}
	}

	public class ApplyThemeTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		public Void doInBackground(Void... params) {
			try { 
				// Only the first design file's archive is used; a file already at the archive path
				// is reused without downloading.
				String archiveFilepath = DesignStorage.getArchivePath(selectedDesign.designFiles.get(0).archiveUrl);

				File archiveFile = new File(archiveFilepath);
				if ( archiveFile.exists() == false ) {
					FileDownloader.download(selectedDesign.designFiles.get(0).archiveUrl, archiveFilepath);	
				}
				
				tumblerProduct = new TumblerLayout(archiveFilepath, TumblerDesignSelectActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace(); 
			}
			 
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if ( photoLoader != null ) photoLoader.dismiss();
			if (tumblerProduct == null) {
				Toast.makeText(TumblerDesignSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
				return;
			}

			// Clears the shared photo selection so the picker starts empty, attaches the design to
			// the layout, and finishes this screen once the picker has started.
			SelectedPhotos.selected.clear();
			tumblerProduct.bookState = selectedDesign;
			
			Intent intent = new Intent(TumblerDesignSelectActivity.this, SinglePageSelectImageActivity.class);
			intent.putExtra("product_name", "tumbler"); 
			intent.putExtra("tumbler", tumblerProduct);
			TumblerDesignSelectActivity.this.startActivity(intent);
			
			TumblerDesignSelectActivity.this.finish();
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if ( photoLoader != null ) photoLoader.show();
		}
	}
	
	public Transformation imageTransform = new Transformation() {

		@Override
		public Bitmap transform(Bitmap originalBitmap) {

			Display display = getWindowManager().getDefaultDisplay();
			// For example, on a 1080 px screen at density 3 the width is 1080 - 60 = 1020 px, and
			// an 800x600 thumbnail then scales to 1020x765.
			int desiredWidth = display.getWidth() - ImageUtils.dpToPx(TumblerDesignSelectActivity.this, 20);

			// Scale to the screen width, keeping the aspect ratio
			int desiredHeight = (int)((desiredWidth / (float)originalBitmap.getWidth()) * (float)originalBitmap.getHeight());
			
			Bitmap result = Bitmap.createScaledBitmap(originalBitmap, desiredWidth, desiredHeight, false);

			// Picasso expects the source to be recycled when a new bitmap is returned; when the
			// size is unchanged the same bitmap comes back and must not be recycled.
			if (result != originalBitmap) {
				originalBitmap.recycle();
			}

			return result;
		}

		@Override
		public String key() {
			// Picasso adds this to the request's cache key; the computed width is not part of it.
			return "transformation desiredWidth";
		}

	};
}
