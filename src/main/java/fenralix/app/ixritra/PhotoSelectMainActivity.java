/*
 * Lets the user pick photos for a book from device albums or from four remote sources, then hands
 * them back to the caller. LoadPhotosTask scans MediaStore into the shared IxritraColors album and
 * photo lists off the UI thread. loadingHandler3 then builds the album list, and tapping an album
 * fills albumPhotoPositions so PhotoAdapter can show that album in the grid. Selections live in
 * the static SelectedPhotos.selected list, which the grid, the bottom strip, select-all and
 * auto-select all read and change. Next, or a single valid tap in change mode, turns the
 * selections into PhotoItems, downloads any remote file not yet stored locally through
 * ImportSnsTask, and finishes with the result.
 */
package fenralix.app.ixritra;

import app.aluminum.util.CountTextFormatter;
import app.aluminum.util.ThumbnailLoader;

import app.book.model.AlbumLayout;
import app.book.model.ImageSources;
import app.book.model.PhotoItem;
import app.book.model.SelectedPhotos;

import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import app.upload.ImportWarningDialog;
import app.upload.MessageDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.aluminum.util.ProgressTextFormatter;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.pelredor.PhotoStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;

/**
 * Picks photos from device albums or remote sources for a ixritra. It returns the whole book as
 * "PHOTO_BOOK", or in change mode a single PhotoItem as "SelFile".
 */
public class PhotoSelectMainActivity extends PhotoActivity implements OnClickListener  {
	/**
	 * Shows either one device album or one remote source's photos. It is made visible in place of
	 * galleryScrollView whenever an album is opened or a remote source becomes current, and hidden
	 * again by the phone tab.
	 */
	public GridView photoGrid = null;

	/**
	 * Row count of the most recent MediaStore query, set in loadPhotos. mediaCursor is closed in
	 * that method's finally block, so the cursor cannot be read after loadPhotos returns.
	 */
	public int photoCount = 0;
	public Cursor mediaCursor = null;
	/**
	 * Side length in pixels of each square grid cell. It is computed once in onCreate from the
	 * screen width and applied to every newly inflated cell in PhotoAdapter.getView.
	 */
	public int thumbnailSize = 0;
	
	public static final int defaultPosition = 0;
	
	/**
	 * Album index as stored in album.index and photo.albumIndex, not the row position in the album
	 * list. It is set from the tapped row's tag and passed to IxritraColors.countPhotos.
	 */
	public int selectedAlbumIndex=defaultPosition;

	/**
	 * Stays null until an album is opened. This is why select-all returns early for the device
	 * source before any album has been chosen.
	 */
	public int[] albumPhotoPositions;

	/**
	 * Request code whose result, whether OK or not, rebuilds the album list in onActivityResult.
	 */
	public int requestRetry = 1;

	/**
	 * 0 means the device gallery. The other values index SelectedPhotos.sources and
	 * StoragePaths.sharePlatformDirs, and each selection stores the value as its sourceType.
	 */
	public int currentSource = 0;
	public int sourceKakao = 1;
	public int sourceGoogle = 2;
	public int sourceFacebook = 3;
	public int sourceInstagram = 4;
    public PhotoAdapter photoAdapter = null;

	/**
	 * Each login request code is mapped back to its source in onActivityResult, which makes that
	 * source current when the login returns OK.
	 */
	public int requestKakaoLogin = 21;
	public int requestGoogleSignIn = 22;
	public int requestFacebookLogin = 23;
	public int requestInstagramLogin = 24;

	/**
	 * The exact count Next requires, and the cap for taps and auto-select. It is 1 in change mode
	 * and otherwise the book's pageCount.
	 */
	public int maxSelectCount = 1;

	/**
	 * Minimum short side and long side in pixels. onCreate replaces these defaults with values
	 * derived from the book's layout mode. Every check first swaps width and height so that width
	 * is the shorter side: with these defaults an 800x400 photo is tested as 400 against 370 and
	 * 800 against 760, and it passes.
	 */
	public int minWidth = 370;
	public int minHeight = 760;

    private ArrayList<String> photoPathList = new ArrayList<String>();
    private ArrayList<String> photoNameList = new ArrayList<String>();
    private ArrayList<String> uploadPhotoIDList = new ArrayList<String>();
    private ArrayList<String> uploadPhotoPathList = new ArrayList<String>();
    private ArrayList<String> uploadPhotoNameList = new ArrayList<String>();
    private ArrayList<String> uploadPhotoOrientationList = new ArrayList<String>();
    private Vector<PhotoItem> selectedFilePathList = new Vector<PhotoItem>();

    /**
     * The book passed in as PHOTO_BOOK. Next rewrites its photos list and returns the same object.
     */
    public AlbumLayout ixriTra = null;
    public boolean changeMode = false;
    
    /**
     * When false, the LOW resolution test is skipped in all three checking paths: a grid tap,
     * select-all and autoSelectPhotos.
     */
    public boolean checkQuality = true;

    public String pageTitle;

    /**
     * galleryListLayout holds the album rows built by populateGalleries. selectedListLayout holds
     * the bottom strip rebuilt by refreshSelectedList.
     */
    public LinearLayout galleryListLayout;
    public ScrollView galleryScrollView;
    public LinearLayout selectedListLayout;

