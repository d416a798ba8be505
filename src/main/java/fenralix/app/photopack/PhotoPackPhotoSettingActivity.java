/*
 * Lets the user lay out and edit a photo pack, either freshly picked or reopened from the cart,
 * then saves it back to the cart. PhotoPreloadTask runs first: in the background it loads the
 * theme, template and photos and builds the page lists. It also downloads the design images. Then,
 * on the UI thread, it matches each photo to its page slot, attaches the preview adapter and
 * starts ProductInfoTask to fetch the product name and price. The adapter, showPage and
 * onActivityResult share the same mapping from gallery position to a page and a photo index, which
 * they keep in selectedIndex. CartSaveTask writes the cart rows and a thumbnail from the photos
 * and pages built by the preload.
 */
package fenralix.app.photopack;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.book.model.BookData2;
import fenralix.app.dicabook.BookItem;
import app.book.model.CartItem2;
import app.book.model.ImageSources;
import app.book.model.PageItem;
import app.book.model.SelectedPhotos;

import app.cydavan.ui.AntiAliasPaint;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import app.upload.ConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.MessageDialog;
import app.upload.ResultDialog;
import app.upload.WaitDialog;

import photo.db.PhotoPackThemeDbAdapter;
import photo.db.UploadSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import fenralix.app.CartActivity;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.DesignPackage;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.id.PhotoEditActivity;
import fenralix.app.pelredor.id.SelectMainActivity;
import fenralix.app.utils.OneFlingGallery;

import ui.DialogDismissListener;
import ui.ImageLoader;
import ui.ImageResult;
import ui.PageSelectListener;
import ui.ProductConfigLoader;

import app.mivavex.page.ImageItem;

public class PhotoPackPhotoSettingActivity extends PhotoActivity implements View.OnClickListener {
	/**
	 * Handed to ImageUtils.loadCartInfo when re-saving a pack opened from the cart, so the
	 * existing upload fields are kept.
	 */
	public static CartItem2 sharedDialogHolder;
	/**
	 * One entry per card photo, in card order; selectedIndex points into this list, and
	 * CartSaveTask saves its entries in order.
	 */
	public ArrayList<ImageItem> photos = new ArrayList<ImageItem>();
	public RelativeLayout imageFrame;
	/**
	 * Set to null by showPage on case pages that hold no photo, which makes the edit and replace
	 * buttons show a toast instead.
	 */
	public ImageItem selectedPhoto = new ImageItem();
	
	/**
	 * Filled by ImageUtils.buildPages during preload; element 0 is the case front when the cover
	 * has extra content, and element 1 is used as a case page when the content has extra content.
	 */
	public ArrayList<PageItem> leftPages = new ArrayList<PageItem>();
	/**
	 * Only even indexes of this list are shown or saved against photos; getItem and the slot
	 * sizing read pages 0, 2, 4, and so on.
	 */
	public ArrayList<PageItem> rightPages = new ArrayList<PageItem>();
	
	public BookItem theme;

	/**
	 * Cart row index; 0 means the pack is not in the cart yet, and CartSaveTask stores the new row
	 * index here so later saves update that row.
	 */
	public long cartIdx = 0;
	public ImageResult productConfig = new ImageResult();

	public String coverType;
	
	public String sizeType;
	
	public TextView pageTitleView;
	
	public TextView productNameView;
	
	public OneFlingGallery gallery;
	
	/**
	 * Index into photos for the page shown, or -1 on a case page without a photo.
	 */
	public int selectedIndex = -1;
	
	public boolean hasPendingChanges = false;
	
	public PhotoPreviewAdapter previewAdapter;
	
	public boolean fromCart = false;
	/** The pack's price as the product information shows it (won), saved on its cart row. */
	public int price;
	
	/**
	 * Gallery position shown, kept between 0 and pageCount - 1 by the page buttons.
	 */
	public int pageIndex = 0;
	
