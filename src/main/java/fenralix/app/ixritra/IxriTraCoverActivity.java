/*
 * Cover-editing screen for a photo book: it takes the AlbumLayout passed in the intent, lets the
 * user edit the title and maker text, swap the cover photo, pick another theme or open settings,
 * and draws page 0 into coverImageView. At start it checks in the background whether a newer
 * version of the book's theme is available, then either shows a confirm dialog or waits for the
 * cover view's layout before the first render. Each change made in another screen comes back
 * through onActivityResult, which updates ixriTra and the static IxriTraCurlActivity.pageViews and
 * then runs ThemeRenderTask. That task may rebuild pageViews before drawing. needsRebuild is
 * shared between these steps and is cleared once a rebuild has run.
 */
package fenralix.app.ixritra;

import app.aluminum.util.ViewTextUtil;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.book.model.AlbumLayout;
import app.book.model.ImagePaths;
import app.book.model.LabelLayer;
import app.book.model.Page;
import app.book.model.PageView;
import app.book.model.PhotoItem;
import app.book.model.SelectedPhotos;
import app.book.model.TextSettings;

import app.cydavan.LayoutStore;
import app.cydavan.ThemeLoader2;
import app.storage.ImageUtils;
import app.upload.MessageDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import java.util.ArrayList;

import photo.db.ThemeDatabase2;

import ixritra.ui.FontDownloadConfirmDialog;

import fenralix.app.CartActivity;
import fenralix.app.PhotoActivity;
import fenralix.app.R;


