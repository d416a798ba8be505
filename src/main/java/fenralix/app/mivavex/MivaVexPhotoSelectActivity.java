/*
 * Shows a grid of photos whose dates fall between the intent's start and end dates. The user taps
 * photos to mark them for exclusion, and the unmarked ones go on to MivaVexMakeProcessActivity
 * when 20 to 96 remain. The starting photos come from source 4 of SelectedPhotos and are held as
 * six index-aligned lists plus the Photo objects in photoList, which the grid adapter reads.
 * Scrolling to the end of a grid of 24 or more items raises maxPhotoCount and starts
 * InstagramPhotoLoadTask. That task pages through the account's media off the main thread, appends
 * to the aligned lists, and then rebuilds allPhotos and photoList from them on the main thread.
 * The loading flag keeps a second task from starting while one runs.
 */
package fenralix.app.mivavex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import app.book.model.ImageSources.Photo;
import app.book.model.SelectedPhotos;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.net.InstagramApiClient;

import app.storage.FileDownloader;
import app.storage.ImageUtils;

import app.upload.MessageDialog;
import app.upload.ProgressDialog;

import app.net.RequestParam;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import fenralix.app.PhotoActivity;
import fenralix.app.R;

import app.net.ApiParam;

import app.mivavex.page.BookItemSettings;
import app.mivavex.page.BookContentHolder;

public class MivaVexPhotoSelectActivity extends PhotoActivity  implements View.OnClickListener  {

	public GridView photoGrid;

	/**
	 * Side length in pixels of each square grid cell, computed in onCreate before the adapter is
	 * first created.
	 */
	public int thumbnailSize;

	public PhotoGridAdapter gridAdapter = null;

	public BookItemSettings themeInfo;

	public BookContentHolder configInfo;

	/**
	 * Upper bound on photoUrls.size() for the load task; the scroll listener raises it to the item
	 * count plus 100, so 40 items give 140.
	 */
	public int maxPhotoCount = 96;

	/**
	 * Shared singleton loader that getView uses to fill each cell's thumbnail.
	 */
	public com.nostra13.universalimageloader.core.ImageLoader imageLoader=com.nostra13.universalimageloader.core.ImageLoader.getInstance();

	/**
	 * Compared as plain strings with Photo.date, so both must use the same zero-padded dotted form
	 * that the load task writes as yyyy.MM.dd.
	 */
	public String startDate = "";

	public String endDate = "";

	public ArrayList<Photo> photoList = new ArrayList<Photo>();

	/**
	 * Media ids the user has tapped; a marked cell shows its disImage overlay, and the photo is
	 * dropped from photoList when Next is accepted.
	 */
	public ArrayList<String> selectedPhotoIds = new ArrayList<String>();

	public boolean commentEnabled = false;

	public int coverIndex;

	/**
	 * Set in onPreExecute and cleared only at the end of a successful onPostExecute; the scroll
	 * listener starts no task while it is true.
	 */
	public boolean loading = false;

	/**
	 * Passed to each InstagramApiClient that the load task creates.
	 */
	public String session = "";

    /**
     * These six lists are parallel: index k of each describes the same photo, and onPostExecute
     * builds Photo k from all six, so every append must add once to each list.
     */
    public ArrayList<String> photoIds = new ArrayList<String>();
    public ArrayList<String> photoUrls = new ArrayList<String>();
    public ArrayList<String> thumbnailUrls = new ArrayList<String>();
    public ArrayList<String> photoDates = new ArrayList<String>();
    public ArrayList<Integer> photoHeights = new ArrayList<Integer>();
    public ArrayList<Integer> photoWidths = new ArrayList<Integer>();
    /**
     * Every photo rebuilt from the parallel lists, before the date and extension filter that
     * produces photoList.
     */
    public ArrayList<Photo> allPhotos = new ArrayList<Photo>();

