/*
 * Lets the user fill the photo slots of a calendar product from the device gallery or from one of
 * four SNS sources (KakaoStory, Google Drive, Facebook, Instagram), previews each calendar page
 * with the chosen photos, and hands the result to the editing screen. Photos sit in a three-column
 * RecyclerView grid, grouped under date headers. Taps, group toggles and the all-select button put
 * photos into the first free slot tracked by selectStatus and record them in
 * SelectedPhotos.selected; the minimum pixel sizes in pageSizes decide when a low-resolution
 * warning appears. After each change, setupRecycler refreshes the grid, and then either
 * refreshPages redraws the CalendarPagesAdapter previews or refreshSelectedBar updates the strip
 * of chosen photos. On start, galleryHandler and then layoutHandler wait for the photos and the
 * layout before the album list is filled, and proceedToMakeProduct finally turns the slot map into
 * product.pages.
 */
package fenralix.app.newcalendar;

import app.aluminum.util.CountTextFormatter;
import app.aluminum.util.ImageHelper;
import app.aluminum.util.ItemGrouper;
import app.aluminum.util.ModelNameUtil;
import app.aluminum.util.ThumbnailLoader;
import app.aluminum.util.ViewTextUtil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import decoration.DividerDecoration;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import dd.ItemActionListener;

import app.aluminum.util.ProgressTextFormatter;

import calendar.CalendarProduct;
import calendar.CalendarImage;

import app.book.model.ImageSources.Photo;
import app.book.model.SelectedPhotos;
import app.book.model.SelectedPhotos.SelectedPhoto;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Vector;

import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import common.CalendarUtils;
import app.storage.StoragePaths;

import app.upload.ConfirmDialog3;
import app.upload.ImageWarningDialog;
import app.upload.ProgressDialog;

import app.net.RequestParam;

import app.cydavan.ui.AntiAliasPaint;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import fenralix.app.R;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.gallery.BaseHeaderAdapter;
import fenralix.app.gallery.ImageZoomViewerActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.pelredor.PelreDorBaseActivity;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.PhotoStore.PhotoAlbum;
import fenralix.app.pelredor.PhotoStore.PhotoEntry;
import fenralix.app.utils.HorizontalListView;
import fenralix.app.utils.OneFlingGallery;

import app.net.ApiParam;

import app.photoframe.model.IntPair;
import app.photoframe.model.SelectableItem;

import calendarlayout.LayoutInfo;

import app.net.InstagramApiClient;

import app.mivavex.page.ImageItem;

import app.search.SelPhotoAdapter;

/**
 * Holds all the selection state for one calendar product. SelectedPhotos.selected and PhotoStore
 * are reached through static members, so the selection outlives a single call chain here and is
 * cleared explicitly in onBackPressed and by the remove-all button.
 */
