/*
 * Shows a mug-cup design preview scaled to the screen, lets the user pick an image frame, crop or
 * replace its photo, and saves the finished design to the local cart database. onCreate reads a
 * BookData from the intent, sizes the frame container to the page's aspect ratio, adds one
 * tappable ImageView per frame when there is more than one, then fills photoItems either from a
 * stored cart item or by fitting the order's elements to their frames. Crop, replace and reload
 * results come back through onActivityResult under request codes 10, 11 and 12; each updates
 * photoItems and reruns PreviewTask. SaveDesignTask writes the cart row, the design row and one
 * row per photo, then renders preview image files; selectedIndex and photoItems are the state
 * shared by all these paths.
 */
package fenralix.app.mugcup;

import helpers.GeometryColumnHelper;
import helpers.IdColumnHelper;
import app.aluminum.util.LayoutHelper;
import helpers.RotationColumnHelper;
import app.aluminum.util.MiscHelper;
import app.book.model.BookData;
import app.book.model.CartItem2;
import app.book.model.SelectedPhotos;
import app.upload.ConfirmDialog2;
import app.upload.MessageDialog;
import dialogs.PaperSettingDialog;
import app.upload.ProgressDialog;
import app.upload.ResultDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import logging.DebugLog;

import query.TipLoadTaskToken;

import listeners.EditorDismissListener;

import photo.db.UploadSession;

import app.mivavex.page.ImageItem;

import cart.CartStatusValues;
import cart.CartTypeValues;

import store.InsertHelper;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import fenralix.app.CartActivity;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.id.PhotoEditActivity;
import fenralix.app.pelredor.id.SelectMainActivity;

import com.facebook.appevents.AppEventsLogger;
import strings.LongJoiner;
import app.norvevex.FormatConverter;

public class MugCupEditActivity extends PhotoActivity implements View.OnClickListener {
	/**
	 * Design and page data from the launching intent; when it is null onCreate finishes at once,
	 * so the other methods rely on it being set.
	 */
	public BookData order;

	/**
	 * Holds one photo per image frame, in frame index order; when an existing cart item is opened
	 * it becomes the order's own element list.
	 */
	public ArrayList<ImageItem> photoItems = new ArrayList<ImageItem>();
	/**
	 * Row id in CART_INFO; a value below 1 makes SaveDesignTask insert a new cart row, and after a
	 * save it holds that row's id so later saves update it.
	 */
	public long cartId = 0;
	/**
	 * Static cart item that SaveDesignTask passes to ImageUtils.loadCartInfo when the editor was
	 * opened from the cart.
	 */
	public static CartItem2 sharedSession;

	public ImageView previewView;

	/**
	 * Pixels per page unit for the frame container, computed in onCreate and used to place each
	 * frame view.
	 */
	public float scaleX = 1, scaleY = 1;
	
	public RelativeLayout frameLayout;

	/**
	 * Index of the frame the user has selected, or -1 when none; crop and replace results are
	 * written to this slot.
	 */
	public int selectedIndex = -1;
	/**
	 * Whether the frame at selectedIndex currently shows the highlighted border, so a second tap
	 * on it clears the selection.
	 */
	public boolean itemSelected = false;
	
	/**
	 * Paper choice handed to PaperSettingDialog and replaced by its selection when confirmed.
	 */
	public int paperSetting;
	