    /**
     * loadingHandler3 is created here, so the final field is set before LoadPhotosTask can post to
     * it.
     */
    public PhotoSelectMainActivity() {
        loadingHandler3 = new Handler(new Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// Until the album list has been measured with a positive width, the message is
				// re-posted every 50 ms. Only after that are the rows built and the loading
				// overlay hidden.
				if (galleryListLayout.getWidth() <= 0) {
					loadingHandler3.sendEmptyMessageDelayed(0,50);
				}
				else {
					populateGalleries();
					loadingHandler.removeMessages(0);
					findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				}
				return true;
			}
			
		});
    }

    /**
     * Reads the extras, sizes the grid cells, wires the buttons and starts LoadPhotosTask. The
     * album list itself is built later, once the scan ends and loadingHandler3 sees a measured
     * layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_select_main);

        Intent intent = getIntent();

        // ixriTra is dereferenced below in both modes: layoutMode is always read, and pageCount is
        // read outside change mode. The caller must therefore always pass PHOTO_BOOK.
        ixriTra = (AlbumLayout) intent.getSerializableExtra("PHOTO_BOOK");

        changeMode = intent.getBooleanExtra("CHANGE_IXRITRA_PHOTO", false);
        if (changeMode) {
        	pageTitle = intent.getStringExtra("TITLE");
        	if (pageTitle != null && !pageTitle.equals("")) {
	            ((TextView) findViewById(R.id.txtDetailTitle)).setText(pageTitle);
        	}
        	maxSelectCount = 1;
        }
        else {
        	maxSelectCount = ixriTra.pageCount;
        }
        
        // Both limits come from the book's layout mode through FileDownloader, with 100 passed as
        // the second argument. They replace the field defaults before any size check runs.
        minWidth = FileDownloader.getMinWidth(ImageUtils.resolvePath(ixriTra.layoutMode), 100);
        minHeight = FileDownloader.getMinHeight(ImageUtils.resolvePath(ixriTra.layoutMode), 100);

		galleryListLayout = (LinearLayout) findViewById(R.id.layoutList);
		LinearLayout SnsLoadingLayout = (LinearLayout) findViewById(R.id.layoutLoading);
		selectedListLayout = (LinearLayout) findViewById(R.id.selPhotoList);

		ImageView imgLoadingView = (ImageView) findViewById(R.id.imgLoading);
		// Glide plays the loading icon resource in the overlay. The overlay stays visible until
		// loadingHandler3 or ImportSnsTask hides it.
		com.bumptech.glide.request.target.DrawableImageViewTarget imgViewTarget = new com.bumptech.glide.request.target.DrawableImageViewTarget(imgLoadingView);
		com.bumptech.glide.Glide.with(this).load(R.raw.loading_icon).into(imgViewTarget);
		
		galleryScrollView = (ScrollView) findViewById(R.id.GalleryList);

        photoGrid = (GridView) findViewById(R.id.ImageGrid);

        findViewById(R.id.btnBack).setOnClickListener(this);

        findViewById(R.id.btnNext).setOnClickListener(this);
        
        findViewById(R.id.btnAllRemoveSelected).setOnClickListener(this);
        
        findViewById(R.id.btnAllSelect).setOnClickListener(this);
        
        findViewById(R.id.btnSNSPhone).setOnClickListener(this);
        
        findViewById(R.id.btnSNSKakao).setOnClickListener(this);

        findViewById(R.id.btnSNSGoogle).setOnClickListener(this);
        
        findViewById(R.id.btnSNSFacebook).setOnClickListener(this);
        
        findViewById(R.id.btnSNSInstagram).setOnClickListener(this);

        ((Button)findViewById(R.id.btnAllSelect)).setVisibility(View.INVISIBLE);
        ((Button)findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.INVISIBLE);
        
        // In change mode a single valid tap returns the photo, so Next and the bottom strip are hidden.
        if (maxSelectCount == 1 && changeMode) {
            findViewById(R.id.btnNext).setVisibility(View.GONE);
            findViewById(R.id.layoutBottom).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutBottom).setVisibility(View.VISIBLE);
        }

		if (PhotoStore.photos.size() > 0) {
            ((TextView) findViewById(R.id.txtDetailTitle)).setText("사진선택");
        }
		
        // Cell side = (screen width − (columns + 1) × spacing) / columns, which leaves a gap at
        // both edges and between cells. For example, a 1080 px screen with 3 columns and 6 px
        // spacing gives (1080 − 24) / 3 = 352 px.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int padding = getResources().getDimensionPixelSize(R.dimen.grid_item_spacing);
        thumbnailSize = (width - (getResources().getInteger(R.integer.grid_col_count) + 1) * padding) / getResources().getInteger(R.integer.grid_col_count);

        if (photoAdapter == null) {
            photoAdapter = new PhotoAdapter();
            photoGrid.setAdapter(photoAdapter);

        } else {
            photoAdapter.notifyDataSetChanged();
        }
        
        // The scan runs off the UI thread. Its onPostExecute fills the strip and triggers
        // loadingHandler3.
        new LoadPhotosTask().execute();
    }

    /**
     * Handles the header buttons, the source tabs and the select-all and clear buttons. Cases that
     * return skip the transition override at the end. Only the login launches and the Next path
     * without downloads reach it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnBack:
                onBackPressed();
                return;

            case R.id.btnNext:
                // Next demands at least one selection and then exactly maxSelectCount. With a
                // 20-page book and 19 picks, the dialog asks for 20 and nothing is returned.
                if (SelectedPhotos.selected.size() == 0)
                {
                	MessageDialog dlg = new MessageDialog(this, "사진을 선택해 주십시오.");
                	dlg.show();
                	return;
                }
                
                if (SelectedPhotos.selected.size() != maxSelectCount)
                {
                	MessageDialog dlg = new MessageDialog(this, maxSelectCount + "장을 선택해 주십시오.");
                	dlg.show();
                	return;
                }
                
                // The book's photo list is rebuilt from scratch in selection order, so earlier
                // contents are dropped even if the same photos are chosen again.
                ixriTra.photos.clear();
                
                int viewareaCount = SelectedPhotos.selected.size();
                int[] arrdata = new int[viewareaCount];
                
    	        for(int j = 0; j < viewareaCount; j++)
    	        	arrdata[j] = j;
    	        
                for (int n=0; n<SelectedPhotos.selected.size(); n++) {
                	SelectedPhotos.SelectedPhoto selectedPhoto = SelectedPhotos.selected.get(n);
                	IxritraColors.Photo photo = null;
                	ImageSources.Photo remotePhoto = null;
                	
                	PhotoItem photoItem = new PhotoItem();
                	// Device selections are looked up by MediaStore id. The orientation is read
                	// from the file itself, and the caption is the formatted taken date.
                	if (selectedPhoto.sourceType == 0) {
            			photo = IxritraColors.findPhoto(selectedPhoto.photoId);
            			
            			photo = IxritraColors.findPhoto(SelectedPhotos.selected.get(arrdata[n]).photoId);
            			photoItem.id = photo.id;
            			photoItem.path = photo.path;
            			photoItem.orientation = FileDownloader.getRotation(photoItem.path);
            			photoItem.caption = photo.dateText;
    		        }
    		        else {
    	            	// For a remote selection, photoId is used as the position in that source's
    	            	// photo list. The path points to where ImportSnsTask stores the file, the
    	            	// platform directory plus fileName, whether or not it has been downloaded
    	            	// yet.
    	            	remotePhoto = SelectedPhotos.sources.elementAt(selectedPhoto.sourceType).photos.get(selectedPhoto.photoId.intValue());
    	            	remotePhoto = SelectedPhotos.sources.elementAt(SelectedPhotos.selected.get(arrdata[n]).sourceType).photos.get(SelectedPhotos.selected.get(arrdata[n]).photoId.intValue());
    	            	photoItem.id = remotePhoto.id;
    			        photoItem.path = StoragePaths.sharePlatformDirs[SelectedPhotos.selected.get(arrdata[n]).sourceType] + remotePhoto.fileName;
    			        photoItem.orientation = FileDownloader.getRotation(remotePhoto.url);
    			        photoItem.caption = remotePhoto.date;
    	            }
                	
                	ixriTra.photos.add(photoItem);
                }
                
                // Builds parallel lists of URL and target path for each remote selection whose
                // local copy does not exist yet. Files already on disk are reused without
                // downloading.
                ArrayList<String> snsUrls = new ArrayList<String>();
                ArrayList<String> localPaths = new ArrayList<String>();
                
                for (int nn=0; nn<SelectedPhotos.selected.size(); nn++) {
                	SelectedPhotos.SelectedPhoto selPhoto = SelectedPhotos.selected.get(nn);
                	if (selPhoto.sourceType != 0) {
	                	ImageSources.Photo snsPhoto = SelectedPhotos.sources.elementAt(selPhoto.sourceType).photos.elementAt(selPhoto.photoId.intValue());
		            	File localFile = new File(StoragePaths.sharePlatformDirs[selPhoto.sourceType] + snsPhoto.fileName);
		            	if (!FileUtils.exists(localFile)) {
		            		snsUrls.add(snsPhoto.url);
		            		localPaths.add(StoragePaths.sharePlatformDirs[selPhoto.sourceType] + snsPhoto.fileName);
		            	}
                	}
                }
            	// When anything must be downloaded, the result is sent later by
            	// ImportSnsTask.onPostExecute. Otherwise the book goes back at once with
            	// RESULT_OK.
            	if (snsUrls.size() != 0) {
            		ImportSnsTask importTask = new ImportSnsTask();
    	            importTask.remoteUrls = snsUrls;
    	            importTask.localPaths = localPaths;
    	            
            		importTask.execute();
            		return;
            	}
    	        else {
		        	Intent intent = new Intent();
		        	intent.putExtra("PHOTO_BOOK", ixriTra);
		            setResult(Activity.RESULT_OK, intent);
		            finish();
	            }
                break;
                
            case R.id.btnAllRemoveSelected:
            	for (int n=0; n<SelectedPhotos.selected.size(); n++) {
	   	        	 SelectedPhotos.SelectedPhoto selectedPhoto = SelectedPhotos.selected.get(n);
	   	        	 IxritraColors.Photo photo = null;
	   	        	 ImageSources.Photo sourcePhoto = null;
	   	        	 if (selectedPhoto.sourceType == 0) {
	   	        		photo = IxritraColors.findPhoto(selectedPhoto.photoId);
	   	        	 }
	   	        	 else {
	   	        		sourcePhoto = SelectedPhotos.sources.elementAt(selectedPhoto.sourceType).photos.elementAt(selectedPhoto.photoId.intValue());
	   	        	 }
            	}
            	
            	// Empties the shared selection, then redraws the strip and the grid overlays so no
            	// cell still shows as picked.
            	SelectedPhotos.selected.clear();
            	refreshSelectedList();
            	photoAdapter.notifyDataSetChanged();
            	return;
            	
            case R.id.btnAllSelect:
            	
                // Nothing happens when the selection is already full, or when the device source is
                // current but no album has been opened.
                if (SelectedPhotos.selected.size() == maxSelectCount)  return;
                if (currentSource == 0 && albumPhotoPositions == null)  return;

            	// The number of photos to walk: the open album's count for the device, or the
            	// current source's photoCount.
            	int count = 0;
            	if (currentSource == 0) {
                	count = IxritraColors.countPhotos(selectedAlbumIndex);
               	} else {
                	count = SelectedPhotos.sources.elementAt(currentSource).photoCount;
                }

            	ImportWarningDialog dlg = new ImportWarningDialog(PhotoSelectMainActivity.this);

            	// This pass only builds the warning list. Each photo not yet selected that would
            	// be rejected is listed with a reason tag, tested in the order extension, LOW,
            	// HIGH, SIZE. A photo therefore gets only its first failing reason.
            	for (int n=0; n<count; n++) {
            		
            		Long id = null;
            		int width = 0, height = 0;
            		String extension = "";
            		String path = "";
            		long size = 0;
            		if (currentSource == 0) {
            			IxritraColors.Photo photo = IxritraColors.photos.elementAt(albumPhotoPositions[n]);
            			id = photo.id;
            			width = photo.width;
            			height = photo.height;
            			extension = photo.extension;
            			path = photo.path;
            			size = photo.size;
	                   }
	                   else {
	                	ImageSources.Photo remotePhoto = SelectedPhotos.sources.elementAt(currentSource).photos.get(n);
	                	id = remotePhoto.id;
            			width = remotePhoto.width;
            			height = remotePhoto.height;
            			extension = remotePhoto.extension;
            			path = remotePhoto.url;
            			// Remote photos get a fixed size of 30 × 1024 × 1024 = 31,457,280 bytes.
            			// That is not greater than the limit, so the SIZE test never lists a
            			// remote photo.
            			size = 30*1024*1024;
	                   }
	                   
	                   if (currentSource == 0)
	                   {
	                	   dlg.fromSns = false;
	                   }else
	                   {
	                	   dlg.fromSns = true;
	                   }

            			boolean exist = false;
            			
            			for (int ii=0; ii<SelectedPhotos.selected.size(); ii++)  {
            				SelectedPhotos.SelectedPhoto sp = SelectedPhotos.selected.get(ii);
            				if (sp.photoId.equals(id) && sp.sourceType == currentSource) {
            					exist = true;
            					break;
            				}
            			}
            			
            			if (exist == false) {
            				
            				// Swaps so width holds the shorter side, letting portrait and
            				// landscape photos meet the same minimums.
            				if (width > height) {
            					int  tempb = 0;
            					tempb = width;
            					width = height;
            					height = tempb;
            				}

            				if (!extension.toLowerCase().equals("jpg") && !extension.toLowerCase().equals("jpeg") && !extension.toLowerCase().equals("png"))	{
     	            			dlg.paths.add(path);
     	            			dlg.reasons.add("PNG");
     	            		} else if (checkQuality && (width < minWidth || height < minHeight) ) {
    	            			dlg.paths.add(path);
    	            			dlg.reasons.add("LOW");
     	            		} else if (width > 13000 || height > 13000) {
    	            			dlg.paths.add(path);
    	            			dlg.reasons.add("HIGH");
     	            		} else if (size > 30 * 1024 * 1024) {
    	            			dlg.paths.add(path);
    	            			dlg.reasons.add("SIZE");
     	            		}
     	                }
     	           }
            	

      			 // If any photo would be skipped, auto-selection waits until the dialog is
      			 // dismissed without being cancelled; otherwise it runs at once. autoSelectPhotos
      			 // applies the same tests itself, so listed photos are skipped either way.
      			 if (dlg.paths.size() > 0) {
	               	dlg.minWidth = minWidth;
	               	dlg.minHeight = minHeight;
	               	dlg.show();
	               	dlg.setOnDismissListener(new OnDismissListener() {
	
							@Override
							public void onDismiss(DialogInterface dlg) {
								if (dlg == null)
									return;
								
								if (((ImportWarningDialog)dlg).cancelled)
									return;
	
								autoSelectPhotos();
							}

						
	           	});
	        } else {
	
	          	autoSelectPhotos();
	          }
	    
                 return;
                 
            // Switches back to the device gallery: the album list reappears, the grid and bulk
            // buttons are hidden, and the tabs are re-highlighted.
            case R.id.btnSNSPhone:
                currentSource = 0;
                galleryScrollView.setVisibility(View.VISIBLE);
                ((Button)findViewById(R.id.btnAllSelect)).setVisibility(View.INVISIBLE);
                ((Button)findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.INVISIBLE);
                photoGrid.setVisibility(View.GONE);
            	photoAdapter.notifyDataSetChanged();
            	
            	updateSnsButtons();
                return;

            // The bulk buttons appear only when more than one photo can be picked. When the source
            // has no photos loaded, its login activity opens instead, and onActivityResult
            // switches to the source on success. Otherwise the source becomes current and the grid
            // shows its photos.
            case R.id.btnSNSKakao:
            	if (maxSelectCount != 1) {
	            	((Button)findViewById(R.id.btnAllSelect)).setVisibility(View.VISIBLE);
	            	((Button)findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.VISIBLE);
            	}
            	if (SelectedPhotos.sources.elementAt(sourceKakao).photoCount == 0) {
	            	Intent intent = new Intent(this, NewKaKaoLoginActivity.class);
	            	startActivityForResult(intent, requestKakaoLogin);
            	}
            	else {
	            	currentSource = sourceKakao;
	                photoGrid.setVisibility(View.VISIBLE);
	                galleryScrollView.setVisibility(View.GONE);
	            	photoAdapter.notifyDataSetChanged();
	            	
	            	updateSnsButtons();
	            	return;
            	}
                break;

            case R.id.btnSNSGoogle:
            	if (maxSelectCount != 1) {
	            	((Button)findViewById(R.id.btnAllSelect)).setVisibility(View.VISIBLE);
	            	((Button)findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.VISIBLE);
            	}
            	// Same flow as the Kakao tab, using the Google source index and request code.
            	if (SelectedPhotos.sources.elementAt(sourceGoogle).photoCount == 0) {
                	Intent googlePlusIntent = new Intent(this, GoogleSignInActivity.class);
            		startActivityForResult(googlePlusIntent, requestGoogleSignIn);
            	}
            	else {
	            	currentSource = sourceGoogle;
	                photoGrid.setVisibility(View.VISIBLE);
	                galleryScrollView.setVisibility(View.GONE);
	            	photoAdapter.notifyDataSetChanged();
	            	
	            	updateSnsButtons();
	            	return;
            	}
                break;

            case R.id.btnSNSFacebook:
            	if (maxSelectCount != 1) {
	            	((Button)findViewById(R.id.btnAllSelect)).setVisibility(View.VISIBLE);
	            	((Button)findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.VISIBLE);
            	}
            	// Same flow as the Kakao tab, using the Facebook source index and request code.
            	if (SelectedPhotos.sources.elementAt(sourceFacebook).photoCount == 0) {
                	Intent facebookLoginIntent = new Intent(this, FacebookLoginActivity.class);
                	startActivityForResult(facebookLoginIntent, requestFacebookLogin);
            	}
            	else {
	            	currentSource = sourceFacebook;
	                photoGrid.setVisibility(View.VISIBLE);
	                galleryScrollView.setVisibility(View.GONE);
	            	photoAdapter.notifyDataSetChanged();
	            	
	            	updateSnsButtons();
	            	return;
            	}
                break;

            case R.id.btnSNSInstagram:
            	if (maxSelectCount != 1) {
	            	((Button)findViewById(R.id.btnAllSelect)).setVisibility(View.VISIBLE);
	            	((Button)findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.VISIBLE);
            	}
            	// Same flow as the Kakao tab, using the Instagram source index and request code.
            	if (SelectedPhotos.sources.elementAt(sourceInstagram).photoCount == 0) {
                	Intent instagramLoginIntent = new Intent(this, InstagramLoginActivity.class);
                	startActivityForResult(instagramLoginIntent, requestInstagramLogin);
            	}
            	else {
	            	currentSource = sourceInstagram;
	                photoGrid.setVisibility(View.VISIBLE);
	                galleryScrollView.setVisibility(View.GONE);
	            	photoAdapter.notifyDataSetChanged();
	            	
	            	updateSnsButtons();
	            	return;
            	}
                break;

            default:
            	return;
        }
        overridePendingTransition(0, 0);
    }

    /**
     * On OK, a login code makes that source current and shows the grid. The retry code rebuilds
     * the album list on either outcome. A cancelled login leaves currentSource unchanged but still
     * refreshes the tabs and grid, while unknown codes return before that refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode == Activity.RESULT_OK) {
	        if (requestCode == requestRetry) {
	        	populateGalleries();
	        	return;
	        }
	        else if (requestCode == requestKakaoLogin) {
            	currentSource = sourceKakao;
            	photoGrid.setVisibility(View.VISIBLE);
            	galleryScrollView.setVisibility(View.GONE);
	        }
	        else if (requestCode == requestGoogleSignIn) {
            	currentSource = sourceGoogle;
            	photoGrid.setVisibility(View.VISIBLE);
            	galleryScrollView.setVisibility(View.GONE);
	        }
	        else if (requestCode == requestFacebookLogin) {
            	currentSource = sourceFacebook;
            	photoGrid.setVisibility(View.VISIBLE);
            	galleryScrollView.setVisibility(View.GONE);
	        }
	        else if (requestCode == requestInstagramLogin) {
            	currentSource = sourceInstagram;
            	photoGrid.setVisibility(View.VISIBLE);
            	galleryScrollView.setVisibility(View.GONE);
	        }
	        else {
	        	return;
            }
    	}
    	else {
	        if (requestCode == requestRetry) {
	        	populateGalleries();
	        	return;
	        }
	        
	        if (requestCode != requestKakaoLogin
	             && requestCode != requestGoogleSignIn
	             && requestCode != requestFacebookLogin
	             && requestCode != requestInstagramLogin) {
	        	return;
            }
        }
    	
    	updateSnsButtons();
    	photoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_CANCELED without touching SelectedPhotos. Nothing in this method clears
        // the shared selection.
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Rebuilds one row per entry in IxritraColors.albums, showing the name, the photo count and a
     * cover thumbnail. The thumbnail area and the whole row each get a listener that opens the
     * album in the same way.
     */
    public final void populateGalleries() {
    	if (IxritraColors.selectedIds.size() > 0) {
            ((TextView) findViewById(R.id.txtDetailTitle)).setText("사진선택");
        }
    	
    	galleryListLayout.removeAllViews();
		
		int count = IxritraColors.albums.size();
		for (int n=0; n<count; n++) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.selgallery_item, null);

			ImageView imgGalleryView = (ImageView) view.findViewById(R.id.imgGalleryPhoto);
			
			IxritraColors.Album album = IxritraColors.albums.elementAt(n);

			TextView txtName = (TextView) view.findViewById(R.id.txtGalleryName);
			txtName.setText(album.name);

			TextView  txtCount = (TextView) view.findViewById(R.id.txtTotalCount);
			
			ProgressTextFormatter.appendAndSetText(new StringBuilder(), album.count,  "장", txtCount);

			try {
			    // The cover is the folder's first scanned photo, which is its newest because of
			    // the query order. If the lookup or the load fails, only the image is skipped and
			    // the row is still added.
			    String uri = "file://" + IxritraColors.findPhoto(album.coverId).path;
			    imageLoader.displayImage(uri, imgGalleryView, displayOptions, null);
			} catch(Exception e) {
			    e.printStackTrace();
			} catch(OutOfMemoryError e) {
			    e.printStackTrace();
			}

			View hoverThumbView = view.findViewById(R.id.relativeGallery);
			// The listener reads the album index back from the clicked view's tag as an Integer,
			// so the view returned here must carry album.index as its tag.
			ThumbnailLoader.tagAndFind(album.index, hoverThumbView, view, R.id.relativeGallery).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					selectedAlbumIndex = (Integer) v.getTag();
                    galleryScrollView.setVisibility(View.GONE);
                    photoGrid.setVisibility(View.VISIBLE);

		        	
	            	if (maxSelectCount != 1) {
	                	((Button)findViewById(R.id.btnAllSelect)).setVisibility(View.VISIBLE);
	                	((Button)findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.VISIBLE);
	            	}
	            	
		        	// loadPhotos re-reads MediaStore here on the UI thread, and
		        	// albumPhotoPositions is then rebuilt for the chosen album. For photos [A in
		        	// album 0, B in album 5, C in album 0] and album 0, the array becomes {0, 2}.
		        	loadPhotos();
		        	if (IxritraColors.photos == null) return;
		        	
	            	int count = IxritraColors.countPhotos(selectedAlbumIndex);
	            	albumPhotoPositions = new int[count];
	            	
					int posit = 0;
					int size = IxritraColors.photos.size();
					for (int n=0; n<size; n++) {
						IxritraColors.Photo photo = IxritraColors.photos.elementAt(n);
						
						if (photo.albumIndex == selectedAlbumIndex)  {
							// Photos without stored dimensions get their bounds loaded now, so the
							// later size checks see real values instead of 0.
							if (photo.width == 0 || photo.height == 0) {
								photo.loadBounds();
							}
							// albumPhotoPositions maps a grid position to an index in
							// IxritraColors.photos. The grid, select-all and auto-select all
							// read device photos through it.
							albumPhotoPositions[posit++] = n;
						}
					}
				}
			});
			
			view.setTag(album.index);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Same steps as the thumbnail listener above, reading the album index from the
					// row's own tag set just before.
					selectedAlbumIndex = (Integer) v.getTag();
                    galleryScrollView.setVisibility(View.GONE);
                    photoGrid.setVisibility(View.VISIBLE);

		        	
	            	if (maxSelectCount != 1) {
	                	((Button)findViewById(R.id.btnAllSelect)).setVisibility(View.VISIBLE);
	                	((Button)findViewById(R.id.btnAllRemoveSelected)).setVisibility(View.VISIBLE);
	            	}
	            	
		        	loadPhotos();
		        	if (IxritraColors.photos == null) return;
		        	
	            	int count = IxritraColors.countPhotos(selectedAlbumIndex);
	            	albumPhotoPositions = new int[count];
					
					int posit = 0;
					int size = IxritraColors.photos.size();
					for (int n=0; n<size; n++) {
						IxritraColors.Photo photo = IxritraColors.photos.elementAt(n);
						
						if (photo.albumIndex == selectedAlbumIndex)  {
							if (photo.width == 0 || photo.height == 0) {
								photo.loadBounds();
							}
							albumPhotoPositions[posit++] = n;
						}
					}
				}
			});

			// The last row hides its splitter, so no divider sits below the final album.
			if (n == (count-1)) {
				view.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
			}
			
			// -1 and -2 are the MATCH_PARENT width and WRAP_CONTENT height constants.
			galleryListLayout.addView(view, -1, -2);
		}
    }

    /**
     * Resets all five tabs to their dimmed icon and grey background, then highlights the current
     * source. A currentSource outside 0–4 leaves every tab dimmed.
     */
    public void updateSnsButtons() {
    	((ImageView)findViewById(R.id.ImgPhone)).setImageResource(R.drawable.sns_phone_h);
    	((ImageView)findViewById(R.id.ImgKakao)).setImageResource(R.drawable.sns_kakao_h);
    	((ImageView)findViewById(R.id.ImgGoogle)).setImageResource(R.drawable.sns_google_h);
    	((ImageView)findViewById(R.id.ImgFacebook)).setImageResource(R.drawable.sns_facebook_h);
    	((ImageView)findViewById(R.id.ImgInstagram)).setImageResource(R.drawable.sns_instagram_h);
    	
    	((LinearLayout)findViewById(R.id.btnSNSPhone)).setBackgroundColor(Color.parseColor("#FFf5f5f5"));
    	((LinearLayout)findViewById(R.id.btnSNSKakao)).setBackgroundColor(Color.parseColor("#FFf5f5f5"));
    	((LinearLayout)findViewById(R.id.btnSNSGoogle)).setBackgroundColor(Color.parseColor("#FFf5f5f5"));
    	((LinearLayout)findViewById(R.id.btnSNSFacebook)).setBackgroundColor(Color.parseColor("#FFf5f5f5"));
    	((LinearLayout)findViewById(R.id.btnSNSInstagram)).setBackgroundColor(Color.parseColor("#FFf5f5f5"));
    	
    	if (currentSource == 0) {
        	((ImageView)findViewById(R.id.ImgPhone)).setImageResource(R.drawable.sns_phone);
        	((LinearLayout)findViewById(R.id.btnSNSPhone)).setBackgroundColor(Color.parseColor("#FFffffff"));
        }
    	else if (currentSource == sourceKakao) {
        	((ImageView)findViewById(R.id.ImgKakao)).setImageResource(R.drawable.sns_kakao);
        	((LinearLayout)findViewById(R.id.btnSNSKakao)).setBackgroundColor(Color.parseColor("#FFffffff"));
    	}
    	else if (currentSource == sourceGoogle) {
    		((ImageView)findViewById(R.id.ImgGoogle)).setImageResource(R.drawable.sns_google);
        	((LinearLayout)findViewById(R.id.btnSNSGoogle)).setBackgroundColor(Color.parseColor("#FFffffff"));
    	}
    	else if (currentSource == sourceFacebook) {
    		((ImageView)findViewById(R.id.ImgFacebook)).setImageResource(R.drawable.sns_facebook);
        	((LinearLayout)findViewById(R.id.btnSNSFacebook)).setBackgroundColor(Color.parseColor("#FFffffff"));
    	}
    	else if (currentSource == sourceInstagram) {
        	((ImageView)findViewById(R.id.ImgInstagram)).setImageResource(R.drawable.sns_instagram);
        	((LinearLayout)findViewById(R.id.btnSNSInstagram)).setBackgroundColor(Color.parseColor("#FFffffff"));
    	}
    }

    /**
     * Replaces the shared album and photo lists with a fresh MediaStore scan, newest taken first.
     * It returns false only when the query yields no cursor, and in that case it also finishes the
     * activity. An exception stops the scan, keeps whatever was added, and the method still
     * returns true.
     */
    public boolean loadPhotos() {
    	try
    	{	
    		IxritraColors.albums.clear();
    		IxritraColors.photos.clear();
    		
            String[] proj = { MediaStore.Images.Media._ID,
                    		  MediaStore.Images.Media.DATA,
                    		  MediaStore.Images.Media.SIZE,
                    		  MediaStore.Images.Media.DATE_TAKEN
                    		};

            mediaCursor = getContentResolver().query(
                    		MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    		proj,
                    		null, 
                    		null,
                    		MediaStore.Images.Media.DATE_TAKEN + " desc");

            if (mediaCursor==null)
            {
            	finish();
            	return false;
            }
            
            int index_id = mediaCursor.getColumnIndex(MediaStore.Images.Media._ID);
            int index_size = mediaCursor.getColumnIndex(MediaStore.Images.Media.SIZE);
            int index_data = mediaCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int index_date = mediaCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);

            photoCount = mediaCursor.getCount();
            for(int i=0; i < photoCount; i++)
            {

                mediaCursor.moveToPosition(i);
                int imageID = mediaCursor.getInt(index_id);
                
                IxritraColors.Photo photo = new IxritraColors.Photo();
                photo.id =  mediaCursor.getInt(index_id);
                photo.size = mediaCursor.getLong(index_size);

                // The taken-date column is optional. Without it, takenTime and dateText keep their
                // defaults.
                if (index_date != -1) {
                	photo.takenTime = mediaCursor.getLong(index_date);
                	photo.dateText = ImageUtils.formatDate(new Date(photo.takenTime));
            	}

                String path = mediaCursor.getString(index_data);
                // Only paths that setPath accepts are kept. The folder part is everything before
                // the last separator, so /storage/DCIM/Camera/a.jpg gives /storage/DCIM/Camera,
                // and photos are grouped into albums by that folder.
                if (photo.setPath(path)) {
                	int separatorPos = photo.path.lastIndexOf(photo.separator);
                	String albumPath = photo.path.substring(0, separatorPos);
                	int index = IxritraColors.findAlbumIndex(albumPath);
                	// A new folder gets the cursor position of its first photo as its album index,
                	// and that photo's albumIndex is the same number. Indices can therefore have
                	// gaps and are not positions in IxritraColors.albums.
                	if (index < 0) {
                		IxritraColors.Album album = new IxritraColors.Album();
                		album.index = i;
                		album.path = albumPath;
                		album.name = photo.folderName;
                		album.coverId = photo.id;
                		album.count = 1;

                		if (IxritraColors.albums == null) {
                			IxritraColors.albums = new Vector<IxritraColors.Album>();
                		}
        				IxritraColors.albums.add(album);
        				index = i;
                	}
                	photo.albumIndex = index;
                	
                	IxritraColors.photos.add(photo);
                }
            }
    	}
    	catch(Exception e)
    	{ }
    	finally
    	{
    		if (mediaCursor != null) mediaCursor.close();
    	}
    	
    	return true;
    }

    /**
     * Runs loadPhotos in the background. Back on the UI thread it redraws the strip and asks
     * loadingHandler3 to build the album list once the layout has a width.
     */
    public class LoadPhotosTask extends AsyncTask<Void, Void, Void> {

    	public boolean loaded = false;
    	
        public LoadPhotosTask() {
			super();
		}

		@Override
        protected void onPreExecute() {
			
        }

        @Override
        protected Void doInBackground(Void... params) {
    		loaded = loadPhotos();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isCancelled()) return;
            
            refreshSelectedList();
            
            loadingHandler3.sendEmptyMessage(0);
            
    	    if (loaded == false) {
            	Toast.makeText(PhotoSelectMainActivity.this, "내장 메모리 연결을 해제하신후 사용해 주십시오.", Toast.LENGTH_SHORT).show();
            }
        }

    }

	/**
	 * Grid adapter over whichever source is current. getCount and getView read currentSource,
	 * selectedAlbumIndex and albumPhotoPositions on every call, so callers change those fields and
	 * then call notifyDataSetChanged.
	 */
	public class PhotoAdapter extends BaseAdapter {
		public LayoutInflater inflater;

        public PhotoAdapter () {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

		@Override
		public int getCount() {
            if (currentSource == 0) {
            	return IxritraColors.countPhotos(selectedAlbumIndex);
            } else {
            	return SelectedPhotos.sources.elementAt(currentSource).photoCount;
            }
		}
	
		@Override
		public Object getItem(int arg0) {
			return null;
		}
	
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.selphoto_item, null);
                view.setLayoutParams(new AbsListView.LayoutParams(thumbnailSize, thumbnailSize));
            }

            SelectedPhotos.SelectedPhoto selectedPhoto = new SelectedPhotos.SelectedPhoto();
            selectedPhoto.sourceType = currentSource;
            
            String uri = null;
            if (currentSource == 0) {
            	IxritraColors.Photo photo = IxritraColors.photos.elementAt(albumPhotoPositions[position]);
            	uri = "file://" + photo.path;
            	selectedPhoto.photoId = photo.id;
            } else {
            	ImageSources.Photo photo = SelectedPhotos.sources.elementAt(currentSource).photos.elementAt(position);
    			uri = photo.thumbnailUrl;
            	selectedPhoto.photoId = photo.id;
            }

            try {
                imageLoader.displayImage(uri, (ImageView) view.findViewById(R.id.thumbImage), displayOptions, null);
            } catch(OutOfMemoryError e) {
                e.printStackTrace();
            }

            if (SelectedPhotos.contains(SelectedPhotos.selected, selectedPhoto)) {
            	view.findViewById(R.id.disImage).setVisibility(View.VISIBLE);
            }
            else {
            	view.findViewById(R.id.disImage).setVisibility(View.GONE);
            }
            
            view.setTag(selectedPhoto);
		    view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					SelectedPhotos.SelectedPhoto selectedPhoto = (SelectedPhotos.SelectedPhoto) v.getTag();
	   	        	 
	   	        	 IxritraColors.Photo photo = null;
	   	        	 ImageSources.Photo sourcePhoto = null;
	   	        	 if (selectedPhoto.sourceType == 0) {
	   	        		photo = IxritraColors.findPhoto(selectedPhoto.photoId);
	   	        	 }
	   	        	 else {
	   	        		sourcePhoto = SelectedPhotos.sources.elementAt(selectedPhoto.sourceType).findPhoto(selectedPhoto.photoId);
	   	        	 }
				   	             
			         // Tapping a selected cell deselects it and redraws the strip. No checks run
			         // on removal.
			         if (SelectedPhotos.contains(SelectedPhotos.selected, selectedPhoto)) {
		                v.findViewById(R.id.disImage).setVisibility(View.GONE);
		                SelectedPhotos.remove(SelectedPhotos.selected, selectedPhoto);

		                refreshSelectedList();
		            } else {
			       	     // Once the cap is reached, adding is refused and a dialog asks for the
			       	     // exact count. The user must remove a photo first.
			       	     if (SelectedPhotos.selected.size() == maxSelectCount) {
			    	   		showMessageDialog(maxSelectCount + "장의 사진을 선택해 주십시오.");
			    	   		return;
			    	   	}

			            
			            int width = 0, height = 0, orientation = 0;
			            String extension = "";
			            String path = "";
			            // the warning dialog shows the local path for device photos and the URL for SNS photos
			            String dialogPath = "";
			            long size = 0;
			            // Device photos use their stored dimensions and file size. Remote photos
			            // use the reported width and height and the same fixed 30 MiB size as
			            // select-all, which never exceeds the limit.
			            if (selectedPhoto.sourceType == 0) {
			              	width = photo.width;
			     		    height = photo.height;
			     		    orientation = FileDownloader.getRotation(photo.path);
			     		    if (90 == orientation || 270 == orientation) {
			     		    	if (photo.width > photo.height) {
			     		    		int  tempb = 0;
			     		    		tempb = width;
			     		    		width = height;
			     		    		height = tempb;
			     		    	}
			     		    }
			     		    extension = photo.extension;
			     		    path = photo.path;
			     		    dialogPath = photo.path;
			     		    size = photo.size;
			 	        } else {
			 	        	 width = sourcePhoto.width;
			 	             height = sourcePhoto.height;
			 	             extension = sourcePhoto.extension;
			 	             path = StoragePaths.sharePlatformDirs[selectedPhoto.sourceType] + sourcePhoto.fileName;
			 	             dialogPath = sourcePhoto.url;
			 	             size = 30*1024*1024;
			 	        }
			            
			            // After this swap, width is the shorter side, e.g. a 4000x3000 photo is
			            // checked as 3000 wide and 4000 high.
			            if (width > height) {
                            int tempb = 0;
                            tempb = width;
                            width = height;
                            height = tempb;
                        }

			            ImportWarningDialog dlg = new ImportWarningDialog(PhotoSelectMainActivity.this);
			            
			            if (selectedPhoto.sourceType == 0) {
		                       dlg.fromSns = false;
		                  } else {
		                       dlg.fromSns = true;
		                  }

			            // Checks run in the order LOW, extension, HIGH, SIZE and stop at the first
			            // failure. The single-image dialog names the reason, and the photo is not
			            // added.
			            if (checkQuality && (width < minWidth || height < minHeight)) {
                            dlg.minWidth = minWidth;
                            dlg.minHeight = minHeight;
                            dlg.paths.add(dialogPath);
                            dlg.reasons.add("LOW");
                            dlg.singleImage = true;
                            dlg.show();
                            return;
                        }

                        if (!extension.toLowerCase().equals("jpg") && !extension.toLowerCase().equals("jpeg") && !extension.toLowerCase().equals("png")) {
                            dlg.minWidth = minWidth;
                            dlg.minHeight = minHeight;
                            dlg.paths.add(dialogPath);
                            dlg.reasons.add("PNG");
                            dlg.singleImage = true;
                            dlg.show();
                            return;
                        }

                        if (width > 13000 || height > 13000) {
                            dlg.minWidth = minWidth;
                            dlg.minHeight = minHeight;
                            dlg.paths.add(dialogPath);
                            dlg.reasons.add("HIGH");
                            dlg.singleImage = true;
                            dlg.show();
                            return;
                        }

			            if (size > 30 * 1024 * 1024) {
			                dlg.paths.add(dialogPath);
			                dlg.reasons.add("SIZE");
			                dlg.singleImage = true;
			                dlg.show();
			                return;
			            }
			            
			            	// A photo that passes every check is marked in its cell and appended
			            	// to the selection, so the strip lists photos in tap order.
			            	v.findViewById(R.id.disImage).setVisibility(View.VISIBLE);
			            	SelectedPhotos.selected.add(selectedPhoto);

			                refreshSelectedList();
			                // In change mode with one photo, a valid tap ends the screen. A remote
			                // photo not yet stored is downloaded first and returned by
			                // ImportSnsTask through resultFile; otherwise info goes back at once
			                // as SelFile.
			                if( maxSelectCount == 1 && SelectedPhotos.selected.size() == maxSelectCount && changeMode)
			              	{
			              		ArrayList<String> snsUrls = new ArrayList<String>();
				                ArrayList<String> localPaths = new ArrayList<String>();
			              		for (int nn=0; nn<SelectedPhotos.selected.size(); nn++) {
				                	SelectedPhotos.SelectedPhoto selPhoto = SelectedPhotos.selected.get(nn);
				                	if (selPhoto.sourceType != 0) {
					                	ImageSources.Photo snsPhoto = SelectedPhotos.sources.elementAt(selPhoto.sourceType).photos.elementAt(selPhoto.photoId.intValue());
						            	File localFile = new File(StoragePaths.sharePlatformDirs[selPhoto.sourceType] + snsPhoto.fileName);
						            	if (!FileUtils.exists(localFile)) {
						            		snsUrls.add(snsPhoto.url);
						            		localPaths.add(StoragePaths.sharePlatformDirs[selPhoto.sourceType] + snsPhoto.fileName);
						            	}
                                    }
                                }

			              		// info carries the tapped photo's id, local path, orientation and
			              		// date caption. This is the single PhotoItem the caller receives.
			              		PhotoItem info = new PhotoItem();
			      	        	info.id = selectedPhoto.photoId;
			                    info.path = path;
			                    // Orientation is read from the local path for device photos and
			                    // from the URL for remote photos.
			                    info.orientation = FileDownloader.getRotation(selectedPhoto.sourceType == 0 ? info.path : sourcePhoto.url);

			                    if (selectedPhoto.sourceType == 0) {
	                                info.caption = photo.dateText;
	                            } else {
	                                info.caption = sourcePhoto.date;
	                            }
			      	        	if (snsUrls.size() != 0) {
			              		ImportSnsTask importTask = new ImportSnsTask();
				                importTask.remoteUrls = snsUrls;
				                importTask.localPaths = localPaths;
				                importTask.resultFile = info;
		                		importTask.execute();
				            	}
			        	        else {
						        	Intent intent = new Intent();
						        	intent.putExtra("SelFile", info);

						            setResult(Activity.RESULT_OK, intent);
									finish();
									overridePendingTransition(0, 0);
						        }
			              		
			                }
		         
		             }
				}
		    });
		    
			return view;
		}
		
	}
    
    /**
     * Final handler assigned in the constructor. LoadPhotosTask posts message 0 to it once the
     * scan ends.
     */
    public final Handler loadingHandler3;

    /**
     * Downloads remoteUrls[i] to localPaths[i] for each i, so the two lists must be the same
     * length and in matching order. The loading overlay is shown while it works. Every file must
     * succeed for a RESULT_OK; otherwise the screen closes as cancelled.
     */
    public class ImportSnsTask extends AsyncTask<Void, Void, Void> {
      	
      	public int downloadedCount = 0;
      	public ArrayList<String> localPaths = new ArrayList<String>();
      	public ArrayList<String> remoteUrls = new ArrayList<String>();
      	/**
      	 * Set only by the change-mode tap path, and returned as SelFile when the downloads
      	 * succeed.
      	 */
      	public PhotoItem resultFile;
      	
          public ImportSnsTask() {
              super();
          }

          @Override
          protected void onPreExecute() {
              super.onPreExecute();
              
              downloadedCount = 0;
              if (findViewById(R.id.layoutLoading) != null)
	              findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
          }

          @Override
          protected Void doInBackground(Void... params) {
              
        	  // A failed download is printed and skipped. downloadedCount then falls short, and
        	  // onPostExecute treats the whole import as failed.
        	  for (int n=0; n<localPaths.size(); n++) {

        		String urlString = remoteUrls.get(n);
        	    String filePath = localPaths.get(n);

        	    try {
        	        URL url = new URL(urlString);
        	        File file = new File(filePath);
        	        
        	        long startTime = System.currentTimeMillis();

        	        URLConnection uconn = url.openConnection();
        	        
        	        InputStream is = uconn.getInputStream();
        	        BufferedInputStream bufferinstream = new BufferedInputStream(is);
        	        androidx.core.util.Preconditions.checkArgumentNonnegative(50, "Buffer capacity");
        	        // read the whole response into a buffer that doubles when full
        	        byte[] buffer = new byte[50];
        	        // Bytes are read one at a time through the buffered stream, and a full array
        	        // doubles in size. A 120-byte response grows it 50 → 100 → 200, while length
        	        // counts the bytes actually read.
        	        int length = 0;
        	        int current = 0;
        	        try {
        	        while ((current = bufferinstream.read()) != -1) {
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
        	            bufferinstream.close();
        	        }

        	        FileOutputStream fos = new FileOutputStream(file);
        	        // Only the first length bytes are written, so the file holds exactly the
        	        // response. Any existing file at that path is overwritten, and an empty
        	        // response leaves an empty file.
        	        byte[] data = new byte[length];
        	        if (length > 0) {
        	            System.arraycopy(buffer, 0, data, 0, length);
        	        }
        	        try {
        	        fos.write(data);
        	        } finally {
        	        fos.close();
        	        }
        	        
    	            downloadedCount++;
        	    }
        	    catch (IOException e) {
        		    e.printStackTrace();
        	    }
        	  }
                
              return null;
          }

          @Override
          protected void onPostExecute(Void Arg0) {
        	  super.onPostExecute(Arg0);
        	  
        	  // On any shortfall a toast is shown, RESULT_CANCELED is set and the finish at the
        	  // end closes the screen. Files that did download stay on disk and are reused next
        	  // time.
        	  if (downloadedCount != localPaths.size()) {
        		  Log.e("TEST", "SNS file importing error.");
        		  Toast.makeText(PhotoSelectMainActivity.this, "SNS 파일다운 오유.", Toast.LENGTH_SHORT).show();;

        		  setResult(Activity.RESULT_CANCELED);
        	  }else {
        		  if (findViewById(R.id.layoutLoading) != null)
        		      findViewById(R.id.layoutLoading).setVisibility(View.GONE);
        		  loadingHandler.removeMessages(0);
        		  	
        		  // Outside change mode the book is returned, and the method returns early after
        		  // its own finish. In change mode the single PhotoItem is set as the result, and
        		  // the shared finish below closes the screen.
        		  if (!changeMode)
  				  {
        		  try{	
        			  Intent intent = new Intent();
        			  intent.putExtra("PHOTO_BOOK", ixriTra);
        			  setResult(Activity.RESULT_OK, intent);
        			  finish();
      					overridePendingTransition(0, 0);
        		  }catch(OutOfMemoryError e ){
        			  Toast.makeText(PhotoSelectMainActivity.this, "메모리가 부족하여 정상동작을 진행할수 없습니다.", Toast.LENGTH_SHORT).show();
        		  }
        		  return;
        		  }else {
        			  Intent intent = new Intent();
                      intent.putExtra("SelFile", resultFile);
                      setResult(Activity.RESULT_OK, intent);
        		  }
        	  }
        	  
        	  finish();
				overridePendingTransition(0, 0);
          }
        
      }
    
    /**
     * Walks the current album or source in display order and appends photos that pass the same
     * tests as a tap, until the selection reaches maxSelectCount. Photos already selected and
     * photos that fail are skipped silently. With a cap of 20 and 5 already chosen, it adds the
     * first 15 passing photos it meets.
     */
    public final void autoSelectPhotos() {
        int count = 0;
        if (currentSource == 0) {
            count = IxritraColors.countPhotos(selectedAlbumIndex);

            
        } else {
            count = SelectedPhotos.sources.elementAt(currentSource).photoCount;
        }

        for (int n = 0; n < count; n++) {
            if (SelectedPhotos.selected.size() >= maxSelectCount) break;
            SelectedPhotos.SelectedPhoto selectedPhoto = new SelectedPhotos.SelectedPhoto();

            int width = 0, height = 0;
            String extension = "";
            long size = 0;
            IxritraColors.Photo photo = null;
            ImageSources.Photo sourcePhoto = null;
            if (currentSource == 0) {
            	photo = IxritraColors.photos.elementAt(albumPhotoPositions[n]);
              	width = photo.width;
     		    height = photo.height;
     		    
     		    selectedPhoto.sourceType = 0;
     		    selectedPhoto.photoId = photo.id;	//Photo는 MediaStore._ID, sources는 id
     		    extension = photo.extension;
     		    size = photo.size;
            } else {
            	sourcePhoto = SelectedPhotos.sources.elementAt(currentSource).photos.get(n);
            	width = sourcePhoto.width;
                height = sourcePhoto.height;
                
                selectedPhoto.sourceType = currentSource;
                selectedPhoto.photoId = sourcePhoto.id;	//Photo는 MediaStore._ID, sources는 id
                extension = sourcePhoto.extension;
                size = 30*1024*1024;
            }
            
            // Duplicates are detected before any size test, so a photo already in the selection is
            // never added twice.
            if (SelectedPhotos.contains(SelectedPhotos.selected, selectedPhoto)) continue;

            if (width > height) {
            	int  tempb = 0;
            	tempb = width;
            	width = height;
            	height = tempb;
            }
            
		    // The tests differ from the tap path only in their result: a failure skips the photo
		    // instead of showing a dialog.
		    if (checkQuality && (width < minWidth || height < minHeight) ) {
                continue;
            }

            if (!extension.toLowerCase().equals("jpg") && !extension.toLowerCase().equals("jpeg") && !extension.toLowerCase().equals("png")) {
                continue;
            }

            if (width > 13000 || height > 13000) {
                continue;
            }

            if (size > 30 * 1024 * 1024) {
                continue;
            }
            
            SelectedPhotos.selected.add(selectedPhoto);
        }

        // Redraws the strip, then the grid, so the new overlays and the counter match the enlarged
        // selection.
        refreshSelectedList();
        
        photoAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the bottom strip from SelectedPhotos.selected in selection order. An entry whose
     * photo cannot be found is left out of the strip but stays in the selection. Each delete
     * button removes its own entry, rebuilds the strip and refreshes the grid overlays.
     */
    public final void refreshSelectedList() {
    	selectedListLayout.removeAllViews();
		
		for (int n=0; n<SelectedPhotos.selected.size(); n++) {
			final SelectedPhotos.SelectedPhoto selectedPhoto = SelectedPhotos.selected.get(n);
			
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.selphoto_selitem, null);

			String uri = null;
			if (selectedPhoto.sourceType == 0) {
				IxritraColors.Photo photo = IxritraColors.findPhoto(selectedPhoto.photoId);
				if (photo == null) continue;
            	uri = "file://" + photo.path;
			}
			else {
				// For a remote entry, photoId is again used as the position in the source's photo
				// list, and the thumbnail URL is shown.
				ImageSources.Photo photo = SelectedPhotos.sources.elementAt(selectedPhoto.sourceType).photos.elementAt(selectedPhoto.photoId.intValue());
				if (photo == null) continue;
            	uri = photo.thumbnailUrl;
			}
            
            try {
                imageLoader.displayImage(uri, (ImageView) view.findViewById(R.id.thumbImage), displayOptions, null);
            } catch(OutOfMemoryError e) {
                e.printStackTrace();
            }
			
			selectedListLayout.addView(view);
			
			//space
			View splitView = new View(this);
			// A 3 dp spacer follows every thumbnail, so there is one spacer per shown entry,
			// including after the last.
			splitView.setLayoutParams(new ViewGroup.LayoutParams(ImageUtils.dpToPx(this, 3.0F), ViewGroup.LayoutParams.MATCH_PARENT));
			selectedListLayout.addView(splitView);

			view.findViewById(R.id.btnSelItemDelete).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					
					// selectedPhoto is captured per entry, so each button removes the selection it
					// was built for.
					SelectedPhotos.remove(SelectedPhotos.selected, selectedPhoto);
				    refreshSelectedList();
					
				    if (photoAdapter == null) {
			            photoAdapter = new PhotoAdapter();
			            photoGrid.setAdapter(photoAdapter);
			        } else {
			            photoAdapter.notifyDataSetChanged();
			        }
				    
					for (int n=0; n<galleryListLayout.getChildCount(); n++) {
						View view = galleryListLayout.getChildAt(n);
						if ((view instanceof LinearLayout)) {
						
							LinearLayout layout = (LinearLayout) view;
							for (int t=0; t<layout.getChildCount(); t++) {
								
								View child = layout.getChildAt(t);
								if (child instanceof ImageView) {
									ImageView imgView = (ImageView) child;
									Log.e("PhotoSelectImage", ((Long) imgView.getTag()) + ", " + selectedPhoto.photoId);
									if (((Long) imgView.getTag()).equals(selectedPhoto.photoId)) {
										imgView.setImageDrawable(null);
										return;
									}
								}
							}
						}
					}
				}
			});
		}
		
		// Builds the counter as the selected count, then 장 /, then the maximum with its own 장. For
		// example, 3 of 20 shows 3 in the highlight colour and 20 in white, and CountTextFormatter
		// appends the maximum and sets the text.
		if (findViewById(R.id.txtSelInfo) != null && SelectedPhotos.selected != null)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("<font color='#ffc73c'>").append(SelectedPhotos.selected.size()).append("</font>장 / <font color='#ffffff'>");
            CountTextFormatter.appendAndSetText(builder, maxSelectCount, "</font>장", (TextView) findViewById(R.id.txtSelInfo));
	        PhotoStore.photos.size();
	        ((TextView) findViewById(R.id.txtDetailTitle)).setText("사진선택");

			final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.selScrollView);
			// The scroll is posted so it runs after the new children are laid out, leaving the
			// newest selection in view at the right end.
			scrollView.post(new Runnable() {
			    @Override
			    public void run() {
			    	scrollView.fullScroll(ScrollView.FOCUS_RIGHT);
			    }
			});
		}
    }
    
}