public class CalendarSelectImageActivity extends PelreDorBaseActivity
	implements View.OnClickListener {
	/**
	 * Calendar pages read by index in onCreate, getView and getItem. The field is static and never
	 * assigned here, so it has to be filled before this activity is created.
	 */
	public static Vector<CalendarPage> calendarPages;
	/**
	 * Date header whose member photos AutoSelectTask is placing; toggleGroup sets it together with
	 * pendingCount.
	 */
	public SelectableItem<Integer> pendingGroup;
	public LinearLayout layoutList;
	public LinearLayout layoutLoading;
	public LinearLayout layoutSnsBottom;
	public LinearLayout layoutBottom;
	public TextView titleText;
	public RelativeLayout layoutSubPhone;
	public RecyclerView recyclerView;
	public RelativeLayout layoutImage;
	public BaseHeaderAdapter<SelectableItem<Integer>> photoAdapter;
	/**
	 * Number of photos in the active source or album, set by the all-select button; selectFrom
	 * stops once currentIndex reaches it.
	 */
	public int itemCount;
	/**
	 * Album id chosen in populateGalleries. A negative value means all photos, because row 0 of
	 * the album list is tagged -1.
	 */
	public int selectedGalleryId;
	public PhotoAlbum selectedGallery;
	public CalendarProduct product;
	public RelativeLayout layoutPreview;
	public RelativeLayout previewToggle;
	public OneFlingGallery galleryView;
	public CalendarPagesAdapter pageAdapter;
	public TextView pageTitle;
	/**
	 * Total number of photos the product takes. The add paths compare the size of
	 * SelectedPhotos.selected against it, and btnNext asks for confirmation when the two differ.
	 */
	public int imageLimit;
	public LayoutInfo layoutSpec;
	/**
	 * Source numbers index SelectedPhotos.sources and are stored in sourceType; 0 is the device
	 * gallery, read through PhotoStore.
	 */
	public int kakaoSource = 1;
	public int googleSource = 2;
	public int facebookSource = 3;
	public int instagramSource = 4;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult: 10 is the zoom
	 * viewer, and 21 to 24 are the four SNS login screens.
	 */
	public int galleryRequest = 10;
	public int kakaoRequest = 21;
	public int googleRequest = 22;
	public int facebookRequest = 23;
	public int instagramRequest = 24;
	/**
	 * Active photo source; 0 means PhotoStore, and any other value is an index into
	 * SelectedPhotos.sources.
	 */
	public int sourceType = 0;
	/**
	 * Flat grid model: date headers (type 1), each followed by its photos (type 2). A photo item's
	 * data is an index into the active source, and a header's selectedIndices lists the positions
	 * of its members.
	 */
	public List<SelectableItem<Integer>> listItems = new ArrayList<>();
	/**
	 * 0 sorts newest first and 1 oldest first, in the same order as sortNames and the which index
	 * from the sort dialog.
	 */
	public int sortMode = 0;
	public String[] sortNames = {"생성일 최신순", "생성일 오래된순"};
	/**
	 * Positions in PhotoStore.photos or in the active SNS photo list, kept in display order after
	 * sortItems.
	 */
	public ArrayList<Integer> imageIndexes = new ArrayList<>();
	public boolean previewVisible = true;
	/**
	 * For each visible page and each slot, the minimum width (first) and height (second) in pixels
	 * a photo needs to avoid the low-resolution flag. It is built in onCreate alongside
	 * selectStatus and indexed the same way.
	 */
	public ArrayList<ArrayList<IntPair>> pageSizes = new ArrayList<>();
	/**
	 * Visible page shown in the preview gallery; after a photo is placed it moves to the next page
	 * once the current one has no free slot.
	 */
	public int currentPage = 0;
	/**
	 * Calendar page count from the product; proceedToMakeProduct builds one list per calendar
	 * page.
	 */
	public int totalPages = 0;
	/**
	 * Number of preview items, and of selectStatus and pageSizes rows.
	 */
	public int visiblePages = 0;
	/**
	 * When set, AutoSelectTask and selectFrom place the remaining photos without stopping for
	 * warning dialogs; it is set from a dialog's applyToAll.
	 */
	public boolean autoFilling = false;
	/**
	 * Lets the autofill loop in selectFrom accept photos below the slot minimum. It is set when
	 * the user confirms a low-resolution warning and cleared when they decline.
	 */
	public boolean forceMatch = false;
	/**
	 * Position in imageIndexes that selectFrom is handling; the dialog dismiss listener advances
	 * it.
	 */
	public int currentIndex = 0;
	/**
	 * False while an ImageDownloadTask runs; photo taps are ignored until it becomes true again.
	 */
	public boolean applyReady = true;
	/**
	 * True until populateGalleries has auto-clicked the all-photos row once.
	 */
	public boolean firstOpen = true;
	/**
	 * True while the source chooser is shown; a second tap on the title or phone button closes it.
	 */
	public boolean sourceOpen = false;
	/**
	 * Set by a header long press so that the next photo long-press callback only clears it and
	 * does not open the viewer.
	 */
	public boolean longPressed = false;
	/**
	 * Members of pendingGroup still to handle. AutoSelectTask takes member size − pendingCount, so
	 * members are handled front to back: with 5 members, counts 5, 4, …, 1 give indices 0 to 4.
	 */
	public int pendingCount = 0;
	/**
	 * Skips the first onResume, because onCreate's handler chain already loads the photos.
	 */
	public boolean skipResume = true;
	/**
	 * Cap on the number of Instagram images collected. It is raised to the current count plus 100
	 * when the grid is scrolled to the bottom.
	 */
	public int instagramLimit = 96;
	/**
	 * True while an InstagramMediaTask is fetching, so the scroll listener does not start a second
	 * one.
	 */
	public Boolean instagramLoading = Boolean.FALSE;
	public String instagramToken = "";
	/**
	 * Parallel lists filled by InstagramMediaTask, one entry per collected image; the same index
	 * in each list describes the same image.
	 */
	public ArrayList<String> mediaIds = new ArrayList<>();
	public ArrayList<String> mediaUrls = new ArrayList<>();
	public ArrayList<String> mediaLinks = new ArrayList<>();
	public ArrayList<String> mediaDates = new ArrayList<>();
	public ArrayList<Integer> mediaHeights = new ArrayList<>();
	public ArrayList<Integer> mediaWidths = new ArrayList<>();
	/**
	 * Second stage of start-up. It retries every 50 ms until layoutImage has a width, then loads
	 * the photos, fills the album list, hides the loading view and calls onGalleryReady.
	 */
	public final Handler layoutHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (CalendarSelectImageActivity.this.layoutImage.getWidth() <= 0) {
				CalendarSelectImageActivity.this.layoutHandler.sendEmptyMessageDelayed(0, 50L);
			} else {
				CalendarSelectImageActivity.this.reloadPhotos();
				CalendarSelectImageActivity.this.populateGalleries();
				// Removes loadingHandler's pending message 0, so it does not run after loading has
				// ended.
				CalendarSelectImageActivity.this.loadingHandler.removeMessages(0);
				CalendarSelectImageActivity.this.layoutLoading.setVisibility(View.GONE);
				CalendarSelectImageActivity.this.onGalleryReady();
			}
			return true;
		}
	});
	/**
	 * First stage, started from onCreate. It polls every 50 ms until the base activity's loaded
	 * photo count equals its total count, then hands over to layoutHandler.
	 */
	public final Handler galleryHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (PelreDorBaseActivity.loadedPhotoCount != PelreDorBaseActivity.totalPhotoCount) {
				CalendarSelectImageActivity.this.galleryHandler.sendEmptyMessageDelayed(0, 50L);
			} else {
				CalendarSelectImageActivity.this.layoutHandler.sendEmptyMessage(0);
			}
			return true;
		}
	});
	// Cycles the "applying" animation frames while a download is running
	public Handler spinnerHandler = new Handler() {
		// Frame counter. It is incremented before a frame is chosen, so the first message shows
		// copying_02, and the value wraps from 12 back to 0.
		public int spinnerIndex = 0;

		@Override
		public void handleMessage(Message msg) {
			// Returns without rescheduling once imgApplying is no longer found, which ends the
			// loop. Otherwise the loop runs until removeMessages(0) is called.
			if (CalendarSelectImageActivity.this.findViewById(R.id.imgApplying) == null) {
				return;
			}
			this.spinnerIndex++;
			if (this.spinnerIndex == 12) {
				this.spinnerIndex = 0;
			}
			switch (this.spinnerIndex) {
				case 0:
					((ImageView) CalendarSelectImageActivity.this.findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_01);
					break;
				case 1:
					((ImageView) CalendarSelectImageActivity.this.findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_02);
					break;
				case 2:
					((ImageView) CalendarSelectImageActivity.this.findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_03);
					break;
				case 3:
					((ImageView) CalendarSelectImageActivity.this.findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_04);
					break;
				case 4:
					((ImageView) CalendarSelectImageActivity.this.findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_05);
					break;
				case 5:
					((ImageView) CalendarSelectImageActivity.this.findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_06);
					break;
				case 6:
					((ImageView) CalendarSelectImageActivity.this.findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_07);
					break;
				case 7:
					((ImageView) CalendarSelectImageActivity.this.findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_08);
					break;
				case 8:
					((ImageView) CalendarSelectImageActivity.this.findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_09);
					break;
				case 9:
					((ImageView) CalendarSelectImageActivity.this.findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_10);
					break;
				case 10:
					((ImageView) CalendarSelectImageActivity.this.findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_11);
					break;
				case 11:
					((ImageView) CalendarSelectImageActivity.this.findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_12);
					break;
				default:
					break;
			}
			// Reschedules itself every 100 ms, so the 12 frames make a 1.2-second cycle.
			CalendarSelectImageActivity.this.spinnerHandler.sendEmptyMessageDelayed(0, 100L);
		}
	};

	/**
	 * Feeds the page preview gallery. getView builds each view as a fresh bitmap: the design
	 * overlay first, then the selected photos cropped into their slots, then a product-specific
	 * shadow.
	 */
	public class CalendarPagesAdapter extends BaseAdapter {
		public int padding = 0;
		public Context context;
		public CalendarProduct calendar;

		public CalendarPagesAdapter(Context c, CalendarProduct calendar) {
			this.context = c;
			this.calendar = calendar;
			// 35 dp of horizontal padding is applied around each preview image.
			this.padding = FileDownloader.dpToPx(c, 35.0F);
		}

		/**
		 * One item per visible page, so paired products show half as many items as they have
		 * calendar pages.
		 */
		@Override
		public int getCount() {
			return CalendarSelectImageActivity.this.visiblePages;
		}

		/**
		 * For the paired codes 21, 22, 23, 24, 27 and 33, position 0 maps to calendar page 0 and
		 * later positions map to (position-1)*2+1, so position 3 gives page 5. Other products
		 * return the position itself.
		 */
		@Override
		public Object getItem(int position) {
			switch (CalendarSelectImageActivity.this.product.productCode) {
				case 21:
				case 22:
				case 23:
				case 24:
				case 27:
				case 33:
					if (position == 0) {
						return CalendarSelectImageActivity.calendarPages.get(position);
					}
					return CalendarSelectImageActivity.calendarPages.get((position - 1) * 2 + 1);
				default:
					return position;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = new ImageView(this.context);
			int code = CalendarSelectImageActivity.this.product.productCode;
			// Same mapping as getItem: for a paired code, position 2 draws calendar page 3.
			int calendarPageIndex = code != 21 && code != 22 && code != 23 && code != 24 && code != 27 && code != 33
					? position
					: position == 0 ? 0 : (position - 1) * 2 + 1;
			CalendarPage calendarPage = CalendarSelectImageActivity.calendarPages.get(calendarPageIndex);
			ArrayList<ImageItem> photos = new ArrayList<>();
			ArrayList<SelectedPhoto> selectedPhotos = new ArrayList<>();
			// Builds one entry per slot, in slot order. Each entry is the selection whose page
			// equals this preview position and whose slot equals m, or null. Selections store the
			// visible page index, just as selectStatus rows do.
			for (int m = 0; m < calendarPage.slots.size(); m++) {
				boolean found = false;
				for (int k = 0; k < SelectedPhotos.selected.size(); k++) {
					SelectedPhoto selItem = SelectedPhotos.selected.get(k);
					if (selItem.page == position && selItem.slot == m) {
						selectedPhotos.add(selItem);
						found = true;
						break;
					}
				}
				if (!found) {
					selectedPhotos.add(null);
				}
			}
			// Turns the selections into ImageItems. Device photos are looked up in PhotoStore by
			// id; SNS photos are found by index in their source list.
			for (int l = 0; l < selectedPhotos.size(); l++) {
				if (selectedPhotos.get(l) == null) {
					photos.add(null);
				} else {
					SelectedPhoto selItem = selectedPhotos.get(l);
					ImageItem item = new ImageItem();
					item.lowResolution = selItem.lowResolution;
					int source = selItem.sourceType;
					if (source == 0) {
						PhotoEntry pEntry = PhotoStore.getPhoto(selItem.photoId);
						String path = pEntry.path;
						if (path != null) {
							item.path = path;
						}
						item.id = pEntry.id;
						item.fromSns = false;
						item.prepare();
					} else {
						// photoId is used as a position in the source list; an id at or past the
						// list size gives an empty slot instead of an exception.
						if (SelectedPhotos.sources.elementAt(source).photos.size() <= selItem.photoId.intValue()) {
							photos.add(null);
							continue;
						}
						Photo sPhoto = SelectedPhotos.sources.elementAt(selItem.sourceType).photos.elementAt(selItem.photoId.intValue());
						// SNS photos are drawn from the local copy in the platform's share
						// directory; the '_.jpg' suffix is added in the drawing loop below.
						String path = StoragePaths.sharePlatformDirs[selItem.sourceType] + sPhoto.fileName;
						if (path != null) {
							item.path = path;
						}
						item.id = sPhoto.id;
						item.fromSns = true;
					}
					photos.add(item);
				}
			}
			CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
			int productCode = activity.product.productCode;
			String shadowName = "";
			int monthLabel = 12;
			String overlayImage;
			// Chooses overlayImage: the design page whose label matches this preview's page type
			// and month, with its layout file name turned into a thumbnail name. If no label
			// matches, overlayImage stays empty.
			found:
			{
				int monthIndex;
				search:
				{
					if (productCode != 21 && productCode != 22 && productCode != 23 && productCode != 24
							&& productCode != 27 && productCode != 33) {
						// Products whose key contains 'S' advance one month per position:
						// startMonth 1 and position 5 give (1+5-1)%12 = 5. A result of 0 keeps the
						// default label 12.
						if (CalendarUtils.productKey(productCode).contains("S")) {
							int month = (this.calendar.startMonth + position - 1) % 12;
							if (month != 0) {
								monthLabel = month;
							}
						} else {
							// Other products give two positions the same month: an odd position is
							// raised to the next even one, so with startMonth 3, positions 1 and 2
							// both give (1+3-1)%12 = 3. The raised position is only used for this
							// label.
							int startMonth;
							if (position % 2 == 1) {
								startMonth = this.calendar.startMonth;
								position++;
							} else {
								startMonth = this.calendar.startMonth;
							}
							int month = (position / 2 + startMonth - 1) % 12;
							if (month != 0) {
								monthLabel = month;
							}
						}
						// Page type 1 matches 'cover', type 8 the two-digit month plus A (month 3
						// gives '03A'), type 9 the same with B, and type 3 'epilog'. The first
						// match in design order wins.
						for (monthIndex = 0; monthIndex < this.calendar.design.pages.size(); monthIndex++) {
							int pageType = calendarPage.pageType;
							if (pageType == 1) {
								if (this.calendar.design.pages.get(monthIndex).label.equals("cover")) {
									break search;
								}
							} else if (pageType == 8) {
								String label = String.format(Locale.US, "%02d", new Object[]{monthLabel}) + "A";
								if (this.calendar.design.pages.get(monthIndex).label.equals(label)) {
									break search;
								}
							} else if (pageType == 9) {
								String label = String.format(Locale.US, "%02d", new Object[]{monthLabel}) + "B";
								if (this.calendar.design.pages.get(monthIndex).label.equals(label)) {
									break search;
								}
							} else if (pageType == 3 && this.calendar.design.pages.get(monthIndex).label.equals("epilog")) {
								break search;
							}
						}
						overlayImage = "";
						break found;
					}
					// Paired products use one month per position and search only the cover and
					// A-side labels.
					int month = (this.calendar.startMonth + position - 1) % 12;
					if (month != 0) {
						monthLabel = month;
					}
					for (monthIndex = 0; monthIndex < this.calendar.design.pages.size(); monthIndex++) {
						int pageType = calendarPage.pageType;
						if (pageType == 1) {
							if (this.calendar.design.pages.get(monthIndex).label.equals("cover")) {
								break search;
							}
						} else if (pageType == 8) {
							String label = String.format(Locale.US, "%02d", new Object[]{monthLabel}) + "A";
							if (this.calendar.design.pages.get(monthIndex).label.equals(label)) {
								break search;
							}
						}
					}
					overlayImage = "";
					break found;
				}
				// A layout file 'x.xml' becomes 'x_thumb.jpg', which is then opened from
				// thumbnailDir.
				overlayImage = this.calendar.design.pages.get(monthIndex).layoutFile.replace(".xml", "_thumb.jpg");
			}
			Context ctx = this.context;
			int calendarCode = this.calendar.productCode;
			int mode = ImageUtils.mode;
			float widthInches = calendarPage.getWidth();
			float heightInches = calendarPage.getHeight();
			// A page that has no size yet falls back to its default size, so the bitmap below gets
			// nonzero dimensions.
			if (widthInches == 0.0F || heightInches == 0.0F) {
				widthInches = calendarPage.getDefaultWidth();
				heightInches = calendarPage.getDefaultHeight();
			}
			AntiAliasPaint dpaint = new AntiAliasPaint();
			int extraWidth;
			int extraHeight;
			int offsetY;
			int offsetX;
			// For each product code: the shadow asset, how much it enlarges the canvas
			// (extraWidth/extraHeight) and how far it shifts the page inside it (offsetX/offsetY),
			// all in page units before the quarter scale. Codes 23 and 24 choose their shadow by
			// page type. Unlisted codes get no extra space.
			switch (calendarCode) {
				case 21:
				case 22:
					shadowName = "calendar_desk_86_preview_shadow.png";
					extraHeight = 65;
					offsetY = 25;
					offsetX = 10;
					extraWidth = 10;
					break;
				case 26:
					extraHeight = 20;
					shadowName = "calendar_desk_84_preview_shadow.png";
					offsetY = 10;
					offsetX = 0;
					extraWidth = 0;
					break;
				case 27:
					shadowName = "calendar_wood_86_preview_shadow.png";
					offsetY = 5;
					extraHeight = 40;
					offsetX = 0;
					extraWidth = 0;
					break;
				case 28:
					shadowName = "calendar_wood_84_preview_shadow.png";
					offsetY = 2;
					extraHeight = 15;
					offsetX = 0;
					extraWidth = 0;
					break;
				case 32:
					shadowName = "calendar_schedule_86_preview_shadow.png";
					extraHeight = 10;
					offsetY = 10;
					offsetX = 0;
					extraWidth = 0;
					break;
				case 23:
				case 24:
					if (calendarPage.pageType == 1 || calendarPage.pageType == 9) {
						shadowName = "calendar_wall_landscape_a_preview_shadow.png";
						offsetY = 15;
						extraHeight = 15;
					} else {
						shadowName = "calendar_wall_landscape_b_preview_shadow.png";
						extraHeight = 25;
						offsetY = 0;
					}
					offsetX = 0;
					extraWidth = 0;
					break;
				case 25:
					shadowName = "calendar_desk_68_preview_shadow.png";
					offsetY = 65;
					extraHeight = 190;
					offsetX = 0;
					extraWidth = 0;
					break;
				case 30:
				case 31:
				case 34:
					shadowName = "calendar_wall_portrait_preview_shadow.png";
					offsetY = 30;
					extraHeight = 30;
					offsetX = 0;
					extraWidth = 0;
					break;
				case 29:
					shadowName = "calendar_wood_wall_preview_shadow.png";
					extraHeight = 130;
					offsetY = 130;
					offsetX = 10;
					extraWidth = 25;
					break;
				case 33:
					shadowName = "calendar_mini_45_preview_shadow.png";
					offsetY = 15;
					extraHeight = 30;
					offsetX = 0;
					extraWidth = 0;
					break;
				default:
					extraWidth = 0;
					extraHeight = 0;
					offsetY = 0;
					offsetX = 0;
					break;
			}
			// Preview is drawn at a quarter of the page size
			int imageWidth = (int) ((extraWidth + widthInches) * 0.25F);
			// Worked example for code 21 with a 1000×800 page: the bitmap is (10+1000)*0.25 = 252
			// pixels wide and (65+800)*0.25 = 216 pixels high.
			int imageHeight = (int) ((extraHeight + heightInches) * 0.25F);
			Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// The overlay is drawn first, in the offset page rectangle scaled by 0.25. Any failure
			// to open or draw it is swallowed, and the preview continues without it.
			try {
				String thumbnailPath = StoragePaths.thumbnailDir + overlayImage;
				FileInputStream fis = new FileInputStream(thumbnailPath);
				Drawable overlay = new BitmapDrawable(fis);
				fis.close();
				// These unscaled bounds are replaced by the scaled bounds below before anything is
				// drawn.
				overlay.setBounds(offsetX, offsetY, (int) widthInches + offsetX, (int) heightInches + offsetY);
				float left = offsetX;
				int scaledLeft = (int) (left * 0.25F);
				float top = offsetY;
				int scaledTop = (int) (top * 0.25F);
				int scaledRight = (int) ((widthInches + left) * 0.25F);
				int scaledBottom = (int) ((heightInches + top) * 0.25F);
				try {
					overlay.setBounds(scaledLeft, scaledTop, scaledRight, scaledBottom);
					overlay.draw(canvas);
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}
			// Photos are drawn over the overlay in slot order. A slot whose file is not on disk
			// yet stays empty until a later refresh.
			for (int j = 0; j < photos.size(); j++) {
				ImageItem photo = photos.get(j);
				if (photo != null) {
					if (photo.fromSns) {
						// SNS copies are saved with '_.jpg' appended, matching the
						// ImageDownloadTask targets. The ImageItem is created anew on each getView
						// call, so the suffix is added only once.
						photo.path = photo.path + "_.jpg";
					}
					String photoPath = photo.path;
					if (new File(photoPath).exists()) {
						CalendarPage.Slot slot = (CalendarPage.PhotoSlot) calendarPage.slots.get(j);
						photo.prepare();
						// After fitToFrame, photo.left/top/right/bottom are read as a crop in
						// full-image pixels and scaled to the sample decoded at 256.
						photo.fitToFrame(slot.width, slot.height);
						Bitmap photoThumb = FileDownloader.decodeSampledBitmap(photo.path, 256, (int) photo.rotation);
						if (photoThumb != null) {
							// Scale from the full image to the sample: a photo 4000 pixels wide
							// decoded at 256 pixels gives multi 0.064, so a crop left of 500
							// becomes 32.
							float multi = (float) photoThumb.getWidth() / photo.width;
							float cropLeft = photo.left;
							int ex = (int) (cropLeft * multi);
							float cropTop = photo.top;
							int ey = (int) (cropTop * multi);
							int ew = (int) ((photo.right - cropLeft) * multi);
							int eh = (int) ((photo.bottom - cropTop) * multi);
							// The crop is clamped to the sample bitmap, and a zero width or height
							// skips the slot.
							if (ex < 0) {
								ex = 0;
							}
							if (ey < 0) {
								ey = 0;
							}
							if (ex + ew > photoThumb.getWidth()) {
								ew = photoThumb.getWidth() - ex;
							}
							if (ey + eh > photoThumb.getHeight()) {
								eh = photoThumb.getHeight() - ey;
							}
							if (ew != 0 && eh != 0) {
								Bitmap cropped = Bitmap.createBitmap(ew, eh, Bitmap.Config.ARGB_8888);
								new Canvas(cropped).drawBitmap(photoThumb, new Rect(ex, ey, ex + ew, ey + eh),
										new Rect(0, 0, ew, eh), dpaint);
								photoThumb.recycle();
								// The slot rectangle is in page units, clamped at 0 on its
								// top-left, then shifted by the shadow offsets and scaled. With
								// code 21, a slot at (100,200) sized 400×300 lands at
								// (27,56)-(127,131).
								float slotX = slot.x;
								int x = (int) slotX;
								float slotY = slot.y;
								int y = (int) slotY;
								int right = (int) (slotX + slot.width);
								int bottom = (int) (slotY + slot.height);
								if (x < 0) {
									x = 0;
								}
								if (y < 0) {
									y = 0;
								}
								if (cropped != null) {
									Drawable photoDrawable = new BitmapDrawable(cropped);
									photoDrawable.setBounds((int) ((x + offsetX) * 0.25F), (int) ((y + offsetY) * 0.25F),
											(int) ((right + offsetX) * 0.25F), (int) ((bottom + offsetY) * 0.25F));
									photoDrawable.draw(canvas);
									cropped.recycle();
								}
								// Low-resolution selections get a 150×150 alert icon centred in
								// the slot. A slot from x 100 to 500 gives centerX 225, drawn from
								// (225+10)*0.25 = 58 to (385)*0.25 = 96 with offsetX 10.
								if (photo.lowResolution) {
									try {
										AssetManager am = ctx.getAssets();
										// The asset is opened twice: once as the drawable that is
										// drawn, and once decoded so that drawing happens only if
										// the decode succeeds.
										InputStream instr = am.open("utils/low_dimension_alert.png");
										BufferedInputStream bufReader = new BufferedInputStream(instr);
										Drawable alertDrawable = new BitmapDrawable(bufReader);
										bufReader.close();
										InputStream lowStream = am.open("utils/low_dimension_alert.png");
										Bitmap low = BitmapFactory.decodeStream(lowStream);
										lowStream.close();
										if (low != null) {
											int centerX = x + (right - x) / 2 - 75;
											int centerY = y + (bottom - y) / 2 - 75;
											alertDrawable.setBounds((int) ((centerX + offsetX) * 0.25F), (int) ((centerY + offsetY) * 0.25F),
													(int) ((centerX + 150 + offsetX) * 0.25F), (int) ((centerY + 150 + offsetY) * 0.25F));
											alertDrawable.draw(canvas);
											low.recycle();
										}
									} catch (IOException e2) {
										e2.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
			// The shadow is drawn last, stretched over the whole bitmap, so it sits above both the
			// overlay and the photos.
			try {
				InputStream instr2 = ctx.getAssets().open("calendar/shadow/" + shadowName);
				Drawable shadow = new BitmapDrawable(instr2);
				instr2.close();
				shadow.setBounds(0, 0, imageWidth, imageHeight);
				shadow.draw(canvas);
			} catch (IOException e3) {
				e3.printStackTrace();
			}
			if (bitmap != null && !bitmap.isRecycled()) {
				imageView.setImageBitmap(bitmap);
			}
			imageView.setAdjustViewBounds(true);
			// A new ImageView is created on every call and convertView is not reused, so every
			// item request rebuilds the whole preview bitmap.
			imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
			int padding = this.padding;
			imageView.setPadding(padding, 0, padding, 0);
			return imageView;
		}
	}

	/**
	 * Copies one SNS photo to local storage while an overlay spinner runs. Photo taps are held off
	 * through applyReady until the copy finishes, and then the previews are redrawn so the new
	 * file appears.
	 */
	public class ImageDownloadTask extends AsyncTask<Void, Integer, Void> {
		public String sourceUrl;
		public String targetPath;

		/** The screen this download belongs to. */
		public CalendarSelectImageActivity activity() {
			return CalendarSelectImageActivity.this;
		}

		@Override
		protected void onPreExecute() {
			if (CalendarSelectImageActivity.this.findViewById(R.id.applyLayout) != null) {
				CalendarSelectImageActivity.this.findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
			}
			CalendarSelectImageActivity.this.spinnerHandler.sendEmptyMessage(0);
			// Blocks onItemClick until onPostExecute sets it back.
			CalendarSelectImageActivity.this.applyReady = false;
		}

		public ImageDownloadTask(String url, String path) {
			this.sourceUrl = url;
			this.targetPath = path;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The download is skipped when the target already exists, so selecting the same photo
			// again reuses the saved file.
			if (!new File(this.targetPath).exists()) {
				FileDownloader.download(this.sourceUrl, this.targetPath);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The redraw picks up the new file because getView checks for it on disk.
			CalendarSelectImageActivity.this.refreshPages();
			if (CalendarSelectImageActivity.this.findViewById(R.id.applyLayout) != null) {
				CalendarSelectImageActivity.this.findViewById(R.id.applyLayout).setVisibility(View.GONE);
			}
			CalendarSelectImageActivity.this.spinnerHandler.removeMessages(0);
			CalendarSelectImageActivity.this.applyReady = true;
			CalendarSelectImageActivity.this.runOnUiThread(new DownloadCompleteRunnable(this));
		}
	}

	/**
	 * Places the photos of pendingGroup one after another into free slots, and is started through
	 * runAutoSelectTask. When autofill is off and a photo falls below its slot minimum,
	 * doInBackground stops and onPostExecute shows the warning. Dismissing the warning decrements
	 * pendingCount and runs a fresh task for the remaining members.
	 */
	public class AutoSelectTask extends AsyncTask<Void, Integer, Void> {
		public ImageWarningDialog dialog;

		@Override
		protected void onPreExecute() {
			// The loading overlay stays up until onPostExecute.
			CalendarSelectImageActivity.this.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			ImageWarningDialog warningDialog = new ImageWarningDialog(CalendarSelectImageActivity.this);
			this.dialog = warningDialog;
			warningDialog.fromSns = false;
			warningDialog.pendingPhoto = null;
			// On confirm, the pending photo goes into the first free slot flagged lowResolution.
			// applyToAll switches the remaining members to autoFilling, so they skip the warning.
			warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ImageWarningDialog objDialog = (ImageWarningDialog) dialog;
					if (objDialog.confirmed) {
						objDialog.pendingPhoto.selected = true;
						int selIndex1 = 0;
						int selIndex2 = 0;
						boolean findSpot = false;
						// Row-major scan for the first false entry of selectStatus; if none is
						// found, page and slot both stay 0.
						for (int ii = 0; ii < CalendarSelectImageActivity.this.selectStatus.size(); ii++) {
							for (int jj = 0; jj < CalendarSelectImageActivity.this.selectStatus.get(ii).size(); jj++) {
								if (!CalendarSelectImageActivity.this.selectStatus.get(ii).get(jj).booleanValue()) {
									selIndex1 = ii;
									selIndex2 = jj;
									findSpot = true;
									break;
								}
							}
							if (findSpot) {
								break;
							}
						}
						SelectedPhoto selItem = new SelectedPhoto();
						selItem.sourceType = 0;
						selItem.photoId = objDialog.pendingPhoto.id;
						selItem.lowResolution = true;
						selItem.page = selIndex1;
						selItem.slot = selIndex2;
						SelectedPhotos.selected.add(selItem);
						CalendarSelectImageActivity.this.selectStatus.get(selIndex1).set(selIndex2, Boolean.TRUE);
						boolean foundEmptySlot = false;
						for (int ii = 0; ii < CalendarSelectImageActivity.this.selectStatus.get(selIndex1).size(); ii++) {
							if (!CalendarSelectImageActivity.this.selectStatus.get(selIndex1).get(ii).booleanValue()) {
								foundEmptySlot = true;
								break;
							}
						}
						// currentPage stays on a page that still has an empty slot; otherwise it
						// moves to the next page.
						if (foundEmptySlot) {
							CalendarSelectImageActivity.this.currentPage = selIndex1;
						} else {
							CalendarSelectImageActivity.this.currentPage = selIndex1 + 1;
						}
						if (objDialog.applyToAll) {
							CalendarSelectImageActivity.this.autoFilling = true;
						} else {
							CalendarSelectImageActivity.this.autoFilling = false;
						}
					}
					// The confirmed or declined photo counts as handled either way, and the task
					// continues with the next member.
					CalendarSelectImageActivity.this.pendingCount--;
					runAutoSelectTask();
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
			ImageWarningDialog warningDialog = this.dialog;
			// Each pass handles one member. pendingCount is decremented for each member that is
			// placed, already selected or rejected; only a stop for a low-resolution warning
			// leaves it unchanged.
			while (activity.pendingCount > 0) {
				ArrayList<Integer> groupIndices = activity.pendingGroup.selectedIndices;
				// The member's position in listItems leads to its data, which is the photo's index
				// in the active source.
				int listIndex = groupIndices.get(groupIndices.size() - activity.pendingCount).intValue();
				int selectedIndex = (Integer) ((SelectableItem) activity.photoAdapter.getData().get(listIndex)).data;
				SelectedPhoto selItem = new SelectedPhoto();
				int source = activity.sourceType;
				selItem.sourceType = source;
				PhotoEntry pEntry;
				Photo sPhoto;
				if (source == 0) {
					pEntry = PhotoStore.photos.elementAt(selectedIndex);
					selItem.photoId = pEntry.id;
					sPhoto = null;
				} else {
					sPhoto = SelectedPhotos.sources.elementAt(source).photos.elementAt(selectedIndex);
					selItem.photoId = sPhoto.id;
					pEntry = null;
				}
				// Photos that are already selected are skipped without a dialog.
				if (SelectedPhotos.indexOf(SelectedPhotos.selected, selItem) < 0) {
					int iWidth = 0;
					int iHeight = 0;
					if (pEntry != null) {
						if (pEntry.width == 0 || pEntry.height == 0) {
							pEntry.loadSize();
							pEntry.orientation = ImageUtils.readOrientation(pEntry.path);
						}
						iWidth = pEntry.width;
						iHeight = pEntry.height;
						int iRot = FileDownloader.getRotation(pEntry.path);
						// For a rotation of 90 or 270 degrees a landscape size is swapped, so
						// width and height describe the photo as it is shown.
						if (90 == iRot || 270 == iRot) {
							if (pEntry.width > pEntry.height) {
								iHeight = pEntry.width;
								iWidth = pEntry.height;
							}
						}
					}
					String format;
					long size;
					String fileName;
					if (selItem.sourceType == 0) {
						if (pEntry.width == 0 || pEntry.height == 0) {
							pEntry.loadSize();
							pEntry.orientation = ImageUtils.readOrientation(pEntry.path);
						}
						format = pEntry.extension;
						fileName = pEntry.path;
						size = pEntry.fileSize;
					} else {
						iWidth = sPhoto.width;
						iHeight = sPhoto.height;
						format = sPhoto.extension;
						fileName = sPhoto.url;
						// SNS photos have no file size here. The value 31457280 equals the cap
						// tested below, so the size test never rejects them.
						size = 31457280L;
					}
					// Negative dimensions mark the format as unknown, which then fails the
					// supported-format test.
					if (iWidth < 0 || iHeight < 0) {
						format = "UNKNOWN";
					}
					int selIndex1 = 0;
					int selIndex2 = 0;
					boolean findSpot = false;
					for (int ii = 0; ii < activity.selectStatus.size(); ii++) {
						for (int jj = 0; jj < activity.selectStatus.get(ii).size(); jj++) {
							if (!activity.selectStatus.get(ii).get(jj).booleanValue()) {
								selIndex1 = ii;
								selIndex2 = jj;
								findSpot = true;
								break;
							}
						}
						if (findSpot) {
							break;
						}
					}
					int imageMinWidth = activity.pageSizes.get(selIndex1).get(selIndex2).first;
					int imageMinHeight = activity.pageSizes.get(selIndex1).get(selIndex2).second;
					// Both the photo size and the slot minimum are reordered so the first value is
					// the shorter side, which makes the check ignore orientation. A 4000×3000
					// photo against a 1800×1200 slot compares 3000 ≥ 1200 and 4000 ≥ 1800.
					if (iWidth > iHeight) {
						int tmp = iHeight;
						iHeight = iWidth;
						iWidth = tmp;
					}
					if (imageMinWidth > imageMinHeight) {
						int tmp = imageMinHeight;
						imageMinHeight = imageMinWidth;
						imageMinWidth = tmp;
					}
					// Accepted formats are jpg, jpeg, png, heic and heif in any letter case.
					// Together with the 13000-pixel side cap and the 31457280 size cap, this
					// decides whether a photo can be used at all.
					boolean supported = format.toLowerCase().equals("jpg") || format.toLowerCase().equals("jpeg")
							|| format.toLowerCase().equals("png") || format.toLowerCase().equals("heic")
							|| format.toLowerCase().equals("heif");
					// With autofill on, every usable photo is placed, flagged lowResolution when
					// it is below the minimum; unusable ones are dropped without a dialog. The
					// task stops as soon as the selection reaches imageLimit.
					if (activity.autoFilling) {
						if (supported && iWidth <= 13000 && iHeight <= 13000 && size <= 31457280L) {
							if (selItem.sourceType == 0) {
								pEntry.selected = true;
							} else {
								Objects.requireNonNull(sPhoto);
							}
							selItem.page = selIndex1;
							selItem.slot = selIndex2;
							if (iWidth < imageMinWidth || iHeight < imageMinHeight) {
								selItem.lowResolution = true;
							}
							SelectedPhotos.selected.add(selItem);
							activity.selectStatus.get(selIndex1).set(selIndex2, Boolean.TRUE);
							boolean foundEmptySlot = false;
							for (int ii = 0; ii < activity.selectStatus.get(selIndex1).size(); ii++) {
								if (!activity.selectStatus.get(selIndex1).get(ii).booleanValue()) {
									foundEmptySlot = true;
									break;
								}
							}
							if (!foundEmptySlot) {
								selIndex1++;
							}
							activity.currentPage = selIndex1;
							activity.pendingCount--;
							if (SelectedPhotos.selected.size() == activity.imageLimit) {
								return null;
							}
						} else {
							activity.pendingCount--;
						}
						continue;
					}
					// With autofill off, usable photos that meet the minimum are placed. A usable
					// photo below the minimum stops the loop with the warning dialog filled in.
					// Unusable photos fall through to the decrement and are skipped.
					if (supported && iWidth <= 13000 && iHeight <= 13000 && size <= 31457280L) {
						if (iWidth >= imageMinWidth && iHeight >= imageMinHeight) {
							if (selItem.sourceType == 0) {
								pEntry.selected = true;
							} else {
								Objects.requireNonNull(sPhoto);
							}
							selItem.page = selIndex1;
							selItem.slot = selIndex2;
							if (iWidth < imageMinWidth || iHeight < imageMinHeight) {
								selItem.lowResolution = true;
							}
							SelectedPhotos.selected.add(selItem);
							activity.selectStatus.get(selIndex1).set(selIndex2, Boolean.TRUE);
							boolean foundEmptySlot = false;
							for (int ii = 0; ii < activity.selectStatus.get(selIndex1).size(); ii++) {
								if (!activity.selectStatus.get(selIndex1).get(ii).booleanValue()) {
									foundEmptySlot = true;
									break;
								}
							}
							if (!foundEmptySlot) {
								selIndex1++;
							}
							activity.currentPage = selIndex1;
							activity.pendingCount--;
							if (SelectedPhotos.selected.size() == activity.imageLimit) {
								return null;
							}
							continue;
						}
						// The dialog gets the photo, its sizes, the slot minimum and the reason
						// 'LOW'. pendingCount is left for the dismiss listener to decrement.
						warningDialog.pendingPhoto = pEntry;
						warningDialog.imageWidth = iWidth;
						warningDialog.imageHeight = iHeight;
						warningDialog.paths.add(fileName);
						warningDialog.reasons.add("LOW");
						warningDialog.minWidth = imageMinWidth;
						warningDialog.minHeight = imageMinHeight;
						return null;
					}
				}
				activity.pendingCount--;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			CalendarSelectImageActivity.this.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			CalendarSelectImageActivity.this.loadingHandler.removeMessages(0);
			ImageWarningDialog warningDialog = this.dialog;
			if (warningDialog.pendingPhoto != null) {
				warningDialog.show();
			}
			if (CalendarSelectImageActivity.this.pendingCount == 0 || SelectedPhotos.selected.size() == CalendarSelectImageActivity.this.imageLimit) {
				CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
				activity.autoFilling = false;
				// The first member's count is passed on, and updateGroupChecked uses it as the
				// header's position in listItems.
				activity.updateGroupChecked(activity.listItems.get(activity.pendingGroup.selectedIndices.get(0).intValue()).count);
				CalendarSelectImageActivity.this.setupRecycler();
				if (CalendarSelectImageActivity.this.previewVisible) {
					CalendarSelectImageActivity.this.updatePageTitle(CalendarSelectImageActivity.this.currentPage);
					CalendarSelectImageActivity.this.refreshPages();
				} else {
					CalendarSelectImageActivity.this.refreshSelectedBar();
				}
			}
		}
	}

	/**
	 * On the first call, creates the grid adapter, layout manager, click handling, header
	 * decoration and scroll listener. Every later call only notifies the existing adapter and
	 * returns, so the listeners are attached once.
	 */
	public final void setupRecycler() {
		RecyclerView.Adapter adapter = this.photoAdapter;
		if (adapter == null) {
			this.photoAdapter = new BaseHeaderAdapter(this.listItems) {
				@Override
				public void addItemTypes() {
					// View type 1 is a date header and type 2 is a photo; click handling switches
					// on the same numbers.
					addItemType(1, R.layout.item_pinned_header);
					addItemType(2, R.layout.item_data);
				}

				@Override
				public void convert(BaseViewHolder helper, Object object) {
					SelectableItem item = (SelectableItem) object;
					int itemViewType = helper.getItemViewType();
					// Photo cells show the close and fill markers when a selection has the same
					// photoId and sourceType. Header cells show the group's check state and its
					// date label.
					if (itemViewType != 1) {
						if (itemViewType == 2) {
							int selIndex = (Integer) item.data;
							int sourceType = CalendarSelectImageActivity.this.sourceType;
							String filePath;
							long photoId;
							if (sourceType == 0) {
								PhotoEntry pEntry = PhotoStore.photos.elementAt(selIndex);
								// Device photos load from a file URI; SNS photos load straight
								// from their URL.
								filePath = "file://" + pEntry.path;
								photoId = pEntry.id;
							} else {
								Photo sPhoto = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(selIndex);
								filePath = sPhoto.url;
								photoId = sPhoto.id;
							}
							Long pKey = photoId;
							ArrayList<SelectedPhoto> selected = SelectedPhotos.selected;
							// Linear search through the selection, so each bind costs time in
							// proportion to the selection size.
							int k = 0;
							while (true) {
								if (k >= selected.size()) {
									k = -1;
									break;
								}
								if (selected.get(k).photoId.equals(pKey) && selected.get(k).sourceType == sourceType) {
									break;
								}
								k++;
							}
							if (k >= 0) {
								helper.setVisible(R.id.iv_close, true);
								helper.setVisible(R.id.iv_fill, true);
							} else {
								helper.setVisible(R.id.iv_close, false);
								helper.setVisible(R.id.iv_fill, false);
							}
							CalendarSelectImageActivity.this.imageLoader.displayImage(filePath,
									(ImageView) helper.getView(R.id.iv_animal),
									CalendarSelectImageActivity.this.displayOptions, null);
						}
					} else {
						helper.setImageResource(R.id.imgAll, item.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
						helper.setText(R.id.txt_header, item.label);
					}
				}
			};
			// The grid has 3 columns and is vertical.
			this.recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
			this.recyclerView.addOnItemTouchListener(new OnItemClickListener() {
				@Override
				public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemClick(adapter, view, position);
					// Header taps toggle the whole date group; item types other than 1 and 2 are
					// ignored.
					int itemViewType = CalendarSelectImageActivity.this.photoAdapter.getItemViewType(position);
					if (itemViewType == 1) {
						CalendarSelectImageActivity.toggleGroup(CalendarSelectImageActivity.this, position);
						return;
					}
					if (itemViewType != 2) {
						return;
					}
					int selectedIndex = (Integer) ((SelectableItem) CalendarSelectImageActivity.this.photoAdapter.getData().get(position)).data;
					// Taps are dropped while a download overlay is up.
					if (!CalendarSelectImageActivity.this.applyReady) {
						return;
					}
					final SelectedPhoto selItem = new SelectedPhoto();
					selItem.sourceType = CalendarSelectImageActivity.this.sourceType;
					PhotoEntry pEntry;
					Photo sPhoto;
					if (selItem.sourceType == 0) {
						pEntry = PhotoStore.photos.elementAt(selectedIndex);
						selItem.photoId = pEntry.id;
						sPhoto = null;
					} else {
						sPhoto = SelectedPhotos.sources.elementAt(selItem.sourceType).photos.elementAt(selectedIndex);
						selItem.photoId = sPhoto.id;
						pEntry = null;
					}
					// If the photo is not selected yet, it is added; if it is already selected, it
					// is removed.
					int i = SelectedPhotos.indexOf(SelectedPhotos.selected, selItem);
					if (i < 0) {
						// The shown message includes imageLimit.
						if (SelectedPhotos.selected.size() == CalendarSelectImageActivity.this.imageLimit) {
							CalendarSelectImageActivity.this.showMessageDialog(CalendarSelectImageActivity.this.imageLimit + "장의 사진을 선택해 주십시오.");
							return;
						}
						int iWidth = 0;
						int iHeight = 0;
						if (pEntry != null) {
							if (pEntry.width == 0 || pEntry.height == 0) {
								pEntry.loadSize();
								pEntry.orientation = ImageUtils.readOrientation(pEntry.path);
							}
							iWidth = pEntry.width;
							iHeight = pEntry.height;
							int iRot = FileDownloader.getRotation(pEntry.path);
							if (90 == iRot || 270 == iRot) {
								if (pEntry.width > pEntry.height) {
									iHeight = pEntry.width;
									iWidth = pEntry.height;
								}
							}
						}
						String format;
						long size;
						String fileName;
						if (selItem.sourceType == 0) {
							if (pEntry.width == 0 || pEntry.height == 0) {
								pEntry.loadSize();
								pEntry.orientation = ImageUtils.readOrientation(pEntry.path);
							}
							format = pEntry.extension;
							fileName = pEntry.path;
							size = pEntry.fileSize;
						} else {
							iWidth = sPhoto.width;
							iHeight = sPhoto.height;
							format = sPhoto.extension;
							String targetFilePath = StoragePaths.sharePlatformDirs[selItem.sourceType] + sPhoto.fileName;
							fileName = sPhoto.url;
							// The SNS download starts right away, before any format or size check,
							// so the local copy will exist for the preview if the photo ends up
							// selected.
							new ImageDownloadTask(sPhoto.url, targetFilePath + "_.jpg").execute(new Void[0]);
							size = 31457280L;
						}
						// Negative dimensions mark the format as unknown, which makes the format
						// check below show the dialog.
						String checkedFormat = iWidth < 0 || iHeight < 0 ? "UNKNOWN" : format;
						int selIndex1 = 0;
						int selIndex2 = 0;
						boolean findSpot = false;
						for (int ii = 0; ii < CalendarSelectImageActivity.this.selectStatus.size(); ii++) {
							for (int jj = 0; jj < CalendarSelectImageActivity.this.selectStatus.get(ii).size(); jj++) {
								if (!CalendarSelectImageActivity.this.selectStatus.get(ii).get(jj).booleanValue()) {
									selIndex1 = ii;
									selIndex2 = jj;
									findSpot = true;
									break;
								}
							}
							if (findSpot) {
								break;
							}
						}
						// The target is the first free slot in row-major order, and its minimum
						// size comes from pageSizes at the same page and slot.
						final int page = selIndex1;
						final int slot = selIndex2;
						int imageMinWidth = CalendarSelectImageActivity.this.pageSizes.get(page).get(slot).first;
						int imageMinHeight = CalendarSelectImageActivity.this.pageSizes.get(page).get(slot).second;
						ImageWarningDialog dialog = new ImageWarningDialog(CalendarSelectImageActivity.this);
						if (selItem.sourceType == 0) {
							dialog.fromSns = false;
						} else {
							dialog.fromSns = true;
						}
						dialog.minWidth = imageMinWidth;
						dialog.minHeight = imageMinHeight;
						dialog.imageWidth = iWidth;
						dialog.imageHeight = iHeight;
						final PhotoEntry photoEntry = pEntry;
						final Photo photo = sPhoto;
						final int itemPosition = position;
						// The listener adds the photo only when the user confirms, and always
						// flags it lowResolution, whatever reason the dialog was showing. A
						// declined dialog leaves the selection unchanged.
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								if (((ImageWarningDialog) dialogInterface).confirmed) {
									if (selItem.sourceType == 0) {
										photoEntry.selected = true;
									} else {
										Objects.requireNonNull(photo);
									}
									selItem.page = page;
									selItem.slot = slot;
									selItem.lowResolution = true;
									SelectedPhotos.selected.add(selItem);
									CalendarSelectImageActivity.this.selectStatus.get(page).set(slot, Boolean.TRUE);
									// Stay on this page while it still has an empty slot, otherwise move to the next one
									boolean foundEmptySlot = false;
									for (int ii = 0; ii < CalendarSelectImageActivity.this.selectStatus.get(page).size(); ii++) {
										if (!CalendarSelectImageActivity.this.selectStatus.get(page).get(ii).booleanValue()) {
											foundEmptySlot = true;
											break;
										}
									}
									if (foundEmptySlot) {
										CalendarSelectImageActivity.this.currentPage = page;
									} else {
										CalendarSelectImageActivity.this.currentPage = page + 1;
									}
									CalendarSelectImageActivity.this.updateGroupChecked(CalendarSelectImageActivity.this.listItems.get(itemPosition).count);
									CalendarSelectImageActivity.this.setupRecycler();
									if (CalendarSelectImageActivity.this.previewVisible) {
										CalendarSelectImageActivity.this.updatePageTitle(CalendarSelectImageActivity.this.currentPage);
										CalendarSelectImageActivity.this.refreshPages();
										return;
									}
									CalendarSelectImageActivity.this.refreshSelectedBar();
								}
							}
						});
						// Checks run in order, and each one opens a single-image warning and
						// returns: unsupported format ('PNG'), a side over 13000 ('HIGH'), a size
						// over 31457280 ('SIZE'), below the slot minimum ('LOW'). The minimum test
						// compares width with width and height with height, as oriented above.
						if (!checkedFormat.toLowerCase().equals("jpg") && !checkedFormat.toLowerCase().equals("jpeg")
								&& !checkedFormat.toLowerCase().equals("png") && !checkedFormat.toLowerCase().equals("heic")
								&& !checkedFormat.toLowerCase().equals("heif")) {
							dialog.paths.add(fileName);
							dialog.reasons.add("PNG");
							dialog.singleImage = true;
							dialog.show();
							return;
						}
						if (iWidth > 13000 || iHeight > 13000) {
							dialog.paths.add(fileName);
							dialog.reasons.add("HIGH");
							dialog.singleImage = true;
							dialog.show();
							return;
						}
						if (size > 31457280L) {
							dialog.paths.add(fileName);
							dialog.reasons.add("SIZE");
							dialog.singleImage = true;
							dialog.show();
							return;
						}
						if (iWidth < imageMinWidth || iHeight < imageMinHeight) {
							dialog.paths.add(fileName);
							dialog.reasons.add("LOW");
							dialog.singleImage = true;
							dialog.show();
							return;
						}
						// The photo passed every check, so it is placed without a dialog and
						// marked as full resolution.
						if (selItem.sourceType == 0) {
							pEntry.selected = true;
						} else {
							Objects.requireNonNull(sPhoto);
						}
						selItem.page = page;
						selItem.slot = slot;
						selItem.lowResolution = false;
						SelectedPhotos.selected.add(selItem);
						CalendarSelectImageActivity.this.selectStatus.get(page).set(slot, Boolean.TRUE);
						boolean foundEmptySlot = false;
						for (int ii = 0; ii < CalendarSelectImageActivity.this.selectStatus.get(page).size(); ii++) {
							if (!CalendarSelectImageActivity.this.selectStatus.get(page).get(ii).booleanValue()) {
								foundEmptySlot = true;
								break;
							}
						}
						if (foundEmptySlot) {
							CalendarSelectImageActivity.this.currentPage = page;
						} else {
							CalendarSelectImageActivity.this.currentPage = page + 1;
						}
						// The tapped item's count leads updateGroupChecked to the item's header.
						CalendarSelectImageActivity.this.updateGroupChecked(CalendarSelectImageActivity.this.listItems.get(position).count);
						CalendarSelectImageActivity.this.setupRecycler();
						if (!CalendarSelectImageActivity.this.previewVisible) {
							CalendarSelectImageActivity.this.refreshSelectedBar();
							return;
						}
						CalendarSelectImageActivity.this.updatePageTitle(CalendarSelectImageActivity.this.currentPage);
					} else {
						// Removing a photo frees its slot in selectStatus, and the preview shows
						// the page the photo was on.
						SelectedPhoto selectedPhoto = SelectedPhotos.selected.get(i);
						if (selectedPhoto.sourceType == 0) {
							pEntry.selected = false;
						} else {
							Objects.requireNonNull(sPhoto);
						}
						SelectedPhotos.remove(SelectedPhotos.selected, selectedPhoto);
						CalendarSelectImageActivity.this.selectStatus.get(selectedPhoto.page).set(selectedPhoto.slot, Boolean.FALSE);
						CalendarSelectImageActivity.this.updateGroupChecked(CalendarSelectImageActivity.this.listItems.get(position).count);
						CalendarSelectImageActivity.this.setupRecycler();
						if (!CalendarSelectImageActivity.this.previewVisible) {
							CalendarSelectImageActivity.this.refreshSelectedBar();
							return;
						}
						CalendarSelectImageActivity.this.updatePageTitle(selectedPhoto.page);
					}
					CalendarSelectImageActivity.this.refreshPages();
				}

				// A long press on a photo opens the zoom viewer with the full selection state. If
				// a header long press has just set longPressed, this callback only clears the
				// flag.
				@Override
				public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemLongClick(adapter, view, position);
					if (CalendarSelectImageActivity.this.photoAdapter.getItemViewType(position) == 2) {
						if (CalendarSelectImageActivity.this.longPressed) {
							CalendarSelectImageActivity.this.longPressed = false;
						} else {
							int selectedIndex = (Integer) ((SelectableItem) CalendarSelectImageActivity.this.photoAdapter.getData().get(position)).data;
							if (CalendarSelectImageActivity.this.sourceType == 0) {
								PhotoEntry pEntry = PhotoStore.photos.elementAt(selectedIndex);
								long photoId = pEntry.id;
								// A device photo's size is loaded on demand before the viewer
								// opens.
								if (pEntry.width == 0 || pEntry.height == 0) {
									pEntry.loadSize();
									pEntry.orientation = ImageUtils.readOrientation(pEntry.path);
								}
							}
							// The viewer gets the active indexes, selectStatus and pageSizes; on
							// RESULT_OK, onActivityResult takes back its SelectStatus extra.
							Intent intent = new Intent(CalendarSelectImageActivity.this, ImageZoomViewerActivity.class);
							intent.putExtra("FromSNS", CalendarSelectImageActivity.this.sourceType);
							intent.putExtra("IMG_COUNT", CalendarSelectImageActivity.this.imageLimit);
							intent.putExtra("ImageList", CalendarSelectImageActivity.this.imageIndexes);
							intent.putExtra("SelectStatus", CalendarSelectImageActivity.this.selectStatus);
							intent.putExtra("MinWidHet", CalendarSelectImageActivity.this.pageSizes);
							intent.putExtra("Sel", selectedIndex);
							CalendarSelectImageActivity.this.startActivityForResult(intent, CalendarSelectImageActivity.this.galleryRequest);
						}
					}
				}

				@Override
				public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
				}
			});
			ItemActionListener headerListener = new ItemActionListener() {
				@Override
				public void onHeaderClick(View view, int position, int positionInGroup) {
				}

				@Override
				public void onHeaderLongClick(View view, int position, int positionInGroup) {
					CalendarSelectImageActivity.this.longPressed = true;
					CalendarSelectImageActivity.toggleGroup(CalendarSelectImageActivity.this, positionInGroup);
				}
			};
			// Header decoration with dividers turned off; it is the source of the header
			// long-press events.
			DividerDecoration.Builder dividerBuilder = new DividerDecoration.Builder(1);
			dividerBuilder.dividerId = R.drawable.divider;
			dividerBuilder.enableDivider = false;
			dividerBuilder.headerClickListener = headerListener;
			this.recyclerView.addItemDecoration(dividerBuilder.build());
			this.recyclerView.setAdapter(this.photoAdapter);
		} else {
			adapter.notifyDataSetChanged();
			return;
		}
		// Added only on the first setup. Reaching the bottom of an Instagram list with more than
		// 23 items raises instagramLimit to the item count plus 100 (96 items give 196) and
		// fetches more, unless a fetch is already running.
		this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if (!recyclerView.canScrollVertically(1)) {
					CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
					if (activity.sourceType == activity.instagramSource && activity.imageIndexes.size() > 23) {
						// The Instagram session token is read from the private 'fenralix_photo'
						// preferences before each fetch.
						SharedPreferences shareDb = activity.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
						activity.instagramToken = shareDb.getString("account_instagram_session", "");
						activity.instagramLimit = activity.imageIndexes.size() + 100;
						if (!activity.instagramLoading) {
							activity.new InstagramMediaTask().execute(new URL[0]);
						}
					}
				}
			}
		});
	}

	/**
	 * Fetches the user's Instagram images through InstagramApiClient into the parallel media
	 * lists, then rebuilds source 4's photo list and the grid from them. Any failure sets success
	 * to false, and onPostExecute then shows a toast and finishes the activity.
	 */
	public class InstagramMediaTask extends AsyncTask<URL, Long, Long> {
		public boolean success = true;
		public ProgressDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			// Set before the work starts, so the scroll listener will not start a second fetch.
			CalendarSelectImageActivity.this.instagramLoading = Boolean.TRUE;
			try {
				this.progressDialog = new ProgressDialog(CalendarSelectImageActivity.this);
				this.progressDialog.show();
			} catch (Exception e) {
			}
		}

		@Override
		protected Long doInBackground(URL... urls) {
			try {
				int cmt;
				ArrayList<RequestParam> params = new ArrayList<>();
				InstagramApiClient client = new InstagramApiClient(CalendarSelectImageActivity.this.instagramToken);
				params.add(new ApiParam("fields", "account_type,id,media_count,username"));
				// The /me call supplies media_count, which bounds the paging loop. An empty reply
				// or a missing field makes it 0, which ends the loop after the first page.
				String requestResult = client.request("GET", "/me", params);
				if (!requestResult.equals("")) {
					JSONObject jUser = (JSONObject) new JSONTokener(requestResult).nextValue();
					if (jUser.has("id")) {
						jUser.getString("id");
					}
					if (jUser.has("media_count")) {
						cmt = jUser.getInt("media_count");
					} else {
						cmt = 0;
					}
				} else {
					cmt = 0;
				}
				params.clear();
				// The first page requests 100 items, including carousel children, and line breaks
				// are removed from the reply before parsing.
				params.add(new ApiParam("limit", String.valueOf(100)));
				params.add(new ApiParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
				String requestResult2 = new InstagramApiClient(CalendarSelectImageActivity.this.instagramToken).request("GET", "/me/media", params).replace("\n", "").replace("\r", "");
				Boolean hasNext = Boolean.FALSE;
				// Each pass parses the current reply, fetches the next page's reply at once when
				// paging has a 'next' link, and then collects images from the page already parsed.
				// The loop continues while mediaUrls is below both instagramLimit and media_count
				// and a next page exists.
				do {
					if (!requestResult2.equals("")) {
						requestResult2 = requestResult2.replace("\n", "").replace("\r", "");
						JSONArray datas = null;
						JSONObject resultObj = null;
						try {
							resultObj = (JSONObject) new JSONTokener(requestResult2).nextValue();
						} catch (Exception e) {
						}
						// A reply that fails to parse leaves resultObj null, which means no paging
						// and no data; hasNext is then false and the loop ends.
						JSONObject pagingObj = resultObj != null ? resultObj.optJSONObject("paging") : null;
						if (pagingObj != null && pagingObj.has("next")) {
							hasNext = Boolean.TRUE;
							requestResult2 = FileDownloader.fetchString(CalendarSelectImageActivity.this, pagingObj.getString("next"));
						} else {
							hasNext = Boolean.FALSE;
						}
						int photoCount;
						if (resultObj != null) {
							datas = resultObj.getJSONArray("data");
							photoCount = datas.length();
						} else {
							photoCount = 0;
						}
						// Collects images until mediaUrls reaches instagramLimit; for each image,
						// one entry is added to each of the parallel lists.
						if (CalendarSelectImageActivity.this.mediaUrls.size() < CalendarSelectImageActivity.this.instagramLimit && datas != null) {
							for (int j = 0; j < photoCount && CalendarSelectImageActivity.this.mediaUrls.size() < CalendarSelectImageActivity.this.instagramLimit; j++) {
								String mediaId = datas.getJSONObject(j).getString("id");
								// An id already collected is skipped, and the rest of the page is
								// read; scanning of the current page stops at the first URL
								// already collected.
								if (CalendarSelectImageActivity.this.mediaIds.contains(mediaId)) {
									continue;
								}
								JSONObject photo = datas.getJSONObject(j);
								if (photo.getString("media_type").equals("IMAGE")) {
									String mediaUrl = photo.getString("media_url");
									if (CalendarSelectImageActivity.this.mediaUrls.contains(mediaUrl)) {
										break;
									}
									CalendarSelectImageActivity.this.mediaUrls.add(mediaUrl);
									// Only each image's header is read on this background thread,
									// just to learn its pixel size.
									int[] size = ImageUtils.readImageSize(mediaUrl);
									int bmWidth = size[0];
									CalendarSelectImageActivity.this.mediaWidths.add(Integer.valueOf(bmWidth));
									int bmHeight = size[1];
									CalendarSelectImageActivity.this.mediaHeights.add(Integer.valueOf(bmHeight));
									CalendarSelectImageActivity.this.mediaLinks.add(mediaUrl);
									String toParse = photo.getString("timestamp");
									// The timestamp is parsed with a pattern that has a numeric
									// zone and is reformatted as year.month.day for display.
									Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(toParse);
									String dateFormatted = new SimpleDateFormat("yyyy.MM.dd").format(date);
									CalendarSelectImageActivity.this.mediaDates.add(dateFormatted);
									CalendarSelectImageActivity.this.mediaIds.add(photo.getString("id"));
								} else if (photo.getString("media_type").equals("CAROUSEL_ALBUM")) {
									String toParse2 = photo.getString("timestamp");
									Date date2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(toParse2);
									String dateFormatted2 = new SimpleDateFormat("yyyy.MM.dd").format(date2);
									String photoId = photo.getString("id");
									if (photo.has("children")) {
										JSONArray albums2 = photo.getJSONObject("children").getJSONArray("data");
										for (int k = 0; k < albums2.length() && CalendarSelectImageActivity.this.mediaUrls.size() < CalendarSelectImageActivity.this.instagramLimit; k++) {
											JSONObject photo2 = albums2.getJSONObject(k);
											photo2.getString("id");
											if (photo2.getString("media_type").equals("IMAGE")) {
												String mediaUrl2 = photo2.getString("media_url");
												if (CalendarSelectImageActivity.this.mediaUrls.contains(mediaUrl2)) {
													break;
												}
												CalendarSelectImageActivity.this.mediaUrls.add(mediaUrl2);
												int[] size = ImageUtils.readImageSize(mediaUrl2);
												int bmWidth2 = size[0];
												CalendarSelectImageActivity.this.mediaWidths.add(Integer.valueOf(bmWidth2));
												int bmHeight2 = size[1];
												CalendarSelectImageActivity.this.mediaHeights.add(Integer.valueOf(bmHeight2));
												CalendarSelectImageActivity.this.mediaLinks.add(mediaUrl2);
												CalendarSelectImageActivity.this.mediaDates.add(dateFormatted2);
												// A child's id is the parent id, "_" and the child
												// index. With children 0 and 1 both images, the ids
												// are "id_0" and "id_1".
												CalendarSelectImageActivity.this.mediaIds.add(photoId + "_" + k);
											}
										}
									}
								}
							}
						}
					} else {
						hasNext = Boolean.FALSE;
					}
				} while (CalendarSelectImageActivity.this.mediaUrls.size() < CalendarSelectImageActivity.this.instagramLimit && (CalendarSelectImageActivity.this.mediaUrls.size() < cmt && hasNext));
			} catch (Exception e2) {
				// Any exception, JSON errors included, ends the collection with success false.
				this.success = false;
				e2.printStackTrace();
			}
			return 0L;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
		}

		@Override
		protected void onPostExecute(Long result) {
			// Dismisses the progress dialog. On failure it shows a toast and finishes the
			// activity; otherwise it replaces source 4's photo list.
			try {
				Dialog dialog = this.progressDialog;
				if (dialog != null) {
					dialog.dismiss();
				}
				if (!this.success) {
					Toast.makeText(CalendarSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
					CalendarSelectImageActivity.this.finish();
				} else if (CalendarSelectImageActivity.this.mediaUrls == null) {
					Log.d("Instagram", "No Photos Available");
				} else {
					// Source 4's list is rebuilt from the parallel lists. Each photo's id is its
					// index, which matches the code elsewhere that uses photoId as a position in
					// the source list.
					SelectedPhotos.sources.elementAt(4).photos.clear();
					SelectedPhotos.sources.elementAt(4).photoCount = CalendarSelectImageActivity.this.mediaUrls.size();
					for (int i1 = 0; i1 < CalendarSelectImageActivity.this.mediaUrls.size(); i1++) {
						Log.d("Instagram", "URL:" + CalendarSelectImageActivity.this.mediaUrls.get(i1));
						Photo photo = new Photo();
						photo.id = i1;
						photo.mediaId = CalendarSelectImageActivity.this.mediaIds.get(i1);
						photo.url = CalendarSelectImageActivity.this.mediaUrls.get(i1);
						photo.thumbnailUrl = CalendarSelectImageActivity.this.mediaLinks.get(i1);
						// url ends up as the mediaLinks entry, which holds the same URL as
						// mediaUrls.
						photo.url = CalendarSelectImageActivity.this.mediaLinks.get(i1);
						// File name: the URL without its query string, minus its first seven
						// characters, with each '/' turned into '_'. The extension is the text
						// after the last dot before the query.
						photo.fileName = photo.url.split("\\?")[0].substring(7).replace("/", "_");
						String[] conPath = photo.url.split("\\?");
						photo.extension = conPath[0].substring(conPath[0].lastIndexOf(".") + 1);
						photo.width = CalendarSelectImageActivity.this.mediaWidths.get(i1).intValue();
						photo.height = CalendarSelectImageActivity.this.mediaHeights.get(i1).intValue();
						photo.date = CalendarSelectImageActivity.this.mediaDates.get(i1);
						SelectedPhotos.sources.elementAt(CalendarSelectImageActivity.this.instagramSource).photos.add(photo);
					}
					CalendarSelectImageActivity.this.imageIndexes.clear();
					// The index list is rebuilt from the list of the current sourceType, and
					// sortItems(0) then shows SNS photos in that order without sorting.
					for (int i1 = 0; i1 < SelectedPhotos.sources.elementAt(CalendarSelectImageActivity.this.sourceType).photos.size(); i1++) {
						CalendarSelectImageActivity.this.imageIndexes.add(Integer.valueOf(i1));
					}
					CalendarSelectImageActivity.this.sortItems(0);
					// Reset only on the success path.
					CalendarSelectImageActivity.this.instagramLoading = Boolean.FALSE;
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/** Runs an AutoSelectTask on the UI thread, which reads the selection it changes. */
	private void runAutoSelectTask() {
		AutoSelectTask task = new AutoSelectTask();
		task.onPreExecute();
		task.onPostExecute(task.doInBackground());
	}

	/**
	 * Header toggle. A checked group has every member's selection removed. An unchecked group with
	 * room left below imageLimit has all its members queued for AutoSelectTask. A group with no
	 * members is left alone.
	 */
	public static void toggleGroup(CalendarSelectImageActivity activity, int position) {
		SelectableItem<Integer> group = activity.photoAdapter.getData().get(position);
		if (group.selectedIndices.size() != 0) {
			boolean checked = group.checked;
			Photo sPhoto = null;
			if (checked) {
				group.checked = false;
				PhotoEntry pEntry = null;
				// Members are read at position+1 through position+size, so a group's photos must
				// directly follow their header in the adapter data, which is how sortItems builds
				// the list.
				for (int j = 1; j <= group.selectedIndices.size(); j++) {
					int photoIndex = (Integer) ((SelectableItem) activity.photoAdapter.getData().get(position + j)).data;
					int sourceType = activity.sourceType;
					long photoId;
					if (sourceType == 0) {
						pEntry = PhotoStore.photos.elementAt(photoIndex);
						photoId = pEntry.id;
					} else {
						sPhoto = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(photoIndex);
						photoId = sPhoto.id;
					}
					Long pKey = photoId;
					ArrayList<SelectedPhoto> selected = SelectedPhotos.selected;
					int k = 0;
					while (true) {
						if (k >= selected.size()) {
							k = -1;
							break;
						}
						if (selected.get(k).photoId.equals(pKey) && selected.get(k).sourceType == sourceType) {
							break;
						}
						k++;
					}
					if (k >= 0) {
						SelectedPhoto selPhoto = SelectedPhotos.selected.get(k);
						if (selPhoto.sourceType == 0) {
							pEntry.selected = false;
						} else {
							Objects.requireNonNull(sPhoto);
						}
						SelectedPhotos.remove(SelectedPhotos.selected, selPhoto);
						activity.selectStatus.get(selPhoto.page).set(selPhoto.slot, Boolean.FALSE);
						// The preview or the bottom bar is refreshed once for each removed member.
						if (activity.previewVisible) {
							activity.updatePageTitle(selPhoto.page);
							activity.refreshPages();
						} else {
							activity.refreshSelectedBar();
						}
					}
				}
				activity.setupRecycler();
			} else if (SelectedPhotos.selected.size() == activity.imageLimit) {
				activity.showMessageDialog(activity.imageLimit + "장의 사진을 선택해 주십시오.");
			} else if (SelectedPhotos.selected.size() < activity.imageLimit && group.selectedIndices.size() != 0) {
				// pendingCount starts at the member count, and AutoSelectTask walks the members
				// from the first one.
				activity.pendingGroup = group;
				activity.pendingCount = group.selectedIndices.size();
				activity.runAutoSelectTask();
			}
		}
	}

	/**
	 * A header is checked only if every member photo is in the selection, matched by photoId and
	 * sourceType; the scan stops at the first missing member. A header with no members ends up
	 * checked, because 0 equals its size.
	 */
	public final void updateGroupChecked(int groupIndex) {
		SelectableItem<Integer> parent = this.listItems.get(groupIndex);
		int i;
		for (i = 0; i < parent.selectedIndices.size(); i++) {
			int photoIndex = this.listItems.get(parent.selectedIndices.get(i).intValue()).data.intValue();
			int sourceType = this.sourceType;
			Long pKey = sourceType == 0 ? PhotoStore.photos.elementAt(photoIndex).id
					: SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(photoIndex).id;
			ArrayList<SelectedPhoto> selected = SelectedPhotos.selected;
			int k = 0;
			while (true) {
				if (k >= selected.size()) {
					k = -1;
					break;
				}
				if (selected.get(k).photoId.equals(pKey) && selected.get(k).sourceType == sourceType) {
					break;
				}
				k++;
			}
			if (k < 0) {
				break;
			}
		}
		parent.checked = i == parent.selectedIndices.size();
	}

	/**
	 * Returns the position in listItems of the photo item showing imageIndexes[index], or 0 when
	 * none matches. Callers read that item's count to reach its header.
	 */
	public final int findGroupPosition(int index) {
		int pos = 0;
		for (int i = 0; i < this.listItems.size(); i++) {
			if (this.listItems.get(i).itemType == 2 && this.imageIndexes.get(index).equals(this.listItems.get(i).data)) {
				pos = i;
				break;
			}
		}
		return pos;
	}

	/**
	 * Walks the active photos from start and puts each usable one into the next free slot. Without
	 * autofill, each call handles one photo and recurses with currentIndex+1, and it stops to wait
	 * on a low-resolution dialog whose dismissal continues the walk. With autofill, a single loop
	 * runs to the end. Each way the walk can finish refreshes the grid and the preview and hides
	 * the loading view.
	 */
	public void selectFrom(int start) {
		// The loading view appears only for a walk that starts at the first photo.
		if (start == 0 && findViewById(R.id.layoutLoading) != null) {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		}
		ImageWarningDialog dialog = new ImageWarningDialog(this);
		this.currentIndex = start;
		if (start < this.itemCount && SelectedPhotos.selected.size() < this.imageLimit) {
			if (this.autoFilling) {
				boolean acceptLowQuality = this.forceMatch;
				int source = this.sourceType;
				int albumCount;
				// Loop bound: the SNS source's photoCount, the size of the whole device list, or
				// the photo count of the chosen album.
				if (source != 0) {
					albumCount = SelectedPhotos.sources.elementAt(source).photoCount;
				} else if (this.selectedGalleryId < 0) {
					albumCount = PhotoStore.photos.size();
				} else {
					albumCount = PhotoStore.countPhotosInAlbum(this.selectedGalleryId);
				}
				for (int index = this.currentIndex; index < albumCount && SelectedPhotos.selected.size() < this.imageLimit; index++) {
					SelectedPhoto selItem = new SelectedPhoto();
					PhotoEntry pEntry;
					Photo sPhoto;
					int selWidth;
					int selHeight;
					String format;
					long size;
					if (this.sourceType == 0) {
						// Device photos are reached through imageIndexes; SNS photos are read by
						// position directly.
						pEntry = PhotoStore.photos.elementAt(this.imageIndexes.get(index).intValue());
						selWidth = pEntry.width;
						selHeight = pEntry.height;
						selItem.sourceType = 0;
						selItem.photoId = pEntry.id;
						format = pEntry.extension;
						size = pEntry.fileSize;
						sPhoto = null;
					} else {
						sPhoto = SelectedPhotos.sources.elementAt(this.sourceType).photos.get(index);
						selWidth = sPhoto.width;
						selHeight = sPhoto.height;
						selItem.sourceType = this.sourceType;
						selItem.photoId = sPhoto.id;
						format = sPhoto.extension;
						pEntry = null;
						size = 31457280L;
					}
					boolean findSpot = false;
					int slot = 0;
					int page = 0;
					for (int ii = 0; ii < this.selectStatus.size(); ii++) {
						for (int jj = 0; jj < this.selectStatus.get(ii).size(); jj++) {
							if (!this.selectStatus.get(ii).get(jj).booleanValue()) {
								slot = jj;
								page = ii;
								findSpot = true;
								break;
							}
						}
						if (findSpot) {
							break;
						}
					}
					int imageMinWidth = this.pageSizes.get(page).get(slot).first;
					int imageMinHeight = this.pageSizes.get(page).get(slot).second;
					// A photo is placed only when it is new, in a supported format, within the
					// 13000-pixel and 31457280 caps, and either large enough or forceMatch is set.
					// lowResolution then records whether it fell short of the minimum.
					if (!SelectedPhotos.contains(SelectedPhotos.selected, selItem)
							&& (format.toLowerCase().equals("jpg") || format.toLowerCase().equals("jpeg")
							|| format.toLowerCase().equals("png") || format.toLowerCase().equals("heic")
							|| format.toLowerCase().equals("heif")) && selWidth <= 13000 && selHeight <= 13000
							&& size <= 31457280L
							&& (acceptLowQuality || selWidth >= imageMinWidth && selHeight >= imageMinHeight)) {
						if (this.sourceType == 0) {
							pEntry.selected = true;
						} else {
							Objects.requireNonNull(sPhoto);
						}
						selItem.page = page;
						selItem.slot = slot;
						selItem.lowResolution = selWidth < imageMinWidth || selHeight < imageMinHeight;
						SelectedPhotos.selected.add(selItem);
						this.selectStatus.get(page).set(slot, Boolean.TRUE);
						this.currentPage = page;
						if (this.previewVisible) {
							updatePageTitle(page);
						}
					}
					// Every visited photo refreshes its header's check mark, whether it was placed
					// or not.
					updateGroupChecked(this.listItems.get(findGroupPosition(index)).count);
				}
				setupRecycler();
				if (this.previewVisible) {
					refreshPages();
				} else {
					refreshSelectedBar();
				}
				if (findViewById(R.id.layoutLoading) != null) {
					findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				}
				this.loadingHandler.removeMessages(0);
				// Autofill ends after one pass, so the next walk needs applyToAll again.
				this.autoFilling = false;
				return;
			}
			// Single-step path for the photo at currentIndex.
			final SelectedPhoto selItem = new SelectedPhoto();
			int source = this.sourceType;
			String fileName;
			long size;
			String format;
			int selHeight;
			int selWidth;
			Photo sPhoto;
			PhotoEntry pEntry;
			if (source == 0) {
				pEntry = PhotoStore.photos.elementAt(this.imageIndexes.get(this.currentIndex).intValue());
				selItem.photoId = pEntry.id;
				selItem.sourceType = 0;
				if (pEntry.width == 0 || pEntry.height == 0) {
					pEntry.loadSize();
					pEntry.orientation = ImageUtils.readOrientation(pEntry.path);
				}
				selWidth = pEntry.width;
				selHeight = pEntry.height;
				format = pEntry.extension;
				fileName = pEntry.path;
				size = pEntry.fileSize;
				sPhoto = null;
			} else {
				sPhoto = SelectedPhotos.sources.elementAt(source).photos.get(this.currentIndex);
				selItem.photoId = sPhoto.id;
				selItem.sourceType = this.sourceType;
				selWidth = sPhoto.width;
				selHeight = sPhoto.height;
				format = sPhoto.extension;
				fileName = StoragePaths.sharePlatformDirs[selItem.sourceType] + sPhoto.fileName;
				size = 31457280L;
				pEntry = null;
			}
			dialog.fromSns = selItem.sourceType != 0;
			int selIndex1 = 0;
			int selIndex2 = 0;
			boolean findSpot = false;
			for (int ii = 0; ii < this.selectStatus.size(); ii++) {
				for (int jj = 0; jj < this.selectStatus.get(ii).size(); jj++) {
					if (!this.selectStatus.get(ii).get(jj).booleanValue()) {
						selIndex2 = jj;
						selIndex1 = ii;
						findSpot = true;
						break;
					}
				}
				if (findSpot) {
					break;
				}
			}
			final int page = selIndex1;
			final int slot = selIndex2;
			int layoutId = this.product.productCode;
			int sizePage;
			if (layoutId != 21 && layoutId != 22 && layoutId != 23 && layoutId != 24 && layoutId != 27 && layoutId != 33) {
				sizePage = page;
			} else if (page == 0) {
				sizePage = 0;
			} else {
				sizePage = page;
			}
			int imageMinWidth = this.pageSizes.get(sizePage).get(slot).first;
			int imageMinHeight = this.pageSizes.get(sizePage).get(slot).second;
			if (!SelectedPhotos.contains(SelectedPhotos.selected, selItem)) {
				if ((format.toLowerCase().equals("jpg") || format.toLowerCase().equals("jpeg") || format.toLowerCase().equals("png")
						|| format.toLowerCase().equals("heic") || format.toLowerCase().equals("heif")) && selWidth <= 13000
						&& selHeight <= 13000 && size <= 31457280L) {
					// A photo that is large enough is placed and the title moves to its page. The
					// walk then continues with the next index, unless the photos have run out or
					// the selection has reached imageLimit.
					if (selWidth >= imageMinWidth && selHeight >= imageMinHeight) {
						if (selItem.sourceType == 0) {
							pEntry.selected = true;
						} else {
							Objects.requireNonNull(sPhoto);
						}
						selItem.page = page;
						selItem.slot = slot;
						selItem.lowResolution = false;
						SelectedPhotos.selected.add(selItem);
						this.selectStatus.get(page).set(slot, Boolean.TRUE);
						this.currentPage = page;
						updatePageTitle(page);
						updateGroupChecked(this.listItems.get(findGroupPosition(this.currentIndex)).count);
						if (++this.currentIndex >= this.itemCount || SelectedPhotos.selected.size() >= this.imageLimit) {
							setupRecycler();
							if (this.previewVisible) {
								refreshPages();
							} else {
								refreshSelectedBar();
							}
							if (findViewById(R.id.layoutLoading) != null) {
								findViewById(R.id.layoutLoading).setVisibility(View.GONE);
							}
							this.loadingHandler.removeMessages(0);
							return;
						}
						selectFrom(this.currentIndex);
					} else {
						// A photo that is too small is marked selected and the dialog is filled
						// with the reason 'LOW'; the slot is taken only if the user confirms.
						if (selItem.sourceType == 0) {
							PhotoStore.photos.elementAt(this.imageIndexes.get(this.currentIndex).intValue()).selected = true;
						} else {
							Objects.requireNonNull(SelectedPhotos.sources.elementAt(this.sourceType).photos.get(this.currentIndex));
						}
						dialog.minWidth = imageMinWidth;
						dialog.minHeight = imageMinHeight;
						dialog.imageWidth = selWidth;
						dialog.imageHeight = selHeight;
						dialog.paths.add(fileName);
						dialog.reasons.add("LOW");
					}
				} else {
					// Unsupported or oversized photos are skipped without a dialog.
					updateGroupChecked(this.listItems.get(findGroupPosition(this.currentIndex)).count);
					if (++this.currentIndex >= this.itemCount || SelectedPhotos.selected.size() >= this.imageLimit) {
						setupRecycler();
						if (this.previewVisible) {
							refreshPages();
						} else {
							refreshSelectedBar();
						}
						if (findViewById(R.id.layoutLoading) != null) {
							findViewById(R.id.layoutLoading).setVisibility(View.GONE);
						}
						this.loadingHandler.removeMessages(0);
						return;
					}
					selectFrom(this.currentIndex);
				}
			} else {
				// Photos that are already selected are skipped.
				updateGroupChecked(this.listItems.get(findGroupPosition(this.currentIndex)).count);
				if (++this.currentIndex >= this.itemCount || SelectedPhotos.selected.size() >= this.imageLimit) {
					setupRecycler();
					if (this.previewVisible) {
						refreshPages();
					} else {
						refreshSelectedBar();
					}
					if (findViewById(R.id.layoutLoading) != null) {
						findViewById(R.id.layoutLoading).setVisibility(View.GONE);
					}
					this.loadingHandler.removeMessages(0);
					return;
				}
				selectFrom(this.currentIndex);
			}
			// Only the low-resolution case reaches this point with a path in the dialog; the
			// recursive branches leave the dialog empty.
			if (dialog.paths.size() > 0) {
				dialog.show();
				final PhotoEntry photoEntry = pEntry;
				final Photo photo = sPhoto;
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						ImageWarningDialog objDialog = (ImageWarningDialog) dialogInterface;
						if (objDialog.confirmed) {
							if (selItem.sourceType == 0) {
								photoEntry.selected = true;
							} else {
								Objects.requireNonNull(photo);
							}
							selItem.page = page;
							selItem.slot = slot;
							selItem.lowResolution = true;
							SelectedPhotos.selected.add(selItem);
							CalendarSelectImageActivity.this.selectStatus.get(page).set(slot, Boolean.TRUE);
							CalendarSelectImageActivity.this.currentPage = page;
							CalendarSelectImageActivity.this.forceMatch = true;
						} else {
							CalendarSelectImageActivity.this.selectStatus.get(page).set(slot, Boolean.FALSE);
							if (selItem.sourceType == 0) {
								photoEntry.selected = false;
							}
							CalendarSelectImageActivity.this.forceMatch = false;
						}
						CalendarSelectImageActivity activity = CalendarSelectImageActivity.this;
						activity.updateGroupChecked(activity.listItems.get(activity.findGroupPosition(activity.currentIndex)).count);
						int nextIndex = ++activity.currentIndex;
						if (objDialog.applyToAll) {
							activity.autoFilling = true;
						} else {
							activity.autoFilling = false;
						}
						if (nextIndex < activity.itemCount && SelectedPhotos.selected.size() < activity.imageLimit) {
							activity.selectFrom(activity.currentIndex);
							return;
						}
						activity.setupRecycler();
						if (activity.previewVisible) {
							activity.refreshPages();
						} else {
							activity.refreshSelectedBar();
						}
						if (activity.findViewById(R.id.layoutLoading) != null) {
							activity.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
						}
						activity.loadingHandler.removeMessages(0);
					}
				});
			}
			return;
		}
		// No photos left or the limit already reached: only refresh and hide the loading view.
		setupRecycler();
		if (this.previewVisible) {
			refreshPages();
		} else {
			refreshSelectedBar();
		}
		if (findViewById(R.id.layoutLoading) != null) {
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
		}
		this.loadingHandler.removeMessages(0);
	}

	/**
	 * Moves the gallery to pageIndex, stores it in currentPage and sets the page title. It does
	 * nothing before the gallery view exists.
	 */
	public final void updatePageTitle(int pageIndex) {
		int code = this.product.productCode;
		String suffix = "월";
		int month = 12;
		String title;
		if (code != 21 && code != 22 && code != 23 && code != 24 && code != 27 && code != 33) {
			Gallery gallery = this.galleryView;
			if (gallery == null) {
				return;
			}
			this.currentPage = pageIndex;
			gallery.setSelection(pageIndex);
			if (pageIndex == 0) {
				title = "커버";
			} else {
				StringBuilder sb = new StringBuilder();
				// For non-S products, an odd page and the following even page share a month and
				// differ only in suffix. With startMonth 1, pages 1 and 2 both give (2/2+1-1)%12 =
				// 1, and page 1 gets the odd-page suffix.
				if (!CalendarUtils.productKey(this.product.productCode).contains("S")) {
					int startMonth = this.product.startMonth;
					int odd = pageIndex % 2;
					int calendarMonth = ((odd == 1 ? pageIndex + 1 : pageIndex) / 2 + startMonth - 1) % 12;
					sb.append(calendarMonth != 0 ? calendarMonth : month);
					suffix = odd == 1 ? "월 앞면" : "월 뒷면";
				} else {
					// For S products there is one month per page, except that the last page
					// (totalPages-1) repeats the previous month. With startMonth 1, totalPages 14
					// and page 13, the result is (13-1)%12 = 0, shown as 12.
					int calendarMonth = this.product.startMonth + pageIndex - 1;
					int monthValue = (pageIndex == this.totalPages - 1 ? calendarMonth - 1 : calendarMonth) % 12;
					if (monthValue != 0) {
						month = monthValue;
					}
					sb.append(month);
				}
				title = sb.append(suffix).toString();
			}
		} else {
			Gallery gallery = this.galleryView;
			if (gallery == null) {
				return;
			}
			this.currentPage = pageIndex;
			gallery.setSelection(pageIndex);
			if (pageIndex == 0) {
				title = "표지";
			} else {
				// Paired products: startMonth 1 and page 12 give 12%12 = 0, which is shown as 12.
				int monthValue = (this.product.startMonth + pageIndex - 1) % 12;
				if (monthValue != 0) {
					month = monthValue;
				}
				title = new StringBuilder().append(month).append(suffix).toString();
			}
		}
		this.pageTitle.setText(title);
	}

	/**
	 * The first call creates the adapter and attaches it to the gallery. Later calls notify the
	 * adapter, which redraws each preview through getView.
	 */
	public final void refreshPages() {
		BaseAdapter adapter = this.pageAdapter;
		if (adapter == null) {
			CalendarPagesAdapter pagesAdapter = this.pageAdapter = new CalendarPagesAdapter(this, this.product);
			this.galleryView.setAdapter(pagesAdapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Updates the selected-count text and the horizontal strip of chosen photos; the strip adapter
	 * is created only once.
	 */
	public final void refreshSelectedBar() {
		final HorizontalListView listView = (HorizontalListView) findViewById(R.id.selPhotoListView);
		if (findViewById(R.id.txtSelInfo) != null && SelectedPhotos.selected != null) {
			TextView txtCnt = (TextView) findViewById(R.id.txtSelInfo);
			StringBuilder sb = new StringBuilder();
			// HTML font markup shows the selected count in one colour and the limit in another;
			// the helper calls complete the text and set it.
			sb.append("<font color='#ffc73c'>");
			ImageHelper.appendListSize(SelectedPhotos.selected, sb, "</font>장 / <font color='#ffffff'>");
			CountTextFormatter.appendAndSetText(sb, this.imageLimit, "</font>장", txtCnt);
			if (this.selectedPhotoAdapter == null) {
				View.OnClickListener onRemoveItem = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removing a photo from the strip frees its slot and unmarks it. The
						// header's check mark is refreshed only if the entry's listPosition still
						// points at a photo item for this same entry in the current list.
						SelectedPhoto selItem = (SelectedPhoto) v.getTag();
						SelectedPhotos.remove(SelectedPhotos.selected, selItem);
						CalendarSelectImageActivity.this.selectStatus.get(selItem.page).set(selItem.slot, Boolean.FALSE);
						int source = selItem.sourceType;
						if (source == 0) {
							PhotoEntry pEntry = PhotoStore.getPhoto(selItem.photoId);
							pEntry.selected = false;
							int pos = pEntry.listPosition;
							if (CalendarSelectImageActivity.this.sourceType == 0 && pos < CalendarSelectImageActivity.this.listItems.size()
									&& CalendarSelectImageActivity.this.listItems.get(pos).itemType == 2
									&& PhotoStore.photos.elementAt(CalendarSelectImageActivity.this.listItems.get(pos).data) == pEntry) {
								CalendarSelectImageActivity.this.updateGroupChecked(CalendarSelectImageActivity.this.listItems.get(pos).count);
							}
						} else {
							Objects.requireNonNull(SelectedPhotos.sources.elementAt(source).photos.get(selItem.photoId.intValue()));
						}
						CalendarSelectImageActivity.this.setupRecycler();
						CalendarSelectImageActivity.this.refreshSelectedBar();
					}
				};
				listView.setAdapter(this.selectedPhotoAdapter = new SelPhotoAdapter(this, onRemoveItem, this.displayOptions, this.imageLoader));
			}
			this.selectedPhotoAdapter.notifyDataSetChanged();
			// Width fitting runs after 300 ms, so the list has already laid out the new items.
			new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					int itemWidth = FileDownloader.dpToPx(CalendarSelectImageActivity.this, 80.0F);
					ThumbnailLoader.fitListWidth(SelectedPhotos.selected, itemWidth, listView);
					return true;
				}
			}).sendEmptyMessageDelayed(0, 300L);
		}
	}

	/**
	 * Only RESULT_OK results are acted on. The zoom viewer's result replaces the slot map; an SNS
	 * login result switches the grid to that source.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK leave the state untouched.
		if (resultCode == RESULT_OK) {
			if (requestCode == this.galleryRequest) {
				// The zoom viewer returns its edited slot map, which replaces selectStatus as a
				// whole.
				this.selectStatus = (ArrayList) data.getSerializableExtra("SelectStatus");
				setupRecycler();
				if (this.previewVisible) {
					refreshPages();
				} else {
					refreshSelectedBar();
				}
			} else {
				// A successful SNS login switches to that source, lists all its photos in order
				// and rebuilds the grid through sortItems(0).
				if (requestCode == this.kakaoRequest) {
					this.sourceType = this.kakaoSource;
					this.titleText.setText("카카오스토리");
					this.layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					this.layoutSubPhone.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					this.layoutSnsBottom.setVisibility(View.GONE);
					this.imageIndexes.clear();
					for (int ni = 0; ni < SelectedPhotos.sources.elementAt(this.sourceType).photos.size(); ni++) {
						this.imageIndexes.add(Integer.valueOf(ni));
					}
				} else if (requestCode == this.googleRequest) {
					this.sourceType = this.googleSource;
					this.titleText.setText("구글드라이브");
					this.layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					this.layoutSubPhone.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					this.layoutSnsBottom.setVisibility(View.GONE);
					this.imageIndexes.clear();
					for (int ni2 = 0; ni2 < SelectedPhotos.sources.elementAt(this.sourceType).photos.size(); ni2++) {
						this.imageIndexes.add(Integer.valueOf(ni2));
					}
				} else if (requestCode == this.facebookRequest) {
					this.sourceType = this.facebookSource;
					this.titleText.setText("페이스북");
					this.layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					this.layoutSubPhone.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					this.layoutSnsBottom.setVisibility(View.GONE);
					this.imageIndexes.clear();
					for (int ni3 = 0; ni3 < SelectedPhotos.sources.elementAt(this.sourceType).photos.size(); ni3++) {
						this.imageIndexes.add(Integer.valueOf(ni3));
					}
				} else {
					// Unknown request codes are ignored.
					if (requestCode != this.instagramRequest) {
						return;
					}
					this.sourceType = this.instagramSource;
					this.titleText.setText("인스타그램");
					this.layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					this.layoutSubPhone.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					this.layoutSnsBottom.setVisibility(View.GONE);
					this.imageIndexes.clear();
					for (int ni4 = 0; ni4 < SelectedPhotos.sources.elementAt(this.sourceType).photos.size(); ni4++) {
						this.imageIndexes.add(Integer.valueOf(ni4));
					}
				}
				sortItems(0);
			}
		}
	}

	/**
	 * Leaving asks for confirmation. On confirm, it returns to the design screen with the product
	 * code and clears the shared selection.
	 */
	@Override
	public void onBackPressed() {
		ConfirmDialog3 dialog = new ConfirmDialog3(this, "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (((ConfirmDialog3) dialog).confirmed) {
					Intent intent = new Intent(CalendarSelectImageActivity.this, CalendarDesignSelectActivity.class);
					intent.putExtra("Product", CalendarSelectImageActivity.this.product.productCode);
					CalendarSelectImageActivity.this.startActivity(intent);
					CalendarSelectImageActivity.this.finish();
					CalendarSelectImageActivity.this.overridePendingTransition(0, 0);
					SelectedPhotos.selected.clear();
				}
			}
		});
	}

	/**
	 * Reads the product and layout, builds the slot maps, wires up the views, and starts the
	 * delayed photo loading.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gallery);
		// Both extras are required, because the product's fields drive everything below.
		this.product = (CalendarProduct) getIntent().getSerializableExtra("Calendar");
		this.layoutSpec = (LayoutInfo) getIntent().getSerializableExtra("Layout");
		int pageCount = this.product.pageCount;
		this.totalPages = pageCount;
		int productCode = this.product.productCode;
		// Two-sided products show one preview per pair of calendar pages
		this.visiblePages = productCode != 21 && productCode != 22 && productCode != 23 && productCode != 24
				&& productCode != 27 && productCode != 33 ? pageCount - 1 : pageCount / 2;
		this.imageLimit = this.product.imageLimit;
		// One selectStatus row and one pageSizes row per visible page, each with one entry per
		// slot of the mapped calendar page, so both are indexed by visible page and slot.
		for (int i = 0; i < this.visiblePages; i++) {
			ArrayList<Boolean> row = new ArrayList<>();
			ArrayList<IntPair> iSizes = new ArrayList<>();
			int code = this.product.productCode;
			int calendarPageIndex = code != 21 && code != 22 && code != 23 && code != 24 && code != 27 && code != 33 ? i
					: i == 0 ? 0 : (i - 1) * 2 + 1;
			CalendarPage calendarPage = calendarPages.get(calendarPageIndex);
			for (int j = 0; j < calendarPage.slots.size(); j++) {
				row.add(Boolean.FALSE);
				String inchSize;
				// Cover pages are sized against the product key and other pages against '15x10'.
				// The same 150 is passed to both minimum-size calculations, together with the page
				// size and the slot's width or height.
				if (calendarPage.pageType == 1) {
					inchSize = CalendarUtils.productKey(this.product.productCode);
				} else {
					inchSize = "15x10";
				}
				int minWidth = ImageUtils.minPixelWidth(150, calendarPage.getWidth(), calendarPage.getHeight(), inchSize,
						calendarPage.slots.get(j).width, CalendarUtils.productKey(this.product.productCode));
				int minHeight = ImageUtils.minPixelHeight(150, calendarPage.getWidth(), calendarPage.getHeight(), inchSize,
						calendarPage.slots.get(j).height, CalendarUtils.productKey(this.product.productCode));
				IntPair crop = new IntPair();
				crop.first = minWidth;
				crop.second = minHeight;
				iSizes.add(crop);
			}
			this.selectStatus.add(row);
			this.pageSizes.add(iSizes);
		}
		this.titleText = (TextView) findViewById(R.id.txtDetailTitle);
		this.titleText.setOnClickListener(this);
		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);
		this.layoutList = (LinearLayout) findViewById(R.id.layoutList);
		this.layoutLoading = (LinearLayout) findViewById(R.id.layoutLoading);
		RelativeLayout layoutNewLoading = (RelativeLayout) findViewById(R.id.layoutNewLoading);
		this.layoutSnsBottom = (LinearLayout) findViewById(R.id.layoutSNSBottom);
		this.layoutBottom = (LinearLayout) findViewById(R.id.layoutBottom);
		LinearLayout selPhotoList = (LinearLayout) findViewById(R.id.selPhotoList);
		ScrollView galleryList = (ScrollView) findViewById(R.id.GalleryList);
		GridView imageGrid = (GridView) findViewById(R.id.ImageGrid);
		this.layoutSubPhone = (RelativeLayout) findViewById(R.id.layoutSubPhone);
		this.recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		this.layoutImage = (RelativeLayout) findViewById(R.id.layoutImage);
		this.layoutImage.setVisibility(View.GONE);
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
		this.pageTitle = (TextView) findViewById(R.id.txtRightPageTitle);
		findViewById(R.id.txtLeftPageTitle).setVisibility(View.GONE);
		findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
		this.layoutBottom = (LinearLayout) findViewById(R.id.layoutBottom);
		this.layoutBottom.setVisibility(View.GONE);
		this.layoutPreview = (RelativeLayout) findViewById(R.id.layoutPreview);
		this.layoutPreview.setVisibility(View.GONE);
		this.previewToggle = (RelativeLayout) findViewById(R.id.btnUpDownPreview);
		this.previewToggle.setVisibility(View.GONE);
		this.previewToggle.setOnClickListener(this);
		// Products 25, 29, 30, 31 and 34 get a 215 dp preview area.
		switch (this.product.productCode) {
			case 25:
			case 29:
			case 30:
			case 31:
			case 34:
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.layoutPreview.getLayoutParams();
				layoutParams.height = ImageUtils.dpToPx(this, 215.0F);
				this.layoutPreview.setLayoutParams(layoutParams);
				break;
		}
		this.galleryView = (OneFlingGallery) findViewById(R.id.gallery);
		this.galleryView.setAlwaysDrawnWithCacheEnabled(true);
		// Swiping pages updates the title and currentPage, and hides the arrow at whichever end is
		// reached.
		this.galleryView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				CalendarSelectImageActivity.this.galleryView.clearDisappearingChildren();
				CalendarSelectImageActivity.this.galleryView.clearAnimation();
				CalendarSelectImageActivity.this.updatePageTitle(position);
				CalendarSelectImageActivity.this.findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
				CalendarSelectImageActivity.this.findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
				if (position == 0) {
					CalendarSelectImageActivity.this.findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
				}
				if (position == CalendarSelectImageActivity.this.visiblePages - 1) {
					CalendarSelectImageActivity.this.findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
				}
			}
		});
		setupRecycler();
		refreshPages();
		this.layoutSnsBottom.setVisibility(View.GONE);
		this.layoutSubPhone.setVisibility(View.GONE);
		this.layoutImage.setVisibility(View.VISIBLE);
		this.layoutLoading.setVisibility(View.VISIBLE);
		findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
		// Starts the galleryHandler → layoutHandler chain, which loads the photos once they are
		// ready.
		this.galleryHandler.sendEmptyMessageDelayed(0, 50L);
		try {
			Vector<Photo> unusedPhotos = SelectedPhotos.sources.elementAt(this.instagramSource).photos;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first resume after onCreate is skipped, because the handler chain loads the photos.
	 * Later resumes reload the photos and rebuild the album list when reloadPhotos returns true.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!this.skipResume) {
			if (reloadPhotos()) {
				populateGalleries();
			}
		} else {
			this.skipResume = false;
		}
	}

	/**
	 * Rebuilds the album list: row 0 is all photos (tag -1), followed by one row per album.
	 * Tapping a row or its thumbnail switches the grid to that album.
	 */
	public final void populateGalleries() {
		this.layoutList.removeAllViews();
		int totalAlbums = PhotoStore.albums.size();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < totalAlbums + 1; i++) {
			View galleryRow = inflater.inflate(R.layout.selgallery_item, null);
			int albumId;
			if (i == 0) {
				((TextView) galleryRow.findViewById(R.id.txtGalleryName)).setText("모든 사진");
				TextView txtPhotoCount = (TextView) galleryRow.findViewById(R.id.txtTotalCount);
				StringBuilder sb = new StringBuilder();
				ViewTextUtil.appendSizeAndSet(PhotoStore.photos, sb, "장", txtPhotoCount);
				// The all-photos row uses the first album's cover photo; loading errors are
				// ignored.
				if (PhotoStore.albums.size() > 0) {
					PhotoAlbum album = PhotoStore.albums.elementAt(0);
					try {
						String path = "file://" + PhotoStore.getPhoto(album.coverPhotoId).path;
						this.imageLoader.displayImage(path, (ImageView) galleryRow.findViewById(R.id.imgGalleryPhoto), this.displayOptions, null);
					} catch (Exception ex) {
					} catch (OutOfMemoryError ome) {
						ome.printStackTrace();
					}
				}
				albumId = -1;
			} else {
				PhotoAlbum album2 = PhotoStore.albums.elementAt(i - 1);
				albumId = album2.id;
				((TextView) galleryRow.findViewById(R.id.txtGalleryName)).setText(album2.name);
				TextView txtPhotoCount2 = (TextView) galleryRow.findViewById(R.id.txtTotalCount);
				ProgressTextFormatter.appendAndSetText(new StringBuilder(), album2.photoCount, "장", txtPhotoCount2);
				try {
					String path2 = "file://" + PhotoStore.getPhoto(album2.coverPhotoId).path;
					this.imageLoader.displayImage(path2, (ImageView) galleryRow.findViewById(R.id.imgGalleryPhoto), this.displayOptions, null);
				} catch (Exception ex2) {
				} catch (OutOfMemoryError ome) {
					ome.printStackTrace();
				}
			}
			galleryRow.setTag(Integer.valueOf(albumId));
			galleryRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Filters PhotoStore.photos by album id (all photos for a negative id),
					// switches to the device source, scrolls to the top and re-sorts with the
					// current sortMode.
					CalendarSelectImageActivity.this.selectedGalleryId = (Integer) v.getTag();
					CalendarSelectImageActivity.this.layoutSubPhone.setVisibility(View.GONE);
					((ImageView) CalendarSelectImageActivity.this.findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					CalendarSelectImageActivity.this.layoutImage.setVisibility(View.VISIBLE);
					CalendarSelectImageActivity.this.findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					CalendarSelectImageActivity.this.layoutSnsBottom.setVisibility(View.GONE);
					if (CalendarSelectImageActivity.this.selectedGalleryId >= 0) {
						CalendarSelectImageActivity.this.selectedGallery = PhotoStore.getAlbum(CalendarSelectImageActivity.this.selectedGalleryId);
						// An id that matches no album leaves the grid unchanged.
						if (CalendarSelectImageActivity.this.selectedGallery == null) {
							return;
						}
						CalendarSelectImageActivity.this.titleText.setText(CalendarSelectImageActivity.this.selectedGallery.name);
					} else {
						CalendarSelectImageActivity.this.titleText.setText("모든 사진");
					}
					CalendarSelectImageActivity.this.imageIndexes.clear();
					int photoCount = PhotoStore.photos.size();
					for (int index = 0; index < photoCount; index++) {
						PhotoEntry pEntry = PhotoStore.photos.elementAt(index);
						if (CalendarSelectImageActivity.this.selectedGalleryId < 0 || pEntry.albumId == CalendarSelectImageActivity.this.selectedGalleryId) {
							CalendarSelectImageActivity.this.imageIndexes.add(Integer.valueOf(index));
						}
					}
					CalendarSelectImageActivity.this.sourceOpen = false;
					CalendarSelectImageActivity.this.sourceType = 0;
					CalendarSelectImageActivity.this.recyclerView.scrollToPosition(0);
					CalendarSelectImageActivity.this.sortItems(CalendarSelectImageActivity.this.sortMode);
				}
			});
			ThumbnailLoader.tagAndFind(albumId, galleryRow.findViewById(R.id.imgGalleryPhoto), galleryRow, R.id.imgGalleryPhoto).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CalendarSelectImageActivity.this.selectedGalleryId = (Integer) v.getTag();
					CalendarSelectImageActivity.this.layoutSubPhone.setVisibility(View.GONE);
					((ImageView) CalendarSelectImageActivity.this.findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					CalendarSelectImageActivity.this.layoutImage.setVisibility(View.VISIBLE);
					CalendarSelectImageActivity.this.findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					CalendarSelectImageActivity.this.layoutSnsBottom.setVisibility(View.GONE);
					if (CalendarSelectImageActivity.this.selectedGalleryId >= 0) {
						CalendarSelectImageActivity.this.selectedGallery = PhotoStore.getAlbum(CalendarSelectImageActivity.this.selectedGalleryId);
						if (CalendarSelectImageActivity.this.selectedGallery == null) {
							return;
						}
						CalendarSelectImageActivity.this.titleText.setText(CalendarSelectImageActivity.this.selectedGallery.name);
					} else {
						CalendarSelectImageActivity.this.titleText.setText("모든 사진");
					}
					CalendarSelectImageActivity.this.imageIndexes.clear();
					int photoCount = PhotoStore.photos.size();
					for (int index = 0; index < photoCount; index++) {
						PhotoEntry pEntry = PhotoStore.photos.elementAt(index);
						if (CalendarSelectImageActivity.this.selectedGalleryId < 0 || pEntry.albumId == CalendarSelectImageActivity.this.selectedGalleryId) {
							CalendarSelectImageActivity.this.imageIndexes.add(Integer.valueOf(index));
						}
					}
					CalendarSelectImageActivity.this.sourceOpen = false;
					CalendarSelectImageActivity.this.sourceType = 0;
					CalendarSelectImageActivity.this.recyclerView.scrollToPosition(0);
					CalendarSelectImageActivity.this.sortItems(CalendarSelectImageActivity.this.sortMode);
				}
			});
			// Re-selects the current album so the grid matches it. On the first build, row 0 is
			// clicked. Later, the row whose id equals selectedGalleryId is clicked, which is row 0
			// again when the id is negative.
			if (!this.firstOpen && this.selectedGalleryId >= 0 || i != 0) {
				if (albumId == this.selectedGalleryId) {
					galleryRow.callOnClick();
				}
			} else {
				galleryRow.callOnClick();
				this.firstOpen = false;
			}
			if (i == totalAlbums) {
				galleryRow.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
			}
			// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
			this.layoutList.addView(galleryRow, -1, -2);
		}
	}

	/**
	 * Rebuilds listItems from imageIndexes and refreshes the grid and then the preview or the bar.
	 * Device photos are sorted by createdAt (0 newest first, 1 oldest first) and grouped under one
	 * header per distinct dateText; SNS photos are listed flat, without headers or sorting.
	 */
	public final void sortItems(int order) {
		this.listItems.clear();
		if (this.sourceType == 0) {
			if (order == 0) {
				Collections.sort(this.imageIndexes, new Comparator<Object>() {
					@Override
					public int compare(Object i, Object j) {
						// The arguments are compared in reverse for descending order.
						return PhotoStore.photos.elementAt((Integer) j).createdAt.compareTo(PhotoStore.photos.elementAt(((Integer) i).intValue()).createdAt);
					}
				});
			} else if (order == 1) {
				Collections.sort(this.imageIndexes, new Comparator<Object>() {
					@Override
					public int compare(Object i, Object j) {
						return PhotoStore.photos.elementAt((Integer) i).createdAt.compareTo(PhotoStore.photos.elementAt(((Integer) j).intValue()).createdAt);
					}
				});
			}
			SelectableItem<Integer> lastGroup = null;
			String lastDate = "-1";
			int lastYear = 0;
			int lastGroupHeaderIndex = -1;
			String lastDateLabel = "";
			for (int i2 = 0; i2 < this.imageIndexes.size(); i2++) {
				// Photos with visible set to false are left out; null counts as visible.
				Boolean isVisible = PhotoStore.photos.elementAt(this.imageIndexes.get(i2).intValue()).visible;
				if (isVisible == null || isVisible) {
					String dateLabel = PhotoStore.photos.elementAt(this.imageIndexes.get(i2).intValue()).dateText;
					// A new header starts whenever dateText differs from the previous photo's, so
					// the grouping relies on the sort placing equal dates next to each other.
					if (!lastDate.equals(dateLabel)) {
						boolean isEmpty = dateLabel.equals("");
						lastDateLabel = "촬영일 없음";
						// Empty text and '1970.1.1' keep the fallback label set just above.
						if (!isEmpty && !dateLabel.equals("1970.1.1")) {
							// Dates are split on '.' or, failing that, on '-'. The year is shown
							// only when it differs from the previous header's year, so a second
							// group in the same year shows only month, day and weekday.
							String[] ymd = dateLabel.split("\\.");
							if (ymd.length < 3) {
								ymd = dateLabel.split("-");
							}
							if (ymd.length >= 3) {
								int year = Integer.valueOf(ymd[0]);
								int month = Integer.valueOf(ymd[1]);
								int day = Integer.valueOf(ymd[2]);
								String weekday = ModelNameUtil.appendFormatted(year, month, day, new StringBuilder(), "요일");
								if (lastYear == year) {
									lastDateLabel = String.format("%d월 %d일 %s", Integer.valueOf(month), Integer.valueOf(day), weekday);
								} else {
									lastDateLabel = String.format("%d년 %d월 %d일 %s", Integer.valueOf(year), Integer.valueOf(month), Integer.valueOf(day), weekday);
								}
								lastYear = year;
							}
						}
						// Today's and yesterday's dates get their own labels, which replace the
						// formatted one.
						if (dateLabel.equals(ImageUtils.todayString())) {
							lastDateLabel = "오늘";
						} else if (dateLabel.equals(ImageUtils.yesterdayString())) {
							lastDateLabel = "어제";
						}
						// The previous header's check state is settled before a new header is
						// added; the last header is settled after the loop.
						if (lastGroupHeaderIndex != -1) {
							updateGroupChecked(lastGroupHeaderIndex);
						}
						lastGroup = new SelectableItem<>(Integer.valueOf(0), 1, lastDateLabel);
						this.listItems.add(lastGroup);
						lastGroupHeaderIndex = this.listItems.size() - 1;
						lastDate = dateLabel;
					}
					// Photo items carry their header's position, and each entry's listPosition is
					// stored for refreshSelectedBar.
					this.listItems.add(new SelectableItem<>(this.imageIndexes.get(i2), 2, lastDateLabel, lastGroupHeaderIndex));
					PhotoStore.photos.elementAt(this.imageIndexes.get(i2).intValue()).listPosition = this.listItems.size() - 1;
					if (lastDateLabel != null) {
						// Records the new item in the header's selectedIndices, the member list
						// that toggleGroup and updateGroupChecked read.
						ItemGrouper.addLastIndex(this.listItems, 1, lastGroup.selectedIndices);
					}
				}
			}
			if (lastGroupHeaderIndex != -1) {
				updateGroupChecked(lastGroupHeaderIndex);
			}
		} else {
			for (int i = 0; i < this.imageIndexes.size(); i++) {
				this.listItems.add(new SelectableItem<>(this.imageIndexes.get(i), 2, ""));
			}
		}
		setupRecycler();
		if (this.previewVisible) {
			this.layoutPreview.setVisibility(View.VISIBLE);
			this.layoutBottom.setVisibility(View.GONE);
			this.previewToggle.setBackgroundResource(R.drawable.btn_up);
			this.previewToggle.setVisibility(View.VISIBLE);
			refreshPages();
		} else {
			this.layoutPreview.setVisibility(View.GONE);
			this.layoutBottom.setVisibility(View.VISIBLE);
			this.previewToggle.setBackgroundResource(R.drawable.btn_down);
			this.previewToggle.setVisibility(View.VISIBLE);
			refreshSelectedBar();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnGoPrevPage:
				// The arrow buttons keep currentPage within 0..visiblePages-1.
				if (this.currentPage > 0) {
					this.currentPage--;
					updatePageTitle(this.currentPage);
					return;
				}
				return;
			case R.id.btnGoNextPage:
				if (this.currentPage < this.visiblePages - 1) {
					this.currentPage++;
					updatePageTitle(this.currentPage);
					return;
				}
				return;
			case R.id.btnBack:
				onBackPressed();
				return;
			case R.id.btnNext:
				// An incomplete selection asks for confirmation first; either way the editor is
				// opened through proceedToMakeProduct.
				if (SelectedPhotos.selected.size() != this.imageLimit) {
					ConfirmDialog3 dialog = new ConfirmDialog3(this, "사진이 전부 채워지지 않았습니다.\n편집 화면으로 이동하시겠습니까?", "예", "아니오");
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (((ConfirmDialog3) dialog).confirmed) {
								CalendarSelectImageActivity.this.proceedToMakeProduct();
							}
						}
					});
					dialog.show();
					return;
				}
				proceedToMakeProduct();
				return;
			case R.id.btnAllRemoveSelected:
				// Clears the whole selection: unmarks device photos, frees every slot, unchecks
				// headers and resets the autofill flags. The break then leads to
				// refreshSelectedBar after the switch.
				for (SelectedPhoto selItem : SelectedPhotos.selected) {
					int source = selItem.sourceType;
					if (source == 0) {
						PhotoStore.getPhoto(selItem.photoId).selected = false;
						continue;
					}
					Objects.requireNonNull(SelectedPhotos.sources.elementAt(source).photos.elementAt(selItem.photoId.intValue()));
				}
				for (int ii = 0; ii < this.selectStatus.size(); ii++) {
					for (int jj = 0; jj < this.selectStatus.get(ii).size(); jj++) {
						this.selectStatus.get(ii).set(jj, Boolean.FALSE);
					}
				}
				for (int index = 0; index < this.listItems.size(); index++) {
					if (this.listItems.get(index).checked) {
						this.listItems.get(index).checked = false;
					}
				}
				this.autoFilling = false;
				this.forceMatch = false;
				SelectedPhotos.selected.clear();
				setupRecycler();
				break;
			case R.id.btnAllSelect:
				// All-select counts the photos of the active source or album and runs a pre-scan.
				// The pre-scan collects unsupported, oversized and over-limit photos into one
				// warning dialog and starts downloads for SNS photos; selectFrom(0) is called
				// afterwards.
				if (SelectedPhotos.selected.size() >= this.imageLimit) {
					return;
				}
				if (this.sourceType != 0) {
					this.itemCount = SelectedPhotos.sources.elementAt(this.sourceType).photoCount;
				} else if (this.selectedGalleryId < 0) {
					this.itemCount = PhotoStore.photos.size();
				} else {
					this.itemCount = PhotoStore.countPhotosInAlbum(this.selectedGalleryId);
				}
				ImageWarningDialog dialog2 = new ImageWarningDialog(this);
				for (int i = 0; i < this.itemCount; i++) {
					int source = this.sourceType;
					Long pKey;
					int selWidth;
					int selHeight;
					String format;
					String fileName;
					long size;
					int photoSource;
					if (source == 0) {
						PhotoEntry pEntry = PhotoStore.photos.elementAt(this.imageIndexes.get(i).intValue());
						pKey = pEntry.id;
						selWidth = pEntry.width;
						selHeight = pEntry.height;
						format = pEntry.extension;
						fileName = pEntry.path;
						size = pEntry.fileSize;
						photoSource = 0;
					} else {
						Photo sPhoto = SelectedPhotos.sources.elementAt(source).photos.get(i);
						pKey = sPhoto.id;
						photoSource = this.sourceType;
						selWidth = sPhoto.width;
						selHeight = sPhoto.height;
						format = sPhoto.extension;
						fileName = StoragePaths.sharePlatformDirs[photoSource] + sPhoto.fileName;
						new ImageDownloadTask(sPhoto.url, fileName + "_.jpg").execute(new Void[0]);
						size = 31457280L;
					}
					if (photoSource == 0) {
						dialog2.fromSns = false;
					} else {
						dialog2.fromSns = true;
					}
					boolean alreadySelected = false;
					for (int idx = 0; idx < SelectedPhotos.selected.size(); idx++) {
						if (SelectedPhotos.selected.get(idx).photoId.equals(pKey) && SelectedPhotos.selected.get(idx).sourceType == photoSource) {
							alreadySelected = true;
							break;
						}
					}
					if (!alreadySelected) {
						if (!format.toLowerCase().equals("jpg") && !format.toLowerCase().equals("jpeg")
								&& !format.toLowerCase().equals("png") && !format.toLowerCase().equals("heic")
								&& !format.toLowerCase().equals("heif")) {
							dialog2.paths.add(fileName);
							dialog2.reasons.add("PNG");
						} else if (selWidth <= 13000 && selHeight <= 13000) {
							// Usable photos are skipped by the pre-scan; low resolution is left
							// for selectFrom to handle.
							if (size <= 31457280L) {
								continue;
							}
							dialog2.paths.add(fileName);
							dialog2.reasons.add("SIZE");
						} else {
							dialog2.paths.add(fileName);
							dialog2.reasons.add("HIGH");
						}
					}
				}
				if (dialog2.paths.size() > 0) {
					dialog2.show();
				}
				selectFrom(0);
				return;
			case R.id.txtDetailTitle:
			case R.id.btnSNSPhone:
				// When the chooser is open, a second tap closes it and reopens the current source,
				// either by rebuilding the albums for the device or by replaying that SNS button's
				// click.
				if (this.sourceOpen) {
					this.sourceOpen = false;
					int source = this.sourceType;
					if (source == 0) {
						populateGalleries();
						return;
					}
					int buttonId;
					if (source == this.kakaoSource) {
						buttonId = R.id.btnSNSKakao;
					} else if (source == this.googleSource) {
						buttonId = R.id.btnSNSGoogle;
					} else if (source == this.facebookSource) {
						buttonId = R.id.btnSNSFacebook;
					} else {
						if (source != this.instagramSource) {
							return;
						}
						buttonId = R.id.btnSNSInstagram;
					}
					onClick(findViewById(buttonId));
					return;
				}
				// Opens the chooser and hides the grid and the preview.
				this.layoutSubPhone.setVisibility(View.VISIBLE);
				this.titleText.setText("모든 사진");
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
				this.previewToggle.setVisibility(View.GONE);
				this.layoutPreview.setVisibility(View.GONE);
				this.layoutImage.setVisibility(View.GONE);
				this.layoutSnsBottom.setVisibility(View.VISIBLE);
				this.sourceOpen = true;
				return;
			case R.id.btnSNSKakao:
				this.sourceOpen = false;
				// When a source has no photos yet, its login screen is opened and the result is
				// handled in onActivityResult; otherwise the source's photos are shown at once.
				if (SelectedPhotos.sources.elementAt(1).photoCount == 0) {
					Intent intent = new Intent(this, NewKaKaoLoginActivity.class);
					startActivityForResult(intent, this.kakaoRequest);
					overridePendingTransition(0, 0);
					return;
				}
				this.sourceType = this.kakaoSource;
				this.titleText.setText("카카오스토리");
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				this.layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				this.layoutSubPhone.setVisibility(View.GONE);
				this.layoutSnsBottom.setVisibility(View.GONE);
				this.imageIndexes.clear();
				for (int index2 = 0; index2 < SelectedPhotos.sources.elementAt(this.sourceType).photos.size(); index2++) {
					this.imageIndexes.add(Integer.valueOf(index2));
				}
				sortItems(0);
				return;
			case R.id.btnSNSGoogle:
				this.sourceOpen = false;
				if (SelectedPhotos.sources.elementAt(2).photoCount == 0) {
					startActivityForResult(new Intent(this, GoogleSignInActivity.class), this.googleRequest);
					overridePendingTransition(0, 0);
					return;
				}
				this.sourceType = this.googleSource;
				this.titleText.setText("구글드라이브");
				this.layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				this.layoutSubPhone.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				this.layoutSnsBottom.setVisibility(View.GONE);
				this.imageIndexes.clear();
				for (int index3 = 0; index3 < SelectedPhotos.sources.elementAt(this.sourceType).photos.size(); index3++) {
					this.imageIndexes.add(Integer.valueOf(index3));
				}
				sortItems(0);
				return;
			case R.id.btnSNSFacebook:
				this.sourceOpen = false;
				if (SelectedPhotos.sources.elementAt(3).photoCount == 0) {
					startActivityForResult(new Intent(this, FacebookLoginActivity.class), this.facebookRequest);
					overridePendingTransition(0, 0);
					return;
				}
				this.sourceType = this.facebookSource;
				this.titleText.setText("페이스북");
				this.layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				this.layoutSubPhone.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				this.layoutSnsBottom.setVisibility(View.GONE);
				this.imageIndexes.clear();
				for (int index4 = 0; index4 < SelectedPhotos.sources.elementAt(this.sourceType).photos.size(); index4++) {
					this.imageIndexes.add(Integer.valueOf(index4));
				}
				sortItems(0);
				return;
			case R.id.btnSNSInstagram:
				this.sourceOpen = false;
				if (SelectedPhotos.sources.elementAt(4).photoCount == 0) {
					startActivityForResult(new Intent(this, InstagramLoginActivity.class), this.instagramRequest);
					overridePendingTransition(0, 0);
					return;
				}
				this.sourceType = this.instagramSource;
				this.titleText.setText("인스타그램");
				this.layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				this.layoutSubPhone.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				this.layoutSnsBottom.setVisibility(View.GONE);
				this.imageIndexes.clear();
				for (int index5 = 0; index5 < SelectedPhotos.sources.elementAt(this.sourceType).photos.size(); index5++) {
					this.imageIndexes.add(Integer.valueOf(index5));
				}
				sortItems(0);
				return;
			case R.id.btnUpDownPreview:
				// Hiding the preview shows the bottom bar, and the break leads to
				// refreshSelectedBar. Showing it again redraws the previews.
				if (this.previewVisible) {
					this.layoutPreview.setVisibility(View.GONE);
					this.layoutBottom.setVisibility(View.VISIBLE);
					this.previewToggle.setBackgroundResource(R.drawable.btn_down);
					this.previewVisible = false;
					break;
				}
				this.layoutPreview.setVisibility(View.VISIBLE);
				this.layoutBottom.setVisibility(View.GONE);
				this.previewToggle.setBackgroundResource(R.drawable.btn_up);
				this.previewVisible = true;
				refreshPages();
				return;
			case R.id.txtSortType:
				// The chosen sort order is kept in sortMode for later album switches.
				AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle("정렬방식선택");
				builder.setItems(this.sortNames, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CalendarSelectImageActivity.this.sortMode = which;
						CalendarSelectImageActivity.this.sortItems(which);
					}
				});
				builder.create().show();
				return;
			default:
				return;
		}
		refreshSelectedBar();
	}

	/**
	 * Collects the SNS files still missing locally, rebuilds product.pages from selectStatus and
	 * the selection, and opens the portrait or landscape editor.
	 */
	public void proceedToMakeProduct() {
		ArrayList<String> urls = new ArrayList<>();
		ArrayList<String> filePaths = new ArrayList<>();
		// URLs and target paths of SNS photos not yet saved are passed on as Url_List and
		// File_Path.
		for (int ai = 0; ai < SelectedPhotos.selected.size(); ai++) {
			SelectedPhoto selItem = SelectedPhotos.selected.get(ai);
			int source = selItem.sourceType;
			if (source != 0) {
				Photo sPhoto = SelectedPhotos.sources.elementAt(source).photos.elementAt(selItem.photoId.intValue());
				if (!FileUtils.exists(new File(StoragePaths.sharePlatformDirs[selItem.sourceType] + sPhoto.fileName))) {
					urls.add(sPhoto.url);
					filePaths.add(StoragePaths.sharePlatformDirs[selItem.sourceType] + sPhoto.fileName);
				}
			}
		}
		this.product.pages.clear();
		// One list per calendar page. Non-paired products map page i to visible page i and leave
		// the last page empty. Paired products fill page 0 and the odd pages, mapping odd i to
		// visible page (i+1)/2 (1→1, 3→2, 5→3), and leave the even pages and the last page empty.
		for (int i = 0; i < this.totalPages; i++) {
			ArrayList<CalendarImage> slotItems = new ArrayList<>();
			int code = this.product.productCode;
			int calendarPageIndex;
			if (code != 21 && code != 22 && code != 23 && code != 24 && code != 27 && code != 33) {
				if (i == this.totalPages - 1) {
					this.product.pages.add(slotItems);
					continue;
				}
				calendarPageIndex = i;
			} else {
				if (i > 0 && i % 2 == 0 || i == this.totalPages - 1) {
					this.product.pages.add(slotItems);
					continue;
				}
				if (i == 0) {
					calendarPageIndex = 0;
				} else {
					calendarPageIndex = (i + 1) / 2;
				}
			}
			for (int j = 0; j < this.selectStatus.get(calendarPageIndex).size(); j++) {
				CalendarImage imageItem = new CalendarImage();
				// A slot marked as filled with no matching selection still gets an empty CalendarImage
				// rather than null.
				if (this.selectStatus.get(calendarPageIndex).get(j).booleanValue()) {
					for (int k = 0; k < SelectedPhotos.selected.size(); k++) {
						SelectedPhoto selItem2 = SelectedPhotos.selected.get(k);
						if (selItem2.page == calendarPageIndex && selItem2.slot == j) {
							int source = selItem2.sourceType;
							if (source == 0) {
								PhotoEntry pEntry = PhotoStore.getPhoto(selItem2.photoId);
								imageItem.id = pEntry.id;
								imageItem.path = pEntry.path;
								imageItem.rotation = FileDownloader.getRotation(imageItem.path);
								if (pEntry.width == 0 || pEntry.height == 0) {
									pEntry.loadSize();
									pEntry.orientation = ImageUtils.readOrientation(pEntry.path);
								}
								imageItem.width = pEntry.width;
								imageItem.height = pEntry.height;
							} else {
								Photo sPhoto2 = SelectedPhotos.sources.elementAt(source).photos.get(selItem2.photoId.intValue());
								imageItem.id = sPhoto2.id;
								imageItem.path = StoragePaths.sharePlatformDirs[selItem2.sourceType] + sPhoto2.fileName;
								imageItem.rotation = FileDownloader.getRotation(sPhoto2.url);
								imageItem.width = sPhoto2.width;
								imageItem.height = sPhoto2.height;
							}
							break;
						}
					}
				} else {
					// Free slots appear as null in the page list.
					imageItem = null;
				}
				slotItems.add(imageItem);
			}
			this.product.pages.add(slotItems);
		}
		Intent intent;
		// The editor activity is chosen by the product's orientation.
		if (CalendarUtils.orientation(this.product.productCode).equals("portrait")) {
			intent = new Intent(this, CalendarMakeProductActivity.class);
		} else {
			intent = new Intent(this, CalendarMakeProductLandscapeActivity.class);
		}
		intent.putExtra("Calendar", this.product);
		intent.putExtra("Layout", this.layoutSpec);
		intent.putExtra("Url_List", urls);
		intent.putExtra("File_Path", filePaths);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 1);
	}
}