	/**
	 * Chooses both the back destination and which CART_INFO update branch SaveDesignTask runs.
	 */
	public boolean fromCart = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mugcup_edit);

		fromCart = getIntent().getBooleanExtra("From_Cart", false);
		cartId = getIntent().getLongExtra("key_param1", 0);
		order = (BookData) getIntent().getSerializableExtra("");
		
		// The null check must come before bindProductInfo and the layout math, which all
		// dereference order.
		if(order == null)
		{
			Toast.makeText(this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		((TextView) findViewById(R.id.txtDetailTitle))
				.setText("");

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.ivSetting).setVisibility(View.GONE);
		previewView = ((ImageView) findViewById(R.id.ivPhoto));
		frameLayout = ((RelativeLayout) findViewById(R.id.reImageFrame));
		findViewById(R.id.btnBottomPreview).setOnClickListener(this);
		findViewById(R.id.btnBottomEdit).setOnClickListener(this);
		findViewById(R.id.btnBottomNext).setOnClickListener(this);

		// Product name and price are filled in from order.config.
		bindProductInfo();

		// Available drawing area: the screen width less 38dp, and the screen height less the
		// status bar, 171dp and 38dp.
		float canvasWidth = FileDownloader.getScreenWidth(this)
				- FileDownloader.dpToPx(this, 38);
		float canvasHeight = FileDownloader.getScreenHeight(this)
				- FileDownloader.getStatusBarHeight(this)
				- FileDownloader.dpToPx(this, 171) - FileDownloader.dpToPx(this, 38);

		float pageWidth = order.pageWidth;
		float pageHeight = order.pageHeight;
		float ratio = pageHeight / pageWidth;
		float mcRatio = canvasHeight / canvasWidth;
		// Shrinks one side so the canvas keeps the page's aspect ratio; for a 1000x1500 canvas
		// (ratio 1.5) and a 200x100 page (ratio 0.5) the canvas becomes 1000x500.
		if (mcRatio > ratio) {
			canvasHeight = canvasWidth * ratio;
		} else
			canvasWidth = canvasHeight / ratio;

		// These locals shadow the fields; with zero padding the target size equals the fitted
		// canvas size.
		float scaleX = (canvasWidth / pageWidth), scaleY = (canvasHeight / pageHeight);
		float paddingX = (scaleX * 0);
		float tgtWidth = (pageWidth * scaleX) - paddingX;
		float paddingY = (scaleY * 0);
		float tgtHeight = (pageHeight * scaleY) - paddingY;

		// extra border around the printable area
		float framePaddingX = 0.24f * paddingX;
		// The vertical border keeps the same proportion to the horizontal one as the target height
		// has to its width.
		float framePaddingY = tgtHeight / tgtWidth * framePaddingX;
		
		RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
		float outerWidth = framePaddingX * 2 + tgtWidth;
		frameParams.width = (int) outerWidth;
		float outerHeight = 2 * framePaddingY + tgtHeight;
		frameParams.height = (int) outerHeight;
		frameParams.leftMargin = (int) (paddingX - framePaddingX);
		frameParams.topMargin = (int) (paddingY - framePaddingY);
		// Field scales come from the outer frame size; in the example above this is 1000/200 = 5
		// pixels per page unit on each axis.
		this.scaleX = outerWidth / order.pageWidth;
		this.scaleY = outerHeight / order.pageHeight;
		
		RelativeLayout frameParent = (RelativeLayout) findViewById(R.id.reFrame);
		RelativeLayout.LayoutParams parentParams = (RelativeLayout.LayoutParams) frameParent.getLayoutParams();
		parentParams.width = (int) canvasWidth;
		parentParams.height = (int) canvasHeight;
		frameParent.setLayoutParams(parentParams);
		
		// Only multi-frame designs get clickable frame views; with a single frame the edit and
		// photo buttons use index 0 directly.
		if(order.imageFrames.size() != 1){

			for(int k=0;k<order.imageFrames.size();k++) {

				final BookData.ImageFrameData frameData = order.imageFrames.get(k);
				float frameWidth = frameData.width;
				float frameHeight = frameData.height;

				float posX = frameData.x;
				float posY = frameData.y;

				// Page coordinates become pixel margins; a frame at x = 20 with scale 5 is placed
				// 100px from the left.
				float leftMargin = this.scaleX * posX;
				float topMargin = this.scaleY * posY;

				ImageView itemView = new ImageView(this);

				// The view is added first so getLayoutParams returns RelativeLayout params created
				// by the parent, which the cast needs.
				frameLayout.addView(itemView);
				RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) itemView.getLayoutParams();
				imgParams.width = (int) (frameWidth * this.scaleX);
				imgParams.height = (int) (frameHeight * this.scaleY );
				imgParams.leftMargin = (int) (leftMargin);
				imgParams.topMargin = (int) (topMargin);

				LayoutHelper.applyLayoutParams(itemView, imgParams, k);

				// itemClickListener reads this view's index back by parsing its tag as a String.
				itemView.setOnClickListener(itemClickListener);
			}
		}

		// A positive cartId means a saved cart item: its elements keep their stored edits, and any
		// photo no longer available triggers a message dialog whose dismiss listener is
		// EditorDismissListener.
		if (cartId > 0) {
			photoItems = order.elements;
			boolean hasMissingImage = false;
			for (ImageItem photoItem : photoItems) {
				if (!photoItem.isAvailable()) {
					hasMissingImage = true;
					break;
				}
			}

			if (hasMissingImage) {
				Dialog dialog = new MessageDialog(this,
						"편집에 사용된 이미지가 삭제 또는 이동되었습니다.\n해당 머그컵은 삭제하시고, "
								+ "새롭게 편집해 주세요.");
				dialog.setOnDismissListener(new EditorDismissListener(this));
				dialog.show();
			}
		} else {
			// A new design starts from the order's elements, reset and fitted to their frames.
			loadItemsFromOrder();
		}
		// The preview is rendered in the background whichever branch filled photoItems.
		new PreviewTask().execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results leave the design unchanged.
		if (resultCode != RESULT_OK)
			return;

		// Crop result from PhotoEditActivity replaces the slot chosen before the edit screen was
		// launched.
		if (requestCode == 10) {
			// CROP PHOTO

			ImageItem item = (ImageItem) data
					.getSerializableExtra("key_param1");
			
			if (item != null)
			{
				photoItems.set(selectedIndex, item);
				new PreviewTask().execute();
			}
		} else if (requestCode == 11) {
			// CHANGE PHOTO

			ImageItem selectedPhoto = (ImageItem) data
					.getSerializableExtra("");
			if (selectedPhoto != null) {
				// A replacement photo drops any previous crop and is fitted to the selected
				// frame's width and height before being stored.
				selectedPhoto.resetEdit();
				selectedPhoto.fitToFrame(order.imageFrames.get(selectedIndex).width, order.imageFrames.get(selectedIndex).height);
				photoItems.set(selectedIndex, selectedPhoto);
				new PreviewTask().execute();
			}
		} else if (requestCode == 12) {
			// RELOAD SELECTED PHOTOS
			if (SelectedPhotos.selected != null)
				if (SelectedPhotos.selected.size() >= order.imageFrames.size()) {

					loadItemsFromOrder();
					new PreviewTask().execute();
				}
		}
	}

	public final void openPhotoSelect(){

		if (order == null)
			return;

		// With several frames the user must have tapped one first; with a single frame index 0 is
		// used.
		if(order.imageFrames.size() != 1) {
			if(selectedIndex < 0 || selectedIndex > order.imageFrames.size() ){
				Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
				return;
			}
		}else{
			selectedIndex = 0;
		}

		// Takes the largest frame width and largest height across all frames; frames 300x200 and
		// 250x400 give 300 and 400, sent as about 630 and 840 after the 2.1 factor and roundSize.
		float minWidth = 0;
		float minHeight = 0;
		for(int k=0; k<order.imageFrames.size();k++){
			if(order.imageFrames.get(k).width > minWidth){
				minWidth = order.imageFrames.get(k).width;
			}
			if(order.imageFrames.get(k).height > minHeight){
				minHeight = order.imageFrames.get(k).height;
			}
		}
		// Empties the shared selection so the picker starts fresh; it must be non-null here.
		SelectedPhotos.selected.clear();

		Intent selectIntent = new Intent(this, SelectMainActivity.class);
		selectIntent.putExtra("IMG_COUNT", 1);
		selectIntent.putExtra("CHANGE_PHOTO", true);
		selectIntent.putExtra("MIN_WIDTH", FileDownloader.roundSize((int)(minWidth * 2.1)));
		selectIntent.putExtra("MIN_HEIGHT", FileDownloader.roundSize((int)(minHeight * 2.1)));
		// Asks for exactly one photo; the answer arrives as request code 11.
		startActivityForResult(selectIntent, 11);
	}

	public final void saveDesign() {

			// Saving needs one photo per frame; otherwise a confirm dialog appears and declining
			// it opens the photo picker.
			if (photoItems.size() == order.imageFrames.size()) {

				new SaveDesignTask().execute();

			} else {

				final ConfirmDialog2 dialog = new ConfirmDialog2(this);

				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					public void onDismiss(DialogInterface dialogInterface) {
						boolean result = ((ConfirmDialog2) dialogInterface).confirmed;

						if (!result)
							openPhotoSelect();
					}
				});

				dialog.show();
			}
		}
	
	/**
	 * Resets and refits every element of the order in place, so photoItems and order.elements
	 * share the same objects afterwards; order.imageFrames needs at least as many entries as
	 * order.elements.
	 */
	public final void loadItemsFromOrder() {
		photoItems.clear();
		
		// The shared photo store is loaded on demand when empty.
		if (PhotoStore.photos == null || PhotoStore.photos.size() < 1)
			PhotoStore.loadPhotos(this);
		
		for (int i = 0; i < order.elements.size(); i++) {
			ImageItem selected = order.elements.get(i);
			
			selected.resetEdit();

			selected.fitToFrame(order.imageFrames.get(i).width, order.imageFrames.get(i).height);

			photoItems.add(selected);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.btnBack:
				this.onBackPressed();
				break;

			case R.id.ivSetting: {
				// The dismiss listener is attached after show; it acts only when the dialog was
				// confirmed.
				final PaperSettingDialog settingDialog = new PaperSettingDialog(
						this, null, paperSetting);
				settingDialog.title = "";
				settingDialog.show();
				settingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialogInterface) {

						if (!((PaperSettingDialog) dialogInterface).confirmed)
							return;

						paperSetting = ((PaperSettingDialog) dialogInterface).selectedPaper;
						throw new NullPointerException();
					}
				});
			}

				break;

			case R.id.btnNext:
			// Both next buttons run the same save path.
			case R.id.btnBottomNext: {
				saveDesign();
			}
				break;

			case R.id.btnBottomPreview: {
				// The bottom preview button opens the photo picker to replace the selected frame's
				// photo.
				openPhotoSelect();
			}
				break;

			case R.id.btnBottomEdit: {

				if (order == null)
					return;

				// Same selection rule as openPhotoSelect before the selected photo is sent to
				// PhotoEditActivity under request code 10.
				if(order.imageFrames.size() != 1){
					if(selectedIndex < 0 || selectedIndex > order.imageFrames.size() ){
						Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
						return;
					}
				}else{
					selectedIndex = 0;
				}

				Intent cropIntent = new Intent(this, PhotoEditActivity.class);
				cropIntent.putExtra("key_param1", photoItems.get(selectedIndex));
				startActivityForResult(cropIntent, 10);
			}
				break;
		}
	}
	
	/**
	 * When the app's UI is hidden the design is saved automatically unless the stored preference
	 * is off; the preference defaults to true, so each time the UI is hidden another
	 * SaveDesignTask can start.
	 */
	@Override  
    public void onTrimMemory(int level) {  
    	// auto-save the design when the UI is hidden
    	if(level == TRIM_MEMORY_UI_HIDDEN) {
    		SharedPreferences preference = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
			Boolean isAutoSave = preference.getBoolean("edit_auto_save_check", true);
			
			if(isAutoSave){
				saveDesign();
			}
    	}
	}
	
