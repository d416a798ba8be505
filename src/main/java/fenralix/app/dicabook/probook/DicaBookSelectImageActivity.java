/*
 * Lets the user pick photos for a photo book from the phone gallery or from one of four SNS
 * sources, and puts each picked photo into the first free slot of the book's pages. rebuildList
 * builds the grid rows in items from filteredIndices, which the album menu or the SNS buttons
 * fill. A click adds or removes a SelectedPhoto in the shared SelectedPhotos.selected list and
 * flips the matching [page][slot] flag in selectStatus, whose minimum pixel sizes sit in minSizes.
 * After each change either the page preview (GalleryListAdapter) or the bottom strip is redrawn,
 * depending on previewVisible. Auto-fill (autoSelectFrom, AutoSelectTask) asks through
 * ImageWarningDialog about photos that are too small, and goToEditScreen turns the slot flags into
 * dicaBook.pageImages before it opens the editor.
 */
package fenralix.app.dicabook.probook;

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
import android.os.Message;
import android.text.Html;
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

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import app.search.SelPhotoAdapter;
import app.net.ApiParam;
import book.DicaBookData;
import app.mivavex.page.ImageItem;
import dd.ItemActionListener;
import photo.db.PhotoSelectDbAdapter;
import decoration.DividerDecoration;
import app.upload.ConfirmDialog3;
import app.upload.ImageWarningDialog;
import app.upload.LoadingDialog;
import app.aluminum.util.ModelNameUtil;
import app.aluminum.util.ThumbnailLoader;
import app.net.RequestParam;
import app.net.InstagramApiClient;
import app.photoframe.model.IntPair;
import app.photoframe.model.SelectableItem;
import templates.LayoutInfo;
import listener.HistoryPromptListener;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem.BackgroundItem;
import fenralix.app.dicabook.BookPage;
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
import app.book.model.ImageSources.Photo;
import app.book.model.SelectedPhotos;
import app.book.model.SelectedPhotos.SelectedPhoto;
import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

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
 * Registered in onCreate as the click listener of every button and of the title, so onClick
 * dispatches all of them by view id.
 */
public class DicaBookSelectImageActivity extends PelreDorBaseActivity implements View.OnClickListener {
	/**
	 * Static and read both by onCreate, which sizes selectStatus and minSizes from it, and by
	 * GalleryListAdapter, which draws bookPages.get(position) for each preview spread. It has to
	 * be set before the activity is created.
	 */
	public static Vector<BookPage> bookPages;
	/**
	 * The date header whose photos AutoSelectTask is adding. toggleGroupSelection sets it together
	 * with remainingFill before starting the task.
	 */
	public SelectableItem<Integer> pendingGroup;
	/**
	 * Created once by refreshRecyclerView over the items list. rebuildList clears and refills
	 * items in place and never reassigns it, so the adapter keeps seeing the same list and only
	 * needs notifyDataSetChanged.
	 */
	public BaseHeaderAdapter<SelectableItem<Integer>> headerAdapter;

	public TextView titleText;
	public LinearLayout listLayout;

	public LinearLayout loadingLayout;
	public RelativeLayout imageLayout;
	public RelativeLayout subPhoneLayout;
	public LinearLayout snsBottomLayout;

	public RecyclerView recyclerView;

	public RelativeLayout previewLayout, previewToggleLayout;
	public OneFlingGallery galleryView;
	public GalleryListAdapter previewAdapter;
	public LinearLayout bottomLayout;
	public TextView leftPageTitle, rightPageTitle;

	/**
	 * Source numbers. The same value indexes SelectedPhotos.sources and
	 * StoragePaths.sharePlatformDirs and is stored in SelectedPhoto.sourceType. Value 0, the phone
	 * gallery, is handled through PhotoStore instead.
	 */
	public int sourceKakao = 1;
	public int sourceGoogle = 2;
	public int sourceFacebook = 3;
	public int sourceInstagram = 4;
	/**
	 * Request codes for startActivityForResult. onActivityResult matches them to tell a
	 * zoom-viewer result from the four login results.
	 */
	public int requestImageZoom = 10;
	public int requestKakaoLogin = 21;
	public int requestGoogleLogin = 22;
	public int requestFacebookLogin = 23;
	public int requestInstagramLogin = 24;

	/**
	 * Also decides which vector a photo row's data indexes: PhotoStore.photos for 0,
	 * SelectedPhotos.sources.elementAt(sourceType).photos otherwise. A selection only matches when
	 * both the photo id and this value agree.
	 */
	public int sourceType = 0;  		// 0-Gallery  1-KaKao  2-Google	 3-Facebook 4-Instagram

	/**
	 * -1 stands for all photos. Otherwise it holds the album id read from the tag of the clicked
	 * row in buildGalleryMenu, and buildGalleryMenu uses it to re-click that row on the next
	 * rebuild.
	 */
	public int galleryId;
	public PhotoAlbum currentAlbum;
	public DicaBookData dicaBook;
	/**
	 * Number of spreads in the preview: two content pages per spread, plus the cover spread and
	 * the prologue spread at the front counted together with the epilogue. For example, totalPages
	 * 20 gives 20 / 2 + 2 = 12, spreads 0 to 11.
	 */
	public int pageTotal = 0;
	public LayoutInfo bookLayout;

	/**
	 * Flat list behind the grid. Rows of itemType 1 are date headers; rows of itemType 2 hold, in
	 * data, an index into the current source's photo vector. The count of a photo row is passed to
	 * updateGroupChecked as the index of its header.
	 */
	public List<SelectableItem<Integer>> items = new ArrayList<>();
	public int sortOrder = 0;
	/**
	 * Only two names, so the dialog sets sortOrder to 0 or 1. rebuildList also has branches for 2
	 * and higher that sort by dateText.
	 */
	public String[] sortNames = {"생성일 최신순", "생성일 오래된순"};
	/**
	 * Copied from dicaBook.maxPhotos. Manual adds and auto-fill both stop once
	 * SelectedPhotos.selected reaches this size.
	 */
	public int maxCount;
	/**
	 * Indices into the current source's photo vector that pass the album filter. rebuildList sorts
	 * it in place, the Instagram scroll check uses its size, and the zoom viewer receives it as
	 * ImageList.
	 */
	public ArrayList<Integer> filteredIndices = new ArrayList<Integer>();
	/**
	 * true shows the page preview gallery, false the strip of selected photos. Every refresh path
	 * checks it to pick which of the two to redraw.
	 */
	public boolean previewVisible = true;
	/**
	 * Indexed [page][slot] like selectStatus and filled once in onCreate. Every placement reads
	 * the minimum of the slot it is about to fill.
	 */
	public ArrayList<ArrayList<IntPair>> minSizes = new ArrayList<ArrayList<IntPair>>();		// minimum image size for every slot of every page

	/**
	 * Index of the spread shown in the preview. It is moved to the page that received the latest
	 * photo, or to the next spread once that page is full.
	 */
	public int currentPage = 0;
	/**
	 * Upper bound of the auto-fill walk in autoSelectFrom. btnAllSelect sets it to the number of
	 * photos in the current source or album.
	 */
	public int itemCount;

	/**
	 * Set when the user ticks applyToAll in a warning dialog. The following photos are then placed
	 * in one pass without further prompts, and autoSelectFrom clears it when the pass ends.
	 */
	public boolean autoMode = false;
	/**
	 * Records whether the last too-small prompt was confirmed. autoSelectFrom copies it into
	 * checkMode, so an autoMode pass also takes photos under the slot minimum (marked
	 * lowResolution) only after a confirmation.
	 */
	public boolean acceptSmall = false;
	/**
	 * Position in filteredIndices that autoSelectFrom has reached. The dismiss listener advances
	 * it and resumes from it.
	 */
	public int fillIndex = 0;

	/**
	 * false while a FileCopyTask is downloading. Clicks on photo rows are ignored meanwhile;
	 * header clicks are not.
	 */
	public boolean clickEnabled = true;
	/**
	 * Makes buildGalleryMenu auto-click the all-photos row on its first run, whatever galleryId
	 * holds.
	 */
	public boolean firstLoad = true;
	/**
	 * true while the source/album picker covers the grid. The title and the phone button close the
	 * picker when it is open and open it otherwise.
	 */
	public boolean sectionsExpanded = false;
	/**
	 * Set by a header click in the grid decoration. The next long click on a photo row is then
	 * swallowed once and the flag is cleared.
	 */
	public boolean suppressClick = false;

	/**
	 * Number of photos of pendingGroup still to try. AutoSelectTask reads entry
	 * selectedIndices.size() - remainingFill, so counting down walks the group from front to back.
	 */
	public int remainingFill = 0;

	/**
	 * Skips the reload in the first onResume, because onCreate's wait handlers already load the
	 * photos and build the menu.
	 */
	public boolean firstResume = true;

	/**
	 * Cap on the number of media URLs InstagramLoadTask collects. The scroll listener raises it to
	 * the listed count plus 100 when the grid reaches its end.
	 */
	public int instagramFetchLimit = 96;
	/**
	 * Keeps the scroll listener from starting a second InstagramLoadTask. Only the success branch
	 * of onPostExecute sets it back to false.
	 */
	public Boolean instagramLoading = false;

	// Instagram
	public String instagramSession = "";
	/**
	 * Parallel lists filled by InstagramLoadTask, one entry per collected image at the same index.
	 * They persist between loads, so ids and URLs that are already present are skipped when later
	 * pages are read.
	 */
	public ArrayList<String> mediaIds = new ArrayList<String>();
	public ArrayList<String> fetchedUrls = new ArrayList<String>();
	public ArrayList<String> mediaUrls = new ArrayList<String>();
	public ArrayList<String> mediaDates = new ArrayList<String>();
	public ArrayList<Integer> mediaHeights = new ArrayList<Integer>();
	public ArrayList<Integer> mediaWidths = new ArrayList<Integer>();

