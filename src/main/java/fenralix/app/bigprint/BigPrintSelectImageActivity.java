/*
 * Lets the user choose the photos for a multi-frame big-print design from the phone gallery or a
 * connected SNS source, checks each photo against its frame's minimum pixel size and the format
 * and size limits, and passes the result to BigPrintMakeProductActivity. The choice is kept in the
 * shared SelectedPhotos.selected list. selectStatus and sizeLimits, indexed by group and slot,
 * record which frames are filled and the minimum width and height each frame needs. Two polling
 * handlers wait for the photo store and the layout. populateGalleryList then opens an album, and
 * sortImages turns imageIndexes into the header-and-tile list that refreshAdapter shows. Tile
 * taps, header taps, select-all and the auto-select task each take the first free slot, validate
 * the photo, and either add it or show a warning dialog whose dismiss callback finishes the
 * choice.
 */
package fenralix.app.bigprint;

import app.search.SelPhotoAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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

import design.DesignCatalog;
import design.DesignData;

import app.upload.ConfirmDialog;
import app.upload.ConfirmDialog3;
import app.upload.ImageWarningDialog;
import app.upload.ImportWarningDialog;
import app.upload.ProgressDialog;

import decoration.DividerDecoration;

import app.aluminum.util.CountTextFormatter;
import app.aluminum.util.ImageHelper;
import app.aluminum.util.LayoutHelper;
import app.aluminum.util.MathHelper;
import app.aluminum.util.ModelNameUtil;
import app.aluminum.util.ThumbnailLoader;
import app.aluminum.util.ViewTextUtil;

import app.net.RequestParam;

import app.net.InstagramApiClient;

import dd.ItemActionListener;

import app.photoframe.model.IntPair;
import app.photoframe.model.SelectableItem;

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

import app.aluminum.util.ProgressTextFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.net.ApiParam;

import app.mivavex.page.ImageItem;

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

import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;

import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import app.config.CountText;
import util.ListFactory;

/**
 * Handles its own buttons through onClick. It relies on inherited members such as selectStatus,
 * imageLoader, displayOptions, selectedPhotoAdapter, reloadPhotos, onGalleryReady and
 * onMainThread. After any change to the selection, callers run refreshAdapter and then
 * updatePreview or updateSelectedStrip, so the grid, the preview and the strip stay in step.
 */
public class BigPrintSelectImageActivity extends PelreDorBaseActivity implements View.OnClickListener {

    /**
     * Caches a remote photo's thumbnail at a local path while the screen is blocked. The applying
     * overlay and its frame animation run, and canSelect stays false until doInBackground returns.
     * Tile taps and the auto-select task start one instance per remote photo they examine.
     */
    public class ImageDownloadTask extends AsyncTask<Void, Void, Void> {
        public String url;
        public String filePath;

        public ImageDownloadTask(String url, String filePath) {
            this.url = url;
            this.filePath = filePath;
        }

        @Override
        public void onPreExecute() {
            // The overlay view is looked up each time and may be absent from the layout. The
            // animation is started whether or not it exists, and it stops itself when the
            // animation view is missing.
            if (findViewById(R.id.applyLayout) != null) findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
            applyingAnimHandler.sendEmptyMessage(0);
            canSelect = false;
        }

        @Override
        public Void doInBackground(Void... voids) {
            // The download is skipped when a file already exists at filePath. Examining the same
            // remote photo again therefore reuses the cached copy instead of fetching it again.
            File file = new File(filePath);
            if (!file.exists())
                FileDownloader.download(url, filePath);
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Hiding the overlay and removing message 0 ends the applyingAnimHandler chain started
            // in onPreExecute. Without the removeMessages call, the handler would keep posting
            // itself every 100 ms.
            if (findViewById(R.id.applyLayout) != null) findViewById(R.id.applyLayout).setVisibility(View.GONE);
            applyingAnimHandler.removeMessages(0);
            // Only products with more than one photo show a preview image. The preview is redrawn
            // after each finished download for them, and single-photo products skip the redraw.
            if (requiredCount > 1) {
                updatePreview();
            }
            // This pairs with the false set in onPreExecute. The grid's tile-tap handler returns
            // early while canSelect is false, so no second selection can start during a download.
            canSelect = true;
        }

    }

    /**
     * Auto-selects the children of one date section, pendingGroup, in the background, one
     * pendingCount step per child. A low-resolution photo stops the loop so the user can be asked.
     * The dialog's dismiss listener then starts a fresh task that carries on from the next child,
     * so one section may take several task runs.
     */
    public class AutoSelectTask extends AsyncTask<Void, Void, Void> {
        public ImageWarningDialog selectionDialog;

