/*
 * Lets the user fill the frame slots of a multi-page long sticker design with photos, either from
 * the device photo store or from one of the SNS photo sources, and then passes the filled design
 * on to the product screen. Startup runs in stages: onCreate builds one slot flag and one minimum
 * size per frame, loadCheckHandler waits for the photo counts to match, sizeCheckHandler waits for
 * the layout, and loadGalleryList clicks an album row so loadItems fills the grid. Every placement
 * goes into the shared SelectedPhotos.selected list with a page and slot, marks that slot in
 * selectStatus and raises the photo's selectCount. Removals undo all three. Photos with an
 * unsupported format, too many pixels, too large a file or too small a size for the target slot
 * are routed through ImageWarningDialog. moveToProduct turns the slot grid into
 * longSticker.selectedFrames, downloads SNS originals that are missing and starts
 * LongStickerMakeProductActivity.
 */
package fenralix.app.longsticker;

import app.aluminum.util.CoreMathUtil;
import app.aluminum.util.CountTextFormatter;
import app.aluminum.util.ImageHelper;
import app.aluminum.util.ItemGrouper;
import app.aluminum.util.MathHelper;
import app.aluminum.util.ModelNameUtil;
import app.aluminum.util.StringListUtil;
import app.aluminum.util.ThumbnailLoader;
import app.aluminum.util.ViewTextUtil;

import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;
import app.book.model.SelectedPhotos.SelectedPhoto;

import app.config.LongStickerData;
import app.config.PathJoiner;

import app.ixritra.ui.IndexHelper;

import app.photoframe.model.IntPair;
import app.photoframe.model.SelectableItem;

import app.cydavan.ui.AntiAliasPaint;

import app.search.SelPhotoAdapter;

import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import app.upload.ConfirmDialog3;
import app.upload.ImageWarningDialog;
import app.upload.MessageDialog;
import app.upload.ProgressDialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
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

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import fenralix.app.R;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.gallery.BaseHeaderAdapter;
import fenralix.app.gallery.ImageZoomViewerDuplicationActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.pelredor.PelreDorBaseActivity;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.PhotoStore.PhotoEntry;
import fenralix.app.utils.HorizontalListView;
import fenralix.app.utils.OneFlingGallery;

import decoration.DividerDecoration;
import dd.ItemActionListener;
import app.aluminum.util.ProgressTextFormatter;
import app.mivavex.page.ImageItem;
import app.net.RequestParam;
import app.net.ApiParam;
import app.net.InstagramApiClient;

/**
 * Every piece of selection state is a public field, so the anonymous listeners, the inner adapter
 * and the AsyncTask classes all read and write the same values on the activity instance.
 */
@SuppressLint({ "InflateParams", "DefaultLocale" })
public class LongStickerSelectImageActivity extends PelreDorBaseActivity implements View.OnClickListener {

	// Static page list read by onCreate, the preview adapter and moveToProduct. It must already
	// hold at least pageCount pages before onCreate runs, because onCreate reads entry i for each
	// i below longSticker.pages.size().
	public static Vector<LongStickerPage> longStickerPages;

