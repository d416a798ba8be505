/*
 * Lets the user pick the photos for every frame of one mask layout, from the device gallery or
 * from an SNS photo source, and then hands the filled MaskInfo to MaskEditActivity. onCreate
 * parses the product code and starts LayoutLoadTask. Its onPostExecute builds the page, appends
 * one row of slot flags to selectStatus and a matching row of minimum pixel sizes to
 * groupMinSizes, wires the views, and starts galleryWaitHandler, which hands off to
 * photoSizeHandler and from there to loadGalleryList. Choosing an album or source fills
 * photoIndices, sortAndBuildList turns it into date-grouped rows in items, and refreshAdapter
 * shows them in a three-column grid. Every pick or removal edits the static
 * SelectedPhotos.selected list together with selectStatus, then refreshes the grid, the group
 * checks and the preview or selected strip. All code that indexes selectStatus or groupMinSizes
 * relies on LayoutLoadTask.onPostExecute having run first.
 */
package fenralix.app.mask;

import app.aluminum.util.CountTextFormatter;
import app.aluminum.util.ImageHelper;
import app.aluminum.util.ItemGrouper;
import app.aluminum.util.LayoutHelper;
import app.aluminum.util.MathHelper;
import app.aluminum.util.ModelNameUtil;
import app.aluminum.util.ThumbnailLoader;
import app.aluminum.util.ViewTextUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import text.BuilderEnd;

import decoration.DividerDecoration;

import dd.ItemActionListener;

import app.aluminum.util.ProgressTextFormatter;

import app.book.model.ImageSources.Photo;
import app.book.model.SelectedPhotos;
import app.book.model.SelectedPhotos.SelectedPhoto;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.Executor;

import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import app.upload.ConfirmDialog;
import app.upload.ConfirmDialog3;
import app.upload.ImageWarningDialog;
import app.upload.ImportWarningDialog;
import app.upload.ProgressDialog;

import app.net.RequestParam;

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

import app.net.ApiParam;

import app.photoframe.model.IntPair;
import app.photoframe.model.SelectableItem;

import app.net.InstagramApiClient;

import app.mivavex.page.ImageItem;

import app.search.SelPhotoAdapter;
import util.ListFactory;

/**
 * Screen for choosing mask photos. The rows of selectStatus are pages and its entries are slots,
 * and each SelectedPhoto records its page and slot so that a removal frees exactly that flag.
 */
public class MaskSelectImageActivity extends PelreDorBaseActivity implements View.OnClickListener {
	/**
	 * Page built by maskInfo.buildPage in LayoutLoadTask; its frames give the per-slot sizes for
	 * groupMinSizes, and updatePreview draws onto it. Being static, it outlives this activity
	 * instance.
	 */
	public static MaskPage sharedMaskInfo;
	/**
	 * First entry of list_masks; stays null when that list is empty. LayoutLoadTask reads its
	 * layout file name.
	 */
	public LayoutIndex selectMaskIndex;
	public ArrayList<LayoutIndex> list_masks;

	/** Shows a short message. */
	public void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Number of photos the mask needs, taken from maskInfo.pageCount. A value of 1 switches the
	 * screen to single-pick mode: the Next button, group check icons, preview and strip are
	 * hidden, and the editor opens as soon as one photo is picked.
	 */
	public int requiredCount;
	public TextView titleText;
	public LinearLayout listContainer;
	public LinearLayout snsBottomLayout;
	public LinearLayout loadingLayout;
	public LinearLayout bottomLayout;
	public RecyclerView recyclerView;
	public ImageView previewImage;
	public RelativeLayout previewLayout;
	public RelativeLayout subPhoneLayout;
	public RelativeLayout imageLayout;
	
	/**
	 * Source numbers index SelectedPhotos.sources and StoragePaths.sharePlatformDirs; 0 stands for
	 * the device gallery held in PhotoStore.
	 */
	public int kakaoSource = 1;
	public int googleSource = 2;
	public int facebookSource = 3;
	public int instagramSource = 4;
	
	/**
	 * Request code for ImageZoomViewerActivity; an OK result replaces selectStatus with the
	 * viewer's copy.
	 */
	public int zoomRequest = 10;
	
	/**
	 * Request codes for the four login screens; onActivityResult maps each one back to its source
	 * number.
	 */
	public int kakaoRequest = 21;
	public int googleRequest = 22;
	public int facebookRequest = 23;
	public int instagramRequest = 24;
	
	/**
	 * Position in photoIndices that the step-by-step select-all pass in selectPhotosFrom has
	 * reached.
	 */
	public int currentIndex = 0;
	/**
	 * Current source. It decides whether a row's data indexes PhotoStore.photos or the photos
	 * vector of SelectedPhotos.sources at this number.
	 */
	public int sourceType = 0;
	/**
	 * Album id taken from a chooser row's tag, not a position; -1 means all photos.
	 */
	public int selectedAlbumIndex;
	public PhotoAlbum selectedAlbum;
	
	/**
	 * Flat row list behind photoAdapter. Headers have itemType 1 and list their child positions in
	 * selectedIndices; photos have itemType 2 and hold an index into the current source in data. A
	 * photo row's count is read as the position of its header, and that value is what
	 * updateGroupSelection is handed after each change.
	 */
	public List<SelectableItem<Integer>> items = new ArrayList<>();
	public BaseHeaderAdapter<SelectableItem<Integer>> photoAdapter;
	
	/**
	 * Index into sortOptions, chosen in the sort dialog and reused whenever an album is opened.
	 */
	public int sortMode = 0;
	public String [] sortOptions = {"생성일 최신순", "생성일 오래된순" };
	/**
	 * Indices into the current source that are on show. For the gallery they are filtered by album
	 * and sorted; for SNS sources they are simply 0..n-1 in list order.
	 */
	public ArrayList<Integer> photoIndices = new ArrayList<Integer>();

	/**
	 * Upper bound for selectPhotosFrom, set by the select-all button from the current source or
	 * album.
	 */
	public int photoCount;
	/**
	 * True while the preview panel is shown instead of the selected strip; each change refreshes
	 * only the one that is visible.
	 */
	public boolean previewExpanded = true;
	/**
	 * Minimum pixel width (first) and height (second) for each slot, laid out like selectStatus.
	 */
	public ArrayList<ArrayList<IntPair>> groupMinSizes = new ArrayList<ArrayList<IntPair>>();
	
	public RelativeLayout upDownButton;
	/**
	 * Cleared while a FileCopyTask runs, so photo taps are ignored until the local copy exists.
	 */
	public boolean selectEnabled = true;
	/**
	 * Lets the first loadGalleryList open the all-photos row by itself.
	 */
	public boolean firstLoad = true;
	/**
	 * True while the album/source chooser panel covers the grid; the title and phone button toggle
	 * it.
	 */
	public boolean listOpened = false;
	/**
	 * Set by a header long press. The next photo long press only clears it and does not open the
	 * zoom viewer.
	 */
	public boolean zoomSuppressed = false;
	/**
	 * Group header whose children MaskApplyTask is adding. pendingCount counts the children not
	 * yet handled, and the task derives the next child from it.
	 */
	public SelectableItem<Integer> pendingGroup;
	public int pendingCount = 0;
	/**
	 * When true, checks that would otherwise show a warning dialog are settled silently: failing
	 * photos are skipped, and in MaskApplyTask small ones are added marked low resolution. It is
	 * set from a dialog's apply-to-all choice and reset at the end of each pass.
	 */
	public boolean autoFill = false;
	/**
	 * The first onResume follows onCreate, whose own loading chain already builds the album list,
	 * so only later resumes reload.
	 */
	public boolean firstResume = true;
	
	/**
	 * Rows whose photo is hidden get the 0x0 params so the grid leaves no visible gap. Shown rows
	 * get the full-width params back, because a recycled holder may have been collapsed before.
	 */
	public final RecyclerView.LayoutParams photoItemLayoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
	public final RecyclerView.LayoutParams hiddenItemLayoutParams = new RecyclerView.LayoutParams(0, 0);
	/**
	 * Runs MaskApplyTask on the UI thread, which owns the selection lists and slot map.
	 */
	private final Executor mainThreadExecutor = new Executor() {
		@Override
		public void execute(Runnable command) {
			new Handler(Looper.getMainLooper()).post(command);
		}
	};
	/**
	 * Cap on collected Instagram images; the scroll listener raises it to the shown count plus 100
	 * before loading more.
	 */
	public int instagramLimit = 96;
	/**
	 * Keeps a second InstagramMediaTask from starting. It is set in onPreExecute and cleared only
	 * after a successful load.
	 */
	public Boolean instagramLoading = false;
	public String instagramSession = "";
	/**
	 * Parallel lists: entry i of each describes the same image, and
	 * InstagramMediaTask.onPostExecute turns position i into Photo i.
	 */
	public ArrayList<String> instagramIds = new ArrayList<String>();
	public ArrayList<String> instagramUrls = new ArrayList<String>();
	public ArrayList<String> instagramThumbUrls = new ArrayList<String>();
	public ArrayList<String> instagramDates = new ArrayList<String>();
	public ArrayList<Integer> instagramHeights = new ArrayList<Integer>();
	public ArrayList<Integer> instagramWidths = new ArrayList<Integer>();
	