/**
 * Toggles frame selection: tapping a new frame highlights it, tapping the highlighted frame again
 * clears it and sets selectedIndex to -1.
 */
public View.OnClickListener itemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			int i = Integer.parseInt((String) v.getTag());
			
			// Switching frames resets the toggle so the new frame is highlighted on the first tap.
			if(i != selectedIndex) {
				itemSelected = false;
				selectedIndex = i;
			}
			
			// Every other child gets the plain border, so at most one frame is highlighted; child
			// positions are treated as frame indexes.
			for (int j = 0; j < frameLayout.getChildCount(); j++) {
				
				if (j == selectedIndex) {
					if(!itemSelected){
						frameLayout.getChildAt(j).setBackgroundResource(
								R.drawable.border_red_select_h);
						itemSelected = true;
					}else{
						frameLayout.getChildAt(j).setBackgroundResource(
								R.drawable.border_red_select);
						itemSelected = false;
						selectedIndex = -1;
					}
						
				} else
					frameLayout.getChildAt(j).setBackgroundResource(
							R.drawable.border_red_select);
				
			
			}
		}
	};
	
	
	@Override
	public void onBackPressed() {

		// Returning to the cart skips the transition animation; otherwise the user goes back to
		// design selection.
		if(fromCart){
			startActivity(new Intent(this, CartActivity.class));
			finish();
			overridePendingTransition(0,0);
		}else{
			startActivity(new Intent(this, MugCupDesignSelectActivity.class));
			finish();
		}
	}
	
	/**
	 * Renders the whole design with the current photos off the main thread and shows it in
	 * previewView.
	 */
	public class PreviewTask extends AsyncTask<Void, Void, Void> {
		public Bitmap preview = null;

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			if (photoLoader != null)
				photoLoader.show();
		}

		@Override
		public Void doInBackground(Void... v) {
			try {
				
				// Exceptions and OutOfMemoryError are only logged, leaving preview null so the
				// previous image stays on screen.
				preview = ImageUtils.renderDesign(order, photoItems);

			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(Void arg) {
			super.onPostExecute(arg);

			if (photoLoader != null)
				photoLoader.dismiss();

			// A missing or recycled bitmap is never handed to the view.
			if (preview != null && !preview.isRecycled())
				previewView.setImageBitmap(preview);
		}
	}

	public class SaveDesignTask extends AsyncTask<Void, Void, Void> {
		public MugCupEditActivity activity() {
			return MugCupEditActivity.this;
		}

		public ProgressDialog progressDialog = null;

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			// The non-cancelable dialog blocks further taps while the database writes run.
			if (progressDialog != null)
				progressDialog.dismiss();

			progressDialog = new ProgressDialog(MugCupEditActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public Void doInBackground(Void... v) {
			MugCupEditActivity activity = MugCupEditActivity.this;
			SQLiteOpenHelper dbHelper = new UploadSession.CartDbHelper(activity);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Write-ahead logging is enabled on the cart database before the writes.
			db.enableWriteAheadLogging();

			long id = cartId;
			// New design: a CART_INFO row is inserted, its row id becomes the key for all
			// following rows, and an Addtocart event is logged with the product price.
			if (id < 1L) {
				// new cart entry
				ContentValues cartValues = new ContentValues();
				CartTypeValues.put(1, cartValues, "count", 16, "type");
				id = db.insert("CART_INFO", null, cartValues);
				int price = order.config.price;
				Bundle bundle = DebugLog.bundleOf("content_type", "product", "content_id", "");
				bundle.putString("currency", "");
				AppEventsLogger.newLogger(activity).logEvent("Addtocart", price, bundle);
			} else if (fromCart) {
				ContentValues cartValues = new ContentValues();
				CartItem2 cartItem = ImageUtils.loadCartInfo(activity, sharedSession);
				cartValues.put("upload_status", Integer.valueOf(cartItem.uploadStatus));
				cartValues.put("basket_no", cartItem.basketNo);
				cartValues.put("server_no", cartItem.serverNo);
				db.update("CART_INFO", cartValues,
						TipLoadTaskToken.putWithWhere(cartValues, "url_path", cartItem.urlPath, "idx=").append(id).toString(), null);
			} else {
				// Editing a saved item reached another way resets its upload fields.
				ContentValues cartValues = new ContentValues();
				CartStatusValues.put(0, cartValues, "upload_status", "basket_no", "");
				cartValues.put("server_no", "");
				cartValues.put("url_path", "");
				db.update("CART_INFO", cartValues, "idx=" + id, null);
			}

			// Existing rows for this cartidx are deleted first, so each save replaces the stored
			// design instead of adding to it.
			ContentValues values = MiscHelper.deleteRows(db, "",
					LongJoiner.join("cartidx =", id), null);
			values.put("cartidx", Long.valueOf(id));
			values.put("size", order.config.size);
			values.put("output", order.output);
			values.put("paper", order.paper);
			values.put("saleprice", Integer.valueOf(order.config.price));
			values.put("xml", order.xml);
			values.put("photocnt", Integer.valueOf(order.photoCount));
			values.put("book_content", order.config.bookContent);
			values.put("name", order.config.name);
			db.delete("",
					InsertHelper.insertAndWhere(db, "", null, values, "cartidx =").append(id).toString(), null);

			// One row per photo in frame order; each helper call is given the list and index, and
			// its returned item supplies the next column's value.
			for (int i = 0; i < photoItems.size(); i++) {
				ContentValues photoValues = new ContentValues();
				ImageItem item = (ImageItem) IdColumnHelper.putAndGet(id, photoValues, "cartidx", photoItems, i);
				item = (ImageItem) IdColumnHelper.putAndGet(item.thumbnailId, photoValues, "thumbnailId", photoItems, i);
				photoValues.put("filepath", item.path);

				item = (ImageItem) RotationColumnHelper.putAndGet(photoItems.get(i).rotation, photoValues, "rotation", photoItems, i);
				item = (ImageItem) GeometryColumnHelper.putAndGet(item.imageLeft, photoValues, "imageleft", photoItems, i);
				item = (ImageItem) GeometryColumnHelper.putAndGet(item.imageRight, photoValues, "imageright", photoItems, i);
				item = (ImageItem) GeometryColumnHelper.putAndGet(item.imageTop, photoValues, "imagetop", photoItems, i);
				item = (ImageItem) GeometryColumnHelper.putAndGet(item.imageBottom, photoValues, "imagebottom", photoItems, i);
				item = (ImageItem) GeometryColumnHelper.putAndGet(item.left, photoValues, "cropleft", photoItems, i);
				item = (ImageItem) GeometryColumnHelper.putAndGet(item.right, photoValues, "cropright", photoItems, i);
				item = (ImageItem) GeometryColumnHelper.putAndGet(item.top, photoValues, "croptop", photoItems, i);
				item = (ImageItem) GeometryColumnHelper.putAndGet(item.bottom, photoValues, "cropbottom", photoItems, i);
				item = (ImageItem) GeometryColumnHelper.putAndGet(item.matrix[0], photoValues, "matrixvalue0", photoItems, i);
				item = (ImageItem) GeometryColumnHelper.putAndGet(item.matrix[1], photoValues, "matrixvalue1", photoItems, i);
				item = (ImageItem) GeometryColumnHelper.putAndGet(item.matrix[2], photoValues, "matrixvalue2", photoItems, i);
				item = (ImageItem) GeometryColumnHelper.putAndGet(item.matrix[3], photoValues, "matrixvalue3", photoItems, i);
				item = (ImageItem) GeometryColumnHelper.putAndGet(item.matrix[4], photoValues, "matrixvalue4", photoItems, i);
				item = (ImageItem) GeometryColumnHelper.putAndGet(item.matrix[5], photoValues, "matrixvalue5", photoItems, i);
				item = (ImageItem) GeometryColumnHelper.putAndGet(item.matrix[6], photoValues, "matrixvalue6", photoItems, i);
				item = (ImageItem) GeometryColumnHelper.putAndGet(item.matrix[7], photoValues, "matrixvalue7", photoItems, i);
				item = (ImageItem) GeometryColumnHelper.putAndGet(item.matrix[8], photoValues, "matrixvalue8", photoItems, i);
				// Records whether the user edited the photo.
				photoValues.put("isedit", Boolean.valueOf(item.edited));

				db.insert("", null, photoValues);
			}
			// Storing the id makes the next save take an update branch instead of inserting
			// another cart row.
			cartId = id;

			// The database is closed before the slower bitmap work.
			dbHelper.close();
			
			try {
				// Cart thumbnail: the design is rendered, framed, and scaled down when its longer
				// side exceeds 800 pixels, so a 1200x900 render becomes 800 on its long side, then
				// written as PNG at this cart's image path.
				Bitmap preview = ImageUtils.renderDesign(order, photoItems);
				preview = ImageUtils.attachFrame(MugCupEditActivity.this, preview);
				
				if (Math.max(preview.getWidth(), preview.getHeight()) > 800)
					preview = FileDownloader.scaleBitmap(preview, 800);
				
				File f = new File(ImageUtils.getCartImagePath(cartId));
				FileOutputStream out = new FileOutputStream(f);
				preview.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
				
				// 미리보기 EDIT
				preview = ImageUtils.renderDesign(order, photoItems);
				String previewFileName = StoragePaths.uploadTempDir
						+ cartId;
				ImageUtils.ensureDirectory(previewFileName);
				previewFileName += "/01_preview.jpg";
				f = new File(previewFileName);

				out = new FileOutputStream(f);
				preview.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
			}catch (Exception e){
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(Void a) {
			super.onPostExecute(a);

			progressDialog.dismiss();
			progressDialog = null;

			// A cancelled task skips the confirmation dialog.
			if (isCancelled())
				return;

			final ResultDialog dialog = new ResultDialog(MugCupEditActivity.this,
					"장바구니에 저장이 완료되었습니다");
			dialog.show();
			// The listener receives this task, which exposes the activity through activity().
			dialog.setOnDismissListener(new SaveCompleteDismissListener(this));
		}
	}
	
	public final void bindProductInfo() {
		String bookName = order.config.name;
		((TextView) findViewById(R.id.tvProductName))
				.setText(bookName);
		((TextView) findViewById(R.id.tvProductName))
				.setTextColor(getResources().getColor(R.color.black));

		// Prices use grouping separators with no decimals, so 12500 is shown as 12,500.
		DecimalFormat df = new DecimalFormat("#,##0");
		TextView priceView = (TextView) findViewById(R.id.tvPrice);
		StringBuilder builder = new StringBuilder();
		priceView.setText(FormatConverter.formatAndAppend(df, order.config.price, builder, ""));
	}

}