    /**
     * Reads the range, theme, config, comment flag and cover index (default 1) from the intent,
     * fills photoList from the cached source, sizes the cells, attaches the adapter and schedules
     * a check for an empty source.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sns_photo_select_main);

		selectedPhotoIds.clear();
		startDate = getIntent().getStringExtra("StartDate");
		endDate = getIntent().getStringExtra("EndDate");
		themeInfo = (BookItemSettings)getIntent().getSerializableExtra("themeInfo");
		configInfo = (BookContentHolder)getIntent().getSerializableExtra("configInfo");
		commentEnabled = getIntent().getBooleanExtra("comment", false);
		coverIndex = getIntent().getIntExtra("Cover",1);

		photoGrid = (GridView)findViewById(R.id.ImageGrid);

		photoGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True once the last item is visible; the inner check needs at least 24 items, so
				// a short grid never triggers a load.
				if(firstVisibleItem + visibleItemCount >= totalItemCount) {
					if(totalItemCount > 23) {
						maxPhotoCount = totalItemCount + 100;

						if(loading == false)
							new InstagramPhotoLoadTask().execute();
					}

				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		session = getIntent().getStringExtra("session");
        photoList.clear();
        photoUrls.clear();
        photoIds.clear();
        thumbnailUrls.clear();
        photoWidths.clear();
        photoHeights.clear();
        photoDates.clear();

        // Each source photo inside the inclusive date range with a jpg, jpeg or png extension is
        // copied; onPostExecute applies the same filter again. Here thumbnailUrls gets the full
        // URL.
        for(Photo photo : SelectedPhotos.sources.elementAt(4).photos) {

            if(photo.date.compareTo(startDate) >= 0
                    && photo.date.compareTo(endDate) <= 0) {

                if(photo.extension.equals("jpg") || photo.extension.equals("jpeg") || photo.extension.equals("png")) {

                    photoList.add(photo);
                    photoUrls.add(photo.url);
                    photoIds.add(photo.mediaId);
                    thumbnailUrls.add(photo.url);
                    photoWidths.add(photo.width);
                    photoHeights.add(photo.height);
                    photoDates.add(photo.date);
                }
            }
        }

        // Set to the unfiltered source size, not to the number of photos copied.
        SelectedPhotos.sources.elementAt(4).photoCount = SelectedPhotos.sources.elementAt(4).photos.size();

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);

		// Spreads the screen width over the columns after cols + 1 gaps, using integer division;
		// width 1080, spacing 8 and 3 columns give (1080 - 32) / 3 = 349 pixels.
		int photoGridSpacing = (getWindowManager().getDefaultDisplay().getWidth() - getResources().getDimensionPixelSize(R.dimen.grid_item_spacing) * (getResources().getInteger(R.integer.grid_col_count) + 1)) / getResources().getInteger(R.integer.grid_col_count);
		thumbnailSize = photoGridSpacing;

		// The adapter reads photoList directly, so after the list changes it only needs
		// notifyDataSetChanged.
		if(gridAdapter == null) {
			gridAdapter = new PhotoGridAdapter();
			photoGrid.setAdapter(gridAdapter);
		}else{
			gridAdapter.notifyDataSetChanged();
		}

		// Created on the main thread, so the message is handled there about 500 ms later; if the
		// source still holds no photos, its count is reset to 0 and a toast is shown.
		Handler h = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if(SelectedPhotos.sources.elementAt(4).photos.size() == 0) {
					SelectedPhotos.sources.elementAt(4).photoCount = 0;
					Toast.makeText(MivaVexPhotoSelectActivity.this, "인스타그램에서 사진을 가져오지 못했습니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});
		h.sendEmptyMessageDelayed(0, 500);
	}



    /**
     * Returns to MivaVexOptionSelectActivity with the cover, theme and config it was given, then
     * finishes; a btnBack click also goes through here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, MivaVexOptionSelectActivity.class);
        intent.putExtra("Cover", coverIndex);
        intent.putExtra("themeInfo", themeInfo);
        intent.putExtra("configInfo", configInfo);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnBack) {
			onBackPressed();
        }else if(v.getId() == R.id.btnNext) {
			Dialog dialog;
			// The count checked is the photos left once the marked ones are removed: 30 shown with
			// 5 marked gives 25, which passes. Below 20 or above 96, only a message dialog is
			// shown.
			if(photoList.size() - selectedPhotoIds.size() < 20) {
				dialog = new MessageDialog(this, "사진 개수가 부족합니다.\n\n최소 20장의 사진이 필요합니다.\n기간 설정을 변경하거나 추가사진을\n등록하신후 제작해 주세요.");
			}else if(photoList.size() - selectedPhotoIds.size() > 96) {
				dialog = new MessageDialog(this, "사진 개수가 너무 많습니다.\n\n최대 96장을 초과할 수 없습니다.\n기간 설정을 변경하거나 제외할 포스트\n를 선택하신 후에 제작해 주세요.");
			}else{
				// Removes each marked photo from photoList by media id; the break right after
				// remove ends the inner for-each before its iterator runs again, which avoids a
				// ConcurrentModificationException.
				for(String id : selectedPhotoIds) {
					for(Photo photo : photoList) {
						if(id.equals(photo.mediaId)) {
							photoList.remove(photo);
							break;
						}
					}
				}

				Intent intent = new Intent(this, MivaVexMakeProcessActivity.class);
				intent.putExtra("photo_List", photoList);
				intent.putExtra("StartDate", startDate);
				intent.putExtra("EndDate", endDate);
				intent.putExtra("themeInfo", themeInfo);
				intent.putExtra("configInfo", configInfo);
				intent.putExtra("comment", commentEnabled);
				intent.putExtra("Cover", coverIndex);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
				return;
			}
			dialog.show();
        }
	}

	/**
	 * Grid adapter over photoList; an item's position is its index, and getItem returns no data.
	 */
	public class PhotoGridAdapter extends BaseAdapter{

