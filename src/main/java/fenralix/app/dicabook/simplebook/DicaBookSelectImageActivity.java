/*
 * Lets the user pick photos for a simple photo book, from the device gallery (source 0) or from
 * the sign-in sources 1 to 4, and puts each chosen photo into the first free frame of a page grid.
 * onCreate builds two tables of the same shape from the static pageList: selectStatus, which marks
 * whether each frame is filled, and minSizes, which holds each frame's minimum pixel size. Two
 * polling handlers then wait until the photos are counted and the layout has a width. Single taps
 * on the grid, taps on group headers (toggleGroup and AutoSelectTask) and the select-all button
 * (autoSelect) all append SelectedPhoto entries to the shared static SelectedPhotos.selected list
 * and mark a frame; a warning dialog interrupts when a file fails the format, dimension, byte-size
 * or minimum-resolution checks. PageAdapter renders each page for the preview gallery, and
 * openMakeProduct turns the frame grid into product.pageImages before it opens the editing screen.
 */
package fenralix.app.dicabook.simplebook;

import app.search.SelPhotoAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import book.DicaBookData;
import app.mivavex.page.ImageItem;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import photo.db.PhotoSelectDbAdapter;

import app.upload.ConfirmDialog3;
import app.upload.ImageWarningDialog;
import app.upload.ProgressDialog;

import decoration.DividerDecoration;

import app.aluminum.util.ProgressTextFormatter;

import app.ixritra.ui.IndexHelper;

import app.net.InstagramApiClient;

import templates.LayoutInfo;

import app.photoframe.model.IntPair;
import app.photoframe.model.SelectableItem;

import app.net.RequestParam;


import app.net.ApiParam;

import fenralix.app.R;
import fenralix.app.dicabook.BookPage;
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

import restore.SelectionRestoreListener;

import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;

import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import dd.ItemActionListener;

import app.aluminum.util.CountTextFormatter;
import util.DateTextUtil;
import app.aluminum.util.ImageHelper;
import app.aluminum.util.ItemGrouper;
import app.aluminum.util.MathHelper;
import app.aluminum.util.ThumbnailLoader;
import app.aluminum.util.ViewTextUtil;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 심플북 이미지 선택 액티비티
 */
