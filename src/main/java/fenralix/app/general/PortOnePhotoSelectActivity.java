/*
 * Lets the user pick photos from the device store or from one of four online sources, and hands
 * the pick back to the caller as an ImageItem under the extra "SelFile". onCreate starts two
 * polling handlers: the first waits for the local photo store to finish loading, the second waits
 * for the image area to be measured, and then the album list is built and its first row opens
 * every local photo. sourceType picks the source, and selectedIndexes holds indices into
 * PhotoStore.photos or into that source's photos vector; sortItems turns them into date headers
 * and photo rows in displayItems, which refreshAdapter shows in a three-column grid. Taps add
 * entries to the static SelectedPhotos.selected after format, size and resolution checks, and
 * returnSelection has ImportTask download any online pick before the activity finishes.
 * InstagramMediaLoader pages through the Instagram media API to fill that source.
 */
package fenralix.app.general;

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

import app.net.InstagramApiClient;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.upload.ImageWarningDialog;
import app.upload.ProgressDialog;

import app.photoframe.model.SelectableItem;

import app.aluminum.util.ModelNameUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import app.mivavex.page.ImageItem;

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

import app.net.ApiParam;

import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;

import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

/**
 * Acts as the click listener for the title, back, sort and source buttons wired in onCreate. All
 * of its state lives in the public fields below and in the static SelectedPhotos and PhotoStore
 * collections, which every handler and task here reads and writes on the main thread, apart from
 * the two doInBackground methods.
 */
public class PortOnePhotoSelectActivity extends PelreDorBaseActivity implements View.OnClickListener {
    /**
     * Album id taken from the tag of the last tapped gallery row, where -1 means all local photos;
     * it stays at the int default 0 until a row is clicked.
     */
    public int selectedGalleryId;
    /**
     * Read from the "ALLOW" extra (default true) and passed to each ImageWarningDialog as
     * allowException.
     */
    public boolean allowAll;
    /**
     * Read from the "MIN_WIDTH" and "MIN_HEIGHT" extras, both defaulting to 0. The checks compare
     * minWidth with a photo's shorter side and minHeight with its longer side, so with the
     * defaults the low-resolution warning cannot fire for non-negative sizes.
     */
    public int minWidth,minHeight;
    public TextView titleText;
    public LinearLayout listLayout;
    public LinearLayout loadingLayout;
    public LinearLayout snsBottomLayout;
    public LinearLayout bottomLayout;
    public RecyclerView photoRecycler;

    public RelativeLayout subPhoneLayout;
    public RelativeLayout imageLayout;
    /**
     * 0 means the local store; any other value is one of the source numbers below. It decides
     * whether an index in selectedIndexes or displayItems points into PhotoStore.photos or into
     * SelectedPhotos.sources.elementAt(sourceType).photos.
     */
    public int sourceType;
    public final static int defaultIndex = 0;
    /**
     * The source numbers double as indices into SelectedPhotos.sources and
     * StoragePaths.sharePlatformDirs, and as the sourceType stored in each SelectedPhoto.
     */
    public int kakaoSource=1;
    public int googleSource=2;
    public int facebookSource=3;
    public int instagramSource=4;

    /**
     * requestPickImage is the code for the zoom viewer opened by a long press; the other four are
     * used for the login screens started from the source buttons, and onActivityResult switches on
     * them.
     */
    public int requestPickImage=10;
    public int requestKakaoLogin =21;
    public int requestGoogleLogin=22;
    public int requestFacebookLogin=23;
    public int requestInstagramLogin=24;

    /**
     * sortItems clears and refills this same list object rather than replacing it, so the adapter
     * built over it in refreshAdapter only needs notifyDataSetChanged. Header rows have type 1 and
     * photo rows type 2, with the photo's index in data.
     */
    public List<SelectableItem<Integer>> displayItems = new ArrayList<>();
    public BaseHeaderAdapter<SelectableItem<Integer>> adapter;

    /**
     * Index of the option last chosen in the sort dialog. sortLabels has two entries, so the
     * dialog sets only 0 or 1; it is reapplied when a gallery row is clicked, while online sources
     * are always listed with 0.
     */
    public int sortOrder = 0;
    public String[] sortLabels = { "생성일 최신순", "생성일 오래된순" };

    public PhotoStore.PhotoAlbum selectedGallery;

    /**
     * Indices of the photos listed for the current source, in display order after sortItems. The
     * zoom viewer also receives this list.
     */
    public ArrayList<Integer> selectedIndexes = new ArrayList<Integer>();
    /**
     * At the default of 1, a pick that passes every check returns at once; with a larger limit,
     * photos collect in SelectedPhotos.selected until the limit is reached.
     */
    public int maxSelectCount = 1;

    /**
     * firstLoad makes populateGalleryList open "all photos" on its first call. galleryListShown
     * tracks whether the album and source panel is open. skipFirstResume lets the onResume that
     * follows onCreate pass, since the handler chain does the first load.
     */
    public boolean firstLoad = true;
    public boolean galleryListShown = false;
    public boolean skipFirstResume = true;

    /**
     * These two instances are shared by every grid row: a hidden local photo gets the zero-size
     * params, and a visible one gets full width with wrapping height.
     */
    public final RecyclerView.LayoutParams itemLayoutParams = new RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    public final RecyclerView.LayoutParams hiddenLayoutParams = new RecyclerView.LayoutParams(0, 0);

    /**
     * Read from the "account_instagram_session" preference in the scroll listener before a further
     * load; the loader passes it to each InstagramApiClient.
     */
    public String instagramSession = "";
    /**
     * Cap on how many Instagram images the loader collects. The scroll listener raises it to the
     * current count plus 100, so each reload can add up to 100 more.
     */
    public int maxInstagramImages = 96;
    /**
     * These six lists run in parallel: every image the loader accepts appends one entry to each,
     * so position i refers to the same image in all of them. They are never cleared here, which
     * lets a reload that starts from the first page recognise images it already holds.
     */
    public ArrayList<String> instagramMediaIds = new ArrayList<String>();
    public ArrayList<String> instagramUrls = new ArrayList<String>();
    public ArrayList<String> instagramMediaUrls = new ArrayList<String>();
    public ArrayList<String> instagramDates = new ArrayList<String>();
    public ArrayList<Integer> instagramHeights = new ArrayList<Integer>();
    public ArrayList<Integer> instagramWidths = new ArrayList<Integer>();
    /**
     * Set in onPreExecute and cleared at the end of a successful onPostExecute; the scroll
     * listener starts a new load only while it is false.
     */
    public Boolean loadingInstagram = Boolean.FALSE;