		public LayoutInflater inflater;

		public PhotoGridAdapter() {
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return photoList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled cell when one is given; only a new cell gets the square layout params,
		 * since a recycled cell already has them.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = inflater.inflate(R.layout.selphoto_item, null);
				convertView.setLayoutParams(new GridView.LayoutParams(thumbnailSize, thumbnailSize));
			}

			Photo photo = photoList.get(position);
			String id = photo.mediaId;

			// The overlay is set on every bind because a recycled cell may still show the previous
			// photo's mark.
			if(selectedPhotoIds.contains(id)) {
				convertView.findViewById(R.id.disImage).setVisibility(View.VISIBLE);
			}else{
				convertView.findViewById(R.id.disImage).setVisibility(View.GONE);
			}

			// An OutOfMemoryError from the image loader is printed, and the cell is returned
			// without a new image.
			try{
				imageLoader.displayImage(photo.thumbnailUrl, (ImageView)convertView.findViewById(R.id.thumbImage) ,displayOptions, null);

			}catch(OutOfMemoryError e){
				e.printStackTrace();
			}

            // The tag is read at click time, so the listener toggles the photo now bound to this
            // cell.
            convertView.setTag(id);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String recentKey = (String)v.getTag();
					boolean isVisible = selectedPhotoIds.contains(recentKey);
					View markView = v.findViewById(R.id.disImage);
					if(isVisible){
						markView.setVisibility(View.GONE);
						selectedPhotoIds.remove(recentKey);

					}else{
						markView.setVisibility(View.VISIBLE);
						selectedPhotoIds.add(recentKey);
					}
				}
			});
			return convertView;
		}
	}




    /**
     * The fetched data lands in the activity's parallel lists, and the screen is updated from
     * onPostExecute; the return value is always 0 and carries nothing.
     */
    public class InstagramPhotoLoadTask extends AsyncTask<URL, Integer, Long>{
        public boolean succeeded = true;

        public ProgressDialog progressDialog = null;
        /**
         * Asks /me for media_count first and uses it as a second stop bound; if that reply is
         * empty, the count stays 0 and the loop below reads one page only.
         */
        @Override
        public Long doInBackground(URL... arg0) {
            String nextPageRequestUrl = null;
            String response;
            try{

                ArrayList<RequestParam> requestParams = new ArrayList<RequestParam>();
                int photoCount = 0;

                InstagramApiClient client = new InstagramApiClient(session);
                requestParams.add(new ApiParam("fields", "account_type,id,media_count,username"));
                String userInfo = client.request("GET","/me" , requestParams);

                if(!userInfo.equals("")){
                    JSONObject result = (JSONObject) new JSONTokener(userInfo).nextValue();
                    String userId = result.has("id") ? result.getString("id") : "";
                    photoCount = result.has("media_count") ? result.getInt("media_count") : 0;
                }

                requestParams.clear();

                //미디어 REQUEST 파라미터 설정

                requestParams.add(new ApiParam("limit", String.valueOf(100))); //100개씩 가져온다
                // The API gets dashed dates, so a yyyy.MM.dd value is sent as yyyy-MM-dd.
                String sdate = startDate.replace(".", "-");
                String edate = endDate.replace(".", "-");
                requestParams.add(new ApiParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}")); //원하는 필드를 선택한다.
                requestParams.add(new ApiParam("since", sdate));
                requestParams.add(new ApiParam("until", edate));
                response = new InstagramApiClient(session).request("GET", "/me/media", requestParams);
                response = response.replace("\n", "");
                response = response.replace("\r", "");

                Boolean isNextPage = false;

                // Each pass parses the current page and fetches the next page's text into response
                // before reading this page's data, then appends new images. It repeats while
                // photoUrls holds fewer than maxPhotoCount and fewer than media_count and a next
                // link was found; starting from empty lists with a cap of 96, a first page of 100
                // plain images stops at 96.
                do{
                    if(!response.equals("")) {

                        response = response.replace("\n","");
                        response = response.replace("\r","");

                        JSONObject result = null;
                        // A reply that is not a JSON object leaves result null, which ends paging
                        // and skips this page's data.
                        try{
                            result = (JSONObject) new JSONTokener(response).nextValue();
                        }catch(Exception e){
                        }
                        JSONObject paging = result != null ?  result.optJSONObject("paging") : null;
                        if (paging != null && paging.has("next")) {
                            isNextPage = true;
                            nextPageRequestUrl = paging.getString("next");
                            response = FileDownloader.fetchString(MivaVexPhotoSelectActivity.this, nextPageRequestUrl);
                        }else{
                            isNextPage = false;
                        }
                        int itemCount = 0;

                        JSONArray dataArray = null;
                        if(result != null) {
                            dataArray = result.getJSONArray("data");
                            itemCount = dataArray.length();
                        }
                        if(photoUrls.size() < maxPhotoCount && dataArray != null) {
                            for(int i=0;i<itemCount && photoUrls.size() < maxPhotoCount;i++) {
                                String imageId = dataArray.getJSONObject(i).getString("id");
                                // A known id is skipped, and the rest of this page is read.
                                if(photoIds.contains(imageId)) continue;

                                JSONObject phOne = dataArray.getJSONObject(i);
                                if(phOne.getString("media_type").equals("IMAGE")) {
                                    String imageUrl = phOne.getString("media_url");
                                    // An image URL already held stops reading this page at once,
                                    // while a known id only skips its own item.
                                    if(photoUrls.contains(imageUrl)) break;
                                    photoUrls.add(imageUrl);
                                    // Only every image's header is read to learn its size; one
                                    // that can't be read makes the load fail through the outer
                                    // catch.
                                    int[] size = ImageUtils.readImageSize(imageUrl);
                                    int pw = size[0];
                                    photoWidths.add(pw);
                                    int ph = size[1];
                                    photoHeights.add(ph);

                                    thumbnailUrls.add(imageUrl);

                                    // The timestamp is parsed with an RFC 822 zone such as +0000
                                    // and rewritten as yyyy.MM.dd in the device's default time
                                    // zone, the form that onPostExecute compares with startDate
                                    // and endDate.
                                    String wh = phOne.getString("timestamp");
                                    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                    Date dt = sf.parse(wh);

                                    SimpleDateFormat newSf = new SimpleDateFormat("yyyy.MM.dd");
                                    String formattedDt = newSf.format(dt);
                                    photoDates.add(formattedDt);
                                    imageId = phOne.getString("id");
                                    photoIds.add(imageId);
                                }else if(phOne.getString("media_type").equals("CAROUSEL_ALBUM")) {
                                    String wh = phOne.getString("timestamp");
                                    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                    Date dt = sf.parse(wh);

                                    SimpleDateFormat newSf = new SimpleDateFormat("yyyy.MM.dd");
                                    String formattedDt = newSf.format(dt);
                                    String multiImageId = phOne.getString("id");
                                    if(phOne.has("children")) {
                                        JSONArray childArray = phOne.getJSONObject("children").getJSONArray("data");
                                        for(int j=0;j<childArray.length() && photoUrls.size() < maxPhotoCount;j++) {
                                            JSONObject childDt = childArray.getJSONObject(j);
                                            imageId = childDt.getString("id");
                                            if(childDt.getString("media_type").equals("IMAGE")) {
                                                String imageUrl = childDt.getString("media_url");
                                                if(photoUrls.contains(imageUrl)) break;
                                                photoUrls.add(imageUrl);
                                                int[] size = ImageUtils.readImageSize(imageUrl);
                                                int pw = size[0];
                                                photoWidths.add(pw);
                                                int ph = size[1];
                                                photoHeights.add(ph);

                                                thumbnailUrls.add(imageUrl);
                                                photoDates.add(formattedDt);

                                                // A child's id is the parent id, "_" and the child
                                                // index, e.g. parent "123" with images at 0 and 2
                                                // gives "123_0" then "123_2".
                                                photoIds.add(multiImageId + "_" + j);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }else{
                        isNextPage = false;
                    }

                }while(photoUrls.size() < maxPhotoCount && (photoUrls.size() < photoCount && isNextPage));


            }catch(Exception e){
                // Any exception, including one from readImageSize or a JSON field lookup, marks
                // the task failed; the lists keep whatever was appended before it.
                succeeded = false;

                e.printStackTrace();
            }
            return 0L;
        }

        public void onProgressUpdate(Integer[] progress){
        }

        @Override
        public void onCancelled() {
            return;
        }

        /**
         * Runs on the main thread before doInBackground; a dialog that fails to show is ignored,
         * so the load still starts.
         */
        public void onPreExecute(){
            loading = true;
            try{
                progressDialog = new ProgressDialog(MivaVexPhotoSelectActivity.this);
                progressDialog.show();
            }catch(Exception e){}
        }

        @Override
        public void onPostExecute(Long result) {
            try {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // A failed load shows a login message and closes the activity.
                if (succeeded == false) {

                    Toast.makeText(MivaVexPhotoSelectActivity.this, "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다", Toast.LENGTH_SHORT).show();

                    finish();
                } else {
                    if (photoUrls == null) {
                        Log.d("Instagram", "No Photos Available");
                    } else {
                        // Builds Photo k with id k from index k of each parallel list, so every
                        // list must be at least as long as photoUrls.
                        allPhotos.clear();
                        for (int k = 0; k < photoUrls.size(); k++) {
                            Log.d("Instagram", "URL:" + photoUrls.get(k));
                            Photo photo = new Photo();
                            photo.id = k;
                            photo.mediaId = photoIds.get(k);
                            photo.url = photoUrls.get(k);
                            photo.thumbnailUrl = thumbnailUrls.get(k);
                            photo.previewUrl = thumbnailUrls.get(k);

                            // fileName drops the first seven characters of the URL before any '?'
                            // and turns slashes into underscores, so "abcdefg/a/b.jpg?x" gives
                            // "_a_b.jpg".
                            String path = photo.url.split("\\?")[0].substring(7);
                            path = path.replace("/", "_");
                            photo.fileName = path;

                            // The extension is the text after the last dot before any '?', so
                            // "b.jpg?x" gives "jpg"; a path with no dot yields the whole part.
                            String[] urlParts = photo.url.split("\\?");
                            int idx = urlParts[0].lastIndexOf(".");
                            photo.extension = urlParts[0].substring(idx+1);

                            photo.width = photoWidths.get(k);
                            photo.height = photoHeights.get(k);
                            photo.date = photoDates.get(k);
                            allPhotos.add(photo);
                        }

                        // photoList is rebuilt with the same inclusive date and extension filter
                        // as onCreate, and marks in selectedPhotoIds carry over because they are
                        // kept by id.
                        photoList.clear();

                        for(Photo photo : allPhotos) {
                            if(photo.date.compareTo(startDate) >= 0
                                    && photo.date.compareTo(endDate) <= 0) {
                                if(photo.extension.equals("jpg") || photo.extension.equals("jpeg") || photo.extension.equals("png")) {
                                    photoList.add(photo);
                                }
                            }
                        }

                        if(gridAdapter == null){
                            gridAdapter = new PhotoGridAdapter();
                            photoGrid.setAdapter(gridAdapter);
                        }else{
                            gridAdapter.notifyDataSetChanged();
                        }
                        // Cleared last, after the grid has been refreshed, so the next end-of-grid
                        // scroll can start another page load.
                        loading = false;
                    }
                }
            } catch (Exception e) { }
        }

    }
}
