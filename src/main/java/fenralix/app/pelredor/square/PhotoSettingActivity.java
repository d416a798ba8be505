/*
 * Sets up a square-photo print: it reads the cart uid, size type, content item, gloss and
 * correction flags from the intent, then PhotoLoadTask downloads and parses the layout XML and its
 * background and icon files off the main thread. Once loaded, it sizes the preview area, fills
 * images either from the local upload database (uid > 0) or from the shared photo selection, and
 * starts PreviewTask to compose the preview bitmap. Frame taps set selectedIndex, which the edit
 * and change-photo screens use as the slot to replace when their results return through
 * onActivityResult. save() runs SaveTask only when every layout frame has an image, and SaveTask
 * writes the cart entry and then a thumbnail named by the returned uid.
 */
package fenralix.app.pelredor.square;

import android.app.Dialog;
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

import data.PhotoDataUtil;

import photo.db.UploadSession;

import app.mivavex.page.ImageItem;

import app.printsquare.CartRedirectListener;

import app.book.model.BookInfo;
import app.book.model.BookLayout;
import app.book.model.CartItem2;
import app.book.model.ContentItem2;
import model.IconInfo;
import app.book.model.ImageSources;
import app.book.model.PriceInfo2;
import app.book.model.SelectedPhotos;

import app.upload.ConfirmDialog2;
import app.upload.DialogResult;
import app.upload.MessageDialog;
import app.upload.PaperSettingDialog;
import app.upload.ProgressDialog;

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

/**
 * 정사각형사진 인화 설정 화면
 **/
public class PhotoSettingActivity extends PhotoActivity implements View.OnClickListener
{

	//리소스
	public ImageView ivPhoto;													// 이미지
	/**
	 * Frame overlay container; PhotoLoadTask adds one tappable view per frame in frame order, and
	 * frameClickListener treats child position as the frame index.
	 */
	public RelativeLayout reImageFrame;
	//옵션
	public int glossy = 1;

	/**
	 * Static, so it is shared by every instance of this screen; SaveTask passes it to saveCartItem
	 * unchanged.
	 */
	public static CartItem2 cartItem;
	//전달 정보
	public int correction = 1;
	/**
	 * Required: onCreate finishes without it, and its xmlUrl, path and categoryNo drive downloads
	 * and pricing.
	 */
	public ContentItem2 contentItem;											// 컨텐츠
	/**
	 * Null until PhotoLoadTask parses the layout; save, changePhoto and the edit button return
	 * early while it is null.
	 */
	public BookLayout bookLayout;															// xml 파일
	/**
	 * One image per layout frame, in frame order; save only proceeds when the count equals the
	 * number of frames.
	 */
	public ArrayList<ImageItem> images = new ArrayList<ImageItem>();			// 이미지

	/**
	 * A value above 0 means an existing cart entry is being edited: images come from the local
	 * database and back returns to the cart. SaveTask replaces it with the id saveCartItem
	 * returns.
	 */
	public long uid = 0L;															// UID

	/**
	 * 0 to 4 select the title from 4x4 to 12x12; any other value still shows the 4x4 title. It is
	 * also stored with the cart item and passed back on back navigation.
	 */
	public int sizeType = 0;
	/**
	 * Screen pixels per layout unit, set in PhotoLoadTask.onPostExecute and used to place frame
	 * views.
	 */
	public float scale = 1.0f;

	//프레임 선택
	public int selectedIndex = -1;
	/**
	 * Whether the frame at selectedIndex currently shows the highlighted border; a selectedIndex
	 * of -1 means no frame is chosen.
	 */
	public boolean frameSelected = false;

	/**
	 * Discounted price set by updateProductInfo and written to the cart by SaveTask.
	 */
	public int productPrice = 0;