    // waits until the image area has been laid out before building the gallery list
    public final Handler layoutWaitHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Re-posts itself every 50 ms while the image area still has zero width, and builds
            // the list only once the area has a positive width.
            if(imageLayout.getWidth()<=0){
                layoutWaitHandler.sendEmptyMessageDelayed(0,50);
            }else {
                reloadPhotos();
                populateGalleryList();

                // The pending message 0 on loadingHandler is dropped and the loading overlay
                // hidden before onGalleryReady runs.
                loadingHandler.removeMessages(0);
                loadingLayout.setVisibility(View.GONE);
                onGalleryReady();
            }
            return true;
        }
    });

    // waits until the local photo store has finished loading
    public final Handler galleryWaitHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Re-posts itself every 50 ms until loadedPhotoCount equals totalPhotoCount, and only
            // then starts layoutWaitHandler, so the steps run in this order: store loaded, layout
            // measured, list built.
            if(loadedPhotoCount!=totalPhotoCount){
                galleryWaitHandler.sendEmptyMessageDelayed(0,50);
            }else {
                layoutWaitHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    /**
     * onPreExecute marks a load as running and shows a progress dialog. doInBackground walks the
     * /me and /me/media responses into the parallel lists. onPostExecute copies those lists into
     * the Instagram source and shows it, or closes the activity if the walk threw.
     */
    public class InstagramMediaLoader extends AsyncTask<URL, Integer, Long> {
        /**
         * Set to false when any exception escapes doInBackground, including a missing JSON key, a
         * parse failure or an unreadable image.
         */
        public boolean loadSucceeded = true;

        public ProgressDialog progressDialog=null;

        @Override
        protected void onPreExecute() {
            loadingInstagram = true;
            // If the dialog cannot be created or shown, the exception is dropped and
            // progressDialog may stay null, which onPostExecute checks before dismissing.
            try{
                progressDialog = new ProgressDialog(PortOnePhotoSelectActivity.this);
                progressDialog.show();
            }catch(Exception e){
            }
        }

        @Override
        protected Long doInBackground(URL... urls) {
            try {
                ArrayList<RequestParam> params = new ArrayList<RequestParam>();

                InstagramApiClient apiClient = new InstagramApiClient(instagramSession);
                // Filled from media_count in the /me response. It stays 0 when the response is
                // empty or lacks that key, and the loop condition then ends the walk after the
                // first page.
                int instagramMediaCount = 0;

                params.add(new ApiParam("fields","account_type,id,media_count,username"));
                String strResponse = apiClient.request("GET", "/me", params);
                if(!strResponse.equals(""))
                {
                    JSONObject userObj = (JSONObject)new JSONTokener(strResponse).nextValue();

                    if(userObj.has("id"))
                    {
                        userObj.getString("id");
                    }
                    if(userObj.has("media_count"))
                    {
                        instagramMediaCount = userObj.getInt("media_count");
                    }
                }
                // The /me fields must not be sent with the /me/media request, so the list is
                // emptied before the new parameters are added.
                params.clear();

                // Each page is asked for up to 100 items, and children{...} brings the images of
                // carousel posts inline, so they need no extra request.
                params.add(new ApiParam("limit", String.valueOf(100)));
                params.add(new ApiParam("fields","id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
                strResponse = new InstagramApiClient(instagramSession).request("GET", "/me/media", params);
                // Line breaks are stripped before tokenising. The same is done again inside the
                // loop because later pages come from FileDownloader.fetchString.
                strResponse = strResponse.replace("\n", "").replace("\r", "");

                String nextPage = "";

                Boolean moreExist = false;

                // Each pass parses strResponse, fetches the next page into strResponse and then
                // adds images from the parsed page. For example, with a cap of 96 and a media
                // count of 500, the walk ends after the page that brings the list to 96 entries,
                // or earlier when a page has no next link.
                do{
                    if(!strResponse.equals(""))
                    {
                        strResponse = strResponse.replace("\n", "").replace("\r", "");

                        JSONArray data = null;
                        JSONObject paging;
                        JSONObject contents=null;
                        try {
                            // If parsing fails, contents stays null, and then paging, data and
                            // moreExist end up null, null and false, so the loop stops after this
                            // pass. A parsed response with no "paging" key has no next page.
                            contents = (JSONObject) new JSONTokener(strResponse).nextValue();
                        }catch (Exception e)
                        {

                        }
                        if (contents != null)
                            paging = contents.optJSONObject("paging");
                        else
                            paging = null;

                        // the next page is fetched before the current one is processed
                        if(paging!=null && paging.has("next"))
                        {
                            moreExist = true;
                            nextPage = paging.getString("next");
                            strResponse = FileDownloader.fetchString(PortOnePhotoSelectActivity.this,nextPage);
                        }else{
                            moreExist = false;
                        }

                        // A parsed page without a "data" array makes getJSONArray throw, which
                        // ends the load as a failure.
                        if(contents != null) {
                            data = contents.getJSONArray("data");
                        }
                        // Both the page loop and the carousel loop check the cap before adding, so
                        // the list never grows past maxInstagramImages.
                        if(instagramUrls.size() < maxInstagramImages && data!=null) {
                            for (int i = 0; i < data.length() && instagramUrls.size() < maxInstagramImages; i++) {
                                String mediaId = data.getJSONObject(i).getString("id");
                                // Every reload after a scroll starts again from the first page. An
                                // id that is already held is skipped, and the scan goes on with
                                // the rest of the page. Carousel images are stored
                                // under derived ids, so for them the media_url check below is what
                                // detects repeats.
                                if(instagramMediaIds.contains(mediaId)){
                                    continue;
                                }

                                JSONObject mediaData = data.getJSONObject(i);
                                String mediaType = mediaData.getString("media_type");
                                // Only IMAGE posts and CAROUSEL_ALBUM posts add entries; any other
                                // media type is passed over without touching the lists.
                                if(mediaType.equals("IMAGE")) {
                                    String instagramUrl = mediaData.getString("media_url");
                                    // A URL that is already held stops the scan of the rest of
                                    // this page, unlike a known id, which only skips that one
                                    // item.
                                    if(instagramUrls.contains(instagramUrl))
                                        break;
                                    instagramUrls.add(instagramUrl);
                                    // Only the image header is read, to learn its width and
                                    // height. readImageSize throws for an image it cannot read,
                                    // which ends the whole load with loadSucceeded false.
                                    int[] size = ImageUtils.readImageSize(instagramUrl);
                                    int sourceWidth = size[0];
                                    instagramWidths.add(sourceWidth);
                                    int sourceHeight = size[1];
                                    instagramHeights.add(sourceHeight);
                                    instagramMediaUrls.add(instagramUrl);
                                    String timestamp = mediaData.getString("timestamp");
                                    // The timestamp is reformatted to zero-padded year.month.day
                                    // in the device's default time zone, the same dotted form that
                                    // is stored for carousel images.
                                    SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                    Date thumbnailDate = sdfInput.parse(timestamp);
                                    SimpleDateFormat sdfOutput = new SimpleDateFormat("yyyy.MM.dd");
                                    timestamp = sdfOutput.format(thumbnailDate);
                                    instagramDates.add(timestamp);
                                    String id = mediaData.getString("id");
                                    instagramMediaIds.add(id);
                                }else if(mediaType.equals("CAROUSEL_ALBUM")){
                                    String timestamp = mediaData.getString("timestamp");
                                    SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                    Date thumbnailDate = sdfInput.parse(timestamp);
                                    SimpleDateFormat sdfOutput = new SimpleDateFormat("yyyy.MM.dd");
                                    timestamp = sdfOutput.format(thumbnailDate);
                                    String addDate = timestamp;
                                    String postId = mediaData.getString("id");

                                    String childId;
                                    if(mediaData.has("children"))
                                    {
                                        // every image of the album becomes its own entry
                                        JSONObject children = mediaData.getJSONObject("children");
                                        JSONArray childrenData = children.getJSONArray("data");
                                        for (int k = 0; k < childrenData.length() && instagramUrls.size() < maxInstagramImages; k++)
                                        {
                                            JSONObject childrenObj = childrenData.getJSONObject(k);
                                            childId = childrenObj.getString("id");
                                            mediaType = childrenObj.getString("media_type");
                                            // k counts every child, not only images, so the suffix
                                            // follows the child's place in the album; the third
                                            // child gets the suffix _2 even if an earlier child
                                            // was a video.
                                            if(mediaType.equals("IMAGE")) {
                                                String instagramUrl = childrenObj.getString("media_url");
                                                if(instagramUrls.contains(instagramUrl))
                                                    break;
                                                instagramUrls.add(instagramUrl);
                                                int[] size = ImageUtils.readImageSize(instagramUrl);
                                                int sourceWidth = size[0];
                                                instagramWidths.add(sourceWidth);
                                                int sourceHeight = size[1];
                                                instagramHeights.add(sourceHeight);
                                                instagramMediaUrls.add(instagramUrl);
                                                instagramDates.add(addDate);
                                                instagramMediaIds.add(postId + "_" + k);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        moreExist = false;
                    }

                }while(instagramUrls.size() < maxInstagramImages && (instagramUrls.size()<instagramMediaCount && moreExist) );
            } catch (Exception e) {
                loadSucceeded = false;
                e.printStackTrace();
            }
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Long result) {
            try {
                // On failure, the activity is closed after a toast, and the selection screen is
                // left.
                if (progressDialog != null)
                    progressDialog.dismiss();
                if(!loadSucceeded){
                    Toast.makeText(PortOnePhotoSelectActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();
                    finish();
                }else {
                    if (instagramUrls == null){
                        Log.d("Instagram","No Photos Available");
                    }else {

                        // The Instagram source is rebuilt from scratch, and each photo's id is its
                        // position i. onActivityResult, the tap handler and returnSelection all
                        // use photoId.intValue() as an index back into this vector, so the two
                        // must keep matching.
                        SelectedPhotos.sources.elementAt(instagramSource).photos.clear();
                        SelectedPhotos.sources.elementAt(instagramSource).photoCount = instagramUrls.size();
                        for (int i = 0; i < instagramUrls.size(); i++) {
                            Log.d("Instagram","URL:"+instagramUrls.get(i));
                            ImageSources.Photo photo = new ImageSources.Photo();

                            photo.id = i;
                            photo.mediaId = instagramMediaIds.get(i);
                            photo.url = instagramUrls.get(i);
                            photo.url = instagramMediaUrls.get(i);
                            photo.thumbnailUrl = instagramMediaUrls.get(i);

                            // The file name is the URL without its query string, minus its first
                            // seven characters, with each '/' turned into '_'; a URL whose path
                            // ends in /p/x.jpg gives a name ending in _p_x.jpg. sharePlatformDirs
                            // plus this name is where the download is stored and looked for.
                            photo.fileName = photo.url.split("\\?")[0].substring(7).replace("/", "_");

                            String fileNameExtension = photo.url.split("\\?")[0];
                            // The extension is the text after the last '.' of the URL without its
                            // query string, for example jpg. With no dot, lastIndexOf gives -1 and
                            // the whole string is used.
                            photo.extension = fileNameExtension.substring(fileNameExtension.lastIndexOf(".") + 1);

                            photo.width = instagramWidths.get(i);
                            photo.height = instagramHeights.get(i);
                            photo.date = instagramDates.get(i);

                            SelectedPhotos.sources.elementAt(instagramSource).photos.add(photo);

                        }

                        // The list is reset to every index of the current source and shown in
                        // stored order through sortItems(0). Clearing loadingInstagram last allows
                        // the next scroll to the bottom to start another load.
                        selectedIndexes.clear();
                        for(int i=0; i<SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                            int index = i;
                            selectedIndexes.add(index);
                        }
                        sortItems(0);
                        loadingInstagram = false;
                    }
                }
            }catch(Exception e) {

            }
        }
    }

    // copies the online photos into local storage before the selection is returned
    public class ImportTask extends AsyncTask<Void, Integer, Void> {
        /**
         * sourcePaths and filePaths are filled together by returnSelection, so entry i of one is
         * the download URL for entry i of the other.
         */
        public ArrayList<String> filePaths = new ArrayList<String>();
        public ArrayList<String> sourcePaths = new ArrayList<String>();
        public ImageItem selectedFile;
        /**
         * A copy of SelectedPhotos.selected taken in onPreExecute, which onPostExecute writes back
         * before returning the result.
         */
        public ArrayList<SelectedPhotos.SelectedPhoto> previousSelections = new ArrayList<SelectedPhotos.SelectedPhoto>();

        @Override
        protected Void doInBackground(Void... params) {
            // Each pass downloads one file and then builds a new ImageItem for that path with the
            // id of the item passed in. selectedFile is replaced each time, so with two files the
            // returned item describes the second path.
            for(int i = 0; i < filePaths.size(); i++){
                FileDownloader.download(sourcePaths.get(i),filePaths.get(i));

                // update the new item
                ImageItem item = new ImageItem();
                if(filePaths.get(i) != null)
                    item.path = filePaths.get(i);
                item.id = selectedFile.id;
                item.prepare();
                selectedFile = item;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            if(findViewById(R.id.layoutLoading) != null)
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            loadingHandler.removeMessages(0);
            // A file that did not come down is logged and reported, and no result is returned.
            for (String path : filePaths) {
                if (!FileUtils.exists(new File(path))) {
                    Log.e("TEST", "Kakao file importing error.");
                    showMessageDialog("사진을 내려받지 못했습니다. 다시 시도해 주십시오.");
                    return;
                }
            }
            // The shared selection is refilled from the snapshot, so it holds the same entries as
            // before the downloads started.
            SelectedPhotos.selected.clear();
            for(SelectedPhotos.SelectedPhoto sp : previousSelections)
                SelectedPhotos.selected.add(sp);
            Intent intent = new Intent();
            intent.putExtra("SelFile", selectedFile);
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(0,0);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The snapshot is taken here, on the main thread, before doInBackground runs.
            for(SelectedPhotos.SelectedPhoto sp : SelectedPhotos.selected)
                previousSelections.add(sp);

            if(findViewById(R.id.layoutLoading) != null)
                findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK){
            if(requestCode == requestPickImage){
                // Only a single-pick screen that already holds exactly one selected photo returns
                // here; otherwise the grid stays open.
                if((maxSelectCount==1)&&SelectedPhotos.selected.size()==1){
                    SelectedPhotos.SelectedPhoto selPhoto = SelectedPhotos.selected.get(0);
                    ImageItem file = new ImageItem();
                    long id;
                    // For a local pick, the path and id come from PhotoStore by photo id. For an
                    // online pick, photoId is used as the index into the source's photos vector,
                    // and the path is the platform folder plus the derived file name.
                    if(selPhoto.sourceType==0) {
                        PhotoStore.PhotoEntry entry = PhotoStore.getPhoto(selPhoto.photoId);
                        if(entry.path!=null)
                            file.path = entry.path;
                        id = entry.id;
                    }else{
                        ImageSources.Photo onlinePhoto = SelectedPhotos.sources.elementAt(selPhoto.sourceType).photos.elementAt(selPhoto.photoId.intValue());
                        String path = StoragePaths.sharePlatformDirs[selPhoto.sourceType] + onlinePhoto.fileName;
                        if(path != null)
                            file.path = path;
                        id = onlinePhoto.id;
                    }
                    file.id = id;
                    file.prepare();

                    returnSelection(file);
                }
                return;
            }
            // The four login branches do the same work for different sources: set sourceType and
            // the title, show the grid without the sort control, close the source panel and list
            // every index of the source's photos.
            if(requestCode==requestKakaoLogin){
                sourceType = kakaoSource;
                titleText.setText("카카오스토리");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                selectedIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                    int index = i;
                    selectedIndexes.add(index);
                }
            }else if(requestCode==requestGoogleLogin){
                sourceType = googleSource;
                titleText.setText("구글드라이브");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                selectedIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                    int index = i;
                    selectedIndexes.add(index);
                }
            }else if(requestCode==requestFacebookLogin){
                sourceType = facebookSource;
                titleText.setText("페이스북");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                selectedIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                    int index = i;
                    selectedIndexes.add(index);
                }
            }else if(requestCode==requestInstagramLogin){
                sourceType = instagramSource;
                titleText.setText("인스타그램");
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                snsBottomLayout.setVisibility(View.GONE);
                selectedIndexes.clear();
                for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                    int index = i;
                    selectedIndexes.add(index);
                }
            }else{
                // A successful result with any other request code is ignored without touching the
                // grid.
                return;
            }

            // For an online source, sortItems(0) only copies selectedIndexes into photo rows, in
            // the stored order.
            sortItems(0);
        }else if((requestCode!=requestKakaoLogin)&&(requestCode!=requestGoogleLogin)&&(requestCode!=requestFacebookLogin)&&(requestCode!=requestInstagramLogin)){
            return;
        }

        refreshAdapter();
    }

    /**
     * The first call builds the adapter, the grid layout, the touch and scroll listeners and the
     * decoration, and attaches them; every later call only calls notifyDataSetChanged and returns,
     * so the listeners are added once.
     */
    public final void refreshAdapter() {
        if (adapter == null) {
            adapter = new BaseHeaderAdapter<SelectableItem<Integer>>(displayItems) {
                @Override
                public void convert(BaseViewHolder holder, SelectableItem<Integer> item) {
                    // Type 1 rows show the date label, and type 2 rows show one photo, whose index
                    // in item.data points into the collection that sourceType selects.
                    switch (holder.getItemViewType()) {
                        case 1: // date header
                            holder.getView(R.id.imgAll).setVisibility(View.GONE);
                            holder.setText(R.id.txt_header, item.label);

                            break;
                        case 2: // photo
                            int index = item.data;

                            String path;
                            // Online photos keep visible at TRUE, so only local entries can be
                            // hidden.
                            Long photoId = 0L;
                            Boolean visible = Boolean.TRUE;
                            if(sourceType == 0) {
                                PhotoStore.PhotoEntry entry = PhotoStore.photos.elementAt(index);
                                path = "file://" + entry.path;
                                photoId = entry.id;
                                visible = entry.visible;
                            }else{
                                ImageSources.Photo photo = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(index);

                                path = photo.thumbnailUrl;
                                photoId = photo.id;
                            }

                            // The selection is matched on both photo id and source number, since
                            // the same numeric id can occur in different sources. A match shows
                            // the close and fill overlays.
                            int sel = -1;
                            int testI = 0;
                            int sourceIndex = sourceType;
                            for(SelectedPhotos.SelectedPhoto si : SelectedPhotos.selected){
                                if(si.photoId.equals(photoId) && si.sourceType == sourceIndex){
                                    sel = testI;
                                    break;
                                }
                                testI++;
                            }

                            if(sel >= 0){
                                holder.setVisible(R.id.iv_close,true);
                                holder.setVisible(R.id.iv_fill,true);
                            } else {
                                holder.setVisible(R.id.iv_close, false);
                                holder.setVisible(R.id.iv_fill, false);
                            }

                            // A hidden entry collapses to the shared zero-size params, so the grid
                            // leaves no gap; the image is only loaded for a visible row.
                            if(visible != null && !visible){
                                if(holder.itemView.getVisibility()==View.VISIBLE) {
                                    holder.itemView.setVisibility(View.GONE);
                                    holder.itemView.setLayoutParams(hiddenLayoutParams);
                                }
                            }else{
                                holder.itemView.setVisibility(View.VISIBLE);
                                holder.itemView.setLayoutParams(itemLayoutParams);
                                imageLoader.displayImage(path, (ImageView)holder.getView(R.id.iv_animal), displayOptions, null);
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
            // Three photos per row, scrolling vertically.
            photoRecycler.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL,false));

            photoRecycler.addOnItemTouchListener(new OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    super.onItemClick(adapter, view, position);

                    // The activity's own adapter field is read here rather than the one passed in,
                    // and the row type decides the action.
                    int itemViewType = PortOnePhotoSelectActivity.this.adapter.getItemViewType(position);
                    if(itemViewType==1){
                        SelectableItem<Integer> item = PortOnePhotoSelectActivity.this.adapter.getData().get(position);
                    }else if(itemViewType==2){
                        int index = PortOnePhotoSelectActivity.this.adapter.getData().get(position).data;

                        final SelectedPhotos.SelectedPhoto selPhoto = new SelectedPhotos.SelectedPhoto();
                        selPhoto.sourceType = sourceType;
                        final PhotoStore.PhotoEntry entry;
                        final ImageSources.Photo photo;
                        if(sourceType == 0) {
                            entry = PhotoStore.photos.elementAt(index);
                            selPhoto.photoId = entry.id;
                            photo = null;
                        }else{
                            photo = SelectedPhotos.sources.elementAt(sourceType).photos.elementAt(index);
                            selPhoto.photoId = photo.id;
                            entry = null;
                        }

                        // A tap on an already selected photo removes it. A tap on a new photo is
                        // refused with a message once the selection is full, and otherwise goes
                        // through the checks below.
                        if(!SelectedPhotos.contains(SelectedPhotos.selected, selPhoto)){
                            if(SelectedPhotos.selected.size() == maxSelectCount)
                            {
                                showMessageDialog(maxSelectCount + "장의 사진을 선택해 주십시오.");
                                return;
                            }

                            int photoWidth;
                            int photoHeight;
                            String fileNameExtension;
                            final String path;
                            String sourceUrl;
                            long fileSize;
                            if(selPhoto.sourceType == 0) {
                                // A local entry with no stored size has it read from the file on
                                // the first tap, along with its orientation.
                                if (entry.width == 0 || entry.height == 0) {
                                    entry.loadSize();
                                    entry.orientation = ImageUtils.readOrientation(entry.path);
                                }
                                photoWidth = entry.width;
                                photoHeight = entry.height;
                                // For a rotation of 90 or 270 whose stored size is landscape, the
                                // sides are swapped; a 4000 by 3000 entry with rotation 90 is
                                // checked as 3000 wide and 4000 high.
                                int rotation = FileDownloader.getRotation(entry.path);
                                if (90 == rotation || 270 == rotation) {
                                    if (entry.width > entry.height) {
                                        photoHeight = entry.width;
                                        photoWidth = entry.height;
                                    }
                                }
                                fileNameExtension = entry.extension;
                                path = entry.path;
                                fileSize = entry.fileSize;
                                sourceUrl = path;
                            }else{
                                photoWidth = photo.width;
                                photoHeight = photo.height;
                                fileNameExtension = photo.extension;
                                path = StoragePaths.sharePlatformDirs[selPhoto.sourceType] + photo.fileName;
                                sourceUrl = photo.url;
                                // An online photo is given exactly the file size limit, so the
                                // "greater than" test below never fires for it.
                                fileSize = 31457280L;
                            }

                            // A negative side marks the format as UNKNOWN, which sends the photo
                            // to the first warning branch.
                            if (photoWidth < 0 || photoHeight < 0) {
                                fileNameExtension = "UNKNOWN";
                            }
                            int imageSmallSize;
                            int imageBigSize;
                            // Orientation is set aside: 3000 by 4000 and 4000 by 3000 both give
                            // small 3000 and big 4000, and the checks below use these two values.
                            if (photoWidth > photoHeight) {
                                imageSmallSize = photoHeight;
                                imageBigSize = photoWidth;
                            } else {
                                imageSmallSize = photoWidth;
                                imageBigSize = photoHeight;
                            }

                            // Each dialog gets the warning limits and the photo's sides; the
                            // branch below that shows it adds the path and a reason code.
                            ImageWarningDialog warningDialog = new ImageWarningDialog(PortOnePhotoSelectActivity.this);
                            warningDialog.fromSns = selPhoto.sourceType != 0;
                            warningDialog.allowException = allowAll;
                            warningDialog.minWidth = minWidth;
                            warningDialog.minHeight = minHeight;
                            warningDialog.imageWidth = imageSmallSize;
                            warningDialog.imageHeight = imageBigSize;
                            // the photo is still selected when the warning was confirmed
                            warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // After a confirmed warning, the photo is selected and
                                    // returnSelection runs whatever maxSelectCount is; a dismissal
                                    // without confirming leaves the selection unchanged.
                                    if (((ImageWarningDialog) dialog).confirmed) {
                                        if (selPhoto.sourceType == 0) {
                                            entry.selected = true;
                                        }
                                        SelectedPhotos.selected.add(selPhoto);
                                        ArrayList<String> sourcePaths = new ArrayList<String>();
                                        ArrayList<String> filePaths = new ArrayList<String>();
                                        SelectedPhotos.SelectedPhoto firstPhoto = SelectedPhotos.selected.get(0);
                                        if (firstPhoto.sourceType != 0) {
                                            ImageSources.Photo onlinePhoto = SelectedPhotos.sources.elementAt(firstPhoto.sourceType).photos.elementAt(firstPhoto.photoId.intValue());
                                            if (!FileUtils.exists(new File(StoragePaths.sharePlatformDirs[firstPhoto.sourceType] + onlinePhoto.fileName))) {
                                                sourcePaths.add(onlinePhoto.url);
                                                filePaths.add(StoragePaths.sharePlatformDirs[firstPhoto.sourceType] + onlinePhoto.fileName);
                                            }
                                        }
                                        ImageItem file = new ImageItem();
                                        if (path != null)
                                            file.path = path;
                                        file.id = selPhoto.photoId;
                                        file.prepare();
                                        returnSelection(file);
                                    }
                                }
                            });

                            // The checks run in this order and only the first failure is shown: an
                            // extension other than jpg, jpeg, png, heic or heif (in any case)
                            // gives reason PNG, then a side over 13000, then a file over the size
                            // limit, then the minimum resolution.
                            if (!fileNameExtension.toLowerCase().equals("jpg") &&
                                    !fileNameExtension.toLowerCase().equals("jpeg") &&
                                    !fileNameExtension.toLowerCase().equals("png") &&
                                    !fileNameExtension.toLowerCase().equals("heic") &&
                                    !fileNameExtension.toLowerCase().equals("heif")) {
                                warningDialog.paths.add(sourceUrl);
                                warningDialog.reasons.add("PNG");
                                warningDialog.singleImage = true;
                                warningDialog.show();
                            } else if (imageSmallSize > 13000 || imageBigSize > 13000) {
                                warningDialog.paths.add(sourceUrl);
                                warningDialog.reasons.add("HIGH");
                                warningDialog.singleImage = true;
                                warningDialog.show();
                            } else if (fileSize > 31457280L) {
                                warningDialog.paths.add(sourceUrl);
                                warningDialog.reasons.add("SIZE");
                                warningDialog.singleImage = true;
                                warningDialog.show();
                            } else if (imageSmallSize < minWidth ||
                                    imageBigSize < minHeight) {
                                warningDialog.paths.add(sourceUrl);
                                warningDialog.reasons.add("LOW");
                                warningDialog.singleImage = true;
                                warningDialog.show();
                            } else {
                                // A photo that passes every check is selected at once and, on a
                                // single-pick screen, returned straight away.
                                if (selPhoto.sourceType == 0) {
                                    entry.selected = true;
                                }
                                SelectedPhotos.selected.add(selPhoto);
                                if (maxSelectCount == 1) {
                                    ImageItem file = new ImageItem();
                                    if (path != null)
                                        file.path = path;
                                    file.id = selPhoto.photoId;
                                    file.prepare();
                                    returnSelection(file);
                                }
                            }
                        }else{
                            // Only local entries carry a selected flag; for both kinds, the shared
                            // selection is matched through SelectedPhotos.remove.
                            if (selPhoto.sourceType == 0) {
                                entry.selected = false;
                            }
                            SelectedPhotos.remove(SelectedPhotos.selected, selPhoto);
                        }
                    }
                }

                @Override
                public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                    super.onItemLongClick(adapter, view, position);

                    // A long press on a photo opens the zoom viewer over the current index list,
                    // starting at the pressed index; its result comes back to onActivityResult as
                    // requestPickImage.
                    if(PortOnePhotoSelectActivity.this.adapter.getItemViewType(position)==2){
                        SelectableItem<Integer> item = PortOnePhotoSelectActivity.this.adapter.getData().get(position);
                        int index = item.data;

                        Intent gotoZoomViewer = new Intent(PortOnePhotoSelectActivity.this, ImageZoomViewerActivity.class);
                        gotoZoomViewer.putExtra("FromSNS", sourceType);
                        gotoZoomViewer.putExtra("IMG_COUNT",maxSelectCount);
                        gotoZoomViewer.putExtra("ImageList", selectedIndexes);
                        gotoZoomViewer.putExtra("Sel", index);
                        gotoZoomViewer.putExtra("MIN_WIDTH",minWidth);
                        gotoZoomViewer.putExtra("MIN_HEIGHT",minHeight);
                        startActivityForResult(gotoZoomViewer, requestPickImage);
                    }
                }

                @Override
                public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                }
            });

            // Both header callbacks are left empty, so taps on a pinned header do nothing here.
            dd.ItemActionListener actionListener = new dd.ItemActionListener() {
                @Override
                public void onHeaderClick(View view, int position, int vhViewType) {

                }

                @Override
                public void onHeaderLongClick(View view, int position, int vhViewType) {

                }
            };

            // The decoration is built with the divider drawable set but turned off, and with the
            // header listener above.
            decoration.DividerDecoration.Builder decorationBuilder = new decoration.DividerDecoration.Builder(1);
            decorationBuilder.dividerId = R.drawable.divider;
            decorationBuilder.enableDivider = false;
            decorationBuilder.headerClickListener = actionListener;
            photoRecycler.addItemDecoration(decorationBuilder.build());
            photoRecycler.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
            return;
        }

        // loads more Instagram photos when the list is scrolled to the end
        photoRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                             @Override
                             public void onScrollStateChanged(RecyclerView paramRecyclerView,
                                           int paramInt) {
                                 // canScrollVertically(1) is false once the grid is at its bottom.
                                 // A new load starts only for Instagram with more than 23 photos
                                 // listed and none already running.
                                 if (!paramRecyclerView.canScrollVertically(1)) {
                                     if(sourceType == instagramSource && selectedIndexes.size()>23) {
                                         SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                                         instagramSession = prefs.getString("account_instagram_session", "");

                                         // With 24 photos listed, the cap becomes 124. The loader
                                         // walks from the first page again, skipping ids and
                                         // stopping at URLs it already holds.
                                         maxInstagramImages = selectedIndexes.size() + 100;

                                         if (!loadingInstagram) {
                                             new InstagramMediaLoader().execute();
                                         }
                                     }
                                 }
                             }
                         }
        );
    }

    @Override
    public void onBackPressed() {
        // Leaving by back or the back button always reports RESULT_CANCELED, whatever is in the
        // shared selection.
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle saveInstanceState){
        super.onCreate(saveInstanceState);

        setContentView(R.layout.photo_select_new_main);

        Intent intent = getIntent();
        // The picture limits come from the launching intent, and the layout must be set first
        // because every lookup below depends on it.
        allowAll = intent.getBooleanExtra("ALLOW", true);
        minWidth = intent.getIntExtra("MIN_WIDTH",0);
        minHeight = intent.getIntExtra("MIN_HEIGHT",0);

        titleText = (TextView)findViewById(R.id.txtDetailTitle);
        titleText.setOnClickListener(this);
        listLayout = (LinearLayout)findViewById(R.id.layoutList);
        loadingLayout = (LinearLayout)findViewById(R.id.layoutLoading);
        ImageView img = findViewById(R.id.imgLoading);
        // animated loading indicator
        com.bumptech.glide.request.target.DrawableImageViewTarget imageViewTarget = new com.bumptech.glide.request.target.DrawableImageViewTarget(img);

        // Glide plays the raw loading animation in the overlay image through a
        // DrawableImageViewTarget.
        com.bumptech.glide.Glide
                .with(this)
                .load(R.raw.loading_icon)
                .into(imageViewTarget);

        RelativeLayout newLoadingLayout = (RelativeLayout) findViewById(R.id.layoutNewLoading);
        snsBottomLayout = (LinearLayout)findViewById(R.id.layoutSNSBottom);
        bottomLayout = (LinearLayout)findViewById(R.id.layoutBottom);
        LinearLayout galleryPhotosLayout = (LinearLayout)findViewById(R.id.selPhotoList);
        ScrollView list = (ScrollView)findViewById(R.id.GalleryList);
        final GridView gridView = (GridView) findViewById(R.id.ImageGrid);

        subPhoneLayout = findViewById(R.id.layoutSubPhone);
        photoRecycler = findViewById(R.id.recyclerView);
        imageLayout = findViewById(R.id.layoutImage);
        imageLayout.setVisibility(View.GONE);

        findViewById(R.id.layoutPreview).setVisibility(View.GONE);
        findViewById(R.id.btnUpDownPreview).setVisibility(View.GONE);

        findViewById(R.id.btnBack).setOnClickListener(this);

        findViewById(R.id.txtSortType).setOnClickListener(this);
        findViewById(R.id.btnSNSPhone).setOnClickListener(this);
        findViewById(R.id.btnSNSKakao).setOnClickListener(this);
        findViewById(R.id.btnSNSGoogle).setOnClickListener(this);
        findViewById(R.id.btnSNSFacebook).setOnClickListener(this);
        findViewById(R.id.btnSNSInstagram).setOnClickListener(this);
        findViewById(R.id.btnNext).setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);

        if(PhotoStore.photos.size()>0)
            titleText.setText("모든 사진");

        // This first call builds the adapter over the still empty displayItems; the handler chain
        // fills it later.
        refreshAdapter();

        snsBottomLayout.setVisibility(View.GONE);
        subPhoneLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.btnAllSelect).setVisibility(View.GONE);

        // Starts the wait chain described at the two handlers; the grid stays behind the loading
        // overlay until it ends.
        galleryWaitHandler.sendEmptyMessageDelayed(0,50);

        // Reading the Instagram entry here makes a missing source surface early, and the exception
        // is reported to Crashlytics instead of stopping onCreate.
        try {
            Vector<ImageSources.Photo> imgs0 = SelectedPhotos.sources.elementAt(instagramSource).photos;
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // The first resume follows onCreate, while the handler chain still owns loading. Later
        // resumes rebuild the album list only when reloadPhotos returns true.
        if(skipFirstResume){
            skipFirstResume = false;
        }else {
            boolean reload = reloadPhotos();
            if (reload)
                populateGalleryList();
        }
    }

    public final void populateGalleryList(){
        // Rows are rebuilt from scratch on each call: row 0 for all local photos with id -1, then
        // one row per album in PhotoStore.albums order.
        listLayout.removeAllViews();

        int galleryCount = PhotoStore.albums.size();
        LayoutInflater inflater = LayoutInflater.from(this);

        View imageItemView = null;
        for(int i=0;i<(1+galleryCount);i++){
            imageItemView = inflater.inflate(R.layout.selgallery_item, null);
            int galId;
            if(i==0){
                galId = -1;//all photos

                ((TextView)imageItemView.findViewById(R.id.txtGalleryName)).setText("모든 사진");
                TextView countText = (TextView)imageItemView.findViewById(R.id.txtTotalCount);
                StringBuilder countBuilder = new StringBuilder();
                countBuilder.append(PhotoStore.photos.size());
                countBuilder.append("장");
                countText.setText(countBuilder.toString());
                // The all-photos row borrows the first album's cover. A failed lookup or an
                // OutOfMemoryError only leaves the row without a picture.
                if(PhotoStore.albums.size()>0){
                    PhotoStore.PhotoAlbum galleryPhotos = PhotoStore.albums.elementAt(0);
                    try{
                        String uriString = "file://"+ PhotoStore.getPhoto(galleryPhotos.coverPhotoId).path;
                        imageLoader.displayImage(uriString, (ImageView) imageItemView.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                    }catch(Exception e){
                    }catch(OutOfMemoryError e){
                        e.printStackTrace();
                    }
                }
            }else{
                PhotoStore.PhotoAlbum galleryPhotos = PhotoStore.albums.elementAt(i-1);
                galId = galleryPhotos.id;

                ((TextView)imageItemView.findViewById(R.id.txtGalleryName)).setText(galleryPhotos.name);
                TextView countText = (TextView)imageItemView.findViewById(R.id.txtTotalCount);
                StringBuilder countBuilder = new StringBuilder();
                countBuilder.append(galleryPhotos.photoCount);
                countBuilder.append("장");
                countText.setText(countBuilder.toString());

                try{
                    String uriString = "file://"+ PhotoStore.getPhoto(galleryPhotos.coverPhotoId).path;
                    imageLoader.displayImage(uriString, (ImageView) imageItemView.findViewById(R.id.imgGalleryPhoto), displayOptions, null);
                }catch(Exception e){
                }catch(OutOfMemoryError e){
                    e.printStackTrace();
                }
            }
            // The album id is stored as the tag on both the row and its picture, and the click
            // handlers read it back with getTag.
            imageItemView.setTag(galId);
            imageItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening a row closes the panel, sets the title and lists every local index
                    // in that album, or every index for id -1. A positive id with no matching
                    // album returns before the list changes.
                    selectedGalleryId = (Integer)v.getTag();

                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);
                    if(selectedGalleryId >=0){
                        selectedGallery = PhotoStore.getAlbum(selectedGalleryId);
                        if(selectedGallery==null)
                            return;
                        titleText.setText(selectedGallery.name);
                    }else{
                        titleText.setText("모든 사진");
                    }

                    selectedIndexes.clear();
                    int size = PhotoStore.photos.size();
                    for (int i = 0; i < size; i++) {
                        PhotoStore.PhotoEntry entry = PhotoStore.photos.elementAt(i);
                        if (selectedGalleryId < 0 || entry.albumId == selectedGalleryId) {
                            selectedIndexes.add(i);
                        }
                    }

                    // sourceType goes back to 0 here, so after an online source the grid switches
                    // to local photos; the saved sortOrder is reapplied from the top of the list.
                    galleryListShown = false;
                    sourceType = 0;
                    photoRecycler.scrollToPosition(0);
                    sortItems(sortOrder);
                }
            });
            View galleryPhotoView = imageItemView.findViewById(R.id.imgGalleryPhoto);
            galleryPhotoView.setTag(galId);
            // Tapping the cover picture does the same work as tapping the rest of the row.
            galleryPhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedGalleryId = (Integer) v.getTag();
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);
                    if(selectedGalleryId >=0){
                        selectedGallery = PhotoStore.getAlbum(selectedGalleryId);
                        if(selectedGallery==null)
                            return;
                        titleText.setText(selectedGallery.name);
                    }else{
                        titleText.setText("모든 사진");
                    }

                    selectedIndexes.clear();
                    int size = PhotoStore.photos.size();
                    for (int i = 0; i < size; i++) {
                        PhotoStore.PhotoEntry entry = PhotoStore.photos.elementAt(i);
                        if (selectedGalleryId < 0 || entry.albumId == selectedGalleryId) {
                            selectedIndexes.add(i);
                        }
                    }
                    galleryListShown = false;
                    sourceType = 0;
                    photoRecycler.scrollToPosition(0);
                    sortItems(sortOrder);
                }
            });

            // opens "all photos" on first load, afterwards the previously chosen gallery
            if((!firstLoad && selectedGalleryId >= 0) || i!=0){
                // Row 0 reaches this branch only after the first load while an album id is
                // selected, and then stays closed because its id -1 never matches. Any album row
                // whose id equals selectedGalleryId is clicked, which reopens the gallery chosen
                // before.
                if(galId==selectedGalleryId) {
                    imageItemView.callOnClick();
                }
            }else {
                imageItemView.callOnClick();
                firstLoad = false;
            }
            // The last row, at index galleryCount, hides its splitter line.
            if(i==galleryCount){
                imageItemView.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
            }
            listLayout.addView(imageItemView,android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Only a local list is sorted and split into date groups; for an online source, the indices
     * become photo rows in their current order. Both paths end in refreshAdapter.
     */
    public final void sortItems(int selectedSortOption){
        displayItems.clear();
        if(sourceType == 0) {//local
            // Options 0 and 1 sort by createdAt, newest or oldest first; options 2 and 3 sort by
            // the dateText string, descending or ascending.
            if(selectedSortOption == 0) {
                Collections.sort(selectedIndexes, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer lhs, Integer rhs) {
                        PhotoStore.PhotoEntry left = PhotoStore.photos.elementAt(lhs);
                        PhotoStore.PhotoEntry right = PhotoStore.photos.elementAt(rhs);

                        return right.createdAt.compareTo(left.createdAt);
                    }
                });
            }else if(selectedSortOption == 1){
                Collections.sort(selectedIndexes, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer lhs, Integer rhs) {
                        PhotoStore.PhotoEntry left = PhotoStore.photos.elementAt(lhs);
                        PhotoStore.PhotoEntry right = PhotoStore.photos.elementAt(rhs);
                        return left.createdAt.compareTo(right.createdAt);
                    }
                });
            }else if(selectedSortOption == 2){
                Collections.sort(selectedIndexes, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer lhs, Integer rhs) {
                        PhotoStore.PhotoEntry left = PhotoStore.photos.elementAt(lhs);
                        PhotoStore.PhotoEntry right = PhotoStore.photos.elementAt(rhs);
                        return right.dateText.compareTo(left.dateText);
                    }
                });
            }else{
                Collections.sort(selectedIndexes, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer lhs, Integer rhs) {
                        PhotoStore.PhotoEntry left = PhotoStore.photos.elementAt(lhs);
                        PhotoStore.PhotoEntry right = PhotoStore.photos.elementAt(rhs);
                        return left.dateText.compareTo(right.dateText);
                    }
                });
            }

            // selectedYear starts at 0, so the first dated header always shows its year. Later
            // headers show the year only when it differs from the header before them.
            int selectedYear = 0;
            String lastDateText="-1";
            String dateLabel = "";
            for(int i=0; i<selectedIndexes.size(); i++){
                int index = selectedIndexes.get(i).intValue();
                Boolean visible = PhotoStore.photos.elementAt(index).visible;
                // A null visible flag counts as visible. Hidden entries get neither a row nor a
                // header, so a date whose photos are all hidden has no header.
                if (visible == null || visible == true) {
                    String longDate = PhotoStore.photos.elementAt(index).dateText;
                    // a header is inserted whenever the date changes
                    if(!lastDateText.equals(longDate)) {
                        dateLabel = "촬영일 없음";
                        // An empty date or the value checked here keeps the no-date label.
                        // Otherwise the text is split on '.', or on '-' if that gives fewer than
                        // three parts, and the first three parts are parsed as year, month and
                        // day.
                        if(!longDate.equals("") && !longDate.equals("1970.1.1")){
                            String[] datePhrase = longDate.split("\\.");
                            if (datePhrase.length < 3) {
                                datePhrase = longDate.split("-");
                            }

                            if (datePhrase.length >= 3) {
                                int year = Integer.valueOf(datePhrase[0]);
                                int month = Integer.valueOf(datePhrase[1]);
                                int day = Integer.valueOf(datePhrase[2]);

                                String dayOfWeek = ModelNameUtil.appendFormatted(year, month, day, new StringBuilder(), "요일");
                                // the year is only shown when it differs from the previous header
                                if (selectedYear == year) {
                                    dateLabel = String.format("%d월 %d일 %s", month, day, dayOfWeek);
                                } else {
                                    dateLabel = String.format("%d년 %d월 %d일 %s", year, month, day, dayOfWeek);
                                }
                                selectedYear = year;
                            }
                        }

                        // The today and yesterday labels replace any label built above, and they
                        // are checked after the date parse, so they override it.
                        if (longDate.equals(ImageUtils.todayString())) {
                            dateLabel = "오늘";
                        } else if (longDate.equals(ImageUtils.yesterdayString())) {
                            dateLabel = "어제";
                        }

                        // Header rows carry data 0 and type 1. Each photo row that follows repeats
                        // its group's label.
                        displayItems.add(new SelectableItem<Integer>(0, 1, dateLabel));
                        lastDateText = longDate;
                    }

                    displayItems.add(new SelectableItem<Integer>((Integer)index, 2, dateLabel));
                }
            }
        }else{
            for(int i=0; i<selectedIndexes.size(); i++){
                displayItems.add(new SelectableItem<Integer>(selectedIndexes.get(i),2,""));
            }
        }
        refreshAdapter();
    }

    /**
     * Every selected online photo whose file is not yet in its platform folder is queued for
     * download. If any are queued, ImportTask returns the result after the files arrive; otherwise
     * the item is returned at once.
     */
    public final void returnSelection(ImageItem file) {
        ArrayList<String> sourcePaths = new ArrayList<String>();
        ArrayList<String> filePaths = new ArrayList<String>();
        // online photos that are not stored locally yet have to be downloaded first
        for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
            SelectedPhotos.SelectedPhoto selPhoto = SelectedPhotos.selected.get(i);
            if (selPhoto.sourceType != 0) {
                ImageSources.Photo photo = SelectedPhotos.sources.elementAt(selPhoto.sourceType).photos.elementAt(selPhoto.photoId.intValue());
                if (!FileUtils.exists(new File(StoragePaths.sharePlatformDirs[selPhoto.sourceType] + photo.fileName))) {
                    sourcePaths.add(photo.url);
                    filePaths.add(StoragePaths.sharePlatformDirs[selPhoto.sourceType] + photo.fileName);
                }
            }
        }
        if (sourcePaths.size() > 0) {
            ImportTask importTask = new ImportTask();
            importTask.sourcePaths = sourcePaths;
            importTask.filePaths = filePaths;
            importTask.selectedFile = file;
            importTask.execute();
        } else {
            Intent intent = new Intent();
            intent.putExtra("SelFile", file);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The title and the phone button share one toggle. Each source button either opens that
        // source or starts its login screen.
        switch (v.getId()) {
            case R.id.btnBack: {
                onBackPressed();
            }
            break;
            case R.id.txtDetailTitle:
            case R.id.btnSNSPhone:
                // With the panel open, a second tap closes it by reopening what was shown: the
                // local album list, or the current online source through a click on its button.
                if(galleryListShown){
                    galleryListShown = false;
                    if(sourceType == 0)
                        populateGalleryList();
                    else{
                        int btnId = -1;
                        if(sourceType == kakaoSource)
                            btnId = R.id.btnSNSKakao;
                        else if(sourceType == googleSource)
                            btnId = R.id.btnSNSGoogle;
                        else if(sourceType == facebookSource)
                            btnId = R.id.btnSNSFacebook;
                        else if(sourceType == instagramSource)
                            btnId = R.id.btnSNSInstagram;

                        // An unknown sourceType has no button to re-click, so the panel state is
                        // only reset.
                        if(btnId<0)return;

                        onClick(findViewById(btnId));
                    }
                }else {
                    // Opening the panel hides the grid and shows the album list and the source
                    // buttons.
                    titleText.setText("모든 사진");
                    subPhoneLayout.setVisibility(View.VISIBLE);
                    ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
                    imageLayout.setVisibility(View.GONE);
                    snsBottomLayout.setVisibility(View.VISIBLE);
                    galleryListShown = true;
                }
                break;
            case R.id.txtSortType: {
                AlertDialog.Builder builder;
                // The dialog lists the two sortLabels, and the chosen position is stored as
                // sortOrder and applied at once.
                builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle("정렬방식선택");
                builder.setItems(sortLabels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sortOrder = which;
                        sortItems(which);
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                break;
            }
            case R.id.btnSNSKakao:{
                galleryListShown = false;
                // A source with no photos yet sends the user to its login screen, and
                // onActivityResult shows the photos on success; a filled source is shown directly,
                // in stored order.
                if(SelectedPhotos.sources.elementAt(kakaoSource).photoCount == 0) {
                    Intent intent = new Intent(this, NewKaKaoLoginActivity.class);
                    startActivityForResult(intent, requestKakaoLogin);
                    overridePendingTransition(0, 0);
                }else{
                    sourceType =kakaoSource;
                    titleText.setText("카카오스토리");
                    ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);

                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    snsBottomLayout.setVisibility(View.GONE);

                    selectedIndexes.clear();

                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                        int index = i;
                        selectedIndexes.add(index);
                    }
                    sortItems(0);
                }
            }
            break;

            case R.id.btnSNSGoogle:{
                galleryListShown = false;
                // Same flow as the Kakao button, using the Google source and its sign-in screen.
                if(SelectedPhotos.sources.elementAt(googleSource).photoCount == 0) {
                    Intent intent = new Intent(this, GoogleSignInActivity.class);
                    startActivityForResult(intent, requestGoogleLogin);
                    overridePendingTransition(0, 0);
                }else{
                    sourceType = googleSource;
                    titleText.setText("구글드라이브");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);

                    selectedIndexes.clear();

                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                        int index = i;
                        selectedIndexes.add(index);
                    }
                    sortItems(0);
                }
            }
            break;
            case R.id.btnSNSFacebook:{
                galleryListShown = false;
                // Same flow as the Kakao button, using the Facebook source and its login screen.
                if(SelectedPhotos.sources.elementAt(facebookSource).photoCount == 0) {
                    Intent intent = new Intent(this, FacebookLoginActivity.class);
                    startActivityForResult(intent, requestFacebookLogin);
                    overridePendingTransition(0, 0);
                }else{
                    sourceType = facebookSource;
                    titleText.setText("페이스북");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);

                    selectedIndexes.clear();

                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                        int index = i;
                        selectedIndexes.add(index);
                    }
                    sortItems(0);
                }
            }
            break;
            case R.id.btnSNSInstagram:{
                galleryListShown = false;
                // Same flow as the Kakao button, using the Instagram source; later pages of that
                // source are loaded by the scroll listener.
                if(SelectedPhotos.sources.elementAt(instagramSource).photoCount == 0) {
                    Intent intent = new Intent(this, InstagramLoginActivity.class);
                    startActivityForResult(intent, requestInstagramLogin);
                    overridePendingTransition(0, 0);
                }else{
                    sourceType =instagramSource;
                    titleText.setText("인스타그램");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView)findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    selectedIndexes.clear();

                    for (int i = 0; i < SelectedPhotos.sources.elementAt(sourceType).photos.size(); i++) {
                        int index = i;
                        selectedIndexes.add(index);
                    }

                    sortItems(0);
               }
            }
            break;
        }
    }
}
