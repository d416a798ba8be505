/*
 * Shows a grid of photos from either the device album (sourceType 0, read through PhotoStore) or
 * another source indexed by sourceType in SelectedPhotos.sources, and lets the user pick up to
 * maxCount of them, checking each pick's extension, portrait-normalized size and file size. The
 * static SelectedPhotos.selected list is the shared record of picks: the grid adapter reads it to
 * draw check overlays, refreshSelectedView mirrors it in a horizontal strip, and device
 * PhotoEntry.selected flags are kept in step with it. onCreate must run first to read the intent
 * extras, size the cells and build photoIndexes before onResume attaches the adapter. Next
 * requires exactly maxCount picks, downloads any remote picks through ImportTask into the
 * per-source directories, and then returns RESULT_OK.
 */
package fenralix.app.pelredor.id;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Objects;

import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import app.upload.ImportWarningDialog;
import app.upload.MessageDialog;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.Glide;

import fenralix.app.R;
import fenralix.app.pelredor.PhotoStore;

public class ImageActivity extends fenralix.app.pelredor.PelreDorBaseActivity implements View.OnClickListener {
	public static final int DEFAULT_SELECTION = 0;

	/**
	 * Maps grid position to an index in PhotoStore.photos for the chosen album, in store order; it
	 * is filled only when sourceType is 0, and its length is the album count at creation time.
	 */
	public int[] photoIndexes;
	public int selectedDirId;
	public PhotoStore.PhotoAlbum selectedAlbum;
	/**
	 * Side length in pixels of each square grid cell, computed in onCreate from the screen width.
	 */
	public int thumbSize;
	public LinearLayout selectedList;
	public ImageAdapter gridAdapter;
	/**
	 * Zero means the device album; other values index both SelectedPhotos.sources and
	 * StoragePaths.sharePlatformDirs.
	 */
	public int sourceType;
	/**
	 * Overridden by the IMG_COUNT extra; a value of 1 switches to single-pick mode, where the
	 * first valid tap finishes the screen and the Next button and bottom strip are hidden.
	 */
	public int maxCount = 1;
	/**
	 * Both limits are compared after the dimensions are swapped so that width holds the shorter
	 * side, so they describe a portrait minimum.
	 */
	public int minWidth = 370;
	public int minHeight = 760;
	public boolean changePhoto = false;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnAllRemoveSelected: {
				// 선택사진에서 모두 제거.
				for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
					SelectedPhotos.SelectedPhoto selPhoto = SelectedPhotos.selected.get(i);
					// Only device photos have a PhotoEntry flag to reset, so other sources are
					// skipped here.
					if (selPhoto.sourceType == 0) {
						PhotoStore.PhotoEntry photoEntry = PhotoStore.getPhoto(selPhoto.photoId);
						photoEntry.selected = false;
					}
				}
				// The list is cleared only after the loop, because the loop reads every entry to
				// find the flags to reset.
				SelectedPhotos.selected.clear();
				refreshSelectedView();
				// Rebinding the grid hides every check overlay, since getView re-tests each cell
				// against the now empty list.
				gridAdapter.notifyDataSetChanged();
				break;
			}
			case R.id.btnAllSelect: {
				// Uses the same count as the adapter's getCount, so the loop visits exactly the
				// cells the grid shows.
				int count = sourceType == 0 ? PhotoStore.countPhotosInAlbum(selectedDirId) : SelectedPhotos.sources.elementAt(sourceType).photoCount;
				// 전체선택.
				if (SelectedPhotos.selected.size() >= maxCount)
					break;
				// Collects one path and one reason per photo that would be rejected; the dialog is
				// shown only when at least one path was added.
				ImportWarningDialog warningDialog = new ImportWarningDialog(this);
				for (int i = 0; i < count; i++) {
					PhotoStore.PhotoEntry photoEntry = null;
					ImageSources.Photo photo = null;
					Long id;
					int width = 0, height = 0, type;
					if (sourceType == 0) {
						photoEntry = PhotoStore.photos.elementAt(photoIndexes[i]);
						id = photoEntry.id;
						width = photoEntry.width;
						height = photoEntry.height;
						type = 0;
					}
					else {
						photo = SelectedPhotos.sources.elementAt(sourceType).photos.get(i);
						id = photo.id;
						width = photo.width;
						height = photo.height;
						type = sourceType;
					}

					// check duplication
					boolean exists = false;
					// A photo counts as already picked only when both its id and its source type
					// match an existing entry.
					for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
						if (SelectedPhotos.selected.get(j).photoId.equals(id) && SelectedPhotos.selected.get(j).sourceType == type) {
							exists = true;
							break;
						}
					}

					if (exists)
						continue;

					// XOR swap puts the smaller side in width; for example, 1000x600 becomes width
					// 600 and height 1000, which passes minWidth 370 and minHeight 760.
					if (width > height) {
						// Swap value
						height ^= width;
						width ^= height;
						height ^= width;
					}

					String ext = sourceType == 0 ? photoEntry.extension : photo.extension;
					String path = sourceType == 0 ? photoEntry.path : photo.url;
					// The checks run in order and the first failure wins: the extension (any
					// extension other than jpg, jpeg or png is tagged "PNG"), then below the
					// minimum, then either side above 13000, then a device file above 30 MiB
					// (31,457,280 bytes).
					if (!(ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg")
							|| ext.toLowerCase().equals("png"))) {
						// invalid file
						warningDialog.paths.add(path);
						warningDialog.reasons.add("PNG");
					}
					else if (width < minWidth || height < minHeight) {
						warningDialog.paths.add(path);
						warningDialog.reasons.add("LOW");
					}
					else if (width > 13000 || height > 13000) {
						warningDialog.paths.add(path);
						warningDialog.reasons.add("HIGH");
					}
					// check file size
					else if (sourceType == 0 && photoEntry.fileSize > 30 * 1024 * 1024) {
						warningDialog.paths.add(photoEntry.path);
						warningDialog.reasons.add("SIZE");
					}
				}
				// When there are warnings, loadSelection runs only after the dialog is dismissed
				// without its cancelled flag set; otherwise it runs at once.
				if (warningDialog.paths.size() > 0) {
					warningDialog.minWidth = minWidth;
					warningDialog.minHeight = minHeight;
					warningDialog.show();
					warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							ImportWarningDialog dlg = (ImportWarningDialog) dialog;
							if (dlg == null)
								return;
							if (dlg.cancelled)
								return;
							loadSelection();
						}
					});
				}
				else {
					loadSelection();
				}
				break;
			}
			case R.id.btnBack:
				onBackPressed();
				break;
			case R.id.btnNext:
				Dialog dlg = null;
				// Next accepts only exactly maxCount picks; zero picks gets its own message before
				// the count check.
				if (SelectedPhotos.selected.size() == 0) {
					dlg = new MessageDialog(this, "사진을 선택해 주십시오.");
					dlg.show();
					return;
				}
				if (SelectedPhotos.selected.size() != maxCount) {
					dlg = new MessageDialog(this, maxCount + "장을 선택해 주십시오.");
					dlg.show();
					return;
				}
				ArrayList<String> url_arr = new ArrayList<>();
				ArrayList<String> path_arr = new ArrayList<>();
				// Import to local, Change activity.
				for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
					SelectedPhotos.SelectedPhoto selPhoto = SelectedPhotos.selected.get(i);
					ImageSources.Photo photo;
					// Device photos are already local files, so only picks from other sources are
					// considered for download.
					if (selPhoto.sourceType != 0) {
						photo = SelectedPhotos.sources.elementAt(selPhoto.sourceType).findPhoto(selPhoto.photoId);
						if (photo == null)
							continue;
						photo.fileName = photo.url.split("\\?")[0].substring(7).replace("/", "_");
						File file = new File(StoragePaths.sharePlatformDirs[selPhoto.sourceType] + photo.fileName);
						// A file already present under that name is not fetched again, so pressing
						// Next a second time does not repeat the download.
						if (FileUtils.exists(file))     // already downloaded.
							continue;
						url_arr.add(photo.url);
						final String path = StoragePaths.sharePlatformDirs[selPhoto.sourceType] + photo.fileName;
						path_arr.add(path);
					}
				}
				// When nothing needs downloading, the screen returns RESULT_OK at once with no
				// transition animation.
				if (url_arr.size() == 0) {
					setResult(RESULT_OK);
					finish();
					overridePendingTransition(0, 0);
				}
				else {
					// start import.
					ImportTask task = new ImportTask();
					// The two lists are parallel: the URL at index i is saved to the path at the
					// same index.
					task.localPaths = path_arr;
					task.remoteUrls = url_arr;
					task.execute();
				}
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new adapter is attached on each resume, so the grid re-reads counts and selection from
		// the shared state.
		GridView grid = (GridView) findViewById(R.id.PhoneImageGrid);
		grid.setAdapter(gridAdapter = new ImageAdapter());
	}

	@Override
	public void onBackPressed() {
		if (selectedAlbum != null) {
			Objects.requireNonNull(selectedAlbum);
		}
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selphoto);

		// The SNS extra picks the photo source; the default of 0 means the device album.
		sourceType = getIntent().getIntExtra("SNS", 0);
		maxCount = getIntent().getIntExtra("IMG_COUNT", maxCount);

		minWidth = getIntent().getIntExtra("MIN_WIDTH", minWidth);
		minHeight = getIntent().getIntExtra("MIN_HEIGHT", minHeight);

		changePhoto = getIntent().getBooleanExtra("CHANGE_PHOTO", changePhoto);
		getIntent().getIntExtra("TYPE_PRODUCT", 0);

		selectedList = (LinearLayout) findViewById(R.id.selPhotoList);

		// Image Adapter
		final int maxCols = getResources().getInteger(R.integer.grid_col_count);
		final int gap = getResources().getDimensionPixelSize(R.dimen.grid_item_spacing);
		final int totalWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Divides the width left after maxCols+1 gaps among the columns; for example, with a width
		// of 1080, 3 columns and a gap of 6, the result is (1080-4*6)/3 = 352.
		thumbSize = (totalWidth - (1 + maxCols) * gap) / maxCols;

		// With the device source, a missing or unknown album id returns early, which leaves
		// photoIndexes null and the buttons without listeners.
		selectedDirId = getIntent().getIntExtra("SEL_DIR_ID", -1);
		if (sourceType == 0) {
			if (selectedDirId < 0)
				return;
			selectedAlbum = PhotoStore.getAlbum(selectedDirId);
			if (selectedAlbum == null)
				return;
			int count = PhotoStore.countPhotosInAlbum(selectedDirId);
			photoIndexes = new int[count];
			// Scans every stored photo once; album members with no known size get their size and
			// orientation loaded here so later size checks see real values.
			for (int i = 0, index = 0, size = PhotoStore.photos.size(); i < size; i++) {
				PhotoStore.PhotoEntry photoEntry = PhotoStore.photos.elementAt(i);
				if (photoEntry.albumId == selectedDirId) {
					if (photoEntry.width == 0 || photoEntry.height == 0) {
						photoEntry.loadSize();
						photoEntry.orientation = ImageUtils.readOrientation(photoEntry.path);
					}
					photoIndexes[index++] = i;
				}
			}
		}

		refreshSelectedView();
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnAllRemoveSelected).setOnClickListener(this);
		findViewById(R.id.btnAllSelect).setOnClickListener(this);

		ImageView imgLoading = (ImageView) findViewById(R.id.imgLoading);
		DrawableImageViewTarget imageViewTarget = new DrawableImageViewTarget(imgLoading);
		Glide.with(this).load(R.raw.loading_icon).into(imageViewTarget);

		// Single-pick mode hides Next and the selection strip, because a valid tap finishes the
		// screen directly.
		if (maxCount == 1) {
			findViewById(R.id.btnNext).setVisibility(View.GONE);
			findViewById(R.id.layoutBottom).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutBottom).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Binds grid cells to photos from the current source and toggles a photo in
	 * SelectedPhotos.selected when its cell is tapped.
	 */
	public class ImageAdapter extends BaseAdapter {
		public LayoutInflater inflater;

		public ImageAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return sourceType == 0 ? PhotoStore.countPhotosInAlbum(selectedDirId) : SelectedPhotos.sources.elementAt(sourceType).photoCount;
		}

		@Override
		public Object getItem(int position) {
			// Cells carry their identity in the view tag instead, so no item object is returned.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.selphoto_item, null);
				// Only newly inflated cells get their size set; a recycled convertView keeps its
				// earlier layout params.
				v.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
			}
			String thumbUrl;
			Long id;

			// A fresh key is made on each bind and stored as the tag, so the click handler always
			// acts on the photo the recycled view shows now.
			SelectedPhotos.SelectedPhoto selPhoto = new SelectedPhotos.SelectedPhoto();
			selPhoto.sourceType = sourceType;

			if (sourceType == 0) {
				PhotoStore.PhotoEntry ph = PhotoStore.photos.elementAt(photoIndexes[position]);
				thumbUrl = "file://" + ph.path;
				id = ph.id;
			}
			else {
				ImageSources.Photo ph = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(position);
				thumbUrl = ph.thumbnailUrl;
				id = ph.id;
			}
			selPhoto.photoId = id;
			try {
				// An OutOfMemoryError from one thumbnail is logged so the rest of the grid still
				// binds.
				imageLoader.displayImage(thumbUrl, (ImageView) v.findViewById(R.id.thumbImage), displayOptions, null);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}

			// The check overlay is visible exactly when the key matches an entry by id and source
			// type.
			if (SelectedPhotos.contains(SelectedPhotos.selected, selPhoto)) {
				// 선택된 사진이면 확인을 보여준다.
				v.findViewById(R.id.disImage).setVisibility(View.VISIBLE);
			}
			else {
				v.findViewById(R.id.disImage).setVisibility(View.GONE);
			}
			v.setTag(selPhoto);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// $id 로 PhotoStore에서 사진을 읽는다.
					PhotoStore.PhotoEntry photoEntry = null;
					ImageSources.Photo photo = null;

					SelectedPhotos.SelectedPhoto selPhoto = (SelectedPhotos.SelectedPhoto) v.getTag();
					if (selPhoto.sourceType == 0) {
						photoEntry = PhotoStore.getPhoto(selPhoto.photoId);
					}
					else {
						photo = SelectedPhotos.sources.elementAt(selPhoto.sourceType).findPhoto(selPhoto.photoId);
					}

					// Tapping a picked photo removes it; tapping an unpicked one tries to add it.
					if (SelectedPhotos.contains(SelectedPhotos.selected, selPhoto)) {
						// 선택된 사진이면 선택 해제한다
						if (selPhoto.sourceType == 0)
							photoEntry.selected = false;
						else
							Objects.requireNonNull(photo);
						// 선택사진 제거.
						v.findViewById(R.id.disImage).setVisibility(View.GONE);
						SelectedPhotos.remove(SelectedPhotos.selected, selPhoto);
						refreshSelectedView();
					}
					else {
						// A full selection blocks new picks until one is removed.
						if (SelectedPhotos.selected.size() == maxCount) {
							// 더 이상 선택할수 없음
							showMessageDialog(maxCount + "장의 사진을 선택해 주십시오.");
							return;
						}
						// 해당한 읽힘지정이면 선택에 추가한다.
						int width = selPhoto.sourceType == 0 ? photoEntry.width : photo.width;
						int height = selPhoto.sourceType == 0 ? photoEntry.height : photo.height;
						String ext = selPhoto.sourceType == 0 ? photoEntry.extension : photo.extension;
						String path = selPhoto.sourceType == 0 ? photoEntry.path : photo.url;

						if (width > height) {
							// Swap value
							height ^= width;
							width ^= height;
							height ^= width;
						}

						if (!(ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg")
								|| ext.toLowerCase().equals("png"))) {
							// invalid file
							ImportWarningDialog warningDialog = new ImportWarningDialog(ImageActivity.this);
							warningDialog.minWidth = minWidth;
							warningDialog.minHeight = minHeight;
							warningDialog.paths.add(path);
							warningDialog.reasons.add("PNG");
							warningDialog.singleImage = true;
							warningDialog.show();
						}
						else if (width < minWidth || height < minHeight) {
							ImportWarningDialog warningDialog = new ImportWarningDialog(ImageActivity.this);
							warningDialog.minWidth = minWidth;
							warningDialog.minHeight = minHeight;
							warningDialog.paths.add(path);
							warningDialog.reasons.add("LOW");
							warningDialog.singleImage = true;
							warningDialog.show();
						}
						else if (width > 13000 || height > 13000) {
							ImportWarningDialog warningDialog = new ImportWarningDialog(ImageActivity.this);
							warningDialog.minWidth = minWidth;
							warningDialog.minHeight = minHeight;
							warningDialog.paths.add(path);
							warningDialog.reasons.add("HIGH");
							warningDialog.singleImage = true;
							warningDialog.show();
						}
						// check file size
						else if (selPhoto.sourceType == 0 && photoEntry.fileSize > 30 * 1024 * 1024) {
							ImportWarningDialog warningDialog = new ImportWarningDialog(ImageActivity.this);
							warningDialog.paths.add(photoEntry.path);
							warningDialog.reasons.add("SIZE");
							warningDialog.singleImage = true;
							warningDialog.show();
						}
						else {
							// 선택사진 추가.
							if (selPhoto.sourceType == 0)
								photoEntry.selected = true;
							else
								Objects.requireNonNull(photo);
							v.findViewById(R.id.disImage).setVisibility(View.VISIBLE);
							// The tag object itself becomes the stored key, so later taps on this
							// cell find it with contains.
							SelectedPhotos.selected.add(selPhoto);
							refreshSelectedView();

							// The screen finishes on the first valid pick only when maxCount is 1
							// and SelectedPhotos.selected holds exactly one photo.
							if (maxCount == 1 && SelectedPhotos.selected.size() == maxCount) {
								ImageActivity.this.setResult(RESULT_OK);
								ImageActivity.this.finish();
								ImageActivity.this.overridePendingTransition(0, 0);
								return;
							}
						}
					}
				}
			});

			return v;
		}
	}

	/**
	 * 앨범 또는 SNS의 사진들중 조건에 맞는 사진들을 선택에 추가한다.
	 */
	public final void loadSelection() {
		// Besides the duplicate check, only the minimum-size and extension rules apply here, not
		// the 13000-pixel or 30 MiB limits; adding stops as soon as the selection reaches
		// maxCount.
		int count = sourceType == 0 ? PhotoStore.countPhotosInAlbum(selectedDirId) : SelectedPhotos.sources.elementAt(sourceType).photoCount;
		for (int i = 0; i < count; i++) {
			SelectedPhotos.SelectedPhoto selPhoto = new SelectedPhotos.SelectedPhoto();
			PhotoStore.PhotoEntry photoEntry = null;
			ImageSources.Photo photo = null;
			int width = 0, height = 0;
			String ext;

			if (sourceType == 0) {
				photoEntry = PhotoStore.photos.elementAt(photoIndexes[i]);
				width = photoEntry.width;
				height = photoEntry.height;
				selPhoto.sourceType = 0;
				selPhoto.photoId = photoEntry.id;
				ext = photoEntry.extension;
			}
			else {
				photo = SelectedPhotos.sources.elementAt(sourceType).photos.get(i);
				width = photo.width;
				height = photo.height;
				selPhoto.sourceType = sourceType;
				selPhoto.photoId = photo.id;
				ext = photo.extension;
			}

			// Photos already picked are skipped, so repeated bulk selects never add duplicates.
			if (SelectedPhotos.contains(SelectedPhotos.selected, selPhoto))
				continue;

			if (width > height) {
				// Swap value
				height ^= width;
				width ^= height;
				height ^= width;
			}
			// 해당한 읽힘지정이면 선택에 추가한다.
			if (width < minWidth || height < minHeight)
				continue;
			if (!(ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg")
					|| ext.toLowerCase().equals("png")))
				continue;
			SelectedPhotos.selected.add(selPhoto);
			if (sourceType == 0)
				photoEntry.selected = true;
			else
				Objects.requireNonNull(photo);
			// Stops as soon as the list reaches maxCount; for example, with maxCount 5 and 2
			// already picked, at most 3 more are added.
			if (SelectedPhotos.selected.size() == maxCount)
				break;
		}
		refreshSelectedView();
		gridAdapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds the strip from scratch on every call: one thumbnail per entry, each followed by a
	 * 3dp divider, plus the counter text and title.
	 */
	public final void refreshSelectedView() {
		try {
			selectedList.removeAllViews();
			View selView;
			LayoutInflater inflater = LayoutInflater.from(this);
			for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
				final SelectedPhotos.SelectedPhoto selPhoto = SelectedPhotos.selected.get(i);
				selView = inflater.inflate(R.layout.selphoto_selitem, null);
				String url;

				if (selPhoto.sourceType == 0) {
					PhotoStore.PhotoEntry ph = PhotoStore.getPhoto(selPhoto.photoId);
					// An entry whose photo can no longer be found gets no thumbnail but stays in
					// the list, so it is still counted in the text below.
					if (ph == null)
						continue;

					url = "file://" + ph.path;
				}
				else {
					ImageSources.Photo ph = SelectedPhotos.sources.elementAt(selPhoto.sourceType).findPhoto(selPhoto.photoId);
					if (ph == null)
						continue;

					url = ph.thumbnailUrl;
				}
				try {
					imageLoader.displayImage(url, (ImageView) selView.findViewById(R.id.thumbImage), displayOptions, null);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}

				selectedList.addView(selView);

				View divider = new View(this);
				divider.setLayoutParams(new ViewGroup.LayoutParams(ImageUtils.dpToPx(this, 3.0F), ViewGroup.LayoutParams.MATCH_PARENT));
				selectedList.addView(divider);
				// Deleting from the strip removes that key and refreshes both the strip and the
				// grid overlays.
				selView.findViewById(R.id.btnSelItemDelete).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SelectedPhotos.remove(SelectedPhotos.selected, selPhoto);
						refreshSelectedView();
						gridAdapter.notifyDataSetChanged();
					}
				});
			}
			((TextView) findViewById(R.id.txtSelInfo)).setText(Html.fromHtml("<font color='#ffc73c'>" + SelectedPhotos.selected.size() + "</font>장 / <font color='#ffffff'>"
					+ maxCount + "</font>장"));

			if (SelectedPhotos.selected.size() > 0)
				((TextView) findViewById(R.id.txtDetailTitle)).setText("사진선택(" + SelectedPhotos.selected.size() + "장)");
			else
				((TextView) findViewById(R.id.txtDetailTitle)).setText("사진선택");
			final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.selScrollView);
			// Scrolling is posted so that it runs after layout measures the new children, bringing
			// the newest pick into view.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(View.FOCUS_RIGHT);
				}
			});
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		((TextView) findViewById(R.id.txtSelInfo)).setText(Html.fromHtml("<font color='#ffc73c'>" + SelectedPhotos.selected.size() + "</font>장 / <font color='#ffffff'>"
				+ maxCount + "</font>장"));

		// The counter, title and scroll are set again outside the try, so they update even when an
		// OutOfMemoryError interrupts the rebuild.
		if (SelectedPhotos.selected.size() > 0)
			((TextView) findViewById(R.id.txtDetailTitle)).setText("사진선택(" + SelectedPhotos.selected.size() + "장)");
		else
			((TextView) findViewById(R.id.txtDetailTitle)).setText("사진선택");
		final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.selScrollView);
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_RIGHT);
			}
		});
	}

	/**
	 * Downloads each URL to its matching local path off the UI thread, counts successes, and in
	 * onPostExecute finishes with RESULT_OK only if every file was saved.
	 */
	public class ImportTask extends AsyncTask<Void, Void, Void> {
		public int importedCount;
		public ArrayList<String> remoteUrls = new ArrayList<String>();
		public ArrayList<String> localPaths = new ArrayList<String>();

		@Override
		public Void doInBackground(Void... params) {
			// Iterates by localPaths, so remoteUrls must hold at least as many entries at the same
			// indices.
			for (int i = 0; i < localPaths.size(); i++) {
				String remotePath = remoteUrls.get(i);
				String localPath = localPaths.get(i);

				URL url;
				InputStream is = null;
				OutputStream os = null;
				try {
					url = new URL(remotePath);
					File file = new File(localPath);
					System.currentTimeMillis();
					URLConnection ucon = url.openConnection();
					is = ucon.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);

					// read whole stream into a growing byte buffer
					androidx.core.util.Preconditions.checkArgumentNonnegative(50, "Buffer capacity");
					// Reads one byte at a time into a buffer that doubles when full; for example,
					// after 120 bytes the buffer has grown 50 to 100 to 200 and length is 120.
					byte[] buffer = new byte[50];
					int length = 0;
					int value;
					while ((value = bis.read()) != -1) {
						int newLength = length + 1;
						if (newLength > buffer.length) {
							byte[] grown = new byte[Math.max(buffer.length << 1, newLength)];
							System.arraycopy(buffer, 0, grown, 0, length);
							buffer = grown;
						}
						buffer[length] = (byte) value;
						length = newLength;
					}

					// Output stream
					os = new FileOutputStream(file);
					// Copies exactly length bytes, so the file gets no trailing zeros from the
					// unused part of the buffer.
					byte[] data = new byte[length];
					if (length > 0)
						System.arraycopy(buffer, 0, data, 0, length);
					os.write(data);
					// The count goes up only after the write and close succeed; the finally block
					// closes the streams when an exception skips this.
					os.close();
					importedCount++;
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (is != null)
							is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						if (os != null)
							os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Any failed file cancels the whole import with a toast and RESULT_CANCELED, even if
			// other files were written.
			if (importedCount != localPaths.size()) {
				Log.e("TEST", "SNS file importing error.");
				Toast.makeText(ImageActivity.this, "SNS 파일다운 오유.", Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(0, 0);
			}
			else {
				// hide progress indicator
				if (findViewById(R.id.layoutLoading) != null)
					findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				
				// Removes pending what=0 messages from the base class handler before leaving the
				// screen.
				loadingHandler.removeMessages(0);
				try {
					setResult(RESULT_OK);
					finish();
					overridePendingTransition(0, 0);
				} catch (OutOfMemoryError e) {
					Toast.makeText(ImageActivity.this, "메모리가 부족하여 정상동작을 진행할수 없습니다.", Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the count starts at zero for each
			// execution.
			importedCount = 0;
			// show progress indicator
			if (findViewById(R.id.layoutLoading) != null)
				findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		}
	}
}
