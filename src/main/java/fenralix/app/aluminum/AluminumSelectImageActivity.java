package fenralix.app.aluminum;

import adapters.SelectedPhotoAdapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import common.AluminumFrame;
import app.aluminum.util.PathListUtil;
import app.aluminum.util.CountTextFormatter;
import util.DateTextUtil;
import util.Strings;
import app.aluminum.util.ItemGrouper;
import app.aluminum.util.StringListUtil;
import app.aluminum.util.CatalogXmlParser;
import app.aluminum.util.ProductSpec;
import app.aluminum.util.LayoutHelper;
import app.aluminum.util.ImageHelper;
import app.aluminum.util.MathHelper;
import app.aluminum.util.ThumbnailLoader;
import app.aluminum.util.ViewTextUtil;

import decoration.DividerDecoration;

import app.upload.AutoSelectWarningDialog;
import app.upload.ConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.MessageDialog;
import app.upload.PhotoWarningDialog;

import text.BuilderEnd;

import dd.ItemActionListener;

import app.net.RequestParam;

import app.mivavex.page.ImageItem;

import app.net.InstagramApiClient;

import app.photoframe.model.IntPair;
import app.photoframe.model.SelectableItem;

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

import app.ixritra.ui.IndexHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.net.ApiParam;

import fenralix.app.R;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.gallery.BaseHeaderAdapter;
import fenralix.app.gallery.ImageZoomViewerActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.PelreDorBaseActivity;
import fenralix.app.utils.HorizontalListView;

import app.book.model.SelectedPhotos;
import app.book.model.ImageSources;

import app.aluminum.util.ProgressTextFormatter;

import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import text.TextBuilder;
import util.ListFactory;

