/*
 * Lets the user fill the photo cells of a book's spreads with photos from the device gallery or
 * from four SNS sources, and previews the result. onCreate builds selectStatus (page, slot,
 * filled) and sizeGrid (page, slot, minimum pixel size) from the static pageList and project,
 * which must be set before the screen starts. The tap handler, group-header toggling through
 * AutoSelectTask, and fillSelection all work the same way: take the first empty cell in page
 * order, check the photo's format, pixel size, byte size and resolution, then add a SelectedPhoto
 * to the shared SelectedPhotos.selected list and mark the cell. rebuildDisplayList turns
 * photoIndexes into the grid's data list, and PageThumbnailAdapter redraws each spread from the
 * current selection. openMakeProduct converts the selection into project.pageItemLists and hands
 * off to the editor screen.
 */
package fenralix.app.newphotobook;

import app.aluminum.util.CountTextFormatter;
import util.DateTextUtil;
import app.aluminum.util.ImageHelper;
import app.aluminum.util.ThumbnailLoader;
import app.aluminum.util.ViewTextUtil;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import decoration.DividerDecoration;
import dd.ItemActionListener;
import app.aluminum.util.ProgressTextFormatter;

import app.book.model.ImageSources;
import app.book.model.PhotoItem;
import app.book.model.SelectedPhotos;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import photo.db.PhotoSelectDbAdapter;
import app.ixritra.ui.IxriTraProject;
import app.ixritra.ui.SelectImageDismissListener;
import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import app.upload.ConfirmDialog3;
import app.upload.ImageWarningDialog;
import app.upload.ProgressDialog;

import app.net.RequestParam;
import app.cydavan.ui.AntiAliasPaint;
import app.net.ApiParam;
import app.photoframe.model.IntPair;
import app.photoframe.model.SelectableItem;
import templates.LayoutInfo;
import app.net.InstagramApiClient;
import app.mivavex.page.ImageItem;
import app.search.SelPhotoAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import fenralix.app.R;
import fenralix.app.dicabook.BookItem;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.gallery.BaseHeaderAdapter;
import fenralix.app.gallery.ImageZoomViewerActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.pelredor.PelreDorBaseActivity;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.utils.HorizontalListView;
import fenralix.app.utils.OneFlingGallery;

/**
 * Screen state lives in public fields shared by the inner tasks, adapters and handlers, so every
 * path that changes a selection must update SelectedPhotos.selected and selectStatus together.
 */
public class IxriTraSelectImageActivity extends PelreDorBaseActivity implements View.OnClickListener {
	/**
	 * Spreads of the book in display order: index 0 is the cover, 1 the prologue, the last the
	 * epilogue. It must hold at least pageCount entries, because onCreate reads one per gallery
	 * position.
	 */
	public static Vector<IxriTraPage> pageList;
	/**
	 * Must be assigned before onCreate runs. It supplies pageCount, totalPageCount, pageSpacing
	 * and the cover design, and openMakeProduct writes pageItemLists back into it.
	 */
	public static IxriTraProject project;

	/**
	 * Index of the spread the preview shows. A selection path sets it to the page of the cell it
	 * just filled, or to the next page once that page has no empty cell left.
	 */
	public int currentPage = 0;
	/**
	 * Same shape as selectStatus: for each page and slot, an IntPair with the minimum pixel width
	 * in first and the minimum height in second. Every resolution check and every warning dialog
	 * compares a photo against these values.
	 */
	public ArrayList<ArrayList<IntPair>> sizeGrid;
	/**
	 * Set from project.totalPageCount; once SelectedPhotos.selected reaches this size, each
	 * selection path stops adding photos.
	 */
	public int maxSelectCount;
	public TextView leftPageTitle;
	public TextView rightPageTitle;
	public int photoCount;
	/**
	 * Source numbers index SelectedPhotos.sources and StoragePaths.sharePlatformDirs; 0 means the device
	 * gallery.
	 */
	public int kakaoSource = 1, googleSource = 2, facebookSource = 3, instagramSource = 4;
	/**
	 * Request codes: imageGallery for the zoom viewer, and one per SNS login screen.
	 * onActivityResult tells the returns apart by these values.
	 */
	public int imageGallery = 10;
	public int kakaoImages = 21, googleImages = 22, facebookImages = 23, instagramImages = 24;
	public PhotoStore.PhotoAlbum selectedAlbum;
	public TextView titleText;
	public LinearLayout layoutList;
	public LinearLayout layoutLoading;
	public LinearLayout layoutSnsBottom;
	public LinearLayout layoutBottom;
	public RelativeLayout layoutSubPhone;
	public RelativeLayout layoutImage;
	public RelativeLayout layoutPreview;
	public RelativeLayout previewToggle;
	public OneFlingGallery gallery;
	public PageThumbnailAdapter pageAdapter;
	/**
	 * Album shown in the grid, read from a list item's tag; -1 means all photos, so the album
	 * filter and photo counting are skipped.
	 */
	public int selAlbumId;
	/**
	 * Source whose photos fill the grid: 0 for the gallery, otherwise an index into
	 * SelectedPhotos.sources. The data field of each grid row indexes this source's list, so it
	 * must not change without rebuilding data.
	 */
	public int sel_sns_source = 0;
	/**
	 * Chooses which bottom area is live: true shows the page preview gallery, false the
	 * selected-photo strip. Each refresh path calls refreshPreview or refreshSelectedStrip
	 * according to it.
	 */
	public boolean previewAppear = true;
	public RecyclerView recyclerView;
	/**
	 * Index into sortNames: 0 sorts newest first, 1 oldest first. buildAlbumList passes it back to
	 * rebuildDisplayList when an album is opened.
	 */
	public int sortOrder = 0;
	public String[] sortNames = {"생성일 최신순", "생성일 오래된순"};
	/**
	 * Indexes into PhotoStore.photos for the gallery, or into the current source's photo list, in
	 * display order. Album clicks and source switches refill it, and rebuildDisplayList sorts it.
	 */
	public ArrayList<Integer> photoIndexes = new ArrayList<Integer>();
	/**
	 * Number of spreads shown: cover, prologue, inner spreads and epilogue. For example,
	 * project.pageCount 20 gives 20 / 2 + 2 = 12.
	 */
	public int pageCount = 0;
	/**
	 * Cleared while an ImageDownloadTask runs and set again when it finishes; photo taps are
	 * ignored while it is false.
	 */
	public boolean clicking = true;
	/**
	 * Lets buildAlbumList open the "all photos" entry on its first build only.
	 */
	public boolean bFirst = true;
	/**
	 * Set when a date header is tapped through the item decoration; the next long click on a photo
	 * row clears it and does nothing else.
	 */
	public boolean suppressClick = false;
	/**
	 * Photos of pendingGroup that AutoSelectTask has still to process. It counts down, and the
	 * photo is found at selectedIndices.size() - pendingAutoCount: a group of 4 with 4 pending
	 * starts at index 0, then 1, 2, 3.
	 */
	public int pendingAutoCount = 0;
	/**
	 * Lets onResume skip its reload the first time, right after onCreate, where the handlers
	 * already load the photos.
	 */
	public boolean resumeSkipped = true;
	/**
	 * Rows of the photo grid. Type 1 rows are date headers whose selectedIndices hold the
	 * positions of their photo rows. Type 2 rows carry a photo index in data and their header's
	 * position in count.
	 */
	public List<SelectableItem<Integer>> data = new ArrayList<SelectableItem<Integer>>();
	public BaseHeaderAdapter<SelectableItem<Integer>> photoAdapter;
	public String productName;
	public LayoutInfo pageLayout;
	/**
	 * Date header whose photos AutoSelectTask is adding; toggleGroup sets it before starting the
	 * task.
	 */
	public SelectableItem<Integer> pendingGroup;
	/**
	 * Maximum number of image URLs InstagramMediaLoadTask collects. The grid's scroll listener
	 * raises it to the current count plus 100 to load more.
	 */
	public int instagramFetchLimit = 96;
	/**
	 * Keeps the scroll listener from starting a second InstagramMediaLoadTask while one is
	 * running.
	 */
	public Boolean instagramLoading = Boolean.FALSE;
	public String instagramSession = "";
	/**
	 * These six lists are parallel: one entry per collected image, added in the same order.
	 * onPostExecute reads them by a single index to build each photo.
	 */
	public ArrayList<String> instagramMediaIds = new ArrayList<String>();
	public ArrayList<String> instagramImageUrls = new ArrayList<String>();
	public ArrayList<String> instagramThumbUrls = new ArrayList<String>();
	public ArrayList<String> instagramDates = new ArrayList<String>();
	public ArrayList<Integer> imageHeights = new ArrayList<Integer>();
	public ArrayList<Integer> imageWidths = new ArrayList<Integer>();

	/**
	 * Image view that draws a fixed bitmap badge over its image. onLayout recomputes the badge's
	 * place and size from the view's size, and onDraw paints it when visible is set.
	 */
	public static class CornerBadgeView extends AppCompatImageView {

		public final Bitmap badgeBitmap;
		public final Rect dstRect;
		public final Rect srcRect;
		public final Paint paint;
		/**
		 * Margins and badgeSize are percentages of the view's shorter side, not pixels; onLayout
		 * converts them.
		 */
		public float bottomMargin;
		public float rightMargin;
		public float badgeSize;
		/**
		 * When set, the badge's right edge sits at the horizontal middle, less the right margin,
		 * instead of at the view's right edge.
		 */
		public boolean centerHorizontal;
		public boolean visible;


		public CornerBadgeView(Context context, String setting) {
			super(context, null);

			badgeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.qrcode_20230525115525);
			dstRect = new Rect();
			srcRect = new Rect(0, 0, badgeBitmap.getWidth(), badgeBitmap.getHeight());
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL);

