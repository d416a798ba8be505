/*
 * Lets the user pick photos to fill the image slots of a calendar product, from the device photo
 * store (source 0) or from four social sources kept in SelectedPhotos.sources (1 to 4). Picks are
 * stored in the static SelectedPhotos.selected list and mirrored in selectStatus, a per-page,
 * per-slot grid of filled flags. Each new pick goes into the first empty slot once it passes the
 * format, 13000-pixel, byte-size and per-slot minimum-resolution checks. sortItems builds the grid
 * from filteredIndices, and CalendarPageAdapter draws each page as a quarter-scale preview. At
 * startup, onCreate builds the slot grids, then two handlers poll until the photo scan ends and
 * the grid is measured, and goToEditor finally turns the picks into product.pages.
 */
package fenralix.app.newcalendar.newcalendar_s8;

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

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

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
import fenralix.app.newcalendar.CalendarPage;
import fenralix.app.pelredor.PelreDorBaseActivity;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.utils.HorizontalListView;
import fenralix.app.utils.OneFlingGallery;

import app.net.ApiParam;
import calendarlayout.LayoutInfo;
import calendar.CalendarImage;
import calendar.CalendarProduct;
import photo.db.PhotoSelectDbAdapter;
import dd.ItemActionListener;
import app.upload.ConfirmDialog3;
import app.upload.ImageWarningDialog;
import app.upload.ProgressDialog;
import decoration.DividerDecoration;
import app.cydavan.ui.AntiAliasPaint;
import app.aluminum.util.CountTextFormatter;
import app.aluminum.util.ImageHelper;
import app.aluminum.util.ItemGrouper;
import app.aluminum.util.MathHelper;
import app.aluminum.util.CoreMathUtil;
import app.aluminum.util.FileRegistry;
import app.aluminum.util.ThumbnailLoader;
import app.aluminum.util.StringListUtil;
import app.aluminum.util.ViewTextUtil;
import app.aluminum.util.ModelNameUtil;
import app.net.RequestParam;
import app.ixritra.ui.IndexHelper;
import app.net.InstagramApiClient;
import app.aluminum.util.ProgressTextFormatter;
import app.photoframe.model.IntPair;
import app.photoframe.model.SelectableItem;
import app.config.PathJoiner;
import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;
import app.mivavex.page.ImageItem;
import restore.RestoreSelectionListener;
import app.search.SelPhotoAdapter;
import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import common.CalendarUtils;
import app.storage.StoragePaths;
import text.NumberFormatter;
import text.TextBuilder;
import util.ListFactory;

/**
 * The screen's state lives in public fields shared by the activity, its inner tasks and the static
 * toggleHeader. The slot grid selectStatus and minWHList are indexed [page][slot] and must keep
 * the same shape.
 */
public class CalendarS8_SelectImageActivity extends PelreDorBaseActivity implements View.OnClickListener {
	/**
	 * Static page list read by index in onCreate and in CalendarPageAdapter.getView. It must hold
	 * at least product.pageCount pages before this activity is created.
	 */
	public static Vector<CalendarPage> calendarPages;
	/**
	 * Header whose photos SelectionTask is selecting. toggleHeader sets it before each run, and
	 * SelectionTask reads its selectedIndices on every pass.
	 */
	public SelectableItem<Integer> selectHeader;
	public LinearLayout layoutList;
	public LinearLayout layoutLoading;
	public LinearLayout layoutSnsBottom;
	public LinearLayout layoutBottom;
	public TextView titleText;
	public RelativeLayout layoutSubPhone;
	public RecyclerView recyclerView;
	public RelativeLayout layoutImage;
	/**
	 * Created once by the first refreshAdapter call over displayItems. Later calls only notify it,
	 * so displayItems must be changed in place and never replaced.
	 */
	public BaseHeaderAdapter<SelectableItem<Integer>> adapter;
	/**
	 * Number of photos in the current source or album, set by btnAllSelect. autoSelect stops when
	 * loadingCnt reaches it.
	 */
	public int selectTotal;
	/**
	 * Album shown for source 0. A negative value means all photos, and the "all photos" row in
	 * toggleAlbumList carries -1 as its tag.
	 */
	public int selectedAlbumId;
	public PhotoStore.PhotoAlbum currentAlbum;
	public CalendarProduct product;
	public RelativeLayout layoutPreview;
	public RelativeLayout btnUpDownPreview;
	public OneFlingGallery galleryPreview;
	public CalendarPageAdapter galleryAdapter;
	public TextView rightPageTitle;
	/**
	 * Upper bound on SelectedPhotos.selected, copied from product.imageLimit. Every selection path
	 * checks the list size against it before adding.
	 */
	public int maxImageCount;
	public LayoutInfo layout;

	/**
	 * Source ids index both SelectedPhotos.sources and StoragePaths.sharePlatformDirs. Several
	 * handlers also use the literal indices 1 to 4, so these values must stay in step with them.
	 */
	public int sourceKakao = 1;
	public int sourceGoogle = 2;
	public int sourceFacebook = 3;
	public int sourceInstagram = 4;
	/**
	 * Request codes for startActivityForResult. onActivityResult dispatches on them, and only
	 * RESULT_OK results are handled.
	 */
	public int requestZoom = 10;
	public int requestKakaoLogin = 21;
	public int requestGoogleLogin = 22;
	public int requestFacebookLogin = 23;
	public int requestInstagramLogin = 24;

	/**
	 * Source the grid currently shows. 0 means the device store; other values read
	 * SelectedPhotos.sources.elementAt(imageSource).
	 */
	public int imageSource = 0;
	/**
	 * Items with itemType 1 are date headers and items with itemType 2 are photo cells. A cell's
	 * data is an index into the current source's photo list.
	 */
	public List<SelectableItem<Integer>> displayItems = new ArrayList<SelectableItem<Integer>>();
	/**
	 * Sort choice kept so that reopening an album re-sorts the same way.
	 */
	public int sortSelected = 0;
	/**
	 * Index 0 sorts by createdAt from newest to oldest and index 1 from oldest to newest, matching
	 * the two comparators in sortItems.
	 */
	public String[] sortItems = {"생성일 최신순", "생성일 오래된순"};
	/**
	 * Indices into the current source's photo list, in display order. For source 0 they are
	 * filtered by album and sorted in place by sortItems.
	 */
	public ArrayList<Integer> filteredIndices = new ArrayList<Integer>();
	/**
	 * Chooses between the page preview (true) and the bottom sheet of selected thumbnails (false).
	 * Most refresh paths call bindPageAdapter in the first case and updateSheetInfo in the second.
	 */
	public boolean previewShow = true;
	/**
	 * Minimum pixel width (first) and height (second) for each slot, indexed [page][slot] like
	 * selectStatus. The checks read the entry for whatever slot is first empty.
	 */
	public ArrayList<ArrayList<IntPair>> minWHList = new ArrayList<ArrayList<IntPair>>();

	/**
	 * Page the preview gallery shows. Selection paths move it to the page that just received a
	 * photo, or to the next page once that page is full.
	 */
	public int calendarPage = 0;
	public int totalPage = 0;
	/**
	 * Number of gallery pages and the upper bound for the next/previous page buttons. onCreate
	 * sets it equal to totalPage.
	 */
	public int displayPages = 0;
	/**
	 * When true, autoSelect and SelectionTask take low-resolution photos without asking and mark
	 * them lowResolution. It is switched on by a warning dismissed with applyToAll.
	 */
	public boolean autoFill = false;
	/**
	 * Lets the autoFill pass in autoSelect accept photos under the slot minimum. It is set by
	 * confirming a low-resolution warning and cleared by declining one.
	 */
	public boolean allowedExceedOficialResolution = false;
	/**
	 * Position of the next photo in autoSelect's walk. The warning dismiss listener advances it as
	 * well, so the walk resumes after the photo it asked about.
	 */
	public int loadingCnt = 0;
	/**
	 * Cleared while an ImageCopyTask runs. The grid click handler ignores photo taps while it is
	 * false.
	 */
	public boolean clickFlag = true;
	/**
	 * Makes the first toggleAlbumList call click the "all photos" row, so the grid is filled
	 * before the user chooses an album.
	 */
	public boolean hFirstClick = true;
	/**
	 * True while the source chooser (device albums plus social buttons) is open. The title tap
	 * uses it to decide whether to open or close the chooser.
	 */
	public boolean snsVisible = false;
	/**
	 * Set by a long press on a header so that the photo long-press handler skips opening the zoom
	 * viewer once.
	 */
	public boolean suppressClick = false;
	/**
	 * Photos of selectHeader that SelectionTask still has to handle. Items are read at size minus
	 * this count, so counting down walks them front to back.
	 */
	public int pendingSelectCount = 0;
	/**
	 * Lets onResume skip the reload on the first resume, because the startup handlers do that
	 * work.
	 */
	public boolean firstResume = true;

	/**
	 * Upper bound on loadedUrls for InstagramLoadTask. The scroll listener raises it to the
	 * current item count plus 100 before each further load.
	 */
	public int instagramLimit = 96;
	/**
	 * Set from onPreExecute until a successful onPostExecute, so the scroll listener does not
	 * start a second load meanwhile.
	 */
	public Boolean instagramLoading = Boolean.FALSE;
	public String instagramSession = "";
	/**
	 * Media ids already taken. A carousel child is recorded as the parent id plus "_" plus its
	 * position, so the children of one post get distinct entries.
	 */
	public ArrayList<String> instagramSeenIds = new ArrayList<String>();
	/**
	 * loadedUrls, mediaUrls, photoWidths, photoHeights, photoDates and instagramSeenIds are
	 * parallel lists, appended together for each image. onPostExecute reads them all by the same
	 * index.
	 */
	public ArrayList<String> loadedUrls = new ArrayList<String>();
	public ArrayList<String> mediaUrls = new ArrayList<String>();
	public ArrayList<String> photoDates = new ArrayList<String>();
	public ArrayList<Integer> photoHeights = new ArrayList<Integer>();
	public ArrayList<Integer> photoWidths = new ArrayList<Integer>();

	/**
	 * Second stage of startup: once layoutImage has been measured, it fills the album list and
	 * hides the loading overlay.
	 */
	public final Handler layoutReadyHandler;
	/**
	 * First stage of startup: it waits for the background photo scan counters to match, then hands
	 * over to layoutReadyHandler.
	 */
	public final Handler loadWaitHandler;
	/**
	 * Animates the copy spinner while ImageCopyTask runs. ImageCopyTask starts it with
	 * sendEmptyMessage and stops it with removeMessages.
	 */
	public Handler spinnerHandler;