	/** Shows a short message. */
	public void showMessage(String message) {
		// Used by toggleHeader when the selection is already full; it is a short toast rather than
		// the modal dialog that a grid tap shows.
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	// Header whose photo rows AutoSelectTask walks. toggleHeader sets it together with
	// pendingCount just before it starts the task.
	public SelectableItem<Integer> pendingHeader;

	// View references bound in onCreate; the click handlers and refresh methods below assume
	// onCreate has already run.
	public LinearLayout 				listLayout;
	public RelativeLayout imageLayout;
	public LinearLayout 				loadingLayout;
	public LinearLayout 				bottomLayout;
	public LinearLayout 				snsBottomLayout;
	public RelativeLayout 				subPhoneLayout;
	public RecyclerView recyclerView;

	// Created once by refreshList over the items list itself, so later changes to items reach the
	// screen through notifyDataSetChanged rather than through a new adapter.
	public BaseHeaderAdapter<SelectableItem<Integer>> adapter;

	// Number of select-all candidates: photoCount of the current SNS source, every local photo, or
	// the photo count of the chosen album. The btnAllSelect case sets it, and it bounds every
	// selectAllFrom call.
	public int selectTotal;
	// Album id from the tapped album row's tag; -1 stands for the all-photos row.
	public int galleryIndex;
	public PhotoStore.PhotoAlbum selectedGallery;
	// Design read from the intent. Its page count becomes pageCount and its imageCount becomes
	// imageLimit, and moveToProduct fills its selectedFrames before passing it on.
	public LongStickerData longSticker;
	public RelativeLayout previewLayout;
	public RelativeLayout previewToggle;
	// Paged preview of the design pages, fed by galleryAdapter; its selection listener keeps
	// currentPage and the page arrows in step.
	public OneFlingGallery gallery;
	public SelectImageGalleryAdapter galleryAdapter;

	public TextView pageTitleView;
	// Preview page index, 0-based. showPage clamps it only at the top, to pageCount - 1.
	public int currentPage = 0;
	public int pageCount = 0;

	// Refreshes after a selection change go to refreshPreview when this is true and to
	// refreshSelectedList when it is false.
	public boolean previewVisible = true; //현재 화면(미리보기 열림/닫힘)을 알려줌
	public TextView detailTitleView;

	// Set when the user ticks apply-to-all in selectAllFrom's warning dialog. The next
	// selectAllFrom call then places the remaining photos in one batch loop with no dialogs and
	// clears the flag.
	public boolean autoSelecting = false;
	// Records whether the last selectAllFrom warning dialog was confirmed. In batch mode it
	// decides whether photos below the slot minimum are accepted.
	public boolean lastSelectionOk = false;

	// Maximum number of placements, taken from longSticker.imageCount; a selected list of this
	// size counts as full. A value of 1 hides the header select-all icon and turns off header
	// long-press.
	public int imageLimit;

	/* Loading Variables */
	public int nextIndex = 0;
	// Cleared while an ImageDownloadTask runs and set again in its onPostExecute; taps on photo
	// cells are ignored in between.
	public boolean clickable = true;
	// True until loadGalleryList has clicked the all-photos row once.
	public boolean firstLoad = true;
	// True while the source picker panel is open; tapping the title or the phone button toggles
	// it.
	public boolean snsExpanded = false;
	// Set by a header long-press and cleared by the next photo long-click, which then skips
	// opening the zoom viewer that one time.
	public boolean suppressClick = false;
	// Photos of pendingHeader that AutoSelectTask has not examined yet. The task reads position
	// size - pendingCount of the header's selectedIndices, so the count must only go down.
	public int pendingCount = 0;
	// When true, AutoSelectTask accepts photos below the slot minimum without asking and marks
	// them lowResolution. The warning dialog's apply-to-all sets it, and the end of a walk clears
	// it.
	public boolean lowDimensionMode = false;

	// While true, loadItems sets selectCount to zero for each local photo it lists. It is cleared
	// after the first local load, so later album or sort changes keep the counts.
	public boolean resetIndices = true;
	// Each of these four flags, while true, makes loadItems zero selectCount for one SNS source,
	// and loadItems clears it after that source's first load.
	// This one covers kakaoType, and the next three cover googleType, facebookType and
	// instagramType, in that order.
	public boolean keepGrouping = true;
	public boolean keepInstagramCounts = true;
	public boolean keepFacebookCounts = true;
	public boolean keepOtherCounts = true;

	// Makes the first onResume, which directly follows onCreate, return at once, because the
	// startup handlers load the photos and the album list themselves.
	public boolean skipResume = true;

	/* constants for sns */
	public int kakaoType = 1;
	public int googleType = 2;
	public int facebookType = 3;
	public int instagramType = 4;
	// Request codes for startActivityForResult, matched in onActivityResult: galleryRequest is the
	// zoom viewer, and the other four are the sign-in screens of the SNS sources.
	public int galleryRequest = 10;
	public int kakaoRequest = 21;
	public int googleRequest = 22;
	public int facebookRequest = 23;
	public int instagramRequest = 24;

	// The same value is also the index into SelectedPhotos.sources, and for downloaded files the
	// index into StoragePaths.sharePlatformDirs.
	public int sourceType = 0; // 0 is local 1Kakao 2 Google 3 FB 4 Instagram
	// Flat grid rows: type 1 rows are date headers, and type 2 rows are photos whose data is an
	// index into PhotoStore.photos for local lists or into the current source's photos list
	// otherwise. loadItems rebuilds it.
	public List<SelectableItem<Integer>> items =  new ArrayList<>();

	/* Sorting variables */
	public int sortType = 0;
	// Labels offered by the sort dialog; the tapped position becomes sortType and is passed to
	// loadItems.
	public String[] sortNames = { "\uc0dd\uc131\uc77c \ucd5c\uc2e0\uc21c", "\uc0dd\uc131\uc77c \uc624\ub798\ub41c\uc21c"};

	// Photo indices in display order. For local lists they are PhotoStore.photos positions of the
	// chosen album; loadItems sorts them in place before building the rows.
	public ArrayList<Integer> indices = new ArrayList<Integer>();
	// For each page and each slot, the minimum width (first) and height (second) in pixels a photo
	// must reach to avoid the LOW warning; onCreate computes it in the same shape as selectStatus.
	public ArrayList<ArrayList<IntPair>> sizeRanges = new ArrayList<ArrayList<IntPair>>();

	/* Instagram */
	public int instagramLimit = 96;

	// Keeps the scroll listener from starting a second InstagramMediaLoadTask while one is
	// running.
	public Boolean loadingInstagram = false;
	// Read again from the app's shared preferences by the scroll listener before each further
	// Instagram load.
	public String instagramSession = "";

	// Parallel lists filled by InstagramMediaLoadTask: entry i of the ids, URLs, image URLs,
	// dates, widths and heights all describe the same image, and onPostExecute builds photo i from
	// them. They persist between loads, so later pages add to them.
	public ArrayList<String> instagramIds = new ArrayList<String>();
	public ArrayList<String> instagramUrls = new ArrayList<String>();
	public ArrayList<String> imageUrls = new ArrayList<String>();

	public ArrayList<String> imageDates = new ArrayList<String>();
	public ArrayList<Integer> imageHeights = new ArrayList<Integer>();
	public ArrayList<Integer> imageWidths = new ArrayList<Integer>();


	// After the first call, photos are reloaded and the album list is redrawn only when
	// reloadPhotos returns true.
	@Override
	public void onResume() {
		super.onResume();

		if (skipResume) {
			skipResume = false;
			return;
		}

		if(reloadPhotos()) {
			loadGalleryList();
		}
	}

	// Second startup stage. It posts itself again every 50 ms until imageLayout has a width above
	// zero, then reloads photos, draws the album list, stops the loading handler, hides the
	// loading layout and calls onGalleryReady, in that order.
	public final Handler sizeCheckHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			if (imageLayout.getWidth() <= 0) {
				sizeCheckHandler.sendEmptyMessageDelayed(0, 50);
				return true;
			}

			reloadPhotos();
			loadGalleryList(); //갤러리 리스트 ui 그리기
			loadingHandler.removeMessages(0);
			loadingLayout.setVisibility(View.GONE);
			onGalleryReady();

			return true;
		}
	});


	// First startup stage, posted from onCreate. It polls every 50 ms until the base activity's
	// loaded photo count equals its total count, then hands off to sizeCheckHandler.
	public final Handler loadCheckHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			if (PelreDorBaseActivity.loadedPhotoCount != PelreDorBaseActivity.totalPhotoCount) {
				loadCheckHandler.sendEmptyMessageDelayed(0, 50);
				return true;
			}

			sizeCheckHandler.sendEmptyMessage(0);

			return true;
		}
	});

	// Spinner animation for downloads: each message advances a counter, shows the matching copying
	// frame and posts itself again after 100 ms. ImageDownloadTask starts it and removes its
	// pending messages to stop it, and it stops by itself when imgApplying is not in the current
	// layout.
	public Handler spinnerHandler;
	{
		spinnerHandler = new Handler() {

			int spinnerRotate = 0;
			@Override
			public void handleMessage(Message msg) {

				if (findViewById(R.id.imgApplying) == null) {
					return;
				}

				// The counter wraps from 11 back to 0, so twelve frames at 100 ms each make one
				// 1.2-second turn.
				spinnerRotate++;

				if (spinnerRotate == 12) {
					spinnerRotate = 0;
				}

				switch (spinnerRotate) {
				case 0:
					((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_01);
					break;
				case 1:
					((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_02);
					break;
				case 2:
					((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_03);
					break;
				case 3:
					((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_04);
					break;
				case 4:
					((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_05);
					break;
				case 5:
					((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_06);
					break;
				case 6:
					((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_07);
					break;
				case 7:
					((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_08);
					break;
				case 8:
					((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_09);
					break;
				case 9:
					((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_10);
					break;
				case 10:
					((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_11);
					break;
				case 11:
					((ImageView)findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_12);
					break;

				default:
					break;
				}
				spinnerHandler.sendEmptyMessageDelayed(0, 100);
			}
		};
	}


	public LongStickerSelectImageActivity() {
		super();
		new ArrayList<>();
		new Vector<>();
	}


	// Only the upper bound is clamped: with pageCount 3, showPage(5) selects page 2 and titles it
	// with the number 3. Nothing happens before gallery is bound in onCreate.
	public final void showPage(int index) {
		if (gallery != null) {
			currentPage = index > (pageCount - 1) ? pageCount - 1 : index;
			gallery.setSelection(currentPage);
			// The title is the 1-based page number followed by a fixed suffix.
			pageTitleView.setText((currentPage + 1) + "\uc7a5");
		}
	}

	// The first call creates the page adapter, and later calls ask it to redraw. Each redraw
	// renders every page bitmap again from SelectedPhotos.selected.
	public final void refreshPreview() {

		if (galleryAdapter == null) {

			galleryAdapter = new SelectImageGalleryAdapter(LongStickerSelectImageActivity.this, longSticker);
			gallery.setAdapter(galleryAdapter);
		}
		else {
			galleryAdapter.notifyDataSetChanged();
		}
	}

	// The first call builds the whole grid: adapter, three-column layout, item click, long-click
	// and child-click handlers, header decoration and the scroll listener. Later calls only notify
	// the adapter and return early, so the listeners are attached once.
	public final void refreshList() {

		if (adapter == null) {
			adapter = new BaseHeaderAdapter<SelectableItem<Integer>>(items) {

				@Override
				public void addItemTypes() {
					addItemType(1, R.layout.item_pinned_header);
					addItemType(2, R.layout.item_duplication_data);
				}

				@Override
				public void convert(BaseViewHolder helper, SelectableItem<Integer> item) {

					switch (helper.getItemViewType()) {
					case 1:
						// With a single-photo design, the header's select-all icon is hidden.
						if (imageLimit == 1) {
							helper.getView(R.id.imgAll).setVisibility(View.GONE);
						} else {
							helper.setImageResource(R.id.imgAll, item.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
						}
						helper.setText(R.id.txt_header, item.label);


						break;
					case 2:

						// data is the photo index. The source it points into depends on
						// sourceType, which has to be the same source the current items were built
						// from.
						int photoIndex = (int) item.data;
						PhotoEntry pe = null;
						ImageSources.Photo igp = null;
						Long id = null;
						String path = null;

						// Local cells load a file URI of the stored path; SNS cells load the
						// remote thumbnail URL.
						if (sourceType == 0) {
							pe = PhotoStore.photos.elementAt(photoIndex);
							path = "file://" + pe.path;
							id = pe.id;
						} else {
							igp = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(photoIndex);
							path = igp.thumbnailUrl;
							id = igp.id;
						}

						ArrayList<SelectedPhoto> selectedPhotos = SelectedPhotos.selected;
						int sp = -1;

						for (int i = 0; i < selectedPhotos.size(); i++) {//sp가 -1보다 크면 이미 선택된 사진임
							if (selectedPhotos.get(i).photoId.equals(id) && selectedPhotos.get(i).sourceType == sourceType) {
								sp = i;
								break;
							}
						}

						// Selected cells show the close icon and the fill overlay. The +N badge
						// appears only when the photo holds two or more slots, so a selectCount of
						// 3 shows +3 and a selectCount of 1 shows no badge.
						if (sp >= 0) {
							helper.setVisible(R.id.iv_close,true);
							helper.setVisible(R.id.iv_fill, true);
							//카운트(+2 같은 카운트) 처리
							if(sourceType == 0) {
								if(pe.selectCount <= 1){
									helper.setVisible(R.id.tv_count, false);
								}else{
									helper.setVisible(R.id.tv_count, true);
									helper.setText(R.id.tv_count,"+" + pe.selectCount);
								}
							}else{
								if(igp.selectCount <= 1){
									helper.setVisible(R.id.tv_count, false);
								}else{
									helper.setVisible(R.id.tv_count, true);
									helper.setText(R.id.tv_count,"+" + igp.selectCount);
								}
							}
						} else {
							helper.setVisible(R.id.iv_close,false);
							helper.setVisible(R.id.tv_count, false);
							helper.setVisible(R.id.iv_fill, false);
						}
						// A tap on the close icon is delivered to onItemChildClick instead of
						// onItemClick.
						helper.addOnClickListener(R.id.iv_close);
						imageLoader.displayImage(path, (ImageView) helper.getView(R.id.iv_animal), displayOptions, null);


						break;
					}
				}
			};
			// Vertical grid with three columns.
			recyclerView.setLayoutManager(new GridLayoutManager(LongStickerSelectImageActivity.this, 3, GridLayoutManager.VERTICAL, false));
			recyclerView.addOnItemTouchListener(new OnItemClickListener() {
				@Override
				public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
					super.onItemClick(adapter, view, position);
					// A header row toggles selection of its whole date group. A photo row tries to
					// place that photo in the first empty slot after checking it against the
					// limits below.
					switch (LongStickerSelectImageActivity.this.adapter.getItemViewType(position)) {
						case 1:
							toggleHeader(LongStickerSelectImageActivity.this, position);
							break;
						case 2:

							int photoIndex = (int) LongStickerSelectImageActivity.this.adapter.getData().get(position).data;
							PhotoEntry pe = null;
							ImageSources.Photo igp = null;

							// Photo taps are ignored while a thumbnail download is running.
							if (!clickable)
								break;
							final SelectedPhoto selectedPhoto = new SelectedPhoto();


							selectedPhoto.sourceType = sourceType;

							if (sourceType == 0) {
								pe = PhotoStore.photos.elementAt(photoIndex);
								selectedPhoto.photoId = pe.id;
							} else {
								igp = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(photoIndex);
								selectedPhoto.photoId = igp.id;
							}

							// When the selection is full, a message dialog containing the limit is
							// shown and nothing changes.
							if(SelectedPhotos.selected.size() == imageLimit){
								showMessageDialog(imageLimit + "\uc7a5\uc758 \uc0ac\uc9c4\uc744 \uc120\ud0dd\ud574 \uc8fc\uc2ed\uc2dc\uc624.");
								break;
							}

							String path = null;
							String format = null;
							int width = 0;
							int height = 0;
							long fileAge = 0;

							// Local photos whose size is not known yet are measured here, so the
							// checks below compare real dimensions.
							if (selectedPhoto.sourceType == 0) {
								if (pe.width == 0 || pe.height == 0){
									pe.loadSize();
									pe.orientation = ImageUtils.readOrientation(pe.path);
								}

								width = pe.width;
								height = pe.height;
								format = pe.extension;
								path = pe.path;
								fileAge = pe.fileSize;
							} else {
								width = igp.width;
								height = igp.height;
								format = igp.extension;
								// SNS photos get a fileAge of exactly 31457280, and the SIZE check
								// only fires above that value, so it never fires for them.
								fileAge = 31457280L;
								// The thumbnail is downloaded into the platform directory under
								// the file name plus _.jpg, which is the file the preview draws.
								// path then changes to the remote URL for the warning dialog.
								path = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType] + igp.fileName;
								String dest = MathHelper.concat(path, "_.jpg");

								new ImageDownloadTask(igp.thumbnailUrl, dest).execute();
								path = igp.url;
							}

							// A negative dimension forces the format to UNKNOWN, which sends the
							// photo to the unsupported-format branch.
							if (width < 0 || height < 0) {
								format = "UNKNOWN";
							}

							int j;
							boolean found = false;
							int samplePageIndex = 0;
							int sampleImageIndex = 0;

							// Pages are scanned in order and slots within each page in order for
							// the first empty slot. If every slot is filled, the defaults leave
							// page 0, slot 0.
							for (j = 0; j < selectStatus.size(); j++) {
								for (int k = 0; k < selectStatus.get(j).size(); k++) {
									if (selectStatus.get(j).get(k) == false) {
										samplePageIndex = j;
										sampleImageIndex = k;
										found = true;
										break;
									}
								}
								if (found) {
									break;
								}
							}

							final int targetPage = samplePageIndex;
							final int targetSlot = sampleImageIndex;

							// The minimum size of this particular target slot decides whether the
							// photo draws the LOW warning.
							int minWidth = sizeRanges.get(targetPage).get(targetSlot).first;
							int minHeight = sizeRanges.get(targetPage).get(targetSlot).second;

							int finalWidth = width;
							int finalHeight = height;

							// The dialog is built before any check runs. It is shown only when a
							// reason has been added, and on confirmation its dismiss listener
							// places the photo as low resolution.
							ImageWarningDialog ImgWarningdlg = new ImageWarningDialog(LongStickerSelectImageActivity.this);
							ImgWarningdlg.showApplyAll = true;

							if (selectedPhoto.sourceType == 0) {
								ImgWarningdlg.fromSns = false;
							}else{
								ImgWarningdlg.fromSns = true;
							}
							ImgWarningdlg.minWidth = minWidth;
							ImgWarningdlg.minHeight = minHeight;
							ImgWarningdlg.imageWidth = finalWidth;
							ImgWarningdlg.imageHeight = finalHeight;

							final PhotoEntry finalPe = pe;
							final ImageSources.Photo finalIgp = igp;
							// Confirmation repeats the direct placement but with lowResolution
							// true. Cancelling leaves the selection untouched.
							ImgWarningdlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {

									if (((ImageWarningDialog) dialog).confirmed) {
										if (selectedPhoto.sourceType == 0) {
											finalPe.selected = true;
											finalPe.selectCount ++;
										} else {
											finalIgp.selectCount ++;
										}

										selectedPhoto.page = targetPage;
										selectedPhoto.slot = targetSlot;
										selectedPhoto.lowResolution = true;
										SelectedPhotos.selected.add(selectedPhoto);
										selectStatus.get(targetPage).set(targetSlot, true);

										boolean hasMoreSpace = false;

										for (int k = 0; k < selectStatus.get(targetPage).size(); k++) {
											if(selectStatus.get(targetPage).get(k) == false){
												hasMoreSpace = true;
												break;
											}
										}

										// A filled page moves the preview one page on; for a
										// filled last page, showPage clamps back to that last
										// page.
										if (hasMoreSpace) { //현재 페이지를 미리보기로 바꿈
											currentPage = targetPage;
										} else {
											currentPage = targetPage + 1;
										}

										// On a photo row, count holds its header's position in
										// items, and that header's checked state is recomputed
										// here.
										updateHeaderCheck(items.get(position).count);
										refreshList();

										if (previewVisible) {
											showPage(currentPage);
											refreshPreview();
										} else {
											refreshSelectedList();
										}
									}
								}
							});

							// Checks in order: a case-insensitive extension of jpg, jpeg, png,
							// heic or heif; then width or height above 13000 (HIGH); then file
							// size above 31457280 (SIZE); then smaller than the slot minimum
							// (LOW). Only the first failing reason is recorded. A photo that
							// passes every check is placed at once with no dialog.
							if (format.toLowerCase().equals("jpg") || format.toLowerCase().equals("jpeg") ||
									format.toLowerCase().equals("png") || format.toLowerCase().equals("heic") || format.toLowerCase().equals("heif")) {

								if (width > 13000 || height > 13000) {
									ImgWarningdlg.paths.add(path); //최종 선택 사진 path 넣기
									ImgWarningdlg.reasons.add("HIGH");
								}
								else if (fileAge > 31457280L) {

									ImgWarningdlg.paths.add(path); //최종 선택 사진 path 넣기
									ImgWarningdlg.reasons.add("SIZE");
								}
								else if (width < minWidth || height < minHeight) {
									ImgWarningdlg.paths.add(path); //최종 선택 사진 path 넣기
									ImgWarningdlg.reasons.add("LOW");
								}

								else {

									// Direct placement: raise the count, record page and slot, add
									// to the selection, mark the slot filled, then move the
									// preview and refresh.
									if (selectedPhoto.sourceType == 0) {
										finalPe.selected = true;
										finalPe.selectCount ++;
									} else {
										finalIgp.selectCount ++;
									}

									selectedPhoto.page = targetPage;
									selectedPhoto.slot = targetSlot;
									selectedPhoto.lowResolution = false;
									SelectedPhotos.selected.add(selectedPhoto);
									selectStatus.get(targetPage).set(targetSlot, true);

									boolean hasMoreSpace = false;

									for (int k = 0; k < selectStatus.get(targetPage).size(); k++) {
										if(selectStatus.get(targetPage).get(k) == false){
											hasMoreSpace = true;
											break;
										}
									}

									if (hasMoreSpace) {
										currentPage = targetPage;
									} else {
										currentPage = targetPage + 1;
									}

									updateHeaderCheck(items.get(position).count);
									refreshList();

									if (previewVisible) {
										showPage(currentPage);
										refreshPreview();
									} else {
										refreshSelectedList();
									}
									// Leaves the switch here so the dialog at the end is not shown
									// for a photo that passed.
									break;
								}


							}
							else {
								// Any other extension, including the forced UNKNOWN, is recorded
								// with the PNG reason and shown at once.
								ImgWarningdlg.paths.add(path); //최종 선택 사진 path 넣기
								ImgWarningdlg.reasons.add("PNG");
								ImgWarningdlg.singleImage = true;
								ImgWarningdlg.show();
								break;
							}
							// Reached only after a HIGH, SIZE or LOW reason has been added.
							ImgWarningdlg.singleImage = true;
							ImgWarningdlg.show();

							break;
					}
				}

				// Long-pressing a photo opens the zoom viewer with the display order, the slot
				// flags and the minimum sizes. Its result comes back to onActivityResult under
				// galleryRequest, and local photos are measured first.
				@Override
				public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemLongClick(adapter, view, position);
					if (LongStickerSelectImageActivity.this.adapter.getItemViewType(position) == 2) {

						if (suppressClick) {
							suppressClick = false;
						} else {

							PhotoEntry pe = null;
							int photoIndex = (int) LongStickerSelectImageActivity.this.adapter.getData().get(position).data;
							long nPhotoID = 0;

							if (sourceType == 0) {
								pe = PhotoStore.photos.elementAt(photoIndex);

								nPhotoID = pe.id;

								if (pe.width == 0 || pe.height == 0){
									pe.loadSize();
									pe.orientation = ImageUtils.readOrientation(pe.path);
								}

							}

							Intent intent = new Intent(LongStickerSelectImageActivity.this, ImageZoomViewerDuplicationActivity.class);
							intent.putExtra("FromSNS", sourceType);
							intent.putExtra("IMG_COUNT", imageLimit);
							// The ArrayLists are Serializable, so indices, selectStatus and
							// sizeRanges travel as intent extras; onActivityResult reads an
							// updated SelectStatus back.
							intent.putExtra("ImageList", indices);
							intent.putExtra("SelectStatus", selectStatus);
							intent.putExtra("MinWidHet", sizeRanges);
							intent.putExtra("Sel", photoIndex);

							startActivityForResult(intent, galleryRequest);

						}

					}
				}

				@Override
				public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {

				}

				// Removes one placement of the tapped photo. The search runs from the end of the
				// list, so the placement added most recently goes first; its slot is freed and
				// selectCount drops by one.
				@Override
				public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemChildClick(adapter, view, position);
					if(view.getId() == R.id.iv_close){
						int photoIndex = (int) LongStickerSelectImageActivity.this.adapter.getData().get(position).data;
						PhotoEntry pe = null;
						ImageSources.Photo igp = null;
						Long id = null;
						SelectedPhoto selectedPhoto = null;

						if (sourceType == 0) {
							pe = PhotoStore.photos.elementAt(photoIndex);
							id = pe.id;
						} else {
							igp = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(photoIndex);
							id = igp.id;
						}

						ArrayList<SelectedPhoto> list = SelectedPhotos.selected;

						int sp = -1;

						for (int i = list.size() - 1; i >= 0; i--) { //맨 위 cell삭제해주는 로직입니다
							if (list.get(i).photoId.equals(id) && list.get(i).sourceType == sourceType) {
								sp = i;
								break;
							}
						}



						selectedPhoto = SelectedPhotos.selected.get(sp);
						if (selectedPhoto.sourceType == 0) {
							pe.selectCount--;
							if (pe.selectCount == 0) {
								pe.selected = false;
							}
						} else {
							igp.selectCount --;
						}

						// The entry's page and slot are still read after removal to clear that
						// slot flag, so the next slot search can reuse the slot.
						SelectedPhotos.remove(SelectedPhotos.selected, selectedPhoto);

						selectStatus.get(selectedPhoto.page).set(selectedPhoto.slot, false);


						/* Update photo count for associated header */
						updateHeaderCheck(items.get(position).count);
						refreshList();
						if (previewVisible) {
							// The preview jumps to the page the removed photo was on.
							showPage(selectedPhoto.page);
							refreshPreview();
						}
						else {
							refreshSelectedList();
						}
					}
				}
			});

			// Dividers are switched off; the decoration is used for its header listener, which
			// handles long-press on a header.
			DividerDecoration.Builder builder = new DividerDecoration.Builder(1);
			builder.dividerId = (R.drawable.divider);
			builder.enableDivider = false;

			builder.headerClickListener = new ItemActionListener() {
				@Override
				public void onHeaderClick(View view, int itemType, int position) {

				}

				@Override
				public void onHeaderLongClick(View view, int itemType, int position) {
					// Long-press on a header toggles its group like a tap and sets suppressClick,
					// which the photo long-click handler uses up before doing anything else.
					if(imageLimit != 1){
						suppressClick = true;
						toggleHeader(LongStickerSelectImageActivity.this,position);
					}

				}
			};

			recyclerView.addItemDecoration(builder.build());
			recyclerView.setAdapter(adapter);
		} else {
			// Returning here keeps a new scroll listener from being added on every refresh.
			adapter.notifyDataSetChanged();
			return;
		}

		// 목록 끝까지 스크롤하면 인스타그램 사진을 더 불러옴
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// canScrollVertically(1) returns false at the bottom of the list. More Instagram
				// media is requested only when more than 23 items are listed, with the limit set
				// 100 past the current count; for example, 96 listed items give a limit of 196.
				if (!recyclerView.canScrollVertically(1)) {

					if (sourceType == instagramType && indices.size() > 23) {
						SharedPreferences pref = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
						instagramSession = pref.getString("account_instagram_session", "");
						instagramLimit = indices.size() + 100;

						if (!loadingInstagram) {
							new InstagramMediaLoadTask().execute();
						}
					}
				}
			}
		});
	}
	// Sets a header's checked flag to whether every photo in its group is selected. groupPos is
	// the header's position in items, and selectedIndices holds the item positions of its photos.
	// The loop stops at the first unselected photo, so nCount reaches the group size only when all
	// are selected; an empty group ends up checked.
	public final void updateHeaderCheck(int groupPos) {
		SelectableItem<Integer> group = items.get(groupPos);
		int groupSize = group.selectedIndices.size();
		// search how many images are selected
		int nCount;
		int itemPos;
		for (nCount = 0; nCount < groupSize; nCount++) {
			itemPos = group.selectedIndices.get(nCount);
			int photoIndex;
			int sourceType;
			photoIndex = (int) items.get(itemPos).data;
			// Uses the activity's current sourceType, so the result is only meaningful for headers
			// of the list on screen.
			sourceType = LongStickerSelectImageActivity.this.sourceType;
			PhotoEntry pe = null;
			ImageSources.Photo igp = null;
			Long id = null;
			if (sourceType == 0) {
				pe = PhotoStore.photos.elementAt(photoIndex);
				id = pe.id;
			} else {
				igp = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(photoIndex);
				id = igp.id;
			}
			ArrayList<SelectedPhoto> list = SelectedPhotos.selected;
			int sp = -1;
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).photoId.equals(id) && list.get(i).sourceType == sourceType) {
					sp = i;
					break;
				}
			}
			if (sp < 0) {
				break;
			}
		}
		group.checked = (nCount == group.selectedIndices.size());
	}

	// Maps a position in indices to the row in items holding the same photo index. For example,
	// indices [7, 3] with items [header, photo 7, photo 3] give 2 for position 1. When nothing
	// matches, it returns 0.
	public final int findItemPosition(final int pos) {
		int defaultOne = 0;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).itemType == 2) {
				if (indices.get(pos).equals(items.get(i).data)) {
					defaultOne = i;
					break;
				}
			}
		}
		return defaultOne;
	}

	// Updates the selected-photo strip: a count label of selected over imageLimit wrapped in HTML
	// font colors, an adapter created once with a delete handler, and 300 ms later a width fit of
	// the list from the selected photos and an 80 dp size.
	public final void refreshSelectedList() {

		final HorizontalListView list = (HorizontalListView) findViewById(R.id.selPhotoListView);

		if (findViewById(R.id.txtSelInfo) != null && SelectedPhotos.selected != null) {
			TextView txtSelInfo = (TextView) findViewById(R.id.txtSelInfo);
			StringBuilder buffer = new StringBuilder("<font color='#ffc73c'>");
			ImageHelper.appendListSize(SelectedPhotos.selected, buffer, "</font>\uc7a5 / <font color='#ffffff'>");
			CountTextFormatter.appendAndSetText(buffer, imageLimit, "</font>\uc7a5", txtSelInfo);

			if(selectedPhotoAdapter == null){
				final View.OnClickListener onDeleteClicked = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each delete button carries its SelectedPhoto as its tag.
						SelectedPhoto selPhoto = (SelectedPhoto) v.getTag();
						SelectedPhotos.remove(
								SelectedPhotos.selected,
								selPhoto
						);
						selectStatus.get(selPhoto.page).set(selPhoto.slot, false);
						PhotoEntry pe;
						int sourcetype = selPhoto.sourceType;
						if(sourcetype == 0){//로컬에서 선택한 사진
							pe = PhotoStore.getPhoto(selPhoto.photoId);
							pe.selectCount --;
							if (pe.selectCount == 0) {
								pe.selected = false;
							}
							// loadItems stored the photo's grid row in listPosition, and that
							// row's count gives the header to recheck.
							updateHeaderCheck(items.get(pe.listPosition).count);

						}else{
							// For SNS entries, photoId is used as a position in that source's
							// photos list.
							SelectedPhotos.sources.elementAt(sourcetype).photos.get((selPhoto.photoId).intValue()).selectCount--;
						}

						refreshList();
						refreshSelectedList();
					}
				};

				selectedPhotoAdapter = new SelPhotoAdapter(LongStickerSelectImageActivity.this,
						onDeleteClicked, displayOptions, imageLoader);
				list.setAdapter(selectedPhotoAdapter);
			}
			selectedPhotoAdapter.notifyDataSetChanged();

			// The width fit runs 300 ms later through a new Handler on the main thread.
			Handler handler = new Handler(new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					int nWidth = FileDownloader.dpToPx(LongStickerSelectImageActivity.this, 80.0f);
					ThumbnailLoader.fitListWidth(SelectedPhotos.selected, nWidth, list);
					return true;
				}
			});
			handler.sendEmptyMessageDelayed(0, 300);
		}
	}


	// Handles every tap registered in onCreate, dispatched by view id.
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;

		// The title and the phone button toggle the source picker. Closing it returns to the
		// current source: the album list for local photos, or a simulated tap on the matching SNS
		// button, which rebuilds that source's list.
		case R.id.btnSNSPhone:
		case R.id.txtDetailTitle:
			if (snsExpanded) {
				snsExpanded = false;

				if (sourceType == 0) {
					loadGalleryList();
				} else {
					int nBtnId = R.id.btnSNSKakao;
					if (sourceType == kakaoType) {
						nBtnId = R.id.btnSNSKakao;
					} else if (sourceType == googleType) {
						nBtnId = R.id.btnSNSGoogle;
					} else if (sourceType == facebookType) {
						nBtnId = R.id.btnSNSFacebook;
					} else if (sourceType == instagramType) {
						nBtnId = R.id.btnSNSInstagram;
					} else {
						return;
					}

					View btnSNS = findViewById(nBtnId);
					this.onClick(btnSNS);
				}
			} else {
				subPhoneLayout.setVisibility(View.VISIBLE);
				detailTitleView.setText("\ubaa8\ub4e0 \uc0ac\uc9c4");
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);

				previewToggle.setVisibility(View.GONE);
				previewLayout.setVisibility(View.GONE);
				imageLayout.setVisibility(View.GONE);
				snsBottomLayout.setVisibility(View.VISIBLE);
				snsExpanded = true;
			}

			break;

		// Select-all first counts the candidates, then scans them once, only to collect into one
		// dialog the photos that can never be placed (bad format, HIGH or SIZE). Photos already
		// selected are skipped. Placement itself happens in selectAllFrom(0); LOW is not checked
		// in this scan.
		case R.id.btnAllSelect:

			if (SelectedPhotos.selected.size() >= imageLimit) {
				break;
			}

			selectTotal = 0;
			if (sourceType != 0) {
				selectTotal = SelectedPhotos.sources.elementAt(sourceType).photoCount;
			} else {
				if (galleryIndex < 0) {
					selectTotal = PhotoStore.photos.size();
				} else {
					selectTotal = PhotoStore.countPhotosInAlbum(galleryIndex);
				}
			}

			ImageWarningDialog ImgWarningdlg = new ImageWarningDialog(LongStickerSelectImageActivity.this);
			ImgWarningdlg.showApplyAll = true;

			for(int i = 0; i < selectTotal; i++){
				int sourceType;
				int width = 0;
				int height = 0;
				String format = null;
				String path = null;
				long fileAge = 0;

				Long id = null;
				PhotoEntry pe = null;
				ImageSources.Photo igp = null;

				if (LongStickerSelectImageActivity.this.sourceType == 0) {
					pe = PhotoStore.photos.elementAt(indices.get(i));
					id = pe.id;
					width = pe.width;
					height = pe.height;
					format = pe.extension;
					path = pe.path;
					fileAge = pe.fileSize;
					sourceType = 0;
				} else {
					// SNS candidates are read by loop position directly, while local candidates go
					// through indices. Each SNS candidate also starts its own thumbnail download
					// here.
					igp = SelectedPhotos.sources.elementAt(LongStickerSelectImageActivity.this.sourceType).photos.get(i);
					id = igp.id;
					sourceType = LongStickerSelectImageActivity.this.sourceType;
					width = igp.width;
					height = igp.height;
					format = igp.extension;
					path = StoragePaths.sharePlatformDirs[sourceType] + igp.fileName;
					new ImageDownloadTask(igp.thumbnailUrl, MathHelper.concat(path, "_.jpg")).execute();
					fileAge = 31457280L;
				}

				if (sourceType == 0) {
					ImgWarningdlg.fromSns = false;

				}else{
					ImgWarningdlg.fromSns = true;
				}

				boolean isSelect = false;
				for (int j = 0; j < SelectedPhotos.selected.size(); j++) {//이미 선택된 사진인지 확인
					if (SelectedPhotos.selected.get(j).photoId.equals(id) && SelectedPhotos.selected.get(j).sourceType == sourceType) {
						isSelect = true;
						break;
					}
				}

				if (!isSelect) {

					if (!format.toLowerCase().equals("jpg") && !format.toLowerCase().equals("jpeg") &&
							!format.toLowerCase().equals("png") && !format.toLowerCase().equals("heic") && !format.toLowerCase().equals("heif")) {
						ImgWarningdlg.paths.add(path); //최종 선택 사진 path 넣기
						ImgWarningdlg.reasons.add("PNG");
					}

					else if(width > 13000 || height > 13000) {
						ImgWarningdlg.paths.add(path); //최종 선택 사진 path 넣기
						ImgWarningdlg.reasons.add("HIGH");
					}

					else if (fileAge > 31457280L) {
						ImgWarningdlg.paths.add(path);  //최종 선택 사진 path 넣기
						ImgWarningdlg.reasons.add("SIZE");
					}

					else {
						continue;
					}
				}
			}

			// The collected reasons are shown together before placement starts.
			if(ImgWarningdlg.paths.size() > 0 ){
				ImgWarningdlg.show();
			}

			selectAllFrom(0);
			break;

		// Clears every selection: photo counts and flags, header checks, all slot flags,
		// auto-select state and finally the selected list itself, which has to go last because the
		// first loop reads it. Then the grid and strip are redrawn.
		case R.id.btnAllRemoveSelected:

			for (SelectedPhoto photo : SelectedPhotos.selected) {
				if (photo.sourceType == 0) {
					PhotoEntry pe = PhotoStore.getPhoto(photo.photoId);
					pe.selected = false;
					pe.selectCount = 0;
				} else {
					// For SNS entries, photoId is used as a position in that source's photos list.
					ImageSources.Photo igp = SelectedPhotos.sources.elementAt(photo.sourceType).photos.elementAt(photo.photoId.intValue());
					igp.selectCount = 0;
				}

			}

			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).checked) {
					items.get(i).checked = false;

				}

			}

			for(int j = 0; j< selectStatus.size() ; j++){
				for(int k = 0; k< selectStatus.get(j).size() ; k++){
					selectStatus.get(j).set(k,false);

				}
			}
			autoSelecting = false;
			lastSelectionOk = false;

			SelectedPhotos.selected.clear();
			refreshList();
			refreshSelectedList();

			break;

		// A source with no photos yet opens its sign-in screen, and onActivityResult builds that
		// source's list when it returns. Otherwise the source becomes current, its panels switch
		// over and its list is built here.
		case R.id.btnSNSKakao:
			snsExpanded = false;
			if (SelectedPhotos.sources.elementAt(1).photoCount == 0) {
				Intent intent = new Intent(LongStickerSelectImageActivity.this, NewKaKaoLoginActivity.class);
				startActivityForResult(intent, kakaoRequest);
				overridePendingTransition(0, 0);    // 효과 없애기위한 셋팅
			} else {
				sourceType = kakaoType;
				detailTitleView.setText("\uce74\uce74\uc624\uc2a4\ud1a0\ub9ac");
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				snsBottomLayout.setVisibility(View.GONE);
				indices.clear();
				// The loop's increment is IndexHelper.addIndex, which receives indices and returns
				// the next value of i; the body is empty.
				for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, indices, i, 1)) {
				}

				loadItems(0);
			}

			break;

		// Same flow as the previous case for googleType; the photoCount check reads source slot 2
		// directly.
		case R.id.btnSNSGoogle:
			snsExpanded = false;
			if (SelectedPhotos.sources.elementAt(2).photoCount == 0) {
				Intent intent = new Intent(LongStickerSelectImageActivity.this, GoogleSignInActivity.class);
				startActivityForResult(intent, googleRequest);
				overridePendingTransition(0, 0);    // 효과 없애기위한 셋팅
			} else {
				sourceType = googleType;
				detailTitleView.setText("\uad6c\uae00\ub4dc\ub77c\uc774\ube0c");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);
				indices.clear();
				for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, indices, i, 1)) {
				}

				loadItems(0);
			}

			break;

		case R.id.btnSNSInstagram:
			snsExpanded = false;
			if (SelectedPhotos.sources.elementAt(4).photoCount == 0) {
				Intent intent = new Intent(LongStickerSelectImageActivity.this, InstagramLoginActivity.class);
				startActivityForResult(intent, instagramRequest);
				overridePendingTransition(0, 0);    // 효과 없애기위한 셋팅
			} else {
				sourceType = instagramType;
				detailTitleView.setText("\uc778\uc2a4\ud0c0\uadf8\ub7a8");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);
				indices.clear();
				for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, indices, i, 1)) {
				}

				loadItems(0);
			}
			break;

		case R.id.btnSNSFacebook:
			snsExpanded = false;
			if (SelectedPhotos.sources.elementAt(3).photoCount == 0) {
				Intent intent = new Intent(LongStickerSelectImageActivity.this, FacebookLoginActivity.class);
				startActivityForResult(intent, facebookRequest);
				overridePendingTransition(0, 0);    // 효과 없애기위한 셋팅
			} else {
				sourceType = facebookType;
				detailTitleView.setText("\ud398\uc774\uc2a4\ubd81");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);
				indices.clear();
				for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, indices, i, 1)) {
				}

				loadItems(0);
			}

			break;

		// No selection shows a message. A partial selection asks for confirmation before
		// moveToProduct, and a full one goes straight on.
		case R.id.btnNext: {

			if (SelectedPhotos.selected.size() == 0) {//아무 사진 하나도 선택 안했을때
				MessageDialog dialog = new MessageDialog(LongStickerSelectImageActivity.this, "\uc0ac\uc9c4\uc744 \uc120\ud0dd\ud574 \uc8fc\uc2ed\uc2dc\uc624.");
				dialog.show();
				break;
			} else if (SelectedPhotos.selected.size() != imageLimit) {
				ConfirmDialog3 confirmDlg = new ConfirmDialog3(LongStickerSelectImageActivity.this,
						"\uc0ac\uc9c4\uc774 \uc804\ubd80 \ucc44\uc6cc\uc9c0\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.\n\ud3b8\uc9d1 \ud654\uba74\uc73c\ub85c \uc774\ub3d9\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?", "\uc608", "\uc544\ub2c8\uc624");
				confirmDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						if (((ConfirmDialog3) dialog).confirmed) {
							moveToProduct();
						}
					}
				});
				confirmDlg.show();
			}
			else {
				moveToProduct();
			}

			break;
		}

		// The arrows move one page within 0 to pageCount - 1. showPage selects the page in the
		// gallery, whose listener then updates which arrows are visible.
		case R.id.btnGoPrevPage: {


			if (currentPage > 0) {
				showPage(--currentPage);
			}

			break;
		}

		case R.id.btnGoNextPage: {


			if (currentPage < (pageCount - 1)) {
				showPage(++currentPage);
			}

			break;
		}

		// The choice is kept in sortType, which later album row taps reuse, and the current list
		// is rebuilt with it; only local lists are sorted.
		case R.id.txtSortType: {

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LongStickerSelectImageActivity.this, AlertDialog.THEME_HOLO_LIGHT);
			alertBuilder.setTitle("\uc815\ub82c\ubc29\uc2dd\uc120\ud0dd");
			alertBuilder.setItems(sortNames, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					sortType = which;
					loadItems(sortType);

				}
			});

			AlertDialog sortDialog = alertBuilder.create();
			sortDialog.show();

			break;
		}

		// Switches between the page preview and the selected strip. Opening the preview redraws
		// the pages; closing it refreshes the strip.
		case R.id.btnUpDownPreview: {

			if (previewVisible) {
				previewLayout.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.VISIBLE);
				previewToggle.setBackgroundResource(R.drawable.btn_down);
				previewVisible = false;
			}
			else {
				previewLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.GONE);
				previewToggle.setBackgroundResource(R.drawable.btn_up);
				previewVisible = true;

				refreshPreview();
				break;
			}

			refreshSelectedList();

			break;
		}

		default:
			break;
		}

	}

	/**
	 * 전체 선택: index 번째 사진부터 빈 슬롯에 차례로 채움
	 */
	public void selectAllFrom(int index) {
		// The loading layout is shown only on the first call, and recursive calls with a higher
		// index leave it as it is.
		if (index == 0 && findViewById(R.id.layoutLoading) != null) {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		}

		// Each call makes a new dialog. It is shown only when the current photo is below the slot
		// minimum and batch mode is off.
		final ImageWarningDialog warningDialog = new ImageWarningDialog(this);
		warningDialog.showApplyAll = true;
		// nextIndex carries the position between recursive calls and into the dismiss listener.
		nextIndex = index;

		// When the candidates are used up or the limit is reached on entry, control skips to the
		// final refresh at the end.
		if (index < selectTotal && SelectedPhotos.selected.size() < imageLimit) {
			// Batch mode, entered after apply-to-all: the rest of the candidates are placed in one
			// loop with no dialogs. Photos below the minimum get in only if the last dialog was
			// confirmed.
			if (autoSelecting) {
				boolean acceptLowQuality = lastSelectionOk;
				int total;
				if (sourceType != 0) {
					total = SelectedPhotos.sources.elementAt(sourceType).photoCount;
				} else {
					if (galleryIndex < 0) {
						total = PhotoStore.photos.size();
					} else {
						total = PhotoStore.countPhotosInAlbum(galleryIndex);
					}
				}

				// The loop also stops as soon as the limit is met; for example, with imageLimit 6
				// and 5 already selected, it ends right after the next placement.
				for (int i = nextIndex; i < total && SelectedPhotos.selected.size() < imageLimit; i++) {
					SelectedPhoto selectedPhoto = new SelectedPhoto();
					PhotoEntry pe;
					ImageSources.Photo igp;
					int width;
					int height;
					String format;
					long fileAge;

					if (sourceType == 0) {
						pe = PhotoStore.photos.elementAt(indices.get(i));
						width = pe.width;
						height = pe.height;
						selectedPhoto.sourceType = 0;
						selectedPhoto.photoId = pe.id;
						format = pe.extension;
						fileAge = pe.fileSize;
						igp = null;
					} else {
						igp = SelectedPhotos.sources.elementAt(sourceType).photos.get(i);
						width = igp.width;
						height = igp.height;
						selectedPhoto.sourceType = sourceType;
						selectedPhoto.photoId = igp.id;
						format = igp.extension;
						fileAge = 31457280L;
						pe = null;
					}

					boolean found = false;
					int samplePageIndex = 0;
					int sampleImageIndex = 0;

					for (int k = 0; k < selectStatus.size(); k++) {
						for (int l = 0; l < selectStatus.get(k).size(); l++) {
							if (selectStatus.get(k).get(l) == false) {
								samplePageIndex = k;
								sampleImageIndex = l;
								found = true;
								break;
							}
						}
						if (found) {
							break;
						}
					}

					int minWidth = sizeRanges.get(samplePageIndex).get(sampleImageIndex).first;
					int minHeight = sizeRanges.get(samplePageIndex).get(sampleImageIndex).second;

					// SelectedPhotos.contains keeps batch mode from placing a photo that is
					// already selected.
					if (!SelectedPhotos.contains(SelectedPhotos.selected, selectedPhoto)
							&& (format.toLowerCase().equals("jpg") || format.toLowerCase().equals("jpeg")
							|| format.toLowerCase().equals("png") || format.toLowerCase().equals("heic")
							|| format.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000
							&& (fileAge <= 31457280L && (acceptLowQuality || width >= minWidth && height >= minHeight))) {
						if (sourceType == 0) {
							pe.selected = true;
							pe.selectCount++;
						} else {
							igp.selectCount++;
						}
						selectedPhoto.page = samplePageIndex;
						selectedPhoto.slot = sampleImageIndex;
						// lowResolution is true only for photos below the minimum that got in
						// through acceptLowQuality.
						selectedPhoto.lowResolution = width < minWidth || height < minHeight;
						SelectedPhotos.selected.add(selectedPhoto);
						selectStatus.get(samplePageIndex).set(sampleImageIndex, true);
						currentPage = samplePageIndex;
						showPage(samplePageIndex);
					}
					// The header check is recomputed for every examined photo, placed or not.
					updateHeaderCheck(items.get(findItemPosition(i)).count);
				}
				refreshList();
				if (previewVisible) {
					refreshPreview();
				} else {
					refreshSelectedList();
				}
				if (findViewById(R.id.layoutLoading) != null) {
					findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				}
				loadingHandler.removeMessages(0);
				autoSelecting = false;
				return;
			}

			// Single-step mode: one photo is examined per call. Placing or skipping it recurses
			// with the next index, so each photo handled without a dialog adds one nested call
			// until a dialog, the limit or the end.
			final SelectedPhoto selectedPhoto = new SelectedPhoto();
			int width;
			int height;
			long fileAge;
			ImageSources.Photo igp;
			PhotoEntry pe;
			String format;
			String path;

			if (sourceType == 0) {
				pe = PhotoStore.photos.elementAt(indices.get(nextIndex));
				selectedPhoto.photoId = pe.id;
				selectedPhoto.sourceType = 0;
				if (pe.width == 0 || pe.height == 0) {
					pe.loadSize();
					pe.orientation = ImageUtils.readOrientation(pe.path);
				}
				width = pe.width;
				height = pe.height;
				format = pe.extension;
				path = pe.path;
				fileAge = pe.fileSize;
				igp = null;
			} else {
				igp = SelectedPhotos.sources.elementAt(sourceType).photos.get(nextIndex);
				selectedPhoto.photoId = igp.id;
				selectedPhoto.sourceType = sourceType;
				width = igp.width;
				height = igp.height;
				format = igp.extension;
				path = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType] + igp.fileName;
				fileAge = 31457280L;
				pe = null;
			}
			warningDialog.fromSns = selectedPhoto.sourceType != 0;

			boolean found = false;
			int samplePageIndex = 0;
			int sampleImageIndex = 0;

			for (int k = 0; k < selectStatus.size(); k++) {
				for (int l = 0; l < selectStatus.get(k).size(); l++) {
					if (selectStatus.get(k).get(l) == false) {
						samplePageIndex = k;
						sampleImageIndex = l;
						found = true;
						break;
					}
				}
				if (found) {
					break;
				}
			}

			final int targetPage = samplePageIndex;
			final int targetSlot = sampleImageIndex;
			int minWidth = sizeRanges.get(targetPage).get(targetSlot).first;
			int minHeight = sizeRanges.get(targetPage).get(targetSlot).second;

			// Already selected: skip. Bad format or over the size caps: skip without a dialog.
			// Fits the slot: place and recurse. Below the minimum: ask through the dialog.
			if (!SelectedPhotos.contains(SelectedPhotos.selected, selectedPhoto)) {
				if ((format.toLowerCase().equals("jpg") || format.toLowerCase().equals("jpeg") || format.toLowerCase().equals("png")
						|| format.toLowerCase().equals("heic") || format.toLowerCase().equals("heif")) && width <= 13000
						&& height <= 13000 && fileAge <= 31457280L) {
					if (width >= minWidth && height >= minHeight) {
						if (selectedPhoto.sourceType == 0) {
							pe.selected = true;
							pe.selectCount++;
						} else {
							igp.selectCount++;
						}
						selectedPhoto.page = targetPage;
						selectedPhoto.slot = targetSlot;
						selectedPhoto.lowResolution = false;
						SelectedPhotos.selected.add(selectedPhoto);
						selectStatus.get(targetPage).set(targetSlot, true);
						currentPage = targetPage;
						showPage(targetPage);
						updateHeaderCheck(items.get(findItemPosition(nextIndex)).count);
						// The pre-increment moves past this photo before the end test; for
						// example, selectTotal 5 and nextIndex 4 becomes 5 and ends the run.
						if (++nextIndex >= selectTotal || SelectedPhotos.selected.size() >= imageLimit) {
							refreshList();
							if (previewVisible) {
								refreshPreview();
							} else {
								refreshSelectedList();
							}
							if (findViewById(R.id.layoutLoading) != null) {
								findViewById(R.id.layoutLoading).setVisibility(View.GONE);
							}
							loadingHandler.removeMessages(0);
							return;
						}
						selectAllFrom(nextIndex);
					} else {
						// The local photo is flagged selected before the dialog is answered; the
						// cancel branch clears the flag again when its selectCount is still 0.
						if (selectedPhoto.sourceType == 0) {
							PhotoStore.photos.elementAt(indices.get(nextIndex)).selected = true;
						}
						// The photo goes into the dialog instead of recursing, which pauses the
						// scan until the dialog is dismissed.
						if (!autoSelecting) {
							warningDialog.minWidth = minWidth;
							warningDialog.minHeight = minHeight;
							warningDialog.imageWidth = width;
							warningDialog.imageHeight = height;
							warningDialog.paths.add(path);
							warningDialog.reasons.add("LOW");
						} else {
							updateHeaderCheck(items.get(findItemPosition(nextIndex)).count);
							if (++nextIndex >= selectTotal || SelectedPhotos.selected.size() >= imageLimit) {
								if (findViewById(R.id.layoutLoading) != null) {
									findViewById(R.id.layoutLoading).setVisibility(View.GONE);
								}
								loadingHandler.removeMessages(0);
							} else {
								selectAllFrom(nextIndex);
							}
						}
					}
				} else {
					// Unsupported or oversized photos are skipped without a dialog.
					updateHeaderCheck(items.get(findItemPosition(nextIndex)).count);
					if (++nextIndex >= selectTotal || SelectedPhotos.selected.size() >= imageLimit) {
						refreshSelectedList();
						refreshList();
						refreshPreview();
						if (findViewById(R.id.layoutLoading) != null) {
							findViewById(R.id.layoutLoading).setVisibility(View.GONE);
						}
						loadingHandler.removeMessages(0);
						return;
					}
					selectAllFrom(nextIndex);
				}
			} else {
				updateHeaderCheck(items.get(findItemPosition(nextIndex)).count);
				if (++nextIndex >= selectTotal || SelectedPhotos.selected.size() >= imageLimit) {
					refreshList();
					if (previewVisible) {
						refreshPreview();
					} else {
						refreshSelectedList();
					}
					if (findViewById(R.id.layoutLoading) != null) {
						findViewById(R.id.layoutLoading).setVisibility(View.GONE);
					}
					loadingHandler.removeMessages(0);
					return;
				}
				selectAllFrom(nextIndex);
			}
			// The dismiss listener resumes the scan. It places the photo as low resolution if
			// confirmed, stores the answer in lastSelectionOk, sets autoSelecting from
			// apply-to-all and calls selectAllFrom with the next index; at the end of the
			// candidates it refreshes and hides the loading layout instead.
			if (warningDialog.paths.size() > 0) {
				warningDialog.show();
				final PhotoEntry finalPe = pe;
				final ImageSources.Photo finalIgp = igp;
				warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						ImageWarningDialog dismissed = (ImageWarningDialog) dialog;
						if (dismissed.confirmed) {
							if (selectedPhoto.sourceType == 0) {
								finalPe.selected = true;
								finalPe.selectCount++;
							} else {
								finalIgp.selectCount++;
							}
							selectedPhoto.page = targetPage;
							selectedPhoto.slot = targetSlot;
							selectedPhoto.lowResolution = true;
							SelectedPhotos.selected.add(selectedPhoto);
							selectStatus.get(targetPage).set(targetSlot, true);
							currentPage = targetPage;
							lastSelectionOk = true;
						} else {
							// Cancelling frees the target slot again.
							selectStatus.get(targetPage).set(targetSlot, false);
							if (selectedPhoto.sourceType == 0 && finalPe.selectCount == 0) {
								finalPe.selected = false;
							}
							lastSelectionOk = false;
						}
						updateHeaderCheck(items.get(findItemPosition(nextIndex)).count);
						int next = ++nextIndex;
						// With apply-to-all, the next call enters batch mode, so the remaining
						// photos get no dialog.
						if (dismissed.applyToAll) {
							autoSelecting = true;
						} else {
							autoSelecting = false;
						}
						if (next < selectTotal) {
							if (SelectedPhotos.selected.size() < imageLimit) {
								selectAllFrom(nextIndex);
								return;
							}
						}
						refreshList();
						if (previewVisible) {
							refreshPreview();
						} else {
							refreshSelectedList();
						}
						if (findViewById(R.id.layoutLoading) != null) {
							findViewById(R.id.layoutLoading).setVisibility(View.GONE);
						}
						loadingHandler.removeMessages(0);
					}
				});
			}
			return;
		}
		// Reached only when the index was already past selectTotal or the limit was already met on
		// entry.
		refreshList();
		if (previewVisible) {
			refreshPreview();
		} else {
			refreshSelectedList();
		}
		if (findViewById(R.id.layoutLoading) != null) {
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
		}
		loadingHandler.removeMessages(0);
	}

	// Only RESULT_OK is handled. From the zoom viewer, the returned slot flags replace
	// selectStatus and the listed headers are rechecked. From a sign-in screen, the matching
	// source becomes current, its indices are built and loadItems(0) draws it; any other request
	// code is ignored.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == galleryRequest) {
				// The whole slot grid is replaced by the viewer's copy, so slot changes made there
				// take effect here.
				selectStatus = (ArrayList) data.getSerializableExtra("SelectStatus");
				refreshList();
				if (previewVisible) {
					refreshPreview();
				} else {
					refreshSelectedList();
				}
				// gridArray lists positions in the adapter's data, and the count of each row found
				// there gives a header to recheck.
				ArrayList gridArray = (ArrayList) data.getSerializableExtra("gridArray");
				for (int i = 0; i < gridArray.size(); i++) {
					updateHeaderCheck(adapter.getData().get((Integer) gridArray.get(i)).count);
				}
			} else {
				if (requestCode == kakaoRequest) {
					sourceType = kakaoType;
					detailTitleView.setText("\uce74\uce74\uc624\uc2a4\ud1a0\ub9ac");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE);
					indices.clear();
					for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, indices, i, 1)) {
					}
				} else if (requestCode == googleRequest) {
					sourceType = googleType;
					detailTitleView.setText("\uad6c\uae00\ub4dc\ub77c\uc774\ube0c");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE);
					indices.clear();
					for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, indices, i, 1)) {
					}
				} else if (requestCode == facebookRequest) {
					sourceType = facebookType;
					detailTitleView.setText("\ud398\uc774\uc2a4\ubd81");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE);
					indices.clear();
					for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, indices, i, 1)) {
					}
				} else {
					if (requestCode != instagramRequest) {
						return;
					}
					sourceType = instagramType;
					detailTitleView.setText("\uc778\uc2a4\ud0c0\uadf8\ub7a8");
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					snsBottomLayout.setVisibility(View.GONE);
					indices.clear();
					for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, indices, i, 1)) {
					}
				}
				loadItems(0);
			}
		}
	}

	// Renders each design page as a half-size bitmap with the selected photos cropped into their
	// frames, for the paged preview. Views are never reused: every getView call builds a new
	// ImageView and a new bitmap.
	public class SelectImageGalleryAdapter extends BaseAdapter {
		public Context context;
		public LongStickerData stickerData;
		public int padding = 0;

		public SelectImageGalleryAdapter(Context context, LongStickerData stickerData) {
			this.context = context;
			this.stickerData = stickerData;
			// 35 dp of horizontal padding on each side of a page.
			this.padding = FileDownloader.dpToPx(context, 35.0f);
		}

		@Override
		public int getCount() {
			// The page count comes from pageCount, which onCreate takes from the design data.
			return pageCount;
		}

		@Override
		public Object getItem(int arg0) {
			return longStickerPages.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			ImageView imageView = new ImageView(context);

			LongStickerPage stickerPage = longStickerPages.get(arg0);

			ArrayList<ImageItem> imageItems = new ArrayList<>();

			ArrayList<SelectedPhoto> sampleSelectedPhoto = new ArrayList<>();

			boolean isValid = false;

			/*
			 * This will fill sampleSelectedPhoto with the selected photos
			 * placed on the current page; empty slots are filled with null
			 */

			for (int i = 0; i < stickerPage.frames.size(); i++) {
				isValid = false;
				for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
					SelectedPhoto sp = SelectedPhotos.selected.get(j);
					// A slot takes the first selected entry with this page and slot; any later
					// entry with the same pair is not drawn.
					if (sp.page == arg0 && sp.slot == i) {
						sampleSelectedPhoto.add(sp);
						isValid = true;
						break;
					}
				}
				if (!isValid) {
					sampleSelectedPhoto.add(null);
				}
			}

			/*
			 * It will fill imageItems based on sampleSelectedPhoto; if there's
			 * no image, null is added to that place
			 */
			for (int i = 0; i < sampleSelectedPhoto.size(); i++) {

				if (sampleSelectedPhoto.get(i) == null) {
					imageItems.add(null);
				} else {
					int sourceType;

					SelectedPhoto selectedPhoto = sampleSelectedPhoto.get(i);

					ImageItem item = new ImageItem();

					item.lowResolution = selectedPhoto.lowResolution;

					if (selectedPhoto.sourceType == 0) {
						PhotoEntry pe = PhotoStore.getPhoto(selectedPhoto.photoId);
						String entryPath = pe.path;
						if (entryPath != null) {
							item.path = entryPath;
						}
						item.id = pe.id;
						item.fromSns = false;
						// Local items are prepared here. SNS items are prepared later, and only if
						// their downloaded file exists.
						item.prepare();
					} else {
						sourceType = selectedPhoto.sourceType;
						// An SNS entry whose photoId lies past the end of its source list is drawn
						// as an empty slot.
						if (SelectedPhotos.sources.elementAt(sourceType).photos.size() <= selectedPhoto.photoId.intValue()) {
							imageItems.add(null);
							continue;
						}

						ImageSources.Photo igp = SelectedPhotos.sources.elementAt(selectedPhoto.sourceType).photos
								.elementAt(selectedPhoto.photoId.intValue());
						String caption = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType] + igp.fileName;
						if (caption != null) {
							item.path = caption;
						}
						item.id = igp.id;
						item.fromSns = true;
					}
					imageItems.add(item);
				}
			}

			// 페이지를 절반 크기 비트맵으로 그림
			float pageWidth = stickerPage.getPageWidth();
			float pageHeight = stickerPage.getPageHeight();
			// The bitmap is half the page size in each direction, and every coordinate below is
			// multiplied by 0.5 to match; a 1000 by 3000 page gives a 500 by 1500 bitmap.
			Bitmap content = Bitmap.createBitmap((int) (pageWidth * 0.5f), (int) (pageHeight * 0.5f), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(content);
			Paint paint = new AntiAliasPaint();
			paint.setColor(Color.parseColor("#dddddd"));
			// Grey background first, then white inset by 2: with border 4 and a 1000-wide page,
			// the white runs from 2 to (int)(996 * 0.5) = 498.
			canvas.drawRect(0.0f, 0.0f, pageWidth, pageHeight, paint);
			paint.setColor(Color.parseColor("#ffffff"));
			float border = 4;
			float inset = (int) (border * 0.5f);
			canvas.drawRect(inset, inset, (int) ((pageWidth - border) * 0.5f), (int) ((pageHeight - border) * 0.5f), paint);

			for (int i = 0; i < imageItems.size(); i++) {
				ImageItem item = imageItems.get(i);
				LongStickerPage.Frame frame = stickerPage.frames.get(i);
				float frameX = frame.x;
				int left = (int) frameX;
				float frameY = frame.y;
				int top = (int) frameY;
				int right = (int) (frameX + frame.width);
				int bottom = (int) (frameY + frame.height);
				// Frame edges are clamped at zero on the left and top only.
				if (left < 0) {
					left = 0;
				}
				if (top < 0) {
					top = 0;
				}
				if (item == null) {
					// 빈 슬롯은 회색으로 채움
					paint.setColor(Color.parseColor("#dddddd"));
					// Shape 0 draws a grey rectangle and shape 1 a filled grey oval; other shapes
					// leave the empty slot undrawn.
					int shape = frame.shape;
					if (shape == 0) {
						canvas.drawRect((int) (left * 0.5f), (int) (top * 0.5f), (int) (right * 0.5f), (int) (bottom * 0.5f),
								paint);
					} else if (shape == 1) {
						paint.setStyle(Paint.Style.FILL);
						RectF oval = new RectF();
						oval.set((int) (left * 0.5f), (int) (top * 0.5f), (int) (right * 0.5f), (int) (bottom * 0.5f));
						canvas.drawArc(oval, 0.0f, 360.0f, true, paint);
					}
				} else {
					if (item.fromSns) {
						// SNS slots draw the downloaded thumbnail, which is stored under the file
						// path plus _.jpg, and item.path is changed to that name.
						item.path = PathJoiner.join(new StringBuilder(), item.path, "_.jpg");
					}
					// While the file is missing the slot stays undrawn. ImageDownloadTask calls
					// refreshPreview when it finishes, which redraws the page once the file
					// exists.
					if (new File(item.path).exists()) {
						item.prepare();
						item.fitToFrame(frame.width, frame.height);
						Bitmap source = FileDownloader.decodeSampledBitmap(item.path, 128, (int) item.rotation);
						if (source != null) {
							// fitToFrame leaves the crop in the image's own width units, and scale
							// converts it to the decoded bitmap; for example, item.width 4000 and
							// a decoded width of 250 give 0.0625, so a crop left of 800 becomes x
							// 50.
							float scale = (float) source.getWidth() / item.width;
							float cropLeft = item.left;
							int cropX = (int) (cropLeft * scale);
							float cropTop = item.top;
							int cropY = (int) (cropTop * scale);
							int cropWidth = (int) ((item.right - cropLeft) * scale);
							int cropHeight = (int) ((item.bottom - cropTop) * scale);
							// The crop rectangle is clipped to the decoded bitmap, and a zero
							// width or height skips drawing.
							if (cropX < 0) {
								cropX = 0;
							}
							if (cropY < 0) {
								cropY = 0;
							}
							if (cropX + cropWidth > source.getWidth()) {
								cropWidth = source.getWidth() - cropX;
							}
							if (cropY + cropHeight > source.getHeight()) {
								cropHeight = source.getHeight() - cropY;
							}
							if (cropWidth != 0 && cropHeight != 0) {
								Bitmap cropped = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
								new Canvas(cropped)
										.drawBitmap(source, new Rect(cropX, cropY, cropX + cropWidth, cropY + cropHeight),
										new Rect(0, 0, cropWidth, cropHeight), paint);
								// The source and crop bitmaps are recycled right after drawing;
								// only the page bitmap is kept.
								source.recycle();
								if (cropped != null) {
									Drawable drawable = new BitmapDrawable(cropped);
									drawable.setBounds((int) (left * 0.5f), (int) (top * 0.5f), (int) (right * 0.5f),
											(int) (bottom * 0.5f));
									drawable.draw(canvas);
									cropped.recycle();
								}
								// 저해상도 사진이면 경고 아이콘을 가운데에 표시
								if (item.lowResolution) {
									// The alert asset is opened twice: once as the drawable that
									// is drawn, and once decoded only for the null check. The icon
									// is a quarter of the slot width, centred in the slot; for
									// example, a 400-wide slot at left 100 gives a 100-pixel icon
									// starting at x 250, which is drawn at 125.
									try {
										AssetManager assets = context.getAssets();
										BufferedInputStream stream = new BufferedInputStream(assets.open("utils/low_dimension_alert.png"));
										Drawable drawable = new BitmapDrawable(stream);
										stream.close();
										InputStream alertStream = assets.open("utils/low_dimension_alert.png");
										Bitmap alert = BitmapFactory.decodeStream(alertStream);
										alertStream.close();
										int slotWidth = right - left;
										int iconSize = slotWidth / 4;
										if (alert != null) {
											int iconX = left + slotWidth / 2 - iconSize / 2;
											int iconY = top + (bottom - top) / 2 - iconSize / 2;
											drawable.setBounds((int) (iconX * 0.5f), (int) (iconY * 0.5f),
													(int) ((iconX + iconSize) * 0.5f), (int) ((iconSize + iconY) * 0.5f));
											drawable.draw(canvas);
											alert.recycle();
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}

			String fallbackPath = null;

			if (longStickerPages.size() > 0 && longStickerPages.get(0).layers.size() > 0) {
				fallbackPath = longStickerPages.get(0).layers.get(0).imagePath;
			}
			if (fallbackPath == null) {
				fallbackPath = StoragePaths.emptyImagePath;
			}

			if (content != null && !content.isRecycled())
				imageView.setImageBitmap(content);

			imageView.setAdjustViewBounds(true);
			// Each page fills the gallery cell, with only the side padding around it.
			Gallery.LayoutParams layout = new Gallery.LayoutParams(
					Gallery.LayoutParams.MATCH_PARENT,
					Gallery.LayoutParams.MATCH_PARENT
			);
			imageView.setLayoutParams(layout);
			imageView.setPadding(padding, 0, padding, 0);

			return imageView;
		}
	}

	// Rebuilds the album rows: row 0 is all photos with album id -1, and the following rows are
	// the albums, each tagged with its id. Tapping a row or its photo sets galleryIndex, fills
	// indices with the matching PhotoStore positions and calls loadItems with the current sort.
	// One row may be tapped in code so the grid shows the previous choice after a rebuild.
	public final void loadGalleryList() {
		listLayout.removeAllViews();

		int galleryCount = PhotoStore.albums.size();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < galleryCount + 1; i++) {

			PhotoStore.PhotoAlbum album;
			View layout = inflater.inflate(R.layout.selgallery_item, null);

			int albumId = -1;
			String path = "";

			// Row 0 shows the total photo count and uses the first album's cover image.
			if (i == 0) {
				((TextView) layout.findViewById(R.id.txtGalleryName)).setText("\ubaa8\ub4e0 \uc0ac\uc9c4");

				final TextView txtTotalCount = (TextView) layout.findViewById(R.id.txtTotalCount);
				final StringBuilder builder = new StringBuilder();
				ViewTextUtil.appendSizeAndSet(PhotoStore.photos, builder, "\uc7a5", txtTotalCount);

				// Errors while loading a cover are ignored, leaving the row without an image.
				if (PhotoStore.albums.size() > 0) {

					album = PhotoStore.albums.elementAt(0);

					try {
						PhotoEntry selectedEntry = PhotoStore.getPhoto(album.coverPhotoId);
						path = "file://" + selectedEntry.path;

						imageLoader.displayImage(path, (ImageView)layout.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
					}

					catch (Exception e) {
					}

					catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
				albumId = -1;
			}
			else {
				album = PhotoStore.albums.elementAt(i - 1);
				albumId = album.id;

				((TextView) layout.findViewById(R.id.txtGalleryName)).setText(album.name);

				final TextView txtTotalCount = (TextView) layout.findViewById(R.id.txtTotalCount);
				ProgressTextFormatter.appendAndSetText(new StringBuilder(), album.photoCount, "\uc7a5", txtTotalCount);

				try {
					PhotoEntry selectedEntry = PhotoStore.getPhoto(album.coverPhotoId);
					path = "file://" + selectedEntry.path;

					imageLoader.displayImage(path, (ImageView)layout.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
				}

				catch (Exception e) {
				}

				catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}

			// The album id tag is read back by both click listeners.
			layout.setTag(Integer.valueOf(albumId));

			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					galleryIndex = (Integer) v.getTag();

					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					snsBottomLayout.setVisibility(View.GONE);

					if (galleryIndex >= 0) {
						selectedGallery = PhotoStore.getAlbum(galleryIndex);
						if (selectedGallery == null) {
							return;
						}

						detailTitleView.setText(selectedGallery.name);
					}
					else {
						detailTitleView.setText("\ubaa8\ub4e0 \uc0ac\uc9c4");
					}

					indices.clear();
					for (int i = 0, nSize = PhotoStore.photos.size(); i < nSize; i++) {
						PhotoEntry photoEntry = PhotoStore.photos.elementAt(i);
						// galleryIndex below zero keeps every photo; otherwise only photos whose
						// albumId matches are kept. For example, albumIds [5, 2, 5] with
						// galleryIndex 5 give indices [0, 2].
						if (galleryIndex < 0 || photoEntry.albumId == galleryIndex) {
							indices.add(i);
						}
					}

					snsExpanded = false;
					sourceType = 0;

					recyclerView.scrollToPosition(0);
					loadItems(sortType);
				}
			});

			// The photo's listener reads its own tag as the album id, so tagAndFind must leave
			// albumId on the view it returns.
			final View photoView = ThumbnailLoader.tagAndFind(
					albumId,
					layout.findViewById(R.id.imgGalleryPhoto),
					layout,
					R.id.imgGalleryPhoto
			);

			photoView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					galleryIndex = (Integer) v.getTag();

					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					snsBottomLayout.setVisibility(View.GONE);

					if (galleryIndex >= 0) {
						selectedGallery = PhotoStore.getAlbum(galleryIndex);
						if (selectedGallery == null) {
							return;
						}

						detailTitleView.setText(selectedGallery.name);
					}
					else {
						detailTitleView.setText("\ubaa8\ub4e0 \uc0ac\uc9c4");
					}

					indices.clear();
					for (int i = 0, nSize = PhotoStore.photos.size(); i < nSize; i++) {
						PhotoEntry photoEntry = PhotoStore.photos.elementAt(i);
						if (galleryIndex < 0 || photoEntry.albumId == galleryIndex) {
							indices.add(i);
						}
					}

					snsExpanded = false;
					sourceType = 0;

					recyclerView.scrollToPosition(0);
					loadItems(sortType);
				}
			});

			// Read as (!firstLoad && galleryIndex >= 0) || i != 0. On the first load, or with
			// galleryIndex -1, row 0 goes through the else branch and is tapped. Any other row is
			// tapped only when its album id equals galleryIndex.
			if (!firstLoad && galleryIndex >= 0 || i != 0) {
				if (albumId == galleryIndex) {
					layout.callOnClick();
				}
			} else {
				layout.callOnClick();
				firstLoad = false;
			}

			// The last row hides its splitter.
			if (i == galleryCount) {
				layout.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
			}

			listLayout.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		}

	}

	//sourceType 0: 로컬, 1: 카카오, 2: 구글, 3: 페이스북, 4: 인스타그램
	public final void loadItems(int sortType) {

		// Rebuilds items from indices. For local photos: sort, then add a header (type 1) each
		// time the date text changes, followed by photo rows (type 2) linked to it. For SNS
		// photos: a flat list of photo rows with no headers. The sortType parameter shadows the
		// field of the same name.
		this.items.clear();
		if(sourceType == 0){

			/* Sorting photos */
			if (sortType == 0) { //생성일 최신순
				// Codes 0 and 1 sort by createdAt, newest or oldest first; 2 sorts by dateText,
				// newest first; any other value falls through to the last branch.
				Collections.sort(indices, new Comparator<Integer>() {
					public int compare(Integer i1, Integer i2) {
						return PhotoStore.photos.elementAt(i2).createdAt.compareTo(PhotoStore.photos.elementAt(i1).createdAt);
					}
				});
			} else if (sortType == 1) { //생성일 오름차순

				Collections.sort(indices, new Comparator<Integer>() {
					public int compare(Integer i1, Integer i2) {
						return PhotoStore.photos.elementAt(i1).createdAt.compareTo(PhotoStore.photos.elementAt(i2).createdAt);
					}
				});
			} else if (sortType == 2) { //촬영일 최신순

				Collections.sort(indices, new Comparator<Integer>() {
					public int compare(Integer i1, Integer i2) {
						return PhotoStore.photos.elementAt(i2).dateText.compareTo(PhotoStore.photos.elementAt(i1).dateText);
					}
				});
			} else {//촬영일 오름차순

				Collections.sort(indices, new Comparator<Integer>() {
					public int compare(Integer i1, Integer i2) {
						return PhotoStore.photos.elementAt(i1).dateText.compareTo(PhotoStore.photos.elementAt(i2).dateText);
					}
				});
			}


			// currentDate starts at -1, so the first visible photo always opens a header.
			String currentDate = "-1";
			int currentYear = 0;
			int nParentIndex = -1;
			String displayDate = "";
			SelectableItem<Integer> header = null;
			for (int i = 0; i < indices.size(); i++) {
				// Photos whose visible is false are left out; null counts as visible.
				if (PhotoStore.photos.elementAt(indices.get(i)).visible == null || PhotoStore.photos.elementAt(indices.get(i)).visible == true) {
					if (resetIndices) {
						PhotoStore.photos.elementAt(indices.get(i)).selectCount = 0;
					}

					String date = PhotoStore.photos.elementAt(indices.get(i)).dateText;

					// Headers follow runs of equal dateText in sorted order, so equal dates that
					// are not next to each other get separate headers.
					if (!currentDate.equals(date)) {

						currentDate = date;

						// The no-date label stays for empty text, for the fixed placeholder value
						// compared here, and for text that splits into fewer than three parts.
						displayDate = "\ucd2c\uc601\uc77c \uc5c6\uc74c";
						if (!currentDate.equals("") && !currentDate.equals("1970.1.1")) {
							// Splits on dots first and falls back to dashes, so both the dotted
							// and the dashed year, month, day forms are read as numbers.
							String[] parts = date.split("\\.");

							if (parts.length < 3) {
								parts = date.split("-");
							}

							if (parts.length >= 3) {
								int nYear = Integer.valueOf(parts[0]);
								int nMonth = Integer.valueOf(parts[1]);
								int nDay = Integer.valueOf(parts[2]);

								String weak = ModelNameUtil.appendFormatted(nYear, nMonth, nDay, new StringBuilder(), "\uc694\uc77c");

								// The year is left out when it equals the previous header's year;
								// currentYear starts at 0, so the first dated header includes it.
								if (currentYear == nYear) {
									displayDate = String.format("%d\uc6d4 %d\uc77c %s", nMonth, nDay, weak);
								} else {
									displayDate = String.format("%d\ub144 %d\uc6d4 %d\uc77c %s", nYear, nMonth, nDay, weak);
								}
								currentYear = nYear;
							}
						}

						// The labels for today and yesterday replace the formatted date.
						if (date.equals(ImageUtils.todayString())) {
							displayDate = "\uc624\ub298";
						} else if (date.equals(ImageUtils.yesterdayString())) {
							displayDate = "\uc5b4\uc81c";
						}

						// Before a new group opens, the previous header's check state is
						// recomputed; the last header's is recomputed after the loop.
						if (nParentIndex != -1) {
							updateHeaderCheck(nParentIndex);
						}

						header = new SelectableItem(Integer.valueOf(0), 1, displayDate);
						items.add(header);
						nParentIndex = items.size() - 1;
					}
					// The photo row carries the header's position as its last argument, and
					// listPosition records the row so a delete from the strip can find its header.
					items.add(new SelectableItem(indices.get(i), 2, displayDate, nParentIndex));
					PhotoStore.photos.elementAt(indices.get(i)).listPosition = items.size()-1;
					if(displayDate != null) {
						// header.selectedIndices is passed to ItemGrouper.addLastIndex here; that
						// list is what updateHeaderCheck, toggleHeader and AutoSelectTask walk.
						ItemGrouper.addLastIndex(this.items, 1, header.selectedIndices);

					}

				}

			}

			if (nParentIndex != -1) {
				updateHeaderCheck(nParentIndex);
			}
			// Counts are reset only on the first local load, so selections survive later album or
			// sort changes.
			resetIndices = false;
		}else{
			for(int i = 0; i<indices.size(); i++){
				if (keepGrouping && sourceType == kakaoType) {
					SelectedPhotos.sources.elementAt(sourceType).photos.get(i).selectCount = 0;
				}
				else if (keepInstagramCounts && sourceType == googleType) {
					SelectedPhotos.sources.elementAt(sourceType).photos.get(i).selectCount = 0;


				}
				else if (keepFacebookCounts && sourceType == facebookType) {
					SelectedPhotos.sources.elementAt(sourceType).photos.get(i).selectCount = 0;

				}
				else if (keepOtherCounts && sourceType == instagramType) {
					SelectedPhotos.sources.elementAt(sourceType).photos.get(i).selectCount = 0;

				}
				items.add(new SelectableItem(indices.get(i), 2, ""));


			}
			if (sourceType == kakaoType) {
				keepGrouping = false;
			} else if (sourceType == googleType) {
				keepInstagramCounts = false;
			} else if (sourceType == facebookType) {
				keepFacebookCounts = false;
			} else if (sourceType == instagramType) {
				keepOtherCounts = false;
			}
		}
		// The grid is refreshed first, then the preview or the strip according to previewVisible;
		// the toggle button becomes visible from the first load on.
		refreshList();

		if (previewVisible) {
			previewLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.GONE);
			previewToggle.setBackgroundResource(R.drawable.btn_up);
			previewToggle.setVisibility(View.VISIBLE);

			refreshPreview();
		} else {
			previewLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.VISIBLE);
			previewToggle.setBackgroundResource(R.drawable.btn_down);
			previewToggle.setVisibility(View.VISIBLE);

			refreshSelectedList();
		}

	}



	// Back asks for confirmation. Confirming opens the design selection, finishes this screen and
	// clears SelectedPhotos.selected; cancelling keeps everything.
	@Override
	public void onBackPressed() {

		ConfirmDialog3 confirmDlg = new ConfirmDialog3(
				LongStickerSelectImageActivity.this,
				"\ud3b8\uc9d1\uc744 \ucde8\uc18c\ud558\uace0\n\ub514\uc790\uc778 \uc120\ud0dd\uc73c\ub85c \uc774\ub3d9\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?",
				"\uc608",
				"\uc544\ub2c8\uc624"
		);
		confirmDlg.show();

		confirmDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (((ConfirmDialog3) dialog).confirmed) {
					Intent intent = new Intent(LongStickerSelectImageActivity.this, LongStickerDesignSelectActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);

					SelectedPhotos.selected.clear();
				}
			}
		});

		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_gallery);

		// Requires a LongStickerData extra under the key LongSticker.
		longSticker = (LongStickerData) getIntent().getSerializableExtra("LongSticker");

		pageCount =  longSticker.pages.size();

		imageLimit = longSticker.imageCount;

		// For every page, one false slot flag and one minimum size per frame, from
		// ImageUtils.minPixelWidth and minPixelHeight with 150 and the page and frame sizes.
		// selectStatus and sizeRanges thus share the page-by-slot shape of longStickerPages.
		for(int i = 0; i < pageCount; i++){

			ArrayList<Boolean> sampleF = new ArrayList<>();
			ArrayList<IntPair> sampleSizes = new ArrayList<>();

			LongStickerPage stickerPage = longStickerPages.get(i);

			for (int j = 0; j < stickerPage.frames.size(); j++) {
				sampleF.add(false);
				int sampleWidth = ImageUtils.minPixelWidth(150, stickerPage.getPageWidth(), stickerPage.getPageHeight(), StoragePaths.defaultSizeCode, stickerPage.frames.get(j).width, StoragePaths.defaultSizeCode);
				int sampleHeight = ImageUtils.minPixelHeight(150, stickerPage.getPageWidth() , stickerPage.getPageHeight(), StoragePaths.defaultSizeCode, stickerPage.frames.get(j).height, StoragePaths.defaultSizeCode);

				IntPair sizePair = new IntPair();
				sizePair.first = sampleWidth;
				sizePair.second = sampleHeight;

				sampleSizes.add(sizePair);
			}

			// selectStatus is only appended to, so it has to be empty when onCreate starts, or
			// page i would not be entry i.
			selectStatus.add(sampleF);
			sizeRanges.add(sampleSizes);

		}

		/* Initialize UI */
		detailTitleView = (TextView) findViewById(R.id.txtDetailTitle);
		detailTitleView.setOnClickListener(this);



		((TextView) findViewById(R.id.txtLeftPageTitle)).setVisibility(View.GONE);
		pageTitleView = (TextView) findViewById(R.id.txtRightPageTitle);

		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);


		listLayout = (LinearLayout) findViewById(R.id.layoutList);
		loadingLayout = (LinearLayout)findViewById(R.id.layoutLoading);
		RelativeLayout layout_bottom = (RelativeLayout) findViewById(R.id.layoutNewLoading);

		snsBottomLayout = (LinearLayout)findViewById(R.id.layoutSNSBottom);
		bottomLayout = (LinearLayout) findViewById(R.id.layoutBottom);
		LinearLayout selectedPhotoLayout = (LinearLayout) findViewById(R.id.selPhotoList);

		ScrollView scrollView = (ScrollView) findViewById(R.id.GalleryList);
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
		if (PhotoStore.photos.size() > 0) {
			detailTitleView.setText("\ubaa8\ub4e0 \uc0ac\uc9c4");
		}



		previewLayout = (RelativeLayout) findViewById(R.id.layoutPreview);
		previewLayout.setVisibility(View.GONE);
		previewToggle = (RelativeLayout) findViewById(R.id.btnUpDownPreview);
		previewToggle.setVisibility(View.GONE);
		previewToggle.setOnClickListener(this);
		gallery = (OneFlingGallery) findViewById(R.id.gallery);

		gallery.setAlwaysDrawnWithCacheEnabled(true);

		// Keeps currentPage and the title in step with swipes and hides the arrow at either end;
		// with a single page, both arrows are hidden.
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int position, long arg3) {

				gallery.clearDisappearingChildren();
				gallery.clearAnimation();

				showPage(position);

				findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
				findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);

				if (position == 0) {
					findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
				}

				if (position == (pageCount - 1)) {
					findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});




		// The empty grid and the preview adapter are built before any data arrives. Then the
		// loading layout is shown, select-all is hidden and load polling starts.
		refreshList();
		refreshPreview();

		snsBottomLayout.setVisibility(View.GONE);
		subPhoneLayout.setVisibility(View.GONE);
		imageLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
		loadCheckHandler.sendEmptyMessageDelayed(0, 50);

	}

	// Header tap. If the header is checked, every placement of each photo in its group is removed.
	// Otherwise AutoSelectTask is started to fill slots from the group, unless the limit is
	// already reached. A group with no photos is ignored, and photo rows are read at position + 1
	// through position + size, so a group's rows must directly follow its header.
	public static void toggleHeader(LongStickerSelectImageActivity activity, int position) {

		SelectableItem<Integer> header = activity.adapter.getData().get(position);
		if(header.selectedIndices.size()==0){
			return;
		}

		if(header.checked){ //전체선택 버튼이 on인 상태를 말함(체크 되어있는 상태)
			header.checked = false;
			PhotoEntry pe = null;
			ImageSources.Photo igp = null;
			for (int i = 1; i <= header.selectedIndices.size(); i++) {
				int photoIndex1 = (int) activity.adapter.getData().get(position + i).data;
				int selectCount;
				Long id = null;
				if (activity.sourceType == 0) {
					pe = PhotoStore.photos.elementAt(photoIndex1);
					selectCount = pe.selectCount;
					id = pe.id;
				} else {
					igp = SelectedPhotos.sources.elementAt(activity.sourceType).photos.elementAt(photoIndex1);
					selectCount = igp.selectCount;
					id = igp.id;
				}

				ArrayList<SelectedPhoto> selectedPhotos = SelectedPhotos.selected;
				int sp = -1;

				for (int j = 0; j < selectedPhotos.size(); j++) {//sp가 -1보다 크면 이미 선택된 사진임
					if (selectedPhotos.get(j).photoId.equals(id) && selectedPhotos.get(j).sourceType == activity.sourceType) {
						sp = j;
						break;
					}
				}

				if (sp >= 0) {//해당 사진이 원래 선택한 사진임
					SelectedPhoto selectedPhoto = SelectedPhotos.selected.get(sp);

					// A photo may hold several slots: one placement is removed per selectCount,
					// each freeing its slot, and the loop stops early when none is left.
					for(int j=0; j< selectCount; j++){
						selectedPhotos = SelectedPhotos.selected;
						sp = -1;
						for (int j2 = 0; j2 < selectedPhotos.size(); j2++) {//sp가 -1보다 크면 이미 선택된 사진임
							if (selectedPhotos.get(j2).photoId.equals(id) && selectedPhotos.get(j2).sourceType == activity.sourceType) {
								sp = j2;
								break;
							}
						}
						if(sp<0){
							break;
						}
						selectedPhoto = SelectedPhotos.selected.get(sp);

						SelectedPhotos.remove(SelectedPhotos.selected, selectedPhoto);
						activity.selectStatus.get(selectedPhoto.page).set(selectedPhoto.slot, false);

					}
					// Once every placement is gone, the count is reset to zero.
					if(selectedPhoto.sourceType == 0){
						pe.selected = false;
						pe.selectCount = 0;
					}else{
						igp.selectCount = 0;
					}
					if(activity.previewVisible){
						activity.showPage(selectedPhoto.page);
						activity.refreshPreview();
					}else{
						activity.refreshSelectedList();
					}
				}
			}
			activity.refreshList();
		} else {
			if (SelectedPhotos.selected.size() == activity.imageLimit) {
				activity.showMessage(activity.imageLimit + "\uc7a5\uc758 \uc0ac\uc9c4\uc744 \uc120\ud0dd\ud574 \uc8fc\uc2ed\uc2dc\uc624.");
			} else if (SelectedPhotos.selected.size() < activity.imageLimit && header.selectedIndices.size() != 0) {
				// The task reads pendingHeader and pendingCount from the activity, so both are set
				// before execute.
				activity.pendingHeader = header;
				activity.pendingCount = header.selectedIndices.size();
				activity.lowDimensionMode = false;
				activity.new AutoSelectTask().execute();
			}
		}
	}

	/**
	 * 헤더에 속한 사진들을 차례로 자동 선택
	 */
	public class AutoSelectTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Warning dialog for a single LOW photo: doInBackground parks that photo in pendingPhoto
		 * and stops, and onPostExecute shows the dialog only in that case.
		 */
		public ImageWarningDialog progressDialog;

		/**
		 * Dismissal resumes the walk. On confirm, the parked photo goes into the first empty slot
		 * as low resolution, and apply-to-all sets lowDimensionMode. Either way pendingCount drops
		 * by one and a new task continues with the next photo.
		 */
		@Override
		public void onPreExecute() {

			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			progressDialog = new ImageWarningDialog(LongStickerSelectImageActivity.this);
			progressDialog.fromSns = false;
			progressDialog.pendingPhoto = null;

			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (((ImageWarningDialog) dialog).confirmed) {

						int samplePageIndex = 0;
						int sampleImageIndex = 0;

						boolean found = false;


						for (int k = 0; k < selectStatus.size(); k++) {
							for (int l = 0; l < selectStatus.get(k).size(); l++) {
								if (selectStatus.get(k).get(l) == false) {
									samplePageIndex = k;
									sampleImageIndex = l;

									found = true;
									break;
								}
							}
							if (found) {
								break;
							}
						}


						PhotoEntry pe = ((ImageWarningDialog) dialog).pendingPhoto;

						pe.selected = true;
						pe.selectCount ++;

						SelectedPhoto selectedPhoto = new SelectedPhoto();
						selectedPhoto.sourceType = sourceType;
						selectedPhoto.photoId = pe.id;

						selectedPhoto.lowResolution = true;

						selectedPhoto.page = samplePageIndex;
						selectedPhoto.slot = sampleImageIndex;

						SelectedPhotos.selected.add(selectedPhoto);

						selectStatus.get(samplePageIndex).set(sampleImageIndex, true);

						if (((ImageWarningDialog) dialog).applyToAll) {
							lowDimensionMode = true; //이후 낮은 해상도의 사진도 그대로 선택
						}
						else{
							lowDimensionMode = false;
						}

					}

					pendingCount--;
					new AutoSelectTask().execute();
				}
			});
		}

		/**
		 * Walks the header's photos from position size - pendingCount; with a group of 5 and
		 * pendingCount 2 it starts at the fourth. Duplicates, unsupported formats, oversized
		 * images and files over the cap are skipped; fitting photos are placed. Without
		 * lowDimensionMode, a photo below the minimum ends the loop.
		 */
		@Override
		public Void doInBackground(Void... params) {

			if (SelectedPhotos.selected.size() != imageLimit) {

				while (pendingCount > 0) {

					int photoIndex;
					int sourceType;
					photoIndex = (int) adapter.getData().get(pendingHeader.selectedIndices.get(pendingHeader.selectedIndices.size() - pendingCount)).data;
					sourceType = LongStickerSelectImageActivity.this.sourceType;

					ImageSources.Photo igp = null;
					PhotoEntry pe = null;

					SelectedPhoto selectedPhoto = new SelectedPhoto();
					selectedPhoto.sourceType = sourceType;
					if (sourceType == 0) {
						pe = PhotoStore.photos.elementAt(photoIndex);
						selectedPhoto.photoId = pe.id;
					} else {
						igp = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(photoIndex);
						selectedPhoto.photoId = igp.id;
					}

					// pre check if it is already duplicated
					if (SelectedPhotos.indexOf(SelectedPhotos.selected, selectedPhoto) >= 0) {
						pendingCount--;
						continue;
					}

					String format = null;
					String path = null;
					long fileAge = 0;

					if (selectedPhoto.sourceType == 0 && (pe.width == 0 || pe.height == 0)) {
						pe.loadSize();
						pe.orientation = ImageUtils.readOrientation(pe.path);
					}
					int width = pe.width;
					int height = pe.height;
					int nRotate = FileDownloader.getRotation(pe.path);
					/* Change width and height */
					if (90 == nRotate ||
							270 == nRotate) {

						// For a rotation of 90 or 270 degrees, a photo stored wider than tall has
						// its sides swapped for the checks; 4000 by 3000 at 90 degrees is checked
						// as 3000 by 4000.
						if (pe.width > pe.height) {
							width = pe.height;
							height = pe.width;
						}
					}

					if (selectedPhoto.sourceType == 0) {
						if (pe.width == 0 || pe.height == 0) {
							pe.loadSize();
							pe.orientation = ImageUtils.readOrientation(pe.path);
						}
						format = pe.extension;
						path = pe.path;
						fileAge = pe.fileSize;
					} else {
						width = igp.width;
						height = igp.height;
						format = igp.extension;
						String localPath = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType] + igp.fileName;
						path = igp.url;
						new ImageDownloadTask(igp.thumbnailUrl, MathHelper.concat(localPath, "_.jpg")).execute();
						fileAge = 31457280L;
					}

					if (width < 0 || height < 0) {
						format = "UNKNOWN";
					}

					boolean found = false;
					int samplePageIndex = 0;
					int sampleImageIndex = 0;

					for (int k = 0; k < selectStatus.size(); k++) {
						for (int l = 0; l < selectStatus.get(k).size(); l++) {
							if (selectStatus.get(k).get(l) == false) {
								samplePageIndex = k;
								sampleImageIndex = l;

								found = true;
								break;
							}
						}
						if (found) {
							break;
						}
					}

					final int minWidth = sizeRanges.get(samplePageIndex).get(sampleImageIndex).first;
					final int minHeight = sizeRanges.get(samplePageIndex).get(sampleImageIndex).second;

					// In this mode, photos below the minimum are accepted but marked
					// lowResolution.
					if (lowDimensionMode) {

						if (format.toLowerCase().equals("jpg") || format.toLowerCase().equals("jpeg") ||
								format.toLowerCase().equals("png") || format.toLowerCase().equals("heic") || format.toLowerCase().equals("heif")) {

							if (width > 13000 || height > 13000) {
								pendingCount--;
							} else if (fileAge > 31457280L) {

								pendingCount--;
							} else {

								if (selectedPhoto.sourceType == 0) {
									pe.selected = true;
									pe.selectCount ++;
								} else {
									igp.selectCount ++;
								}

								if (width < minWidth || height < minHeight) {
									selectedPhoto.lowResolution = true;
								}

								selectedPhoto.page = samplePageIndex;
								selectedPhoto.slot = sampleImageIndex;

								// The list and slot-flag updates are posted through onMainThread
								// instead of being made on this background thread.
								onMainThread(() -> {
								SelectedPhotos.selected.add(selectedPhoto);

								selectStatus.get(selectedPhoto.page).set(selectedPhoto.slot, true);
								});

								pendingCount--;

								// Reaching the limit ends the walk.
								if (SelectedPhotos.selected.size() == imageLimit) {
									break;
								}
							}

						} else {
							pendingCount--;
						}

					} else {
						if (format.toLowerCase().equals("jpg") || format.toLowerCase().equals("jpeg") ||
								format.toLowerCase().equals("png") || format.toLowerCase().equals("heic") || format.toLowerCase().equals("heif")) {

						}
						else {
							pendingCount--;
							continue;
						}

						if (width > 13000 || height > 13000) {
							pendingCount--;
							continue;
						}

						else if (fileAge > 31457280L) {
							pendingCount--;
							continue;
						}

						else if (width < minWidth || height < minHeight) {
							// The photo is parked in the dialog and the loop ends. pendingCount
							// still includes it, so the dismiss listener's decrement moves past
							// it.
							progressDialog.pendingPhoto = pe;
							progressDialog.minWidth = minWidth;
							progressDialog.minHeight = minHeight;
							progressDialog.imageWidth = width;
							progressDialog.imageHeight = height;
							progressDialog.paths.add(path);
							progressDialog.reasons.add("LOW");
							break;
						}

						else {

							if (selectedPhoto.sourceType == 0) {
								pe.selected = true;
								pe.selectCount ++;
							} else {
								igp.selectCount ++;
							}

							if (width < minWidth || height < minHeight) {
								selectedPhoto.lowResolution = true;
							}

							selectedPhoto.page = samplePageIndex;
							selectedPhoto.slot = sampleImageIndex;

							onMainThread(() -> {
							SelectedPhotos.selected.add(selectedPhoto);

							selectStatus.get(selectedPhoto.page).set(selectedPhoto.slot, true);
							});

							pendingCount--;

							if (SelectedPhotos.selected.size() == imageLimit) {
								break;
							}
						}

					}

				}
			}

			return null;
		}

		/**
		 * Hides the loading layout, shows a parked dialog if there is one, and refreshes only when
		 * the walk is finished or the limit is reached; with a dialog pending, the follow-up task
		 * does the refresh.
		 */
		@Override
		public void onPostExecute(Void result) {

			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);

			if (progressDialog.pendingPhoto != null) {
				progressDialog.show();
			}

			boolean enableNext = false;
			if (pendingCount == 0) {
				enableNext = true;
			} else if (SelectedPhotos.selected.size() == imageLimit) {
				enableNext = true;

			}

			if (enableNext) {

				lowDimensionMode = false;
				// The first photo row's count field is the header's position, so that header is
				// rechecked.
				int headerItemIndex = pendingHeader.selectedIndices.get(0);
				updateHeaderCheck(items.get(headerItemIndex).count);


				refreshList();

				if (previewVisible) {
					showPage(currentPage);
					refreshPreview();
				} else {
					refreshSelectedList();
				}
			}
		}
	}

	// Builds longSticker.selectedFrames from the slot grid, one list per page, holding an
	// ImageItem for each filled slot and null for each empty one, then opens the product screen.
	// SNS photos whose original is not on disk are first downloaded on a background thread.
	public void moveToProduct() {

		final ArrayList<String> sampleFrames = new ArrayList<>();

		final ArrayList<String> cmdsBookFrames = new ArrayList<>();


		for (int i = 0; i < SelectedPhotos.selected.size(); i++) {//사용자가 선택한 사진 갯수 만큼 반복
			SelectedPhoto selectedPhoto = SelectedPhotos.selected.get(i);

			if (selectedPhoto.sourceType != 0) {

				ImageSources.Photo igp = SelectedPhotos.sources.elementAt(selectedPhoto.sourceType).photos.elementAt(selectedPhoto.photoId.intValue());

				if (!FileUtils.exists(new File(StoragePaths.sharePlatformDirs[selectedPhoto.sourceType] + igp.fileName))) {//사진 원본 있는 경우 건너 뛰기

					// sampleFrames gets the remote URL and cmdsBookFrames the local target path;
					// entry i of each list forms one download.
					StringBuilder sb = StringListUtil.addAndCreateBuilder(sampleFrames, igp.url).append(StoragePaths.sharePlatformDirs[selectedPhoto.sourceType]);

					CoreMathUtil.appendAndAdd(sb, igp.fileName, cmdsBookFrames);
				}
			}
		}

		longSticker.selectedFrames.clear();
		for (int i = 0; i < selectStatus.size(); i++) {
			final ArrayList<ImageItem> sampleSelectedPhoto = new ArrayList<>();
			for (int j = 0; j < selectStatus.get(i).size(); j++) {
				ImageItem imageItem = new ImageItem();
				if (selectStatus.get(i).get(j)) {
					boolean found = false;
					for (int k = 0; k < SelectedPhotos.selected.size(); k++) {
						SelectedPhoto sp = SelectedPhotos.selected.get(k);
						if (sp.page == i && sp.slot == j) {
							if (sp.sourceType == 0) {

								PhotoEntry pe = PhotoStore.getPhoto(sp.photoId);
								imageItem.id = pe.id;
								imageItem.path = pe.path;
								// Rotation for local photos is read from the file, and the size is
								// measured first if it is not known yet.
								imageItem.rotation = FileDownloader.getRotation(imageItem.path);

								if (pe.width == 0 || pe.height == 0) {
									pe.loadSize();
									pe.orientation = ImageUtils.readOrientation(pe.path);
								}


								imageItem.width = pe.width;
								imageItem.height = pe.height;
							} else {
								ImageSources.Photo igp = SelectedPhotos.sources.elementAt(sp.sourceType).photos.get(sp.photoId.intValue());

								imageItem.id = igp.id;
								imageItem.path = StoragePaths.sharePlatformDirs[sp.sourceType] + igp.fileName;
								// For SNS items, rotation is read from the remote URL.
								imageItem.rotation = FileDownloader.getRotation(igp.url);
								imageItem.width = igp.width;
								imageItem.height = igp.height;
							}

							found = true;
							break;
						}
					}
					// 슬롯이 채워져 있는데 해당 사진이 없으면 이 슬롯은 건너뜀
					if (!found) {
						continue;
					}
				} else {
					// An empty slot is added as null, so each page list keeps one entry per slot,
					// except for filled slots whose photo was not found.
					imageItem = null;
				}
				sampleSelectedPhoto.add(imageItem);
			}
			longSticker.selectedFrames.add(sampleSelectedPhoto);
		}

		if (sampleFrames.size() > 0) { //사진 다운로드 할게 있을 경우
			if (photoLoader != null && !photoLoader.isShowing()) {
				photoLoader.show();
			}

			// Downloads run one after another off the main thread, and the product screen is
			// started from that thread after the last one.
			new Thread(new Runnable() { //백그라운드에서 sampleFrames에 저장한 주소를 기반으로 다운로드

				@Override
				public void run() {
					for (int i = 0; i < sampleFrames.size(); i++) {
						String src = sampleFrames.get(i);
						String dest = cmdsBookFrames.get(i);
						FileDownloader.download(src, dest);

					}

					if (photoLoader != null && photoLoader.isShowing()) {
						photoLoader.dismiss();
					}

					final Intent intent = new Intent(LongStickerSelectImageActivity.this, LongStickerMakeProductActivity.class);
					intent.putExtra("LongSticker", longSticker);
					// ImageCount is the frame count of the first page.
					intent.putExtra("ImageCount", longStickerPages.get(0).frames.size());

					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
				}
			}).start();
		} else { //사진 다운로드 할게 없을 경우
			final Intent intent = new Intent(LongStickerSelectImageActivity.this, LongStickerMakeProductActivity.class);
			intent.putExtra("LongSticker", longSticker);
			intent.putExtra("ImageCount", longStickerPages.get(0).frames.size());

			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
	}



	// Fetch profile info and media list from Instagram
	public class InstagramMediaLoadTask extends
			AsyncTask<URL, Integer, Long> {
		/**
		 * Any exception in the background step clears this flag; onPostExecute then shows a toast
		 * and finishes the activity.
		 */
		public boolean success = true;
		public ProgressDialog progressDialog = null;

		/**
		 * Reads the media count from /me, then /me/media in pages of up to 100, following
		 * paging.next, and collects image URLs, sizes, dates and ids until instagramLimit or the
		 * media count is reached or no next page is left. A carousel album adds each of its IMAGE
		 * children under the album id, an underscore and the child index.
		 */
		@Override
		public Long doInBackground(URL... params) {
			try {
				int media_count = 0;

				List<RequestParam> requestParams = new ArrayList<RequestParam>();
				InstagramApiClient m_client = new InstagramApiClient(instagramSession);

				requestParams.add(new ApiParam("fields", "account_type,id,media_count,username"));

				String result = m_client.request("GET", "/me", requestParams);
				String userId = null;

				// An empty reply leaves media_count at 0; the do-while below still runs its body
				// once.
				if (!result.equals(""))	{
					JSONTokener tokener = new JSONTokener(result);
					JSONObject jsonObject = (JSONObject) tokener.nextValue();

					if (jsonObject.has("id")) {
						userId = jsonObject.getString("id");
					}
					if (jsonObject.has("media_count")) {
						media_count = jsonObject.getInt("media_count");
					}
				}

				requestParams.clear();
				requestParams.add(new ApiParam("limit", String.valueOf(100)));
				requestParams.add(new ApiParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));


				m_client = new InstagramApiClient(instagramSession);
				result = m_client.request("GET", "/me/media", requestParams);

				/* Instagram could return \r and \n characters in the URLs,
				 * specially the media URLs which will cause problems
				 * we remove them
				 */
				result = result.replace("\n", "");
				result = result.replace("\r", "");

				Boolean moreItemsAvailable = false;

				// The next page is fetched before the current one is parsed, so result already
				// holds the next page while jObj is being processed.
				do {
					if (!result.equals("")) {
						result = result.replace("\n", "");
						result = result.replace("\r", "");

						JSONObject jObj = null;

						// A reply that fails to parse leaves jObj null, which ends paging and adds
						// nothing.
						try
						{

							JSONTokener tokener = new JSONTokener(result);
							jObj = (JSONObject) tokener.nextValue();
						}
						catch (Exception e) {

						}

						JSONObject paging = null;

						if (jObj != null) {
							paging = jObj.optJSONObject("paging");
						}
						if (paging != null && paging.has("next")) {
							moreItemsAvailable = true;
							String url = paging.getString("next");
							result = FileDownloader.fetchString(
									LongStickerSelectImageActivity.this, url);

						} else {
							moreItemsAvailable = false;
						}

						int count = 0;

						JSONArray dataAray = null;

						if (jObj!= null) {
							dataAray = jObj.getJSONArray("data");
							count = dataAray.length();

						}


						// Images are added only while instagramUrls is below instagramLimit, which
						// is 96 until the scroll listener raises it.
						if (instagramUrls.size() < instagramLimit) {
							if (dataAray != null) {
								for (int i = 0; i < count; i++) {
									if (instagramUrls.size() >= instagramLimit) {
										break;
									}

									String media_id = dataAray.getJSONObject(i).getString("id");

									// A media id that is already held is skipped and the rest of
									// this page is read; a URL that is already held ends the scan
									// of this page.
									if (instagramIds.contains(media_id)) {
										continue;
									}

									JSONObject media = dataAray.getJSONObject(i);


									String type = media.getString("media_type");

									if (type.equals("IMAGE")) {
										String url = media.getString("media_url");



										if (instagramUrls.contains(url)) {
											break;
										}

										instagramUrls.add(url);


										// Only each image's header is read, to record its
										// width and height.
										int[] size = ImageUtils.readImageSize(url);



										int nWi = size[0];
										imageWidths.add(nWi);

										int nHe = size[1];

										imageHeights.add(nHe);

										imageUrls.add(url);



										String dateStr = media.getString("timestamp");

										// The timestamp, which carries a numeric offset, is
										// rewritten as dotted year, month, day text, the form
										// loadItems splits on dots.
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

										Date currentDate = sdf.parse(dateStr);

										sdf = new SimpleDateFormat("yyyy.MM.dd");

										dateStr = sdf.format(currentDate);

										imageDates.add(dateStr);


										String id = media.getString("id");
										instagramIds.add(id);
									} else if (type.equals("CAROUSEL_ALBUM")) {
										String dateStr = media.getString("timestamp");

										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

										Date currentDate = sdf.parse(dateStr);

										sdf = new SimpleDateFormat("yyyy.MM.dd");

										dateStr = sdf.format(currentDate);

										String id = media.getString("id");

										if (media.has("children")) {

											JSONObject children = media.getJSONObject("children");

											JSONArray datas = children.getJSONArray("data");

											for (int j = 0; j < datas.length(); j++) {
												if (instagramUrls.size() >= instagramLimit) {
													break;
												}

												JSONObject childJSON = datas.getJSONObject(j);

												String subId = childJSON.getString("id");

												String subType = childJSON.getString("media_type");
												if (subType.equals("IMAGE")) {
													String subUrl = childJSON.getString("media_url");


													if (instagramUrls.contains(subUrl)) {
														break;
													}

													instagramUrls.add(subUrl);

													int[] size = ImageUtils.readImageSize(subUrl);

													int nWi = size[0];
													imageWidths.add(nWi);

													int nHe = size[1];
													imageHeights.add(nHe);

													imageUrls.add(subUrl);

													imageDates.add(dateStr);

													instagramIds.add(id + "_" + j);
												}
											}
										}
									}
								}
							}
						}
					} else
						moreItemsAvailable = false;
				} while (instagramUrls.size() < instagramLimit&& (instagramUrls.size() < media_count && moreItemsAvailable));

			} catch (Exception ex) {

				success = false;
				ex.printStackTrace();
			}
			return (long) 0;
		}

		// Called once the background activity has completed
		@Override
		public void onPostExecute(Long l) {
			// On success, the Instagram source's photos are replaced by one Photo per collected
			// URL, with ids 0 to n-1 that match list positions, and then indices and the grid are
			// rebuilt. Exceptions here are ignored.
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (! success) {

					Toast.makeText(LongStickerSelectImageActivity.this, "\uc778\uc2a4\ud0c0\uadf8\ub7a8 \ub85c\uadf8\uc778\uc5d0 \ubb38\uc81c\uac00 \uc788\uc2b5\ub2c8\ub2e4. \uc778\uc2a4\ud0c0\uadf8\ub7a8\uc5d0\uc11c  \ub85c\uadf8\uc778 \uc815\ubcf4\ub97c \ud655\uc778\ud574\uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4",
							Toast.LENGTH_SHORT).show();

					finish();
				} else {
					if (instagramUrls == null) {

						Log.d("Instagram", "No Photos Available");
					} else {
						ImageSources.Photo photo;

						SelectedPhotos.sources.elementAt(instagramType).photos.clear();
						SelectedPhotos.sources.elementAt(instagramType).photoCount = instagramUrls.size();

						for (int i = 0; i < instagramUrls.size(); i++) {
							Log.d("Instagram", "URL:" + instagramUrls.get(i));
							photo = new ImageSources.Photo();

							photo.id = i;
							photo.mediaId = instagramIds.get(i);
							photo.url = instagramUrls.get(i);
							photo.url = imageUrls.get(i);

							photo.thumbnailUrl = imageUrls.get(i);
							// fileName is the URL without its query and without its first seven
							// characters, with every slash turned into an underscore.
							photo.fileName = photo.url.split("\\?")[0].substring(7).replace("/", "_");

							String[] parts = photo.url.split("\\?");

							// The extension is the text after the last dot of the URL without its
							// query.
							photo.extension = parts[0].substring(parts[0].lastIndexOf(".") + 1);

							photo.width = imageWidths.get(i);
							photo.height = imageHeights.get(i);

							photo.date = imageDates.get(i);

							SelectedPhotos.sources.elementAt(instagramType).photos.add(photo);
						}

						indices.clear();
						// indices is built from the current sourceType's list, which is the
						// Instagram list when the scroll listener started this load.
						for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
							indices.add(i);
						}

						loadItems(0);


						loadingInstagram = false;
					}
				}
			}
			catch (Exception e) {

			}
		}

		// Called before the background activity starts executing
		@Override
		public void onPreExecute() {
			// Set before the request starts, so further scrolls do not start another load.
			loadingInstagram = true;

			try {
				progressDialog = new ProgressDialog(LongStickerSelectImageActivity.this);
				progressDialog.show();
			} catch(Exception ex) {

			}
		}

		@Override
		public void onCancelled() {

		}

		@Override
		public void onProgressUpdate(Integer... progress) {

		}
	}

	// Downloads one file to targetPath unless it already exists. While it runs, the apply overlay
	// and spinner are shown and photo taps are blocked; afterwards the preview is redrawn so a
	// newly saved thumbnail appears.
	public class ImageDownloadTask extends AsyncTask<Void, Void, Void> {
		public String sourceUrl;
		public String targetPath;

		public ImageDownloadTask(String url, String path) {
			this.sourceUrl = url;
			this.targetPath = path;
		}


		@Override
		public void onPreExecute() {
			if (findViewById(R.id.applyLayout) != null) {
				findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
			}

			spinnerHandler.sendEmptyMessage(0);
			clickable = false;
		}

		@Override
		public Void doInBackground(Void... arg0) {

			File f_originalFile = new File(targetPath);
			// An existing file is kept as it is, so a thumbnail requested again by later taps or
			// select-all is not downloaded twice.
			if (!f_originalFile.exists()) {
				FileDownloader.download(sourceUrl, targetPath);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			refreshPreview();
			if (findViewById(R.id.applyLayout) != null) {
				findViewById(R.id.applyLayout).setVisibility(View.GONE);
			}

			spinnerHandler.removeMessages(0);
			clickable = true;

			runOnUiThread(new Runnable() {
				public void run() {

				}
			});
		}
	}



}