public class DicaBookSelectImageActivity extends PelreDorBaseActivity
									implements View.OnClickListener {

	/**
	 * Book pages indexed by page number. This class reads the list but never fills it, so onCreate
	 * and PageAdapter need an entry for each of the totalPages pages already in place.
	 */
	public static Vector<BookPage> pageList;

	/**
	 * Header item whose member photos AutoSelectTask is placing; toggleGroup sets it just before
	 * it starts the task.
	 */
	public SelectableItem<Integer> selectedGroup;

	public LinearLayout galleryListLayout;
	public LinearLayout loadingLayout;
	public LinearLayout snsBottomLayout;
	public LinearLayout bottomLayout;
	public TextView titleText;
	public RelativeLayout subPhoneLayout;
	public RecyclerView photoRecycler;
	public RelativeLayout imageLayout;

	/**
	 * Grid adapter over items, built once by refreshGrid; every later refreshGrid call only
	 * notifies it of changes.
	 */
	public BaseHeaderAdapter<SelectableItem<Integer>> photoAdapter;

	/**
	 * Number of photos in the current source or album, set by the select-all button; autoSelect
	 * stops once nextIndex reaches it.
	 */
	public int itemCount;
	/**
	 * Album id of the gallery on screen; -1 means all device photos, which is the tag on the first
	 * row that populateGalleries builds.
	 */
	public int galleryId;
	public PhotoStore.PhotoAlbum selectedGallery;

	public DicaBookData product;
	public RelativeLayout previewLayout;
	public RelativeLayout upDownButton;
	public OneFlingGallery pageGallery;
	public PageAdapter pageAdapter;
	public TextView leftPageTitle;
	public TextView rightPageTitle;

	/**
	 * Source numbers, used both as an index into SelectedPhotos.sources and
	 * StoragePaths.sharePlatformDirs and as the value of sourceType; 0 stands for the device
	 * gallery.
	 */
	public int kakaoType = 1;
	public int googleType = 2;
	public int facebookType = 3;
	public int instagramType = 4;

	/**
	 * Request codes for startActivityForResult; onActivityResult matches on them to tell the zoom
	 * viewer's result from each sign-in result.
	 */
	public int galleryRequest = 10;
	public int kakaoRequest = 21;
	public int googleRequest = 22;
	public int facebookRequest = 23;
	public int instagramRequest = 24;

	/**
	 * Current photo source. The data of each grid item is an index into PhotoStore.photos when
	 * this is 0, and into this source's photo vector otherwise.
	 */
	public int sourceType = 0;
	/**
	 * Flat grid list: type 1 items are date headers and type 2 items are photos. A header's
	 * selectedIndices holds the item positions of its members, which follow it directly.
	 */
	public List<SelectableItem<Integer>> items = new ArrayList<SelectableItem<Integer>>();
	/**
	 * Index into sortLabels, passed to rebuildItems when the device gallery is rebuilt;
	 * rebuildItems also understands 2 and 3, which are sorts on the date text.
	 */
	public int sortOrder = 0;
	public String[] sortLabels = new String[]{"생성일 최신순", "생성일 오래된순"};
	/**
	 * Photo indices in display order. autoSelect, groupOf and the select-all pre-scan address
	 * photos by position in this list, so it must match the sort that rebuildItems last applied.
	 */
	public ArrayList<Integer> photoIndexes = new ArrayList<Integer>();

	/***********************************
	 * Preview
	 ***********************************/
	public boolean previewExpanded = true;

	/****************************
	 * 페이지/칸마다 요구되는 최소 픽셀 크기
	 **************************/
	public ArrayList<ArrayList<IntPair>> minSizes = new ArrayList<ArrayList<IntPair>>();

	/**
	 * Page the preview shows. After each placement it becomes the page of the placed frame, or the
	 * next page when that page has no free frame left.
	 */
	public int currentPage = 0;
	/**
	 * Page count, worked out in onCreate as sheetCount / 2 + 1; for example 20 sheets give 11
	 * pages, with page 0 being the cover.
	 */
	public int totalPages = 0;

	public int maxPhotos; //선택 가능한 최대 이미지 수량

	public LayoutInfo layoutInfo;

	/**
	 * When true, the remaining photos are placed in one pass without asking; it is set from the
	 * warning dialog's applyToAll choice and cleared after the pass.
	 */
	public boolean autoFill = false;
	/**
	 * Set when the user accepts a low-resolution photo in autoSelect; the following auto-fill pass
	 * then skips the minimum-size test and places small photos flagged as low resolution.
	 */
	public boolean skipSizeCheck = false;

	/**
	 * Position in photoIndexes that autoSelect has reached; the warning dialog's dismiss listener
	 * reads it and moves it on by one.
	 */
	public int nextIndex = 0;
	/**
	 * False while a CopyImageTask download runs; taps on photo items are ignored until it is true
	 * again.
	 */
	public boolean applyDone = true;
	/**
	 * Makes the first populateGalleries call open the all-photos row; later calls open the row
	 * that matches galleryId.
	 */
	public boolean firstLoad = true;
	/**
	 * Whether the source picker panel is open; the title and phone buttons flip it.
	 */
	public boolean snsPanelOpen = false;

	/**
	 * Set by a long press on a header; the next long press on a photo only clears it instead of
	 * opening the zoom viewer.
	 */
	public boolean dragMode = false;
	/**
	 * Members of selectedGroup still to process. Members are taken from the front: position = size
	 * - pendingCount, so with 5 members the values 5, 4, 3 read indices 0, 1, 2.
	 */
	public int pendingCount = 0;

	/**
	 * onCreate's handlers already load the photos, so the first onResume skips reloading and only
	 * later resumes reload them.
	 */
	public boolean firstResume = true;

	/**
	 * Cap on how many Instagram images are loaded; reaching the end of the list raises it to the
	 * current count plus 100.
	 */
	public int maxInstaPhotos = 96;
	/**
	 * True while an InstagramLoadTask is running, so scrolling to the end does not start a second
	 * one.
	 */
	public Boolean instaLoading = Boolean.FALSE;
	public String instaToken = "";
	/**
	 * These Instagram lists run in parallel: entry i of each describes the same image, and
	 * InstagramLoadTask.onPostExecute joins them by index, so every add must be made to all of
	 * them together.
	 */
	public ArrayList<String> instaIds = new ArrayList<String>();
	public ArrayList<String> instaUrls = new ArrayList<String>();
	public ArrayList<String> instaMediaUrls = new ArrayList<String>();
	public ArrayList<String> instaDates = new ArrayList<String>();
	public ArrayList<Integer> instaHeights = new ArrayList<Integer>();
	public ArrayList<Integer> instaWidths = new ArrayList<Integer>();

	/**
	 * Re-posts itself every 50 ms until imageLayout has been measured with a width above 0. Only
	 * then does it reload photos, build the gallery list, hide the loading view and call
	 * onGalleryReady.
	 */
	public final Handler sizeCheckHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (imageLayout.getWidth() <= 0) {
				DicaBookSelectImageActivity.this.sizeCheckHandler.sendEmptyMessageDelayed(0, 50L);
			} else {
				reloadPhotos();
				populateGalleries();
				loadingHandler.removeMessages(0);
				loadingLayout.setVisibility(View.GONE);
				onGalleryReady();
			}
			return true;
		}
	});

	/**
	 * First step of the start-up chain, posted from onCreate: it polls every 50 ms until the base
	 * class has loaded as many photos as it counted, then hands over to sizeCheckHandler.
	 */
	public final Handler galleryReadyHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (PelreDorBaseActivity.loadedPhotoCount != PelreDorBaseActivity.totalPhotoCount) {
				DicaBookSelectImageActivity.this.galleryReadyHandler.sendEmptyMessageDelayed(0, 50L);
			} else {
				DicaBookSelectImageActivity.this.sizeCheckHandler.sendEmptyMessage(0);
			}
			return true;
		}
	});

	// 처리중 애니메이션
	public Handler applyAnimHandler = new Handler() {
		public int frame = 0;

		@Override
		public void handleMessage(Message msg) {
			// Stops the animation once the applying image view is missing from the layout.
			if (findViewById(R.id.imgApplying) == null)
				return;

			// The frame advances before it is drawn, so the first message shows copying_02; after
			// copying_12 (frame 11) it wraps to 0 and copying_01.
			frame++;
			if (frame == 12)
				frame = 0;
			switch (frame) {
				case 0: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_01);
					break;
				case 1: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_02);
					break;
				case 2: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_03);
					break;
				case 3: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_04);
					break;
				case 4: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_05);
					break;
				case 5: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_06);
					break;
				case 6: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_07);
					break;
				case 7: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_08);
					break;
				case 8: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_09);
					break;
				case 9: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_10);
					break;
				case 10: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_11);
					break;
				case 11: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_12);
					break;
				default:
					break;
			}

			// Re-posting every 100 ms keeps the animation at ten frames a second; only
			// CopyImageTask.onPostExecute removes the message and so stops the loop.
			DicaBookSelectImageActivity.this.applyAnimHandler.sendEmptyMessageDelayed(0, 100L);
		}
	};

	/**
	 * Handles a tap on a date header. A checked header deselects all of its members; an unchecked
	 * one starts AutoSelectTask, which places the members that are not yet selected.
	 */
	public static void toggleGroup(DicaBookSelectImageActivity activity, int itemPosition) {
		SelectableItem<Integer> selectableItem = activity.photoAdapter.getData().get(itemPosition);
		SelectedPhotos.SelectedPhoto selection;
		int selspos;
		int cnt, imgIdx, srcIdx;
		ImageSources.Photo srcphoto = null;
		PhotoStore.PhotoEntry photo = null;
		long id;

		// A header with no members does nothing.
		if (selectableItem.selectedIndices.size() == 0) return;
		if (selectableItem.checked) {

			selectableItem.checked = false;
			for (cnt = 1; cnt <= selectableItem.selectedIndices.size(); cnt++) {
				// Members are taken to be the items right after the header, at positions
				// itemPosition+1 up to itemPosition+size, which is how rebuildItems lays them out.
				imgIdx = activity.photoAdapter.getData().get(itemPosition + cnt).data;
				srcIdx = activity.sourceType;

				if (srcIdx == 0) {
					photo = PhotoStore.photos.elementAt(imgIdx);
					id = photo.id;
				} else {
					srcphoto = SelectedPhotos.sources.elementAt(srcIdx).photos.elementAt(imgIdx);
					id = srcphoto.id;
				}
				Long photoId = id;

				// A match needs both the photo id and the source, since ids from different sources
				// can be equal.
				selspos = -1;
				for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
					if (SelectedPhotos.selected.get(i).photoId.equals(photoId) && SelectedPhotos.selected.get(i).sourceType == srcIdx) {
						selspos = i;
						break;
					}
				}

				// A member that is not selected is skipped. Removing a member frees only its own
				// frame; other photos keep their frames, so the grid is not compacted and the next
				// placement fills the lowest free frame.
				if (selspos >= 0) {
					selection = SelectedPhotos.selected.get(selspos);
					if (selection.sourceType == 0)
						photo.selected = false;
					else
						Objects.requireNonNull(srcphoto);

					SelectedPhotos.remove(SelectedPhotos.selected, selection);
					activity.selectStatus.get(selection.page).set(selection.slot, false);

					// Only the visible panel is refreshed: the page preview when it is expanded,
					// otherwise the strip of selected photos.
					if (activity.previewExpanded) {
						activity.showPage(selection.page); // 페이지정렬
						activity.refreshPreview();
					} else {
						activity.refreshSelectedStrip(); // 선택사진 리스트 갱신
					}
				}
			}
			activity.refreshGrid();
		} else {
			// Refuses when the selection is exactly full; the message asks for maxPhotos photos.
			if (SelectedPhotos.selected.size() == activity.maxPhotos) {
				activity.showMessageDialog(activity.maxPhotos + "장의 사진을 선택해 주십시오.");
				return;
			}

			// The task reads selectedGroup and pendingCount, so both must be set before execute.
			activity.selectedGroup = selectableItem;
			activity.pendingCount = selectableItem.selectedIndices.size();

			AutoSelectTask task = activity.new AutoSelectTask();
			task.execute();
		}
	}

	/**
	 * Places the members of selectedGroup one at a time into the first free frames. On a photo
	 * below its frame's minimum size, unless autoFill is on, it stops and hands the photo to a
	 * warning dialog; the dialog's dismiss listener places or skips that photo, decrements
	 * pendingCount and starts a new task, so the group is finished by a chain of tasks.
	 */
	public class AutoSelectTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Created in onPreExecute for each run and read in onPostExecute; pendingPhoto being
		 * non-null means a photo is waiting for the user.
		 */
		public ImageWarningDialog warning;

		@Override
		public Void doInBackground(Void... params) {
			SelectableItem<Integer> item;
			int i, j, k, pos;
			int width, height, row, col, minW, minH, rotate;
			long size;
			boolean selectedflag, hasspace;
			PhotoStore.PhotoEntry p;
			ImageSources.Photo sp;
			String ext;
			String filePath;

			// Stops at once if the selection is already full.
			if (SelectedPhotos.selected.size() == maxPhotos)
				return null;

			while (pendingCount > 0) {
				// Member position in items, counted from the front of selectedIndices as described
				// at pendingCount.
				pos = selectedGroup.selectedIndices.get(selectedGroup.selectedIndices.size() - pendingCount);

				item = photoAdapter.getData().get(pos);
				i = item.data;

				SelectedPhotos.SelectedPhoto photo = new SelectedPhotos.SelectedPhoto();
				photo.sourceType = sourceType;
				if (photo.sourceType == 0) {
					p = PhotoStore.photos.elementAt(i);
					photo.photoId = p.id;
					sp = null;
				} else {
					sp = SelectedPhotos.sources.elementAt(photo.sourceType).photos.elementAt(i);
					photo.photoId = sp.id;
					p = null;
				}

				//이미 선택됐으면 넘어간다.
				if (SelectedPhotos.indexOf(SelectedPhotos.selected, photo) >= 0) {
					// Photos already selected count as processed and are skipped.
					pendingCount--;
					continue;
				}

				//크기와 회전
				if (photo.sourceType == 0 && (p.width == 0 || p.height == 0)) {
					// Pixel size and orientation are loaded the first time they are needed, when
					// the stored size is still 0.
					p.loadSize();
					p.orientation = ImageUtils.readOrientation(p.path);
				}
				width = p.width;
				height = p.height;
				// For 90 or 270 degree rotation the sides are swapped only when the stored width
				// is larger; 4000x3000 becomes 3000x4000, while 3000x4000 stays as it is.
				rotate = FileDownloader.getRotation(p.path);
				if (90 == rotate || 270 == rotate) {
					if (p.width > p.height) {
						height = p.width;
						width = p.height;
					}
				}

				if (photo.sourceType == 0) {
					if (p.width == 0 || p.height == 0) {
						p.loadSize();
						p.orientation = ImageUtils.readOrientation(p.path);
					}
					ext = p.extension;
					filePath = p.path;
					size = p.fileSize;
				} else {
					// Other sources use the size the source reports, and their thumbnail is
					// downloaded in the background to the shared-platform path with "_.jpg"
					// appended.
					width = sp.width;
					height = sp.height;
					String localPath = StoragePaths.sharePlatformDirs[photo.sourceType] + sp.fileName;
					ext = sp.extension;
					filePath = sp.url;

					CopyImageTask task = new CopyImageTask(sp.thumbnailUrl, MathHelper.concat(localPath, "_.jpg"));
					task.execute();
					// The byte size is set to exactly 31457280 (30 x 1024 x 1024), which passes
					// the size test below because only values greater than it are rejected.
					size = 31457280L;
				}

				// A negative dimension turns the extension into "UNKNOWN" so that the format test
				// rejects the photo.
				if (width < 0 || height < 0) ext = "UNKNOWN";

				// 비어 있는 첫 칸을 찾는다.
				row = 0;
				col = 0;
				selectedflag = false;
				// First free frame, scanned page by page and then frame by frame. If none is free,
				// row and col stay 0.
				for (j = 0; j < selectStatus.size(); j++) {
					for (k = 0; k < selectStatus.get(j).size(); k++) {
						if (!selectStatus.get(j).get(k)) {
							row = j;
							col = k;
							selectedflag = true;
							break;
						}
					}
					if (selectedflag)
						break;
				}

				// Minimum pixel size for that frame, from the table built in onCreate.
				minW = minSizes.get(row).get(col).first;
				minH = minSizes.get(row).get(col).second;

				// Sides are ordered so that width is the shorter and height the longer; 4000x3000
				// is tested as 3000x4000 against the frame's first and second minimums.
				if (width > height) {
					int tmp = width;
					width = height;
					height = tmp;
				}

				// Auto-fill mode places every photo that passes the format, dimension and byte
				// limits, and marks it as low resolution when it is below the minimum instead of
				// asking.
				if (autoFill) {
					// Allowed: jpg, jpeg, png, heic or heif in any case, each side at most 13000
					// pixels, and at most 31457280 bytes. Anything else is skipped without a
					// message.
					if ((!ext.toLowerCase().equals("jpg") &&
							!ext.toLowerCase().equals("jpeg") &&
							!ext.toLowerCase().equals("png") &&
							!ext.toLowerCase().equals("heic") &&
							!ext.toLowerCase().equals("heif")) || width > 13000 || height > 13000 || size > 31457280L) {
						pendingCount--;
						continue;
					}

					if (photo.sourceType == 0)
						p.selected = true;
					else {
						Objects.requireNonNull(sp);
					}

					// The photo records its page and frame, which the preview, removal and
					// openMakeProduct use to find it again.
					photo.page = row;
					photo.slot = col;

					if (width < minW || height < minH) photo.lowResolution = true;  // 저해상도 표시

					// The shared list and the frame table are updated inside the lambda handed to
					// onMainThread, not directly on this background thread.
					onMainThread(() -> {
					SelectedPhotos.selected.add(photo);
					selectStatus.get(photo.page).set(photo.slot, true);
					});

					// Stays on this page while it still has a free frame; otherwise it moves on,
					// so filling the last of 4 frames on page 3 sets currentPage to 4.
					hasspace = false;
					for (j = 0; j < selectStatus.get(row).size(); j++) {
						if (!selectStatus.get(row).get(j)) {
							hasspace = true;
							break;
						}
					}
					if (hasspace)
						currentPage = row;
					else {
						currentPage = row + 1;
					}

					// Counted as processed; the full check below ends the run early once maxPhotos
					// is reached.
					pendingCount--;

					if (SelectedPhotos.selected.size() == maxPhotos)
						return null;
				} else {

					// Without auto-fill, the same format, dimension and byte limits skip the photo
					// without a message.
					if ((!ext.toLowerCase().equals("jpg") &&
							!ext.toLowerCase().equals("jpeg") &&
							!ext.toLowerCase().equals("png") &&
							!ext.toLowerCase().equals("heic") &&
							!ext.toLowerCase().equals("heif")) || width > 13000 || height > 13000 || size > 31457280L) {
						pendingCount--;
						continue;
					}

					// Large enough for the frame: placed at once, without a warning.
					if (width >= minW && height >= minH) {
						if (photo.sourceType == 0)
							p.selected = true;
						else {
							Objects.requireNonNull(sp);
						}

						photo.page = row;
						photo.slot = col;

						if (width < minW || height < minH) photo.lowResolution = true;  // 저해상도 표시

						onMainThread(() -> {
						SelectedPhotos.selected.add(photo);
						selectStatus.get(photo.page).set(photo.slot, true);
						});

						hasspace = false;
						for (j = 0; j < selectStatus.get(row).size(); j++) {
							if (!selectStatus.get(row).get(j)) {
								hasspace = true;
								break;
							}
						}
						if (hasspace)
							currentPage = row;
						else {
							currentPage = row + 1;
						}

						pendingCount--;

						if (SelectedPhotos.selected.size() == maxPhotos)
							return null;

					} else {
						/***************************************
						 * 최소 요구해상도 미달
						 **************************************/
						warning.pendingPhoto = p;
						// Too small: the warning keeps the photo, both size pairs and the "LOW"
						// reason, and the run ends with pendingCount unchanged, so the dismiss
						// listener deals with this same photo.
						warning.imageWidth = width;
						warning.imageHeight = height;
						warning.paths.add(filePath);
						warning.reasons.add("LOW");

						warning.minWidth = minW;
						warning.minHeight = minH;
						return null;
					}
				}
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {

			// Hides the loading view in every case, then shows the warning when a photo was held
			// back.
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);
			if (warning.pendingPhoto != null) {
				warning.show();
			}

			// Refreshes and closes the group only when every member has been handled or the
			// selection is full; otherwise the warning's dismissal goes on with the chain.
			if (pendingCount == 0 || SelectedPhotos.selected.size() == maxPhotos) {
				autoFill = false;

				// The header to re-check is found through the count field of the group's first
				// member item.
				updateGroupState(items.get(selectedGroup.selectedIndices.get(0)).count);

				refreshGrid();

				if (previewExpanded) {
					showPage(currentPage);
					refreshPreview();
				} else {
					refreshSelectedStrip(); //선택사진 리스트 갱신
				}
			}
		}

		@Override
		public void onPreExecute() {
			// Shows the loading view and prepares a new warning dialog for this run.
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

			warning = new ImageWarningDialog(DicaBookSelectImageActivity.this);
			warning.fromSns = false;
			warning.pendingPhoto = null;
			warning.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ImageWarningDialog warning = (ImageWarningDialog) dialog;
					// On confirm, the held photo goes into the first free frame, flagged as low
					// resolution and recorded as a device photo (source 0).
					if (warning.confirmed) {
						int i, j, row, col;
						boolean selectedflag;

						warning.pendingPhoto.selected = true;

						row = 0;
						col = 0;
						selectedflag = false;
						for (i = 0; i < selectStatus.size(); i++) {
							for (j = 0; j < selectStatus.get(i).size(); j++) {
								if (!selectStatus.get(i).get(j)) {
									row = i;
									col = j;
									selectedflag = true;
									break;
								}
							}
							if (selectedflag)
								break;
						}

						SelectedPhotos.SelectedPhoto p = new SelectedPhotos.SelectedPhoto();
						p.sourceType = 0;
						p.photoId = warning.pendingPhoto.id;
						p.lowResolution = true;
						p.page = row;
						p.slot = col;
						SelectedPhotos.selected.add(p);
						selectStatus.get(row).set(col, true);
						boolean hasspace = false;
						for (i = 0; i < selectStatus.get(row).size(); i++) {
							if (!selectStatus.get(row).get(i)) {
								hasspace = true;
								break;
							}
						}

						if (hasspace)
							currentPage = row;
						else {
							currentPage = row + 1;
						}

						// The dialog's applyToAll choice decides whether the following tasks place
						// the remaining members without asking.
						if (warning.applyToAll) {
							autoFill = true;
						} else {
							autoFill = false;
						}
					}

					// Runs whether or not the user confirmed, so a declined photo is skipped and
					// the new task starts from the next member.
					pendingCount--;

					AutoSelectTask task = new AutoSelectTask();
					task.execute();
				}
			});
		}
	}

	/*********************************
	 * 남은 사진들을 빈 칸에 차례로 자동 선택한다.
	 ******************************/
	public void autoSelect(int aindex) {

		// Places the photos of photoIndexes from position aindex onward. Each call handles one
		// photo and then calls itself for the next one, except when a low-resolution warning is
		// shown, in which case the dialog's dismiss listener carries on. With autoFill on, all
		// remaining photos are handled in a single loop instead.
		final DicaBookSelectImageActivity parent = this;
		// The loading view is shown only on the first call of a run.
		if (aindex == 0 && findViewById(R.id.layoutLoading) != null)
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

		SelectedPhotos.SelectedPhoto photo;
		int i, j, k, width, height, row, col, minW, minH;
		long size;
		boolean selectedflag;
		PhotoStore.PhotoEntry p;
		ImageSources.Photo sp;
		String ext, filePath;

		// A new dialog for each call; it is shown only when a photo below the frame minimum has
		// added a path to it.
		ImageWarningDialog warning = new ImageWarningDialog(parent);

		nextIndex = aindex;

		// Ends the run when the list is finished or the selection is full: it refreshes the grid
		// and the visible panel and hides the loading view.
		if (nextIndex >= itemCount || SelectedPhotos.selected.size() >= maxPhotos) {

			refreshGrid();
			if (previewExpanded) {
				refreshPreview();
			} else {
				refreshSelectedStrip();
			}
			if (parent.findViewById(R.id.layoutLoading) != null)
				parent.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			parent.loadingHandler.removeMessages(0);

			return;
		}

		// 자동채움: 남은 사진을 경고창 없이 한 번에 배치한다.
		if (autoFill) {

			// Read once, so the whole pass uses the user's latest answer from the low-resolution
			// dialog.
			boolean skip = skipSizeCheck;

			// Upper bound of the pass: all device photos, the chosen album's count, or the
			// source's photo count.
			int totalCount = 0;
			if (sourceType == 0) {
				if (galleryId < 0) {
					totalCount = PhotoStore.photos.size();
				} else {
					totalCount = PhotoStore.countPhotosInAlbum(galleryId);
				}
			} else {
				totalCount = SelectedPhotos.sources.elementAt(sourceType).photoCount;
			}

			//remaining images
			for (i = nextIndex; i < totalCount && SelectedPhotos.selected.size() < maxPhotos; i++) {
				// Each loop pass checks one photo against the first free frame; photos that fail
				// are skipped without a message, and the loop stops once the selection is full.
				photo = new SelectedPhotos.SelectedPhoto();
				if (sourceType == 0) {
					p = PhotoStore.photos.elementAt(photoIndexes.get(i).intValue());
					width = p.width;
					height = p.height;
					photo.sourceType = 0;
					photo.photoId = p.id;
					ext = p.extension;
					size = p.fileSize;
					sp = null;
				} else {
					sp = SelectedPhotos.sources.elementAt(sourceType).photos.get(i);
					width = sp.width;
					height = sp.height;
					photo.sourceType = sourceType;
					photo.photoId = sp.id;
					ext = sp.extension;
					size = 31457280L;
					p = null;
				}

				row = 0;
				col = 0;
				selectedflag = false;

				for (j = 0; j < selectStatus.size(); j++) {
					for (k = 0; k < selectStatus.get(j).size(); k++) {
						if (!selectStatus.get(j).get(k)) {
							row = j;
							col = k;
							selectedflag = true;
							break;
						}
					}
					if (selectedflag)
						break;
				}

				minW = minSizes.get(row).get(col).first;
				minH = minSizes.get(row).get(col).second;

				if (!SelectedPhotos.contains(SelectedPhotos.selected, photo) &&
						(ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png") ||
								ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif")) &&
						width <= 13000 &&
						height <= 13000 &&
						size <= 31457280L
						&& (skip || (width >= minW && height >= minH))) {
					// Placed only if not yet selected, in an allowed format, within 13000 pixels
					// and 31457280 bytes, and either large enough or covered by skipSizeCheck.
					if (photo.sourceType == 0)
						p.selected = true;
					else
						Objects.requireNonNull(sp);

					photo.page = row;
					photo.slot = col;
					// Can be true only when skipSizeCheck let a small photo through.
					photo.lowResolution = width < minW || height < minH;

					SelectedPhotos.selected.add(photo);
					selectStatus.get(row).set(col, true);

					currentPage = row;
					if (previewExpanded)
						showPage(row);
				}

				// Re-checks the header of this photo's date group after each photo, whether or not
				// it was placed.
				updateGroupState(items.get(groupOf(i)).count);
			}

			refreshGrid();
			if (previewExpanded) {
				refreshPreview();
			} else {
				refreshSelectedStrip();
			}
			if (parent.findViewById(R.id.layoutLoading) != null)
				parent.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			parent.loadingHandler.removeMessages(0);

			// Auto-fill lasts for a single pass; the next run asks again.
			autoFill = false;
			return;
		}

		// Single-photo path, used when autoFill is off.
		photo = new SelectedPhotos.SelectedPhoto();

		if (sourceType == 0) {
			p = PhotoStore.photos.elementAt(photoIndexes.get(nextIndex).intValue());
			photo.photoId = p.id;
			photo.sourceType = 0;
			if (p.width == 0 || p.height == 0) {
				p.loadSize();
				p.orientation = ImageUtils.readOrientation(p.path);
			}
			width = p.width;
			height = p.height;
			ext = p.extension;
			filePath = p.path;
			size = p.fileSize;
			sp = null;
		} else {
			sp = SelectedPhotos.sources.elementAt(sourceType).photos.get(nextIndex);
			photo.photoId = sp.id;
			photo.sourceType = sourceType;
			width = sp.width;
			height = sp.height;
			ext = sp.extension;
			// Other sources refer to the downloaded local file; its existence is not checked here.
			filePath = StoragePaths.sharePlatformDirs[photo.sourceType] + sp.fileName;
			size = 31457280L;
			p = null;
		}

		// Tells the dialog whether the photo comes from another source.
		if (photo.sourceType == 0) warning.fromSns = false;
		else warning.fromSns = true;

		// 비어 있는 첫 칸을 찾는다.
		row = 0;
		col = 0;
		selectedflag = false;
		for (j = 0; j < selectStatus.size(); j++) {
			for (k = 0; k < selectStatus.get(j).size(); k++) {
				if (!selectStatus.get(j).get(k)) {
					row = j;
					col = k;
					selectedflag = true;
					break;
				}
			}

			if (selectedflag)
				break;
		}
		// The frame's minimum decides below whether the photo is placed directly or needs a
		// warning.
		minW = minSizes.get(row).get(col).first;
		minH = minSizes.get(row).get(col).second;

		// 이미 선택되었다면 경고창 없이 지나간다.
		if (SelectedPhotos.contains(SelectedPhotos.selected, photo)) {

			// A photo already selected still gets its header re-checked before the run moves on.
			updateGroupState(items.get(groupOf(nextIndex)).count);
			nextIndex++;
			if (nextIndex >= itemCount || SelectedPhotos.selected.size() >= maxPhotos) {
				refreshGrid();
				if (previewExpanded) {
					refreshPreview();
				} else {
					refreshSelectedStrip();
				}
				if (parent.findViewById(R.id.layoutLoading) != null)
					parent.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				parent.loadingHandler.removeMessages(0);
				return;
			} else {
				autoSelect(nextIndex);
				return;
			}
		}
		// Photos in a wrong format, above 13000 pixels or above 31457280 bytes are skipped without
		// a message; the select-all pre-scan has already listed them in its own dialog.
		if ((!ext.toLowerCase().equals("jpg") &&
				!ext.toLowerCase().equals("jpeg") &&
				!ext.toLowerCase().equals("png") &&
				!ext.toLowerCase().equals("heic") &&
				!ext.toLowerCase().equals("heif")) || width > 13000 || height > 13000 || size > 31457280L) {
			updateGroupState(items.get(groupOf(nextIndex)).count);
			nextIndex++;

			if (nextIndex >= itemCount || SelectedPhotos.selected.size() >= maxPhotos) {

				refreshGrid();
				if (previewExpanded) {
					refreshPreview();
				} else {
					refreshSelectedStrip();
				}
				if (parent.findViewById(R.id.layoutLoading) != null)
					parent.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				parent.loadingHandler.removeMessages(0);
				return;
			} else {
				autoSelect(nextIndex);
				return;
			}
		}

		// Large enough: placed straight away and the preview jumps to its page.
		if (width >= minW && height >= minH) {

			if (photo.sourceType == 0)
				p.selected = true;
			else
				Objects.requireNonNull(sp);

			photo.page = row;
			photo.slot = col;
			photo.lowResolution = false;	//최소해상도 조건이 충족되므로 경고없이 바로 선택

			SelectedPhotos.selected.add(photo);
			selectStatus.get(row).set(col, true);

			currentPage = row;
			showPage(row);

			updateGroupState(items.get(groupOf(nextIndex)).count);

			// Moves on first, then either ends the run or recurses for the next photo.
			if (++nextIndex >= itemCount || SelectedPhotos.selected.size() >= maxPhotos) {
				refreshGrid();
				if (previewExpanded) {
					refreshPreview();
				} else {
					refreshSelectedStrip();
				}
				if (parent.findViewById(R.id.layoutLoading) != null)
					parent.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				parent.loadingHandler.removeMessages(0);
				return;
			}

			autoSelect(nextIndex);
			return;
		} else {
			// Below the minimum: the photo is flagged selected while the dialog is open, and
			// declining clears the flag again.
			if (photo.sourceType == 0)
				PhotoStore.photos.elementAt(photoIndexes.get(nextIndex).intValue()).selected = true;
			else
				Objects.requireNonNull(SelectedPhotos.sources.elementAt(sourceType).photos.get(nextIndex));
			warning.minWidth = minW;
			warning.minHeight = minH;
			warning.imageWidth = width;
			warning.imageHeight = height;
			warning.paths.add(filePath);
			warning.reasons.add("LOW");
		}

		if (warning.paths.size() > 0) {
			/***************************************
			 * 최소 요구해상도 미달
			 **************************************/
			warning.show();
			// Page, frame and photo are captured now, so the listener places the photo in the
			// frame that was free when the check ran.
			final SelectedPhotos.SelectedPhoto fphoto = photo;
			final PhotoStore.PhotoEntry fp = p;
			final ImageSources.Photo fsp = sp;
			final int frow = row;
			final int fcol = col;

			warning.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ImageWarningDialog warning = (ImageWarningDialog) dialog;

					// On confirm the photo is placed as low resolution and skipSizeCheck turns on,
					// so a following auto-fill pass accepts small photos without asking.
					if (warning.confirmed) {
						if (fphoto.sourceType == 0)
							fp.selected = true;
						else {
							Objects.requireNonNull(fsp);
						}

						fphoto.page = frow;
						fphoto.slot = fcol;
						fphoto.lowResolution = true;

						SelectedPhotos.selected.add(fphoto);
						selectStatus.get(frow).set(fcol, true);

						currentPage = frow;
						skipSizeCheck = true;
					} else {
						// On decline the frame is marked free again and the size check stays
						// active.
						selectStatus.get(frow).set(fcol, false);
						if (fphoto.sourceType == 0)
							fp.selected = false;
						skipSizeCheck = false;
					}

					// Re-checks the group and moves past this photo whatever the answer was.
					updateGroupState(items.get(groupOf(nextIndex)).count);

					++nextIndex;

					//경고창에서 자동채움을 고르면 이후는 자동으로 배치한다.
					if (warning.applyToAll)
						autoFill = true;
					else
						autoFill = false;

					// Continues with the next photo, or finishes the run with a refresh when the
					// list is exhausted or the selection is full.
					if (nextIndex < itemCount && SelectedPhotos.selected.size() < maxPhotos) {
						autoSelect(nextIndex);
						return;
					}

					refreshGrid();
					if (previewExpanded) {
						refreshPreview();
					} else {
						refreshSelectedStrip();
					}
					if (parent.findViewById(R.id.layoutLoading) != null)
						parent.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
					parent.loadingHandler.removeMessages(0);
				}
			});
		}
	}

	/*********************************
	 * 사진 목록 그리드를 만들거나 갱신한다.
	 ******************************/
	public final void refreshGrid() {
		// Builds the adapter, its click handling, the header decoration and the scroll listener on
		// the first call only; every later call just notifies the adapter and returns.
		if (photoAdapter == null) {
			photoAdapter = new BaseHeaderAdapter<SelectableItem<Integer>>(items) {
				@Override
				public void convert(BaseViewHolder holder, SelectableItem<Integer> item) {
					// View type 1 is a header with a check icon and its date label; type 2 is a
					// photo whose close and fill overlays show while it is selected.
					switch (holder.getItemViewType()) {
						case 1:
							holder.setImageResource(R.id.imgAll, item.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
							holder.setText(R.id.txt_header, item.label);
							break;
						case 2:
							int imgIdx = item.data;
							int srcIdx = sourceType;
							String url;
							PhotoStore.PhotoEntry photo;
							ImageSources.Photo srcphoto;
							Long id;

							if (srcIdx == 0) {
								photo = PhotoStore.photos.elementAt(imgIdx);
								// Device photos are loaded from their file path; other sources use
								// their thumbnail URL.
								url = "file://" + photo.path;
								id = photo.id;
							} else {
								srcphoto = SelectedPhotos.sources.elementAt(srcIdx).photos.elementAt(imgIdx);
								url = srcphoto.thumbnailUrl;
								id = srcphoto.id;
							}

							int selspos = -1;
							for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
								if (SelectedPhotos.selected.get(i).photoId.equals(id) && SelectedPhotos.selected.get(i).sourceType == srcIdx) {
									selspos = i;
									break;
								}
							}

							if (selspos >= 0) {
								holder.setVisible(R.id.iv_close, true);
								holder.setVisible(R.id.iv_fill, true);
							} else {
								holder.setVisible(R.id.iv_close, false);
								holder.setVisible(R.id.iv_fill, false);
							}

							imageLoader.displayImage(url, (ImageView) holder.getView(R.id.iv_animal), displayOptions, null);
							break;
					}
				}

				@Override
				public void addItemTypes() {
					addItemType(1, R.layout.item_pinned_header);
					addItemType(2, R.layout.item_data);
				}
			};
			// Vertical grid with 3 columns.
			photoRecycler.setLayoutManager(new GridLayoutManager(this, 3, RecyclerView.VERTICAL, false));
			photoRecycler.addOnItemTouchListener(new OnItemClickListener() {

				@Override
				public void onItemClick(BaseQuickAdapter adapter, View v, int position) {

					super.onItemClick(adapter, v, position);

					// Header taps toggle the whole group; photo taps select or deselect a single
					// photo.
					int type = photoAdapter.getItemViewType(position);
					int imgIdx, srcIdx, selspos;
					SelectedPhotos.SelectedPhoto selection;
					PhotoStore.PhotoEntry photo;
					ImageSources.Photo srcphoto;

					switch (type) {
						case 1:	//Header
							toggleGroup(DicaBookSelectImageActivity.this, position);
							break;

						case 2:	//Image
							imgIdx = photoAdapter.getData().get(position).data;
							// Taps are ignored while a thumbnail download is in progress.
							if (!applyDone)
								return;
							srcIdx = sourceType;

							selection = new SelectedPhotos.SelectedPhoto();
							selection.sourceType = srcIdx;
							if (srcIdx == 0) {
								photo = PhotoStore.photos.elementAt(imgIdx);
								selection.photoId = photo.id;
								srcphoto = null;
							} else {
								srcphoto = SelectedPhotos.sources.elementAt(srcIdx).photos.elementAt(imgIdx);
								selection.photoId = srcphoto.id;
								photo = null;
							}

							// A negative index means the photo is not yet selected, so the tap
							// selects it.
							selspos = SelectedPhotos.indexOf(SelectedPhotos.selected, selection);
							if (selspos < 0) {	//Select
								// Refuses when the selection is already full.
								if (SelectedPhotos.selected.size() == maxPhotos) {
									showMessageDialog(maxPhotos + "장의 사진을 선택해 주십시오.");
									return;
								}

								int pw = 0, pr = 0, i, j, rotate, w, h;
								boolean selectedflag;
								String ext, filePath;

								int row, col, minW, minH;

								long size;

								if (selection.sourceType == 0) {
									if (photo.width == 0 || photo.height == 0) {
										photo.loadSize();
										photo.orientation = ImageUtils.readOrientation(photo.path);
									}
									pw = photo.width;
									pr = photo.height;
									// Rotation of 90 or 270 swaps the sides only when width is the
									// larger one, as in AutoSelectTask.
									rotate = FileDownloader.getRotation(photo.path);
									if (90 == rotate || 270 == rotate) {
										if (pw > pr) {
											int tmp = pw;
											pw = pr;
											pr = tmp;
										}
									}
								}
								w = pw;
								h = pr;

								if (selection.sourceType == 0) {
									if (photo.width == 0 || photo.height == 0) {
										photo.loadSize();
										photo.orientation = ImageUtils.readOrientation(photo.path);
									}
									ext = photo.extension;
									filePath = photo.path;
									size = photo.fileSize;
								} else {
									// Other sources take their size from the source and start a
									// background download of the thumbnail.
									w = srcphoto.width;
									h = srcphoto.height;
									ext = srcphoto.extension;
									String localPath = StoragePaths.sharePlatformDirs[selection.sourceType] + srcphoto.fileName;
									filePath = srcphoto.url;

									//전달인자순서 주의
									CopyImageTask task = new CopyImageTask(srcphoto.thumbnailUrl, MathHelper.concat(localPath, "_.jpg"));
									task.execute();
									size = 31457280L;
								}

								if (w < 0 || h < 0)
									ext = "UNKNOWN";

								// 비어 있는 첫 칸을 찾는다.
								selectedflag = false;
								row = 0;
								col = 0;

								// First free frame, scanned page by page; its minimum size goes to
								// the warning dialog.
								for (i = 0; i < selectStatus.size(); i++) {
									for (j = 0; j < selectStatus.get(i).size(); j++) {
										if (!selectStatus.get(i).get(j)) {
											row = i;
											col = j;
											selectedflag = true;
											break;
										}
									}
									if (selectedflag)
										break;
								}
								minW = minSizes.get(row).get(col).first;
								minH = minSizes.get(row).get(col).second;
								final int frow = row;
								final int fcol = col;

								// One dialog serves every failure reason, and its dismiss listener
								// places the photo as low resolution whenever the user confirms,
								// whichever reason was shown.
								final ImageWarningDialog warning = new ImageWarningDialog(DicaBookSelectImageActivity.this);
								if (selection.sourceType == 0) warning.fromSns = false;
								else warning.fromSns = true;

								warning.minWidth = minW;
								warning.minHeight = minH;
								warning.imageWidth = w;
								warning.imageHeight = h;
								final PhotoStore.PhotoEntry fphoto = photo;
								final ImageSources.Photo fsrcphoto = srcphoto;
								final int fpos = position;
								final SelectedPhotos.SelectedPhoto fp = selection;
								warning.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										ImageWarningDialog warning = (ImageWarningDialog) dialog;
										// Places the photo, moves the page on when its page is now
										// full, and refreshes the grid and the visible panel.
										if (warning.confirmed) {
											if (fp.sourceType == 0)
												fphoto.selected = true;
											else {
												Objects.requireNonNull(fsrcphoto);
											}

											fp.page = frow;
											fp.slot = fcol;
											fp.lowResolution = true;

											SelectedPhotos.selected.add(fp);
											selectStatus.get(frow).set(fcol, true);

											boolean flag = false;
											for (int i = 0; i < selectStatus.get(frow).size(); i++) {
												if (!selectStatus.get(frow).get(i)) {
													flag = true;
													break;
												}
											}
											if (flag)
												currentPage = frow;
											else {
												currentPage = frow + 1;
											}

											updateGroupState(items.get(fpos).count);
											refreshGrid();
											if (previewExpanded) {
												showPage(currentPage);
												refreshPreview();
											} else {
												refreshSelectedStrip(); // 선택사진 리스트 갱신
											}
										}
									}
								});

								// Checks run in this order and the first failure shows the dialog
								// and stops: format ("PNG"), side over 13000 ("HIGH"), byte size
								// ("SIZE"), then below the frame minimum ("LOW").
								if (!ext.toLowerCase().equals("jpg") &&
										!ext.toLowerCase().equals("jpeg") &&
										!ext.toLowerCase().equals("png") &&
										!ext.toLowerCase().equals("heic") &&
										!ext.toLowerCase().equals("heif")) {
									warning.paths.add(filePath);
									warning.reasons.add("PNG");
									warning.singleImage = true;
									warning.show();
									return;
								} else if (w > 13000 || h > 13000) {
									warning.paths.add(filePath);
									warning.reasons.add("HIGH");
									warning.singleImage = true;
									warning.show();
									return;
								} else if (size > 31457280L) {
									warning.paths.add(filePath);
									warning.reasons.add("SIZE");
									warning.singleImage = true;
									warning.show();
									return;
								}

								if (w < minW || h < minH) {
									/***************************************
									 * 최소 요구해상도 미달
									 **************************************/

									warning.paths.add(filePath);
									warning.reasons.add("LOW");
									warning.singleImage = true;
									warning.show();
									return;
								}

								// Passed every check: placed directly, with no low-resolution
								// flag.
								if (selection.sourceType == 0)
									photo.selected = true;
								else {
									Objects.requireNonNull(srcphoto);
								}

								selection.page = row;
								selection.slot = col;
								selection.lowResolution = false;

								SelectedPhotos.selected.add(selection);
								selectStatus.get(row).set(col, true);

								// Stays on the page while it has a free frame; otherwise the
								// preview moves to the next page.
								boolean flag = false;
								for (i = 0; i < selectStatus.get(row).size(); i++) {
									if (!selectStatus.get(row).get(i)) {
										flag = true;
										break;
									}
								}
								if (flag)
									currentPage = row;
								else {
									currentPage = row + 1;
								}

								updateGroupState(items.get(position).count);
								refreshGrid();
								// With the preview open, the page is shown here and refreshed
								// after the switch; the strip branch returns early and so skips
								// that refresh.
								if (previewExpanded) {
									showPage(currentPage);
								} else {
									refreshSelectedStrip(); // 선택사진 리스트 갱신
									return;
								}
							} else {			//Remove selected
								// Deselect: the stored selection is removed and its frame marked
								// free.
								selection = SelectedPhotos.selected.get(selspos);
								if (selection.sourceType == 0)
									photo.selected = false;
								else
									Objects.requireNonNull(srcphoto);

								SelectedPhotos.remove(SelectedPhotos.selected, selection);
								selectStatus.get(selection.page).set(selection.slot, false);

								updateGroupState(items.get(position).count);

								refreshGrid();

								if (previewExpanded) {
									showPage(selection.page); // 페이지정렬
								} else {
									refreshSelectedStrip(); // 선택사진 리스트 갱신
									return;
								}
							}
							// Shared by the select and remove paths whenever the preview is open.
							refreshPreview(); // 갱신된 페이지 표시.
							break;
					}
				}

				@Override
				public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {

					super.onItemLongClick(adapter, view, position);
					// A long press on a photo opens the zoom viewer, unless a header long press
					// has just turned dragMode on.
					int type = photoAdapter.getItemViewType(position);
					int imgIdx = 0;
					long id = 0;
					PhotoStore.PhotoEntry photo;
					switch (type) {
						case 1: //Header
							break;
						case 2:
							// Consumes the drag state left by a header long press.
							if (dragMode)
								dragMode = false;
							else {
								imgIdx = photoAdapter.getData().get(position).data;
								// 선택한 사진을 확대 화면으로 띄운다.

								if (sourceType == 0) {
									photo = PhotoStore.photos.elementAt(imgIdx);
									id = photo.id;
									if (photo.width == 0 || photo.height == 0) {
										photo.loadSize();
										photo.orientation = ImageUtils.readOrientation(photo.path);
									}
								}

								// The viewer receives the source, the photo limit, the index list,
								// the frame table and the minimum sizes; its result comes back to
								// onActivityResult under galleryRequest.
								Intent i = new Intent(DicaBookSelectImageActivity.this, ImageZoomViewerActivity.class);
								i.putExtra("FromSNS", sourceType);
								i.putExtra("IMG_COUNT", maxPhotos);
								i.putExtra("ImageList", photoIndexes);
								i.putExtra("SelectStatus", selectStatus);
								i.putExtra("MinWidHet", minSizes);
								i.putExtra("Sel", imgIdx);
								startActivityForResult(i, galleryRequest);
							}
							break;
					}
				}

				@Override
				public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
				}
			});

			// Header long presses come through the decoration; they turn dragMode on and toggle
			// the group.
			ItemActionListener l = new ItemActionListener() {
				@Override
				public void onHeaderClick(View v, int type, int position) {
				}

				@Override
				public void onHeaderLongClick(View v, int type, int position) {
					dragMode = true;
					DicaBookSelectImageActivity.toggleGroup(DicaBookSelectImageActivity.this, position);
				}
			};

			// Divider drawing is switched off; the decoration is used here for its header
			// listener.
			DividerDecoration.Builder builder = new DividerDecoration.Builder(1);
			builder.dividerId = R.drawable.divider;
			builder.enableDivider = false;
			builder.headerClickListener = l;
			photoRecycler.addItemDecoration(builder.build());
			photoRecycler.setAdapter(photoAdapter);
		} else {
			photoAdapter.notifyDataSetChanged();
			return;
		}

		// The scroll listener is added only once, when the adapter is first created.
		photoRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				/*******************************
				 * 리스트 끝에 도달하면 인스타그램 사진을 더 불러온다.
				 ********************************/
				if (!recyclerView.canScrollVertically(1)) {
					// At the bottom of an Instagram list with more than 23 photos, the token is
					// read from preferences and the cap is raised by 100 before more are loaded.
					if (sourceType == instagramType && photoIndexes.size() > 23) {
						SharedPreferences pref = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
						instaToken = pref.getString("account_instagram_session", "");

						maxInstaPhotos = photoIndexes.size() + 100;

						// No second load starts while one is running.
						if (!instaLoading) {
							InstagramLoadTask task = new InstagramLoadTask();
							task.execute();
						}
					}
				}
			}
		});
	}

	/**
	 * Loads Instagram images. It first reads media_count from /me, then pages through /me/media
	 * 100 at a time following paging.next, adding single images and the image children of
	 * carousels to the parallel insta lists until the cap, the media count or the pages run out.
	 * Any exception makes onPostExecute show a toast and close the activity.
	 */
	public class InstagramLoadTask extends AsyncTask<URL, Integer, Long> {

		/**
		 * Becomes false when any exception ends the load.
		 */
		public boolean flag = true;

		public ProgressDialog progress = null;

		@Override
		public Long doInBackground(URL... params) {

			try {

				ArrayList<RequestParam> paramlist = new ArrayList<RequestParam>();
				InstagramApiClient instaclient = new InstagramApiClient(instaToken);

				// Stays 0 when the response has no media_count, and then the paging loop runs only
				// once.
				int mediaCount = 0;
				// 가져올 사진 수를 구하기 위해 먼저 media count를 구한다.
				paramlist.add(new ApiParam("fields", "account_type,id,media_count,username"));
				String jsonData = instaclient.request("GET", "/me", paramlist);
				if (!jsonData.equals("")) {
					JSONTokener jsonparser = new JSONTokener(jsonData);
					JSONObject json_data = (JSONObject) jsonparser.nextValue();
					if (json_data.has("id"))
						json_data.getString("id");
					if (json_data.has("media_count"))
						mediaCount = json_data.getInt("media_count");
				}

				paramlist.clear();
				// First page, with up to 100 items and the fields the loop reads.
				paramlist.add(new ApiParam("limit", String.valueOf(100)));
				paramlist.add(new ApiParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));

				jsonData = new InstagramApiClient(instaToken).request("GET", "/me/media", paramlist);
				jsonData = jsonData.replace("\n", "").replace("\r", "");
				boolean havenext = false;

				// Each pass parses the page held in jsonData, fetches the next page's text into
				// jsonData, and then reads the items of the parsed page. It repeats while there
				// are fewer images than the cap and than mediaCount and a next link exists.
				do {
					if (!jsonData.equals("")) {
						jsonData = jsonData.replace("\n", "").replace("\r", "");
						JSONTokener jsonparser = null;
						JSONObject json_data = null;
						JSONObject json_page = null;
						JSONArray media_data = null;
						int k;

						try {
							jsonparser = new JSONTokener(jsonData);
							json_data = (JSONObject) jsonparser.nextValue();
						} catch (Exception e) {
						}

						// Text that cannot be parsed leaves json_data null, which means no next
						// page and no items.
						if (json_data != null)
							json_page = json_data.optJSONObject("paging");
						else
							json_page = null;
						// The next page is fetched before this page's items are read; json_data
						// still holds the current page.
						if (json_page != null && json_page.has("next")) {
							havenext = true;
							String nexturl = json_page.getString("next");
							jsonData = FileDownloader.fetchString(DicaBookSelectImageActivity.this, nexturl);
						} else
							havenext = false;

						k = 0;
						if (json_data != null) {
							media_data = json_data.getJSONArray("data");
							k = media_data.length();
						}

						// Items are read only while the cap is not reached, and the cap is checked
						// again for every item.
						if (instaUrls.size() < maxInstaPhotos && media_data != null) {
							for (int i = 0; i < k && instaUrls.size() < maxInstaPhotos; i++) {
								JSONObject tmp = media_data.getJSONObject(i);
								String id;
								id = tmp.getString("id");

								// Media ids already in instaIds are skipped and the rest of this
								// page is still read. The outer loop still follows the next link,
								// so later pages are read.
								if (instaIds.contains(id))
									continue;

								JSONObject post = media_data.getJSONObject(i);

								if (post.getString("media_type").equals("IMAGE")) {
									String mediaurl = post.getString("media_url");
									// A media URL that is already loaded ends the reading of this
									// page at once.
									if (instaUrls.contains(mediaurl))
										break;

									instaUrls.add(mediaurl);

									// Only each image's header is read, to learn its width and
									// height. An unreadable image throws, which lands in the
									// outer catch and ends the whole load with flag false.
									int[] size = ImageUtils.readImageSize(mediaurl);
									int wid = size[0];
									instaWidths.add(wid);
									int hei = size[1];
									instaHeights.add(hei);

									instaMediaUrls.add(mediaurl);

									// The timestamp is parsed with a numeric zone offset and shown
									// as year.month.day.
									SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
									Date date = fmt.parse(post.getString("timestamp"));
									SimpleDateFormat dateshow = new SimpleDateFormat("yyyy.MM.dd");
									String showdate = dateshow.format(date);
									instaDates.add(showdate);
									instaIds.add(post.getString("id"));
								} else if (post.getString("media_type").equals("CAROUSEL_ALBUM")) {
									SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
									Date date = fmt.parse(post.getString("timestamp"));
									SimpleDateFormat dateshow = new SimpleDateFormat("yyyy.MM.dd");
									String showdate = dateshow.format(date);
									String mediaId = post.getString("id");
									if (post.has("children")) {
										JSONObject children = post.getJSONObject("children");
										JSONArray pictkids = children.getJSONArray("data");
										// Each image child is added with its parent's date, and
										// the cap is checked for every child.
										for (int j = 0; j < pictkids.length() && instaUrls.size() < maxInstaPhotos; j++) {
											JSONObject kid = pictkids.getJSONObject(j);
											kid.getString("id");
											if (kid.getString("media_type").equals("IMAGE")) {
												String childUrl = kid.getString("media_url");
												if (instaUrls.contains(childUrl))
													break;

												instaUrls.add(childUrl);

												int[] size = ImageUtils.readImageSize(childUrl);
												int wid = size[0];
												instaWidths.add(wid);
												int hei = size[1];
												instaHeights.add(hei);

												instaMediaUrls.add(childUrl);
												instaDates.add(showdate);
												// Carousel children get ids of the form
												// "<parentId>_<j>". mediaId itself stays the
												// parent id.
												instaIds.add(mediaId + "_" + j);
											}
										}
									}
								}
							}
						}
					} else
						havenext = false;

				} while (instaUrls.size() < maxInstaPhotos && instaUrls.size() < mediaCount && havenext);
			} catch (Exception e) {
				// Any failure on any page ends the whole load; the images gathered so far are not
				// turned into photos.
				flag = false;
				e.printStackTrace();
			}

			return 0L;
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
		}

		@Override
		public void onPostExecute(Long result) {
			// Replaces the Instagram source's photos with one Photo per loaded URL, rebuilds
			// photoIndexes and the grid, and then clears instaLoading.
			try {
				if (progress != null)
					progress.dismiss();

				// A failed load shows the toast and closes the activity.
				if (!flag) {
					Toast.makeText(DicaBookSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다",
							Toast.LENGTH_SHORT).show();

					finish();
				} else {
					if (instaUrls == null) {
						Log.d("Instagram", "No Photos Available");
					} else {
						ImageSources.Photo photo;

						// The count is set to match the rebuilt list.
						SelectedPhotos.sources.elementAt(instagramType).photos.clear();
						SelectedPhotos.sources.elementAt(instagramType).photoCount = instaUrls.size();

						for (int i = 0; i < instaUrls.size(); i++) {

							Log.d("Instagram", "URL:" + instaUrls.get(i));
							photo = new ImageSources.Photo();
							// A photo's id is its position in the list, which is also the index
							// that selections store as photoId.
							photo.id = i;
							photo.mediaId = instaIds.get(i);
							photo.url = instaUrls.get(i);
							photo.url = instaMediaUrls.get(i);
							photo.thumbnailUrl = instaMediaUrls.get(i);
							// The part before '?' loses its first 7 characters and each '/'
							// becomes '_'; for an https URL the 7 characters are "https:/", so the
							// name starts with an underscore.
							photo.fileName = photo.url.split("\\?")[0].substring(7).replace("/", "_");
							String[] u = photo.url.split("\\?");
							// Extension is whatever follows the last dot of the part before '?'.
							photo.extension = u[0].substring(u[0].lastIndexOf(".") + 1);
							photo.width = instaWidths.get(i);
							photo.height = instaHeights.get(i);
							photo.date = instaDates.get(i);
							SelectedPhotos.sources.elementAt(instagramType).photos.add(photo);
						}

						// Indices are reset to 0..n-1 of the current source and the grid is
						// rebuilt unsorted.
						photoIndexes.clear();
						for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
							photoIndexes.add(i);
						}

						rebuildItems(0);

						// Reset only on the success path; on failure the activity closes.
						instaLoading = false;
					}
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onPreExecute() {
			// Set before the progress dialog, so a scroll during start-up cannot start a second
			// load.
			instaLoading = true;
			try {
				progress = new ProgressDialog(DicaBookSelectImageActivity.this);
				progress.show();
			} catch (Exception e) {
			}
		}

		@Override
		public void onCancelled() {
		}
	}

	/******************************************************
	 * 미리보기 페이지를 지정한 페이지로 이동하고 페이지 제목을 갱신한다.
	 *****************************************************/
	public final void showPage(int aIndex) {
		// Moves the preview gallery to the page and labels its two halves.
		Gallery gallery = pageGallery;
		if (gallery != null) {
			// Only the upper end is clamped, to the last page.
			if (aIndex > totalPages - 1)
				aIndex = totalPages - 1;

			currentPage = aIndex;
			gallery.setSelection(aIndex);

			// Page 0 is the cover; page n shows pages 2n-1 and 2n, so page 3 reads "5P" and "6P".
			if (aIndex == 0) {
				leftPageTitle.setText("커버 뒤");
				rightPageTitle.setText("커버 앞");
			} else {
				leftPageTitle.setText(aIndex * 2 - 1 + "P");
				rightPageTitle.setText(aIndex * 2 + "P");
			}
		}
	}

	public final void refreshPreview() {
		// The adapter is created once and reads the shared selection each time it draws.
		if (pageAdapter == null) {
			pageAdapter = new PageAdapter(this, product);
			pageGallery.setAdapter(pageAdapter);
		} else {
			pageAdapter.notifyDataSetChanged();
		}
	}

	public final void refreshSelectedStrip() {
		// Strip of selected photos shown while the preview is collapsed, with a "selected / max"
		// count above it.
		final HorizontalListView listView = (HorizontalListView) findViewById(R.id.selPhotoListView);

		if (findViewById(R.id.txtSelInfo) != null && SelectedPhotos.selected != null) {
			TextView tv = (TextView) findViewById(R.id.txtSelInfo);
			StringBuilder msg = new StringBuilder();
			msg.append("<font color='#ffc73c'>");
			ImageHelper.appendListSize(SelectedPhotos.selected, msg, "</font>장 / <font color='#ffffff'>");
			CountTextFormatter.appendAndSetText(msg, maxPhotos, "</font>장", tv);

			// The adapter and its remove listener are created on the first call; later calls only
			// notify the adapter.
			if (selectedPhotoAdapter == null) {

				View.OnClickListener removeListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Each strip item's tag is its SelectedPhoto; removing it frees its frame,
						// clears the photo's flag and re-checks its header.
						SelectedPhotos.SelectedPhoto p = (SelectedPhotos.SelectedPhoto) view.getTag();
						SelectedPhotos.remove(SelectedPhotos.selected, p);

						selectStatus.get(p.page).set(p.slot, false);
						if (p.sourceType == 0) {
							PhotoStore.PhotoEntry photo = PhotoStore.getPhoto(p.photoId);
							photo.selected = false;
							// The header is found through the count field of the photo's grid
							// item, whose position listPosition records.
							updateGroupState(items.get(photo.listPosition).count);
						} else
							Objects.requireNonNull(SelectedPhotos.sources.elementAt(p.sourceType).photos.get(p.photoId.intValue()));

						refreshGrid();
						refreshSelectedStrip();
					}
				};

				selectedPhotoAdapter = new SelPhotoAdapter(this, removeListener, displayOptions, imageLoader);
				listView.setAdapter(selectedPhotoAdapter);
			}

			selectedPhotoAdapter.notifyDataSetChanged();

			// 잠시 후 썸네일 크기를 맞춘다.
			new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message message) {
					// After 300 ms, thumbnails are sized at 80 dp to fit the list width.
					int size = FileDownloader.dpToPx(DicaBookSelectImageActivity.this, 80.0F);
					ThumbnailLoader.fitListWidth(SelectedPhotos.selected, size, listView);
					return true;
				}
			}).sendEmptyMessageDelayed(0, 300L);
		}
	}

	@Override
	public void onTrimMemory(int level) {
		// When the UI is hidden and the auto-save setting is on (it defaults to true), the
		// selection is saved under type 33, the same type that onCreate loads and
		// clearSavedSelection deletes.
		if (level == TRIM_MEMORY_UI_HIDDEN &&
				Boolean.valueOf(getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getBoolean("edit_auto_save_check", true))) {
			PhotoSelectDbAdapter dba = new PhotoSelectDbAdapter(this);
			dba.open();
			dba.saveSelection(SelectedPhotos.selected, 33);
			dba.selectDb.close();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the frame tables from the intent's product and the static pageList, wires the
		// views, starts the photo-load polling and offers to restore an unfinished selection.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_gallery);

		product = (DicaBookData) getIntent().getSerializableExtra("DicaBook");
		layoutInfo = (LayoutInfo) getIntent().getSerializableExtra("Layout");
		// Pages come from sheets as sheetCount / 2 + 1.
		totalPages = (product.sheetCount / 2) + 1;

		maxPhotos = product.maxPhotos;

		// One row of frames per page: every frame starts empty, and its minimum width and height
		// come from ImageUtils with the constant 150, half the page width, the page height, the
		// frame position and a size code.
		for (int i = 0; i < totalPages; i++) {
			ArrayList<Boolean> rowSelection = new ArrayList<Boolean>();
			ArrayList<IntPair> rowSize = new ArrayList<IntPair>();
			BookPage page = pageList.get(i);
			for (int j = 0; j < page.items.size(); j++) {
				rowSelection.add(false);
				String sizeCode;	//기본디자인(type:1) 사이즈 or 내지 사이즈
				// Page type 1 uses the product's size code; every other page uses "10x10".
				if (page.type == 1) {
					sizeCode = ImageUtils.getSizeCode(product.productCode);
				} else {
					sizeCode = "10x10";
				}

				int w = ImageUtils.minPixelWidth(150, page.getWidth() / 2.0F, page.getHeight(), sizeCode, page.items.get(j).posX, ImageUtils.getSizeCode(product.productCode));
				int h = ImageUtils.minPixelHeight(150, page.getWidth() / 2.0F, page.getHeight(), sizeCode, page.items.get(j).posY, ImageUtils.getSizeCode(product.productCode));

				IntPair ps = new IntPair();
				ps.first = w;
				ps.second = h;

				rowSize.add(ps);
			}
			// Both tables are indexed [page][frame] and must keep the same shape, since every
			// placement reads one and writes the other at the same position.
			selectStatus.add(rowSelection);
			minSizes.add(rowSize);
		}

		titleText = (TextView) findViewById(R.id.txtDetailTitle);
		titleText.setOnClickListener(this);

		// Gallery List Page
		galleryListLayout = (LinearLayout) findViewById(R.id.layoutList);
		loadingLayout = (LinearLayout) findViewById(R.id.layoutLoading);
		RelativeLayout idPicaBookModeLoadingLayout = (RelativeLayout) findViewById(R.id.layoutNewLoading);

		snsBottomLayout = (LinearLayout) findViewById(R.id.layoutSNSBottom);
		bottomLayout = (LinearLayout) findViewById(R.id.layoutBottom);

		// Photo List Page
		LinearLayout selPhotoLayout = (LinearLayout) findViewById(R.id.selPhotoList);
		ScrollView galleryListScroll = (ScrollView) findViewById(R.id.GalleryList);
		GridView imageGrid = (GridView) findViewById(R.id.ImageGrid);

		subPhoneLayout = (RelativeLayout) findViewById(R.id.layoutSubPhone);
		photoRecycler = (RecyclerView) findViewById(R.id.recyclerView);

		imageLayout = (RelativeLayout) findViewById(R.id.layoutImage);
		imageLayout.setVisibility(View.GONE);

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

		// The title starts as the all-photos label only when device photos are present.
		if (PhotoStore.photos.size() > 0) {
			titleText.setText("모든 사진");
		}

		// The preview starts expanded, matching previewExpanded.
		previewLayout = (RelativeLayout) findViewById(R.id.layoutPreview);
		previewLayout.setVisibility(View.VISIBLE);
		upDownButton = (RelativeLayout) findViewById(R.id.btnUpDownPreview);
		upDownButton.setVisibility(View.VISIBLE);
		upDownButton.setOnClickListener(this);
		bottomLayout.setVisibility(View.GONE);

		pageGallery = (OneFlingGallery) findViewById(R.id.gallery);
		pageGallery.setAlwaysDrawnWithCacheEnabled(true);
		// Selecting a page labels it and hides the previous button on the first page and the next
		// button on the last.
		pageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				showPage(position);

				findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
				findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
				if (position == 0)
					findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
				if (position == totalPages - 1)
					findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// The grid and the preview are created before any photos are listed; later changes refresh
		// them.
		refreshGrid();
		refreshPreview();

		// Only the grid area and the loading view stay visible until the polling chain finishes.
		snsBottomLayout.setVisibility(View.GONE);
		subPhoneLayout.setVisibility(View.GONE);
		imageLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		findViewById(R.id.btnAllSelect).setVisibility(View.GONE);

		// Starts the polling chain: photos loaded, then layout measured.
		galleryReadyHandler.sendEmptyMessageDelayed(0, 50L);

		try {
			Vector<ImageSources.Photo> instaPhoto = SelectedPhotos.sources.elementAt(instagramType).photos;
		} catch (Exception e) {
			e.printStackTrace();
		}

		/**
		 * 아직 편집하지 않은 사진선택 내용이 있는 경우.
		 *********/
		PhotoSelectDbAdapter dba = new PhotoSelectDbAdapter(this);
		// Unfinished selections are saved under type 33; when any exist, the user is asked whether
		// to restore them, and SelectionRestoreListener acts on the answer.
		dba.open();
		ArrayList<SelectedPhotos.SelectedPhoto> savedSelection = dba.loadSelection(33);
		dba.selectDb.close();
		if (savedSelection.size() > 0) {
			Dialog confirmD = new ConfirmDialog3(this, "사진 선택 후 편집하지 않은 내역이 있습니다.\n이전에 선택했었던 사진을 다시 선택할까요?\n단, 이동/삭제된 사진은 제외됩니다.", "예", "아니오");
			confirmD.setOnDismissListener(new SelectionRestoreListener(this, savedSelection));
			confirmD.show();
		}
	}

	/**************
	 * 저장되어 있는 기존 선택 데이터 제거
	 ********/
	public void clearSavedSelection() {
		// Deletes the saved type-33 rows from both selection tables.
		SQLiteOpenHelper dbHelper = new PhotoSelectDbAdapter.PhotoSelectDbHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("PHOTOSELECT_INFO", "type=" + 33, null);
		db.delete("PHOTOSELECT_ID_INFO", "product_type=" + 33, null);
		dbHelper.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Later resumes reload the photos and rebuild the gallery list only when reloadPhotos
		// reports true.
		if (!firstResume) {
			if (reloadPhotos())
				populateGalleries();
		} else {
			firstResume = false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		int i;

		// The zoom viewer's result replaces the frame table with the one it returns; a sign-in
		// result switches to that source and lists its photos.
		if (resultCode == RESULT_OK) {
			if (requestCode == galleryRequest) {
				// The table that comes back becomes selectStatus itself, so it must keep the
				// [page][frame] shape.
				selectStatus = (ArrayList<ArrayList<Boolean>>) data.getSerializableExtra("SelectStatus");

				refreshGrid();

				if (!previewExpanded)
					refreshSelectedStrip();
				else
					refreshPreview();
			} else {
				if (requestCode == kakaoRequest) {
					sourceType = kakaoType;
					titleText.setText("카카오스토리");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE);

					photoIndexes.clear();
					// The loop body is empty: IndexHelper.addIndex is given i and photoIndexes,
					// and its return value becomes the next i.
					for (i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {
					}
				} else if (requestCode == googleRequest) {
					sourceType = googleType;
					titleText.setText("구글드라이브");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE);

					photoIndexes.clear();
					for (i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {
					}
				} else if (requestCode == facebookRequest) {
					sourceType = facebookType;
					titleText.setText("페이스북");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE);

					photoIndexes.clear();
					for (i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {
					}
				} else if (requestCode == instagramRequest) {
					sourceType = instagramType;
					titleText.setText("인스타그램");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE);

					photoIndexes.clear();
					for (i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {
					}
				} else
					return;

				// Other sources are listed unsorted with no date headers.
				rebuildItems(0);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Asks for confirmation; on yes it opens design selection for the same product, then
		// clears the current selection and the saved copy.
		Dialog confirmD = new ConfirmDialog3(this, "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
		confirmD.show();
		confirmD.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (((ConfirmDialog3) dialog).confirmed) {
					Intent intent = new Intent(DicaBookSelectImageActivity.this, DicaBookDesignSelectActivity.class);
					intent.putExtra("Product", product.productCode);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
					// The selection is static and would otherwise carry over to the next screen.
					SelectedPhotos.selected.clear();
					clearSavedSelection();
				}
			}
		});
	}

	public final void populateGalleries() {
		// Rebuilds the album list: row 0 is "all photos", tagged -1, followed by one row per album
		// tagged with the album id.
		galleryListLayout.removeAllViews();
		int total = PhotoStore.albums.size();

		LayoutInflater inf = LayoutInflater.from(this);

		// total + 1 rows, because of the extra all-photos row.
		for (int i = 0; i < total + 1; ++i) {
			View item = inf.inflate(R.layout.selgallery_item, null);
			int gallventry;

			if (i == 0) {
				TextView galleryName = (TextView) item.findViewById(R.id.txtGalleryName);
				galleryName.setText("모든 사진");

				TextView imageCount = (TextView) item.findViewById(R.id.txtTotalCount);
				StringBuilder msg = new StringBuilder();
				ViewTextUtil.appendSizeAndSet(PhotoStore.photos, msg, "장", imageCount);

				// The all-photos row uses the first album's cover when any album exists.
				if (PhotoStore.albums.size() > 0) {
					PhotoStore.PhotoAlbum album = PhotoStore.albums.elementAt(0);
					try {
						String imageUrl = "file://" + PhotoStore.getPhoto(album.coverPhotoId).path;
						imageLoader.displayImage(imageUrl, (ImageView) item.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					} catch (Exception e) {
					}
				}

				gallventry = -1;
			} else {
				PhotoStore.PhotoAlbum album = PhotoStore.albums.elementAt(i - 1);

				gallventry = album.id;

				TextView galleryName = (TextView) item.findViewById(R.id.txtGalleryName);
				galleryName.setText(album.name);

				TextView imageCount = (TextView) item.findViewById(R.id.txtTotalCount);
				// Album rows show the album's photo count.
				ProgressTextFormatter.appendAndSetText(new StringBuilder(), album.photoCount, "장", imageCount);

				try {
					String imageUrl = "file://" + PhotoStore.getPhoto(album.coverPhotoId).path;
					imageLoader.displayImage(imageUrl, (ImageView) item.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (Exception e) {
				}
			}

			// The tag carries the album id that the click handler reads back.
			item.setTag(Integer.valueOf(gallventry));
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A click selects the album, lists its photos from PhotoStore (all of them for
					// -1) and rebuilds the grid in the current sort order.
					galleryId = (Integer) view.getTag();

					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					snsBottomLayout.setVisibility(View.GONE);
					// An album id that no longer resolves leaves the screen unchanged.
					if (galleryId >= 0) {
						selectedGallery = PhotoStore.getAlbum(galleryId);
						if (selectedGallery == null)
							return;
						titleText.setText(selectedGallery.name);
					} else
						titleText.setText("모든 사진");

					photoIndexes.clear();

					PhotoStore.PhotoEntry photo;
					int j, total;
					total = PhotoStore.photos.size();
					for (j = 0; j < total; j++) {
						photo = PhotoStore.photos.elementAt(j);

						if (galleryId < 0 || photo.albumId == galleryId) {
							photoIndexes.add(Integer.valueOf(j));
						}
					}
					snsPanelOpen = false;
					sourceType = 0;
					photoRecycler.scrollToPosition(0);
					rebuildItems(sortOrder);
				}
			});
			// Load Thumbnail image
			ThumbnailLoader.tagAndFind(gallventry, item.findViewById(R.id.imgGalleryPhoto), item, R.id.imgGalleryPhoto).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Same steps as a click on the row itself.
					galleryId = (Integer) view.getTag();

					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					snsBottomLayout.setVisibility(View.GONE);
					if (galleryId >= 0) {
						selectedGallery = PhotoStore.getAlbum(galleryId);
						if (selectedGallery == null)
							return;
						titleText.setText(selectedGallery.name);
					} else
						titleText.setText("모든 사진");

					photoIndexes.clear();

					PhotoStore.PhotoEntry photo;
					int j, total;
					total = PhotoStore.photos.size();
					for (j = 0; j < total; j++) {
						photo = PhotoStore.photos.elementAt(j);

						if (galleryId < 0 || photo.albumId == galleryId) {
							photoIndexes.add(Integer.valueOf(j));
						}
					}
					snsPanelOpen = false;
					sourceType = 0;
					photoRecycler.scrollToPosition(0);
					rebuildItems(sortOrder);
				}
			});
			// The first call opens row 0 and clears firstLoad. After that, the row whose tag
			// equals galleryId is opened, so the current album is listed again; row 0 is re-opened
			// when galleryId is -1.
			if ((!firstLoad && galleryId >= 0) || i > 0) {
				if (gallventry == galleryId)
					item.callOnClick();
			} else {
				item.callOnClick();
				firstLoad = false;
			}

			// The last row has no splitter below it.
			if (i == total) {
				item.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
			}

			// Add view
			galleryListLayout.addView(item, -1, -2);
		}
	}

	@Override
	public void onClick(View v) {
		int i, j;
		Intent intent;
		switch (v.getId()) {
			// Clears every device photo's flag, every frame, every header check and both auto-fill
			// flags, then empties the selection.
			case R.id.btnAllRemoveSelected:
				for (SelectedPhotos.SelectedPhoto selected : SelectedPhotos.selected) {
					if (selected.sourceType == 0) {
						PhotoStore.getPhoto(selected.photoId).selected = false;
						continue;
					}
					Objects.requireNonNull(SelectedPhotos.sources.elementAt(selected.sourceType).photos.elementAt(selected.photoId.intValue()));
				}

				for (i = 0; i < selectStatus.size(); i++) {
					for (j = 0; j < selectStatus.get(i).size(); j++) {
						selectStatus.get(i).set(j, false);
					}
				}

				for (i = 0; i < items.size(); ++i) {
					if (items.get(i).checked)
						items.get(i).checked = false;
				}

				autoFill = false;
				skipSizeCheck = false;

				SelectedPhotos.selected.clear();

				refreshGrid();
				break;
			// Select-all: it counts the current source's photos, lists every unselected photo that
			// fails the format, dimension or byte limit in a single warning dialog, then starts
			// autoSelect from position 0.
			case R.id.btnAllSelect: {
				if (SelectedPhotos.selected.size() >= maxPhotos)
					return;

				// itemCount is set here for autoSelect, from the source count, all device photos,
				// or the album count.
				if (sourceType != 0)
					itemCount = SelectedPhotos.sources.elementAt(sourceType).photoCount;
				else if (galleryId < 0)
					itemCount = PhotoStore.photos.size();
				else
					itemCount = PhotoStore.countPhotosInAlbum(galleryId);

				PhotoStore.PhotoEntry p;
				ImageSources.Photo sp;
				int width, height;
				String ext, filePath;
				int srcIdx;
				long size;
				Long id;

				ImageWarningDialog warning = new ImageWarningDialog(this);

				for (i = 0; i < itemCount; i++) {

					if (sourceType == 0) {
						p = PhotoStore.photos.elementAt(photoIndexes.get(i).intValue());
						id = p.id;
						width = p.width;
						height = p.height;
						ext = p.extension;
						filePath = p.path;
						size = p.fileSize;
						srcIdx = 0;
					} else {
						sp = SelectedPhotos.sources.elementAt(sourceType).photos.get(i);
						id = sp.id;
						srcIdx = sourceType;
						width = sp.width;
						height = sp.height;
						ext = sp.extension;
						// For other sources the local path is the shared-platform directory plus
						// the file name, and the thumbnail download starts for each one.
						filePath = StoragePaths.sharePlatformDirs[srcIdx] + sp.fileName;

						// 원본의 축소 이미지를 내려받는다.
						CopyImageTask task = new CopyImageTask(sp.thumbnailUrl, MathHelper.concat(filePath, "_.jpg"));
						task.execute();
						size = 31457280L;
					}

					if (srcIdx == 0) warning.fromSns = false;
					else warning.fromSns = true;

					// Only photos not yet selected are checked.
					boolean flag = false;
					for (int l = 0; l < SelectedPhotos.selected.size(); l++) {
						if (SelectedPhotos.selected.get(l).photoId.equals(id) && SelectedPhotos.selected.get(l).sourceType == srcIdx) {
							flag = true;
							break;
						}
					}
					if (!flag) {
						// 추가하기 전에 제약 조건 위반 여부를 확인한다.

						if (!ext.toLowerCase().equals("jpg") &&
								!ext.toLowerCase().equals("jpeg") &&
								!ext.toLowerCase().equals("png") &&
								!ext.toLowerCase().equals("heic") &&
								!ext.toLowerCase().equals("heif")) {
							warning.paths.add(filePath);
							warning.reasons.add("PNG");

							continue;
						}

						// Each photo is reported for its first failing limit only.
						if (width > 13000 || height > 13000) {
							warning.paths.add(filePath);
							warning.reasons.add("HIGH");

							continue;
						}
						if (size > 31457280L) {
							warning.paths.add(filePath);
							warning.reasons.add("SIZE");

							continue;
						}
					}
				}

				if (warning.paths.size() > 0) {
					warning.show();
				}

				// autoSelect starts right after the dialog is shown, without waiting for it to be
				// dismissed.
				autoSelect(0);
				return;
			}
			case R.id.btnBack:
				onBackPressed();
				return;
			// The previous and next buttons move one page within 0..totalPages-1.
			case R.id.btnGoNextPage:
				if (currentPage < totalPages - 1) {
					showPage(++currentPage);
				}
				return;
			case R.id.btnGoPrevPage:
				if (currentPage > 0) {
					showPage(--currentPage);
				}
				return;
			case R.id.btnNext:
				// With fewer photos than maxPhotos the user must confirm first; confirming opens
				// the editor and deletes the saved selection.
				if (SelectedPhotos.selected.size() != maxPhotos) {
					Dialog confirmD = new ConfirmDialog3(this, "사진이 전부 채워지지 않았습니다.\n편집 화면으로 이동하시겠습니까?", "예", "아니오");
					confirmD.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (((ConfirmDialog3) dialog).confirmed) {
								openMakeProduct();
								clearSavedSelection();
							}
						}
					});

					confirmD.show();
					return;
				}

				openMakeProduct();
				return;
			// SNS Button Click
			case R.id.btnSNSFacebook:
				// A source with no photos yet goes through its login screen, whose result arrives
				// in onActivityResult; otherwise its photos are listed at once.
				snsPanelOpen = false;
				if (SelectedPhotos.sources.elementAt(facebookType).photoCount == 0) {
					intent = new Intent(this, FacebookLoginActivity.class);
					startActivityForResult(intent, facebookRequest);

					overridePendingTransition(0, 0);
					return;
				}

				sourceType = facebookType;
				titleText.setText("페이스북");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);

				photoIndexes.clear();
				for (i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {
				}

				rebuildItems(0);
				return;
			case R.id.btnSNSGoogle:
				snsPanelOpen = false;
				if (SelectedPhotos.sources.elementAt(googleType).photoCount == 0) {
					intent = new Intent(this, GoogleSignInActivity.class);
					startActivityForResult(intent, googleRequest);

					overridePendingTransition(0, 0);
					return;
				}

				sourceType = googleType;
				titleText.setText("구글드라이브");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);

				photoIndexes.clear();
				for (i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {
				}

				rebuildItems(0);
				return;
			case R.id.btnSNSInstagram:
				snsPanelOpen = false;
				if (SelectedPhotos.sources.elementAt(instagramType).photoCount == 0) {
					intent = new Intent(this, InstagramLoginActivity.class);
					startActivityForResult(intent, instagramRequest);

					overridePendingTransition(0, 0);
					return;
				}

				sourceType = instagramType;
				titleText.setText("인스타그램");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);

				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);

				photoIndexes.clear();
				for (i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {
				}

				rebuildItems(0);
				return;
			case R.id.btnSNSKakao:
				snsPanelOpen = false;
				if (SelectedPhotos.sources.elementAt(kakaoType).photoCount == 0) {
					intent = new Intent(this, NewKaKaoLoginActivity.class);
					startActivityForResult(intent, kakaoRequest);

					overridePendingTransition(0, 0);
					return;
				}

				sourceType = kakaoType;
				titleText.setText("카카오스토리");
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				snsBottomLayout.setVisibility(View.GONE);

				photoIndexes.clear();
				for (i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, photoIndexes, i, 1)) {
				}

				rebuildItems(0);
				return;
			case R.id.btnSNSPhone:
			case R.id.txtDetailTitle:
				// When the panel is open, closing it re-applies the current source by rebuilding
				// the gallery list or re-running that source's button handler.
				if (snsPanelOpen) {
					snsPanelOpen = false;

					if (sourceType == 0) {
						populateGalleries();
					} else if (sourceType == kakaoType)
						onClick(findViewById(R.id.btnSNSKakao));
					else if (sourceType == googleType)
						onClick(findViewById(R.id.btnSNSGoogle));
					else if (sourceType == facebookType)
						onClick(findViewById(R.id.btnSNSFacebook));
					else if (sourceType == instagramType)
						onClick(findViewById(R.id.btnSNSInstagram));
				} else {
					// Opening the panel hides the preview, its toggle and the grid, and shows the
					// source buttons.
					subPhoneLayout.setVisibility(View.VISIBLE);
					titleText.setText("모든 사진");
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
					upDownButton.setVisibility(View.GONE);
					previewLayout.setVisibility(View.GONE);
					imageLayout.setVisibility(View.GONE);
					snsBottomLayout.setVisibility(View.VISIBLE);

					snsPanelOpen = true;
				}
				return;
			case R.id.btnUpDownPreview:
				// Collapsing breaks out of the switch so the strip refresh below runs; expanding
				// refreshes the preview and returns.
				if (previewExpanded) {
					previewLayout.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.VISIBLE);
					upDownButton.setBackgroundResource(R.drawable.btn_down);
					previewExpanded = false;
					break;
				}
				previewLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.GONE);
				upDownButton.setBackgroundResource(R.drawable.btn_up);
				previewExpanded = true;
				refreshPreview();
				return;
			case R.id.txtSortType: {
				// A list of the two sort labels; the chosen index is stored and the grid rebuilt
				// with it.
				AlertDialog.Builder b = new AlertDialog.Builder(DicaBookSelectImageActivity.this, AlertDialog.THEME_HOLO_LIGHT);
				b.setTitle("정렬방식선택");
				b.setItems(sortLabels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sortOrder = which;
						rebuildItems(which);
					}
				});
				b.create().show();
				return;
			}
			default:
				return;
		}
		// Reached only by the remove-all and collapse cases.
		refreshSelectedStrip();
	}

	// photoIndexes의 position에 해당하는 사진 항목의 위치를 찾는다.
	public final int groupOf(int position) {
		// Finds the grid position of the photo item whose data equals photoIndexes[position] with
		// a linear scan, and returns 0 when there is none.
		int result = 0;
		for (int j = 0; j < items.size(); ++j) {
			SelectableItem<Integer> item = items.get(j);
			if (item.itemType == 2 && photoIndexes.get(position).equals(item.data)) {
				result = j;
				break;
			}
		}
		return result;
	}

	// 그룹의 모든 사진이 선택되었으면 헤더를 체크 상태로 만든다.
	public final void updateGroupState(int groupId) {
		// Sets a header's check to whether every member is selected. It stops at the first member
		// not found, so checked is true only when the loop reaches the end; a header with no
		// members counts as checked.
		SelectableItem<Integer> item = items.get(groupId);
		int i, j;

		for (i = 0; i < item.selectedIndices.size(); i++) {
			j = items.get(item.selectedIndices.get(i)).data;

			int srcIdx = sourceType;

			Long tmp;

			if (srcIdx == 0) {
				tmp = PhotoStore.photos.elementAt(j).id;
			} else {
				tmp = SelectedPhotos.sources.elementAt(srcIdx).photos.elementAt(j).id;
			}

			boolean found = false;
			for (int k = 0; k < SelectedPhotos.selected.size(); k++) {
				if (SelectedPhotos.selected.get(k).photoId.equals(tmp) && SelectedPhotos.selected.get(k).sourceType == srcIdx) {
					found = true;
					break;
				}
			}

			// One member missing is enough to leave the header unchecked.
			if (!found)
				break;
		}

		item.checked = i == item.selectedIndices.size();
	}

	// 정렬 후 촬영일별 헤더를 넣어 목록을 다시 만든다.
	public final void rebuildItems(int order) {
		// Sorts photoIndexes and rebuilds items. For device photos, consecutive photos with the
		// same date text go under one header; other sources are listed flat. It then refreshes the
		// grid and the visible panel.
		items.clear();
		if (sourceType == 0) {
			Comparator<Integer> comparator;
			// Order 0 puts the newest creation time first and 1 the oldest first; 2 and 3 compare
			// the date text in descending and ascending order.
			if (order == 0) {
				comparator = new Comparator<Integer>() {
					@Override
					public int compare(Integer first, Integer second) {
						return PhotoStore.photos.elementAt(second).createdAt
								.compareTo(PhotoStore.photos.elementAt(first).createdAt);
					}
				};
			} else if (order == 1) {
				comparator = new Comparator<Integer>() {
					@Override
					public int compare(Integer first, Integer second) {
						return PhotoStore.photos.elementAt(first).createdAt
								.compareTo(PhotoStore.photos.elementAt(second).createdAt);
					}
				};
			} else if (order == 2) {
				comparator = new Comparator<Integer>() {
					@Override
					public int compare(Integer first, Integer second) {
						return PhotoStore.photos.elementAt(second).dateText
								.compareTo(PhotoStore.photos.elementAt(first).dateText);
					}
				};
			} else {
				comparator = new Comparator<Integer>() {
					@Override
					public int compare(Integer first, Integer second) {
						return PhotoStore.photos.elementAt(first).dateText
								.compareTo(PhotoStore.photos.elementAt(second).dateText);
					}
				};
			}
			// Sorts photoIndexes in place, so every index-based consumer sees the new order.
			Collections.sort(photoIndexes, comparator);

			SelectableItem<Integer> header = null;
			String lastDate = "-1";
			int lastYear = 0;
			int headerIndex = -1;
			String label = "";
			for (int i = 0; i < photoIndexes.size(); i++) {
				// A null visibility counts as visible; hidden photos get no grid item.
				Boolean visible = PhotoStore.photos.elementAt(photoIndexes.get(i).intValue()).visible;
				if (visible == null || visible) {
					String date = PhotoStore.photos.elementAt(photoIndexes.get(i).intValue()).dateText;
					if (!lastDate.equals(date)) {
						// An empty date or "1970.1.1" is labelled as having no shooting date;
						// other dates are split on '.' or, failing that, on '-'.
						boolean empty = date.equals("");
						label = "촬영일 없음";
						if (!empty && !date.equals("1970.1.1")) {
							String[] parts = date.split("\\.");
							if (parts.length < 3) {
								parts = date.split("-");
							}
							if (parts.length >= 3) {
								int year = Integer.valueOf(parts[0]);
								int month = Integer.valueOf(parts[1]);
								int day = Integer.valueOf(parts[2]);
								String dayName = DateTextUtil.dayOfWeek(year, month, day, new StringBuilder(), "요일");
								// The year is left out when it equals the year of the previous
								// dated header.
								label = lastYear == year
										? String.format("%d월 %d일 %s", Integer.valueOf(month), Integer.valueOf(day), dayName)
										: String.format("%d년 %d월 %d일 %s", Integer.valueOf(year), Integer.valueOf(month),
										Integer.valueOf(day), dayName);
								lastYear = year;
							}
						}
						// Today's and yesterday's dates get the words for today and yesterday
						// instead.
						if (date.equals(ImageUtils.todayString())) {
							label = "오늘";
						} else if (date.equals(ImageUtils.yesterdayString())) {
							label = "어제";
						}
						// A header's checked state is worked out when the next header starts, or
						// after the loop for the last header, once all its members have been added.
						if (headerIndex != -1) {
							updateGroupState(headerIndex);
						}
						// A new header is made whenever the date text changes, and later photos
						// are attached to it.
						header = new SelectableItem<Integer>(Integer.valueOf(0), 1, label);
						items.add(header);
						headerIndex = items.size() - 1;
						lastDate = date;
					}
					// A member item stores its label and its header's position, and the photo
					// remembers its own grid position in listPosition.
					items.add(new SelectableItem<Integer>(photoIndexes.get(i), 2, label, headerIndex));
					PhotoStore.photos.elementAt(photoIndexes.get(i).intValue()).listPosition = items.size() - 1;
					if (label != null) {
						// ItemGrouper.addLastIndex receives the items and the header's member list
						// after each member is added.
						ItemGrouper.addLastIndex(items, 1, header.selectedIndices);
					}
				}
			}
			if (headerIndex != -1) {
				updateGroupState(headerIndex);
			}
		} else {
			// Other sources get photo items only, with an empty label and no header.
			for (int i = 0; i < photoIndexes.size(); i++) {
				items.add(new SelectableItem<Integer>(photoIndexes.get(i), 2, ""));
			}
		}
		refreshGrid();
		if (previewExpanded) {
			previewLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.GONE);
			upDownButton.setBackgroundResource(R.drawable.btn_up);
			upDownButton.setVisibility(View.VISIBLE);
			refreshPreview();
		} else {
			previewLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.VISIBLE);
			upDownButton.setBackgroundResource(R.drawable.btn_down);
			upDownButton.setVisibility(View.VISIBLE);
			refreshSelectedStrip();
		}
	}

	public void openMakeProduct() {
		// Builds the handover to the editor: SNS photos with no local file are listed for
		// download, and product.pageImages gets one list per page in frame order.
		ArrayList<String> urlList = new ArrayList<String>();
		ArrayList<String> pathList = new ArrayList<String>();
		for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
			SelectedPhotos.SelectedPhoto selected = SelectedPhotos.selected.get(i);
			int srcidx = selected.sourceType;
			if (srcidx != 0) {
				ImageSources.Photo sp = SelectedPhotos.sources.elementAt(srcidx).photos.elementAt(selected.photoId.intValue());
				// Only photos whose local file is missing are listed, with the URL and its target
				// path at the same index.
				if (!FileUtils.exists(new File(StoragePaths.sharePlatformDirs[selected.sourceType] + sp.fileName))) {
					urlList.add(sp.url);
					pathList.add(StoragePaths.sharePlatformDirs[selected.sourceType] + sp.fileName);
				}
			}
		}

		product.pageImages.clear();
		// An empty frame adds null, so the frame positions are kept.
		for (int i = 0; i < selectStatus.size(); i++) {
			ArrayList<ImageItem> pageList = new ArrayList<ImageItem>();

			ImageItem selItemData;
			for (int j = 0; j < selectStatus.get(i).size(); j++) {
				selItemData = new ImageItem();
				// A frame marked filled is matched to the selection that records the same page and
				// frame.
				if (selectStatus.get(i).get(j)) {
					SelectedPhotos.SelectedPhoto p;
					PhotoStore.PhotoEntry photo;
					ImageSources.Photo sp;
					boolean found = false;

					for (int k = 0; k < SelectedPhotos.selected.size(); k++) {
						p = SelectedPhotos.selected.get(k);

						// The first selection found with this page and frame is used.
						if (p.page == i && p.slot == j) {
							if (p.sourceType == 0) {
								photo = PhotoStore.getPhoto(p.photoId);
								if (photo.width == 0 || photo.height == 0) {
									photo.loadSize();
									photo.orientation = ImageUtils.readOrientation(photo.path);
								}
								selItemData.photoId = photo.id;
								selItemData.path = photo.path;
								// Rotation is read from the device file or, for other sources,
								// from the source URL.
								selItemData.rotation = FileDownloader.getRotation(selItemData.path);
								selItemData.width = photo.width;
								selItemData.height = photo.height;
							} else {
								sp = SelectedPhotos.sources.elementAt(p.sourceType).photos.get(p.photoId.intValue());
								selItemData.photoId = sp.id;
								selItemData.path = StoragePaths.sharePlatformDirs[p.sourceType] + sp.fileName;
								selItemData.rotation = FileDownloader.getRotation(sp.url);
								selItemData.width = sp.width;
								selItemData.height = sp.height;
							}
							selItemData.label = String.valueOf(selItemData.photoId); // the name the photo is stored under (id.ext)
							found = true;
							break;
						}
					}
					// 칸에 해당하는 선택 사진이 없으면 이 칸은 목록에 넣지 않는다.
					if (!found)
						continue;
				} else
					selItemData = null;

				pageList.add(selItemData);
			}

			// Every page gets a list, even one with no photos.
			product.pageImages.add(pageList);
		}

		// The product, the layout and both download lists go to the editor, and this screen closes
		// without a transition.
		Intent intent = new Intent(this, DicaBookMakeProductActivity.class);
		intent.putExtra("DicaBook", product);
		intent.putExtra("Layout", layoutInfo);

		intent.putExtra("Url_List", urlList);
		intent.putExtra("File_Path", pathList);

		startActivity(intent);

		finish();
		overridePendingTransition(0, 0); // 전환 애니메이션 없도록
	}

	/**
	 * Renders each book page as a bitmap for the preview gallery, with the selected photos in
	 * their frames.
	 */
	public class PageAdapter extends BaseAdapter {
		public int padding = 0;
		public Context context;
		public DicaBookData product;

		public PageAdapter(Context context, DicaBookData product) {
			this.context = context;
			this.product = product;
			// 35 dp of side padding around each page.
			padding = FileDownloader.dpToPx(context, 35.0F);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is made on every call.
			ImageView imageView = new ImageView(context);
			BookPage page = pageList.get(position);
			ArrayList<ImageItem> photos = new ArrayList<ImageItem>();
			ArrayList<SelectedPhotos.SelectedPhoto> slots = new ArrayList<SelectedPhotos.SelectedPhoto>();

			// 페이지의 각 칸에 들어갈 선택 사진을 찾는다.
			for (int i = 0; i < page.items.size(); i++) {
				// Each frame gets the first selection that records this page and frame, or null.
				boolean found = false;
				for (int k = 0; k < SelectedPhotos.selected.size(); k++) {
					SelectedPhotos.SelectedPhoto selected = SelectedPhotos.selected.get(k);
					if (selected.page == position && selected.slot == i) {
						slots.add(selected);
						found = true;
						break;
					}
				}
				if (!found) {
					slots.add(null);
				}
			}

			for (int i = 0; i < slots.size(); i++) {
				if (slots.get(i) == null) {
					photos.add(null);
				} else {
					SelectedPhotos.SelectedPhoto selected = slots.get(i);
					ImageItem pagePhoto = new ImageItem();
					pagePhoto.lowResolution = selected.lowResolution;
					// Device photos come from PhotoStore by id; other sources are indexed by
					// photoId into their photo vector.
					if (selected.sourceType == 0) {
						PhotoStore.PhotoEntry entry = PhotoStore.getPhoto(selected.photoId);
						String path = entry.path;
						if (path != null) {
							pagePhoto.path = path;
						}
						pagePhoto.id = entry.id;
						pagePhoto.fromSns = false;
						pagePhoto.loadInfo();
					} else {
						// A selection whose index is past the end of its source's list is left
						// out, and its frame stays empty.
						if (SelectedPhotos.sources.elementAt(selected.sourceType).photos.size() <= selected.photoId.intValue()) {
							photos.add(null);
							continue;
						}
						// Other sources use the shared-platform local path, so the frame stays
						// blank until the thumbnail download has written that file.
						ImageSources.Photo sp = SelectedPhotos.sources.elementAt(selected.sourceType).photos.elementAt(selected.photoId.intValue());
						String path = StoragePaths.sharePlatformDirs[selected.sourceType] + sp.fileName;
						if (path != null) {
							pagePhoto.path = path;
						}
						pagePhoto.id = sp.id;
						pagePhoto.fromSns = true;
					}
					photos.add(pagePhoto);
				}
			}

			// Inner pages cycle through numbers 1 to 8: position 1 gives 1, position 8 gives 8,
			// position 9 gives 1 again, and position 0 gives 0.
			int pageNumber = (position - 1) % 8 + 1;
			String layoutId;
			int i = 0;
			// Looks for the background layout: a cover entry matching the cover code for page type
			// 1, or a page entry with this page number for type 7; without a match the id is
			// empty.
			while (true) {
				if (i >= product.bookItem.backgroundItems.size()) {
					layoutId = "";
					break;
				}
				BookItem.BackgroundItem entry = product.bookItem.backgroundItems.get(i);
				if (page.type == 1 && entry.type.equals("cover") && entry.sizeCode.equals(ImageUtils.getCoverCode(product.productCode))
						|| page.type == 7 && entry.type.equals("page") && Integer.parseInt(entry.pageNumber) == pageNumber) {
					layoutId = product.bookItem.backgroundItems.get(i).layout;
					break;
				}
				i++;
			}

			boolean found = false;
			for (int g = 0; g < layoutInfo.pages.size(); g++) {
				for (int l = 0; l < layoutInfo.pages.get(g).elements.size(); l++) {
					if (layoutInfo.pages.get(g).elements.get(l).id.equals(layoutId)) {
						found = true;
						break;
					}
				}
				if (found) {
					break;
				}
			}

			// The page, its frame photos and the product code produce the bitmap; a missing or
			// recycled bitmap leaves the view empty.
			Bitmap bitmap = ImageUtils.renderPageBitmap(context, page, photos, product.productCode);
			if (bitmap != null && !bitmap.isRecycled()) {
				imageView.setImageBitmap(bitmap);
			}
			imageView.setAdjustViewBounds(true);
			imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
			imageView.setPadding(padding, 0, padding, 0);
			return imageView;
		}

		@Override
		public int getCount() {
			return totalPages;
		}

		@Override
		public Object getItem(int position) {
			return pageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Downloads a file from source to dest unless dest already exists, showing the applying
	 * overlay and blocking photo taps until it finishes, then refreshes the preview and the grid.
	 */
	public class CopyImageTask extends AsyncTask<Void, Void, Void> {
		public String source;
		public String dest;

		public CopyImageTask(String source, String dest) {
			super();

			this.source = source;
			this.dest = dest;
		}

		@Override
		public void onPreExecute() {
			/*********
			 * 처리중 화면 표시
			 **********/
			if (findViewById(R.id.applyLayout) != null)
				findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
			// Starts the frame animation, which keeps running until onPostExecute removes its
			// message.
			applyAnimHandler.sendEmptyMessage(0);

			// Photo taps are ignored until this becomes true again.
			applyDone = false;
		}

		@Override
		public Void doInBackground(Void... arg0) {
			// An existing destination file is not downloaded again.
			File f = new File(dest);
			if (!f.exists())
				FileDownloader.download(source, dest);

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The preview is redrawn so the downloaded file can appear in its frame.
			refreshPreview();

			/***********
			 * 처리중 화면 제거
			 *************/
			if (findViewById(R.id.applyLayout) != null)
				findViewById(R.id.applyLayout).setVisibility(View.GONE);
			applyAnimHandler.removeMessages(0);

			// Taps are allowed again only after the overlay and the animation have stopped.
			applyDone = true;

			// The grid refresh runs through runOnUiThread after the overlay has been hidden.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshGrid();
				}
			});
		}
	}
}