public class AluminumSelectImageActivity extends PelreDorBaseActivity implements
		View.OnClickListener {

	/**
	 * Static design shared with other screens; onCreate reads its width, height and frames.get(i)
	 * for every slot, so it must be assigned before this activity starts and must hold at least
	 * requiredCount frames. updatePreview also renders from it.
	 */
	public static PageLayout designState;

	public LinearLayout listLayout;

	public LinearLayout loadingLayout;

	public LinearLayout snsBottomLayout;

	public LinearLayout bottomLayout;

	public TextView titleText;

	public RelativeLayout subPhoneLayout;

	public RecyclerView recyclerView;

	public RelativeLayout imageLayout;

	/**
	 * Created lazily by the first refreshList call and null before that; its rows are the items
	 * list, so rebuilding items followed by refreshList is how the grid changes.
	 */
	public BaseHeaderAdapter<SelectableItem<Integer>> adapter;

	/**
	 * Upper bound for the position autoSelectFrom walks; set from the current source's photo count
	 * or the album's count before a select-all walk starts.
	 */
	public int totalCount;

	/**
	 * Id of the album chosen in the album list, or -1 for all device photos; any negative value
	 * means no album filter when counting or filtering photos.
	 */
	public int selectedGalleryId;

	public ImageView previewImage;

	public PhotoStore.PhotoAlbum selectedGallery;

	public AluminumFrame aluminumFrame;

	public RelativeLayout previewLayout;

	public RelativeLayout previewToggle;

	/**
	 * Taken from aluminumFrame.pageCount; it is both the number of slots and the exact number of
	 * picks Next accepts. A value of 1 switches to single-pick mode, where the first accepted
	 * photo goes straight to the editor and group toggles are disabled.
	 */
	public int requiredCount;

	/**
	 * Header row whose photo rows AutoSelectTask works through; pendingCount counts how many of
	 * its children are still to be checked, read from the end of the child list.
	 */
	public SelectableItem<Integer> pendingHeader;

	/**
	 * 0 is the device library. 1 to 4 index SelectedPhotos.sources: 1 KakaoStory, 2 Google Drive,
	 * 3 Facebook, 4 Instagram.
	 */
	public int sourceType = 0;

	/**
	 * Flat row list for the grid: itemType 1 is a date header and itemType 2 a photo whose data is
	 * an index into PhotoStore.photos or the current source's photo list. A photo row's count is
	 * what the code passes to updateGroupCheck as its header position.
	 */
	public List<SelectableItem<Integer>> items = new ArrayList<>();

	/**
	 * Index into the sort choices used by sortAndBuildItems; the dialog offers sortLabels, so only
	 * 0 and 1 can be chosen there, while the sort itself also knows 2 and 3.
	 */
	public int sortOption = 0;

	public String[] sortLabels = { "생성일 최신순",
			"생성일 오래된순"};

	/**
	 * Positions into the current source's photo list that the grid shows, in sorted order; rebuilt
	 * whenever an album or source is chosen and shared with the zoom viewer.
	 */
	public ArrayList<Integer> filteredIndices = new ArrayList<>();

	/**
	 * True while the rendered preview is shown and false while the strip of selected photos is
	 * shown instead; it decides whether updatePreview or updateSelectionInfo is refreshed after a
	 * change.
	 */
	public boolean previewExpanded = true;

	/**
	 * Minimum pixel width (first) and height (second) for every slot, grouped the same way as
	 * selectStatus; filled in onCreate and read wherever a photo is checked against its slot.
	 */
	public ArrayList<ArrayList<IntPair>> sizeRanges = new ArrayList<>();

	/**
	 * Position autoSelectFrom is checking; it advances as photos are accepted or skipped and the
	 * warning dialog's dismiss handler resumes from it.
	 */
	public int currentIndex = 0;

	/**
	 * Cleared while a DownloadFileTask runs so photo taps are ignored until the download finishes.
	 */
	public boolean clickEnabled = true;

	/**
	 * True until populateGalleries has opened the all-photos row once on its own.
	 */
	public boolean firstLoad = true;

	/**
	 * True while the source menu is open; tapping the title or phone button again closes it and
	 * returns to the current source.
	 */
	public boolean snsPending = false;

	/**
	 * Set when a header is long-pressed; the next long-click on a photo row then only clears it
	 * instead of opening the zoom viewer.
	 */
	public boolean longPressed = false;

	/**
	 * Children of pendingHeader still to be checked; AutoSelectTask counts it down and stops at
	 * zero.
	 */
	public int pendingCount = 0;

	/**
	 * Set from the warning dialogs' apply-to-all choice. In autoSelectFrom it switches to one
	 * silent pass that skips unfit photos; in AutoSelectTask low-resolution photos are accepted
	 * without asking.
	 */
	public boolean autoFillMode = false;

	/**
	 * Skips the reload on the first onResume after onCreate, because the startup handlers load the
	 * photos then.
	 */
	public boolean resumed = true;

	/**
	 * Cap on Instagram images collected; the scroll listener raises it to the shown count plus
	 * 100, so 96 shown photos raise it to 196 before the next fetch.
	 */
	public int maxPhotos = 96;

	/**
	 * True from InstagramFetchTask.onPreExecute until a successful onPostExecute; the scroll
	 * listener starts no new fetch while it is set.
	 */
	public Boolean loadingFlag = Boolean.FALSE;

	/**
	 * Access token read from the "fenralix_photo" preferences just before a fetch and handed to
	 * InstagramApiClient.
	 */
	public String instagramToken = "";

	/**
	 * Six parallel lists filled by InstagramFetchTask: entry i of the ids, URLs, thumbnails,
	 * dates, heights and widths describes the same image, and onPostExecute rebuilds source 4 from
	 * them by position. They keep growing across fetches, so earlier images stay in the list.
	 */
	public ArrayList<String> instagramMediaIds = new ArrayList<>();

	public ArrayList<String> instagramUrls = new ArrayList<>();

	public ArrayList<String> instagramThumbs = new ArrayList<>();

	public ArrayList<String> instagramDates = new ArrayList<>();

	public ArrayList<Integer> instagramHeights = new ArrayList<>();

	public ArrayList<Integer> instagramWidths = new ArrayList<>();

	/**
	 * Applied to every photo row that is not explicitly hidden, which restores the full size of a
	 * row after it was shrunk by the hidden params.
	 */
	public final RecyclerView.LayoutParams visibleLayoutParams;

	public final RecyclerView.LayoutParams hiddenLayoutParams;

	/**
	 * Second startup stage: waits for the image area to get a width, then loads photos and albums.
	 */
	public final Handler widthCheckHandler;

	/**
	 * First startup stage, started from onCreate; waits for the photo count to be complete and
	 * then hands over to widthCheckHandler.
	 */
	public final Handler sizeWaitHandler;

	/**
	 * Drives the twelve-frame copying animation shown while a remote file downloads.
	 */
	public final Handler spinnerHandler;

	/**
	 * Toggles a date group from its header. A checked header is unchecked and each of its selected
	 * children is removed from the selection and its slot freed; an unchecked header hands its
	 * children to AutoSelectTask, which adds them one by one until the slots are full. A header
	 * with no children is ignored.
	 */
	public static void toggleGroupSelection(final AluminumSelectImageActivity activity, int position) {
		final SelectableItem<Integer> groupItem = activity.adapter.getData().get(position);
		if (groupItem.selectedIndices.size() == 0) {
			return;
		}
		if (groupItem.checked) {
			groupItem.checked = false;
			PhotoStore.PhotoEntry photoInfo = null;
			ImageSources.Photo socialInfo = null;
			// The children are read from adapter positions position+1 to position+n, which relies
			// on sortAndBuildItems placing a header's photo rows directly after it.
			for (int i = 1; i <= groupItem.selectedIndices.size(); i++) {
				SelectableItem<Integer> child = activity.adapter.getData().get(position + i);
				int imageIndex = child.data;
				long itemId;
				if (activity.sourceType == 0) {
					photoInfo = PhotoStore.photos.elementAt(imageIndex);
					itemId = photoInfo.id;
				} else {
					socialInfo = SelectedPhotos.sources.elementAt(activity.sourceType).photos.elementAt(imageIndex);
					itemId = socialInfo.id;
				}
				// The selection is matched on both photoId and sourceType, so a photo from another
				// source that shares the same id is not taken for this one.
				int selectedIndex = -1;
				for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
					SelectedPhotos.SelectedPhoto selectedItem = SelectedPhotos.selected.get(j);
					if (selectedItem.photoId.equals(itemId)) {
						if (selectedItem.sourceType == activity.sourceType) {
							selectedIndex = j;
							break;
						}
					}
				}
				if (selectedIndex >= 0) {
					SelectedPhotos.SelectedPhoto selectedItem = SelectedPhotos.selected.get(selectedIndex);
					// Only device photos carry a selected flag here; for remote photos nothing is
					// changed beyond the selection list.
					if (selectedItem.sourceType == 0) {
						photoInfo.selected = false;
					} else {
						Objects.requireNonNull(socialInfo);
					}
					SelectedPhotos.remove(SelectedPhotos.selected, selectedItem);
					int group = selectedItem.page;
					int slot = selectedItem.slot;
					// Freeing the slot lets the next pick take it, since picks always go to the
					// first free slot.
					activity.selectStatus.get(group).set(slot, Boolean.FALSE);
					activity.refreshList();
					if (activity.previewExpanded) {
						activity.updatePreview();
					} else {
						activity.updateSelectionInfo();
					}
				}
			}
			activity.refreshList();
		} else {
			// A full selection cannot be extended; the message asks the user to choose
			// requiredCount photos.
			if (SelectedPhotos.selected.size() == activity.requiredCount) {
				activity.showMessageDialog(activity.requiredCount + "장의 사진을 선택해 주십시오.");
				return;
			}
			if (SelectedPhotos.selected.size() < activity.requiredCount && groupItem.selectedIndices.size() != 0) {
				// AutoSelectTask starts with the first child, because it reads the child at size
				// minus pendingCount and pendingCount equals the child count here.
				activity.pendingHeader = groupItem;
				activity.pendingCount = groupItem.selectedIndices.size();
				activity.autoFillMode = false;
				activity.new AutoSelectTask().execute(new Void[0]);
			}
		}
	}

	/**
	 * The adapter, layout manager, click listeners, header decoration and scroll listener are
	 * built on the first call only. Later calls just notify the adapter. The preview is refreshed whenever more than
	 * one photo is required.
	 */
	public final void refreshList() {
		RecyclerView.Adapter currentAdapter = adapter;
		boolean first = currentAdapter == null;
		if (currentAdapter == null) {
			adapter = new BaseHeaderAdapter<SelectableItem<Integer>>(items) {

				@Override
				public void convert(BaseViewHolder helper, SelectableItem<Integer> item) {
					// View types match addItemTypes below: 1 binds a date header, 2 binds a photo.
					switch (helper.getItemViewType()) {
						case 1: // Header
							// With a single required photo the group check circle is hidden, since
							// header taps do nothing in that mode.
							if (requiredCount == 1) {
								helper.getView(R.id.imgAll).setVisibility(View.GONE);
							} else {
								helper.setImageResource(R.id.imgAll, item.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
							}
							helper.setText(R.id.txt_header, item.label);
							break;
						case 2:
							String thumbnailUrl;
							int imageIndex = item.data;
							Long itemId;
							Boolean enabled;
							// Device photos load from a file URI and may be hidden by their
							// visible flag; remote photos load from their URL and leave enabled
							// null, so they are never hidden here.
							if (sourceType == 0) {
								PhotoStore.PhotoEntry photoInfo = PhotoStore.photos.elementAt(imageIndex);
								thumbnailUrl = "file://" + photoInfo.path;
								itemId = photoInfo.id;
								enabled = photoInfo.visible;
							} else {
								ImageSources.Photo socialInfo = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(imageIndex);
								thumbnailUrl = socialInfo.url;
								itemId = socialInfo.id;
								enabled = null;
							}
							// Whether a photo is picked is recomputed on every bind by scanning
							// SelectedPhotos.selected, so the close and fill marks follow the
							// shared list rather than any per-row state.
							int selectedIndex = -1;
							for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
								SelectedPhotos.SelectedPhoto selectedItem = SelectedPhotos.selected.get(j);
								if (selectedItem.photoId.equals(itemId)) {
									if (selectedItem.sourceType == sourceType) {
										selectedIndex = j;
										break;
									}
								}
							}
							if (selectedIndex >= 0) {
								helper.setVisible(R.id.iv_close, true);
								helper.setVisible(R.id.iv_fill, true);
							} else {
								helper.setVisible(R.id.iv_close, false);
								helper.setVisible(R.id.iv_fill, false);
							}
							// Only an explicit false hides the row; the visibility check avoids
							// resetting the params of a row that is already hidden.
							if (enabled != null && enabled == false) {
								if (helper.itemView.getVisibility() == View.VISIBLE) {
									helper.itemView.setVisibility(View.GONE);
									helper.itemView.setLayoutParams(hiddenLayoutParams);
								}
							} else {
								helper.itemView.setVisibility(View.VISIBLE);
								helper.itemView.setLayoutParams(visibleLayoutParams);
								imageLoader.displayImage(thumbnailUrl, (ImageView) helper.getView(R.id.iv_animal), displayOptions, null);
							}
							break;
					}
				}

				@Override
				public void addItemTypes() {
					addItemType(1, R.layout.item_pinned_header);
					addItemType(2, R.layout.item_data);
				}
			};

			// The grid has three columns, vertical and not reversed.
			recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
			recyclerView.addOnItemTouchListener(new OnItemClickListener() {

				@Override
				public void onSimpleItemClick(final BaseQuickAdapter adapter, View view, final int position) {

				}

				@Override
				public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
					super.onItemClick(adapter, view, position);
					// Taps on headers toggle the group; taps on photos add or remove one pick.
					switch (AluminumSelectImageActivity.this.adapter.getItemViewType(position)) {
						case 1: // Header
							if (requiredCount != 1) {
								toggleGroupSelection(AluminumSelectImageActivity.this, position);
							}
							break;
						case 2:
							int imageIndex = AluminumSelectImageActivity.this.adapter.getData().get(position).data;

							// Taps are ignored while a remote download started by an earlier tap
							// is still running.
							if (clickEnabled == false)
								return;
							// A probe carrying only the source and photo id;
							// SelectedPhotos.indexOf finds an existing pick with it, and a
							// non-negative index means the tap removes that pick.
							final SelectedPhotos.SelectedPhoto tempImgInfo = new SelectedPhotos.SelectedPhoto();
							tempImgInfo.sourceType = sourceType;
							final PhotoStore.PhotoEntry photoInfo;
							final ImageSources.Photo socialInfo;
							if (sourceType == 0) {
								photoInfo = PhotoStore.photos.elementAt(imageIndex);
								tempImgInfo.photoId = photoInfo.id;
								socialInfo = null;
							} else {
								socialInfo = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(imageIndex);
								tempImgInfo.photoId = socialInfo.id;
								photoInfo = null;
							}
							int index = SelectedPhotos.indexOf(SelectedPhotos.selected, tempImgInfo);
							if (index < 0) {
								if (SelectedPhotos.selected.size() == requiredCount) {
									showMessageDialog(requiredCount + "장의 사진을 선택해 주십시오.");
									return;
								}

								int width = 0;
								int height = 0;
								if (photoInfo != null) {
									// A width or height of 0 means the photo has not been measured
									// yet, so the size and orientation are read from the file on
									// demand.
									if (photoInfo.width == 0 || photoInfo.height == 0) {
										photoInfo.loadSize();
										photoInfo.orientation = ImageUtils.readOrientation(photoInfo.path);
									}
									width = photoInfo.width;
									height = photoInfo.height;
									int degree = FileDownloader.getRotation(photoInfo.path);

									// Rotated photos report their sides swapped
									if (90 == degree || 270 == degree) {
										// For example a 4000x3000 photo whose EXIF rotation is 90
										// is treated as 3000 wide and 4000 high; a photo already
										// stored taller than wide is left as it is.
										if (photoInfo.width > photoInfo.height) {
											int swap = width;
											width = height;
											height = swap;
										}
									}
								}

								String extension;
								String path;
								long size;
								// Device photos use their own extension, path and file size;
								// remote photos take width and height from the source's metadata
								// instead of the rotation logic above.
								if (tempImgInfo.sourceType == 0) {
									if (photoInfo.width == 0 || photoInfo.height == 0) {
										photoInfo.loadSize();
										photoInfo.orientation = ImageUtils.readOrientation(photoInfo.path);
									}
									extension = photoInfo.extension;
									path = photoInfo.path;
									size = photoInfo.fileSize;
								} else {
									width = socialInfo.width;
									height = socialInfo.height;
									extension = socialInfo.extension;
									String filePath = StoragePaths.sharePlatformDirs[tempImgInfo.sourceType] + socialInfo.fileName;
									path = socialInfo.url;
									// A remote photo starts downloading to "<platform
									// dir><fileName>" as soon as it is tapped, and the task
									// blocks further taps until it ends.
									new DownloadFileTask(socialInfo.url, filePath).execute(new Void[0]);
									// Remote photos have no known file size, so they get exactly
									// the 31457280-byte limit, which passes the size check because
									// only larger files are rejected.
									size = 31457280L;
								}

								// A negative side marks the dimensions as unknown; forcing the
								// extension to UNKNOWN sends the photo to the format warning.
								if (width < 0 || height < 0)
									extension = "UNKNOWN";

								// Picks the first false flag scanning groups and then slots in
								// order, so the lowest free slot is filled first; if none is free,
								// group 0 slot 0 is used.
								int group = 0;
								int slot = 0;
								boolean findEmpty = false;
								for (int i = 0; i < selectStatus.size(); i++) {
									for (int j = 0; j < selectStatus.get(i).size(); j++) {
										if (selectStatus.get(i).get(j) == false) {
											group = i;
											slot = j;
											findEmpty = true;
											break;
										}
									}
									if (findEmpty) {
										break;
									}
								}
								// Final copies so the dismiss listener below can place the photo
								// in the slot found now.
								final int group_ = group;
								final int slot_ = slot;

								int minWid = sizeRanges.get(group).get(slot).first;
								int minHet = sizeRanges.get(group).get(slot).second;

								// The dialog is prepared up front but shown only when a check
								// fails; showApplyAll is off because a tap concerns one photo.
								PhotoWarningDialog warningDialog = new PhotoWarningDialog(AluminumSelectImageActivity.this);
								warningDialog.showApplyAll = false;
								warningDialog.fromSns = tempImgInfo.sourceType != 0;
								warningDialog.minWidth = minWid;
								warningDialog.minHeight = minHet;
								warningDialog.imageWidth = width;
								warningDialog.imageHeight = height;
								warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										// Confirming accepts the photo despite the warning and
										// marks it lowResolution whatever the reason was, so the
										// preview and editor can flag it.
										if (((PhotoWarningDialog) dialog).confirmed) {
											if (tempImgInfo.sourceType == 0) {
												photoInfo.selected = true;
											} else {
												Objects.requireNonNull(socialInfo);
											}
											tempImgInfo.page = group_;
											tempImgInfo.slot = slot_;
											tempImgInfo.lowResolution = true;

											SelectedPhotos.selected.add(tempImgInfo);

											selectStatus.get(group_).set(slot_, Boolean.TRUE);

											// In single-pick mode the first accepted photo goes
											// straight to the editor.
											if (requiredCount == 1 && SelectedPhotos.selected.size() == 1) {
												proceedToEdit();
												return;
											}
											// Recomputes the check circle of the tapped photo's
											// header from its row's count.
											updateGroupCheck(items.get(position).count);
											refreshList();
											if (!previewExpanded) updateSelectionInfo();
										}
									}
								});

								// Checks run in this order and the first failure shows one
								// warning: unsupported format (reason PNG), a side over 13000
								// pixels (HIGH), a file over 31457280 bytes (SIZE), then a side
								// below the slot minimum (LOW). For example a 14000x9000 jpg gets
								// HIGH, and a 5000x4000 jpg of 40000000 bytes gets SIZE.
								if (!extension.equalsIgnoreCase("jpg") && !extension.equalsIgnoreCase("jpeg") && !extension.equalsIgnoreCase("png") && !extension.equalsIgnoreCase("heic") && !extension.equalsIgnoreCase("heif")) {
									warningDialog.paths.add(path);
									warningDialog.reasons.add("PNG");
									warningDialog.singleImage = true;
									warningDialog.show();
									return;
								}
								if (width <= 13000 && height <= 13000) {
									if (size > 31457280L) {
										warningDialog.paths.add(path);
										warningDialog.reasons.add("SIZE");
										warningDialog.singleImage = true;
										warningDialog.show();
										return;
									}
									// A photo that meets the slot minimum is added without a
									// dialog and without the low-resolution mark.
									if (width >= minWid && height >= minHet) {
										if (tempImgInfo.sourceType == 0) {
											photoInfo.selected = true;
										} else {
											Objects.requireNonNull(socialInfo);
										}
										tempImgInfo.page = group;
										tempImgInfo.slot = slot;
										tempImgInfo.lowResolution = false;

										SelectedPhotos.selected.add(tempImgInfo);

										selectStatus.get(group).set(slot, Boolean.TRUE);

										if (requiredCount == 1 && SelectedPhotos.selected.size() == 1) {
											proceedToEdit();
											return;
										}
										updateGroupCheck(items.get(position).count);
										refreshList();
										if (!previewExpanded) updateSelectionInfo();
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
							} else { // Remove selected item
								// Removing a pick clears its device flag, drops it from the shared
								// list and frees the slot it held.
								SelectedPhotos.SelectedPhoto tempInfo = SelectedPhotos.selected.get(index);
								if (tempInfo.sourceType == 0) {
									photoInfo.selected = false;
								} else {
									Objects.requireNonNull(socialInfo);
								}
								SelectedPhotos.remove(SelectedPhotos.selected, tempInfo);
								int group = tempInfo.page;
								int slot = tempInfo.slot;
								selectStatus.get(group).set(slot, Boolean.FALSE);

								if (requiredCount == 1 && SelectedPhotos.selected.size() == 1) {
									proceedToEdit();
									return;
								}
								updateGroupCheck(items.get(position).count);
								refreshList();
								if (!previewExpanded) updateSelectionInfo();
							}
							break;
					}
				}

				@Override
				public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemLongClick(adapter, view, position);
					switch (AluminumSelectImageActivity.this.adapter.getItemViewType(position)) {
						case 2:
							if (longPressed) {
								longPressed = false;
							} else {
								int imageIndex = AluminumSelectImageActivity.this.adapter.getData().get(position).data;

								if (sourceType == 0) {
									PhotoStore.PhotoEntry photoInfo = PhotoStore.photos.elementAt(imageIndex);
									long photoId = photoInfo.id;

									// The viewer gets a measured photo, so an unmeasured device
									// photo is sized first.
									if (photoInfo.width == 0 || photoInfo.height == 0) {
										photoInfo.loadSize();
										photoInfo.orientation = ImageUtils.readOrientation(photoInfo.path);
									}
								}

								Intent intent = new Intent(AluminumSelectImageActivity.this, ImageZoomViewerActivity.class);
								intent.putExtra("FromSNS", sourceType);
								intent.putExtra("IMG_COUNT", requiredCount);
								intent.putExtra("ImageList", filteredIndices);
								intent.putExtra("SelectStatus", selectStatus);
								intent.putExtra("MinWidHet", sizeRanges);
								intent.putExtra("Sel", imageIndex);
								intent.putExtra("ALLOW_EXCEPTION", false);
								startActivityForResult(intent, 10);
							}
							break;
					}
				}
			});

			// Header long presses arrive through the decoration rather than the item touch
			// listener; they toggle the group and set longPressed so the long-click that follows
			// is swallowed.
			ItemActionListener headerClickListener = new ItemActionListener() {
				@Override
				public void onHeaderClick(View view, int id, int position) {

				}

				@Override
				public void onHeaderLongClick(View view, int id, final int position) {
					if (requiredCount != 1) {
						longPressed = true;
						toggleGroupSelection(AluminumSelectImageActivity.this, position);
					}
				}
			};
			// The decoration carries the header long-press listener; its divider drawable is set
			// but drawing is switched off.
			DividerDecoration.Builder builder = new DividerDecoration.Builder(1);
			builder.dividerId = R.drawable.divider;
			builder.enableDivider = false;
			builder.headerClickListener = headerClickListener;
			recyclerView.addItemDecoration(builder.build());
			recyclerView.setAdapter(adapter);
		} else {
			currentAdapter.notifyDataSetChanged();
		}
		if (requiredCount > 1)
			updatePreview();
		if (first)
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView view, int newState) {
				// When the grid cannot scroll further down while showing the Instagram source with
				// more than 23 photos, the cap is raised by 100 over the shown count and a new
				// fetch starts unless one is already running.
				if (!view.canScrollVertically(1)) { // bottom of list!
					if (sourceType == 4 && filteredIndices.size() > 23) {
						SharedPreferences pPref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
						instagramToken = pPref.getString("account_instagram_session", "");
						maxPhotos = filteredIndices.size() + 100;
						if (!loadingFlag) {
							new InstagramFetchTask().execute(new URL[0]);
						}
					}
				}
			}
		});
	}


	/**
	 * Renders the frame preview from the current picks. The picks are first laid out by slot
	 * number from 0 to requiredCount-1 with null for empty slots, then turned into ImageItems with
	 * a local path, and ImageUtils.renderPreview draws them on designState with the catalog
	 * description. For example with three slots and picks in slots 2 and 0 the list is pick, null,
	 * pick.
	 */
	public final void updatePreview() {
		ArrayList<ImageItem> resultTemp = ListFactory.newList();
		ArrayList<SelectedPhotos.SelectedPhoto> tempList = ListFactory.newList();
		int count = requiredCount;
		// Only the slot number is matched, since every slot belongs to group 0.
		for (int i = 0; i < count; i++) {
			boolean find = false;
			for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
				SelectedPhotos.SelectedPhoto itemLoadInfo = SelectedPhotos.selected.get(j);
				if (itemLoadInfo.slot == i) {
					tempList.add(itemLoadInfo);
					find = true;
					break;
				}
			}
			if (find == false) {
				tempList.add(null);
			}
		}
		for (int i = 0; i < tempList.size(); i++) {
			if (tempList.get(i) == null) {
				resultTemp.add(null);
				continue;
			}
			SelectedPhotos.SelectedPhoto itemInfo = tempList.get(i);
			ImageItem imgItem = new ImageItem();
			imgItem.lowResolution = itemInfo.lowResolution;
			int sourceType = itemInfo.sourceType;
			// Device picks are looked up by id in PhotoStore and prepared from their file path.
			if (sourceType == 0) {
				PhotoStore.PhotoEntry photoInfo = PhotoStore.getPhoto(itemInfo.photoId);
				String imagePath = photoInfo.path;
				if (imagePath != null) {
					imgItem.path = imagePath;
				}
				imgItem.id = photoInfo.id;
				imgItem.fromSns = false;
				imgItem.prepare();
			} else {
				// A remote photoId is an index into its source's photo list. An index outside the
				// current list leaves its frame empty.
				if (SelectedPhotos.sources.elementAt(sourceType).photos.size() <= itemInfo.photoId.intValue()) {
					resultTemp.add(null);
					continue;
				}
				ImageSources.Photo socialInfo = SelectedPhotos.sources.elementAt(itemInfo.sourceType).photos.elementAt(itemInfo.photoId.intValue());
				// The path is the local download target of the remote photo, whether or not the
				// file has arrived yet.
				String fileName = StoragePaths.sharePlatformDirs[itemInfo.sourceType] + socialInfo.fileName;
				if (fileName != null) {
					imgItem.path = fileName;
				}
				imgItem.id = socialInfo.id;
				imgItem.fromSns = true;
			}
			resultTemp.add(imgItem);
		}
		String description = CatalogXmlParser.getDescription(aluminumFrame.label, aluminumFrame.bookSize, aluminumFrame.orientation, aluminumFrame.layoutPath, this);

		Bitmap bmp = ImageUtils.renderPreview(0, this, AluminumSelectImageActivity.designState, resultTemp, description, aluminumFrame.label);

		if(bmp != null && !bmp.isRecycled()){
			previewImage.setImageBitmap(bmp);
		}
		previewImage.setAdjustViewBounds(true);
		// The preview keeps its aspect ratio and gets 35 dp of padding on the left and right.
		int margin = FileDownloader.dpToPx(this, 35.0F);
		previewImage.setPadding(margin,0,margin,0);
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		int requestCode;
		switch (view.getId()) {
			// Clears every pick: device photos lose their selected flag, the requiredCount flags
			// of group 0 are reset, every header is unchecked, and the shared list is emptied; the
			// break then refreshes the selection strip.
			case R.id.btnAllRemoveSelected:
				for (SelectedPhotos.SelectedPhoto item : SelectedPhotos.selected) {
					int itemSource = item.sourceType;
					if (itemSource == 0) {
						PhotoStore.getPhoto(item.photoId).selected = false;
						continue;
					}
					Objects.requireNonNull(SelectedPhotos.sources.elementAt(itemSource).photos.elementAt(item.photoId.intValue()));
				}
				for (int i = 0; i < requiredCount; i++) {
					selectStatus.get(0).set(i, Boolean.FALSE);
				}
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).checked) {
						items.get(i).checked = false;
					}
				}
				autoFillMode = false;
				SelectedPhotos.selected.clear();
				refreshList();
				break;
			// Select-all sets totalCount to the size of the current source or album and starts
			// autoSelectFrom at the first photo in the normal, dialog-driven mode.
			case R.id.btnAllSelect: {
				int count;
				if (sourceType != 0) {
					count = SelectedPhotos.sources.elementAt(sourceType).photoCount;
				} else {
					// A negative gallery id counts every device photo; otherwise only the chosen
					// album's photos are counted.
					count = selectedGalleryId < 0 ? PhotoStore.photos.size() : PhotoStore.countPhotosInAlbum(selectedGalleryId);
				}
				totalCount = count;
				autoFillMode = false;
				autoSelectFrom(0);
				return;
			}
			case R.id.btnBack:
				onBackPressed();
				return;
			case R.id.btnNext:
				// Next goes on only with exactly requiredCount picks; otherwise a message asks for
				// that many.
				if (SelectedPhotos.selected.size() != requiredCount) {
					new MessageDialog(this,
							BuilderEnd.finish(new StringBuilder(), requiredCount, "장을 선택해 주십시오."))
							.show();
					return;
				}
				proceedToEdit();
				return;
			case R.id.btnSNSFacebook:
				snsPending = false;
				// A source with no photos yet opens its login screen; request codes 21 to 24 come
				// back to onActivityResult, which switches to that source. With photos loaded the
				// switch happens here.
				if (SelectedPhotos.sources.elementAt(3).photoCount == 0) {
					intent = new Intent(this, FacebookLoginActivity.class);
					requestCode = 23;
					startActivityForResult(intent, requestCode);
					overridePendingTransition(0, 0);
					return;
				}
				sourceType = 3;
				titleText.setText("페이스북");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);
				filteredIndices.clear();
				// The source's photo positions are walked with IndexHelper.addIndex, which is
				// handed filteredIndices, and sortAndBuildItems(0) then builds plain rows without
				// date headers for this remote source.
				for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, filteredIndices, i, 1));
				sortAndBuildItems(0);
				return;
			case R.id.btnSNSGoogle:
				snsPending = false;
				if (SelectedPhotos.sources.elementAt(2).photoCount == 0) {
					intent = new Intent(this, GoogleSignInActivity.class);
					requestCode = 22;
					startActivityForResult(intent, requestCode);
					overridePendingTransition(0, 0);
					return;
				}
				sourceType = 2;
				titleText.setText("구글드라이브");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);
				filteredIndices.clear();
				for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, filteredIndices, i, 1));
				sortAndBuildItems(0);
				return;
			case R.id.btnSNSInstagram:
				snsPending = false;
				if (SelectedPhotos.sources.elementAt(4).photoCount == 0) {
					intent = new Intent(this, InstagramLoginActivity.class);
					requestCode = 24;
					startActivityForResult(intent, requestCode);
					overridePendingTransition(0, 0);
					return;
				}
				sourceType = 4;
				titleText.setText("인스타그램");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);
				filteredIndices.clear();
				for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, filteredIndices, i, 1));
				sortAndBuildItems(0);
				return;
			case R.id.btnSNSKakao:
				snsPending = false;
				if (SelectedPhotos.sources.elementAt(1).photoCount == 0) {
					intent = new Intent(this, NewKaKaoLoginActivity.class);
					requestCode = 21;
					startActivityForResult(intent, requestCode);
					overridePendingTransition(0, 0);
					return;
				}
				sourceType = 1;
				titleText.setText("카카오스토리");
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				snsBottomLayout.setVisibility(View.GONE);
				filteredIndices.clear();
				for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, filteredIndices, i, 1));
				sortAndBuildItems(0);
				return;
			case R.id.btnSNSPhone:
			case R.id.txtDetailTitle:
				if (snsPending) {
					// Menu is open: close it and return to the current source
					snsPending = false;
					// With the menu open, a device source rebuilds the album list, which reopens
					// the chosen album; a remote source re-dispatches to its own button handler.
					if (sourceType == 0) {
						populateGalleries();
						return;
					}
					int buttonId;
					if (sourceType == 1) {
						buttonId = R.id.btnSNSKakao;
					} else if (sourceType == 2) {
						buttonId = R.id.btnSNSGoogle;
					} else if (sourceType == 3) {
						buttonId = R.id.btnSNSFacebook;
					} else {
						if (sourceType != 4) {
							return;
						}
						buttonId = R.id.btnSNSInstagram;
					}
					onClick(findViewById(buttonId));
					return;
				}
				// Opening the menu hides the preview, its toggle and the grid, and shows the
				// source buttons.
				subPhoneLayout.setVisibility(View.VISIBLE);
				titleText.setText("모든 사진");
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
				previewToggle.setVisibility(View.GONE);
				previewLayout.setVisibility(View.GONE);
				imageLayout.setVisibility(View.GONE);
				snsBottomLayout.setVisibility(View.VISIBLE);
				snsPending = true;
				return;
			case R.id.btnUpDownPreview:
				// Collapsing shows the selection strip and breaks to updateSelectionInfo below;
				// expanding re-renders the preview and returns.
				if (previewExpanded) {
					previewLayout.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.VISIBLE);
					previewToggle.setBackgroundResource(R.drawable.btn_down);
					previewExpanded = false;
					break;
				}
				previewLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.GONE);
				previewToggle.setBackgroundResource(R.drawable.btn_up);
				previewExpanded = true;
				updatePreview();
				return;
			case R.id.txtSortType: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle("정렬방식선택");
				// The chosen option is kept in sortOption so that reopening an album later sorts
				// the same way.
				builder.setItems(sortLabels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sortOption = which;
						sortAndBuildItems(which);
					}
				});
				builder.create().show();
				return;
			}
			default:
				return;
		}
		// Reached only through break, which clear-all and collapsing the preview use.
		updateSelectionInfo();
	}

	/**
	 * Marks a header checked when every photo row in its child list is picked for the current
	 * source. The loop stops at the first unpicked child, so i equals the child count only when
	 * all were found; a header with no children ends up checked.
	 */
	public final void updateGroupCheck(int groupPosition) {
		SelectableItem<Integer> groupItem = items.get(groupPosition);
		int i;
		for (i = 0; i < groupItem.selectedIndices.size(); i++) {
			// The child list holds item positions, and each row's data is the photo index used to
			// find its id.
			int imageIndex = items.get(groupItem.selectedIndices.get(i)).data;
			Long itemId = sourceType == 0 ? PhotoStore.photos.elementAt(imageIndex).id
					: SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(imageIndex).id;
			int selectedIdx = -1;
			for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
				SelectedPhotos.SelectedPhoto selectedItem = SelectedPhotos.selected.get(j);
				if (selectedItem.photoId.equals(itemId)) {
					if (selectedItem.sourceType == sourceType) {
						selectedIdx = j;
						break;
					}
				}
			}
			if (selectedIdx < 0) {
				break;
			}
		}
		if (i == groupItem.selectedIndices.size()) {
			groupItem.checked = true;
		} else {
			groupItem.checked = false;
		}
	}

	/**
	 * Returns the position of the photo row that shows filteredIndices[slotIndex], not the header;
	 * callers read that row's count to reach the header. It returns 0 when no row shows the photo,
	 * for example when the photo is hidden and has no row.
	 */
	public final int findGroupHeaderPosition(int slotIndex) {
		int groupPosition = 0;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).itemType == 2) { // Data Item
				int gridIndex = filteredIndices.get(slotIndex);
				int imageIndex = items.get(i).data;
				if (gridIndex == imageIndex) {
					groupPosition = i;
					break;
				}
			}
		}
		return groupPosition;
	}

	/**
	 * Selects photos starting at a grid position. In auto-fill mode it makes one silent pass from
	 * the first photo; otherwise it checks one photo, accepts it or shows a warning dialog, and
	 * recurses to the next position, so the recursion depth grows by one for every photo accepted
	 * or skipped without a dialog.
	 */
	public final void autoSelectFrom(int index) {
		currentIndex = index;

		// Stops once the walk passes the last photo or the slots are full, refreshing the grid and
		// whichever of preview or strip is showing.
		if (currentIndex >= totalCount || SelectedPhotos.selected.size() >= requiredCount) {
			refreshList();
			if(previewExpanded){
				updatePreview();
			} else {
				updateSelectionInfo();
			}
			return;
		}

		// The silent pass recounts the source and loops from position 0, not from currentIndex,
		// until the end or until the slots are full.
		if (autoFillMode) {
			if (sourceType != 0) {
				totalCount = SelectedPhotos.sources.elementAt(sourceType).photoCount;
			} else {
				if (selectedGalleryId < 0) {
					totalCount = PhotoStore.photos.size();
				} else {
					totalCount = PhotoStore.countPhotosInAlbum(selectedGalleryId);
				}
			}
			for (int i = 0; i < totalCount && SelectedPhotos.selected.size() < requiredCount; i++) {
				SelectedPhotos.SelectedPhoto tempImgInfo = new SelectedPhotos.SelectedPhoto();
				PhotoStore.PhotoEntry photoInfo;
				ImageSources.Photo socialInfo;
				int tempWidth;
				int tempHeight;
				String extension;
				long size;
				// Device photos follow the grid order in filteredIndices; remote photos are read
				// by their position in the source list.
				if (sourceType == 0) {
					photoInfo = PhotoStore.photos.elementAt(filteredIndices.get(i));
					// Stored sizes are used as they are, so an unmeasured device photo counts as
					// 0x0 and fails the minimum check unless the slot minimum is 0.
					tempWidth = photoInfo.width;
					tempHeight = photoInfo.height;
					tempImgInfo.sourceType = 0;
					tempImgInfo.photoId = photoInfo.id;
					extension = photoInfo.extension;
					size = photoInfo.fileSize;
					socialInfo = null;
				} else {
					socialInfo = SelectedPhotos.sources.elementAt(sourceType).photos.get(i);
					tempWidth = socialInfo.width;
					tempHeight = socialInfo.height;
					tempImgInfo.sourceType = sourceType;
					tempImgInfo.photoId = socialInfo.id;
					extension = socialInfo.extension;
					photoInfo = null;
					size = 31457280L;
				}

				// First free slot of the page, or the first slot when all are taken
				int slot;
				for (slot = 0; slot < requiredCount; slot++) {
					if (selectStatus.get(0).get(slot) == false) {
						break;
					}
				}
				if (slot >= requiredCount) {
					slot = 0;
				}

				int minWid = sizeRanges.get(0).get(slot).first;
				int minHet = sizeRanges.get(0).get(slot).second;

				if (SelectedPhotos.contains(SelectedPhotos.selected, tempImgInfo) == false) {
					// Match the photo's orientation to the slot's orientation
					if ((tempWidth <= tempHeight || minWid >= minHet) && (tempWidth >= tempHeight || minWid <= minHet)) {
						int t = tempWidth;
						tempWidth = tempHeight;
						tempHeight = t;
					}
					// A photo failing the format, 13000-pixel or 31457280-byte limits, or the slot
					// minimum is skipped silently with no dialog.
					if (tempHeight >= minWid && tempWidth >= minHet
							&& (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("heic") || extension.equalsIgnoreCase("heif"))
							&& tempHeight <= 13000 && tempWidth <= 13000 && size <= 31457280L) {
						tempImgInfo.page = 0;
						tempImgInfo.slot = slot;

						SelectedPhotos.selected.add(tempImgInfo);

						selectStatus.get(0).set(slot, Boolean.TRUE);
						if (sourceType == 0) {
							photoInfo.selected = true;
						} else {
							Objects.requireNonNull(socialInfo);
						}
					}
				}
				// The header check is recomputed after every photo, skipped or not, using i as the
				// grid position.
				updateGroupCheck(items.get(findGroupHeaderPosition(i)).count);
			}
			refreshList();
			updateSelectionInfo();
			refreshList();
			if(previewExpanded){
				updatePreview();
			} else {
				updateSelectionInfo();
			}
			// The silent pass runs once; the next call is back in the dialog-driven mode.
			autoFillMode = false;
			return;
		}

		// Dialog-driven step for the single photo at currentIndex.
		SelectedPhotos.SelectedPhoto tempImgInfo = new SelectedPhotos.SelectedPhoto();
		int tempWidth;
		int tempHeight;
		long size;
		String path;
		String extension;
		PhotoStore.PhotoEntry photoInfo;
		ImageSources.Photo socialInfo;
		if (sourceType == 0) {
			photoInfo = PhotoStore.photos.elementAt(filteredIndices.get(currentIndex));
			tempImgInfo.photoId = photoInfo.id;
			tempImgInfo.sourceType = 0;
			if (photoInfo.width == 0 || photoInfo.height == 0) {
				photoInfo.loadSize();
				photoInfo.orientation = ImageUtils.readOrientation(photoInfo.path);
			}
			tempWidth = photoInfo.width;
			tempHeight = photoInfo.height;
			extension = photoInfo.extension;
			path = photoInfo.path;
			size = photoInfo.fileSize;
			socialInfo = null;
		} else {
			socialInfo = SelectedPhotos.sources.elementAt(sourceType).photos.get(currentIndex);
			tempImgInfo.photoId = socialInfo.id;
			tempImgInfo.sourceType = sourceType;
			tempWidth = socialInfo.width;
			tempHeight = socialInfo.height;
			extension = socialInfo.extension;
			// A remote photo is reported by its local download target path.
			path = StoragePaths.sharePlatformDirs[tempImgInfo.sourceType] + socialInfo.fileName;
			size = 31457280L;
			photoInfo = null;
		}

		int group = 0;
		int slot = 0;
		boolean findEmpty = false;
		for (int i = 0; i < selectStatus.size(); i++) {
			for (int j = 0; j < selectStatus.get(i).size(); j++) {
				if (selectStatus.get(i).get(j) == false) {
					group = i;
					slot = j;
					findEmpty = true;
					break;
				}
			}
			if (findEmpty) {
				break;
			}
		}

		// Minimum size of the first free slot, which is where an accepted photo goes.
		int minWid = sizeRanges.get(group).get(slot).first;
		int minHet = sizeRanges.get(group).get(slot).second;

		AutoSelectWarningDialog dialog = new AutoSelectWarningDialog(this);
		dialog.fromSns = tempImgInfo.sourceType != 0;
		if (!SelectedPhotos.contains(SelectedPhotos.selected, tempImgInfo)) {
			// The photo is turned upright (width not larger than height) before the minimum check;
			// a 4000x3000 photo is tested as 3000 wide and 4000 high, so a slot needing 3500
			// pixels of width reports LOW.
			if (tempWidth > tempHeight) {
				int t = tempHeight;
				tempHeight = tempWidth;
				tempWidth = t;
			}

			// Checks here run in the order format (PNG), slot minimum (LOW), 13000-pixel limit
			// (HIGH), then file size (SIZE), and only the first failure is recorded.
			if (!extension.equalsIgnoreCase("jpg") && !extension.equalsIgnoreCase("jpeg") && !extension.equalsIgnoreCase("png") && !extension.equalsIgnoreCase("heic") && !extension.equalsIgnoreCase("heif")) {
				dialog.paths.add(path);
				dialog.reasons.add("PNG");
			} else if (tempWidth >= minWid && tempHeight >= minHet) {
				if (tempWidth <= 13000 && tempHeight <= 13000) {
					if (size <= 31457280L) {
						if (tempImgInfo.sourceType == 0) {
							photoInfo.selected = true;
						} else {
							Objects.requireNonNull(socialInfo);
						}
						tempImgInfo.page = group;
						tempImgInfo.slot = slot;
						SelectedPhotos.selected.add(tempImgInfo);
						selectStatus.get(group).set(slot, Boolean.TRUE);
						// The header check uses the photo being accepted, before currentIndex
						// moves on.
						updateGroupCheck(items.get(findGroupHeaderPosition(currentIndex)).count);
						if (++currentIndex >= totalCount || SelectedPhotos.selected.size() >= requiredCount) {
							autoFillMode = false;
							refreshList();
							if (previewExpanded) {
								updatePreview();
							} else {
								updateSelectionInfo();
							}
							return;
						}
						autoSelectFrom(currentIndex);
					} else {
						dialog.paths.add(path);
						dialog.reasons.add("SIZE");
					}
				} else {
					dialog.paths.add(path);
					dialog.reasons.add("HIGH");
				}
			} else {
				dialog.paths.add(path);
				dialog.reasons.add("LOW");
			}
		} else {
			// A photo already picked is skipped and the walk continues with the next position.
			if (++currentIndex >= totalCount || SelectedPhotos.selected.size() >= requiredCount) {
				autoFillMode = false;
				refreshList();
				if(previewExpanded){
					updatePreview();
				} else {
					updateSelectionInfo();
				}
				return;
			}
			updateGroupCheck(items.get(findGroupHeaderPosition(currentIndex - 1)).count);
			autoSelectFrom(currentIndex);
		}

		// A failed photo is not added; the dialog decides whether the walk continues.
		if (dialog.paths.size() > 0) {
			dialog.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					AutoSelectWarningDialog dialog = (AutoSelectWarningDialog) dialogInterface;
					if (!dialog.cancelled) {
						updateGroupCheck(items.get(findGroupHeaderPosition(currentIndex)).count);
						int next = ++currentIndex;
						// Apply-to-all turns on autoFillMode, so the next autoSelectFrom call
						// takes the silent pass, which restarts from position 0 and skips unfit
						// photos without asking; a cancelled dialog ends the walk.
						autoFillMode = dialog.applyToAll;
						if (next < totalCount && SelectedPhotos.selected.size() < requiredCount) {
							autoSelectFrom(currentIndex);
							return;
						}
						autoFillMode = false;
						refreshList();
						if (previewExpanded) {
							updatePreview();
						} else {
							updateSelectionInfo();
						}
					}
				}
			});
		}
	}

	public AluminumSelectImageActivity() {
		new Vector<>();
		// The 0x0 params hide disabled photos without
		// leaving a gap.
		visibleLayoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
		hiddenLayoutParams = new RecyclerView.LayoutParams(0, 0);

		// Once the image area has a width, the photo list and album list are loaded, the loading
		// animation driven by loadingHandler is stopped, the loading layout is hidden and
		// onGalleryReady is called. Until then it re-posts itself every 50 ms.
		widthCheckHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// Wait until the list container has been laid out
				if (imageLayout.getWidth() <= 0) {
					widthCheckHandler.sendEmptyMessageDelayed(0, 50L);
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

		// Polls every 50 ms from onCreate; only when the loaded count equals the total does it
		// pass control to widthCheckHandler, so album building never starts on a partial photo
		// list.
		sizeWaitHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// Wait until every photo has been loaded
				if (PelreDorBaseActivity.loadedPhotoCount != PelreDorBaseActivity.totalPhotoCount) {
					sizeWaitHandler.sendEmptyMessageDelayed(0, 50L);
				} else {
					widthCheckHandler.sendEmptyMessage(0);
				}
				return true;
			}
		});

		// Cycles copying_01 to copying_12 at one frame every 100 ms, a full cycle taking 1.2
		// seconds; the first frame shown is copying_02 because frame is incremented before use. It
		// stops when imgApplying is missing or when DownloadFileTask removes its messages.
		spinnerHandler = new Handler() {
			public int frame = 0;

			@Override
			public void handleMessage(Message message) {
				if (findViewById(R.id.imgApplying) == null) {
					return;
				}
				// Wraps the frame counter from 11 back to 0.
				if (++frame == 12) {
					frame = 0;
				}
				ImageView view;
				int imageRes;
				switch (frame) {
					case 0:
						view = (ImageView) findViewById(R.id.imgApplying);
						imageRes = R.drawable.copying_01;
						view.setImageResource(imageRes);
						break;
					case 1:
						view = (ImageView) findViewById(R.id.imgApplying);
						imageRes = R.drawable.copying_02;
						view.setImageResource(imageRes);
						break;
					case 2:
						view = (ImageView) findViewById(R.id.imgApplying);
						imageRes = R.drawable.copying_03;
						view.setImageResource(imageRes);
						break;
					case 3:
						view = (ImageView) findViewById(R.id.imgApplying);
						imageRes = R.drawable.copying_04;
						view.setImageResource(imageRes);
						break;
					case 4:
						view = (ImageView) findViewById(R.id.imgApplying);
						imageRes = R.drawable.copying_05;
						view.setImageResource(imageRes);
						break;
					case 5:
						view = (ImageView) findViewById(R.id.imgApplying);
						imageRes = R.drawable.copying_06;
						view.setImageResource(imageRes);
						break;
					case 6:
						view = (ImageView) findViewById(R.id.imgApplying);
						imageRes = R.drawable.copying_07;
						view.setImageResource(imageRes);
						break;
					case 7:
						view = (ImageView) findViewById(R.id.imgApplying);
						imageRes = R.drawable.copying_08;
						view.setImageResource(imageRes);
						break;
					case 8:
						view = (ImageView) findViewById(R.id.imgApplying);
						imageRes = R.drawable.copying_09;
						view.setImageResource(imageRes);
						break;
					case 9:
						view = (ImageView) findViewById(R.id.imgApplying);
						imageRes = R.drawable.copying_10;
						view.setImageResource(imageRes);
						break;
					case 10:
						view = (ImageView) findViewById(R.id.imgApplying);
						imageRes = R.drawable.copying_11;
						view.setImageResource(imageRes);
						break;
					case 11:
						view = (ImageView) findViewById(R.id.imgApplying);
						imageRes = R.drawable.copying_12;
						view.setImageResource(imageRes);
						break;
					default:
						break;
				}
				spinnerHandler.sendEmptyMessageDelayed(0, 100L);
			}
		};
	}

	/**
	 * Updates the selection strip: a coloured count text of picks against requiredCount, the list
	 * of picked photos, and after 300 ms the list width via ThumbnailLoader.fitListWidth with 80
	 * dp per item. Nothing happens when the layout has no txtSelInfo view.
	 */
	public final void updateSelectionInfo() {
		final HorizontalListView lvSelImage = (HorizontalListView) findViewById(R.id.selPhotoListView);
		if (findViewById(R.id.txtSelInfo) != null) {
			if (SelectedPhotos.selected != null) {
				TextView txtSelInfo = (TextView) findViewById(R.id.txtSelInfo);
				StringBuilder builder = TextBuilder.startingWith("<font color='#ffc73c'>");
				ImageHelper.appendListSize(SelectedPhotos.selected, builder, "</font>장 / <font color='#ffffff'>");
				CountTextFormatter.appendAndSetText(builder, requiredCount, "</font>장", txtSelInfo);
				// The adapter is created once and later calls only notify it.
				if (selectedPhotoAdapter == null) {
					// Tapping a photo's close mark removes the pick stored in the view's tag,
					// frees its slot and clears the device photo's flag, then refreshes grid and
					// strip.
					View.OnClickListener onCloseClick = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SelectedPhotos.SelectedPhoto imageInfo = (SelectedPhotos.SelectedPhoto) v.getTag();
							SelectedPhotos.remove(SelectedPhotos.selected, imageInfo);
							selectStatus.get(imageInfo.page).set(imageInfo.slot, Boolean.FALSE);

							int sourceType = imageInfo.sourceType;
							if (sourceType == 0) {
								PhotoStore.PhotoEntry photoInfo = PhotoStore.getPhoto(imageInfo.photoId);
								photoInfo.selected = false;
								int pos = photoInfo.listPosition;
								// listPosition may come from an earlier build of items, so the
								// header is recomputed only when the device grid is showing and
								// that row is still a photo row for the same PhotoEntry.
								if (AluminumSelectImageActivity.this.sourceType == 0 && pos < items.size() && items.get(pos).itemType == 2
										&& PhotoStore.photos.elementAt(items.get(pos).data) == photoInfo) {
									updateGroupCheck(items.get(pos).count);
								}
							} else {
								Objects.requireNonNull(SelectedPhotos.sources.elementAt(sourceType).photos.get(imageInfo.photoId.intValue()));
							}

							refreshList();
							updateSelectionInfo();
						}
					};
					lvSelImage.setAdapter(selectedPhotoAdapter = new SelectedPhotoAdapter(this, onCloseClick, displayOptions, imageLoader));
				}
				selectedPhotoAdapter.notifyDataSetChanged();
				new Handler(new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						ThumbnailLoader.fitListWidth(SelectedPhotos.selected, FileDownloader.dpToPx(AluminumSelectImageActivity.this, 80.0F), lvSelImage);
						return true;
					}
				}).sendEmptyMessageDelayed(0, 300L);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// From the zoom viewer: in single-pick mode a pick goes to the editor; otherwise
				// the viewer's slot flags replace this screen's copy before the grid is refreshed.
				case 10:
					if (requiredCount == 1 && SelectedPhotos.selected.size() == 1) {
						proceedToEdit();
						return;
					}
					selectStatus = (ArrayList<ArrayList<Boolean>>) data.getSerializableExtra("SelectStatus");

					refreshList();
					if (!previewExpanded) {
						updateSelectionInfo();
					}
					break;
			// After a login screen returns OK the activity switches to that source exactly as the
			// source button does; non-OK results are ignored.
			case 21: // After KakaoLoginActivity
				sourceType = 1;
				titleText.setText("카카오스토리");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);
				filteredIndices.clear();
				for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, filteredIndices, i, 1));
				sortAndBuildItems(0);
				break;
			case 22: // After GoogleSignInActivity
				sourceType = 2;
				titleText.setText("구글드라이브");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);
				filteredIndices.clear();
				for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, filteredIndices, i, 1));
				sortAndBuildItems(0);
				break;
			case 23: // After FacebookLoginActivity
				sourceType = 3;
				titleText.setText("페이스북");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);
				filteredIndices.clear();
				for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, filteredIndices, i, 1));
				sortAndBuildItems(0);
				break;
			case 24: // After InstagramLoginActivity
				sourceType = 4;
				titleText.setText("인스타그램");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				snsBottomLayout.setVisibility(View.GONE);
				filteredIndices.clear();
				for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i = IndexHelper.addIndex(i, filteredIndices, i, 1));
				sortAndBuildItems(0);
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Asks before leaving; on confirmation it returns to design selection with the frame's
		// size label and empties the shared selection so the next screen starts with none.
		ConfirmDialog backDialog = new ConfirmDialog(this,
				"편집을 취소하고\n디자인 선택으로 이동하시겠습니까?",
				"예", "아니오");
		backDialog.show();
		backDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				ConfirmDialog dlg = (ConfirmDialog) dialog;
				if (dlg.confirmed){
					Intent intent = new Intent(AluminumSelectImageActivity.this, AluminumFrameDesignSelectActivity.class);
					intent.putExtra("size", aluminumFrame.label);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
					SelectedPhotos.selected.clear();
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gallery);
		// The frame comes from the intent extra "AluminumFrame" and must be present; its
		// pageCount, label and orientation drive the slot setup.
		aluminumFrame = (AluminumFrame) getIntent().getSerializableExtra("AluminumFrame");

		requiredCount = aluminumFrame.pageCount;
		ArrayList<Boolean> tempArrayList = new ArrayList<Boolean>();
		ArrayList<IntPair> minRanges = new ArrayList<>();

		// Each slot gets one selection flag and one IntPair, and all slots belong to group 0. A
		// IntPair is added only when a size text was found, so the product code must match an
		// option.
		for (int i = 0; i < requiredCount; i++) {
			tempArrayList.add(Boolean.FALSE);
			// The catalog is reloaded for every slot, and the last product whose bookSize equals
			// the frame label supplies the size text, since the loop does not stop at the first
			// match.
			ArrayList<ProductSpec> arrayList = CatalogXmlParser.loadProductOptions(this, false);
			String minRange = "";
			for (int j = 0; j < arrayList.size(); j++){
				if (arrayList.get(j).bookSize.equals(aluminumFrame.label)){
					minRange = arrayList.get(j).sizeInfo;
				}
			}
			if (minRange.length() - 3 >= 0) {
				// The last three characters are dropped and the rest split on x; a text whose
				// first part is 300x400 yields width 300 and height 400.
				String[] wAndH = minRange.substring(0, minRange.length() - 3).split("x");
				float width = Float.parseFloat(wAndH[0]);
				float height = Float.parseFloat(wAndH[1]);
				// A frame with orientation "width" gets width larger than height, any other
				// orientation the reverse; for example 300x400 with "width" becomes 400x300.
				if (aluminumFrame.orientation.equals("width") ? !(width > height) : width > height) {
					float swap = width;
					width = height;
					height = swap;
				}
				// Frame size in inches
				StringBuilder builder = new StringBuilder();
				// The builder receives width divided by 25.4, "x", and height divided by 25.4, so
				// 254 and 203.2 give the quotients 10 and 8.
				MathHelper.appendQuotientWithSuffix(width, 25.4, builder, "x");
				String sizeText = LayoutHelper.appendQuotient(height, 25.4, builder);
				float widthA = AluminumSelectImageActivity.designState.getWidth();
				float heightA = AluminumSelectImageActivity.designState.getHeight();
				float frameWidth = AluminumSelectImageActivity.designState.frames.get(i).width;
				int dpi = 150;
				// The minimum pixel width of slot i comes from ImageUtils.minPixelWidth at 150
				// dpi, using the design size, the size text and the frame's width; the height uses
				// the frame's height the same way.
				int minWidth = ImageUtils.minPixelWidth(dpi, widthA, heightA, sizeText, frameWidth, sizeText);
				float widthB = AluminumSelectImageActivity.designState.getWidth();
				float heightB = AluminumSelectImageActivity.designState.getHeight();
				int minHeight = ImageUtils.minPixelHeight(dpi, widthB, heightB, sizeText, AluminumSelectImageActivity.designState.frames.get(i).height, sizeText);
				IntPair mRanges = new IntPair();
				mRanges.first = minWidth;
				mRanges.second = minHeight;
				minRanges.add(mRanges);
			}
		}
		// Every slot lives in group 0, which is why several places index selectStatus and
		// sizeRanges at 0 directly.
		selectStatus.add(tempArrayList);
		sizeRanges.add(minRanges);

		titleText = (TextView) findViewById(R.id.txtDetailTitle);
		titleText.setOnClickListener(this);
		findViewById(R.id.txtLeftPageTitle).setVisibility(View.INVISIBLE);
		findViewById(R.id.txtRightPageTitle).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnGoPrevPage).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnGoNextPage).setVisibility(View.INVISIBLE);
		listLayout = (LinearLayout) findViewById(R.id.layoutList);
		loadingLayout = (LinearLayout) findViewById(R.id.layoutLoading);
		RelativeLayout newLoadingLayout = (RelativeLayout) findViewById(R.id.layoutNewLoading);
		snsBottomLayout = (LinearLayout) findViewById(R.id.layoutSNSBottom);
		bottomLayout = (LinearLayout) findViewById(R.id.layoutBottom);
		LinearLayout selPhotoList = (LinearLayout) findViewById(R.id.selPhotoList);
		ScrollView listGalleryLayout = (ScrollView) findViewById(R.id.GalleryList);
		GridView gridGalleryView = (GridView) findViewById(R.id.ImageGrid);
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
		previewLayout = (RelativeLayout) findViewById(R.id.layoutPreview);
		previewLayout.setVisibility(View.GONE);
		previewToggle = (RelativeLayout) findViewById(R.id.btnUpDownPreview);
		previewToggle.setVisibility(View.GONE);
		previewToggle.setOnClickListener(this);

		// Single-pick mode hides Next because the first pick proceeds on its own; multi-pick mode
		// hides the gallery panels and shows the preview image view.
		if (requiredCount <= 1) {
			findViewById(R.id.btnNext).setVisibility(View.GONE);
		} else {
			findViewById(R.id.gallery).setVisibility(View.GONE);
			findViewById(R.id.layoutLeftPanel).setVisibility(View.GONE);
			findViewById(R.id.layoutRightPanel).setVisibility(View.GONE);
			previewImage = (ImageView) findViewById(R.id.imgView);
			previewImage.setVisibility(View.VISIBLE);
		}

		// The first refreshList builds the adapter while items is still empty; rows arrive when an
		// album or source is chosen.
		refreshList();
		updateSelectionInfo();
		// previewImage is assigned only when more than one photo is required, so the preview is
		// rendered only then.
		if (requiredCount > 1)
			this.updatePreview();

		snsBottomLayout.setVisibility(View.GONE);
		subPhoneLayout.setVisibility(View.GONE);
		imageLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);

		findViewById(R.id.btnAllSelect).setVisibility(View.GONE);

		// Starts the startup polling; the album list is built once it completes.
		sizeWaitHandler.sendEmptyMessageDelayed(0, 50L);
		try {
			Vector<ImageSources.Photo> instagramPhotos = SelectedPhotos.sources.elementAt(4).photos;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The first resume after onCreate is skipped; later resumes rebuild the album list only
		// when reloadPhotos reports true.
		if (resumed) {
			resumed = false;
		} else {
			if (reloadPhotos()) {
				populateGalleries();
			}
		}
	}

	/**
	 * Rebuilds the album list with a first row for all device photos and one row per album, each
	 * tagged with its album id (-1 for all photos). Clicking a row filters the device photos,
	 * switches to the device source and sorts with sortOption. Building the list also re-clicks
	 * the row that matches the current choice.
	 */
	public final void populateGalleries() {
		listLayout.removeAllViews();

		final int albumCount = PhotoStore.albums.size();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int gi = 0; gi < albumCount + 1; gi++) {
			View v = inflater.inflate(R.layout.selgallery_item, null);
			int albumId;
			if (gi == 0) {
				((TextView) v.findViewById(R.id.txtGalleryName)).setText("모든 사진");
				TextView txtTotalCount = (TextView) v.findViewById(R.id.txtTotalCount);
				StringBuilder builder = new StringBuilder();
				ViewTextUtil.appendSizeAndSet(PhotoStore.photos, builder, "장", txtTotalCount);

				// Apply first album's cover as thumbnail
				if (PhotoStore.albums.size() > 0) {
					PhotoStore.PhotoAlbum albumInfo = PhotoStore.albums.elementAt(0);
					// A cover that cannot be loaded leaves the default thumbnail; exceptions are
					// dropped and out-of-memory errors are printed.
					try {
						String imagePath = "file://" + PhotoStore.getPhoto(albumInfo.coverPhotoId).path;
						imageLoader.displayImage(imagePath, (ImageView) v.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
					} catch (Exception e) {
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
				albumId = -1;
			} else {
				PhotoStore.PhotoAlbum albumInfo = PhotoStore.albums.elementAt(gi - 1);
				albumId = albumInfo.id;
				((TextView) v.findViewById(R.id.txtGalleryName)).setText(albumInfo.name);
				TextView txtTotalCount = (TextView) v.findViewById(R.id.txtTotalCount);

				ProgressTextFormatter.appendAndSetText(new StringBuilder(), albumInfo.photoCount, "장", txtTotalCount);

				try{
					String imagePath = "file://" + PhotoStore.getPhoto(albumInfo.coverPhotoId).path;
					imageLoader.displayImage(imagePath, (ImageView) v.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
				} catch (Exception e){
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}

			v.setTag(Integer.valueOf(albumId));
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedGalleryId = (Integer) v.getTag();
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					snsBottomLayout.setVisibility(View.GONE);

					// A chosen album that no longer exists leaves the grid as it was.
					if (selectedGalleryId >= 0) {
						selectedGallery = PhotoStore.getAlbum(selectedGalleryId);
						if (selectedGallery == null){
							return;
						}
						titleText.setText(selectedGallery.name);
					} else {
						titleText.setText("모든 사진");
					}
					filteredIndices.clear();
					final int photoCount = PhotoStore.photos.size();
					for (int i = 0; i < photoCount; i++) {
						PhotoStore.PhotoEntry photoInfo = PhotoStore.photos.elementAt(i);
						// A negative id keeps every photo; otherwise only photos of that album are
						// kept, in PhotoStore order until sorted.
						if (selectedGalleryId < 0 || photoInfo.albumId == selectedGalleryId) {
							filteredIndices.add(Integer.valueOf(i));
						}
					}
					snsPending = false;
					sourceType = 0;
					recyclerView.scrollToPosition(0);
					sortAndBuildItems(sortOption);
				}
			});

			// The same handler is attached to the thumbnail; it reads the album id from the
			// clicked view's tag, so the view returned by ThumbnailLoader.tagAndFind must carry
			// the id.
			ThumbnailLoader.tagAndFind(albumId, v.findViewById(R.id.imgGalleryPhoto), v, R.id.imgGalleryPhoto).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedGalleryId = (Integer) v.getTag();
					subPhoneLayout.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					snsBottomLayout.setVisibility(View.GONE);

					if (selectedGalleryId >= 0) {
						selectedGallery = PhotoStore.getAlbum(selectedGalleryId);
						if (selectedGallery == null){
							return;
						}
						titleText.setText(selectedGallery.name);
					} else {
						titleText.setText("모든 사진");
					}
					filteredIndices.clear();
					final int photoCount = PhotoStore.photos.size();
					for (int i = 0; i < photoCount; i++) {
						PhotoStore.PhotoEntry photoInfo = PhotoStore.photos.elementAt(i);
						if (selectedGalleryId < 0 || photoInfo.albumId == selectedGalleryId) {
							filteredIndices.add(Integer.valueOf(i));
						}
					}
					snsPending = false;
					sourceType = 0;
					recyclerView.scrollToPosition(0);
					sortAndBuildItems(sortOption);
				}
			});

			// Row 0 is clicked on the first load and whenever all photos is the current choice;
			// otherwise only the row whose id equals selectedGalleryId is clicked. On the first
			// load, clicking row 0 sets selectedGalleryId to -1 before later rows are checked.
			if (!firstLoad && selectedGalleryId >= 0 || gi != 0) {
				if (albumId == selectedGalleryId) {
					v.callOnClick();
				}
			} else {
				v.callOnClick(); // auto call select all photos
				firstLoad = false;
			}

			// The last row drops its splitter line.
			if (gi == albumCount) {
				v.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
			}
			listLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * Rebuilds items from filteredIndices. For device photos it sorts by created date or shooting
	 * date, skips photos explicitly hidden, opens a new header whenever dateText changes, and
	 * records each photo row's position in its listPosition; remote sources get plain photo rows
	 * in filteredIndices order. It ends by refreshing the grid and setting up the preview area.
	 */
	public final void sortAndBuildItems(int sortOption) {
		items.clear();

		if (sourceType == 0) {
			if (sortOption == 0) { // Created date, newest first
				Collections.sort(filteredIndices, new Comparator<Integer>() {
					public int compare(Integer object1, Integer object2) {
						return PhotoStore.photos.elementAt(object2).createdAt.compareTo(PhotoStore.photos.elementAt(object1).createdAt);
					}
				});
			} else if (sortOption == 1) { // Created date, oldest first
				Collections.sort(filteredIndices, new Comparator<Integer>() {
					public int compare(Integer object1, Integer object2) {
						return PhotoStore.photos.elementAt(object1).createdAt.compareTo(PhotoStore.photos.elementAt(object2).createdAt);
					}
				});
			} else if (sortOption == 2) { // Shooting date, newest first
				Collections.sort(filteredIndices, new Comparator<Integer>() {
					public int compare(Integer object1, Integer object2) {
						return PhotoStore.photos.elementAt(object2).dateText.compareTo(PhotoStore.photos.elementAt(object1).dateText);
					}
				});
			} else { // Shooting date, oldest first
				Collections.sort(filteredIndices, new Comparator<Integer>() {
					public int compare(Integer object1, Integer object2) {
						return PhotoStore.photos.elementAt(object1).dateText.compareTo(PhotoStore.photos.elementAt(object2).dateText);
					}
				});
			}

			// Year of the last dated header; a header in the same year leaves the year out of its
			// label.
			int lastYear = 0;
			// A sentinel that differs from the dates handled below, so the first visible photo
			// opens a header.
			String lastDateText = "-1";
			SelectableItem<Integer> groupItem = null;
			int groupIndex = -1;
			String label = "";
			for (int j = 0; j < filteredIndices.size(); j++) {
				Boolean enabled = PhotoStore.photos.elementAt(filteredIndices.get(j)).visible;
				// Hidden photos get no row, so their listPosition keeps whatever value it had
				// before.
				if (enabled != null && enabled == false) continue;
				String dateText = PhotoStore.photos.elementAt(filteredIndices.get(j)).dateText;
				if (!lastDateText.equals(dateText)) {
					// Photos with no usable shooting date share one no-date label.
					if (dateText.equals("") || dateText.equals("1970.1.1")) {
						label = "촬영일 없음";
					} else {
						// Dates are split on dots first and then on dashes; if neither gives three
						// parts, year, month and day are read from fixed positions 0-4, 5-7 and
						// 8-10.
						String dateItems[] = dateText.split("\\.");
						if (dateItems.length < 3)
							dateItems = dateText.split("-");
						int year, month, day;
						if (dateItems.length < 3) {
							year = Integer.valueOf(dateText.substring(0, 4));
							month = Integer.valueOf(dateText.substring(5, 7));
							day = Integer.valueOf(dateText.substring(8, 10));
						} else {
							year = Integer.valueOf(dateItems[0]);
							month = Integer.valueOf(dateItems[1]);
							day = Integer.valueOf(dateItems[2]);
						}
						String dayName = DateTextUtil.dayOfWeek(year, month, day, new StringBuilder(), "요일");
						if (lastYear == year) {
							label = String.format("%d월 %d일 %s", month, day, dayName);
						} else {
							label = String.format("%d년 %d월 %d일 %s", year, month, day, dayName);
						}
						lastYear = year;
					}
					// Today and yesterday replace the formatted label.
					if (dateText.equals(ImageUtils.todayString())) {
						label = "오늘";
					} else {
						if (dateText.equals(ImageUtils.yesterdayString())) {
							label = "어제";
						}
					}

					// The group being closed gets its check state recomputed before the next
					// header is added; the last group gets it after the loop.
					if (groupIndex != -1) {
						updateGroupCheck(groupIndex);
					}
					// A header row has data 0 and view type 1.
					groupItem = new SelectableItem<>(Integer.valueOf(0), 1, label);
					items.add(groupItem);
					groupIndex = items.size() - 1;
					lastDateText = dateText;
				}

				SelectableItem<Integer> child = new SelectableItem<>(filteredIndices.get(j), 2, label, groupIndex);
				items.add(child);
				// listPosition lets the strip's close handler find this row again.
				PhotoStore.photos.elementAt(filteredIndices.get(j)).listPosition = items.size() - 1;

				if (label != null) {
					ArrayList<Integer> childPositions = groupItem.selectedIndices;
					ItemGrouper.addLastIndex(items, 1, childPositions);
				}
			}
			if (groupIndex != -1) {
				updateGroupCheck(groupIndex);
			}
		} else {
			// Remote photos get no headers, so sortOption has no effect on them.
			for (int j = 0; j < filteredIndices.size(); j++) {
				items.add(new SelectableItem<>(filteredIndices.get(j), 2, ""));
			}
		}
		refreshList();

		// The preview or the strip is shown according to previewExpanded; single-pick mode hides
		// both and the toggle.
		if (previewExpanded) {
			previewLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.GONE);
			previewToggle.setBackgroundResource(R.drawable.btn_up);
			previewToggle.setVisibility(View.VISIBLE);
		} else {
			previewLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.VISIBLE);
			previewToggle.setBackgroundResource(R.drawable.btn_down);
			previewToggle.setVisibility(View.VISIBLE);
			updateSelectionInfo();
		}
		if (requiredCount == 1) {
			previewLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			previewToggle.setVisibility(View.GONE);
		}
	}

	/**
	 * Prepares the frame for editing. Remote picks not yet on disk are queued for download, the
	 * picks are laid out by slot with null for empty slots, each becomes an ImageItem appended to
	 * aluminumFrame.pageImages, and the editor starts either now or after SaveImagesTask finishes
	 * downloading.
	 */
	public void proceedToEdit() {
		ArrayList<String> urls = new ArrayList<>();
		ArrayList<String> filePaths = new ArrayList<>();
		for(int i = 0;i<SelectedPhotos.selected.size();i++){
			SelectedPhotos.SelectedPhoto sInfo = SelectedPhotos.selected.get(i);
			if(sInfo.sourceType != 0) {
				ImageSources.Photo socialInfo = SelectedPhotos.sources.elementAt(sInfo.sourceType).photos.elementAt(sInfo.photoId.intValue());
				// Remote photos not yet on disk are downloaded before editing
				if (!FileUtils.exists(new File(StoragePaths.sharePlatformDirs[sInfo.sourceType] + socialInfo.fileName))) {
					// SaveImagesTask pairs urls and filePaths by position, so the URL and its
					// target path in the platform folder are appended together.
					PathListUtil.appendAndAddUnused(StringListUtil.addAndCreateBuilder(urls, socialInfo.url).append(StoragePaths.sharePlatformDirs[sInfo.sourceType]), socialInfo.fileName, filePaths);
				}
			}
		}
		ArrayList<SelectedPhotos.SelectedPhoto> tempList = ListFactory.newList();
		// Next is reached with exactly requiredCount picks, so slots 0 to size-1 cover every slot.
		for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
			boolean find = false;
			for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
				SelectedPhotos.SelectedPhoto sInfo = SelectedPhotos.selected.get(j);
				if (sInfo.slot == i) {
					tempList.add(sInfo);
					find = true;
					break;
				}
			}

			if (find == false) {
				tempList.add(null);
			}
		}

		for (int i = 0 ;i < tempList.size();i++) {
			if (tempList.get(i) != null) {
				ImageItem iInfo = new ImageItem();
				SelectedPhotos.SelectedPhoto sInfo = tempList.get(i);
				int sourceType = sInfo.sourceType;
				if (sourceType == 0) {
					PhotoStore.PhotoEntry photoInfo = PhotoStore.getPhoto(sInfo.photoId);
					iInfo.id = photoInfo.id;

					// Device photos carry their EXIF rotation and measured size into the editor.
					iInfo.rotation = FileDownloader.getRotation(iInfo.path = photoInfo.path);
					if (photoInfo.width == 0 || photoInfo.height == 0) {
						photoInfo.loadSize();
						photoInfo.orientation = ImageUtils.readOrientation(photoInfo.path);
					}
					iInfo.width = photoInfo.width;
					iInfo.height = photoInfo.height;
				} else {
					ImageSources.Photo socialInfo = SelectedPhotos.sources.elementAt(sourceType).photos.get(sInfo.photoId.intValue());
					iInfo.id = socialInfo.id;
					// Remote photos point at their local download target.
					iInfo.path = StoragePaths.sharePlatformDirs[sInfo.sourceType] + socialInfo.fileName;
					iInfo.rotation = FileDownloader.getRotation(socialInfo.url);
					iInfo.width = socialInfo.width;
					iInfo.height = socialInfo.height;
				}
				aluminumFrame.pageImages.add(iInfo);
			} else {
				aluminumFrame.pageImages.add(null);
			}
		}
		if (urls.size() > 0) {
			SaveImagesTask task = new SaveImagesTask();
			task.urls = urls;
			task.filePaths = filePaths;
			task.execute(new Void[0]);
		} else {
			// The built design is handed over through a static field before the editor starts.
			AluminumEditActivity.currentDesign = aluminumFrame.buildDesign(this);
			Intent intent = new Intent(this, AluminumEditActivity.class);
			intent.putExtra("AluminumFrame", aluminumFrame);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Fetches the user's Instagram images in the background: media_count from /me, then /me/media
	 * pages of 100 following paging.next, collecting images and carousel child images into the
	 * parallel lists until maxPhotos or media_count is reached or no next page remains.
	 * onPostExecute rebuilds source 4 from the lists and refreshes the grid.
	 */
	public class InstagramFetchTask extends AsyncTask<URL, Integer, Long> {
		public boolean success = true;
		public LoadingDialog progressDialog = null;

		@Override
		protected Long doInBackground(URL... urls) {
			try {
				ArrayList<RequestParam> params = new ArrayList<>();
				InstagramApiClient client = new InstagramApiClient(instagramToken);
				params.add(new ApiParam("fields", "account_type,id,media_count,username"));
				String userRes = client.request("GET", "/me", params);
				int mediaCount;
				// An empty reply counts as 0 media, so the loop below ends after the first page.
				if (!userRes.equals("")) {
					JSONObject simple_obj = (JSONObject) new JSONTokener(userRes).nextValue();
					if (simple_obj.has("id")) {
						simple_obj.getString("id");
					}
					if (simple_obj.has("media_count")) {
						mediaCount = simple_obj.getInt("media_count");
					} else {
						mediaCount = 0;
					}
				} else {
					mediaCount = 0;
				}

				params.clear();
				params.add(new ApiParam("limit", String.valueOf(100)));
				params.add(new ApiParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
				client = new InstagramApiClient(instagramToken);
				String result = client.request("GET", "/me/media", params);
				// Line breaks are stripped before parsing.
				String origin = result.replace("\n", "");
				origin = origin.replace("\r", "");
				Boolean hasNext = Boolean.FALSE;
				do {
					if (!origin.equals("")) {
						origin = origin.replace("\n", "");
						origin = origin.replace("\r", "");
						JSONArray graphArray = null;
						JSONObject infoObj = null;
						JSONObject pagingObj = null;
						try {
							// A page that cannot be parsed leaves infoObj null and contributes
							// nothing.
							infoObj = (JSONObject) new JSONTokener(origin).nextValue();
						} catch (Exception e) {
						}
						if (infoObj != null) {
							pagingObj = infoObj.optJSONObject("paging");
						}

						// The next page is fetched before the current one is read, and origin then
						// holds it for the next round.
						if (pagingObj != null && pagingObj.has("next")) {
							hasNext = Boolean.TRUE;
							String nextUrl = pagingObj.getString("next");
							origin = FileDownloader.fetchString(AluminumSelectImageActivity.this, nextUrl);
						} else {
							hasNext = Boolean.FALSE;
						}
						int arrayDataLength;
						if (infoObj != null) {
							// A page without a data array throws, which the outer catch records as
							// a failure.
							graphArray = infoObj.getJSONArray("data");
							arrayDataLength = graphArray.length();
						} else {
							arrayDataLength = 0;
						}

						if (instagramUrls.size() < maxPhotos && graphArray != null) {
							for (int i = 0; i < arrayDataLength && instagramUrls.size() < maxPhotos; i++) {
								String id = graphArray.getJSONObject(i).getString("id");
								// An id already collected is skipped and the rest of this page is
								// read; a media URL already collected below ends the scan of this page.
								if (instagramMediaIds.contains(id)) {
									continue;
								}
								JSONObject show = graphArray.getJSONObject(i);
								// An image adds one entry to each of the six lists, with its width
								// and height read from the image itself.
								if (show.getString("media_type").equals("IMAGE")) {
									String mediaUrl = show.getString("media_url");
									if (instagramUrls.contains(mediaUrl)) {
										break;
									}
									instagramUrls.add(mediaUrl);
									// Only the image header is decoded, to read its width and
									// height.
									int[] imageSize = ImageUtils.readImageSize(mediaUrl);
									int imgWidth = imageSize[0];
									instagramWidths.add(Integer.valueOf(imgWidth));

									int imgHeight = imageSize[1];
									instagramHeights.add(Integer.valueOf(imgHeight));

									instagramThumbs.add(mediaUrl);

									String dataAll = show.getString("timestamp");
									// The timestamp, parsed with its zone offset, is stored as
									// year.month.day.
									Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(dataAll);
									String str = new SimpleDateFormat("yyyy.MM.dd").format(date);
									instagramDates.add(str);

									id = show.getString("id");
									instagramMediaIds.add(id);
								} else if (show.getString("media_type").equals("CAROUSEL_ALBUM")) {
									String dataAll = show.getString("timestamp");
									Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(dataAll);
									String str = new SimpleDateFormat("yyyy.MM.dd").format(date);

									String carouselId = show.getString("id");
									if (show.has("children")) {
										JSONArray childrenData = show.getJSONObject("children").getJSONArray("data");
										for (int j = 0; j < childrenData.length() && instagramUrls.size() < maxPhotos; j++) {
											JSONObject show_children = childrenData.getJSONObject(j);
											show_children.getString("id");
											if (show_children.getString("media_type").equals("IMAGE")) {
												String mediaUrl = show_children.getString("media_url");
												if (instagramUrls.contains(mediaUrl)) {
													break;
												}
												instagramUrls.add(mediaUrl);
												int[] imageSize = ImageUtils.readImageSize(mediaUrl);
												int imgWidth = imageSize[0];
												instagramWidths.add(Integer.valueOf(imgWidth));

												int imgHeight = imageSize[1];
												instagramHeights.add(Integer.valueOf(imgHeight));

												instagramThumbs.add(mediaUrl);

												instagramDates.add(str);

												String childId = carouselId + "_" + j;
												instagramMediaIds.add(childId);
											}
										}
									}
								}
							}
						}
					} else {
						hasNext = false;
					}
				} while (instagramUrls.size() < maxPhotos && (instagramUrls.size() < mediaCount && hasNext));
			} catch (Exception e) {
				// Any error marks the fetch as failed; onPostExecute then shows a login message
				// and closes the activity.
				success = false;
				e.printStackTrace();
			}
			return 0L;
		}

		@Override
		protected void onPostExecute(Long result) {
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (!success) {
					Toast.makeText(AluminumSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다",
							Toast.LENGTH_SHORT).show();
					AluminumSelectImageActivity.this.finish();
				} else if (instagramUrls == null) {
					Log.d("Instagram", "No Photos Available");
				} else {
					// Source 4 is rebuilt from the lists; each photo's id is its position, which
					// is what updatePreview and proceedToEdit use to index the list.
					SelectedPhotos.sources.elementAt(4).photos.clear();
					SelectedPhotos.sources.elementAt(4).photoCount = instagramUrls.size();
					for (int i = 0; i < instagramUrls.size(); i++) {
						Log.d("Instagram", "URL:" + instagramUrls.get(i));
						ImageSources.Photo sItemInfo = new ImageSources.Photo();
						sItemInfo.id = i;
						sItemInfo.mediaId = instagramMediaIds.get(i);
						sItemInfo.url = instagramUrls.get(i);
						sItemInfo.thumbnailUrl = instagramThumbs.get(i);
						// url ends up as the thumbnail entry, which holds the same media URL
						// collected above.
						sItemInfo.url = instagramThumbs.get(i);
						// The file name is the URL before any query, minus its first 7 characters,
						// with slashes turned into underscores: abcdefgh/x/y.jpg?k becomes
						// h_x_y.jpg.
						sItemInfo.fileName = sItemInfo.url.split("\\?")[0].substring(7).replace("/", "_");
						String[] urlParts = sItemInfo.url.split("\\?");
						// The extension is the text after the last dot before any query, so
						// y.jpg?k gives jpg.
						sItemInfo.extension = urlParts[0].substring(urlParts[0].lastIndexOf(".") + 1);
						sItemInfo.width = instagramWidths.get(i).intValue();
						sItemInfo.height = instagramHeights.get(i).intValue();
						sItemInfo.date = instagramDates.get(i);

						SelectedPhotos.sources.elementAt(4).photos.add(sItemInfo);
					}
					filteredIndices.clear();
					for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++){
						filteredIndices.add(Integer.valueOf(i));
					}
					sortAndBuildItems(0);
					// Only a successful fetch clears the flag; a failed one closes the activity
					// instead.
					loadingFlag = Boolean.FALSE;
				}
			} catch (Exception e) {

			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPreExecute() {
			// Set before the background work starts so the scroll listener cannot start a second
			// fetch.
			loadingFlag = Boolean.TRUE;
			try {
				progressDialog = new LoadingDialog(AluminumSelectImageActivity.this);
				progressDialog.show();
			} catch (Exception e) {
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
	}

	/**
	 * Downloads the remote files queued by proceedToEdit, then builds the design and opens the
	 * editor. A file that fails is printed and skipped, and the editor still starts.
	 */
	public class SaveImagesTask extends AsyncTask<Void, Void, Void> {
		public int savedCount;
		public ArrayList<String> filePaths = new ArrayList<>();
		public ArrayList<String> urls = new ArrayList<>();

		@Override
		protected Void doInBackground(Void... params) {
			for (int i = 0; i < filePaths.size(); i++) {
				String url = urls.get(i);
				String file = filePaths.get(i);
				try {
					URL imageUrl = new URL(url);
					File imageFile = new File(file);
					InputStream is = imageUrl.openConnection().getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					androidx.core.util.Preconditions.checkArgumentNonnegative(50, "Buffer capacity");
					// The body is read one byte at a time into a buffer that starts at 50 bytes
					// and doubles when full: a 120-byte file grows it to 100 at the 51st byte and
					// to 200 at the 101st.
					byte[] buffer = new byte[50];
					int length = 0;
					try {
					while (true) {
						int current = bis.read();
						if (current == -1) {
							break;
						}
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
					// The file is written only after the whole body has been read, with exactly
					// length bytes.
					FileOutputStream fos = new FileOutputStream(imageFile);
					byte[] data = new byte[length];
					if (length > 0) {
						System.arraycopy(buffer, 0, data, 0, length);
					}
					try {
					fos.write(data);
					} finally {
					fos.close();
					}
					savedCount++;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (findViewById(R.id.layoutLoading) != null)
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			// Stops the loading animation before leaving for the editor.
			loadingHandler.removeMessages(0);
			AluminumEditActivity.currentDesign = aluminumFrame.buildDesign(AluminumSelectImageActivity.this);
			Intent intent = new Intent(AluminumSelectImageActivity.this, AluminumEditActivity.class);
			intent.putExtra("AluminumFrame", aluminumFrame);
			AluminumSelectImageActivity.this.startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			savedCount = 0;
			if (findViewById(R.id.layoutLoading) != null) {
				findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Downloads one remote photo unless the target file already exists. While it runs, the copying
	 * animation is shown and photo taps are blocked; afterwards the animation stops, the preview
	 * is refreshed in multi-pick mode and taps are allowed again.
	 */
	public class DownloadFileTask extends AsyncTask<Void, Void, Void> {
		public String url;
		public String filePath;

		public DownloadFileTask(String url, String filePath){
			this.url = url;
			this.filePath = filePath;
		}

		@Override
		protected Void doInBackground(Void... args) {
			if (!new File(filePath).exists()){
				FileDownloader.download(url, filePath);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (findViewById(R.id.applyLayout) != null)
				findViewById(R.id.applyLayout).setVisibility(View.GONE);
			spinnerHandler.removeMessages(0);
			if(requiredCount > 1){
				updatePreview();
			}
			clickEnabled = true;
		}

		@Override
		protected void onPreExecute() {
			if (findViewById(R.id.applyLayout) != null)
				findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
			spinnerHandler.sendEmptyMessage(0);
			clickEnabled = false;
		}
	}

	/**
	 * Adds the children of pendingHeader one by one. In normal mode it stops at the first photo
	 * below its slot minimum and leaves it in the dialog; the dialog's dismiss handler adds or
	 * skips it and starts a new task for the remaining children. In auto-fill mode low-resolution
	 * photos are accepted and other failures skipped.
	 */
	public class AutoSelectTask extends AsyncTask<Void, Void, Void> {
		public PhotoWarningDialog dialog;

		@Override
		protected Void doInBackground(Void... params) {
			if (SelectedPhotos.selected.size() == requiredCount) {
				return null;
			}
			while (pendingCount > 0) {
				ArrayList<Integer> childPositions = pendingHeader.selectedIndices;
				// The next child is counted from the end: with 5 children, pendingCount 5 reads
				// child 0 and pendingCount 2 reads child 3.
				int itemPosition = childPositions.get(childPositions.size() - pendingCount).intValue();
				int imageIndex = adapter.getData().get(itemPosition).data;
				SelectedPhotos.SelectedPhoto tempImgInfo = new SelectedPhotos.SelectedPhoto();
				tempImgInfo.sourceType = sourceType;
				PhotoStore.PhotoEntry photoInfo;
				ImageSources.Photo socialInfo;
				if (sourceType == 0) {
					photoInfo = PhotoStore.photos.elementAt(imageIndex);
					tempImgInfo.photoId = photoInfo.id;
					socialInfo = null;
				} else {
					socialInfo = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(imageIndex);
					tempImgInfo.photoId = socialInfo.id;
					photoInfo = null;
				}
				int index = SelectedPhotos.indexOf(SelectedPhotos.selected, tempImgInfo);
				// A child already picked is skipped.
				if (index >= 0) {
					pendingCount--;
					continue;
				}

				int width = 0;
				int height = 0;
				if (photoInfo != null) {
					if (photoInfo.width == 0 || photoInfo.height == 0) {
						photoInfo.loadSize();
						photoInfo.orientation = ImageUtils.readOrientation(photoInfo.path);
					}
					width = photoInfo.width;
					height = photoInfo.height;
					int degree = FileDownloader.getRotation(photoInfo.path);
					if ((degree == 90) || (degree == 270)){
						if(photoInfo.width > photoInfo.height){
							int t = width;
							width = height;
							height = t;
						}
					}
				}

				String path;
				long size;
				String extension;
				if (tempImgInfo.sourceType == 0) {
					if (photoInfo.width == 0 || photoInfo.height == 0) {
						photoInfo.loadSize();
						photoInfo.orientation = ImageUtils.readOrientation(photoInfo.path);
					}
					extension = photoInfo.extension;
					path = photoInfo.path;
					size = photoInfo.fileSize;
				} else {
					width = socialInfo.width;
					height = socialInfo.height;
					extension = socialInfo.extension;
					String filePath = StoragePaths.sharePlatformDirs[tempImgInfo.sourceType] + socialInfo.fileName;
					path = socialInfo.url;
					// The download target here has _.jpg appended to the platform path.
					new DownloadFileTask(socialInfo.url, Strings.concat(filePath, "_.jpg")).execute(new Void[0]);
					size = 31457280L;
				}
				if (width < 0 || height < 0) {
					extension = "UNKNOWN";
				}

				int group = 0;
				int slot = 0;
				boolean findEmpty = false;
				for (int i = 0; i < selectStatus.size(); i++) {
					for (int j = 0; j < selectStatus.get(i).size(); j++) {
						if (selectStatus.get(i).get(j) == false) {
							group = i;
							slot = j;
							findEmpty = true;
							break;
						}
					}
					if (findEmpty) {
						break;
					}
				}

				int minWid = sizeRanges.get(group).get(slot).first;
				int minHet = sizeRanges.get(group).get(slot).second;

				boolean supported = extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("heic") || extension.equalsIgnoreCase("heif");

				if (autoFillMode) {
					// Low resolution is accepted without asking; other problems skip the photo
					if (!supported || width > 13000 || height > 13000 || size > 31457280L) {
						pendingCount--;
					} else {
						if (tempImgInfo.sourceType == 0)
							photoInfo.selected = true;
						else
							Objects.requireNonNull(socialInfo);

						if (width < minWid || height < minHet) {
							tempImgInfo.lowResolution = true;
						}
						tempImgInfo.page = group;
						tempImgInfo.slot = slot;
						// The list and slot flag updates are posted through onMainThread.
						onMainThread(() -> {
						SelectedPhotos.selected.add(tempImgInfo);

						selectStatus.get(tempImgInfo.page).set(tempImgInfo.slot, Boolean.TRUE);
						});

						pendingCount--;
						if (SelectedPhotos.selected.size() == requiredCount) {
							return null;
						}
					}
					continue;
				}
				// In normal mode a photo within the format and size limits is either accepted or,
				// when below the slot minimum, left for the dialog; the task then returns so
				// onPostExecute can show it.
				if (supported && width <= 13000 && height <= 13000 && size <= 31457280L) {
					// Give warning on minimum dimension
					if (width < minWid || height < minHet) {
						dialog.pendingPhoto = photoInfo;
						dialog.minWidth = minWid;
						dialog.minHeight = minHet;
						dialog.imageWidth = width;
						dialog.imageHeight = height;
						dialog.paths.add(path);
						dialog.reasons.add("LOW");
						return null;
					}

					if (tempImgInfo.sourceType == 0)
						photoInfo.selected = true;
					else
						Objects.requireNonNull(socialInfo);

					if (width < minWid || height < minHet) {
						tempImgInfo.lowResolution = true;
					}
					tempImgInfo.page = group;
					tempImgInfo.slot = slot;
					onMainThread(() -> {
					SelectedPhotos.selected.add(tempImgInfo);

					selectStatus.get(tempImgInfo.page).set(tempImgInfo.slot, Boolean.TRUE);
					});

					pendingCount--;
					if (SelectedPhotos.selected.size() == requiredCount) {
						return null;
					}
					continue;
				}
				// A photo failing the format or size limits is skipped without a dialog.
				pendingCount--;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			loadingHandler.removeMessages(0);
			// A waiting photo means the task stopped early and the dialog decides what happens
			// next.
			if (dialog.pendingPhoto != null) {
				dialog.show();
			}
			// When the group is done or the slots are full, the header check is recomputed through
			// the first child row's count.
			if (pendingCount == 0 || SelectedPhotos.selected.size() == requiredCount) {
				autoFillMode = false;
				updateGroupCheck(items.get(pendingHeader.selectedIndices.get(0).intValue()).count);
				refreshList();
				updateSelectionInfo();
			}
		}

		@Override
		protected void onPreExecute() {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			// A fresh dialog per task; pendingPhoto stays null unless a low-resolution photo is
			// waiting.
			dialog = new PhotoWarningDialog(AluminumSelectImageActivity.this);
			dialog.fromSns = false;
			dialog.pendingPhoto = null;
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					PhotoWarningDialog dialog = (PhotoWarningDialog) dialogInterface;
					// Confirming adds the waiting photo to the first free slot marked as low
					// resolution and copies apply-to-all into autoFillMode; either way the count
					// goes down and a new task checks the remaining children.
					if (dialog.confirmed) {
						int group = 0;
						int slot = 0;
						boolean findEmpty = false;
						for (int i = 0; i < selectStatus.size(); i++) {
							for (int j = 0; j < selectStatus.get(i).size(); j++) {
								if (selectStatus.get(i).get(j) == false) {
									group = i;
									slot = j;
									findEmpty = true;
									break;
								}
							}
							if (findEmpty) {
								break;
							}
						}
						PhotoStore.PhotoEntry photoInfo = dialog.pendingPhoto;
						photoInfo.selected = true;
						SelectedPhotos.SelectedPhoto tempImgInfo = new SelectedPhotos.SelectedPhoto();
						tempImgInfo.sourceType = sourceType;
						tempImgInfo.photoId = photoInfo.id;
						tempImgInfo.lowResolution = true;
						tempImgInfo.page = group;
						tempImgInfo.slot = slot;
						SelectedPhotos.selected.add(tempImgInfo);
						selectStatus.get(group).set(slot, Boolean.TRUE);
						autoFillMode = dialog.applyToAll;
					}
					pendingCount--;
					new AutoSelectTask().execute(new Void[0]);
				}
			});
		}
	}
}
