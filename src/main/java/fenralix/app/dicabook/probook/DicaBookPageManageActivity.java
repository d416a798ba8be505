/*
 * Screen for reordering, deleting and adding book pages in a draggable grid of thumbnails.
 * onCreate copies the shared static page list and each page's image list, so that onBackPressed
 * can put them back. Loading runs as a chain of handler messages: gridSizeHandler polls until the
 * grid has a width, stageHandler stage 0 shows the loading layout, stage 1 starts one
 * PageThumbnailTask per page, and each finished task posts to progressHandler.
 * ProgressHandlerCallback updates the loading text and sends stage 2 to show the grid once the
 * final page number arrives. addPage appends a blank page and its thumbnail in the same way.
 */
package fenralix.app.dicabook.probook;

import app.storage.FileDownloader;
import app.aluminum.util.HttpUtil;
import app.aluminum.util.ImageHelper;
import app.ixritra.ui.IndexHelper;
import app.storage.ImageUtils;
import app.upload.ConfirmDialog3;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;


import com.morako.ui.dragablegrid.DeleteDropZoneView;
import com.morako.ui.dragablegrid.DraggableGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

import book.DicaBookData;
import app.mivavex.page.ImageItem;

import listener.BackClickListener;
import listener.CancelClickListener;
import listener.CartDataHolder;
import listener.DesignListLoader;

import ixritra.ui.GuideDialog;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.BookPage;
import fenralix.app.dicabook.DicaBookEditActivity;
import util.ListFactory;

public class DicaBookPageManageActivity extends PhotoActivity {

	public DraggableGridView gridView;

	public SharedPreferences prefs;

	/**
	 * Page numbers of the pages added on this screen, in the order they were added; its size
	 * limits further additions and feeds the price shown by AddPageClickListener.
	 */
	public ArrayList<Integer> addedPageNumbers = new ArrayList();

	public DicaBookData book = null;

	/**
	 * Position in an eight-step cycle that picks the layout of the next added page: a 24-page book
	 * starts at (24 / 2) % 8 = 4.
	 */
	public int pageCycleIndex = 0;

	/**
	 * Snapshot of the shared page list taken in onCreate; onBackPressed puts it back so that
	 * cancelling undoes reordering and added pages.
	 */
	public Vector<BookPage> bookPages = new Vector();

	/**
	 * Per-page copies of each page's image list, taken in onCreate and restored to book.pageImages
	 * on cancel.
	 */
	public ArrayList<ArrayList<ImageItem>> pageItems = new ArrayList<ArrayList<ImageItem>>();

	/**
	 * Number of the last page in the grid; it starts at the list size minus 2, so a 22-entry list
	 * gives 20.
	 */
	public int pageCount;