	/**
	 * onCreate
	 **/
	@Override public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.print_wallet_photo_settng);
		// 0.결과 데이터 가져오기
		uid = this.getIntent ().getLongExtra ("key_param1", 0);
		sizeType = this.getIntent ().getIntExtra ("key_param2", 0);
		// A missing or wrong-typed extra leaves contentItem null, which the next check handles by
		// closing the screen.
		contentItem = (ContentItem2) this.getIntent ().getSerializableExtra ("key_param3");
		glossy = this.getIntent ().getIntExtra ("key_param4", 1);
		correction = this.getIntent ().getIntExtra ("key_param5", 1);
		// 1.정보가 없을 경우
		if (contentItem == null) {
			Toast toast = Toast.makeText (this, "잘못된 사진입니다.", Toast.LENGTH_SHORT); toast.show ();
			finish ();
			return;
		}
		// 2. 타이틀명
		String titleString;
		// Only picks the title text; sizeType is passed on unchanged whatever its value.
		if (sizeType == 0)
			titleString = "4x4";
		else if (sizeType == 1)
			titleString = "5x5";
		else if (sizeType == 2)
			titleString = "6x6";
		else if (sizeType == 3)
			titleString = "11x11";
		else if (sizeType == 4)
			titleString = "12x12";
		else
			titleString = "4x4";
		((TextView) findViewById (R.id.txtDetailTitle)).setText ("정사각형사진 " + titleString);
		// 2.버튼 처리
		findViewById (R.id.btnBack).setOnClickListener (this);
		// btnNext and btnBottomNext both lead to save(), while btnBottomPreview opens the photo
		// picker through changePhoto().
		findViewById (R.id.btnNext).setOnClickListener (this);
		// 3.이미지
		ivPhoto = (ImageView) findViewById (R.id.ivPhoto);
		// 4.하단넢
		findViewById (R.id.btnBottomPreview).setOnClickListener (this);
		findViewById (R.id.btnBottomEdit).setOnClickListener (this);
		findViewById (R.id.btnBottomNext).setOnClickListener (this);
		// 5.종이옵션 변경
		findViewById (R.id.imgChangeSetting).setOnClickListener (this);
		((ImageView) findViewById (R.id.imgChangeSetting)).setVisibility (View.VISIBLE);
		// 6.페이지요청
		new PhotoLoadTask ().execute ();
	}
	/**
	 * onTrimMemory
	 **/
	@Override public void onTrimMemory (int level)
	{
		// On TRIM_MEMORY_UI_HIDDEN the edit is auto-saved when the screen leaves view
		// unless the stored preference turns it off (on by default).
		if (level == TRIM_MEMORY_UI_HIDDEN) {
			// 자동저장
			SharedPreferences sp = getSharedPreferences ("fenralix_photo", MODE_PRIVATE);
			// Auto-save is on unless the preference was stored as false.
			Boolean b = (Boolean) sp.getBoolean ("edit_auto_save_check", true);
			if (b)
				save ();
		}
	}
	/**
	 * 페이지 이미지 로딩
	 **/
	public class PhotoLoadTask extends AsyncTask<Void, Void, Void>
	{
		@Override public void onPreExecute ()
		{
			super.onPreExecute ();
			// This loader is dismissed in PreviewTask, which onPostExecute starts once the layout
			// has loaded, so it stays up through both tasks.
			if (photoLoader != null) photoLoader.show ();
		}
		/**
		 * Every failure is caught and swallowed, so onPostExecute can detect a failed load only by
		 * bookLayout still being null.
		 */
		@Override public Void doInBackground (Void... params)
		{
			try {
				File file = null;
				// 1. xml 다운로드
				String xmlPathStr = PhotoDataUtil.getLocalPath (contentItem.xmlUrl);
				file = new File (xmlPathStr);
				// The XML is downloaded only when no cached copy exists at the local path.
				if (!file.exists ()) FileDownloader.download (contentItem.xmlUrl, xmlPathStr);
				// 3. xml 파싱
				bookLayout = new BookLayout (xmlPathStr);
				// 4. 배경
				for (int i = 0; i < bookLayout.backgrounds.size (); i++) {
					BookLayout.BackgroundEntry bg = bookLayout.backgrounds.get (i);
					// Background files already on disk are skipped, so repeat visits do not
					// download them again.
					if (!FileDownloader.fileExists (bg.resolvePath (3))) {
						FileDownloader.setContext (PhotoSettingActivity.this);
						FileDownloader.download (String.format ("%s%s%s%s", "https://photo.example//download/square/", contentItem.path, "/background/", bg.fileName), bg.resolvePath (3));
					}
				}
				// 6. 아이콘 정보다운로드
				FileDownloader.setContext (PhotoSettingActivity.this);
				// The icon catalog is cached locally like the layout XML and fetched only when
				// missing.
				String iconPathStr = PhotoDataUtil.getLocalPath ("https://photo.example//download/square/icon/icon.xml");
				file = new File (iconPathStr);
				if (!file.exists ()) {
					FileDownloader.setContext (PhotoSettingActivity.this);
					String iconUrl = "https://photo.example//download/square/icon/icon.xml";
					FileDownloader.download (iconUrl, iconPathStr);
				}
				// 7. 아이콘 데이터 가져오기
				ArrayList<IconInfo> list = PhotoDataUtil.loadIcons (PhotoSettingActivity.this);
				for (int i = 0; i < bookLayout.icons.size (); i++) {
					BookLayout.IconEntry iconEntry = bookLayout.icons.get (i);
					IconInfo matched = null;
					// 아이콘 매치
					for (int j = 0; j < list.size (); j++) {
						// Icons are matched to the catalog by file name; the first catalog entry
						// with that name wins.
						if (iconEntry.fileName.equals (list.get (j).fileName)) {
							matched = list.get (j);
							break;
						}
					}
					if (matched == null) {
						System.out.println ("등록되지 않은 아이콘이 있습니다.");
						// An icon missing from the catalog gets an empty prefix; a matched entry
						// with a null prefix keeps the icon's own prefix.
						iconEntry.prefix = "";
					}
					else {
						if (matched.prefix != null) iconEntry.prefix = matched.prefix;
					}
					// 다운로드
					if (!FileDownloader.fileExists (iconEntry.resolvePath (3))) {
						FileDownloader.setContext (PhotoSettingActivity.this);
						// Icons are fetched from the same background directory of this content
						// path as the backgrounds.
						FileDownloader.download (String.format ("%s%s%s%s", "https://photo.example//download/square/", contentItem.path, "/background/", iconEntry.fileName), iconEntry.resolvePath (3));
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace ();
			}
			catch (OutOfMemoryError e) {
				e.printStackTrace ();
			}
			return null;
		}
		@Override public void onPostExecute (Void result)
		{
			super.onPostExecute (result);
			// 1. 페이지 정보 업데이트
			updateProductInfo (PhotoSettingActivity.this);
			// A null layout means the download or parse failed, so the loader is closed here
			// because PreviewTask will not run.
			if (bookLayout == null) {
				if (photoLoader != null) photoLoader.dismiss ();
				Toast.makeText (PhotoSettingActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show ();
				return;
			}
			// 2. 배율 조정
			float W = FileDownloader.getScreenWidth (PhotoSettingActivity.this) - FileDownloader.dpToPx (PhotoSettingActivity.this, 38);
			float H = FileDownloader.getScreenHeight (PhotoSettingActivity.this) - FileDownloader.getStatusBarHeight (PhotoSettingActivity.this) - FileDownloader.dpToPx (PhotoSettingActivity.this, 175) - FileDownloader.dpToPx (PhotoSettingActivity.this, 38);
			// Fits the page aspect ratio into the available box. Example: W 1000, H 1400, page
			// 100x100 gives 1.4 > 1, so H becomes 1000 and scale 10 pixels per layout unit.
			if (H / W > bookLayout.pageHeight / bookLayout.pageWidth)
				H = W * (bookLayout.pageHeight / bookLayout.pageWidth);
			else W = H / (bookLayout.pageHeight / bookLayout.pageWidth);
			scale = W / bookLayout.pageWidth;
			// 2. 전체 너비 높이 설정
			RelativeLayout reFrame = (RelativeLayout) findViewById (R.id.reFrame);
			RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) reFrame.getLayoutParams ();
			// The outer frame gets the fitted size so the composed preview keeps the page aspect
			// ratio.
			llp.width = (int) W; llp.height = (int) H; reFrame.setLayoutParams (llp);
			// 3. 이미지넣기
			if (uid > 0) {
				// LocalDB에 기존이미지 사용
				UploadSession session = new UploadSession (PhotoSettingActivity.this);
				// 데이터열기
				session.open ();
				// LocalDB에서 가지고온다.
				if (!images.isEmpty ()) images.clear ();
				// The database list replaces the current list outright.
				images = session.loadImageItems (uid);
				// 데이터닫기
				session.database.close ();
				// 전지이미지선택
				SelectedPhotos.selected.clear ();
				// Any image whose file no longer exists blocks editing; the message dialog sends
				// the user to the cart when dismissed.
				boolean exceedError = false;
				for (ImageItem img : images) {
					if (img.exists ()) {}
					else { exceedError = true; break; }
				}
				if (exceedError) {
					Dialog dialog = new MessageDialog (PhotoSettingActivity.this, "정사각형사진인화에 사용할 이미지가 삭제되었거나 이동되어 정사각형사진을 사용하실수 없습니다.\n장바구니에 있는 정사각형사진인화를 삭제하시고 새롭게 편집해 주십시오.");
					dialog.setOnDismissListener (new CartRedirectListener (PhotoSettingActivity.this));
					dialog.show ();
				}
			}
			else loadSelectedImages ();
			// 4. 프레임 가져오기
			reImageFrame = (RelativeLayout) findViewById (R.id.reImageFrame);
			// A single-frame layout gets no selectable overlays; the edit and change actions then
			// force selectedIndex to 0.
			if (bookLayout.frames.size () != 1) {
				for (int i = 0; i < bookLayout.frames.size (); i++) {
					BookLayout.FrameEntry layout = bookLayout.frames.get (i);
					ImageView tempImage = new ImageView (PhotoSettingActivity.this);
					reImageFrame.addView (tempImage);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tempImage.getLayoutParams ();
					// Layout units become pixels; for example, a frame width of 50 at scale 10
					// gives 500 px, and x and y become margins the same way.
					lp.width = (int) (layout.width * scale);
					lp.height = (int) (layout.height * scale);
					lp.leftMargin = (int) (layout.x * scale);
					lp.topMargin = (int) (layout.y * scale);
					tempImage.setLayoutParams (lp);
					// 프레임 번호를 태그로 저장
					tempImage.setTag (String.valueOf (i));
					tempImage.setOnClickListener (frameClickListener);
				}
			}
			// 5. 이미지 넣기
			new PreviewTask ().execute ();
		}
	}
	// OnClickListener
	public View.OnClickListener frameClickListener = new View.OnClickListener ()
	{
		@Override public void onClick (View v)
		{
			// Tapping a new frame highlights it; tapping it again clears it. Trace: selectedIndex
			// -1, tap frame 2 sets index 2 and highlights it; tapping frame 2 again restores the
			// plain border and sets index -1.
			int tag = Integer.parseInt ((String) v.getTag ());
			if (tag != selectedIndex) {
				frameSelected = false;
				selectedIndex = tag;
			}
			for (int i = 0; i < reImageFrame.getChildCount (); i++) {
				if (i == selectedIndex) {
					if (!frameSelected) {
						reImageFrame.getChildAt (i).setBackgroundResource (R.drawable.border_red_select_h);
						frameSelected = true;
					}
					else {
						reImageFrame.getChildAt (i).setBackgroundResource (R.drawable.border_red_select);
						frameSelected = false;
						selectedIndex = -1;
					}
				}
				else reImageFrame.getChildAt (i).setBackgroundResource (R.drawable.border_red_select);
			}
		}
	};


	/**
	 * Composes the full page from bookLayout and images on a background thread; it is rerun after
	 * every image change.
	 */
	public class PreviewTask extends AsyncTask<Void, Void, Void>
	{
		public Bitmap bitmap = null;
		@Override public void onPreExecute ()
		{
			super.onPreExecute ();
			if (photoLoader != null) photoLoader.show ();
		}

		@Override public Void doInBackground (Void... params)
		{
			try {
				// An exception or out-of-memory error leaves bitmap null, and the previous preview
				// then stays on screen.
				bitmap = ImageUtils.composeBitmap (3, bookLayout, images);
			}
			catch (Exception e) {
				e.printStackTrace ();
			}
			catch (OutOfMemoryError e) {
				e.printStackTrace ();
			}
			return null;
		}
		@Override public void onPostExecute (Void result)
		{
			super.onPostExecute (result);
			// #. 메모리관리
			if (photoLoader != null) photoLoader.dismiss ();
			// #. 화면반영
			if (bitmap != null && !bitmap.isRecycled ()) {
				ivPhoto.setImageBitmap (bitmap);
			}
		}
	}
	// OnActivityResult
	@Override public void onActivityResult (int requestCode, int resultCode, Intent in)
	{
		super.onActivityResult (requestCode, resultCode, in);
		// Cancelled or failed results from the edit, picker and selection screens are ignored.
		if (resultCode != RESULT_OK) return;
		// Request 10 is the editor result: the edited item replaces the image at the slot that was
		// selected when the editor opened.
		if (requestCode == 10) {
			ImageItem item = (ImageItem) in.getSerializableExtra ("key_param1");
			if (item == null) return;
			images.set (selectedIndex, item);
			// 이미지 처리
			new PreviewTask ().execute ();
		}
		else if (requestCode == 11) {
			ImageItem tempItem = (ImageItem) in.getSerializableExtra ("SelFile");
			if (tempItem == null) return;
			// A replacement photo drops earlier edits and is fitted to the size of the frame it
			// fills: the selected one, or the next empty one when no filled frame is selected.
			int slotIndex = (selectedIndex >= 0 && selectedIndex < images.size ()) ? selectedIndex : images.size ();
			tempItem.resetEdit ();
			BookLayout.FrameEntry layout = bookLayout.frames.get (slotIndex);
			tempItem.setFrameSize (layout.width, layout.height);
			if (slotIndex < images.size ()) images.set (slotIndex, tempItem);
			else images.add (tempItem);
			// 이미지 처리
			new PreviewTask ().execute ();
		}
		else if (requestCode == 12) {
			// Request 12 rebuilds images only when the shared selection covers every frame.
			if (SelectedPhotos.selected == null) return;
			if (bookLayout.frames == null) return;
			if (SelectedPhotos.selected != null && SelectedPhotos.selected.size () >= bookLayout.frames.size ()) {
				// 선택된 사진 가져오기
				loadSelectedImages ();
				// 이미지 처리
				new PreviewTask ().execute ();
			}
		}
	}

	@Override public void onBackPressed ()
	{
		// Editing an existing cart entry returns to the cart; otherwise the product selection
		// screen is reopened with the size type and content item.
		if (uid > 0) {
			Intent intent = new Intent (PhotoSettingActivity.this, CartActivity.class);
			startActivity (intent);
			finish ();
			overridePendingTransition (0, 0);
		}
		else {
			// 전지종류선택
			Intent intent = new Intent (PhotoSettingActivity.this, ProductSquareSelectActivity.class);
			intent.putExtra ("key_param1", true);
			intent.putExtra ("key_param2", sizeType);
			intent.putExtra ("key_param3", contentItem);
			startActivity (intent); finish ();
		}
	}

	@Override public void onClick (View v)
	{
		switch (v.getId ()) {
		case R.id.btnBack: onBackPressed (); break;
		case R.id.btnBottomPreview: changePhoto (); break;
		case R.id.btnNext:
		case R.id.btnBottomNext: save (); break;
		case R.id.imgChangeSetting:
			// The dialog starts from the current int flags, turned into booleans.
			final PaperSettingDialog paperDialog = new PaperSettingDialog (this, correction > 0 ? true : false, glossy > 0 ? true : false);
			paperDialog.setOnDismissListener (new DialogInterface.OnDismissListener () {
				@Override public void onDismiss (DialogInterface dialogInterface)
				{
					// 옵션변경 처리
					PaperSettingDialog psDialog = paperDialog;
					// On any dismissal the dialog's choices are copied back as 1 or 0 and the
					// product label and price are refreshed.
					if (psDialog.glossy) glossy = 1;
					else glossy = 0;
					if (psDialog.correction) correction = 1;
					else correction = 0;
					updateProductInfo (PhotoSettingActivity.this);
				}
			});
			paperDialog.show ();
			break;
		case R.id.btnBottomEdit:
			if (bookLayout == null) return;
			// With several frames, a photo must be selected and already filled; a single frame
			// always edits slot 0.
			if (bookLayout.frames.size () != 1) {
				if (selectedIndex < 0 || selectedIndex >= images.size ()) {
					Toast toast = Toast.makeText (this, "사진을 선택해주세요.", Toast.LENGTH_SHORT);
					toast.show ();
					return;
				}
			}
			else selectedIndex = 0;
			// The chosen image goes to the editor, and its result comes back under request 10.
			Intent intent = new Intent (PhotoSettingActivity.this, PhotoEditActivity.class);
			intent.putExtra ("key_param1", images.get (selectedIndex));
			startActivityForResult (intent, 10);
			break;
		}
	}
	public class SaveTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * The enclosing activity reference held by the task.
		 */
		public final PhotoSettingActivity activity = PhotoSettingActivity.this;
		public ProgressDialog progress = null;
		@Override public void onPreExecute ()
		{
			super.onPreExecute ();
			if (progress != null) { progress.dismiss (); }
			progress = new ProgressDialog (PhotoSettingActivity.this);
			progress.setCancelable (false);
			progress.show ();
		}
		@Override public Void doInBackground (Void... params)
		{
			// 1. 데이터베이스 정보 저장
			UploadSession session = new UploadSession (PhotoSettingActivity.this);
			session.open ();
			// The cart entry is written first because the returned uid names the thumbnail file
			// below.
			uid = session.saveCartItem (PhotoSettingActivity.this, cartItem, uid, 3, sizeType, glossy, correction, contentItem, new BookInfo (), images, productPrice);
			session.database.close ();
			// 2. 파일 저장하기
			try {
				Bitmap bmp = ImageUtils.composeBitmap (3, bookLayout, images);
				// The longest side is capped at 800 px; a 1600x1200 composition is passed through
				// scaleBitmap with 800.
				if (Math.max (bmp.getWidth (), bmp.getHeight ()) > 800) bmp = FileDownloader.scaleBitmap (bmp, 800);
				// 3. 섬네일저장
				File dirFile = new File (ImageUtils.getThumbnailPath (uid));
				FileOutputStream Fos = new FileOutputStream (dirFile);
				try {
				// Written as PNG; the finally block closes the stream even when compress or flush
				// throws.
				bmp.compress (Bitmap.CompressFormat.PNG, 100, Fos);
				Fos.flush ();
				}
				finally {
				Fos.close ();
				}
			}
			catch (Exception e) { e.printStackTrace (); }
			return null;
		}
		@Override public void onPostExecute (Void result)
		{
			super.onPostExecute (result);
			// The progress dialog was created in onPreExecute, so it is dismissed here whatever
			// the save outcome.
			progress.dismiss ();
			progress = null;
			// The completion dialog's dismissal is handled by PhotoSettingDismissListener, which
			// receives this task.
			if (!isCancelled ()) {
				DialogResult dialog = new DialogResult (PhotoSettingActivity.this, "장바구니에 저장이 완료되었습니다");
				dialog.show ();
				dialog.setOnDismissListener (new PhotoSettingDismissListener (this));
			}
		}
	}

	/**
	 * Saves only when every frame holds an image; otherwise a confirmation is shown, and declining
	 * it opens the photo picker.
	 */
	public final void save ()
	{
		if (bookLayout == null) return;
		if (images.size () == bookLayout.frames.size ()) {
			new SaveTask ().execute ();
		}
		else {
			final ConfirmDialog2 dialog = new ConfirmDialog2 (PhotoSettingActivity.this);
			dialog.setOnDismissListener (new DialogInterface.OnDismissListener () {
				@Override public void onDismiss (DialogInterface dialogInterface)
				{
					if (!dialog.confirmed) changePhoto ();
				}
			});
			dialog.show ();
		}
	}
	/**
	 * Opens the single-photo picker for the selected frame (slot 0 on single-frame layouts); the
	 * pick comes back under request 11.
	 */
	public final void changePhoto ()
	{
		if (bookLayout == null) return;
		if (bookLayout.frames.size () != 1) {
			if (selectedIndex < 0 || selectedIndex > bookLayout.frames.size ()) {
				Toast toast = Toast.makeText (this, "사진을 선택해주세요.", Toast.LENGTH_SHORT);
				toast.show ();
				return;
			}
		}
		else selectedIndex = 0;
		// The shared selection is cleared first so the picker starts empty.
		SelectedPhotos.selected.clear ();
		Intent intent = new Intent (PhotoSettingActivity.this, SelectMainActivity.class);
		intent.putExtra ("IMG_COUNT", 1);
		intent.putExtra ("CHANGE_PHOTO", true);
		intent.putExtra ("TYPE_PRODUCT", 3);
		startActivityForResult (intent, 11);
	}
	/**
	 * Rebuilds images from the shared selection, fitting item i to frame i, so the selection must
	 * not hold more photos than the layout has frames.
	 */
	public final void loadSelectedImages ()
	{
		images.clear ();
		// Device photos are loaded only when the store is still empty.
		if (PhotoStore.photos == null || PhotoStore.photos.size () < 1) {
			PhotoStore.loadPhotos (this);
		}
		// #. 편집 이미지
		for (int i = 0; i < SelectedPhotos.selected.size (); i++) {
			// #. 이미지
			SelectedPhotos.SelectedPhoto selectedPhoto = SelectedPhotos.selected.get (i);
			ImageItem item = new ImageItem ();
			long id = 0;
			String filePath = "";
			// Source type 0 is the device store looked up by photo id; other types index a source
			// list, and the photo id is used as a position.
			if (selectedPhoto.sourceType == 0) {
				PhotoStore.PhotoEntry temp = PhotoStore.getPhoto (selectedPhoto.photoId);
				filePath = temp.path;
				id = temp.id;
			}
			else {
				ImageSources.Photo photoItem = SelectedPhotos.sources.elementAt (selectedPhoto.sourceType).photos.elementAt (selectedPhoto.photoId.intValue ());
				// Paths from non-device sources are prefixed with that source's storage directory.
				String snsphoto = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType];
				filePath = snsphoto + photoItem.path;
				id = photoItem.id;
			}
			if (filePath != null) item.path = filePath;
			item.id = id;
			// 사진넢기
			item.resetEdit ();
			BookLayout.FrameEntry layout = bookLayout.frames.get (i);
			item.setFrameSize (layout.width, layout.height);
			images.add (item);
		}
	}
	/**
	 * Static helper that writes the gloss and correction label and the discounted price into the
	 * activity's views; it finishes the activity when no price info exists for the category.
	 */
	public static void updateProductInfo (PhotoSettingActivity activity)
	{
		// 상품명과 가격 표시
		String productText = "";
		if (activity.glossy == 1)
			productText += "유광";
		else
			productText += "무광";
		productText += (activity.correction == 1) ? " / 보정" : " / 보정안함";
		TextView productName = (TextView) activity.findViewById (R.id.tvProductName);
		productName.setText (productText);
		// Groups thousands, so a discount price of 12000 shows as 12,000 before the currency
		// suffix.
		DecimalFormat formatter = new DecimalFormat ("#,##0");
		PriceInfo2 info = PhotoDataUtil.getPriceInfo (activity, activity.contentItem.categoryNo);
		if (info == null) activity.finish (); else {
			TextView price = (TextView) activity.findViewById (R.id.tvPrice);
			StringBuilder sb = new StringBuilder ();
			// The cast to int drops any fraction before the price is stored for saving.
			activity.productPrice = (int) info.discountPrice;
			sb.append (formatter.format (info.discountPrice));
			sb.append ("원");
			price.setText (sb.toString ());
		}
	}
}
