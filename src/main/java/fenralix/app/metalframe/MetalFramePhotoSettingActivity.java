/*
 * Lets the user fill a metal-frame design's photo slots, preview the composed frame and save it to
 * the cart database. onCreate reads the chosen design, size code and cart index from the intent
 * and starts LoadDataTask. That task downloads the design XML, backgrounds and icons off the UI
 * thread, then sizes the preview, lays out tappable slot views and fills photoItems either from
 * saved cart rows or from the shared SelectedPhotos list. Each change to photoItems, whether from
 * the editor, the picker or a fresh selection, runs RenderPreviewTask to redraw the preview.
 * saveDesign checks that every slot has a photo, then SaveCartTask writes the cart row, frame
 * info, per-photo rows and a thumbnail before opening the cart screen. The tasks and callbacks
 * share frameTemplate, photoItems and selectedIndex, and the edit, pick and save paths do nothing
 * until frameTemplate has been loaded.
 */
package fenralix.app.metalframe;

import app.aluminum.util.LayoutHelper;
import app.aluminum.util.MiscHelper;

import app.norvevex.FormatConverter;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.book.model.CartItem2;
import app.book.model.ContentItem;
import app.book.model.FrameTemplate;
import model.IconInfo;
import app.book.model.ImageSources;
import app.book.model.PriceInfo2;
import app.book.model.SelectedPhotos;

import app.ixritra.ui.IndexHelper;

import photo.db.UploadSession;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import files.FileResolver;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import app.upload.ConfirmDialog2;
import app.upload.MessageDialog;
import app.upload.ResultDialog;
import app.upload.SaveProgressDialog;

import product.download.CartRedirectOnDismiss;

import fenralix.app.CartActivity;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.id.PhotoEditActivity;
import fenralix.app.pelredor.id.SelectMainActivity;

import com.facebook.appevents.AppEventsLogger;

import app.mivavex.page.ImageItem;

public class MetalFramePhotoSettingActivity extends PhotoActivity implements View.OnClickListener {
	/**
	 * Shared across instances; SaveCartTask passes it to ImageUtils.loadCartInfo when it updates
	 * an existing cart row.
	 */
	public static CartItem2 cartInfo;
	/**
	 * Parsed design layout; stays null until LoadDataTask parses it, and the edit, picker and save
	 * paths return early while it is null.
	 */
	public FrameTemplate frameTemplate;
	public String baseUrl;
	public String iconXmlUrl;

	public ContentItem selectedDesign;
	/**
	 * Holds one item per filled slot, in slot order; it is shorter than the slot list while slots
	 * are empty, and buildPhotoItems can make it longer.
	 */
	public ArrayList<ImageItem> photoItems = new ArrayList<ImageItem>();

	/**
	 * A value of 0 or below means a new cart entry. A positive value makes LoadDataTask load the
	 * saved rows and makes SaveCartTask update that row. After an insert, SaveCartTask stores the
	 * new row id here.
	 */
	public long cartIndex = 0;
	public ImageView previewView;
	public RelativeLayout imageFrame;
	/**
	 * Converts template units to preview pixels; set in LoadDataTask once the preview size is
	 * known.
	 */
	public float scaleX = 1.0f;
	public float scaleY = 1.0f;
	/**
	 * -1 means no slot is selected; slotClickListener, openPhotoPicker and the edit button set it.
	 */
	public int selectedIndex = -1;

	public String sizeCode;
	public int sizeType;
	/**
	 * True while the slot at selectedIndex shows the highlighted border, so a second tap on it
	 * clears the selection.
	 */
	public boolean itemSelected = false;
	public boolean fromCart = false;

