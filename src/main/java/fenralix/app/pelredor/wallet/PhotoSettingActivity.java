/*
 * Lets the user fill the frames of a wallet-photo print layout with photos, preview the composed
 * page and save it as a cart item. onCreate reads the launch extras and starts LoadTask. LoadTask
 * downloads the layout XML, backgrounds and icons in the background, then sizes the preview area,
 * loads photos from the cart database or from the shared selection, adds one tappable view per
 * frame and starts PreviewTask. The click handlers, onActivityResult and the three tasks share
 * product, photos and selectedIndex, and each change to photos is followed by a new PreviewTask
 * that re-renders the page. Saving goes through proceedToSave, which runs SaveTask to write the
 * cart record and a thumbnail.
 */
package fenralix.app.pelredor.wallet;

import app.norvevex.PageExporter;

import app.aluminum.util.LayoutHelper;
import app.aluminum.util.ViewTextUtil;

import app.book.model.BookInfo;
import app.book.model.BookLayout;
import app.book.model.CartItem2;
import app.book.model.ContentItem2;
import model.IconInfo;
import app.book.model.ImageSources;
import app.book.model.PriceInfo2;
import app.book.model.SelectedPhotos;

import app.norvevex.FormatConverter;
import app.norvevex.PhotoSettingDismissListener;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import app.upload.ConfirmDialog2;
import app.upload.DialogResult;
import app.upload.MessageDialog;
import app.upload.PaperSettingDialog;
import app.upload.WaitDialog;

import photo.db.UploadSession;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.mivavex.page.ImageItem;

import fenralix.app.CartActivity;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.id.PhotoEditActivity;
import fenralix.app.pelredor.id.SelectMainActivity;

// 지갑사진 - 사진적용 매인 액티비티
public class PhotoSettingActivity extends PhotoActivity implements View.OnClickListener {

	/**
	 * Static, so one value is shared by every instance; this class only reads it, passing it to
	 * saveCartItem in SaveTask.
	 */
	public static CartItem2 cartItem;

	/**
	 * Null until LoadTask parses the layout XML; selectPhoto, proceedToSave and the edit button
	 * return early while it is null.
	 */
	public BookLayout product;					// 상품 정보
	/**
	 * Required launch extra, since onCreate finishes the activity without it. It supplies the
	 * layout XML URL and the server folder for backgrounds and icons, and it is passed back when
	 * returning to the product list.
	 */
	public ContentItem2 photoData;				// 선택된 컨텐츠
	