        @Override
        public void onPreExecute() {
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            // The warning dialog is built here because onPreExecute runs on the main thread.
            // doInBackground only fills in its fields, and onPostExecute shows it when
            // pendingPhoto was set. fromSns is false and pendingPhoto null until a low-resolution
            // photo is staged.
            selectionDialog = new ImageWarningDialog(BigPrintSelectImageActivity.this);
            selectionDialog.fromSns = false;
            selectionDialog.pendingPhoto = null;
            selectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ImageWarningDialog warningDialog = (ImageWarningDialog) dialog;
                    // On confirm, the photo the background loop stopped on is added at the first
                    // free slot and always flagged low resolution. The loop only stages a photo in
                    // the dialog for the LOW case.
                    if (warningDialog.confirmed) {

                        // Scans groups, then slots, for the first false entry in selectStatus. If
                        // every slot is filled nothing is found, and group 0, slot 0 is used by
                        // default. The same scan appears in doInBackground, in the tile tap
                        // handler and in selectImages.
                        int groupIndex = 0;
                        int slotIndex = 0;
                        boolean bFind = false;
                        for (int i = 0; i < selectStatus.size(); i++) {
                            for (int j = 0; j < selectStatus.get(i).size(); j++) {
                                if (!selectStatus.get(i).get(j)) {
                                    groupIndex = i;
                                    slotIndex = j;
                                    bFind = true;
                                    break;
                                }
                            }
                            if (bFind) break;
                        }

                        PhotoEntry entry = warningDialog.pendingPhoto;
                        entry.selected = true;
                        SelectedPhotos.SelectedPhoto sel = new SelectedPhotos.SelectedPhoto();
                        sel.sourceType = sourceType;
                        sel.photoId = entry.id;
                        sel.lowResolution = true;
                        sel.page = groupIndex;
                        sel.slot = slotIndex;
                        SelectedPhotos.selected.add(sel);
                        selectStatus.get(groupIndex).set(slotIndex, true);

                        // Choosing apply-to-all sends the rest of this section through the
                        // keepAutoSelecting branch of doInBackground. That branch accepts
                        // low-resolution photos silently, flags them, and skips photos failing a
                        // hard limit without asking.
                        if (warningDialog.applyToAll) // 자동 선택 유지
                            keepAutoSelecting = true;
                        else
                            keepAutoSelecting = false;
                    }
                    // The staged photo counts as handled whether it was confirmed or not. A new
                    // task instance then continues with the next child, because an AsyncTask
                    // instance can only be executed once.
                    pendingCount--;
                    new AutoSelectTask().execute();
                }
            });
        }

        @Override
        public Void doInBackground(Void... voids) {

            // A selection that is already full ends the run at once. onPostExecute then finalizes
            // the section, because selected.size() equals requiredCount.
            if (SelectedPhotos.selected.size() == requiredCount) {
                return null;
            }
            // pendingCount counts down the children still to handle, so selectedIndices.size() -
            // pendingCount walks them in order. With 5 children, pendingCount 5 reads index 0, and
            // pendingCount 2 reads index 3.
            while (pendingCount > 0) {
                int position = pendingGroup.selectedIndices.get(pendingGroup.selectedIndices.size() - pendingCount);

                // The child's display position leads to its data, which is the index into
                // PhotoStore.photos for the gallery or into the current source's photos otherwise.
                int imageIndex = adapter.getData().get(position).data;
                PhotoEntry entry = null;
                ImageSources.Photo photo = null;
                SelectedPhotos.SelectedPhoto sel = new SelectedPhotos.SelectedPhoto();
                sel.sourceType = sourceType;
                if (sourceType == 0) {
                    entry = PhotoStore.photos.elementAt(imageIndex);
                    sel.photoId = entry.id;
                } else {
                    photo = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(imageIndex);
                    sel.photoId = photo.id;
                }
                // A photo already in the selection, matched by sourceType and photoId, is just
                // counted off.
                if (SelectedPhotos.indexOf(SelectedPhotos.selected, sel) >= 0) {
                    pendingCount--;
                    continue;
                }

                // Gallery entries read their size lazily. A zero width or height means the size
                // has not been loaded, so it is read now along with the stored orientation.
                if (entry.width == 0 || entry.height == 0) {
                    entry.loadSize();
                    entry.orientation = ImageUtils.readOrientation(entry.path);
                }
                int width = entry.width;
                int height = entry.height;
                // For a 90 or 270 degree rotation, a size stored as landscape is swapped so width
                // and height describe the photo as it is shown. For example, a 4000x3000 entry
                // with rotation 90 is checked as 3000x4000.
                int rotation = FileDownloader.getRotation(entry.path);
                if (90 == rotation || 270 == rotation) {
                    if (entry.width > entry.height) {
                        width = entry.height;
                        height = entry.width;
                    }
                }

                String extension;
                String filePath;
                long fileSize;
                if (sel.sourceType == 0) {
                    if (entry.width == 0 || entry.height == 0) {
                        entry.loadSize();
                        entry.orientation = ImageUtils.readOrientation(entry.path);
                    }
                    extension = entry.extension;
                    filePath = entry.path;
                    fileSize = entry.fileSize;
                } else {
                    width = photo.width;
                    height = photo.height;
                    extension = photo.extension;
                    String tempFileName = StoragePaths.sharePlatformDirs[sel.sourceType] + photo.fileName;
                    filePath = photo.url;

                    // A remote photo starts a thumbnail download into its platform directory. Its
                    // fileSize is pinned to the 31457280 limit (30 × 1024 × 1024), and the size
                    // test only rejects larger values, so remote photos never fail that test.
                    ImageDownloadTask task = new ImageDownloadTask(photo.thumbnailUrl, MathHelper.concat(tempFileName, "_.jpg"));
                    task.execute();
                    fileSize = 31457280L;
                }

                // A negative dimension forces the extension to UNKNOWN, which makes the format
                // test below reject the photo.
                if (width < 0 || height < 0)
                    extension = "UNKNOWN";

                int groupIndex = 0;
                int slotIndex = 0;
                boolean bFind = false;
                for (int i = 0; i < selectStatus.size(); i++) {
                    for (int j = 0; j < selectStatus.get(i).size(); j++) {
                        if (!selectStatus.get(i).get(j)) {
                            groupIndex = i;
                            slotIndex = j;
                            bFind = true;
                            break;
                        }
                    }
                    if (bFind) break;
                }
                // The minimum size comes from the slot this photo would fill. Frames with
                // different box sizes therefore get different thresholds.
                int minWidth = sizeLimits.get(groupIndex).get(slotIndex).first;
                int minHeight = sizeLimits.get(groupIndex).get(slotIndex).second;

                // After apply-to-all, photos in an accepted format that stay within 13000 pixels
                // per side and the byte limit are added without a dialog and flagged lowResolution
                // when under the slot minimum; the others are skipped. The add and the slot
                // marking are posted to the main thread through onMainThread.
                if (keepAutoSelecting) { // 자동 선택 유지
                    if ((extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg") || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic") || extension.toLowerCase().equals("heif"))
                            && width <= 13000 && height <= 13000 && fileSize <= 31457280L) {

                        if (sel.sourceType == 0) {
                            entry.selected = true;
                        } else {
                            Objects.requireNonNull(photo);
                        }

                        if (width < minWidth || height < minHeight)
                            sel.lowResolution = true;

                        sel.page = groupIndex;
                        sel.slot = slotIndex;
                        onMainThread(() -> {
                        SelectedPhotos.selected.add(sel);
                        selectStatus.get(sel.page).set(sel.slot, true);
                        });
                        --pendingCount;
                        if (SelectedPhotos.selected.size() == requiredCount) {
                            break;
                        }
                        continue;
                    } else {
                        --pendingCount;
                        continue;
                    }
                }

                // Outside apply-to-all these are hard rules: the extension must be jpg, jpeg, png,
                // heic or heif in any case, each side at most 13000 pixels, and the size at most
                // the byte limit. A photo failing any rule is skipped without a dialog.
                if (!(extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg") || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic") || extension.toLowerCase().equals("heif"))
                        || width > 13000 || height > 13000 || fileSize > 31457280L) {
                    --pendingCount;
                    continue;
                }

                // The first low-resolution photo is staged in the dialog with its size, the slot
                // minimum and its path, and the loop breaks without decrementing pendingCount. The
                // dismiss listener counts the photo off afterwards and resumes from the next
                // child.
                if (width < minWidth || height < minHeight) {
                    selectionDialog.pendingPhoto = entry;
                    selectionDialog.minWidth = minWidth;
                    selectionDialog.minHeight = minHeight;
                    selectionDialog.imageWidth = width;
                    selectionDialog.imageHeight = height;
                    selectionDialog.paths.add(filePath);
                    selectionDialog.reasons.add("LOW");
                    break;
                }

                // Photos that pass every check are added directly. Gallery entries also get their
                // selected flag set so other views can show them as chosen.
                if (sel.sourceType == 0) {
                    entry.selected = true;
                } else {
                    Objects.requireNonNull(photo);
                }

                if (width < minWidth || height < minHeight)
                    sel.lowResolution = true;

                sel.page = groupIndex;
                sel.slot = slotIndex;
                onMainThread(() -> {
                SelectedPhotos.selected.add(sel);
                selectStatus.get(sel.page).set(sel.slot, true);
                });
                --pendingCount;

                if (SelectedPhotos.selected.size() == requiredCount) {
                    break;
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // The loading view is hidden, and the staged dialog, if any, is shown. Its dismissal
            // starts the next task.
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            loadingHandler.removeMessages(0);
            if (selectionDialog.pendingPhoto != null)
                selectionDialog.show();
            // The section's header, grid and strip are refreshed only when the run is finished,
            // that is when no children remain or the selection is full. A run paused for a dialog
            // leaves them as they are.
            if (pendingCount == 0 || SelectedPhotos.selected.size() == requiredCount) {
                keepAutoSelecting = false;
                // A gallery tile's count field holds its header's position in displayItems, and
                // updateGroupChecked expects that position as its argument.
                updateGroupChecked(displayItems.get(pendingGroup.selectedIndices.get(0)).count);
                refreshAdapter();
                updateSelectedStrip();
            }
        }
    }

    /**
     * In the background, fetches the signed-in account's Instagram images page by page into
     * parallel lists of ids, URLs, widths, heights and dates, up to instagramFetchLimit entries.
     * On the main thread it then rebuilds the Instagram source list and re-sorts the grid. A
     * failure anywhere ends the screen.
     */
    public class InstagramMediaTask extends AsyncTask<URL, Integer, Long> {

        public boolean bSuccess = true;
        public ProgressDialog progressDialog = null;

        @Override
        public void onPreExecute() {
            // instagramLoading stops the scroll listener from starting a second task. Only a
            // successful onPostExecute clears it again.
            instagramLoading = true;
            try {
                progressDialog = new ProgressDialog(BigPrintSelectImageActivity.this);
                progressDialog.show();
            } catch (Exception ex) {
            }
        }

        @Override
        public Long doInBackground(URL... urls) {

            int mediaCount = 0;
            try {
                ArrayList<RequestParam> requestParams = new ArrayList<RequestParam>();
                RequestParam requestParam;

                InstagramApiClient apiClient = new InstagramApiClient(instagramSession);
                // The first request asks for the profile fields, and only media_count is kept. It
                // caps how far the paging below goes.
                requestParam = new ApiParam("fields", "account_type,id,media_count,username");
                requestParams.add(requestParam);
                String profileMedia = apiClient.request("GET", "/me", requestParams);
                if (!profileMedia.equals("")) {
                    JSONTokener profile = new JSONTokener(profileMedia);
                    JSONObject profileObject = (JSONObject) profile.nextValue();
                    if (profileObject.has("id")) {
                        profileObject.getString("id");
                    }

                    if (profileObject.has("media_count")) {
                        mediaCount = profileObject.getInt("media_count");
                    }
                }

                requestParams.clear();
                // Posts are requested 100 per page, with the fields the parser reads below,
                // including each carousel's children with their id, URL and type.
                String fetchLimit = String.valueOf(100);
                requestParam = new ApiParam("limit", fetchLimit);
                requestParams.add(requestParam);
                requestParam = new ApiParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}");
                requestParams.add(requestParam);

                apiClient = new InstagramApiClient(instagramSession);
                String postList = apiClient.request("GET", "/me/media", requestParams);
                postList = postList.replace("\n", "");
                postList = postList.replace("\r", "");

                Boolean bContinue = false;
                do {
                    if (!postList.equals("")) {
                        postList = postList.replace("\n", "");
                        postList = postList.replace("\r", "");
                        JSONObject postObject = null;

                        JSONArray posts = null;
                        try {
                            JSONTokener postTok = new JSONTokener(postList);
                            postObject = (JSONObject) postTok.nextValue();
                        } catch (Exception ex1) {
                        }

                        JSONObject paging = null;
                        if (postObject != null)
                            paging = postObject.optJSONObject("paging");

                        // The next page is fetched before this page's posts are parsed. postObject
                        // already holds the current page, so the parse below still reads the page
                        // just received.
                        if (paging != null && paging.has("next")) {
                            bContinue = true;
                            String cursor = paging.getString("next");
                            postList = FileDownloader.fetchString(BigPrintSelectImageActivity.this, cursor);
                        } else {
                            bContinue = false;
                        }

                        int count = 0;
                        if (postObject != null) {
                            posts = postObject.getJSONArray("data");
                            count = posts.length();
                        }

                        // Posts are read until the URL list reaches instagramFetchLimit. The
                        // scroll listener raises that limit to load more on the next run.
                        if (instagramMediaUrls.size() < instagramFetchLimit && posts != null) {
                            for (int i = 0; i < count && instagramMediaUrls.size() < instagramFetchLimit; i++) {
                                String id = posts.getJSONObject(i).getString("id");
                                // A known id is skipped and the rest of this page is read. The
                                // do/while moves on while a next page exists, and every run starts
                                // again from the first page.
                                if (instagramMediaIds.contains(id)) {
                                    continue;
                                }

                                JSONObject post = posts.getJSONObject(i);
                                // An IMAGE post adds one entry to each parallel list. A URL that
                                // is already collected ends this page's loop.
                                if (post.getString("media_type").equals("IMAGE")) {

                                    String mediaUrl = post.getString("media_url");
                                    if (instagramMediaUrls.contains(mediaUrl))
                                        break;
                                    instagramMediaUrls.add(mediaUrl);
                                    // Only the image header is decoded, to read its width and
                                    // height. An unreadable image throws here, and the task is
                                    // reported as failed.
                                    int[] imageSize = ImageUtils.readImageSize(mediaUrl);
                                    int width = imageSize[0];
                                    instagramWidths.add(width);
                                    int height = imageSize[1];
                                    instagramHeights.add(height);
                                    instagramImageUrls.add(mediaUrl);

                                    String timestamp = post.getString("timestamp");
                                    // The timestamp is parsed with the pattern
                                    // yyyy-MM-dd'T'HH:mm:ssZ and stored as yyyy.MM.dd, the date
                                    // text shown with the photo.
                                    Date creation = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp);
                                    String date = new SimpleDateFormat("yyyy.MM.dd").format(creation);
                                    instagramDates.add(date);

                                    id = post.getString("id");
                                    instagramMediaIds.add(id);
                                } else if (post.getString("media_type").equals("CAROUSEL_ALBUM")) { // Multiple photos
                                    String timestamp = post.getString("timestamp");
                                    Date creation = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(timestamp);
                                    String date = new SimpleDateFormat("yyyy.MM.dd").format(creation);
                                    id = post.getString("id");

                                    if (post.has("children")) {
                                        JSONArray children = post.getJSONObject("children").getJSONArray("data");
                                        for (int j = 0; j < children.length() && instagramMediaUrls.size() < instagramFetchLimit; j++) {
                                            JSONObject item = children.getJSONObject(j);
                                            item.getString("id");
                                            if (item.getString("media_type").equals("IMAGE")) {
                                                String mediaUrl = item.getString("media_url");
                                                if (instagramMediaUrls.contains(mediaUrl))
                                                    break;
                                                instagramMediaUrls.add(mediaUrl);
                                                int[] imageSize = ImageUtils.readImageSize(mediaUrl);
                                                int width = imageSize[0];
                                                instagramWidths.add(width);
                                                int height = imageSize[1];
                                                instagramHeights.add(height);
                                                instagramImageUrls.add(mediaUrl);

                                                instagramDates.add(date);
                                                instagramMediaIds.add(id + "_" + j);
                                            }

                                        }
                                    }

                                }
                            }
                        }

                    } else {
                        bContinue = false;
                    }
                }
                while (instagramMediaUrls.size() < instagramFetchLimit && instagramMediaUrls.size() < mediaCount && bContinue);
            } catch (Exception e) {
                // Any exception, including a failed parse or a failed size read, marks the task as
                // failed. onPostExecute then shows a message and closes the screen.
                bSuccess = false;
                e.printStackTrace();
            }
            return 0L;
        }

        @Override
        public void onProgressUpdate(Integer... values) {

        }

        @Override
        public void onPostExecute(Long result) {

            try {
                if (progressDialog != null)
                    progressDialog.dismiss();

                if (!bSuccess) {
                    Toast.makeText(BigPrintSelectImageActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    if (instagramMediaUrls == null) {
                        Log.d("Instagram", "No Photos Available");
                    } else {
                        // The source list is rebuilt from scratch, and each photo's id equals its
                        // index. updatePreview, openMakeProduct and the strip's unselect handler
                        // rely on this by using photoId as the index into photos.
                        SelectedPhotos.sources.elementAt(TAB_INSTAGRAM).photos.clear();
                        SelectedPhotos.sources.elementAt(TAB_INSTAGRAM).photoCount = instagramMediaUrls.size();
                        for (int i = 0; i < instagramMediaUrls.size(); i++) {
                            Log.d("Instagram", "URL:" + instagramMediaUrls.get(i));
                            ImageSources.Photo photo = new ImageSources.Photo();
                            photo.id = i;
                            photo.mediaId = instagramMediaIds.get(i);
                            photo.url = instagramMediaUrls.get(i);
                            photo.url = instagramImageUrls.get(i);
                            photo.thumbnailUrl = instagramImageUrls.get(i);
                            // fileName is the URL without its query, minus its first seven
                            // characters, with slashes turned into underscores. For an https URL
                            // with host h and path p/q.jpg, the text after dropping seven
                            // characters is /h/p/q.jpg, which becomes _h_p_q.jpg. The extension is
                            // the text after the last dot, here jpg.
                            photo.fileName = photo.url.split("\\?")[0];
                            photo.fileName = photo.fileName.substring(7);
                            photo.fileName = photo.fileName.replace("/", "_");
                            photo.extension = photo.url.split("\\?")[0];
                            photo.extension = photo.extension.substring(photo.extension.lastIndexOf(".") + 1);
                            photo.width = instagramWidths.get(i);
                            photo.height = instagramHeights.get(i);
                            photo.date = instagramDates.get(i);
                            SelectedPhotos.sources.elementAt(TAB_INSTAGRAM).photos.add(photo);
                        }
                        // imageIndexes is rebuilt from the current tab's list and sorted, so the
                        // grid shows the newly fetched photos.
                        imageIndexes.clear();
                        for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                            imageIndexes.add(i);
                        }
                        sortImages(0);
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

    /**
     * Layout of the design being filled. onCreate reads frames.get(i) for each of the
     * requiredCount frames, and updatePreview renders it, so it must be set before this activity
     * is created.
     */
    public static DesignPage printSpec;
    /**
     * Product settings passed in as the BigPrint extra. pageCount gives requiredCount, orientation
     * steers the size limits and the back navigation, and openMakeProduct appends the chosen
     * photos to its photos list.
     */
    public DesignData printProduct;

    /**
     * Tab numbers double as sourceType values and as indexes into SelectedPhotos.sources and
     * StoragePaths.sharePlatformDirs; 0 is the phone gallery.
     */
    public int TAB_KAKAO = 1;
    public int TAB_GOOGLE = 2;
    public int TAB_FACEBOOK = 3;
    public int TAB_INSTAGRAM = 4;
    /**
     * Request codes for startActivityForResult. onActivityResult matches on them to tell a
     * zoom-viewer result from the four login results.
     */
    public int REQUEST_GALLERY_ZOOM = 10;
    public int REQUEST_KAKAO_LOGIN = 21;
    public int REQUEST_GOOGLE_LOGIN = 22;
    public int REQUEST_FACEBOOK_LOGIN = 23;
    public int REQUEST_INSTAGRAM_LOGIN = 24;
    /**
     * Grid adapter over displayItems. It is created once by refreshAdapter and only notified
     * afterwards, so displayItems must be changed in place rather than replaced.
     */
    public BaseHeaderAdapter<SelectableItem<Integer>> adapter;
    public int sourceType = 0;
    /**
     * Flat list of header and tile items shown in the grid. A tile's data is an index into
     * PhotoStore.photos or into the current source's photos. A gallery tile also stores its
     * header's position, which is read back as count.
     */
    public List<SelectableItem<Integer>> displayItems = new ArrayList<>();

    public int sortOption = 0;
    /**
     * Labels for sort modes 0 and 1, shown in the sort dialog. The position chosen becomes
     * sortOption.
     */
    public String[] sortOptionNames = new String[] {"생성일 최신순", "생성일 오래된순"};

    public LinearLayout galleryListLayout;
    public LinearLayout loadingLayout;
    public LinearLayout snsBottomLayout;
    public LinearLayout bottomLayout;
    public RelativeLayout subPhoneLayout;
    public RelativeLayout imageLayout;
    public RelativeLayout previewLayout;
    public RelativeLayout previewToggleButton;
    public ImageView previewImage;
    public TextView titleText;
    public RecyclerView recyclerView;

    /**
     * Number of photos the product needs, one per frame and one per slot in selectStatus and
     * sizeLimits. A value of 1 switches on the flow that opens the product as soon as the photo is
     * chosen.
     */
    public int requiredCount;
    /**
     * How many candidates selectImages walks. It is set from the current album or source before a
     * walk starts.
     */
    public int candidateCount;

    /**
     * Positions into PhotoStore.photos for the chosen album, or into the current source's photos.
     * sortImages reorders them in place.
     */
    public ArrayList<Integer> imageIndexes = new ArrayList<>(); // 현재 갤러리 사진 인덱스
    public boolean previewExpanded = true; // 미리보기 펼치기
    /**
     * Minimum pixel width (first) and height (second) per group and slot, parallel to
     * selectStatus. onCreate fills a single group.
     */
    public ArrayList<ArrayList<IntPair>> sizeLimits = new ArrayList<ArrayList<IntPair>>();
    /**
     * Position in imageIndexes that the one-at-a-time select-all walk is examining. Dialog
     * callbacks read and advance it.
     */
    public int currentIndex = 0;

    /**
     * Album chosen in the album list, or -1 for all photos, taken from the tag of the clicked row.
     */
    public int selectedGalleryId;
    public PhotoAlbum currentGallery;

    public boolean canSelect = true; // download 중에는 선택불가
    /**
     * Makes the first populateGalleryList run open the all-photos row. Later runs reopen whichever
     * album was chosen.
     */
    public boolean firstLoad = true;
    /**
     * True while the source and album chooser is shown instead of the grid.
     */
    public boolean snsPanelOpen = false;

    /**
     * Set by a header long-press, which also fires a tile long-press callback. That next tile
     * long-press only clears the flag instead of opening the zoom viewer.
     */
    public boolean longPressMode = false;
    /**
     * Section being auto-selected by AutoSelectTask and the number of its children still to
     * handle.
     */
    public SelectableItem<Integer> pendingGroup;
    public int pendingCount = 0;
    /**
     * Set when a warning dialog's apply-to-all was chosen. Later photos in the same run are then
     * accepted or skipped without dialogs. Each run clears it when it ends, and new runs start
     * with it off.
     */
    public boolean keepAutoSelecting = false;
    /**
     * Skips the reload on the first onResume. That resume follows onCreate, whose loading handlers
     * already load the photos.
     */
    public boolean initialResume = true;

    /**
     * Upper bound on Instagram entries to collect. Each scroll to the end sets it to 100 more than
     * the number of photos shown.
     */
    public int instagramFetchLimit = 96;
    public Boolean instagramLoading = false;
    public String instagramSession = "";
    /**
     * Parallel lists filled by InstagramMediaTask, where index i in each list describes the same
     * image. They persist across runs, so ids and URLs already collected are skipped.
     */
    public ArrayList<String> instagramMediaIds = new ArrayList<>();
    public ArrayList<String> instagramMediaUrls = new ArrayList<>();
    public ArrayList<String> instagramImageUrls = new ArrayList<>();
    public ArrayList<String> instagramDates = new ArrayList<>();
    public ArrayList<Integer> instagramHeights = new ArrayList<>();
    public ArrayList<Integer> instagramWidths = new ArrayList<>();

    /**
     * Layout params for visible tiles, and a 0x0 set that collapses tiles of hidden gallery
     * entries so they take no grid space.
     */
    public final RecyclerView.LayoutParams imageLayoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    public final RecyclerView.LayoutParams hiddenLayoutParams = new RecyclerView.LayoutParams(0, 0);
    public final Handler layoutWaitHandler;
    public final Handler loadingHandler;

    public Handler applyingAnimHandler;

    public BigPrintSelectImageActivity() {
        // Second loading stage: re-posts itself every 50 ms until imageLayout has been measured.
        // It then loads the photos and builds the album list, which opens an album and fills the
        // grid. Finally it hides the loading view and calls onGalleryReady.
        layoutWaitHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (imageLayout.getWidth() <= 0) {
                    BigPrintSelectImageActivity.this.layoutWaitHandler.sendEmptyMessageDelayed(0, 50L);
                } else {
                    reloadPhotos();
                    populateGalleryList();
                    loadingHandler.removeMessages(0);
                    loadingLayout.setVisibility(View.GONE);
                    onGalleryReady();
                }
                return true;
            }
        });

        // First loading stage, started by onCreate: polls every 50 ms until the base activity's
        // loadedPhotoCount reaches totalPhotoCount, then hands over to layoutWaitHandler.
        loadingHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (PelreDorBaseActivity.loadedPhotoCount != PelreDorBaseActivity.totalPhotoCount) {
                    BigPrintSelectImageActivity.this.loadingHandler.sendEmptyMessageDelayed(0, 50);
                } else {
                    BigPrintSelectImageActivity.this.layoutWaitHandler.sendEmptyMessage(0);

                }
                return true;
            }
        });

        // Frame animation for the applying overlay. Each message shows the next of twelve frames
        // and posts another message 100 ms later. The chain stops on removeMessages(0) or when
        // imgApplying is missing.
        applyingAnimHandler = new Handler() {

            private int idx = 0;

            @Override
            public void handleMessage(Message msg) {
                if (findViewById(R.id.imgApplying) == null) return;
                // idx is advanced before the switch, so the first frame shown is copying_02. After
                // copying_12, idx wraps to 0 and copying_01 follows.
                idx++;
                if (idx == 12) idx = 0;
                switch (idx) {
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
                }
                applyingAnimHandler.sendEmptyMessageDelayed(0, 100);
            }
        };
    }

    /**
     * Handles a header tap. A checked header unselects all its children. An unchecked header
     * starts AutoSelectTask for them unless the selection is already full. Single-photo products
     * never reach here, because both header callers check requiredCount.
     */
    public static void toggleGroupSelection(BigPrintSelectImageActivity activity, int itemPosition) {
        SelectableItem<Integer> headerItem = activity.adapter.getData().get(itemPosition);
        if (headerItem.selectedIndices.size() == 0) return;

        if (headerItem.checked) { // 섹션을 포함한 사진들이 이미 선택된 상태인 경우
            headerItem.checked = false;
            PhotoEntry entry = null;
            ImageSources.Photo photo = null;
            // A header's children sit in the positions right after it. A header at 10 with 3
            // children covers tiles 11, 12 and 13.
            for (int i = itemPosition + 1; i <= itemPosition + headerItem.selectedIndices.size(); i++) {
                int imageIndex = activity.adapter.getData().get(i).data;
                Long photoID;
                int index = -1;
                if (activity.sourceType == 0) { // PhoneGallery
                    entry = PhotoStore.photos.elementAt(imageIndex);
                    photoID = entry.id;
                } else {
                    photo = SelectedPhotos.sources.elementAt(activity.sourceType).photos.elementAt(imageIndex);
                    photoID = photo.id;
                }
                // Entries match on photoId and sourceType together, so an id from another source
                // does not count as the same photo.
                for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                    if (SelectedPhotos.selected.get(j).photoId.equals(photoID) && SelectedPhotos.selected.get(j).sourceType == activity.sourceType) {
                        index = j;
                        break;
                    }
                }
                // Children that are not in the selection are left as they are.
                if (index < 0) continue;

                SelectedPhotos.SelectedPhoto removeItem = SelectedPhotos.selected.get(index);
                if (removeItem.sourceType == 0)
                    entry.selected = false;
                else {
                    Objects.requireNonNull(photo);
                }
                SelectedPhotos.remove(SelectedPhotos.selected, removeItem);
                // Freeing the slot lets the next selection reuse it. Each removed child also
                // redraws the preview or strip, whichever is showing.
                activity.selectStatus.get(removeItem.page).set(removeItem.slot, false);
                activity.refreshAdapter();

                if (activity.previewExpanded)
                    activity.updatePreview();
                else
                    activity.updateSelectedStrip();
            }

            activity.refreshAdapter();
        } else { // 섹션을 포함한 사진들이 모두 선택되지 않은 상태인 경우
            // A full selection shows the required-count message instead of adding more photos.
            if (SelectedPhotos.selected.size() == activity.requiredCount) {
                activity.showMessageDialog(activity.requiredCount + "장의 사진을 선택해 주십시오.");
            } else if (SelectedPhotos.selected.size() < activity.requiredCount) {
                if (headerItem.selectedIndices.size() == 0) return;
                activity.pendingGroup = headerItem;
                // pendingCount starts at the child count and AutoSelectTask counts it down.
                // Apply-to-all from an earlier run is cleared first, so the user is asked again
                // about low-resolution photos.
                activity.pendingCount = headerItem.selectedIndices.size(); // 현재 섹션에 해당한 사진들을 자동선택하기 위한 변수
                activity.keepAutoSelecting = false; // "자동 선택 유지" 설정해제
                activity.new AutoSelectTask().execute();
            }
        }
    }

    /**
     * On the first call, creates the adapter, layout manager, tap and long-press handling, header
     * decoration and scroll listener. Later calls only notify the adapter. Products with more than
     * one photo also redraw the preview on every call.
     */
    public final void refreshAdapter() {
        boolean first = adapter == null;
        if (adapter == null) {

            adapter = new BaseHeaderAdapter(displayItems) {
                @Override
                public void addItemTypes() {
                    addItemType(BaseHeaderAdapter.TYPE_HEADER, R.layout.item_pinned_header);
                    addItemType(BaseHeaderAdapter.TYPE_DATA, R.layout.item_data);
                }

                @Override
                public void convert(BaseViewHolder holder, Object obj) {

                    SelectableItem<Integer> item = (SelectableItem<Integer>) obj;
                    Integer imageIndex = -1;
                    int viewType = holder.getItemViewType();

                    switch (viewType) {
                        case BaseHeaderAdapter.TYPE_HEADER:

                            // Single-photo products hide the header's select-all circle, matching
                            // header taps being ignored for them. Otherwise the circle shows the
                            // header's checked state.
                            if (requiredCount == 1) {
                                holder.getView(R.id.imgAll).setVisibility(View.GONE);
                            } else {
                                if (item.checked) {
                                    holder.setImageResource(R.id.imgAll, R.drawable.circle_check_on_new_1);
                                } else {
                                    holder.setImageResource(R.id.imgAll, R.drawable.circle_check_off_new_1);
                                }
                            }
                            holder.setText(R.id.txt_header, item.label);
                            break;

                        case BaseHeaderAdapter.TYPE_DATA:
                            Long photoID = null;
                            String photoURL = "";
                            Boolean enabled = null;
                            imageIndex = item.data;

                            // Gallery tiles use a file URL and carry the entry's visible flag in
                            // enabled. Remote tiles use their thumbnail URL, leave enabled null
                            // and are always shown.
                            if (sourceType == 0) { // PhoneGallery
                                PhotoEntry entry = PhotoStore.photos.elementAt(imageIndex);
                                photoURL = "file://" + entry.path;
                                photoID = entry.id;
                                enabled = entry.visible;
                            } else {
                                ImageSources.Photo photo = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(imageIndex);
                                photoURL = photo.thumbnailUrl;
                                photoID = photo.id;
                            }

                            // A linear search of the selection on photoId and sourceType decides
                            // whether the tile is drawn as chosen.
                            int index = -1;
                            for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                                if (SelectedPhotos.selected.get(j).photoId.equals(photoID) && SelectedPhotos.selected.get(j).sourceType == sourceType) {
                                    index = j;
                                    break;
                                }
                            }

                            // The close and fill overlays mark tiles that are in the selection.
                            if (index >= 0) {
                                holder.setVisible(R.id.iv_close, true);
                                holder.setVisible(R.id.iv_fill, true);
                            }
                            else {
                                holder.setVisible(R.id.iv_close, false);
                                holder.setVisible(R.id.iv_fill, false);
                            }

                            // An entry marked not visible collapses its tile with 0x0 params. A
                            // visible entry restores the normal params and loads its image. Both
                            // branches are needed because recycled holders may carry either state.
                            if (enabled != null && !enabled){
                                if(holder.itemView.getVisibility() == View.VISIBLE){
                                    holder.itemView.setVisibility(View.GONE);
                                    holder.itemView.setLayoutParams(hiddenLayoutParams);
                                }
                            } else {
                                holder.itemView.setVisibility(View.VISIBLE);
                                holder.itemView.setLayoutParams(imageLayoutParams);

                                imageLoader.displayImage(photoURL, (ImageView) holder.getView(R.id.iv_animal), displayOptions, null);
                            }
                            break;
                    }
                }
            };

            // Three-column vertical grid; headers are laid out by the adapter's item types.
            recyclerView.setLayoutManager(new GridLayoutManager(BigPrintSelectImageActivity.this, 3, GridLayoutManager.VERTICAL, false));
            recyclerView.addOnItemTouchListener(new OnItemClickListener() {

                @Override
                public void onItemClick(BaseQuickAdapter baseAdapter, View view, final int position) {
                    super.onItemClick(baseAdapter, view, position);

                    int viewType = BigPrintSelectImageActivity.this.adapter.getItemViewType(position);
                    switch (viewType) {
                        case BaseHeaderAdapter.TYPE_HEADER:
                            // Header taps only auto-select for products needing more than one
                            // photo.
                            if (requiredCount != 1) {
                                toggleGroupSelection(BigPrintSelectImageActivity.this, position);
                            }
                            break;
                        case BaseHeaderAdapter.TYPE_DATA:
                            // The tile's data is read before the canSelect check, but nothing
                            // changes while a thumbnail download blocks selection.
                            int imageIndex = BigPrintSelectImageActivity.this.adapter.getData().get(position).data;
                            if(!canSelect) return;
                            SelectedPhotos.SelectedPhoto removeItem = new SelectedPhotos.SelectedPhoto();
                            removeItem.sourceType = sourceType;
                            PhotoEntry entry = null;
                            ImageSources.Photo photo = null;
                            if (sourceType == 0) {
                                entry = PhotoStore.photos.elementAt(imageIndex);
                                removeItem.photoId = entry.id;
                            } else {
                                photo = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(imageIndex);
                                removeItem.photoId = photo.id;
                            }

                            // A tapped tile that is already selected is unselected: its entry flag
                            // is cleared, the entry removed and its slot freed.
                            int index = SelectedPhotos.indexOf(SelectedPhotos.selected, removeItem);
                            if (index >= 0) {
                                removeItem = SelectedPhotos.selected.get(index);
                                if (removeItem.sourceType == 0) // PhoneGallery
                                    entry.selected = false;
                                else
                                    Objects.requireNonNull(photo);
                                SelectedPhotos.remove(SelectedPhotos.selected, removeItem);
                                selectStatus.get(removeItem.page).set(removeItem.slot, false);
                                if (requiredCount == 1 && SelectedPhotos.selected.size() == 1) {
                                    openMakeProduct();
                                }
                                else {

                                    // The tapped tile's count is its header's position, so the
                                    // header's checked state follows the change. The strip is
                                    // updated only while it is the visible panel.
                                    updateGroupChecked(displayItems.get(position).count);
                                    refreshAdapter();

                                    if (!previewExpanded)
                                        updateSelectedStrip();
                                }
                            } else {
                                // A new photo is refused once requiredCount photos are chosen.
                                if (SelectedPhotos.selected.size() == requiredCount) {
                                    showMessageDialog(requiredCount + "장의 사진을 선택해 주십시오.");
                                    return;
                                }

                                int width = 0;
                                int height = 0;
                                String filePath = "";
                                String extension = "";
                                // fileSize defaults to the 31457280 limit, which passes the size
                                // test. Gallery entries overwrite it with their real size, and
                                // remote photos keep the default.
                                long fileSize = 31457280L;

                                if (entry != null) {
                                    if (entry.width == 0 || entry.height == 0) {
                                        entry.loadSize();
                                        entry.orientation = ImageUtils.readOrientation(entry.path);
                                    }
                                    width = entry.width;
                                    height = entry.height;
                                    // Rotated gallery photos use their shown orientation. For
                                    // example, a 4000x3000 file with rotation 270 is checked as
                                    // 3000x4000.
                                    int rotation = FileDownloader.getRotation(entry.path);
                                    if (90 == rotation || 270 == rotation) {
                                        if (entry.width > entry.height) {
                                            width = entry.height;
                                            height = entry.width;
                                        }
                                    }
                                }

                                if (removeItem.sourceType == 0) {
                                    if (entry.width == 0 || entry.height == 0) {
                                        entry.loadSize();
                                        entry.orientation = ImageUtils.readOrientation(entry.path);
                                    }
                                    extension = entry.extension;
                                    filePath = entry.path;
                                    fileSize = entry.fileSize;
                                } else {

                                    width = photo.width;
                                    height = photo.height;
                                    extension = photo.extension;
                                    String tempFileName = StoragePaths.sharePlatformDirs[removeItem.sourceType] + photo.fileName;
                                    filePath = photo.url;

                                    ImageDownloadTask task = new ImageDownloadTask(photo.thumbnailUrl, MathHelper.concat(tempFileName, "_.jpg"));
                                    task.execute();
                                    fileSize = 31457280L;
                                }

                                if (width < 0 || height < 0)
                                    extension = "UNKNOWN";
                                int groupIndex1 = 0;
                                int slotIndex1 = 0;
                                boolean bFind = false;
                                for (int i = 0; i < selectStatus.size(); i++) {
                                    for (int j = 0; j < selectStatus.get(i).size(); j++) {
                                        if (!selectStatus.get(i).get(j)) {
                                            groupIndex1 = i;
                                            slotIndex1 = j;
                                            bFind = true;
                                            break;
                                        }
                                    }
                                    if (bFind) break;
                                }

                                final int groupIndex2 = groupIndex1;
                                final int slotIndex2 = slotIndex1;
                                int minWidth1 = sizeLimits.get(groupIndex2).get(slotIndex2).first;
                                int minHeight1 = sizeLimits.get(groupIndex2).get(slotIndex2).second;
                                // One dialog serves every warning. Its dismiss listener adds the
                                // photo only when confirmed, always flagged low resolution and
                                // placed in the slot found above. Apply-to-all is offered, and the
                                // source kind is passed as fromSns.
                                final ImageWarningDialog dialog = new ImageWarningDialog(BigPrintSelectImageActivity.this);
                                dialog.showApplyAll = true;
                                dialog.fromSns = (removeItem.sourceType == 0) ? false : true;
                                dialog.minWidth = minWidth1;
                                dialog.minHeight = minHeight1;
                                dialog.imageWidth = width;
                                dialog.imageHeight = height;
                                final PhotoEntry finalEntry = entry;
                                final ImageSources.Photo finalPhoto = photo;
                                final SelectedPhotos.SelectedPhoto finalRemoveItem = removeItem;
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        if (((ImageWarningDialog) dialogInterface).confirmed) {
                                            if (finalRemoveItem.sourceType == 0) // PhoneGallery
                                                finalEntry.selected = true;
                                            else
                                                Objects.requireNonNull(finalPhoto);

                                            finalRemoveItem.page = groupIndex2;
                                            finalRemoveItem.slot = slotIndex2;
                                            finalRemoveItem.lowResolution = true;
                                            SelectedPhotos.selected.add(finalRemoveItem);
                                            selectStatus.get(groupIndex2).set(slotIndex2, true);
                                            if (requiredCount == 1 && SelectedPhotos.selected.size() == 1) {
                                                openMakeProduct();
                                            }
                                            else {
                                                updateGroupChecked(displayItems.get(position).count);
                                                refreshAdapter();
                                                if (!previewExpanded)
                                                    updateSelectedStrip();
                                            }
                                        }
                                    }
                                });

                                // Hard-limit failures are reported with a single reason. An
                                // accepted extension with a side over 13000 gives HIGH; otherwise
                                // a byte size over the limit gives SIZE. Any other extension gives
                                // PNG. The handler returns, and the dialog's listener decides what
                                // happens next.
                                if (!(extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg") || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic") || extension.toLowerCase().equals("heif")) || width > 13000 || height > 13000 || fileSize > 31457280L) { // File format or size warning
                                    dialog.paths.add(filePath);
                                    if (extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg") || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic") || extension.toLowerCase().equals("heif")) {
                                        if (width > 13000 || height > 13000) {
                                            dialog.reasons.add("HIGH");
                                        } else if (fileSize > 31457280L) {
                                            dialog.reasons.add("SIZE");
                                        }
                                    } else {
                                        dialog.reasons.add("PNG");
                                    }
                                    dialog.singleImage = true;
                                    dialog.show();
                                    return;
                                } else if (width < minWidth1 || height < minHeight1) { // Low Resolution warning
                                    dialog.paths.add(filePath);
                                    dialog.reasons.add("LOW");
                                    dialog.singleImage = true;
                                    dialog.show();
                                    return;
                                }

                                // Photos passing every check are added directly with lowResolution
                                // false, in the first free slot.
                                if (finalRemoveItem.sourceType == 0) // PhoneGallery
                                    finalEntry.selected = true;
                                else
                                    Objects.requireNonNull(finalPhoto);

                                finalRemoveItem.page = groupIndex2;
                                finalRemoveItem.slot = slotIndex2;
                                finalRemoveItem.lowResolution = false;
                                SelectedPhotos.selected.add(finalRemoveItem);
                                selectStatus.get(groupIndex2).set(slotIndex2, true);

                                // A single-photo product moves on to the product screen as soon as
                                // its photo is chosen. Otherwise the header, grid and strip are
                                // refreshed.
                                if (requiredCount == 1 && SelectedPhotos.selected.size() == 1) {
                                    openMakeProduct();
                                }
                                else {
                                    updateGroupChecked(displayItems.get(position).count);
                                    refreshAdapter();
                                    if (!previewExpanded)
                                        updateSelectedStrip();
                                }
                            }
                            break;
                    }
                }

                @Override
                public void onSimpleItemClick(BaseQuickAdapter baseAdapter, View view, int position) {
                }

                @Override
                public void onItemLongClick(BaseQuickAdapter baseAdapter, View view, int position) {
                    super.onItemLongClick(baseAdapter, view, position);
                    int viewType = BigPrintSelectImageActivity.this.adapter.getItemViewType(position);

                    switch (viewType) {
                        case BaseHeaderAdapter.TYPE_HEADER: // Header
                            break;

                        case BaseHeaderAdapter.TYPE_DATA: // image
                            // A header long-press sets longPressMode before this callback runs for
                            // the same gesture. Clearing the flag here stops that gesture from
                            // also opening the zoom viewer.
                            if (longPressMode)
                                longPressMode = false;
                            else {
                                int imageIndex = BigPrintSelectImageActivity.this.adapter.getData().get(position).data;

                                if (sourceType == 0) { // PhoneGallery
                                    PhotoEntry entry = PhotoStore.photos.elementAt(imageIndex);

                                    // The zoom viewer needs sizes, so a gallery entry whose size
                                    // is not loaded yet is read here first.
                                    if (entry.width == 0 || entry.height == 0) {
                                        entry.loadSize();
                                        entry.orientation = ImageUtils.readOrientation(entry.path);
                                    }
                                }

                                // The zoom viewer gets the source, the required count, the index
                                // list, the slot map, the size limits and the tapped image. Its
                                // result replaces selectStatus in onActivityResult.
                                Intent intent = new Intent(BigPrintSelectImageActivity.this, ImageZoomViewerActivity.class);
                                intent.putExtra("FromSNS", sourceType);
                                intent.putExtra("IMG_COUNT", requiredCount);
                                intent.putExtra("ImageList", imageIndexes);
                                intent.putExtra("SelectStatus", selectStatus);
                                intent.putExtra("MinWidHet", sizeLimits);
                                intent.putExtra("Sel", imageIndex);
                                startActivityForResult(intent, REQUEST_GALLERY_ZOOM);
                            }

                            break;

                    }

                }
            });

            ItemActionListener itemActionListener = new ItemActionListener() {
                @Override
                public void onHeaderClick(View view, int from, int to) {

                }

                @Override
                public void onHeaderLongClick(View view, int from, int to) {

                    // A header long-press toggles that section for products with more than one
                    // photo, like a header tap. It also sets the flag that the tile long-press
                    // callback consumes.
                    if (requiredCount != 1) {
                        longPressMode = true;
                        toggleGroupSelection(BigPrintSelectImageActivity.this, to);
                    }
                }
            };
            // Header long-presses reach the activity through this divider decoration. It reports
            // the header's position as the to argument, which toggleGroupSelection uses as the
            // item position.
            DividerDecoration.Builder dividerBuilder = new DividerDecoration.Builder(1);
            dividerBuilder.dividerId = R.drawable.divider;
            dividerBuilder.enableDivider = false;
            dividerBuilder.headerClickListener = itemActionListener;
            recyclerView.addItemDecoration(dividerBuilder.build());

            recyclerView.setAdapter(adapter);
        } else
            adapter.notifyDataSetChanged();

        if (requiredCount > 1) {
            updatePreview();
        }

        // 스크롤 끝 이벤트
        if (first)
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // When the grid can scroll no further down on the Instagram tab with more than 23
                // photos, the session is read again from preferences and the limit is set 100 past
                // the current count. For example, 96 photos shown raises it to 196. A load that is
                // already running is not restarted.
                if (!recyclerView.canScrollVertically(1)) {
                    if (sourceType == TAB_INSTAGRAM && imageIndexes.size() > 23) {

                        SharedPreferences accounts = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                        instagramSession = accounts.getString("account_instagram_session", "");
                        instagramFetchLimit = imageIndexes.size() + 100;
                        if (!instagramLoading) {
                            InstagramMediaTask instagramMediaTask = new InstagramMediaTask();
                            instagramMediaTask.execute();
                        }
                    }
                }
            }
        });

    }

    /**
     * Renders the design at 512 with the current selection and shows it in previewImage. Slots 0
     * to requiredCount-1 are filled in order with the first selected photo holding each slot, and
     * null where none does. Frame order therefore follows slots rather than the order of
     * selection.
     */
    public final void updatePreview() {
        ArrayList<ImageItem> photos = ListFactory.newList();
        ArrayList<SelectedPhotos.SelectedPhoto> selectedPhotos = ListFactory.newList();
        for (int i = 0; i < requiredCount; i++) {
            boolean find = false;
            for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                SelectedPhotos.SelectedPhoto photo = SelectedPhotos.selected.get(j);
                if (photo.slot == i) {
                    selectedPhotos.add(photo);
                    find = true;
                    break;
                }
            }
            if (!find) selectedPhotos.add(null);
        }
        for (int i = 0; i < selectedPhotos.size(); i++) {
            if (selectedPhotos.get(i) == null) {
                photos.add(null);
            } else {
                ImageItem imageItem = new ImageItem();
                SelectedPhotos.SelectedPhoto photo = selectedPhotos.get(i);
                imageItem.lowResolution = photo.lowResolution;
                // Gallery photos are looked up by id and prepared from their path. Remote photos
                // use photoId as the index into their source list and are drawn from their file in
                // the platform directory.
                if (photo.sourceType == 0) { // PhoneGallery
                    PhotoEntry entry = PhotoStore.getPhoto(photo.photoId);
                    if (entry.path != null)
                        imageItem.path = entry.path;
                    imageItem.photoId = entry.id;
                    imageItem.fromSns = false;
                    imageItem.prepare();
                } else {
                    // A remote photo whose index is no longer in its source list leaves its frame
                    // empty.
                    if (SelectedPhotos.sources.elementAt(photo.sourceType).photos.size() <= photo.photoId.intValue()) {
                        photos.add(null);
                        continue;
                    }

                    ImageSources.Photo imagePhoto = SelectedPhotos.sources.elementAt(photo.sourceType).photos.elementAt(photo.photoId.intValue());
                    String tempFileName = StoragePaths.sharePlatformDirs[photo.sourceType] + imagePhoto.fileName;
                    if (tempFileName != null)
                        imageItem.path = tempFileName;
                    imageItem.photoId = imagePhoto.id;
                    imageItem.fromSns = true;
                }
                photos.add(imageItem);
            }
        }

        String product = DesignCatalog.entries.get(printProduct.product).name;
        String size = ImageUtils.sizeName(printProduct.sizeCode);
        String productID = DesignCatalog.buildTitle(product, size, printProduct.orientation, printProduct.sizeCode, BigPrintSelectImageActivity.this);

        // The bitmap is only set when the render returned one that is not recycled; otherwise the
        // previous image stays.
        Bitmap previewBmp = BigPrintEditActivity.render(printSpec, photos, 512);
        if (previewBmp != null && !previewBmp.isRecycled()) {
            previewImage.setImageBitmap(previewBmp);
        }

        previewImage.setAdjustViewBounds(true);
        // 35 dp of side padding, converted to pixels, keeps the rendered page inset from the
        // screen edges.
        int padding = FileDownloader.dpToPx(BigPrintSelectImageActivity.this, 35.0F);
        previewImage.setPadding(padding, 0, padding, 0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNext:
                // Moving on needs exactly requiredCount photos. With fewer, a dialog states the
                // required number.
                if (SelectedPhotos.selected.size() != requiredCount) {
                    ConfirmDialog dialog = new ConfirmDialog(BigPrintSelectImageActivity.this, CountText.appendCount(new StringBuilder(), requiredCount, "장을 선택해 주십시오."));
                    dialog.show();
                } else {
                    openMakeProduct();
                }
                return;

            case R.id.txtDetailTitle:
            case R.id.btnSNSPhone:
                // The title and the phone button toggle the chooser panel. Closing it returns to
                // the current source: the gallery rebuilds the album list, which reopens the
                // chosen album, and a remote source replays its own button's click.
                if (snsPanelOpen) {
                    snsPanelOpen = false;
                    if (sourceType == 0) {
                        populateGalleryList();
                    } else {
                        View group = null;
                        if (sourceType == TAB_KAKAO) {
                            group = findViewById(R.id.btnSNSKakao);
                        } else if (sourceType == TAB_GOOGLE) {
                            group = findViewById(R.id.btnSNSGoogle);
                        } else if (sourceType == TAB_FACEBOOK) {
                            group = findViewById(R.id.btnSNSFacebook);
                        } else if (sourceType == TAB_INSTAGRAM) {
                            group = findViewById(R.id.btnSNSInstagram);
                        } else {
                            return;
                        }
                        onClick(group);
                    }
                } else {
                    // Opening the chooser hides the grid, preview and toggle, shows the source
                    // buttons and sets the title to the all-photos label.
                    subPhoneLayout.setVisibility(View.VISIBLE);
                    titleText.setText("모든 사진");
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
                    previewToggleButton.setVisibility(View.GONE);
                    previewLayout.setVisibility(View.GONE);
                    imageLayout.setVisibility(View.GONE);
                    snsBottomLayout.setVisibility(View.VISIBLE);
                    snsPanelOpen = true;
                }
                return;
            case R.id.btnSNSKakao:
                snsPanelOpen = false;
                // A source with no loaded photos opens its login screen, and a successful login
                // returns through onActivityResult, which switches to the tab. Otherwise the tab
                // opens at once with its photos in list order. The sort option is hidden because
                // remote sources are never sorted.
                int photoCount = SelectedPhotos.sources.elementAt(TAB_KAKAO).photoCount;
                if (photoCount == 0) {
                    Intent intent = new Intent(BigPrintSelectImageActivity.this, NewKaKaoLoginActivity.class);
                    startActivityForResult(intent, REQUEST_KAKAO_LOGIN);
                    overridePendingTransition(0, 0);
                } else {
                    sourceType = TAB_KAKAO;
                    titleText.setText("카카오스토리");
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    snsBottomLayout.setVisibility(View.GONE);
                    imageIndexes.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                        imageIndexes.add(i);
                    }
                    sortImages(0);
                }
                return;
            case R.id.btnSNSGoogle:
                snsPanelOpen = false;
                // Same steps as the button above, for TAB_GOOGLE: login when it has no photos,
                // otherwise show its list.
                photoCount = SelectedPhotos.sources.elementAt(TAB_GOOGLE).photoCount;
                if (photoCount == 0) {
                    Intent intent = new Intent(BigPrintSelectImageActivity.this, GoogleSignInActivity.class);
                    startActivityForResult(intent, REQUEST_GOOGLE_LOGIN);
                    overridePendingTransition(0, 0);
                } else {
                    sourceType = TAB_GOOGLE;
                    titleText.setText("구글드라이브");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    imageIndexes.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                        imageIndexes.add(i);
                    }
                    sortImages(0);
                }
                return;
            case R.id.btnSNSFacebook:
                snsPanelOpen = false;
                // Same steps for TAB_FACEBOOK, keyed on that source's photoCount.
                photoCount = SelectedPhotos.sources.elementAt(TAB_FACEBOOK).photoCount;
                if (photoCount == 0) {
                    Intent intent = new Intent(BigPrintSelectImageActivity.this, FacebookLoginActivity.class);
                    startActivityForResult(intent, REQUEST_FACEBOOK_LOGIN);
                    overridePendingTransition(0, 0);
                } else {
                    sourceType = TAB_FACEBOOK;
                    titleText.setText("페이스북");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    imageIndexes.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                        imageIndexes.add(i);
                    }
                    sortImages(0);
                }
                return;
            case R.id.btnSNSInstagram:
                snsPanelOpen = false;
                // Same steps for TAB_INSTAGRAM. Later pages of this tab load through the scroll
                // listener.
                photoCount = SelectedPhotos.sources.elementAt(TAB_INSTAGRAM).photoCount;
                if (photoCount == 0) {
                    Intent intent = new Intent(BigPrintSelectImageActivity.this, InstagramLoginActivity.class);
                    startActivityForResult(intent, REQUEST_INSTAGRAM_LOGIN);
                    overridePendingTransition(0, 0);
                } else {
                    sourceType = TAB_INSTAGRAM;
                    titleText.setText("인스타그램");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    imageIndexes.clear();
                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                        imageIndexes.add(i);
                    }
                    sortImages(0);
                }
                return;
            case R.id.btnBack:
                onBackPressed();
                return;
            case R.id.btnUpDownPreview:
                // Collapsing swaps the preview for the selected-photo strip and breaks out to the
                // updateSelectedStrip call at the end. Expanding returns after redrawing the
                // preview.
                if (previewExpanded) {
                    previewLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    previewToggleButton.setBackgroundResource(R.drawable.btn_down);
                    previewExpanded = false;
                    break;
                }
                previewLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                previewToggleButton.setBackgroundResource(R.drawable.btn_up);
                previewExpanded = true;
                updatePreview();
                return;

            case R.id.txtSortType:
                // Mode 0 lists the newest createdAt first and mode 1 the oldest first. The choice
                // is kept in sortOption, so later album changes use the same order.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle("정렬방식선택");
                builder.setItems(sortOptionNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sortOption = which;
                        sortImages(which);
                    }
                });
                builder.create().show();
                return;

            case R.id.btnAllSelect:
                // The walk covers every photo of the current source, or of the chosen album in the
                // gallery, where -1 means all photos. selectImages starts at position 0 and stops
                // when the selection is full.
                if (sourceType != 0) {
                    candidateCount = SelectedPhotos.sources.elementAt(sourceType).photoCount;
                } else {
                    if (selectedGalleryId < 0) {
                        candidateCount = PhotoStore.photos.size();
                    } else {
                        candidateCount = PhotoStore.countPhotosInAlbum(selectedGalleryId);
                    }
                }
                keepAutoSelecting = false;
                selectImages(0);
                return;
            case R.id.btnAllRemoveSelected:

                // Clears every selection: gallery entries lose their selected flag, all slots of
                // group 0 are freed, every header is unchecked and the list is emptied. The break
                // then reaches updateSelectedStrip.
                for (SelectedPhotos.SelectedPhoto photo : SelectedPhotos.selected) {
                    if (photo.sourceType == 0) { // PhoneGallery
                        PhotoEntry entry = PhotoStore.getPhoto(photo.photoId);
                        entry.selected = false;

                    } else {
                        Objects.requireNonNull(SelectedPhotos.sources.elementAt(photo.sourceType).photos.elementAt(photo.photoId.intValue()));
                    }
                }

                for (int i = 0; i < requiredCount; i++) {
                    selectStatus.get(0).set(i, false);
                }

                for (int i = 0; i < displayItems.size(); i++) {
                    if (displayItems.get(i).checked)
                        displayItems.get(i).checked = false;
                }

                keepAutoSelecting = false;
                SelectedPhotos.selected.clear();
                refreshAdapter();
                break;
            default:
                return;
        }

        updateSelectedStrip();
    }

    /**
     * 자식 사진 체크시 부모 섹션 적용
     */
    public final void updateGroupChecked(int index) {
        // Counts the section's selected children, stopping at the first child that is not
        // selected, and checks the header only when every child is selected. With children A, B
        // and C where B is unselected, the count stops at 1 and the header is unchecked. A section
        // with no children counts 0 of 0 and is checked.
        SelectableItem<Integer> parentItem = displayItems.get(index);
        int checkedCount = 0;

        for (int i = 0; i < parentItem.selectedIndices.size(); i++) {
            int imageIndex = displayItems.get(parentItem.selectedIndices.get(i)).data;
            Long photoID = null;
            int sourceType = this.sourceType;
            if (sourceType == 0) {
                photoID = PhotoStore.photos.elementAt(imageIndex).id;
            } else {
                photoID = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(imageIndex).id;
            }

            int index1 = -1;
            for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                if (SelectedPhotos.selected.get(j).photoId.equals(photoID) && SelectedPhotos.selected.get(j).sourceType == sourceType) {
                    index1 = j;
                    break;
                }
            }

            if (index1 < 0) break;

            checkedCount = i + 1;
        }
        if (checkedCount == parentItem.selectedIndices.size())
            parentItem.checked = true;
        else
            parentItem.checked = false;
    }

    /**
     * 이미지 인덱스에 해당하는 사진 항목의 위치를 얻음.
     */
    public final int findGroupPosition(int imageIndex) {
        // Maps a position in imageIndexes to the displayItems position of the tile showing that
        // image, by matching each tile's data against imageIndexes.get(imageIndex). It returns 0,
        // the first item, when no tile matches.
        int position = 0;

        for (int i = 0; i < displayItems.size(); i++) {
            if (displayItems.get(i).itemType == BaseHeaderAdapter.TYPE_DATA) {
                int id = imageIndexes.get(imageIndex);
                if (id == displayItems.get(i).data) {
                    position = i;
                    break;
                }
            }
        }

        return position;
    }

    /**
     * Select-all walk starting at index, which stops when index reaches candidateCount or the
     * selection is full. With keepAutoSelecting set, it checks all candidates in one loop without
     * dialogs. Otherwise it examines one photo: it adds it and recurses, skips it if already
     * chosen, or shows an ImportWarningDialog whose dismissal continues the walk.
     */
    public final void selectImages(int index) {
        currentIndex = index;
        if (currentIndex >= candidateCount) {
            refreshAdapter();
            if (previewExpanded)
                updatePreview();
            else
                updateSelectedStrip();
            return;
        }

        if (SelectedPhotos.selected.size() >= requiredCount) {
            refreshAdapter();
            if (previewExpanded)
                updatePreview();
            else
                updateSelectedStrip();
            return;
        }

        if (keepAutoSelecting) { // 자동 선택 유지
            if (sourceType != 0) {
                // Batch mode recomputes candidateCount the same way the select-all button does,
                // because apply-to-all may be switched on partway through a walk.
                candidateCount = SelectedPhotos.sources.elementAt(sourceType).photoCount;
            } else {
                if (selectedGalleryId < 0) {
                    candidateCount = PhotoStore.photos.size();
                } else {
                    candidateCount = PhotoStore.countPhotosInAlbum(selectedGalleryId);
                }
            }

            // The batch loop walks from 0 again, so earlier photos are tried a second time. Photos
            // already chosen are skipped by the contains check below.
            for (int i = 0; i < candidateCount && SelectedPhotos.selected.size() < requiredCount; i++) {

                int width = 0;
                int height = 0;
                String extension = "";
                long fileSize = 31457280L;
                ImageSources.Photo photo = null;
                PhotoEntry entry = null;
                SelectedPhotos.SelectedPhoto sel = new SelectedPhotos.SelectedPhoto();
                if (sourceType == 0) { // PhoneGallery
                    int imageIndex = imageIndexes.get(i);
                    entry = PhotoStore.photos.elementAt(imageIndex);

                    width = entry.width;
                    height = entry.height;

                    sel.sourceType = 0;
                    sel.photoId = entry.id;
                    extension = entry.extension;
                    fileSize = entry.fileSize;

                } else {
                    // Remote candidates are taken directly by list position i, while gallery
                    // candidates go through imageIndexes.
                    photo = SelectedPhotos.sources.elementAt(sourceType).photos.get(i);

                    width = photo.width;
                    height = photo.height;

                    sel.sourceType = sourceType;
                    sel.photoId = photo.id;
                    extension = photo.extension;
                }

                // Only group 0 is searched for a free slot. With none free, the limits of slot 0
                // are used.
                int slotIndex = 0;
                for (int j = 0; j < requiredCount; j++) {
                    if (!selectStatus.get(0).get(j)) {
                        slotIndex = j;
                        break;
                    }
                }
                int minWidth = sizeLimits.get(0).get(slotIndex).first;
                int minHeight = sizeLimits.get(0).get(slotIndex).second;

                if (!SelectedPhotos.contains(SelectedPhotos.selected, sel)) { // 이미 선택된 항목이 아닌 경우
                    // The swap happens when the photo and the slot minimum have the same
                    // orientation, including squares, and the test below compares height to
                    // minWidth. In effect, the long side is checked against the larger minimum. A
                    // 4000x3000 photo for a 1800x1200 slot is swapped and checked as 4000 ≥ 1800
                    // and 3000 ≥ 1200. A 3000x4000 photo is not swapped and gives the same checks.
                    if ((width <= height || minWidth >= minHeight) && (width >= height || minWidth <= minHeight)) { // 가로, 세로 모두 고려
                        int temp = width;  //Temp is the width becuase it needs to be reassigned
                        width = height;
                        height = temp;
                    }

                    // In batch mode, candidates below the minimum or failing a hard limit are
                    // skipped silently. Unlike AutoSelectTask, low-resolution photos are not added
                    // here.
                    if (height >= minWidth && width >= minHeight
                            && (extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg") || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic") || extension.toLowerCase().equals("heif"))
                            && height <= 13000 && width <= 13000 && fileSize <= 31457280L) {
                        sel.page = 0;
                        sel.slot = slotIndex;
                        SelectedPhotos.selected.add(sel);
                        selectStatus.get(0).set(slotIndex, true);

                        if (sourceType == 0) { // PhoneGallery
                            entry.selected = true;
                        } else {
                            Objects.requireNonNull(photo);
                        }
                    }
                }
                // The header of each examined photo's section is updated as the loop goes, so
                // headers whose sections become full are checked.
                updateGroupChecked(displayItems.get(findGroupPosition(i)).count);

            }
            refreshAdapter();

            updateSelectedStrip();

            refreshAdapter();
            if (previewExpanded)
                updatePreview();
            else
                updateSelectedStrip();

            keepAutoSelecting = false;
            return;

        }

        SelectedPhotos.SelectedPhoto sel = new SelectedPhotos.SelectedPhoto();
        ImageSources.Photo photo = null;

        int width = 0;
        int height = 0;
        String filePath = "";
        String extension = "";
        PhotoEntry entry = null;
        long fileSize = 31457280L;
        if (sourceType == 0) { // PhoneGallery
            int imageIndex = imageIndexes.get(currentIndex);
            entry = PhotoStore.photos.elementAt(imageIndex);
            sel.photoId = entry.id;
            sel.sourceType = 0;

            if (entry.width == 0 || entry.height == 0) {
                entry.loadSize();
                entry.orientation = ImageUtils.readOrientation(entry.path);
            }

            width = entry.width;
            height = entry.height;

            extension = entry.extension;
            filePath = entry.path;
            fileSize = entry.fileSize;
        } else {
            // Remote photos are read at position currentIndex in their source list, and their file
            // path is built from the platform directory and fileName.
            photo = SelectedPhotos.sources.elementAt(sourceType).photos.get(currentIndex);
            sel.photoId = photo.id;
            sel.sourceType = sourceType;
            width = photo.width;
            height = photo.height;
            extension = photo.extension;
            filePath = StoragePaths.sharePlatformDirs[sel.sourceType] + photo.fileName;
        }

        boolean bFind = false;
        int groupIndex = 0;
        int slotIndex = 0;
        for (int i = 0; i < selectStatus.size(); i++) {
            for (int j = 0; j < selectStatus.get(i).size(); j++) {
                if (!selectStatus.get(i).get(j)) {
                    groupIndex = i;
                    slotIndex = j;
                    bFind = true;
                    break;
                }
            }
            if (bFind) break;
        }
        int minWidth = sizeLimits.get(groupIndex).get(slotIndex).first;
        int minHeight = sizeLimits.get(groupIndex).get(slotIndex).second;

        final ImportWarningDialog dialog = new ImportWarningDialog(BigPrintSelectImageActivity.this);
        dialog.fromSns = (sel.sourceType == 0) ? false : true;

        if (!SelectedPhotos.contains(SelectedPhotos.selected, sel)) { // 이미 선택된 항목이 아닌 경우
            // Width becomes the shorter side and height the longer before comparing with minWidth
            // and minHeight. A 4000x3000 photo is checked as 3000 against minWidth and 4000
            // against minHeight.
            if (width > height) {
                int temp = width;  //Temp is the width becuase it needs to be reassigned
                width = height;
                height = temp;
            }

            // Checks run in the order format, low resolution, high resolution, file size. Only the
            // first failure is recorded as the dialog's reason.
            if (!(extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg") || extension.toLowerCase().equals("png") || extension.toLowerCase().equals("heic") || extension.toLowerCase().equals("heif"))) { // File format warning
                dialog.paths.add(filePath);
                dialog.reasons.add("PNG");
            } else if (width < minWidth || height < minHeight) { // Low Resolution warning
                dialog.paths.add(filePath);
                dialog.reasons.add("LOW");
            } else if (width > 13000 || height > 13000) { // High Resolution warning
                dialog.paths.add(filePath);
                dialog.reasons.add("HIGH");
            } else if (fileSize > 31457280L) { // File size warning
                dialog.paths.add(filePath);
                dialog.reasons.add("SIZE");
            } else { // 성공
                // A photo passing every check takes the first free slot, and its section header is
                // updated.
                if (sel.sourceType == 0) { // PhoneGallery
                    entry.selected = true;
                } else {
                    Objects.requireNonNull(photo);
                }

                sel.page = groupIndex;
                sel.slot = slotIndex;
                SelectedPhotos.selected.add(sel);
                selectStatus.get(groupIndex).set(slotIndex, true);
                updateGroupChecked(displayItems.get(findGroupPosition(currentIndex)).count);

                // A successful pick continues directly with the next position. Consecutive
                // accepted photos therefore nest one call each until a dialog or the end of the
                // walk.
                ++currentIndex;
                if (currentIndex < candidateCount && SelectedPhotos.selected.size() < requiredCount)
                    selectImages(currentIndex);
                else {
                    keepAutoSelecting = false;
                    refreshAdapter();
                    if (previewExpanded)
                        updatePreview();
                    else
                        updateSelectedStrip();
                }
                return;

            }
        } else { // 이미 선택된 항목인 경우
            // An already selected photo is stepped over. Its header is refreshed before the walk
            // moves to the next position.
            ++currentIndex;
            if (currentIndex < candidateCount && SelectedPhotos.selected.size() < requiredCount) {
                updateGroupChecked(displayItems.get(findGroupPosition(currentIndex - 1)).count);
                selectImages(currentIndex);
            } else {
                keepAutoSelecting = false;
                refreshAdapter();
                if (previewExpanded)
                    updatePreview();
                else
                    updateSelectedStrip();
            }
            return;
        }

        // The dialog is shown only when a reason was recorded. Paths that select or skip have
        // already returned before this point.
        if (dialog.paths.size() > 0) {
            dialog.show();

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Cancelling stops the walk. Otherwise the flagged photo is skipped and never
                    // added, and the walk continues from the next position, in batch mode if
                    // applyToAll was chosen.
                    if (((ImportWarningDialog) dialogInterface).cancelled) return;

                    updateGroupChecked(displayItems.get(findGroupPosition(currentIndex)).count);

                    currentIndex++;
                    if (((ImportWarningDialog) dialogInterface).applyToAll) // 자동 선택 유지
                        keepAutoSelecting = true;
                    else
                        keepAutoSelecting = false;
                    if (currentIndex < candidateCount && SelectedPhotos.selected.size() < requiredCount)
                        selectImages(currentIndex);
                    else {
                        keepAutoSelecting = false;
                        refreshAdapter();
                        if (previewExpanded)
                            updatePreview();
                        else
                            updateSelectedStrip();
                    }
                }
            });
        }


    }

    /**
     * Refreshes the selected-to-required counter and the strip of chosen thumbnails, and returns
     * early when the counter view is absent. The strip adapter is created once and only notified
     * afterwards.
     */
    public final void updateSelectedStrip() {
        final HorizontalListView listView = (HorizontalListView) findViewById(R.id.selPhotoListView);

        if ((findViewById(R.id.txtSelInfo) == null) || (SelectedPhotos.selected == null))
            return;

        TextView text = (TextView) findViewById(R.id.txtSelInfo);
        StringBuilder sb = new StringBuilder();
        // The counter is built as HTML with two font colours around the selected count and the
        // required count. The helper calls fill in the numbers and set the text.
        sb.append("<font color='#ffc73c'>");
        ImageHelper.appendListSize(SelectedPhotos.selected, sb, "</font>장 / <font color='#ffffff'>");
        CountTextFormatter.appendAndSetText(sb, requiredCount, "</font>장", text);

        if (selectedPhotoAdapter == null) {
            selectedPhotoAdapter = new SelPhotoAdapter(BigPrintSelectImageActivity.this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each thumbnail carries its SelectedPhoto as its view tag. Tapping it removes
                    // that photo and frees its slot.
                    SelectedPhotos.SelectedPhoto unselectedItem = (SelectedPhotos.SelectedPhoto) v.getTag();

                    SelectedPhotos.remove(SelectedPhotos.selected, unselectedItem);
                    selectStatus.get(unselectedItem.page).set(unselectedItem.slot, false);

                    if (unselectedItem.sourceType == 0) { // PhoneGallery
                        PhotoEntry entry = PhotoStore.getPhoto(unselectedItem.photoId);
                        entry.selected = false;
                        // listIndex, set by sortImages, is the photo's position in displayItems
                        // when the photo is in the list now shown.
                        int pos = entry.listPosition;
                        // The tile at pos is checked to still show this entry, so a position kept
                        // from a different album or sort does not update the wrong header.
                        if (sourceType == 0 && pos < displayItems.size() && displayItems.get(pos).itemType == BaseHeaderAdapter.TYPE_DATA
                                && PhotoStore.photos.elementAt(displayItems.get(pos).data) == entry) {
                            updateGroupChecked(displayItems.get(pos).count);
                        }
                    } else {
                        Objects.requireNonNull(SelectedPhotos.sources.elementAt(unselectedItem.sourceType).photos.get(unselectedItem.photoId.intValue()));
                    }

                    refreshAdapter();
                    updateSelectedStrip();
                }
            }, displayOptions, imageLoader);
            listView.setAdapter(selectedPhotoAdapter);
        }
        selectedPhotoAdapter.notifyDataSetChanged();
        // Runs 300 ms later to size the strip's list to its thumbnails at 80 dp each.
        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                int photoSize = FileDownloader.dpToPx(BigPrintSelectImageActivity.this, 80.0F);
                ThumbnailLoader.fitListWidth(SelectedPhotos.selected, photoSize, listView);
                return true;
            }
        }).sendEmptyMessageDelayed(0, 300);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK leave the screen unchanged.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == REQUEST_GALLERY_ZOOM) { // 이미지 확대/축소
            // A single-photo product that now has its photo moves straight on. Otherwise the zoom
            // viewer's SelectStatus extra replaces the slot map.
            if (requiredCount == 1 && SelectedPhotos.selected.size() == 1) {
                openMakeProduct();
            } else {
                selectStatus = (ArrayList<ArrayList<Boolean>>) data.getSerializableExtra("SelectStatus");
                refreshAdapter();
                if (!previewExpanded)
                    updateSelectedStrip();
            }
            return;
        }

        // A successful login switches to that source's tab and lists its photos in original order,
        // as the tab buttons do when photos are already loaded.
        if (requestCode == REQUEST_KAKAO_LOGIN) { //카카오
            sourceType = TAB_KAKAO;
            findViewById(R.id.txtSortType).setVisibility(View.GONE);
            subPhoneLayout.setVisibility(View.GONE);
            titleText.setText("카카오스토리");
            snsBottomLayout.setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
            imageLayout.setVisibility(View.VISIBLE);

            imageIndexes.clear();
            for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                imageIndexes.add(i);
            }
            sortImages(0);
        } else if (requestCode == REQUEST_GOOGLE_LOGIN) {
            sourceType = TAB_GOOGLE;
            findViewById(R.id.txtSortType).setVisibility(View.GONE);
            subPhoneLayout.setVisibility(View.GONE);
            titleText.setText("구글드라이브");
            snsBottomLayout.setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
            imageLayout.setVisibility(View.VISIBLE);
            imageIndexes.clear();
            for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                imageIndexes.add(i);
            }
            sortImages(0);
        } else if (requestCode == REQUEST_FACEBOOK_LOGIN) { //페북
            sourceType = TAB_FACEBOOK;
            findViewById(R.id.txtSortType).setVisibility(View.GONE);
            subPhoneLayout.setVisibility(View.GONE);
            titleText.setText("페이스북");
            snsBottomLayout.setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
            imageLayout.setVisibility(View.VISIBLE);
            imageIndexes.clear();
            for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                imageIndexes.add(i);
            }
            sortImages(0);
        } else if (requestCode == REQUEST_INSTAGRAM_LOGIN) { //인스타
            sourceType = TAB_INSTAGRAM;
            findViewById(R.id.txtSortType).setVisibility(View.GONE);
            subPhoneLayout.setVisibility(View.GONE);
            titleText.setText("인스타그램");
            snsBottomLayout.setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
            imageLayout.setVisibility(View.VISIBLE);
            imageIndexes.clear();
            for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                imageIndexes.add(i);
            }
            sortImages(0);
        } else
            return;

    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation. On yes, the design chooser opens with the product and a
        // category of 0 for the width orientation and 1 otherwise; then this screen finishes and
        // the shared selection is cleared.
        final Dialog dialog = new ConfirmDialog3(BigPrintSelectImageActivity.this, "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
        dialog.show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (((ConfirmDialog3) dialog).confirmed) {

                    Intent intent = new Intent(BigPrintSelectImageActivity.this, BigPrintDesignSelectActivity.class);
                    intent.putExtra("Product", printProduct.product);

                    int galleryType = 0;
                    if (printProduct.orientation.equals("width"))
                        galleryType = 0;
                    else
                        galleryType = 1;

                    intent.putExtra("category", galleryType);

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

        Intent prevIntent = getIntent();
        // The BigPrint extra must be present. Its product, pageCount and orientation drive the
        // size limits and the layout of the whole screen.
        printProduct = (DesignData) prevIntent.getSerializableExtra("BigPrint");
        requiredCount = printProduct.pageCount;

        ArrayList<Boolean> initialSelection = new ArrayList<>();
        ArrayList<IntPair> currentSizeLimits = new ArrayList<>();
        for (int i = 0; i < requiredCount; i++) {
            initialSelection.add(false);

            // For each frame, the product's size text loses its last three characters and is split
            // on x, then oriented to the product. For the width orientation the larger value
            // becomes width, otherwise the smaller one. A text 600x400abc gives 600 and 400, which
            // are kept for width and become 400 and 600 otherwise.
            String product_size = DesignCatalog.entries.get(printProduct.product).sizeText;
            product_size = product_size.substring(0, product_size.length() - 3);
            String[] sizes = product_size.split("x");
            float width = Float.parseFloat(sizes[0]);
            float height = Float.parseFloat(sizes[1]);
            if (printProduct.orientation.equals("width") ? !(width > height) : width > height) {
                float temp = width; //Temp is the width becuase it needs to be reassigned
                width = height;
                height = temp;
            }

            // Both sides are divided by 25.4 into a WxH string. That string, together with 150,
            // the page size and the frame's box width or height, gives the frame's minimum pixel
            // width and height.
            StringBuilder sizeBuilder = new StringBuilder();
            MathHelper.appendQuotientWithSuffix(width, 25.4, sizeBuilder, "x");
            product_size = LayoutHelper.appendQuotient(height, 25.4, sizeBuilder);

            int minWidth = ImageUtils.minPixelWidth(150, printSpec.getPageWidth(), printSpec.getPageHeight(), product_size,
                    printSpec.frames.get(i).boxWidth, product_size);
            int minHeight = ImageUtils.minPixelHeight(150, printSpec.getPageWidth(), printSpec.getPageHeight(), product_size,
                    printSpec.frames.get(i).boxHeight, product_size);
            IntPair sizeLimit = new IntPair();
            sizeLimit.first = minWidth;
            sizeLimit.second = minHeight;
            currentSizeLimits.add(sizeLimit);
        }
        // One group holds requiredCount slots, all free, with its parallel list of limits.
        selectStatus.add(initialSelection);
        sizeLimits.add(currentSizeLimits);

        titleText = (TextView) findViewById(R.id.txtDetailTitle);
        titleText.setOnClickListener(this);

        findViewById(R.id.txtLeftPageTitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtRightPageTitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnGoPrevPage).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnGoNextPage).setVisibility(View.INVISIBLE);

        galleryListLayout = (LinearLayout) findViewById(R.id.layoutList);
        loadingLayout = (LinearLayout) findViewById(R.id.layoutLoading);
        RelativeLayout newLoadingLayout = (RelativeLayout) findViewById(R.id.layoutNewLoading);
        snsBottomLayout = (LinearLayout) findViewById(R.id.layoutSNSBottom);
        bottomLayout = (LinearLayout) findViewById(R.id.layoutBottom);
        LinearLayout selPhotoListView = (LinearLayout) findViewById(R.id.selPhotoList);

        ScrollView galleryList = (ScrollView) findViewById(R.id.GalleryList);
        GridView galleryGrid = (GridView) findViewById(R.id.ImageGrid);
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

        previewToggleButton = (RelativeLayout) findViewById(R.id.btnUpDownPreview);
        previewToggleButton.setVisibility(View.GONE);
        previewToggleButton.setOnClickListener(this);

        // Single-photo products hide Next, since choosing the photo moves on by itself. Other
        // products hide the single gallery strip and the side buttons and show the preview image.
        if (requiredCount <= 1) {
            findViewById(R.id.btnNext).setVisibility(View.GONE); // 다음 단추
        } else {
            findViewById(R.id.gallery).setVisibility(View.GONE); // 선택 갤러리

            findViewById(R.id.layoutLeftPanel).setVisibility(View.GONE); // 좌측보기단추
            findViewById(R.id.layoutRightPanel).setVisibility(View.GONE); // 우측보기단추

            previewImage = (ImageView) findViewById(R.id.imgView);
            previewImage.setVisibility(View.VISIBLE);
        }

        refreshAdapter();
        updateSelectedStrip();

        if (requiredCount > 1) {
            updatePreview();
        }

        snsBottomLayout.setVisibility(View.GONE);
        subPhoneLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.VISIBLE);

        // The loading view stays until the loadingHandler chain ends in layoutWaitHandler.
        // Select-all stays hidden.
        loadingLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
        loadingHandler.sendEmptyMessageDelayed(0, 50);

        try {
            Vector<ImageSources.Photo> photos = SelectedPhotos.sources.elementAt(TAB_INSTAGRAM).photos;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume follows onCreate and is skipped. Later resumes reload the store and
        // rebuild the album list only when reloadPhotos reports true.
        if (initialResume == true) {
            initialResume = false;
            return;
        }

        if (reloadPhotos())
            populateGalleryList();
    }

    /**
     * Rebuilds the album chooser: row 0 is all photos, with the total count and the first album's
     * cover, and each further row is one album. Every row and its cover image open that album. The
     * current album, or all photos on the first run, is reopened at once, which refills the grid.
     */
    public final void populateGalleryList() {

        galleryListLayout.removeAllViews();
        int count = PhotoStore.albums.size();

        LayoutInflater mInflator = LayoutInflater.from(this);
        for (int i = 0; i < count + 1; i++) {
            View item = mInflator.inflate(R.layout.selgallery_item, null);
            PhotoAlbum album = null;
            int albumID = -1;
            if (i == 0) { // 모든 사진
                ((TextView) item.findViewById(R.id.txtGalleryName)).setText("모든 사진");
                TextView sizeText = (TextView) item.findViewById(R.id.txtTotalCount);
                StringBuilder sb = new StringBuilder();
                ViewTextUtil.appendSizeAndSet(PhotoStore.photos, sb, "장", sizeText);

                if (PhotoStore.albums.size() > 0) {
                    album = PhotoStore.albums.elementAt(0);
                    // Cover loading failures, including running out of memory, only leave the
                    // cover blank and never stop the list from being built.
                    try {
                        PhotoEntry entry = PhotoStore.getPhoto(album.coverPhotoId);
                        String url = "file://" + entry.path;
                        ImageView photo = (ImageView) item.findViewById(R.id.imgGalleryPhoto);
                        imageLoader.displayImage(url, photo, displayOptions, null);
                    } catch (Exception e) {

                    } catch (OutOfMemoryError err) {
                        err.printStackTrace();
                    }
                }
            } else {
                album = PhotoStore.albums.elementAt(i - 1);
                albumID = album.id;
                ((TextView) item.findViewById(R.id.txtGalleryName)).setText(album.name);
                TextView totalCountText = (TextView) item.findViewById(R.id.txtTotalCount);
                StringBuilder sb = new StringBuilder();
                ProgressTextFormatter.appendAndSetText(sb, album.photoCount, "장", totalCountText);

                try {
                    PhotoEntry entry = PhotoStore.getPhoto(album.coverPhotoId);
                    String url = "file://" + entry.path;
                    ImageView photo = (ImageView) item.findViewById(R.id.imgGalleryPhoto);
                    imageLoader.displayImage(url, photo, displayOptions, null);
                } catch (Exception e) {
                } catch (OutOfMemoryError err) {
                    err.printStackTrace();
                }
            }

            // The tag holds the album id, or -1 for all photos, and the click handlers read it
            // back as selectedGalleryId.
            item.setTag(albumID);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedGalleryId = (Integer) v.getTag();
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);

                    // An album id must resolve in the store. An unknown id returns before the
                    // title or the list changes.
                    if (selectedGalleryId >= 0) {
                        currentGallery = PhotoStore.getAlbum(selectedGalleryId);
                        if (currentGallery == null) return;
                        titleText.setText(currentGallery.name);

                    } else
                        titleText.setText("모든 사진");

                    // imageIndexes gets every store position in the chosen album, or every
                    // position for -1. sortImages then applies the last sort choice.
                    imageIndexes.clear();
                    for (int i = 0; i < PhotoStore.photos.size(); i++) {
                        PhotoEntry entry = PhotoStore.photos.elementAt(i);
                        if (selectedGalleryId < 0 || entry.albumId == selectedGalleryId) {
                            imageIndexes.add(i);
                        }
                    }

                    snsPanelOpen = false;
                    sourceType = 0;
                    recyclerView.scrollToPosition(0);

                    sortImages(sortOption);
                }
            });

            // The cover image gets a handler with the same body as the row, so tapping either one
            // opens the album.
            ThumbnailLoader.tagAndFind(albumID, item.findViewById(R.id.imgGalleryPhoto), item, R.id.imgGalleryPhoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedGalleryId = (Integer) v.getTag();
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);

                    if (selectedGalleryId >= 0) {
                        currentGallery = PhotoStore.getAlbum(selectedGalleryId);
                        if (currentGallery == null) return;
                        titleText.setText(currentGallery.name);

                    } else
                        titleText.setText("모든 사진");

                    imageIndexes.clear();
                    for (int i = 0; i < PhotoStore.photos.size(); i++) {
                        PhotoEntry entry = PhotoStore.photos.elementAt(i);
                        if (selectedGalleryId < 0 || entry.albumId == selectedGalleryId) {
                            imageIndexes.add(i);
                        }
                    }

                    snsPanelOpen = false;
                    sourceType = 0;
                    recyclerView.scrollToPosition(0);

                    sortImages(sortOption);
                }
            });

            // On the first run, row 0 is clicked and sets selectedGalleryId to -1. Later runs
            // click the row whose id matches selectedGalleryId, and row 0 again when it is -1.
            // Either way the current choice is restored.
            if ((!firstLoad && selectedGalleryId >= 0) || i != 0) {
                if (albumID == selectedGalleryId)
                    item.callOnClick();
            } else {
                item.callOnClick();
                firstLoad = false;
            }

            if (i == count) {
                item.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
            }
            // -1 and -2 are MATCH_PARENT for width and WRAP_CONTENT for height. The last row's
            // splitter is hidden just before this.
            galleryListLayout.addView(item, -1, -2);

        }
    }

    /**
     * Rebuilds displayItems from imageIndexes. For the gallery, it sorts by the chosen mode and
     * inserts a header whenever dateText changes. Remote sources get a flat list of tiles without
     * headers. It then refreshes the grid and sets the visibility of the preview or strip.
     */
    public final void sortImages(int sortMode) {

        displayItems.clear();

        if (sourceType == 0) {
            // Modes 0 and 1 order by createdAt, newest first and oldest first. Mode 2 and any
            // other value order by dateText, descending and ascending.
            if (sortMode == 0) {
                Collections.sort(imageIndexes, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer position1, Integer position2) {

                        return PhotoStore.photos.elementAt(position2).createdAt.compareTo(PhotoStore.photos.elementAt(position1).createdAt);
                    }
                });
            } else if (sortMode == 1) {
                Collections.sort(imageIndexes, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer position1, Integer position2) {

                        return PhotoStore.photos.elementAt(position1).createdAt.compareTo(PhotoStore.photos.elementAt(position2).createdAt);
                    }
                });
            } else {
                if (sortMode == 2) {
                    Collections.sort(imageIndexes, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer position1, Integer position2) {

                            return PhotoStore.photos.elementAt(position2).dateText.compareTo(PhotoStore.photos.elementAt(position1).dateText);
                        }
                    });
                } else {
                    Collections.sort(imageIndexes, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer position1, Integer position2) {

                            return PhotoStore.photos.elementAt(position1).dateText.compareTo(PhotoStore.photos.elementAt(position2).dateText);
                        }
                    });
                }
            }

            // lastDate starts at -1, so the first photo always opens a header.
            String lastDate = "-1";
            Boolean enabled = null;

            int pos = -1;
            SelectableItem<Integer> groupItem = null;
            String identifier = "";
            int lastYear = 0;
            for (int i = 0; i < imageIndexes.size(); i++) {

                // Entries marked not visible are left out of the list entirely.
                enabled = PhotoStore.photos.elementAt(imageIndexes.get(i)).visible;
                if (enabled != null) {
                    if (!enabled)
                        continue;
                }

                String date = PhotoStore.photos.elementAt(imageIndexes.get(i)).dateText;
                if (!lastDate.equals(date)) {
                    // Empty dates and the fixed date tested here share the no-date header.
                    if (date.equals("") || date.equals("1970.1.1")) identifier = "촬영일 없음";
                    else {
                        int year = 0;
                        int month = 0;
                        int day = 0;
                        // Dates are split on dots or, failing that, on dashes. With fewer than
                        // three parts, the fixed positions 0-4, 5-7 and 8-10 are read as year,
                        // month and day.
                        String[] dateTokens = date.split("\\.");
                        if (dateTokens.length < 3) {
                            dateTokens = date.split("-");
                        }
                        if (dateTokens.length < 3) {
                            year = Integer.valueOf(date.substring(0, 4));
                            month = Integer.valueOf(date.substring(5, 7));
                            day = Integer.valueOf(date.substring(8, 10));
                        } else {
                            year = Integer.valueOf(dateTokens[0]);
                            month = Integer.valueOf(dateTokens[1]);
                            day = Integer.valueOf(dateTokens[2]);
                        }

                        String dayString = ModelNameUtil.appendFormatted(year, month, day, new StringBuilder(), "요일");

                        // The year is left out of the label when it equals the previous header's
                        // year, so only the first header of each year shows it.
                        if (lastYear == year)
                            identifier = String.format("%d월 %d일 %s", month, day, dayString);
                        else
                            identifier = String.format("%d년 %d월 %d일 %s", year, month, day, dayString);
                        lastYear = year;
                    }

                    // Today's and yesterday's dates replace the formatted label with the matching
                    // word.
                    String today = ImageUtils.todayString();
                    if (date.equals(today)) identifier = "오늘";

                    String yesterday = ImageUtils.yesterdayString();
                    if (date.equals(yesterday)) identifier = "어제";

                    groupItem = null;
                    // A section's checked state is computed when the next section opens, because
                    // only then are its children complete; the last section's after the loop.
                    if (pos != -1) { // 이전 섹션의 체크 상태 갱신
                        updateGroupChecked(pos);
                    }

                    groupItem = new SelectableItem<Integer>(0, BaseHeaderAdapter.TYPE_HEADER, identifier);
                    displayItems.add(groupItem);
                    pos = displayItems.size() - 1;
                    lastDate = date;
                }

                // Each tile stores its header's position. The entry records its own list position
                // in listPosition for the strip's unselect handler.
                displayItems.add(new SelectableItem<Integer>(imageIndexes.get(i), BaseHeaderAdapter.TYPE_DATA, identifier, pos));// 관련섹션 인덱스 저장

                PhotoEntry entry = PhotoStore.photos.elementAt(imageIndexes.get(i));
                entry.listPosition = displayItems.size() - 1;
                if (identifier != null) {
                    groupItem.selectedIndices.add(displayItems.size() - 1); // 섹션에 할당된 사진리스트에 추가
                }
            }
            if (pos != -1) {
                updateGroupChecked(pos);
            }
        } else { // SNS
            for (int i = 0; i < imageIndexes.size(); i++) {
                displayItems.add(new SelectableItem<Integer>(imageIndexes.get(i), BaseHeaderAdapter.TYPE_DATA, ""));
            }
        }

        // After rebuilding, the preview or the strip is shown according to previewExpanded.
        // Single-photo products then hide both, along with the toggle.
        refreshAdapter();
        if (previewExpanded) {
            previewLayout.setVisibility(View.VISIBLE);
            previewToggleButton.setVisibility(View.VISIBLE);
            previewToggleButton.setBackgroundResource(R.drawable.btn_up);
            bottomLayout.setVisibility(View.GONE);
        } else {
            previewLayout.setVisibility(View.GONE);
            previewToggleButton.setVisibility(View.VISIBLE);
            previewToggleButton.setBackgroundResource(R.drawable.btn_down);
            bottomLayout.setVisibility(View.VISIBLE);
            updateSelectedStrip();
        }
        if (requiredCount == 1) {
            previewLayout.setVisibility(View.GONE);  //for one page, save space by making the whole box disappear
            previewToggleButton.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hands the selection to BigPrintMakeProductActivity. Remote photos not yet on disk are listed
     * as URL and target path for downloading, and the chosen photos are appended in slot order to
     * printProduct.photos. Then this activity finishes.
     */
    public void openMakeProduct() {
        ArrayList<String> urls = new ArrayList<>();
        ArrayList<String> file_paths = new ArrayList<>();
        for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
            SelectedPhotos.SelectedPhoto photo = SelectedPhotos.selected.get(i);
            if (photo.sourceType != 0) { // SNS
                ImageSources.Photo photoTemp = SelectedPhotos.sources.elementAt(photo.sourceType).photos.elementAt(photo.photoId.intValue());
                String imagePath = StoragePaths.sharePlatformDirs[photo.sourceType] + photoTemp.fileName;
                File file = new File(imagePath);
                // Only remote photos whose file is missing from the platform directory are listed
                // for download. Gallery photos are read from their own paths.
                if (!FileUtils.exists(file)) {
                    urls.add(photoTemp.url);
                    file_paths.add(StoragePaths.sharePlatformDirs[photo.sourceType] + photoTemp.fileName);
                }
            }
        }

        DesignData productSpec = printProduct;

        ArrayList<SelectedPhotos.SelectedPhoto> selectedPhotos = ListFactory.newList();
        // Slots 0 to size-1 are filled in order with the selection holding each slot, and null
        // where none does.
        for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
            boolean find = false;
            for (int j = 0; j < SelectedPhotos.selected.size(); j++) {
                SelectedPhotos.SelectedPhoto photo = SelectedPhotos.selected.get(j);
                if (photo.slot == i) {
                    selectedPhotos.add(photo);
                    find = true;
                    break;
                }
            }
            if (!find) selectedPhotos.add(null);
        }
        for (int i = 0; i < selectedPhotos.size(); i++) {
            if (selectedPhotos.get(i) == null) {
                productSpec.photos.add(null);
            } else {
                ImageItem imageItem = new ImageItem();
                SelectedPhotos.SelectedPhoto photo = selectedPhotos.get(i);
                if (photo.sourceType == 0) { // PhoneGallery
                    PhotoEntry entry = PhotoStore.getPhoto(photo.photoId);
                    imageItem.photoId = entry.id;
                    imageItem.path = entry.path;
                    // Gallery rotation is read from the file and remote rotation from its URL. A
                    // gallery size not loaded yet is read first, and the stored size of a remote
                    // photo is used as it is.
                    imageItem.rotation = FileDownloader.getRotation(imageItem.path);
                    if (entry.width == 0 || entry.height == 0) {
                        entry.loadSize();
                        entry.orientation = ImageUtils.readOrientation(entry.path);
                    }
                    imageItem.width = entry.width;
                    imageItem.height = entry.height;
                } else {
                    ImageSources.Photo imagePhoto = SelectedPhotos.sources.elementAt(photo.sourceType).photos.get(photo.photoId.intValue());
                    imageItem.photoId = imagePhoto.id;
                    imageItem.path = StoragePaths.sharePlatformDirs[photo.sourceType] + imagePhoto.fileName;
                    imageItem.rotation = FileDownloader.getRotation(imagePhoto.url);
                    imageItem.width = imagePhoto.width;
                    imageItem.height = imagePhoto.height;
                }
                productSpec.photos.add(imageItem);
            }
        }

        Intent intent = new Intent(BigPrintSelectImageActivity.this, BigPrintMakeProductActivity.class);
        intent.putExtra("BigPrint", productSpec);
        intent.putExtra("Url_List", urls);
        intent.putExtra("File_Path", file_paths);
        startActivity(intent);

        finish();
        overridePendingTransition(0, 0);
    }
}