	/**
	 * Product description filled from the product code. openEditScreen appends the chosen photos
	 * to its imageItems and passes it to the editor.
	 */
	public MaskInfo maskInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gallery);
		MaskEditActivity.cartItem = null; // a mask whose photos are picked here has no cart row yet

		// Keeps the three '^'-separated fields after the first '_' of ProductCode. A code
		// "p_a^b^c" gives {a, b, c} and then the code "makemask_a^b^c". A code with fewer parts or
		// fields throws here.
		String[] codeElements = getIntent().getStringExtra("ProductCode").split("_")[1].split("\\^");
		list_masks = MaskLayouts.loadMaskList(this, false);
		if(list_masks.size() > 0)
			selectMaskIndex = list_masks.get(0);

		maskInfo = new MaskInfo();
		maskInfo.index = selectMaskIndex;
		
		String _code = String.format("makemask_%s^%s^%s", codeElements[0], codeElements[1], codeElements[2]);
		maskInfo.parseCode(_code);

		// The screen is wired only in LayoutLoadTask.onPostExecute, so no view or listener exists
		// until the layout file has been checked.
		new LayoutLoadTask().execute(new Void[0]);
		
		try {
			Vector<Photo> instagramPhotos = SelectedPhotos.sources.elementAt(instagramSource).photos;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes sure the mask layout file is on disk, then on the UI thread builds the page, the slot
	 * rows and the whole screen.
	 */
	public class LayoutLoadTask extends AsyncTask<Void, Void, Void> {

		public LayoutLoadTask() {
		}

		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// The file is downloaded only when it is missing, so a cached copy is reused.
			File maskXml = new File(StoragePaths.maskXmlDir + selectMaskIndex.layout.fileName);
			if (!maskXml.exists()) {
				FileDownloader.setContext(MaskSelectImageActivity.this);
				String xmlUrl = "https://downloads.example/download/mask_s1/layout/" + selectMaskIndex.layout.fileName;
				FileDownloader.download(new StringBuilder().append(StoragePaths.maskXmlDir), selectMaskIndex.layout.fileName, xmlUrl);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void data) {
			// sharedMaskInfo must exist before the loop below reads its frames.
			sharedMaskInfo = maskInfo.buildPage(MaskSelectImageActivity.this);
			requiredCount = maskInfo.pageCount;
			ArrayList<Boolean> list = new ArrayList<Boolean>();
			ArrayList<IntPair> list_sizes = new ArrayList<IntPair>();
			
			// Runs once per slot and builds that slot's unselected flag and its minimum pixel
			// size. The layout info is read again on every pass.
			for (int j = 0; j < requiredCount; j++) {
				list.add(false);
				String[] sizes = MaskLayouts.getLayoutInfo(MaskSelectImageActivity.this, maskInfo.layoutCode, maskInfo.layoutType).split("\\^");
				// Fields 4 and 5 of the '^'-separated layout info are the mask width and height
				// used to build pSize.
				float maskWidth = Float.parseFloat(sizes[4]);
				float maskHeight = Float.parseFloat(sizes[5]);
				Float.parseFloat(sizes[2]);
				Float.parseFloat(sizes[3]);
				
				StringBuilder sb = new StringBuilder();
				
				// Each size is divided by 25.4 and written into sb, width then "x" then height.
				// The resulting text is passed as pSize to both minimum-size helpers, together
				// with frame j's width or height and the constant 150.
				MathHelper.appendQuotientWithSuffix(maskWidth, 25.4, sb, "x");
				String pSize = LayoutHelper.appendQuotient(maskHeight, 25.4, sb);
				int masksWidth = ImageUtils.minPixelWidth(150, sharedMaskInfo.getWidth(), 
						sharedMaskInfo.getHeight(), pSize, sharedMaskInfo.frames.get(j).width, 
						pSize);
				int masksHeight = ImageUtils.minPixelHeight(150, sharedMaskInfo.getWidth(), 
						sharedMaskInfo.getHeight(), pSize, sharedMaskInfo.frames.get(j).height, 
						pSize);
				IntPair value = new IntPair();
				value.first = masksWidth;
				value.second = masksHeight;
				list_sizes.add(value);
			}
			// One row is appended to each list. Remove-all and the autoFill pass in
			// selectPhotosFrom treat this row as row 0.
			selectStatus.add(list);
			groupMinSizes.add(list_sizes);
			
			titleText = (TextView)findViewById(R.id.txtDetailTitle);
			titleText.setOnClickListener(MaskSelectImageActivity.this);
			findViewById(R.id.txtLeftPageTitle).setVisibility(View.INVISIBLE);
			findViewById(R.id.txtRightPageTitle).setVisibility(View.INVISIBLE);
			findViewById(R.id.btnGoPrevPage).setVisibility(View.INVISIBLE);
			findViewById(R.id.btnGoNextPage).setVisibility(View.INVISIBLE);
			listContainer = (LinearLayout)findViewById(R.id.layoutList);
			loadingLayout = (LinearLayout)findViewById(R.id.layoutLoading);
			RelativeLayout loadingLayout1 = (RelativeLayout)findViewById(R.id.layoutNewLoading);
			snsBottomLayout = (LinearLayout)findViewById(R.id.layoutSNSBottom);
			bottomLayout  = (LinearLayout)findViewById(R.id.layoutBottom);
			
			
			LinearLayout selPhotoList = (LinearLayout)findViewById(R.id.selPhotoList);
			ScrollView galleryList = (ScrollView)findViewById(R.id.GalleryList);
			GridView imageGrid = (GridView)findViewById(R.id.ImageGrid);
			subPhoneLayout = (RelativeLayout)findViewById(R.id.layoutSubPhone);
			recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
			
			imageLayout = (RelativeLayout) findViewById(R.id.layoutImage);
			imageLayout.setVisibility(View.GONE);

			findViewById(R.id.btnBack).setOnClickListener(MaskSelectImageActivity.this);
			findViewById(R.id.btnNext).setOnClickListener(MaskSelectImageActivity.this);
			findViewById(R.id.btnAllRemoveSelected).setOnClickListener(MaskSelectImageActivity.this);
			findViewById(R.id.btnAllSelect).setOnClickListener(MaskSelectImageActivity.this);
			findViewById(R.id.txtSortType).setOnClickListener(MaskSelectImageActivity.this);
			findViewById(R.id.btnSNSPhone).setOnClickListener(MaskSelectImageActivity.this);
			findViewById(R.id.btnSNSKakao).setOnClickListener(MaskSelectImageActivity.this);
			findViewById(R.id.btnSNSGoogle).setOnClickListener(MaskSelectImageActivity.this);
			findViewById(R.id.btnSNSFacebook).setOnClickListener(MaskSelectImageActivity.this);
			findViewById(R.id.btnSNSInstagram).setOnClickListener(MaskSelectImageActivity.this);
			
			previewLayout = (RelativeLayout) findViewById(R.id.layoutPreview);
			previewLayout.setVisibility(View.GONE);

			upDownButton =(RelativeLayout) findViewById(R.id.btnUpDownPreview);
			upDownButton.setVisibility(View.GONE);
			upDownButton.setOnClickListener(MaskSelectImageActivity.this);
			
			// With one photo there is no Next step. Otherwise the side panels give way to the
			// preview image, which updatePreview draws into.
			if (requiredCount <= 1) {
				findViewById(R.id.btnNext).setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.gallery).setVisibility(View.GONE);
				findViewById(R.id.layoutLeftPanel).setVisibility(View.GONE);
				findViewById(R.id.layoutRightPanel).setVisibility(View.GONE);
				previewImage = (ImageView) findViewById(R.id.imgView);
				previewImage.setVisibility(View.VISIBLE);
			}
			
			// The adapter is created here over the still-empty items list, so later code can
			// simply call notifyDataSetChanged.
			refreshAdapter();
			updateSelectedStrip();
			
			if (requiredCount > 1)
				updatePreview();

			snsBottomLayout.setVisibility(View.GONE);

			subPhoneLayout.setVisibility(View.GONE);
			imageLayout.setVisibility(View.VISIBLE);

			// The loading view stays until photoSizeHandler has built the album list.
			loadingLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
			
			// Starts the polling chain: galleryWaitHandler, then photoSizeHandler, then
			// loadGalleryList.
			galleryWaitHandler.sendEmptyMessageDelayed(0, 50);
		}
	}
	/**
	 * Rebuilds the chooser. Row 0 stands for all photos and shows the total count and the first
	 * album's cover; rows 1..n are the PhotoStore albums. Each row is tagged with its album id (or
	 * -1), and a click reads the tag, refills photoIndices from PhotoStore.photos and calls
	 * sortAndBuildList.
	 */
	public final void loadGalleryList() {
		listContainer.removeAllViews();
		int itemCount = PhotoStore.albums.size();
		LayoutInflater inflater = LayoutInflater.from(this);
		// One more row than there are albums, for the synthetic all-photos row.
		for (int i = 0; i < itemCount + 1; i++) {
			View listItem = inflater.inflate(R.layout.selgallery_item, null);
			
			int albumIdx;
			if (i == 0) {
				TextView gallName = (TextView) listItem.findViewById(R.id.txtGalleryName);
				gallName.setText("모든 사진");
				TextView totalGall = (TextView) listItem.findViewById(R.id.txtTotalCount);
				StringBuilder strTotalGall = new StringBuilder();
				ViewTextUtil.appendSizeAndSet(PhotoStore.photos, strTotalGall, "장", totalGall);
				if (PhotoStore.albums.size() > 0) {
					PhotoAlbum album = PhotoStore.albums.elementAt(0);
					
					// A cover that cannot be shown leaves the row without an image. An
					// OutOfMemoryError is also caught, so one large cover does not stop the list.
					try {
						String testStr = "file://" + PhotoStore.getPhoto(album.coverPhotoId).path;
						
						ImageView previewImage = (ImageView) listItem.findViewById(R.id.imgGalleryPhoto);
						imageLoader.displayImage(testStr, previewImage, displayOptions, null);
					} catch (Exception e) {
					} catch (OutOfMemoryError oe) {
						oe.printStackTrace();
					}
				}
				albumIdx = -1;
				
			} else {
				PhotoAlbum album = PhotoStore.albums.elementAt(i - 1);
				albumIdx = album.id;
				TextView gallName = (TextView) listItem.findViewById(R.id.txtGalleryName);
				gallName.setText(album.name);
				TextView totalGall = (TextView) listItem.findViewById(R.id.txtTotalCount);
				StringBuilder strTotalGall = new StringBuilder();
				ProgressTextFormatter.appendAndSetText(strTotalGall, album.photoCount, "장", totalGall);
				try {
					String testStr = "file://" + PhotoStore.getPhoto(album.coverPhotoId).path;
					
					ImageView previewImage = (ImageView) listItem.findViewById(R.id.imgGalleryPhoto);
					imageLoader.displayImage(testStr, previewImage, displayOptions, null);
				} catch (Exception e) {
				} catch (OutOfMemoryError oe) {
					oe.printStackTrace();
				}
			}
			// Both click handlers read the album id back from this tag.
			listItem.setTag(Integer.valueOf(albumIdx));
			
			listItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectedAlbumIndex = (Integer) view.getTag();
					
					subPhoneLayout.setVisibility(View.GONE);
					ImageView dropView = (ImageView) findViewById(R.id.imageGallerySelect);
					dropView.setImageResource(R.drawable.icon_blue_drop_down);
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					snsBottomLayout.setVisibility(View.GONE);
					
					String text;
					// An id that no longer resolves returns here, leaving the title and photo list
					// as they were.
					if (selectedAlbumIndex >= 0) {
						selectedAlbum = PhotoStore.getAlbum(selectedAlbumIndex);
						if (selectedAlbum == null)
							return;
						text = selectedAlbum.name;
					} else {
						text = "모든 사진";
					}
					titleText.setText(text);
					
					photoIndices.clear();
					// Stores positions in PhotoStore.photos, not photo ids, so rows can index the
					// vector directly; -1 keeps every photo.
					int size = PhotoStore.photos.size();
					for (int i = 0; i < size; i++) {
						PhotoEntry entry = PhotoStore.photos.elementAt(i);
						if (selectedAlbumIndex < 0 || entry.albumId == selectedAlbumIndex)
							photoIndices.add(i);
					}
					// The chooser is closed and the source reset to 0 before sortAndBuildList,
					// which branches on sourceType.
					listOpened = false;
					sourceType = 0;
					recyclerView.scrollToPosition(0);
					sortAndBuildList(sortMode);
				}
			});
	
			// The cover thumbnail is given the same handler; that handler reads the album id from
			// the tag of the view it was set on.
			ThumbnailLoader.tagAndFind(albumIdx, listItem.findViewById(R.id.imgGalleryPhoto), listItem, R.id.imgGalleryPhoto).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedAlbumIndex = (Integer) v.getTag();
					
					subPhoneLayout.setVisibility(View.GONE);
					ImageView dropView = (ImageView) findViewById(R.id.imageGallerySelect);
					dropView.setImageResource(R.drawable.icon_blue_drop_down);
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					snsBottomLayout.setVisibility(View.GONE);
					
					String text;
					if (selectedAlbumIndex >= 0) {
						selectedAlbum = PhotoStore.getAlbum(selectedAlbumIndex);
						if (selectedAlbum == null)
							return;
						text = selectedAlbum.name;
					} else {
						text = "모든 사진";
					}
					titleText.setText(text);
					
					photoIndices.clear();
					int size = PhotoStore.photos.size();
					for (int i = 0; i < size; i++) {
						PhotoEntry entry = PhotoStore.photos.elementAt(i);
						if (selectedAlbumIndex < 0 || entry.albumId == selectedAlbumIndex)
							photoIndices.add(i);
					}
					listOpened = false;
					sourceType = 0;
					recyclerView.scrollToPosition(0);
					sortAndBuildList(sortMode);
				}
			
			});
			// Decides which row opens itself: (!firstLoad && id >= 0) || i != 0. On the first
			// load, row 0 takes the else branch and opens all photos. On later loads, a selected
			// album id reopens that album's row, while -1 sends row 0 to the else branch again and
			// reopens all photos.
			if (!firstLoad && selectedAlbumIndex >= 0 || i != 0) {
				if (albumIdx == selectedAlbumIndex)
					listItem.callOnClick();
			} else {
				listItem.callOnClick();
				firstLoad = false;
			}
			// The last row needs no divider below it.
			if (i == itemCount) {
				listItem.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
			}
			
			// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
			listContainer.addView(listItem, -1, -2);
			
		}
	}
	
	/**
	 * Creates the adapter, grid layout, touch listeners and header decoration once; later calls
	 * only notify the adapter. Every call ends by redrawing the preview when more than one photo
	 * is needed.
	 */
	public final void refreshAdapter() {
		boolean firstCall = photoAdapter == null;
		if (photoAdapter == null) {
			photoAdapter = new BaseHeaderAdapter<SelectableItem<Integer>>(items) {

				@Override
				public void addItemTypes() {
					// Type 1 rows are date headers and type 2 rows are photos; these numbers must
					// match the itemType set in sortAndBuildList.
					addItemType(1, R.layout.item_pinned_header);
					addItemType(2, R.layout.item_data);
				}

				@Override
				public void convert(BaseViewHolder holder, final SelectableItem<Integer> item) {

					switch (holder.getItemViewType()) {
						case 1:
							// Header rows show the group check only when several photos are
							// needed.
							if (requiredCount == 1) {
								holder.getView(R.id.imgAll).setVisibility(View.GONE);
							} else
								holder.setImageResource(R.id.imgAll, item.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
							holder.setText(R.id.txt_header, item.label);
							break;

						// Binds a photo row from the current source and overlays the selected
						// marks when SelectedPhotos.selected holds the same id from the same
						// source.
						case 2:
							int index = item.data;
							Boolean flag;
							String fullPath;
							Long id;
							if (sourceType == 0) {
								PhotoEntry entry = PhotoStore.photos.elementAt(index);
								fullPath = "file://" + entry.path;
								id = entry.id;
								flag = entry.visible;
							} else {
								Photo photo = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(index);
								fullPath = photo.url;
								id = photo.id;
								flag = null;
							}

							int i, size;
							// Ids are compared together with the source, because SNS ids are list
							// positions and can equal gallery ids.
							for (i = 0, size = SelectedPhotos.selected.size(); i < size; i++) {
								SelectedPhoto photo = SelectedPhotos.selected.get(i);
								if (photo.photoId.equals(id) && photo.sourceType == sourceType)
									break;
							}
							if (i < size) {
								holder.setVisible(R.id.iv_close, true);
								holder.setVisible(R.id.iv_fill, true);
							} else {
								holder.setVisible(R.id.iv_close, false);
								holder.setVisible(R.id.iv_fill, false);
							}
							// Only gallery entries carry a visible flag; SNS rows get null and are
							// always shown. A hidden entry's row is collapsed to 0x0 and no image
							// is loaded for it.
							if (flag != null && !flag) {
								if (holder.itemView.getVisibility() == View.VISIBLE) {
									holder.itemView.setVisibility(View.GONE);
									holder.itemView.setLayoutParams(hiddenItemLayoutParams);
								}
								break;
							}
							// Shown rows restore visibility and size on every bind, because a
							// recycled holder may have been collapsed earlier.
							holder.itemView.setVisibility(View.VISIBLE);
							holder.itemView.setLayoutParams(photoItemLayoutParams);
							imageLoader.displayImage(fullPath, (ImageView) holder.getView(R.id.iv_animal), displayOptions, null);
							break;
					}

				}
			};
			// Three photos per grid row.
			recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
			recyclerView.addOnItemTouchListener(new OnItemClickListener() {
				@Override
				public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemClick(adapter, view, position);

					switch (photoAdapter.getItemViewType(position)) {
						case 1:
							// A header tap toggles its whole group, except in single-pick mode.
							if (requiredCount != 1)
								toggleGroupSelection(MaskSelectImageActivity.this, position);
							break;

						case 2: {
							int index = photoAdapter.getData().get(position).data;
							// selectEnabled is false while a FileCopyTask is fetching an SNS
							// photo.
							if (!selectEnabled)
								return;
							SelectedPhoto selPhoto = new SelectedPhoto();
							selPhoto.sourceType = sourceType;

							PhotoEntry entry;
							Photo photo;
							if (sourceType == 0) {
								entry = PhotoStore.photos.elementAt(index);
								selPhoto.photoId = entry.id;
								photo = null;
							} else {
								photo = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(index);
								selPhoto.photoId = photo.id;
								entry = null;
							}

							// A negative index means the photo is not selected yet, so this tap
							// adds it; otherwise the tap removes it.
							int sel = SelectedPhotos.indexOf(SelectedPhotos.selected, selPhoto);
							if (sel < 0) {
								// The list is full; the user has to remove a photo first.
								if (SelectedPhotos.selected.size() == requiredCount) {
									showMessageDialog(requiredCount + "장의 사진을 선택해 주십시오.");
									return;
								}
								int count = 0;
								int count_col = 0;
								// Gallery sizes are read lazily. When the file's rotation is 90 or
								// 270 and the stored width is larger, the sides are swapped to
								// match the shown image: a 4000x3000 entry with rotation 90 gives
								// count 3000 and count_col 4000.
								if (entry != null) {
									if (entry.width == 0 || entry.height == 0) {
										entry.loadSize();
										entry.orientation = ImageUtils.readOrientation(entry.path);
									}
									count = entry.width;
									count_col = entry.height;
									// for portrait mode
									int rotation = FileDownloader.getRotation(entry.path);
									if (90 == rotation || 270 == rotation) {
										if (entry.width > entry.height) {
											count_col = entry.width;
											count = entry.height;
										}
									}
								}
								String extension;
								String url;
								long sizeLimit;
								if (selPhoto.sourceType == 0) {
									if (entry.width == 0 || entry.height == 0) {
										entry.loadSize();
										entry.orientation = ImageUtils.readOrientation(entry.path);
									}
									extension = entry.extension;
									url = entry.path;
									sizeLimit = entry.fileSize;
								} else {
									count = photo.width;
									count_col = photo.height;
									extension = photo.extension;
									String localPath = StoragePaths.sharePlatformDirs[selPhoto.sourceType] + photo.fileName;
									url = photo.url;
									new FileCopyTask(photo.url, localPath).execute(new Void[0]);
									sizeLimit = 30 * 1024 * 1024;
								}
								// A negative side forces the format check to fail, so such a photo
								// gets the format warning.
								if (count < 0 || count_col < 0) {
									extension = "UNKNOWN";
								}
								// Finds the first free slot, scanning rows and then slots within a
								// row; the full case has already returned above.
								int col = 0;
								int row = 0;
								boolean imageFound = false;
								for (int group = 0; group < selectStatus.size(); group++) {
									for (int photoIndex = 0; photoIndex < selectStatus.get(group).size(); photoIndex++) {
										if (!selectStatus.get(group).get(photoIndex)) {
											row = group;
											col = photoIndex;
											imageFound = true;
											break;
										}
									}
									if (imageFound)
										break;
								}
								final int col_ = col;
								final int row_ = row;
								int minWidth = groupMinSizes.get(row).get(col).first;
								int minHeight = groupMinSizes.get(row).get(col).second;
								final SelectedPhoto selPhoto_ = selPhoto;
								final Photo photoSource = photo;
								final PhotoEntry entry_ = entry;
								// The dialog is shown only if a check below fails. Confirming it
								// commits the photo with lowResolution set; dismissing without
								// confirming leaves the selection unchanged.
								ImageWarningDialog dialog = new ImageWarningDialog(MaskSelectImageActivity.this);
								dialog.showApplyAll = false;
								if (selPhoto.sourceType == 0) {
									dialog.fromSns = false;
								} else {
									dialog.fromSns = true;
								}
								dialog.minWidth = minWidth;
								dialog.minHeight = minHeight;
								dialog.imageWidth = count;
								dialog.imageHeight = count_col;
								dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										if (((ImageWarningDialog) dialog).confirmed) {
											if (selPhoto_.sourceType == 0) {
												entry_.selected = true;
											} else {
												Objects.requireNonNull(photoSource);
											}
											selPhoto_.page = row_;
											selPhoto_.slot = col_;
											selPhoto_.lowResolution = true;
											SelectedPhotos.selected.add(selPhoto_);
											selectStatus.get(row_).set(col_, true);
											if (requiredCount == 1 && SelectedPhotos.selected.size() == 1) {
												openEditScreen();
												return;
											}
											updateGroupSelection(items.get(position).count);
											refreshAdapter();
											if (!previewExpanded)
												updateSelectedStrip();
										}
									}
								});
								// Checks run in this order, and the first failure shows its reason
								// and returns: format (JPG, JPEG, PNG, HEIC, HEIF), a side over
								// 13000, a file over 30 MB, then a side below the slot minimum.
								// With a 1200x1800 minimum, a 1000x1500 photo passes the first
								// three and stops at the last with "LOW".
								if (!extension.toLowerCase().equals("jpg") && !extension.toLowerCase().equals("jpeg")
										&& !extension.toLowerCase().equals("png")
										&& !extension.toLowerCase().equals("heic")
										&& !extension.toLowerCase().equals("heif")) {
									dialog.paths.add(url);
									dialog.reasons.add("PNG");
									dialog.singleImage = true;
									dialog.show();
									return;
								}
								if (count > 13000 || count_col > 13000) {
									dialog.paths.add(url);
									dialog.reasons.add("HIGH");
									dialog.singleImage = true;
									dialog.show();
									return;
								}
								if (sizeLimit > 30 * 1024 * 1024) {
									dialog.paths.add(url);
									dialog.reasons.add("SIZE");
									dialog.singleImage = true;
									dialog.show();
									return;
								}
								if (count < minWidth || count_col < minHeight) {
									dialog.paths.add(url);
									dialog.reasons.add("LOW");
									dialog.singleImage = true;
									dialog.show();
									return;
								}
								// All checks passed, so the photo takes the free slot at full
								// resolution.
								if (selPhoto.sourceType == 0) {
									entry.selected = true;
								} else {
									Objects.requireNonNull(photo);
								}
								selPhoto.page = row;
								selPhoto.slot = col;
								selPhoto.lowResolution = false;
								SelectedPhotos.selected.add(selPhoto);
								selectStatus.get(row).set(col, true);
								// In single-pick mode the first pick goes straight to the editor.
								if (requiredCount == 1 && SelectedPhotos.selected.size() == 1) {
									openEditScreen();
									return;
								}
								// The tapped row's count is its header position, so only that
								// group's check is recomputed.
								updateGroupSelection(items.get(position).count);
								refreshAdapter();
								if (!previewExpanded)
									updateSelectedStrip();
							} else {
								// The flag at the photo's own page and slot is cleared, so the
								// next pick reuses that slot.
								SelectedPhoto removePhoto = SelectedPhotos.selected.get(sel);
								if (removePhoto.sourceType == 0) {
									entry.selected = false;
								} else {
									Objects.requireNonNull(photo);
								}
								SelectedPhotos.remove(SelectedPhotos.selected, removePhoto);
								selectStatus.get(removePhoto.page).set(removePhoto.slot, false);
								if (requiredCount == 1 && SelectedPhotos.selected.size() == 1) {
									openEditScreen();
									return;
								}
								updateGroupSelection(items.get(position).count);
								refreshAdapter();
								if (previewExpanded)
									return;
								updateSelectedStrip();
							}
							break;
						}
					}
				}

				@Override
				public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {

				}

				@Override
				public void onItemLongClick(final BaseQuickAdapter adapter, View view, int position) {
					super.onItemLongClick(adapter, view, position);
					if (photoAdapter.getItemViewType(position) != 2)
						return;

					// A long press on a header set zoomSuppressed, so this press is swallowed and
					// the flag cleared.
					if (zoomSuppressed) {
						zoomSuppressed = false;
						return;
					}

					int index = photoAdapter.getData().get(position).data;

					// Loads a gallery photo's size before the viewer needs it.
					if (sourceType == 0) {
						PhotoEntry entry = PhotoStore.photos.elementAt(index);

						long id = entry.id;

						if (entry.width == 0 || entry.height == 0) {
							entry.loadSize();
							entry.orientation = ImageUtils.readOrientation(entry.path);
						}
					}

					// The viewer gets the shown list, the slot flags and the slot minimums so it
					// can select photos itself; onActivityResult takes back its copy of
					// selectStatus.
					Intent intent = new Intent(MaskSelectImageActivity.this, ImageZoomViewerActivity.class);

					intent.putExtra("FromSNS", sourceType);
					intent.putExtra("IMG_COUNT", requiredCount);

					intent.putExtra("ImageList", photoIndices);
					intent.putExtra("SelectStatus", MaskSelectImageActivity.this.selectStatus);
					intent.putExtra("MinWidHet", MaskSelectImageActivity.this.groupMinSizes);

					intent.putExtra("Sel", index);

					intent.putExtra("ALLOW_EXCEPTION", false);

					startActivityForResult(intent, zoomRequest);
				}
			});
			// a long press on a group header toggles the whole group
			ItemActionListener headerListener = new ItemActionListener() {
				@Override
				public void onHeaderClick(View view, int section, int position) {

				}

				@Override
				public void onHeaderLongClick(View view, int section, int position) {
					if (requiredCount != 1) {
						zoomSuppressed = true;
						toggleGroupSelection(MaskSelectImageActivity.this, position);
					}
				}
			};
			// The decoration draws no divider; it is used to carry the header long-press listener.
			DividerDecoration.Builder dividerBuilder = new DividerDecoration.Builder(1);
			dividerBuilder.dividerId = R.drawable.divider;
			dividerBuilder.enableDivider = false;
			dividerBuilder.headerClickListener = headerListener;
			recyclerView.addItemDecoration(dividerBuilder.build());
			recyclerView.setAdapter(photoAdapter);
		}
		else
			photoAdapter.notifyDataSetChanged();
		
		if (requiredCount > 1)
			updatePreview();
		// Added only on the first call, so repeated refreshes do not stack scroll listeners.
		if (firstCall)
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// At the bottom of an Instagram list of more than 23 photos, the limit is raised
				// to the shown count plus 100 and the next pages are fetched; with 96 shown, the
				// limit becomes 196. instagramLoading keeps a second task from starting while one
				// runs.
				if (!recyclerView.canScrollVertically(1)) {
					if (sourceType == MaskSelectImageActivity.this.instagramSource && photoIndices.size() > 23) {
						SharedPreferences pref = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
						instagramSession = pref.getString("account_instagram_session", "");
						instagramLimit = photoIndices.size() + 100;
						if (!instagramLoading)
							new InstagramMediaTask().execute(new URL[0]);
					}
				}
			}
		});
	}
	
	/**
	 * Select-all pass starting at photoIndices position index. Without autoFill it handles one
	 * photo, recursing to the next after a pick or an already selected photo, and stops at the
	 * first failing photo to show ImportWarningDialog, whose dismissal resumes at the next index.
	 * With autoFill it adds every passing photo in one loop with no dialog.
	 */
	public final void selectPhotosFrom(int index) {
		currentIndex = index;

		// Stops when the list is exhausted or every slot is filled, refreshing whichever panel is
		// visible.
		if (currentIndex >= photoCount || SelectedPhotos.selected.size() >= requiredCount) {
			refreshAdapter();
			if (previewExpanded)
				updatePreview();
			else
				updateSelectedStrip();
			return;
		}
		// The bound is recomputed here because this branch can be entered from a dialog dismissal
		// as well as from the button.
		if (autoFill) {
			if (sourceType != 0)
				photoCount = SelectedPhotos.sources.elementAt(sourceType).photoCount;
			else
				photoCount = selectedAlbumIndex < 0 ? PhotoStore.photos.size() : PhotoStore.countPhotosInAlbum(selectedAlbumIndex);
			
			// Index i is used for both photoIndices and the SNS vector; these match because SNS
			// lists are not sorted.
			for (int i = 0; i < photoCount && SelectedPhotos.selected.size() < requiredCount; i++) {
				SelectedPhoto sp = new SelectedPhoto();
				String extension;
				long sizeLimit;
				int photoWidth, photoHeight;
				PhotoEntry entry;
				Photo photo;
				if (sourceType == 0) {
					entry = PhotoStore.photos.elementAt(photoIndices.get(i));
					photoWidth = entry.width;
					photoHeight = entry.height;
					sp.sourceType = 0;
					sp.photoId = entry.id;
					extension = entry.extension;
					sizeLimit = entry.fileSize;
					photo = null;
				} else {
					photo = SelectedPhotos.sources.elementAt(sourceType).photos.get(i);
					
					photoWidth = photo.width;
					photoHeight = photo.height;
					sp.sourceType = sourceType;
					sp.photoId = photo.id;
					extension = photo.extension;
					entry = null;
					sizeLimit = 30 * 1024 * 1024;
				}
				int col;
				// First free slot in row 0, or slot 0 when every flag is set.
				for (col = 0; col < requiredCount; col++) {
					if (!selectStatus.get(0).get(col))
						break;
				}
				if (col >= requiredCount)
					col = 0;
				
				int minWidth = groupMinSizes.get(0).get(col).first;
				int minHeight = groupMinSizes.get(0).get(col).second;
				if (!SelectedPhotos.contains(SelectedPhotos.selected, sp)) {
					// turn the photo to the orientation of the frame
					if (((photoWidth > photoHeight) && (minWidth < minHeight) || 
            				(photoWidth < photoHeight) && (minWidth > minHeight))) {
            			// A 3000x2000 photo for a 1200x1800 slot is compared as 2000x3000 and
            			// passes.
            			int tmp = photoWidth;
            			photoWidth = photoHeight;
            			photoHeight = tmp;
                	}
					// A photo is added only if it meets the slot minimum, has a listed format, has
					// no side over 13000 and is at most 30 MB; any other photo is skipped
					// silently.
					if (photoWidth >= minWidth && photoHeight >= minHeight 
							&& (extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg") || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic") || extension.toLowerCase().equals("heif"))
							&& photoHeight <= 13000 && photoWidth <= 13000
							&& sizeLimit <= 30 * 1024 * 1024) {
						sp.page = 0;
						sp.slot = col;
						SelectedPhotos.selected.add(sp);
						selectStatus.get(0).set(col, true);
						if (sourceType == 0) {
							entry.selected = true;
						} else {
							Objects.requireNonNull(photo);
						}
						
					}
				}
				// findGroupHeader(i) gives this photo's row, whose count is its header, so a group
				// check is refreshed after every photo, even a skipped one.
				updateGroupSelection(items.get(findGroupHeader(i)).count);
			}
			refreshAdapter();
			updateSelectedStrip();
			refreshAdapter();
			if (previewExpanded)
				updatePreview();
			else
				updateSelectedStrip();
			autoFill = false;
			return;
		}
		// Step mode: handles only the photo at currentIndex.
		SelectedPhoto sp = new SelectedPhoto();
    	Photo photo;
    	PhotoEntry entry;
    	
    	String url, extension;
    	long sizeLimit;
    	int photoWidth, photoHeight;
    	if (sourceType == 0) {
    		entry = PhotoStore.photos.elementAt(photoIndices.get(currentIndex));
    		sp.photoId = entry.id;
    		sp.sourceType = 0;
    		if (entry.width == 0 || entry.height == 0) {
                entry.loadSize();
                entry.orientation = ImageUtils.readOrientation(entry.path);
            }
    		photoWidth = entry.width;
    		photoHeight = entry.height;
    		extension = entry.extension;
    		url = entry.path;
    		sizeLimit = entry.fileSize;
    		photo = null;
    	} else {
    		photo = SelectedPhotos.sources.elementAt(sourceType).photos.get(currentIndex);
    		sp.photoId = photo.id;
    		sp.sourceType = sourceType;
    		photoWidth = photo.width;
    		photoHeight = photo.height;
    		extension = photo.extension;
    		// For SNS photos the dialog is shown the local copy path.
    		url = StoragePaths.sharePlatformDirs[sp.sourceType] + photo.fileName;
			sizeLimit = 30 * 1024 * 1024;
			entry = null;
    	}
		int row = 0;
		int col = 0;
		boolean imageFound = false;
		// Finds the first free slot, whose minimum the photo is measured against.
		for (int group = 0; group < selectStatus.size(); group++) {
			for (int photoIndex = 0; photoIndex < selectStatus.get(group).size(); photoIndex++) {
				if (!selectStatus.get(group).get(photoIndex)) {
					col = photoIndex;
					row = group;
					imageFound = true;
					break;
				}
			}
			if (imageFound)
			 	break;
		}
		int minWidth = groupMinSizes.get(row).get(col).first;
		int minHeight = groupMinSizes.get(row).get(col).second;
		// Reasons are collected into the dialog, and it is shown below only if one was added.
		ImportWarningDialog dialog = new ImportWarningDialog(this);
		dialog.fromSns = sp.sourceType != 0;
		if (!SelectedPhotos.contains(SelectedPhotos.selected, sp)) {
			// compare the shorter side with the minimum width
			if (photoWidth > photoHeight) {
    			// A 4000x3000 photo is compared as 3000x4000, so against a 1200x1800 minimum it
    			// passes.
    			int tmp = photoHeight;
    			photoHeight = photoWidth;
    			photoWidth = tmp;
        	}
			// Reason order is format, then below the minimum, then a side over 13000, then over 30
			// MB; only the first failing reason is recorded.
			if (!(extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg") || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic") || extension.toLowerCase().equals("heif"))) {
				dialog.paths.add(url);
				dialog.reasons.add("PNG");
			} else if (photoWidth >= minWidth && photoHeight >= minHeight) {
				if (photoWidth <= 13000 && photoHeight <= 13000) {
					if (sizeLimit <= 30 * 1024 * 1024) {
						if (sp.sourceType == 0) {
							entry.selected = true;
						} else {
							Objects.requireNonNull(photo);
						}
						SelectedPhotos.selected.add(sp);
						updateGroupSelection(items.get(findGroupHeader(currentIndex)).count);
						
						// After a pick, either the pass ends or it recurses to the next index;
						// each accepted photo in a row adds one call to the stack.
						if (++currentIndex >= photoCount || SelectedPhotos.selected.size() >= requiredCount) {
							autoFill = false;
							refreshAdapter();
							if (previewExpanded)
								updatePreview();
							else
								updateSelectedStrip();
							return;
						}
						selectPhotosFrom(currentIndex);
					} else {
						dialog.paths.add(url);
						dialog.reasons.add("SIZE");
					}
				} else {
					dialog.paths.add(url);
					dialog.reasons.add("HIGH");
				}
			} else {
				dialog.paths.add(url);
				dialog.reasons.add("LOW");
			}
		}
		else {
			// An already selected photo is passed over: the pass moves on and refreshes that
			// photo's group check.
			if (++currentIndex >= photoCount || SelectedPhotos.selected.size() >= requiredCount) {
				autoFill = false;
				refreshAdapter();
				if (previewExpanded)
					updatePreview();
				else
					updateSelectedStrip();
				return;
			}
			updateGroupSelection(items.get(findGroupHeader(currentIndex - 1)).count);
			selectPhotosFrom(currentIndex);
		}
		// The listener is attached after show but runs only on dismissal. A cancelled dialog ends
		// the pass. Otherwise the failing photo is skipped, apply-to-all switches the rest of the
		// pass to autoFill, and the pass resumes at the next index.
		if (dialog.paths.size() > 0) {
			dialog.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ImportWarningDialog warning = (ImportWarningDialog)dialog;
					
					if (warning.cancelled)
						return;
					
					updateGroupSelection(items.get(findGroupHeader(currentIndex)).count);
					currentIndex++;
					if (warning.applyToAll)
						autoFill = true;
					else
						autoFill = false;
					
					if (currentIndex < photoCount && SelectedPhotos.selected.size() < requiredCount) {
						selectPhotosFrom(currentIndex);
						return;
					}
					autoFill = false;
					refreshAdapter();
					if (previewExpanded)
						updatePreview();
					else
						updateSelectedStrip();
				}
			});
		}
	}

	/**
	 * Loads Instagram images page by page in the background into the parallel instagram lists,
	 * then on the UI thread turns them into the Photo vector of source 4 and rebuilds the grid.
	 * Known ids are skipped, so a later run adds only entries not collected before, up to
	 * instagramLimit.
	 */
	public class InstagramMediaTask extends AsyncTask<URL, Integer, Long> {

        /**
         * Cleared on any exception; onPostExecute then reports the login problem and closes the
         * screen.
         */
        public boolean success = true;
        public ProgressDialog loadingDialog = null;
        @Override
        protected Long doInBackground(URL... params) {
            try {
                ArrayList<RequestParam> queryParamList = new ArrayList<RequestParam>();
                InstagramApiClient mApiClient = new InstagramApiClient(instagramSession);
                queryParamList.add(new ApiParam("fields", "account_type,id,media_count,username"));
                // /me supplies media_count, which caps the paging loop. An empty reply counts as
                // zero, so only the first page is read.
                String responseResult = mApiClient.request("GET", "/me", queryParamList);
                int media_count;
                if (!responseResult.equals("")) {
                    JSONObject me = (JSONObject) new JSONTokener(responseResult).nextValue();

                    if (me.has("id")) {
                        me.getString("id");
                    }
                    if (me.has("media_count")) {
                        media_count = me.getInt("media_count");
                    } else {
                        media_count = 0;
                    }
                } else {
                    media_count = 0;
                }
                queryParamList.clear();

                // Each page asks for up to 100 items with their children, so carousel images
                // arrive in the same reply.
                queryParamList.add(new ApiParam("limit", String.valueOf(100)));
                queryParamList.add(new ApiParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
				responseResult = new InstagramApiClient(instagramSession).request("GET", "/me/media", queryParamList).replace("\n", "").replace("\r", "");

                JSONObject jb;
                JSONObject paging;
                JSONArray ja;

                Boolean _hasNew = false;
                // Each turn parses the current reply, fetches the next page if paging.next exists,
                // and then reads the page it already parsed. An unparsable reply yields no data
                // and no next page.
                do {
                	if (!responseResult.equals("")) {
                		responseResult = responseResult.replace("\n", "").replace("\r", "");
                		ja = null;
                    	jb = null;
                    	try {
                    		jb =  (JSONObject)new JSONTokener(responseResult).nextValue();
                    	} catch (Exception ex) {
                    		
                    	}
                		if (jb != null) {
	                        paging = jb.optJSONObject("paging");
	                	} else {
	                		paging = null;
	                	}
                        if (paging != null && paging.has("next")) {
                        	_hasNew = true;

                            String nextUrl = paging.getString("next");
                            responseResult = FileDownloader.fetchString(MaskSelectImageActivity.this, nextUrl);
                        } else
                            _hasNew = false;
                        
						int length;
                		if (jb != null) {
                			ja = jb.getJSONArray("data");
                			length = ja.length();
                        } else {
                        	length = 0;
                        }
                		// Adding stops as soon as the limit is reached, even in the middle of a
                		// page.
                		if (instagramUrls.size() < instagramLimit && ja != null) {
	                        for (int i = 0; i < length && instagramUrls.size() < instagramLimit; i++) {
	                            String strPhotoId = ja.getJSONObject(i).getString("id");
	                            // An id that is already collected is skipped, and a URL that is
	                            // already collected ends the current page. This is what keeps a
	                            // reload from duplicating earlier entries.
	                            if (instagramIds.contains(strPhotoId))
	                            	continue;
	                            JSONObject photo = ja.getJSONObject(i);
	                            if (photo.getString("media_type").equals("IMAGE")) {
	                                String strUrl = photo.getString("media_url");
	                                if (instagramUrls.contains(strUrl))
	                                	break;
	                                instagramUrls.add(strUrl);
	                                // only the photo's header is read for its size
	                                int[] size = ImageUtils.readImageSize(strUrl);
	                                int wid = size[0];
	                                instagramWidths.add(wid);
	                                int hei = size[1];
	                                instagramHeights.add(hei);
	                                instagramThumbUrls.add(strUrl);
	                                String strDate = photo.getString("timestamp");
	                                // The timestamp is parsed with a numeric zone offset and
	                                // stored as year.month.day text, which later becomes
	                                // photo.date.
	                                Date strUploadDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(strDate);
	                    			strDate = new SimpleDateFormat("yyyy.MM.dd").format(strUploadDate);
									instagramDates.add(strDate);
	                    			String strId = photo.getString("id");
	                                instagramIds.add(strId);
	                            } else if (photo.getString("media_type").equals("CAROUSEL_ALBUM")) {
                                    String strDate = photo.getString("timestamp");
                                    Date strUploadDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(strDate);
                        			strDate = new SimpleDateFormat("yyyy.MM.dd").format(strUploadDate);
        							String strId = photo.getString("id");
                                    if (photo.has("children")){
                                    	JSONArray data = photo.getJSONObject("children").getJSONArray("data");
                                    	for (int j = 0; j < data.length() && instagramUrls.size() < instagramLimit; j++) {
                                    		JSONObject photo_ = data.getJSONObject(j);
                                    		photo_.getString("id");
                                    		if (photo_.getString("media_type").equals("IMAGE")) {
                                    			String strUrl = photo_.getString("media_url");
                                                if (instagramUrls.contains(strUrl))
                                                	break;
                                    			instagramUrls.add(strUrl);
                                                int[] size = ImageUtils.readImageSize(strUrl);
                                                int wid = size[0];
                                                instagramWidths.add(wid);
                                                int hei = size[1];
                                                instagramHeights.add(hei);
                                                instagramThumbUrls.add(strUrl);
												instagramDates.add(strDate);
        										String childId = strId + "_" + j;
                                                instagramIds.add(childId);
                                    		}
                                    	}
                                    }
	                            }
	                        }
                		}
                    } else
                        _hasNew = false;
                } while (instagramUrls.size() < instagramLimit && instagramUrls.size() < media_count && _hasNew);
                
            } catch (Exception e) {
            	success = false;
            	e.printStackTrace();
            }

            return 0L;
        }

        @Override
        protected void onPreExecute() {
            // Set before the background work starts, so scrolling cannot start a second task.
            instagramLoading = true;
            try {
                loadingDialog = new ProgressDialog(MaskSelectImageActivity.this);
                loadingDialog.show();
            } catch (Exception e) {}
        }

        @Override
        protected void onPostExecute(final Long result) {
            try {
            if (loadingDialog != null)
                loadingDialog.dismiss();
            // A failed load shows the login message and closes the screen.
            if (!success) {
            	Toast toast = Toast.makeText(MaskSelectImageActivity.this,
                        "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다",
                        Toast.LENGTH_SHORT);
                toast.show();
            	finish();
            }
            else {
                if (instagramUrls == null) {
                    Log.d("Instagram", "No Photos Available");
                } else {
                    // Source 4's vector is rebuilt from scratch from all collected entries, and
                    // photo.id is the list position i, so selections from this source refer to
                    // positions.
                    SelectedPhotos.sources.elementAt(4).photos.clear();
                	SelectedPhotos.sources.elementAt(4).photoCount = instagramUrls.size();
                	for (int i = 0; i < instagramUrls.size(); i++) {
                		Log.d("Instagram", "URL:" + instagramUrls.get(i));
                		Photo photo = new Photo();
                		photo.id = i;
                		photo.mediaId = instagramIds.get(i);
                		photo.url = instagramUrls.get(i);
                		
                		photo.thumbnailUrl = instagramThumbUrls.get(i);
                		photo.url = instagramThumbUrls.get(i);
                		// The file name is the URL without its query, minus its first seven
                		// characters, with '/' turned into '_'. The extension is the text after
                		// the last dot of the query-free URL.
                		String tempString = photo.url.split("\\?")[0];
                		tempString = tempString.substring(7);
                		tempString = tempString.replace("/", "_");
                		photo.fileName = tempString;
                		
                		String url = photo.url.split("\\?")[0];
                		String imageExtension = url.substring(url.lastIndexOf(".") + 1);
                		photo.extension = imageExtension;
                		photo.width = instagramWidths.get(i);
                		photo.height = instagramHeights.get(i);
                		photo.date = instagramDates.get(i);
                		SelectedPhotos.sources.elementAt(instagramSource).photos.add(photo);
                	}
                	// photoIndices is refilled for the current source and the grid rebuilt without
                	// sorting.
                	photoIndices.clear();
        			for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++)
        				photoIndices.add(i);
					sortAndBuildList(0);
                	instagramLoading = false;
                }
            }
            } catch (Exception e) {
            }

        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }
	/**
	 * Draws the mask with the chosen photos into previewImage: slot i gets the first selected
	 * photo whose slot is i, or null for an empty frame. Gallery photos are found by id and SNS
	 * photos by list position in their source, and the image paths point at local files.
	 */
	public final void updatePreview() {

        ArrayList<ImageItem> photoList = ListFactory.newList();

        ArrayList<SelectedPhoto> selectedPhotos = ListFactory.newList();
        for (int i = 0; i < requiredCount; i++) {
            boolean flag = false;
            for (int j = 0, size = SelectedPhotos.selected.size(); j < size; j++) {
                SelectedPhoto photo = SelectedPhotos.selected.get(j);
                if (photo.slot == i) {
                    selectedPhotos.add(photo);
                    flag = true;
                    break;
                }
            }
            if (!flag)
                selectedPhotos.add(null);
        }

        for (int i = 0; i < selectedPhotos.size(); i++) {
            ImageItem item;
            if (selectedPhotos.get(i) == null) {
                photoList.add(null);
            } else {
                SelectedPhoto selPhoto = selectedPhotos.get(i);
                String path;
                item = new ImageItem();

                item.lowResolution = selPhoto.lowResolution;
                if (selPhoto.sourceType == 0) {
                    // PhotoStore.getPhoto resolves by id, not by vector position.
                    PhotoEntry entry = PhotoStore.getPhoto(selPhoto.photoId);

                    path = entry.path;
                    if (path != null)
                        item.path = path;
                    item.id = entry.id;
                    item.fromSns = false;

                    // prepare is called only for gallery photos.
                    item.prepare();
                } else {
                    // Skips an SNS selection whose id no longer indexes the rebuilt source list,
                    // for example after the Instagram list was reloaded with fewer photos; its frame stays empty.
                    if (SelectedPhotos.sources.elementAt(selPhoto.sourceType).photos.size() <= selPhoto.photoId.intValue()) {
                        photoList.add(null);
                        continue;
                    }

                    Photo photo = SelectedPhotos.sources.elementAt(selPhoto.sourceType).photos.elementAt(selPhoto.photoId.intValue());
                    // SNS photos point at the local copy that FileCopyTask writes after the pick.
                    String f = StoragePaths.sharePlatformDirs[selPhoto.sourceType] + photo.fileName;

                    if (f != null)
                        item.path = f;
                    item.id = photo.id;

                    item.fromSns = true;
                }

                photoList.add(item);
            }
        }

        // buildExtraInfo leaves its result in the static MaskLayouts.extraInfo, so it must run
        // right before that field is read.
        MaskLayouts.buildExtraInfo(this, maskInfo.layoutCode, maskInfo.layoutType, maskInfo.layoutOption);
        String createExtraInfo1 = MaskLayouts.extraInfo;
        String layoutPath = MaskLayouts.getLayoutInfo(this, maskInfo.layoutCode, maskInfo.layoutType);
        Bitmap bm = ImageUtils.createPreview(0, this, sharedMaskInfo, photoList,
                layoutPath, createExtraInfo1);

        // A null or recycled bitmap leaves the previous preview in place.
        if (bm != null && !bm.isRecycled())
            previewImage.setImageBitmap(bm);
        previewImage.setAdjustViewBounds(true);
        // 35 dp of padding on both sides.
        int pad = FileDownloader.dpToPx(this, 35.0F);
        previewImage.setPadding(pad, 0, pad, 0);
    }
	
	/**
	 * Handles a header tap for the group at position. A checked group is unchecked and each of its
	 * selected children removed; an unchecked group is filled by MaskApplyTask unless the
	 * selection is already full. Groups with no children are ignored.
	 */
	public static void toggleGroupSelection(MaskSelectImageActivity activity, int position) {
        SelectableItem<Integer> group = activity.photoAdapter.getData().get(position);
        if (group.selectedIndices.size() == 0)
            return;

        if (group.checked) {
            group.checked = false;

            PhotoEntry entry = null;
            Photo photo = null;
            // Children are read at position+1..position+n, because sortAndBuildList places a
            // header's photos right after it.
            for (int i = 1; i <= group.selectedIndices.size(); i++) {
                int index = activity.photoAdapter.getData().get(position + i).data;
                long id;
                int albumIndex = activity.sourceType;
                if (albumIndex == 0) {
                    entry = PhotoStore.photos.elementAt(index);
                    id = entry.id;
                } else {
                    photo = SelectedPhotos.sources.elementAt(albumIndex).photos.elementAt(index);
                    id = photo.id;
                }
                Long boxedId = id;
                int listIndex;
                for (listIndex = 0; listIndex < SelectedPhotos.selected.size(); listIndex++) {
                    SelectedPhoto selected = SelectedPhotos.selected.get(listIndex);
                    if (selected.photoId.equals(boxedId) && selected.sourceType == albumIndex)
                        break;
                }
                // Children that are not selected are left as they are.
                if (listIndex == SelectedPhotos.selected.size())
                    listIndex = -1;
                if (listIndex >= 0) {
                    SelectedPhoto photo1 = SelectedPhotos.selected.get(listIndex);
                    if (photo1.sourceType == 0)
                        entry.selected = false;
                    else
                        Objects.requireNonNull(photo);

                    // Each removal frees the child's own slot and redraws right away.
                    SelectedPhotos.remove(SelectedPhotos.selected, photo1);
                    activity.selectStatus.get(photo1.page).set(photo1.slot, false);

                    activity.refreshAdapter();
                    if (activity.previewExpanded) {
                        activity.updatePreview();
                    } else
                        activity.updateSelectedStrip();
                }
            }
            activity.refreshAdapter();
        } else if (SelectedPhotos.selected.size() == activity.requiredCount) {
            activity.showMessage(activity.requiredCount + "장의 사진을 선택해 주십시오.");
        } else if (SelectedPhotos.selected.size() < activity.requiredCount && group.selectedIndices.size() != 0) {
            // The children are handed to MaskApplyTask through these fields. autoFill starts false
            // so the first small photo raises a dialog, and mainThreadExecutor runs the task's
            // work on the UI thread.
            activity.pendingGroup = group;
            activity.pendingCount = group.selectedIndices.size();
            activity.autoFill = false;
            activity.new MaskApplyTask().executeOnExecutor(activity.mainThreadExecutor, new Void[0]);
        }
    }
	
	@Override
	public void onClick(View v) {
		int btnId = v.getId();
		switch (btnId) {
		case R.id.btnSNSPhone:
		case R.id.txtDetailTitle:

			// With the chooser open, tapping again closes it and returns to the current source.
			// The gallery rebuilds its album list, which reopens the current album, and an SNS
			// source replays its own button.
			if (listOpened) {
				listOpened = false;
				if (sourceType == 0) {
					loadGalleryList();
					return;
				}
				else if (sourceType == kakaoSource) {
					onClick(findViewById(R.id.btnSNSKakao));
				} 
				else if (sourceType == googleSource) {
					onClick(findViewById(R.id.btnSNSGoogle));
				} 
				else if (sourceType == facebookSource) {
					onClick(findViewById(R.id.btnSNSFacebook));
				} 
				else if (sourceType == instagramSource) {
					onClick(findViewById(R.id.btnSNSInstagram));
				}
				return;
			}
			// Opening the chooser hides the grid, preview and toggle, and shows the source
			// buttons.
			subPhoneLayout.setVisibility(View.VISIBLE);
			
			titleText.setText("모든 사진");
			ImageView dropView = (ImageView) findViewById(R.id.imageGallerySelect);
			dropView.setImageResource(R.drawable.icon_blue_drop_up);
			upDownButton.setVisibility(View.GONE);

			previewLayout.setVisibility(View.GONE);
			imageLayout.setVisibility(View.GONE);
			snsBottomLayout.setVisibility(View.VISIBLE);
			listOpened = true;
			return;
		case R.id.btnBack:
			onBackPressed();
			return;
		case R.id.btnNext:
			// Editing needs exactly requiredCount photos.
			if (SelectedPhotos.selected.size() != requiredCount) {
				
				new ConfirmDialog(this, BuilderEnd.finish(new StringBuilder(), requiredCount, "장을 선택해 주십시오.")).show();
				return;
			}
			openEditScreen();
			return;
		case R.id.btnAllRemoveSelected:
			// Gallery entries lose their selected flag; SNS photos carry no such flag.
			for (int photo = 0, size = SelectedPhotos.selected.size(); photo < size; photo++) {
				SelectedPhoto selPhoto = SelectedPhotos.selected.get(photo);
				int sourceType_ = selPhoto.sourceType;
				if (sourceType_ == 0) {
					PhotoEntry entry = PhotoStore.getPhoto(selPhoto.photoId);
					
					entry.selected = false;
				}
				else {
					Objects.requireNonNull(SelectedPhotos.sources.elementAt(sourceType_).photos.elementAt(selPhoto.photoId.intValue()));
				}
			}
			
			// Row 0 holds every slot created by LayoutLoadTask, so clearing it frees all of them.
			for (int i = 0; i < requiredCount; i++)
				selectStatus.get(0).set(i, false);
			
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).checked)
					items.get(i).checked = false;
			}
			autoFill = false;
			SelectedPhotos.selected.clear();
			refreshAdapter();
			break;
		case R.id.btnAllSelect:
			// The bound is the whole source or the open album; the step-by-step pass then starts
			// at 0 with dialogs enabled.
			if (sourceType != 0)
				photoCount = SelectedPhotos.sources.elementAt(sourceType).photoCount;
			else {
				if (selectedAlbumIndex < 0)
					photoCount = PhotoStore.photos.size();
				else
					photoCount = PhotoStore.countPhotosInAlbum(selectedAlbumIndex);
			}
			autoFill = false;
			selectPhotosFrom(0);
			return;

		case R.id.txtSortType:
			// The chosen option is stored in sortMode, so later album changes keep the same order.
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle("정렬방식선택");
            builder.setItems(sortOptions, new DialogInterface.OnClickListener() {
				
            	@Override
				public void onClick(DialogInterface dialog, int which) {
            		sortMode = which;
					sortAndBuildList(which);
				}
			});
            AlertDialog dialog = builder.create();
            dialog.show();
			return;
		case R.id.btnSNSKakao:
			listOpened = false;
			// A source with no photos yet goes to its login screen first, and onActivityResult
			// then opens the source. The sort control is hidden because SNS lists keep their
			// fetched order.
			if (SelectedPhotos.sources.elementAt(1).photoCount == 0) {
				Intent i = new Intent(MaskSelectImageActivity.this, NewKaKaoLoginActivity.class);
				startActivityForResult(i, kakaoRequest);
				overridePendingTransition(0,0);
				return;
			}
			sourceType = kakaoSource;
			titleText.setText("카카오스토리");
			ImageView dropView1 = (ImageView) findViewById(R.id.imageGallerySelect);
			dropView1.setImageResource(R.drawable.icon_blue_drop_down);
			imageLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			snsBottomLayout.setVisibility(View.GONE);
			photoIndices.clear();
			for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++)
				photoIndices.add(i);
			sortAndBuildList(0);
			return;
		case R.id.btnSNSGoogle:
			listOpened = false;
			if (SelectedPhotos.sources.elementAt(2).photoCount == 0) {
				Intent i = new Intent(MaskSelectImageActivity.this, GoogleSignInActivity.class);
				startActivityForResult(i, googleRequest);
				overridePendingTransition(0,0);
				return;
			}
			sourceType = googleSource;
			titleText.setText("구글드라이브");
			imageLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			ImageView dropView2 = (ImageView) findViewById(R.id.imageGallerySelect);
			dropView2.setImageResource(R.drawable.icon_blue_drop_down);
			snsBottomLayout.setVisibility(View.GONE);
			photoIndices.clear();
			for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++)
				photoIndices.add(i);
			sortAndBuildList(0);
			return;
		case R.id.btnSNSFacebook:
			listOpened = false;
			if (SelectedPhotos.sources.elementAt(3).photoCount == 0) {
				Intent i = new Intent(MaskSelectImageActivity.this, FacebookLoginActivity.class);
				startActivityForResult(i, facebookRequest);
				overridePendingTransition(0,0);
				return;
			}
			sourceType = facebookSource;
			titleText.setText("페이스북");
			imageLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			ImageView dropView3 = (ImageView) findViewById(R.id.imageGallerySelect);
			dropView3.setImageResource(R.drawable.icon_blue_drop_down);
			snsBottomLayout.setVisibility(View.GONE);
			photoIndices.clear();
			for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++)
				photoIndices.add(i);
			sortAndBuildList(0);
			return;
		case R.id.btnSNSInstagram:
			listOpened = false;
			if (SelectedPhotos.sources.elementAt(4).photoCount == 0) {
				Intent i = new Intent(MaskSelectImageActivity.this, InstagramLoginActivity.class);
				startActivityForResult(i, instagramRequest);
				overridePendingTransition(0,0);
				return;
			}
			sourceType = instagramSource;
			titleText.setText("인스타그램");
			imageLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			subPhoneLayout.setVisibility(View.GONE);
			ImageView dropView4 = (ImageView) findViewById(R.id.imageGallerySelect);
			dropView4.setImageResource(R.drawable.icon_blue_drop_down);
			snsBottomLayout.setVisibility(View.GONE);
			photoIndices.clear();
			for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++)
				photoIndices.add(i);
			sortAndBuildList(0);
			return;
		case R.id.btnUpDownPreview:
			// Collapsing falls through to updateSelectedStrip; expanding redraws the preview and
			// returns.
			if (previewExpanded) {
				previewLayout.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.VISIBLE);
				upDownButton.setBackgroundResource(R.drawable.btn_down);
				
				previewExpanded = false;
			}
			else {
				previewLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.GONE);
				upDownButton.setBackgroundResource(R.drawable.btn_up);
				
				previewExpanded = true;
				updatePreview();
				return;
			}
			break;

		default:
			return;
		}
		
		updateSelectedStrip();
	}
	
	/**
	 * Updates the picked/needed counter and the horizontal strip of picked photos. The strip's
	 * adapter is created once with a remove listener, and after every call the strip is resized
	 * 300 ms later.
	 */
	public final void updateSelectedStrip() {
		HorizontalListView selectedList = (HorizontalListView) findViewById(R.id.selPhotoListView);
		if (findViewById(R.id.txtSelInfo) == null || SelectedPhotos.selected == null)
			return;
		
		TextView requiredCountText = (TextView) findViewById(R.id.txtSelInfo);
		// The counter text carries font color markup around the picked count and the needed count.
		StringBuilder textBuilder = new StringBuilder("<font color='#ffc73c'>");
		ImageHelper.appendListSize(SelectedPhotos.selected, textBuilder, "</font>장 / <font color='#ffffff'>");
		CountTextFormatter.appendAndSetText(textBuilder, requiredCount, "</font>장", requiredCountText);
		
		if (selectedPhotoAdapter == null) {
			View.OnClickListener removeListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Each strip item's tag is its SelectedPhoto.
					SelectedPhoto selPhoto = (SelectedPhoto) view.getTag();
					
					SelectedPhotos.remove(SelectedPhotos.selected, selPhoto);
					selectStatus.get(selPhoto.page).set(selPhoto.slot, false);
					if (selPhoto.sourceType == 0) {
						PhotoEntry entry = PhotoStore.getPhoto(selPhoto.photoId);
					
						entry.selected = false;
						// entry.listPosition is trusted only when it still names a photo row for
						// this very entry in the current list, since it was set by an earlier
						// sortAndBuildList and may be stale after an album or source change.
						if (sourceType == 0 && entry.listPosition >= 0 && entry.listPosition < items.size()
								&& items.get(entry.listPosition).itemType == 2
								&& PhotoStore.photos.elementAt(items.get(entry.listPosition).data) == entry)
						updateGroupSelection(items.get(entry.listPosition).count);
					}
					else {
						Objects.requireNonNull(SelectedPhotos.sources.elementAt(selPhoto.sourceType).photos.get(selPhoto.photoId.intValue()));
					}

					MaskSelectImageActivity.this.refreshAdapter();
					
					updateSelectedStrip();
				}
			};
			selectedList.setAdapter(selectedPhotoAdapter = new SelPhotoAdapter(this, removeListener, displayOptions, imageLoader));
		}
		selectedPhotoAdapter.notifyDataSetChanged();
		
		final HorizontalListView list = selectedList;
		// Sizing waits 300 ms so the adapter change has been laid out; each item is 80 dp.
		Handler selectPhotoAdapter = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				final int dimension = FileDownloader.dpToPx(MaskSelectImageActivity.this, 80.0F);
				ThumbnailLoader.fitListWidth(SelectedPhotos.selected, dimension, list);
				return true;
			}
		});
		selectPhotoAdapter.sendEmptyMessageDelayed(0, 300);
	}
	/**
	 * Fills maskInfo.imageItems in slot order and opens MaskEditActivity. SNS photos whose local
	 * copy is missing are downloaded first by ImageDownloadTask, which either starts the editor
	 * itself or removes the items again on failure.
	 */
	public void openEditScreen() {
		ArrayList<String> sourceUrls = new ArrayList<String>();
		ArrayList<String> destPaths = new ArrayList<String>();
		for (int x = 0; x < SelectedPhotos.selected.size(); x++) {
			SelectedPhoto sSelectedPhotos = SelectedPhotos.selected.get(x);
			if (sSelectedPhotos.sourceType != 0) {
				Photo sCurrentPhoto = SelectedPhotos.sources.elementAt(sSelectedPhotos.sourceType).photos.elementAt(sSelectedPhotos.photoId.intValue());
				String destPath = StoragePaths.sharePlatformDirs[sSelectedPhotos.sourceType] + sCurrentPhoto.fileName;
				if (!FileUtils.exists(new File(destPath))) {
					sourceUrls.add(sCurrentPhoto.url);
					destPaths.add(destPath);
				}
			}
		}
		ArrayList<SelectedPhoto> tmp = ListFactory.newList();
		
		// tmp holds slots 0..size-1, each with the first photo in that slot or null.
		for (int i = 0; i < SelectedPhotos.selected.size(); i++ ) {
            boolean flag = false;
            for (int j = 0, size = SelectedPhotos.selected.size(); j < size; j++) {
                SelectedPhoto photo = SelectedPhotos.selected.get(j);
                if (photo.slot == i) {
                    tmp.add(photo);
                    flag = true;
                    break;
                }
            }
            if (!flag)
            	tmp.add(null);
		}
		
		for (int i=0; i < tmp.size(); i++) {
			if (tmp.get(i) == null) {
				// null keeps the slot position for an empty frame.
				maskInfo.imageItems.add(null);
			} else {
				ImageItem item = new ImageItem();

				SelectedPhoto photo = tmp.get(i);
				if (photo.sourceType == 0) { 
					PhotoEntry entry = PhotoStore.getPhoto(photo.photoId);
					
					item.id = entry.id;
					item.path = entry.path;
					// Gallery rotation is read from the file; SNS rotation is read from the
					// photo's URL.
					item.rotation = FileDownloader.getRotation(item.path);
					
					if (entry.width == 0 || entry.height == 0) {
						entry.loadSize();
						entry.orientation = ImageUtils.readOrientation(entry.path);
					}
					item.width = entry.width;
					item.height = entry.height;
				} else {
					// SNS ids are list positions in their source.
					Photo p = SelectedPhotos.sources.elementAt(photo.sourceType).photos.get(photo.photoId.intValue());
					item.id = p.id;
					item.path = StoragePaths.sharePlatformDirs[photo.sourceType] + p.fileName;
					
					item.rotation = FileDownloader.getRotation(p.url);
					item.width = p.width;
					item.height = p.height;
				}

				maskInfo.imageItems.add(item);
			}
		}
		
		// SNS photos not yet stored locally are downloaded first
		if (sourceUrls.size() > 0) {
			ImageDownloadTask downloadTask = new ImageDownloadTask();
			downloadTask.sourceUrls = sourceUrls;
			downloadTask.destPaths = destPaths;
			// addedItemCount tells the task how many items to take back off the end of imageItems
			// if a download fails.
			downloadTask.addedItemCount = tmp.size();
			downloadTask.execute(new Void[0]);
		}
		else {
			// The editor reads the static sharedMaskPage, so it is set before startActivity; this
			// screen then finishes.
			MaskEditActivity.sharedMaskPage = maskInfo.buildPage(this);
			Intent intent = new Intent(this, MaskEditActivity.class);
			intent.putExtra("maskinfo", maskInfo);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Retries every 50 ms until imageLayout has a width, then loads the photos, builds the album
	 * list and hides the loading view.
	 */
	public final Handler photoSizeHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (imageLayout.getWidth() <= 0) {
				MaskSelectImageActivity.this.photoSizeHandler.sendEmptyMessageDelayed(0, 50);
			} else {
				reloadPhotos();
				loadGalleryList();
				loadingHandler.removeMessages(0);
				loadingLayout.setVisibility(View.GONE);
				
				onGalleryReady();
			}
			return true;
		}});
	/**
	 * First step of the loading chain: retries every 50 ms until the base class reports every
	 * photo loaded, then hands over to photoSizeHandler.
	 */
	public final Handler galleryWaitHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (PelreDorBaseActivity.loadedPhotoCount != PelreDorBaseActivity.totalPhotoCount) {
				MaskSelectImageActivity.this.galleryWaitHandler.sendEmptyMessageDelayed(0, 50);
			} else {
				MaskSelectImageActivity.this.photoSizeHandler.sendEmptyMessage(0);
			}
			return true;
		}});
	/**
	 * Cycles the twelve copying frames every 100 ms while a FileCopyTask runs.
	 * FileCopyTask.onPostExecute stops it by removing pending messages, and it also stops once
	 * imgApplying is gone.
	 */
	public Handler applyAnimHandler = new Handler() {
		public int applyAnim = 0;
		@Override
		public void handleMessage(Message msg) {
			if (findViewById(R.id.imgApplying) == null)
				return;
			// The counter is advanced before use, so the first frame shown is copying_02; after
			// copying_12 it wraps to 0 and shows copying_01.
			if (++applyAnim == 12)
				applyAnim = 0;
			switch (applyAnim) {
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
			MaskSelectImageActivity.this.applyAnimHandler.sendEmptyMessageDelayed(0, 100);
		}
	};
    /**
     * Copies one SNS photo to its local path, unless it is already there, while the copying
     * overlay runs and photo taps are blocked.
     */
    public class FileCopyTask extends AsyncTask<Void, Void, Void> {
        public String sourceFile;
        public String destFile;
        public FileCopyTask(String source, String dest) {
            sourceFile = source;
            destFile = dest;
        }
        @Override
        protected Void doInBackground(Void... unused) {
        	File fileToCopy = new File(destFile);
        	if (!fileToCopy.exists()) {
            	FileDownloader.download(sourceFile, destFile);
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            if (findViewById(R.id.applyLayout) != null) {
            	findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
            }
            applyAnimHandler.sendEmptyMessage(0);
            selectEnabled = false;
        }
        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            if (findViewById(R.id.applyLayout) != null) {
            	findViewById(R.id.applyLayout).setVisibility(View.GONE);
            }
            applyAnimHandler.removeMessages(0);
            // The preview is redrawn so it picks up the new local copy.
            if(requiredCount > 1)
            	updatePreview();
            selectEnabled = true;
        }
    }

    /**
     * Downloads the listed SNS photos one after another before the editor opens. Each file is read
     * fully into memory and then written, and a failed file is deleted and counted as missing.
     */
    public class ImageDownloadTask extends AsyncTask<Void, Void, Void> {
        public int downloadedCount;
        public int addedItemCount;
    	public ArrayList<String> destPaths = new ArrayList<String>();
    	public ArrayList<String> sourceUrls = new ArrayList<String>();
        
        public ImageDownloadTask() {
        	
        }
        @Override
        protected Void doInBackground(Void... unused) {
        	for (int order = 0; order < destPaths.size(); order++) {
        		String urlString = sourceUrls.get(order);
        		String filePath = destPaths.get(order);
        		
				try {
					URL url = new URL(urlString);
		            File file = new File(filePath);

		            InputStream is = url.openConnection().getInputStream();
		            BufferedInputStream bis = new BufferedInputStream(is);

		            // The buffer starts at 50 bytes and doubles when full: the 51st byte grows it
		            // to 100, and the 101st to 200.
		            byte[] buffer = new byte[50];
		            int length = 0;
		            int current;
		            try {
		            while ((current = bis.read()) != -1) {
		                int newLength = length + 1;
		                if (newLength > buffer.length) {
		                	byte[] grown = new byte[Math.max(buffer.length << 1, newLength)];
		                	System.arraycopy(buffer, 0, grown, 0, length);
		                	buffer = grown;
		                }
		                buffer[length] = (byte) current;
		                length = newLength;
		            }
		            } finally {
		            	bis.close();
		            }

		            FileOutputStream fos = new FileOutputStream(file);
		            byte[] data = new byte[length];
		            if (length > 0) {
		            	System.arraycopy(buffer, 0, data, 0, length);
		            }
		            try {
		            fos.write(data);
		            } finally {
		            fos.close();
		            }
		            // Only complete writes are counted, so onPostExecute can compare the count
		            // with the number of files.
		            downloadedCount++;
				} catch (IOException e) {
					e.printStackTrace();
					new File(filePath).delete();
				}
        	}
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            downloadedCount = 0;
            if (findViewById(R.id.layoutLoading) != null) {
            	findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            }
        }
        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            if (findViewById(R.id.layoutLoading) != null) {
            	findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            }
            loadingHandler.removeMessages(0);
            // Any missing file cancels the handoff: the items appended by openEditScreen are
            // removed from the end of imageItems, and the user is asked to retry.
            if (downloadedCount < destPaths.size()) {
            	for (int i = 0; i < addedItemCount; i++)
            		maskInfo.imageItems.remove(maskInfo.imageItems.size() - 1);
            	showMessage("사진을 내려받지 못했습니다. 다시 시도해 주십시오.");
            	return;
            }
            MaskEditActivity.sharedMaskPage = maskInfo.buildPage(MaskSelectImageActivity.this);
            Intent intent = new Intent(MaskSelectImageActivity.this, MaskEditActivity.class);
            intent.putExtra("maskinfo", maskInfo);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }

    }
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode == RESULT_OK) {
    		if (requestCode == zoomRequest) {
				// In single-pick mode one chosen photo is enough to continue.
				if (requiredCount == 1 && SelectedPhotos.selected.size() == 1) {
					openEditScreen();
					return;
				}
				selectStatus = (ArrayList<ArrayList<Boolean>>) data.getSerializableExtra("SelectStatus");
				refreshAdapter();
				if (!previewExpanded)
					updateSelectedStrip();
    		}
    		else {
	    		if (requestCode == kakaoRequest) {
	    			sourceType = kakaoSource;
	    			titleText.setText("카카오스토리");
	    			imageLayout.setVisibility(View.VISIBLE);
	    			findViewById(R.id.txtSortType).setVisibility(View.GONE);
	    			subPhoneLayout.setVisibility(View.GONE);
	    			ImageView dropView = (ImageView) findViewById(R.id.imageGallerySelect);
	                dropView.setImageResource(R.drawable.icon_blue_drop_down);
	                snsBottomLayout.setVisibility(View.GONE);
	    			photoIndices.clear();
	    			for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++)
	    				photoIndices.add(i);
	    		} else if (requestCode == googleRequest) {
	    			sourceType = googleSource;
	    			titleText.setText("구글드라이브");
	    			imageLayout.setVisibility(View.VISIBLE);
	    			findViewById(R.id.txtSortType).setVisibility(View.GONE);
	    			subPhoneLayout.setVisibility(View.GONE);
	    			ImageView dropView = (ImageView) findViewById(R.id.imageGallerySelect);
	                dropView.setImageResource(R.drawable.icon_blue_drop_down);
	    			snsBottomLayout.setVisibility(View.GONE);
	    			photoIndices.clear();
	    			for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++)
	    				photoIndices.add(i);
	    		} else if (requestCode == facebookRequest) {
	    			sourceType = facebookSource;
	    			titleText.setText("페이스북");
	    			imageLayout.setVisibility(View.VISIBLE);
	    			findViewById(R.id.txtSortType).setVisibility(View.GONE);
	    			subPhoneLayout.setVisibility(View.GONE);
	    			ImageView dropView = (ImageView) findViewById(R.id.imageGallerySelect);
	                dropView.setImageResource(R.drawable.icon_blue_drop_down);
	    			snsBottomLayout.setVisibility(View.GONE);
	    			photoIndices.clear();
	    			for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++)
	    				photoIndices.add(i);
	    		} else {
	    			// Unknown request codes are ignored.
	    			if (requestCode != instagramRequest)
	    				return;
	    			sourceType = instagramSource;
	    			titleText.setText("인스타그램");
	    			imageLayout.setVisibility(View.VISIBLE);
	    			findViewById(R.id.txtSortType).setVisibility(View.GONE);
	    			subPhoneLayout.setVisibility(View.GONE);
	    			ImageView dropView = (ImageView) findViewById(R.id.imageGallerySelect);
	                dropView.setImageResource(R.drawable.icon_blue_drop_down);
	    			snsBottomLayout.setVisibility(View.GONE);
	    			photoIndices.clear();
	    			for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++)
	    				photoIndices.add(i);
	    		}
	    		sortAndBuildList(0);
    		}
    	}
    	
	}
	@Override
	public void onResume() {
		super.onResume();
		// The album list is rebuilt only when reloadPhotos returns true.
		if (!firstResume) {
			if (reloadPhotos())
				loadGalleryList();
		} else {
			firstResume = false;
		}
	}
	@Override
	public void onBackPressed() {
		// Leaving asks for confirmation. On yes the screen finishes and the shared selection is
		// cleared, so the next screen starts empty.
		ConfirmDialog3 dialog = new ConfirmDialog3(this, "편집을 취소하시겠습니까?", "예", "아니오");
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface _dialog) {
                if (((ConfirmDialog3) _dialog).confirmed) {
                	MaskSelectImageActivity.this.finish();
                	overridePendingTransition(0, 0);
                	SelectedPhotos.selected.clear();
				}
            }
        });
	}
	
	/**
	 * Rebuilds items for the current source. Gallery photos are sorted by mode and grouped under
	 * one header per dateText, and hidden ones are left out; SNS photos become plain rows with no
	 * headers and no sorting. The result is then shown along with the preview or strip panel.
	 */
	public final void sortAndBuildList(int mode) {
		items.clear();
		
		if (sourceType == 0) {
			// Modes 0 and 1 order by createdAt, newest or oldest first; modes 2 and 3 order by
			// dateText.
			Collections.sort(photoIndices, mode == 0
					? new Comparator<Integer>() {
							@Override
							public int compare(Integer lhs, Integer rhs) {
								return PhotoStore.photos.elementAt(rhs).createdAt
										.compareTo(PhotoStore.photos.elementAt(lhs).createdAt);
							}
						}
					: mode == 1
							? new Comparator<Integer>() {
									@Override
									public int compare(Integer lhs, Integer rhs) {
										return PhotoStore.photos.elementAt(lhs).createdAt
												.compareTo(PhotoStore.photos.elementAt(rhs).createdAt);
									}
								}
							: mode == 2
									? new Comparator<Integer>() {
											@Override
											public int compare(Integer lhs, Integer rhs) {
												return PhotoStore.photos.elementAt(rhs).dateText
														.compareTo(PhotoStore.photos.elementAt(lhs).dateText);
											}
										}
									: new Comparator<Integer>() {
											@Override
											public int compare(Integer lhs, Integer rhs) {
												return PhotoStore.photos.elementAt(lhs).dateText
														.compareTo(PhotoStore.photos.elementAt(rhs).dateText);
											}
										});

			// "-1" never equals a date, so the first visible photo always opens a group. lastYear
			// starting at 0 makes the first header include its year.
			String lastDate = "-1";
			int selectedIndex = -1;
			int lastYear = 0;
			String displayName = "";
			SelectableItem<Integer> header = null;
			for (int i = 0; i < photoIndices.size(); i++) {
				Boolean isValid = PhotoStore.photos.elementAt(photoIndices.get(i)).visible;
				if (isValid != null && !isValid) continue;
				
				String date = PhotoStore.photos.elementAt(photoIndices.get(i)).dateText;
				
				if (!lastDate.equals(date)) {
					// Empty dates and the 1970.1.1 value are labelled as having no shooting date.
					if (date.equals("") || date.equals("1970.1.1"))
						displayName = "촬영일 없음";
					else {
						// Dates are split on '.' or else on '-'; if neither gives three parts,
						// fixed positions 0-4, 5-7 and 8-10 are read.
						String[] widDate = date.split("\\.");
						if (widDate.length < 3)
							widDate = date.split("-");
						
						int year;
						int month;
						int day;
						if (widDate.length < 3) {
							year = Integer.valueOf(date.substring(0, 4));
							month = Integer.valueOf(date.substring(5, 7));
							day = Integer.valueOf(date.substring(8, 10));
						} else {
							year = Integer.valueOf(widDate[0]);
							month = Integer.valueOf(widDate[1]);
							day = Integer.valueOf(widDate[2]);
						}
						String weekdays = ModelNameUtil.appendFormatted(year, month, day, new StringBuilder(), "요일");
						
						// The year is left out when it matches the previous header's year.
						displayName = (lastYear == year 
								? String.format("%d월 %d일 %s", month, day, weekdays)
								: String.format("%d년 %d월 %d일 %s", year, month, day, weekdays));
						lastYear = year;
					}
					
					// The today and yesterday labels replace the computed one.
					if (date.equals(ImageUtils.todayString()))
						displayName = "오늘";
					else if (date.equals(ImageUtils.yesterdayString()))
						displayName = "어제";
					
					// The previous group is complete when a new date starts, so its check is
					// computed now.
					if (selectedIndex != -1)
						updateGroupSelection(selectedIndex);
					
					header = new SelectableItem<Integer>(0, 1, displayName);
					items.add(header);
					
					selectedIndex = items.size() - 1;
					lastDate = date;
				}

				// The fourth argument is the header's position, which is read back later as the
				// row's count.
				final SelectableItem<Integer> item = new SelectableItem<Integer>(photoIndices.get(i), 2, displayName, selectedIndex);
				items.add(item);

				final PhotoEntry entry = PhotoStore.photos.elementAt(photoIndices.get(i));
				// Remembered so that a strip removal can find this photo's row.
				entry.listPosition = items.size() - 1;
				// The helper is given the items list and the header's selectedIndices, which
				// updateGroupSelection and toggleGroupSelection read as the header's child
				// positions.
				if (displayName != null)
                    ItemGrouper.addLastIndex(items, 1, header.selectedIndices);
			}
			// The last group is closed here.
			if (selectedIndex != -1)
				updateGroupSelection(selectedIndex);
		} else {
			for (int i = 0; i < photoIndices.size(); i++) {
				final SelectableItem<Integer> item = new SelectableItem<Integer>(photoIndices.get(i), 2, "");
				items.add(item);
			}
		}

		refreshAdapter();
		
		if (previewExpanded) {
			previewLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.GONE);
			upDownButton.setBackgroundResource(R.drawable.btn_up);
			
			upDownButton.setVisibility(View.VISIBLE);
		}
		else {
			previewLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.VISIBLE);
			upDownButton.setBackgroundResource(R.drawable.btn_down);
			upDownButton.setVisibility(View.VISIBLE);
			updateSelectedStrip();
		}
		// In single-pick mode the preview, strip and toggle stay hidden.
		if (requiredCount == 1) {
			previewLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			upDownButton.setVisibility(View.GONE);
			}
	}
	/**
	 * Returns the position in items of the photo row that shows photoIndices.get(position), or 0
	 * if no row shows it, as happens for hidden photos.
	 */
	public final int findGroupHeader(int position) {
		int selectedIndex = 0;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).itemType == 2 && photoIndices.get(position).equals(items.get(i).data)) {
				selectedIndex = i;
				break;
			}
		}
		return selectedIndex;
	}
	/**
	 * Marks the header at position as checked only when every child is in SelectedPhotos.selected
	 * for the current source; the loop stops at the first child that is not. A header with no
	 * children counts as checked.
	 */
	public final void updateGroupSelection(int position) {
		SelectableItem<Integer> group = items.get(position);

		int i;
		for (i = 0; i < group.selectedIndices.size(); i++) {
			int photoIndex = items.get(group.selectedIndices.get(i)).data.intValue();
			Long id = sourceType == 0 ? PhotoStore.photos.elementAt(photoIndex).id
					: SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(photoIndex).id;
			int selIndex;
			for (selIndex = 0; selIndex < SelectedPhotos.selected.size(); selIndex++) {
				SelectedPhoto selected = SelectedPhotos.selected.get(selIndex);
				if (selected.photoId.equals(id) && selected.sourceType == sourceType)
					break;
			}
			if (selIndex == SelectedPhotos.selected.size())
				break;
		}
		group.checked = i == group.selectedIndices.size();
	}

	/**
	 * Adds the children of pendingGroup one by one; because it runs on mainThreadExecutor, the
	 * whole pass happens on the UI thread. A pass stops at the first small photo it cannot settle,
	 * and the warning dialog's dismissal starts a new task that continues with the next child.
	 */
	public class MaskApplyTask extends AsyncTask<Void, Void, Void> {
		public ImageWarningDialog warningDialog;
		public MaskApplyTask() {
			
		}
		@Override
		protected void onPreExecute() {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			
			// Prepared in advance; it is shown in onPostExecute only if doInBackground gave it a
			// pendingPhoto.
			warningDialog = new ImageWarningDialog(MaskSelectImageActivity.this);
			warningDialog.fromSns = false;
			warningDialog.pendingPhoto = null;
			
			warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ImageWarningDialog dialog1 = (ImageWarningDialog) dialog;
					// On confirmation the waiting photo takes the first free slot, marked low
					// resolution, and apply-to-all lets the remaining children be added without
					// asking.
					if (dialog1.confirmed) {
						int row = 0, col = 0;
						boolean imageFound = false;
						for (int i = 0; i < MaskSelectImageActivity.this.selectStatus.size(); i++) {
							for(int j = 0; j < MaskSelectImageActivity.this.selectStatus.get(i).size(); j++) {
								if (!MaskSelectImageActivity.this.selectStatus.get(i).get(j)) {
									row = i;
									col = j;
									imageFound = true;
									break;
								}
							}
							if (imageFound)
								break;
						}
						PhotoEntry entry = dialog1.pendingPhoto;
                    	entry.selected = true;
                    	SelectedPhoto photo = new SelectedPhoto();
                    	photo.sourceType = sourceType;
                    	photo.photoId = entry.id;
                    	photo.lowResolution = true;
                    	photo.page = row;
                    	photo.slot = col;
                    	SelectedPhotos.selected.add(photo);
                    	selectStatus.get(row).set(col, true);
                    	
                    	if (dialog1.applyToAll)
							autoFill = true;
						else
							autoFill = false;
					}
					// The waiting photo counts as handled whether or not it was confirmed, and a
					// new task picks up the rest.
					pendingCount--;
					new MaskApplyTask().executeOnExecutor(mainThreadExecutor, new Void[0]);
				}
			});
		}
		@Override
		protected Void doInBackground(Void... params) {
			MaskSelectImageActivity activity = MaskSelectImageActivity.this;
			ImageWarningDialog warningDialog = this.warningDialog;
			// Nothing is added when the selection is already full.
			if (SelectedPhotos.selected.size() != activity.requiredCount) {
				while (activity.pendingCount > 0) {
					ArrayList<Integer> children = activity.pendingGroup.selectedIndices;
					// Picks the next unhandled child: with 5 children and pendingCount 2, it reads
					// children.get(3).
					int sel = children.get(children.size() - activity.pendingCount);
					int index = activity.photoAdapter.getData().get(sel).data;
					SelectedPhoto selPhoto = new SelectedPhoto();
					
					Photo p;
					PhotoEntry entry;
					int albumIndex = activity.sourceType;
					selPhoto.sourceType = albumIndex;
					if (albumIndex == 0) {
						entry = PhotoStore.photos.elementAt(index);
						selPhoto.photoId = entry.id;
						p = null;
					} else {
						p = SelectedPhotos.sources.elementAt(albumIndex).photos.elementAt(index);
						selPhoto.photoId = p.id;
						entry = null;
					}
					if (SelectedPhotos.indexOf(SelectedPhotos.selected, selPhoto) < 0) {
						if (entry.width == 0 || entry.height == 0) {
							entry.loadSize();
							entry.orientation = ImageUtils.readOrientation(entry.path);
						}
						int width = entry.width;
						int height = entry.height;
						
						int rotation = FileDownloader.getRotation(entry.path);
	                	// for portrait mode
	                	if (90 == rotation || 270 == rotation) {
	                		if (entry.width > entry.height) {
	                			width  = entry.height;
	                			height = entry.width;
	                		}
	                	}
	            		
						String extension;
						long sizeLimit;
						String url;
						if (selPhoto.sourceType == 0) {
							if (entry.width == 0 || entry.height == 0) {
								entry.loadSize();
								entry.orientation = ImageUtils.readOrientation(entry.path);
							}
							extension = entry.extension;
							url = entry.path;
							sizeLimit = entry.fileSize;
						} else {
							width = p.width;
							height = p.height;
							extension = p.extension;
							String localPath = StoragePaths.sharePlatformDirs[selPhoto.sourceType] + p.fileName;
							url = p.url;
							activity.new FileCopyTask(p.url, localPath).execute(new Void[0]);
							sizeLimit = 30 * 1024 * 1024;
						}
						if (width < 0 || height < 0) {
							extension = "UNKNOWN";
						}
						int row = 0, col = 0;
						boolean imageFound = false;
						for (int group = 0; group < activity.selectStatus.size(); group++){
							for (int col_ = 0; col_ < activity.selectStatus.get(group).size(); col_ ++){
								if (!activity.selectStatus.get(group).get(col_)){
									imageFound = true;
									col = col_;
									row = group;
									break;
								}
							}
							if (imageFound)
								break;
						}
						
						int minWidth = activity.groupMinSizes.get(row).get(col).first;
						int minHeight = activity.groupMinSizes.get(row).get(col).second;
						// With autoFill, photos with an unlisted format, a side over 13000 or a
						// size over 30 MB are skipped. The rest are added, marked low resolution
						// when below the slot minimum.
						if (activity.autoFill) {
							if (!extension.toLowerCase().equals("jpg") && !extension.toLowerCase().equals("jpeg") && !extension.toLowerCase().equals("png") && !extension.toLowerCase().equals("heic") && !extension.toLowerCase().equals("heif")
			    				|| width > 13000 || height > 13000
			    				|| sizeLimit > 30 * 1024 * 1024) {
			    				activity.pendingCount--;
			    			}
			    			else {
			    				if (selPhoto.sourceType == 0) {
									entry.selected = true;
								} else {
									Objects.requireNonNull(p);
								}
			    				
			        			if (width < minWidth || height < minHeight) {
			        				selPhoto.lowResolution = true;
			        			}
			        			selPhoto.page = row;
			        			selPhoto.slot = col;
			        			SelectedPhotos.selected.add(selPhoto);
			        			activity.selectStatus.get(row).set(col, true);
			    				
			    				activity.pendingCount--;
			    				// Filling the last slot ends the pass.
			    				if (SelectedPhotos.selected.size() == activity.requiredCount)
			    					return null;
			    			}
			    			continue;
						}
						// Without autoFill, a valid photo that meets the minimum is added at once,
						// and a valid but small one is parked in the dialog and ends the pass.
						if ((extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg") || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic") || extension.toLowerCase().equals("heif"))
		    				&& width <= 13000 && height <= 13000
		    				&& sizeLimit <= 30 * 1024 * 1024) {
							if (width < minWidth || height < minHeight) {
			    				warningDialog.pendingPhoto = entry;
			    				warningDialog.minWidth = minWidth;
			    				warningDialog.minHeight = minHeight;
			    				warningDialog.imageWidth = width;
			    				warningDialog.imageHeight = height;
			    				warningDialog.paths.add(url);
			    				warningDialog.reasons.add("LOW");
			    				return null;
			    			}
		    				if (selPhoto.sourceType == 0) {
								entry.selected = true;
							} else {
								Objects.requireNonNull(p);
							}
		    				
		        			if (width < minWidth || height < minHeight) {
		        				selPhoto.lowResolution = true;
		        			}
		        			selPhoto.page = row;
		        			selPhoto.slot = col;
		        			SelectedPhotos.selected.add(selPhoto);
		        			activity.selectStatus.get(row).set(col, true);
		    				
		    				activity.pendingCount--;
		    				if (SelectedPhotos.selected.size() == activity.requiredCount)
		    					return null;
		    				continue;
						}
					}
					// Invalid and already selected children are skipped.
					activity.pendingCount--;
				}
			}

			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);
			
			// A dialog is shown only if the pass stopped on a low-resolution photo.
			if (warningDialog.pendingPhoto != null)
				warningDialog.show();
			
			// When the group is done or the list is full, autoFill is reset and the group check,
			// grid and strip are refreshed; otherwise a dialog is pending and its dismissal
			// continues the chain.
			if (pendingCount == 0 || SelectedPhotos.selected.size() == requiredCount) {
				autoFill = false;
				// The first child's count is the header position.
				updateGroupSelection(items.get(pendingGroup.selectedIndices.get(0)).count);
				
				refreshAdapter();
				updateSelectedStrip();
			}
		}
	}
}