public class IxriTraCoverActivity extends PhotoActivity
	implements View.OnClickListener{
	
	/**
	 * Book being edited; replaced as a whole when the settings screen returns its own copy, and
	 * passed on in every outgoing intent under "PHOTO_BOOK".
	 */
	public AlbumLayout ixriTra;
	
	public EditText titleEdit, contentEdit;
	
	public ImageView coverImageView;

	/**
	 * The three request codes only need to differ; onActivityResult uses them to tell which screen
	 * returned.
	 */
	public int themeRequestCode = 1;
	public int albumRequestCode = 2;
	public int imageRequestCode = 3;

	/**
	 * Set in the settings result branch by comparing the old and new font name and cover flag;
	 * they decide whether fonts and flags are pushed to every page and page view.
	 */
	public boolean isThemeChanged = false;
	public boolean isOrientationChanged = false;
	/**
	 * Passed into buildPages on the next rebuilding render and reset to false there; starts equal
	 * to isNewMake.
	 */
	public boolean needsRebuild = false;
	public boolean isNewMake = false;
	
	/**
	 * Text shown on the loading layout by the next ThemeRenderTask; each caller sets it before
	 * starting the task.
	 */
	public String loadingMessage = "포토북 생성 중입니다";

	/**
	 * Filled by ThemeCheckTask when a newer theme is found; null means the cover can be rendered
	 * straight away.
	 */
	public TextSettings upgradeTheme = null;

	// Waits until the cover view has been laid out, then fixes its height and renders the cover.
	public Handler resizeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// Height is 0 until the first layout pass, so the handler re-posts itself every 100 ms
			// until the view has been measured.
			int height = coverImageView.getHeight();
			if(height > 0){
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) coverImageView.getLayoutParams();
				params.height = height;
				coverImageView.setLayoutParams(params);

				// Drops any other queued poll so only one render is started.
				resizeHandler.removeMessages(0);
				
				new ThemeRenderTask(true).execute();
			}else{
				resizeHandler.sendEmptyMessageDelayed(0, 100);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photobookcover);

		ixriTra = (AlbumLayout) getIntent().getSerializableExtra("PHOTO_BOOK");
		// A new book starts with needsRebuild true, so the first rebuilding render builds pages
		// from scratch.
		needsRebuild = isNewMake = getIntent().getBooleanExtra("NEW_MAKE", false);

		// A negative createdTime marks a book that has no creation time yet; it is stamped once
		// here.
		if(ixriTra.createdTime < 0)
			ixriTra.createdTime = System.currentTimeMillis();
		
		LinearLayout layoutList = (LinearLayout) findViewById(R.id.layoutList);
		coverImageView = (ImageView) findViewById(R.id.imgRightCoverBack);

	
		titleEdit = (EditText) findViewById(R.id.editTitle);
		contentEdit = (EditText) findViewById(R.id.editContent);
		ImageView imgLoading = (ImageView)findViewById(R.id.imgLoading);
		DrawableImageViewTarget imgTarget = new DrawableImageViewTarget(imgLoading);
		Glide.with(this).load(R.raw.loading_icon).into(imgTarget);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnChangeImage).setOnClickListener(this);
		findViewById(R.id.btnChangeTitle).setOnClickListener(this);
		findViewById(R.id.btnChangeAlbum).setOnClickListener(this);
		findViewById(R.id.btnSetting).setOnClickListener(this);
		
		titleEdit.setText(ixriTra.coverText);
		contentEdit.setText(ixriTra.coverImage);
		titleEdit.setSelected(false);
		
		titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
				titleEdit.setHint(hasFocus?"":"제목을 입력하세요");
		    }
		});
		contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		    	contentEdit.setHint(hasFocus?"":"만든이를 입력하세요");
		    }
		});
		
		// Both fields share one filter, so blocked characters are refused in the title and in the
		// maker text alike.
		titleEdit.setFilters (new InputFilter[] {blockedCharFilter});
		contentEdit.setFilters (new InputFilter[] {blockedCharFilter});

		ArrayList<ImagePaths> themes = LayoutStore.coverLayouts;
		// The first cover render is started from this task's onPostExecute, not here, so the theme
		// check always finishes first.
		new ThemeCheckTask().execute();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	@Override
	public void onBackPressed() {
		Intent intent = null;
		
		// A new book goes back to theme selection with themeName "-1" and its cover size; an
		// existing book returns to the cart.
		if(isNewMake){
			intent = new Intent(this, IxriTraThemeMainActivity.class);
			intent.putExtra("CoverSize", ixriTra.layoutMode);  //스크랩북 크기 전달
			intent.putExtra("themeName", "-1");
		}else{
			intent = new Intent(this, CartActivity.class);
		}
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			onBackPressed();
		} else if (v.getId() == R.id.btnNext) {
			// Checks the model, not the edit field, so typed text counts only after btnChangeTitle
			// has copied it into ixriTra.
			if(ixriTra.coverText.equals("")){
				MessageDialog mDlg = new MessageDialog(this, "포토북 제목을 입력해 주십시오.");
				mDlg.show();
				return;
			}
			Intent intent = new Intent(this, IxriTraCurlActivity.class);
			intent.putExtra("PHOTO_BOOK", ixriTra);
			intent.putExtra("NEW_MAKE", isNewMake);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if(v.getId() == R.id.btnChangeImage){
			// The shared selection is emptied before the picker opens, so earlier picks do not
			// carry into the cover choice.
			SelectedPhotos.selected.clear();
			
			Intent intent = new Intent(this, PhotoSelectMainActivity.class);
			intent.putExtra("CHANGE_IXRITRA_PHOTO", true);
			intent.putExtra("PHOTO_BOOK", ixriTra);
			intent.putExtra("TITLE", "커버 사진 선택");
			startActivityForResult(intent, imageRequestCode);
			
		}else if (v.getId() == R.id.btnChangeTitle) {
			
			InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(titleEdit.getWindowToken(),0);
			imm.hideSoftInputFromWindow(contentEdit.getWindowToken(),0);
			
			// Both keyboards are hidden first so the dialogs are visible; the title must be 1 to
			// 25 and the maker at most 10 by ViewTextUtil.getTextLength.
			if(ViewTextUtil.getTextLength(titleEdit)==0){
				showMessageDialog("제목을 입력해 주세요.");
				return;
			}else if(ViewTextUtil.getTextLength(titleEdit) > 25){
				showMessageDialog("제목을 25자 이내로 입력해 주세요.");
				return;
			}

			if(ViewTextUtil.getTextLength(contentEdit) > 10){
				showMessageDialog("만든이를 10자 이내로 입력해 주세요.");
				return;
			}
			
			ixriTra.coverText = titleEdit.getText().toString();
			ixriTra.coverImage = contentEdit.getText().toString();
			
			loadingMessage = "제목을 적용중입니다.";
			// False keeps the current page views and only redraws page 0 with the new text.
			new ThemeRenderTask(false).execute();
		} else if(v.getId() == R.id.btnChangeAlbum){
			Intent intent = new Intent(this, IxriTraThemeMainActivity.class);
			intent.putExtra("themeName", ixriTra.name);
			intent.putExtra("CoverSize", ixriTra.layoutMode);
			startActivityForResult(intent, themeRequestCode);
		}else if(v.getId() == R.id.btnSetting) {

			// Stops at the first page view whose photo list holds a null slot; any such page
			// blocks the settings screen with a toast.
			int empty_page_idx = -1;
			for(int i = 0; i < IxriTraCurlActivity.pageViews.size(); i++){
				boolean empty_pageview = false;
				for(int j = 0; j < IxriTraCurlActivity.pageViews.get(i).photos.size(); j++){
					if(IxriTraCurlActivity.pageViews.get(i).photos.get(j) == null){
						empty_pageview = true;
						break;
					}
				}
				if(empty_pageview == false) {

				}else{
					empty_page_idx = i;
					break;
				}
			}
			if(empty_page_idx != -1){
				Toast.makeText(this, "빈 사진틀이  있습니다.\n사진을 모두 채워주세요.", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(this, IxriTraSettingActivity.class);
			intent.putExtra("PHOTO_BOOK", ixriTra);
			startActivityForResult(intent, albumRequestCode);
		}
	}
	
	/**
	 * Single UTF-16 char values rejected by blockedCharFilter, besides the 0x2648 to 0x2653 range
	 * tested there.
	 */
	public int[] blockedCodePoints = {
			0x2049, 0x2194, 0x2195, 0x2196, 0x2197,
			0x2198, 0x2199, 0x21A9, 0x231A, 0x231B,
			0x23E9, 0x23EA, 0x23EB, 0x23EC, 0x23F0,
			0x23F3, 0x25AB, 0x25B6, 0x25C0, 0x263A,
			0x2663, 0x2666, 0x2660, 0x26FA, 0x2716,
			0x2733, 0x2734, 0x2755, 0x2795, 0x2796,
			0x2797, 0x27A1, 0x27B0, 0x2934, 0x2935,
			0x2B05, 0x2B06, 0x2B07, 0x2B1B, 0x3030,
			0x3297, 0xD83C, 0xD83D
	
	};
	
	public InputFilter blockedCharFilter = new InputFilter(){
        // [이모티콘 차단용] emoji가 있나 없나 채크하는 부분입니다.
        public CharSequence filter(CharSequence src, int arg1, int arg2, Spanned arg3, int a, int b)
        {
 
            // An empty source is a deletion; null tells the InputFilter contract to keep the
            // change as it is.
            if(src.equals("")){
                return null;
            }

            boolean succuss = true;
            char invalid = 0x00;

            loop:
            for(int x=0;x < src.length();x++){

                // Each char is compared one by one; the first match stops the scan and records it
                // for the log.
                char checkChar = src.charAt(x);

                if((checkChar >= 0x2648 && checkChar <= 0x2653)){
                    succuss = false;
                }

                for(int i=0; i<blockedCodePoints.length; i++){                  
                    if(checkChar == blockedCodePoints[i]){
                        succuss = false;
                    }
                }
                if(succuss == false){
                    invalid = checkChar;
                    break loop;
                }
            }

            // Returning "" drops the whole inserted text, not just the bad char: pasting "ab" plus
            // 0x2649 inserts nothing and shows the dialog.
            if(succuss == false) {
                showMessageDialog("이모티콘 문자는 사용하실수 없습니다.");
                Log.e("IxriTraCover Activity", "invalid character ascii = " + (int)invalid);

                return "";

            }else {
                return null;
            }
        }
    };	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so ixriTra and pageViews stay untouched.
		if(resultCode == RESULT_OK){
			if(requestCode == albumRequestCode){
				AlbumLayout album = (AlbumLayout) data.getSerializableExtra("PHOTO_BOOK");
				boolean themeChanged = data.getBooleanExtra("IS_CHANGE_ORDER", false);
				boolean isSelectTheme = data.getBooleanExtra("IS_SELECT_THEME", false);
				
				// These are read before ixriTra is replaced by the returned album, because the
				// change flags below compare old against new.
				String previousName = ixriTra.name;
				String previousFont = ixriTra.fontName;
				boolean previousCover = ixriTra.hasCover;
				
				// From here ixriTra is the returned album; later writes to ixriTra.pages go to
				// that copy.
				ixriTra = album;
				// Only a theme picked in settings forces a rebuild; a change of order alone does
				// not.
				needsRebuild = isSelectTheme ? true : false;
				isThemeChanged = previousFont.equals(album.fontName) == false;
				isOrientationChanged = previousCover != album.hasCover;
				
				// Pages are indexed by page view position, so ixriTra.pages must have at least
				// as many entries as pageViews. Each model page takes its frame, fixed state and
				// photo list from the page view currently shown.
				for(int i=0; i<IxriTraCurlActivity.pageViews.size(); i++){
					PageView pageView = IxriTraCurlActivity.pageViews.get(i);
					// Each page takes frame, fixed state and the same photo list object as its
					// page view, so later photo edits on one show on the other.
					Page page = ixriTra.pages.get(i);
					page.text = album.name;
					page.photoIndex = album.layoutType;
					page.frameIndex = pageView.frameIndex;
					page.fixed = pageView.fixed;
					page.photos = pageView.photos;
					
					// title page
					if(pageView.layoutType == 1){
						// When rebuilding, labels on page 0 are cleared and every photo on the
						// title page loses its offset, zoom, padding and selection.
						if(needsRebuild){
							ixriTra.pages.get(0).labels.clear();
							for(int j=0; j<page.photos.size(); j++){
								page.photos.get(j).selected = false;
								page.photos.get(j).offsetX = 0;
								page.photos.get(j).offsetY = 0;
								page.photos.get(j).zoom = 0;
								page.photos.get(j).padding = 0;
							}
						}
						continue;
					}
					
					// Pages that already have labels keep them; only empty pages get a label per
					// page item, copied field by field as below.
					if(needsRebuild && page.labels.size() < 1) {
						for(int j=0; j<pageView.items.size(); j++){
							
							LabelLayer labelLayer = new LabelLayer();
							labelLayer.strokeWidth = pageView.items.get(j).red;
							labelLayer.outlineColor = pageView.items.get(j).green;
							labelLayer.shadowColor = pageView.items.get(j).blue;
							labelLayer.text = pageView.items.get(j).text;
							labelLayer.lineHeight = pageView.items.get(j).height;
							labelLayer.marginLeft = pageView.items.get(j).x;
							labelLayer.marginTop = pageView.items.get(j).y;
							labelLayer.marginRight = pageView.items.get(j).width;
							labelLayer.align = pageView.items.get(j).align;
							labelLayer.fontName = pageView.items.get(j).fontFace;
                            labelLayer.fontSize = pageView.items.get(j).fontSize;
                            labelLayer.fontStyle = pageView.items.get(j).slotKey;
                            labelLayer.shadowRadius = pageView.items.get(j).type;
							labelLayer.color = pageView.items.get(j).kind;
							page.labels.add(labelLayer);

						}
					}
				}
				
				if(isThemeChanged || isOrientationChanged) {
					for (int i = 0; i < ixriTra.pages.size(); i++) {
						Page page = ixriTra.pages.get(i);
						
						if(isOrientationChanged) {
							// hasCover true maps to flags 1 and false to 0, on both the model
							// pages and the page views so they stay in step.
							if( ixriTra.hasCover ) {
								page.flags = 1;
							} else {
								page.flags = 0;
							}
						}
						
						if(isThemeChanged) {
							for (int j = 0; j < page.labels.size(); j++) {
								// The new font replaces the font on every label and every page
								// item, whatever font each had before.
								page.labels.get(j).fontName = ixriTra.fontName;
							}
						}
					}
					for (int k = 0; k < IxriTraCurlActivity.pageViews.size(); k++) {
						PageView pv = IxriTraCurlActivity.pageViews.get(k);
						if(isOrientationChanged) {
							if( ixriTra.hasCover ) {
								pv.flags = 1;
							} else {
								pv.flags = 0;
							}
						}
						
						if(isThemeChanged) {
							for (int j = 0; j < pv.items.size(); j++) {
								pv.items.get(j).fontFace = ixriTra.fontName;
							}
						}
					}
				}
				if(themeChanged){
	            	for(int i = 0; i < IxriTraCurlActivity.pageViews.size(); i++){
	            		for(int j = 0; j < IxriTraCurlActivity.pageViews.get(i).items.size(); j++){
	            			PageView.PageItem item = IxriTraCurlActivity.pageViews.get(i).items.get(j);
	            			// For items of type 10, the slot whose key equals item.slotKey gives
	            			// index k; the photo at that index supplies the caption, e.g. slot at
	            			// index 2 copies photos.get(2).caption into the item and into label j
	            			// of page i when that label exists.
	            			if(item.type == 10){
	            				for(int k = 0; k < IxriTraCurlActivity.pageViews.get(i).slots.size(); k++){
	                				if(IxriTraCurlActivity.pageViews.get(i).slots.get(k).key.equals(item.slotKey)){
	                					if(IxriTraCurlActivity.pageViews.get(i).photos.get(k) != null){
	                						item.text = IxriTraCurlActivity.pageViews.get(i).photos.get(k).caption;
											if(ixriTra.pages != null && ixriTra.pages.size() > 0 && ixriTra.pages.get(i).labels.size() > j) {
												ixriTra.pages.get(i).labels.get(j).text = item.text;
											}
	                					}
	                					break;
	                				}
	                			}
	            			}
	            		}
	            	}
	            	
	            	// After a reorder every photo's transform is reset so old offsets are not
	            	// reused for a different frame.
	            	for(PhotoItem img : ixriTra.photos) {
	            		img.resetTransform();
	            	}
	            }
				loadingMessage = "디자인 변경 중입니다";
				// needsRebuild here decides whether pageViews are rebuilt before the cover is
				// redrawn.
				new ThemeRenderTask(needsRebuild).execute();
			}else if(requestCode == themeRequestCode){
				String name = data.getStringExtra("themename");
				// Defaults to 1 when the theme screen omits "islocal"; the value becomes
				// layoutType and each page's photoIndex.
				int presentId = data.getIntExtra("islocal", 1);
				Log.e("ThemeSetting", "islocal = " + presentId);
				// A null or empty theme name means nothing was picked, and no render is started.
				if(name != null && name.equals("") == false){
					ixriTra.name = name;
					ixriTra.layoutType = presentId;
					needsRebuild = true;

					// Title labels on page 0 are dropped so the rebuild can recreate them for the
					// new theme.
					ixriTra.pages.get(0).labels.clear();
					
					for(int i = 0; i < IxriTraCurlActivity.pageViews.size(); i++){
						PageView pv = IxriTraCurlActivity.pageViews.get(i);
						Page page = ixriTra.pages.get(i);
						page.text = name;
						page.photoIndex = presentId;
						page.frameIndex = pv.frameIndex;
						page.fixed = pv.fixed;
						page.photos = pv.photos;

						// title page
						if(page.layoutType == 1){

							for(int j=0; j<page.photos.size(); j++){
								// Unlike the settings branch, null photo slots are skipped here
								// before the transform is reset.
								if(page.photos.get(j) == null) continue;
								page.photos.get(j).selected = false;
								page.photos.get(j).offsetX = 0;
								page.photos.get(j).offsetY = 0;
								page.photos.get(j).zoom = 0;
								page.photos.get(j).padding = 0;
							}
						}
					}

					loadingMessage = "디자인 변경 중입니다";
					new ThemeRenderTask(needsRebuild).execute();
				}
			}else if(requestCode == imageRequestCode){
				// Without a chosen file nothing changes and no render runs.
				PhotoItem file = (PhotoItem) data.getSerializableExtra("SelFile");
				if(file != null) {
					// The cover photo sits at index 0 of the first page view and of
					// ixriTra.photos; both are replaced with the chosen file.
					PageView pv = IxriTraCurlActivity.pageViews.get(0);
					if (pv.photos.size() > 0)
						pv.photos.remove(0);
					pv.photos.add(0, file);

					// remove(0) expects ixriTra.photos to be non-empty; the file is then inserted
					// at the front.
					ixriTra.photos.remove(0);
					ixriTra.photos.insertElementAt(file, 0);

					loadingMessage = "커버사진 변경중입니다";
					new ThemeRenderTask(false).execute();
				}
			}
		}
	}
	
	/**
	 * Runs on a background thread to build and draw the cover, hiding the main layout behind the
	 * loading view meanwhile.
	 */
	public class ThemeRenderTask extends AsyncTask<Void, Void, Void> {
		
		public Bitmap preview = null;
		public boolean rebuildCover = true;
		
		public ThemeRenderTask(boolean rebuild){
			this.rebuildCover = rebuild;
		}
		
		@Override
		public Void doInBackground(Void... params) {
			if(rebuildCover){
				// pageViews is rebuilt from ixriTra only when this task was created with true;
				// needsRebuild is then cleared so later rebuilding renders keep the existing
				// layout unless a caller sets it again.
				IxriTraCurlActivity.pageViews = ixriTra.buildPages(IxriTraCoverActivity.this, ixriTra.layoutType, false, needsRebuild);
				needsRebuild = false;
			}
			// Only page view 0, the cover, is drawn, at a scale of 2f.
			preview = IxriTraCurlActivity.renderPage(IxriTraCoverActivity.this, ixriTra, IxriTraCurlActivity.pageViews.get(0), 2f);
			return null;
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if(findViewById(R.id.txtLoading) != null){
				TextView txtLoading = (TextView) findViewById(R.id.txtLoading);
				txtLoading.setText(loadingMessage);
			}
			if(findViewById(R.id.layoutMain) != null)
				findViewById(R.id.layoutMain).setVisibility(View.GONE);
			if(findViewById(R.id.layoutLoading) != null)
				findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			// Recycles a bitmap left from an earlier run of this task object before a new one is
			// made.
			if(preview != null){
				if(preview.isRecycled() == false)
					preview.recycle();
				preview = null;
			}
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A cancelled task leaves the loading layout showing and does not touch the image
			// view.
			if(isCancelled()) return;
			if(preview != null){

				// layoutMode 2 gets a frame, 3, 5, 6 and 8 get a texture, named by the theme; any
				// other mode shows the preview as drawn.
				if( ixriTra.layoutMode == 2)
					coverImageView.setImageBitmap(ImageUtils.applyFrame(IxriTraCoverActivity.this, preview, ixriTra.name));
				else if( ixriTra.layoutMode == 3 || ixriTra.layoutMode == 5 || ixriTra.layoutMode == 8 || ixriTra.layoutMode == 6)
					coverImageView.setImageBitmap(ImageUtils.applyTexture(IxriTraCoverActivity.this, preview, ixriTra.name));
				else
					coverImageView.setImageBitmap(preview);
				
			}
			if(findViewById(R.id.layoutMain) != null)
				findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
			if(findViewById(R.id.layoutLoading) != null)
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);

			loadingHandler.removeMessages(0);
			
		}
	}
	
	/**
	 * Compares the installed theme's version, stored in alignment, with the themes ThemeLoader2
	 * offers for the same cover size.
	 */
	public class ThemeCheckTask extends AsyncTask<Void, Void, Void>{

		/** The screen the task runs for. */
		public IxriTraCoverActivity activity() {
			return IxriTraCoverActivity.this;
		}

		@Override
		public Void doInBackground(Void... params) {
			
			int currentAlignment = 0;
			
			ThemeDatabase2 db = new ThemeDatabase2(IxriTraCoverActivity.this);
			db.open();
			// The database is opened, read for this book's layoutMode, and closed before the loop
			// runs.
			ArrayList<TextSettings> themes = db.loadThemes(ixriTra.layoutMode);
			db.database.close();
			
			for(TextSettings theme : themes){
				// The first local theme whose memo equals the book's name gives the current
				// version; if its padding is not 0 or repeatCount is not 2 the check ends with no
				// upgrade.
				if(theme.memo.equals(ixriTra.name)){
					currentAlignment = theme.alignment;
					if((theme.padding != 0) || (theme.repeatCount != 2))
						return null;
					break;
				}
			}
			ThemeLoader2 loader = new ThemeLoader2(IxriTraCoverActivity.this, ImageUtils.getCoverSize(ixriTra.layoutMode));
			for(TextSettings theme : loader.themes){
				// With no local match currentAlignment stays 0, so any offered theme of that name
				// with alignment 1 or more counts as newer; the first such theme wins.
				if(theme.memo.equals(ixriTra.name) && (theme.alignment > currentAlignment)){
					upgradeTheme = theme;
					break;
				}
			}
			
			return null;
		}
		
		@Override
		public void onPreExecute() {
			TextView txtLoading = (TextView) findViewById(R.id.txtLoading);
			txtLoading.setText("포토북 테마버젼을 확인하는 중입니다.");
			findViewById(R.id.layoutMain).setVisibility(View.GONE);
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			// Reset on the UI thread before the background run, so a stale result from an earlier
			// check never shows a dialog.
			upgradeTheme = null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			if(findViewById(R.id.layoutMain) != null)
				findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
			if(findViewById(R.id.layoutLoading) != null)
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);

			loadingHandler.removeMessages(0);
			
			// The loading layout is hidden even when cancelled; only the follow-up render or
			// dialog is skipped.
			if(isCancelled()) return;
			
			// No upgrade starts resize polling, which leads to the first cover render; otherwise
			// the dialog is shown and its dismissal goes to DismissListener with this task.
			if(upgradeTheme == null){
				resizeHandler.sendEmptyMessageDelayed(0, 100);
			}
			else {
				Dialog dialog = new FontDownloadConfirmDialog(IxriTraCoverActivity.this, upgradeTheme);
				dialog.show();
				dialog.setOnDismissListener(new DismissListener(this));
			}
		}
	}
}
