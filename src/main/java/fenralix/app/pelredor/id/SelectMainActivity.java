/*
 * Lets the user pick up to maxSelectCount photos from the local PhotoStore or from one of four
 * remote sources, shown in a three-column grid under date headers, and finishes with RESULT_OK
 * once the pick is complete. onCreate polls two handlers until the store has loaded and the image
 * area has a width, then populateGalleryList auto-clicks an album row. That click fills
 * selectedIndexes and calls rebuildSectionRows, which ends in updateAdapter. A single tap, a
 * header tap (through BulkSelectTask) and Select all (through selectPhotosFrom) each check format,
 * pixel size and file size, and each writes into the static list SelectedPhotos.selected; a
 * warning dialog asks about rejected photos. Remote photos not yet on disk are downloaded by
 * KakaoFileCopyTask before finishing, and InstagramPhotoLoader fills source 4 page by page.
 */
package fenralix.app.pelredor.id;

import app.aluminum.util.CountTextFormatter;
import util.DateTextUtil;
import app.aluminum.util.ImageHelper;
import app.aluminum.util.ItemGrouper;
import app.aluminum.util.ThumbnailLoader;
import app.aluminum.util.ViewTextUtil;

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

import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;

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

import app.storage.StoragePaths;
import app.storage.ImageUtils;
import app.storage.FileUtils;
import app.storage.FileDownloader;

import app.upload.ImportWarningDialog;
import app.upload.ImageWarningDialog;
import app.upload.ProgressDialog;
import app.upload.MessageDialog;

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
import fenralix.app.utils.HorizontalListView;

import app.photoframe.model.SelectableItem;

import app.search.SelPhotoAdapter;

import app.aluminum.util.ProgressTextFormatter;
import app.mivavex.page.ImageItem;
import decoration.DividerDecoration;
import dd.ItemActionListener;
import app.net.ApiParam;
import app.net.InstagramApiClient;

public class SelectMainActivity extends PelreDorBaseActivity implements View.OnClickListener {

	public static final int NONE = 0;
	/**
	 * Source type values are indexes into SelectedPhotos.sources; 0 means the local PhotoStore
	 * instead. Every branch on sourceType == 0 chooses between PhotoStore.photos and
	 * SelectedPhotos.sources.elementAt(sourceType).photos.
	 */
	public int kakaoSource = 1;
	public int googleSource = 2;
	public int facebookSource = 3;
	public int instagramSource = 4;
	
	/**
	 * Request codes matched in onActivityResult. A non-OK result returns early unless it carries
	 * one of the four login codes, so only a cancelled login still reaches updateAdapter.
	 */
	public int zoomRequestCode = 10;
	public int kakaoLoginRequestCode = 21;
	public int googleLoginRequestCode = 22;
	public int facebookLoginRequestCode = 23;
	public int instagramLoginRequestCode = 24;
	
	public LinearLayout layoutList, layoutLoading, layoutSnsBottom, layoutBottom;
	public TextView titleText;
	
	/**
	 * Source currently shown in the grid; it also sets the source recorded on each new
	 * SelectedPhoto.
	 */
	public int sourceType = 0;
	/**
	 * Rows of the grid, and the list the adapter is built on. Rows of itemType 1 are date headers;
	 * rows of itemType 2 are photos, whose data is the photo's position in the current source and
	 * whose count holds their header's row index.
	 */
	public List<SelectableItem<Integer>> sectionRows = new ArrayList<SelectableItem<Integer>>();
	
	/**
	 * Number of photos selectPhotosFrom may walk, set by the Select all button from the source's
	 * or album's photo count.
	 */
	public int sourceCount;
	public BaseHeaderAdapter<SelectableItem<Integer>> photoAdapter;
	
	/**
	 * Passed to rebuildSectionRows as dataType: 0 sorts local photos newest first by createdAt and
	 * 1 oldest first, matching the two entries of sortLabels by index.
	 */
	public int sortOrder = 0;
	public String[] sortLabels = {"생성일 최신순", "생성일 오래된순"};
	
	/**
	 * Positions of the photos in the current source, in the order they are listed, not the
	 * selected photos. Local lists hold only the chosen album's positions; remote lists hold
	 * 0..n-1.
	 */
	public ArrayList<Integer> selectedIndexes = new ArrayList<Integer>();
	
	/**
	 * Taken from the IMG_COUNT extra. With 1, accepting a photo returns it at once through
	 * returnResult, and the Next button and bottom bar are hidden.
	 */
	public int maxSelectCount = 1;
	/**
	 * The shorter side of a photo is compared against minWidth and the longer against minHeight.
	 * With the defaults 370 and 760, a 400x800 or an 800x400 photo passes, while 360x1000 fails on
	 * its shorter side.
	 */
	public int minWidth = 370;
	public int minHeight = 760;

	/**
	 * Position in selectedIndexes that selectPhotosFrom is examining; the warning dialog's dismiss
	 * listener advances it.
	 */
	public int cursor = 0;
	
	/**
	 * True until populateGalleryList has auto-clicked the "all photos" row once.
	 */
	public boolean firstLoad = true;
	public boolean snsMenuOpen = false;
	public boolean fromQuestion = false;
	/**
	 * Set by a header long press so that the next photo long click is swallowed once instead of
	 * opening the zoom viewer.
	 */
	public boolean longPressed = false;
	/**
	 * Set when the user confirms a warning with apply-to-all. While it is true, the remaining
	 * photos are judged without further dialogs. selectPhotosFrom and a finished BulkSelectTask
	 * reset it.
	 */
	public boolean sequentialMode = false;
	/**
	 * From the ALLOW_LOW extra. In BulkSelectTask it decides whether a low-resolution photo stops
	 * the run to ask the user or is skipped silently.
	 */
	public boolean allowLowResolution = false;

	public RecyclerView recyclerView;
	
	/**
	 * Photos of pendingSection still to be examined by BulkSelectTask; it counts down to 0, and
	 * the next index is size minus this value.
	 */
	public int pendingAutoSelect = 0;
	public SelectableItem<Integer> pendingSection;
	
	/**
	 * Album chosen in the gallery list, or -1 for all photos; it is read back from the row's tag
	 * on click.
	 */
	public int selectedAlbumId;
	public PhotoStore.PhotoAlbum selectedAlbum;
	
	/**
	 * imageLayout holds the photo grid and subPhoneLayout the album list; the two are shown
	 * alternately when the source menu opens and closes.
	 */
	public RelativeLayout imageLayout, subPhoneLayout;

	/** Handler of the loading screen's progress messages; its messages stop when a load ends. */
	public Handler mHandler = new Handler();

	/** Shows a short message. */
	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	// Selects the remaining photos of a section in the background; stops at the first low-resolution photo to ask the user
	public class BulkSelectTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Created anew in each onPreExecute; pendingPhoto stays null unless doInBackground stops
		 * on a low-resolution photo.
		 */
		public ImageWarningDialog warningDialog; 
		// Photos picked in the background, added to the selection on the UI thread afterwards.
		private final ArrayList<SelectedPhotos.SelectedPhoto> pendingSelected = new ArrayList<SelectedPhotos.SelectedPhoto>();
		