	// Waits until the grid has been laid out before loading the pages
	public final Handler gridSizeHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// A zero width means the grid has not been laid out yet, so the check is posted again
			// every 50 ms; thumbnails are built only after a width exists.
			if (gridView.getWidth() <= 0) {
				gridSizeHandler.sendEmptyMessageDelayed(0, 50);
			} else {
				stageHandler.sendEmptyMessage(0);
			}
			return true;
		}
	});

	public final Handler progressHandler = new Handler(new ProgressHandlerCallback(this));

	public final Handler stageHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Stage 0 hides the main layout, shows the loading layout and queues stage 1 behind
			// it, so the loading screen appears before any thumbnail work starts.
			if (msg.what == 0) {
				findViewById(R.id.layoutMain).setVisibility(View.GONE);
				findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

				stageHandler.sendEmptyMessage(1);
				loadingHandler.sendEmptyMessage(0);

			} else if (msg.what == 1) {
				// Stage 1 posts progress 0 first, then adds one ImageView per page from index 2 up
				// to the second-to-last entry, each filled by its own background task. The loop
				// step comes from IndexHelper.addIndex.
				progressHandler.sendEmptyMessage(0);
				for (int i = 2; i < DicaBookEditActivity.pageList.size() - 1; i = IndexHelper.addIndex(i, addedPageNumbers, i, 1)) {
					ImageView imgThumb = new ImageView(DicaBookPageManageActivity.this);
					gridView.addView(imgThumb);
					new PageThumbnailTask(imgThumb, i).execute(new BookPage[]{DicaBookEditActivity.pageList.get(i)});
				}
			} else if (msg.what == 2) {
				// Stage 2, sent by ProgressHandlerCallback, swaps the loading layout back to the
				// main one; the null checks skip the swap when either layout is missing.
				if (findViewById(R.id.layoutMain) != null && findViewById(R.id.layoutLoading) != null) {
					findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
					findViewById(R.id.layoutLoading).setVisibility(View.GONE);

					loadingHandler.removeMessages(0);
				}
			}
			return true;
		}
	});

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dicabook_pagemanage);
		prefs = getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE);

		book = (DicaBookData) getIntent().getSerializableExtra("DICABOOK");
		// Starts the layout cycle from the book's current size, so added pages continue the
		// pattern.
		pageCycleIndex = (book.pageCount / 2) % 8;
		pageCount = DicaBookEditActivity.pageList.size() - 2;
		// Each page's image list is copied into a new list, so later changes to book.pageImages
		// leave these snapshots unchanged.
		for (int i = 0; i < DicaBookEditActivity.pageList.size(); i++) {
			BookPage bookPage = DicaBookEditActivity.pageList.get(i);
			bookPages.add(bookPage);

			ArrayList<ImageItem> images = new ArrayList<ImageItem>();
			images.addAll(bookPage.images);
			pageItems.add(images);
		}

		gridView = (DraggableGridView) findViewById(R.id.dragableGrid);
		gridView.productCode = book.productCode;
		if (ImageUtils.isProBook(book.productCode)) {
			// Pro books get a 14-column grid; other products keep the grid's default column count.
			gridView.columnCount = 14;
		}
		gridView.startOffset = 0;
		gridView.maxThumbnailSize = 0;

		DeleteDropZoneView deleteView = (DeleteDropZoneView) findViewById(R.id.delete_view);
		deleteView.setBackgroundResource(R.drawable.recycle_bin_btn);
		deleteView.setHighlightDeleteDrawable(getResources().getDrawable(R.drawable.recycle_bin_btn_h));
		gridView.setDeleteZone(deleteView);
		if (book.pageCount > 30) {
			gridView.addExtraPage();
		}
		BitmapFactory.decodeResource(getResources(), R.drawable.thema_cover_shadow);
		BitmapFactory.decodeResource(getResources(), R.drawable.thema_page_shadow);

		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		findViewById(R.id.btnBack).setOnClickListener(new BackClickListener(this));

		// Books of 80 pages or more start with the add button hidden.
		if (book.pageCount >= 80) {
			findViewById(R.id.btnAddPage).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.btnAddPage).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.btnAddPage).setOnClickListener(new AddPageClickListener(this));
		((Button) findViewById(R.id.btnSave)).setOnClickListener(new DesignListLoader(this));
		findViewById(R.id.btnCancel).setOnClickListener(new CancelClickListener(this));

		gridView.setOnRearrangeListener(new CartDataHolder(this));

		SharedPreferences pref = getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE);
		// The guide shows until the user opts out. Either way, loading starts only from
		// gridSizeHandler, and while the guide is up it starts only once the guide is dismissed.
		if (pref.getBoolean("dicapage_manage_guide", true)) {
			Dialog listener = new GuideDialog(this, "DicaBook");
			listener.show();
			listener.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					GuideDialog alert = (GuideDialog) dialog;
					if (alert.neverShowAgain) {
						SharedPreferences prefs = getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("dicapage_manage_guide", false);
						editor.commit();
					}
					gridSizeHandler.sendEmptyMessage(0);
				}
			});
		} else {
			gridSizeHandler.sendEmptyMessage(0);
		}
	}

	public void onStart() {
		super.onStart();
	}

	/**
	 * Appends one blank page. It bumps pageCount, adds a grid cell, takes a layout from the book
	 * using the next cycle step (1 to 8), gives every image slot a null entry in both the page and
	 * a new list on book.pageImages, and inserts the page before the last list entry. It then
	 * records the number, advances the cycle and hides the add button after 39 additions.
	 */
	public void addPage() {
		this.pageCount += 1;

		ImageView imgThumb = new ImageView(this);
		this.gridView.addView(imgThumb);

		BookPage bookPage = this.book.getPage(7, this.pageCycleIndex + 1);
		ArrayList<ImageItem> images = ListFactory.newList();
		for (int i = 0; i < bookPage.imageSlots.size(); i++) {
			// One null per slot keeps the image lists the same length as the slot list: 3 slots
			// give 3 nulls.
			bookPage.images.add(null);
			images.add(null);
		}
		this.book.pageImages.add(images);

		// Inserting at size - 1 keeps the list's final entry last.
		DicaBookEditActivity.pageList.insertElementAt(bookPage, DicaBookEditActivity.pageList.size() - 1);
		new PageThumbnailTask(imgThumb, this.pageCount).execute(new BookPage[]{bookPage});

		this.addedPageNumbers.add(Integer.valueOf(this.pageCount));

		this.pageCycleIndex = (this.pageCycleIndex + 1) % 8;
		if (this.addedPageNumbers.size() >= 39) {
			findViewById(R.id.btnAddPage).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.btnAddPage).setVisibility(View.VISIBLE);
		}
		this.gridView.addExtraPage();
	}

	/**
	 * Renders one page thumbnail off the UI thread and reports its page number to progressHandler
	 * when done.
	 */
	public class PageThumbnailTask extends AsyncTask<BookPage, Void, Bitmap> {
		public int pageNumber;
		public final WeakReference<ImageView> imageRef;

		public PageThumbnailTask(ImageView imageView, int pageNumber) {
			// A weak reference lets the ImageView be collected if the screen goes away before the
			// task ends; the result is then dropped.
			this.imageRef = new WeakReference(imageView);
			this.pageNumber = pageNumber;
		}

		public Bitmap doInBackground(BookPage[] params) {
			Bitmap bitmap = DicaBookPageManageActivity.this.makePageThumbnail(params[0], this.pageNumber);

			return bitmap;
		}

		/**
		 * A cancelled or null result shows the no_image drawable, and progress is posted in every
		 * case so that the loading count can reach its end.
		 */
		public void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}

			if (this.imageRef != null) {
				ImageView imageView = this.imageRef.get();

				if (imageView != null) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else {
						imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(R.drawable.no_image));
					}
				}
			}
			DicaBookPageManageActivity.this.progressHandler.sendEmptyMessage(this.pageNumber + 1);
		}
	}

	/**
	 * Builds a thumbnail: the page is rendered at scale 4.0, drawn onto a taller ARGB_8888 bitmap,
	 * and two grey bands are painted below it. The left and right page numbers are written in
	 * white at a quarter and three quarters of the width.
	 */
	public Bitmap makePageThumbnail(BookPage page, int pageNumber) {
		Paint paint = new Paint();
		paint.setStrokeWidth(1.0F);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		paint.setAntiAlias(true);
		paint.setTextSize(15.0F);
		paint.setColor(Color.WHITE);

		Bitmap bitmap = ImageUtils.renderPage(this, this.book, page, DicaBookEditActivity.pageList.get(0), 4.0F);

		Bitmap result = Bitmap.createBitmap(bitmap.getWidth() , HttpUtil.extendHeight(bitmap, 4, bitmap.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		Drawable drawable = new BitmapDrawable(bitmap);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		drawable.draw(canvas);

		// The lighter band starts at the bottom of the rendered page; the darker band under it is
		// inset 5 pixels on each side.
		Rect rect = new Rect(0, bitmap.getHeight(), bitmap.getWidth(), HttpUtil.extendHeight(bitmap, 8, bitmap.getHeight()));
		Paint localPaint3 = new Paint();
		localPaint3.setStyle(Paint.Style.FILL_AND_STROKE);
		localPaint3.setColor(Color.rgb(206, 206, 206));
		canvas.drawRect(rect, localPaint3);

		Rect localRect2 = new Rect(5, HttpUtil.extendHeight(bitmap, 8, bitmap.getHeight()), bitmap.getWidth() - 5, HttpUtil.extendHeight(bitmap, 4, bitmap.getHeight()));
		Paint localPaint4 = new Paint();
		localPaint4.setStyle(Paint.Style.FILL_AND_STROKE);
		localPaint4.setColor(Color.rgb(171, 171, 171));
		canvas.drawRect(localRect2, localPaint4);

		// Two-digit spread numbers: page 3 gives "04" and "05"; values of 100 or more print three
		// digits.
		String indexStr1 = String.format("%02d", new Object[]{Integer.valueOf((pageNumber - 1) * 2)});
		String indexStr2 = String.format("%02d", new Object[]{Integer.valueOf((pageNumber - 1) * 2 + 1)});
		canvas.drawText(indexStr1, bitmap.getWidth() / 4, FileDownloader.textBaseline(bitmap, 4, bitmap.getHeight(), -4),
				paint);
		canvas.drawText(indexStr2, bitmap.getWidth() / 4 * 3, FileDownloader.textBaseline(bitmap, 4, bitmap.getHeight(), -4),
				paint);

		// The rendered bitmap is recycled only after it has been drawn into the result, because a
		// recycled bitmap cannot be drawn.
		bitmap.recycle();

		return result;
	}

	public void onBackPressed() {
		String msgStr = "인화포토북";
		// The prompt text depends on whether the book is a pro book.
		if (ImageUtils.isProBook(this.book.productCode)) {
			msgStr = "프로포토북";
		}
		ConfirmDialog3 alert =
				new ConfirmDialog3(this, ImageHelper.joinStrings("취소하고 ", msgStr, " 편집으로\n이동하시겠습니까?"),
						"예", "아니오");
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				ConfirmDialog3 alert = (ConfirmDialog3) dialog;
				// Only a confirmed cancel puts back the page list and image lists saved in
				// onCreate and finishes with RESULT_CANCELED; otherwise the screen stays open with
				// its edits.
				if (alert.confirmed) {
					DicaBookEditActivity.pageList = bookPages;

					book.pageImages = pageItems;

					DicaBookPageManageActivity.this.setResult(RESULT_CANCELED);
					DicaBookPageManageActivity.this.finish();
				}
			}
		});
		alert.show();
	}
}