	// waits until the image area has been laid out
	public final Handler layoutWaitHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// A width of 0 means the grid area has not been laid out yet, so the check is repeated
			// every 50 ms. Once there is a width, the photos are reloaded and the album menu is
			// built; building the menu auto-clicks a row, which fills the grid. Then the loading
			// view is hidden.
			if (imageLayout.getWidth() <= 0) {
				layoutWaitHandler.sendEmptyMessageDelayed(0, 50);
			} else {
				reloadPhotos();
				buildGalleryMenu();
				loadingHandler.removeMessages(0);
				loadingLayout.setVisibility(View.GONE);
				onGalleryReady();
			}
			return true;
		}
	});

	// waits until all photos have been loaded
	public final Handler loadWaitHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// First stage of start-up: waits, polling every 50 ms, until the base activity's
			// static counters show every photo loaded, then hands over to layoutWaitHandler.
			if (PelreDorBaseActivity.loadedPhotoCount != PelreDorBaseActivity.totalPhotoCount) {
				loadWaitHandler.sendEmptyMessageDelayed(0, 50);
			} else {
				layoutWaitHandler.sendEmptyMessage(0);
			}
			return true;
		}
	});

	/**
	 * Cycles imgApplying through 12 frames, one every 100 ms, for as long as messages keep
	 * arriving. FileCopyTask starts it and stops it by removing the pending message. frameIndex
	 * starts at 0 and is incremented first, so the first frame shown is copying_02.
	 */
	public Handler spinnerHandler = new Handler() {
		public int frameIndex = 0;

		@Override
		public void handleMessage(final Message msg) {
			// When the overlay image is missing, the handler returns without posting again, which
			// ends the animation loop.
			if(findViewById(R.id.imgApplying) == null) return;
			frameIndex++;
			if( frameIndex == 12)
				frameIndex = 0;
			switch (frameIndex) {
				case 0: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_01); break;
				case 1: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_02); break;
				case 2: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_03); break;
				case 3: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_04); break;
				case 4: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_05); break;
				case 5: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_06); break;
				case 6: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_07); break;
				case 7: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_08); break;
				case 8: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_09); break;
				case 9: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_10); break;
				case 10: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_11); break;
				case 11: ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_12); break;
				default: break;
			}

			spinnerHandler.sendEmptyMessageDelayed(0,100);
		}
	};

	/**
	 * Reads the book and layout extras, builds the slot tables, wires the views, then shows the
	 * loading view while the two wait handlers finish. At the end it offers to restore an
	 * unfinished earlier selection.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_gallery);

		// Both objects arrive as serializable extras. dicaBook is used at once for pageTotal and
		// maxCount, so the DicaBook extra has to be present.
		dicaBook = (DicaBookData) getIntent().getSerializableExtra("DicaBook");
		bookLayout = (LayoutInfo) getIntent().getSerializableExtra("Layout");
		pageTotal = dicaBook.totalPages / 2 + 2;
		maxCount = dicaBook.maxPhotos;

		// Builds selectStatus and minSizes with one entry per page and one per slot, with every
		// slot free. A NullPointerException is caught and printed, which leaves both tables with
		// the pages built so far.
		try {
			for(int itr_p=0; itr_p<bookPages.size(); itr_p++)
			{
				ArrayList<Boolean> slotStat = new ArrayList<Boolean>();
				ArrayList<IntPair> slotSize = new ArrayList<IntPair>();

				BookPage thisPage = bookPages.get(itr_p);

				for(int itr_s=0; itr_s<thisPage.slots.size(); itr_s++)
				{
					slotStat.add(false);

					// Type 1 pages size their slots with the product's page size code, and all
					// other pages with 10x10. The product code is passed again as the last
					// argument in both cases.
					String downPrintCode = "10x10";
					if (thisPage.type == 1) {
						downPrintCode = ImageUtils.getPageSizeCode(dicaBook.productCode);
					}

					// Minimum pixel size of the slot, from 150, half of the page width, the page
					// height, the chosen size code and the slot's posX or posY. Each placement
					// later compares photo dimensions against these numbers.
					int minW = ImageUtils.minPixelWidth(150, thisPage.getWidth() / 2.0F, thisPage.getHeight(), downPrintCode,
							thisPage.slots.get(itr_s).posX, ImageUtils.getPageSizeCode(dicaBook.productCode));
					int minH = ImageUtils.minPixelHeight(150, thisPage.getWidth() / 2.0F, thisPage.getHeight(), downPrintCode,
							thisPage.slots.get(itr_s).posY, ImageUtils.getPageSizeCode(dicaBook.productCode));

					IntPair minSize = new IntPair();
					minSize.first = minW;
					minSize.second = minH;
					slotSize.add(minSize);
				}
				selectStatus.add(slotStat);
				minSizes.add(slotSize);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		titleText = (TextView) findViewById(R.id.txtDetailTitle);
		titleText.setOnClickListener(this);
		listLayout = (LinearLayout) findViewById(R.id.layoutList);
		loadingLayout = (LinearLayout) findViewById(R.id.layoutLoading);
		RelativeLayout newLoadingLayout = (RelativeLayout) findViewById(R.id.layoutNewLoading);
		snsBottomLayout = (LinearLayout) findViewById(R.id.layoutSNSBottom);
		bottomLayout = (LinearLayout) findViewById(R.id.layoutBottom);   // list of selected photos at the bottom
		LinearLayout selPhotoList = (LinearLayout) findViewById(R.id.selPhotoList);
		ScrollView galleryList = (ScrollView) findViewById(R.id.GalleryList);
		GridView imageGrid = (GridView) findViewById(R.id.ImageGrid);
		subPhoneLayout = (RelativeLayout) findViewById(R.id.layoutSubPhone);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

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


		if(PhotoStore.photos.size()>0)
			titleText.setText("모든 사진");

		previewLayout = (RelativeLayout) findViewById(R.id.layoutPreview);
		previewLayout.setVisibility(View.VISIBLE);
		previewToggleLayout = (RelativeLayout) findViewById(R.id.btnUpDownPreview);
		previewToggleLayout.setVisibility(View.VISIBLE);
		previewToggleLayout.setOnClickListener(this);
		bottomLayout.setVisibility(View.GONE);

		galleryView = (OneFlingGallery) findViewById(R.id.gallery);
		galleryView.setAlwaysDrawnWithCacheEnabled(true);
		// Keeps currentPage and the two page labels in step with flings in the preview. The
		// previous arrow is hidden on spread 0 and the next arrow on the last spread.
		galleryView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				showPage(position);
				findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
				findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
				if (position == 0) {
					findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
				}
				if (position == pageTotal - 1) {
					findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Both calls create their adapter the first time; later calls only notify it.
		refreshRecyclerView();
		refreshPreviewAdapter();

		// Shows the grid area with the loading view over it and starts the two-stage wait. The
		// grid gets its rows only after loadWaitHandler and layoutWaitHandler have both finished.
		snsBottomLayout.setVisibility(View.GONE);
		subPhoneLayout.setVisibility(View.GONE);
		imageLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
		loadWaitHandler.sendEmptyMessageDelayed(0, 50);
		try {
			Vector<Photo> photos = SelectedPhotos.sources.elementAt(sourceInstagram).photos;
		} catch (Exception e)
		{
			e.printStackTrace();
		}


		// loadSelection here and saveSelection in onTrimMemory use the same argument, 34, so what
		// is saved there is offered here. A non-empty history opens a yes/no dialog, and
		// HistoryPromptListener gets the loaded list when it closes.
		PhotoSelectDbAdapter mDbHelper = new PhotoSelectDbAdapter(this);
		mDbHelper.open();
		ArrayList<SelectedPhoto> selections = mDbHelper.loadSelection(34);
		mDbHelper.selectDb.close();
		if (selections.size()>0)
		{
			ConfirmDialog3 dialog = new ConfirmDialog3(this, "사진 선택 후 편집하지 않은 내역이 있습니다.\n이전에 선택했었던 사진을 다시 선택할까요?\n단, 이동/삭제된 사진은 제외됩니다.", "예", "아니오");
			dialog.setOnDismissListener(new HistoryPromptListener(this, selections));
			dialog.show();
		}
	}

	/**
	 * When the UI is hidden and the auto-save preference is on (it defaults to true when unset),
	 * the current selection is written to the database for onCreate to offer next time.
	 */
	@Override
	public void onTrimMemory(int level) {
		if (level == TRIM_MEMORY_UI_HIDDEN
				&& getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("edit_auto_save_check", true))
		{
			PhotoSelectDbAdapter mDbHelper = new PhotoSelectDbAdapter(this);
			mDbHelper.open();
			mDbHelper.saveSelection(SelectedPhotos.selected, 34);
			mDbHelper.selectDb.close();
		}
	}

	/**
	 * The preview adapter reads SelectedPhotos.selected at draw time, so notifying it is enough to
	 * show new placements.
	 */
	public final void refreshPreviewAdapter() {
		if (previewAdapter == null) {
			previewAdapter = new GalleryListAdapter(this, dicaBook);
			galleryView.setAdapter(previewAdapter);
		} else {
			previewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Clamps too large a page to the last spread, selects it in the gallery and names both sides.
	 * Spread 0 is the cover, spread 1 the prologue, the last spread the epilogue. Content spreads
	 * count from the second one, so spread 3 gives (3 - 1) * 2 = 4P and 5P.
	 */
	public final void showPage(int page) {
		if (galleryView == null) return;

		if (page > pageTotal - 1)
			page = pageTotal - 1;

		currentPage = page;
		galleryView.setSelection(page);

		if (page == 0) {
			leftPageTitle.setText("커버 뒤");
			rightPageTitle.setText("커버 앞");
		}
		else if (page == 1) {
			leftPageTitle.setText("프롤로그");
			rightPageTitle.setText("프롤로그");
		}
		else if (page == pageTotal - 1){
			leftPageTitle.setText("에필로그");
			rightPageTitle.setText("에필로그");
		}
		else {
			leftPageTitle.setText(String.valueOf((page - 1) * 2) + "P");
			rightPageTitle.setText(String.valueOf((page - 1) * 2 + 1) + "P");
		}
	}

	// Bottom strip of selected photos, refreshed whenever a photo is added or removed
	public final void refreshSelectionStrip()
	{
		// Writes the counter as HTML with the selected count in yellow and maxCount in white, then
		// makes sure the strip adapter exists. It returns early when the counter view is missing
		// or the selection list is null.
		final HorizontalListView mSelPhotoList;
		mSelPhotoList = (HorizontalListView) findViewById(R.id.selPhotoListView);

		if(findViewById(R.id.txtSelInfo) == null || SelectedPhotos.selected == null)
		{
			return;
		}
		else
		{
			TextView textview = (TextView) findViewById(R.id.txtSelInfo);
			StringBuilder sb = new StringBuilder("<font color='#ffc73c'>");
			sb.append(SelectedPhotos.selected.size()).append("</font>장 / <font color='#ffffff'>");
			sb.append(maxCount);
			sb.append("</font>장");
			textview.setText(Html.fromHtml(sb.toString()));
		}

		// The adapter and its delete handler are created once and notified afterwards. Each strip
		// item carries its SelectedPhoto as the view tag.
		if( selectedPhotoAdapter == null)
		{
			View.OnClickListener DeleteSelectedHandler = new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// Removing a photo from the strip frees its page/slot in selectStatus, so the
					// next add fills that gap first. A phone photo's selected mark is cleared as
					// well.
					SelectedPhoto data1 = (SelectedPhoto) v.getTag();
					SelectedPhotos.remove(SelectedPhotos.selected, data1);
					selectStatus.get(data1.page).set(data1.slot, false);
					if (data1.sourceType == 0) {
						PhotoEntry dataPhoto = PhotoStore.getPhoto( data1.photoId);
						dataPhoto.selected = false;
						// For gallery photos in the current list the header of the photo's group
						// is re-evaluated through its listPosition row.
						if (sourceType == 0 && dataPhoto.listPosition >= 0 && dataPhoto.listPosition < items.size()
								&& items.get(dataPhoto.listPosition).itemType == 2
								&& data1.photoId.equals(PhotoStore.photos.elementAt(items.get(dataPhoto.listPosition).data).id)) {
						// listPosition was set by rebuildList. It is checked against the row's
						// itemType and photo id because the list may have been rebuilt for another
						// album since then.
						updateGroupChecked(items.get(dataPhoto.listPosition).count);
						}
					} else {
						Objects.requireNonNull(SelectedPhotos.sources.elementAt(data1.sourceType).photos.get(data1.photoId.intValue()));
					}
					// Both the grid marks and the strip counter follow the removal.
					refreshRecyclerView();  					// the check state in the left list must follow the removal
					refreshSelectionStrip();
				}
			};
			selectedPhotoAdapter = new SelPhotoAdapter(this, DeleteSelectedHandler, displayOptions, imageLoader);
			mSelPhotoList.setAdapter(selectedPhotoAdapter);
		}
		selectedPhotoAdapter.notifyDataSetChanged();

		// After 300 ms, fitListWidth gets the selection and an 80 dp item width in pixels. The
		// delay runs after the adapter was notified above.
		Handler waitHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				int w = FileDownloader.dpToPx( DicaBookSelectImageActivity.this, 80.0F);
				ThumbnailLoader.fitListWidth( SelectedPhotos.selected, w, mSelPhotoList);
				return true;
			}
		});
		waitHandler.sendEmptyMessageDelayed(0, 300);
	}

	// Downloads an SNS image into a local file
	public class FileCopyTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Remote URL and local target path. Callers pass the thumbnail URL and the platform folder
		 * path with a _.jpg suffix.
		 */
		public String url;
		public String path;

		/** The screen this task runs for (FileCopyCallback redraws its grid). */
		public DicaBookSelectImageActivity activity() {
			return DicaBookSelectImageActivity.this;
		}
		public FileCopyTask(String url,String filepath)
		{
			this.url = url;
			this.path = filepath;
		}

		/**
		 * Shows the copy overlay, starts the spinner and blocks clicks on photo rows until
		 * onPostExecute.
		 */
		@Override
		public void onPreExecute() {
			if(findViewById(R.id.applyLayout) != null)
			{
				findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
			}
			spinnerHandler.sendEmptyMessage(0);
			clickEnabled = false;
		}

		/**
		 * Downloads only when no file exists at path yet, so picking the same SNS photo again
		 * reuses the earlier copy.
		 */
		@Override
		public Void doInBackground(Void... params) {
			final File file = new File(path);
			if (!file.exists()) {
				FileDownloader.download(url, path);
			}
			return null;
		}

		/**
		 * Runs on the UI thread. It redraws the preview, which can now read the downloaded file,
		 * hides the overlay, stops the spinner, re-enables clicks and posts a FileCopyCallback for
		 * this task.
		 */
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			refreshPreviewAdapter();

			if(findViewById(R.id.applyLayout) != null)
			{
				findViewById(R.id.applyLayout).setVisibility(View.GONE);
			}

			spinnerHandler.removeMessages(0);
			clickEnabled = true;

			runOnUiThread(new FileCopyCallback(this));
		}

	}

	/**
	 * Only RESULT_OK results are handled. The zoom viewer returns the updated slot table, and each
	 * login result switches the grid to that source and lists all of its photos in stored order.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == requestImageZoom) {
				// The viewer got selectStatus as an extra and sends back its version, which
				// replaces the field. The grid and the visible preview or strip are redrawn from
				// it.
				selectStatus = (ArrayList<ArrayList<Boolean>>) data.getSerializableExtra("SelectStatus");
				refreshRecyclerView();
				if (previewVisible) {
					refreshPreviewAdapter();
				}else {
					refreshSelectionStrip();
				}
			} else {
				if (requestCode == requestKakaoLogin) {
					sourceType = sourceKakao;
					titleText.setText("카카오스토리");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE);
					filteredIndices.clear();
					for (int i=0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++)
						filteredIndices.add(i);
				} else	if (requestCode == requestGoogleLogin) {
					sourceType = sourceGoogle;
					titleText.setText("구글드라이브");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE);
					filteredIndices.clear();
					for (int i=0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++)
						filteredIndices.add(i);
				} else	if (requestCode == requestFacebookLogin) {
					sourceType = sourceFacebook;
					titleText.setText("페이스북");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE);
					filteredIndices.clear();
					for (int i=0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++)
						filteredIndices.add(i);
				} else	if (requestCode == requestInstagramLogin) {
					sourceType = sourceInstagram;
					titleText.setText("인스타그램");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE);
					filteredIndices.clear();
					for (int i=0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++)
						filteredIndices.add(i);
				} else {
					// An unknown request code returns without rebuilding the list.
					return;
				}

				// For SNS sources rebuildList ignores its argument, because only the phone source
				// is sorted.
				rebuildList(0);
			}
		}
	}

	/**
	 * Asks before leaving. On yes it opens the design selection, finishes this screen without
	 * animation and clears the shared selection, so the next visit starts empty.
	 */
	@Override
	public void onBackPressed()
	{
		ConfirmDialog3 dialog = new ConfirmDialog3(this, "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog2) {
				boolean checked = ((ConfirmDialog3) dialog2).confirmed;
				if (checked) {
					Intent intent = new Intent(DicaBookSelectImageActivity.this, DicaBookDesignSelectActivity.class);
					DicaBookSelectImageActivity.this.startActivity(intent);
					finish();
					overridePendingTransition(0,0);
					SelectedPhotos.selected.clear();
				}
			}
		});
	}

	/**
	 * On later resumes the album menu is rebuilt only when reloadPhotos returns true; the rebuild
	 * re-clicks the current album and so refreshes the grid.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!firstResume)
		{
			if (reloadPhotos()) {
				buildGalleryMenu();
			}
		} else {
			firstResume = false;
		}
	}

	// Builds the album menu of the phone gallery
	public final void buildGalleryMenu()  {
		// Row 0 is the all-photos entry with tag -1, and rows 1 to count are the albums in
		// PhotoStore order with their id as tag, so the loop runs count + 1 times.
		listLayout.removeAllViews();
		int count = PhotoStore.albums.size();
		LayoutInflater mInfalater = LayoutInflater.from(this);

		for(int itr=0; itr<count+1; itr++) {
			View itmView = mInfalater.inflate(R.layout.selgallery_item, null);
			int curGalleryId;
			if (itr == 0) {  		// all photos
				TextView txtGal = (TextView) itmView.findViewById(R.id.txtGalleryName);
				txtGal.setText("모든 사진");

				TextView txtCnt = (TextView) itmView.findViewById(R.id.txtTotalCount);
				StringBuilder sb = new StringBuilder();
				sb.append(PhotoStore.photos.size());
				sb.append("장");
				txtCnt.setText(sb.toString());

				// The all-photos row borrows the first album's cover. Cover lookup or decode
				// failures are caught, and the thumbnail stays empty.
				if (PhotoStore.albums.size() > 0) {
					PhotoAlbum album = PhotoStore.albums.elementAt(0);
					try {
						String imgUrl = "file://" + PhotoStore.getPhoto(album.coverPhotoId).path;
						imageLoader.displayImage(imgUrl, (ImageView) itmView.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
					} catch (Exception e) {

					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
				curGalleryId = -1;
			} else {   				// a single album
				PhotoAlbum album = PhotoStore.albums.elementAt(itr-1);
				curGalleryId = album.id;
				TextView txtGal = (TextView) itmView.findViewById(R.id.txtGalleryName);
				txtGal.setText(album.name);

				TextView txtCnt = (TextView) itmView.findViewById(R.id.txtTotalCount);
				StringBuilder sb = new StringBuilder();
				sb.append(album.photoCount);
				sb.append("장");
				txtCnt.setText(sb.toString());

				try {
					String imgUrl = "file://" + PhotoStore.getPhoto(album.coverPhotoId).path;
					imageLoader.displayImage(imgUrl, (ImageView) itmView.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
				} catch (Exception e) {

				} catch (OutOfMemoryError ex) {
					ex.printStackTrace();
				}
			}
			itmView.setTag(Integer.valueOf(curGalleryId));
			// A row click closes the picker and filters PhotoStore.photos into filteredIndices:
			// all of them for -1, otherwise those whose albumId matches. It then resets to the
			// phone source, scrolls to the top and rebuilds in the current sortOrder. An album id
			// that PhotoStore does not know returns before any filtering.
			itmView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					galleryId = (Integer) v.getTag();

					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					snsBottomLayout.setVisibility(View.GONE);

					if (galleryId < 0) {
						titleText.setText("모든 사진");
					} else {
						currentAlbum = PhotoStore.getAlbum( galleryId);
						if(currentAlbum == null) return;
						titleText.setText(currentAlbum.name);
					}

					filteredIndices.clear();
					int photosCnt = PhotoStore.photos.size();
					for (int i=0; i < photosCnt; i++) {
						PhotoEntry photo = PhotoStore.photos.elementAt(i);
						if ((galleryId < 0) || (photo.albumId == galleryId))
							filteredIndices.add(i);
					}
					sectionsExpanded = false;
					sourceType = 0;
					recyclerView.scrollToPosition(0);
					rebuildList( sortOrder);
				}
			});

			// The cover image gets the same handler, attached to the view that tagAndFind returns;
			// that view's tag is read as the gallery id.
			View coverMark = ThumbnailLoader.tagAndFind(curGalleryId,
					itmView.findViewById(R.id.imgGalleryPhoto), itmView, R.id.imgGalleryPhoto);
			coverMark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					galleryId = (Integer) v.getTag();

					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					snsBottomLayout.setVisibility(View.GONE);

					if (galleryId < 0) {
						titleText.setText("모든 사진");
					} else {
						currentAlbum = PhotoStore.getAlbum( galleryId);
						if(currentAlbum == null) return;
						titleText.setText(currentAlbum.name);
					}

					filteredIndices.clear();
					int photosCnt = PhotoStore.photos.size();
					for (int i=0; i < photosCnt; i++) {
						PhotoEntry photo = PhotoStore.photos.elementAt(i);
						if ((galleryId < 0) || (photo.albumId == galleryId))
							filteredIndices.add(i);
					}
					sectionsExpanded = false;
					sourceType = 0;
					recyclerView.scrollToPosition(0);
					rebuildList( sortOrder);
				}
			});

			// Restores the earlier choice after a rebuild: the all-photos row on the first build
			// or when -1 was chosen, otherwise the row whose id equals galleryId. callOnClick runs
			// the row handler at once, so building the menu also rebuilds the grid.
			if((firstLoad || galleryId < 0) && itr == 0) {
				itmView.callOnClick();
				firstLoad = false;
			} else {
				if(curGalleryId == galleryId)
				{
					itmView.callOnClick();
				}
			}
			// The last row hides its splitter, and each row is added full width (-1) and wrap
			// height (-2).
			if (itr==count)
				itmView.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
			listLayout.addView(itmView, -1, -2);
		}
	}

	/**
	 *  Rebuilds items for the current source and sort order and refreshes the recyclerView.
	 * */
	public final void rebuildList(int sortOrder) {
		// Only the phone source is sorted and grouped by date. SNS sources get one photo row per
		// index, with an empty label and no headers.
		items.clear();
		if (sourceType == 0) {
			// Sorts filteredIndices in place. Order 0 puts the newest createdAt first and order 1
			// the oldest; order 2 sorts dateText descending, and anything else ascending.
			if (sortOrder == 0) {
				Collections.sort(filteredIndices, new Comparator<Object>() {
					@Override
					public int compare(Object o1, Object o2) {
						int itr1 = (Integer) o1;
						int itr2 = (Integer) o2;
						return PhotoStore.photos.elementAt(itr2).createdAt.compareTo(PhotoStore.photos.elementAt(itr1).createdAt);
					}
				});
			} else if (sortOrder == 1) {
				Collections.sort(filteredIndices, new Comparator<Object>() {
					@Override
					public int compare(Object o1, Object o2) {
						int itr1 = (Integer) o1;
						int itr2 = (Integer) o2;
						return PhotoStore.photos.elementAt(itr1).createdAt.compareTo(PhotoStore.photos.elementAt(itr2).createdAt);
					}
				});
			}else if (sortOrder == 2) {
				Collections.sort(filteredIndices, new Comparator<Object>() {
					@Override
					public int compare(Object o1, Object o2) {
						int itr1 = (Integer) o1;
						int itr2 = (Integer) o2;
						return PhotoStore.photos.elementAt(itr2).dateText.compareTo(PhotoStore.photos.elementAt(itr1).dateText);
					}
				});
			}else {
				Collections.sort(filteredIndices, new Comparator<Object>() {
					@Override
					public int compare(Object o1, Object o2) {
						int itr1 = (Integer) o1;
						int itr2 = (Integer) o2;
						return PhotoStore.photos.elementAt(itr1).dateText.compareTo(PhotoStore.photos.elementAt(itr2).dateText);
					}
				});
			}

			// lastDate starts at a value no photo date uses, so the first visible photo always
			// opens a header.
			String dateTitle = "";
			String lastDate = "-1";
			int lastYear = 0;

			SelectableItem<Integer> header = null;
			int lastHeaderIndex = -1;

			for (int itr=0; itr<filteredIndices.size(); ++itr) {
				// A photo whose visible flag is explicitly false is left out; null counts as
				// visible.
				Boolean shown = PhotoStore.photos.elementAt(filteredIndices.get(itr)).visible;
				if (shown != null && !shown) {
					continue;
				}
				String date = PhotoStore.photos.elementAt(filteredIndices.get(itr)).dateText;

				// A new header starts whenever dateText differs from the previous visible photo's.
				// Headers therefore follow runs of equal dates in the sorted order.
				if(!lastDate.equals(date)) {
					dateTitle = "촬영일 없음";
					// The date splits on dots, or on dashes when fewer than three parts come out,
					// into year, month and day. The title shows the year only when it differs from
					// the previous header's year. An empty date or the one excluded literal keeps
					// the no-date title.
					if (!date.equals("") && !date.equals("1970.1.1")) {
						String[] arr = date.split("\\.");
						if (arr.length < 3) {
							arr = date.split("-");
						}
						if(arr.length>=3) {
							int year = Integer.valueOf(arr[0]);
							int month = Integer.valueOf(arr[1]);
							int day = Integer.valueOf(arr[2]);

							String weekDay = ModelNameUtil.appendFormatted(year, month, day, new StringBuilder(), "요일");
							if (lastYear == year) {
								dateTitle = String.format("%d월 %d일 %s", month, day, weekDay);
							} else {
								dateTitle = String.format("%d년 %d월 %d일 %s", year, month, day, weekDay);
							}
							lastYear = year;
						}
					}

					// A date equal to today's or yesterday's string gets those words as its title
					// instead.
					if(date.equals(ImageUtils.todayString()))
						dateTitle = "오늘";
					else if(date.equals(ImageUtils.yesterdayString()))
						dateTitle = "어제";

					// The previous group's photo list is complete at this point, so its checked
					// state can be computed before the new header opens.
					if(lastHeaderIndex != -1) {
						updateGroupChecked(lastHeaderIndex);
					}
					header = new SelectableItem<>(0, 1, dateTitle);
					items.add(header);
					lastHeaderIndex = items.size() - 1;
					lastDate = date;
				}

				// Each photo row records its header index. The photo's listPosition is set to its
				// row so the strip's delete handler can find the row later.
				items.add(new SelectableItem<>(filteredIndices.get(itr), 2, dateTitle, lastHeaderIndex));
				int newContentIndex = items.size() - 1;
				PhotoStore.photos.elementAt(filteredIndices.get(itr)).listPosition = newContentIndex;
				// dateTitle never becomes null here, so every photo row index goes into its
				// header's selectedIndices.
				if(dateTitle != null) {
					header.selectedIndices.add(items.size() - 1);
				}
			}
			// The last group has no following header to trigger its check, so it is evaluated
			// here.
			if(lastHeaderIndex != -1) {
				updateGroupChecked(lastHeaderIndex);
			}
		} else {
			for (int itr=0; itr<filteredIndices.size(); ++itr) {
				items.add(new SelectableItem<>(filteredIndices.get(itr), 2, ""));
			}
		}
		refreshRecyclerView();
		if (previewVisible) {
			previewLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.GONE);
			previewToggleLayout.setBackgroundResource(R.drawable.btn_up);
			previewToggleLayout.setVisibility(View.VISIBLE);
			refreshPreviewAdapter();
		} else {
			previewLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.VISIBLE);
			previewToggleLayout.setBackgroundResource(R.drawable.btn_down);
			previewToggleLayout.setVisibility(View.VISIBLE);
			refreshSelectionStrip();
		}
	}

	// A header is checked when every photo of its group is selected
	public final void updateGroupChecked(int headerIndex) {
		// Walks the group's photo rows and stops at the first one missing from
		// SelectedPhotos.selected (matched by photoId and the current sourceType). The header is
		// checked only when the walk reaches the end. In a group of 3 whose second photo is not
		// selected, the walk stops at 1, and 1 != 3 leaves it unchecked. An empty group counts as
		// checked.
		SelectableItem<Integer> header = items.get(headerIndex);

		int itr;
		for(itr=0; itr<header.selectedIndices.size(); ++itr) {
			int photoIndex = items.get(header.selectedIndices.get(itr)).data.intValue();
			Long key = sourceType == 0
					? PhotoStore.photos.elementAt(photoIndex).id
					: SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(photoIndex).id;
			int selectedIndex = -1;
			for(int i=0; i<SelectedPhotos.selected.size(); i++)
			{
				SelectedPhoto itemS = SelectedPhotos.selected.get(i);
				if (itemS.photoId.equals(key) && itemS.sourceType == sourceType) {
					selectedIndex = i;
					break;
				}
			}
			if (selectedIndex < 0) {
				break;
			}
		}
		header.checked = itr == header.selectedIndices.size();
	}

	/**
	 * The first call builds the adapter, the 3-column grid, the touch listener, the header
	 * decoration and the scroll listener. Later calls only notify the adapter and return before
	 * the scroll listener, so each listener is added once.
	 */
	public final void refreshRecyclerView() {
		if (headerAdapter == null) {
			headerAdapter = new BaseHeaderAdapter<SelectableItem<Integer>>(items) {
				@Override
				public void convert(BaseViewHolder holder, SelectableItem<Integer> item) {
					switch (holder.getItemViewType()) {
					case 1:
						holder.setImageResource(R.id.imgAll, item.checked ? R.drawable.circle_check_on_new_1: R.drawable.circle_check_off_new_1);
						holder.setText(R.id.txt_header, item.label);
						break;
					case 2:
						int arrPosition = item.data;
						String imageUrl;
						Long photoKey;
						if (sourceType == 0) {
							PhotoEntry photo = PhotoStore.photos.elementAt(arrPosition);
							imageUrl = "file://" + photo.path;
							photoKey = photo.id;
						} else {
							Photo photo = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(arrPosition);
							imageUrl = photo.thumbUrl;
							photoKey = photo.id;
						}

						// A photo row shows its close and fill marks when any SelectedPhoto has
						// the same id and the current source. The search is linear over the
						// selection for each bound row.
						int selectStatusIndex = -1;
						for( int i=0; i<SelectedPhotos.selected.size(); i++)
						{
							SelectedPhoto itemSel = SelectedPhotos.selected.get(i);
							if (itemSel.photoId.equals(photoKey)
								&& itemSel.sourceType == sourceType) {
								selectStatusIndex = i;
								break;
							}
						}
						if (selectStatusIndex >= 0) {
							holder.setVisible(R.id.iv_close, true);
							holder.setVisible(R.id.iv_fill, true);
						} else {
							holder.setVisible(R.id.iv_close, false);
							holder.setVisible(R.id.iv_fill, false);
						}
						imageLoader.displayImage(imageUrl, (ImageView) holder.getView(R.id.iv_animal), displayOptions, null);
						break;
					}
				}

				@Override
				public void addItemTypes() {
					addItemType(1, R.layout.item_pinned_header);  // section type
				    addItemType(2, R.layout.item_data); 			// data type
				}

			};

			recyclerView.setLayoutManager( new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
			recyclerView.addOnItemTouchListener(new OnItemClickListener() {
				// Header rows toggle their whole group, and photo rows add or remove one photo.
				// Adding is blocked at maxCount, but removing is not.
				@Override
				public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
					super.onItemClick( adapter, view, position);
					int type = headerAdapter.getItemViewType(position);
					switch (type) {
					case 1:
						toggleGroupSelection( DicaBookSelectImageActivity.this, position);
						break;
					case 2:
						int arrPosition = headerAdapter.getData().get( position).data;
						if (!clickEnabled) {
							return;
						}
						final SelectedPhoto selectedItem = new SelectedPhoto();
						final PhotoEntry photo;
						final Photo remotePhoto;
						selectedItem.sourceType = sourceType;
						if (sourceType == 0) {
							photo = PhotoStore.photos.elementAt(arrPosition);
							selectedItem.photoId = photo.id;
							remotePhoto = null;
						} else {
							remotePhoto = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(arrPosition);
							selectedItem.photoId = remotePhoto.id;
							photo = null;
						}

						// indexOf decides between adding and removing. selectedItem carries only
						// sourceType and photoId at this point; page and slot are set when it is
						// placed.
						int selectedIndex = SelectedPhotos.indexOf( SelectedPhotos.selected, selectedItem);
						if (selectedIndex < 0) // Not selected
						{
							if (SelectedPhotos.selected.size()==maxCount)
							{
								showMessageDialog(maxCount + "장의 사진을 선택해 주십시오.");
								return;
							}
							// Phone photos load their size lazily when it is 0. Width and height
							// are swapped when the EXIF rotation is 90 or 270 and the stored width
							// is larger, so a 4000x3000 photo rotated 90 is checked as 3000x4000.
							int imgWidth = 0;
							int imgHeight = 0;
							if (photo != null) {
								if (photo.width==0 || photo.height==0)
								{
									photo.loadSize();
									photo.orientation = ImageUtils.readOrientation(photo.path);
								}
								imgWidth = photo.width;
								imgHeight = photo.height;
								int rotation = FileDownloader.getRotation(photo.path);
								if (90 == rotation || 270 == rotation) {
									if (photo.width>photo.height) {
										imgWidth = photo.height;
										imgHeight = photo.width;
									}
								}
							}

							String imageExt;
							String path;
							long imageSize;
							if (selectedItem.sourceType == 0) {
								if (photo.width==0 || photo.height==0)
								{
									photo.loadSize();
									photo.orientation = ImageUtils.readOrientation(photo.path);
								}
								imageExt = photo.extension;
								path = photo.path;
								imageSize = photo.fileSize;
							} else {
								// SNS photos use their listed size and their URL as the path. A
								// thumbnail copy is downloaded into the platform folder, and the
								// size is fixed at 31457280 bytes (30 MB), which passes the size
								// check because only larger values are rejected.
								imgWidth = remotePhoto.width;
								imgHeight = remotePhoto.height;
								imageExt = remotePhoto.extension;
								String targetPath = StoragePaths.sharePlatformDirs[selectedItem.sourceType] + remotePhoto.fileName;
								path = remotePhoto.url;
								new FileCopyTask(remotePhoto.thumbUrl, targetPath + "_.jpg").execute();
								imageSize = 31457280L;
							}

							// A negative dimension turns the extension into UNKNOWN. That fails
							// the format check below and is reported with the PNG reason.
							if (imgWidth < 0 || imgHeight < 0) {
								imageExt = "UNKNOWN";
							}
							// first empty slot of the book
							int curRow = 0;
							// Scans pages, then slots, for the first false flag. When none is
							// free, row and col stay at 0, 0.
							int curCol = 0;
							boolean findFlag = false;
							for(int a=0; a<selectStatus.size(); a++)
							{
								for (int b=0; b<selectStatus.get(a).size(); b++)
								{
									if( !selectStatus.get(a).get(b) )
									{
										findFlag = true;
										curRow = a;
										curCol = b;
										break;
									}
								}
								if (findFlag)
									break;
							}
							final int row = curRow;
							final int col = curCol;

							int minWid = minSizes.get(row).get(col).first;
							int minHet = minSizes.get(row).get(col).second;

							String reason;
							// The dialog is prepared with the slot minimum and the photo size
							// before any check. Its dismiss listener places the photo as
							// lowResolution whenever the user confirms, whatever reason was shown.
							final ImageWarningDialog selectDialog = new ImageWarningDialog(DicaBookSelectImageActivity.this);
							if (selectedItem.sourceType == 0) {
								selectDialog.fromSns = false;
							} else {
								selectDialog.fromSns = true;
							}
							selectDialog.minWidth = minWid;
							selectDialog.minHeight = minHet;
							selectDialog.imageWidth = imgWidth;
							selectDialog.imageHeight = imgHeight;

							selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									boolean checked = ((ImageWarningDialog) dialog).confirmed;
									if (checked) {
										if (selectedItem.sourceType == 0) {
											photo.selected = true;
										} else {
											Objects.requireNonNull(remotePhoto);
										}

										selectedItem.page = row;
										selectedItem.slot = col;
										selectedItem.lowResolution = true;

										SelectedPhotos.selected.add(selectedItem);
										selectStatus.get(row).set(col, true);
										boolean notFound = false;
										for (int i=0; i<selectStatus.get(row).size(); i++)
										{
											if (!selectStatus.get(row).get(i))
											{
												notFound = true;
												break;
											}
										}

										// currentPage stays on this page while it still has a free
										// slot, and moves to the next spread once the page is
										// full.
										if (notFound)
											currentPage = row;
										else
											currentPage = row + 1;

										// The clicked row's count is its header index, so only
										// that group's check mark is recomputed.
										updateGroupChecked(items.get(position).count);
										refreshRecyclerView();

										if (previewVisible) {
											showPage( currentPage);
											refreshPreviewAdapter();
										} else {
											refreshSelectionStrip();
										}
									}
								}
							});

							// only jpg, jpeg, png, heic and heif up to 13000px and 30MB are accepted
							if (imageExt.toLowerCase().equals("jpg") || imageExt.toLowerCase().equals("jpeg") || imageExt.toLowerCase().equals("png") || imageExt.toLowerCase().equals("heic") || imageExt.toLowerCase().equals("heif"))
							{
								// Checks run in order: HIGH for a side over 13000 px, SIZE for
								// over 30 MB, LOW for under the slot minimum. The first one that
								// applies shows the dialog and returns, leaving placement to the
								// dismiss listener.
								if (imgWidth > 13000 || imgHeight > 13000)
								{
									reason = "HIGH";
									selectDialog.paths.add(path);
									selectDialog.reasons.add(reason);
									selectDialog.singleImage = true;
									selectDialog.show();
									return;
								}

								else if (imageSize > 31457280L)
								{
									reason = "SIZE";
									selectDialog.paths.add(path);
									selectDialog.reasons.add(reason);
									selectDialog.singleImage = true;
									selectDialog.show();
									return;
								}

								else if (imgWidth < minWid || imgHeight < minHet)
								{
									reason = "LOW";
									selectDialog.paths.add(path);
									selectDialog.reasons.add(reason);
									selectDialog.singleImage = true;
									selectDialog.show();
									return;
								}
								else
								{
									// A photo that passes every check is placed at once without a
									// dialog, as not lowResolution.
									if (selectedItem.sourceType == 0) {
										photo.selected = true;
									} else {
										Objects.requireNonNull(remotePhoto);
									}

									selectedItem.page = row;
									selectedItem.slot = col;
									selectedItem.lowResolution = false;

									SelectedPhotos.selected.add(selectedItem);

									selectStatus.get(row).set(col, true);
									boolean notFound = false;
									for (int i=0; i<selectStatus.get(row).size(); i++)
									{
										if (!selectStatus.get(row).get(i))
										{
											notFound = true;
											break;
										}
									}

									if (notFound)
										currentPage = row;
									else
										currentPage = row + 1;

									updateGroupChecked(items.get(position).count);
									refreshRecyclerView();

									// With the strip shown, only the strip is refreshed. With the
									// preview shown, SNS photos return after showPage and the
									// preview is redrawn by FileCopyTask's onPostExecute, while
									// phone photos fall through to refreshPreviewAdapter below.
									if (!previewVisible) {
										refreshSelectionStrip();
										return;
									}
									showPage( currentPage);

									if (selectedItem.sourceType != 0) {
										return;
									}
								}
							}
							else
							{
								// Any other extension, including UNKNOWN, gets the PNG reason.
								reason = "PNG";
								selectDialog.paths.add(path);
								selectDialog.reasons.add(reason);
								selectDialog.singleImage = true;
								selectDialog.show();
								return;
							}
						} else {
							// Removing frees the slot the photo held, so the next add fills that
							// gap before any later slot.
							SelectedPhoto remItem = SelectedPhotos.selected.get(selectedIndex);
							if (remItem.sourceType == 0) {
								photo.selected = false;
							} else {
								Objects.requireNonNull(remotePhoto);
							}
							SelectedPhotos.remove(SelectedPhotos.selected, remItem);
							selectStatus.get(remItem.page).set(remItem.slot, false);

							updateGroupChecked(items.get(position).count);
							refreshRecyclerView();
							if (!previewVisible) {
								refreshSelectionStrip();
								return;
							}
							showPage( remItem.page);
						}
						refreshPreviewAdapter();

						break;
					}
				}

				@Override
				public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
				}

				// Opens the zoom viewer with the filtered list, the slot table, the minimum sizes
				// and the pressed photo's index. Its result comes back in onActivityResult under
				// requestImageZoom. Phone photos get their size loaded first.
				@Override
				public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemLongClick( adapter, view, position);
					if (headerAdapter.getItemViewType( position) == 2) {
						if (suppressClick)
							suppressClick = false;
						else {
							int arrPosition = headerAdapter.getData().get( position).data;
							if (sourceType == 0) {
								PhotoEntry mysphoto = PhotoStore.photos.elementAt(arrPosition);
								Long photoKey = mysphoto.id;
								if (mysphoto.width==0 || mysphoto.height==0)
								{
									mysphoto.loadSize();
									mysphoto.orientation = ImageUtils.readOrientation(mysphoto.path);
								}
							}

							Intent i = new Intent(DicaBookSelectImageActivity.this, ImageZoomViewerActivity.class);
							i.putExtra("FromSNS", sourceType);
							i.putExtra("IMG_COUNT", maxCount);
							i.putExtra("ImageList", filteredIndices);
							i.putExtra("SelectStatus", selectStatus);
							i.putExtra("MinWidHet", minSizes);
							i.putExtra("Sel", arrPosition);

							startActivityForResult(i, requestImageZoom);
						}
					}
				}

			});

			ItemActionListener headerClickListener = new ItemActionListener() {
				@Override
				public void onHeaderLongClick(View v, int id, int curItemPosition) {
				}

				// A header tap in the decoration toggles the group and sets suppressClick, so the
				// long click that may follow is ignored once.
				@Override
				public void onHeaderClick(View v, int id, int curItemPosition) {
					suppressClick = true;
					toggleGroupSelection( DicaBookSelectImageActivity.this, curItemPosition);
				}
			};
			DividerDecoration.Builder decorationBuilder = new DividerDecoration.Builder(1);
			decorationBuilder.dividerId = R.drawable.divider;
			decorationBuilder.enableDivider = false;
			decorationBuilder.headerClickListener = headerClickListener;
			recyclerView.addItemDecoration(decorationBuilder.build());
			recyclerView.setAdapter( headerAdapter);
		} else {
			headerAdapter.notifyDataSetChanged();
			return;
		}

		recyclerView.addOnScrollListener( new RecyclerView.OnScrollListener() {
			// When scrolling stops at the bottom of an Instagram list of more than 23 entries, the
			// fetch limit is raised to 100 beyond the count and a load starts unless one is
			// running. With 96 listed, the limit becomes 196. The session is re-read from
			// preferences each time.
			@Override
			public void onScrollStateChanged( RecyclerView view, int newState) {
				if (!view.canScrollVertically( 1)) {
					// load more Instagram photos at the end of the list
					if (sourceType == sourceInstagram && filteredIndices.size() > 23) {
						SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
						instagramSession = pref.getString("account_instagram_session", "");
						instagramFetchLimit = filteredIndices.size() + 100;
						if (!instagramLoading) {
							new InstagramLoadTask().execute();
						}
					}
				}
            }
        });
	}

	/**
	 * Returns the row in items whose photo is filteredIndices[photoIndex], or 0 when no row holds
	 * it, for example a photo hidden by its visible flag. Callers read that row's count as a
	 * header index.
	 */
	public final int findGroupPosition(int photoIndex) {
		int groupPosition = 0;
		for (int i=0; i<items.size(); i++) {
			if (items.get(i).itemType == 2) {
				if (filteredIndices.get(photoIndex).equals(items.get(i).data)) {
					groupPosition = i;
					break;
				}
			}
		}
		return groupPosition;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
		{
			onBackPressed();
			return;
		}
		// Picking a name stores its position as sortOrder and rebuilds the grid in that order.
		case R.id.txtSortType:
			AlertDialog.Builder groupDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			groupDialog.setTitle("정렬방식선택");
			groupDialog.setItems( sortNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sortOrder = which;
					rebuildList( which);
				}
			});
			AlertDialog dlg = groupDialog.create();
			dlg.show();
			return;
		// The title and the phone button share one toggle. With the picker open, it rebuilds the
		// album menu for the phone source, or replays the click of the active SNS button;
		// otherwise it opens the picker and hides the grid and the preview.
		case R.id.txtDetailTitle:
		case R.id.btnSNSPhone:
			if (sectionsExpanded) {
				sectionsExpanded = false;
				if(sourceType == 0) {
					buildGalleryMenu();
					return;
				}
				int buttonId;
				if(sourceType == sourceKakao) {
					buttonId = R.id.btnSNSKakao;
				}
				else if(sourceType == sourceGoogle) {
					buttonId = R.id.btnSNSGoogle;
				}
				else if(sourceType == sourceFacebook) {
					buttonId = R.id.btnSNSFacebook;
				}
				else if(sourceType == sourceInstagram) {
					buttonId = R.id.btnSNSInstagram;
				}
				else {
					return;
				}
				onClick( findViewById(buttonId));
				return;
			}
			subPhoneLayout.setVisibility(View.VISIBLE);
			titleText.setText("모든 사진");
			((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
			previewToggleLayout.setVisibility(View.GONE);
			previewLayout.setVisibility(View.GONE);
			imageLayout.setVisibility(View.GONE);
			snsBottomLayout.setVisibility(View.VISIBLE);
			sectionsExpanded = true;
			return;
		// Each SNS button opens that service's login screen while its source has no photos (the
		// result arrives in onActivityResult), and otherwise lists the photos already loaded.
		// Indices 1 to 4 here match sourceKakao to sourceInstagram.
		case R.id.btnSNSKakao:

			sectionsExpanded = false;
			if(SelectedPhotos.sources.elementAt(1).photoCount == 0) {
				Intent i = new Intent(this, NewKaKaoLoginActivity.class);
				startActivityForResult(i, requestKakaoLogin);
				overridePendingTransition(0, 0);
			} else {
				sourceType = sourceKakao;
				titleText.setText("카카오스토리");
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				snsBottomLayout.setVisibility(View.GONE);
				filteredIndices.clear();
				for (int i=0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++)
					filteredIndices.add(i);

				rebuildList( 0);
			}
			return;
		case R.id.btnSNSGoogle:

			sectionsExpanded = false;
			if(SelectedPhotos.sources.elementAt(2).photoCount == 0) {
				Intent i = new Intent(this, GoogleSignInActivity.class);
				startActivityForResult(i, requestGoogleLogin);
				overridePendingTransition(0, 0);
			} else {
				sourceType = sourceGoogle;
				titleText.setText("구글드라이브");
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				snsBottomLayout.setVisibility(View.GONE);
				filteredIndices.clear();
				for (int i=0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++)
					filteredIndices.add(i);

				rebuildList( 0);
			}
			return;
		case R.id.btnSNSFacebook:

			sectionsExpanded = false;
			if(SelectedPhotos.sources.elementAt(3).photoCount == 0) {
				Intent i = new Intent(this, FacebookLoginActivity.class);
				startActivityForResult(i, requestFacebookLogin);
				overridePendingTransition(0, 0);
			} else {
				sourceType = sourceFacebook;
				titleText.setText("페이스북");
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				snsBottomLayout.setVisibility(View.GONE);
				filteredIndices.clear();
				for (int i=0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++)
					filteredIndices.add(i);

				rebuildList( 0);
			}
			return;
		case R.id.btnSNSInstagram:

			sectionsExpanded = false;
			if(SelectedPhotos.sources.elementAt(4).photoCount == 0) {
				Intent i = new Intent(this, InstagramLoginActivity.class);
				startActivityForResult(i, requestInstagramLogin);
				overridePendingTransition(0, 0);
			} else {
				sourceType = sourceInstagram;
				titleText.setText("인스타그램");
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				snsBottomLayout.setVisibility(View.GONE);
				filteredIndices.clear();
				for (int i=0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++)
					filteredIndices.add(i);

				rebuildList( 0);
			}
			return;
		// Switches between the page preview and the selected-photo strip and redraws whichever is
		// now visible.
		case R.id.btnUpDownPreview:
			if( previewVisible) {
				previewLayout.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.VISIBLE);
				previewToggleLayout.setBackgroundResource(R.drawable.btn_down);
				previewVisible = false;
				refreshSelectionStrip();
			}
			else {
				previewLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.GONE);
				previewToggleLayout.setBackgroundResource(R.drawable.btn_up);
				previewVisible = true;
				refreshPreviewAdapter();
			}
			return;
		// Stepping stops at the first and the last spread.
		case R.id.btnGoPrevPage:
			if (currentPage > 0) {
				currentPage = currentPage -1;
				showPage( currentPage);
			}
			return;
		case R.id.btnGoNextPage:
			if (currentPage < pageTotal - 1) {
				currentPage = currentPage + 1;
				showPage( currentPage);
			}
			return;
		// Before auto-fill, the first itemCount unselected photos that fail the format, 13000 px
		// or 30 MB checks are gathered into one warning dialog. Too-small photos are not listed
		// here, because autoSelectFrom asks about them itself.
		case R.id.btnAllSelect: // Auto-Complete
		{
			if (SelectedPhotos.selected.size() >= maxCount) {
				return;
			} else {
				int maxSize;
				// itemCount is the source's photoCount for SNS sources, and for the phone source
				// the whole store or the album's photo count.
				if (sourceType != 0) {
					maxSize = SelectedPhotos.sources.elementAt(sourceType).photoCount;
				}
				else {
					if(galleryId < 0)
						maxSize = PhotoStore.photos.size();
					else
						maxSize = PhotoStore.countPhotosInAlbum(galleryId);
				}
				itemCount = maxSize;
				ImageWarningDialog selectDialog = new ImageWarningDialog(this);

				for (int i = 0; i < itemCount; i++) {
					Long photoKey;
					String imgPath;
					String ext;
					int imgWidth;
					int imgHeight;
					long fileSize;
					int sourceGot;
					if (sourceType == 0) {
						PhotoEntry photo = PhotoStore.photos.elementAt(filteredIndices.get(i));
						photoKey = photo.id;
						imgWidth = photo.width;
						imgHeight = photo.height;
						ext = photo.extension;
						imgPath = photo.path;
						fileSize = photo.fileSize;
						sourceGot = 0;

					} else {
						Photo remotePhoto = SelectedPhotos.sources.elementAt(sourceType).photos.get(i);
						photoKey = remotePhoto.id;

						sourceGot = sourceType;
						imgWidth = remotePhoto.width;
						imgHeight = remotePhoto.height;
						ext = remotePhoto.extension;
						imgPath = StoragePaths.sharePlatformDirs[sourceGot] + remotePhoto.fileName;

						// Each SNS photo in the range starts its own thumbnail download, so one
						// FileCopyTask runs per photo.
						new FileCopyTask(remotePhoto.thumbUrl, imgPath + "_.jpg").execute();
						fileSize = 31457280L;
					}
					{
						if (sourceGot == 0) {
							selectDialog.fromSns = false;
						}
						else
							selectDialog.fromSns = true;

						boolean selectFound = false;
						for(int j=0; j<SelectedPhotos.selected.size(); j++)
						{
							SelectedPhoto item = SelectedPhotos.selected.get(j);
							if(item.photoId.equals(photoKey) && item.sourceType == sourceGot)
							{
								selectFound = true;
								break;
							}
						}
						if(!selectFound)
						{
							String reason;
							// only jpg, jpeg, png, heic and heif up to 13000px and 30MB are accepted
							if (ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif")) {
								if (imgWidth > 13000 || imgHeight > 13000) {
									reason = "HIGH";
									selectDialog.paths.add(imgPath);
									selectDialog.reasons.add(reason);
								} else if (fileSize > 31457280L) {
									reason = "SIZE";
									selectDialog.paths.add(imgPath);
									selectDialog.reasons.add(reason);
								}
							}
							else
							{
								reason = "PNG";
								selectDialog.paths.add(imgPath);
								selectDialog.reasons.add(reason);
							}
						}
					}
				}

				if(selectDialog.paths.size()>0)
					selectDialog.show();
				// Auto-fill starts at position 0 right after the dialog is shown, without waiting
				// for it to close.
				autoSelectFrom(0);
				return;
			}
		}
		// Clears every selection: unmarks phone photos, frees every slot, unchecks every header,
		// resets both auto-fill flags and redraws the grid and the strip.
		case R.id.btnAllRemoveSelected: // Remove All
		{
			for (SelectedPhoto selectedItem : SelectedPhotos.selected) {
				if (selectedItem.sourceType == 0) {
					PhotoEntry selectedPhoto = PhotoStore.getPhoto( selectedItem.photoId);
					selectedPhoto.selected = false;
				} else {
					Objects.requireNonNull(SelectedPhotos.sources.elementAt(selectedItem.sourceType).photos.elementAt(selectedItem.photoId.intValue()));
				}
			}
			for(int itr_p=0; itr_p<selectStatus.size(); itr_p++)
			{
				for(int itr_s=0; itr_s<selectStatus.get(itr_p).size(); itr_s++)
				{
					selectStatus.get(itr_p).set(itr_s, false);
				}
			}
			for(int itr=0; itr<items.size(); ++itr) {
				if (items.get(itr).checked)
					items.get(itr).checked = false;
			}
			autoMode = false;
			acceptSmall = false;
			SelectedPhotos.selected.clear();
			refreshRecyclerView();
			refreshSelectionStrip();
			return;
		}
		// Goes straight to the editor when exactly maxCount photos are chosen, and otherwise asks
		// first.
		case R.id.btnNext:
		{
			if (SelectedPhotos.selected.size() == maxCount) {
				goToEditScreen();
			} else {
				ConfirmDialog3 dialog = new ConfirmDialog3(this, "사진이 전부 채워지지 않았습니다.\n편집 화면으로 이동하시겠습니까?", "예", "아니오");
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog2) {
						boolean checked = ((ConfirmDialog3) dialog2).confirmed;
						if (checked) {
							goToEditScreen();
						}
					}
				});
				dialog.show();
			}
			return;
		}
		default:
			return;
		}
	}

	// Fills the book automatically, starting at the given position of the photo list
	public void autoSelectFrom(int curPosition) {
		// The loading view is shown only when a fill starts at position 0. Every exit path hides
		// it again.
		if (curPosition==0 && findViewById(R.id.layoutLoading) != null)
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		final ImageWarningDialog selectDialog = new ImageWarningDialog(DicaBookSelectImageActivity.this);
		fillIndex = curPosition;

		// Ends the fill when the walk has passed itemCount or the book is full, and redraws once.
		if (fillIndex >= itemCount || SelectedPhotos.selected.size() >= maxCount) {
			refreshRecyclerView();
			if(previewVisible) {
				refreshPreviewAdapter();
			}else {
				refreshSelectionStrip();
			}

			if ( findViewById(R.id.layoutLoading) != null) findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);
			return;
		}


		// In autoMode the rest of the list is placed in one loop without prompts. checkMode
		// (acceptSmall) decides whether photos under the slot minimum are taken; such photos are
		// marked lowResolution. The loop bound is the source or album size, not itemCount.
		if(autoMode) {
			boolean checkMode = acceptSmall;
			int maxSize;
			if (sourceType != 0) {
				maxSize = SelectedPhotos.sources.elementAt(sourceType).photoCount;
			} else {
				if(galleryId < 0)
					maxSize = PhotoStore.photos.size();
				else
					maxSize = PhotoStore.countPhotosInAlbum(galleryId);
			}

			for (int i = fillIndex; i<maxSize && SelectedPhotos.selected.size() < maxCount; i++) {
				String ext;
				int imgWidth ;
				int imgHeight ;
				long fileSize;
				PhotoEntry photo;
				Photo remotePhoto;

				SelectedPhoto selectedItem = new SelectedPhoto();
				if (sourceType == 0) {
					photo = PhotoStore.photos.elementAt(filteredIndices.get(i));
					imgWidth = photo.width;
					imgHeight = photo.height;
					selectedItem.sourceType = 0;
					selectedItem.photoId = photo.id;
					ext = photo.extension;
					fileSize = photo.fileSize;
					remotePhoto = null;
				} else {
					remotePhoto = SelectedPhotos.sources.elementAt(sourceType).photos.get(i);
					imgWidth = remotePhoto.width;
					imgHeight = remotePhoto.height;
					selectedItem.sourceType = sourceType;
					selectedItem.photoId = remotePhoto.id;
					ext = remotePhoto.extension;
					photo = null;
					fileSize = 31457280L;
				}

				int curRow = 0;
				int curCol = 0;

				boolean findFlag = false;
				for(int a=0; a<selectStatus.size(); a++)
				{
					for (int b=0; b<selectStatus.get(a).size(); b++)
					{
						if( !selectStatus.get(a).get(b) )
						{
							findFlag = true;
							curRow = a;
							curCol = b;
							break;
						}
					}
					if (findFlag)
						break;
				}

				// A photo is taken when it is not already selected, has one of the five
				// extensions, is at most 13000 px per side and 30 MB, and either meets the slot
				// minimum or checkMode is on.
				int minWid = minSizes.get(curRow).get(curCol).first;
				int minHet = minSizes.get(curRow).get(curCol).second;

				// only jpg, jpeg, png, heic and heif up to 13000px and 30MB are accepted
				if (!SelectedPhotos.contains(SelectedPhotos.selected, selectedItem)
						&& (ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png")
						|| ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif"))
						&& imgWidth <= 13000 && imgHeight <= 13000 && fileSize <= 31457280L
						&& (checkMode || imgWidth >= minWid && imgHeight >= minHet)) {
					if (sourceType == 0) {
						photo.selected = true;
					} else {
						Objects.requireNonNull(remotePhoto);
					}

					selectedItem.page = curRow;
					selectedItem.slot = curCol;
					selectedItem.lowResolution = imgWidth < minWid || imgHeight < minHet;
					SelectedPhotos.selected.add(selectedItem);
					selectStatus.get(curRow).set(curCol, true);
					currentPage = curRow;
					if (previewVisible) {
						showPage(curRow);
					}
				}
				// Every photo visited updates its group header, placed or not.
				updateGroupChecked(items.get(findGroupPosition(i)).count);
			}

			refreshRecyclerView();
			if(previewVisible) {
				refreshPreviewAdapter();
			}else {
				refreshSelectionStrip();
			}
			if ( findViewById(R.id.layoutLoading) != null) findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);
			autoMode = false;
			return;
		}

		// one photo at a time; a too small photo asks the user first
		final SelectedPhoto item = new SelectedPhoto();

		// One photo per call: a photo that fits is placed and the method calls itself for the next
		// index, so a run of fitting photos recurses once per photo. A too-small photo stops the
		// run and waits for the dialog.
		String path;
		String ext;
		int imgWidth ;
		int imgHeight ;
		long fileSize;
		final PhotoEntry photo;
		final Photo remotePhoto;
		if (sourceType == 0) {
			photo = PhotoStore.photos.elementAt(filteredIndices.get(fillIndex));
			item.photoId = photo.id;
			item.sourceType = 0;
			if (photo.width==0 || photo.height==0)
			{
				photo.loadSize();
				photo.orientation = ImageUtils.readOrientation(photo.path);
			}
			imgWidth = photo.width;
			imgHeight = photo.height;
			ext = photo.extension;
			path = photo.path;
			fileSize = photo.fileSize;
			remotePhoto = null;
		} else {
			remotePhoto = SelectedPhotos.sources.elementAt(sourceType).photos.get(fillIndex);
			item.photoId = remotePhoto.id;
			item.sourceType = sourceType;
			imgWidth = remotePhoto.width;
			imgHeight = remotePhoto.height;
			ext = remotePhoto.extension;
			path = StoragePaths.sharePlatformDirs[item.sourceType] + remotePhoto.fileName;
			fileSize = 31457280L;
			photo = null;
		}

		if (item.sourceType == 0) {
			selectDialog.fromSns = false;
		}
		else {
			selectDialog.fromSns = true;
		}

		boolean findFlag = false;
		int curRow = 0;
		int curCol = 0;
		for(int a=0; a<selectStatus.size(); a++)
		{
			for (int b=0; b<selectStatus.get(a).size(); b++)
			{
				if( !selectStatus.get(a).get(b) )
				{
					findFlag = true;
					curRow = a;
					curCol = b;
					break;
				}
			}
			if (findFlag)
				break;
		}
		final int row = curRow;
		final int col = curCol;

		final int minWid = minSizes.get(row).get(col).first;
		final int minHet = minSizes.get(row).get(col).second;

		if (!SelectedPhotos.contains(SelectedPhotos.selected, item)
				&& (ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png")
				|| ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif"))
				&& imgWidth <= 13000 && imgHeight <= 13000 && fileSize <= 31457280L) {
			// Large enough: the photo is placed in the first free slot and the preview jumps to
			// that page before the walk moves on.
			if (imgWidth >= minWid && imgHeight >= minHet) {
				if (item.sourceType == 0) {
					photo.selected = true;
				} else {
					Objects.requireNonNull(remotePhoto);
				}

				item.page = row;
				item.slot = col;
				item.lowResolution = false;
				SelectedPhotos.selected.add(item);

				selectStatus.get(row).set(col, true);
				currentPage = row;

				showPage( row);
				updateGroupChecked(items.get(findGroupPosition(fillIndex)).count);

				if (++fillIndex >= itemCount || SelectedPhotos.selected.size() >= maxCount) {
					refreshRecyclerView();
					if(previewVisible) {
						refreshPreviewAdapter();
					}else {
						refreshSelectionStrip();
					}

					if ( findViewById(R.id.layoutLoading) != null) findViewById(R.id.layoutLoading).setVisibility(View.GONE);
					loadingHandler.removeMessages(0);
					return;
				}

				autoSelectFrom(fillIndex);
			} else {
				// Too small: the phone photo is marked selected before the question, and the
				// dialog gets the LOW reason with the slot minimum. The dismiss listener either
				// places it or clears the mark.
				if (item.sourceType == 0) {
					PhotoStore.photos.elementAt(filteredIndices.get(fillIndex)).selected = true;
				} else {
					Objects.requireNonNull(SelectedPhotos.sources.elementAt(sourceType).photos.get(fillIndex));
				}
				selectDialog.minWidth = minWid;
				selectDialog.minHeight = minHet;
				selectDialog.imageWidth = imgWidth;
				selectDialog.imageHeight = imgHeight;

				selectDialog.paths.add(path);
				selectDialog.reasons.add("LOW");
			}
		} else {
			// Photos already selected or failing the format or size rules are skipped, and the
			// walk goes on with the next index.
			updateGroupChecked(items.get(findGroupPosition(fillIndex)).count);

			if (++fillIndex >= itemCount || SelectedPhotos.selected.size() >= maxCount) {
				refreshRecyclerView();
				if(previewVisible) {
					refreshPreviewAdapter();
				}else {
					refreshSelectionStrip();
				}

				if ( findViewById(R.id.layoutLoading) != null) findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				loadingHandler.removeMessages(0);
				return;
			}

			autoSelectFrom(fillIndex);
		}

		// Only the too-small branch adds a path, so the dialog appears only there, and the walk
		// resumes from its dismiss listener.
		if (selectDialog.paths.size() > 0) {
			selectDialog.show();
			selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ImageWarningDialog warningDialog = (ImageWarningDialog) dialog;
					// Confirming places the photo as lowResolution and sets acceptSmall. Declining
					// frees the slot and clears acceptSmall. With applyToAll, the next call takes
					// the autoMode branch with that choice.
					if (warningDialog.confirmed) {
						if (item.sourceType == 0) {
							photo.selected = true;
						} else {
							Objects.requireNonNull(remotePhoto);
						}
						item.page = row;
						item.slot = col;
						item.lowResolution = true;
						SelectedPhotos.selected.add(item);
						selectStatus.get(row).set(col, true);
						currentPage = row;
						acceptSmall = true;
					} else {
						if (item.sourceType == 0) {
							photo.selected = false;
						}
						selectStatus.get(row).set(col, false);
						acceptSmall = false;
					}
					updateGroupChecked(items.get(findGroupPosition(fillIndex)).count);
					int next = ++fillIndex;
					if (warningDialog.applyToAll) {
						autoMode = true;
					} else {
						autoMode = false;
					}
					if (next < itemCount && SelectedPhotos.selected.size() < maxCount) {
						autoSelectFrom(fillIndex);
						return;
					}
					refreshRecyclerView();
					if (previewVisible) {
						refreshPreviewAdapter();
					} else {
						refreshSelectionStrip();
					}
					if (findViewById(R.id.layoutLoading) != null) {
						findViewById(R.id.layoutLoading).setVisibility(View.GONE);
					}
					loadingHandler.removeMessages(0);
				}
			});
		}
	}

	// Loads the photo list of the Instagram account
	public class InstagramLoadTask extends AsyncTask<URL, Integer, Long> {
		/**
		 * succeeded turns false when any step of the background load throws. loadingDialog is
		 * shown before the load and closed afterwards.
		 */
		public boolean succeeded = true;
		public LoadingDialog loadingDialog = null;

		@Override
		public void onPreExecute() {
			instagramLoading = true;
			try {
				loadingDialog = new LoadingDialog(DicaBookSelectImageActivity.this);
				loadingDialog.show();
			} catch (Exception e) {

			}
		}

		/**
		 * First asks /me for media_count, then pages through /me/media, 100 per request, following
		 * paging.next until the fetch limit, media_count or the last page is reached.
		 */
		@Override
		public Long doInBackground(URL... urls) {
			try {
				ArrayList<RequestParam> paramArray = new ArrayList<RequestParam>();
				InstagramApiClient client = new InstagramApiClient(instagramSession);

				paramArray.add(new ApiParam("fields", "account_type,id,media_count,username"));
				String response = client.request("GET", "/me", paramArray);
				int mediaCount = 0;
				if (!response.equals("")) {
					JSONTokener tokener = new JSONTokener(response);
					JSONObject jsonObject = (JSONObject) tokener.nextValue();
					if (jsonObject.has("id"))
						jsonObject.getString("id");
					if (jsonObject.has("media_count"))
						mediaCount = jsonObject.getInt("media_count");
				}

				paramArray.clear();
				int limit = 100;
				paramArray.add(new ApiParam("limit", String.valueOf(limit)));
				paramArray.add(new ApiParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
				client = new InstagramApiClient(instagramSession);
				response = client.request("GET", "/me/media", paramArray);

				// Line breaks are stripped before parsing, and again for every following page.
				response = response.replace("\n","");
				response = response.replace("\r","");
				boolean hasMore = false;
				while (true) {
					if (!response.equals("")) {

						response = response.replace("\n","");
						response = response.replace("\r","");

						JSONArray arr = null;
						JSONObject paging = null;
						JSONObject json = null;
						try {
							JSONTokener tokener = new JSONTokener(response);
							json = (JSONObject) tokener.nextValue();

						} catch (Exception e0) {
						}
						if(json!=null)
						{
							paging = json.optJSONObject("paging");
						}

						// The next page is fetched before the current one is parsed, so response
						// already holds that page when the loop comes round again.
						if (paging != null && paging.has("next")) {
							hasMore = true;
							String nextUrl = paging.getString( "next");
							response = FileDownloader.fetchString(DicaBookSelectImageActivity.this, nextUrl);
						} else
							hasMore = false;

						int jsonSize = 0;
						if(json!=null)
						{
							arr = json.getJSONArray( "data");
							jsonSize =  arr.length();
						}

						// Collection stops mid-page once fetchedUrls reaches instagramFetchLimit.
						if (fetchedUrls.size() < instagramFetchLimit && arr!=null) {
							for (int itr = 0; itr < jsonSize && fetchedUrls.size() < instagramFetchLimit; itr++) {

								String mediaId = arr.getJSONObject(itr).getString("id");
								// An id that is already collected is skipped and the rest of the
								// page is read; a url already collected below ends the current
								// page. The loop then goes on to the next page if there is one.
								if (mediaIds.contains(mediaId)) {
									continue;
								}
								JSONObject dataObj1 = arr.getJSONObject(itr);
								if (dataObj1.getString("media_type").equals("IMAGE")) {       // single image
									String media_url = dataObj1.getString("media_url");
									if (fetchedUrls.contains(media_url)) {
										break;
									} else {
										fetchedUrls.add(media_url);
									}

									// Only each image's header is read, to learn its width and
									// height.
									int[] size = ImageUtils.readImageSize(media_url);
									// readImageSize returns width at index 0 and height at index
									// 1, which are stored at the same index as the URL.
									int width = size[0];
									mediaWidths.add(width);
									int height = size[1];
									mediaHeights.add(height);

									mediaUrls.add(media_url);

									// The ISO timestamp with a numeric zone offset is reformatted
									// to yyyy.MM.dd, the dotted form that rebuildList splits into
									// year, month and day.
									String timestamp = dataObj1.getString("timestamp");
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
									Date dat = sdf.parse(timestamp);

									SimpleDateFormat outputSdf = new SimpleDateFormat("yyyy.MM.dd");

									String todayStr = outputSdf.format(dat);

									mediaDates.add(todayStr);

									String id = dataObj1.getString("id");
									mediaIds.add(id);

								} else if (dataObj1.getString("media_type").equals("CAROUSEL_ALBUM")) {       // album of several images
									// Every image child of an album shares the album's date and
									// gets the id albumId_childIndex, so each child counts as its
									// own media id.
									String timestamp = dataObj1.getString("timestamp");
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
									Date dat = sdf.parse(timestamp);

									SimpleDateFormat outputSdf = new SimpleDateFormat("yyyy.MM.dd");

									String todayStr = outputSdf.format(dat);

									String id1 = dataObj1.getString("id");
									if( dataObj1.has("children"))
									{
										JSONArray dataArr2 = dataObj1.getJSONObject("children").getJSONArray( "data");

										for(int itr1=0; itr1<dataArr2.length() && fetchedUrls.size() < instagramFetchLimit; itr1++)
										{
											JSONObject json2 = dataArr2.getJSONObject(itr1);

											json2.getString("id");
											if (json2.getString("media_type").equals("IMAGE")) {
												String media_url = json2.getString("media_url");
												if (fetchedUrls.contains(media_url)) {
													break;
												} else {
													fetchedUrls.add(media_url);
												}

												int[] size = ImageUtils.readImageSize(media_url);
												int width1 = size[0];
												mediaWidths.add(width1);
												int height1 = size[1];
												mediaHeights.add(height1);

												mediaUrls.add(media_url);

												mediaDates.add(todayStr);

												mediaIds.add(id1 + "_" + itr1);
											}
										}
									}
								}
							}
						}
					} else
						hasMore = false;

					// Stops at the fetch limit, when everything the account reported is collected,
					// or when there is no next page.
					if( fetchedUrls.size() >= instagramFetchLimit)
						break;
					if( fetchedUrls.size() >= mediaCount)
						break;
					if( !hasMore)
						break;
				}
			} catch (Exception e) {
				succeeded = false;
				e.printStackTrace();
			}
			return (long) 0;
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
		}

		/**
		 * On failure, shows a toast and finishes the screen. On success, rebuilds the Instagram
		 * source from scratch: each collected URL becomes a Photo whose id is its list index,
		 * which is why other code uses photoId.intValue() as an index into photos.
		 */
		@Override
		public void onPostExecute(Long result) {
			try {
				if (loadingDialog != null)
					loadingDialog.dismiss();
				if (!succeeded) {
					Toast.makeText(DicaBookSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					if (fetchedUrls == null) {
						Log.d("Instagram", "No Photos Available");
					} else {
						SelectedPhotos.sources.elementAt(4).photos.clear();
						SelectedPhotos.sources.elementAt(4).photoCount = fetchedUrls.size();

						for (int itr=0; itr<fetchedUrls.size(); itr++) {
							Log.d("Instagram", "URL:"+fetchedUrls.get(itr));
							Photo photo = new Photo();
							photo.id = itr;
							photo.mediaId = mediaIds.get(itr);
							photo.url = fetchedUrls.get(itr);
							photo.previewUrl = mediaUrls.get(itr);
							photo.thumbUrl = mediaUrls.get(itr);
							// fileName drops the query string and the first 7 characters of the
							// path and turns slashes into underscores. extension is the text after
							// the last dot of the path without the query.
							photo.fileName = photo.url.split("\\?")[0].substring(7).replace("/","_");
							String[] parts = photo.url.split("\\?");
							photo.extension = parts[0].substring(parts[0].lastIndexOf(".") + 1 );

							photo.width = mediaWidths.get(itr);
							photo.height = mediaHeights.get(itr);
							photo.date = mediaDates.get(itr);

							SelectedPhotos.sources.elementAt( sourceInstagram).photos.add(photo);
						}

						filteredIndices.clear();
						for (int i=0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++)
							filteredIndices.add(i);

						rebuildList( 0);
						instagramLoading = false;
					}
				}
			} catch (Exception e) {

			}
		}

		@Override
		public void onCancelled() {
		}
	}

	// Draws every book page with its selected photos for the preview gallery
	public class GalleryListAdapter extends BaseAdapter {
		/**
		 * Horizontal padding of each page view, 35 dp converted to pixels in the constructor.
		 */
		public int padding = 0;
		public Context context;
		public DicaBookData book;

		public GalleryListAdapter(Context context, DicaBookData book) {
			this.context = context;
			this.book = book;
			padding = FileDownloader.dpToPx(context, 35.0F);
		}

		@Override
		public int getCount() {
			return pageTotal;
		}

		@Override
		public Object getItem(int position) {
			return bookPages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Renders one spread per position into a new ImageView: the slot images in slot order plus
		 * the page size code, passed to ImageUtils.renderPageBitmap.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ImageView view = new ImageView(context);

			BookPage item = bookPages.get(position);

			ArrayList<ImageItem> dataList = new ArrayList<ImageItem>();

			ArrayList<SelectedPhoto> imgSpaceList = new ArrayList<SelectedPhoto>();
			// For each slot, finds the SelectedPhoto placed on this spread and slot, or adds null
			// for an empty slot, so dataList lines up with item.slots.
			for (int i=0; i<item.slots.size(); i++) {
				boolean found = false;
				for (int j=0; j<SelectedPhotos.selected.size(); j++) {
					SelectedPhoto selectedItem = SelectedPhotos.selected.get(j);
					if (selectedItem.page==position && selectedItem.slot==i) {
						found = true;
						imgSpaceList.add(selectedItem);
						break;
					}
				}
				if (!found) {
					imgSpaceList.add(null);
				}
			}
			for (int i=0; i<imgSpaceList.size(); i++) {
				if (imgSpaceList.get(i) == null) {
					dataList.add(null);
				} else {
					SelectedPhoto selectedPhoto = imgSpaceList.get(i);
					ImageItem data = new ImageItem();
					data.lowResolution = selectedPhoto.lowResolution;
					if (selectedPhoto.sourceType == 0) {
						PhotoEntry photo = PhotoStore.getPhoto( selectedPhoto.photoId);
						String filePath = photo.path;
						if(filePath != null) {
							data.path = filePath;
						}
						data.id = photo.id;
						data.fromSns = false;
						data.prepare();
					} else {
						// An SNS selection whose index lies outside the loaded list is drawn as an
						// empty slot.
						if (SelectedPhotos.sources.elementAt(selectedPhoto.sourceType).photos.size() <= selectedPhoto.photoId.intValue()) {
							dataList.add(null);
							continue;
						}
						Photo remotePhoto = SelectedPhotos.sources.elementAt(selectedPhoto.sourceType).photos.elementAt(selectedPhoto.photoId.intValue());
						String filePath = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType] + remotePhoto.fileName;
						if(filePath != null) {
							data.path = filePath;
						}
						data.id = remotePhoto.id;
						data.fromSns = true;
					}
					dataList.add(data);
				}
			}

			// Maps the spread to a background page number from 1 to 8: spread 1 gives 1, spread 8
			// gives 8, spread 9 gives 1 again. Type 7 pages use the background with that
			// pageNumber; type 1 pages use the cover background.
			int calCurrentPage = (((position-1) % 8)+1);
			String pageImage = "";
			for (int p= 0; p<book.bookItem.backgroundItems.size(); p++){
				BackgroundItem pageItem = book.bookItem.backgroundItems.get(p);
				if (item.type==1 && pageItem.type.equals("cover")
						|| item.type==7 && pageItem.type.equals("page") && Integer.parseInt(pageItem.pageNumber) == calCurrentPage) {
					pageImage = book.bookItem.backgroundItems.get(p).layout;
					break;
				}
			}

			boolean pageValuFound = false;
			for (int m = 0; m < bookLayout.pages.size(); m++) {
				for (int n = 0; n < bookLayout.pages.get(m).elements.size(); n++) {
					if ( bookLayout.pages.get(m).elements.get(n).id.equals(pageImage)) {
						String pageValue = bookLayout.pages.get(m).elements.get(n).name;
						pageValuFound = true;
						break;
					}
				}
				if (pageValuFound)
					break;
			}
			String bookSize = book.bookType;
			String bookName = book.title;
			String bookTitle = dicaBook.title;
			// A null or recycled bitmap leaves the view blank but still sized and padded.
			Bitmap bmp = ImageUtils.renderPageBitmap(context, item,  dataList, bookSize );

			if(bmp != null && !bmp.isRecycled()) {
				view.setImageBitmap(bmp);
			}
			view.setAdjustViewBounds(true);

			view.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
			view.setPadding(padding, 0, padding, 0);

			return view;
		}
	}

	// Selects or deselects every photo of a date group
	public static void toggleGroupSelection(DicaBookSelectImageActivity activity, int position) {
		// An empty group does nothing. A checked group is deselected. At maxCount a message is
		// shown. Otherwise the group's photos are added by AutoSelectTask.
		SelectableItem<Integer> header = activity.headerAdapter.getData().get(position);
		if (header.selectedIndices.size() == 0) {
			return;
		}
		if (header.checked) {
			// remove
			header.checked = false;

			PhotoEntry photo = null;
			Photo remotePhoto = null;
			// Reads the rows right after the header, position + 1 to position + size; these are
			// the group's photos because rebuildList adds each group's rows directly after its
			// header.
			for(int i=1; i<=header.selectedIndices.size(); ++i) {
				int photoIndex = activity.headerAdapter.getData().get(position + i).data.intValue();
				int sourceType = activity.sourceType;
				Long key;
				if (sourceType == 0) {
					photo = PhotoStore.photos.elementAt( photoIndex);
					key = photo.id;
				} else {
					remotePhoto = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt( photoIndex);
					key = remotePhoto.id;
				}

				int j = -1;
				for(int k = 0; k<SelectedPhotos.selected.size(); k++) {
					SelectedPhoto selectedItem = SelectedPhotos.selected.get(k);
					if (selectedItem.photoId.equals(key) && selectedItem.sourceType == sourceType) {
						j = k;
						break;
					}
				}

				if (j >= 0) {
					SelectedPhoto selectedItem = SelectedPhotos.selected.get(j);
					if (selectedItem.sourceType == 0) {
						photo.selected = false;
					} else {
						Objects.requireNonNull(remotePhoto);
					}

					SelectedPhotos.remove( SelectedPhotos.selected, selectedItem);
					activity.selectStatus.get(selectedItem.page).set(selectedItem.slot, false);
					// The view is redrawn after each removed photo, not only once at the end.
					if (activity.previewVisible) {
						activity.showPage(selectedItem.page);
						activity.refreshPreviewAdapter();
					} else {
						activity.refreshSelectionStrip();
					}
				}
			}
			activity.refreshRecyclerView();
		} else if (SelectedPhotos.selected.size() == activity.maxCount) {
			activity.showMessageDialog(activity.maxCount +  "장의 사진을 선택해 주십시오.");
		} else {
			// add
			activity.pendingGroup = header;
			// Runs AutoSelectTask's three steps directly on the calling thread instead of through
			// execute(), so the group is processed at once and the dialog can be shown right away.
			activity.remainingFill =  header.selectedIndices.size();
			AutoSelectTask task = activity.new AutoSelectTask();
			task.onPreExecute();
			task.onPostExecute(task.doInBackground());
		}
	}

	// Adds the photos of pendingGroup one after another; stops at a too small photo to ask the user
	public class AutoSelectTask extends AsyncTask<Void, Void, Void> {
		/**
		 * One dialog per task. doInBackground fills it when it stops at a too-small photo, and
		 * onPostExecute shows it.
		 */
		public ImageWarningDialog selectDialog;

		@Override
		public void onPreExecute() {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

			selectDialog = new ImageWarningDialog(DicaBookSelectImageActivity.this);
			selectDialog.fromSns = false;
			selectDialog.pendingPhoto = null;
			// On dismiss, a confirmed photo goes into the first free slot as lowResolution. Either
			// way remainingFill drops by one and a new task continues with the next photo of the
			// group.
			selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog2) {
					ImageWarningDialog warningDialog = (ImageWarningDialog) dialog2;
					if (warningDialog.confirmed) {
						warningDialog.pendingPhoto.selected = true;
						int curRow = 0;
						int curCol = 0;
						boolean findFlag = false;
						for(int a=0; a<selectStatus.size(); a++)
						{
							for (int b=0; b<selectStatus.get(a).size(); b++)
							{
								if( !selectStatus.get(a).get(b) )
								{
									findFlag = true;
									curRow = a;
									curCol = b;
									break;
								}
							}
							if (findFlag)
								break;
						}
						SelectedPhoto item = new SelectedPhoto();
						item.sourceType = 0;
						item.photoId = warningDialog.pendingPhoto.id;
						item.lowResolution = true;
						item.page = curRow;
						item.slot = curCol;
						SelectedPhotos.selected.add(item);
						selectStatus.get(curRow).set(curCol, true);
						boolean notFound = false;
						for(int i = 0; i<selectStatus.get(curRow).size(); i++) {
							if (!selectStatus.get(curRow).get(i)) {
								notFound = true;
								break;
							}
						}
						if (notFound)
							currentPage = curRow;
						else
							currentPage = curRow + 1;
						if (warningDialog.applyToAll) {
							autoMode = true;
						} else {
							autoMode = false;
						}
					}
					remainingFill--;
					AutoSelectTask next = new AutoSelectTask();
					next.onPreExecute();
					next.onPostExecute(next.doInBackground());
				}
			});
		}

		/**
		 * Walks the group from remainingFill, skipping photos already selected, until the group is
		 * done, the book is full or a too-small photo needs a question.
		 */
		@Override
		public Void doInBackground(Void... params) {
			ImageWarningDialog dialog = selectDialog;
			if (SelectedPhotos.selected.size() == maxCount) {
				return null;
			}

			while (remainingFill > 0) {
				ArrayList<Integer> groupIndices = pendingGroup.selectedIndices;
				// remainingFill counts down, so the index runs front to back: in a group of 5,
				// remaining 5 reads entry 0 and remaining 1 reads entry 4. Each entry is a row
				// index whose data is the photo index.
				int photoIndex = groupIndices.get(groupIndices.size() - remainingFill).intValue();
				int id = headerAdapter.getData().get( photoIndex).data.intValue();
				SelectedPhoto item = new SelectedPhoto();
				item.sourceType = sourceType;
				PhotoEntry photo;
				Photo remotePhoto;
				if (sourceType == 0) {
					photo = PhotoStore.photos.elementAt( id);
					item.photoId = photo.id;
					remotePhoto = null;
				} else {
					remotePhoto = SelectedPhotos.sources.elementAt( sourceType).photos.elementAt( id);
					item.photoId = remotePhoto.id;
					photo = null;
				}
				if (SelectedPhotos.indexOf( SelectedPhotos.selected, item) >= 0) {
					remainingFill--;
					continue;
				}

				int imgWidth = 0;
				int imgHeight = 0;
				if (photo != null) {
					if (photo.width == 0 || photo.height == 0) {
						photo.loadSize();
						photo.orientation = ImageUtils.readOrientation(photo.path);
					}
					imgWidth = photo.width;
					imgHeight = photo.height;
					int rotation = FileDownloader.getRotation( photo.path);
					if (90 == rotation || 270 == rotation) {
						if (photo.width>photo.height) {
							imgWidth = photo.height;
							imgHeight = photo.width;
						}
					}
				}
				String imageExt;
				String path;
				long imageSize;
				if (item.sourceType == 0) {
					if (photo.width==0 || photo.height==0)
					{
						photo.loadSize();
						photo.orientation = ImageUtils.readOrientation(photo.path);
					}
					imageExt = photo.extension;
					path = photo.path;
					imageSize = photo.fileSize;
				} else {
					imgWidth = remotePhoto.width;
					imgHeight = remotePhoto.height;
					String targetPath = StoragePaths.sharePlatformDirs[item.sourceType] + remotePhoto.fileName;
					imageExt = remotePhoto.extension;
					path = remotePhoto.url;
					new FileCopyTask(remotePhoto.thumbUrl, targetPath + "_.jpg").execute();
					imageSize = 31457280L;
				}
				if (imgWidth < 0 || imgHeight < 0) {
					imageExt = "UNKNOWN";
				}

				int curRow = 0, curCol = 0;
				boolean findFlag = false;
				for( int j=0; j<selectStatus.size(); j++) {
					for ( int k=0; k<selectStatus.get(j).size(); k++) {
						if( !selectStatus.get(j).get(k) ) {
							findFlag = true;
							curRow = j;
							curCol = k;
							break;
						}
					}
					if ( findFlag) break;
				}
				int minWid = minSizes.get( curRow).get( curCol).first;
				int minHet = minSizes.get( curRow).get( curCol).second;

				// compare with the short side first
				if (imgWidth > imgHeight) {
					int shortSide = imgHeight;
					imgHeight = imgWidth;
					imgWidth = shortSide;
					int shortMin = minHet;
					minHet = minWid;
					minWid = shortMin;
				}

				// only jpg, jpeg, png, heic and heif up to 13000px and 30MB are accepted
				boolean supported = (imageExt.toLowerCase().equals("jpg") || imageExt.toLowerCase().equals("jpeg") || imageExt.toLowerCase().equals("png")
						|| imageExt.toLowerCase().equals("heic") || imageExt.toLowerCase().equals("heif"))
						&& imgWidth <= 13000 && imgHeight <= 13000 && imageSize <= 31457280L;

				// In autoMode every supported photo is placed. lowResolution is set only when the
				// photo is under the slot minimum; unsupported photos are just skipped.
				if (autoMode) {
					if (supported) {
						if (item.sourceType == 0) {
							photo.selected = true;
						} else {
							Objects.requireNonNull(remotePhoto);
						}

						item.page = curRow;
						item.slot = curCol;
						if (imgWidth < minWid || imgHeight < minHet) {
							item.lowResolution = true;
						}
						SelectedPhotos.selected.add( item);
						selectStatus.get(curRow).set(curCol, true);
						boolean notFound = false;
						for (int k = 0; k<selectStatus.get(curRow).size(); k++) {
							if (!selectStatus.get(curRow).get(k)) {
								notFound = true;
								break;
							}
						}
						// A page that is now full moves currentPage to the next spread.
						if (!notFound) {
							curRow++;
						}
						currentPage = curRow;
						remainingFill--;
						if (SelectedPhotos.selected.size() == maxCount) {
							return null;
						}
					} else {
						remainingFill--;
					}
					continue;
				}

				if (supported) {
					if (imgWidth >= minWid && imgHeight >= minHet) {
						if (item.sourceType == 0) {
							photo.selected = true;
						} else {
							Objects.requireNonNull(remotePhoto);
						}

						item.page = curRow;
						item.slot = curCol;
						SelectedPhotos.selected.add( item);
						selectStatus.get(curRow).set(curCol, true);
						boolean notFound = false;
						for (int k = 0; k<selectStatus.get(curRow).size(); k++) {
							if (!selectStatus.get(curRow).get(k)) {
								notFound = true;
								break;
							}
						}
						if (!notFound) {
							curRow++;
						}
						currentPage = curRow;
						remainingFill--;
						if (SelectedPhotos.selected.size() == maxCount) {
							return null;
						}
						continue;
					}
					// A too-small photo stops the walk without decreasing remainingFill; the
					// dismiss listener decreases it after the answer.
					dialog.pendingPhoto = photo;
					dialog.imageWidth = imgWidth;
					dialog.imageHeight = imgHeight;
					dialog.paths.add( path);
					dialog.reasons.add( "LOW");
					dialog.minWidth = minWid;
					dialog.minHeight = minHet;
					return null;
				}
				// Photos with an unsupported format or size are skipped without a question.
				remainingFill--;
			}
			return null;
		}

		/**
		 * Shows the dialog only when the walk stopped at a too-small photo. When the group is done
		 * or the book is full, it resets autoMode, rechecks the group header through its first
		 * row's count and redraws.
		 */
		@Override
		public void onPostExecute(Void result) {
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);
			if (selectDialog.pendingPhoto != null) {
				selectDialog.show();
			}
			if ( remainingFill==0 || SelectedPhotos.selected.size() == maxCount) {
				autoMode = false;
				updateGroupChecked(items.get(pendingGroup.selectedIndices.get(0).intValue()).count);
				refreshRecyclerView();
				if (previewVisible) {
					showPage(currentPage);
					refreshPreviewAdapter();
				} else {
					refreshSelectionStrip();
				}
			}
		}
	}

	// Collects the selected photos per page slot and opens the editor
	public void goToEditScreen() {
		// SNS photos whose local file does not exist yet are passed on in Url_List with their URL
		// and in File_Path with their target path, at matching indices.
		ArrayList<String> response = new ArrayList<String>();
		ArrayList<String> targetFiles = new ArrayList<String>();
		for (int i=0; i<SelectedPhotos.selected.size(); i++) {
			SelectedPhoto item = SelectedPhotos.selected.get(i);
			if (item.sourceType != 0) {
				Photo remotePhoto = SelectedPhotos.sources.elementAt( item.sourceType).photos.elementAt( item.photoId.intValue());
				File file = new File( StoragePaths.sharePlatformDirs[ item.sourceType] + remotePhoto.fileName);
				if (!FileUtils.exists( file)) {
					response.add( remotePhoto.url);
					targetFiles.add( StoragePaths.sharePlatformDirs[ item.sourceType] + remotePhoto.fileName);
				}
			}
		}

		// pageImages is rebuilt as one row per page and one cell per slot: null for a free slot,
		// otherwise the photo's id, path, EXIF rotation and size.
		dicaBook.pageImages.clear();
		for (int pageNo=0; pageNo<selectStatus.size(); pageNo++) {
			ArrayList<ImageItem> row = new ArrayList<ImageItem>();
			CELL:
			for (int cellNo=0; cellNo<selectStatus.get(pageNo).size(); cellNo++) {
				ImageItem cell = new ImageItem();
				if (selectStatus.get(pageNo).get(cellNo)) {
					int acw = 0;
					for( ; acw<SelectedPhotos.selected.size(); acw++) {
						SelectedPhoto selectedItem = SelectedPhotos.selected.get(acw);
						if (selectedItem.page==pageNo && selectedItem.slot==cellNo) {
							if (selectedItem.sourceType == 0) {
								PhotoEntry photo = PhotoStore.getPhoto( selectedItem.photoId);
								if (photo.width==0 || photo.height==0)
								{
									photo.loadSize();
									photo.orientation = ImageUtils.readOrientation(photo.path);
								}
								cell.id = photo.id;
								cell.path = photo.path;
								cell.rotation = FileDownloader.getRotation( cell.path);
								cell.width = photo.width;
								cell.height = photo.height;
							} else {
								Photo remotePhoto = SelectedPhotos.sources.elementAt( selectedItem.sourceType).photos.get( selectedItem.photoId.intValue());
								cell.id = remotePhoto.id;
								cell.path = StoragePaths.sharePlatformDirs[ selectedItem.sourceType] + remotePhoto.fileName;
								cell.rotation = FileDownloader.getRotation( remotePhoto.url);
								cell.width = remotePhoto.width;
								cell.height = remotePhoto.height;
							}
							cell.label = String.valueOf(cell.id); // the name the photo is stored under (id.ext)
							break;
						}
					}
					// A slot marked taken with no matching SelectedPhoto is left out of the row
					// rather than added as null, which makes that row shorter than its slot count.
					if (acw >= SelectedPhotos.selected.size()) {
						continue CELL;
					}
				} else {
					cell = null;
				}
				row.add( cell);
			}
			dicaBook.pageImages.add( row);
		}

		Intent intent = new Intent(this, DicaBookMakeProductActivity.class);
		intent.putExtra("DicaBook", dicaBook);
		intent.putExtra("Layout", bookLayout);
		intent.putExtra("Url_List", response);
		intent.putExtra("File_Path", targetFiles);
		startActivity(intent);
		// This screen is finished, so returning from the editor does not come back here.
		finish();
		overridePendingTransition(0, 0);
	}

}