	/**
	 * Comes from PriceInfo2 cast to int; it is saved into a new cart row and sent with the
	 * add-to-cart event.
	 */
	public int price = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		// Request code 10 is the photo editor: the edited item replaces the one in the selected
		// slot, and the preview is redrawn.
		if (requestCode == 10) {
			// 편집에서 돌아올때
			ImageItem ii = (ImageItem) data.getSerializableExtra("key_param1");
			if (ii != null) {
				photoItems.set(selectedIndex, ii);
				new RenderPreviewTask().execute();
			}
		} else if (requestCode == 11) {
			// 멀티픽에서 사진 메인으로 왔을 때
			ImageItem ii = (ImageItem) data.getSerializableExtra("SelFile");
			if (ii != null) {
				ii.prepare();
				// The item is first sized to the selected slot. If that slot has no photo yet, the
				// item is appended instead and resized to the slot at the end of the list. With
				// three slots and one photo, picking for slot 2 appends the item at index 1 with
				// slot 1's size.
				ii.setFrameSize(frameTemplate.slots.get(selectedIndex).width,
						frameTemplate.slots.get(selectedIndex).height);
				if (selectedIndex < photoItems.size()) {
				photoItems.set(selectedIndex, ii);
				} else {
					// It fills the next empty slot, so it takes that slot's size.
					ii.setFrameSize(frameTemplate.slots.get(photoItems.size()).width, frameTemplate.slots.get(photoItems.size()).height);
					photoItems.add(ii);
				}
				new RenderPreviewTask().execute();
			}
		} else if (requestCode == 12) {
			// Request code 12 rebuilds every item from SelectedPhotos, but only when at least as
			// many photos were chosen as there are slots; fewer leaves photoItems unchanged.
			if (SelectedPhotos.selected != null) {
				if (SelectedPhotos.selected.size() >= frameTemplate.slots.size()) {
					buildPhotoItems();
					new RenderPreviewTask().execute();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// When opened from the cart, this returns there with no transition animation; otherwise it
		// reopens design selection with the same size and design.
		if (fromCart) {
			Intent i = new Intent(this, CartActivity.class);
			startActivity(i);
			finish();
			overridePendingTransition(0, 0);
		} else {
			Intent intent = new Intent(this, MetalFrameDesignSelectActivity.class);
			intent.putExtra("From_Setting", true);
			intent.putExtra("SEL_SIZE", sizeType);
			intent.putExtra("key_param3", selectedDesign);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			onBackPressed();
		} else if (v.getId() == R.id.btnNext || v.getId() == R.id.btnBottomNext) {
			saveDesign();
		} else if (v.getId() == R.id.btnBottomPreview) {
			// 사진 보기 창을 연다
			openPhotoPicker();
		} else if (v.getId() == R.id.btnBottomEdit) {
			if (frameTemplate == null)
				return;
			// A single-slot design gets no slot views to tap, so its only slot is chosen here.
			if (frameTemplate.slots.size() == 1) {
				selectedIndex = 0;
			} else {
				if (selectedIndex < 0 || selectedIndex > frameTemplate.slots.size()) {
					Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// 편집창을 연다
			if (selectedIndex >= photoItems.size()) {
				// A selected slot that has no photo yet has nothing to edit.
				Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent i = new Intent(this, PhotoEditActivity.class);
			i.putExtra("key_param1", photoItems.get(selectedIndex));
			startActivityForResult(i, 10);
		}

	}

	public View.OnClickListener slotClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each slot view's tag holds its index as a string, and child i of imageFrame is slot
			// i because LoadDataTask adds the views in slot order.
			int idx = Integer.parseInt((String) (v.getTag()));
			// Tapping a different slot resets the toggle. Tapping the same slot twice first
			// highlights it, then restores the plain border and sets selectedIndex back to -1.
			// Every other slot always gets the plain border.
			if (idx != selectedIndex) {
				itemSelected = false;
				selectedIndex = idx;
			}
			for (int i = 0; i < imageFrame.getChildCount(); i++) {
				if (i == selectedIndex) {
					if (!itemSelected) {
						imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select_h);
						itemSelected = true;
					} else {
						imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
						itemSelected = false;
						selectedIndex = -1;
					}
				} else {
					imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_wallet_photo_settng);

		FileDownloader.setContext(this);
		// LoadDataTask fetches backgrounds and icons from subfolders of this base URL.
		baseUrl =
		"https://app100.printshop.example//" +
		"download/metalframe_s2/";
		FileDownloader.setContext(this);
		iconXmlUrl =
		"https://app100.printshop.example//" +
		"download/metalframe_s2/icon/icon.xml";
		// 디자인 xml 읽어들여서
		// 화면에 배치하자
		// 장바구니에서 들어왔는지 확인하기
		fromCart = getIntent().getBooleanExtra("From_Cart", false);

		// A positive cart index here means the frame is being reopened from the cart.
		cartIndex = getIntent().getLongExtra("key_param1", 0);

		sizeCode = getIntent().getStringExtra("SEL_SIZE");
		// Size types from 2 up are shifted down by 2, so 2 becomes 0 and 3 becomes 1, while 0 and
		// 1 stay as they are.
		if (ImageUtils.getSizeType(sizeCode) < 2) {

			sizeType = ImageUtils.getSizeType(sizeCode);
		} else {

			sizeType = ImageUtils.getSizeType(sizeCode) - 2;
		}
		selectedDesign = (ContentItem) getIntent().getSerializableExtra("SEL_DESIGN");

		// Without a design there is nothing to load, so the screen closes before any view is
		// wired.
		if (selectedDesign == null) {
			Toast.makeText(this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		((TextView) findViewById(R.id.txtDetailTitle)).setText(" 메탈액자");
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		previewView = (ImageView) findViewById(R.id.ivPhoto);
		imageFrame = (RelativeLayout) findViewById(R.id.reImageFrame);
		findViewById(R.id.btnBottomPreview).setOnClickListener(this);
		findViewById(R.id.btnBottomEdit).setOnClickListener(this);
		findViewById(R.id.btnBottomNext).setOnClickListener(this);
		// Loading runs in the background, and frameTemplate stays null until it finishes.
		new LoadDataTask().execute();
	}

	@Override
	public void onTrimMemory(int level) {
		switch (level) {
			// When the UI is hidden, the design is saved unless the auto-save preference is off;
			// the preference defaults to on. saveDesign may show its confirm dialog here rather
			// than saving.
			case TRIM_MEMORY_UI_HIDDEN:
				// 화면이 가려지면 자동 저장 설정에 따라 저장한다
				if (getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getBoolean("edit_auto_save_check", true)) {
					saveDesign();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Downloads and parses the design. Its onPostExecute then sizes the preview, adds slot views
	 * and fills photoItems before the first render.
	 */
	public class LoadDataTask extends AsyncTask<Void, Void, Void> {
		public LoadDataTask() {
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if (photoLoader != null)
				photoLoader.show();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// 디자인 다운로드 하기
				String xmlPath = FileResolver.localXmlPath(selectedDesign.xmlFile);
				// Files already on disk are reused, so the XML is downloaded only when no local
				// copy exists.
				if (!new File(xmlPath).exists()) {
					FileDownloader.download(selectedDesign.xmlFile, xmlPath);
				}
				// If this or any later step throws, the error is only printed. A null
				// frameTemplate makes onPostExecute close the screen, while a failure after this
				// line leaves the template loaded with some files possibly not downloaded.
				frameTemplate = new FrameTemplate(xmlPath);
				// 배경 이미지 다운로드
				for (int i = 0; i < frameTemplate.backgrounds.size(); i++) {
					FrameTemplate.FrameBackground bg = frameTemplate.backgrounds.get(i);
					if (!FileDownloader.fileExists(bg.getLocalPath())) {
						// Each background file is fetched from baseUrl plus background/ plus its
						// file name.
						String url = String.format("%s%s%s", baseUrl,
								"background/",
								bg.fileName);
						FileDownloader.download(url, bg.getLocalPath());
					}
				}
				// 아이콘
				String iconPath = FileResolver.localXmlPath(iconXmlUrl);
				if (!new File(iconPath).exists()) {
					FileDownloader.download(iconXmlUrl, iconPath);
				}
				// The icon list only decides whether a message is printed for an icon missing from
				// it; each icon absent locally is downloaded either way.
				ArrayList<IconInfo> icons = FileResolver.loadIcons(MetalFramePhotoSettingActivity.this);
				for (int i = 0; i < frameTemplate.icons.size(); i++) {
					FrameTemplate.FrameIcon icon = frameTemplate.icons.get(i);
					IconInfo ii = null;
					for (int j = 0; j < icons.size(); j++) {
						if (icon.name.equals(icons.get(j).fileName)) {
							ii = icons.get(j);
							break;
						}
					}
					if (ii == null) {
						System.out.println("등록되지 않은 아이콘이 있습니다.");
					}
					if (!FileDownloader.fileExists(icon.getLocalPath())) {
						String url = String.format("%s%s%s", baseUrl,
								"icon/",
								icon.name);
						FileDownloader.download(url, icon.getLocalPath());
					}
				}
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
			// A failed load closes the screen with a message.
			if (frameTemplate == null) {
				if (photoLoader != null)
					photoLoader.dismiss();
				Toast.makeText(MetalFramePhotoSettingActivity.this, "디자인을 불러올 수 없습니다.", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			((TextView) findViewById(R.id.tvProductName)).setText(selectedDesign.name);
			((TextView) findViewById(R.id.tvProductName)).setTextColor(getResources().getColor(R.color.black));
			DecimalFormat df = new DecimalFormat("#,##0");
			StringBuilder sb = new StringBuilder();
			PriceInfo2 pi = FileResolver.getPrice(MetalFramePhotoSettingActivity.this, selectedDesign.type);
			// The price field stays 0 when no price info is found.
			if (pi == null) {
				finish();
			} else {
				price = (int) pi.getPrice();
				((TextView) findViewById(R.id.tvPrice)).setText(FormatConverter
				.formatAndAppend(df, pi.getPrice(), sb,
				"원"));
			}

			// 화면 이미지 사이즈를 조정해야 한다

			float width = FileDownloader.getScreenWidth(MetalFramePhotoSettingActivity.this) -
					FileDownloader.dpToPx(MetalFramePhotoSettingActivity.this,
					38);
			// Room for the preview is the screen width less 38dp, and the screen height less the
			// status bar, 171dp and another 38dp.
			float height = FileDownloader.getScreenHeight
					(MetalFramePhotoSettingActivity.this) - FileDownloader
					.getStatusBarHeight
							(MetalFramePhotoSettingActivity.this)
					- FileDownloader.dpToPx(
					MetalFramePhotoSettingActivity.this, 171
					);

			height = height - FileDownloader.dpToPx
					(MetalFramePhotoSettingActivity.this, 38);

			float ratio = frameTemplate.height / frameTemplate.width;
			// Fits the template's aspect ratio into that room. If the room is taller than the
			// template, width is kept and height shrinks; otherwise height is kept and width
			// shrinks. With a ratio of 0.5 and 1000 by 1500 px of room, 1.5 exceeds 0.5, so height
			// becomes 500.
			if (height / width > ratio) {
				// 가로 기준으로
				height = width * ratio;
			} else {
				// 세로기준으로
				width = height / ratio;
			}
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.reFrame).getLayoutParams();
			params.width = (int) width;
			params.height = (int) height;
			findViewById(R.id.reFrame).setLayoutParams(params);

			// Both scales map template coordinates to preview pixels and are used to place the
			// slot views below.
			scaleX = width / frameTemplate.width;
			scaleY = height / frameTemplate.height;

			// 인물 선택창 사이즈도 바꿔주자
			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) imageFrame.getLayoutParams();
			// The slot layer gets the same size as the preview, so the slot views line up over the
			// image.
			params2.width = (int) width;
			params2.height = (int) height;
			imageFrame.setLayoutParams(params2);

			// A single-slot design gets no slot views; openPhotoPicker and the edit button fix the
			// index at 0 instead.
			if (frameTemplate.slots.size() != 1) {
				// 이미지 뷰도 배치하자
				for (int i = 0; i < frameTemplate.slots.size(); i++) {
					FrameTemplate.FrameSlot fs = frameTemplate.slots.get(i);
					float w = fs.width * scaleX;
					float h = fs.height * scaleY;
					float left = fs.left * scaleX;
					float top = fs.top * scaleY;
					ImageView iv = new ImageView(MetalFramePhotoSettingActivity.this);
					imageFrame.addView(iv);
					RelativeLayout.LayoutParams imageViewParam = (RelativeLayout.LayoutParams) iv.getLayoutParams();
					// Each slot view is 10 px larger and shifted 5 px up and left, leaving a 5 px
					// border around the slot. A 100 by 80 slot at 20,30 with scales of 2 becomes a
					// 210 by 170 view at 35,55.
					imageViewParam.width = (int) (w + 10);
					imageViewParam.height = (int) (h + 10);
					imageViewParam.leftMargin = (int) (left - 5);
					imageViewParam.topMargin = (int) (top - 5);
					LayoutHelper.applyLayoutParams(iv, imageViewParam, i);
					iv.setOnClickListener(slotClickListener);
				}
			}
			// 장바구니에서 가져온 경우

			if (cartIndex > 0) {
				// Saved cart rows take the place of buildPhotoItems. Each row restores one item's
				// path, rotation, image bounds, crop and matrix.
				UploadSession.CartDbHelper dbHelper = new UploadSession.CartDbHelper
						(MetalFramePhotoSettingActivity.this);
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.enableWriteAheadLogging();

				photoItems.clear();

				// 모든 내용을 불러오자
				long idx = cartIndex;
				String where = "cartidx = " + idx;
				ArrayList<ImageItem> items = new ArrayList<ImageItem>();
				Cursor cursor = db.query("METALFRAME_FILE",
				new String[] {
						"thumbnailId", "filepath", "rotation", "imageleft",
						"imageright",
						"imagetop",
						"imagebottom", "cropleft", "croptop",
						"cropright",
						"cropbottom",
						"matrixvalue0", "matrixvalue1",
						"matrixvalue2",
						"matrixvalue3",
						"matrixvalue4", "matrixvalue5",
						"matrixvalue6",
						"matrixvalue7",
						"matrixvalue8", "isedit" },
				where, null,
				null,
				null, null);
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						ImageItem item = new ImageItem();
						item.thumbnailId = cursor.getLong(cursor
						.getColumnIndex
						("thumbnailId"));
						item.path = cursor.getString(cursor
						.getColumnIndex
						("filepath"));
						item.prepare(); // its size, which its crop is scaled by
						item.rotation = cursor.getInt(cursor
						.getColumnIndex("rotation"));
						item.turnAsSaved();
						item.imageLeft = cursor.getFloat
						(cursor
						.getColumnIndex("imageleft"));
						item.imageRight = cursor.getFloat
						(cursor
						.getColumnIndex("imageright"));
						item.imageTop = cursor.getFloat(cursor
						.getColumnIndex("imagetop"));
						item.imageBottom = cursor.getFloat(cursor
						.getColumnIndex
						("imagebottom"));
						item.cropLeft = cursor.getFloat(cursor
						.getColumnIndex("cropleft"));
						item.cropRight = cursor.getFloat
						(cursor
						.getColumnIndex("cropright"));
						item.cropTop = cursor.getFloat(cursor
						.getColumnIndex
						("croptop"));
						item.cropBottom = cursor.getFloat(cursor
						.getColumnIndex
						("cropbottom"));
						// The photo editor sizes its frame by these bounds.
						item.left = item.cropLeft;
						item.top = item.cropTop;
						item.right = item.cropRight;
						item.bottom = item.cropBottom;
						item.matrix[0] = cursor.getFloat(cursor
						.getColumnIndex
						("matrixvalue0"));
						item.matrix[1] = cursor.getFloat(cursor
						.getColumnIndex
						("matrixvalue1"));
						item.matrix[2] = cursor.getFloat(cursor
						.getColumnIndex
						("matrixvalue2"));
						item.matrix[3] = cursor.getFloat(cursor
						.getColumnIndex
						("matrixvalue3"));
						item.matrix[4] = cursor.getFloat(cursor
						.getColumnIndex
						("matrixvalue4"));
						item.matrix[5] = cursor.getFloat(cursor
						.getColumnIndex
						("matrixvalue5"));
						item.matrix[6] = cursor.getFloat(cursor
						.getColumnIndex
						("matrixvalue6"));
						item.matrix[7] = cursor.getFloat(cursor
						.getColumnIndex
						("matrixvalue7"));
						item.matrix[8] = cursor.getFloat(cursor
						.getColumnIndex
						("matrixvalue8"));
						item.edited = cursor.getInt(cursor
						.getColumnIndex("isedit")) == 1;
						items.add(item);
					}
				}
				if (cursor != null) {
					cursor.close();
				}
				// photoItems now points at the new list. SelectedPhotos is refilled from it as
				// gallery photos, stopping at the first photo whose file is gone.
				photoItems = items;
				dbHelper.close();
				// 멀티고르기 디비에 다시 복원

				SelectedPhotos.selected.clear();

				// photoItems 검사를 해야 함
				boolean waring = false;
				for (ImageItem item : photoItems) {
					if (!item.exists()) {
						waring = true;
						break;
					}
					SelectedPhotos.SelectedPhoto sp = new SelectedPhotos.SelectedPhoto();
					sp.photoId = item.thumbnailId;
					sp.sourceType = 0;
					SelectedPhotos.selected.add(sp);
				}
				// A missing file shows a message whose dismissal is handled by
				// CartRedirectOnDismiss; the preview below is still rendered.
				if (waring) {
					// 사진이 삭제되었거나 이동되었음을 알려주기
					Dialog dlg = new MessageDialog
							(MetalFramePhotoSettingActivity.this,
									"메탈액자에 사용할 이미지가 삭제되었거나 이동되어 " +
											"메탈액자를 사용하실수 없습니다.\n장바구니에 " +
											"있는 메탈액자를 삭제하시고 새롭게 " +
											"편집해 주십시오.");
					dlg.setOnDismissListener(new CartRedirectOnDismiss
							(MetalFramePhotoSettingActivity.this));
					dlg.show();
				}
			} else {
				// 선택한 사진으로 항목을 만든다
				buildPhotoItems();
			}

			// The first render runs in both branches.
			new RenderPreviewTask().execute();
		}
	}

	/**
	 * Draws the frame from the current photoItems off the UI thread. Errors, including running out
	 * of memory, only leave the old preview in place.
	 */
	public class RenderPreviewTask extends AsyncTask<Void, Void, Void> {
		public Bitmap bm = null;

		public RenderPreviewTask() {
			bm = null;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if (photoLoader != null)
				photoLoader.show();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				bm = ImageUtils.renderFrame(frameTemplate, photoItems);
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
			if (photoLoader != null)
				photoLoader.dismiss();
			// A null or recycled bitmap is never shown.
			if (bm != null && !bm.isRecycled()) {
				previewView.setImageBitmap(bm);
			}
		}
	}

	/**
	 * Writes the current design to the cart database and a thumbnail file, then sends the user to
	 * the cart.
	 */
	public class SaveCartTask extends AsyncTask<Void, Void, Void> {
		public SaveProgressDialog pgd = null;

		public SaveCartTask() {
			pgd = null;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if (pgd != null)
				pgd.dismiss();

			// Not cancelable, so the back key does not close it while rows are being written.
			pgd = new SaveProgressDialog(MetalFramePhotoSettingActivity.this);
			pgd.setCancelable(false);
			pgd.show();
		}

		@Override
		public Void doInBackground(Void... params) {
			UploadSession.CartDbHelper dbHelper = new UploadSession.CartDbHelper(MetalFramePhotoSettingActivity.this);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.enableWriteAheadLogging();
			// 가지고 있는 데이터를 모두 가지고 있자
			long index = cartIndex;
			// Fields are copied into locals before the writes; items below is the same list object
			// as photoItems, not a copy.
			String sizeCode = MetalFramePhotoSettingActivity.this.sizeCode;
			ContentItem design = selectedDesign;
			ArrayList<ImageItem> items = photoItems;
			int price = MetalFramePhotoSettingActivity.this.price;

			// With no cart row yet, one is inserted with count 1, type 6 and the price, and the
			// new row id becomes the index for every row below. An add-to-cart event with the
			// price in KRW is then logged.
			if (index < 1) {
				// 장바구니 디비에 새로운 항목을 추가하며 이동한다
				ContentValues values = new ContentValues();
				values.put("count", 1);
				values.put("type", 6);
				values.put("price", price);
				index = db.insert("CART_INFO", null, values);

				Bundle param = new Bundle();
				param.putString("content_type", "product");
				param.putString("content_id", "P0");
				param.putString("currency", "KRW");
				AppEventsLogger.newLogger(MetalFramePhotoSettingActivity.this).logEvent("Addtocart", price, param);
			} else {
				// 장바구니의 물건을 갱신한다
				ContentValues values = new ContentValues();
				// An existing row gets its upload status, basket and server numbers and URL path
				// from loadCartInfo, which is given the static cartInfo.
				CartItem2 ci = ImageUtils.loadCartInfo(
						MetalFramePhotoSettingActivity.this, cartInfo);
				values.put("upload_status", ci.uploadStatus);
				values.put("basket_no", ci.basketNo);
				values.put("server_no", ci.serverNo);
				values.put("url_path", ci.urlPath);
				String sql = "idx=" + index;
				db.update("CART_INFO", values, sql, null);
			}
			// 디비에 저장하자
			ContentValues values = MiscHelper.deleteRows(db, 
			"METALFRAME_INFO",
					"cartidx =" +
					index, null);
			// The frame info row is keyed by cartidx. It stores the unshifted size type of
			// sizeCode, not the shifted sizeType field.
			values.put("cartidx", index);
			values.put("sizetype", ImageUtils.getSizeType(sizeCode));
			values.put("id", design.id);
			values.put("name", design.name);
			values.put("xml", design.xmlFile);
			values.put("path", design.path);
			values.put("type", design.type);

			// The string that insertAndBuildWhere returns, with the index appended, is the where
			// clause. The cart's old file rows are deleted this way before the loop below inserts
			// one row per photo, in slot order.
			db.delete("METALFRAME_FILE", 
			IndexHelper.insertAndBuildWhere(db,
			"METALFRAME_INFO", null, values, "cartidx" +
			" =") +
					index, null);

			for (int i = 0; i < items.size(); i++) {
				values = new ContentValues();
				values.put("cartidx", index);
				values.put("thumbnailId", items.get(i).thumbnailId);
				values.put("filepath", items.get(i).path);
				values.put("rotation", items.get(i).rotation);
				values.put("imageleft", items.get(i).imageLeft);
				values.put("imageright", items.get(i).imageRight);
				values.put("imagetop", items.get(i).imageTop);
				values.put("imagebottom", items.get(i).imageBottom);
				values.put("cropleft", items.get(i).cropLeft);
				values.put("cropright", items.get(i).cropRight);
				values.put("croptop", items.get(i).cropTop);
				values.put("cropbottom", items.get(i).cropBottom);
				values.put("matrixvalue0", items.get(i).matrix[0]);
				values.put("matrixvalue1", items.get(i).matrix[1]);
				values.put("matrixvalue2", items.get(i).matrix[2]);
				values.put("matrixvalue3", items.get(i).matrix[3]);
				values.put("matrixvalue4", items.get(i).matrix[4]);
				values.put("matrixvalue5", items.get(i).matrix[5]);
				values.put("matrixvalue6", items.get(i).matrix[6]);
				values.put("matrixvalue7", items.get(i).matrix[7]);
				values.put("matrixvalue8", items.get(i).matrix[8]);
				// isedit is written from the boolean, and LoadDataTask reads a value of 1 as
				// edited.
				values.put("isedit", items.get(i).edited);
				db.insert("METALFRAME_FILE", null, values);
			}

			// Set from the background thread; the thumbnail path below is derived from it.
			cartIndex = index;
			dbHelper.close();

			// 썸네일을 저장하자
			try {
				Bitmap bm = ImageUtils.renderFrame
						(frameTemplate, photoItems);
				// The longest side is limited to 800 px; a 1600 by 1200 render goes through
				// scaleBitmap with 800, while a 700 by 500 one is saved as rendered.
				if (Math.max(bm.getWidth(), bm.getHeight()) > 800) {
					bm = FileDownloader.scaleBitmap(bm, 800);
				}
				File file = new File(ImageUtils
				.getThumbnailPath(cartIndex));
				FileOutputStream fos = new FileOutputStream
				(file);
				bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
			} catch (Exception e) {
				// A failed thumbnail only prints the error; the database rows written above are
				// kept.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			pgd.dismiss();
			pgd = null;
			// Unless the task was cancelled, a result dialog is shown, and dismissing it opens the
			// cart and finishes this screen.
			if (!isCancelled()) {
				// 장바구니에 이동했다고 알려주자
				Dialog dlg = new ResultDialog(MetalFramePhotoSettingActivity.this,
						"장바구니에 저장이 완료되었습니다");
				dlg.show();
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Intent i = new Intent(
						MetalFramePhotoSettingActivity.this,
						CartActivity.class);
						startActivity(i);
						finish();
					}
				});
			}
		}
	}

	/**
	 * Saves only when the photo count equals the slot count. Otherwise a confirm dialog is shown:
	 * confirming does nothing, and declining opens the picker for the selected slot.
	 */
	public final void saveDesign() {
		if (frameTemplate == null)
			return;
		if (photoItems.size() != frameTemplate.slots.size()) {
			// 사진을 다 채우지 않고 저장하려는 경우
			Dialog dialog = new ConfirmDialog2(MetalFramePhotoSettingActivity.this);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					if (((ConfirmDialog2) dialogInterface).confirmed) {
						// yes를 눌렀으므로 저장하지 않음
					} else {
						// no를 눌렀으므로 채우는 창으로 이동
						openPhotoPicker();
					}
				}
			});
			dialog.show();
		} else {
			new SaveCartTask().execute();
		}
	}

	/**
	 * Asks the picker for one photo, returned under request code 11, with minimum dimensions
	 * derived from sizeCode and 150. SelectedPhotos is cleared before the picker opens.
	 */
	public final void openPhotoPicker() {
		if (frameTemplate == null)
			return;
		if (frameTemplate.slots.size() == 1) {
			selectedIndex = 0;
		} else {
			if (selectedIndex < 0 || selectedIndex > frameTemplate.slots.size()) {
				Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// SelectedPhotos를 지우기
		SelectedPhotos.selected.clear();
		Intent i = new Intent(this, SelectMainActivity.class);
		i.putExtra("IMG_COUNT", 1);
		i.putExtra("CHANGE_PHOTO", true);
		i.putExtra("MIN_WIDTH", FileDownloader.getMinWidth(sizeCode, 150));
		i.putExtra("MIN_HEIGHT", FileDownloader.getMinHeight(sizeCode, 150));

		startActivityForResult(i, 11);
	}

	public final void buildPhotoItems() {
		// Rebuilds photoItems from SelectedPhotos in selection order, loading PhotoStore first if
		// it is empty.
		photoItems.clear();

		if (PhotoStore.photos == null ||
				PhotoStore.photos.size() < 1) {
			PhotoStore.loadPhotos(MetalFramePhotoSettingActivity.this);
		}

		for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
			SelectedPhotos.SelectedPhoto sp = SelectedPhotos.selected
			.get(i);
			ImageItem item = new ImageItem();
			long id = 0;
			// Source type 0 is looked up in PhotoStore by id. Other types index a source list, and
			// the path joins that type's directory with the file name.
			if (sp.sourceType == 0) {
				// 원본은 PhotoStore로부터 이름을 받아오자
				PhotoStore.PhotoEntry entry = PhotoStore
				.getPhoto(sp.photoId);
				if (entry.path != null) {
					item.path = entry.path;
				}
				id = entry.id;
			} else {
				// 그 외의 사진은 저장 경로와 파일 이름을 합치자
				ImageSources.Photo p = SelectedPhotos.sources
				.elementAt(sp.sourceType).photos.elementAt
				(sp.photoId.intValue());
				String str = StoragePaths.sharePlatformDirs[sp.sourceType]
				+ p.fileName;
				if (str != null) {
					item.path = str;
				}
				id = p.id;
			}
			item.thumbnailId = id;
			item.prepare();

			// Only items within the slot count get a frame size; extra selections are still
			// appended.
			if (i < frameTemplate.slots.size()) {
				item.setFrameSize(frameTemplate.slots.get(i).width,
						frameTemplate.slots.get(i).height);
			}
			photoItems.add(item);
		}
	}
}
