/*
 * Shows a photobook's spreads as draggable thumbnails so the user can reorder, delete or add
 * spreads before going back to editing. onCreate finds the product config and book entry that
 * match the static project, backs up the shared page list and each page's items, and sets up the
 * grid. It then starts a chain of handler messages: layoutWaitHandler waits for the grid to have a
 * width, uiHandler shows the loading screen and starts one PageThumbnailTask per spread, and each
 * finished task reports to progressHandler, which later has uiHandler reveal the main layout. The
 * static bookInfo and IxriTraEditActivity.pages are shared with the edit screen, and cancelling
 * puts the backup back into them.
 */
package fenralix.app.newphotobook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;


import com.morako.ui.dragablegrid.DeleteDropZoneView;
import com.morako.ui.dragablegrid.DraggableGridView;

import app.ixritra.ui.IndexHelper;
import app.ixritra.ui.PageManageBackListener;
import app.ixritra.ui.PageManageCloseListener;
import app.ixritra.ui.PageManageDoneListener;
import app.ixritra.ui.PageReorderListener;
import app.ixritra.ui.IxriTraProject;
import app.book.model.PhotoItem;
import app.upload.ConfirmDialog3;
import ixritra.ui.GuideDialog;
import app.storage.ImageUtils;
import app.storage.FileDownloader;
import app.aluminum.util.HttpUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import util.ListFactory;

/*
 * 포토북 페이지 관리 액티비티
 */
public class IxriTraPageManageActivity extends PhotoActivity {

	/**
	 * Static and read directly in onCreate, so it must be set before this activity starts.
	 */
	public static IxriTraProject bookInfo;

	/**
	 * Backup of the shared page list in its original order; it holds the same page objects, not
	 * copies, and is put back into IxriTraEditActivity.pages on cancel.
	 */
	public Vector<IxriTraPage> pages = new Vector<IxriTraPage>();
	/**
	 * One new list per backed-up page, copied from that page's items when the screen opened, so a
	 * cancel can restore the item lists.
	 */
	public ArrayList<ArrayList<PhotoItem>> pageItemLists=new ArrayList<ArrayList<PhotoItem>>();

	public ArrayList<BaseActivity> bookConfigs;
	public BaseActivity selectedConfig;// 현재 페이지 상품 정보
	public BaseActivity.BookEntry selectedBookEntry;

	public DraggableGridView pageGrid;

	/**
	 * Indexes of spreads added on this screen; its size is checked against half of maxPages to
	 * hide the add button.
	 */
	public ArrayList<Integer> addedPageIndexes = new ArrayList<Integer>();

	/**
	 * Theme for the next added spread, cycling through 1 to 11.
	 */
	public int themeIndex = 0;

