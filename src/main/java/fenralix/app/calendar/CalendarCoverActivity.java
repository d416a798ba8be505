/*
 * Screen for setting a photo calendar's cover: it shows the rendered cover image, lets the user
 * change the title, cover photo, theme and settings, and then passes the calendar on to
 * CalendarCurlActivity. onCreate checks the stored theme version against ThemeLoader.configs and,
 * when a download is needed, blocks behind ThemeDownloadDialog. resizeHandler waits for the cover
 * view to get a height and then starts CoverLoadTask. That task builds the page list into the
 * static CalendarCurlActivity.pageLayouts when isNewCover is set, and renders page 0 as the cover
 * thumbnail. Each result returned to onActivityResult edits calendar or the shared layouts and
 * starts another CoverLoadTask.
 */
package fenralix.app.calendar;

import app.aluminum.util.ViewTextUtil;

import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import theme.ThemeDownloadDialog;
import theme.ThemeRenderer;

import app.book.model.BasePage;
import app.book.model.CartItem2;
import app.book.model.DateRange;
import app.book.model.PageLayout;
import app.book.model.PhotoItem;
import app.book.model.ProjectSettings;
import app.book.model.SelectedPhotos;
import app.book.model.TemplateConfig;
import app.book.model.Theme;

import app.cydavan.ThemeLoader;

import photo.db.CalendarDb;

import app.upload.MessageDialog;

import java.util.ArrayList;
import java.util.Vector;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.ixritra.IxritraColors;

public class CalendarCoverActivity extends PhotoActivity implements View.OnClickListener {

	public static CartItem2 cartItem;

	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell which
	 * screen returned.
	 */
	public int themeRequestCode = 1;
	public int settingRequestCode = 2;
	public int imageRequestCode = 3;
		
	/**
	 * Calendar being edited, read from the "CALENDAR" extra; each child screen and the next screen
	 * receive it.
	 */
	public ProjectSettings calendar;
	public ImageView coverImage;
	public EditText titleInput;
	public EditText contentInput;
	/**
	 * Config from ThemeLoader.configs whose templateName equals calendar.themeName, or null when
	 * none matches.
	 */
	public TemplateConfig selectedTheme = null;
	
	/**
	 * When true, the next CoverLoadTask rebuilds CalendarCurlActivity.pageLayouts from calendar
	 * before it renders; the task sets it back to false.
	 */
	public boolean isNewCover = true;
	/**
	 * Text put in txtLoading by CoverLoadTask.onPreExecute; each action sets it before starting a
	 * task.
	 */
	public String loadingMessage = "포토달력 생성 중입니다";
	