			bottomMargin = 4.0f;
			rightMargin = 4.0f;
			badgeSize = 12.0f;
			centerHorizontal = true;
			visible = true;
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (visible)
				canvas.drawBitmap(badgeBitmap, srcRect, dstRect, paint);
		}

		@Override
		public void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);

			int w = getWidth();
			int h = getHeight();
			float f = 0;
			// one percent of the shorter side, in whole pixels
			if (w < h)
				f = w / 100;
			else
				f = h / 100;

			// Example, using the values set for the cover page: w 400, h 300 gives f = 3. Badge 5
			// gives 15 px and margins of 12 give 36 px. fixY = 300 - 51 = 249. Centered, fixX =
			// 200 - 51 = 149, so the badge covers 149,249 to 164,264.
			int mBadgeSize = Math.round(badgeSize * f);
			int mRightMargin = Math.round(rightMargin * f);
			int mBottomMargin = Math.round(bottomMargin * f);

			// bottom
			int fixX = w;
			int fixY = h - (mBottomMargin + mBadgeSize);

			// center horizontal
			if (centerHorizontal) {
				fixX = Math.round((float) w / 2);
			}
			// The badge is placed to the left of the anchor point; its own width and the right
			// margin are subtracted together.
			fixX = fixX - (mRightMargin + mBadgeSize);

			dstRect.left = fixX;
			dstRect.top = fixY;
			dstRect.right = dstRect.left + mBadgeSize;
			dstRect.bottom = dstRect.top + mBadgeSize;
		}
	}

	/**
	 * Preview gallery adapter. getView draws a full thumbnail for one spread from the current
	 * selection, so notifyDataSetChanged redraws every visible spread after any selection change.
	 */
	public class PageThumbnailAdapter extends BaseAdapter {
		public Context context;
		public int padding = 0;
		public IxriTraProject product;

		public PageThumbnailAdapter(Context context, IxriTraProject product) {
			this.context = context;
			this.product = product;
			// Horizontal padding of 35 dp on each side of every page view.
			padding = FileDownloader.dpToPx(context, 35.0f);
		}

		@Override
		public int getCount() {
			// Uses pageCount rather than pageList.size(), so extra entries in pageList are never
			// shown.
			return pageCount;
		}

		@Override
		public Object getItem(int arg0) {
			return pageList.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = this.context;
			ImageView imageview = new ImageView(context);
			IxriTraProject product = this.product;
			String szpd = ImageUtils.getProductKey(product.pageSpacing);
			// The cover spread alone gets a CornerBadgeView. Its badge is 5% of the shorter side,
			// with margins of 12%.
			if (position == 0) {
				imageview = new CornerBadgeView(context, szpd);
				((CornerBadgeView) imageview).badgeSize = 5.0f;
				((CornerBadgeView) imageview).requestLayout();

				((CornerBadgeView) imageview).bottomMargin = 12.0f;
				((CornerBadgeView) imageview).requestLayout();

				((CornerBadgeView) imageview).rightMargin = 12.0f;
				((CornerBadgeView) imageview).requestLayout();
			}

			Bitmap pageBitmap;
			IxriTraPage page = pageList.get(position);

			ArrayList<ImageItem> ivPhotos = new ArrayList<ImageItem>();
			ArrayList<SelectedPhotos.SelectedPhoto> currentPage = new ArrayList<SelectedPhotos.SelectedPhoto>();

			// currentPage here is a local list aligned with page.imageFrames: the selection for frame
			// i, or null when the cell is empty.
			for (int i = 0; i < page.imageFrames.size(); i++) {
				//사진들
				boolean find = false;
				for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
					//j번의 사진을 뽑는다
					SelectedPhotos.SelectedPhoto sel = SelectedPhotos.selected.get(j);
					//넘겨줄 currentpage에 해당 위치의 사진 add
					if (sel.page == position && sel.slot == i) {
						currentPage.add(sel);
						find = true;
						break;
					}
				}
				if (!find)
					currentPage.add(null);
			}

			// ivPhotos stays index-aligned with page.imageFrames, null for empty cells, because
			// the drawing loops below read frame k for photo k.
			for (int k = 0; k < currentPage.size(); k++) {
				//사진정보
				if (currentPage.get(k) == null) {
					ivPhotos.add(null);
				} else {
					//미리보기 화면에 나타날 사진들
					SelectedPhotos.SelectedPhoto phCell = currentPage.get(k);
					ImageItem ivPhoto = new ImageItem();
					ivPhoto.lowResolution = phCell.lowResolution;
					// Gallery photos are looked up by id in PhotoStore. If no entry is found, the
					// ImageItem keeps its default fields.
					if (phCell.sourceType == 0) {
						PhotoStore.PhotoEntry photo = PhotoStore.getPhoto(phCell.photoId);

						if (photo != null) {
							if (photo.path != null)
								ivPhoto.path = photo.path;
							ivPhoto.id = photo.id;
							ivPhoto.fromSns = false;
							ivPhoto.loadInfo();
						}
					} else {
						// An id past the end of the loaded list gets an empty entry.
						if (SelectedPhotos.sources.elementAt(phCell.sourceType).photos.size() <= phCell.photoId.intValue()) {
							ivPhotos.add(null);
							continue;
						}
						ImageSources.Photo photo = SelectedPhotos.sources.elementAt(phCell.sourceType).photos.elementAt(phCell.photoId.intValue());
						// SNS photos use the platform directory plus the stored file name; the
						// drawing code later appends "_.jpg" to reach the thumbnail that
						// ImageDownloadTask saves.
						String filePath = StoragePaths.sharePlatformDirs[phCell.sourceType] + photo.fileName;
						if (filePath != null)
							ivPhoto.path = filePath;
						ivPhoto.id = photo.id;

						ivPhoto.fromSns = true;
					}
					ivPhotos.add(ivPhoto);
				}
			}
			// Inner spreads start at position 2 and cycle through design pages 1 to 11: position 2
			// gives 1, 12 gives 11, 13 gives 1 again. It is read only for template 7 pages.
			int designPageIndex = (position - 2) % 11 + 1;

			String designId = "";
			// Picks the cover design's background for this page's template. Template 1 matches a
			// cover whose spec equals the product key, with "^LF" appended for the LF project.
			// Templates 2 and 3 match prolog and epilog, and 7 matches the page with the same
			// number. The first match wins; with no match, designId stays empty.
			for (int k = 0; k < product.coverDesign.backgroundItems.size(); k++) {
				BookItem.BackgroundItem back = product.coverDesign.backgroundItems.get(k);

				if (page.templateId == 1) {
					String coverSpec = ImageUtils.getProductKey(product.pageSpacing);
					if (project.name.equals("LF"))
						coverSpec = coverSpec + "^LF";
					if (back.kind.equals("cover") && back.spec.equals(coverSpec)) {
						designId = product.coverDesign.backgroundItems.get(k).designId;
						break;
					}
				}
				if (page.templateId == 2 && (back.kind.equals("prolog"))) {
					designId = product.coverDesign.backgroundItems.get(k).designId;
					break;

				} else if ((page.templateId == 7) && (back.kind.equals("page"))
						&& (Integer.parseInt(back.pageNumber) == designPageIndex)) {
					designId = product.coverDesign.backgroundItems.get(k).designId;
					break;

				} else if ((page.templateId == 3) && (back.kind.equals("epilog"))) {
					designId = product.coverDesign.backgroundItems.get(k).designId;
					break;
				}
			}

			String designName = "";
			boolean exit = false;
			// Maps the design id to an element name in pageLayout; the name is a file under
			// StoragePaths.designDir. When nothing matches, the empty name leads to a failed file
			// open below, which is caught.
			for (int i = 0; i < pageLayout.pages.size(); i++) {
				for (int k = 0; k < pageLayout.pages.get(i).elements.size(); k++) {
					if (pageLayout.pages.get(i).elements.get(k).id.equals(designId)) {
						designName = pageLayout.pages.get(i).elements.get(k).name;
						exit = true;
						break;
					}
				}
				if (exit)
					break;
			}

			// 디자인 선택 썸네일
			if (page.templateId == 1 && ImageUtils.getCoverType(product.pageSpacing).equals("H")) {
				// project.pageHeight and project.marginLeft serve as the width and height of the
				// region cut from the center of the spread; px and py are its offsets inside the
				// spread.
				float x = product.pageHeight;
				float y = product.marginLeft;
				float px = (page.getPageWidth() - x) / 2;
				float py = (page.getPageHeight() - y) / 2;
				context = this.context;

				String coverPath = "thumb_hard_cover_h.png";
				if (ImageUtils.isPortrait(page.bookIndex)) {
					coverPath = "thumb_hard_cover.png";
				}

				float pageW = page.getPageWidth();
				float pageH = page.getPageHeight();
				// Falls back to the layout size when the page has no page size. If both sizes are
				// zero, no bitmap is made and the view stays empty.
				if (pageW == 0 || pageH == 0) {
					pageW = page.getLayoutWidth();
					pageH = page.getLayoutHeight();
				}
				if (pageW == 0 || pageH == 0)
					pageBitmap = null;
				else {
					AntiAliasPaint paint = new AntiAliasPaint();

					// the whole spread is drawn first, then the cover part is cut out of it
					Bitmap spreadBitmap = Bitmap.createBitmap((int) pageW, (int) pageH, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(spreadBitmap);
					// Any IO failure on the background is swallowed, so the spread keeps a
					// transparent background and the photos are still drawn.
					try {
						InputStream tophis = new FileInputStream(StoragePaths.designDir + designName);
						Drawable topd = new BitmapDrawable(tophis);
						tophis.close();
						topd.setBounds(0, 0, (int) pageW, (int) pageH);
						topd.draw(canvas);

					} catch (IOException e) {

					}
					Drawable sample;
					for (int k = 0; k < ivPhotos.size(); k++) {
						ImageItem ivPhoto = ivPhotos.get(k);
						if (ivPhoto == null)
							continue;

						IxriTraPage.BaseFrame ph = page.imageFrames.get(k);
						String path = ivPhoto.path;
						// ivPhoto.path is overwritten here as well, so the rest of this loop
						// decodes the downloaded thumbnail, not the full SNS file.
						if (ivPhoto.fromSns) {
							path = path + "_.jpg";
							ivPhoto.path = path;
						}

						File tempCheck = new File(path);

						// A file that does not exist yet, such as an SNS thumbnail still
						// downloading, is skipped. ImageDownloadTask.onPostExecute calls
						// refreshPreview, so the photo appears once the file is written.
						if (tempCheck.exists() == true) {
							ivPhoto.loadInfo();
							// fitToFrame sets the crop rectangle in full-image pixels for the
							// frame's shape, so loadInfo must run first to supply the image size.
							ivPhoto.fitToFrame(ph.width, ph.height);

							Bitmap orgBmp = FileDownloader.decodeSampledBitmap(ivPhoto.path, 256, ivPhoto.rotation);

							if (orgBmp != null) {
								// The image is decoded at a reduced size, so rat maps the
								// full-size crop into decoded pixels. For example, an image 4000
								// wide decoded 250 wide gives rat 0.0625, and cropLeft 800 becomes
								// cutX 50.
								float rat = (float) orgBmp.getWidth() / ivPhoto.getImageWidth();

								int cutX = (int) (ivPhoto.cropLeft * rat);
								int cutY = (int) (ivPhoto.cropTop * rat);
								int cutW = (int) ((ivPhoto.cropRight - ivPhoto.cropLeft) * rat);
								int cutH = (int) ((ivPhoto.cropBottom - ivPhoto.cropTop) * rat);

								// Clamps the cut to the decoded bitmap; createBitmap needs a
								// positive size, so an empty cut skips this photo.
								if (cutX < 0)
									cutX = 0;

								if (cutY < 0)
									cutY = 0;

								if (cutX + cutW > orgBmp.getWidth())
									cutW = orgBmp.getWidth() - cutX;

								if (cutY + cutH > orgBmp.getHeight())
									cutH = orgBmp.getHeight() - cutY;

								if (cutW == 0 || cutH == 0)
									continue;

								Bitmap cutBmp = Bitmap.createBitmap(cutW, cutH, Bitmap.Config.ARGB_8888);
								Canvas can = new Canvas(cutBmp);
								can.drawBitmap(orgBmp, new Rect(cutX, cutY, cutX + cutW, cutY + cutH),
										new Rect(0, 0, cutW, cutH), paint);
								orgBmp.recycle();

								// phw and phh are the frame's right and bottom edges, not its
								// size. Clamping only left and top to 0 keeps those far edges
								// where they are.
								int phx = (int) (ph.left);
								int phy = (int) (ph.top);
								int phw = (int) (ph.left + ph.width);
								int phh = (int) (ph.top + ph.height);

								if (phx < 0)
									phx = 0;

								if (phy < 0)
									phy = 0;

								if (cutBmp != null) {
									Drawable d = new BitmapDrawable(cutBmp);
									d.setBounds(phx, phy, phw, phh);
									d.draw(canvas);
									cutBmp.recycle();
								}
								// Low-resolution selections get a 150 by 150 warning image from
								// the assets, centered on the frame.
								if (ivPhoto.lowResolution) {
									try {
										AssetManager man = context.getAssets();
										InputStream is = man.open("utils/low_dimension_alert.png");
										BufferedInputStream bis = new BufferedInputStream(is);
										sample = new BitmapDrawable(bis);
										bis.close();
										is = man.open("utils/low_dimension_alert.png");
										Bitmap dim_alert_bmp = BitmapFactory
												.decodeStream(is);
										is.close();
										if (dim_alert_bmp != null) {
											int x_pad = phx + ((phw - phx) / 2) - 75;
											int y_pad = phy + ((phh - phy) / 2) - 75;

											sample.setBounds(x_pad, y_pad, x_pad + 150, y_pad + 150);
											sample.draw(canvas);
											dim_alert_bmp.recycle();
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}

					// Quarter-scale output with a 4 px border left and right and 2 px top and
					// bottom. For example, x 800 and y 400 give a 202 by 101 bitmap with the cover
					// drawn from 1,0 to 201,100.
					float rat = 0.25f;
					int bw = (int) ((x + 8) * rat);
					int bh = (int) ((y + 4) * rat);
					pageBitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
					Canvas can = new Canvas(pageBitmap);

					if (spreadBitmap != null) {
						can.drawBitmap(spreadBitmap, new Rect((int) px, (int) py, (int) (px + x), (int) (py + y)),
								new Rect((int) (4 * rat), (int) (2 * rat), (int) ((x + 4) * rat),
										(int) ((y + 2) * rat)),
								paint);
						spreadBitmap.recycle();
					}

					// The frame image covers the whole thumbnail. Drawable.createFromPath returns
					// null for a missing file, and then the frame is just not drawn.
					Drawable sample2 = Drawable.createFromPath(StoragePaths.frameDir + coverPath);
					if (sample2 != null) {
						sample2.setBounds(0, 0, bw, bh);
						sample2.draw(can);
					}

				}
			} else {

				context = this.context;
				String frontPath = "";
				int py = 0;
				int px = 0;

				// The frame file is chosen by cover type (H or not) and by orientation. Covers get
				// a 2 px border and inner pages 20 px horizontally and 10 px vertically, before
				// scaling.
				if (page.templateId == 1) {
					if (ImageUtils.getCoverType(page.bookIndex).equals("H")) {
						if (ImageUtils.isPortrait(page.bookIndex))
							frontPath = "thumb_hard_cover.png";
						else
							frontPath = "thumb_hard_cover_h.png";
					} else {
						if (ImageUtils.isPortrait(page.bookIndex))
							frontPath = "thumb_soft_cover.png";
						else
							frontPath = "thumb_soft_cover_h.png";
					}
					py = 2;
					px = 2;
				}
				// 내지
				else {
					if (ImageUtils.getCoverType(page.bookIndex).equals("H")) {
						if (ImageUtils.isPortrait(page.bookIndex))
							frontPath = "thumb_hard_page.png";
						else
							frontPath = "thumb_hard_page_h.png";
					} else {
						if (ImageUtils.isPortrait(page.bookIndex))
							frontPath = "thumb_soft_page.png";
						else
							frontPath = "thumb_soft_page_h.png";
					}
					py = 10;
					px = 20;
				}

				float pageW = page.getPageWidth();
				float pageH = page.getPageHeight();
				if (pageW == 0 || pageH == 0) {
					pageW = page.getLayoutWidth();
					pageH = page.getLayoutHeight();
				}

				AntiAliasPaint paint = new AntiAliasPaint();

				float rat = 0.25f;

				// the thumbnail leaves room for the frame on both sides
				int bw = (int) ((px * 2 + pageW) * rat);
				int bh = (int) ((py * 2 + pageH) * rat);
				pageBitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
				Canvas can = new Canvas(pageBitmap);
				try {
					InputStream tophis = new FileInputStream(StoragePaths.designDir + designName);
					Drawable topd = new BitmapDrawable(tophis);
					tophis.close();
					// The background fills the page area inside the border, in the same scaled
					// coordinates the photos use below.
					topd.setBounds((int) (px * rat), (int) (py * rat), (int) ((pageW + px) * rat),
							(int) ((pageH + py) * rat));
					topd.draw(can);

				} catch (IOException e) {

				}
				Drawable sample;

				for (int k = 0; k < ivPhotos.size(); k++) {
					ImageItem ivPhoto = ivPhotos.get(k);
					if (ivPhoto == null)
						continue;

					IxriTraPage.BaseFrame ph = page.imageFrames.get(k);
					String path = ivPhoto.path;
					if (ivPhoto.fromSns) {
						path = path + "_.jpg";
						ivPhoto.path = path;
					}

					File tempCheck = new File(path);

					if (tempCheck.exists() == true) {
						ivPhoto.loadInfo();
						ivPhoto.fitToFrame(ph.width, ph.height);

						Bitmap orgBmp = FileDownloader.decodeSampledBitmap(ivPhoto.path, 256, ivPhoto.rotation);
						if (orgBmp != null) {
							// Same mapping as the hard cover branch: scale converts the full-size
							// crop into the decoded bitmap's pixels.
							float scale = (float) orgBmp.getWidth() / ivPhoto.getImageWidth();

							int cutX = (int) (ivPhoto.cropLeft * scale);
							int cutY = (int) (ivPhoto.cropTop * scale);
							int cutW = (int) ((ivPhoto.cropRight - ivPhoto.cropLeft) * scale);
							int cutH = (int) ((ivPhoto.cropBottom - ivPhoto.cropTop) * scale);

							if (cutX < 0)
								cutX = 0;

							if (cutY < 0)
								cutY = 0;

							if (cutX + cutW > orgBmp.getWidth())
								cutW = orgBmp.getWidth() - cutX;

							if (cutY + cutH > orgBmp.getHeight())
								cutH = orgBmp.getHeight() - cutY;

							if (cutW == 0 || cutH == 0)
								continue;

							Bitmap cutBmp = Bitmap.createBitmap(cutW, cutH, Bitmap.Config.ARGB_8888);
							Canvas nc = new Canvas(cutBmp);

							nc.drawBitmap(orgBmp, new Rect(cutX, cutY, cutX + cutW, cutY + cutH),
									new Rect(0, 0, cutW, cutH), paint);

							orgBmp.recycle();

							int phx = (int) (ph.left);
							int phy = (int) (ph.top);
							int phw = (int) (ph.left + ph.width);
							int phh = (int) (ph.top + ph.height);

							if (phx < 0)
								phx = 0;

							if (phy < 0)
								phy = 0;

							if (cutBmp != null) {
								Drawable d = new BitmapDrawable(cutBmp);
								// Frame coordinates are shifted by the border and then scaled by
								// rat, so photos line up with the background drawn above.
								d.setBounds((int) ((phx + px) * rat), (int) ((phy + py) * rat),
										(int) ((phw + px) * rat), (int) ((phh + py) * rat));
								d.draw(can);
								cutBmp.recycle();
							}
							if (ivPhoto.lowResolution) {
								try {
									AssetManager man = context.getAssets();
									InputStream is = man.open("utils/low_dimension_alert.png");
									BufferedInputStream bis = new BufferedInputStream(is);
									sample = new BitmapDrawable(bis);
									bis.close();
									is = man.open("utils/low_dimension_alert.png");
									Bitmap dim_alert_bmp = BitmapFactory
											.decodeStream(is);
									is.close();
									if (dim_alert_bmp != null) {
										int x_pad = phx + ((phw - phx) / 2) - 75;
										int y_pad = phy + ((phh - phy) / 2) - 75;

										// The warning image is placed the same way as in the hard
										// cover branch, then shifted and scaled like the photo.
										sample.setBounds((int) ((x_pad + px) * rat),
												(int) ((y_pad + py) * rat), (int) ((x_pad + 150 + px) * rat),
												(int) ((y_pad + 150 + py) * rat));
										sample.draw(can);
										dim_alert_bmp.recycle();
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}

				Drawable sample2 = Drawable.createFromPath(StoragePaths.frameDir + frontPath);
				if (sample2 != null) {
					sample2.setBounds(0, 0, bw, bh);
					sample2.draw(can);
				}
			}

			// The last gallery item goes through ImageUtils.composeLastPage before display; a
			// recycled or missing bitmap leaves the view without an image.
			if (pageBitmap != null && pageBitmap.isRecycled() == false) {
				if (position == pageList.size() - 1)
					pageBitmap = ImageUtils.composeLastPage(IxriTraSelectImageActivity.this, pageBitmap, szpd, false);
				imageview.setImageBitmap(pageBitmap);
			}

			imageview.setAdjustViewBounds(true);
			imageview.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));

			imageview.setPadding(padding, 0, padding, 0);
			return imageview;
		}

	}

	public IxriTraSelectImageActivity() {
		sizeGrid = new ArrayList<ArrayList<IntPair>>();
		bFirst = true;

	}

	/**
	 * Moves the preview to a spread and sets the page labels. Only the upper bound is clamped: an
	 * index past the end shows the last spread.
	 */
	public final void showPage(int pageNum) {
		if (gallery == null)
			return;

		if (pageNum > pageCount - 1)
			pageNum = pageCount - 1;

		currentPage = pageNum;
		gallery.setSelection(pageNum);

		if (pageNum == 0) {
			leftPageTitle.setText("커버 뒤");
			rightPageTitle.setText("커버 앞");
		} else if (pageNum == 1) {
			leftPageTitle.setText("프롤로그");
			rightPageTitle.setText("프롤로그");
		} else if (pageNum != pageCount - 1) {
			// Inner spreads are labeled by book page. For example, spread 3 gives 3 * 2 = 6, so
			// the labels read "4P" and "5P".
			int pageInBook = pageNum * 2;
			leftPageTitle.setText(pageInBook - 2 + "P");
			rightPageTitle.setText(pageInBook - 1 + "P");
		} else {
			leftPageTitle.setText("에필로그");
			rightPageTitle.setText("에필로그");
		}
	}

	/**
	 * Creates the adapter on first use and only notifies it afterwards; gallery must already be
	 * set, which onCreate does.
	 */
	public final void refreshPreview() {
		if (pageAdapter == null) {
			pageAdapter = new PageThumbnailAdapter(this, project);
			gallery.setAdapter(pageAdapter);
		} else {
			pageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Updates the selected-count text and the horizontal strip of selected photos. The strip's
	 * adapter and its remove listener are built once, and later calls only notify the adapter.
	 */
	public final void refreshSelectedStrip() {

		final HorizontalListView listView = (HorizontalListView) findViewById(R.id.selPhotoListView);

		if (findViewById(R.id.txtSelInfo) != null && SelectedPhotos.selected != null) {
			TextView selInfo = (TextView) findViewById(R.id.txtSelInfo);
			// Produces colored HTML text of the form selected count, then maxSelectCount, each
			// followed by the unit text.
			StringBuilder buffer = new StringBuilder("<font color='#ffc73c'>");
			ImageHelper.appendListSize(SelectedPhotos.selected, buffer, "</font>장 / <font color='#ffffff'>");
			CountTextFormatter.appendAndSetText(buffer, maxSelectCount, "</font>장", selInfo);

			if (selectedPhotoAdapter == null) {
				// Remove button on a strip item: the tag holds the SelectedPhoto. Removing it
				// frees its cell, unflags a gallery photo, updates its date header, then refreshes
				// the grid and the strip.
				View.OnClickListener removeListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SelectedPhotos.SelectedPhoto sel = (SelectedPhotos.SelectedPhoto) v.getTag();
						SelectedPhotos.remove(SelectedPhotos.selected, sel);

						try {
							selectStatus.get(sel.page).set(sel.slot, false);
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
						}

						if (sel.sourceType == 0) {
							PhotoStore.PhotoEntry photo = PhotoStore.getPhoto(sel.photoId);
							photo.selected = false;
							// listPosition indexes data; the header is updated only when that row
							// is the photo's in the list shown now.
							int pos = photo.listPosition;
							if (sel_sns_source == 0 && pos < data.size() && data.get(pos).itemType == 2
									&& PhotoStore.photos.elementAt(data.get(pos).data) == photo)
								updateGroupCheck(data.get(pos).count);
						} else {
							// SNS photos keep no selected flag; this line only fails with an
							// exception when the photo is no longer in the source list.
							Objects.requireNonNull(SelectedPhotos.sources.elementAt(sel.sourceType).photos.get(sel.photoId.intValue()));
						}
						refreshGrid();
						refreshSelectedStrip();
					}
				};
				selectedPhotoAdapter = new SelPhotoAdapter(this, removeListener, displayOptions, imageLoader);
				listView.setAdapter(selectedPhotoAdapter);
			}
			selectedPhotoAdapter.notifyDataSetChanged();

			// The delay gives the list time to lay out before fitListWidth sizes it with items 80
			// dp wide.
			final Handler wait = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message arg0) {
					final int side = FileDownloader.dpToPx(IxriTraSelectImageActivity.this, 80.0f);
					ThumbnailLoader.fitListWidth(SelectedPhotos.selected, side, listView);
					return true;
				}
			});
			wait.sendEmptyMessageDelayed(0, 300);
		}
	}

	/**
	 * Adds the photos of pendingGroup in the background, one at a time, each into the first empty
	 * cell. It returns early when a low-resolution photo needs the user's answer. The dialog's
	 * dismiss listener records the answer and starts a new task, which continues from the next
	 * photo.
	 */
	public class AutoSelectTask extends AsyncTask<Void, Integer, Void> {
		public ImageWarningDialog warningDialog;

		@Override
		public Void doInBackground(Void... params) {
			ImageWarningDialog dialog = warningDialog;
			// A full selection ends the task at once; onPostExecute then still refreshes, since
			// the count equals maxSelectCount.
			if (SelectedPhotos.selected.size() == maxSelectCount)
				return null;

			while (pendingAutoCount > 0) {
				int selIdx = pendingGroup.selectedIndices.get(pendingGroup.selectedIndices.size() - pendingAutoCount);
				int imgId = photoAdapter.getData().get(selIdx).data;
				SelectedPhotos.SelectedPhoto sel = new SelectedPhotos.SelectedPhoto();
				sel.sourceType = sel_sns_source;
				ImageSources.Photo photo = null;
				PhotoStore.PhotoEntry phot = null;
				if (sel_sns_source == 0) {
					phot = PhotoStore.photos.elementAt(imgId);
					sel.photoId = phot.id;
				} else {
					photo = SelectedPhotos.sources.elementAt(sel_sns_source).photos.elementAt(imgId);
					sel.photoId = photo.id;
				}

				// Photos already selected for the same source are skipped and counted off.
				if (SelectedPhotos.indexOf(SelectedPhotos.selected, sel) >= 0) {
					pendingAutoCount--;
					continue;
				}

				// Gallery sizes are read lazily. A 90 or 270 degree rotation swaps width and
				// height when width is larger, so the sizes describe the photo as displayed.
				if (phot.width == 0 || phot.height == 0) {
					phot.loadSize();
					phot.orientation = ImageUtils.readOrientation(phot.path);
				}
				int phWidth = phot.width;
				int phHeight = phot.height;
				int angle = FileDownloader.getRotation(phot.path);
				if ((90 == angle) || (270 == angle)) {
					if (phot.width > phot.height) {
						phHeight = phot.width;
						phWidth = phot.height;
					}
				}

				String ext = "";
				String phPath = "";
				long phSize = 0;
				if (sel.sourceType == 0) {
					if (phot.width == 0 || phot.height == 0) {
						phot.loadSize();
						phot.orientation = ImageUtils.readOrientation(phot.path);
					}
					ext = phot.extension;
					phPath = phot.path;
					phSize = phot.fileSize;
				} else {
					phWidth = photo.width;
					phHeight = photo.height;
					ext = photo.extension;
					phPath = photo.url;
					phSize = 31457280L;
				}
				if (phWidth < 0 || phHeight < 0)
					ext = "UNKNOWN";

				// Scans pages then slots for the first false cell. When every cell is full, page2
				// and cell2 stay 0, 0.
				int page2 = 0;
				int cell2 = 0;
				boolean checkAll2 = true;
				for (int i = 0; i < selectStatus.size(); i++) {
					checkAll2 = true;
					for (int j = 0; j < selectStatus.get(i).size(); j++) {
						if (selectStatus.get(i).get(j) == false) {
							page2 = i;
							cell2 = j;
							checkAll2 = false;
							break;
						}
					}
					if (checkAll2 == false)
						break;
				}

				int minPhWidth = sizeGrid.get(page2).get(cell2).first;
				int minPhHeight = sizeGrid.get(page2).get(cell2).second;

				// After the swap, phWidth holds the shorter side and phHeight the longer, before
				// both are compared to the cell's minimum.
				if (phWidth > phHeight) {
					int temp = phWidth;
					phWidth = phHeight;
					phHeight = temp;
				}

				// Supported means a jpg, jpeg, png, heic or heif extension in any case, both sides
				// at most 13000 px, and at most 31457280 bytes (30 MiB). SNS photos are given
				// exactly that size, so they pass the byte check.
				boolean supported = (ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg")
						|| ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif"))
						&& phWidth <= 13000 && phHeight <= 13000 && phSize <= 31457280L;

				// After "apply to all" in the warning dialog, every supported photo is added
				// without asking, flagged lowResolution when below the minimum.
				if (autoFilling) {
					if (supported) {
						if (sel.sourceType == 0)
							phot.selected = true;
						else
							Objects.requireNonNull(photo);

						sel.page = page2;
						sel.slot = cell2;

						if (phWidth < minPhWidth || phHeight < minPhHeight) {
							sel.lowResolution = true;
						}
						// The shared list and the cell flag are changed through onMainThread
						// rather than directly from this background thread.
						onMainThread(() -> {
						SelectedPhotos.selected.add(sel);

						selectStatus.get(sel.page).set(sel.slot, true);
						});

						boolean pageCleared = true;

						for (int i = 0; i < selectStatus.get(page2).size(); i++) {
							if (selectStatus.get(page2).get(i) == false) {
								pageCleared = false;
								break;
							}
						}

						// When the cell just filled completes its page, the preview moves on to
						// the next spread.
						if (pageCleared)
							currentPage = page2 + 1;
						else
							currentPage = page2;

						pendingAutoCount--;
						if (SelectedPhotos.selected.size() == maxSelectCount)
							return null;
					} else {
						pendingAutoCount--;
					}
					continue;
				}

				// Normal mode: a photo that meets the minimum is added, one below it stops the
				// task for a question, and unsupported photos are dropped.
				if (supported) {
					if (phWidth >= minPhWidth && phHeight >= minPhHeight) {
						if (sel.sourceType == 0)
							phot.selected = true;
						else
							Objects.requireNonNull(photo);

						sel.page = page2;
						sel.slot = cell2;

						if (phWidth < minPhWidth || phHeight < minPhHeight) {
							sel.lowResolution = true;
						}
						onMainThread(() -> {
						SelectedPhotos.selected.add(sel);

						selectStatus.get(sel.page).set(sel.slot, true);
						});

						boolean pageCleared = true;

						for (int i = 0; i < selectStatus.get(page2).size(); i++) {
							if (selectStatus.get(page2).get(i) == false) {
								pageCleared = false;
								break;
							}
						}

						if (pageCleared)
							currentPage = page2 + 1;
						else
							currentPage = page2;

						pendingAutoCount--;
						if (SelectedPhotos.selected.size() == maxSelectCount)
							return null;
						continue;
					}
					// stop here and ask about the low resolution photo
					dialog.pendingPhoto = phot;
					dialog.imageWidth = phWidth;
					dialog.imageHeight = phHeight;
					dialog.paths.add(phPath);
					dialog.reasons.add("LOW");
					dialog.minWidth = minPhWidth;
					dialog.minHeight = minPhHeight;
					return null;
				}
				// Reached only for unsupported photos, which are counted off without a message.
				pendingAutoCount--;
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);
			if (warningDialog.pendingPhoto != null)
				warningDialog.show();

			// While the count is non-zero and the list is not full, a dialog is pending, and the
			// refresh waits for the task the dialog will start.
			if ((pendingAutoCount == 0) || (SelectedPhotos.selected.size() == maxSelectCount)) {
				autoFilling = false;
				// A photo row's count holds its header's position, so the group's first photo
				// leads back to the header whose check state is recomputed.
				updateGroupCheck(data.get(pendingGroup.selectedIndices.get(0)).count);

				refreshGrid();
				if (previewAppear) {
					showPage(currentPage);
					refreshPreview();
				} else
					refreshSelectedStrip();
			}
		}

		@Override
		public void onPreExecute() {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

			// Each run gets a new dialog, since the listener reads its pendingPhoto, confirmed and
			// applyToAll fields.
			warningDialog = new ImageWarningDialog(IxriTraSelectImageActivity.this);
			warningDialog.fromSns = false;

			warningDialog.pendingPhoto = null;
			warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					ImageWarningDialog dialog = (ImageWarningDialog) dialogInterface;

					// On confirm, the photo is added as a low-resolution gallery selection in the
					// first empty cell, found again at dismiss time.
					if (dialog.confirmed == true) {
						dialog.pendingPhoto.selected = true;

						int page = 0;
						int cell = 0;
						boolean checkAll = true;
						for (int i = 0; i < selectStatus.size(); i++) {
							checkAll = true;
							for (int j = 0; j < selectStatus.get(i).size(); j++) {
								if (selectStatus.get(i).get(j) == false) {
									page = i;
									cell = j;
									checkAll = false;
									break;
								}
							}
							if (checkAll == false)
								break;
						}

						SelectedPhotos.SelectedPhoto selectPhotoBuffer = new SelectedPhotos.SelectedPhoto();
						selectPhotoBuffer.sourceType = 0;
						selectPhotoBuffer.photoId = dialog.pendingPhoto.id;
						selectPhotoBuffer.lowResolution = true;
						selectPhotoBuffer.page = page;
						selectPhotoBuffer.slot = cell;
						SelectedPhotos.selected.add(selectPhotoBuffer);
						selectStatus.get(page).set(cell, true);

						boolean pageCleared = true;
						for (int i = 0; i < selectStatus.get(page).size(); i++) {
							if (selectStatus.get(page).get(i) == false) {
								pageCleared = false;
								break;
							}
						}

						if (pageCleared)
							currentPage = page + 1;
						else
							currentPage = page;

						// "Apply to all" switches the following runs into the autoFilling branch,
						// so later low-resolution photos are added without asking.
						if (dialog.applyToAll) {
							autoFilling = true;
						} else
							autoFilling = false;
					}
					// The photo is counted off whether or not it was accepted. A new task is
					// needed because an AsyncTask runs only once.
					pendingAutoCount--;
					AutoSelectTask task = new AutoSelectTask();
					task.execute();
				}
			});
		}

	}

	/**
	 * Reads the account's media_count, then pages through /me/media collecting image URLs. Each
	 * image's header alone is read to learn its width and height. Stops at instagramFetchLimit, at
	 * media_count, or when no next page exists.
	 */
	public class InstagramMediaLoadTask extends AsyncTask<URL, Integer, Long> {
		public boolean success = true;
		public ProgressDialog dialog = null;

		@Override
		public Long doInBackground(URL... urls) {

			try {
				ArrayList<RequestParam> p = new ArrayList<RequestParam>();
				InstagramApiClient apiClient = new InstagramApiClient(instagramSession);
				p.add(new ApiParam("fields", "account_type,id,media_count,username"));
				// The first request reads the account's media_count, which later bounds the paging
				// loop; an empty response leaves it 0.
				String res = apiClient.request("GET", "/me", p);
				JSONObject json = null;
				int mediaCount = 0;
				if (!res.equals("")) {
					json = (JSONObject) new JSONTokener(res).nextValue();
					// User ID
					if (json.has("id")) {
						String userId = json.getString("id");
					}
					// Image Count
					if (json.has("media_count")) {
						mediaCount = json.getInt("media_count");
					}
				}
				// Pages are requested 100 items at a time; carousel children come inside the same
				// response.
				int maxMediaLoad = 100;
				p.clear();
				p.add(new ApiParam("limit", String.valueOf(maxMediaLoad)));
				p.add(new ApiParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp"
						+ ",children{id,media_url,media_type}"));

				apiClient = new InstagramApiClient(instagramSession);
				res = apiClient.request("GET", "/me/media", p).replace("\n", "").replace("\r", "");
				Boolean nextPageExists = false;
				do {
					if (!res.equals("")) {
						res = res.replace("\n", "").replace("\r", "");
						JSONObject page;
						JSONArray childList = null;
						JSONObject jsonParam = null;
						try {
							json = (JSONObject) new JSONTokener(res).nextValue();
						} catch (Exception e) {
							json = null;
						}

						if (json != null)
							page = json.optJSONObject("paging");
						else
							page = null;

						// The next page is fetched before the current one is parsed, so res
						// already holds it for the next loop pass; json keeps the page being read.
						if ((page != null) && page.has("next")) {
							nextPageExists = true;
							String nxtUrl = page.getString("next");
							res = FileDownloader.fetchString(IxriTraSelectImageActivity.this, nxtUrl);
						} else {
							nextPageExists = false;
						}

						int cnt = 0;
						if (json != null) {
							// A response without a "data" array throws JSONException, which the
							// outer catch treats as a failed load.
							childList = json.getJSONArray("data");
							cnt = childList.length();
						}

						// Each media item adds at most one entry to each parallel list, so the
						// lists stay the same length.
						if (instagramImageUrls.size() < instagramFetchLimit) {
							if (childList != null) {
								for (int i = 0; i < cnt; i++) {
									if (instagramImageUrls.size() >= instagramFetchLimit) {
										break;
									}

									String mediaId = childList.getJSONObject(i).getString("id");

									// An id already held is skipped and the rest of the page is
									// read; a URL already held ends the scan of this page. The
									// next page is still fetched.
									if (instagramMediaIds.contains(mediaId)) {
										continue;
									}
									jsonParam = childList.getJSONObject(i);

									if (jsonParam.getString("media_type").equals("IMAGE")) {
										String fullSizePhoto = jsonParam.getString("media_url");
										if (instagramImageUrls.contains(fullSizePhoto)) {
											break;
										}
										instagramImageUrls.add(fullSizePhoto);

										// Reads the image header over the network to learn its
										// size; the full image is not stored here.
										int[] size = ImageUtils.readImageSize(fullSizePhoto);

										int width = size[0];
										imageWidths.add(width);

										int height = size[1];
										imageHeights.add(height);

										instagramThumbUrls.add(fullSizePhoto);

										String ig_timestamp = jsonParam.getString("timestamp");
										// Timestamps arrive as yyyy-MM-dd'T'HH:mm:ssZ and are kept
										// as yyyy.MM.dd for display.
										SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
										Date d2 = dateFormat.parse(ig_timestamp);
										String ig_date = new SimpleDateFormat("yyyy.MM.dd").format(d2);
										instagramDates.add(ig_date);

										String mediaID = jsonParam.getString("id");
										instagramMediaIds.add(mediaID);
									} else if (jsonParam.getString("media_type").equals("CAROUSEL_ALBUM")) {
										String ig_timestamp = jsonParam.getString("timestamp");
										SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
										Date d2 = dateFormat.parse(ig_timestamp);
										String ig_date = new SimpleDateFormat("yyyy.MM.dd").format(d2);

										String mediaID = jsonParam.getString("id");

										URL url;
										if (jsonParam.has("children")) {
											// Only IMAGE children of a carousel are taken, and
											// they share the carousel's date. A duplicate URL ends
											// the scan of that carousel only.
											JSONArray carouselItems = jsonParam.getJSONObject("children").getJSONArray("data");

											for (int m = 0; m < carouselItems.length(); m++) {
												if (instagramImageUrls.size() >= instagramFetchLimit) {
													break;
												}
												JSONObject carouselItem = carouselItems.getJSONObject(m);
												carouselItem.getString("id");

												if (carouselItem.getString("media_type").equals("IMAGE")) {
													String fullSizePhoto = carouselItem.getString("media_url");
													if (instagramImageUrls.contains(fullSizePhoto)) {
														break;
													}

													instagramImageUrls.add(fullSizePhoto);

													int[] size = ImageUtils.readImageSize(fullSizePhoto);

													int width = size[0];
													imageWidths.add(width);

													int height = size[1];
													imageHeights.add(height);

													instagramThumbUrls.add(fullSizePhoto);
													instagramDates.add(ig_date);
													// Children get the carousel id plus "_" and their
													// index, so an item with id 17 yields "17_0", "17_1"
													// and so on, which keeps the ids distinct for the
													// skip check.
													instagramMediaIds.add(mediaID + "_" + m);
												}
											}
										}
									}
								}
							}
						}
					} else
						nextPageExists = false;
					// Repeat while a next page exists and neither the fetch limit nor the media count is reached
				} while (instagramImageUrls.size() < instagramFetchLimit
						&& (instagramImageUrls.size() < mediaCount && nextPageExists));

			} catch (Exception e) {
				// Any failure, including a bad response or a date that does not parse, marks the
				// load failed; onPostExecute then shows a message and closes the screen.
				success = false;
				e.printStackTrace();
			}

			return 0L;
		}

		@Override
		public void onCancelled() {

		}

		@Override
		public void onPostExecute(Long result) {

			try {
				if (dialog != null)
					dialog.dismiss();
				if (!success) {
					Toast.makeText(IxriTraSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT)
							.show();
					finish();
				} else {
					if (instagramImageUrls == null) {
						Log.d("Instagram", "No Photos Available");
					} else {
						// Source 4 is rebuilt from scratch each time, with each photo's id equal
						// to its position. onClick and onActivityResult read photoCount to decide
						// whether a login is needed.
						SelectedPhotos.sources.elementAt(4).photos.clear();
						SelectedPhotos.sources.elementAt(4).photoCount = instagramImageUrls.size();
						for (int y = 0; y < instagramImageUrls.size(); y++) {
							Log.d("Instagram", "URL:" + instagramImageUrls.get(y));
							ImageSources.Photo photo = new ImageSources.Photo();
							photo.id = y;
							photo.mediaId = instagramMediaIds.get(y);
							photo.url = instagramImageUrls.get(y);
							photo.previewUrl = instagramThumbUrls.get(y);
							photo.thumbnailUrl = instagramThumbUrls.get(y);
							// The file name is the URL without its query and first seven
							// characters, with each slash turned into an underscore. The extension
							// is the text after the last dot of that query-free URL.
							photo.fileName = photo.url.split("\\?")[0].substring(7).replace("/", "_");
							photo.extension = photo.url.split("\\?")[0].substring(photo.url.split("\\?")[0].lastIndexOf(".") + 1);
							photo.width = imageWidths.get(y);
							photo.height = imageHeights.get(y);
							photo.date = instagramDates.get(y);

							SelectedPhotos.sources.elementAt(instagramSource).photos.add(photo);
						}
						photoIndexes.clear();
						// The grid is refilled from the source currently shown, not always from
						// Instagram.
						for (int idx = 0; idx < SelectedPhotos.sources.elementAt(sel_sns_source).photos.size(); idx++) {
							photoIndexes.add(idx);
						}
						rebuildDisplayList(0);
						// The flag is reset only on the success path, so the scroll listener
						// starts no new load after a failure.
						instagramLoading = false;
					}
				}
			} catch (Exception e) {

			}
		}

		@Override
		public void onPreExecute() {
			instagramLoading = true;
			try {
				dialog = new ProgressDialog(IxriTraSelectImageActivity.this);
				dialog.show();
			} catch (Exception e) {

			}
		}

		@Override
		public void onProgressUpdate(Integer... progress) {

		}
	}

	/**
	 * Shared params for grid rows: visible rows wrap their content, and hidden rows get 0 by 0 so
	 * the grid leaves no gap for them.
	 */
	public final RecyclerView.LayoutParams wrapLayoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
	public final RecyclerView.LayoutParams hiddenLayoutParams = new RecyclerView.LayoutParams(0, 0);

	/**
	 * Polls every 50 ms until layoutImage has a width. Then it loads the photos, builds the album
	 * list (which opens an album and fills the grid), hides the loading view and calls
	 * onGalleryReady.
	 */
	public final Handler layoutWaitHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (layoutImage.getWidth() <= 0) {
				layoutWaitHandler.sendEmptyMessageDelayed(0, 50);
			} else {
				reloadPhotos();
				buildAlbumList();
				loadingHandler.removeMessages(0);
				layoutLoading.setVisibility(View.GONE);
				onGalleryReady();
			}
			return true;
		}
	});

	/**
	 * Runs first: waits in 50 ms steps until the base activity's loaded and total photo counts
	 * match, then hands over to layoutWaitHandler.
	 */
	public final Handler loadingCheckHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (PelreDorBaseActivity.loadedPhotoCount != PelreDorBaseActivity.totalPhotoCount)
				loadingCheckHandler.sendEmptyMessageDelayed(0, 50);
			else {
				layoutWaitHandler.sendEmptyMessage(0);
			}
			return true;
		}
	});

	@SuppressLint("MissingInflatedId")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gallery);

		if(getIntent() != null) {
			productName = getIntent().getStringExtra("Product_Name");
			pageLayout = (LayoutInfo) getIntent().getSerializableExtra("Layout");
		}
		// The cell tables below must be built before any selection path runs; selectStatus is
		// appended to, so it has to start empty.
		pageCount = project.pageCount / 2 + 2;
		maxSelectCount = project.totalPageCount;

		for (int i = 0; i < pageCount; i++) {
			ArrayList<Boolean> _select = new ArrayList<Boolean>();
			ArrayList<IntPair> _minsize = new ArrayList<IntPair>();
			IxriTraPage pg = pageList.get(i);

			for (int j = 0; j < pg.imageFrames.size(); j++) {
				_select.add(false);

				int minPl = 0;
				int minPul = 0;
				// Inner pages use the fixed size text "10x10"; the cover uses the product's own
				// size text.
				String spd = "10x10";

				if (pg.templateId == 1)
					spd = ImageUtils.getSizeText(project.pageSpacing);

				// The page width is halved because a spread holds two pages; each frame's width
				// and height are passed separately for the two minimums.
				minPl = ImageUtils.minPixelWidth(150, pg.getPageWidth() / 2.0f, pg.getPageHeight(), spd, pg.imageFrames.get(j).width,
						ImageUtils.getSizeText(project.pageSpacing));
				minPul = ImageUtils.minPixelHeight(150, pg.getPageWidth() / 2.0f, pg.getPageHeight(), spd, pg.imageFrames.get(j).height,
						ImageUtils.getSizeText(project.pageSpacing));

				IntPair pIntPair = new IntPair();
				pIntPair.first = minPl;
				pIntPair.second = minPul;

				_minsize.add(pIntPair);
			}

			selectStatus.add(_select);
			sizeGrid.add(_minsize);
		}

		titleText = (TextView) findViewById(R.id.txtDetailTitle);
		titleText.setOnClickListener(this);
		leftPageTitle = (TextView) findViewById(R.id.txtLeftPageTitle);
		rightPageTitle = (TextView) findViewById(R.id.txtRightPageTitle);
		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);

		layoutList = (LinearLayout) findViewById(R.id.layoutList);
		layoutLoading = (LinearLayout) findViewById(R.id.layoutLoading);
		RelativeLayout newLoadingLayout = (RelativeLayout) findViewById(R.id.layoutNewLoading);
		layoutSnsBottom = (LinearLayout) findViewById(R.id.layoutSNSBottom);
		layoutBottom = (LinearLayout) findViewById(R.id.layoutBottom);
		LinearLayout selPhotoList = (LinearLayout) findViewById(R.id.selPhotoList);
		ScrollView galleryList = (ScrollView) findViewById(R.id.GalleryList);
		GridView imageGrid = (GridView) findViewById(R.id.ImageGrid);
		layoutSubPhone = (RelativeLayout) findViewById(R.id.layoutSubPhone);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

		layoutImage = (RelativeLayout) findViewById(R.id.layoutImage);
		layoutImage.setVisibility(View.GONE);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnAllRemoveSelected).setOnClickListener(this);
		findViewById(R.id.btnAllSelect).setOnClickListener(this);
		findViewById(R.id.txtSortType).setOnClickListener(this);
		findViewById(R.id.btnSNSPhone).setOnClickListener(this);
		findViewById(R.id.btnSNSKakao).setOnClickListener(this);
		findViewById(R.id.btnSNSGoogle).setOnClickListener(this);
		findViewById(R.id.btnSNSFacebook).setOnClickListener(this);
		findViewById(R.id.btnSNSInstagram).setOnClickListener(this);
		leftPageTitle = (TextView) findViewById(R.id.txtLeftPageTitle);
		rightPageTitle = (TextView) findViewById(R.id.txtRightPageTitle);
		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);
		if (PhotoStore.photos.size() > 0)
			titleText.setText("모든 사진");

		layoutPreview = (RelativeLayout) findViewById(R.id.layoutPreview);
		layoutPreview.setVisibility(View.GONE);
		previewToggle = (RelativeLayout) findViewById(R.id.btnUpDownPreview);
		previewToggle.setVisibility(View.GONE);
		previewToggle.setOnClickListener(this);

		gallery = (OneFlingGallery) findViewById(R.id.gallery);
		gallery.setAlwaysDrawnWithCacheEnabled(true);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				gallery.clearDisappearingChildren();

				gallery.clearAnimation();
				showPage(position);
				findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
				findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
				if (position == 0) {
					findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
				}
				if (position == pageCount - 1) {
					findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		// Builds the grid adapter and listeners on the still empty data list, so later rebuilds
		// only need notifyDataSetChanged.
		refreshGrid();
		refreshPreview();

		layoutSnsBottom.setVisibility(View.GONE);
		layoutSubPhone.setVisibility(View.GONE);
		layoutImage.setVisibility(View.VISIBLE);
		layoutLoading.setVisibility(View.VISIBLE);
		findViewById(R.id.btnAllSelect).setVisibility(View.GONE);

		// Starts the loading chain: loadingCheckHandler, then layoutWaitHandler, then the album
		// list and the first grid fill.
		loadingCheckHandler.sendEmptyMessageDelayed(0, 50);

		PhotoSelectDbAdapter db = new PhotoSelectDbAdapter(this);
		db.open();
		// Selections saved earlier under type 1. If any exist, SelectImageDismissListener handles
		// the user's answer to restore them.
		ArrayList<SelectedPhotos.SelectedPhoto> bufferedSelect = db.loadSelection(1);
		db.selectHelper.close();

		if (bufferedSelect.size() > 0) {
			Dialog selAlert = new ConfirmDialog3(this,
					"사진 선택 후 편집하지 않은 내역이 있습니다.\n이전에 선택했었던 사진을 다시 선택할까요?\n단, 이동/삭제된 사진은 제외됩니다.", "예", "아니오");
			selAlert.setOnDismissListener(new SelectImageDismissListener(this, bufferedSelect));
			selAlert.show();
		}
	}

	@Override
	public void onTrimMemory(int level) {
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            if (Boolean.valueOf(getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getBoolean("edit_auto_save_check", true))) {
                PhotoSelectDbAdapter db = new PhotoSelectDbAdapter(this);
                db.open();
                db.saveSelection(SelectedPhotos.selected, 1);
                db.selectHelper.close();
            }
        }
	}

	/**
	 * Deletes the type 1 rows that saveSelection writes and loadSelection reads, so no restore is
	 * offered next time.
	 */
	public void clearSavedSelection() {
		SQLiteOpenHelper databaseHelper = new PhotoSelectDbAdapter.PhotoSelectDbHelper(this);
		SQLiteDatabase db;
		db = databaseHelper.getWritableDatabase();

		//삭제작업 수행
		db.delete("PHOTOSELECT_INFO", "type=" + 1, null);
		db.delete("PHOTOSELECT_ID_INFO", "product_type=" + 1, null);
		databaseHelper.close();
	}

	@SuppressLint("NotifyDataSetChanged")
	public final void refreshGrid() {
		if (photoAdapter == null) {
			photoAdapter = new BaseHeaderAdapter<SelectableItem<Integer>>(data) {

				@Override
				public void addItemTypes() {
					addItemType(1, R.layout.item_pinned_header);
					addItemType(2, R.layout.item_data);
				}

				@Override
				public void convert(BaseViewHolder holder, SelectableItem<Integer> entry) {
					switch (holder.getItemViewType()) {
						case 1:
							// Header rows show a checked circle when updateGroupCheck found every
							// photo in the group selected.
							holder.setImageResource(R.id.imgAll, entry.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
							holder.setText(R.id.txt_header, entry.label);
							break;
						case 2:
							String path = null;
							Long id = null;
							Boolean doesExist = null;
							int photoIndex = entry.data;

							if (sel_sns_source == 0) {
								PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(photoIndex);
								path = "file://" + photo.path;
								id = photo.id;
								doesExist = photo.visible;
							} else {
								ImageSources.Photo photo = SelectedPhotos.sources.elementAt(sel_sns_source).photos.elementAt(photoIndex);
								path = photo.thumbnailUrl;
								id = photo.id;
							}

							int selIdx = -1;

							// A row shows as selected when a selection has the same photo id and
							// the same source.
							for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
								if (SelectedPhotos.selected.get(i).photoId.equals(id) && SelectedPhotos.selected.get(i).sourceType == sel_sns_source) {
									selIdx = i;
									break;
								}
							}

							if (selIdx >= 0) {
								holder.setVisible(R.id.iv_close, true);
								holder.setVisible(R.id.iv_fill, true);
							} else {
								holder.setVisible(R.id.iv_close, false);
								holder.setVisible(R.id.iv_fill, false);
							}

							// Holders are reused, so a hidden row gets GONE and zero size, and
							// every shown row gets visibility and size restored before its image
							// is loaded.
							if (doesExist != null && !doesExist) {
								if (holder.itemView.getVisibility() == View.VISIBLE) {
									holder.itemView.setVisibility(View.GONE);
									holder.itemView.setLayoutParams(hiddenLayoutParams);
								}
								break;
							}

							holder.itemView.setVisibility(View.VISIBLE);
							holder.itemView.setLayoutParams(wrapLayoutParams);
							imageLoader.displayImage(path, (ImageView) holder.getView(R.id.iv_animal), displayOptions, null);
							break;
					}
				}
			};
			recyclerView.setLayoutManager(new GridLayoutManager(IxriTraSelectImageActivity.this, 3, RecyclerView.VERTICAL, false));
			recyclerView.addOnItemTouchListener(new OnItemClickListener() {

				@Override
				public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemLongClick(adapter, view, position);

					switch (photoAdapter.getItemViewType(position)) {
						case 2:
							if (suppressClick) {
								suppressClick = false;
								break;
							}

							// Gallery photos get their size and orientation loaded before the
							// viewer opens.
							int imgIdx = data.get(position).data;

							if (sel_sns_source == 0) {
								PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(imgIdx);
								long photoId = photo.id;

								if (photo.width == 0 || photo.height == 0) {
									photo.loadSize();
									photo.orientation = ImageUtils.readOrientation(photo.path);
								}
							}

							Intent intent = new Intent(IxriTraSelectImageActivity.this, ImageZoomViewerActivity.class);
							intent.putExtra("FromSNS", sel_sns_source);
							intent.putExtra("IMG_COUNT", maxSelectCount);
							intent.putExtra("ImageList", photoIndexes);
							intent.putExtra("SelectStatus", selectStatus);
							intent.putExtra("MinWidHet", sizeGrid);
							intent.putExtra("Sel", imgIdx);
							startActivityForResult(intent, imageGallery);
							break;
					}
				}

				@Override
				public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {

				}

				@Override
				public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
					super.onItemClick(adapter, view, position);
					switch (photoAdapter.getItemViewType(position)) {
						case 1:
							toggleGroup(IxriTraSelectImageActivity.this, position);
							break;
						case 2:
							final int photoIndex = data.get(position).data;
							if (!clicking) {
								break;
							}

							final SelectedPhotos.SelectedPhoto sel = new SelectedPhotos.SelectedPhoto();
							sel.sourceType = sel_sns_source;
							PhotoStore.PhotoEntry phot = null;
							ImageSources.Photo photo = null;
							if (sel_sns_source == 0) {
								phot = PhotoStore.photos.elementAt(photoIndex);
								sel.photoId = phot.id;
							} else {
								photo = SelectedPhotos.sources.elementAt(sel_sns_source).photos.elementAt(photoIndex);
								sel.photoId = photo.id;
							}

							try {
								// The selection check runs first, so tapping a selected photo
								// always deselects it, even when the list is full.
								int idx = SelectedPhotos.indexOf(SelectedPhotos.selected, sel);
								if (idx < 0) {
									// 아직 선택 안됨.
									if (SelectedPhotos.selected.size() == maxSelectCount) {
										showMessageDialog(maxSelectCount + "장의 사진을 선택해 주십시오.");
										break;
									}

									// 선택 추가해야
									int phWidth = 0;
									int phHeight = 0;
									String ext = "";
									String phPath = "";
									long phSize = 0;
									if (sel.sourceType == 0) {
										if (phot.width == 0 || phot.height == 0) {
											phot.loadSize();
											phot.orientation = ImageUtils.readOrientation(phot.path);
										}
										phWidth = phot.width;
										phHeight = phot.height;
										// As in AutoSelectTask, a 90 or 270 degree rotation swaps
										// the sizes when width is larger, so they describe the
										// photo as displayed.
										int angle = FileDownloader.getRotation(phot.path);
										if (90 == angle || 270 == angle) {
											if (phot.width > phot.height) {
												phHeight = phot.width;
												phWidth = phot.height;
											}
										}
									}

									if (sel.sourceType == 0) {
										if (phot.width == 0 || phot.height == 0) {
											phot.loadSize();
											phot.orientation = ImageUtils.readOrientation(phot.path);
										}

										ext = phot.extension;
										phPath = phot.path;
										phSize = phot.fileSize;
									} else {
										phWidth = photo.width;
										phHeight = photo.height;

										ext = photo.extension;
										String filePath = StoragePaths.sharePlatformDirs[sel.sourceType] + photo.fileName;
										phPath = photo.url;
										// Starts downloading the SNS thumbnail the preview draws
										// from; taps stay blocked until it finishes.
										new ImageDownloadTask(photo.thumbnailUrl, filePath + "_.jpg").execute();
										phSize = 31457280L;
									}
									if (phWidth < 0 || phHeight < 0)
										ext = "UNKNOWN";

									int page = 0;
									int cell = 0;
									boolean checkAll = true;
									for (int i = 0; i < selectStatus.size(); i++) {
										checkAll = true;
										for (int j = 0; j < selectStatus.get(i).size(); j++) {
											if (selectStatus.get(i).get(j) == false) {
												page = i;
												cell = j;
												checkAll = false;
												break;
											}
										}
										if (checkAll == false)
											break;
									}

									final int fpage = page;
									final int fcell = cell;

									int minPhWidth = sizeGrid.get(page).get(cell).first;
									int minPhHeight = sizeGrid.get(page).get(cell).second;

									// The dialog is prepared for every tap but shown only when one
									// of the checks below fails; its fields hold the sizes it
									// reports.
									ImageWarningDialog dialog = new ImageWarningDialog(IxriTraSelectImageActivity.this);
									if (sel.sourceType == 0)
										dialog.fromSns = false;
									else
										dialog.fromSns = true;

									dialog.minWidth = minPhWidth;
									dialog.minHeight = minPhHeight;
									dialog.imageWidth = phWidth;
									dialog.imageHeight = phHeight;

									final PhotoStore.PhotoEntry fphot = phot;
									final ImageSources.Photo fphoto = photo;
									// This listener serves every reason the dialog is shown for; a
									// confirmed dialog adds the photo with lowResolution set, into
									// the cell captured in fpage and fcell.
									dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

										@Override
										public void onDismiss(DialogInterface dialogInterface) {
											ImageWarningDialog dialog = (ImageWarningDialog) dialogInterface;

											if (dialog.confirmed == true) {
												if (sel.sourceType == 0)
													fphot.selected = true;
												else
													Objects.requireNonNull(fphoto);
												sel.page = fpage;
												sel.slot = fcell;
												sel.lowResolution = true;
												SelectedPhotos.selected.add(sel);

												selectStatus.get(fpage).set(fcell, true);

												boolean pageCleared = true;

												for (int i = 0; i < selectStatus.get(fpage).size(); i++) {
													if (selectStatus.get(fpage).get(i) == false) {
														pageCleared = false;
														break;
													}
												}

												if (pageCleared)
													currentPage = fpage + 1;
												else
													currentPage = fpage;

												updateGroupCheck(data.get(position).count);

												refreshGrid();
												if (previewAppear) {
													showPage(currentPage);
													refreshPreview();
												} else
													refreshSelectedStrip();
											}
										}
									});

									// Checks run in order: over 13000 px gives "HIGH", over
									// 31457280 bytes gives "SIZE", under the cell minimum gives
									// "LOW". Any other extension, including "UNKNOWN" from
									// negative sizes, gives "PNG". Each shows the dialog and ends
									// the tap.
									if (ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg")
											|| ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif")) {
										if (phWidth > 13000 || phHeight > 13000) {
											dialog.paths.add(phPath);
											dialog.reasons.add("HIGH");
											dialog.singleImage = true;
											dialog.show();
											break;
										} else if (phSize > 31457280L) {
											dialog.paths.add(phPath);
											dialog.reasons.add("SIZE");
											dialog.singleImage = true;
											dialog.show();
											break;
										} else if (phWidth < minPhWidth || phHeight < minPhHeight) {
											dialog.paths.add(phPath);
											dialog.reasons.add("LOW");
											dialog.singleImage = true;
											dialog.show();
											break;
										}
									} else {
										dialog.paths.add(phPath);
										dialog.reasons.add("PNG");
										dialog.singleImage = true;
										dialog.show();
										break;
									}
									// All checks passed: the photo is added at once, at full
									// resolution.
									if (sel.sourceType == 0)
										phot.selected = true;
									else
										Objects.requireNonNull(photo);
									sel.page = page;
									sel.slot = cell;
									sel.lowResolution = false;
									SelectedPhotos.selected.add(sel);

									selectStatus.get(page).set(cell, true);

									boolean pageCleared = true;

									for (int i = 0; i < selectStatus.get(page).size(); i++) {
										if (selectStatus.get(page).get(i) == false) {
											pageCleared = false;
											break;
										}
									}

									if (pageCleared)
										currentPage = page + 1;
									else
										currentPage = page;

									updateGroupCheck(data.get(position).count);
									refreshGrid();
									if (previewAppear) {
										showPage(currentPage);
										refreshPreview();
									} else
										refreshSelectedStrip();
								} else {
									// 이미 선택되었던 사진이므로 선택 해제
									final SelectedPhotos.SelectedPhoto selPhotoBuff = SelectedPhotos.selected.get(idx);
									if (selPhotoBuff.sourceType == 0) {
										phot.selected = false;
									} else
										Objects.requireNonNull(photo);

									SelectedPhotos.remove(SelectedPhotos.selected, selPhotoBuff);
									selectStatus.get(selPhotoBuff.page).set(selPhotoBuff.slot, false);

									updateGroupCheck(data.get(position).count);

									refreshGrid();
									if (previewAppear) {
										showPage(selPhotoBuff.page);
										refreshPreview();
									} else
										refreshSelectedStrip();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							break;
					}
				}
			});

			// Header taps also arrive through the decoration; suppressClick keeps the same touch
			// from being handled as a photo long click.
			DividerDecoration.Builder itemDecoration = new DividerDecoration.Builder(1);
			itemDecoration.dividerId = R.drawable.divider;
			itemDecoration.enableDivider = false;
			itemDecoration.headerClickListener = new ItemActionListener() {
				@Override
				public void onHeaderLongClick(View v, int ln, int pos) {
				}

				@Override
				public void onHeaderClick(View v, int ln, int pos) {
					suppressClick = true;
					toggleGroup(IxriTraSelectImageActivity.this, pos);
				}
			};
			recyclerView.addItemDecoration(itemDecoration.build());
			recyclerView.setAdapter(photoAdapter);
		} else {
			photoAdapter.notifyDataSetChanged();
			return;
		}

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// Once the list cannot scroll further down, an Instagram grid with more than 23
				// photos loads up to 100 more with the stored session.
				if (!recyclerView.canScrollVertically(1)) {
					// load the next Instagram page once the end of the list is reached
					if (sel_sns_source == instagramSource && photoIndexes.size() > 23) {

						SharedPreferences pref = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
						instagramSession = pref.getString("account_instagram_session", "");
						instagramFetchLimit = photoIndexes.size() + 100;
						if (!instagramLoading)
							new InstagramMediaLoadTask().execute();
					}
				}
			}
		});
	}

	/**
	 * Builds the editor's input from the selection and starts IxriTraMakeProductActivity, closing
	 * this screen.
	 */
	public void openMakeProduct() {

		ArrayList<String> urlList = new ArrayList<>();
		ArrayList<String> filePathList = new ArrayList<>();

		for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
			SelectedPhotos.SelectedPhoto sel = SelectedPhotos.selected.get(j);
			// SNS photos whose full-size file is not on disk yet are listed by URL and target
			// path, for the next screen to download.
			if (sel.sourceType != 0) {
				ImageSources.Photo photo = SelectedPhotos.sources.elementAt(sel.sourceType).photos.elementAt(sel.photoId.intValue());
				File file = new File(StoragePaths.sharePlatformDirs[sel.sourceType] + photo.fileName);
				if (!FileUtils.exists(file)) {
					urlList.add(photo.url);
					filePathList.add(StoragePaths.sharePlatformDirs[sel.sourceType] + photo.fileName);
				}
			}
		}
		project.pageItemLists.clear();
		for (int i = 0; i < selectStatus.size(); i++) {
			ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
			for (int j = 0; j < selectStatus.get(i).size(); j++) {
				PhotoItem item = new PhotoItem();

				// Each page becomes a list with one PhotoItem per filled cell and null for each
				// empty cell.
				if (selectStatus.get(i).get(j)) {
					boolean found = false;
					for (int k = 0; k < SelectedPhotos.selected.size(); k++) {
						SelectedPhotos.SelectedPhoto sel = SelectedPhotos.selected.get(k);

						if (sel.page == i && sel.slot == j) {
							if (sel.sourceType == 0) {
								PhotoStore.PhotoEntry photo = PhotoStore.getPhoto(sel.photoId);
								item.id = photo.id;
								item.path = photo.path;
								// Gallery items take their rotation from the file; SNS items take
								// it from the URL, and their path is the local file the download
								// will create.
								item.orientation = FileDownloader.getRotation(item.path);

								if (photo.width == 0 || photo.height == 0) {
									photo.loadSize();
									photo.orientation = ImageUtils.readOrientation(photo.path);
								}

								item.width = photo.width;
								item.height = photo.height;
							} else {
								ImageSources.Photo photo = SelectedPhotos.sources.elementAt(sel.sourceType).photos.get(sel.photoId.intValue());
								item.id = photo.id;
								item.path = StoragePaths.sharePlatformDirs[sel.sourceType] + photo.fileName;
								item.orientation = FileDownloader.getRotation(photo.url);
								item.width = photo.width;
								item.height = photo.height;
							}
							found = true;
							break;
						}
					}
					// a marked cell without a matching selection adds no entry
					if (!found)
						continue;
				} else {
					item = null;
				}
				photos.add(item);
			}
			project.pageItemLists.add(photos);
		}
		Intent intent = new Intent(this, IxriTraMakeProductActivity.class);
		// The project is handed over through a static field, not the intent.
		IxriTraMakeProductActivity.product = project;
		intent.putExtra("Layout",pageLayout);
		intent.putExtra("Url_List",urlList);
		intent.putExtra("File_Path",filePathList);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnNext:
			// With cells still empty, the user must confirm first; that path also deletes the
			// saved selection after opening the editor.
			if (SelectedPhotos.selected.size() != maxSelectCount) {
				ConfirmDialog3 alert = new ConfirmDialog3(this, "사진이 전부 채워지지 않았습니다.\n편집 화면으로 이동하시겠습니까?", "예", "아니오");
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						ConfirmDialog3 dialog = (ConfirmDialog3) arg0;

						if (dialog.confirmed) {
							openMakeProduct();
							clearSavedSelection();
						}
					}
				});
				alert.show();
				break;
			}
			openMakeProduct();
			break;
		case R.id.btnBack:
			onBackPressed();
			break;
		case R.id.btnGoNextPage:
			// Page buttons move one spread within 0 and pageCount - 1 and relabel through
			// showPage.
			if (currentPage < pageCount - 1) {
				currentPage++;
				showPage(currentPage);
			}
			break;
		case R.id.btnGoPrevPage:
			if (currentPage > 0) {
				currentPage--;
				showPage(currentPage);
			}
			break;
		case R.id.btnAllSelect: {
			// "Select all": counts the photos of the current source or album, and collects
			// unsupported photos that are not yet selected into one dialog. It starts SNS
			// thumbnail downloads, shows the dialog if anything was collected, then runs
			// fillSelection from the first photo.
			if (SelectedPhotos.selected.size() >= maxSelectCount)
				break;
			if (sel_sns_source != 0) {
				photoCount = SelectedPhotos.sources.elementAt(sel_sns_source).photoCount;
			} else {
				if (selAlbumId < 0)
					photoCount = PhotoStore.photos.size();
				else
					photoCount = PhotoStore.countPhotosInAlbum(selAlbumId);
			}

			ImageWarningDialog dialog = new ImageWarningDialog(this);
			for (int i = 0; i < photoCount; i++) {
				Long id = null;
				int phWidth = 0;
				int phHeight = 0;
				String ext = "";
				String phPath = "";
				long phSize = 0;
				int source;

				if (sel_sns_source == 0) {
					// Gallery photos are read through photoIndexes, so the scan follows the grid's
					// sort and album filter.
					PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(
							photoIndexes.get(i));
					id = photo.id;
					phWidth = photo.width;
					phHeight = photo.height;
					ext = photo.extension;
					phPath = photo.path;
					phSize = photo.fileSize;
					source = 0;
				} else {
					ImageSources.Photo photo = SelectedPhotos.sources.elementAt(
							sel_sns_source).photos.get(i);
					id = photo.id;
					source = sel_sns_source;
					phWidth = photo.width;
					phHeight = photo.height;
					ext = photo.extension;
					phPath = StoragePaths.sharePlatformDirs[source] + photo.fileName;
					new ImageDownloadTask(photo.thumbnailUrl, phPath
							+ "_.jpg").execute();
					phSize = 31457280L;
				}
				if (source == 0)
					dialog.fromSns = false;
				else
					dialog.fromSns = true;

				int selIdx = -1;

				for (int k = 0; k < SelectedPhotos.selected.size(); k++) {
					if (SelectedPhotos.selected.get(k).photoId.equals(id) && SelectedPhotos.selected.get(k).sourceType == source) {
						selIdx = k;
						break;
					}
				}

				// Only format, pixel and byte limits are reported here; resolution is checked per
				// cell later in fillSelection.
				if (selIdx < 0) {
					if (ext.toLowerCase().equals("jpg")
							|| ext.toLowerCase().equals("jpeg")
							|| ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif")) {
						if (phWidth > 13000 || phHeight > 13000) {
							dialog.paths.add(phPath);
							dialog.reasons.add("HIGH");
							continue;
						} else if (phSize > 31457280L) {
							dialog.paths.add(phPath);
							dialog.reasons.add("SIZE");
							continue;
						}
					} else {
						dialog.paths.add(phPath);
						dialog.reasons.add("PNG");
						continue;
					}
				}
			}
			if (dialog.paths.size() > 0)
				dialog.show();
			fillSelection(0);
			break;
		}
		case R.id.btnAllRemoveSelected: {
			// "Remove all": unflags gallery photos, clears every cell and header check, resets the
			// auto-fill state, then empties the shared list.
			for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
				SelectedPhotos.SelectedPhoto sel = SelectedPhotos.selected.get(i);
				if (sel.sourceType == 0) {
					PhotoStore.PhotoEntry photo = PhotoStore.getPhoto(sel.photoId);
					photo.selected = false;
				} else {
					Objects.requireNonNull(SelectedPhotos.sources.elementAt(sel.sourceType).photos.elementAt(sel.photoId.intValue()));
				}
			}

			for (int k = 0; k < selectStatus.size(); k++) {
				for (int l = 0; l < selectStatus.get(k).size(); l++) {
					selectStatus.get(k).set(l, false);
				}
			}

			for (int q = 0; q < data.size(); q++) {
				if (data.get(q).checked) {
					data.get(q).checked = false;
				}
			}

			autoFilling = false;
			lowResAccepted = false;
			SelectedPhotos.selected.clear();
			refreshGrid();
			refreshSelectedStrip();
			break;
		}
		case R.id.txtSortType:
			AlertDialog.Builder ab = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			CharSequence items[] = sortNames;
			ab.setTitle("정렬방식선택");
			ab.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int which) {
					// The chosen index is stored so album changes keep the same order.
					sortOrder = which;
					rebuildDisplayList(which);

				}
			});
			ab.create().show();

			break;
		case R.id.btnSNSPhone:
		// The title and the phone button toggle the source menu. Closing it returns to the current
		// source, rebuilding the album list for the gallery or re-running the source's button
		// handler otherwise.
		case R.id.txtDetailTitle:
			if (snsMenuOpen) {
				snsMenuOpen = false;
				int s = sel_sns_source;
				if (s == 0) {
					buildAlbumList();
					break;
				} else if (s == kakaoSource) {
					s = R.id.btnSNSKakao;
				} else if (s == googleSource) {
					s = R.id.btnSNSGoogle;
				} else if (s == facebookSource) {
					s = R.id.btnSNSFacebook;
				} else if (s == instagramSource) {
					s = R.id.btnSNSInstagram;
				} else {
					break;
				}

				// Re-entering onClick with the source's button shows that source again, since its
				// photos are already loaded.
				onClick(findViewById(s));
				break;
			} else {
				layoutSubPhone.setVisibility(View.VISIBLE);
				titleText.setText("모든 사진");

				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
				previewToggle.setVisibility(View.GONE);
				layoutPreview.setVisibility(View.GONE);
				layoutImage.setVisibility(View.GONE);
				layoutSnsBottom.setVisibility(View.VISIBLE);
				snsMenuOpen = true;
				break;

			}
		case R.id.btnSNSKakao:
			snsMenuOpen = false;
			// A source with no photos loaded goes to its login screen; onActivityResult shows the
			// photos when it returns OK. Otherwise the grid switches to the source directly,
			// without the sort control.
			if (SelectedPhotos.sources.elementAt(1).photoCount == 0) {
				Intent intent = new Intent(this, NewKaKaoLoginActivity.class);
				startActivityForResult(intent, kakaoImages);
				overridePendingTransition(0, 0);
			} else {
				sel_sns_source = kakaoSource;
				titleText.setText("카카오스토리");
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				layoutSubPhone.setVisibility(View.GONE);
				layoutSnsBottom.setVisibility(View.GONE);

				photoIndexes.clear();

				// SNS grids list the source's photos in stored order; rebuildDisplayList builds
				// them without date headers.
				for (int idx = 0; idx < SelectedPhotos.sources.elementAt(sel_sns_source).photos.size(); idx++) {
					photoIndexes.add(idx);
				}
				rebuildDisplayList(0);
			}
			break;
		case R.id.btnSNSGoogle:
			snsMenuOpen = false;
			if (SelectedPhotos.sources.elementAt(2).photoCount == 0) {
				Intent intent = new Intent(this, GoogleSignInActivity.class);
				startActivityForResult(intent, googleImages);
				overridePendingTransition(0, 0);
			} else {
				sel_sns_source = googleSource;
				titleText.setText("구글드라이브");
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				layoutSubPhone.setVisibility(View.GONE);
				layoutSnsBottom.setVisibility(View.GONE);
				photoIndexes.clear();
				for (int idx = 0; idx < SelectedPhotos.sources.elementAt(sel_sns_source).photos.size(); idx++) {
					photoIndexes.add(idx);
				}
				rebuildDisplayList(0);
			}
			break;
		case R.id.btnSNSFacebook:
			snsMenuOpen = false;
			if (SelectedPhotos.sources.elementAt(3).photoCount == 0) {
				Intent intent = new Intent(this, FacebookLoginActivity.class);
				startActivityForResult(intent, facebookImages);
				overridePendingTransition(0, 0);
			} else {
				sel_sns_source = facebookSource;
				titleText.setText("페이스북");
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				layoutSubPhone.setVisibility(View.GONE);
				layoutSnsBottom.setVisibility(View.GONE);
				photoIndexes.clear();
				for (int idx = 0; idx < SelectedPhotos.sources.elementAt(sel_sns_source).photos.size(); idx++) {
					photoIndexes.add(idx);
				}
				rebuildDisplayList(0);
			}
			break;
		case R.id.btnSNSInstagram:
			snsMenuOpen = false;
			if (SelectedPhotos.sources.elementAt(4).photoCount == 0) {
				Intent intent = new Intent(this, InstagramLoginActivity.class);
				startActivityForResult(intent, instagramImages);
				overridePendingTransition(0, 0);
			} else {
				sel_sns_source = instagramSource;
				titleText.setText("인스타그램");
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				layoutSubPhone.setVisibility(View.GONE);
				layoutSnsBottom.setVisibility(View.GONE);
				photoIndexes.clear();
				for (int idx = 0; idx < SelectedPhotos.sources.elementAt(sel_sns_source).photos.size(); idx++) {
					photoIndexes.add(idx);
				}
				rebuildDisplayList(0);
			}
			break;
		case R.id.btnUpDownPreview:
			// Swaps the preview gallery and the selected strip, refreshing whichever becomes
			// visible.
			if (previewAppear) {
				layoutPreview.setVisibility(View.GONE);
				layoutBottom.setVisibility(View.VISIBLE);
				previewToggle.setBackgroundResource(R.drawable.btn_down);
				previewAppear = false;
				refreshSelectedStrip();
			} else {
				layoutPreview.setVisibility(View.VISIBLE);
				layoutBottom.setVisibility(View.GONE);
				previewToggle.setBackgroundResource(R.drawable.btn_up);
				previewAppear = true;
				refreshPreview();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Set by "apply to all" in a warning dialog; it makes the next fillSelection or AutoSelectTask
	 * run fill without asking, and is reset when that run ends.
	 */
	public boolean autoFilling = false;
	/**
	 * The answer to the last low-resolution question in fillSelection; the auto-fill branch adds
	 * photos under the minimum only when it is true.
	 */
	public boolean lowResAccepted = false;
	public int nextPhotoIndex = 0;

	/**
	 * Walks the current source's photos from pos. Each accepted or skipped photo recurses into the
	 * next index on the same call stack. A photo under the cell minimum stops the walk with a
	 * warning dialog, whose dismiss listener resumes it. Every stop hides the loading view.
	 */
	public void fillSelection(int pos) {
		if (pos == 0) {
			if (findViewById(R.id.layoutLoading) != null)
				findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		}

		ImageWarningDialog dialog = new ImageWarningDialog(IxriTraSelectImageActivity.this);
		nextPhotoIndex = pos;

		// Ends when the photos run out or the list is full, refreshing the grid and the active
		// bottom view.
		if (nextPhotoIndex >= photoCount || SelectedPhotos.selected.size() >= maxSelectCount) {
			refreshGrid();
			if (previewAppear) {
				refreshPreview();
			} else
				refreshSelectedStrip();

			if (findViewById(R.id.layoutLoading) != null)
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);
			return;
		}

		// Auto mode fills the remaining cells in one loop without dialogs, accepting photos under
		// the minimum only if the last answer accepted one.
		if (autoFilling) {
			// fill every remaining cell without asking again
			boolean autoLowResAccepted = lowResAccepted;
			int count = 0;
			if (sel_sns_source == 0) {
				if (selAlbumId < 0)
					count = PhotoStore.photos.size();
				else
					count = PhotoStore.countPhotosInAlbum(selAlbumId);
			} else {
				count = SelectedPhotos.sources.elementAt(sel_sns_source).photoCount;
			}

			// Gallery photos are read through photoIndexes; SNS photos are read by position in the
			// source list.
			for (int idx = nextPhotoIndex; idx < count && (SelectedPhotos.selected.size() < maxSelectCount); idx++) {

				SelectedPhotos.SelectedPhoto phCellBuffer = new SelectedPhotos.SelectedPhoto();
				PhotoStore.PhotoEntry phot = null;
				ImageSources.Photo phto = null;
				if (sel_sns_source == 0) {
					phot = PhotoStore.photos.elementAt(photoIndexes.get(idx));
					phCellBuffer.sourceType = 0;
					phCellBuffer.photoId = phot.id;
				} else {
					phto = SelectedPhotos.sources.elementAt(sel_sns_source).photos.get(idx);
					phCellBuffer.sourceType = sel_sns_source;
					phCellBuffer.photoId = phto.id;
				}
				int phWidth = (sel_sns_source == 0 ? phot.width
						: phto.width);
				int phHeight = (sel_sns_source == 0 ? phot.height
						: phto.height);
				String ext = (sel_sns_source == 0 ? phot.extension
						: phto.extension);

				long phSize = (sel_sns_source == 0 ? phot.fileSize
						: 31457280L);
				int page = 0;
				int cell = 0;
				boolean checkAll = true;

				for (int i = 0; i < selectStatus.size(); i++) {
					checkAll = true;
					for (int j = 0; j < selectStatus.get(i).size(); j++) {
						if (selectStatus.get(i).get(j) == false) {
							page = i;
							cell = j;
							checkAll = false;
							break;
						}
					}
					if (checkAll == false)
						break;
				}

				int minPhWidth = sizeGrid.get(page).get(cell).first;
				int minPhHeight = sizeGrid.get(page).get(cell).second;

				if (!SelectedPhotos.contains(SelectedPhotos.selected, phCellBuffer)) {
					if (ext.toLowerCase().equals("jpg")
							|| ext.toLowerCase().equals("jpeg")
							|| ext.toLowerCase().equals("png")
							|| ext.toLowerCase().equals("heic")
							|| ext.toLowerCase().equals("heif")) {
						if (phWidth <= 13000
								&& phHeight <= 13000
								&& phSize <= 31457280L) {

							if (autoLowResAccepted
									|| phWidth >= minPhWidth
									&& phHeight >= minPhHeight) {
								if (sel_sns_source == 0)
									phot.selected = true;
								else
									Objects.requireNonNull(phto);
								phCellBuffer.page = page;
								phCellBuffer.slot = cell;
								// Photos accepted below the minimum are still flagged
								// lowResolution, so the preview marks them.
								phCellBuffer.lowResolution = phWidth < minPhWidth || phHeight < minPhHeight;
								SelectedPhotos.selected.add(phCellBuffer);

								selectStatus.get(page).set(cell, true);
								currentPage = page;

								if (previewAppear)
									showPage(currentPage);
							}
						}
					}
				}
				// findDataPosition gives the photo's row, and that row's count gives its header,
				// whose check is recomputed.
				updateGroupCheck(data.get(findDataPosition(idx)).count);
			}

			refreshGrid();
			if (previewAppear) {
				refreshPreview();
			} else
				refreshSelectedStrip();
			if (findViewById(R.id.layoutLoading) != null)
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);

			loadingHandler.removeMessages(0);
			autoFilling = false;
			return;
		}

		final SelectedPhotos.SelectedPhoto phCellBuffer = new SelectedPhotos.SelectedPhoto();
		PhotoStore.PhotoEntry phot = null;
		ImageSources.Photo phto = null;
		String path = "";

		if (sel_sns_source == 0) {
			phot = PhotoStore.photos.elementAt(photoIndexes.get(nextPhotoIndex));

			phCellBuffer.photoId = phot.id;
			phCellBuffer.sourceType = 0;

			if (phot.width == 0 || phot.height == 0) {
				phot.loadSize();
				phot.orientation = ImageUtils.readOrientation(phot.path);
			}
			path = phot.path;
		} else {
			phto = SelectedPhotos.sources.elementAt(sel_sns_source).photos.get(nextPhotoIndex);

			phCellBuffer.photoId = phto.id;
			phCellBuffer.sourceType = sel_sns_source;
			path = StoragePaths.sharePlatformDirs[phCellBuffer.sourceType] + phto.fileName;
		}
		int phWidth = (sel_sns_source == 0 ? phot.width
				: phto.width);
		int phHeight = (sel_sns_source == 0 ? phot.height
				: phto.height);
		String ext = (sel_sns_source == 0 ? phot.extension
				: phto.extension);

		long phSize = (sel_sns_source == 0 ? phot.fileSize
				: 31457280L);

		if (phCellBuffer.sourceType == 0)
			dialog.fromSns = false;
		else
			dialog.fromSns = true;

		int page = 0;
		int cell = 0;
		boolean checkAll = true;
		for (int i = 0; i < selectStatus.size(); i++) {
			checkAll = true;
			for (int j = 0; j < selectStatus.get(i).size(); j++) {
				if (selectStatus.get(i).get(j) == false) {
					page = i;
					cell = j;
					checkAll = false;
					break;
				}
			}
			if (checkAll == false)
				break;
		}

		final int page2 = page;
		final int cell2 = cell;

		int minPhWidth = sizeGrid.get(page).get(cell).first;
		int minPhHeight = sizeGrid.get(page).get(cell).second;
		final PhotoStore.PhotoEntry fphot = phot;
		final ImageSources.Photo fphto = phto;

		// Photos already selected, and unsupported ones, fall to the skip branches; only supported
		// photos reach the resolution test.
		if (!SelectedPhotos.contains(SelectedPhotos.selected, phCellBuffer)) {
			if ((ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png")
					|| ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif"))
					&& phWidth <= 13000 && phHeight <= 13000 && phSize <= 31457280L) {
				if (phWidth >= minPhWidth && phHeight >= minPhHeight) {
					if (phCellBuffer.sourceType == 0)
						phot.selected = true;
					else
						Objects.requireNonNull(phto);
					phCellBuffer.page = page2;
					phCellBuffer.slot = cell2;
					phCellBuffer.lowResolution = false;
					SelectedPhotos.selected.add(phCellBuffer);

					selectStatus.get(page2).set(cell2, true);
					currentPage = page2;

					showPage(currentPage);
					updateGroupCheck(data.get(findDataPosition(nextPhotoIndex)).count);
					nextPhotoIndex++;
					if (nextPhotoIndex >= photoCount
							|| SelectedPhotos.selected.size() >= maxSelectCount) {
						refreshGrid();
						if (previewAppear) {
							refreshPreview();
						} else
							refreshSelectedStrip();
						if (findViewById(R.id.layoutLoading) != null)
							findViewById(R.id.layoutLoading).setVisibility(
									View.GONE);

						loadingHandler.removeMessages(0);
						return;
					}
					fillSelection(nextPhotoIndex);
				} else {
					// The gallery photo is flagged before the question; the dismiss listener
					// clears the flag again when the user declines.
					if (phCellBuffer.sourceType == 0)
						PhotoStore.photos.elementAt(photoIndexes.get(nextPhotoIndex)).selected = true;
					else
						Objects.requireNonNull(SelectedPhotos.sources.elementAt(sel_sns_source).photos.get(nextPhotoIndex));

					dialog.minWidth = minPhWidth;
					dialog.minHeight = minPhHeight;
					dialog.imageWidth = phWidth;
					dialog.imageHeight = phHeight;
					dialog.paths.add(path);
					dialog.reasons.add("LOW");
				}
			} else {
				updateGroupCheck(data.get(findDataPosition(nextPhotoIndex)).count);
				nextPhotoIndex++;
				if (nextPhotoIndex >= photoCount
						|| SelectedPhotos.selected.size() >= maxSelectCount) {
					refreshSelectedStrip();
					refreshGrid();
					refreshPreview();
					if (findViewById(R.id.layoutLoading) != null)
						findViewById(R.id.layoutLoading).setVisibility(
								View.GONE);

					loadingHandler.removeMessages(0);
					return;
				}
				fillSelection(nextPhotoIndex);
			}

		} else {
			updateGroupCheck(data.get(findDataPosition(nextPhotoIndex)).count);
			nextPhotoIndex++;
			if (nextPhotoIndex >= photoCount
					|| SelectedPhotos.selected.size() >= maxSelectCount) {
				refreshGrid();
				if (previewAppear) {
					refreshPreview();
				} else
					refreshSelectedStrip();
				if (findViewById(R.id.layoutLoading) != null)
					findViewById(R.id.layoutLoading).setVisibility(View.GONE);

				loadingHandler.removeMessages(0);
				return;
			}
			fillSelection(nextPhotoIndex);
		}
		// Only the frame that queued a "LOW" photo has a path in its dialog, so only that frame
		// shows it; frames that recursed show nothing.
		if (dialog.paths.size() > 0) {
			dialog.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					ImageWarningDialog dialog = (ImageWarningDialog) dialogInterface;
					if (dialog.confirmed == true) {
						if (phCellBuffer.sourceType == 0)
							fphot.selected = true;
						else
							Objects.requireNonNull(fphto);
						phCellBuffer.page = page2;
						phCellBuffer.slot = cell2;
						phCellBuffer.lowResolution = true;
						SelectedPhotos.selected.add(phCellBuffer);

						selectStatus.get(page2).set(cell2, true);
						currentPage = page2;
						// Records the answer for the auto-fill branch, which runs next if "apply
						// to all" was chosen.
						lowResAccepted = true;
					} else {
						// On decline the cell is left empty and the photo is passed over; the walk
						// then continues with the next index.
						selectStatus.get(page2).set(cell2, false);
						if (phCellBuffer.sourceType == 0) fphot.selected = false;
						lowResAccepted = false;
					}
					updateGroupCheck(data.get(findDataPosition(nextPhotoIndex)).count);
					nextPhotoIndex++;
					if (dialog.applyToAll)
						autoFilling = true;
					else
						autoFilling = false;

					if (nextPhotoIndex >= photoCount
							|| SelectedPhotos.selected.size() >= maxSelectCount) {
						refreshGrid();
						if (previewAppear) {
							refreshPreview();
						} else
							refreshSelectedStrip();

						if (findViewById(R.id.layoutLoading) != null)
							findViewById(R.id.layoutLoading).setVisibility(View.GONE);

						loadingHandler.removeMessages(0);
						return;
					}
					fillSelection(nextPhotoIndex);
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode != RESULT_OK) {
			return;
		}

		if (requestCode == imageGallery) {
			// The returned table replaces selectStatus outright, so cells changed in the viewer
			// take effect here.
			selectStatus = (ArrayList<ArrayList<Boolean>>) data.getSerializableExtra("SelectStatus");
			refreshGrid();
			if (previewAppear) {
				refreshPreview();
			} else
				refreshSelectedStrip();
		} else if (requestCode == kakaoImages) {
			sel_sns_source = kakaoSource;

			titleText.setText("카카오스토리");
			layoutImage.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			layoutSubPhone.setVisibility(View.GONE);
			((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			layoutSnsBottom.setVisibility(View.GONE);
			photoIndexes.clear();

			for (int idx = 0; idx < SelectedPhotos.sources.elementAt(sel_sns_source).photos.size(); idx++) {
				photoIndexes.add(idx);
			}
			rebuildDisplayList(0);
		} else if (requestCode == googleImages) {
			sel_sns_source = googleSource;

			titleText.setText("구글드라이브");
			layoutImage.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			layoutSubPhone.setVisibility(View.GONE);
			((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			layoutSnsBottom.setVisibility(View.GONE);
			photoIndexes.clear();

			for (int idx = 0; idx < SelectedPhotos.sources.elementAt(sel_sns_source).photos.size(); idx++) {
				photoIndexes.add(idx);
			}
			rebuildDisplayList(0);
		} else if (requestCode == facebookImages) {
			sel_sns_source = facebookSource;

			titleText.setText("페이스북");
			layoutImage.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			layoutSubPhone.setVisibility(View.GONE);
			((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			layoutSnsBottom.setVisibility(View.GONE);
			photoIndexes.clear();

			for (int idx = 0; idx < SelectedPhotos.sources.elementAt(sel_sns_source).photos.size(); idx++) {
				photoIndexes.add(idx);
			}
			rebuildDisplayList(0);
		} else if (requestCode == instagramImages) {
			sel_sns_source = instagramSource;

			titleText.setText("인스타그램");
			layoutImage.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			layoutSubPhone.setVisibility(View.GONE);
			((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			layoutSnsBottom.setVisibility(View.GONE);
			photoIndexes.clear();

			for (int idx = 0; idx < SelectedPhotos.sources.elementAt(sel_sns_source).photos.size(); idx++) {
				photoIndexes.add(idx);
			}
			rebuildDisplayList(0);
		}
	}

	@Override
	public void onBackPressed() {
		ConfirmDialog3 cDialog = new ConfirmDialog3(this, "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
		cDialog.show();
		cDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				ConfirmDialog3 confirmDialog3 = (ConfirmDialog3) dialog;
				if (confirmDialog3.confirmed) {
					Intent intent = new Intent(IxriTraSelectImageActivity.this,IxriTraDesignSelectActivity.class);
					intent.putExtra("Product",project.pageSpacing);
					intent.putExtra("Product_Name",productName);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
					SelectedPhotos.selected.clear();
					clearSavedSelection();
				}
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// After the first resume, photos are reloaded, and the album list is rebuilt only when
		// reloadPhotos reports true.
		if (!resumeSkipped) {
			if (reloadPhotos())
				buildAlbumList();
		} else {
			resumeSkipped = false;
		}
	}

	public boolean snsMenuOpen = false;
	/**
	 * Rebuilds the album list, with "all photos" first and then one item per album, each tagged
	 * with its album id. Clicking an item switches the grid to gallery photos of that album. The
	 * build also clicks the item for the current album, which fills the grid.
	 */
	public final void buildAlbumList() {
		layoutList.removeAllViews();

		final int size = PhotoStore.albums.size();

		LayoutInflater inflater = LayoutInflater.from(this);
		for (int idx = 0; idx < size + 1; idx++) {
			final View v = inflater.inflate(R.layout.selgallery_item, null);
			int albumId;
			if (idx == 0) {
				((TextView) v.findViewById(R.id.txtGalleryName)).setText("모든 사진");
				TextView pictureCount = (TextView) v.findViewById(R.id.txtTotalCount);
				StringBuilder countString = new StringBuilder();
				// The "all photos" item counts every photo and uses the first album's cover as its
				// picture.
				ViewTextUtil.appendSizeAndSet(PhotoStore.photos, countString, "장", pictureCount);

				if (PhotoStore.albums.size() > 0) {
					PhotoStore.PhotoAlbum albm = PhotoStore.albums.elementAt(0);
					try {
						String uri = "file://" + PhotoStore.getPhoto(albm.coverPhotoId).path;

						imageLoader.displayImage(uri, (ImageView) v
								.findViewById(R.id.imgGalleryPhoto), displayOptions, null);

					} catch (Exception e) {

					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
				// -1 marks "all photos" for the click handlers, which then skip the album filter.
				albumId = -1;

			} else {
				PhotoStore.PhotoAlbum albm = PhotoStore.albums.elementAt(idx - 1);

				albumId = albm.id;
				((TextView) v.findViewById(R.id.txtGalleryName)).setText(albm.name);
				TextView albumPhotoCount = (TextView) v.findViewById(R.id.txtTotalCount);
				ProgressTextFormatter.appendAndSetText(new StringBuilder(), albm.photoCount, "장", albumPhotoCount);
				try {
					String uri = "file://" + PhotoStore.getPhoto(albm.coverPhotoId).path;
					imageLoader.displayImage(uri, (ImageView) v.findViewById(R.id.imgGalleryPhoto), displayOptions, null);

				} catch (Exception e) {

				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
			v.setTag(albumId);	// the id value of gallery is set as tag

			// Filters PhotoStore.photos by album id into photoIndexes, returns the grid to the
			// gallery source and the top, and rebuilds it in the current sort order. An album id
			// that no longer resolves leaves the grid unchanged.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selAlbumId = (Integer) v.getTag();
					layoutSubPhone.setVisibility(View.GONE);
					((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					layoutSnsBottom.setVisibility(View.GONE);
					if (selAlbumId >= 0) {
						selectedAlbum = PhotoStore.getAlbum(selAlbumId);
						if (selectedAlbum == null)
							return;
						titleText.setText(selectedAlbum.name);
					} else {
						titleText.setText("모든 사진");
					}

					photoIndexes.clear();
					int photoCount = PhotoStore.photos.size();
					for (int i = 0; i < photoCount; i++) {
						PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(i);
						if (selAlbumId < 0 || photo.albumId == selAlbumId) {
							photoIndexes.add(i);
						}
					}
					snsMenuOpen = false;
					sel_sns_source = 0;

					recyclerView.scrollToPosition(0);
					rebuildDisplayList(sortOrder);
				}
			});

			// The handler reads the album id from the clicked view's tag, so the view this returns
			// must carry the id.
			ThumbnailLoader.tagAndFind(albumId,
					v.findViewById(R.id.imgGalleryPhoto), v, R.id.imgGalleryPhoto).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selAlbumId = (Integer) v.getTag();
					layoutSubPhone.setVisibility(View.GONE);
					((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					layoutSnsBottom.setVisibility(View.GONE);
					if (selAlbumId >= 0) {
						selectedAlbum = PhotoStore.getAlbum(selAlbumId);
						if (selectedAlbum == null)
							return;
						titleText.setText(selectedAlbum.name);
					} else {
						titleText.setText("모든 사진");
					}

					photoIndexes.clear();
					int photoCount = PhotoStore.photos.size();
					for (int i = 0; i < photoCount; i++) {
						PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(i);
						if (selAlbumId < 0 || photo.albumId == selAlbumId) {
							photoIndexes.add(i);
						}
					}
					snsMenuOpen = false;
					sel_sns_source = 0;

					recyclerView.scrollToPosition(0);
					rebuildDisplayList(sortOrder);

				}
			});

			// on the first build the "all photos" entry is selected, later the current album again
			if ((!bFirst && selAlbumId >= 0) || idx != 0) {
				if (albumId == selAlbumId) {
					v.callOnClick();
				}
			} else {
				v.callOnClick();
				bFirst = false;
			}

			if (idx == size)
				v.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);

			// add the item to the album list
			layoutList.addView(v, -1, -2);
		}
	}

	/**
	 * Downloads a file to filePath unless it already exists. It shows the "applying" overlay and
	 * blocks photo taps while running, then refreshes the preview so the new thumbnail appears.
	 */
	public class ImageDownloadTask extends AsyncTask<Void, Void, Void> {
		/** The screen the task runs for. */
		public IxriTraSelectImageActivity activity() {
			return IxriTraSelectImageActivity.this;
		}

		public String url;
		public String filePath;
		@Override
		public Void doInBackground(Void... arg0) {
			File target = new File(filePath);
			if (target.exists() != true) {
				FileDownloader.download(url, filePath);
			}
			return null;
		}

		public ImageDownloadTask(String url, String originPath) {
			this.url = url;
			this.filePath = originPath;
		}

		@Override
		public void onPostExecute(Void arg0) {
			super.onPostExecute(arg0);
			refreshPreview();
			if (findViewById(R.id.applyLayout) != null)
				findViewById(R.id.applyLayout).setVisibility(View.GONE);
			applyingHandler.removeMessages(0);
			clicking = true;
			runOnUiThread(new DownloadFinishedRunnable(this));
		}

		@Override
		public void onPreExecute() {
			if (findViewById(R.id.applyLayout) != null)
				findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
			// Starts the overlay animation, which reschedules itself until onPostExecute removes
			// its message.
			applyingHandler.sendEmptyMessage(0);

			clicking = false;
		}

	}

	/**
	 * Twelve-frame overlay animation at 100 ms per frame. The frame is incremented before drawing,
	 * so the first message shows copying_02. Without imgApplying on screen it stops without
	 * rescheduling.
	 */
	public Handler applyingHandler = new Handler() {
		public int frame = 0;

		@Override
		public void handleMessage(Message msg) {
			if (findViewById(R.id.imgApplying) == null)
				return;
			if (++frame == 12)
				frame = 0;

			switch (frame) {
			case 0:
				((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_01);
				break;
			case 1:
				((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_02);
				break;
			case 2:
				((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_03);
				break;
			case 3:
				((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_04);
				break;
			case 4:
				((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_05);
				break;
			case 5:
				((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_06);
				break;
			case 6:
				((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_07);
				break;
			case 7:
				((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_08);
				break;
			case 8:
				((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_09);
				break;
			case 9:
				((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_10);
				break;
			case 10:
				((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_11);
				break;
			case 11:
				((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_12);
				break;

			default:
				break;
			}

			applyingHandler.sendEmptyMessageDelayed(0, 100);
		}
	};

	/**
	 * Rebuilds the grid rows from photoIndexes. Gallery photos are sorted by creation time, hidden
	 * photos are skipped, and photos are grouped under a date header each time their date text
	 * changes. SNS photos get flat rows without headers. Ends by refreshing the grid and the
	 * active bottom view.
	 */
	public final void rebuildDisplayList(int order) {
		data.clear();

		if (sel_sns_source == 0) {
			if (order == 0)
				Collections.sort(photoIndexes, new Comparator() {
					@Override
					public int compare(Object o1, Object o2) {
						Integer x1 = (Integer) o1;
						Integer x2 = (Integer) o2;

						// Order 0 compares the second photo to the first, giving newest first;
						// order 1 gives oldest first.
						return PhotoStore.photos.elementAt(x2).createdAt.compareTo(PhotoStore.photos.elementAt(x1).createdAt);
					}
				});
			else if (order == 1)
				Collections.sort(photoIndexes, new Comparator() {
					@Override
					public int compare(Object o1, Object o2) {
						Integer x1 = (Integer) o1;
						Integer x2 = (Integer) o2;

						return PhotoStore.photos.elementAt(x1).createdAt.compareTo(PhotoStore.photos.elementAt(x2).createdAt);
					}
				});

			String lastDate = "-1";
			int lastYear = 0;
			SelectableItem<Integer> category = null;
			int gPos = -1;
			String date = "";

			for (int idx = 0; idx < photoIndexes.size(); idx++) {

				Boolean isAlive = PhotoStore.photos.elementAt(photoIndexes.get(idx)).visible;
				if (isAlive != null) {
					if (!isAlive) {
						continue;
					}
				}

				String dateRaw = PhotoStore.photos.elementAt(photoIndexes.get(idx)).dateText;

				// A new header starts only when the date text differs from the previous photo's,
				// so headers follow the sorted order.
				if (!lastDate.equals(dateRaw)) {
					// a new date starts a new header
					date = "촬영일 없음";
					// Empty dates and the epoch date keep the "no date" label. Dates split on "."
					// or else "-"; the year is shown only when it differs from the previous dated
					// header's year, and today and yesterday get their own labels.
					if (!(dateRaw.equals("")) && !(dateRaw.equals("1970.1.1"))) {
						String[] parts = dateRaw.split("\\.");
						if (parts.length < 3)
							parts = dateRaw.split("-");
						if (parts.length >= 3) {
							int year = Integer.valueOf(parts[0]);
							int month = Integer.valueOf(parts[1]);
							int day = Integer.valueOf(parts[2]);
							String dayw = DateTextUtil.dayOfWeek(year, month, day, new StringBuilder(), "요일");
							if (lastYear == year)
								date = String.format("%d월 %d일 %s", (month), (day),
										dayw);
							else
								date = String.format("%d년 %d월 %d일 %s", year,
										(month), (day), dayw);

							lastYear = year;
						}
					}

					if (dateRaw.equals(ImageUtils.todayString())) {
						date = "오늘";
					} else if (dateRaw.equals(ImageUtils.yesterdayString())) {
						date = "어제";
					}

					// The previous group is complete here, so its check state can be computed;
					// the last group's is computed after the loop.
					if (gPos != -1) {
						updateGroupCheck(gPos);
					}

					category = new SelectableItem<Integer>(0, 1, date);
					data.add(category);
					gPos = data.size() - 1;
					lastDate = dateRaw;
				}

				SelectableItem<Integer> entry = new SelectableItem<Integer>(photoIndexes.get(idx), 2, date, gPos);

				data.add(entry);
				// Stored so the strip's remove listener can find this photo's row and header.
				PhotoStore.photos.elementAt(photoIndexes.get(idx)).listPosition = data.size() - 1;
				if (date != null) {
					// Header rows list their photo rows' positions; toggleGroup relies on those
					// rows directly following the header.
					category.selectedIndices.add(data.size() - 1);
				}

			}
			if (gPos != -1) {
				updateGroupCheck(gPos);
			}

		} else {
			for (int idx = 0; idx < photoIndexes.size(); idx++) {
				SelectableItem<Integer> entry = new SelectableItem<Integer>(photoIndexes.get(idx), 2, "");
				data.add(entry);
			}
		}

		refreshGrid();
		if (previewAppear) {
			layoutPreview.setVisibility(View.VISIBLE);
			layoutBottom.setVisibility(View.GONE);
			previewToggle.setBackgroundResource(R.drawable.btn_up);
			previewToggle.setVisibility(View.VISIBLE);
			refreshPreview();
		} else {
			layoutPreview.setVisibility(View.GONE);
			layoutBottom.setVisibility(View.VISIBLE);
			previewToggle.setBackgroundResource(R.drawable.btn_down);
			previewToggle.setVisibility(View.VISIBLE);
			refreshSelectedStrip();
		}
	}

	/**
	 * Marks a header checked only when every photo in its group is selected for the current
	 * source; the scan stops at the first unselected photo. A group with no photos counts as
	 * checked.
	 */
	public final void updateGroupCheck(int gmPos) {
		SelectableItem<Integer> parentGroup = data.get(gmPos);

		int idx;
		for (idx = 0; idx < parentGroup.selectedIndices.size(); idx++) {
			int imgIdx = data.get(parentGroup.selectedIndices.get(idx)).data.intValue();
			int sns_source = sel_sns_source;
			Long imgId = sns_source == 0 ? PhotoStore.photos.elementAt(imgIdx).id
					: SelectedPhotos.sources.elementAt(sns_source).photos.elementAt(imgIdx).id;

			int idx2 = -1;
			for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
				if (SelectedPhotos.selected.get(i).photoId.equals(imgId) && SelectedPhotos.selected.get(i).sourceType == sns_source) {
					idx2 = i;
					break;
				}
			}
			if (idx2 < 0) {
				break;
			}
		}
		parentGroup.checked = idx == parentGroup.selectedIndices.size();
	}

	// position in the display list of the photo at the given index of photoIndexes
	public final int findDataPosition(int index) {
		int position = 0;
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).itemType == 2 && photoIndexes.get(index).equals(data.get(i).data)) {
				position = i;
				break;
			}
		}
		return position;
	}

	/**
	 * Unchecking a checked header deselects each selected photo in the rows right after it.
	 * Checking an unchecked one starts AutoSelectTask on the group, unless the selection is
	 * already full.
	 */
	public static void toggleGroup(IxriTraSelectImageActivity _this, int mPos) {
		SelectableItem<Integer> parentGroup = _this.photoAdapter.getData().get(mPos);

		if (parentGroup.selectedIndices.size() == 0) {
			return;
		}
		if (parentGroup.checked) {
			parentGroup.checked = false;

			PhotoStore.PhotoEntry photo1 = null;
			ImageSources.Photo photo2 = null;
			Long photoId = null;
			// Rows mPos + 1 to mPos + size are the group's photos, as rebuildDisplayList lays them
			// out.
			for (int i = 1; i <= parentGroup.selectedIndices.size(); i++) {
				int thisImgIdx = _this.photoAdapter.getData().get(mPos + i).data;

				// 값 설정
				if (_this.sel_sns_source == 0) {

					photo1 = PhotoStore.photos.elementAt(thisImgIdx);
					photoId = photo1.id;

				} else {

					photo2 = SelectedPhotos.sources.elementAt(_this.sel_sns_source).photos.elementAt(thisImgIdx);
					photoId = photo2.id;
				}


				int idx2 = -1;

				// 이미 선택된 사진 찾을 때
				for (int j = 0; j < SelectedPhotos.selected.size(); j++) {

					if (SelectedPhotos.selected.get(j).photoId.equals(photoId) && SelectedPhotos.selected.get(j).sourceType == _this.sel_sns_source) {
						idx2 = j;
						break;
					}
				}


				if (idx2 >= 0) {
					final SelectedPhotos.SelectedPhoto selPhotoBuff = SelectedPhotos.selected.get(idx2);

					// 선택 해제할 때
					if ((selPhotoBuff.sourceType == 0)) {
						photo1.selected = false;
					} else
						Objects.requireNonNull(photo2);

					SelectedPhotos.remove(SelectedPhotos.selected, selPhotoBuff);
					_this.selectStatus.get(selPhotoBuff.page).set(selPhotoBuff.slot, false);
					if (_this.previewAppear) {
						_this.showPage(selPhotoBuff.page);
						_this.refreshPreview();
					} else
						_this.refreshSelectedStrip();
				}
			}
			_this.refreshGrid();
		} else {
			// The group check is recomputed by AutoSelectTask.onPostExecute once the adding ends.
			if (SelectedPhotos.selected.size() != _this.maxSelectCount) {
				_this.pendingGroup = parentGroup;
				_this.pendingAutoCount = parentGroup.selectedIndices.size();

				final AutoSelectTask autoSelect = _this.new AutoSelectTask();
				autoSelect.execute();
			} else {
				_this.showMessageDialog((_this.maxSelectCount) + "장의 사진을 선택해 주십시오.");
			}
		}
	}
}