	/**
	 * Index of the last spread in the shared list; addPage gives each new spread this value plus
	 * one.
	 */
	public int lastPageIndex;
	public SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dicabook_pagemanage);
		prefs = this.getSharedPreferences(
				"fenralix_photo", Context.MODE_PRIVATE);
		bookConfigs = (ArrayList<BaseActivity>) getIntent().getSerializableExtra(
				"Bookconfiges");


		// If several configs match the code and subCode derived from pageSpacing, the last one
		// wins; if none match, selectedConfig stays null and no book entry is selected.
		for (int i = 0 ; i < bookConfigs.size() ; i++){//상품list
			BaseActivity config = bookConfigs.get(i);
			if (config.code.equals(ImageUtils.toCode(IxriTraPageManageActivity.bookInfo.pageSpacing)) && config.subCode.equals(ImageUtils.toSubCode(IxriTraPageManageActivity.bookInfo.pageSpacing))){
				selectedConfig = config;
			}
		}

		if (selectedConfig != null){
			for (int i = 0 ; i < selectedConfig.entries.size() ; i++){
				BaseActivity.BookEntry  book = selectedConfig.entries.get(i);
				if (book.name.equals(IxriTraPageManageActivity.bookInfo.name))
					selectedBookEntry = book;
			}
		}


		// Starts the theme cycle from the page count, for example 22 pages gives 0 % 11 + 1 = 1
		// and 30 pages gives 8 % 11 + 1 = 9.
		themeIndex = (bookInfo.pageCount - 22) % 11  + 1;

		lastPageIndex = IxriTraEditActivity.pages.size() - 1;

		// Backs up each page reference and a separate copy of its item list, so the edits made
		// later can be undone on cancel.
		for (int i = 0 ; i < IxriTraEditActivity.pages.size() ; i++) {// 취소 시 되돌리기 위한 백업
				IxriTraPage page =IxriTraEditActivity.pages.get(i);

			pages.add(page);
			final ArrayList<PhotoItem> itemList = new ArrayList<PhotoItem>();
			itemList.addAll(page.items);
			pageItemLists.add(itemList);
		}


		pageGrid = (DraggableGridView)findViewById(R.id.dragableGrid);
		pageGrid.columnCount = 12;
		pageGrid.pageSpacing = bookInfo.pageSpacing;
		pageGrid.currentIndex = bookInfo.currentIndex;
		pageGrid.startOffset = 0;
		pageGrid.maxThumbnailSize = 0;
		pageGrid.columnGap = 10;

		// The endpaper and pictorial counts depend on the page spacing, the selected config and
		// the book name.
		pageGrid.endpaperCount = BaseActivity.getEndpaperCount(pageGrid.pageSpacing, selectedConfig, bookInfo.name);
		pageGrid.pictorialCount = BaseActivity.getPictorialCount(pageGrid.pageSpacing, selectedConfig, bookInfo.name);

		// Without a cover label, the mode is 0 and the type and size are set to -1.
		if (bookInfo.coverDesign.hasCoverLabel){
			pageGrid.coverLabelMode = 1;
			pageGrid.coverLabelType = bookInfo.coverDesign.coverLabel.labelType;
			pageGrid.coverLabelWidth = bookInfo.coverDesign.coverLabel.labelWidth;
			pageGrid.coverLabelHeight = bookInfo.coverDesign.coverLabel.labelHeight;
		} else {
			pageGrid.coverLabelMode = 0;
			pageGrid.coverLabelType = -1;
			pageGrid.coverLabelWidth = -1;
			pageGrid.coverLabelHeight = -1;
		}

		// 삭제 존 설정 
		final DeleteDropZoneView mDeleteZone = (DeleteDropZoneView) findViewById(R.id.delete_view);
		mDeleteZone.setBackgroundResource(R.drawable.recycle_bin_btn);
		mDeleteZone.setHighlightDeleteDrawable(getResources().getDrawable(R.drawable.recycle_bin_btn_h));
		pageGrid.setDeleteZone(mDeleteZone);


		// Books with more than 22 pages get one extra grid slot before any spread is added here.
		if (bookInfo.pageCount > 22)
			pageGrid.addExtraPage();


		BitmapFactory.decodeResource(getResources(), R.drawable.thema_cover_shadow);
		BitmapFactory.decodeResource(getResources(), R.drawable.thema_page_shadow);


		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		findViewById(R.id.btnBack).setOnClickListener(new PageManageBackListener(this));
		
		// maxPages is a string parsed with Integer.valueOf; adding is offered only while the page
		// count is below it.
		if (bookInfo.pageCount >= Integer.valueOf(selectedBookEntry.maxPages))
			findViewById(R.id.btnAddPage).setVisibility(View.INVISIBLE);
		else
			findViewById(R.id.btnAddPage).setVisibility(View.VISIBLE);
		findViewById(R.id.btnAddPage).setOnClickListener(new LayoutDesign(this));
		((Button)findViewById(R.id.btnSave)).setOnClickListener(new PageManageDoneListener(this));
		findViewById(R.id.btnCancel).setOnClickListener(new PageManageCloseListener(this));

		pageGrid.setOnRearrangeListener(new PageReorderListener(this));

		boolean showGuide = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE)
				.getBoolean("photopage_manage_guide", true);
		// Loading only starts once the guide is dismissed, or at once if it is turned off, so
		// thumbnail work never starts behind the guide.
		if (showGuide) {
			GuideDialog guide = new GuideDialog(this, "IxriTra");
			guide.show();
			guide.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The guide is turned off only when the user ticked the never-show-again
					// option; otherwise it shows again next time.
					if (((GuideDialog)dialog).neverShowAgain) {
						SharedPreferences.Editor e = IxriTraPageManageActivity.this
								.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).edit();
						e.putBoolean("photopage_manage_guide", false);
						e.commit();
					}
					layoutWaitHandler.sendEmptyMessage(0);
				}
			});
		} else {
			layoutWaitHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onBackPressed() {
		ConfirmDialog3 cd = new ConfirmDialog3(this, "취소하고 포토북 편집으로\n이동하시겠습니까?", "예", "아니오");
		cd.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// On confirm, the backup vector and item lists replace the shared ones, so spreads
				// added here are dropped from both.
				if (((ConfirmDialog3)dialog).confirmed) {
					IxriTraEditActivity.pages = pages;
					bookInfo.pageItemLists = pageItemLists;
					setResult(RESULT_CANCELED);
					IxriTraPageManageActivity.this.finish();
				}
			}
		});
		cd.show();
	}
	@Override
	public void onStart() {
		super.onStart();
	}

	// 그리드의 폭이 정해질 때까지 기다린 뒤 로딩 시작
	public final Handler layoutWaitHandler =new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (pageGrid.getWidth() <= 0)
				layoutWaitHandler.sendEmptyMessageDelayed(0, 50);
			else {
				uiHandler.sendEmptyMessage(0);
			}
			return true;
		}
	});

	/**
	 * Gets each finished thumbnail's index plus one.
	 */
	public final Handler progressHandler = new Handler(new ProgressCallback(this));
	public final Handler uiHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Message 2 swaps the loading layout for the main layout, after checking that both
			// views exist.
			if (msg.what == 2) {
				if (findViewById(R.id.layoutMain) != null && findViewById(R.id.layoutLoading) != null) {
					findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
					findViewById(R.id.layoutLoading).setVisibility(View.GONE);
					loadingHandler.removeMessages(0);
				}
			} else if (msg.what==1){//아 여기서 썸네일 다 만들어서 그리네....
				progressHandler.sendEmptyMessage(0);//프로그레스텍스트 조작
				// Starts at index 2 and stops before the last index, so indexes 0 and 1 and the
				// last index get no thumbnail here. Views are added to the grid in loop order, so
				// the grid order stays right even though tasks finish in any order.
				for (int i = 2 ; i < IxriTraEditActivity.pages.size()-1 ; i = IndexHelper.addIndex(i, addedPageIndexes, i, 1)) {

					ImageView thumb = new ImageView(IxriTraPageManageActivity.this);
					pageGrid.addView(thumb);
					new PageThumbnailTask(thumb, i).execute(IxriTraEditActivity.pages.get(i));//썸네일 만드는 어씽크테스크
				}
				// For example, a maxPages of "40" hides the add button once 20 spreads have been
				// added.
				if (addedPageIndexes.size() >= Integer.valueOf(selectedBookEntry.maxPages)/2)
					findViewById(R.id.btnAddPage).setVisibility(View.INVISIBLE);

			} else if (msg.what==0){//로딩 화면 표시
				findViewById(R.id.layoutMain).setVisibility(View.GONE);
				findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
				// Sent as a message instead of running the thumbnail step directly, so the loading
				// layout change is handled first.
				uiHandler.sendEmptyMessage(1);//썸네일 만들기 핸들러 호출
			}
			return true;
		}
	});
	/**
	 * Renders one page thumbnail off the UI thread and holds the target view weakly, so a pending
	 * task does not keep the view alive.
	 */
	public class PageThumbnailTask extends AsyncTask<IxriTraPage, Void, Bitmap> {
		public final WeakReference<ImageView> imageViewRef;
		public int pageIndex;

		@Override
		protected Bitmap doInBackground(IxriTraPage... param) {
			Bitmap thumb = null;
			try {
				thumb = renderThumbnail(param[0], pageIndex);
			} catch(ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			return thumb;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}
			if (imageViewRef != null) {
				ImageView imageView = imageViewRef.get();
				if (imageView != null) {
					if (bitmap != null)
						imageView.setImageBitmap(bitmap);
					else
						imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(R.drawable.no_image));
				}
			}

			// Reports progress even on failure. The last looped index, size - 2, reports size - 1,
			// and ProgressCallback reveals the main layout when that task finishes, even if other
			// tasks are still running.
			progressHandler.sendEmptyMessage(pageIndex+1);
		}

		public PageThumbnailTask(ImageView imageView, int pageIndex) {
			imageViewRef = new WeakReference<ImageView>(imageView);

			this.pageIndex = pageIndex;
		}
	}

	public void addPage() {

		// Builds an empty spread with template 7 and the current theme.
		IxriTraPage newPage = new IxriTraPage(this, 7, bookInfo.coverDesign, bookInfo.pageSpacing, themeIndex);//빈판 만듭니다.
		ArrayList<PhotoItem> itemList = ListFactory.newList();
		// Adds one null item per image frame to both the page and its item list, so the slot count
		// matches the frames.
		for (int i = 0 ; i < newPage.imageFrames.size() ; i++){

			newPage.items.add(null);//이부분을 통해 페이지마다 빈 공간이 만들어 지는 것 같습니다.
			itemList.add(null);
		}
		bookInfo.pageItemLists.add(itemList);
		IxriTraEditActivity.pages.add(newPage);//포토 아티비티 페이지 추가

		// The new spread goes after the last one, and its thumbnail view is added at the end of
		// the grid.
		int i = lastPageIndex + 1;
		lastPageIndex++;

		ImageView thumb = new ImageView(IxriTraPageManageActivity.this);
		pageGrid.addView(thumb);
		new PageThumbnailTask(thumb, i).execute(newPage);//썸네일 만듭니다.

		addedPageIndexes.add(i);
		// Moves to the next theme with wrap-around, for example 3 goes to 4 and 11 goes back to 1.
		themeIndex = themeIndex % 11  + 1;//들어갈 쩍 마다 순차적으로 다른 테마 들어감
		if (addedPageIndexes.size() >= Integer.valueOf(selectedBookEntry.maxPages)/2)//추가한 페이지 계산
			findViewById(R.id.btnAddPage).setVisibility(View.INVISIBLE);

		pageGrid.addExtraPage();
	}

	/**
	 * Runs on a worker thread from doInBackground. It renders the page at scale 4, passing the
	 * shared first page as well, draws it into a taller bitmap, fills the strip below with light
	 * grey and a darker inset band, and writes the labels in white into that strip.
	 */
	public Bitmap renderThumbnail(IxriTraPage page, int pageIndex) {

		Paint paint = new Paint();
		paint.setStrokeWidth(1);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);

		paint.setTextSize(15f);
		paint.setColor(Color.WHITE);


		Bitmap mBitmap = PageRenderer.renderPage(this, bookInfo, page,
				IxriTraEditActivity.pages.get(0), 4f);//적당한 스케일 으로 페이지 불러옴

		Bitmap originalBitmap = Bitmap.createBitmap(mBitmap.getWidth(), HttpUtil.extendHeight(mBitmap, 4 ,mBitmap.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(originalBitmap);

		BitmapDrawable ob = new BitmapDrawable(mBitmap);
		ob.setBounds(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		ob.draw(canvas);
		Rect rect = new Rect(0, mBitmap.getHeight(), mBitmap.getWidth(),HttpUtil.extendHeight(mBitmap, 8 ,mBitmap.getHeight()));

		Paint fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		fillPaint.setColor(Color.rgb(206, 206, 206));
		canvas.drawRect(rect, fillPaint);

		Rect sRect = new Rect(5, HttpUtil.extendHeight(mBitmap, 8 ,mBitmap.getHeight()), mBitmap.getWidth()-5, HttpUtil.extendHeight(mBitmap, 4 ,mBitmap.getHeight()));
		Paint edgePaint = new Paint();
		edgePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		edgePaint.setColor(Color.rgb(171, 171, 171));

		canvas.drawRect(sRect, edgePaint);

		//페이지 텍스트 빌드

		if(IxriTraEditActivity.pages.get(pageIndex).templateId==1){//앞표지일시.
			canvas.drawText("커버", mBitmap.getWidth() / 2,
					FileDownloader.textBaseline(mBitmap, 4 ,mBitmap.getHeight(), -4), paint);
		}
		else if(IxriTraEditActivity.pages.get(pageIndex).templateId==2){
			canvas.drawText("프롤로그", mBitmap.getWidth() / 2,
					FileDownloader.textBaseline(mBitmap, 4 ,mBitmap.getHeight(), -4), paint);
		}
		else if(IxriTraEditActivity.pages.get(pageIndex).templateId==3) {
			canvas.drawText("에필로그", mBitmap.getWidth() / 2,
					FileDownloader.textBaseline(mBitmap, 4, mBitmap.getHeight(), -4), paint);
		}
		else {
			// Each spread shows two numbers, zero-padded to two digits; for example, pageIndex 5
			// gives 8 and 9, shown as "08" and "09".
			int leftPage = pageIndex * 2 - 2;
			int rightPage = leftPage + 1;

			String left = String.format("%02d", leftPage);// %02d는 2자리수로 만들어주는거
			String right = String.format("%02d", rightPage);

			// For indexes past the backup list, meaning spreads added here, the numbers move back
			// one spread; for example, pageIndex 12 gives 20 and 21.
			if (pageIndex >= pages.size()) {//마지막 페이지(추가된  페이지)
				leftPage = (pageIndex - 1) * 2 - 2;
				rightPage = leftPage + 1;
				left = String.format("%02d", leftPage);
				right = String.format("%02d", rightPage);
			}

			canvas.drawText(left, mBitmap.getWidth() / 4,
					FileDownloader.textBaseline(mBitmap, 4, mBitmap.getHeight(), -4), paint);
			canvas.drawText(right, mBitmap.getWidth() / 4 * 3,
					FileDownloader.textBaseline(mBitmap, 4, mBitmap.getHeight(), -4), paint);
		}

		// The source bitmap is no longer needed once it has been drawn into the new bitmap, which
		// is what the method returns.
		mBitmap.recycle();
		return originalBitmap;
	}

}
