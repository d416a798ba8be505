/*
 * Lets the user pick the photos for the slots of a photo frame product. The photos come from the
 * phone gallery (source 0) or from one of four SNS sources held in SelectedPhotos.sources.
 * sortImages turns imageIndexes into the adapter list items, made of date headers (view type 1)
 * and photo rows (view type 2). refreshImageList binds that list to a three-column grid, and its
 * taps, long presses and header toggles add or remove entries in the static
 * SelectedPhotos.selected list and mark slots in selectStatus, after checking format, file size
 * and pixel size against the per-slot minimums in minSizes. updatePreview renders the frame with
 * the current picks, updateSelectedList shows them as a strip, and goToMakeProduct hands them on.
 * On create, loadWaitHandler polls until all photos are loaded and layoutHandler then waits for
 * layout before loading the album list; frameInfo must be assigned before onCreate runs.
 */
package fenralix.app.newphotoframe;

import adapters.SelectedPhotoAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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

import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import app.storage.FileDownloader;

import decoration.DividerDecoration;

import app.upload.ConfirmDialog;
import app.upload.ErrorFileDialog;
import app.upload.ImageWarningDialog;
import app.upload.LoadingDialog;
import app.upload.MessageDialog;

import app.net.InstagramApiClient;

import dd.ItemActionListener;

import util.DateTextUtil;
import app.aluminum.util.ThumbnailLoader;

import java.io.File;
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

import app.mivavex.page.ImageItem;

import product.PhotoFrameProduct;

import fenralix.app.R;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.gallery.BaseHeaderAdapter;
import fenralix.app.gallery.ImageZoomViewerActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.pelredor.PelreDorBaseActivity;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.utils.HorizontalListView;

import app.net.RequestParam;

import app.net.ApiParam;

import app.photoframe.model.IntPair;
import app.photoframe.model.SelectableItem;

import app.book.model.SelectedPhotos;
import app.book.model.ImageSources;

/**
 * All selection state lives in public fields and in the static SelectedPhotos lists, which the
 * inner tasks and listeners read and write directly rather than receiving through parameters.
 */
public class PhotoFrameSelectImageActivity extends PelreDorBaseActivity implements View.OnClickListener {

	/**
	 * Layout of the frame being filled. onCreate reads its page size and per-slot sizes to build
	 * minSizes, and updatePreview passes it to the renderer, so it must be assigned before this
	 * activity is created.
	 */
	public static PhotoFrameData frameInfo;

	public LinearLayout layoutList;
	public LinearLayout layoutLoading;
	public LinearLayout layoutSnsBottom;
	public LinearLayout layoutBottom;
	public TextView txtTitle;
	public RelativeLayout layoutSubPhone;
	public RecyclerView recyclerView;
	public RelativeLayout layoutImage;
	public BaseHeaderAdapter<SelectableItem<Integer>> imageAdapter;
	/**
	 * Number of photos autoSelect may walk through; it is set from the current source or album
	 * before autoSelect(0) starts.
	 */
	public int imageCount;
	/**
	 * Album chosen in the album list; a negative value (the -1 tag of the first row) means all
	 * phone photos.
	 */
	public int albumId;
	public ImageView imgPreview;
	public PhotoStore.PhotoAlbum currentAlbum;
	/**
	 * Product read from the "PhotoFrame" extra. Its imageCount sets requiredCount, and
	 * goToMakeProduct appends the chosen images to it before passing it on.
	 */
	public PhotoFrameProduct photoFrame;
	public RelativeLayout layoutPreview;
	public RelativeLayout btnUpDownPreview;
	/**
	 * How many photos the frame needs, with one slot per photo in selectStatus and minSizes. When
	 * it is 1, picking a photo goes straight to goToMakeProduct and headers show no group check.
	 */
	public int requiredCount;
	/**
	 * Header whose photos GroupSelectTask is currently adding.
	 */
	public SelectableItem<Integer> currentGroup;

	// image sources
	public int sourceKakao = 1;
	/**
	 * Index of each SNS source in SelectedPhotos.sources, and the value of source while that
	 * source is shown; 0 stands for the phone gallery.
	 */
	public int sourceGoogle = 2;
	public int sourceFacebook = 3;
	public int sourceInstagram = 4;

	// request codes
	public int requestZoom = 10;
	/**
	 * Request codes for startActivityForResult (the zoom viewer and the four SNS logins), told
	 * apart in onActivityResult.
	 */
	public int requestKakao = 21;
	public int requestGoogle = 22;
	public int requestFacebook = 23;
	public int requestInstagram = 24;

	/**
	 * Current source: 0 for phone photos from PhotoStore, otherwise the SelectedPhotos.sources
	 * index. SelectedPhoto.sourceType copies it, and a selection match needs both photoId and
	 * sourceType to be equal.
	 */
	public int source = 0;
	/**
	 * Adapter rows built by sortImages: for phone photos, a header row (type 1) followed by its
	 * photo rows (type 2), where each photo row's data is an index into PhotoStore.photos; SNS
	 * photos get only type 2 rows. This list object is the one given to the adapter, so it is
	 * cleared and refilled, never replaced.
	 */
	public List<SelectableItem<Integer>> items = new ArrayList<>();
	/**
	 * Last choice from the sort dialog; it is reused when an album is opened.
	 */
	public int sortType = 0;
	/**
	 * Labels for options 0 and 1 of sortImages (newest and oldest creation time first); options 2
	 * and 3 cannot be picked from this dialog.
	 */
	public String[] sortOptions = {"생성일 최신순", "생성일 오래된순"};
	/**
	 * Indices into PhotoStore.photos or the current SNS photo list, in display order after
	 * sortImages. autoSelect walks it by position, and findItemPosition maps a position back to an
	 * adapter row.
	 */
	public ArrayList<Integer> imageIndexes = new ArrayList<>();
	/**
	 * True while the rendered frame preview is shown, false while the strip of selected thumbnails
	 * (layoutBottom) is shown instead; several methods refresh only the visible one.
	 */
	public boolean previewVisible = true;
	/**
	 * Minimum pixel width (first) and height (second) for each slot, in the same row and column
	 * shape as selectStatus; onCreate builds a single row.
	 */
	public ArrayList<ArrayList<IntPair>> minSizes = new ArrayList<>();
	/**
	 * Position in imageIndexes of the photo autoSelect is checking. It is kept in a field so the
	 * error dialog's dismiss listener can go on from it.
	 */
	public int autoSelectIndex = 0;
	/**
	 * False while a DownloadTask runs, so photo taps are ignored until the thumbnail download
	 * ends.
	 */
	public boolean clickEnabled = true;
	/**
	 * True until loadGalleryList has opened the first row on its own once.
	 */
	public boolean firstLoad = true;
	/**
	 * True while the album and SNS menu (layoutSubPhone) is shown in place of the grid.
	 */
	public boolean galleryMenuOpen = false;
	/**
	 * Set by a header long-press; the next photo long-press only clears it instead of opening the
	 * zoom viewer.
	 */
	public boolean groupLongClicked = false;
	/**
	 * Photos of currentGroup still to be checked by GroupSelectTask. It counts down, and its value
	 * also picks the next child (group size minus remaining).
	 */
	public int remainingCount = 0;
	/**
	 * Set when the user chose, in an error or warning dialog, to apply the choice to all remaining
	 * photos. autoSelect and GroupSelectTask then stop asking, and each run clears it when it
	 * ends.
	 */
	public boolean applyToAll = false;
	public boolean firstResume = true;
	/**
	 * Most Instagram images InstagramLoadTask collects; reaching the end of the list raises it to
	 * the shown count plus 100.
	 */
	public int instagramLimit = 96;
	/**
	 * True from InstagramLoadTask's onPreExecute until its successful onPostExecute, so scrolling
	 * does not start a second load.
	 */
	public Boolean instagramLoading = Boolean.FALSE;
	/**
	 * Session token read from shared preferences and passed to InstagramApiClient.
	 */
	public String instagramSession = "";
	/**
	 * Parallel lists filled by InstagramLoadTask: entry i of the ids, URLs, thumbnail URLs, dates,
	 * widths and heights belongs to the same image. They are kept across loads, so a later load
	 * appends to them and skips ids already seen.
	 */
	public ArrayList<String> instagramIds = new ArrayList<>();
	public ArrayList<String> instagramUrls = new ArrayList<>();
	public ArrayList<String> instagramThumbUrls = new ArrayList<>();
	public ArrayList<String> instagramDates = new ArrayList<>();
	public ArrayList<Integer> instagramHeights = new ArrayList<>();
	public ArrayList<Integer> instagramWidths = new ArrayList<>();
	/**
	 * Waits, polling every 50 ms, until layoutImage has a width, then loads the photos and the
	 * album list.
	 */
	public final Handler layoutHandler;
	/**
	 * Polls every 50 ms until the base activity reports that all photos are loaded, then hands
	 * over to layoutHandler.
	 */
	public final Handler loadWaitHandler;
	/**
	 * Drives the twelve-frame "applying" animation while a DownloadTask runs.
	 */
	public Handler applyingHandler;