	/**
	 * Number of gallery pages: theme.page, plus 1 when the cover has extra content or 2 when the
	 * content has extra content.
	 */
	public int pageCount = 0;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photopack_photo_settng);
		
		// From_Cart only affects navigation and which upload fields are kept; whether data is
		// loaded from the cart depends on key_param1 being above 0.
		fromCart = getIntent().getBooleanExtra("From_Cart", false);
		cartIdx = getIntent().getLongExtra("key_param1", 0);
		
		coverType = getIntent().getStringExtra("SEL_COVER");
		sizeType = getIntent().getStringExtra("SEL_SIZE");
		productConfig = (ImageResult)getIntent().getSerializableExtra("SEL_CONFIG");
		
		theme = (BookItem)getIntent().getSerializableExtra("SEL_THEME");
		
		((TextView)findViewById(R.id.txtDetailTitle)).setText("포토팩 편집");
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		
		ImageView photoView = (ImageView)findViewById(R.id.ivPhoto);
		
		imageFrame = (RelativeLayout)findViewById(R.id.reImageFrame);
		
		productNameView = (TextView)findViewById(R.id.tvProductName);
		pageTitleView = (TextView)findViewById(R.id.txtRightPageTitle);

		findViewById(R.id.btnBottomPreview).setOnClickListener(this);
		findViewById(R.id.btnBottomEdit).setOnClickListener(this);
		findViewById(R.id.btnBottomNext).setOnClickListener(this);
		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);
		
		gallery = (OneFlingGallery)findViewById(R.id.gallery);
		
		gallery.setAlwaysDrawnWithCacheEnabled(true);
		
		gallery.setOnItemSelectedListener(new PageSelectListener(this));

		// Everything after this depends on the preload: the adapter, photos and pageCount are set
		// only when it finishes.
		new PhotoPreloadTask().execute();
		
	}

	/**
	 * 편집에 필요한 테마, 사진, 페이지 정보를 준비하고
	 * 배경 이미지를 다운로드한다.
	 */
	public class PhotoPreloadTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Set to true at the start of the background step and cleared when the template or theme
		 * is missing or a cart photo file no longer exists; onPostExecute reads it to choose
		 * between building the preview and showing the error dialog.
		 */
		public boolean preparedOk = false;

		/** The screen this task works for (its dismiss listeners open the cart from it). */
		public PhotoPackPhotoSettingActivity activity() {
			return PhotoPackPhotoSettingActivity.this;
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			//프로그레스바 종료
			LoadingDialog loader = photoLoader;
			if(loader != null)
				loader.dismiss();
			
			if(preparedOk)
			{
				if(!fromCart)
				{
					// A fresh pack rebuilds photos from the static selection; a pack from the cart
					// keeps the list its background step loaded.
					photos.clear();	
					// The local photo index is loaded on demand, because source type 0 entries are
					// looked up in it by id.
					if(PhotoStore.photos == null || PhotoStore.photos.size() < 1)
						PhotoStore.loadPhotos(PhotoPackPhotoSettingActivity.this);
					for(int i=0; i<SelectedPhotos.selected.size(); ++i)
					{
						SelectedPhotos.SelectedPhoto photo = SelectedPhotos.selected.get(i);
						ImageItem imgItem = new ImageItem();
						long id;
						// Source type 0 is a photo on the device; any other type is an entry of
						// SelectedPhotos.sources whose file lives in the matching
						// sharePlatformDirs folder.
						if(photo.sourceType == 0)
						{
							PhotoStore.PhotoEntry entry = PhotoStore.getPhoto(photo.photoId);
							if(entry.path != null)
								imgItem.path = entry.path;
							id = entry.id;
						}
						else
						{
							ImageSources.Photo photoEntry = SelectedPhotos.sources.elementAt(photo.sourceType).photos.elementAt(photo.photoId.intValue());
							String path = StoragePaths.sharePlatformDirs[photo.sourceType] + photoEntry.fileName;
							if(path != null)
								imgItem.path = path;
							id = photoEntry.id;
						}
						imgItem.photoId = id;
						imgItem.refresh();
						
						PageItem item;
						float width;
						float height;
						
						// The slot size each photo is fitted to: with a single-sided cover, photo
						// 0 goes to the first left page and photo i to right page (i-1)*2, so
						// photo 3 uses right page 4. Otherwise photo i uses right page i*2.
						if(productConfig.cover.singleSide)
						{
							if(i == 0)
							{
								item = leftPages.get(0);
								PageItem.PhotoSlot slot = item.slots.get(0);
								width = slot.width;
								height = slot.height;
							}
							else
							{
								item = rightPages.get((i-1)*2);
								PageItem.PhotoSlot slot = item.slots.get(0);
								width = slot.width;
								height = slot.height;
							}
						}
						else
						{
							item = rightPages.get(i*2);
							PageItem.PhotoSlot slot = item.slots.get(0);
							width = slot.width;
							height = slot.height;
						}
						
						imgItem.setOrigin(width, height);
						
						photos.add(imgItem);
					}
				}
				
				// The adapter is created once and shares the page lists by reference; a later run
				// only asks it to redraw.
				if (previewAdapter == null)
				{
					previewAdapter = new PhotoPreviewAdapter(PhotoPackPhotoSettingActivity.this, productConfig, leftPages, rightPages, theme);
					gallery.setAdapter(previewAdapter);
				}else{
					previewAdapter.notifyDataSetChanged();
				}
			}
			else
			{
				MessageDialog dialog = new MessageDialog(PhotoPackPhotoSettingActivity.this, "편집에 사용할 이미지가 삭제되었거나 이동되었습니다." + "\n"
						+ "장바구니에 있는 포토팩을 삭제하시고 새롭게 편집해 주십시오.");
				// The dismiss listener takes this task so it can reach the activity and open the
				// cart.
				dialog.setOnDismissListener(new PhotoPackDismissListener(this));
				dialog.show();
			}
			// Runs whether or not preparation succeeded, so the product name and price are still
			// fetched.
			new ProductInfoTask().execute();
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			if(photoLoader != null)
				photoLoader.show();
		}
		
		
		@Override
		public Void doInBackground(Void... params) {
			preparedOk = true;
			//장바구니에서 넘어온 경우
			if(cartIdx > 0)
			{
				// Reopening from the cart replaces the intent's cover, size, theme, template and
				// photos with the saved ones.
				UploadSession session = new UploadSession(PhotoPackPhotoSettingActivity.this);
				session.open();
				BookData2 cart = session.getPhotoPack((int) cartIdx);
				coverType = cart.cover;
				sizeType = cart.size;
				int index = cart.themeId;
				
				photos.clear();
				
				photos = cart.photos;
	
				session.database.close();
				PhotoPackThemeDbAdapter db = new PhotoPackThemeDbAdapter(PhotoPackPhotoSettingActivity.this);
				db.open();
				theme = db.loadItem(index);
				db.packDb.close();
				
				// Template key made of theme type, cover and size code joined by '^', passed to
				// ImageLoader.loadTemplate.
				String extra = theme.type + "^" + theme.cover + "^" + theme.sizeCode;
				productConfig = new ImageLoader(PhotoPackPhotoSettingActivity.this, coverType).loadTemplate(theme.path, extra, PhotoPackPhotoSettingActivity.this );
				
				// The static selection is rebuilt from the cart photos as device photos (source
				// type 0). The first missing file stops the loop and marks preparation failed.
				SelectedPhotos.selected.clear();
				for(ImageItem item : photos)
				{
					if(!item.exists())
					{
						preparedOk = false;
						break;
					}
					SelectedPhotos.SelectedPhoto photo = new SelectedPhotos.SelectedPhoto();
					photo.photoId = item.photoId;
					photo.sourceType = 0;
					SelectedPhotos.selected.add(photo);
				}
			}else if(productConfig == null || theme == null){//신규 데이터
				preparedOk = false;
			}
			
			if(preparedOk)
			{
				// Example: theme.page 10 with non-empty content extra gives 12 pages, two of them
				// case pages. With only cover extra it gives 11 pages, and with neither it gives
				// 10.
				if(!productConfig.content.extra.equals(""))
					pageCount = theme.page + 2;
				else if(!productConfig.cover.extra.equals(""))
					pageCount = theme.page + 1;
				else
					pageCount = theme.page;
				
				try
				{
					// Returns the right-hand pages and fills leftPages as a side effect; both must
					// exist before onPostExecute reads slot sizes from them.
					rightPages = ImageUtils.buildPages(productConfig, theme, leftPages, PhotoPackPhotoSettingActivity.this);
					
					//배경이미지 다운로드
					ProductConfigLoader loader = new ProductConfigLoader(PhotoPackPhotoSettingActivity.this);
					DesignPackage dp = loader.designPackage;
					FileDownloader.setContext(PhotoPackPhotoSettingActivity.this);
					//다운로드 URL/위치
					String downloadUrl = "https://app.photopack.example/" + StoragePaths.photopackDownloadPath + "download/";
					String localDir =  StoragePaths.photopackDir;
					ImageUtils.ensureDirectory(localDir);
					
					// Each design file is saved under its own name in the photopack folder; spaces
					// in the name are sent as %20.
					for(int i=0; i<dp.items.size(); i++)
					{
						String imageName = dp.items.get(i).fileName;
						String filePath = downloadUrl + imageName;
						if(filePath.contains(" "))
						{
							filePath = filePath.replaceAll(" ", "%20");
						}
						FileDownloader.download(filePath, localDir + imageName);
					}
				}
		    	 catch (Exception e) { 
		    		 e.printStackTrace(); 
		    	} catch (OutOfMemoryError e) {
		    		e.printStackTrace();
		    	}
			}
			return null;
		}
	}
	
	// 기본 배경, 사진정보를 사용해 미리보기용 비트맵을 생성합니다. 
	public class PhotoPreviewAdapter extends BaseAdapter {
		public Context context;
		
		public ArrayList<PageItem> leftItems = new ArrayList<PageItem>();
		public ArrayList<PageItem> rightItems = new ArrayList<PageItem>();
		
		public ImageResult productConfig;
		
		public BookItem theme;
		
		public int padding = 0;

		public PhotoPreviewAdapter(Context ctx, ImageResult config, ArrayList<PageItem> leftPages, ArrayList<PageItem> rightPages, BookItem theme) {
			context = ctx;
			productConfig = config;
			leftItems = leftPages;
			rightItems = rightPages;
			
			this.theme = theme;

			// Side padding of 35dp so neighbouring pages show at the gallery's edges.
			padding = FileDownloader.dpToPx(ctx, 35.0F);
		}

		@Override
		public int getCount() {
			// Uses the activity's pageCount, so the count follows the preload's result and not the
			// lists given here.
			return pageCount;
		}

		@Override
		public Object getItem(int position) {
			
			// Position 0 is the case front (first left page) when the cover has extra content,
			// otherwise the first right page.
			if(position == 0)
			{
				if(!productConfig.cover.extra.equals(""))
					return leftItems.get(0);
				else
					return rightItems.get(0);
			}else if(position == 1){
				if(!productConfig.content.extra.equals(""))
					return leftPages.get(1);
				else if(!productConfig.cover.extra.equals(""))
					return rightItems.get(0);
				else
					return rightItems.get(2);
			}
			else {
				// Later positions skip the case pages: with content extra, position 4 maps to
				// right page (4-2)*2 = 4. With cover extra only, it maps to (4-1)*2 = 6. With
				// neither, it maps to 4*2 = 8.
				if(!productConfig.content.extra.equals(""))
					return rightItems.get((position-2)*2);
				else if(!productConfig.cover.extra.equals(""))
					return rightItems.get((position-1)*2);
				else
					return rightItems.get((position)*2);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = new ImageView(context);
			
			PageItem page = (PageItem) getItem(position);
			
			ImageItem img = null;
			
			// The photo for this page follows the same mapping as showPage; img stays null on case
			// pages, which are then drawn with the placeholder image.
			if(position == 0)
			{
				if(productConfig.cover.singleSide)
				{
					img = photos.get(0);
				}
				else
				{
					if(productConfig.cover.extra.equals(""))
					{
						img = photos.get(0);
					}
				}
			}
			else if(position == 1)
			{
				if(productConfig.content.extra.equals(""))
				{
					if(productConfig.cover.singleSide)
					{
						img = photos.get(1);
					}
					else
					{
						if(!productConfig.cover.extra.equals(""))
						{
							img = photos.get(0);
						}
						else
						{
							img = photos.get(1);
						}
					}
				}
			}
			else
			{
				if(productConfig.content.extra.equals("") == false)
				{
					if(productConfig.cover.singleSide)
					{
						img = photos.get(position-1);
					}
					else
					{
						img = photos.get(position-2);
					}
				}
				else if(productConfig.cover.singleSide)
				{
					img = photos.get(position);
				}
				else if(productConfig.cover.extra.equals("") == false)
				{
					img = photos.get(position-1);
				}
				else
				{
					img = photos.get(position);
				}
			}
			
			Context ctx = context;
			String size = theme.type;
			AntiAliasPaint drawPaint = new AntiAliasPaint();
			Bitmap bitmap;
			try {
				// 미리보기는 2.5배 크기로 그린다
				float scaledWidth = page.width * 2.5F;
				float pageHeight = page.height;
				int pageWidthPx = (int) scaledWidth;
				int pageHeightPx = (int) (pageHeight * 2.5F);
				bitmap = Bitmap.createBitmap(pageWidthPx, pageHeightPx, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				
				// 배경 레이어
				for(int i = 0; i < page.layers.size(); i++)
				{
					PageItem.Layer layer = page.layers.get(i);
					float left = layer.left * 2.5F;
					float top = layer.top * 2.5F;
					float width = layer.width * 2.5F;
					float height = layer.height * 2.5F;
					// Each layer image is decoded with a size limit of 1024, stretched to its
					// scaled rectangle and released right after drawing.
					Bitmap layerBmp = FileDownloader.decodeBitmap(layer.getPath(), 1024);
					if(layerBmp != null)
					{
						canvas.drawBitmap(layerBmp, new Rect(0, 0, layerBmp.getWidth(), layerBmp.getHeight()),
								new Rect((int) left, (int) top, (int) (left + width), (int) (top + height)), drawPaint);
						layerBmp.recycle();
					}
				}
				
				// 사진 슬롯
				for(int i = 0; i < page.slots.size(); i++)
				{
					PageItem.PhotoSlot slot = page.slots.get(i);
					Bitmap source;
					int cropWidth;
					int cropHeight;
					int cropX;
					int cropY;
					// Without a photo the whole placeholder drawable is used as the crop.
					if(img == null)
					{
						source = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.bg_no_image);
						cropWidth = source.getWidth();
						cropHeight = source.getHeight();
						cropX = 0;
						cropY = 0;
					}
					else
					{
						source = FileDownloader.decodeSampledBitmap(img.path, 1024, img.rotation);
						// Crop edges are stored in the original image's pixels and converted to
						// the decoded bitmap: an original 4000 px wide decoded to 1000 px gives
						// scale 0.25, so cropLeft 800 becomes cropX 200.
						float scale = (float) source.getWidth() / img.getOriginalWidth();
						float cropLeft = img.cropLeft;
						cropX = (int) (cropLeft * scale);
						float cropTop = img.cropTop;
						cropY = (int) (cropTop * scale);
						cropWidth = (int) ((img.cropRight - cropLeft) * scale);
						cropHeight = (int) ((img.cropBottom - cropTop) * scale);
					}
					// The crop is clamped to the decoded bitmap so createBitmap gets a rectangle
					// inside it.
					if(cropX < 0)
						cropX = 0;
					if(cropY < 0)
						cropY = 0;
					if(cropX + cropWidth > source.getWidth())
						cropWidth = source.getWidth() - cropX;
					if(cropY + cropHeight > source.getHeight())
						cropHeight = source.getHeight() - cropY;
					
					Bitmap cropped = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
					new Canvas(cropped).drawBitmap(source, new Rect(cropX, cropY, cropX + cropWidth, cropY + cropHeight),
							new Rect(0, 0, cropWidth, cropHeight), drawPaint);
					source.recycle();
					
					float left = slot.posX;
					int dstLeft = (int) (left * 2.5F);
					float top = slot.posY;
					int dstTop = (int) (top * 2.5F);
					int dstRight = (int) ((left + slot.width) * 2.5F);
					int dstBottom = (int) ((top + slot.height) * 2.5F);
					if(dstLeft < 0)
						dstLeft = 0;
					if(dstTop < 0)
						dstTop = 0;
					
					// Cuts the centre of the crop to the slot's aspect ratio. For example, a 400 x
					// 300 crop in a 200 x 200 slot has width ratio 2.0 and height ratio 1.5. The
					// width is therefore trimmed to 200 * 1.5 = 300, starting at x = 50.
					if(page.fitToSlot && img != null && cropped != null)
					{
						// 슬롯 비율에 맞게 가운데를 잘라낸다
						int croppedHeight = cropped.getHeight();
						float dstHeight = dstBottom - dstTop;
						float heightRatio = croppedHeight / dstHeight;
						int croppedWidth = cropped.getWidth();
						float dstWidth = dstRight - dstLeft;
						float widthRatio = croppedWidth / dstWidth;
						if(widthRatio > heightRatio)
						{
							int currentWidth = cropped.getWidth();
							float fitWidth = dstWidth * heightRatio;
							cropped = Bitmap.createBitmap(cropped, (int) ((currentWidth - fitWidth) / 2.0F), 0, (int) fitWidth,
									cropped.getHeight());
						}
						else
						{
							int currentHeight = cropped.getHeight();
							float fitHeight = dstHeight * widthRatio;
							cropped = Bitmap.createBitmap(cropped, 0, (int) ((currentHeight - fitHeight) / 2.0F), cropped.getWidth(),
									(int) fitHeight);
						}
						// The border is drawn as a filled shape over the whole slot; the slot is
						// then shrunk by borderWidth on every side, so the photo covers all but a
						// ring of border colour.
						if(page.borderWidth > 0.0F)
						{
							Paint borderPaint = new Paint();
							Rect rect = new Rect(dstLeft, dstTop, dstRight, dstBottom);
							borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
							borderPaint.setStrokeWidth(2.0F);
							borderPaint.setColor(page.borderColor);
							if(page.shape == 1)
								canvas.drawOval(new RectF(rect), borderPaint);
							else
								canvas.drawRect(rect, borderPaint);
							int inset = (int) page.borderWidth;
							dstLeft += inset;
							dstTop += inset;
							dstRight -= inset;
							dstBottom -= inset;
						}
					}
					
					if(cropped != null)
					{
						// DST_IN keeps the photo's pixels only where the stretched mask is opaque;
						// pages with shape 1 use the ellipse mask for real photos, everything else
						// the rectangle mask.
						int maskRes = R.drawable.mask_rect;
						if(img != null && page.shape == 1)
							maskRes = R.drawable.mask_ellips;
						Bitmap maskSource = ((BitmapDrawable) ctx.getResources().getDrawable(maskRes)).getBitmap();
						Bitmap mask = Bitmap.createBitmap(cropped.getWidth(), cropped.getHeight(),
								Bitmap.Config.ARGB_8888);
						new Canvas(mask).drawBitmap(maskSource, new Rect(0, 0, maskSource.getWidth(), maskSource.getHeight()),
								new Rect(0, 0, cropped.getWidth(), cropped.getHeight()), null);
						Bitmap masked = Bitmap.createBitmap(cropped.getWidth(), cropped.getHeight(),
								Bitmap.Config.ARGB_8888);
						Canvas maskedCanvas = new Canvas(masked);
						Matrix matrix = new Matrix();
						Paint maskPaint = new Paint();
						maskPaint.setAntiAlias(true);
						maskPaint.setFilterBitmap(true);
						maskPaint.setDither(true);
						maskPaint.setSubpixelText(true);
						maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
						maskedCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
						maskedCanvas.drawBitmap(cropped, matrix, null);
						maskedCanvas.drawBitmap(mask, 0.0F, 0.0F, maskPaint);
						Drawable drawable = new BitmapDrawable(masked);
						// The masked photo is stretched into the slot's scaled, possibly inset,
						// rectangle.
						drawable.setBounds(dstLeft, dstTop, dstRight, dstBottom);
						drawable.draw(canvas);
						masked.recycle();
						masked.recycle();
						mask.recycle();
						mask.recycle();
					}
				}
				
				// 장식 레이어
				for(int i = 0; i < page.decorations.size(); i++)
				{
					PageItem.Decoration decoration = page.decorations.get(i);
					float left = decoration.left * 2.5F;
					float top = decoration.top * 2.5F;
					float width = decoration.width * 2.5F;
					float height = decoration.height * 2.5F;
					Bitmap decoBmp = FileDownloader.decodeBitmap(decoration.getPath(), 512);
					if(decoBmp != null)
					{
						canvas.drawBitmap(decoBmp, new Rect(0, 0, decoBmp.getWidth(), decoBmp.getHeight()),
								new Rect((int) left, (int) top, (int) (left + width), (int) (top + height)), drawPaint);
						decoBmp.recycle();
					}
				}
				
				// 사이즈에 맞는 프레임을 덧그린다
				String[] sizes = size.split("x");
				if(sizes.length > 1)
				{
					String frameName = !sizes[0].equals(sizes[1]) ? "polaroid.png" : "square.png";
					FileInputStream stream = new FileInputStream(StoragePaths.photopackDir + frameName);
					BitmapDrawable frame = new BitmapDrawable(stream);
					frame.setBounds(0, 0, pageWidthPx, pageHeightPx);
					frame.draw(canvas);
					if(frame.getBitmap() != null)
						frame.getBitmap().recycle();
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				bitmap = null;
			} catch (Exception e) {
				e.printStackTrace();
				bitmap = null;
			}
			
			if(bitmap != null && !bitmap.isRecycled())
				iv.setImageBitmap(bitmap);
			
			iv.setAdjustViewBounds(true);
			iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			iv.setPadding(padding, 0, padding, 0);
			
			return iv;
		}
	}

	@Override//편집중 백버튼 누를시 알림창
	public void onBackPressed()
	{
		// From the cart, back returns straight to the cart screen with no animation; otherwise a
		// confirmation dialog decides via DialogDismissListener.
		if(fromCart){
			startActivity(new Intent(this, CartActivity.class));
			finish();
			overridePendingTransition(0,0);
		}else{
			
			ConfirmDialog dialog = new ConfirmDialog(this, "편집을 취소하고 이전 페이지로\n이동하시겠습니까?");
			
			dialog.show();
			
			dialog.setOnDismissListener(new DialogDismissListener(this));
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;
		// Replace: clears the static selection and opens the picker for a single photo, with
		// minimum sizes derived from sizeType; the result arrives as request 11.
		case R.id.btnBottomPreview:
			if(selectedPhoto != null)
			{
				SelectedPhotos.selected.clear();
				Intent intent = new Intent(this, SelectMainActivity.class);
				intent.putExtra("IMG_COUNT", 1);
				intent.putExtra("MIN_WIDTH", FileDownloader.getMinWidth(sizeType, 100));
				intent.putExtra("MIN_HEIGHT", FileDownloader.getMinHeight(sizeType, 100));
				intent.putExtra("CHANGE_PHOTO", true);
				startActivityForResult(intent, 11);
			}
			else
				Toast.makeText(this, "케이스에 편집할 사진이 없는 상품입니다", Toast.LENGTH_LONG).show();
			break;
		// Edit: sends the selected photo to the editor; the edited item returns as request 10.
		case R.id.btnBottomEdit:
			if(selectedPhoto != null)
			{
				Intent intent = new Intent(this, PhotoEditActivity.class);
				intent.putExtra("key_param1", selectedPhoto);
				startActivityForResult(intent, 10);
			}
			else
				Toast.makeText(this, "케이스에 편집할 사진이 없는 상품입니다", Toast.LENGTH_LONG).show();
			break;
		// Both next buttons save the pack to the cart.
		case R.id.btnBottomNext:
		case R.id.btnNext: 
		{
			saveCart();
		}
			break;
		case R.id.btnGoPrevPage:
			if(pageIndex > 0)
			{
				--pageIndex;
				showPage(pageIndex);
			}
			break;
		case R.id.btnGoNextPage:
			if(pageIndex < pageCount - 1)
			{
				++pageIndex;
				showPage(pageIndex);
			}
			break;
		}
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode != RESULT_OK)
			return;
		
		switch (requestCode) {
		case 10:
		{
			ImageItem img = (ImageItem)data.getSerializableExtra("key_param1");
			if(img == null)
				return;
			
			// The edited item replaces the photo at selectedIndex, which showPage set when this
			// page was shown.
			photos.set(selectedIndex, img);
			previewAdapter.notifyDataSetChanged();
			break;
		}
		case 11:
		{
			ImageItem img = (ImageItem)data.getSerializableExtra("SelFile");
			selectedPhoto = img;
			if(img == null)
				return;
			
			try {
				float width = 0;
				float height = 0;
				// A newly picked photo is sized to its slot with the same mapping as the preload:
				// with a single-sided cover, index 2 uses right page (2-1)*2 = 2, otherwise it
				// uses right page 4.
				if(productConfig.cover.singleSide)
				{
					if(selectedIndex == 0)
					{
						width = leftPages.get(0).slots.get(0).width;
						height = leftPages.get(0).slots.get(0).height;
					}
					else
					{
						width = rightPages.get((selectedIndex - 1)*2).slots.get(0).width;
						height = rightPages.get((selectedIndex - 1)*2).slots.get(0).height;
					}
				}
				else
				{
					if(selectedIndex == 0)
					{
						width = rightPages.get(0).slots.get(0).width;
						height = rightPages.get(0).slots.get(0).height;
					}
					else
					{
						width = rightPages.get(selectedIndex*2).slots.get(0).width;
						height = rightPages.get(selectedIndex*2).slots.get(0).height;
					}
				}
				
				selectedPhoto.setOrigin(width, height);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Runs even if the slot lookup failed, in which case the photo keeps its own origin.
			photos.set(selectedIndex, selectedPhoto);
			previewAdapter.notifyDataSetChanged();
			break;
		}
		}
	}
	
	/** 장바구니에 추가 */
	public class CartSaveTask extends AsyncTask<Void, Void, Void>
	{
		public WaitDialog progressDialog = null;

		/** The screen this task works for (its dismiss listeners open the cart from it). */
		public PhotoPackPhotoSettingActivity activity() {
			return PhotoPackPhotoSettingActivity.this;
		}
		
		@Override
		public Void doInBackground(Void... params) {
			
			PhotoPackThemeDbAdapter db = new PhotoPackThemeDbAdapter(PhotoPackPhotoSettingActivity.this);
			db.open();
			// The theme is written to the theme database when looking up its index returns an item
			// with index 0, so the cart row can refer to it later.
			BookItem item = db.loadItem(theme.index);
			if(item.index == 0)
				db.saveItem(theme);
			db.packDb.close();
			
			SQLiteDatabase uploadDb;
			
			UploadSession.CartDbHelper dbHelper = new UploadSession.CartDbHelper(PhotoPackPhotoSettingActivity.this);
			uploadDb = dbHelper.getWritableDatabase();
			uploadDb.enableWriteAheadLogging();
			
			long idx = cartIdx;
			// A new pack gets a cart row with count 1; type 7 or 17 is chosen by theme.icType for
			// both insert and update.
			if(idx < 1L)
			{
				ContentValues values = new ContentValues();
				values.put("count", Integer.valueOf(1));
				values.put("price", price);
				if(theme.icType == 0)
					values.put("type", Integer.valueOf(7));
				else
					values.put("type", Integer.valueOf(17));
				idx = uploadDb.insert("CART_INFO", null, values);
			}
			else
			{
				ContentValues values = new ContentValues();
				values.put("price", price);
				if(theme.icType == 0)
					values.put("type", Integer.valueOf(7));
				else
					values.put("type", Integer.valueOf(17));
				// A pack opened from the cart keeps its upload status, basket, server number and
				// path; otherwise those fields are reset to 0 and empty strings.
				if(fromCart)
				{
					CartItem2 cartInfo = ImageUtils.loadCartInfo(PhotoPackPhotoSettingActivity.this, sharedDialogHolder);
					values.put("upload_status", Integer.valueOf(cartInfo.uploadStatus));
					values.put("basket_no", cartInfo.basketNo);
					values.put("server_no", cartInfo.serverNo);
					values.put("url_path", cartInfo.urlPath);
				}
				else
				{
					values.put("upload_status", Integer.valueOf(0));
					values.put("basket_no", "");
					values.put("server_no", "");
					values.put("url_path", "");
				}
				uploadDb.update("CART_INFO", values, "idx=" + idx, null);
			}
			
			// Info and file rows are deleted and written again, so the saved pack matches photos
			// exactly, with one PHOTOPACK_FILE row per photo in list order.
			uploadDb.delete("PHOTOPACK_INFO", "cartidx =" + idx, null);
			ContentValues info = new ContentValues();
			info.put("cartidx", Long.valueOf(idx));
			info.put("covertype", coverType);
			info.put("sizetype", sizeType);
			info.put("themeidx", Integer.valueOf(theme.index));
			uploadDb.insert("PHOTOPACK_INFO", null, info);
			uploadDb.delete("PHOTOPACK_FILE", "cartidx =" + idx, null);
			
			for(int i = 0; i < photos.size(); i++)
			{
				ImageItem photo = photos.get(i);
				ContentValues file = new ContentValues();
				file.put("cartidx", Long.valueOf(idx));
				file.put("thumbnailId", Long.valueOf(photo.photoId));
				file.put("filepath", photo.path);
				file.put("rotation", Float.valueOf(photo.rotation));
				file.put("imageleft", Float.valueOf(photo.imageLeft));
				file.put("imageright", Float.valueOf(photo.imageRight));
				file.put("imagetop", Float.valueOf(photo.imageTop));
				file.put("imagebottom", Float.valueOf(photo.imageBottom));
				file.put("cropleft", Float.valueOf(photo.cropLeft));
				file.put("cropright", Float.valueOf(photo.cropRight));
				file.put("croptop", Float.valueOf(photo.cropTop));
				file.put("cropbottom", Float.valueOf(photo.cropBottom));
				// The photo's 3 x 3 transform matrix is stored as nine columns, matrixvalue0 to
				// matrixvalue8.
				for(int m = 0; m < 9; m++)
					file.put("matrixvalue" + m, Float.valueOf(photo.matrix[m]));
				file.put("isedit", Boolean.valueOf(photo.edited));
				uploadDb.insert("PHOTOPACK_FILE", null, file);
			}
			// Later saves, such as an auto-save followed by the next button, update this row
			// instead of inserting another.
			cartIdx = idx;
			
			dbHelper.close();
			
			try
			{
				// 썸네일 저장. 최대 사이즈는 800*800 정도로 한다.
				Bitmap bgBmp = null;
				// The thumbnail is the first page shown, the case front when the cover has extra
				// content, otherwise the first right page, drawn with the first photo.
				if(!productConfig.cover.extra.equals(""))
				{
					if(leftPages.size() >  0 && photos.size() > 0)
						bgBmp = ImageUtils.loadPageBitmap(PhotoPackPhotoSettingActivity.this, leftPages.get(0), photos.get(0), sizeType);
				}
				else
				{
					if(rightPages.size() >  0 && photos.size() > 0)
						bgBmp = ImageUtils.loadPageBitmap(PhotoPackPhotoSettingActivity.this, rightPages.get(0), photos.get(0), sizeType);
				
				}
				
				Bitmap dstBmp;
				
				// Bitmaps whose longer side is over 800 px are scaled with a limit of 800 before
				// being written as PNG to the cart image path.
				if(bgBmp != null && Math.max(bgBmp.getWidth(), bgBmp.getHeight()) > 800)
				{
					bgBmp = FileDownloader.scaleBitmap(bgBmp, 800);
				}
				
				dstBmp = bgBmp;
							
				File destFile = new File(ImageUtils.getCartImagePath(cartIdx));
				FileOutputStream out = new FileOutputStream(destFile);
				dstBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
			}
			catch(Exception ex)
			{
	            ex.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();		
			progressDialog = null;
			
			if(!isCancelled())
			{
				ResultDialog dialog  = new ResultDialog(PhotoPackPhotoSettingActivity.this, "장바구니에 저장이 완료되었습니다");
				dialog.show();
				// The dismiss listener gets this task so it can reach the activity after the save.
				dialog.setOnDismissListener(new CartSaveDismissListener(this));
			}
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if(progressDialog != null)
				progressDialog.dismiss();
			
			progressDialog = new WaitDialog(PhotoPackPhotoSettingActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
	}
	
	public final void saveCart()
	{
		new CartSaveTask().execute();
	}

	@Override
	public void onTrimMemory(int level) {
		// TRIM_MEMORY_UI_HIDDEN is sent when the UI is no longer visible. The edit is
		// then saved to the cart unless the "edit_auto_save_check" preference is turned off; it
		// defaults to on.
		if(level == TRIM_MEMORY_UI_HIDDEN)
		{
			boolean enabledEditAutoSave = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getBoolean("edit_auto_save_check", true);
			if(enabledEditAutoSave)
			{
				saveCart();
			}
		}
	}
	
	/**
	 * Moves the gallery to a page and sets the title, selectedPhoto and selectedIndex from the
	 * same position mapping as getView. For example, with no extra content and a double-sided
	 * cover, position 3 shows card 4 and photo 3. With content extra and a single-sided cover,
	 * position 3 shows card 2 and photo 2.
	 */
	public final void showPage(int index)
	{
		if(gallery != null)
		{
			pageIndex = index;
			gallery.setSelection(index);
			if(index == 0)
			{
				if(productConfig.cover.singleSide)
				{
					pageTitleView.setText("케이스 앞면");
					selectedPhoto = photos.get(0);
					selectedIndex = 0;
				}
				else
				{
					if (productConfig.cover.extra.equals(""))
					{
						pageTitleView.setText("카드-1");
						selectedPhoto = photos.get(0);
						selectedIndex = 0;
					}
					else
					{
						// A case page with no photo: the edit and replace buttons then show a
						// toast.
						pageTitleView.setText("케이스 앞면");
						selectedPhoto = null;
						selectedIndex = -1;
					}			
				}
			}
			else if(index == 1)
			{
				if(productConfig.content.extra.equals(""))
				{
					if(productConfig.cover.singleSide)
					{
						pageTitleView.setText("카드-1");
						selectedPhoto = photos.get(1);
						selectedIndex = 1;
					}
					else
					{
						if (!productConfig.cover.extra.equals(""))
						{
							pageTitleView.setText("카드-1");
							selectedPhoto = photos.get(0);
							selectedIndex = 0;
						}else{
							pageTitleView.setText("카드-2");
							selectedPhoto = photos.get(1);
							selectedIndex = 1;
							
						}
					}			
				}else {
					pageTitleView.setText("케이스 뒤면");
					selectedPhoto = null;
					selectedIndex = -1;
				}
			}
			else {
				if(productConfig.content.extra.equals(""))
				{
					if(productConfig.cover.singleSide)
					{
						pageTitleView.setText("카드-" + (index));
						selectedPhoto = photos.get(index);
						selectedIndex = index;
					}
					else
					{
						if (!productConfig.cover.extra.equals(""))
						{
							pageTitleView.setText("카드-" + (index));
							selectedPhoto = photos.get(index - 1);
							selectedIndex = index - 1;
						}else{
							pageTitleView.setText("카드-" + (index + 1));
							selectedPhoto = photos.get(index);
							selectedIndex = index;
						}
					}			
				}else {
					if(productConfig.cover.singleSide)
					{
						pageTitleView.setText("카드-" + (index - 1));
						selectedPhoto = photos.get(index - 1);
						selectedIndex = index - 1;
					}
					else
					{
						pageTitleView.setText("카드-" + (index - 1));
						selectedPhoto = photos.get(index - 2);
						selectedIndex = index - 2;
					}			
				}
			}
			// Redraws the pages so the gallery reflects the new selection.
			previewAdapter.notifyDataSetChanged();
		}
	}
	
	public class ProductInfoTask extends AsyncTask<Void, Void, Void>
	{
		public WaitDialog progressDialog;
		/**
		 * Raw response text; it stays empty when the request fails, and then onPostExecute only
		 * closes the progress dialog.
		 */
		public String message = "";
		
		@Override
		public void onPostExecute(Void result) {
			if(!message.equals(""))
			{
				try {
					JSONObject obj = new JSONObject(message);
					if(obj.getString("result").equals("success"))
					{
						//(사이즈) / 판매가격
						String productName = "";

						// Example: book_size "10x10cm" becomes "10x10", whose equal sides give the
						// square label; unequal sides give the polaroid label.
						String size = obj.getString("book_size").replaceAll("cm", "");
						String[] values = size.split("x");
						if(values.length > 1)
							productName = values[0].equals(values[1]) ? "스퀘어 / " : "폴라로이드 / ";
						
						productName += "<font color='#ff0000'>" + obj.getString("product_discount_price") +"</font>";
						// The price is kept for the cart row by dropping every non-digit, so
						// "12,900" becomes 12900.
						price = Integer.parseInt(obj.getString("product_discount_price").replaceAll("[^0-9]", ""));
						
						productNameView.setText(Html.fromHtml(productName));
						progressDialog.dismiss();
						return;
					}
					// Any result other than success shows that the pack's product information is
					// not registered, then closes the screen.
					Toast.makeText(PhotoPackPhotoSettingActivity.this, "포토팩 상품정보가 등록되어 있지 않습니다." , Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
					PhotoPackPhotoSettingActivity.this.finish();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			progressDialog.dismiss();	
		}
		
		@Override
		public void onPreExecute() {
			progressDialog = new WaitDialog(PhotoPackPhotoSettingActivity.this);
			progressDialog.show();
		}
		
		@Override
		public Void doInBackground(Void... params) {
			FileDownloader.setContext(PhotoPackPhotoSettingActivity.this);
			String urlString = "https://app.photopack.example//api/preview.class.asp?mode=photopack_information&book_type=UT&book_size=" + theme.type + "&book_cover=" + theme.cover + "&book_content=" + theme.bookContent;
			// The query differs only in book_type: UZ when theme.icType is 1, UT otherwise.
			if(theme.icType == 1)
			{
				FileDownloader.setContext(PhotoPackPhotoSettingActivity.this);
				urlString = "https://app.photopack.example//api/preview.class.asp?mode=photopack_information&book_type=UZ&book_size=" + theme.type + "&book_cover=" + theme.cover + "&book_content=" + theme.bookContent;
			}
			
			try {
				message = FileDownloader.fetchStringChecked(PhotoPackPhotoSettingActivity.this, urlString);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
	}
}