	/**
	 * The handlers are built in the constructor, so they use the looper of the thread that
	 * constructs the activity. The polling callbacks reschedule themselves and never block that
	 * thread.
	 */
	public CalendarS8_SelectImageActivity() {
		layoutReadyHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message pMsg) {
				// 사진 목록 영역 크기 지정이 다 되었는지 확인하고, 안되었으면 계속 반복.
				if (CalendarS8_SelectImageActivity.this.layoutImage.getWidth() <= 0) {
					// No width yet means the layout pass has not run. The check repeats every 50
					// ms until it has.
					CalendarS8_SelectImageActivity.this.layoutReadyHandler.sendEmptyMessageDelayed(0, 50L);
				} else {
					// toggleAlbumList clicks the "all photos" row on its first call. That click
					// sets filteredIndices and calls sortItems, which fills the grid.
					CalendarS8_SelectImageActivity.this.reloadPhotos();
					// 사진 앨범을 맨 처음에 선택하게 한다.
					CalendarS8_SelectImageActivity.this.toggleAlbumList();
					// Stops any loading-indicator messages before hiding the overlay, so they
					// cannot show it again.
					CalendarS8_SelectImageActivity.this.loadingHandler.removeMessages(0);
					CalendarS8_SelectImageActivity.this.layoutLoading.setVisibility(View.GONE);
					CalendarS8_SelectImageActivity.this.onGalleryReady();
				}
				return true;
			}
		});
		loadWaitHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message pMsg) {
				// 사진 정보 읽기 작업이 다 되었는지 확인 (백그라운드에서 사진 정보 읽기가 수행됨.)
				if (PelreDorBaseActivity.loadedPhotoCount != PelreDorBaseActivity.totalPhotoCount) {
					// Compares the static counters kept by the base activity's background scan,
					// rechecking every 50 ms until they are equal.
					CalendarS8_SelectImageActivity.this.loadWaitHandler.sendEmptyMessageDelayed(0, 50L);
				}
				// 사진 정보 읽기 작업이 다 되었으면 일반 사진목록 표시로 전환함.
				else {
					CalendarS8_SelectImageActivity.this.layoutReadyHandler.sendEmptyMessage(0);
				}
				return true;
			}
		});
		// Steps through twelve frames, one every 100 ms, so one cycle takes 1.2 s. It stops when
		// imgApplying is missing from the layout.
		spinnerHandler = new Handler() {
			public int frame = 0;

			@Override
			public void handleMessage(Message pMsg) {
				if (CalendarS8_SelectImageActivity.this.findViewById(R.id.imgApplying) == null) {
					return;
				}
				// frame starts at 0 and is incremented before use, so the first message shows
				// copying_02. After the twelfth message it wraps to 0 and shows copying_01.
				if (++frame == 12) {
					frame = 0;
				}
				ImageView imgApplying = (ImageView) CalendarS8_SelectImageActivity.this.findViewById(R.id.imgApplying);
				switch (frame) {
				case 0:
					imgApplying.setImageResource(R.drawable.copying_01);
					break;
				case 1:
					imgApplying.setImageResource(R.drawable.copying_02);
					break;
				case 2:
					imgApplying.setImageResource(R.drawable.copying_03);
					break;
				case 3:
					imgApplying.setImageResource(R.drawable.copying_04);
					break;
				case 4:
					imgApplying.setImageResource(R.drawable.copying_05);
					break;
				case 5:
					imgApplying.setImageResource(R.drawable.copying_06);
					break;
				case 6:
					imgApplying.setImageResource(R.drawable.copying_07);
					break;
				case 7:
					imgApplying.setImageResource(R.drawable.copying_08);
					break;
				case 8:
					imgApplying.setImageResource(R.drawable.copying_09);
					break;
				case 9:
					imgApplying.setImageResource(R.drawable.copying_10);
					break;
				case 10:
					imgApplying.setImageResource(R.drawable.copying_11);
					break;
				case 11:
					imgApplying.setImageResource(R.drawable.copying_12);
					break;
				default:
					break;
				}
				// Each message schedules the next one. Only removeMessages(0) or a missing
				// imgApplying view ends the cycle.
				CalendarS8_SelectImageActivity.this.spinnerHandler.sendEmptyMessageDelayed(0, 100L);
			}
		};
	}

	/**
	 * Loads the Instagram account's image URLs page by page, together with their sizes and dates,
	 * then rebuilds source 4 from them on the UI thread. The session token must be in
	 * instagramSession before execute.
	 */
	public class InstagramLoadTask extends AsyncTask<URL, Integer, Long> {
		public boolean isSuccess = true;
		public ProgressDialog progressDialog = null;

		@Override
		public void onPreExecute() {
			// Set on the UI thread before the background work starts, so a second scroll to the
			// bottom finds the flag already set.
			instagramLoading = Boolean.TRUE;
			try {
				(progressDialog = new ProgressDialog(CalendarS8_SelectImageActivity.this)).show();
			} catch (Exception e) {
			}
		}

		@Override
		public Long doInBackground(URL... urls) {
			try {
				// Instagram /me 정보 읽기 (id와 media_count 정보를 얻기 위해서)
				ArrayList<RequestParam> pairs = new ArrayList<RequestParam>();
				InstagramApiClient ig = new InstagramApiClient(instagramSession);
				pairs.add(new ApiParam("fields", "account_type,id,media_count,username"));
				// media_count caps the paging loop. An empty response or a missing field gives 0,
				// and then the loop condition ends after the first page.
				String res = ig.request("GET", "/me", pairs);
				int allMediaCount;
				if (!res.equals("")) {
					JSONObject json = (JSONObject) new JSONTokener(res).nextValue();
					if (json.has("id")) {
						json.getString("id");
					}
					if (json.has("media_count")) {
						allMediaCount = json.getInt("media_count");
					} else {
						allMediaCount = 0;
					}
				} else {
					allMediaCount = 0;
				}

				// Instagram 미디어 정보 읽기
				pairs.clear();
				// Asks for up to 100 media items per page. The fields list includes children, so
				// carousel posts arrive with their images inline.
				pairs.add(new ApiParam("limit", String.valueOf(100)));
				pairs.add(new ApiParam("fields",
						"id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
				String body = new InstagramApiClient(instagramSession).request("GET", "/me/media", pairs)
						.replace("\n", "").replace("\r", "");
				// Each pass parses the page held in body and may replace body with the next page
				// before the current page's items are read. tResObj keeps the current page
				// meanwhile.
				Boolean hasMore = Boolean.FALSE;
				do {
					if (!body.equals("")) {
						body = body.replace("\n", "").replace("\r", "");
						JSONArray tArray = null;
						JSONObject tResObj = null;
						try {
							tResObj = (JSONObject) new JSONTokener(body).nextValue();
						} catch (Exception e) {
						}

						// 다음 페이지 존재 여부 확인
						JSONObject jsonObjPaging;
						if (tResObj != null) {
							jsonObjPaging = tResObj.optJSONObject("paging");
						} else {
							jsonObjPaging = null;
						}
						// The next page is fetched through FileDownloader.fetchString using the
						// paging "next" URL, which already carries its own query.
						if (jsonObjPaging != null && jsonObjPaging.has("next")) {
							hasMore = Boolean.TRUE;
							String nextUrl = jsonObjPaging.getString("next");
							body = FileDownloader.fetchString(CalendarS8_SelectImageActivity.this, nextUrl);
						} else {
							hasMore = Boolean.FALSE;
						}

						int cnt;
						if (tResObj != null) {
							tArray = tResObj.getJSONArray("data");
							cnt = tArray.length();
						} else {
							cnt = 0;
						}
						// Items stop being taken once loadedUrls reaches instagramLimit. For
						// example, with a limit of 96 and a first page of 100 images, the 96th
						// image ends the page.
						if (loadedUrls.size() < instagramLimit && tArray != null) {
							for (int i = 0; i < cnt && loadedUrls.size() < instagramLimit; i++) {
								String mediaId = tArray.getJSONObject(i).getString("id");
								// An id that was already recorded is skipped, and the rest of the
								// page is read.
								if (instagramSeenIds.contains(mediaId)) {
									continue;
								}
								JSONObject jsonObj = tArray.getJSONObject(i);
								if (jsonObj.getString("media_type").equals("IMAGE")) {
									String mediaUrl = jsonObj.getString("media_url");
									// A URL that is already loaded ends the scan of this page
									// (break), whereas a seen id only skips that item.
									if (loadedUrls.contains(mediaUrl)) {
										break;
									}
									loadedUrls.add(mediaUrl);
									// Only each image's header is read here, to learn its width and
									// height. loadedUrls, photoWidths, photoHeights and mediaUrls
									// grow together, and onPostExecute reads them by the same
									// index.
									int[] size = ImageUtils.readImageSize(mediaUrl);
									int width = size[0];
									photoWidths.add(Integer.valueOf(width));
									int height = size[1];
									photoHeights.add(Integer.valueOf(height));
									mediaUrls.add(mediaUrl);
									String timestamp = jsonObj.getString("timestamp");
									// A timestamp that does not fit this pattern throws
									// ParseException, which the outer catch turns into a failed
									// load.
									Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp);
									String formatedDate = new SimpleDateFormat("yyyy.MM.dd").format(date);
									photoDates.add(formatedDate);
									String imageId = jsonObj.getString("id");
									instagramSeenIds.add(imageId);
								} else if (jsonObj.getString("media_type").equals("CAROUSEL_ALBUM")) {
									String timestamp = jsonObj.getString("timestamp");
									Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp);
									String formatedDate = new SimpleDateFormat("yyyy.MM.dd").format(date);
									String imageId = jsonObj.getString("id");
									if (jsonObj.has("children")) {
										JSONArray children = jsonObj.getJSONObject("children").getJSONArray("data");
										// Carousel children share the parent's date. Only children
										// of type IMAGE are kept, and the limit check stops the
										// walk through children as well.
										for (int j = 0; j < children.length() && loadedUrls.size() < instagramLimit; j++) {
											JSONObject child = children.getJSONObject(j);
											child.getString("id");
											if (child.getString("media_type").equals("IMAGE")) {
												String childMediaUrl = child.getString("media_url");
												if (loadedUrls.contains(childMediaUrl)) {
													break;
												}
												loadedUrls.add(childMediaUrl);
												int[] size = ImageUtils.readImageSize(childMediaUrl);
												int width = size[0];
												photoWidths.add(Integer.valueOf(width));
												int height = size[1];
												photoHeights.add(Integer.valueOf(height));
												mediaUrls.add(childMediaUrl);
												photoDates.add(formatedDate);
												// A child is recorded under a composite id, so a
												// post with two images adds parentId_0 and
												// parentId_1.
												instagramSeenIds.add(imageId + "_" + j);
											}
										}
									}
								}
							}
						}
					} else {
						hasMore = Boolean.FALSE;
					}
				} while (loadedUrls.size() < instagramLimit && (loadedUrls.size() < allMediaCount && hasMore));
			} catch (Exception e) {
				// Any JSON, network or date error ends the whole load. onPostExecute then shows a
				// toast and finishes the activity.
				isSuccess = false;
				e.printStackTrace();
			}
			return 0L;
		}

		@Override
		public void onPostExecute(Long result) {
			try {
				Dialog dialog = progressDialog;
				if (dialog != null) {
					dialog.dismiss();
				}
				if (!isSuccess) {
					Toast.makeText(CalendarS8_SelectImageActivity.this,
							"인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다",
							Toast.LENGTH_SHORT).show();
					finish();
				} else if (loadedUrls == null) {
					Log.d("Instagram", "No Photos Available");
				} else {
					// Source 4 is rebuilt from scratch on each successful load. photo.id is set to
					// the list index, which goToEditor and the adapters rely on when they look
					// photos up with elementAt(photoId).
					SelectedPhotos.sources.elementAt(4).photos.clear();
					SelectedPhotos.sources.elementAt(4).photoCount = loadedUrls.size();
					for (int i = 0; i < loadedUrls.size(); i++) {
						Log.d("Instagram", "URL:" + loadedUrls.get(i));
						ImageSources.Photo photo = new ImageSources.Photo();
						photo.id = i;
						// Works because instagramSeenIds gets exactly one entry for each URL added
						// to loadedUrls, in the same order.
						photo.mediaId = instagramSeenIds.get(i);
						photo.url = loadedUrls.get(i);
						photo.url = mediaUrls.get(i);
						photo.url = mediaUrls.get(i);
						// Builds a flat file name from the URL path without its query. Seven
						// characters are cut from the front, and every '/' in the rest becomes
						// '_'.
						photo.fileName = photo.url.split("\\?")[0].substring(7).replace("/", "_");
						String[] urlPaths = photo.url.split("\\?");
						// Extension is whatever follows the last '.' of the URL path before any
						// query. The format checks use it later.
						photo.extension = urlPaths[0].substring(urlPaths[0].lastIndexOf(".") + 1);
						photo.width = photoWidths.get(i).intValue();
						photo.height = photoHeights.get(i).intValue();
						photo.date = photoDates.get(i);
						SelectedPhotos.sources.elementAt(sourceInstagram).photos.add(photo);
					}
					// Shows the rebuilt list in loaded order: filteredIndices becomes 0..n-1 for
					// the current source, and sortItems(0) builds plain cells for non-device
					// sources.
					filteredIndices.clear();
					for (int i = 0; i < SelectedPhotos.sources.elementAt(imageSource).photos.size(); i++) {
						filteredIndices.add(Integer.valueOf(i));
					}
					// instagramLoading is cleared only on this success path. After a failure the
					// activity finishes instead.
					sortItems(0);
					instagramLoading = Boolean.FALSE;
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onCancelled() {
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
		}
	}

	/**
	 * Cases that end with break fall through to updateSheetInfo after the switch, and cases that
	 * return skip it.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		int requestCode;
		switch (v.getId()) {
		// Clears every pick: device photo flags, every selectStatus slot, header checks, the
		// autoFill switches and the selected list, then redraws the grid.
		case R.id.btnAllRemoveSelected:
			for (SelectedPhotos.SelectedPhoto selected : SelectedPhotos.selected) {
				int source = selected.sourceType;
				if (source == 0) {
					// Device entries carry their own selected flag, which must be cleared before
					// the list is emptied.
					PhotoStore.getPhoto(selected.photoId).selected = false;
					continue;
				}
				Objects.requireNonNull(SelectedPhotos.sources.elementAt(source).photos.elementAt(selected.photoId.intValue()));
			}
			// Resets every slot to empty, so the next pick starts again at page 0, slot 0.
			for (int i1 = 0; i1 < selectStatus.size(); i1++) {
				for (int i2 = 0; i2 < selectStatus.get(i1).size(); i2++) {
					selectStatus.get(i1).set(i2, Boolean.FALSE);
				}
			}
			for (int i = 0; i < displayItems.size(); i++) {
				if (displayItems.get(i).checked) {
					displayItems.get(i).checked = false;
				}
			}
			autoFill = false;
			allowedExceedOficialResolution = false;
			SelectedPhotos.selected.clear();
			refreshAdapter();
			break;
		// Select-all first scans every photo of the current source or album to gather warnings,
		// then autoSelect(0) performs the picking.
		case R.id.btnAllSelect: {
			// 모든 칸이 채워져 있으면 무시한다.
			if (SelectedPhotos.selected.size() >= maxImageCount) {
				return;
			}
			int source = this.imageSource;
			int total;
			if (source != 0) {
				total = SelectedPhotos.sources.elementAt(source).photoCount;
			} else {
				int albumId = this.selectedAlbumId;
				// A negative album id counts every device photo; otherwise only the chosen album's
				// photos are counted.
				total = albumId < 0 ? PhotoStore.photos.size() : PhotoStore.countPhotosInAlbum(albumId);
			}
			selectTotal = total;
			ImageWarningDialog dialog = new ImageWarningDialog(this);
			for (int i = 0; i < selectTotal; i++) {
				int currentSource = this.imageSource;
				Long id;
				int width;
				int height;
				String ext;
				String filePath;
				long size;
				int photoSource;
				if (currentSource == 0) {
					// Device photos are taken through filteredIndices so that their order matches
					// the grid. Social photos are taken by raw index i.
					PhotoStore.PhotoEntry p = PhotoStore.photos.elementAt(filteredIndices.get(i).intValue());
					id = p.id;
					width = p.width;
					height = p.height;
					ext = p.extension;
					filePath = p.path;
					size = p.fileSize;
					photoSource = 0;
				} else {
					ImageSources.Photo photo = SelectedPhotos.sources.elementAt(currentSource).photos.get(i);
					id = photo.id;
					photoSource = this.imageSource;
					width = photo.width;
					height = photo.height;
					ext = photo.extension;
					filePath = StoragePaths.sharePlatformDirs[photoSource] + photo.fileName;
					// Social photos are downloaded to the path plus "_.jpg", which is the path
					// CalendarPageAdapter reads for fromSns images.
					new ImageCopyTask(photo.url, MathHelper.concat(filePath, "_.jpg")).execute();
					// Social photos get a size of exactly 31457280 (30 × 1024 × 1024), so they
					// never exceed the size limit that the checks apply.
					size = 31457280L;
				}
				if (photoSource == 0) {
					dialog.fromSns = false;
				} else {
					dialog.fromSns = true;
				}
				// 이미 선택된 사진은 다시 추가하지 않는다.
				boolean selected = false;
				for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
					if (SelectedPhotos.selected.get(j).photoId.equals(id) && SelectedPhotos.selected.get(j).sourceType == photoSource) {
						selected = true;
						break;
					}
				}
				if (!selected) {
					ArrayList<String> warningTypes;
					String warningType;
					// Each unselected photo is tagged with its first failing rule. A format other
					// than jpg/jpeg/png/heic/heif gives PNG, a side over 13000 gives HIGH, and a
					// file over 31457280 bytes gives SIZE. For example, a 14000×9000 jpg is tagged
					// HIGH.
					if (!ext.toLowerCase().equals("jpg") && !ext.toLowerCase().equals("jpeg")
							&& !ext.toLowerCase().equals("png") && !ext.toLowerCase().equals("heic")
							&& !ext.toLowerCase().equals("heif")) {
						dialog.paths.add(filePath);
						warningTypes = dialog.reasons;
						warningType = "PNG";
					} else if (width <= 13000 && height <= 13000) {
						if (size <= 31457280L) {
							continue;
						}
						dialog.paths.add(filePath);
						warningTypes = dialog.reasons;
						warningType = "SIZE";
					} else {
						dialog.paths.add(filePath);
						warningTypes = dialog.reasons;
						warningType = "HIGH";
					}
					warningTypes.add(warningType);
				}
			}
			if (dialog.paths.size() > 0) {
				dialog.show();
			}
			// The warning dialog is only shown here; autoSelect runs right away without waiting
			// for it to close.
			autoSelect(0);
			return;
		}
		case R.id.btnBack:
			onBackPressed();
			return;
		// Moves the preview forward a page, stopping at displayPages - 1.
		case R.id.btnGoNextPage: {
			int page = this.calendarPage;
			if (page < displayPages - 1) {
				int next = page + 1;
				this.calendarPage = next;
				updatePageTitle(next);
				return;
			}
			return;
		}
		case R.id.btnGoPrevPage: {
			int page = this.calendarPage;
			if (page > 0) {
				int prev = page - 1;
				this.calendarPage = prev;
				updatePageTitle(prev);
				return;
			}
			return;
		}
		// An unfilled calendar needs a confirmation before the editor opens; a full one goes
		// straight on.
		case R.id.btnNext:
			if (SelectedPhotos.selected.size() != maxImageCount) {
				Dialog dialog = new ConfirmDialog3(this,
						"사진이 전부 채워지지 않았습니다.\n편집 화면으로 이동하시겠습니까?", "예", "아니오");
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						if (((ConfirmDialog3) dialogInterface).confirmed) {
							CalendarS8_SelectImageActivity.this.goToEditor();
						}
					}
				});
				dialog.show();
				return;
			}
			goToEditor();
			return;
		// Each social button, here and below, starts that service's login activity when its source
		// has no photos yet. Otherwise it switches the grid to that source. onActivityResult
		// repeats the switch after a successful login.
		case R.id.btnSNSFacebook:
			snsVisible = false;
			if (SelectedPhotos.sources.elementAt(3).photoCount == 0) {
				intent = new Intent(this, FacebookLoginActivity.class);
				requestCode = requestFacebookLogin;
				startActivityForResult(intent, requestCode);
				overridePendingTransition(0, 0);
				return;
			}
			this.imageSource = sourceFacebook;
			titleText.setText("페이스북");
			layoutImage.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			layoutSubPhone.setVisibility(View.GONE);
			((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			layoutSnsBottom.setVisibility(View.GONE);
			filteredIndices.clear();
			// filteredIndices is cleared, then the empty-bodied loop walks the source's photo
			// count using IndexHelper.addIndex as its step. sortItems(0) then builds the grid from
			// filteredIndices.
			for (int i = 0; i < SelectedPhotos.sources.elementAt(this.imageSource).photos.size(); i = IndexHelper.addIndex(i, filteredIndices, i, 1)) {
			}
			sortItems(0);
			return;
		case R.id.btnSNSGoogle:
			snsVisible = false;
			if (SelectedPhotos.sources.elementAt(2).photoCount == 0) {
				intent = new Intent(this, GoogleSignInActivity.class);
				requestCode = requestGoogleLogin;
				startActivityForResult(intent, requestCode);
				overridePendingTransition(0, 0);
				return;
			}
			this.imageSource = sourceGoogle;
			titleText.setText("구글드라이브");
			layoutImage.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			layoutSubPhone.setVisibility(View.GONE);
			((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			layoutSnsBottom.setVisibility(View.GONE);
			filteredIndices.clear();
			for (int i = 0; i < SelectedPhotos.sources.elementAt(this.imageSource).photos.size(); i = IndexHelper.addIndex(i, filteredIndices, i, 1)) {
			}
			sortItems(0);
			return;
		case R.id.btnSNSInstagram:
			snsVisible = false;
			if (SelectedPhotos.sources.elementAt(4).photoCount == 0) {
				intent = new Intent(this, InstagramLoginActivity.class);
				requestCode = requestInstagramLogin;
				startActivityForResult(intent, requestCode);
				overridePendingTransition(0, 0);
				return;
			}
			this.imageSource = sourceInstagram;
			titleText.setText("인스타그램");
			layoutImage.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			layoutSubPhone.setVisibility(View.GONE);
			((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			layoutSnsBottom.setVisibility(View.GONE);
			filteredIndices.clear();
			for (int i = 0; i < SelectedPhotos.sources.elementAt(this.imageSource).photos.size(); i = IndexHelper.addIndex(i, filteredIndices, i, 1)) {
			}
			sortItems(0);
			return;
		case R.id.btnSNSKakao:
			snsVisible = false;
			if (SelectedPhotos.sources.elementAt(1).photoCount == 0) {
				intent = new Intent(this, NewKaKaoLoginActivity.class);
				requestCode = requestKakaoLogin;
				startActivityForResult(intent, requestCode);
				overridePendingTransition(0, 0);
				return;
			}
			this.imageSource = sourceKakao;
			titleText.setText("카카오스토리");
			((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
			layoutImage.setVisibility(View.VISIBLE);
			findViewById(R.id.txtSortType).setVisibility(View.GONE);
			layoutSubPhone.setVisibility(View.GONE);
			layoutSnsBottom.setVisibility(View.GONE);
			filteredIndices.clear();
			for (int i = 0; i < SelectedPhotos.sources.elementAt(this.imageSource).photos.size(); i = IndexHelper.addIndex(i, filteredIndices, i, 1)) {
			}
			sortItems(0);
			return;
		// The title and the phone button toggle the source chooser. Closing it goes back to the
		// current source: the album list for device photos, or a repeat click on that social
		// button.
		case R.id.btnSNSPhone:
		case R.id.txtDetailTitle:
			if (snsVisible) {
				snsVisible = false;
				int source = this.imageSource;
				if (source == 0) {
					toggleAlbumList();
					return;
				}
				int buttonId;
				// Maps the source id back to its button so that onClick can re-run the same
				// switch. An unknown source leaves the chooser closed.
				if (source == sourceKakao) {
					buttonId = R.id.btnSNSKakao;
				} else if (source == sourceGoogle) {
					buttonId = R.id.btnSNSGoogle;
				} else if (source == sourceFacebook) {
					buttonId = R.id.btnSNSFacebook;
				} else {
					if (source != sourceInstagram) {
						return;
					}
					buttonId = R.id.btnSNSInstagram;
				}
				onClick(findViewById(buttonId));
				return;
			}
			// Opening the chooser hides the grid and the preview, and shows the album list and the
			// social buttons.
			layoutSubPhone.setVisibility(View.VISIBLE);
			titleText.setText("모든 사진");
			((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
			btnUpDownPreview.setVisibility(View.GONE);
			layoutPreview.setVisibility(View.GONE);
			layoutImage.setVisibility(View.GONE);
			layoutSnsBottom.setVisibility(View.VISIBLE);
			snsVisible = true;
			return;
		// Hiding the preview uses break so that updateSheetInfo fills the bottom sheet.
		case R.id.btnUpDownPreview:
			if (previewShow) {
				layoutPreview.setVisibility(View.GONE);
				layoutBottom.setVisibility(View.VISIBLE);
				btnUpDownPreview.setBackgroundResource(R.drawable.btn_down);
				previewShow = false;
				break;
			}
			// Showing the preview rebinds the gallery so it reflects picks made while it was
			// hidden.
			layoutPreview.setVisibility(View.VISIBLE);
			layoutBottom.setVisibility(View.GONE);
			btnUpDownPreview.setBackgroundResource(R.drawable.btn_up);
			previewShow = true;
			bindPageAdapter();
			return;
		// The chosen index is stored so that later album changes reuse the same order.
		case R.id.txtSortType: {
			AlertDialog.Builder sortDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			sortDialog.setTitle("정렬방식선택");
			sortDialog.setItems(sortItems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CalendarS8_SelectImageActivity.this.sortSelected = which;
					CalendarS8_SelectImageActivity.this.sortItems(which);
				}
			});
			sortDialog.create().show();
			return;
		}
		default:
			return;
		}
		// Reached only by the clear-all case and by hiding the preview.
		updateSheetInfo();
	}

	/**
	 * Expects the "Calendar" product and "Layout" extras, and a static calendarPages list filled
	 * beforehand. Photo loading then continues asynchronously through loadWaitHandler.
	 */
	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.layout_gallery);
		product = (CalendarProduct) getIntent().getSerializableExtra("Calendar");
		layout = (LayoutInfo) getIntent().getSerializableExtra("Layout");
		// Both counts come from the product's page count.
		displayPages = totalPage = product.pageCount;
		maxImageCount = product.imageLimit;

		// Builds one false flag and one minimum-size pair per slot, so that selectStatus and
		// minWHList share a shape.
		try {
			for (int i1 = 0; i1 < displayPages; i1++) {
				ArrayList<Boolean> pageStatusList = new ArrayList<Boolean>();
				ArrayList<IntPair> minWHArray = new ArrayList<IntPair>();
				CalendarPage page1 = calendarPages.get(i1);
				for (int i2 = 0; i2 < page1.slots.size(); i2++) {
					pageStatusList.add(Boolean.FALSE);
					String localPageKey;
					// Cover pages (pageType 1) size against the product's own key and other pages
					// against a fixed key. Both pass 150 and the page and slot sizes to
					// ImageUtils.
					if (page1.pageType == 1) {
						localPageKey = CalendarUtils.productKey(product.productCode);
					} else {
						localPageKey = "15x10";
					}
					// 선택해야 하는 위치의 최소 해상도를 구해서 어레이에 저장함.
					int minW = ImageUtils.minPixelWidth(150, page1.getWidth(), page1.getHeight(), localPageKey,
							page1.slots.get(i2).width, CalendarUtils.productKey(product.productCode));
					int minH = ImageUtils.minPixelHeight(150, page1.getWidth(), page1.getHeight(), localPageKey,
							page1.slots.get(i2).height, CalendarUtils.productKey(product.productCode));
					IntPair element = new IntPair();
					element.first = minW;
					element.second = minH;
					minWHArray.add(element);
				}
				selectStatus.add(pageStatusList);
				minWHList.add(minWHArray);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		titleText = (TextView) findViewById(R.id.txtDetailTitle);
		titleText.setOnClickListener(this);
		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);
		layoutList = (LinearLayout) findViewById(R.id.layoutList);
		layoutLoading = (LinearLayout) findViewById(R.id.layoutLoading);
		RelativeLayout layoutNewLoading = (RelativeLayout) findViewById(R.id.layoutNewLoading);
		layoutSnsBottom = (LinearLayout) findViewById(R.id.layoutSNSBottom);
		layoutBottom = (LinearLayout) findViewById(R.id.layoutBottom);
		LinearLayout imageViewList = (LinearLayout) findViewById(R.id.selPhotoList);
		ScrollView imageGalleryList = (ScrollView) findViewById(R.id.GalleryList);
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

		rightPageTitle = (TextView) findViewById(R.id.txtRightPageTitle);
		findViewById(R.id.txtLeftPageTitle).setVisibility(View.GONE);
		findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
		layoutBottom = (LinearLayout) findViewById(R.id.layoutBottom);
		layoutBottom.setVisibility(View.GONE);
		layoutPreview = (RelativeLayout) findViewById(R.id.layoutPreview);
		layoutPreview.setVisibility(View.GONE);
		btnUpDownPreview = (RelativeLayout) findViewById(R.id.btnUpDownPreview);
		btnUpDownPreview.setVisibility(View.GONE);
		btnUpDownPreview.setOnClickListener(this);

		// 일부 상품은 미리보기 영역의 높이를 조정한다.
		int productCode = product.productCode;
		// These product codes get a fixed preview height of 215 dp instead of the layout's value.
		if (productCode == 25 || productCode == 29 || productCode == 30 || productCode == 31 || productCode == 34) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutPreview.getLayoutParams();
			params.height = ImageUtils.dpToPx(this, 215.0F);
			layoutPreview.setLayoutParams(params);
		}

		galleryPreview = (OneFlingGallery) findViewById(R.id.gallery);
		galleryPreview.setAlwaysDrawnWithCacheEnabled(true);
		// Selecting a gallery page updates its title and hides the previous arrow on the first
		// page and the next arrow on the last page.
		galleryPreview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pPosition, long id) {
				galleryPreview.clearDisappearingChildren();
				galleryPreview.clearAnimation();
				updatePageTitle(pPosition);
				findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
				findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
				if (pPosition == 0) {
					findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
				}
				if (pPosition == displayPages - 1) {
					findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Creates the grid adapter and the page adapter while displayItems is still empty;
		// sortItems fills it later.
		refreshAdapter();
		bindPageAdapter();

		layoutSnsBottom.setVisibility(View.GONE);
		layoutSubPhone.setVisibility(View.GONE);
		layoutImage.setVisibility(View.VISIBLE);
		// The loading overlay stays up until layoutReadyHandler hides it at the end of startup.
		layoutLoading.setVisibility(View.VISIBLE);
		findViewById(R.id.btnAllSelect).setVisibility(View.GONE);

		// 사진 정보 읽기가 끝났는지 확인한다.
		loadWaitHandler.sendEmptyMessageDelayed(0, 50L);

		// Picks left unedited are stored under key 4. onTrimMemory saves under the same key, so a
		// later visit can restore them.
		PhotoSelectDbAdapter dbAdapter = new PhotoSelectDbAdapter(this);
		dbAdapter.open();
		ArrayList<SelectedPhotos.SelectedPhoto> previousSelection = dbAdapter.loadSelection(4);
		dbAdapter.selectHelper.close();

		// When a saved selection exists, the user is asked whether to restore it, and
		// RestoreSelectionListener receives the answer.
		if (previousSelection.size() > 0) {
			Dialog dialog = new ConfirmDialog3(this,
					"사진 선택 후 편집하지 않은 내역이 있습니다.\n이전에 선택했었던 사진을 다시 선택할까요?\n단, 이동/삭제된 사진은 제외됩니다.",
					"예", "아니오");
			dialog.setOnDismissListener(new RestoreSelectionListener(this, previousSelection));
			dialog.show();
		}
	}

	/**
	 * Saves the current picks under key 4 when the UI is hidden, unless the "edit_auto_save_check"
	 * preference, which defaults to true, is off.
	 */
	@Override
	public void onTrimMemory(int pLevel) {
		if (pLevel == TRIM_MEMORY_UI_HIDDEN
				&& getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("edit_auto_save_check", true)) {
			PhotoSelectDbAdapter dbAdapter = new PhotoSelectDbAdapter(this);
			dbAdapter.open();
			dbAdapter.saveSelection(SelectedPhotos.selected, 4);
			dbAdapter.selectHelper.close();
		}
	}

	/**
	 * A header is checked only when every photo in its selectedIndices is selected from the
	 * current source. The scan stops at the first unselected photo. A header with 3 photos whose
	 * second is unselected stops at j = 1, and 1 is not 3, so it is unchecked. An empty header
	 * gives 0 = 0, so it is checked.
	 */
	public final void updateHeaderSelectStatus(int headerPosition) {
		SelectableItem<Integer> header = displayItems.get(headerPosition);
		int j;
		for (j = 0; j < header.selectedIndices.size(); j++) {
			int index = displayItems.get(header.selectedIndices.get(j).intValue()).data.intValue();
			int source = this.imageSource;
			Long photoId = source == 0 ? PhotoStore.photos.elementAt(index).id
					: SelectedPhotos.sources.elementAt(source).photos.elementAt(index).id;
			ArrayList<SelectedPhotos.SelectedPhoto> selected = SelectedPhotos.selected;
			int k = 0;
			// Linear search of the selected list by photo id and source. k becomes -1 when the
			// photo is absent.
			while (true) {
				if (k >= selected.size()) {
					k = -1;
					break;
				}
				if (selected.get(k).photoId.equals(photoId) && selected.get(k).sourceType == source) {
					break;
				}
				k++;
			}
			if (k < 0) {
				break;
			}
		}
		// Checked exactly when the loop ran past the last index without meeting an unselected
		// photo.
		header.checked = j == header.selectedIndices.size();
	}

	/**
	 * Maps a position in filteredIndices to the grid position of the cell that shows the same
	 * photo. It returns 0 when no cell matches. Callers read that item's count as a header
	 * position.
	 */
	public final int findGroupPosition(int position) {
		int groupPosition = 0;
		for (int j = 0; j < displayItems.size(); j++) {
			// Compares Integer objects with equals, so values above the small-integer cache still
			// match.
			if (displayItems.get(j).itemType == 2 && filteredIndices.get(position).equals(displayItems.get(j).data)) {
				groupPosition = j;
				break;
			}
		}
		return groupPosition;
	}

	/**
	 * Selects photos from loadingCnt onward into the first empty slots. Normally it handles one
	 * photo per call and recurses for the next one, stopping to ask about a low-resolution photo.
	 * When autoFill is on, one loop takes every acceptable photo without asking. Every stop path
	 * refreshes the grid and hides the loading overlay.
	 */
	public void autoSelect(int index) {
		if (index == 0 && findViewById(R.id.layoutLoading) != null) {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		}
		ImageWarningDialog dialog = new ImageWarningDialog(this);
		this.loadingCnt = index;
		// Stops when the walk has passed selectTotal or the selection is full. Either way the
		// final refresh at the end runs.
		if (index < selectTotal && SelectedPhotos.selected.size() < maxImageCount) {
			// Reached after a warning is dismissed with applyToAll. Rejected photos are skipped
			// silently in this pass instead of producing dialogs.
			if (autoFill) {
				boolean allowLowResolution = this.allowedExceedOficialResolution;
				int source = this.imageSource;
				int totalCount;
				if (source != 0) {
					totalCount = SelectedPhotos.sources.elementAt(source).photoCount;
				} else {
					int albumId = this.selectedAlbumId;
					if (albumId < 0) {
						totalCount = PhotoStore.photos.size();
					} else {
						totalCount = PhotoStore.countPhotosInAlbum(albumId);
					}
				}
				// Walks the rest of the source in one pass, ending early once maxImageCount photos
				// are selected.
				for (int selectCount = this.loadingCnt; selectCount < totalCount && SelectedPhotos.selected.size() < maxImageCount; selectCount++) {
					SelectedPhotos.SelectedPhoto img = new SelectedPhotos.SelectedPhoto();
					int currentSource = this.imageSource;
					PhotoStore.PhotoEntry photo1;
					ImageSources.Photo photo;
					int width;
					int height;
					String ext;
					long size;
					if (currentSource == 0) {
						photo1 = PhotoStore.photos.elementAt(filteredIndices.get(selectCount).intValue());
						width = photo1.width;
						height = photo1.height;
						img.sourceType = 0;
						img.photoId = photo1.id;
						ext = photo1.extension;
						size = photo1.fileSize;
						photo = null;
					} else {
						photo = SelectedPhotos.sources.elementAt(currentSource).photos.get(selectCount);
						width = photo.width;
						height = photo.height;
						img.sourceType = this.imageSource;
						img.photoId = photo.id;
						ext = photo.extension;
						photo1 = null;
						size = 31457280L;
					}
					// 빈 슬롯을 찾는다. 첫번째 빈 슬롯에 채운다.
					int blankPos = 0;
					// Scans pages, then slots, for the first false flag. If every slot is filled,
					// the search leaves page 0, slot 0.
					int blankPage = 0;
					boolean blankFound = false;
					for (int i1 = 0; i1 < selectStatus.size(); i1++) {
						for (int i2 = 0; i2 < selectStatus.get(i1).size(); i2++) {
							if (!selectStatus.get(i1).get(i2).booleanValue()) {
								blankPos = i2;
								blankPage = i1;
								blankFound = true;
								break;
							}
						}
						if (blankFound) {
							break;
						}
					}
					// The minimum is taken from the slot that the photo would fill, so the same
					// photo can pass for one slot and fail for another.
					int minW = minWHList.get(blankPage).get(blankPos).first;
					int minH = minWHList.get(blankPage).get(blankPos).second;
					// Takes the photo only when it is not already picked, has a supported format,
					// is within 13000 px and the size limit, and meets the slot minimum or low
					// resolution is allowed. For example, with a minimum of 1200×800, a 1000×900
					// jpg passes only when allowed, and is then marked lowResolution.
					if (!SelectedPhotos.contains(SelectedPhotos.selected, img)
							&& (ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg")
							|| ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic")
							|| ext.toLowerCase().equals("heif")) && width <= 13000 && height <= 13000 && size <= 31457280L
							&& (allowLowResolution || width >= minW && height >= minH)) {
						if (this.imageSource == 0) {
							photo1.selected = true;
						} else {
							Objects.requireNonNull(photo);
						}
						img.page = blankPage;
						img.slot = blankPos;
						// Records whether the photo is under the slot minimum, which drives the
						// alert icon in the preview.
						img.lowResolution = width < minW || height < minH;
						SelectedPhotos.selected.add(img);
						selectStatus.get(blankPage).set(blankPos, Boolean.TRUE);
						calendarPage = blankPage;
						if (previewShow) {
							updatePageTitle(blankPage);
						}
					}
					// 해당 헤더 선택되었는지 업데이트.
					updateHeaderSelectStatus(displayItems.get(findGroupPosition(selectCount)).count);
				}
				// One refresh after the whole pass, rather than one per photo.
				refreshAdapter();
				if (previewShow) {
					bindPageAdapter();
				} else {
					updateSheetInfo();
				}
				if (findViewById(R.id.layoutLoading) != null) {
					findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				}
				loadingHandler.removeMessages(0);
				// autoFill lasts for a single pass; the next select-all asks again.
				autoFill = false;
				return;
			}

			// Declared final because the warning dismiss listener captures it and may add it
			// later.
			final SelectedPhotos.SelectedPhoto img = new SelectedPhotos.SelectedPhoto();
			int source = this.imageSource;
			int width;
			long size;
			String ext;
			ImageSources.Photo photo;
			PhotoStore.PhotoEntry photo1;
			int height;
			String filePath;
			if (source == 0) {
				photo1 = PhotoStore.photos.elementAt(filteredIndices.get(this.loadingCnt).intValue());
				img.photoId = photo1.id;
				img.sourceType = 0;
				// A device entry whose size is still unknown reads its dimensions and orientation
				// lazily, before the checks.
				if (photo1.width == 0 || photo1.height == 0) {
					photo1.loadSize();
					photo1.orientation = ImageUtils.readOrientation(photo1.path);
				}
				width = photo1.width;
				height = photo1.height;
				ext = photo1.extension;
				filePath = photo1.path;
				size = photo1.fileSize;
				photo = null;
			} else {
				photo = SelectedPhotos.sources.elementAt(source).photos.get(this.loadingCnt);
				img.photoId = photo.id;
				img.sourceType = this.imageSource;
				width = photo.width;
				height = photo.height;
				ext = photo.extension;
				filePath = StoragePaths.sharePlatformDirs[img.sourceType] + photo.fileName;
				size = 31457280L;
				photo1 = null;
			}
			if (img.sourceType == 0) {
				dialog.fromSns = false;
			} else {
				dialog.fromSns = true;
			}
			// 빈 슬롯을 찾는다. 첫번째 빈 슬롯에 채운다.
			int blankPage = 0;
			int blankPos = 0;
			boolean blankFound = false;
			for (int i1 = 0; i1 < selectStatus.size(); i1++) {
				for (int i2 = 0; i2 < selectStatus.get(i1).size(); i2++) {
					if (!selectStatus.get(i1).get(i2).booleanValue()) {
						blankPos = i2;
						blankPage = i1;
						blankFound = true;
						break;
					}
				}
				if (blankFound) {
					break;
				}
			}
			final int page = blankPage;
			final int position = blankPos;
			int minW = minWHList.get(page).get(position).first;
			int minH = minWHList.get(page).get(position).second;
			// A photo that is already selected only advances the walk.
			if (!SelectedPhotos.contains(SelectedPhotos.selected, img)) {
				if ((ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png")
						|| ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif")) && width <= 13000
						&& height <= 13000 && size <= 31457280L) {
					// A photo that meets the slot minimum is placed immediately, and the walk
					// recurses for the next index.
					if (width >= minW && height >= minH) {
						if (img.sourceType == 0) {
							photo1.selected = true;
						} else {
							Objects.requireNonNull(photo);
						}
						img.page = page;
						img.slot = position;
						img.lowResolution = false;
						SelectedPhotos.selected.add(img);
						selectStatus.get(page).set(position, Boolean.TRUE);
						calendarPage = page;
						updatePageTitle(page);
						// 해당 헤더 선택되었는지 업데이트.
						updateHeaderSelectStatus(displayItems.get(findGroupPosition(this.loadingCnt)).count);
						// The increment and the end check happen together. When nothing is left,
						// the final refresh runs here and the recursion ends.
						if (++this.loadingCnt >= selectTotal || SelectedPhotos.selected.size() >= maxImageCount) {
							refreshAdapter();
							if (previewShow) {
								bindPageAdapter();
							} else {
								updateSheetInfo();
							}
							if (findViewById(R.id.layoutLoading) != null) {
								findViewById(R.id.layoutLoading).setVisibility(View.GONE);
							}
							loadingHandler.removeMessages(0);
							return;
						}
						// Each accepted photo adds one nested autoSelect call for the next index.
						autoSelect(this.loadingCnt);
					} else {
						// A low-resolution photo is flagged on the device entry now and queued in
						// the dialog with reason LOW. The slot stays free until the user confirms.
						if (img.sourceType == 0) {
							PhotoStore.photos.elementAt(filteredIndices.get(this.loadingCnt).intValue()).selected = true;
						} else {
							Objects.requireNonNull(SelectedPhotos.sources.elementAt(this.imageSource).photos.get(this.loadingCnt));
						}
						// The dialog shows the photo's size against the slot's minimum.
						dialog.minWidth = minW;
						dialog.minHeight = minH;
						dialog.imageWidth = width;
						dialog.imageHeight = height;
						dialog.paths.add(filePath);
						dialog.reasons.add("LOW");
					}
				} else {
					// 해당 헤더 선택되었는지 업데이트.
					updateHeaderSelectStatus(displayItems.get(findGroupPosition(this.loadingCnt)).count);
					// A photo with an unsupported format, oversized dimensions or too many bytes
					// is skipped without a dialog in this mode.
					if (++this.loadingCnt >= selectTotal || SelectedPhotos.selected.size() >= maxImageCount) {
						refreshAdapter();
						if (previewShow) {
							bindPageAdapter();
						} else {
							updateSheetInfo();
						}
						if (findViewById(R.id.layoutLoading) != null) {
							findViewById(R.id.layoutLoading).setVisibility(View.GONE);
						}
						loadingHandler.removeMessages(0);
						return;
					}
					autoSelect(this.loadingCnt);
				}
			} else {
				// 해당 헤더 선택되었는지 업데이트.
				updateHeaderSelectStatus(displayItems.get(findGroupPosition(this.loadingCnt)).count);
				// Same end-or-recurse step as for accepted photos.
				if (++this.loadingCnt >= selectTotal || SelectedPhotos.selected.size() >= maxImageCount) {
					refreshAdapter();
					if (previewShow) {
						bindPageAdapter();
					} else {
						updateSheetInfo();
					}
					if (findViewById(R.id.layoutLoading) != null) {
						findViewById(R.id.layoutLoading).setVisibility(View.GONE);
					}
					loadingHandler.removeMessages(0);
					return;
				}
				autoSelect(this.loadingCnt);
			}
			// Only the low-resolution path leaves paths in this call's dialog. The walk pauses
			// here until the dialog is dismissed.
			if (dialog.paths.size() > 0) {
				dialog.show();
				final PhotoStore.PhotoEntry entry = photo1;
				final ImageSources.Photo remotePhoto = photo;
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						ImageWarningDialog warning = (ImageWarningDialog) dialogInterface;
						// Confirming places the held photo as low resolution and allows later
						// low-resolution photos in the autoFill pass.
						if (warning.confirmed) {
							if (img.sourceType == 0) {
								entry.selected = true;
							} else {
								Objects.requireNonNull(remotePhoto);
							}
							img.page = page;
							img.slot = position;
							img.lowResolution = true;
							SelectedPhotos.selected.add(img);
							selectStatus.get(page).set(position, Boolean.TRUE);
							calendarPage = page;
							allowedExceedOficialResolution = true;
						} else {
							// Declining leaves the slot free and clears the device flag set before
							// the dialog opened.
							selectStatus.get(page).set(position, Boolean.FALSE);
							if (img.sourceType == 0) {
								entry.selected = false;
							}
							allowedExceedOficialResolution = false;
						}
						// 해당 헤더 선택되었는지 업데이트.
						updateHeaderSelectStatus(displayItems.get(findGroupPosition(loadingCnt)).count);
						int next = ++loadingCnt;
						// With applyToAll, the next autoSelect call takes the autoFill pass for
						// the rest of the photos.
						if (warning.applyToAll) {
							autoFill = true;
						} else {
							autoFill = false;
						}
						// Continues from the photo after the one asked about, or finishes with the
						// usual refresh.
						if (next < selectTotal && SelectedPhotos.selected.size() < maxImageCount) {
							autoSelect(loadingCnt);
							return;
						}
						refreshAdapter();
						if (previewShow) {
							bindPageAdapter();
						} else {
							updateSheetInfo();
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
		// Reached when the walk is already past selectTotal or the selection is full on entry.
		refreshAdapter();
		if (previewShow) {
			bindPageAdapter();
		} else {
			updateSheetInfo();
		}
		if (findViewById(R.id.layoutLoading) != null) {
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
		}
		loadingHandler.removeMessages(0);
	}

	/**
	 * Moves the preview to pPosition and writes its title. It does nothing until galleryPreview
	 * exists.
	 */
	public final void updatePageTitle(int pPosition) {
		Gallery gallery = galleryPreview;
		if (gallery == null) {
			return;
		}
		calendarPage = pPosition;
		gallery.setSelection(pPosition);

		String pageTitle;
		// Page 0 is the cover, and the last page and anything beyond it get the year-calendar
		// title.
		if (pPosition == 0) {
			pageTitle = "커버";
		} else if (pPosition >= displayPages - 1) {
			pageTitle = "연달력";
		} else {
			// 양면 월별 상품은 두 페이지가 한 달에 해당한다.
			if (!product.calendarType.equals("single") && !CalendarUtils.productKey(product.productCode).contains("S")) {
				// On double-sided products two pages make one month, and odd pages are rounded up.
				// With startMonth 1, page 1 gives (2/2 + 0) % 12 = 1 front and page 2 gives 1
				// back. Page 23 gives 12 % 12 = 0, which is shown as 12.
				int side = pPosition % 2;
				int month = ((side == 1 ? pPosition + 1 : pPosition) / 2 + product.startMonth - 1) % 12;
				month = month != 0 ? month : 12;
				pageTitle = month + (side == 1 ? "월 앞면" : "월 뒷면");
			} else {
				// Single-sided products advance one month per page. With startMonth 3, page 10
				// gives 12 % 12 = 0, which is shown as 12.
				int month = product.startMonth + pPosition - 1;
				month = (pPosition == totalPage - 1 ? month - 1 : month) % 12;
				month = month != 0 ? month : 12;
				pageTitle = month + "월";
			}
		}
		rightPageTitle.setText(pageTitle);
	}

	/**
	 * Creates the gallery adapter on first use, then only notifies it, so getView redraws pages
	 * from the current picks.
	 */
	public final void bindPageAdapter() {
		if (galleryAdapter == null) {
			galleryAdapter = new CalendarPageAdapter(this, product);
			galleryPreview.setAdapter(galleryAdapter);
		} else {
			galleryAdapter.notifyDataSetChanged();
		}
	}

	/** 선택한 사진 썸네일들과 선택 정보를 표현한다. */
	public final void updateSheetInfo() {
		// Fills the selection count text and the thumbnail strip of the bottom sheet. It does
		// nothing when txtSelInfo is absent.
		final HorizontalListView imageViewList = (HorizontalListView) findViewById(R.id.selPhotoListView);
		if (findViewById(R.id.txtSelInfo) != null && SelectedPhotos.selected != null) {
			TextView txtSelInfo = (TextView) findViewById(R.id.txtSelInfo);
			// The count text is built as font-tagged markup: the selected count, then
			// maxImageCount.
			StringBuilder sb = TextBuilder.startingWith("<font color='#ffc73c'>");
			ImageHelper.appendListSize(SelectedPhotos.selected, sb, "</font>장 / <font color='#ffffff'>");
			CountTextFormatter.appendAndSetText(sb, maxImageCount, "</font>장", txtSelInfo);

			if (selectedPhotoAdapter == null) {
				// Tapping a thumbnail removes that pick and frees its slot. For device photos it
				// also clears the flag and, when the photo is still in the grid, its header's
				// check.
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SelectedPhotos.SelectedPhoto img = (SelectedPhotos.SelectedPhoto) v.getTag();
						SelectedPhotos.remove(SelectedPhotos.selected, img);
						selectStatus.get(img.page).set(img.slot, Boolean.FALSE);
						int source = img.sourceType;
						if (source == 0) {
							PhotoStore.PhotoEntry photo = PhotoStore.getPhoto(img.photoId);
							photo.selected = false;
							int pos = photo.listPosition;
							// listPosition is set by sortItems. Checking that the cell at that
							// position still shows this photo keeps a stale position from updating
							// the wrong header.
							if (imageSource == 0 && pos < displayItems.size() && displayItems.get(pos).itemType == 2
									&& PhotoStore.photos.elementAt(displayItems.get(pos).data) == photo) {
								updateHeaderSelectStatus(displayItems.get(pos).count);
							}
						} else {
							Objects.requireNonNull(SelectedPhotos.sources.elementAt(source).photos.get(img.photoId.intValue()));
						}
						refreshAdapter();
						updateSheetInfo();
					}
				};
				imageViewList.setAdapter(selectedPhotoAdapter = new SelPhotoAdapter(this, listener, displayOptions, imageLoader));
			}
			selectedPhotoAdapter.notifyDataSetChanged();
			// Resizes the strip after a 300 ms delay, sizing it for 80 dp per selected photo.
			new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message pMsg) {
					int pixelDp = FileDownloader.dpToPx(CalendarS8_SelectImageActivity.this, 80.0F);
					ThumbnailLoader.fitListWidth(SelectedPhotos.selected, pixelDp, imageViewList);
					return true;
				}
			}).sendEmptyMessageDelayed(0, 300L);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int pRequestCode, int pResultCode, Intent pIntent) {
		if (pResultCode == RESULT_OK) {
			// The returned grid replaces the current one, so the viewer must send back the same
			// [page][slot] shape it received.
			if (pRequestCode == requestZoom) {
				selectStatus = (ArrayList<ArrayList<Boolean>>) pIntent.getSerializableExtra("SelectStatus");
				refreshAdapter();
				if (previewShow) {
					bindPageAdapter();
				} else {
					updateSheetInfo();
				}
			} else {
				// Login results repeat the source switch done by the matching social button, so
				// the grid opens on the new photos.
				if (pRequestCode == requestKakaoLogin) {
					imageSource = sourceKakao;
					titleText.setText("카카오스토리");
					layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					layoutSubPhone.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					layoutSnsBottom.setVisibility(View.GONE);
					filteredIndices.clear();
					for (int i = 0; i < SelectedPhotos.sources.elementAt(imageSource).photos.size(); i = IndexHelper.addIndex(i, filteredIndices, i, 1)) {
					}
				} else if (pRequestCode == requestGoogleLogin) {
					imageSource = sourceGoogle;
					titleText.setText("구글드라이브");
					layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					layoutSubPhone.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					layoutSnsBottom.setVisibility(View.GONE);
					filteredIndices.clear();
					for (int i = 0; i < SelectedPhotos.sources.elementAt(imageSource).photos.size(); i = IndexHelper.addIndex(i, filteredIndices, i, 1)) {
					}
				} else if (pRequestCode == requestFacebookLogin) {
					imageSource = sourceFacebook;
					titleText.setText("페이스북");
					layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					layoutSubPhone.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					layoutSnsBottom.setVisibility(View.GONE);
					filteredIndices.clear();
					for (int i = 0; i < SelectedPhotos.sources.elementAt(imageSource).photos.size(); i = IndexHelper.addIndex(i, filteredIndices, i, 1)) {
					}
				} else {
					// Unknown request codes return before sortItems.
					if (pRequestCode != requestInstagramLogin) {
						return;
					}
					imageSource = sourceInstagram;
					titleText.setText("인스타그램");
					layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					layoutSubPhone.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					layoutSnsBottom.setVisibility(View.GONE);
					filteredIndices.clear();
					for (int i = 0; i < SelectedPhotos.sources.elementAt(imageSource).photos.size(); i = IndexHelper.addIndex(i, filteredIndices, i, 1)) {
					}
				}
				sortItems(0);
			}
		}
	}

	@Override
	public void onBackPressed() {
		Dialog dialog = new ConfirmDialog3(this, "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// Only a confirmed dialog leaves; the selection is cleared after the new activity
				// starts.
				if (((ConfirmDialog3) dialogInterface).confirmed) {
					Intent newIntent = new Intent(CalendarS8_SelectImageActivity.this, CalendarS8_DesignSelectActivity.class);
					newIntent.putExtra("Product", product.productCode);
					startActivity(newIntent);
					finish();
					overridePendingTransition(0, 0);
					SelectedPhotos.selected.clear();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!firstResume) {
			if (reloadPhotos()) {
				toggleAlbumList();
			}
		} else {
			firstResume = false;
		}
	}

	/**
	 * Rebuilds the album list: row 0 for all photos with id -1, then one row per album. Each row
	 * switches the grid to device photos of that album. Some rows click themselves so that the
	 * grid matches the stored album.
	 */
	public final void toggleAlbumList() {
		layoutList.removeAllViews();
		int cnt = PhotoStore.albums.size();
		LayoutInflater inflater = LayoutInflater.from(this);
		// cnt + 1 rows, because row 0 is the extra "all photos" row.
		for (int i = 0; i < cnt + 1; i++) {
			View view = inflater.inflate(R.layout.selgallery_item, null);
			int albumId;
			if (i == 0) {
				((TextView) view.findViewById(R.id.txtGalleryName)).setText("모든 사진");
				TextView totalCount = (TextView) view.findViewById(R.id.txtTotalCount);
				StringBuilder sbTotalCount = new StringBuilder();
				ViewTextUtil.appendSizeAndSet(PhotoStore.photos, sbTotalCount, "장", totalCount);
				// The "all photos" row uses the first album's cover as its picture.
				if (PhotoStore.albums.size() > 0) {
					PhotoStore.PhotoAlbum album = PhotoStore.albums.elementAt(0);
					try {
						String url = "file://" + PhotoStore.getPhoto(album.coverPhotoId).path;
						imageLoader.displayImage(url, (ImageView) view.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
					} catch (Exception e) {
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
				albumId = -1;
			} else {
				// Album rows are offset by one because of the "all photos" row.
				PhotoStore.PhotoAlbum album = PhotoStore.albums.elementAt(i - 1);
				albumId = album.id;
				((TextView) view.findViewById(R.id.txtGalleryName)).setText(album.name);
				TextView totalCount = (TextView) view.findViewById(R.id.txtTotalCount);
				ProgressTextFormatter.appendAndSetText(new StringBuilder(), album.photoCount, "장", totalCount);
				try {
					String url = "file://" + PhotoStore.getPhoto(album.coverPhotoId).path;
					imageLoader.displayImage(url, (ImageView) view.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
				} catch (Exception e) {
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
			// The album id travels in the view tag. Both click listeners read it back from the
			// clicked view.
			view.setTag(Integer.valueOf(albumId));
			// A click filters PhotoStore.photos by album (all photos when negative), switches to
			// source 0 and re-sorts with the stored sort choice.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View pView) {
					selectedAlbumId = (Integer) pView.getTag();
					layoutSubPhone.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					layoutSnsBottom.setVisibility(View.GONE);
					// An album id that no longer resolves leaves the grid unchanged.
					if (selectedAlbumId >= 0) {
						currentAlbum = PhotoStore.getAlbum(selectedAlbumId);
						if (currentAlbum == null) {
							return;
						}
						titleText.setText(currentAlbum.name);
					} else {
						titleText.setText("모든 사진");
					}
					filteredIndices.clear();
					int size = PhotoStore.photos.size();
					for (int j = 0; j < size; j++) {
						PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(j);
						if (selectedAlbumId < 0 || photo.albumId == selectedAlbumId) {
							filteredIndices.add(Integer.valueOf(j));
						}
					}
					snsVisible = false;
					imageSource = 0;
					recyclerView.scrollToPosition(0);
					sortItems(sortSelected);
				}
			});
			// The cover image gets the same listener. Because it reads the album id from the
			// clicked view's own tag, the view returned by ThumbnailLoader.tagAndFind must carry
			// that tag.
			ThumbnailLoader.tagAndFind(albumId, view.findViewById(R.id.imgGalleryPhoto), view, R.id.imgGalleryPhoto)
					.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View pView) {
					selectedAlbumId = (Integer) pView.getTag();
					layoutSubPhone.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					layoutSnsBottom.setVisibility(View.GONE);
					if (selectedAlbumId >= 0) {
						currentAlbum = PhotoStore.getAlbum(selectedAlbumId);
						if (currentAlbum == null) {
							return;
						}
						titleText.setText(currentAlbum.name);
					} else {
						titleText.setText("모든 사진");
					}
					filteredIndices.clear();
					int size = PhotoStore.photos.size();
					for (int j = 0; j < size; j++) {
						PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(j);
						if (selectedAlbumId < 0 || photo.albumId == selectedAlbumId) {
							filteredIndices.add(Integer.valueOf(j));
						}
					}
					snsVisible = false;
					imageSource = 0;
					recyclerView.scrollToPosition(0);
					sortItems(sortSelected);
				}
			});
			// Row 0 clicks itself on the first build or when all photos is selected. Other rows
			// click themselves when their id matches selectedAlbumId. On a rebuild with album 5
			// chosen, only album 5's row fires. If that album is gone, no row fires.
			if (!hFirstClick && selectedAlbumId >= 0 || i != 0) {
				if (albumId == selectedAlbumId) {
					view.callOnClick();
				}
			} else {
				view.callOnClick();
				hFirstClick = false;
			}
			// The last row hides its splitter.
			if (i == cnt) {
				view.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
			}
			// -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
			layoutList.addView(view, -1, -2);
		}
	}

	/**
	 * The first call builds the adapter, the 3-column grid, the touch listener, the header
	 * decoration and the scroll listener. Later calls only notify the adapter, so none of these
	 * are added twice.
	 */
	public final void refreshAdapter() {
		if (adapter == null) {
			// The adapter reads displayItems directly, so sortItems and the selection paths only
			// need to call refreshAdapter after changing it.
			adapter = new BaseHeaderAdapter<SelectableItem<Integer>>(displayItems) {
				@Override
				public void convert(BaseViewHolder helper, SelectableItem<Integer> item) {
					int itemViewType = helper.getItemViewType();
					// Header rows show their checked state and their date label.
					if (itemViewType == 1) {
						helper.setImageResource(R.id.imgAll,
								item.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
						helper.setText(R.id.txt_header, item.label);
					} else if (itemViewType == 2) {
						int index = item.data;
						int source = CalendarS8_SelectImageActivity.this.imageSource;
						String photoPath;
						long photoId;
						if (source == 0) {
							PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(index);
							photoPath = TextBuilder.startingWith("file://").append(photo.path).toString();
							photoId = photo.id;
						} else {
							ImageSources.Photo photo = SelectedPhotos.sources.elementAt(source).photos.elementAt(index);
							photoPath = photo.url;
							photoId = photo.id;
						}
						Long id = photoId;
						ArrayList<SelectedPhotos.SelectedPhoto> selected = SelectedPhotos.selected;
						int j = 0;
						while (true) {
							if (j >= selected.size()) {
								j = -1;
								break;
							}
							if (selected.get(j).photoId.equals(id) && selected.get(j).sourceType == source) {
								break;
							}
							j++;
						}
						// j is -1 when the photo is not selected.
						if (j >= 0) {
							helper.setVisible(R.id.iv_close, true);
							helper.setVisible(R.id.iv_fill, true);
						} else {
							helper.setVisible(R.id.iv_close, false);
							helper.setVisible(R.id.iv_fill, false);
						}
						CalendarS8_SelectImageActivity.this.imageLoader.displayImage(photoPath,
								(ImageView) helper.getView(R.id.iv_animal),
								CalendarS8_SelectImageActivity.this.displayOptions, null);
					}
				}

				@Override
				public void addItemTypes() {
					addItemType(1, R.layout.item_pinned_header);
					addItemType(2, R.layout.item_data);
				}
			};
			// Three columns, vertical.
			recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
			// A tap on a header toggles its whole group. A tap on a cell selects or deselects that
			// photo, running the same checks as autoSelect and showing a single-image warning on
			// the first rule that fails.
			recyclerView.addOnItemTouchListener(new OnItemClickListener() {
				@Override
				public void onItemClick(BaseQuickAdapter baseAdapter, View itemView, final int position) {
					super.onItemClick(baseAdapter, itemView, position);
					// The view type comes from the adapter, which maps itemType 1 and 2 to the
					// header and cell layouts.
					int itemViewType = adapter.getItemViewType(position);
					if (itemViewType == 1) {
						toggleHeader(CalendarS8_SelectImageActivity.this, position);
						return;
					}
					if (itemViewType != 2) {
						return;
					}
					// data is the photo's index in the current source list.
					int index = adapter.getData().get(position).data;
					// Ignores taps while an ImageCopyTask download is running.
					if (!clickFlag) {
						return;
					}
					final SelectedPhotos.SelectedPhoto img = new SelectedPhotos.SelectedPhoto();
					int source = imageSource;
					img.sourceType = source;
					PhotoStore.PhotoEntry photo1;
					ImageSources.Photo photo;
					if (source == 0) {
						photo1 = PhotoStore.photos.elementAt(index);
						img.photoId = photo1.id;
						photo = null;
					} else {
						photo = SelectedPhotos.sources.elementAt(source).photos.elementAt(index);
						img.photoId = photo.id;
						photo1 = null;
					}
					int existIndex = SelectedPhotos.indexOf(SelectedPhotos.selected, img);
					if (existIndex < 0) {
						// A new pick on a full selection only shows the count message.
						if (SelectedPhotos.selected.size() == maxImageCount) {
							showMessageDialog(maxImageCount + "장의 사진을 선택해 주십시오.");
							return;
						}
						int imgWidth = 0;
						int imgHeight = 0;
						if (photo1 != null) {
							// Lazy size load, as in autoSelect.
							if (photo1.width == 0 || photo1.height == 0) {
								photo1.loadSize();
								photo1.orientation = ImageUtils.readOrientation(photo1.path);
							}
							imgWidth = photo1.width;
							imgHeight = photo1.height;
							// EXIF rotation of 90 or 270 with a landscape-stored size swaps the
							// dimensions. A 4000×3000 photo rotated 90 is checked as 3000×4000.
							int orientation = FileDownloader.getRotation(photo1.path);
							if (90 == orientation || 270 == orientation) {
								if (photo1.width > photo1.height) {
									imgHeight = photo1.width;
									imgWidth = photo1.height;
								}
							}
						}
						String ext;
						String albumPath;
						long fileSize;
						if (img.sourceType == 0) {
							if (photo1.width == 0 || photo1.height == 0) {
								photo1.loadSize();
								photo1.orientation = ImageUtils.readOrientation(photo1.path);
							}
							ext = photo1.extension;
							albumPath = photo1.path;
							fileSize = photo1.fileSize;
						} else {
							// Social photos use their stored size; the file size is fixed at the
							// limit, so the size check passes.
							imgWidth = photo.width;
							imgHeight = photo.height;
							ext = photo.extension;
							String cachePath = StoragePaths.sharePlatformDirs[img.sourceType] + photo.fileName;
							albumPath = photo.url;
							// The social photo is downloaded on tap, and clickFlag blocks further
							// taps until the download finishes.
							new ImageCopyTask(photo.url, MathHelper.concat(cachePath, "_.jpg")).execute();
							fileSize = 31457280L;
						}
						// A negative dimension replaces the extension with UNKNOWN, so the format
						// check below rejects the photo.
						String checkedExt = imgWidth < 0 || imgHeight < 0 ? "UNKNOWN" : ext;

						// 빈 슬롯을 찾는다. 첫번째 빈 슬롯에 채운다.
						int blankPage = 0;
						int blankPos = 0;
						boolean blankFound = false;
						for (int i1 = 0; i1 < selectStatus.size(); i1++) {
							for (int i2 = 0; i2 < selectStatus.get(i1).size(); i2++) {
								if (!selectStatus.get(i1).get(i2).booleanValue()) {
									blankPage = i1;
									blankPos = i2;
									blankFound = true;
									break;
								}
							}
							if (blankFound) {
								break;
							}
						}
						final int page = blankPage;
						final int slot = blankPos;
						// Minimum size of the first empty slot, which is where the photo will go.
						int minW = minWHList.get(page).get(slot).first;
						int minH = minWHList.get(page).get(slot).second;
						ImageWarningDialog warning = new ImageWarningDialog(CalendarS8_SelectImageActivity.this);
						if (img.sourceType == 0) {
							warning.fromSns = false;
						} else {
							warning.fromSns = true;
						}
						warning.minWidth = minW;
						warning.minHeight = minH;
						warning.imageWidth = imgWidth;
						warning.imageHeight = imgHeight;
						final PhotoStore.PhotoEntry entry = photo1;
						final ImageSources.Photo remotePhoto = photo;
						// Confirming any of the warnings below places the photo as low resolution
						// in the captured page and slot; declining changes nothing.
						warning.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								if (((ImageWarningDialog) dialogInterface).confirmed) {
									if (img.sourceType == 0) {
										entry.selected = true;
									} else {
										Objects.requireNonNull(remotePhoto);
									}
									img.page = page;
									img.slot = slot;
									// Set for every confirmed warning, whatever reason was shown.
									img.lowResolution = true;
									SelectedPhotos.selected.add(img);
									selectStatus.get(page).set(slot, Boolean.TRUE);
									// If the page has no free slot left, the preview moves to the
									// next page. Filling the second of two slots on page 3 moves
									// calendarPage to 4.
									boolean hasBlank = false;
									for (int k = 0; k < selectStatus.get(page).size(); k++) {
										if (!selectStatus.get(page).get(k).booleanValue()) {
											hasBlank = true;
											break;
										}
									}
									if (hasBlank) {
										calendarPage = page;
									} else {
										calendarPage = page + 1;
									}
									// 해당 헤더 선택되었는지 업데이트.
									updateHeaderSelectStatus(displayItems.get(position).count);
									refreshAdapter();
									if (previewShow) {
										updatePageTitle(calendarPage);
										bindPageAdapter();
										return;
									}
									updateSheetInfo();
								}
							}
						});
						// The checks run in order: format, dimensions, bytes, then resolution.
						// Only the first failure is shown.
						if (!checkedExt.toLowerCase().equals("jpg") && !checkedExt.toLowerCase().equals("jpeg")
								&& !checkedExt.toLowerCase().equals("png") && !checkedExt.toLowerCase().equals("heic")
								&& !checkedExt.toLowerCase().equals("heif")) {
							warning.paths.add(albumPath);
							warning.reasons.add("PNG");
							warning.singleImage = true;
							warning.show();
							return;
						}
						// 13000 px on either side triggers the HIGH warning.
						if (imgWidth > 13000 || imgHeight > 13000) {
							warning.paths.add(albumPath);
							warning.reasons.add("HIGH");
							warning.singleImage = true;
							warning.show();
							return;
						}
						// Only device photos can exceed the limit, because social photos carry
						// exactly 31457280.
						if (fileSize > 31457280L) {
							warning.paths.add(albumPath);
							warning.reasons.add("SIZE");
							warning.singleImage = true;
							warning.show();
							return;
						}
						// 최소 해상도가 부족할 경우에만 선택할 것인지를 물어본다.
						if (imgWidth < minW || imgHeight < minH) {
							// Only a photo under the slot minimum asks whether to use it anyway.
							warning.paths.add(albumPath);
							warning.reasons.add("LOW");
							warning.singleImage = true;
							warning.show();
							return;
						}
						// A photo that passes every check is placed without a dialog.
						if (img.sourceType == 0) {
							photo1.selected = true;
						} else {
							Objects.requireNonNull(photo);
						}
						img.page = page;
						img.slot = slot;
						img.lowResolution = false;
						SelectedPhotos.selected.add(img);
						selectStatus.get(page).set(slot, Boolean.TRUE);
						// Same page-advance rule as in the dismiss listener.
						boolean hasBlank = false;
						for (int k = 0; k < selectStatus.get(page).size(); k++) {
							if (!selectStatus.get(page).get(k).booleanValue()) {
								hasBlank = true;
								break;
							}
						}
						if (hasBlank) {
							calendarPage = page;
						} else {
							calendarPage = page + 1;
						}
						// 해당 헤더 선택되었는지 업데이트.
						updateHeaderSelectStatus(displayItems.get(position).count);
						refreshAdapter();
						if (!previewShow) {
							updateSheetInfo();
							return;
						}
						updatePageTitle(calendarPage);
					} else {
						// Deselection uses the stored entry, so it frees the slot the photo
						// actually holds, not the first empty one.
						SelectedPhotos.SelectedPhoto existing = SelectedPhotos.selected.get(existIndex);
						if (existing.sourceType == 0) {
							photo1.selected = false;
						} else {
							Objects.requireNonNull(photo);
						}
						SelectedPhotos.remove(SelectedPhotos.selected, existing);
						selectStatus.get(existing.page).set(existing.slot, Boolean.FALSE);
						updateHeaderSelectStatus(displayItems.get(position).count);
						refreshAdapter();
						if (!previewShow) {
							updateSheetInfo();
							return;
						}
						updatePageTitle(existing.page);
					}
					bindPageAdapter();
				}

				@Override
				public void onItemLongClick(BaseQuickAdapter baseAdapter, View itemView, int position) {
					super.onItemLongClick(baseAdapter, itemView, position);
					if (adapter.getItemViewType(position) == 2) {
						// Consumes the flag set by onHeaderLongClick, so only one long press is
						// skipped.
						if (suppressClick) {
							suppressClick = false;
						} else {
							int index = adapter.getData().get(position).data;
							if (imageSource == 0) {
								PhotoStore.PhotoEntry photo = PhotoStore.photos.elementAt(index);
								long photoId = photo.id;
								if (photo.width == 0 || photo.height == 0) {
									photo.loadSize();
									photo.orientation = ImageUtils.readOrientation(photo.path);
								}
							}
							// The viewer receives the grid order, the slot grid and the minimum
							// sizes. Its selectStatus comes back through requestZoom.
							Intent intent = new Intent(CalendarS8_SelectImageActivity.this, ImageZoomViewerActivity.class);
							intent.putExtra("FromSNS", imageSource);
							intent.putExtra("IMG_COUNT", maxImageCount);
							intent.putExtra("ImageList", filteredIndices);
							intent.putExtra("SelectStatus", selectStatus);
							intent.putExtra("MinWidHet", minWHList);
							intent.putExtra("Sel", index);
							startActivityForResult(intent, requestZoom);
						}
					}
				}

				@Override
				public void onSimpleItemClick(BaseQuickAdapter baseAdapter, View itemView, int position) {
				}
			});
			// Header long presses toggle the group through the decoration, and the following cell
			// long press is skipped.
			ItemActionListener dividerListener = new ItemActionListener() {
				@Override
				public void onHeaderClick(View view, int id, int position) {
				}

				@Override
				public void onHeaderLongClick(View view, int id, int position) {
					suppressClick = true;
					toggleHeader(CalendarS8_SelectImageActivity.this, position);
				}
			};
			// Header decoration built with the divider drawing turned off.
			DividerDecoration.Builder dividerBuilder = new DividerDecoration.Builder(1);
			dividerBuilder.dividerId = R.drawable.divider;
			dividerBuilder.enableDivider = false;
			dividerBuilder.headerClickListener = dividerListener;
			recyclerView.addItemDecoration(dividerBuilder.build());
			recyclerView.setAdapter(adapter);
		} else {
			// Later calls return here before the scroll listener below, so that listener is
			// registered only once.
			adapter.notifyDataSetChanged();
			return;
		}

		// Load more items in Instagram.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView pRecyclerView, int pNewState) {
				// Fires when the grid cannot scroll further down. Only Instagram grids with more
				// than 23 items load more.
				if (!pRecyclerView.canScrollVertically(1)) {
					if (imageSource == sourceInstagram && filteredIndices.size() > 23) {
						SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
						instagramSession = prefs.getString("account_instagram_session", "");
						// Raises the limit by 100 past what is shown. With 96 items the next load
						// stops at 196 URLs.
						instagramLimit = filteredIndices.size() + 100;
						if (!instagramLoading) {
							new InstagramLoadTask().execute(new URL[0]);
						}
					}
				}
			}
		});
	}

	/**
	 * Toggles every photo under the header at position. It relies on the header's photos being the
	 * items right after it in the adapter data, as sortItems builds them.
	 */
	public static void toggleHeader(CalendarS8_SelectImageActivity activity, int position) {
		SelectableItem<Integer> item = activity.adapter.getData().get(position);
		// A header with no photos does nothing.
		if (item.selectedIndices.size() == 0) {
			return;
		}
		// 이미 선택된 헤더는 선택을 해제한다.
		if (item.checked) {
			// Unchecking removes each selected photo of the group and frees its slot, refreshing
			// the preview or sheet for each one.
			item.checked = false;
			PhotoStore.PhotoEntry p = null;
			ImageSources.Photo photo = null;
			for (int i = 1; i <= item.selectedIndices.size(); i++) {
				// The header's photos follow it at position + 1 through position + n.
				int imgIndex = activity.adapter.getData().get(position + i).data;
				int source = activity.imageSource;
				long photoId;
				if (source == 0) {
					p = PhotoStore.photos.elementAt(imgIndex);
					photoId = p.id;
				} else {
					photo = SelectedPhotos.sources.elementAt(source).photos.elementAt(imgIndex);
					photoId = photo.id;
				}
				Long id = photoId;
				ArrayList<SelectedPhotos.SelectedPhoto> selected = SelectedPhotos.selected;
				int j = 0;
				while (true) {
					if (j >= selected.size()) {
						j = -1;
						break;
					}
					if (selected.get(j).photoId.equals(id) && selected.get(j).sourceType == source) {
						break;
					}
					j++;
				}
				if (j >= 0) {
					SelectedPhotos.SelectedPhoto img = SelectedPhotos.selected.get(j);
					if (img.sourceType == 0) {
						p.selected = false;
					} else {
						Objects.requireNonNull(photo);
					}
					SelectedPhotos.remove(SelectedPhotos.selected, img);
					activity.selectStatus.get(img.page).set(img.slot, Boolean.FALSE);
					if (activity.previewShow) {
						activity.updatePageTitle(img.page);
						activity.bindPageAdapter();
					} else {
						activity.updateSheetInfo();
					}
				}
			}
			activity.refreshAdapter();
		} else if (SelectedPhotos.selected.size() == activity.maxImageCount) {
			// A full selection blocks adding a group.
			activity.showMessageDialog(activity.maxImageCount + "장의 사진을 선택해 주십시오.");
		} else if (SelectedPhotos.selected.size() < activity.maxImageCount && item.selectedIndices.size() != 0) {
			// 사진 선택 처리를 수행한다.
			activity.selectHeader = item;
			// SelectionTask counts pendingSelectCount down through the group, starting from its
			// first photo.
			activity.pendingSelectCount = item.selectedIndices.size();
			activity.runSelectionTask();
		}
	}

	/** Runs a SelectionTask on the UI thread, which reads the selection it changes. */
	private void runSelectionTask() {
		SelectionTask task = new SelectionTask();
		// The three AsyncTask steps are called directly in order, so the task runs synchronously
		// and never goes through execute.
		task.onPreExecute();
		task.onPostExecute(task.doInBackground());
	}

	/**
	 * Rebuilds displayItems from filteredIndices. Device photos are sorted and grouped under date
	 * headers; other sources get plain cells in their existing order. It then refreshes the grid
	 * and the preview or sheet.
	 */
	public final void sortItems(int type) {
		displayItems.clear();
		if (imageSource == 0) {
			// Sort 0 compares right to left, giving newest createdAt first; sort 1 gives oldest
			// first.
			if (type == 0) {
				Collections.sort(filteredIndices, new Comparator<Integer>() {
					@Override
					public int compare(Integer lhs, Integer rhs) {
						return PhotoStore.photos.elementAt(rhs).createdAt.compareTo(PhotoStore.photos.elementAt(lhs).createdAt);
					}
				});
			} else if (type == 1) {
				Collections.sort(filteredIndices, new Comparator<Integer>() {
					@Override
					public int compare(Integer lhs, Integer rhs) {
						return PhotoStore.photos.elementAt(lhs).createdAt.compareTo(PhotoStore.photos.elementAt(rhs).createdAt);
					}
				});
			}
			// Runs through sorted photos and starts a header whenever dateText changes. Two photos
			// with the same dateText share one header, and a third with a different dateText opens
			// the next.
			SelectableItem<Integer> header = null;
			String lastDate = "-1";
			int lastYear = 0;
			int headerIndex = -1;
			String label = "";
			for (int i = 0; i < filteredIndices.size(); i++) {
				Boolean available = PhotoStore.photos.elementAt(filteredIndices.get(i).intValue()).visible;
				// A null visible flag counts as visible; only an explicit false hides the photo.
				if (available == null || available) {
					String date = PhotoStore.photos.elementAt(filteredIndices.get(i).intValue()).dateText;
					// A new date opens a new header, labelled "no shooting date" when the date is
					// empty or "1970.1.1".
					if (!lastDate.equals(date)) {
						label = "촬영일 없음";
						// Dates split on '.' first and fall back to '-', and only results with at
						// least three parts are parsed.
						if (!date.equals("") && !date.equals("1970.1.1")) {
							String[] dateParts = date.split("\\.");
							if (dateParts.length < 3) {
								dateParts = date.split("-");
							}
							// Only the first header of a year shows the year; later headers in the
							// same year show month, day and weekday.
							if (dateParts.length >= 3) {
								int year = Integer.valueOf(dateParts[0]);
								int month = Integer.valueOf(dateParts[1]);
								int day = Integer.valueOf(dateParts[2]);
								String weekday = ModelNameUtil.appendFormatted(year, month, day, new StringBuilder(), "요일");
								// lastYear carries over between headers, so the year appears again
								// whenever it changes.
								label = lastYear == year
										? String.format("%d월 %d일 %s", Integer.valueOf(month), Integer.valueOf(day), weekday)
										: String.format("%d년 %d월 %d일 %s", Integer.valueOf(year), Integer.valueOf(month),
										Integer.valueOf(day), weekday);
								lastYear = year;
							}
						}
						// Today's and yesterday's dates replace the label with relative words.
						if (date.equals(ImageUtils.todayString())) {
							label = "오늘";
						} else if (date.equals(ImageUtils.yesterdayString())) {
							label = "어제";
						}
						// The previous header's checked state is settled when the next header
						// starts, and the last header's after the loop.
						if (headerIndex != -1) {
							updateHeaderSelectStatus(headerIndex);
						}
						header = new SelectableItem<Integer>(Integer.valueOf(0), 1, label);
						displayItems.add(header);
						headerIndex = displayItems.size() - 1;
						lastDate = date;
					}
					displayItems.add(new SelectableItem<Integer>(filteredIndices.get(i), 2, label, headerIndex));
					// Stores the cell's grid position so that updateSheetInfo can find the header
					// when a thumbnail is removed.
					PhotoStore.photos.elementAt(filteredIndices.get(i).intValue()).listPosition = displayItems.size() - 1;
					if (label != null) {
						ItemGrouper.addLastIndex(displayItems, 1, header.selectedIndices);
					}
				}
			}
			// Settles the last header, which no following header did.
			if (headerIndex != -1) {
				updateHeaderSelectStatus(headerIndex);
			}
		} else {
			// Non-device sources get plain cells with no headers, keeping the order of
			// filteredIndices.
			for (int i = 0; i < filteredIndices.size(); i++) {
				displayItems.add(new SelectableItem<Integer>(filteredIndices.get(i), 2, ""));
			}
		}
		refreshAdapter();
		// Shows either the page preview or the bottom sheet, according to previewShow.
		if (previewShow) {
			layoutPreview.setVisibility(View.VISIBLE);
			layoutBottom.setVisibility(View.GONE);
			btnUpDownPreview.setBackgroundResource(R.drawable.btn_up);
			btnUpDownPreview.setVisibility(View.VISIBLE);
			bindPageAdapter();
		} else {
			layoutPreview.setVisibility(View.GONE);
			layoutBottom.setVisibility(View.VISIBLE);
			btnUpDownPreview.setBackgroundResource(R.drawable.btn_down);
			btnUpDownPreview.setVisibility(View.VISIBLE);
			updateSheetInfo();
		}
	}

	/**
	 * Lists the social photos that still need downloading, turns selectStatus and the picks into
	 * product.pages (one list per page, one entry per slot), then opens the portrait or landscape
	 * editor.
	 */
	public void goToEditor() {
		ArrayList<String> urlList = new ArrayList<String>();
		ArrayList<String> filePathList = new ArrayList<String>();
		for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
			SelectedPhotos.SelectedPhoto img = SelectedPhotos.selected.get(j);
			int source = img.sourceType;
			// A social photo is queued for download when no file exists at its source directory
			// plus fileName.
			if (source != 0) {
				ImageSources.Photo photo = SelectedPhotos.sources.elementAt(source).photos.elementAt(img.photoId.intValue());
				if (!FileUtils.exists(new File(StoragePaths.sharePlatformDirs[img.sourceType] + photo.fileName))) {
					CoreMathUtil.appendAndAdd(StringListUtil.addAndCreateBuilder(urlList, photo.url)
							.append(StoragePaths.sharePlatformDirs[img.sourceType]), photo.fileName, filePathList);
				}
			}
		}
		// Pages are rebuilt from scratch for every page up to totalPage.
		product.pages.clear();
		for (int i1 = 0; i1 < totalPage; i1++) {
			// Each page list holds a CalendarImage for a filled slot and null for an empty one, so
			// an entry's index matches its slot.
			ArrayList<CalendarImage> page = ListFactory.newList();
			slotLoop:
			for (int i2 = 0; i2 < selectStatus.get(i1).size(); i2++) {
				CalendarImage image = new CalendarImage();
				if (selectStatus.get(i1).get(i2).booleanValue()) {
					int i3 = 0;
					while (true) {
						if (i3 >= SelectedPhotos.selected.size()) {
							// When no pick claims a slot marked filled, continue skips page.add,
							// so that page list gets no entry for the slot.
							continue slotLoop;
						}
						SelectedPhotos.SelectedPhoto img = SelectedPhotos.selected.get(i3);
						if (img.page == i1 && img.slot == i2) {
							int source = img.sourceType;
							int height;
							if (source == 0) {
								PhotoStore.PhotoEntry photo1 = PhotoStore.getPhoto(img.photoId);
								image.id = photo1.id;
								// Device photos keep their path and EXIF rotation; sizes are
								// loaded lazily if still unknown.
								image.rotation = FileDownloader.getRotation(image.path = photo1.path);
								if (photo1.width == 0 || photo1.height == 0) {
									photo1.loadSize();
									photo1.orientation = ImageUtils.readOrientation(photo1.path);
								}
								image.width = photo1.width;
								height = photo1.height;
							} else {
								ImageSources.Photo photo = SelectedPhotos.sources.elementAt(source).photos.get(img.photoId.intValue());
								image.id = photo.id;
								image.path = StoragePaths.sharePlatformDirs[img.sourceType] + photo.fileName;
								image.rotation = FileDownloader.getRotation(photo.url);
								image.width = photo.width;
								height = photo.height;
							}
							image.height = height;
							break;
						}
						i3++;
					}
				} else {
					// An empty slot becomes a null entry in the page list.
					image = null;
				}
				page.add(image);
			}
			product.pages.add(page);
		}

		Intent intent;
		// CalendarUtils.orientation picks the editor from the product code.
		if (CalendarUtils.orientation(product.productCode).equals("portrait")) {
			intent = new Intent(this, CalendarS8_MakeProductActivity.class);
		} else {
			intent = new Intent(this, CalendarS8_MakeProductLandscapeActivity.class);
		}
		intent.putExtra("Calendar", product);
		intent.putExtra("Layout", layout);
		intent.putExtra("Url_List", urlList);
		intent.putExtra("File_Path", filePathList);
		startActivity(intent);
		finish();
		// Finishes this screen, so going back from the editor does not return here.
		overridePendingTransition(0, 1);
	}

	/**
	 * Draws each calendar page into a new quarter-scale bitmap: background, then photos cropped
	 * into their slots with gray boxes for empty ones, then icons, then the product's shadow.
	 */
	public class CalendarPageAdapter extends BaseAdapter {
		/**
		 * 35 dp of left and right padding, applied to each page view.
		 */
		public int padding = 0;
		public Context context;
		public CalendarProduct product;

		public CalendarPageAdapter(Context pContext, CalendarProduct product) {
			context = pContext;
			this.product = product;
			padding = FileDownloader.dpToPx(pContext, 35.0F);
		}

		@Override
		public View getView(int position, View pConvertView, ViewGroup pParent) {
			// A new ImageView and bitmap are made for each position on every call.
			ImageView imageView = new ImageView(context);
			CalendarPage page = calendarPages.get(position);
			ArrayList<ImageItem> originalPage = ListFactory.newList();
			ArrayList<SelectedPhotos.SelectedPhoto> sortedSelected = ListFactory.newList();
			// Orders the picks for this page by slot, with null for an empty slot, so that
			// originalPage lines up with page.slots.
			for (int i = 0; i < page.slots.size(); i++) {
				boolean added = true;
				int j = 0;
				while (true) {
					if (j >= SelectedPhotos.selected.size()) {
						added = false;
						break;
					}
					SelectedPhotos.SelectedPhoto img = SelectedPhotos.selected.get(j);
					if (img.page == position && img.slot == i) {
						sortedSelected.add(img);
						break;
					}
					j++;
				}
				// added turns false only when no pick matches this page and slot.
				if (!added) {
					sortedSelected.add(null);
				}
			}
			for (int j = 0; j < sortedSelected.size(); j++) {
				if (sortedSelected.get(j) == null) {
					originalPage.add(null);
				} else {
					SelectedPhotos.SelectedPhoto img = sortedSelected.get(j);
					ImageItem image = new ImageItem();
					image.lowResolution = img.lowResolution;
					int source = img.sourceType;
					if (source == 0) {
						PhotoStore.PhotoEntry photo = PhotoStore.getPhoto(img.photoId);
						String path = photo.path;
						if (path != null) {
							image.path = path;
						}
						image.id = photo.id;
						image.fromSns = false;
						image.prepare();
					} else {
						// A social pick whose index is beyond the current source list is drawn as
						// an empty slot.
						if (SelectedPhotos.sources.elementAt(source).photos.size() <= img.photoId.intValue()) {
							originalPage.add(null);
							continue;
						}
						ImageSources.Photo photo = SelectedPhotos.sources.elementAt(img.sourceType).photos.elementAt(img.photoId.intValue());
						String path = StoragePaths.sharePlatformDirs[img.sourceType] + photo.fileName;
						if (path != null) {
							image.path = path;
						}
						image.id = photo.id;
						image.fromSns = true;
					}
					originalPage.add(image);
				}
			}

			// 캘린더 미리보기 이미지에 해당하는 월을 구한다.
			int month = 12;
			// Same month formula as updatePageTitle, with 12 as the default when the remainder is
			// 0.
			if (!product.calendarType.equals("single") && !CalendarUtils.productKey(
					CalendarS8_SelectImageActivity.this.product.productCode).contains("S")) {
				int startMonth;
				if (position % 2 == 1) {
					startMonth = product.startMonth;
					position++;
				} else {
					startMonth = product.startMonth;
				}
				int monthIndex = (position / 2 + startMonth - 1) % 12;
				if (monthIndex != 0) {
					month = monthIndex;
				}
			} else {
				int monthIndex = (product.startMonth + position - 1) % 12;
				if (monthIndex != 0) {
					month = monthIndex;
				}
			}
			for (int i = 0; i < product.design.pages.size(); i++) {
				int pageType = page.pageType;
				if (pageType == 1) {
					if (!product.design.pages.get(i).label.equals("cover")) {
						continue;
					}
				} else if (pageType == 8) {
					String pageName = NumberFormatter.formatAppend("%02d", new Object[]{month}, new StringBuilder(), "A");
					if (!product.design.pages.get(i).label.equals(pageName)) {
						continue;
					}
				} else if (pageType == 9) {
					String pageName = NumberFormatter.formatAppend("%02d", new Object[]{month}, new StringBuilder(), "B");
					if (!product.design.pages.get(i).label.equals(pageName)) {
						continue;
					}
				} else if (pageType != 3 || !product.design.pages.get(i).label.equals("epilog")) {
					continue;
				}
				product.design.pages.get(i).layoutFile.replace(".xml", "_thumb.jpg");
				break;
			}

			Context pageContext = context;
			CalendarProduct pageProduct = product;
			int productCode = pageProduct.productCode;
			int showGridIcon;
			// gridIcon <= 0 hides icons keyed calendar_gridicon.
			if (pageProduct.gridIcon > 0) {
				showGridIcon = 1;
			} else {
				showGridIcon = 0;
			}
			int generalSize = ImageUtils.GENERAL_SIZE;
			float w = page.getWidth();
			float h = page.getHeight();
			// Pages without a size fall back to their defaults, so the bitmap below is never built
			// from a zero page size.
			if (w == 0.0F || h == 0.0F) {
				w = page.getDefaultWidth();
				h = page.getDefaultHeight();
			}
			// One paint shared by all the crops on this page.
			AntiAliasPaint paint = new AntiAliasPaint();

			// 상품별 그림자 이미지와 여백.
			int extraWidth = 25;
			int extraHeight;
			int spaceY;
			int spaceX;
			String shadowString;
			if (productCode == 21 || productCode == 22) {
				shadowString = "calendar_desk_86_preview_shadow.png";
				extraWidth = 10;
				extraHeight = 65;
				spaceY = 25;
				spaceX = 10;
			} else if (productCode == 26) {
				extraHeight = 20;
				shadowString = "calendar_desk_84_preview_shadow.png";
				spaceY = 10;
				extraWidth = 0;
				spaceX = 0;
			} else if (productCode == 27) {
				shadowString = "calendar_wood_86_preview_shadow.png";
				extraHeight = 40;
				spaceY = 5;
				extraWidth = 0;
				spaceX = 0;
			} else if (productCode == 28) {
				shadowString = "calendar_wood_84_preview_shadow.png";
				extraHeight = 15;
				spaceY = 2;
				extraWidth = 0;
				spaceX = 0;
			} else if (productCode == 32) {
				shadowString = "calendar_schedule_86_preview_shadow.png";
				extraHeight = 10;
				spaceY = 10;
				extraWidth = 0;
				spaceX = 0;
			} else if (productCode == 23 || productCode == 24) {
				int pageType = page.pageType;
				if (pageType == 1 || pageType == 9) {
					shadowString = "calendar_wall_landscape_a_preview_shadow.png";
					extraHeight = 15;
					spaceY = 15;
				} else {
					shadowString = "calendar_wall_landscape_b_preview_shadow.png";
					spaceY = 0;
					extraHeight = extraWidth;
				}
				extraWidth = 0;
				spaceX = 0;
			} else if (productCode == 25) {
				shadowString = "calendar_desk_68_preview_shadow.png";
				extraHeight = 190;
				spaceY = 65;
				extraWidth = 0;
				spaceX = 0;
			} else if (productCode == 30 || productCode == 31 || productCode == 34) {
				shadowString = "calendar_wall_portrait_preview_shadow.png";
				extraHeight = 30;
				spaceY = 30;
				extraWidth = 0;
				spaceX = 0;
			} else if (productCode == 29) {
				shadowString = "calendar_wood_wall_preview_shadow.png";
				extraHeight = 130;
				spaceY = 130;
				spaceX = 10;
			} else {
				if (productCode == 33) {
					shadowString = "calendar_mini_45_preview_shadow.png";
					extraHeight = 30;
					spaceY = 15;
				} else {
					shadowString = "";
					extraWidth = 0;
					spaceY = 0;
					extraHeight = extraWidth;
				}
				extraWidth = 0;
				spaceX = 0;
			}
			// Everything is drawn at 0.25 scale. A 2000×1500 page for product 21 gives a (10 +
			// 2000) × 0.25 = 502 by (65 + 1500) × 0.25 = 391 bitmap.
			int thumbWidth = (int) ((extraWidth + w) * 0.25F);
			int thumbHeight = (int) ((extraHeight + h) * 0.25F);
			Bitmap thumb = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(thumb);

			// 페이지 배경 처리하는 부분.
			try {
				// A background that cannot be read is skipped, leaving the page transparent under
				// the photos.
				String backgroundName = page.getBackgroundFile();
				String backgroundPath = new StringBuilder().append(StoragePaths.calendarBackgroundDir).append(backgroundName).toString();
				FileInputStream fis = new FileInputStream(backgroundPath);
				Drawable drawable = new BitmapDrawable(fis);
				fis.close();
				float space = spaceX;
				float space1 = spaceY;
				// The background is offset by spaceX/spaceY and scaled like everything else.
				drawable.setBounds((int) (space * 0.25F), (int) (space1 * 0.25F), (int) ((w + space) * 0.25F),
						(int) ((h + space1) * 0.25F));
				drawable.draw(c);
			} catch (Exception e) {
			}

			for (int j = 0; j < originalPage.size(); j++) {
				ImageItem image = originalPage.get(j);
				// 빈칸인 경우에는 회색을 표시함.
				if (image == null) {
					// Empty slots are drawn as gray boxes in the slot's scaled rectangle.
					CalendarPage.Slot slot = page.slots.get(j);
					float sl = slot.x;
					float st = slot.y;
					int sr = (int) (sl + slot.width);
					int sb = (int) (st + slot.height);
					Drawable dr = pageContext.getResources().getDrawable(R.drawable.bg_color_gray);
					dr.setBounds((int) (((int) sl + spaceX) * 0.25F), (int) (((int) st + spaceY) * 0.25F),
							(int) ((sr + spaceX) * 0.25F), (int) ((sb + spaceY) * 0.25F));
					dr.draw(c);
				} else {
					if (image.fromSns) {
						// Social photos are read from the "_.jpg" copy that ImageCopyTask writes.
						// Until it exists the slot is left blank.
						image.path = PathJoiner.join(new StringBuilder(), image.path, "_.jpg");
					}
					String imagePath = image.path;
					// A missing file draws nothing for that slot.
					if (new File(imagePath).exists()) {
						CalendarPage.Slot slot = page.slots.get(j);
						image.prepare();
						image.fitToFrame(slot.width, slot.height);
						// Decodes a version reduced from the full size, using 256 and the image's
						// rotation; a null result skips the slot.
						Bitmap source = FileDownloader.decodeSampledBitmap(image.path, 256, (int) image.rotation);
						if (source != null) {
							// rate1 maps image coordinates onto the decoded bitmap. A 4000-wide
							// image decoded to 250 gives 0.0625, so a crop left of 400 becomes 25.
							float rate1 = (float) source.getWidth() / image.width;
							float cropLeft = image.left;
							int leftM = (int) (cropLeft * rate1);
							float cropTop = image.top;
							int topM = (int) (cropTop * rate1);
							int cropW = (int) ((image.right - cropLeft) * rate1);
							int cropH = (int) ((image.bottom - cropTop) * rate1);
							if (leftM < 0) {
								leftM = 0;
							}
							if (topM < 0) {
								topM = 0;
							}
							// The crop is clamped to the decoded bitmap so that createBitmap and
							// drawBitmap stay in range.
							if (leftM + cropW > source.getWidth()) {
								cropW = source.getWidth() - leftM;
							}
							if (topM + cropH > source.getHeight()) {
								cropH = source.getHeight() - topM;
							}
							// A zero crop width or height skips the slot, because createBitmap
							// rejects zero sizes.
							if (cropW != 0 && cropH != 0) {
								Bitmap target = Bitmap.createBitmap(cropW, cropH, Bitmap.Config.ARGB_8888);
								new Canvas(target).drawBitmap(source, new Rect(leftM, topM, leftM + cropW, topM + cropH),
										new Rect(0, 0, cropW, cropH), paint);
								// source is recycled once copied into target, and target once
								// drawn.
								source.recycle();
								float slotX = slot.x;
								int l = (int) slotX;
								float slotY = slot.y;
								int t = (int) slotY;
								int r = (int) (slotX + slot.width);
								int b = (int) (slotY + slot.height);
								if (l < 0) {
									l = 0;
								}
								if (t < 0) {
									t = 0;
								}
								if (target != null) {
									Drawable resultImage = new BitmapDrawable(target);
									resultImage.setBounds((int) ((l + spaceX) * 0.25F), (int) ((t + spaceY) * 0.25F),
											(int) ((r + spaceX) * 0.25F), (int) ((b + spaceY) * 0.25F));
									resultImage.draw(c);
									target.recycle();
								}
								// Low-resolution picks get an alert icon 150 units square,
								// centered in the slot.
								if (image.lowResolution) {
									try {
										AssetManager assetManager = pageContext.getAssets();
										InputStream is = assetManager.open("utils/low_dimension_alert.png");
										BufferedInputStream bis = new BufferedInputStream(is);
										Drawable alert = new BitmapDrawable(bis);
										bis.close();
										InputStream alertStream = assetManager.open("utils/low_dimension_alert.png");
										Bitmap bitmap = BitmapFactory.decodeStream(alertStream);
										alertStream.close();
										if (bitmap != null) {
											// The icon's top-left corner is the slot center minus
											// 75 in each direction.
											int l1 = l + (r - l) / 2 - 75;
											int t1 = t + (b - t) / 2 - 75;
											alert.setBounds((int) ((l1 + spaceX) * 0.25F), (int) ((t1 + spaceY) * 0.25F),
													(int) ((l1 + 150 + spaceX) * 0.25F), (int) ((t1 + 150 + spaceY) * 0.25F));
											alert.draw(c);
											bitmap.recycle();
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

			try {
				// Icons are drawn in list order over the photos. A missing icon file only logs and
				// skips that icon.
				Iterator<CalendarPage.Icon> iterator = page.icons.iterator();
				while (iterator.hasNext()) {
					CalendarPage.Icon calImage = iterator.next();
					try {
						// The grid icon is skipped when the product sets no gridIcon.
						if (showGridIcon == 0 && calImage.iconKey.equals("calendar_gridicon")) {
							continue;
						}
						// The left and top edges are scaled inline; the right and bottom edges
						// come from FileRegistry.sumScaled with the same offsets and scale.
						int ll = (int) ((calImage.x + spaceX) * 0.25F);
						int tt = (int) ((calImage.y + spaceY) * 0.25F);
						int rr = (int) FileRegistry.sumScaled(calImage.x, calImage.width, spaceX, 0.25F);
						int bb = (int) FileRegistry.sumScaled(calImage.y, calImage.height, spaceY, 0.25F);
						BitmapDrawable drawable;
						try {
							String fileName = StoragePaths.calendarGridDir + calImage.fileName;
							FileInputStream fis = new FileInputStream(fileName);
							drawable = new BitmapDrawable(fis);
							fis.close();
						} catch (FileNotFoundException e) {
							Log.d("PJSLOG", "file not found");
							continue;
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							drawable = null;
						}
						drawable.setBounds(ll, tt, rr, bb);
						drawable.draw(c);
						if (drawable.getBitmap() != null) {
							drawable.getBitmap().recycle();
						}
					} catch (Exception e) {
						Log.e("Load icon error", "s_" + calImage.fileName);
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
			}

			try {
				InputStream is = pageContext.getAssets().open("calendar/shadow/" + shadowString);
				Drawable shadow = new BitmapDrawable(is);
				is.close();
				// The shadow is drawn last, over the whole bitmap. A read failure only logs.
				shadow.setBounds(0, 0, thumbWidth, thumbHeight);
				shadow.draw(c);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The bitmap is set only when it still exists and has not been recycled.
			if (thumb != null && !thumb.isRecycled()) {
				imageView.setImageBitmap(thumb);
			}
			imageView.setAdjustViewBounds(true);
			// Each page fills the gallery cell; the 35 dp padding keeps neighbouring pages apart.
			imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
			int pad = padding;
			imageView.setPadding(pad, 0, pad, 0);
			return imageView;
		}

		@Override
		public int getCount() {
			// One gallery item per display page.
			return CalendarS8_SelectImageActivity.this.displayPages;
		}

		@Override
		public Object getItem(int position) {
			// Items and ids are just positions; getView reads its data from calendarPages and the
			// picks.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Downloads one social photo to destPath unless that file already exists. While it runs, the
	 * copy overlay is shown and grid taps are blocked; afterwards the preview is redrawn.
	 */
	public class ImageCopyTask extends AsyncTask<Void, Void, Void> {
		public String sourcePath;
		public String destPath;

		/** The screen this copy belongs to. */
		public CalendarS8_SelectImageActivity activity() {
			return CalendarS8_SelectImageActivity.this;
		}

		public ImageCopyTask(String sourcePath, String destPath) {
			this.sourcePath = sourcePath;
			this.destPath = destPath;
		}

		@Override
		public void onPreExecute() {
			// The overlay is optional in the layout, so it is checked for null first.
			if (findViewById(R.id.applyLayout) != null) {
				findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
			}
			spinnerHandler.sendEmptyMessage(0);
			// Blocks grid taps until onPostExecute clears the block.
			clickFlag = false;
		}

		@Override
		public Void doInBackground(Void... v) {
			// An existing file skips the download, so repeated taps on the same photo do not
			// download again.
			if (!new File(destPath).exists()) {
				FileDownloader.download(sourcePath, destPath);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Redraws the preview so the downloaded photo appears in its slot.
			bindPageAdapter();
			if (findViewById(R.id.applyLayout) != null) {
				findViewById(R.id.applyLayout).setVisibility(View.GONE);
			}
			spinnerHandler.removeMessages(0);
			// Re-enables grid taps and stops the spinner before posting a CopyFinishedRunnable
			// built with this task.
			clickFlag = true;
			runOnUiThread(new CopyFinishedRunnable(this));
		}
	}

	/**
	 * Selects a header's photos in order. It stops when pendingSelectCount reaches 0, when
	 * maxImageCount photos are selected, or, outside autoFill, at a low-resolution photo, which is
	 * held in heldPhoto (and a local one in dialog.pendingPhoto).
	 */
	public class SelectionTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Created fresh by onPreExecute for each run, and shown by onPostExecute when a photo is
		 * held.
		 */
		public ImageWarningDialog dialog;
		/**
		 * The pick waiting on the warning dialog. It is null when the run finished without one.
		 */
		public SelectedPhotos.SelectedPhoto heldPhoto;

		@Override
		public Void doInBackground(Void... v) {
			CalendarS8_SelectImageActivity activity = CalendarS8_SelectImageActivity.this;
			ImageWarningDialog warning = dialog;
			// Each pass handles the item at size - pendingSelectCount. With 4 photos, a count of 4
			// reads index 0 and a count of 1 reads index 3.
			while (activity.pendingSelectCount > 0) {
				ArrayList<Integer> selectedIndices = activity.selectHeader.selectedIndices;
				// selectedIndices holds grid positions, and data at that position gives the photo
				// index.
				int position = selectedIndices.get(selectedIndices.size() - activity.pendingSelectCount).intValue();
				int index = activity.adapter.getData().get(position).data;
				SelectedPhotos.SelectedPhoto img = new SelectedPhotos.SelectedPhoto();
				int source = activity.imageSource;
				img.sourceType = source;
				PhotoStore.PhotoEntry photo1;
				ImageSources.Photo photo;
				if (source == 0) {
					photo1 = PhotoStore.photos.elementAt(index);
					img.photoId = photo1.id;
					photo = null;
				} else {
					photo = SelectedPhotos.sources.elementAt(source).photos.elementAt(index);
					img.photoId = photo.id;
					photo1 = null;
				}
				// An already-selected photo falls through to the decrement at the end of the loop.
				if (SelectedPhotos.indexOf(SelectedPhotos.selected, img) < 0) {
					int imgWidth = 0;
					int imgHeight = 0;
					if (photo1 != null) {
						if (photo1.width == 0 || photo1.height == 0) {
							photo1.loadSize();
							photo1.orientation = ImageUtils.readOrientation(photo1.path);
						}
						imgWidth = photo1.width;
						imgHeight = photo1.height;
						// Same EXIF swap as the tap handler: 90 or 270 with a landscape-stored
						// size swaps the dimensions.
						int orientation = FileDownloader.getRotation(photo1.path);
						if (90 == orientation || 270 == orientation) {
							if (photo1.width > photo1.height) {
								imgHeight = photo1.width;
								imgWidth = photo1.height;
							}
						}
					}
					String ext;
					long status;
					String albumPath;
					if (img.sourceType == 0) {
						if (photo1.width == 0 || photo1.height == 0) {
							photo1.loadSize();
							photo1.orientation = ImageUtils.readOrientation(photo1.path);
						}
						ext = photo1.extension;
						albumPath = photo1.path;
						status = photo1.fileSize;
					} else {
						imgWidth = photo.width;
						imgHeight = photo.height;
						ext = photo.extension;
						albumPath = photo.url;
						status = 31457280L;
					}
					// A negative size turns the extension into UNKNOWN, so the format check
					// rejects the photo.
					if (imgWidth < 0 || imgHeight < 0) {
						ext = "UNKNOWN";
					}
					int hasBlank = 0;
					// 빈 슬롯을 찾는다. 첫번째 빈 슬롯에 채운다.
					boolean blankFound = false;
					// First empty slot, as in the other selection paths.
					int blankPage = 0;
					int blankPos = 0;
					for (int i1 = 0; i1 < activity.selectStatus.size(); i1++) {
						for (int i2 = 0; i2 < activity.selectStatus.get(i1).size(); i2++) {
							if (!activity.selectStatus.get(i1).get(i2).booleanValue()) {
								blankPage = i1;
								blankPos = i2;
								blankFound = true;
								break;
							}
						}
						if (blankFound) {
							break;
						}
					}
					int minW = activity.minWHList.get(blankPage).get(blankPos).first;
					int minH = activity.minWHList.get(blankPage).get(blankPos).second;
					// Both sizes are put in short-side-first order, so orientation does not
					// matter. A 3000×2000 photo becomes 2000×3000, and against a 1200×1800 minimum
					// it passes.
					if (imgWidth > imgHeight) {
						int tmp = imgHeight;
						imgHeight = imgWidth;
						imgWidth = tmp;
					}
					// The minimum is normalized the same way as the photo.
					if (minW > minH) {
						int tmp = minH;
						minH = minW;
						minW = tmp;
					}
					// With autoFill on, every photo of a supported format within the limits is
					// taken and marked low resolution when under the minimum; others are skipped
					// silently.
					if (activity.autoFill) {
						if ((ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg")
								|| ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic")
								|| ext.toLowerCase().equals("heif")) && imgWidth <= 13000 && imgHeight <= 13000 && status <= 31457280L) {
							if (img.sourceType == 0) {
								photo1.selected = true;
							} else {
								Objects.requireNonNull(photo);
							}
							img.page = blankPage;
							img.slot = blankPos;
							if (imgWidth < minW || imgHeight < minH) {
								img.lowResolution = true;
							}
							SelectedPhotos.selected.add(img);
							activity.selectStatus.get(blankPage).set(blankPos, Boolean.TRUE);
							for (int k = 0; k < activity.selectStatus.get(blankPage).size(); k++) {
								if (!activity.selectStatus.get(blankPage).get(k).booleanValue()) {
									hasBlank = 1;
									break;
								}
							}
							// A page with no free slot left moves calendarPage on to the next
							// page.
							if (hasBlank == 0) {
								blankPage++;
							}
							activity.calendarPage = blankPage;
							activity.pendingSelectCount--;
							// The run ends as soon as the selection reaches maxImageCount.
							if (SelectedPhotos.selected.size() == activity.maxImageCount) {
								return null;
							}
						} else {
							// A rejected photo only lowers the count; continue goes on to the next
							// photo.
							activity.pendingSelectCount--;
						}
						continue;
					}
					// Without autoFill, a photo that meets the minimum is placed. A low-resolution
					// one stops the run for a warning, and a failing format or size falls through
					// to the decrement below.
					if ((ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg")
							|| ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic")
							|| ext.toLowerCase().equals("heif")) && imgWidth <= 13000 && imgHeight <= 13000 && status <= 31457280L) {
						if (imgWidth >= minW && imgHeight >= minH) {
							if (img.sourceType == 0) {
								photo1.selected = true;
							} else {
								Objects.requireNonNull(photo);
							}
							img.page = blankPage;
							img.slot = blankPos;
							if (imgWidth < minW || imgHeight < minH) {
								img.lowResolution = true;
							}
							SelectedPhotos.selected.add(img);
							activity.selectStatus.get(blankPage).set(blankPos, Boolean.TRUE);
							for (int k = 0; k < activity.selectStatus.get(blankPage).size(); k++) {
								if (!activity.selectStatus.get(blankPage).get(k).booleanValue()) {
									hasBlank = 1;
									break;
								}
							}
							if (hasBlank == 0) {
								blankPage++;
							}
							activity.calendarPage = blankPage;
							activity.pendingSelectCount--;
							if (SelectedPhotos.selected.size() == activity.maxImageCount) {
								return null;
							}
							continue;
						}
						// 해상도가 부족한 사진은 사용자에게 물어본 뒤 이어서 처리한다.
						warning.pendingPhoto = photo1;
						// heldPhoto keeps the pick so that the dismiss listener can place it.
						// pendingPhoto is the device entry, or null for a social photo.
						heldPhoto = img;
						warning.imageWidth = imgWidth;
						warning.imageHeight = imgHeight;
						warning.paths.add(albumPath);
						warning.reasons.add("LOW");
						warning.minWidth = minW;
						warning.minHeight = minH;
						// Returns without lowering the count; the dismiss listener does that once
						// the user answers.
						return null;
					}
				}
				// Reached by already-selected photos and by those failing format or size without
				// autoFill.
				activity.pendingSelectCount = activity.pendingSelectCount - 1;
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// Hides the overlay whether the run finished or stopped for a warning.
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);
			ImageWarningDialog warning = dialog;
			// A held photo means the run stopped for a warning.
			if (heldPhoto != null) {
				// The held photo's dialog opens here, and its dismiss listener starts the next
				// run.
				warning.show();
			}
			// The final refresh runs only when the group is done or the selection is full; a
			// paused run refreshes on its later completion.
			if (pendingSelectCount == 0 || SelectedPhotos.selected.size() == maxImageCount) {
				autoFill = false;
				// The group's first cell carries its header position in count.
				updateHeaderSelectStatus(displayItems.get(selectHeader.selectedIndices.get(0).intValue()).count);
				refreshAdapter();
				if (previewShow) {
					updatePageTitle(calendarPage);
					bindPageAdapter();
				} else {
					updateSheetInfo();
				}
			}
		}

		@Override
		public void onPreExecute() {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			ImageWarningDialog warning = new ImageWarningDialog(CalendarS8_SelectImageActivity.this);
			// pendingPhoto starts null and is set only when a device photo is held.
			dialog = warning;
			warning.fromSns = false;
			warning.pendingPhoto = null;
			// On confirm, the held photo goes into the first empty slot marked as low
			// resolution, and applyToAll turns on autoFill. In either case the count drops by one
			// and a new task continues with the rest.
			warning.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface subdialog) {
					ImageWarningDialog warningDialog = (ImageWarningDialog) subdialog;
					if (warningDialog.confirmed) {
						// Confirming marks the device entry, places a copy of heldPhoto as low
						// resolution in the first empty slot, and moves the preview on when that
						// page is full.
						if (warningDialog.pendingPhoto != null) warningDialog.pendingPhoto.selected = true;
						int blankPage = 0;
						int blankPos = 0;
						boolean blankFound = false;
						for (int k = 0; k < selectStatus.size(); k++) {
							for (int k1 = 0; k1 < selectStatus.get(k).size(); k1++) {
								if (!selectStatus.get(k).get(k1).booleanValue()) {
									blankPage = k;
									blankPos = k1;
									blankFound = true;
									break;
								}
							}
							if (blankFound) {
								break;
							}
						}
						// A new pick is built from heldPhoto's source and id rather than reusing
						// heldPhoto.
						SelectedPhotos.SelectedPhoto img = new SelectedPhotos.SelectedPhoto();
						img.sourceType = heldPhoto.sourceType;
						img.photoId = heldPhoto.photoId;
						img.lowResolution = true;
						img.page = blankPage;
						img.slot = blankPos;
						SelectedPhotos.selected.add(img);
						selectStatus.get(blankPage).set(blankPos, Boolean.TRUE);
						boolean hasBlank = false;
						for (int l = 0; l < selectStatus.get(blankPage).size(); l++) {
							if (!selectStatus.get(blankPage).get(l).booleanValue()) {
								hasBlank = true;
								break;
							}
						}
						// A page still free stays current; a full page moves calendarPage to the
						// next one.
						if (hasBlank) {
							calendarPage = blankPage;
						} else {
							calendarPage = blankPage + 1;
						}
						// applyToAll keeps autoFill on for the rest of the group, so later
						// low-resolution photos are placed without asking.
						if (warningDialog.applyToAll) {
							autoFill = true;
						} else {
							autoFill = false;
						}
					}
					// The held photo counts as handled whether confirmed or declined, so the next
					// run resumes after it.
					pendingSelectCount--;
					// Starts a new synchronous run for the remaining photos.
					runSelectionTask();
				}
			});
		}
	}
}