	/**
	 * Polls every 100 ms until coverImage has a laid-out height. It then writes that height into
	 * the layout params, so a new bitmap can't change the view size, and starts the first
	 * CoverLoadTask.
	 */
	public Handler resizeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int coverImageSize = coverImage.getHeight();
			if(coverImageSize > 0) {
				LinearLayout.LayoutParams coverLayoutParam = (LinearLayout.LayoutParams)coverImage.getLayoutParams();
				coverLayoutParam.height = coverImageSize;
				coverImage.setLayoutParams(coverLayoutParam);
				// Drops any other queued poll so the load task starts only once.
				resizeHandler.removeMessages(0);
				new CoverLoadTask(false).execute();
			} else {
				resizeHandler.sendEmptyMessageDelayed(0, 100);
			}
		}
	};
	
	/**
	 * Reads the calendar, wires up the buttons and title field, and chooses between a theme
	 * download and loading the cover straight away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendarcover);
		
		// The extra must be present; every later step dereferences calendar.
		calendar = (ProjectSettings)getIntent().getSerializableExtra("CALENDAR");
					
		if( getIntent().getBooleanExtra("FROM_EDIT", false) )
			isNewCover = false;

		// A negative timestamp means none has been set, so the current clock value is stored in
		// its place.
		if(calendar.timestamp < 0) {
			long time = System.currentTimeMillis();
			calendar.timestamp = (int)time;
		}
		
		LinearLayout layoutMain = (LinearLayout)findViewById(R.id.layoutList);
		
		coverImage = (ImageView)findViewById(R.id.imgRightCoverBack);
	
		titleInput = (EditText)findViewById(R.id.editTitle);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnChangeImage).setOnClickListener(this);
		findViewById(R.id.btnChangeTitle).setOnClickListener(this);
		findViewById(R.id.btnChangeAlbum).setOnClickListener(this);
		findViewById(R.id.btnSetting).setOnClickListener(this);

		titleInput.setText(calendar.description);
		
		contentInput = (EditText)findViewById(R.id.editContent);
		
		((TextView)findViewById(R.id.txtDetailTitle)).setText("포토달력 커버설정");
		
		// This screen uses only the title, so the content label and field stay hidden.
		findViewById(R.id.txtContent).setVisibility(View.GONE);
		findViewById(R.id.editContent).setVisibility(View.GONE);
		
		titleInput.setSelected(false);
		
		// The hint is shown only while the field is unfocused.
		titleInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {
				String hint = "";
				if(hasFocus)
					hint = "";
				else
					hint = "제목을 입력하세요";
				
				titleInput.setHint(hint);
			}
		});
		
		titleInput.setFilters(new InputFilter[]{titleFilter});
		selectedTheme = null;
		// A ThemeLoader is constructed when any of its three static lists is null or empty,
		// because the loop below and the date-range lookup read them.
		if (ThemeLoader.dateRanges == null || ThemeLoader.dateRanges.size() < 1 || 
				ThemeLoader.templates == null || ThemeLoader.templates.size() < 1 ||
				ThemeLoader.configs == null || ThemeLoader.configs.size() < 1)
			new ThemeLoader(this);
			
		// Opens the local theme table just long enough to fetch the stored "mini" themes;
		// db.db.close() closes it after the loop.
		CalendarDb db = new CalendarDb(this);
		db.open();
		
		ArrayList<Theme> themes = db.getThemes("mini");
		int pageCount = 0;
		
		// pageCount is used as a download flag. 3 means no stored theme has this subtitle, 1 means
		// the config version is newer than the stored id (for example version 5 against id 4), and
		// 0 means it is up to date. A later matching row can overwrite a 0.
		for(TemplateConfig theme : ThemeLoader.configs) {
			boolean exists = false;
			for(Theme cTheme : themes) {
				if( theme.templateName.equals(cTheme.subtitle) ) {
					exists = true;
					if( theme.version > cTheme.id) {
						theme.pageCount = 1;
						break;
					} else {
						theme.pageCount = 0;
					}
				}
			}
			if(!exists)
				theme.pageCount = 3;
			
			if(theme.templateName.equals(calendar.themeName)) {
				pageCount = theme.pageCount;
				selectedTheme = theme;
			}
		}
		db.db.close();
		// A nonzero flag on the calendar's own theme means its files must be downloaded before
		// anything is rendered.
		if(pageCount > 0) {
			String nDialogMsg = selectedTheme.folder + " 테마를 다운로드 합니다.";
			
			final ThemeDownloadDialog themeDownloadDlg = new ThemeDownloadDialog(this, selectedTheme, nDialogMsg);		
			themeDownloadDlg.show();
			themeDownloadDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Only a confirmed download goes on to loading; a cancel clears the photo
					// selection and returns to the selection screen.
					if( ((ThemeDownloadDialog)dialog).confirmed ) {
						resizeHandler.sendEmptyMessageDelayed(0, 100);
					} else {
						SelectedPhotos.selected.clear();
						Intent intent = new Intent(CalendarCoverActivity.this, CalendarSelectLargeActivity.class);
						intent.putExtra("cal_type", calendar.version);
						startActivity(intent);
						finish();
						overridePendingTransition(0,0);
					}
				}
			});
				
		} else {
			// A new calendar takes its year bounds from the DateRange that starts at ThemeLoader's
			// current year and month.
			if(isNewCover) {
				for(int i = 0; i < ThemeLoader.dateRanges.size(); ++i) {
					DateRange range = ThemeLoader.dateRanges.get(i);
					if(range.startYear == ThemeLoader.currentYear && range.startMonth == ThemeLoader.currentMonth) {
						calendar.currentYear = range.startYear;
						calendar.startMonth = range.startMonth;
						calendar.firstYear = range.endYear;
						calendar.lastYear = range.currentYear;
						break;
					}
				}
			} else {
				// An edited calendar keeps its start and only refreshes the end bounds from the
				// range with the same start year and month.
				boolean exist = false;
				for(int i = 0; i < ThemeLoader.dateRanges.size(); ++i) {
					DateRange range = ThemeLoader.dateRanges.get(i);
					if(calendar.currentYear == range.startYear && calendar.startMonth == range.startMonth){
						exist = true;
						calendar.firstYear = range.endYear;
						calendar.lastYear = range.currentYear;
					}
				}
				// With no matching range, both bounds fall back to a fixed year.
				if( !exist ) {
					calendar.firstYear = 2017;
					calendar.lastYear = 2017;
				}
			}
					
			// Animated loading indicator
			ImageView imgLoading = (ImageView)findViewById(R.id.imgLoading);
			// Glide plays the raw loading animation into the loading image while the cover
			// renders.
			com.bumptech.glide.request.target.DrawableImageViewTarget imgLoadingTarget = new com.bumptech.glide.request.target.DrawableImageViewTarget(imgLoading);
			com.bumptech.glide.Glide.with(this)
				.load(R.raw.loading_icon)
				.into(imgLoadingTarget);
			
			resizeHandler.sendEmptyMessageDelayed(0, 100);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Background job that builds the page list when needed and renders the cover thumbnail,
	 * showing the loading layout meanwhile. The constructor argument is not stored.
	 */
	public class CoverLoadTask extends AsyncTask<Void, Void, Void> {
		public Bitmap thumbnail = null;
		
		public CoverLoadTask(boolean flag) {
		}
		
		/**
		 * Puts loadingMessage in place and swaps the main layout for the loading layout; each view
		 * is null-checked first.
		 */
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			if( findViewById(R.id.txtLoading) != null )
				((TextView)findViewById(R.id.txtLoading)).setText(loadingMessage);
			
			if(findViewById(R.id.layoutMain) != null )
				findViewById(R.id.layoutMain).setVisibility(View.GONE);
			if( findViewById(R.id.layoutLoading) != null )
				findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			
			if(thumbnail != null) {
				thumbnail.recycle();
				thumbnail = null;
			}				
		}
		
		/**
		 * Runs on a worker thread and writes to calendar.pages and the static pageLayouts, so no
		 * other task should touch them at the same time.
		 */
		@Override
		public Void doInBackground(Void... arg0) {
			
			if(isNewCover) {
				ProjectSettings settings = calendar;
				Vector roPageLayouts = new Vector<>();
				// Existing pages, such as after a theme or settings change, are only wrapped in
				// new PageLayouts using the current themeName and version.
				if(settings.pages.size() > 0) {
					for(int i = 0; i < settings.pages.size(); i++)
						roPageLayouts.add(new PageLayout(CalendarCoverActivity.this, settings.pages.get(i), settings.version, settings.themeName));
				} else {
					// New layout: a cover (type 1) holding element 0, then the monthly pages, then
					// a back cover, which makes 32 pages. Each page is added to roPageLayouts, and
					// what copy() returns goes to settings.pages.
					PageLayout cover = new PageLayout(CalendarCoverActivity.this, 1, settings.version, settings.themeName, settings.firstYear, settings.lastYear);
					cover.elements.add(settings.elements.get(0));
					roPageLayouts.add(cover);
					settings.pages.add(cover.copy());
					
					int year = settings.currentYear;
					int month = settings.startMonth;
					int photoIndex = 0;
					// One photo page and one calendar page per month
					do {
						int pageYear = year;
						int pageMonth = month;
						PageLayout photoPage = new PageLayout(CalendarCoverActivity.this, 8, true, settings.themeName, settings.version, pageYear, pageMonth);
						// photoIndex runs from 1 to 15, so the loop makes 15 photo/month pairs and
						// calendar.elements must hold at least 16 photos.
						photoIndex++;
						photoPage.elements.add(settings.elements.get(photoIndex));
						roPageLayouts.add(photoPage);
						settings.pages.add(photoPage.copy());
						
						PageLayout monthPage = new PageLayout(CalendarCoverActivity.this, 9, true, settings.themeName, settings.version, pageYear, pageMonth);
						roPageLayouts.add(monthPage);
						settings.pages.add(monthPage.copy());
						
						// Month 12 rolls over to month 1 of the next year; starting at month 11 of
						// year Y, the fifteenth pair falls in month 1 of year Y+2.
						if(++month == 13) {
							year++;
							month = 1;
						}
					} while(photoIndex != 15);
					
					// Back cover (type 3) has no photo and uses the same year bounds as the front
					// cover.
					PageLayout backCover = new PageLayout(CalendarCoverActivity.this, 3, settings.version, settings.themeName, settings.firstYear, settings.lastYear);
					roPageLayouts.add(backCover);
					settings.pages.add(backCover.copy());
				}
				// Published through the static field so that onActivityResult and
				// CalendarCurlActivity can read the same list.
				CalendarCurlActivity.pageLayouts = roPageLayouts;
				isNewCover = false;
			}
			
			// Renders page 0, the cover, whether or not it was just rebuilt.
			thumbnail = ThemeRenderer.render(CalendarCoverActivity.this, calendar, CalendarCurlActivity.pageLayouts.get(0));
			
			return null;
		}
		
		/**
		 * On the UI thread it shows the thumbnail unless it was recycled, restores the main layout
		 * and clears what=0 messages on loadingHandler.
		 */
		@Override
		public void onPostExecute(Void arg0) {
			super.onPostExecute(arg0);
			
			if(isCancelled())
				return;
			
			if(thumbnail != null && !thumbnail.isRecycled())
				coverImage.setImageBitmap(thumbnail);
			
			if( findViewById(R.id.layoutMain) != null )
				findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
			if( findViewById(R.id.layoutLoading) != null )
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			
			loadingHandler.removeMessages(0);
		}
	}
	
	/**
	 * Ignores every result that is not RESULT_OK. Each handled case updates calendar or the
	 * layouts and starts a new CoverLoadTask.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( resultCode == RESULT_OK) {
			if( requestCode == imageRequestCode ) {
				PhotoItem selectedPhoto = (PhotoItem)data.getSerializableExtra("SelFile");
					
				if( selectedPhoto != null ) {
					// The cover is page 0 of the shared layouts; its photo is replaced in place so
					// the task only re-renders.
					PageLayout coverlayout = (PageLayout)CalendarCurlActivity.pageLayouts.get(0);

					if(  coverlayout.elements.size() > 0)
						coverlayout.elements.remove(0);
					coverlayout.elements.add(selectedPhoto);
					
					// calendar.elements index 0 is the cover photo and must be replaced as well,
					// or a later rebuild would bring back the old one.
					calendar.elements.remove(0);
					calendar.elements.insertElementAt(selectedPhoto, 0);
					
					loadingMessage = "커버사진 변경중입니다";
					new CoverLoadTask(false).execute();
				}
			} else if(requestCode == themeRequestCode) {
				String sName = data.getStringExtra("themename");
				if (sName != null && !sName.equals("") && !calendar.themeName.equals(sName)) {
					calendar.themeName = sName;

					// Once layouts exist, their state is copied back into calendar.pages by index,
					// so the rebuild under the new theme keeps the user's edits. calendar.pages
					// needs at least as many entries as pageLayouts.
					if( !isNewCover ) {
						for(int idx = 0; idx < CalendarCurlActivity.pageLayouts.size(); ++idx) {
							PageLayout srcPageLayout = (PageLayout)CalendarCurlActivity.pageLayouts.get(idx);
							BasePage dstPageLayout = calendar.pages.get(idx);
							
							dstPageLayout.frameIndex = srcPageLayout.frameIndex;
							dstPageLayout.folder = srcPageLayout.folder;
							dstPageLayout.active = srcPageLayout.active;
							// Plain reference assignment: the page and the layout now share one
							// elements list.
							dstPageLayout.elements = srcPageLayout.elements;
							dstPageLayout.fontName = srcPageLayout.fontName;
							dstPageLayout.pageNumber = srcPageLayout.pageNumber;
							dstPageLayout.subPageNumber = srcPageLayout.subPageNumber;
							dstPageLayout.coverIndex = srcPageLayout.coverIndex;
							dstPageLayout.variant = srcPageLayout.variant;							
							dstPageLayout.fileName = "";
							for( PhotoItem item : dstPageLayout.elements )
								item.resetTransform();
						}
					}
					
					// Forces the next task to rebuild every page under the new themeName.
					isNewCover = true;

					loadingMessage = "디자인 변경 중입니다";							
					new CoverLoadTask(false).execute();
				}
			} else if (requestCode == settingRequestCode ) {
				// The settings screen returns a whole calendar, which replaces the current one.
				ProjectSettings settings = (ProjectSettings)data.getSerializableExtra("CALENDAR");
				
				boolean bChangeORder = data.getBooleanExtra("IS_CHANGE_ORDER", false);
				boolean bChangeMonth = data.getBooleanExtra("IS_CHANGE_MONTH", false);
				boolean bChangeTheme = false;
				if (!settings.themeName.equals(calendar.themeName))
					bChangeTheme = true;
				
				calendar = settings;

				// Edits are carried over only when the page order is unchanged, because the copy
				// matches pages by index.
				if( !isNewCover && !bChangeORder ) {
					for(int idx = 0; idx < CalendarCurlActivity.pageLayouts.size(); ++idx) {
						PageLayout srcPageLayout = (PageLayout)CalendarCurlActivity.pageLayouts.get(idx);
						BasePage dstPageLayout = calendar.pages.get(idx);
						
						dstPageLayout.frameIndex = srcPageLayout.frameIndex;
						dstPageLayout.folder = srcPageLayout.folder;
						dstPageLayout.active = srcPageLayout.active;
						dstPageLayout.elements = srcPageLayout.elements;
						dstPageLayout.pageNumber = srcPageLayout.pageNumber;
						dstPageLayout.subPageNumber = srcPageLayout.subPageNumber;
						dstPageLayout.coverIndex = srcPageLayout.coverIndex;
						dstPageLayout.variant = srcPageLayout.variant;							
						
						if (bChangeTheme) {
							dstPageLayout.fileName = "";
							for( PhotoItem item : dstPageLayout.elements )
								item.resetTransform();
						}
					}
				}
				
				isNewCover = true;

				loadingMessage = "디자인 변경 중입니다";
				// A new order or theme discards each photo's crop and position.
				if (bChangeORder || bChangeTheme) {
					for( PhotoItem item : calendar.elements )
						item.resetTransform();
				}				
				// Clearing pages sends doInBackground down the path that regenerates all 32 pages
				// from the new start month.
				if (bChangeMonth)
					calendar.pages.clear();
				
				new CoverLoadTask(false).execute();
			}
		}
	}
	
	/**
	 * Back works like btnBack: it clears the selection and returns to the selection screen for the
	 * same calendar type.
	 */
	@Override
	public void onBackPressed() {
		SelectedPhotos.selected.clear();
		Intent intent = new Intent(CalendarCoverActivity.this, CalendarSelectLargeActivity.class);
		intent.putExtra("cal_type", calendar.version);
		startActivity(intent);
		finish();		
		overridePendingTransition(0,0);
	}
	
	/**
	 * Dispatches on the clicked view's id; the title, image, theme and settings buttons stay on
	 * this screen.
	 */
	public void onClick(View view) {
		if( view.getId() == R.id.btnBack ) {
			SelectedPhotos.selected.clear();
			Intent intent = new Intent(CalendarCoverActivity.this, CalendarSelectLargeActivity.class);
			intent.putExtra("cal_type", calendar.version);
			startActivity(intent);
			finish();
			overridePendingTransition(0,0);
			showDialog(7);
			
		} else if( view.getId() == R.id.btnNext ) {
			// calendar.description changes only when btnChangeTitle applies the field text, so
			// typing alone does not pass this check.
			if( calendar.description.equals("") ) {
				MessageDialog msgDialog = new MessageDialog(this, "포토달력 제목을 입력해 주십시오.");
				msgDialog.show();
			} else {
				((Button)findViewById(R.id.btnNext)).setEnabled(false);
				Intent intent = new Intent(CalendarCoverActivity.this, CalendarCurlActivity.class);
				intent.putExtra("CALENDAR", calendar);
				startActivity(intent);
				finish();
				overridePendingTransition(0,0);
			}
		} else if( view.getId() == R.id.btnChangeImage ) {
			SelectedPhotos.selected.clear();
			Intent intent = new Intent(this, CalPhotoSelectMainActivity.class);
			intent.putExtra("CALENDAR", calendar);
			intent.putExtra("CHANGE_IXRITRA_PHOTO", true);
			intent.putExtra("TITLE", "커버 사진 선택");		
			startActivityForResult(intent, imageRequestCode);
		} else if( view.getId() == R.id.btnChangeTitle) {
			// The keyboard is hidden and focus cleared before validation, so the message dialog
			// and the re-render are not covered.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow( titleInput.getWindowToken(), 0 );
			imm.hideSoftInputFromWindow( contentInput.getWindowToken(), 0 );
			titleInput.clearFocus();
			
			// The length ViewTextUtil reports must be between 1 and 25; either limit shows a
			// message and leaves the title unchanged.
			if( ViewTextUtil.getTextLength(titleInput) == 0) {
				showMessageDialog("제목을 입력해 주세요.");
				return;
			}
			
			if( ViewTextUtil.getTextLength(titleInput)  > 25 ) {
				showMessageDialog("제목을 25자 이내로 입력해 주세요.");
				return;
			}			
			
			// The title is stored on the calendar and then drawn onto the cover by a new render.
			calendar.description = titleInput.getText().toString();
			loadingMessage = "제목을 적용중입니다.";	
			new CoverLoadTask(false).execute();
		}  else if( view.getId() == R.id.btnChangeAlbum ) {
			Intent intent = new Intent(this, CalendarThemeMainActivity.class);
			intent.putExtra("themeName", calendar.themeName);
			intent.putExtra("CoverType", calendar.version);
			startActivityForResult(intent, themeRequestCode);
			
		} else if( view.getId() == R.id.btnSetting ) {
			Intent intent = new Intent(CalendarCoverActivity.this,  CalendarSettingActivity.class);					
			intent.putExtra("CALENDAR", calendar);
			startActivityForResult(intent, settingRequestCode);
		}
	}
	
	/**
	 * Character values that titleFilter rejects, compared one char at a time.
	 */
	public int blockedCodePoints[] = {
		8265,
		8596,8597,8598,8599,8600,8601,8617,
		8986,8987,9193,9194,9195,9196, 9200, 9203,
		9643, 9654, 9664,9786,9827,9830,9824,9978,10006,10035,10036,10069,10133,10134,10135,
		10145,10160,10548,10549, 11013, 11014, 11015, 11035, 12336, 12951, 55356, 55357
	};
	
	// Rejects emoji and symbol characters in the title
	public InputFilter titleFilter = new InputFilter() {
		// Scans the inserted text, stops at the first char in the literal symbol range or in
		// blockedCodePoints, and rejects the whole insertion.
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
					
			// Empty input, as when deleting, is accepted unchanged.
			if(source.equals("")) {
				return null;
			}
		
			char rv = 0;
			boolean validText = true;
			for(int i=0; i < source.length(); i++) {
				char inCh = source.charAt(i);
				
				if(inCh >= '♈' && inCh <= '♓') {
					validText = false;
				}
				
				for(int j=0; j < blockedCodePoints.length; j++) {
					if(inCh == blockedCodePoints[j]) {
						validText = false;
					}
				}
				// rv keeps the first rejected char for the log line.
				if(!validText) {
					rv = inCh;
					break;
				}
			}
			
			if(!validText) {
				showMessageDialog("이모티콘 문자는 사용하실수 없습니다.");
				Log.e("CalendarCover Activity", "invalid character ascii = " + (int)rv);
				// Returning "" drops the whole inserted chunk, so pasting "ab" followed by one
				// blocked char inserts nothing.
				return "";
			}
			else {
				// Null keeps the source text as typed.
				return null;
			}
		}
	};
}