	/**
	 * Toggles every photo under the header at position group_id. The photo rows are read at
	 * group_id+1 through group_id+n, where n is the group size; this holds because sortImages adds
	 * a group's photos right after its header. A checked group is unchecked by removing each of
	 * its photos from the selection and freeing their slots. An unchecked group starts
	 * GroupSelectTask to add its photos, unless the frame is already full.
	 */
	public static void toggleGroup(PhotoFrameSelectImageActivity activity, int group_id) {
		SelectableItem<Integer> groupData = activity.imageAdapter.getData().get(group_id);
		// An empty group has nothing to toggle.
		if (groupData.selectedIndices.size() == 0) return;
		if (groupData.checked) {
			groupData.checked = false;
			PhotoStore.PhotoEntry item_info = null;
			for (int i = 1; i <= groupData.selectedIndices.size(); i++) {
				int sel = activity.imageAdapter.getData().get(group_id + i).data;
				int source = activity.source;
				long image_key;
				if (source == 0) {
					item_info = PhotoStore.photos.elementAt(sel);
					image_key = item_info.id;
				} else {
					image_key = SelectedPhotos.sources.elementAt(source).photos.elementAt(sel).id;
				}

				// Linear search for this photo in the selection, matching photo id and source
				// together.
				int nFind = -1;
				for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
					if (SelectedPhotos.selected.get(j).photoId.equals(image_key) && SelectedPhotos.selected.get(j).sourceType == source) {
						nFind = j;
						break;
					}
				}
				if (nFind >= 0) {
					SelectedPhotos.SelectedPhoto selImg_Info = SelectedPhotos.selected.get(nFind);
					// Only phone photos carry a selected flag in PhotoStore.
					if (selImg_Info.sourceType == 0) {
						item_info.selected = false;
					}
					SelectedPhotos.remove(SelectedPhotos.selected, selImg_Info);
					// Frees the slot the entry held, so the next pick can take it.
					activity.selectStatus.get(selImg_Info.page).set(selImg_Info.slot, Boolean.FALSE);

					activity.refreshImageList();
					if (activity.previewVisible) activity.updatePreview();
					else activity.updateSelectedList();
				}
			}
			activity.refreshImageList();
		} else if (SelectedPhotos.selected.size() == activity.requiredCount) {
			activity.showMessageDialog(activity.requiredCount + "장의 사진을 선택해 주십시오.");
		} else if (SelectedPhotos.selected.size() < activity.requiredCount && groupData.selectedIndices.size() != 0) {
			activity.currentGroup = groupData;
			// GroupSelectTask walks the group from its first photo while this count goes down.
			activity.remainingCount = groupData.selectedIndices.size();
			activity.new GroupSelectTask().execute();
		}
	}

	/**
	 * Creates the adapter, grid, touch listener and header decoration on the first call, and only
	 * notifies the adapter on later calls; it is called after every change to items or to the
	 * selection. With more than one slot, the preview is re-rendered every time.
	 */
	public final void refreshImageList() {
		// Remembered so that the scroll listener is attached only once, though a new one is built
		// on each call.
		boolean first = imageAdapter == null;
		if (imageAdapter == null) {
			imageAdapter = new BaseHeaderAdapter<SelectableItem<Integer>>(items) {

				@Override
				public void convert(BaseViewHolder helper, SelectableItem<Integer> item) {
					// Type 1 is a date header and type 2 a photo, as set by sortImages.
					int type = helper.getItemViewType();
					switch (type) {
						case 1:
							// Single-slot frames have no group selection, so the header check icon
							// is hidden.
							if (requiredCount == 1) helper.getView(R.id.imgAll).setVisibility(View.GONE);
							else helper.setImageResource(R.id.imgAll, item.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
							helper.setText(R.id.txt_header, item.label);
							break;
						case 2:
							int index = item.data;
							String image_url;
							long image_key;
							// Phone photos load from their file path, and SNS photos show their
							// thumbnail URL. image_key is the value the selection stores as
							// photoId.
							if (source == 0) {
								PhotoStore.PhotoEntry item_info = PhotoStore.photos.elementAt(index);
								image_url = "file://" + item_info.path;
								image_key = item_info.id;
							} else {
								ImageSources.Photo snsPhoto = SelectedPhotos.sources.elementAt(source).photos.elementAt(index);
								image_url = snsPhoto.thumbnailUrl;
								image_key = snsPhoto.id;
							}

							// A photo counts as selected when an entry has its id and the current
							// source; the close and fill overlays show that state.
							int i = -1;
							for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
								if (SelectedPhotos.selected.get(j).photoId.equals(image_key) && SelectedPhotos.selected.get(j).sourceType == source) {
									i = j;
									break;
								}
							}
							if (i >= 0) {
								helper.setVisible(R.id.iv_close, true);
								helper.setVisible(R.id.iv_fill, true);
							} else {
								helper.setVisible(R.id.iv_close, false);
								helper.setVisible(R.id.iv_fill, false);
							}
							imageLoader.displayImage(image_url, ((ImageView) helper.getView(R.id.iv_animal)), displayOptions, null);
							break;
					}
				}

				@Override
				public void addItemTypes() {
					addItemType(1, R.layout.item_pinned_header);
					addItemType(2, R.layout.item_data);
				}
			};
			recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
			recyclerView.addOnItemTouchListener(new OnItemClickListener() {

				@Override
				public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
					super.onItemClick(adapter, view, position);

					// Header taps toggle the group; photo taps select or deselect one photo.
					int viewType = imageAdapter.getItemViewType(position);
					switch (viewType) {
						case 1:
							if (requiredCount != 1) toggleGroup(PhotoFrameSelectImageActivity.this, position);
							break;
						case 2: {
							int index = imageAdapter.getData().get(position).data;
							// Taps are dropped while a DownloadTask has clicks disabled.
							if (!clickEnabled) return;

							final SelectedPhotos.SelectedPhoto selImg_Info = new SelectedPhotos.SelectedPhoto();
							selImg_Info.sourceType = source;
							final PhotoStore.PhotoEntry item_info;
							final ImageSources.Photo snsPhoto;
							if (source == 0) {
								item_info = PhotoStore.photos.elementAt(index);
								selImg_Info.photoId = item_info.id;
								snsPhoto = null;
							} else {
								snsPhoto = SelectedPhotos.sources.elementAt(source).photos.elementAt(index);
								selImg_Info.photoId = snsPhoto.id;
								item_info = null;
							}

							// nFind < 0 means a new pick; otherwise the tap removes the existing
							// entry further below.
							int nFind = SelectedPhotos.indexOf(SelectedPhotos.selected, selImg_Info);
							if (nFind < 0) {
								if (SelectedPhotos.selected.size() == requiredCount) {
									showMessageDialog(requiredCount + "장의 사진을 선택해 주십시오.");
									return;
								}
								// pix_x and pix_y hold the size as displayed; the size is read
								// lazily when PhotoStore has not filled it. When
								// FileDownloader.getRotation gives 90 or 270 and the stored size
								// is landscape, the sides are swapped: a 4000x3000 file rotated 90
								// gives pix_x 3000 and pix_y 4000.
								int pix_x = 0;
								int pix_y = 0;
								if (item_info != null) {
									if (item_info.width == 0 || item_info.height == 0) {
										item_info.loadSize();
										item_info.orientation = ImageUtils.readOrientation(item_info.path);
									}
									pix_x = item_info.width;
									pix_y = item_info.height;
									int currentAngle = FileDownloader.getRotation(item_info.path);
									if (90 == currentAngle || 270 == currentAngle) {
										if (item_info.width > item_info.height) {
											pix_y = item_info.width;
											pix_x = item_info.height;
										}
									}
								}

								String extension;
								String path;
								long totalSize;
								if (selImg_Info.sourceType == 0) {
									extension = item_info.extension;
									path = item_info.path;
									totalSize = item_info.fileSize;
								} else {
									// SNS photos use their listed size, and their thumbnail is
									// fetched to the share directory with a "_.jpg" suffix.
									// totalSize is set to exactly the 30 MiB limit, so the size
									// check below never rejects them.
									pix_x = snsPhoto.width;
									pix_y = snsPhoto.height;
									extension = snsPhoto.extension;
									String jpgpath = StoragePaths.sharePlatformDirs[selImg_Info.sourceType] + snsPhoto.fileName;
									path = snsPhoto.url;
									new DownloadTask(snsPhoto.thumbnailUrl, jpgpath + "_.jpg").execute();
									totalSize = 1024 * 1024 * 30;
								}
								// A negative side marks an unreadable size; "UNKNOWN" then fails
								// the format check.
								String fileType = pix_x < 0 || pix_y < 0 ? "UNKNOWN" : extension;

								// first free slot in the frame
								int img_row = 0;
								// Row-major scan of selectStatus for the first free slot. The new
								// photo takes that slot, and the slot's minimum size from minSizes
								// is the one checked.
								int img_col = 0;
								boolean bFound = false;
								for (int a = 0; a < selectStatus.size(); a++) {
									for (int b = 0; b < selectStatus.get(a).size(); b++) {
										if (!selectStatus.get(a).get(b)) {
											img_row = a;
											img_col = b;
											bFound = true;
											break;
										}
									}
									if (bFound) break;
								}
								final int row = img_row;
								final int col = img_col;
								int target_x = minSizes.get(row).get(col).first;
								int target_y = minSizes.get(row).get(col).second;

								// The dialog is prepared before the checks, so each rejection
								// below only has to add a path and a reason. allowException is set
								// only for product code 31.
								ImageWarningDialog warningDialog = new ImageWarningDialog(PhotoFrameSelectImageActivity.this);
								if (photoFrame.productCode == 31) warningDialog.allowException = true;
								else warningDialog.allowException = false;
								if (selImg_Info.sourceType == 0) warningDialog.fromSns = false;
								else warningDialog.fromSns = true;
								warningDialog.minWidth = target_x;
								warningDialog.minHeight = target_y;
								warningDialog.imageWidth = pix_x;
								warningDialog.imageHeight = pix_y;
								// Runs for every rejection shown below. If the user confirms
								// anyway, the photo takes the free slot found above and is flagged
								// lowResolution, whatever the reason was.
								warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										if (((ImageWarningDialog) dialog).confirmed) {
											if (selImg_Info.sourceType == 0) {
												item_info.selected = true;
											}
											selImg_Info.page = row;
											selImg_Info.slot = col;
											selImg_Info.lowResolution = true;
											SelectedPhotos.selected.add(selImg_Info);
											selectStatus.get(row).set(col, Boolean.TRUE);
											// A single-slot frame moves on as soon as its one
											// photo is picked.
											if (requiredCount == 1 && SelectedPhotos.selected.size() == 1) {
												goToMakeProduct();
												return;
											}
											updateGroupCheck(items.get(position).count);
											refreshImageList();
											if (!previewVisible) {
												updateSelectedList();
											}
										}
									}
								});

								// The checks run in this order: format (reason "PNG"), either side
								// over 13000 ("HIGH"), file over 30 MiB, which is 31,457,280 bytes
								// ("SIZE"), and either side under the slot minimum ("LOW"). Only a
								// photo passing all four is added without a dialog.
								if (!fileType.toLowerCase().equals("jpg") && !fileType.toLowerCase().equals("jpeg")
										&& !fileType.toLowerCase().equals("png") && !fileType.toLowerCase().equals("heic")
										&& !fileType.toLowerCase().equals("heif")) {
									warningDialog.paths.add(path);
									warningDialog.reasons.add("PNG");
									warningDialog.singleImage = true;
									warningDialog.show();
									return;
								}
								if (pix_x <= 13000 && pix_y <= 13000) {
									if (totalSize > 1024 * 1024 * 30) {
										warningDialog.paths.add(path);
										warningDialog.reasons.add("SIZE");
										warningDialog.singleImage = true;
										warningDialog.show();
										return;
									}
									// Both sides meet the slot minimum, so the photo is added
									// directly and not flagged as low resolution.
									if (pix_x >= target_x && pix_y >= target_y) {
										if (selImg_Info.sourceType == 0) {
											item_info.selected = true;
										}
										selImg_Info.page = row;
										selImg_Info.slot = col;
										selImg_Info.lowResolution = false;
										SelectedPhotos.selected.add(selImg_Info);
										selectStatus.get(row).set(col, Boolean.TRUE);
										if (requiredCount == 1 && SelectedPhotos.selected.size() == 1) {
											goToMakeProduct();
											return;
										}
										updateGroupCheck(items.get(position).count);
										refreshImageList();
										if (!previewVisible) {
											updateSelectedList();
										}
										return;
									}
									warningDialog.paths.add(path);
									warningDialog.reasons.add("LOW");
									warningDialog.singleImage = true;
									warningDialog.show();
									return;
								}
								warningDialog.paths.add(path);
								warningDialog.reasons.add("HIGH");
								warningDialog.singleImage = true;
								warningDialog.show();
								return;
							}

							// A tap on a selected photo removes it and frees its page and slot.
							SelectedPhotos.SelectedPhoto found = SelectedPhotos.selected.get(nFind);
							if (found.sourceType == 0) {
								item_info.selected = false;
							}
							SelectedPhotos.remove(SelectedPhotos.selected, found);
							selectStatus.get(found.page).set(found.slot, Boolean.FALSE);
							if (requiredCount == 1 && SelectedPhotos.selected.size() == 1) {
								goToMakeProduct();
								return;
							}
							// items.get(position).count is the header position of this photo's
							// group, so the header check follows the change.
							updateGroupCheck(items.get(position).count);
							refreshImageList();
							if (!previewVisible) {
								updateSelectedList();
							}
							break;
						}
						default:
							break;
					}
				}

				@Override
				public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemLongClick(adapter, view, position);

					// A long press on a photo opens the zoom viewer with the current lists;
					// onActivityResult later replaces selectStatus with the viewer's result.
					if (imageAdapter.getItemViewType(position) == 2) {
						if (groupLongClicked) {
							groupLongClicked = false;
							return;
						}

						int index = imageAdapter.getData().get(position).data;
						if (source == 0) {
							PhotoStore.PhotoEntry item_info = PhotoStore.photos.elementAt(index);
							long image_key = item_info.id;
							// Makes sure the size is loaded before the viewer opens.
							if (item_info.width == 0 || item_info.height == 0) {
								item_info.loadSize();
								item_info.orientation = ImageUtils.readOrientation(item_info.path);
							}
						}

						Intent intent = new Intent(PhotoFrameSelectImageActivity.this, ImageZoomViewerActivity.class);
						intent.putExtra("FromSNS", source);
						intent.putExtra("IMG_COUNT", requiredCount);
						intent.putExtra("ImageList", imageIndexes);
						intent.putExtra("SelectStatus", selectStatus);
						intent.putExtra("MinWidHet", minSizes);
						intent.putExtra("Sel", index);
						// Only product code 31 allows the exception in the viewer, as with the
						// warning dialog.
						if (photoFrame.productCode == 31) intent.putExtra("ALLOW_EXCEPTION", true);
						else intent.putExtra("ALLOW_EXCEPTION", false);

						startActivityForResult(intent, requestZoom);
					}
				}

				@Override
				public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {

				}
			});
			// A header long-press toggles the group; groupLongClicked keeps the following photo
			// long-press from opening the viewer.
			ItemActionListener groupListener = new ItemActionListener() {
				@Override
				public void onHeaderClick(View view, int groupId, int position) {
				}

				@Override
				public void onHeaderLongClick(View view, int groupId, int position) {
					if (requiredCount != 1) {
						groupLongClicked = true;
						toggleGroup(PhotoFrameSelectImageActivity.this, groupId);
					}
				}
			};
			// The decoration reports header long-presses; its divider is turned off.
			DividerDecoration.Builder builder = new DividerDecoration.Builder(1);
			builder.dividerId = R.drawable.divider;
			builder.enableDivider = false;
			builder.headerClickListener = groupListener;
			recyclerView.addItemDecoration(builder.build());
			recyclerView.setAdapter(imageAdapter);
		} else {
			imageAdapter.notifyDataSetChanged();
		}

		// Keeps the preview in step with every list refresh for frames with more than one slot.
		if (requiredCount > 1) updatePreview();

		RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// At the bottom of the list, on Instagram with more than 23 photos shown, the
				// limit becomes the shown count plus 100; for example, 96 shown gives 196.
				// instagramLoading keeps a second task from starting while one runs.
				if (!recyclerView.canScrollVertically(1)) {
					// load more Instagram photos at the end of the list
					if (source == sourceInstagram && imageIndexes.size() > 23) {
						SharedPreferences preferences = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
						instagramSession = preferences.getString("account_instagram_session", "");
						instagramLimit = imageIndexes.size() + 100;
						if (!instagramLoading) new InstagramLoadTask().execute();
					}
				}
			}
		};
		if (first)
		recyclerView.addOnScrollListener(scrollListener);
	}

	/**
	 * Slots are filled in selection order, not by each entry's row/col. Unfilled slots are padded
	 * with null, so the list has requiredCount entries. An SNS entry whose key is past the end of
	 * its album is padded with null too.
	 */
	public final void updatePreview() {
		ArrayList<ImageItem> x = new ArrayList<>();

		for (int i = 0; i < requiredCount; i++) {
			if (i >= SelectedPhotos.selected.size()) {
				x.add(null);
				continue;
			}
			SelectedPhotos.SelectedPhoto selImg_Info = SelectedPhotos.selected.get(i);
			ImageItem printinfo = new ImageItem();
			printinfo.lowResolution = selImg_Info.lowResolution;
			// Phone entries are looked up by id, while SNS entries use photoId as a position in
			// the source's photo list.
			if (selImg_Info.sourceType == 0) {
				PhotoStore.PhotoEntry item_info = PhotoStore.getPhoto(selImg_Info.photoId);
				if (item_info.path != null) {
					printinfo.path = item_info.path;
				}
				printinfo.id = item_info.id;
				printinfo.fromSns = false;
				printinfo.prepare();
			} else {
				if (SelectedPhotos.sources.elementAt(selImg_Info.sourceType).photos.size() <= selImg_Info.photoId.intValue()) {
					x.add(null);
					continue;
				}
				ImageSources.Photo snsPhoto = SelectedPhotos.sources.elementAt(selImg_Info.sourceType).photos.elementAt(selImg_Info.photoId.intValue());
				String printurl = StoragePaths.sharePlatformDirs[selImg_Info.sourceType] + snsPhoto.fileName;
				if (printurl != null) {
					printinfo.path = printurl;
				}
				printinfo.id = snsPhoto.id;
				printinfo.fromSns = true;
			}
			x.add(printinfo);
		}
		// Renders the frame from frameInfo and the list; a null or recycled bitmap leaves the
		// previous image in place.
		Bitmap orgbmp = PhotoFrameEditActivity.render(frameInfo, x, 1024);
		if (orgbmp != null && !orgbmp.isRecycled()) {
			imgPreview.setImageBitmap(orgbmp);
		}
		imgPreview.setAdjustViewBounds(true);
		// Sets 35 dp of side padding after every render.
		int padding = FileDownloader.dpToPx(this, 35.0F);
		imgPreview.setPadding(padding, 0, padding, 0);
	}

	@Override
	public void onClick(View v) {
		Intent intent;

		switch (v.getId()) {
			// Clears all picks: the phone photo flags, every slot of the single selectStatus row,
			// every group check and applyToAll.
			case R.id.btnAllRemoveSelected:
				for (SelectedPhotos.SelectedPhoto selImg_Info : SelectedPhotos.selected) {
					if (selImg_Info.sourceType == 0) {
						PhotoStore.getPhoto(selImg_Info.photoId).selected = false;
					}
				}
				for (int i = 0; i < requiredCount; i++) {
					// Only row 0 exists, as built in onCreate.
					selectStatus.get(0).set(i, Boolean.FALSE);
				}
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).checked) {
						items.get(i).checked = false;
					}
				}
				applyToAll = false;
				SelectedPhotos.selected.clear();
				updateSelectedList();
				refreshImageList();
				break;
			case R.id.btnAllSelect:
				// Counts the photos of the current source, or of the album (all phone photos when
				// albumId is negative), then lets autoSelect fill the frame from position 0.
				if (source != 0)
					imageCount = SelectedPhotos.sources.elementAt(source).photoCount;
				else {
					if (albumId < 0) imageCount = PhotoStore.photos.size();
					else imageCount = PhotoStore.countPhotosInAlbum(albumId);
				}

				autoSelect(0);
				break;
			case R.id.btnBack:
				onBackPressed();
				break;
			case R.id.btnNext:
				// Moves on only with exactly requiredCount picks.
				if (SelectedPhotos.selected.size() != requiredCount)
					new MessageDialog(this, requiredCount + "장을 선택해 주십시오.").show();
				else goToMakeProduct();
				break;
			case R.id.btnSNSFacebook:
				galleryMenuOpen = false;
				// A source with no photos yet goes through its login screen, and onActivityResult
				// then shows it. Otherwise the source is shown directly with every photo in list
				// order; sortImages ignores its option for SNS sources.
				if (SelectedPhotos.sources.elementAt(3).photoCount == 0) {
					intent = new Intent(this, FacebookLoginActivity.class);
					startActivityForResult(intent, requestFacebook);
					overridePendingTransition(0, 0);
				} else {
					source = sourceFacebook;
					txtTitle.setText("페이스북");
					layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					layoutSubPhone.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					layoutSnsBottom.setVisibility(View.GONE);

					imageIndexes.clear();
					for (int i = 0; i < SelectedPhotos.sources.elementAt(source).photos.size(); i++) {
						imageIndexes.add(i);
					}

					sortImages(0);
				}
				break;
			case R.id.btnSNSGoogle:
				galleryMenuOpen = false;
				// Same flow as Facebook, for source 2.
				if (SelectedPhotos.sources.elementAt(2).photoCount == 0) {
					intent = new Intent(this, GoogleSignInActivity.class);
					startActivityForResult(intent, requestGoogle);
					overridePendingTransition(0, 0);
				} else {
					source = sourceGoogle;
					txtTitle.setText("구글드라이브");
					layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					layoutSubPhone.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					layoutSnsBottom.setVisibility(View.GONE);

					imageIndexes.clear();
					for (int i = 0; i < SelectedPhotos.sources.elementAt(source).photos.size(); i++) {
						imageIndexes.add(i);
					}

					sortImages(0);
				}
				break;
			case R.id.btnSNSInstagram:
				galleryMenuOpen = false;
				// Same flow as Facebook, for source 4; later batches are loaded by the scroll
				// listener.
				if (SelectedPhotos.sources.elementAt(4).photoCount == 0) {
					intent = new Intent(this, InstagramLoginActivity.class);
					startActivityForResult(intent, requestInstagram);
					overridePendingTransition(0, 0);
				} else {
					source = sourceInstagram;
					txtTitle.setText("인스타그램");
					layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					layoutSubPhone.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					layoutSnsBottom.setVisibility(View.GONE);

					imageIndexes.clear();
					for (int i = 0; i < SelectedPhotos.sources.elementAt(source).photos.size(); i++) {
						imageIndexes.add(i);
					}

					sortImages(0);
				}
				break;
			case R.id.btnSNSKakao:
				galleryMenuOpen = false;
				// Same flow as Facebook, for source 1.
				if (SelectedPhotos.sources.elementAt(1).photoCount == 0) {
					intent = new Intent(this, NewKaKaoLoginActivity.class);
					startActivityForResult(intent, requestKakao);
					overridePendingTransition(0, 0);
				} else {
					source = sourceKakao;
					txtTitle.setText("카카오스토리");
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.GONE);
					layoutSubPhone.setVisibility(View.GONE);
					layoutSnsBottom.setVisibility(View.GONE);

					imageIndexes.clear();
					for (int i = 0; i < SelectedPhotos.sources.elementAt(source).photos.size(); i++) {
						imageIndexes.add(i);
					}

					sortImages(0);
				}
				break;
			case R.id.btnSNSPhone:
			case R.id.txtDetailTitle:
				// With the menu open, a tap closes it and redisplays the current source by
				// re-running that source's button handler. With the menu closed, the tap opens it
				// over the grid and hides the preview.
				if (galleryMenuOpen) {
					galleryMenuOpen = false;
					if (source == 0) loadGalleryList();
					else {
						if (source == sourceKakao) {
							onClick(findViewById(R.id.btnSNSKakao));
						} else if (source == sourceGoogle) {
							onClick(findViewById(R.id.btnSNSGoogle));
						} else if (source == sourceFacebook) {
							onClick(findViewById(R.id.btnSNSFacebook));
						} else if (source == sourceInstagram) {
							onClick(findViewById(R.id.btnSNSInstagram));
						}
					}
				} else {
					layoutSubPhone.setVisibility(View.VISIBLE);
					txtTitle.setText("모든 사진");
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);

					btnUpDownPreview.setVisibility(View.GONE);
					layoutPreview.setVisibility(View.GONE);
					layoutImage.setVisibility(View.GONE);
					layoutSnsBottom.setVisibility(View.VISIBLE);
					galleryMenuOpen = true;
				}
				break;
			case R.id.btnUpDownPreview:
				// Swaps between the rendered preview and the thumbnail strip; the strip is
				// refreshed as it appears.
				if (previewVisible) {
					layoutPreview.setVisibility(View.GONE);
					layoutBottom.setVisibility(View.VISIBLE);
					btnUpDownPreview.setBackgroundResource(R.drawable.btn_down);
					previewVisible = false;
					updateSelectedList();
				} else {
					layoutPreview.setVisibility(View.VISIBLE);
					layoutBottom.setVisibility(View.GONE);
					btnUpDownPreview.setBackgroundResource(R.drawable.btn_up);
					previewVisible = true;
				}
				break;
			case R.id.txtSortType:
				// The sort choice is stored in sortType, so an album opened later keeps it.
				AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

				builder.setTitle("정렬방식선택");
				builder.setItems(sortOptions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sortType = which;

						sortImages(which);
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				break;
			default:
				break;
		}
	}

	/**
	 * Checks the header at group_index when every photo in its group is in the selection for the
	 * current source; selectedIndices holds the adapter positions of the group's photos. The loop
	 * stops at the first unselected photo, so i reaches the group size only if all were found, and
	 * an empty group ends up checked. For a group of 4 with photos 0 to 2 selected, the loop
	 * breaks at i = 3 and the header is unchecked.
	 */
	public final void updateGroupCheck(int group_index) {
		SelectableItem<Integer> groupData = items.get(group_index);
		int i;
		for (i = 0; i < groupData.selectedIndices.size(); i++) {
			int sel = items.get(groupData.selectedIndices.get(i)).data;
			long currkey;
			if (source == 0) {
				currkey = PhotoStore.photos.elementAt(sel).id;
			} else {
				currkey = SelectedPhotos.sources.elementAt(source).photos.elementAt(sel).id;
			}
			int nFind = -1;
			for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
				if (SelectedPhotos.selected.get(j).photoId.equals(currkey) && SelectedPhotos.selected.get(j).sourceType == source) {
					nFind = j;
					break;
				}
			}

			if (nFind < 0) {
				break;
			}
		}
		if (i == groupData.selectedIndices.size()) groupData.checked = true;
		else groupData.checked = false;
	}

	/**
	 * Maps a position in imageIndexes to the adapter row showing that photo, by a linear scan over
	 * the photo rows. It returns 0 when no row matches, for example for a hidden photo that has no
	 * row.
	 */
	public final int findItemPosition(int m_sel) {
		int group_index = 0;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).itemType == 2) {
				if (imageIndexes.get(m_sel).equals(items.get(i).data)) {
					group_index = i;
					break;
				}
			}
		}
		return group_index;
	}

	/**
	 * Fills free slots from imageIndexes, starting at c_index. Normally it checks one photo, adds
	 * it if it passes, and calls itself for the next. A failing photo opens an ErrorFileDialog,
	 * and the walk goes on from that dialog's dismiss listener. With applyToAll set, it loops over
	 * all photos without dialogs and adds only those passing every check. It stops once imageCount
	 * photos are walked or the frame is full, then refreshes the list and the visible preview or
	 * strip.
	 */
	public final void autoSelect(int c_index) {
		autoSelectIndex = c_index;

		// When the walk is past the end or the frame is full, there is nothing to check, and
		// control falls through to the refresh at the bottom.
		if (c_index < imageCount && SelectedPhotos.selected.size() < requiredCount) {
			if (applyToAll) {
				int image_count;
				if (source != 0) image_count = SelectedPhotos.sources.elementAt(source).photoCount;
				else {
					if (albumId < 0) image_count = PhotoStore.photos.size();
					else image_count = PhotoStore.countPhotosInAlbum(albumId);
				}
				imageCount = image_count;

				// In this bulk pass, photos that fail a check are skipped without a dialog.
				for (int index = 0; index < imageCount && SelectedPhotos.selected.size() < requiredCount; index++) {
					SelectedPhotos.SelectedPhoto selImg_Info = new SelectedPhotos.SelectedPhoto();
					PhotoStore.PhotoEntry item_info;
					ImageSources.Photo snsPhoto;
					int pix_x;
					int pix_y;
					String extension;
					long totalSize;

					if (source == 0) {
						item_info = PhotoStore.photos.elementAt(imageIndexes.get(index));
						pix_x = item_info.width;
						pix_y = item_info.height;
						selImg_Info.sourceType = 0;
						selImg_Info.photoId = item_info.id;
						extension = item_info.extension;
						totalSize = item_info.fileSize;
						snsPhoto = null;
					} else {
						// SNS photos are taken by position in the source list, not through
						// imageIndexes.
						snsPhoto = SelectedPhotos.sources.elementAt(source).photos.get(index);
						pix_x = snsPhoto.width;
						pix_y = snsPhoto.height;
						selImg_Info.sourceType = source;
						selImg_Info.photoId = snsPhoto.id;
						extension = snsPhoto.extension;
						item_info = null;
						totalSize = 1024 * 1024 * 30;
					}

					// first free slot in the first row
					int img_col = 0;
					// Finds the first free slot of row 0, whose minimum is then used.
					for (int col = 0; col < requiredCount; col++) {
						if (!selectStatus.get(0).get(col)) {
							img_col = col;
							break;
						}
					}
					int target_x = minSizes.get(0).get(img_col).first;
					int target_y = minSizes.get(0).get(img_col).second;

					// Photos that are already selected are skipped.
					if (!SelectedPhotos.contains(SelectedPhotos.selected, selImg_Info)) {
						// Orients the size so pix_x is the longer side; the shorter side is then
						// compared with the slot's minimum width and the longer side with its
						// minimum height. For example, 3000x4000 becomes pix_x 4000 and pix_y
						// 3000.
						if (pix_x <= pix_y) {
							int tmp = pix_x;
							pix_x = pix_y;
							pix_y = tmp;
						}
						if (pix_y >= target_x && pix_x >= target_y
								&& (extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg")
								|| extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic")
								|| extension.toLowerCase().equals("heif"))
								&& pix_y <= 13000 && pix_x <= 13000 && totalSize <= 1024 * 1024 * 30) {
							SelectedPhotos.selected.add(selImg_Info);

							if (source == 0) item_info.selected = true;
						}
					}

					// Updates the header of the photo's group after each step.
					updateGroupCheck(items.get(findItemPosition(index)).count);
				}

				updateSelectedList();
				refreshImageList();

				if (previewVisible) updatePreview();
				else updateSelectedList();
				// applyToAll holds for one run only and is cleared once the bulk pass ends.
				applyToAll = false;
				return;
			}

			// Single step: checks the photo at autoSelectIndex much as a tap does, but reports
			// failures through an ErrorFileDialog.
			SelectedPhotos.SelectedPhoto selImg_Info = new SelectedPhotos.SelectedPhoto();
			PhotoStore.PhotoEntry item_info;
			ImageSources.Photo snsPhoto;
			int pix_x;
			int pix_y;
			String path;
			String extension;
			long totalSize;

			if (source == 0) {
				item_info = PhotoStore.photos.elementAt(imageIndexes.get(autoSelectIndex));
				selImg_Info.photoId = item_info.id;
				selImg_Info.sourceType = 0;

				if (item_info.width == 0 || item_info.height == 0) {
					item_info.loadSize();
					item_info.orientation = ImageUtils.readOrientation(item_info.path);
				}
				pix_x = item_info.width;
				pix_y = item_info.height;
				extension = item_info.extension;
				path = item_info.path;
				totalSize = item_info.fileSize;
				snsPhoto = null;
			} else {
				snsPhoto = SelectedPhotos.sources.elementAt(source).photos.get(autoSelectIndex);
				selImg_Info.photoId = snsPhoto.id;
				selImg_Info.sourceType = source;
				pix_x = snsPhoto.width;
				pix_y = snsPhoto.height;
				extension = snsPhoto.extension;
				path = StoragePaths.sharePlatformDirs[selImg_Info.sourceType] + snsPhoto.fileName;
				totalSize = 1024 * 1024 * 30;
				item_info = null;
			}

			// first free slot in the frame
			int img_row = 0;
			int img_col = 0;
			boolean bFound = false;
			for (int a = 0; a < selectStatus.size(); a++) {
				for (int b = 0; b < selectStatus.get(a).size(); b++) {
					if (!selectStatus.get(a).get(b)) {
						img_col = b;
						img_row = a;
						bFound = true;
						break;
					}
				}
				if (bFound) break;
			}
			int target_x = minSizes.get(img_row).get(img_col).first;
			int target_y = minSizes.get(img_row).get(img_col).second;

			// fromSns tells the dialog whether the photo came from an SNS source.
			ErrorFileDialog errorFileDialog = new ErrorFileDialog(this);
			errorFileDialog.fromSns = selImg_Info.sourceType != 0;

			if (!SelectedPhotos.contains(SelectedPhotos.selected, selImg_Info)) {
				// Orients the size so pix_x is the shorter side and pix_y the longer, then
				// compares them with the slot's minimum width and height. The reasons are tested
				// in this order: format "PNG", too small "LOW", over 13000 "HIGH", over 30 MiB
				// "SIZE".
				if (pix_x > pix_y) {
					int tmp = pix_y;
					pix_y = pix_x;
					pix_x = tmp;
				}

				if (!extension.toLowerCase().equals("jpg") && !extension.toLowerCase().equals("jpeg")
						&& !extension.toLowerCase().equals("png") && !extension.toLowerCase().equals("heic")
						&& !extension.toLowerCase().equals("heif")) {
					errorFileDialog.paths.add(path);
					errorFileDialog.reasons.add("PNG");
				} else if (pix_x >= target_x && pix_y >= target_y) {
					if (pix_x <= 13000 && pix_y <= 13000) {
						if (totalSize <= 1024 * 1024 * 30) {
							if (selImg_Info.sourceType == 0) {
								item_info.selected = true;
							}
							SelectedPhotos.selected.add(selImg_Info);
							updateGroupCheck(items.get(findItemPosition(autoSelectIndex)).count);
							// The pre-increment moves to the next photo. The walk ends when
							// imageCount is reached or the frame is full; otherwise it recurses on
							// the next position.
							if (++autoSelectIndex >= imageCount || SelectedPhotos.selected.size() >= requiredCount) {
								applyToAll = false;
								refreshImageList();
								if (previewVisible) updatePreview();
								else updateSelectedList();
								return;
							}
							autoSelect(autoSelectIndex);
						} else {
							errorFileDialog.paths.add(path);
							errorFileDialog.reasons.add("SIZE");
						}
					} else {
						errorFileDialog.paths.add(path);
						errorFileDialog.reasons.add("HIGH");
					}
				} else {
					errorFileDialog.paths.add(path);
					errorFileDialog.reasons.add("LOW");
				}
			} else {
				// An already selected photo is passed over without a dialog, and the walk goes on.
				if (++autoSelectIndex >= imageCount || SelectedPhotos.selected.size() >= requiredCount) {
					applyToAll = false;
					refreshImageList();
					if (previewVisible) updatePreview();
					else updateSelectedList();
					return;
				}
				updateGroupCheck(items.get(findItemPosition(autoSelectIndex - 1)).count);
				autoSelect(autoSelectIndex);
			}

			// For a rejected photo, the dialog is shown and the walk waits for its dismissal.
			if (errorFileDialog.paths.size() > 0) {
				errorFileDialog.show();
				errorFileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						ErrorFileDialog errorFileDialog = (ErrorFileDialog) dialog;
						// Cancelling stops the walk where it is, with no refresh.
						if (errorFileDialog.cancelled) return;

						updateGroupCheck(items.get(findItemPosition(autoSelectIndex)).count);
						// Skips the rejected photo. If the user chose to apply to all, the next
						// autoSelect call takes the bulk path.
						autoSelectIndex++;
						if (errorFileDialog.applyToAll) applyToAll = true;
						else applyToAll = false;
						if (autoSelectIndex < imageCount && SelectedPhotos.selected.size() < requiredCount) {
							autoSelect(autoSelectIndex);
							return;
						}
						applyToAll = false;
						refreshImageList();
						if (previewVisible) updatePreview();
						else updateSelectedList();
					}
				});
			}
			return;
		}
		refreshImageList();
		if (previewVisible) updatePreview();
		else updateSelectedList();
	}

	/**
	 * Only builds the three handlers; onCreate starts their chain through loadWaitHandler.
	 */
	public PhotoFrameSelectImageActivity() {
		new Vector<>();
		layoutHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// The layout is not measured yet, so the check runs again in 50 ms.
				if (PhotoFrameSelectImageActivity.this.layoutImage.getWidth() <= 0) {
					PhotoFrameSelectImageActivity.this.layoutHandler.sendEmptyMessageDelayed(0, 50L);
				} else {
					// Reloads the phone photos, rebuilds the album list (which opens a row on its
					// own), stops the base loading messages and hides the loading layout.
					reloadPhotos();
					loadGalleryList();
					loadingHandler.removeMessages(0);
					PhotoFrameSelectImageActivity.this.layoutLoading.setVisibility(View.GONE);
					onGalleryReady();
				}
				return true;
			}
		});
		loadWaitHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// Compares the base activity's static counters; polling goes on until every photo
				// is loaded.
				if (PelreDorBaseActivity.loadedPhotoCount != PelreDorBaseActivity.totalPhotoCount) {
					PhotoFrameSelectImageActivity.this.loadWaitHandler.sendEmptyMessageDelayed(0, 50L);
				} else {
					PhotoFrameSelectImageActivity.this.layoutHandler.sendEmptyMessage(0);
				}
				return true;
			}
		});
		// cycles the "applying" animation frames while a download runs
		applyingHandler = new Handler() {
			public int frame = 0;

			@Override
			public void handleMessage(Message msg) {
				ImageView imgApplying = (ImageView) PhotoFrameSelectImageActivity.this.findViewById(R.id.imgApplying);
				// The loop stops for good when the layout has no such view.
				if (imgApplying == null) {
					return;
				}
				// frame runs 1 through 11 and then wraps to 0, so all 12 images show in turn, one
				// every 100 ms, until DownloadTask removes the pending message.
				if (++frame == 12) {
					frame = 0;
				}
				int[] frames = {
						R.drawable.copying_01, R.drawable.copying_02, R.drawable.copying_03,
						R.drawable.copying_04, R.drawable.copying_05, R.drawable.copying_06,
						R.drawable.copying_07, R.drawable.copying_08, R.drawable.copying_09,
						R.drawable.copying_10, R.drawable.copying_11, R.drawable.copying_12
				};
				imgApplying.setImageResource(frames[frame]);
				PhotoFrameSelectImageActivity.this.applyingHandler.sendEmptyMessageDelayed(0, 100L);
			}
		};
	}

	/**
	 * Refreshes the count text (picked in yellow, required in white, such as 3 of 4) and the strip
	 * of selected photos. The adapter is made once, with a delete listener that frees the photo's
	 * slot; later calls only notify it. The strip width is fitted 300 ms later, at 80 dp per item.
	 */
	public final void updateSelectedList() {
		final HorizontalListView selPhotoListView = (HorizontalListView) findViewById(R.id.selPhotoListView);
		// Returns early when the layout has no count text.
		if (findViewById(R.id.txtSelInfo) == null) return;
		if (SelectedPhotos.selected == null) return;

		TextView txt = (TextView) findViewById(R.id.txtSelInfo);

		StringBuilder builder = new StringBuilder("<font color='#ffc73c'>");
		builder.append(SelectedPhotos.selected.size());
		builder.append("</font>장 / <font color='#ffffff'>");
		builder.append(requiredCount);
		builder.append("</font>장");
		txt.setText(Html.fromHtml(builder.toString()));

		if (selectedPhotoAdapter == null) {
			View.OnClickListener delete = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SelectedPhotos.SelectedPhoto selImg_Info = (SelectedPhotos.SelectedPhoto) v.getTag();
					SelectedPhotos.remove(SelectedPhotos.selected, selImg_Info);
					selectStatus.get(selImg_Info.page).set(selImg_Info.slot, Boolean.FALSE);
					if (selImg_Info.sourceType == 0) {
						PhotoStore.PhotoEntry item_info = PhotoStore.getPhoto(selImg_Info.photoId);
						item_info.selected = false;
						// listPosition is the row sortImages last gave this photo. It is used only
						// if that row still holds the same photo in the current phone list, since
						// items may have been rebuilt for another album or source.
						int pos = item_info.listPosition;
						if (source == 0 && pos < items.size() && items.get(pos).itemType == 2
								&& PhotoStore.photos.elementAt(items.get(pos).data) == item_info) {
							updateGroupCheck(items.get(pos).count);
						}
					}

					refreshImageList();
					updateSelectedList();
				}
			};
			selectedPhotoAdapter = new SelectedPhotoAdapter(this, delete, displayOptions, imageLoader);
			selPhotoListView.setAdapter(selectedPhotoAdapter);
		}
		selectedPhotoAdapter.notifyDataSetChanged();

		// The delay lets the list view lay out before its width is fitted.
		Handler horizontalHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				int itemWidth = FileDownloader.dpToPx(PhotoFrameSelectImageActivity.this, 80.0F);
				ThumbnailLoader.fitListWidth(SelectedPhotos.selected, itemWidth, selPhotoListView);
				return true;
			}
		});
		horizontalHandler.sendEmptyMessageDelayed(0, 300L);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results leave the screen as it is.
		if (resultCode == RESULT_OK) {
			// A zoom viewer result may already have picked the single photo of a one-slot frame;
			// otherwise the viewer's SelectStatus replaces the local slot state.
			if (requestCode == requestZoom) {
				if (requiredCount == 1 && SelectedPhotos.selected.size() == 1) {
					goToMakeProduct();
					return;
				}
				selectStatus = (ArrayList) data.getSerializableExtra("SelectStatus");
				refreshImageList();
				if (!previewVisible) {
					updateSelectedList();
				}
			} else if (requestCode == requestKakao) {
				source = sourceKakao;
				txtTitle.setText("카카오스토리");
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);

				layoutSubPhone.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);

				layoutSnsBottom.setVisibility(View.GONE);

				imageIndexes.clear();
				for (int i = 0; i < SelectedPhotos.sources.elementAt(source).photos.size(); i++) {
					imageIndexes.add(i);
				}

				sortImages(0);
			} else if (requestCode == requestGoogle) {
				source = sourceGoogle;
				txtTitle.setText("구글드라이브");
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);

				layoutSubPhone.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);

				layoutSnsBottom.setVisibility(View.GONE);

				imageIndexes.clear();
				for (int i = 0; i < SelectedPhotos.sources.elementAt(source).photos.size(); i++) {
					imageIndexes.add(i);
				}

				sortImages(0);
			} else if (requestCode == requestFacebook) {
				source = sourceFacebook;
				txtTitle.setText("페이스북");
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);

				layoutSubPhone.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);

				layoutSnsBottom.setVisibility(View.GONE);

				imageIndexes.clear();
				for (int i = 0; i < SelectedPhotos.sources.elementAt(source).photos.size(); i++) {
					imageIndexes.add(i);
				}

				sortImages(0);
			} else if (requestCode == requestInstagram) {
				source = sourceInstagram;
				txtTitle.setText("인스타그램");
				layoutImage.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);

				layoutSubPhone.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);

				layoutSnsBottom.setVisibility(View.GONE);

				imageIndexes.clear();
				for (int i = 0; i < SelectedPhotos.sources.elementAt(source).photos.size(); i++) {
					imageIndexes.add(i);
				}

				sortImages(0);
			}
		}
	}

	/**
	 * Asks before leaving. On confirm, it reopens design selection for the same product code and
	 * clears the static selection, so a new round starts empty.
	 */
	@Override
	public void onBackPressed() {
		final Dialog alertDialog = new ConfirmDialog(PhotoFrameSelectImageActivity.this,
				"편집을 취소하고\n디자인 선택으로 이동하시겠습니까?",
				"예",
				"아니오");

		alertDialog.show();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				ConfirmDialog dialogCompletion = (ConfirmDialog) dialog;
				if (dialogCompletion.confirmed) {
					Intent intent = new Intent(PhotoFrameSelectImageActivity.this,
							PhotoFrameDesignSelectActivity.class);
					intent.putExtra("Product", photoFrame.productCode);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
					SelectedPhotos.selected.clear();
				}
			}
		});
	}

	/**
	 * Builds the single slot row and the minimum sizes from the product and frameInfo, then wires
	 * the views. It then shows the loading layout and starts loadWaitHandler; the grid is filled
	 * later by that handler chain.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_gallery);

		try {
			photoFrame = (PhotoFrameProduct) getIntent().getSerializableExtra("PhotoFrame");
			requiredCount = photoFrame.imageCount;

			ArrayList<Boolean> img_row = new ArrayList<>();
			ArrayList<IntPair> sizes = new ArrayList<>();

			// Adds one selectStatus entry and one minimum-size pair per slot; both lists end up
			// with exactly one row.
			for (int i = 0; i < requiredCount; i++) {
				img_row.add(Boolean.FALSE);
				String paperType = photoFrame.paper.sizeName;
				// "a4" is passed on as its size in inches, 8.3x11.7.
				if (paperType.equals("a4")) paperType = "8.3x11.7";

				// Minimum pixel size of slot i at 150, computed from the page size and the slot's
				// own width and height.
				int imageMinW = ImageUtils.minPixelWidth(150, frameInfo.getPageWidth(), frameInfo.getPageHeight(),
						paperType, frameInfo.imageFrames.get(i).width, paperType);
				int imageMinH = ImageUtils.minPixelHeight(150, frameInfo.getPageWidth(), frameInfo.getPageHeight(),
						paperType, frameInfo.imageFrames.get(i).height, paperType);
				IntPair minWidHet = new IntPair();
				minWidHet.first = imageMinW;
				minWidHet.second = imageMinH;
				sizes.add(minWidHet);
			}

			selectStatus.add(img_row);
			minSizes.add(sizes);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		txtTitle = (TextView) findViewById(R.id.txtDetailTitle);
		txtTitle.setOnClickListener(this);
		findViewById(R.id.txtLeftPageTitle).setVisibility(View.INVISIBLE);
		findViewById(R.id.txtRightPageTitle).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnGoPrevPage).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnGoNextPage).setVisibility(View.INVISIBLE);

		layoutList = (LinearLayout) findViewById(R.id.layoutList);
		layoutLoading = (LinearLayout) findViewById(R.id.layoutLoading);
		layoutSnsBottom = (LinearLayout) findViewById(R.id.layoutSNSBottom);
		layoutBottom = (LinearLayout) findViewById(R.id.layoutBottom);

		LinearLayout selPhotoLayout = (LinearLayout) findViewById(R.id.selPhotoList);

		RelativeLayout applyLayout = (RelativeLayout) findViewById(R.id.layoutNewLoading);
		ScrollView galleryList = (ScrollView) findViewById(R.id.GalleryList);
		GridView imgGrid = (GridView) findViewById(R.id.ImageGrid);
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

		layoutPreview = (RelativeLayout) findViewById(R.id.layoutPreview);
		layoutPreview.setVisibility(View.GONE);
		btnUpDownPreview = (RelativeLayout) findViewById(R.id.btnUpDownPreview);
		btnUpDownPreview.setVisibility(View.GONE);
		btnUpDownPreview.setOnClickListener(this);

		// Multi-slot frames show the rendered preview in imgView instead of the gallery panels.
		if (requiredCount > 1) {
			findViewById(R.id.gallery).setVisibility(View.GONE);

			findViewById(R.id.layoutLeftPanel).setVisibility(View.GONE);
			findViewById(R.id.layoutRightPanel).setVisibility(View.GONE);
			imgPreview = (ImageView) findViewById(R.id.imgView);
			imgPreview.setVisibility(View.VISIBLE);
		}

		refreshImageList();
		updateSelectedList();
		if (requiredCount > 1) updatePreview();
		layoutSnsBottom.setVisibility(View.GONE);
		layoutSubPhone.setVisibility(View.GONE);
		layoutImage.setVisibility(View.VISIBLE);
		layoutLoading.setVisibility(View.VISIBLE);
		// The select-all button is hidden on this screen.
		findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
		// Starts the polling chain that ends in loadGalleryList.
		loadWaitHandler.sendEmptyMessageDelayed(0, 50L);
	}

	/**
	 * onCreate's chain does the first load, so only later resumes reload. They rebuild the album
	 * list only when reloadPhotos returns true.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!firstResume) {
			if (reloadPhotos()) {
				loadGalleryList();
			}
		} else {
			firstResume = false;
		}
	}

	/**
	 * Rebuilds the album menu. Row 0 is all phone photos (tag -1, with the cover of the first
	 * album), followed by one row per album in PhotoStore.albums, tagged with its id, and each
	 * row's click shows that album's photos. While building, one row is clicked on the user's
	 * behalf: row 0 on the first load or whenever albumId is negative, otherwise the row whose id
	 * equals albumId, so the open album stays open after a rebuild.
	 */
	public final void loadGalleryList() {
		layoutList.removeAllViews();
		int gallery_cnt = PhotoStore.albums.size();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < gallery_cnt + 1; i++) {
			View gal_view = inflater.inflate(R.layout.selgallery_item, null);
			int current_id;
			if (i == 0) {
				((TextView) gal_view.findViewById(R.id.txtGalleryName)).setText("모든 사진");
				TextView total_img_cnt = (TextView) gal_view.findViewById(R.id.txtTotalCount);
				StringBuilder builder = new StringBuilder();
				builder.append(PhotoStore.photos.size());
				builder.append("장");
				total_img_cnt.setText(builder.toString());
				if (PhotoStore.albums.size() > 0) {
					PhotoStore.PhotoAlbum galinfo = PhotoStore.albums.elementAt(0);

					// A failed cover load leaves the row without a picture; an out-of-memory error
					// is only logged.
					try {
						String path = "file://" + PhotoStore.getPhoto(galinfo.coverPhotoId).path;
						imageLoader.displayImage(path, ((ImageView) gal_view.findViewById(R.id.imgGalleryPhoto)),
								displayOptions, null);
					} catch (Exception e) {

					} catch (OutOfMemoryError e2) {
						e2.printStackTrace();
					}
				}
				current_id = -1;
			} else {
				PhotoStore.PhotoAlbum galinfo = PhotoStore.albums.elementAt(i - 1);
				current_id = galinfo.id;
				((TextView) gal_view.findViewById(R.id.txtGalleryName)).setText(galinfo.name);
				TextView total_img_cnt = (TextView) gal_view.findViewById(R.id.txtTotalCount);
				StringBuilder builder = new StringBuilder();
				builder.append(galinfo.photoCount);
				builder.append("장");
				total_img_cnt.setText(builder.toString());
				try {
					String path = "file://" + PhotoStore.getPhoto(galinfo.coverPhotoId).path;
					imageLoader.displayImage(path, ((ImageView) gal_view.findViewById(R.id.imgGalleryPhoto)),
							displayOptions, null);
				} catch (Exception e) {

				} catch (OutOfMemoryError e2) {
					e2.printStackTrace();
				}
			}

			gal_view.setTag(Integer.valueOf(current_id));
			View.OnClickListener gallery_click = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					albumId = (Integer) v.getTag();

					layoutSubPhone.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					layoutImage.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					layoutSnsBottom.setVisibility(View.GONE);

					// An album id missing from PhotoStore leaves the screen as it is.
					if (albumId >= 0) {
						currentAlbum = PhotoStore.getAlbum(albumId);
						if (currentAlbum == null) return;
						txtTitle.setText(currentAlbum.name);
					} else {
						txtTitle.setText("모든 사진");
					}
					int count = PhotoStore.photos.size();

					// Keeps only the phone photos of this album (all of them when albumId is
					// negative), as positions in PhotoStore.photos.
					imageIndexes.clear();
					for (int i = 0; i < count; i++) {
						PhotoStore.PhotoEntry item_info = PhotoStore.photos.elementAt(i);
						if (albumId < 0) {
							imageIndexes.add(i);
						} else if (item_info.albumId == albumId) {
							imageIndexes.add(i);
						}
					}

					galleryMenuOpen = false;
					source = 0;

					recyclerView.scrollToPosition(0);

					sortImages(sortType);
				}
			};
			gal_view.setOnClickListener(gallery_click);
			View gal_photo = gal_view.findViewById(R.id.imgGalleryPhoto);
			gal_photo.setTag(Integer.valueOf(current_id));
			gal_photo.setOnClickListener(gallery_click);

			// True for every album row, and for row 0 after the first load while an album is open;
			// such rows are clicked only if they match albumId.
			if (!firstLoad && albumId >= 0 || i != 0) {
				if (current_id == albumId) {
					gallery_click.onClick(gal_view);
				}
			} else {
				gallery_click.onClick(gal_view);
				firstLoad = false;
			}

			// The last row has no splitter below it.
			if (i == gallery_cnt) gal_view.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
			layoutList.addView(gal_view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * Sorts imageIndexes and rebuilds items. Phone photos are grouped under date headers, while
	 * SNS photos become plain rows in imageIndexes order and the option is ignored. The adapter is
	 * then refreshed and either the preview or the strip is shown; a one-slot frame hides both.
	 */
	public final void sortImages(int option) {
		items.clear();
		if (source == 0) {

			// Option 0 sorts by createdAt newest first (arguments swapped), 1 oldest first, 2 by
			// dateText descending, and any other value by dateText ascending.
			if (option == 0) {
				Collections.sort(imageIndexes, new Comparator<Integer>() {
					@Override
					public int compare(Integer o1, Integer o2) {
						PhotoStore.PhotoEntry a = PhotoStore.photos.elementAt(o2);
						PhotoStore.PhotoEntry b = PhotoStore.photos.elementAt(o1);
						return a.createdAt.compareTo(b.createdAt);
					}
				});
			} else if (option == 1) {
				Collections.sort(imageIndexes, new Comparator<Integer>() {
					@Override
					public int compare(Integer o1, Integer o2) {
						PhotoStore.PhotoEntry a = PhotoStore.photos.elementAt(o1);
						PhotoStore.PhotoEntry b = PhotoStore.photos.elementAt(o2);
						return a.createdAt.compareTo(b.createdAt);
					}
				});
			} else if (option == 2) {
				Collections.sort(imageIndexes, new Comparator<Integer>() {
					@Override
					public int compare(Integer o1, Integer o2) {
						PhotoStore.PhotoEntry a = PhotoStore.photos.elementAt(o2);
						PhotoStore.PhotoEntry b = PhotoStore.photos.elementAt(o1);
						return a.dateText.compareTo(b.dateText);
					}
				});
			} else {
				Collections.sort(imageIndexes, new Comparator<Integer>() {
					@Override
					public int compare(Integer o1, Integer o2) {
						PhotoStore.PhotoEntry a = PhotoStore.photos.elementAt(o1);
						PhotoStore.PhotoEntry b = PhotoStore.photos.elementAt(o2);
						return a.dateText.compareTo(b.dateText);
					}
				});
			}
			// index is the position of the current header in items, -1 before the first one.
			// lastTakenDate starts at "-1", so the first visible photo opens a header.
			int index = -1;
			String lastTaken = "";
			String lastTakenDate = "-1";
			int lastYear = 0;
			SelectableItem<Integer> group = null;
			for (int i = 0; i < imageIndexes.size(); i++) {
				Boolean visible = PhotoStore.photos.elementAt(imageIndexes.get(i)).visible;

				// A null visible flag counts as visible; hidden photos get no row and no
				// listPosition.
				if (visible == null || visible) {
					String specificTime = PhotoStore.photos.elementAt(imageIndexes.get(i)).dateText;

					// a new date starts a new header
					if (!lastTakenDate.equals(specificTime)) {
						// Default label, kept when the date is empty, is the epoch date, or does
						// not split into three parts.
						lastTaken = "촬영일 없음";

						if (!specificTime.equals("") && !specificTime.equals("1970.1.1")) {
							// Splits on dots, or on dashes when dots give fewer than three parts.
							// The year is left out of the label when it equals the previous
							// header's year, so only the first header of each year shows it.
							String[] split = specificTime.split("\\.");
							if (split.length < 3) split = specificTime.split("-");
							if (split.length >= 3) {
								int yearFormat = Integer.valueOf(split[0]);
								int monthFormat = Integer.valueOf(split[1]);
								int dayFormat = Integer.valueOf(split[2]);

								String dayOfTheWeek = DateTextUtil.dayOfWeek(yearFormat, monthFormat, dayFormat,
										new StringBuilder(), "요일");
								if (lastYear == yearFormat) {
									lastTaken = String.format("%d월 %d일 %s", monthFormat, dayFormat, dayOfTheWeek);
								} else {
									lastTaken = String.format("%d년 %d월 %d일 %s", yearFormat, monthFormat, dayFormat, dayOfTheWeek);
								}
								lastYear = yearFormat;
							}
						}

						// The today and yesterday labels override the formatted date.
						if (specificTime.equals(ImageUtils.todayString())) {
							lastTaken = "오늘";
						} else if (specificTime.equals(ImageUtils.yesterdayString())) {
							lastTaken = "어제";
						}
						// The previous group is complete once a new header begins, so its check
						// state is computed here; the last group's is computed after the loop.
						if (index != -1) {
							updateGroupCheck(index);
						}

						// The header row has data 0 and type 1; each following photo row is built
						// with index, the header's position.
						group = new SelectableItem<Integer>(0, 1, lastTaken);
						items.add(group);
						index = items.size() - 1;

						lastTakenDate = specificTime;
					}
					items.add(new SelectableItem<Integer>(imageIndexes.get(i), 2, lastTaken, index));
					// Stores the row position on the photo, so the delete listener in
					// updateSelectedList can find its group later.
					PhotoStore.photos.elementAt(imageIndexes.get(i)).listPosition = items.size() - 1;

					// Adds the photo row's position to its header's member list, which
					// toggleGroup, updateGroupCheck and GroupSelectTask read.
					if (lastTaken != null) group.selectedIndices.add(items.size() - 1);
				}
			}
			if (index != -1) {
				updateGroupCheck(index);
			}

		} else {
			for (int i = 0; i < imageIndexes.size(); i++) {
				items.add(new SelectableItem<Integer>(imageIndexes.get(i), 2, ""));
			}
		}
		refreshImageList();

		if (previewVisible) {
			layoutPreview.setVisibility(View.VISIBLE);
			layoutBottom.setVisibility(View.GONE);
			btnUpDownPreview.setBackgroundResource(R.drawable.btn_up);
			btnUpDownPreview.setVisibility(View.VISIBLE);
		} else {
			layoutPreview.setVisibility(View.GONE);
			layoutBottom.setVisibility(View.VISIBLE);
			btnUpDownPreview.setBackgroundResource(R.drawable.btn_down);
			btnUpDownPreview.setVisibility(View.VISIBLE);
			updateSelectedList();
		}
		// A one-slot frame hides both the preview and the strip, whatever previewVisible is.
		if (requiredCount == 1) {
			layoutPreview.setVisibility(View.GONE);
			layoutBottom.setVisibility(View.GONE);
			btnUpDownPreview.setVisibility(View.GONE);
		}
	}

	/**
	 * Hands the selection to the make-product screen. SNS picks whose file is not yet in the share
	 * directory are listed as URL and target path in two parallel lists. Every pick, in selection
	 * order, becomes an ImageItem with path, rotation and size, appended to photoFrame.images.
	 * This activity then finishes.
	 */
	public void goToMakeProduct() {
		ArrayList<String> is_Url_Arr = new ArrayList<>();
		ArrayList<String> is_File_Arr = new ArrayList<>();

		// SNS images that are not downloaded yet
		for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
			SelectedPhotos.SelectedPhoto selImg_Info = SelectedPhotos.selected.get(i);
			if (selImg_Info.sourceType != 0) {
				ImageSources.Photo snsPhoto = SelectedPhotos.sources.elementAt(selImg_Info.sourceType).photos.elementAt(selImg_Info.photoId.intValue());

				File imgFile = new File(StoragePaths.sharePlatformDirs[selImg_Info.sourceType] + snsPhoto.fileName);
				if (!FileUtils.exists(imgFile)) {
					is_Url_Arr.add(snsPhoto.url);
					is_File_Arr.add(StoragePaths.sharePlatformDirs[selImg_Info.sourceType] + snsPhoto.fileName);
				}
			}
		}

		for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
			ImageItem target_item_info = new ImageItem();

			SelectedPhotos.SelectedPhoto selImg_Info = SelectedPhotos.selected.get(i);
			// Phone photos take their rotation from the file and load their size if PhotoStore has
			// none; SNS photos point at the share-directory path and use their listed size.
			if (selImg_Info.sourceType == 0) {
				PhotoStore.PhotoEntry item_info = PhotoStore.getPhoto(selImg_Info.photoId);

				target_item_info.id = item_info.id;
				target_item_info.path = item_info.path;
				int degree = FileDownloader.getRotation(target_item_info.path);
				target_item_info.rotation = degree;

				if (item_info.width == 0 || item_info.height == 0) {
					item_info.loadSize();
					item_info.orientation = ImageUtils.readOrientation(item_info.path);
				}
				target_item_info.width = item_info.width;
				target_item_info.height = item_info.height;
			} else {
				ImageSources.Photo snsPhoto = SelectedPhotos.sources.elementAt(selImg_Info.sourceType).photos.get(selImg_Info.photoId.intValue());

				target_item_info.id = snsPhoto.id;
				String jpgpath = StoragePaths.sharePlatformDirs[selImg_Info.sourceType] + snsPhoto.fileName;
				target_item_info.path = jpgpath;
				int degree = FileDownloader.getRotation(snsPhoto.url);
				target_item_info.rotation = degree;
				target_item_info.width = snsPhoto.width;
				target_item_info.height = snsPhoto.height;
			}
			photoFrame.images.add(target_item_info);
		}
		Intent intent = new Intent(this, PhotoFrameMakeProductActivity.class);
		intent.putExtra("PhotoFrame", photoFrame);
		intent.putExtra("Url_List", is_Url_Arr);
		intent.putExtra("File_Path", is_File_Arr);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Pages through the session's Instagram media on a background thread. It collects image URLs,
	 * sizes and dates into the parallel instagram lists until instagramLimit, the account's media
	 * count or the last page is reached. onPostExecute rebuilds the Instagram source's photo list
	 * from those lists and re-sorts; a failure shows a toast and closes the activity.
	 */
	public class InstagramLoadTask extends AsyncTask<URL, Integer, Long> {
		public boolean success = true;
		public LoadingDialog loadingDialog = null;

		@Override
		public Long doInBackground(URL... params) {
			try {
				ArrayList<RequestParam> nvps = new ArrayList<>();
				InstagramApiClient instagram = new InstagramApiClient(PhotoFrameSelectImageActivity.this.instagramSession);

				int mediaCount = 0;
				nvps.add(new ApiParam("fields", "account_type,id,media_count,username"));

				// media_count from /me bounds the paging loop; if the reply is empty it stays 0,
				// and the loop ends after the first page.
				String resultuser = instagram.request("GET", "/me", nvps);
				if (!resultuser.equals("")) {
					JSONObject jsonuserobj = (JSONObject) new JSONTokener(resultuser).nextValue();
					String userId = "";
					if (jsonuserobj.has("id")) userId = jsonuserobj.getString("id");
					if (jsonuserobj.has("media_count")) mediaCount = jsonuserobj.getInt("media_count");
				}

				nvps.clear();
				// Requests up to 100 media per page, with their children, so carousel images
				// arrive in the same reply.
				nvps.add(new ApiParam("limit", String.valueOf(100)));
				nvps.add(new ApiParam("fields",
						"id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));

				InstagramApiClient instagram_media = new InstagramApiClient(instagramSession);

				String fileUrl = instagram_media.request("GET", "/me/media", nvps).replace("\n", "").replace("\r", "");
				Boolean hasNext = false;
				do {
					if (!fileUrl.equals("")) {
						fileUrl = fileUrl.replace("\n", "").replace("\r", "");
						JSONObject jsonobj = null;
						try {
							jsonobj = (JSONObject) new JSONTokener(fileUrl).nextValue();
						} catch (Exception e) {

						}
						JSONObject pagingInfo = null;
						if (jsonobj != null) pagingInfo = jsonobj.optJSONObject("paging");
						// The next page is fetched into fileUrl before this page's data is read,
						// while jsonobj still holds the current page.
						if (pagingInfo != null && pagingInfo.has("next")) {
							hasNext = true;
							String nextUrl = pagingInfo.getString("next");
							fileUrl = FileDownloader.fetchString(PhotoFrameSelectImageActivity.this, nextUrl);
						} else hasNext = false;
						JSONArray data_array = null;
						int count = 0;
						if (jsonobj != null) {
							data_array = jsonobj.getJSONArray("data");
							count = data_array.length();
						}

						// Stops adding once instagramLimit URLs are held, even in the middle of a
						// page.
						if (instagramUrls.size() < instagramLimit && data_array != null) {
							for (int i = 0; i < count; i++) {
								if (instagramUrls.size() >= instagramLimit) break;
								String mediaId = data_array.getJSONObject(i).getString("id");

								// A repeated id is skipped and the rest of the page is read; a
								// repeated URL ends the scan of this page only. fileUrl already
								// holds the next page, so paging goes on, and a reload walks past
								// pages it has already collected.
								if (instagramIds.contains(mediaId)) continue;
								JSONObject dataObj = data_array.getJSONObject(i);
								if (dataObj.getString("media_type").equals("IMAGE")) {
									String mediaUrl = dataObj.getString("media_url");
									if (instagramUrls.contains(mediaUrl)) break;
									instagramUrls.add(mediaUrl);

									// Only each image's header is read here, to learn its
									// width and height, on the background thread.
									int[] size = ImageUtils.readImageSize(mediaUrl);

									int width = size[0];
									instagramWidths.add(width);

									int height = size[1];
									instagramHeights.add(height);

									String smallThumbUrl = mediaUrl;
									instagramThumbUrls.add(smallThumbUrl);

									String timeStamp = dataObj.getString("timestamp");
									// The API timestamp is turned into the yyyy.MM.dd form kept in
									// instagramDates.
									SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
									Date date = formatter.parse(timeStamp);
									SimpleDateFormat newFormat = new SimpleDateFormat("yyyy.MM.dd");
									String myDate = newFormat.format(date);
									instagramDates.add(myDate);

									mediaId = dataObj.getString("id");
									instagramIds.add(mediaId);
								} else if (dataObj.getString("media_type").equals("CAROUSEL_ALBUM")) {
									String timeStamp = dataObj.getString("timestamp");
									SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
									Date date = formatter.parse(timeStamp);
									SimpleDateFormat newFormat = new SimpleDateFormat("yyyy.MM.dd");
									String myDate = newFormat.format(date);

									// Carousel children share the parent's date, and their ids are
									// the parent id plus "_" and the child's position, so child 2
									// of parent P gets P_2.
									mediaId = dataObj.getString("id");

									if (dataObj.has("children")) {
										JSONObject childrenObj = dataObj.getJSONObject("children");
										JSONArray children = childrenObj.getJSONArray("data");
										for (int j = 0; j < children.length(); j++) {
											if (instagramUrls.size() >= instagramLimit) break;
											JSONObject childrenDataObj = children.getJSONObject(j);
											String childId = childrenDataObj.getString("id");
											if (childrenDataObj.getString("media_type").equals("IMAGE")) {
												String mediaUrl = childrenDataObj.getString("media_url");
												if (instagramUrls.contains(mediaUrl)) break;
												instagramUrls.add(mediaUrl);

												int[] size = ImageUtils.readImageSize(mediaUrl);

												int width = size[0];
												instagramWidths.add(width);

												int height = size[1];
												instagramHeights.add(height);

												String smallThumbUrl = mediaUrl;
												instagramThumbUrls.add(smallThumbUrl);

												instagramDates.add(myDate);

												instagramIds.add(mediaId + "_" + j);
											}
										}
									}
								}
							}
						}
					} else hasNext = false;
				} while (instagramUrls.size() < instagramLimit && (instagramUrls.size() < mediaCount && hasNext == true));
			} catch (Exception ex) {
				// Any exception, including a JSON or date parse error, marks the load as failed;
				// onPostExecute then closes the screen.
				success = false;

				ex.printStackTrace();
			}
			return 0L;
		}

		@Override
		public void onPostExecute(Long result) {
			try {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}

				if (!success) {
					Toast.makeText(PhotoFrameSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
					finish();
				} else if (instagramUrls == null) {
					Log.d("Instagram", "No Photos Available");
				} else {
					// The source's list is rebuilt from scratch, and each photo's id is its
					// position, which is how SelectedPhoto.photoId indexes it elsewhere.
					SelectedPhotos.sources.elementAt(4).photos.clear();

					SelectedPhotos.sources.elementAt(4).photoCount = instagramUrls.size();

					for (int i = 0; i < instagramUrls.size(); i++) {
						Log.d("Instagram", "URL:" + instagramUrls.get(i));
						ImageSources.Photo bundle = new ImageSources.Photo();
						bundle.id = i;
						bundle.mediaId = instagramIds.get(i);
						bundle.url = instagramUrls.get(i);
						bundle.previewUrl = instagramThumbUrls.get(i);
						bundle.thumbnailUrl = instagramThumbUrls.get(i);
						// The file name is the URL path without its query and without its first
						// seven characters, with slashes turned into underscores; the extension is
						// the text after the path's last dot.
						bundle.fileName = bundle.url.split("\\?")[0].substring(7).replace("/", "_");
						bundle.extension = bundle.url.split("\\?")[0].substring(bundle.url.split("\\?")[0].lastIndexOf(".") + 1);
						bundle.width = instagramWidths.get(i);
						bundle.height = instagramHeights.get(i);
						bundle.date = instagramDates.get(i);
						SelectedPhotos.sources.elementAt(sourceInstagram).photos.add(bundle);
					}

					imageIndexes.clear();
					// Shows the refreshed list for source, which is Instagram when the scroll
					// listener started the load.
					for (int i = 0; i < SelectedPhotos.sources.elementAt(source).photos.size(); i++) {
						imageIndexes.add(i);
					}
					sortImages(0);
					instagramLoading = false;
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onCancelled() {

		}

		@Override
		public void onPreExecute() {
			// Set first, so the scroll listener does not start another load.
			instagramLoading = true;
			try {
				loadingDialog = new LoadingDialog(PhotoFrameSelectImageActivity.this);
				loadingDialog.show();
			} catch (Exception e) {

			}
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
		}
	}

	/**
	 * Downloads url to savePath on a background thread unless the file already exists. While it
	 * runs, the apply overlay and its animation show and photo taps are disabled. Afterwards, the
	 * preview is re-rendered for multi-slot frames.
	 */
	public class DownloadTask extends AsyncTask<Void, Void, Void> {
		public String url;
		public String savePath;

		@Override
		public Void doInBackground(Void... params) {
			if (!new File(savePath).exists()) {
				FileDownloader.download(url, savePath);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (findViewById(R.id.applyLayout) != null) {
				findViewById(R.id.applyLayout).setVisibility(View.GONE);
			}
			applyingHandler.removeMessages(0);
			if (requiredCount > 1) {
				updatePreview();
			}
			clickEnabled = true;
		}

		public DownloadTask(String url, String savePath) {
			this.url = url;
			this.savePath = savePath;
		}

		@Override
		public void onPreExecute() {
			if (findViewById(R.id.applyLayout) != null) {
				findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
			}
			// Starts the animation loop; onPostExecute removes its pending message to stop it.
			applyingHandler.sendEmptyMessage(0);
			clickEnabled = false;
		}
	}

	/**
	 * Adds the photos of currentGroup in order on a background thread, one per free slot.
	 * remainingCount counts down and picks the next child, so a new task resumes where the last
	 * one stopped: a group of 5 with 2 remaining resumes at index 3. Photos failing the format,
	 * 13000-pixel or 30 MiB checks are skipped. Photos under the slot minimum are skipped too,
	 * except for product code 31, where the task stops and onPostExecute shows a warning;
	 * dismissing it adds the photo if confirmed and starts the next task.
	 */
	public class GroupSelectTask extends AsyncTask<Void, Void, Void> {
		public ImageWarningDialog warningDialog;

		@Override
		public Void doInBackground(Void... params) {
			// A full frame adds nothing, and onPostExecute then only refreshes.
			if (SelectedPhotos.selected.size() != requiredCount) {
				while (remainingCount > 0) {
					ArrayList<Integer> children = currentGroup.selectedIndices;
					int findx = children.get(children.size() - remainingCount);
					int sel = imageAdapter.getData().get(findx).data;
					SelectedPhotos.SelectedPhoto selImg_Info = new SelectedPhotos.SelectedPhoto();
					selImg_Info.sourceType = source;

					PhotoStore.PhotoEntry item_info;
					ImageSources.Photo snsPhoto;

					if (source == 0) {
						item_info = PhotoStore.photos.elementAt(sel);
						selImg_Info.photoId = item_info.id;
						snsPhoto = null;
					} else {
						snsPhoto = SelectedPhotos.sources.elementAt(source).photos.elementAt(sel);
						selImg_Info.photoId = snsPhoto.id;
						item_info = null;
					}

					int nFind = SelectedPhotos.indexOf(SelectedPhotos.selected, selImg_Info);
					if (nFind < 0) {
						if (item_info.width == 0 || item_info.height == 0) {
							item_info.loadSize();
							item_info.orientation = ImageUtils.readOrientation(item_info.path);
						}
						int pix_x = item_info.width;
						int pix_y = item_info.height;
						int currentAngle = FileDownloader.getRotation(item_info.path);
						if (90 == currentAngle || 270 == currentAngle) {
							if (item_info.width > item_info.height) {
								pix_y = item_info.width;
								pix_x = item_info.height;
							}
						}

						String extension;
						long totalSize;
						String path;

						if (selImg_Info.sourceType == 0) {
							extension = item_info.extension;
							path = item_info.path;
							totalSize = item_info.fileSize;
						} else {
							pix_x = snsPhoto.width;
							pix_y = snsPhoto.height;
							extension = snsPhoto.extension;
							String jpgpath = StoragePaths.sharePlatformDirs[selImg_Info.sourceType] + snsPhoto.fileName;
							path = snsPhoto.url;
							new DownloadTask(snsPhoto.thumbnailUrl, jpgpath + "_.jpg").execute();
							totalSize = 1024 * 1024 * 30;
						}
						// An unreadable size makes the extension fail the format check.
						if (pix_x < 0 || pix_y < 0) extension = "UNKNOWN";

						// first free slot in the frame
						boolean bFound = false;
						int img_row = 0;
						int img_col = 0;
						for (int a = 0; a < selectStatus.size(); a++) {
							for (int b = 0; b < selectStatus.get(a).size(); b++) {
								if (!selectStatus.get(a).get(b)) {
									bFound = true;
									img_col = b;
									img_row = a;
									break;
								}
							}
							if (bFound) break;
						}
						int target_x = minSizes.get(img_row).get(img_col).first;
						int target_y = minSizes.get(img_row).get(img_col).second;

						// With applyToAll, any photo passing the format and upper-limit checks is
						// added, flagged lowResolution when under the slot minimum, with no
						// dialog.
						if (applyToAll) {
							if (!extension.toLowerCase().equals("jpg") && !extension.toLowerCase().equals("jpeg")
									&& !extension.toLowerCase().equals("png") && !extension.toLowerCase().equals("heic")
									&& !extension.toLowerCase().equals("heif") || pix_x > 13000 || pix_y > 13000
									|| totalSize > 1024 * 1024 * 30) {
								remainingCount--;
							} else {
								if (selImg_Info.sourceType == 0) {
									item_info.selected = true;
								}
								if (pix_x < target_x || pix_y < target_y) {
									selImg_Info.lowResolution = true;
								}

								selImg_Info.page = img_row;
								selImg_Info.slot = img_col;
								// The list and slot changes are wrapped in onMainThread; the page
								// and slot were chosen on this thread from selectStatus.
								onMainThread(() -> {
								SelectedPhotos.selected.add(selImg_Info);
								selectStatus.get(selImg_Info.page).set(selImg_Info.slot, Boolean.TRUE);
								});
								remainingCount--;

								// Stops once the frame holds requiredCount photos.
								if (SelectedPhotos.selected.size() == requiredCount) return null;
							}
							continue;
						}
						if (!extension.toLowerCase().equals("jpg") && !extension.toLowerCase().equals("jpeg")
								&& !extension.toLowerCase().equals("png") && !extension.toLowerCase().equals("heic")
								&& !extension.toLowerCase().equals("heif") || pix_x > 13000 || pix_y > 13000
								|| totalSize > 1024 * 1024 * 30) {
							remainingCount--;
						} else {
							if (pix_x >= target_x && pix_y >= target_y) {
								if (selImg_Info.sourceType == 0) {
									item_info.selected = true;
								}
								if (pix_x < target_x || pix_y < target_y) {
									selImg_Info.lowResolution = true;
								}
								selImg_Info.page = img_row;
								selImg_Info.slot = img_col;
								onMainThread(() -> {
								SelectedPhotos.selected.add(selImg_Info);
								selectStatus.get(selImg_Info.page).set(selImg_Info.slot, Boolean.TRUE);
								});
								remainingCount--;

								if (SelectedPhotos.selected.size() == requiredCount) return null;
								continue;
							}
							// Product code 31 pauses on a low-resolution photo: the warning dialog
							// is filled for onPostExecute to show, and remainingCount is left for
							// the dismiss listener to count down.
							if (photoFrame.productCode == 31) {
								warningDialog.pendingPhoto = item_info;
								warningDialog.imageWidth = pix_x;
								warningDialog.imageHeight = pix_y;
								warningDialog.paths.add(path);
								warningDialog.reasons.add("LOW");
								return null;
							}
							remainingCount--;
						}
					} else {
						remainingCount--;
					}
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);

			// pendingPhoto is set only when doInBackground paused on a low-resolution photo.
			if (warningDialog.pendingPhoto != null) {
				warningDialog.show();
			}

			// The group is finished when no photos remain or the frame is full, and the header of
			// the group's first photo is then refreshed.
			if (remainingCount == 0 || SelectedPhotos.selected.size() == requiredCount) {
				applyToAll = false;
				updateGroupCheck(items.get(currentGroup.selectedIndices.get(0)).count);
				refreshImageList();
				updateSelectedList();
			}
		}

		@Override
		public void onPreExecute() {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

			// The dialog is made on the UI thread before doInBackground may fill it.
			warningDialog = new ImageWarningDialog(PhotoFrameSelectImageActivity.this);
			warningDialog.fromSns = false;
			warningDialog.pendingPhoto = null;
			warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// On confirmation, the pending photo takes the first free slot as low
					// resolution, and the apply-to-all choice is carried over. Either way, the
					// pending photo is counted and a new task goes on with the rest of the group.
					ImageWarningDialog d = (ImageWarningDialog) dialog;
					if (d.confirmed) {
						int row = 0;
						int col = 0;
						boolean bFind = false;
						for (int a = 0; a < selectStatus.size(); a++) {
							for (int b = 0; b < selectStatus.get(a).size(); b++) {
								if (!selectStatus.get(a).get(b)) {
									row = a;
									col = b;
									bFind = true;
									break;
								}
							}
							if (bFind) break;
						}
						PhotoStore.PhotoEntry item_info = d.pendingPhoto;
						item_info.selected = true;

						SelectedPhotos.SelectedPhoto selImg_Info = new SelectedPhotos.SelectedPhoto();
						selImg_Info.sourceType = source;
						selImg_Info.photoId = item_info.id;
						selImg_Info.lowResolution = true;
						selImg_Info.page = row;
						selImg_Info.slot = col;
						SelectedPhotos.selected.add(selImg_Info);
						selectStatus.get(row).set(col, Boolean.TRUE);

						if (d.applyToAll) applyToAll = true;
						else applyToAll = false;
					}

					remainingCount--;
					new GroupSelectTask().execute();
				}
			});
		}
	}
}