		@Override
		public Void doInBackground(Void... params) {
			
			// Each pass examines one photo of the section, from the first photo row to the last; a
			// pass ends either by decrementing pendingAutoSelect or by returning early for the
			// dialog.
			while (pendingAutoSelect > 0) {
				// A full selection ends the run, so onPostExecute then refreshes the section.
				if (SelectedPhotos.selected.size() + pendingSelected.size() >= maxSelectCount) {
					pendingAutoSelect = 0;
					break;
				}
				// The index walks forward as the count falls: for a section of 5 photos,
				// pendingAutoSelect 5 gives index 0 and 2 gives index 3. The value found is a row
				// position in the adapter's data, whose data field is the photo's position in the
				// source.
				int viewPos = pendingSection.selectedIndices.get(pendingSection.selectedIndices.size()-pendingAutoSelect);
				int photoPos = photoAdapter.getData().get(viewPos).data;

                SelectedPhotos.SelectedPhoto selPhoto = new SelectedPhotos.SelectedPhoto();
                selPhoto.sourceType = sourceType;

                ImageSources.Photo srcPhoto = null;
                PhotoStore.PhotoEntry pi = null;
                // Local photos are looked up by position in PhotoStore.photos, remote ones in the
                // current source's photo list; only the id goes into selPhoto.
                if (sourceType == 0) {
            		pi = PhotoStore.photos.elementAt(photoPos);
            		selPhoto.photoId = pi.id;
                } else { 
                	srcPhoto = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(photoPos);
                	selPhoto.photoId = srcPhoto.id;
                }

				// A photo already in the selection is skipped and simply counted down at the end
				// of the loop.
				if (SelectedPhotos.indexOf(SelectedPhotos.selected, selPhoto) < 0) {

					// Width and height are loaded lazily, so a 0 means not read yet; the
					// orientation is read in the same step.
					if (pi.width == 0 || pi.height == 0) {
						pi.loadSize();
						pi.orientation = ImageUtils.readOrientation(pi.path);
					}
					int width = pi.width;
					int height = pi.height;
					// A photo stored landscape but rotated 90 or 270 degrees swaps its sides, so a
					// 4000x3000 file with rotation 90 is judged as 3000x4000.
					int orientation = FileDownloader.getRotation(pi.path);
					if (90 == orientation || 270 == orientation) {
						if (pi.width > pi.height) {
							width = pi.height;
							height = pi.width;
						}
					}
					
					String ext;
					long fileSize;
					String imagePath;
					if (selPhoto.sourceType == 0) {
						ext = pi.extension;
						imagePath = pi.path;
						fileSize = pi.fileSize;
					} else {
						width = srcPhoto.width;
						height = srcPhoto.height;
						ext = srcPhoto.extension;
						imagePath = srcPhoto.url;
						// Remote photos get exactly the 31457280-byte (30 MiB) limit as their
						// size, so the fileSize <= 31457280 test always passes for them.
						fileSize = 31457280L;
					}

					// A negative side turns the extension into UNKNOWN, which then fails the
					// format test below.
					if (width < 0 || height < 0)
						ext = "UNKNOWN";
					
					// From here on, width is the shorter side and height the longer one, so the
					// minWidth and minHeight checks ignore orientation.
					if (width > height) {
						int tmp = width;
						width = height;
						height = tmp;
					}
					
					// In apply-to-all mode only the format, the 13000-pixel side limit and the
					// file size are checked, so a low-resolution photo is taken without asking.
					if (sequentialMode) {	// ignore small photos
						
						if ((ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif"))
								&& width <= 13000 && height <= 13000 && fileSize <= 31457280L) {
							if (selPhoto.sourceType != 0)
								Objects.requireNonNull(srcPhoto);
							else
								pi.selected = true;
							pendingSelected.add(selPhoto);
						}
						
						pendingAutoSelect--;
						continue;
						
					}
					
					// Ordinary mode: a photo outside the five formats or the limits is not taken
					// and is only counted down at the loop's end.
					if ((ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif"))
							&& width <= 13000 && height <= 13000 && fileSize <= 31457280L) {	//	extension check
						
						// With minWidth 370 and minHeight 760, a 500x900 photo is taken here,
						// while a 300x900 photo goes on to the low-resolution branch.
						if (width >= minWidth && height >= minHeight) {	//	 size check
							if (selPhoto.sourceType == 0)
								pi.selected = true;
							else
								Objects.requireNonNull(srcPhoto);
							pendingSelected.add(selPhoto);
							pendingAutoSelect--;
							continue;
						}
						
						// The run stops with pendingAutoSelect unchanged, so the dialog's dismiss
						// listener counts this photo down and a new task resumes at the next one.
						// When low resolution is not allowed, the photo is skipped.
						if (allowLowResolution) {
							warningDialog.pendingPhoto = pi;
							warningDialog.imageWidth = width;
							warningDialog.imageHeight = height;
							warningDialog.paths.add(imagePath);
							warningDialog.reasons.add("LOW");
							return null;
						}
					}
				}
				
				pendingAutoSelect--;
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			// Applied here on the UI thread, after the background pass, so the grid never sees the
			// list change while it is being walked.
			SelectedPhotos.selected.addAll(pendingSelected);
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			mHandler.removeMessages(0);
			
			// Set only when the run stopped on a low-resolution photo; the dialog's dismissal then
			// continues the section.
			if (warningDialog.pendingPhoto != null) {
				warningDialog.show();				
			}

			// The header and the grid are refreshed only once the whole section has been examined;
			// a run paused for the dialog is refreshed by the task that finishes it.
			if (pendingAutoSelect == 0) {
				sequentialMode = false;
				// The first photo row's count is its header's row index, so that header's check
				// mark is recomputed.
				updateSectionCheck(sectionRows.get(pendingSection.selectedIndices.get(0)).count);
				updateAdapter();
			}
		}

		@Override
		public void onPreExecute() {
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			warningDialog = new ImageWarningDialog(SelectMainActivity.this);
			warningDialog.fromSns = false;
			warningDialog.minWidth = minWidth;
			warningDialog.minHeight = minHeight;
			warningDialog.pendingPhoto = null;
			// Confirming adds the pending photo marked lowResolution and chooses the mode for the
			// rest of the section. Confirmed or not, the photo is counted down and a fresh task
			// continues, because an AsyncTask instance can run only once.
			warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					ImageWarningDialog warning = (ImageWarningDialog)dialog;
					
					if (warning.confirmed) {
						PhotoStore.PhotoEntry pi = warning.pendingPhoto;
						pi.selected = true;
						SelectedPhotos.SelectedPhoto selPhoto = new SelectedPhotos.SelectedPhoto();
						selPhoto.sourceType = sourceType;
						selPhoto.photoId = pi.id;
						selPhoto.lowResolution = true;
						SelectedPhotos.selected.add(selPhoto);
						if (warning.applyToAll)
							sequentialMode = true;
						else
							sequentialMode = false;
					}
					pendingAutoSelect--;

					new BulkSelectTask().execute();
				}
			});
		}
		
	}
	
	/**
	 * Tapping a header either unselects every photo of a checked section or starts BulkSelectTask
	 * to select the rest of an unchecked one, as far as maxSelectCount allows.
	 */
	public static void toggleSectionSelection(SelectMainActivity activity, int position) {
		SelectableItem<Integer> section = activity.photoAdapter.getData().get(position);
		// A header with no photo rows does nothing.
		if (section.selectedIndices.size() == 0)
			return;
		
		if (section.checked) {
			section.checked = false;
			PhotoStore.PhotoEntry pi = null;
			ImageSources.Photo srcPhoto = null;
			// Photo rows follow their header directly, so offsets 1 to size from the header's
			// position are exactly this section's photos, as rebuildSectionRows lays them out.
			for (int i=1; i<=section.selectedIndices.size(); ++i) {
				int photoPos = activity.photoAdapter.getData().get(position + i).data;
				int source = activity.sourceType;
				long pid;
				if (source == 0) {
					pi = PhotoStore.photos.elementAt(photoPos);
					pid = pi.id;
				} else {
					srcPhoto = SelectedPhotos.sources.elementAt(source).photos.elementAt(photoPos);
					pid = srcPhoto.id;
				}
				Long photoId = pid;
				// SelectedPhoto identity is the pair of photoId and sourceType; a linear search
				// finds the entry whose local flag is then cleared before it is removed.
				int pos = -1;
				for (int j=0; j<SelectedPhotos.selected.size(); ++j) {
					SelectedPhotos.SelectedPhoto p = SelectedPhotos.selected.get(j);
					if (p.photoId.equals(photoId) && p.sourceType == source) {
						pos = j;
						break;
					}
				}
				if (pos >= 0) {
					SelectedPhotos.SelectedPhoto p = SelectedPhotos.selected.get(pos);
					if (p.sourceType == 0) {
						pi.selected = false;
					} else {
						Objects.requireNonNull(srcPhoto);
					}
					SelectedPhotos.remove(SelectedPhotos.selected, p);
				}
			}
			activity.updateAdapter();
		} else if (SelectedPhotos.selected.size() == activity.maxSelectCount) {
			activity.showToast(activity.maxSelectCount + "장의 사진을 선택해 주십시오.");
		} else if (SelectedPhotos.selected.size() < activity.maxSelectCount && section.selectedIndices.size() != 0) {
			// The section and its photo count are handed to BulkSelectTask through activity
			// fields, since the task reads them from the outer instance.
			activity.pendingSection = section;
			activity.pendingAutoSelect = section.selectedIndices.size();
			activity.new BulkSelectTask().execute();
		}
	}
	
	/**
	 * Sets a header's check mark to true only when every photo row listed in its selectedIndices
	 * is in SelectedPhotos.selected.
	 */
	public final void updateSectionCheck(int sectionPos) {
		
		SelectableItem<Integer> sectionItem = sectionRows.get(sectionPos);
		int i;
		
		for (i=0; i<sectionItem.selectedIndices.size(); ++i) {
			//	check all child items checked
			int photoPosition = sectionRows.get(sectionItem.selectedIndices.get(i)).data;
			int source = sourceType;
			Long pId = source == 0 ? PhotoStore.photos.elementAt(photoPosition).id
					: SelectedPhotos.sources.elementAt(source).photos.elementAt(photoPosition).id;
			int pos = -1;
			for (int j=0; j<SelectedPhotos.selected.size(); ++j) {
				SelectedPhotos.SelectedPhoto p = SelectedPhotos.selected.get(j);
				if (p.photoId.equals(pId) && p.sourceType == source) {
					pos = j;
					break;
				}
			}
			// Stopping at the first unselected photo leaves i below the size, which makes the
			// header unchecked.
			if (pos < 0) {
				break;
			}
		}
		// For 3 photos with the second unselected, the loop stops at i = 1 and 1 != 3 gives false.
		// A header without photos gets true, because i = 0 equals the size.
		sectionItem.checked = i == sectionItem.selectedIndices.size() ? true : false;
	}
	
	/**
	 * Maps an index in selectedIndexes to the row in sectionRows that shows that photo, by
	 * matching a photo row's data. Callers then read that row's count to reach its header. When no
	 * row matches, 0 is returned.
	 */
	public final int findSectionPosition(int pos) {
		int secPos = 0;
		int photoPos;
		
		for (int i=0; i<sectionRows.size(); ++i) {
			if (sectionRows.get(i).itemType == 2) {
				photoPos = selectedIndexes.get(pos);
				int popo = sectionRows.get(i).data;
				if (photoPos == popo) {
					secPos = i;
					break;
				}
			}
		}
		
		return secPos;
	}
	
	// Downloads the selected SNS photos that are not stored locally yet, then returns the selection
	public class KakaoFileCopyTask extends AsyncTask<Void, Void, Void> {
	
		/**
		 * Set only by returnResult; when the Next button starts the task it stays null, so the
		 * SelFile extra is null.
		 */
		public ImageItem imageItem;
		public int copied;
		/**
		 * localPaths and remoteUrls are parallel lists, so entry i of remoteUrls is saved to entry
		 * i of localPaths.
		 */
		public ArrayList<String> localPaths = new ArrayList<String>();
		public ArrayList<String> remoteUrls = new ArrayList<String>();
		public ArrayList<SelectedPhotos.SelectedPhoto> savedSelection = new ArrayList<SelectedPhotos.SelectedPhoto>();
	
		@Override
		public Void doInBackground(Void... params) {

			// A failure on one file is caught inside the loop, so the remaining files are still
			// tried and copied counts only the successes.
			for (int i=0; i<localPaths.size(); ++i) {
				String strUrl = remoteUrls.get(i);
				String localPath = localPaths.get(i);

				try {
					URL url = new URL(strUrl);
		            File file = new File(localPath);
		            
		            System.currentTimeMillis();

		            InputStream is = url.openConnection().getInputStream();
		            BufferedInputStream bis = new BufferedInputStream(is);
		            // The whole response is read byte by byte into a growable array before
		            // anything is written, so the local file is created only after the download
		            // finished without an IOException.
		            androidx.core.util.Preconditions.checkArgumentNonnegative(50, "Buffer capacity");
		            byte[] buffer = new byte[50];
		            int length = 0;
		            int current;
		            try {
		            while ((current = bis.read()) != -1) {
		            	byte value = (byte) current;
		            	int newLength = length + 1;
		            	if (newLength > buffer.length) {
		            		// Capacity doubles when full: 50, then 100, 200, 400 and so on, and
		            		// each copy keeps the bytes read so far.
		            		byte[] grown = new byte[Math.max(buffer.length << 1, newLength)];
		            		System.arraycopy(buffer, 0, grown, 0, length);
		            		buffer = grown;
		            	}
		            	buffer[length] = value;
		            	length = newLength;
		            }
		            } finally {
		            	bis.close();
		            }

		            FileOutputStream fos = new FileOutputStream(file);
		            // The buffer is trimmed to the bytes actually read; an empty response writes
		            // an empty file.
		            byte[] data = new byte[length];
		            if (length > 0) {
		            	System.arraycopy(buffer, 0, data, 0, length);
		            }
		            try {
		            fos.write(data);
		            } finally {
		            fos.close();
		            }

		            copied++;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			
			return null;
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			// The selection is snapshotted before the download and put back in onPostExecute, so
			// the returned selection matches what the user had when Next was pressed.
			for (SelectedPhotos.SelectedPhoto p: SelectedPhotos.selected)
				savedSelection.add(p);
			
			copied = 0;
			if (findViewById(R.id.layoutLoading) != null)
				findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			// A partial download closes the activity with no result, so no missing file is returned.
			if (copied != localPaths.size())
				Log.e("TEST", "Kakao file importing error.");
			
			if (findViewById(R.id.layoutLoading) != null)
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			
			mHandler.removeMessages(0);
			// Restoring into the same list object keeps every holder of SelectedPhotos.selected
			// pointing at the restored entries.
			SelectedPhotos.selected.clear();
			for (SelectedPhotos.SelectedPhoto p : savedSelection)
				SelectedPhotos.selected.add(p);
			if (copied != localPaths.size()) {
				showToast("사진을 받지 못했습니다.\n인터넷 연결을 확인해주세요.");
				finish();
				return;
			}
				
			// A complete download returns the item under SelFile with RESULT_OK.
			Intent intent = new Intent();
			intent.putExtra("SelFile", imageItem);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
/**
 * Loads the signed-in user's Instagram images into six parallel lists in the background, then
 * rebuilds source 4 from them on the UI thread. It stops at instagramFetchLimit, at the account's
 * media count or at the last page.
 */
public class InstagramPhotoLoader extends AsyncTask<URL, Integer, Long> {

	/**
	 * Cleared by any exception in doInBackground; onPostExecute then shows a message and closes
	 * the activity.
	 */
	public boolean success = true;

	@Override
	public void onCancelled() {
	}

	public ProgressDialog progressDialog = null;

	@Override
	public Long doInBackground(URL... nil) {

		try {
			// The first request asks only for account fields; its media_count bounds the paging
			// loop below.
			ArrayList<RequestParam> apiParams = new ArrayList<RequestParam>();
			InstagramApiClient client = new InstagramApiClient(instagramToken);
			apiParams.add(new ApiParam("fields", "account_type,id,media_count,username"));
			String result = client.request("GET", "/me", apiParams);
			
			int mediaCount = 0;
			
			// An empty reply leaves mediaCount at 0, so the do-while below reads one page and then
			// stops.
			if (!result.equals("")) {
				JSONObject root = (JSONObject)new JSONTokener(result).nextValue();
				
				if (root.has("id"))
					root.getString("id");
				
				if (root.has("media_count")) {
					mediaCount = root.getInt("media_count");
				}
			}	
			
			// Media pages ask for 100 items at a time, with children so that carousel images can
			// be expanded.
			apiParams.clear();
			apiParams.add(new ApiParam("limit", String.valueOf(100)));
			apiParams.add(new ApiParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
			
			client = new InstagramApiClient(instagramToken);
			result = client.request("GET", "/me/media", apiParams);			
			
			result = result.replace("\n", "");
			result = result.replace("\r", "");

			Boolean nextPage = false;
			
			// Each pass parses the current page, fetches the next page's text if paging.next
			// exists, and then appends the current page's images, since root was parsed before
			// result was replaced.
			do {
				if (!result.equals("")) {
					result = result.replace("\n", "");
					result = result.replace("\r", "");
					
					JSONObject root = null;
					// Text that does not parse leaves root null, so no paging and no data are read
					// from it, and nextPage becomes false.
					try {
						root = (JSONObject)new JSONTokener(result).nextValue();
					} catch (Exception e) {
					}
					JSONArray datas = null;
					JSONObject paging = null;
					
					if (root != null) {
						paging = root.optJSONObject("paging");
					}
					
					if (paging != null && paging.has("next")) {
						nextPage = true;
						String strNext = paging.getString("next");
						
						result = FileDownloader.fetchString(SelectMainActivity.this, strNext);
					} else {
						nextPage = false;
					}

					int datalen = 0;
					
					if (root != null) {
						datas = root.getJSONArray("data");
						datalen = datas.length();
					}	

					// The page is scanned only while fewer than instagramFetchLimit URLs are held,
					// which also caps a single page partway through.
					if (instagramMediaUrls.size() < instagramFetchLimit && datas != null)
						for (int i = 0; i < datalen && instagramMediaUrls.size() < instagramFetchLimit; ++i) {
							String iid = datas.getJSONObject(i).getString("id");
							
							// A media id already loaded is skipped; an image URL already loaded
							// ends the scan of this page. Only unseen items are appended.
							if (instagramMediaIds.contains(iid)) {
								// previous data. skip
								continue;
							}
							
							JSONObject dataItem = datas.getJSONObject(i);
							// Each accepted image appends one entry to all six lists in the same
							// order, keeping their indexes aligned for onPostExecute.
							if (dataItem.getString("media_type").equals("IMAGE")) {
								String imageUrl = dataItem.getString("media_url");
								
								if (instagramMediaUrls.contains(imageUrl)) {
									break;
								}
								
								instagramMediaUrls.add(imageUrl);
								// Only the image header is decoded, to read its width and height.
								int[] size = ImageUtils.readImageSize(imageUrl);
								int width = size[0];
								instagramWidths.add(width);
								int height = size[1];
								instagramHeights.add(height);
								instagramThumbUrls.add(imageUrl);
								String timestamp = dataItem.getString("timestamp");
								// An input like 2023-05-01T10:00:00+0000 is parsed with its offset
								// and reformatted as yyyy.MM.dd in the device's default time zone,
								// for example 2023.05.01.
								SimpleDateFormat inFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
								Date time = inFmt.parse(timestamp);
								SimpleDateFormat outFmt = new SimpleDateFormat("yyyy.MM.dd");
								String finalTime = outFmt.format(time);
								instagramTimestamps.add(finalTime);
								String mediaId = dataItem.getString("id");
								instagramMediaIds.add(mediaId);
							} else if (dataItem.getString("media_type").equals("CAROUSEL_ALBUM")) {
								String timestamp = dataItem.getString("timestamp");
								SimpleDateFormat inFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
								Date time = inFmt.parse(timestamp);
								SimpleDateFormat outFmt = new SimpleDateFormat("yyyy.MM.dd");
								String finalTime = outFmt.format(time);
								String oid = dataItem.getString("id");
								
								if (dataItem.has("children")) {
									JSONObject children = dataItem.getJSONObject("children");
									JSONArray childArray = children.getJSONArray("data");
								
									// The children loop also stops at the fetch limit, and a URL
									// already held ends the carousel's scan.
									for (int j=0; j<childArray.length() && instagramMediaUrls.size() < instagramFetchLimit; ++j) {
										JSONObject lastChild = childArray.getJSONObject(j);
										lastChild.getString("id");
										if (lastChild.getString("media_type").equals("IMAGE")) {
											String imageUrl = lastChild.getString("media_url");
											
											if (instagramMediaUrls.contains(imageUrl)) {
												break;
											}
											
											instagramMediaUrls.add(imageUrl);
											int[] size = ImageUtils.readImageSize(imageUrl);
											int width = size[0];
											instagramWidths.add(width);
											int height = size[1];
											instagramHeights.add(height);
											instagramThumbUrls.add(imageUrl);
											instagramTimestamps.add(finalTime);
											// A child's id is the album id plus its index, for
											// example 123_0 and 123_1, so later pages can skip it
											// by id.
											instagramMediaIds.add(oid + "_" + j);
										}
									}
								}
							}
						}
				} else {
					nextPage = false;
				}
			} while (instagramMediaUrls.size() < instagramFetchLimit && instagramMediaUrls.size() < mediaCount && (nextPage == true));
			
			
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}
		
		// The return value is not used; the outcome travels through success and the instagram
		// lists.
		return 0L;
	}

	@Override
	public void onPostExecute(Long data) {
		
		try {
		// Dismissing the dialog first means it closes whether the load succeeded or not.
		if (progressDialog != null)
			progressDialog.dismiss();
		
		if (!success) {
            Toast.makeText(SelectMainActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			if (instagramMediaUrls == null) {
				Log.d("Instagram", "No Photos Available");
			} else {
				// Source 4 is rebuilt from the full accumulated lists on each load, so earlier
				// pages keep their positions.
				SelectedPhotos.sources.elementAt(4).photos.clear();
				SelectedPhotos.sources.elementAt(4).photoCount = instagramMediaUrls.size();
				for (int i=0; i<instagramMediaUrls.size(); ++i) {
					Log.d("Instagram", "URL:" + instagramMediaUrls.get(i));
					ImageSources.Photo srcPhoto = new ImageSources.Photo();
					// A remote photo's id equals its position in the list, which is why other code
					// finds it with elementAt(photoId.intValue()).
					srcPhoto.id = i;
					srcPhoto.mediaId = instagramMediaIds.get(i);
					srcPhoto.url = instagramMediaUrls.get(i);
					srcPhoto.thumbnailUrl = instagramThumbUrls.get(i);
					srcPhoto.thumbnailUrl = instagramThumbUrls.get(i);
					srcPhoto.fileName = srcPhoto.url.split("\\?")[0].substring(7).replace("/", "_");
					String[] urlParts = srcPhoto.url.split("\\?");
					// The extension is whatever follows the last dot before the query, so the
					// example above gives jpg.
					srcPhoto.extension = urlParts[0].substring(urlParts[0].lastIndexOf(".") + 1);
					srcPhoto.width = instagramWidths.get(i);
					srcPhoto.height = instagramHeights.get(i);
					srcPhoto.date = instagramTimestamps.get(i);
					
					SelectedPhotos.sources.elementAt(instagramSource).photos.add(srcPhoto);					
				}
				
				// The Instagram grid lists every photo in order, without date headers, since
				// rebuildSectionRows builds headers only for the local source.
				selectedIndexes.clear();
				for (int i=0; i<SelectedPhotos.sources.elementAt(sourceType).photos.size(); ++i) {
					selectedIndexes.add(i);
				}

				rebuildSectionRows(0);					
				
				instagramLoading = false;
			}
		}
		
		} catch (Exception e) {}
	}

	@Override
	public void onPreExecute() {
		
		// Set before the task runs so that the scroll listener does not start a second loader
		// while this one is in progress.
		instagramLoading = true;
		
		try {
		progressDialog = new ProgressDialog(SelectMainActivity.this);
        progressDialog.show();
		
		} catch (Exception e) {}
	}

	@Override
	public void onProgressUpdate(Integer... values) {
	}
}

/**
 * Handles the zoom viewer and the four login screens; a login success switches the grid to that
 * source.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	if(resultCode == RESULT_OK){
		// After the zoom viewer, in single-select mode with exactly one photo chosen, that photo
		// is returned at once; any other zoom result only refreshes the grid.
		if (requestCode == zoomRequestCode) {
			if (maxSelectCount == 1 && SelectedPhotos.selected.size() == 1) {
				//	when only one selected
				SelectedPhotos.SelectedPhoto p = SelectedPhotos.selected.get(0);
				ImageItem it = new ImageItem();
				String filepath = null;
				long itemId;
				if (p.sourceType == 0) {
					PhotoStore.PhotoEntry pi = PhotoStore.getPhoto(p.photoId);
					filepath = pi.path;
					itemId = pi.id;
				} else {
					// Remote photos are found by id used as position, and their path is the file's
					// expected local copy under the platform's directory.
					ImageSources.Photo srcPhoto = SelectedPhotos.sources.elementAt(p.sourceType).photos.elementAt(p.photoId.intValue());
					filepath = StoragePaths.sharePlatformDirs[p.sourceType] + srcPhoto.fileName;
					itemId = srcPhoto.id;
				}
				
				if (filepath != null) {
					it.path = filepath;
				}

				it.id = itemId;
				
				it.prepare();
				returnResult(it);				
				return;
			}
		} else {
			// Each login branch repeats the SNS button's switch: it sets the title, shows the
			// grid, hides the sort and menu views, and lists every photo of that source.
			if (requestCode == kakaoLoginRequestCode) {
				sourceType = kakaoSource;
				titleText.setText("카카오스토리");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				layoutSnsBottom.setVisibility(View.GONE);
				selectedIndexes.clear();
				for (int i=0; i<SelectedPhotos.sources.elementAt(sourceType).photos.size(); ++i) {
					selectedIndexes.add(i);
				}
			} else if (requestCode == googleLoginRequestCode) {
				sourceType = googleSource;
				titleText.setText("구글드라이브");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				layoutSnsBottom.setVisibility(View.GONE);
				selectedIndexes.clear();
				for (int i=0; i<SelectedPhotos.sources.elementAt(sourceType).photos.size(); ++i) {
					selectedIndexes.add(i);
				}
			} else if (requestCode == facebookLoginRequestCode) {
				sourceType = facebookSource;
				titleText.setText("페이스북");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				layoutSnsBottom.setVisibility(View.GONE);
				selectedIndexes.clear();
				for (int i=0; i<SelectedPhotos.sources.elementAt(sourceType).photos.size(); ++i) {
					selectedIndexes.add(i);
				}
			} else if (requestCode == instagramLoginRequestCode) {
				sourceType = instagramSource;
				titleText.setText("인스타그램");
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				layoutSnsBottom.setVisibility(View.GONE);
				selectedIndexes.clear();
				for (int i=0; i<SelectedPhotos.sources.elementAt(sourceType).photos.size(); ++i) {
					selectedIndexes.add(i);
				}
			} else {
				return;
			}
			
			//	for all SNS login success
			rebuildSectionRows(0);
		}
	} else {
		if (requestCode != kakaoLoginRequestCode &&
				requestCode != googleLoginRequestCode &&
				requestCode != facebookLoginRequestCode &&
				requestCode != instagramLoginRequestCode)
			return;
	}
	
	// Reached after any OK result that did not return, and after a cancelled login, to redraw the
	// selection marks.
	updateAdapter();
}

	/**
	 * One click handler serves every button; the SNS source buttons are also called from here when
	 * the source menu closes.
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			
		case R.id.btnNext :
			// Callers that pass FROM_QUESTION may finish with any number of photos, even none.
			if (!fromQuestion) {
				if (SelectedPhotos.selected.size() == 0) {
					MessageDialog dlg = new MessageDialog(this, "사진을 선택해 주십시오.");
					dlg.show();
					break;
				} else if (SelectedPhotos.selected.size() != maxSelectCount) {
					MessageDialog dlg = new MessageDialog(this, maxSelectCount + "장을 선택해 주십시오.");
					dlg.show();
					break;
				}
			}

			// Only remote photos whose local file is missing are queued; local photos and
			// downloaded ones need no copy.
			ArrayList<String> sns_remote_urls = new ArrayList<String>();
			ArrayList<String> sns_local_paths = new ArrayList<String>();

			for (int i=0; i<SelectedPhotos.selected.size(); ++i) {
				SelectedPhotos.SelectedPhoto p = SelectedPhotos.selected.get(i);
				if (p.sourceType != 0) {
					ImageSources.Photo srcPhoto = SelectedPhotos.sources.elementAt(p.sourceType).photos.elementAt(p.photoId.intValue());

					//	Add to download list
					if (!FileUtils.exists(new File(StoragePaths.sharePlatformDirs[p.sourceType] + srcPhoto.fileName))) {
						sns_remote_urls.add(srcPhoto.url);
						sns_local_paths.add(StoragePaths.sharePlatformDirs[p.sourceType] + srcPhoto.fileName);
					}
				}
			}

			// With files to fetch, finishing is left to KakaoFileCopyTask's onPostExecute.
			if (sns_remote_urls.size() > 0) {
				KakaoFileCopyTask ct = new KakaoFileCopyTask();
				ct.remoteUrls = sns_remote_urls;
				ct.localPaths = sns_local_paths;

				ct.execute();
				return;
			}

			// Without downloads the activity finishes with RESULT_OK and no data; the caller reads
			// SelectedPhotos.selected.
			setResult(RESULT_OK);
			finish();
			break;
			
		case R.id.btnSNSPhone:
		case R.id.txtDetailTitle:
			
			// A second tap closes the source menu and re-shows the current source: local photos by
			// rebuilding the album list, remote ones by re-running their button's branch below.
			if (snsMenuOpen) {
				snsMenuOpen = false;
				int itemId;
				if (sourceType == 0) {
					populateGalleryList();
					return;
				} else if (sourceType == kakaoSource) {
					itemId = R.id.btnSNSKakao;
				} else if (sourceType == googleSource) {
					itemId = R.id.btnSNSGoogle;
				} else if (sourceType == facebookSource) {
					itemId = R.id.btnSNSFacebook;
				} else if (sourceType == instagramSource) {
					itemId = R.id.btnSNSInstagram;
				} else {
					return;
				}
				onClick(findViewById(itemId));
				return;
			}

      ((TextView)findViewById(R.id.txtDetailTitle)).setText("모든 사진");
      // Opening the menu swaps the grid for the album list and the SNS buttons.
      subPhoneLayout.setVisibility(View.VISIBLE);
      ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
      imageLayout.setVisibility(View.GONE);
      layoutSnsBottom.setVisibility(View.VISIBLE);
			snsMenuOpen = true;
			break;
		case R.id.btnAllSelect :
			
			int pc;
			
			// Remote sources use their photoCount, local photos the whole store or the chosen
			// album's count.
			if (sourceType != 0) {
				pc = SelectedPhotos.sources.elementAt(sourceType).photoCount;
			} else {
				if (selectedAlbumId < 0) {	//	all photos
					pc = PhotoStore.photos.size();
				} else {
					pc = PhotoStore.countPhotosInAlbum(selectedAlbumId);
				}
			}

			sourceCount = pc;
			sequentialMode = false;
			// Select all walks from the first listed photo, asking about each rejected one unless
			// apply-to-all is chosen.
			selectPhotosFrom(0);
			break;
		case R.id.btnAllRemoveSelected:
			
			// Local photos have their selected flag cleared before the list is emptied; otherwise
			// the flags would stay set with nothing selected.
			for (SelectedPhotos.SelectedPhoto p : SelectedPhotos.selected) {
				if (p.sourceType == 0) {
					PhotoStore.getPhoto(p.photoId).selected = false;
				} else {
					Objects.requireNonNull(SelectedPhotos.sources.elementAt(p.sourceType).photos.elementAt(p.photoId.intValue()));
				}
			}
			for (int i=0; i<sectionRows.size(); ++i) {
				if (sectionRows.get(i).checked) {
					sectionRows.get(i).checked = false;
				}
			}
			
			SelectedPhotos.selected.clear();
			updateAdapter();
			break;
		case R.id.btnSNSKakao :
			snsMenuOpen = false;
			// A source with no photos loaded opens its login screen, and onActivityResult shows
			// the photos afterwards; otherwise the photos already loaded are shown at once. The
			// other three SNS buttons follow the same pattern.
			if (SelectedPhotos.sources.elementAt(1).photoCount == 0) {
				Intent intent = new Intent(SelectMainActivity.this, NewKaKaoLoginActivity.class);
				startActivityForResult(intent, kakaoLoginRequestCode);
				overridePendingTransition(0, 0);
				break;
			} else {
				sourceType = kakaoSource;
				titleText.setText("카카오스토리");
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				layoutSnsBottom.setVisibility(View.GONE);
				selectedIndexes.clear();
				for (int i=0; i<SelectedPhotos.sources.elementAt(sourceType).photos.size(); ++i) {
					selectedIndexes.add(i);
				}
				rebuildSectionRows(0);
				break;
			}
		case R.id.btnSNSGoogle :
			snsMenuOpen = false;
			if (SelectedPhotos.sources.elementAt(2).photoCount == 0) {
				Intent intent = new Intent(SelectMainActivity.this, GoogleSignInActivity.class);
				startActivityForResult(intent, googleLoginRequestCode);
				overridePendingTransition(0, 0);
				break;
			} else {
				sourceType = googleSource;
				titleText.setText("구글드라이브");
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				layoutSnsBottom.setVisibility(View.GONE);
				selectedIndexes.clear();
				for (int i=0; i<SelectedPhotos.sources.elementAt(sourceType).photos.size(); ++i) {
					selectedIndexes.add(i);
				}
				rebuildSectionRows(0);
				break;
			}
		case R.id.btnSNSFacebook :
			snsMenuOpen = false;
			if (SelectedPhotos.sources.elementAt(3).photoCount == 0) {
				Intent intent = new Intent(SelectMainActivity.this, FacebookLoginActivity.class);
				startActivityForResult(intent, facebookLoginRequestCode);
				overridePendingTransition(0, 0);
				break;
			} else {
				sourceType = facebookSource;
				titleText.setText("페이스북");
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				layoutSnsBottom.setVisibility(View.GONE);
				selectedIndexes.clear();
				for (int i=0; i<SelectedPhotos.sources.elementAt(sourceType).photos.size(); ++i) {
					selectedIndexes.add(i);
				}
				rebuildSectionRows(0);
				break;
			}
		case R.id.btnSNSInstagram :
			snsMenuOpen = false;
			if (SelectedPhotos.sources.elementAt(4).photoCount == 0) {
				Intent intent = new Intent(SelectMainActivity.this, InstagramLoginActivity.class);
				startActivityForResult(intent, instagramLoginRequestCode);
				overridePendingTransition(0, 0);
				break;
			} else {
				sourceType = instagramSource;
				titleText.setText("인스타그램");
				((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
				imageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.txtSortType).setVisibility(View.GONE);
				subPhoneLayout.setVisibility(View.GONE);
				layoutSnsBottom.setVisibility(View.GONE);
				selectedIndexes.clear();
				for (int i=0; i<SelectedPhotos.sources.elementAt(sourceType).photos.size(); ++i) {
					selectedIndexes.add(i);
				}
				rebuildSectionRows(0);
				break;
			}
		case R.id.btnBack : 
			onBackPressed();
			break;
		
		case R.id.txtSortType :
			
			// Sorting applies to local photos only; the sort label is hidden for remote sources.
			AlertDialog.Builder dlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			dlg.setTitle("정렬방식선택");
			dlg.setItems(sortLabels, new DialogInterface.OnClickListener(){
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	sortOrder = which;
			    	rebuildSectionRows(which);
			    }
			});
			AlertDialog dialog = dlg.create();
			dialog.show();
			
			break;
		}
	}

	@Override
	public void onBackPressed() {
	
		// Back closes with RESULT_CANCELED and leaves SelectedPhotos.selected as it is.
		int _resultCode = RESULT_CANCELED;
		
		setResult(_resultCode);
		finish();
		
		overridePendingTransition(0, 0);
	}

	/**
	 * Examines the photo at firstIndex and either selects it and recurses to the next, or shows an
	 * ImportWarningDialog whose dismissal continues the walk. In apply-to-all mode it instead
	 * loops over all photos at once.
	 */
	public final void selectPhotosFrom(int firstIndex) {
		
		String extension;
		String filepath;
		long fileSize;
		int width, height;
		
		cursor = firstIndex;

		// Past the last photo, or with the selection full, only the display is refreshed.
		if (cursor >= sourceCount || SelectedPhotos.selected.size() >= maxSelectCount) {
			updateAdapter();
			updateSelectionInfo();
			return;
		}
		
		// Apply-to-all pass: photos failing any check are skipped silently. The loop starts from
		// 0, but photos already selected are left alone.
		if (sequentialMode) {
			int j;
			if (sourceType != 0) {
				j = SelectedPhotos.sources.elementAt(sourceType).photoCount;
			} else {
				if (selectedAlbumId < 0) {
					j = PhotoStore.photos.size();
				} else {
					j = PhotoStore.countPhotosInAlbum(selectedAlbumId);
				}
			}
			
			for (int i=0; i<j && SelectedPhotos.selected.size() < maxSelectCount; ++i) {
				SelectedPhotos.SelectedPhoto p = new SelectedPhotos.SelectedPhoto();
				PhotoStore.PhotoEntry pi = null;
				ImageSources.Photo srcPhoto = null;
				
				if (sourceType == 0) {
					// Local photos go through selectedIndexes, so the album filter and sort order
					// apply; remote photos are taken by list position.
					pi = PhotoStore.photos.elementAt(selectedIndexes.get(i));
					width = pi.width;
					height = pi.height;
					p.sourceType = 0;
					p.photoId = pi.id;
					extension = pi.extension;
					fileSize = pi.fileSize;
				} else {
					srcPhoto = SelectedPhotos.sources.elementAt(sourceType).photos.get(i);
					width = srcPhoto.width;
					height = srcPhoto.height;
					p.sourceType = sourceType;
					p.photoId = srcPhoto.id;
					extension = srcPhoto.extension;
					fileSize = 31457280L;
				}
				
				if (!SelectedPhotos.contains(SelectedPhotos.selected, p)) {
					// width becomes the longer side
					if (width <= height) {
						// Here width is made the longer side, so the check below compares height
						// with minWidth and width with minHeight, the same rule as elsewhere.
						int tmp = width;
						width = height;
						height = tmp;
					}
					
					// With minWidth 370 and minHeight 760, an 800x400 photo stays 800 and 400: 400
					// >= 370 and 800 >= 760, so it is selected.
					if (height >= minWidth && width >= minHeight
							&& (extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg") || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic") || extension.toLowerCase().equals("heif"))
							&& height <= 13000 && width <= 13000 && fileSize <= 31457280L) {
						SelectedPhotos.selected.add(p);
						if (sourceType == 0) {
							pi.selected = true;
						} else {
							Objects.requireNonNull(srcPhoto);
						}
					}
				}
				
				// Each photo's header is rechecked as the pass goes, since a section may have
				// become fully selected.
				updateSectionCheck(sectionRows.get(findSectionPosition(i)).count);
			}
			
			// After the pass, apply-to-all ends, so the next Select all asks again.
			updateAdapter();
			updateAdapter();
			updateSelectionInfo();
			sequentialMode = false;
			
			return;
		}

		SelectedPhotos.SelectedPhoto selPhoto = new SelectedPhotos.SelectedPhoto();
		PhotoStore.PhotoEntry pi = null;
		ImageSources.Photo srcPhoto = null;
	
		if (sourceType == 0) {
			pi = PhotoStore.photos.elementAt(selectedIndexes.get(cursor));
			selPhoto.photoId = pi.id;
			selPhoto.sourceType = 0;
			// A local size of 0 has not been read yet and is loaded on first use.
			if (pi.width == 0 || pi.height == 0) {
				pi.loadSize();
				pi.orientation = ImageUtils.readOrientation(pi.path);
			}
			width = pi.width;
			height = pi.height;
			extension = pi.extension;
			filepath = pi.path;
			fileSize = pi.fileSize;
		} else {
			srcPhoto = SelectedPhotos.sources.elementAt(sourceType).photos.get(cursor);
			selPhoto.photoId = srcPhoto.id;
			selPhoto.sourceType = sourceType;
			width = srcPhoto.width;
			height = srcPhoto.height;
			extension = srcPhoto.extension;
			filepath = StoragePaths.sharePlatformDirs[selPhoto.sourceType] + srcPhoto.fileName;
			fileSize = 31457280L;
		}
		
		// The dialog is created for every photo but shown only when a check adds a path and reason
		// to it.
		ImportWarningDialog dialog = new ImportWarningDialog(this);
		if (selPhoto.sourceType == 0)
			dialog.fromSns = false;
		else
			dialog.fromSns = true;
		
		// A photo already selected is skipped: the walk moves on, or finishes if it was the last
		// photo or the selection is full.
		if (SelectedPhotos.contains(SelectedPhotos.selected, selPhoto)) {
			if (++cursor >= sourceCount || SelectedPhotos.selected.size() >= maxSelectCount) {
				sequentialMode = false;
				updateSelectionInfo();
				updateAdapter();
				
				return;
			}
			updateSectionCheck(sectionRows.get(findSectionPosition(cursor-1)).count);
			//	for next photo, start at next position
			selectPhotosFrom(cursor);
			return;
		} else {
			// width becomes the shorter side
			if (width > height) {
				// The checks below compare the shorter side with minWidth and the longer with
				// minHeight.
				int tmp = width;
				width = height;
				height = tmp;
			}
			
			//	check other conditions
			if (extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg") || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic") || extension.toLowerCase().equals("heif")) {
				// Checks run in this order: format, minimum size, the 13000-pixel side limit, then
				// the 30 MiB file size. The first failure picks the reason: PNG for a format
				// outside the five, LOW, HIGH or SIZE.
				if (width >= minWidth && height >= minHeight) {
					if (width <= 13000 && height <= 13000) {
						if (fileSize <= 31457280L) {
							if (selPhoto.sourceType == 0) {
								pi.selected = true;
							} else {
								Objects.requireNonNull(srcPhoto);
							}
							SelectedPhotos.selected.add(selPhoto);
							
							updateSectionCheck(sectionRows.get(findSectionPosition(cursor)).count);
							
							++cursor;
							// Each accepted photo either ends the walk, when it was the last photo
							// or filled the selection, or recurses to the next position.
							if (cursor >= sourceCount || SelectedPhotos.selected.size() >= maxSelectCount) {
								sequentialMode = false;
								updateSelectionInfo();
								updateAdapter();
								
								return;
							}
							//	for next photo, start at next position
							selectPhotosFrom(cursor);
							return;
						} else {
							dialog.paths.add(filepath);
							dialog.reasons.add("SIZE");
						}
					} else {
						dialog.paths.add(filepath);
						dialog.reasons.add("HIGH");
					}
				}
				else {
					dialog.paths.add(filepath);
					dialog.reasons.add("LOW");
				}
			} else  {
				dialog.paths.add(filepath);
				dialog.reasons.add("PNG");
			}
		}
		
		// The listener is attached after show(); dismissal only happens on user action after this
		// method returns, so it is in place in time.
		if (dialog.paths.size() > 0) {
			dialog.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					ImportWarningDialog warningDialog = (ImportWarningDialog)dialog;
					// Cancelling stops the walk at this photo and leaves the cursor on it.
					if (warningDialog.cancelled) {
						return;
					}
					updateSectionCheck(sectionRows.get(findSectionPosition(cursor)).count);
					// The rejected photo is passed over, and applyToAll decides whether the rest
					// are judged without asking.
					int next = ++cursor;
					if (warningDialog.applyToAll) {
						sequentialMode = true;
					} else {
						sequentialMode = false;
					}
					// When no photos remain or the selection is full, the walk ends and
					// apply-to-all is reset.
					if (next < sourceCount && SelectedPhotos.selected.size() < maxSelectCount) {
						selectPhotosFrom(cursor);
						return;
					}

					sequentialMode = false;
					
					updateAdapter();
					updateSelectionInfo();
				}
			});
		}
	}
	
	/**
	 * Rebuilds sectionRows from selectedIndexes and refreshes the grid. Local photos are sorted by
	 * dataType and grouped under date headers; remote photos become plain photo rows.
	 */
	public final void rebuildSectionRows(int dataType) {
		
		sectionRows.clear();
		
		if (sourceType == 0) {
			String datetext;
			int previousYear = 0;
			
			if (dataType == 0) {
				// Comparing rhs against lhs reverses the order, so newer createdAt comes first; a
				// null time counts as 0 and sorts as the oldest.
				Collections.sort(selectedIndexes, new Comparator<Integer>() {
					
					@Override
					public int compare(Integer lhs, Integer rhs) {
						Long ltime = PhotoStore.photos.elementAt(rhs).createdAt;
						Long rtime = PhotoStore.photos.elementAt(lhs).createdAt;
						if (ltime == null) ltime = (long)0;
						if (rtime == null) rtime = (long)0;
						return ltime.compareTo(rtime);
					}
				});
				
			} else if (dataType == 1) {
				Collections.sort(selectedIndexes, new Comparator<Integer>() {
					
					@Override
					public int compare(Integer lhs, Integer rhs) {
						Long ltime = PhotoStore.photos.elementAt(lhs).createdAt;
						Long rtime = PhotoStore.photos.elementAt(rhs).createdAt;
						if (ltime == null) ltime = (long)0;
						if (rtime == null) rtime = (long)0;
						return ltime.compareTo(rtime);
					}
				});
				
			} else if (dataType == 2) {
				// dataType 2 and 3 sort by the dateText string, descending and ascending, so the
				// order is text order rather than time order.
				Collections.sort(selectedIndexes, new Comparator<Integer>() {
					
					@Override
					public int compare(Integer lhs, Integer rhs) {
						return PhotoStore.photos.elementAt(rhs).dateText.compareTo(PhotoStore.photos.elementAt(lhs).dateText);
					}
				});
				
			} else {
				Collections.sort(selectedIndexes, new Comparator<Integer>() {
					
					@Override
					public int compare(Integer lhs, Integer rhs) {
						return PhotoStore.photos.elementAt(lhs).dateText.compareTo(PhotoStore.photos.elementAt(rhs).dateText);
					}
				});
			}
			
			// kakaoDate holds the dateText of the open section; -1 starts the loop so that the
			// first visible photo opens a header.
			SelectableItem<Integer> sectionItem = null;
			int sectionIndex = -1;
			String kakaoDate = "-1";
			String kakaoDateText = "";
			Boolean enabled;
			
			for (int i=0; i<selectedIndexes.size(); ++i) {
				// Photos whose visible is false get no row at all.
				enabled = PhotoStore.photos.elementAt(selectedIndexes.get(i)).visible;
				if (enabled != null && enabled == false) {
					continue;
				}
				
				datetext = PhotoStore.photos.elementAt(selectedIndexes.get(i)).dateText;
				
				// A header opens whenever dateText differs from the previous photo's, so photos
				// sharing a date are grouped only when the sort keeps them next to each other.
				if (!kakaoDate.equals(datetext)) {
					kakaoDateText = "촬영일 없음";
					// Dates like 2023.5.1 or 2023-5-1 split into year, month and day; a text that
					// is empty, equals 1970.1.1 or has fewer than three parts keeps the no-date
					// label.
					if (!datetext.equals("") && !datetext.equals("1970.1.1")) {
						String dates[] = datetext.split("\\.");
						if (dates.length < 3) {
							dates = datetext.split("-");
						}
						if (dates.length >= 3) {
							int year = Integer.valueOf(dates[0]);
							int month = Integer.valueOf(dates[1]);
							int day = Integer.valueOf(dates[2]);
							String weeks = DateTextUtil.appendWeekday(year, month, day, new StringBuilder(), "요일");
							
							// The year is shown only when it differs from the last header's: after
							// a 2023.5.1 header, a 2023.4.30 header omits the year, while a
							// 2022.12.31 header shows it.
							if (previousYear == year) {
								kakaoDateText = String.format("%d월 %d일 %s", month, day, weeks);
							} else {
								kakaoDateText = String.format("%d년 %d월 %d일 %s", year, month, day, weeks);
							}
							previousYear = year;
						}
					}
					
					// Today's and yesterday's dates get their own labels in place of the formatted
					// date.
					String dt = ImageUtils.todayString();
					if (datetext.equals(dt))
						kakaoDateText = "오늘";
					else if (datetext.equals(ImageUtils.yesterdayString()))
						kakaoDateText = "어제";
					
					// The previous section is complete at this point, so its check mark can be
					// computed; the last section's is computed after the loop.
					if (sectionIndex != -1)
						updateSectionCheck(sectionIndex);
					// The header's row index is stored in sectionIndex, and each photo row after
					// it keeps that index in its count.
					sectionItem = new SelectableItem<Integer>(0, 1, kakaoDateText);
					sectionRows.add(sectionItem);
					sectionIndex = sectionRows.size()-1;
					
					kakaoDate = datetext;
				}

				sectionRows.add(new SelectableItem<Integer>(selectedIndexes.get(i), 2, kakaoDateText, sectionIndex));
				// The photo's row index is remembered so that removing it from the selection strip
				// can find its header later.
				PhotoStore.photos.elementAt(selectedIndexes.get(i)).listPosition = sectionRows.size()-1;
				if (kakaoDateText != null)
					ItemGrouper.addLastIndex(sectionRows, 1, sectionItem.selectedIndices);
			}
			// The last section has no following header to close it, so its check mark is computed
			// here.
			if (sectionIndex != -1)
				updateSectionCheck(sectionIndex);
		} else {	// source_remote
			for (int i=0; i<selectedIndexes.size(); ++i)
				sectionRows.add(new SelectableItem<Integer>(selectedIndexes.get(i), 2, ""));
		}
		
		updateAdapter();
	}
	
	/**
	 * True while InstagramPhotoLoader runs, so that scrolling does not start a second one.
	 */
	public Boolean instagramLoading = Boolean.FALSE;
	/**
	 * The maximum number of Instagram images to hold; the scroll listener raises it by 100 beyond
	 * the current count before each further load.
	 */
	public int instagramFetchLimit = 96;
	public String instagramToken = "";
	
	/**
	 * These six lists are appended together, one entry per image, and persist across loads, so a
	 * later load appends to the earlier ones.
	 */
	public ArrayList<String> instagramMediaIds = new ArrayList<String>();
	public ArrayList<String> instagramMediaUrls = new ArrayList<String>();
	public ArrayList<String> instagramThumbUrls = new ArrayList<String>();
	public ArrayList<String> instagramTimestamps = new ArrayList<String>();
	public ArrayList<Integer> instagramHeights = new ArrayList<Integer>();
	public ArrayList<Integer> instagramWidths = new ArrayList<Integer>();

	/**
	 * The first onResume follows onCreate, whose handler chain already loads the photos, so that
	 * reload is skipped.
	 */
	public boolean skipNextResume = true;
	
	// Waits until the image area has been laid out, then fills the gallery list
	public final Handler galleryLoadedHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// A width of 0 means the layout has not run yet; the check repeats every 50 ms until
			// it has.
			if (imageLayout.getWidth() <= 0) {
				SelectMainActivity.this.galleryLoadedHandler.sendEmptyMessageDelayed(0, 50);
			} else {
				reloadPhotos();
				populateGalleryList();
				mHandler.removeMessages(0);
				layoutLoading.setVisibility(View.GONE);
				onGalleryReady();
			}
			return true;
		}
	});
	
	// Polls until the photo store has finished loading
	public final Handler galleryReadyHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// Polls every 50 ms until the base activity's loaded photo count reaches its total,
			// then hands over to the layout wait.
			if (PelreDorBaseActivity.loadedPhotoCount != PelreDorBaseActivity.totalPhotoCount) {
				SelectMainActivity.this.galleryReadyHandler.sendEmptyMessageDelayed(0, 50);
			} else {
				galleryLoadedHandler.sendEmptyMessage(0);
			}
			return true;
		}
	});
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Later resumes reload the store and rebuild the album list only when reloadPhotos reports
		// a change.
		if (!skipNextResume) {
			if (reloadPhotos()) {
				populateGalleryList();
			}			
		} else {
			skipNextResume = false;
		}
	}
	

	/**
	 * Reads the limits from the intent, wires every button to onClick and starts the polling chain
	 * that loads the gallery.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gallery);

		Intent intent = getIntent();
		maxSelectCount = intent.getIntExtra("IMG_COUNT", maxSelectCount);
		minWidth = intent.getIntExtra("MIN_WIDTH", minWidth);
		minHeight = intent.getIntExtra("MIN_HEIGHT", minHeight);
		fromQuestion = intent.getBooleanExtra("FROM_QUESTION", false);
		allowLowResolution = intent.getBooleanExtra("ALLOW_LOW", false);
		
		// In single-select mode a selection left from an earlier visit is cleared, so the returned
		// photo is the one tapped now.
		if (maxSelectCount == 1) {
			SelectedPhotos.selected.clear();
		}
		
		titleText = (TextView)findViewById(R.id.txtDetailTitle);
		titleText.setOnClickListener(this);
		
		layoutList = (LinearLayout)findViewById(R.id.layoutList);
		layoutLoading = (LinearLayout)findViewById(R.id.layoutLoading);
		layoutSnsBottom = (LinearLayout)findViewById(R.id.layoutSNSBottom);
		layoutBottom = (LinearLayout)findViewById(R.id.layoutBottom);
		LinearLayout selList = (LinearLayout)findViewById(R.id.selPhotoList);
		RelativeLayout layout_loading = (RelativeLayout)findViewById(R.id.layoutNewLoading);
		ScrollView layout_grid = (ScrollView)findViewById(R.id.GalleryList);
		GridView layout_list = (GridView)findViewById(R.id.ImageGrid);
		subPhoneLayout = (RelativeLayout)findViewById(R.id.layoutSubPhone);
		recyclerView = (RecyclerView)findViewById(R.id.recyclerView);

		imageLayout = (RelativeLayout)findViewById(R.id.layoutImage);
		imageLayout.setVisibility(View.GONE);
		
		findViewById(R.id.layoutPreview).setVisibility(View.GONE);
		findViewById(R.id.btnUpDownPreview).setVisibility(View.GONE);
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
		
		int maxCount = maxSelectCount;
		
		View nextBtn = findViewById(R.id.btnNext);
		// With a single photo, a tap returns at once, so there is nothing to confirm with Next.
		if (maxCount == 1) {
			nextBtn.setVisibility(View.GONE);
			layoutBottom.setVisibility(View.GONE);
		} else {
			nextBtn.setVisibility(View.VISIBLE);
		}
		
		if (PhotoStore.photos.size() > 0) {
			titleText.setText("모든 사진");
		}
		
		updateAdapter();
		
		layoutSnsBottom.setVisibility(View.GONE);
		subPhoneLayout.setVisibility(View.GONE);
		imageLayout.setVisibility(View.VISIBLE);
		layoutLoading.setVisibility(View.VISIBLE);
		
		findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
		
		// The first poll starts the gallery load; the loading view stays visible until
		// galleryLoadedHandler hides it.
		galleryReadyHandler.sendEmptyMessageDelayed(0, 50);
	}
	
	/**
	 * Returns imageItem as SelFile; remote photos without a local copy are downloaded first, and
	 * KakaoFileCopyTask then returns the item.
	 */
	public final void returnResult(ImageItem imageItem) {
		ArrayList<String> sns_remote_urls = new ArrayList<String>();
		ArrayList<String> sns_local_paths = new ArrayList<String>();

		for (int i=0; i<SelectedPhotos.selected.size(); ++i) {
			SelectedPhotos.SelectedPhoto p = SelectedPhotos.selected.get(i);
			if (p.sourceType != 0) {
				ImageSources.Photo srcPhoto = SelectedPhotos.sources.elementAt(p.sourceType).photos.elementAt(p.photoId.intValue());

				//	Add to download list
				if (!FileUtils.exists(new File(StoragePaths.sharePlatformDirs[p.sourceType] + srcPhoto.fileName))) {
					sns_remote_urls.add(srcPhoto.url);
					sns_local_paths.add(StoragePaths.sharePlatformDirs[p.sourceType] + srcPhoto.fileName);
				}
			}
		}

		if (sns_remote_urls.size() > 0) {
			KakaoFileCopyTask ct = new KakaoFileCopyTask();
			ct.remoteUrls = sns_remote_urls;
			ct.localPaths = sns_local_paths;
			ct.imageItem = imageItem;

			ct.execute();
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("SelFile", imageItem);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Builds one row for all photos followed by one per album; each row's click lists that album's
	 * photos, and one row is clicked here to show the grid.
	 */
	public final void populateGalleryList() {
		
		layoutList.removeAllViews();
		
		int albumCount = PhotoStore.albums.size();
		
		LayoutInflater lv = LayoutInflater.from(this);

		// Row 0 is all photos and row i is album i-1, so the loop runs albumCount + 1 times.
		for (int i=0; i<albumCount + 1; ++i) {
			View itemLayout = lv.inflate(R.layout.selgallery_item, null);
			
			String imageUrl = null;
			int aid;
			
			// The all-photos row uses the first album's cover as its picture, when there is an
			// album.
			if (i == 0) {
				((TextView)itemLayout.findViewById(R.id.txtGalleryName)).setText("모든 사진");
				
				StringBuilder sb = new StringBuilder();
				ViewTextUtil.appendSizeAndSet(PhotoStore.photos, sb, "장", (TextView)itemLayout.findViewById(R.id.txtTotalCount));
				
				if (PhotoStore.albums.size() > 0) {
					PhotoStore.PhotoAlbum localAlbum = PhotoStore.albums.elementAt(0);
					
					try {
						imageUrl = "file://" + PhotoStore.getPhoto(localAlbum.coverPhotoId).path;
						imageLoader.displayImage(imageUrl, (ImageView)itemLayout.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
					} catch (Exception e) {
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
				
				// Tag -1 means all photos; the click listener reads it back as selectedAlbumId.
				aid = -1;
			} else {
				PhotoStore.PhotoAlbum album = PhotoStore.albums.elementAt(i-1);
				aid = album.id;
				((TextView)itemLayout.findViewById(R.id.txtGalleryName)).setText(album.name);

				StringBuilder sb = new StringBuilder();
				ProgressTextFormatter.appendAndSetText(sb, album.photoCount, "장", (TextView)itemLayout.findViewById(R.id.txtTotalCount));
				
				try {
					imageUrl = "file://" + PhotoStore.getPhoto(album.coverPhotoId).path;
					imageLoader.displayImage(imageUrl, (ImageView)itemLayout.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
				} catch (Exception e) {
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}	
			
			itemLayout.setTag(Integer.valueOf(aid));
			itemLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The album id comes from the clicked view's tag; an id that no longer names
					// an album stops here and leaves the current list unchanged.
					selectedAlbumId = (Integer)view.getTag();

					subPhoneLayout.setVisibility(View.GONE);
					((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					layoutSnsBottom.setVisibility(View.GONE);
					if (selectedAlbumId >= 0) {
						selectedAlbum = PhotoStore.getAlbum(selectedAlbumId);
						if (selectedAlbum == null)
							return;
						titleText.setText(selectedAlbum.name);
					} else {
						titleText.setText("모든 사진");
					}
					
					// Positions are rebuilt from the whole store, keeping every photo for -1 or
					// only the photos of the chosen album.
					selectedIndexes.clear();
					int nTotal = PhotoStore.photos.size();
					for (int i=0; i<nTotal; ++i) {
						PhotoStore.PhotoEntry pi = PhotoStore.photos.elementAt(i);
						if (selectedAlbumId < 0 || pi.albumId == selectedAlbumId) {
							selectedIndexes.add(i);
						}
					}
					
					snsMenuOpen = false;
					sourceType = 0;
					recyclerView.scrollToPosition(0);
					rebuildSectionRows(sortOrder);
				}
			});
			
			// The cover image gets the same handler as the row, reading the album id from its own
			// tag.
			ThumbnailLoader.tagAndFind(aid, itemLayout.findViewById(R.id.imgGalleryPhoto), itemLayout, R.id.imgGalleryPhoto)
					.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					selectedAlbumId = (Integer)view.getTag();

					subPhoneLayout.setVisibility(View.GONE);
					((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
					imageLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
					layoutSnsBottom.setVisibility(View.GONE);
					if (selectedAlbumId >= 0) {
						selectedAlbum = PhotoStore.getAlbum(selectedAlbumId);
						if (selectedAlbum == null)
							return;
						titleText.setText(selectedAlbum.name);
					} else {
						titleText.setText("모든 사진");
					}
					
					selectedIndexes.clear();
					int nTotal = PhotoStore.photos.size();
					for (int i=0; i<nTotal; ++i) {
						PhotoStore.PhotoEntry pi = PhotoStore.photos.elementAt(i);
						if (selectedAlbumId < 0 || pi.albumId == selectedAlbumId) {
							selectedIndexes.add(i);
						}
					}
					
					snsMenuOpen = false;
					sourceType = 0;
					recyclerView.scrollToPosition(0);
					rebuildSectionRows(sortOrder);
				}
			});
			
			// This parses as (not first load and an album chosen) or a row other than 0. The first
			// build clicks the all-photos row; later builds re-click the chosen album's row, or
			// the all-photos row when no album is chosen.
			if (!firstLoad && selectedAlbumId >= 0 || i != 0) {
				if (aid == selectedAlbumId) {
					itemLayout.callOnClick();
				}
			} else {
				itemLayout.callOnClick();
				firstLoad = false;
			}
			
			// The last row has no splitter below it.
			if (i == albumCount)
				itemLayout.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
			
			layoutList.addView(itemLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
	}
	
	/**
	 * Shared layout parameters: photo rows that are shown get full width, and hidden ones collapse
	 * to 0x0 so they take no grid space.
	 */
	public final RecyclerView.LayoutParams fullWidthParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
	public final RecyclerView.LayoutParams hiddenParams = new RecyclerView.LayoutParams(0, 0);
	
	/**
	 * The first call builds the adapter, grid, touch and header listeners and the scroll listener;
	 * later calls only notify the adapter. Every call refreshes the selection strip.
	 */
	public final void updateAdapter() {

		// The scroll listener is added only on this first call, so that repeated refreshes do not
		// stack listeners.
		boolean first = photoAdapter == null;
		if (photoAdapter == null) {
			photoAdapter = new BaseHeaderAdapter<SelectableItem<Integer>>(sectionRows) {

				@Override
				public void convert(BaseViewHolder helper, SelectableItem<Integer> item) {
					
					ImageSources.Photo srcPhoto = null;
					String filePath = null;
					Long pid;
					Boolean enabled = null;
					
					int photoPos;
					
					// View type 2 draws a photo with its selection overlay, and type 1 draws a
					// date header with its check icon.
					switch (helper.getItemViewType()) {
					case 2 :
						photoPos = item.data;
						int source = sourceType;
						if (source == 0) {
							PhotoStore.PhotoEntry pi = PhotoStore.photos.elementAt(photoPos);
							filePath = "file://" + pi.path;
							pid = pi.id;
							enabled = pi.visible;
						} else {
							srcPhoto = SelectedPhotos.sources.elementAt(source).photos.elementAt(photoPos);
							filePath = srcPhoto.thumbnailUrl;
							pid = srcPhoto.id;
						}
						
						// A photo is drawn as selected when some selected entry matches both its
						// id and its source.
						int pos = -1;
						for (int j=0; j<SelectedPhotos.selected.size(); ++j) {
							SelectedPhotos.SelectedPhoto p = SelectedPhotos.selected.get(j);
							if (p.photoId.equals(pid) && p.sourceType == source) {
								pos = j;
								break;
							}
						}
						if (pos >= 0) {	//	already selected
							helper.setVisible(R.id.iv_close, true);
							helper.setVisible(R.id.iv_fill, true);
						} else {
							helper.setVisible(R.id.iv_close, false);
							helper.setVisible(R.id.iv_fill, false);
						}
						
						// Local photos marked not visible are collapsed; enabled stays null for
						// remote photos, so they are always shown.
						if (enabled != null && enabled == false) {
							if (helper.itemView.getVisibility() == View.VISIBLE) {
								helper.itemView.setVisibility(View.GONE);
								helper.itemView.setLayoutParams(hiddenParams);
							}
						} else {
							helper.itemView.setVisibility(View.VISIBLE);
							helper.itemView.setLayoutParams(fullWidthParams);

							imageLoader.displayImage(filePath, (ImageView)helper.getView(R.id.iv_animal), displayOptions, null);
						}
						
						break;
					case 1 :
						// Single-select mode hides the header's check icon, since selecting a
						// whole section makes no sense for one photo.
						if (maxSelectCount == 1) {
							helper.getView(R.id.imgAll).setVisibility(View.GONE);
						} else {
							helper.setImageResource(R.id.imgAll, item.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
						}
						helper.setText(R.id.txt_header, item.label);
						
						break;
					}
					
				}

				@Override
				public void addItemTypes() {
					addItemType(1, R.layout.item_pinned_header);
					addItemType(2, R.layout.item_data);			
				}};

			// Three columns of photos; headers come from the item type set in addItemTypes.
			final GridLayoutManager glayoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
			recyclerView.setLayoutManager(glayoutManager);
			
			recyclerView.addOnItemTouchListener(new OnItemClickListener() {

				@Override
				public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemClick(adapter, view, position);
					
					int photoPos;
					
					// Tapping a photo toggles it; tapping a header selects or clears its section
					// in multi-select mode.
					switch (photoAdapter.getItemViewType(position)) {
					case 2 :
						
                        photoPos = photoAdapter.getData().get(position).data;
						final SelectedPhotos.SelectedPhoto selPhoto = new SelectedPhotos.SelectedPhoto();
						selPhoto.sourceType = sourceType;
        				ImageSources.Photo srcPhoto = null;
        				PhotoStore.PhotoEntry pi = null;
                        
                        if (selPhoto.sourceType == 0) {
                    		pi = PhotoStore.photos.elementAt(photoPos);
                    		selPhoto.photoId = pi.id;
                        } else { 
                        	srcPhoto = SelectedPhotos.sources.elementAt(selPhoto.sourceType).photos.elementAt(photoPos);
                        	selPhoto.photoId = srcPhoto.id;
                        }

						// A selected photo is removed; otherwise a full selection blocks the tap,
						// and anything else is checked before it is added.
						if (SelectedPhotos.contains(SelectedPhotos.selected, selPhoto)) {
							if (selPhoto.sourceType == 0) {
								pi.selected = false;
							} else {
								Objects.requireNonNull(srcPhoto);
							}
							SelectedPhotos.remove(SelectedPhotos.selected, selPhoto);
						} else if (SelectedPhotos.selected.size() == maxSelectCount) {
							showMessageDialog(maxSelectCount+"장의 사진을 선택해 주십시오.");
							return;
						} else {
							// Local sizes get the same lazy load and rotation swap as in
							// BulkSelectTask; remote sizes are set below.
							int width = 0;
							int height = 0;
							if (pi != null) {
								if (pi.width == 0 || pi.height == 0) {
									pi.loadSize();
									pi.orientation = ImageUtils.readOrientation(pi.path);
								}
								width = pi.width;
								height = pi.height;
								int orientation = FileDownloader.getRotation(pi.path);
								if (90 == orientation || 270 == orientation) {
									if (pi.width > pi.height) {
										width = pi.height;
										height = pi.width;
									}
								}
							}
							final String filePath;
							String orgpath;
							String extension;
							long fileSize;
	        				if (selPhoto.sourceType == 0) {
	        					extension = pi.extension;
	        					filePath = pi.path;
	        					fileSize = pi.fileSize;
	        					// A local photo whose stored size is negative fails the format
	        					// check as UNKNOWN.
	        					if (pi.width < 0 || pi.height < 0)
	        						extension = "UNKNOWN";
	        					orgpath = filePath;
	        				} else { 
	        					width = srcPhoto.width;
	        					height = srcPhoto.height;
	        					extension = srcPhoto.extension;
	        					filePath = StoragePaths.sharePlatformDirs[selPhoto.sourceType] + srcPhoto.fileName;
	        					orgpath = srcPhoto.url;
	        					// Remote photos get the limit itself as their size, as in the
	        					// other paths, and are saved under the platform directory.
	        					fileSize = 31457280L;
	        				}
	        				
	        				if (width < 0 || height < 0)
	        					extension = "UNKNOWN";
	        				
							// width becomes the shorter side and height the longer, as in
							// BulkSelectTask.
							if (width > height) {
								int tmp = width;
								width = height;
								height = tmp;
							}
							// The dialog carries the shorter and longer sides, and allowException
							// tells it whether low resolution may be accepted.
							ImageWarningDialog warningDialog = new ImageWarningDialog(SelectMainActivity.this);
							warningDialog.allowException = allowLowResolution;
							if (selPhoto.sourceType == 0)
								warningDialog.fromSns = false;
							else
								warningDialog.fromSns = true;
							warningDialog.minWidth = minWidth;
							warningDialog.minHeight = minHeight;
							warningDialog.imageWidth = width;
							warningDialog.imageHeight = height;
							final PhotoStore.PhotoEntry capturedPi = pi;
							final ImageSources.Photo capturedSrcPhoto = srcPhoto;
							warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								
								@Override
								public void onDismiss(DialogInterface dialog) {
									// Confirming adds the photo; in single-select mode it is
									// returned at once, otherwise its header and the grid are
									// refreshed here, because the tap handler returned before
									// doing so.
									if (((ImageWarningDialog)dialog).confirmed) {
                                        if (selPhoto.sourceType == 0) {
                                        	capturedPi.selected = true;
                                        } else {
                                        	Objects.requireNonNull(capturedSrcPhoto);
                                        }
										SelectedPhotos.selected.add(selPhoto);
										if (maxSelectCount == 1) {
											//	when only one selected
											ImageItem it = new ImageItem();
											if (filePath != null)
												it.path = filePath;
											
											it.id = selPhoto.photoId;
											
											it.prepare();
											returnResult(it);
										} else {
											updateSectionCheck(sectionRows.get(position).count);
											updateAdapter();
										}
									}
								}
							});

							// Checks run in order (format, 13000-pixel side limit, 30 MiB size,
							// minimum size); the first failure shows the dialog for this one photo
							// and leaves selection to its dismissal.
							if (!extension.toLowerCase().equals("jpg") && !extension.toLowerCase().equals("jpeg") && 
									!extension.toLowerCase().equals("png") && !extension.toLowerCase().equals("heic") && !extension.toLowerCase().equals("heif")) {	//	extension check
								warningDialog.paths.add(orgpath);
								warningDialog.reasons.add("PNG");
								warningDialog.singleImage = true;
								warningDialog.show();
								return;
							}
							
							if (width > 13000 || height > 13000) {
								warningDialog.paths.add(orgpath);
								warningDialog.reasons.add("HIGH");
								warningDialog.singleImage = true;
								warningDialog.show();
								return;
							}
							
							if (fileSize > 31457280L) {
								warningDialog.paths.add(orgpath);
								warningDialog.reasons.add("SIZE");
								warningDialog.singleImage = true;
								warningDialog.show();
								return;
							}
							
							// With minWidth 370 and minHeight 760, a 300x900 photo stops here with
							// reason LOW.
							if (width < minWidth || height < minHeight) {
								warningDialog.paths.add(orgpath);
								warningDialog.reasons.add("LOW");
								warningDialog.singleImage = true;
								warningDialog.show();
								return;
							}
							
							// A photo passing every check is added without a dialog.
							if (selPhoto.sourceType == 0)
								pi.selected = true;
							else
								Objects.requireNonNull(srcPhoto);
							SelectedPhotos.selected.add(selPhoto);
							
							// In single-select mode the accepted photo is returned immediately,
							// together with any download it needs.
							if (maxSelectCount == 1) {
								//	when only one selected
								ImageItem it = new ImageItem();
								
								if (filePath != null)
									it.path = filePath;
								
								it.id = selPhoto.photoId;
								
								it.prepare();
								returnResult(it);
							}
						}

						// The tapped row's count is its header's row index, so only that header is
						// rechecked.
						updateSectionCheck(sectionRows.get(position).count);
						
						updateAdapter();
						break;
					case 1 :
						// Header taps do nothing in single-select mode.
						if (maxSelectCount != 1)
							toggleSectionSelection(SelectMainActivity.this, position);
						break;
					}
					
				}

				@Override
				public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
					
				}

				@Override
				public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
					super.onItemLongClick(adapter, view, position);
					
					if (photoAdapter.getItemViewType(position) == 2) {
						// Set by a header long press; the next photo long click is swallowed once
						// and the flag is cleared.
						if (longPressed) {
							longPressed = false;
							return;
						}
						
						int photoPos = photoAdapter.getData().get(position).data;
						
						if (sourceType == 0) {
							PhotoStore.PhotoEntry pi = PhotoStore.photos.elementAt(photoPos);
							if (pi.width == 0 || pi.height == 0) {
								pi.loadSize();
								pi.orientation = ImageUtils.readOrientation(pi.path);
							}
						}
						
						// The zoom viewer gets the current list and the limits; its OK result
						// comes back to onActivityResult under zoomRequestCode.
						Intent intent = new Intent(SelectMainActivity.this, ImageZoomViewerActivity.class);
						intent.putExtra("FromSNS", sourceType);
						intent.putExtra("IMG_COUNT", maxSelectCount);
						intent.putExtra("ImageList", selectedIndexes);
						intent.putExtra("Sel", photoPos);
						intent.putExtra("MIN_WIDTH", minWidth);
						intent.putExtra("MIN_HEIGHT", minHeight);
						
						intent.putExtra("ALLOW_EXCEPTION", allowLowResolution);
						startActivityForResult(intent, zoomRequestCode);
						
					}
				}
			});
			
			// Header long presses arrive through the divider decoration and toggle the section in
			// multi-select mode, like a tap.
			ItemActionListener headerListener = new ItemActionListener() {
				
				@Override
				public void onHeaderClick(View view, int id, int position) {
				}
				
				@Override
				public void onHeaderLongClick(View view, int id, int position) {
					if (maxSelectCount != 1) {
						longPressed = true;
						toggleSectionSelection(SelectMainActivity.this, position);
					}
				}
			};
			
			DividerDecoration.Builder decorationBuilder = new DividerDecoration.Builder(1);
			decorationBuilder.dividerId = R.drawable.divider;
			decorationBuilder.enableDivider = false;
			decorationBuilder.headerClickListener = headerListener;
			recyclerView.addItemDecoration(decorationBuilder.build());
			
			recyclerView.setAdapter(photoAdapter);
		} else {
			photoAdapter.notifyDataSetChanged();
		}
	
		// The counter and selection strip are refreshed on every call, whether or not the adapter
		// was just built.
		updateSelectionInfo();
		
		if (first)
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				
				// load the next Instagram page when the list reaches the bottom
				if (!recyclerView.canScrollVertically(1)) {
					// Reaching the bottom of an Instagram list of more than 23 items loads more;
					// the stored token is read again each time.
					if (sourceType == instagramSource && selectedIndexes.size() > 23) {
						SharedPreferences pref = getSharedPreferences("fenralix_photo",
								MODE_PRIVATE);
						
						instagramToken = pref.getString("account_instagram_session", "");
						
						// The limit grows to the current count plus 100, so each load adds about
						// one more page.
						instagramFetchLimit = selectedIndexes.size() + 100;
						if (!instagramLoading) {
							new InstagramPhotoLoader().execute();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Updates the selected/maximum counter and the horizontal strip of selected photos, whose
	 * remove buttons unselect photos.
	 */
	public final void updateSelectionInfo() {
		
		final HorizontalListView listView = (HorizontalListView)findViewById(R.id.selPhotoListView);
		
		if (findViewById(R.id.txtSelInfo) == null || SelectedPhotos.selected == null)
			return;
		
		TextView infoText = (TextView)findViewById(R.id.txtSelInfo);
		// The text is HTML with two font colors, one for the selected count and one for the
		// maximum.
		StringBuilder sb = new StringBuilder("<font color='#ffc73c'>");
		ImageHelper.appendListSize(SelectedPhotos.selected, sb, "</font>장 / <font color='#ffffff'>");
		CountTextFormatter.appendAndSetText(sb, maxSelectCount, "</font>장", infoText);
		
		// The strip adapter is created once; later calls only notify it.
		if (selectedPhotoAdapter == null) {
			View.OnClickListener removeListener = new View.OnClickListener() {

	            @Override
	            public void onClick(View view) {
	                // Each strip item's tag is its SelectedPhoto; removing it clears the local
	                // flag and rechecks its header when the photo is shown in the current list.
	                SelectedPhotos.SelectedPhoto p = (SelectedPhotos.SelectedPhoto)view.getTag();
	                SelectedPhotos.remove(SelectedPhotos.selected, p);
	                if (p.sourceType == 0) {
	                	PhotoStore.PhotoEntry pi = PhotoStore.getPhoto(p.photoId);
	                	pi.selected = false;
	                	// The photo row at listPosition gives its section, when that row is the
	                	// photo's in the list now shown.
	                	int pos = pi.listPosition;
	                	if (sourceType == 0 && pos < sectionRows.size() && sectionRows.get(pos).itemType == 2
	                			&& PhotoStore.photos.elementAt(sectionRows.get(pos).data) == pi) {
	                		updateSectionCheck(sectionRows.get(pos).count);
	                	}
	                } else {
	                	Objects.requireNonNull(SelectedPhotos.sources.elementAt(p.sourceType).photos.get(p.photoId.intValue()));
	                }

	                updateAdapter();
	            }
	        };
			listView.setAdapter(selectedPhotoAdapter = new SelPhotoAdapter(this, removeListener, displayOptions, imageLoader));
		}
		selectedPhotoAdapter.notifyDataSetChanged();
		
		// Sizing is delayed 300 ms so that the strip has laid out its new items before its width
		// is fitted to 80 dp thumbnails.
		final Handler refreshHandler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
                int thumb = FileDownloader.dpToPx(SelectMainActivity.this, 80.0F);
				ThumbnailLoader.fitListWidth(SelectedPhotos.selected, thumb, listView);
				
				return true;
			}
		});
		
		refreshHandler.sendEmptyMessageDelayed(0, 300);
		
	}
}