	public ImageView photoView;
	/**
	 * Holds the per-frame tap targets added in LoadTask.onPostExecute; child i is frame i, which
	 * the click listener relies on when it walks the children.
	 */
	public RelativeLayout imageFrame;
	// 사진 프레임 선택 / 선택 해제
	public View.OnClickListener photoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tapping a frame selects it, and tapping it again clears the selection; the view tag
			// must be the frame index as a String. Example: with selectedIndex -1, tapping frame 2
			// sets selectedIndex 2, highlights child 2 and sets hasSelection; tapping frame 2
			// again takes the else branch, restores the plain border and resets selectedIndex to
			// -1. Every other child always gets the plain border.
			int index = Integer.parseInt((String) v.getTag());
			// Switching to another frame clears the flag, so the loop highlights the new frame
			// instead of toggling it off.
			if(index != selectedIndex) {
				hasSelection = false;
				selectedIndex = index;
			}
			for(int i=0; i<imageFrame.getChildCount(); i++) {
				if(i == selectedIndex) {
					if(!hasSelection) {
						imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select_h);
						hasSelection = true;
					}
					else {
						imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
						hasSelection = false;
						selectedIndex = -1;
					}
				}
				else {
					imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
				}
			}
		}
	};
	
	/**
	 * Zero means a new item. A positive value is an existing cart row, which makes LoadTask read
	 * photos from the database and the back button return to the cart. SaveTask overwrites it with
	 * the id returned by saveCartItem.
	 */
	public long cartId = 0;					// 장바구니 인덱스
	public int categoryIndex = 0;
	/**
	 * 1 for glossy and 0 for matte; the settings dialog writes back only these two values, and
	 * updatePriceText's label tests for 1.
	 */
	public int glossType = 1;			// 유광 여부
	/**
	 * 1 for correction and 0 for none, handled the same way as glossType.
	 */
	public int correctionType = 1;		// 보정 여부
	/**
	 * One ImageItem per filled frame, where item i is drawn in frame i. It can be shorter than the
	 * frame list; proceedToSave saves without asking only when the sizes match.
	 */
	public ArrayList<ImageItem> photos = new ArrayList<ImageItem>();

	/**
	 * Pixels per layout unit, set in LoadTask.onPostExecute and used to place the frame views.
	 */
	public float previewScale = 1.0f;
	
	/**
	 * Frame chosen by the click listener, -1 when none. It may point at a frame with no photo yet,
	 * which the photo-change result uses to append.
	 */
	public int selectedIndex = -1;
	public boolean hasSelection = false;
	
	/**
	 * Discounted price cached by updatePriceText and stored with the cart item.
	 */
	public int price = 0;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_wallet_photo_settng);

		// Extra Data
		cartId = this.getIntent().getLongExtra("key_param1", 0);
		categoryIndex = this.getIntent().getIntExtra("key_param2", 0);
		photoData = (ContentItem2)this.getIntent().getSerializableExtra("key_param3");
		glossType = this.getIntent().getIntExtra("key_param4", 1);
		correctionType = this.getIntent().getIntExtra("key_param5", 1);

		// Without the content item there is no layout URL to load, so the screen closes before any
		// view is wired.
		if(photoData == null) {
			Toast.makeText(PhotoSettingActivity.this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		findViewById(R.id.btnBack).setOnClickListener(this);

		findViewById(R.id.btnNext).setOnClickListener(this);
		photoView = (ImageView) findViewById(R.id.ivPhoto);
		findViewById(R.id.btnBottomPreview).setOnClickListener(this);
		findViewById(R.id.btnBottomEdit).setOnClickListener(this);
		findViewById(R.id.btnBottomNext).setOnClickListener(this);
		
		// 촬영사진 설정값 변경 버튼
		findViewById(R.id.imgChangeSetting).setOnClickListener(this);
		ImageView mChangeSettingBtm = (ImageView)findViewById(R.id.imgChangeSetting);
		mChangeSettingBtm.setVisibility(View.VISIBLE);
				
		// The loader shown here is dismissed by the PreviewTask that LoadTask starts when it
		// finishes, or by LoadTask itself when the layout fails to load.
		new LoadTask().execute();
	}

	//---------------------------------------------------------------------------
	// 기타기능
	//---------------------------------------------------------------------------
	public static void updatePriceText(PhotoSettingActivity activity) {
		// Static and taking the activity, so dialog listeners can call it too. The price lookup
		// uses a fixed key, so only the label text follows the gloss and correction choices. It
		// runs after LoadTask finishes, even when loading failed, and after the paper-setting
		// dialog closes.
		String typeStr = activity.glossType == 1 ? "유광" : "무광";
		typeStr += activity.correctionType == 1 ? " / 보정" : " / 보정안함";
		DecimalFormat formatter = ViewTextUtil.setTextAndCreateFormat((TextView) activity.findViewById(R.id.tvProductName), typeStr, "#,##0");

		PriceInfo2 price = PageExporter.getPriceInfo(activity, "E5x3.5");
		// The int cast drops any fraction, and this value is what SaveTask stores.
		activity.price = (int) price.discountPrice;
		TextView priceText = (TextView) activity.findViewById(R.id.tvPrice);
		StringBuilder sb = new StringBuilder();
		priceText.setText(FormatConverter.formatAndAppend(formatter, price.discountPrice, sb, "원"));
	}

	// 사진 선택
	public final void selectPhoto() {
		if(product == null) {
			return;
		}

		// Checks only that some frame is selected; the picked photo later replaces or fills that
		// frame in onActivityResult case 11.
		int pos = selectedIndex;
		if(pos < 0 || pos > product.frames.size()) {
			Toast.makeText(PhotoSettingActivity.this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The shared selection is emptied before the picker opens, so no entries from an earlier
		// pick remain in it.
		SelectedPhotos.selected.clear();

		// 사진 선택 액티비티
		Intent intent = new Intent(PhotoSettingActivity.this, SelectMainActivity.class);

		intent.putExtra("IMG_COUNT", 1);
		intent.putExtra("CHANGE_PHOTO", true);
		intent.putExtra("TYPE_PRODUCT", 1);
		// Request code 11 routes the result to the photo-change branch of onActivityResult, which
		// reads the SelFile extra.
		this.startActivityForResult(intent, 11);

	}
	
	// 저장절차
	public final void proceedToSave() {
		if(product == null) {
			return;
		}
		// Saves directly only when every frame has a photo. Otherwise a confirm dialog is shown:
		// dismissing it without confirming opens the photo picker for the selected frame, and
		// confirming does nothing further here.
		if(photos.size() == product.frames.size()) {
			new SaveTask().execute();
		}
		else {
			ConfirmDialog2 dialog = new ConfirmDialog2(PhotoSettingActivity.this);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ConfirmDialog2 d = (ConfirmDialog2) dialog;
					if (!d.confirmed) {
						selectPhoto();
					}
				}
			});
			dialog.show();
		}
	}
	
	//---------------------------------------------------------------------------
	// 메모리 관리 -> 자동 저장
	//---------------------------------------------------------------------------
	@Override
	public void onTrimMemory(int level) {
	    // When the UI is hidden and the auto-save preference (on by default) is set, the usual
	    // save path runs; with empty frames that means the confirm dialog rather than a save.
	    if(level == TRIM_MEMORY_UI_HIDDEN) {
	    	SharedPreferences settings = this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
	    	Boolean autoSave = settings.getBoolean("edit_auto_save_check", true);
	    	
	    	if(autoSave) {
	    		proceedToSave();
	    	}
	    }
	}
	
	//---------------------------------------------------------------------------
	// 버튼 리스너
	//---------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		Intent intent; 
		
		switch (v.getId()) {
		
		// 이전버튼
		case R.id.btnBack:
			onBackPressed();
			break;
			
		// 미리보기
		case R.id.btnBottomPreview:
			// The preview button opens the photo picker; the preview image itself is refreshed by
			// PreviewTask after each change.
			selectPhoto();
			break;
			
		// 편집버튼
		case R.id.btnBottomEdit:
			if(product == null) {
				return;
			}
			
			// Editing needs a frame that already has a photo, so the bound is photos.size(), not
			// the frame count.
			if(selectedIndex < 0 || selectedIndex >= photos.size()) {
				Toast.makeText(PhotoSettingActivity.this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
				return;
			}
			
			intent = new Intent(PhotoSettingActivity.this, PhotoEditActivity.class);
			intent.putExtra("key_param1", photos.get(selectedIndex));
			// Request code 10 brings the edited item back to onActivityResult, which writes it at
			// the same selectedIndex.
			startActivityForResult(intent, 10);
			break;
			
		case R.id.btnBottomNext:
		case R.id.btnNext:
			proceedToSave();
			break;
			
		// 촬영사진 설정값 변경 버튼
		case R.id.imgChangeSetting:
			// The dialog receives booleans built from the stored ints. On dismiss they are mapped
			// back to 1 or 0 and the label is refreshed; for example, a correctionType of 0 opens
			// the dialog with correction off.
			PaperSettingDialog dialog = new PaperSettingDialog(this, correctionType > 0, glossType > 0);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(((PaperSettingDialog)dialog).glossy) {
						glossType = 1;
					}
					else {
						glossType = 0;
					}
					if(((PaperSettingDialog)dialog).correction) {
						correctionType = 1;
					}
					else {
						correctionType = 0;
					}
					updatePriceText(PhotoSettingActivity.this);
				}
			});
			dialog.show();
			break;
		}
	}

	//---------------------------------------------------------------------------
	// 백키 클릭
	//---------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		// A positive cartId, including one just set by SaveTask, returns to the cart. Otherwise
		// the product list is reopened with a true flag, the category index and the content item.
		if(cartId > 0) {
			Intent intent = new Intent(this, CartActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
		else {
			Intent intent = new Intent(this, ProductWalletSelectActivity.class);
			intent.putExtra("key_param1", true);
			intent.putExtra("key_param2", categoryIndex);
			intent.putExtra("key_param3", photoData);

			startActivity(intent);
			finish();
		}
	}
	
	//---------------------------------------------------------------------------
	// 결과처리
	//---------------------------------------------------------------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled or failed child activities leave photos unchanged.
		if(resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		
		case 10:
			// 편집후
			ImageItem item = (ImageItem) intent.getSerializableExtra("key_param1");
			if(item != null) {
				// Relies on selectedIndex still pointing at the edited frame, which the edit
				// button checked against photos before launching.
				photos.set(selectedIndex, item);
				new PreviewTask().execute();
			}
			break;
			
		case 11:
			// 사진변경 후
			item = (ImageItem) intent.getSerializableExtra("SelFile");
			if(item != null) {

				// The replacement is reset and fitted to the selected frame's size, so it fills
				// that frame the same way a freshly loaded photo does. With no filled frame
				// selected, it fills the next empty one.
				int slotIndex = (selectedIndex >= 0 && selectedIndex < photos.size()) ? selectedIndex : photos.size();
				// Example: with 2 photos and selectedIndex 1, slot 1 is replaced. With 2 photos
				// and selectedIndex 3, slotIndex becomes 2 and the item is appended as the third
				// photo.
				item.reset();
				item.fitToFrame(product.frames.get(slotIndex).width, product.frames.get(slotIndex).height);

				if(slotIndex < photos.size()) {
					photos.set(slotIndex, item);
				}
				else {
					photos.add(item);
				}
				new PreviewTask().execute();
			}
			break;
			
		case 12:
			// 설정후
			if(SelectedPhotos.selected == null || SelectedPhotos.selected.size() < product.frames.size()) {
				return;
			}
			loadSelectedImages();
			new PreviewTask().execute();
			break;
			
		}
	}
	
	//---------------------------------------------------------------------------
	// 배경 / 사진 로드
	//---------------------------------------------------------------------------
	public class LoadTask extends AsyncTask<Void, Void, Void> {
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// The loader may be null, so each task guards its show and dismiss.
			if(photoLoader != null) {
				photoLoader.show();
			}
		}
		
		@Override
		public Void doInBackground(Void... params) {
			try {
				// 상품정보 XML 다운로드
				String xmlPath = PageExporter.localPath(photoData.xmlUrl);
				// The layout XML is cached at its local path and downloaded only when that file is
				// absent.
				if(!(new File(xmlPath)).exists()) {
					FileDownloader.download(photoData.xmlUrl, xmlPath);
				}
				
				// If parsing throws, product stays null and onPostExecute reports a network
				// problem. An exception after this line leaves product set with some downloads
				// missing.
				product = new BookLayout(xmlPath);
				
				// 배경 다운로드
				for(int i=0; i<product.backgrounds.size(); i++) {
					BookLayout.BackgroundEntry bd = product.backgrounds.get(i);
					// Each background is fetched from the content's server folder only when its
					// resolved local file is absent.
					String bgPath = bd.resolvePath(1);
					if(!FileDownloader.fileExists(bgPath)) {
						// 없으면 다운로드
						FileDownloader.setContext(PhotoSettingActivity.this);
						String fullurl = String.format("%s%s%s%s", "https://app100.pelredor.example//download/wallet/", photoData.path, "/background/", bd.fileName);
						FileDownloader.download(fullurl, bgPath);
					}
				}

				//아이콘 다운로드

				FileDownloader.setContext(PhotoSettingActivity.this);
				// The shared icon list is downloaded once, then matched to the layout's icons by
				// file name.
				String iconPath = PageExporter.localPath("https://app100.pelredor.example//download/wallet/icon/icon.xml");

				if(!(new File(iconPath)).exists()) {
					FileDownloader.setContext(PhotoSettingActivity.this);
					FileDownloader.download("https://app100.pelredor.example//download/wallet/icon/icon.xml", iconPath);
				}
				ArrayList<IconInfo> iconList = PageExporter.loadIcons(PhotoSettingActivity.this);
				for (int i=0; i< product.icons.size(); i++) {
					BookLayout.IconEntry ie = product.icons.get(i);
					IconInfo ele = null;
					for(int j = 0; j < iconList.size(); j++){
						if(ie.fileName.equals(iconList.get(j).fileName)){
							ele = iconList.get(j);
							break;
						}
					}

					// An icon missing from the list gets an empty prefix, and a listed icon takes
					// the list's prefix when it has one; this happens before resolvePath is called
					// below.
					if(ele == null){
						System.out.println("등록되지 않은 아이콘이 있습니다.");
						ie.prefix = "";
					}else {
						if (ele.prefix != null) {
							// prefix 로 재정의
							ie.prefix = ele.prefix;
						}
					}

					String iconpath = ie.resolvePath(1);

					// 아이콘 스타일 파일이 없으면 다운로드한다.
					if(!FileDownloader.fileExists(iconpath)) {
						FileDownloader.setContext(PhotoSettingActivity.this);
						// Icon files are fetched from the same background folder as the
						// backgrounds.
						String fullurl = String.format("%s%s%s%s", "https://app100.pelredor.example//download/wallet/", photoData.path, "/background/", ie.fileName);
						FileDownloader.download(fullurl, ie.resolvePath(1));
					}
				}

			} catch (Exception ex) {
				// Errors, including running out of memory, are only logged, so onPostExecute still
				// runs and can check product.
				ex.printStackTrace();
			} catch (OutOfMemoryError ome) {
				ome.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Runs before the null check, so the price label is set even when loading failed.
			updatePriceText(PhotoSettingActivity.this);
			if(product == null) {
				if(photoLoader != null) {
					photoLoader.dismiss();
				}
				Toast.makeText(PhotoSettingActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
				return;
			}
				
			// 제품에 맞게 레이아웃 톨정
			final float SIDE_MARGIN = FileDownloader.dpToPx(PhotoSettingActivity.this, 38);
			final float BOTTOM_HEIGHT = FileDownloader.dpToPx(PhotoSettingActivity.this, 175);

			float screenWidth = FileDownloader.getScreenWidth(PhotoSettingActivity.this);
			float screenHeight = FileDownloader.getScreenHeight(PhotoSettingActivity.this);
			
			screenWidth = screenWidth - SIDE_MARGIN;
			// The usable area excludes the side margins, the status bar and the bottom bar.
			screenHeight = screenHeight - FileDownloader.getStatusBarHeight(PhotoSettingActivity.this) - BOTTOM_HEIGHT - SIDE_MARGIN;

			float previewWidth = screenWidth;
			float previewHeight = screenHeight;
			
			// Fits the page into that area while keeping its aspect ratio. Example: a 1000x1400
			// area has ratio 1.4, and a 500x350 page has ratio 0.7. The area is taller, so the
			// width stays 1000, the height becomes 700 and previewScale is 2.
			float productRatio = product.pageHeight / product.pageWidth;
			
			float frameRatio = screenHeight / screenWidth;
			if(frameRatio > productRatio) {
				previewHeight = previewWidth * productRatio;
			}
			else {
				previewWidth = previewHeight / productRatio;	
			}
			
			previewScale = previewWidth / product.pageWidth;
			
			// resize
			RelativeLayout reFrame = (RelativeLayout) findViewById(R.id.reFrame);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) reFrame.getLayoutParams();
			lp.width = (int)previewWidth;
			lp.height = (int)previewHeight;
			reFrame.setLayoutParams(lp);
			
			// 선택된 사진
			if(cartId > 0) {
				// 장바구니에 저장된 사진 로드
				UploadSession session = new UploadSession(PhotoSettingActivity.this);
				session.open();
				photos.clear();
				// Replaces the list with the rows stored for this cart item and empties the shared
				// selection.
				photos = session.loadImageItems(cartId);
				session.database.close();
				SelectedPhotos.selected.clear();

				// If any stored photo file is unavailable, a message is shown and its dismiss
				// listener takes over; the frames are still built below.
				boolean missing = false;
				for(ImageItem photo : photos) {
					if(!photo.isAvailable()) {
						missing = true;
						break;
					}
				}
				if(missing) {
					Dialog dialog = new MessageDialog(PhotoSettingActivity.this, "지갑사진인화에 사용할 이미지가 삭제되었거나 이동되어 지갑사진을 사용하실수 없습니다.\n장바구니에 있는 지갑사진인화를 삭제하시고 새롭게 편집해 주십시오.");
					dialog.setOnDismissListener(new PhotoSettingDismissListener(PhotoSettingActivity.this));
					dialog.show();
				}
			}
			else {
				loadSelectedImages();
			}

			imageFrame = (RelativeLayout) findViewById(R.id.reImageFrame);

			// One tap target per frame, scaled by previewScale. With scale 2, a frame at x 10 that
			// is 100 wide becomes a view with left margin 20 and width 200. The index i is handed
			// to LayoutHelper with the params, and the click listener reads the index from the
			// view tag.
			for(int i=0; i<product.frames.size(); i++) {
				BookLayout.FrameEntry frame = product.frames.get(i);
				
				// ImageView
				ImageView iv = new ImageView(PhotoSettingActivity.this);
				imageFrame.addView(iv);
				
				// layout
				RelativeLayout.LayoutParams imageLayout = (RelativeLayout.LayoutParams) iv.getLayoutParams();
				imageLayout.width = (int)(frame.width * previewScale);
				imageLayout.height = (int)(frame.height * previewScale);
				imageLayout.leftMargin = (int)(frame.x * previewScale);
				imageLayout.topMargin = (int)(frame.y * previewScale);
				
				LayoutHelper.applyLayoutParams(iv, imageLayout, i);
				iv.setOnClickListener(photoClickListener);
			}
			
			// preview
			new PreviewTask().execute();
		}
	}

	// 선택한 사진 로드
	public final void loadSelectedImages() {

		// Rebuilds photos from the shared selection, with entry i going to frame i, so the layout
		// needs at least as many frames as there are selected entries.
		photos.clear();

		// 오브젝트가 사라진 경우 다시 로드한다.
		if(PhotoStore.photos == null || PhotoStore.photos.size() < 1) {
			// The photo store is reloaded when its static list is empty, because selections of
			// source type 0 are looked up there by id.
			PhotoStore.loadPhotos(this);
		}
		
		for(int i=0; i<SelectedPhotos.selected.size(); i++) {
			SelectedPhotos.SelectedPhoto selectedPhoto = SelectedPhotos.selected.get(i);
			
			ImageItem item = new ImageItem();
			// Source type 0 means the photo store. Any other type indexes both the shared sources
			// list and the platform directory array, whose entry is prefixed to the photo path.
			if(selectedPhoto.sourceType == 0) {
				PhotoStore.PhotoEntry entry = PhotoStore.getPhoto(selectedPhoto.photoId);
				if(entry.path != null) {
					item.path = entry.path;
				}
				item.photoId = entry.id;
			}
			else {
				ImageSources.Photo photo = SelectedPhotos.sources.elementAt(selectedPhoto.sourceType).photos.elementAt(selectedPhoto.photoId.intValue());

				String path = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType] + photo.path;
				if(path != null) {
					item.path = path;
				}
				item.photoId = photo.id;
			}
			
			// Each item is reset and fitted to its frame's size, the same steps the photo-change
			// result applies.
			item.reset();
			
			item.fitToFrame(product.frames.get(i).width, product.frames.get(i).height);

			photos.add(item);
		}
	}
	
	//---------------------------------------------------------------------------
	// 미리보기 생성
	//---------------------------------------------------------------------------
	public class PreviewTask extends AsyncTask<Void, Void, Void> {

		public Bitmap previewBitmap = null;
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if(photoLoader != null) {
				photoLoader.show();
			}
		}
		
		@Override
		public Void doInBackground(Void... params) {
			try {			
				// Renders from the current product and photos; a failure leaves previewBitmap
				// null.
				previewBitmap = ImageUtils.makeBitmap(1, product, photos);
			} catch (Exception ex) {
				ex.printStackTrace();
			} catch (OutOfMemoryError ome) {
				ome.printStackTrace();
			}
			
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			if(photoLoader != null) {
				photoLoader.dismiss();
			}
			
			// A null or recycled bitmap keeps the previous image on screen.
			if(previewBitmap != null && !previewBitmap.isRecycled()) {
				photoView.setImageBitmap(previewBitmap);
			}
		}
	}
	
	//---------------------------------------------------------------------------
	// 장바구니 저장
	//---------------------------------------------------------------------------
	public class SaveTask extends AsyncTask<Void, Void, Void> {
		public final PhotoSettingActivity outer = PhotoSettingActivity.this;
		public WaitDialog progressDialog = null;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			// 대기창
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			// The wait dialog cannot be cancelled, so it stays up until onPostExecute dismisses
			// it.
			progressDialog = new WaitDialog(PhotoSettingActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		public Void doInBackground(Void... params) {
			
			// Local 저장
			UploadSession session = new UploadSession(PhotoSettingActivity.this);
			session.open();
			// The returned id replaces cartId, so a later save or the back button treats the item
			// as an existing cart entry.
			cartId = session.saveCartItem(PhotoSettingActivity.this, cartItem, cartId, 1, categoryIndex, glossType, correctionType, photoData, new BookInfo(), photos, price);
			session.database.close();
			
			// 장바구니 이미지 생성
			try {
				Bitmap cartBitmap = ImageUtils.makeBitmap(1, product, photos);
				// The thumbnail is limited by its larger side. A 1600x1120 render exceeds 800 and
				// goes to scaleBitmap with that limit, while a 700x490 one is saved as is.
				int cartMaxSize = 800;
				if(Math.max(cartBitmap.getWidth(), cartBitmap.getHeight()) > cartMaxSize) {
					cartBitmap = FileDownloader.scaleBitmap(cartBitmap, cartMaxSize);
				}
				
				// The file is named by the id just saved, so this step must follow saveCartItem.
				String imagePath = ImageUtils.getCartImagePath(cartId);
				File file = new File(imagePath);
				FileOutputStream out = new FileOutputStream(file);
				// The finally block closes the stream even when compressing fails.
				try {
				cartBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				} finally {
				out.close();
				}
			} catch (Exception ex) {
				// A thumbnail failure is only logged; the cart record written above remains.
				ex.printStackTrace();
			}
			
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			// 대기창 종료
			progressDialog.dismiss();
			progressDialog = null;
			
			// 저장완료 메시지
			if(!isCancelled()) {
				DialogResult dialog = new DialogResult(PhotoSettingActivity.this, "장바구니에 저장이 완료되었습니다");
				dialog.show();
				dialog.setOnDismissListener(new NavigationDismissListener(this));
			}
		}
	}	
}
