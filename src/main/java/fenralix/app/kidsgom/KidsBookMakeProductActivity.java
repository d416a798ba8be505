/*
 * Makes sure every design asset and photo a kids book needs is stored locally, shows a percentage
 * while it works, then opens the editor. onCreate reads the book and a from-cart flag from the
 * Intent and starts MakeProductTask, whose background work runs in two phases: phase one fetches
 * each background item's four files and, for new orders, the selected photos and cover, then
 * rebuilds the photo list; phase two builds the pages and fetches their backgrounds, icons and
 * four shadow files. publishProgress maps phase one to 0–50% and phase two to 50–100%, and two
 * main-thread handlers step the shown number toward that target. On success the book goes to
 * KidsBookEditActivity; otherwise a message dialog appears.
 */
package fenralix.app.kidsgom;

import app.book.model.CartItem2;
import app.book.model.ImageSources;
import app.book.model.PhotoItem;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import app.upload.ConfirmDialog;
import app.upload.MessageDialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;
import fenralix.app.dicabook.CoverItem;

import loader.BookLoader;

import java.io.File;
import java.util.ArrayList;

public class KidsBookMakeProductActivity extends PhotoActivity
{	
	
	/**
	 * Photos picked for the book, read from the Intent only when the book is not opened from the
	 * cart; it stays null otherwise and is only read on the non-cart path.
	 */
	public ArrayList<ImageSources.Photo> selectedList;
	/**
	 * Replaced by the application's shared kids order info on the non-cart path, where its cover
	 * list supplies the cover image key and URL.
	 */
	public CartDataHolder orderInfo = new CartDataHolder();
	public static CartItem2 sharedState;
	
	public KidsGomItem kidsBook;
	public ArrayList<CoverItem> coverRange = new ArrayList<CoverItem>();
	public MakeProductTask makeTask;
	public ProgressBar progressBar;
	public TextView percentView;
	public boolean fromCart; 
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sns_ixritra_make_process);
		
		// The passed book must already carry a bookItem on the non-cart path, because its
		// background item count is read before any lookup fills it.
		kidsBook = (KidsGomItem) getIntent().getSerializableExtra("KIDSBOOK");
		fromCart = getIntent().getBooleanExtra("fromcart", false);
		
		if(fromCart == false) {
			orderInfo = mainApplication.kidsInfo;
			selectedList = (ArrayList<ImageSources.Photo>)getIntent().getSerializableExtra("selectList");
		}
		((TextView) findViewById(R.id.txtProduct)).setText("키즈곰곰북");
		((RelativeLayout) findViewById(R.id.MainLayout)).setBackgroundResource(R.drawable.kidsbook_making);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		percentView = (TextView) findViewById(R.id.txtPercentValue);
		
		// The task is built here on the main thread, so both of its Handlers bind to the main
		// looper and may touch views even when messaged from doInBackground.
		makeTask = new MakeProductTask();
		makeTask.progressBar = progressBar;
		makeTask.execute();
		
	}
	
	@Override
	public void onBackPressed() {
		Dialog dialog = new ConfirmDialog(this, "취소하고 디자인선택화면으로\n이동하겠습니까?");
		dialog.show();
		dialog.setOnDismissListener(new Dialog.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Only a confirmed dialog cancels the task; cancel(true) makes isCancelled() true,
				// which the download loop checks after each step before returning.
				if(((ConfirmDialog)dialog).confirmed == true) {
					makeTask.cancel(true);
					Intent intent = new Intent(KidsBookMakeProductActivity.this, KidsBookDesignSelectActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
	}
	
	/**
	 * Publishes progress as (phase, step, total) triples and keeps its counters as fields shared
	 * between the background thread and the two handlers.
	 */
	public class MakeProductTask extends AsyncTask<Void, Integer, Void>{
		
		/**
		 * Denominator for phase two: page count plus four shadow files plus every page, frame and
		 * linked icon.
		 */
		public int totalCount = 0;
		/**
		 * Steps finished in the current phase; reset to zero when phase two starts so both phases
		 * count from zero.
		 */
		public int stepsDone = 0;
		/**
		 * Percentage currently displayed, raised one point at a time by progressHandler until it
		 * reaches targetPercent.
		 */
		public int shownPercent = 0;
		public int targetPercent = 0;
		/**
		 * Denominator for phase one, set in doInBackground before the first step is reported.
		 */
		public int taskTotal = 0;
		public ProgressBar progressBar; 
		
		public final Handler percentHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Message 0 copies shownPercent to both the bar and the text.
				if(msg.what == 0) {
					MakeProductTask.this.progressBar.setProgress(shownPercent);
					String percent = shownPercent + "%";
					percentView.setText(percent);
				}
				return true;
			}
		});
		
		public final Handler progressHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				
				// Stops the animation loop once the task is cancelled or finished, so no further
				// messages are queued.
				if(isCancelled() || getStatus() == AsyncTask.Status.FINISHED) {
					return true;
				}
				// Moves the display one point per message; e.g. from 20 toward a target of 25 it
				// takes five passes, each about 1 ms apart.
				if(shownPercent < targetPercent) {
					shownPercent ++;
					percentHandler.sendEmptyMessage(0);
				}
				else if(shownPercent == 100 && shownPercent == targetPercent){
					// done
					return true;
				}
				progressHandler.sendEmptyMessageDelayed(0, 1);
				return true;
			}
		});
		
		// 작업시작전에 수행할 코드
		@Override
		public void onPreExecute() 
		{
			super.onPreExecute();
			progressBar.setProgress(0);
			progressBar.setMax(100);
			// Counters start at zero so a fresh run shows 0% on the bar set to a 0–100 range.
			stepsDone = 0;
			targetPercent = 0;
			shownPercent = 0;
		}
		
		public boolean succeeded = false;
		
		@Override
		public Void doInBackground(Void... params) {
			BookLoader bookLoader = new BookLoader(KidsBookMakeProductActivity.this);
			coverRange = bookLoader.covers;
			// For a cover kind of "H", the first cover whose type matches the book's cover type
			// supplies its main and third colors.
			if(ImageUtils.getCoverKind(kidsBook.tempCoverTypeStr).equals("H")){
				for(CoverItem cItem : coverRange){
					if(ImageUtils.getCoverType(kidsBook.tempCoverTypeStr).equals(cItem.type)){
						kidsBook.mainColor = cItem.mainColor;
						kidsBook.thirdColor = cItem.thirdColor;
						break;
					}
				}
			}
			if(fromCart == true) {
				// From the cart, the book item is found by matching categoryCode; phase one then
				// counts only four files per background item.
				for(BookItem bItem : bookLoader.books){
					if(kidsBook.categoryType.equals(bItem.categoryCode)){
						kidsBook.bookItem = bItem;
						break;
					}
				}
				taskTotal = kidsBook.bookItem.backgroundItems.size() * 4;
				
			}
			else { 
				// Four files per background item, one step per selected photo, and one for the
				// cover; e.g. 3 photos and 2 backgrounds give 3 + 8 + 1 = 12 steps.
				taskTotal = selectedList.size() + (kidsBook.bookItem.backgroundItems.size() * 4) + 1;
			}
			
			ImageUtils.ensureDirectory(StoragePaths.kidsBookImageDir); 
			ImageUtils.ensureDirectory(StoragePaths.kidsBookBackgroundDir);	
			ImageUtils.ensureDirectory(StoragePaths.kidsBookLayoutDir);
			ImageUtils.ensureDirectory(StoragePaths.kidsBookDecoDir);
			ImageUtils.ensureDirectory(StoragePaths.kidsBookPreviewDir);
			FileDownloader.setContext(KidsBookMakeProductActivity.this);
			
			shownPercent = 0;
			stepsDone = 0;
			// Starts the display loop, which keeps rescheduling itself on the main thread.
			progressHandler.sendEmptyMessageDelayed(0, 3);
			
			for(BookItem.BackgroundItem backItem : kidsBook.bookItem.backgroundItems){
				// background 사전준비
				// 먼저 로컬검색하고 업으면 다운로드
				String bgFilename = backItem.backgroundFile;
				File bgFile = new File(StoragePaths.kidsBookBackgroundDir + bgFilename);
				// An empty name or an existing local file skips the download, but the step is
				// still counted so the total stays matched.
				if(bgFilename.equals("") == false && !bgFile.exists()) {
					String webPath = "https://files.example//download/kidsbook/" + "/background/" + bgFilename;
					
					FileDownloader.downloadInto(new StringBuilder(), StoragePaths.kidsBookBackgroundDir, bgFilename, webPath);
				}
				// Phase one, e.g. step 6 of 12 yields 6 * 50 / 12 = 25%.
				publishProgress(1, ++stepsDone, taskTotal);
				if(isCancelled()) return null;

				// layout 사전준비
				// 먼저 로컬검색하고 업으면 다운로드
				String layoutFilename = backItem.layoutFile;
				File layoutFile = new File(StoragePaths.kidsBookLayoutDir + layoutFilename);
				if(layoutFilename.equals("") == false && !layoutFile.exists()) {
					String webPath = "https://files.example//download/kidsbook/" + "/layout/" + layoutFilename;
					
					FileDownloader.downloadInto(new StringBuilder(), StoragePaths.kidsBookLayoutDir, layoutFilename, webPath);
				}
				publishProgress(1, ++stepsDone, taskTotal);
				if(isCancelled()) return null;
				
				// deco 사전준비
				// 먼저 로컬검색하고 업으면 다운로드
				String decoFilename = backItem.decoFile;
				File decoFile = new File(StoragePaths.kidsBookDecoDir + decoFilename);
				if(decoFilename.equals("") == false && !decoFile.exists()) {
					String webPath = "https://files.example//download/kidsbook/" + "/deco/" + decoFilename;
					
					FileDownloader.downloadInto(new StringBuilder(), StoragePaths.kidsBookDecoDir, decoFilename, webPath);
				}
				publishProgress(1, ++stepsDone, taskTotal);
				if(isCancelled()) return null;

				// preview 사전준비
				// 먼저 로컬검색하고 업으면 다운로드
				String preFilename = backItem.previewFile;
				File preFile = new File(StoragePaths.kidsBookPreviewDir + preFilename);
				if(preFilename.equals("") == false && !preFile.exists()) {
					String webPath = "https://files.example//download/kidsbook/" + "/preview/" + preFilename;
					
					FileDownloader.downloadInto(new StringBuilder(), StoragePaths.kidsBookPreviewDir, preFilename, webPath);
				}
				publishProgress(1, ++stepsDone, taskTotal);
				if(isCancelled()) return null;
			}

			if(fromCart == false) {
				// 선택한 사진 다운로드
				// 먼저 로컬검색하고 업으면 다운로드
				for(ImageSources.Photo photo : selectedList) {
					String photoFilename = photo.fileName;
					File photoFile = new File(StoragePaths.kidsBookImageDir + photoFilename);
					if(photoFilename.equals("") == false && !photoFile.exists()) {
						FileDownloader.downloadInto(new StringBuilder(), StoragePaths.kidsBookImageDir, photoFilename, photo.imageUrl);
					}
					publishProgress(1, ++stepsDone, taskTotal);
					if(isCancelled()) return null;
				}
				
				// 책커버사진
				// 장바구니에서 추가한것이 아니면 커버사진을 다운로드
				String coverFileName = "" + kidsBook.itemId + orderInfo.coverList.get(kidsBook.coverIndex).key + ".jpg";
				File coverImageFile = new File(StoragePaths.kidsBookImageDir + coverFileName);
				if(coverFileName != null && !coverFileName.equals("")) {
					String imagePath = orderInfo.coverList.get(kidsBook.coverIndex).url;
					FileDownloader.downloadInto(new StringBuilder(), StoragePaths.kidsBookImageDir, coverFileName, imagePath);
				}
				publishProgress(1, ++stepsDone, taskTotal);
				if(isCancelled()) return null;
				
				// The photo list is rebuilt: index 0 holds the cover, or null if its file is
				// absent, followed by one entry per selected photo in selection order.
				kidsBook.photoList.clear();
				
				PhotoItem cover = new PhotoItem();
				cover.note = orderInfo.coverList.get(kidsBook.coverIndex).key;
				cover.path = StoragePaths.kidsBookImageDir+coverFileName;
				if(coverImageFile.exists()) {
					cover.thumbnail = FileDownloader.decodeBitmap(cover.path);
					kidsBook.photoList.add(cover);
				}
				else {
					kidsBook.photoList.add(null);
				}
				
				// selectedList 에는 이미 상품사진들이 모두 다운로드 되어진 상태
				for(ImageSources.Photo photo : selectedList) {
					PhotoItem pItem = new PhotoItem();
					pItem.note = photo.itemId;
					pItem.path = StoragePaths.kidsBookImageDir + photo.fileName;
					pItem.thumbnail = FileDownloader.decodeBitmap(pItem.path);
					pItem.rotation = photo.rotation;
					// Integer.parseInt throws NumberFormatException if a photo's type is not a
					// decimal integer.
					pItem.type = Integer.parseInt(photo.type);
					pItem.offsetX = photo.offsetX;
					pItem.offsetY = photo.offsetY;
					pItem.scale = photo.scale;
					pItem.shape = photo.shape;
					pItem.shapeOption = photo.shapeOption;
					kidsBook.photoList.add(pItem);
				}
				
			}
			
			// 컨텐츠 정보를 읽어들인다.
			KidsBookEditActivity.pages = kidsBook.buildPages(KidsBookMakeProductActivity.this);
			
			for(int i = 0; i < KidsBookEditActivity.pages.size(); i++) {
				if(KidsBookEditActivity.pages.get(i).ready == false) {
					succeeded = false;
					return null;
				}
			}
			
			stepsDone = 0;
			// The extra 4 counts the shadow files fetched after the page loop.
			totalCount = KidsBookEditActivity.pages.size() + 4;
			
			// Every icon of every page is added so phase two ends exactly at its last step.
			for(int i = 0; i < KidsBookEditActivity.pages.size(); i++) {
				BookPageBuilder bPage = KidsBookEditActivity.pages.get(i);
				totalCount += bPage.pageIcons.size();
				totalCount += bPage.frameIcons.size();
				totalCount += bPage.linkedIcons.size();
			}
			
			for(int i = 0; i < KidsBookEditActivity.pages.size(); i++) {
				BookPageBuilder bPage = KidsBookEditActivity.pages.get(i);
				
				String bgFilename = bPage.getBackgroundFilename();
				File bgFile = new File(StoragePaths.kidsBookBackgroundDir + bgFilename);
				// background 사전준비
				// 먼저 로컬검색하고 업으면 다운로드
				if(!bgFile.exists()) {
					String webPath = "https://files.example//download/kidsbook/" + "/background/" + bgFilename;
					
					FileDownloader.downloadInto(new StringBuilder(), StoragePaths.kidsBookBackgroundDir, bgFilename, webPath);
				}
				// Phase two, e.g. step 19 of 19 yields 50 + 19 * 50 / 19 = 100%.
				publishProgress(2, ++stepsDone, totalCount);
				if(isCancelled()) return null;
				
				for(int j = 0; j < bPage.pageIcons.size(); j++) {
					String decoFilename = bPage.pageIcons.get(j).fileName;
					File decoFile = new File(StoragePaths.kidsBookDecoDir + decoFilename);
					// decoration 사전준비
					// 먼저 로컬검색하고 업으면 다운로드
					if(!decoFile.exists()) {
						String webPath = "https://files.example//download/kidsbook/" + "/deco/" + decoFilename;
						
						FileDownloader.downloadInto(new StringBuilder(), StoragePaths.kidsBookDecoDir, decoFilename, webPath);
					}
					
					publishProgress(2, ++stepsDone, totalCount);
					if(isCancelled()) return null;
					
				}
				
				for(int j = 0; j < bPage.frameIcons.size(); j++) {
					String decoFilename = bPage.frameIcons.get(j).fileName;
					File decoFile = new File(StoragePaths.kidsBookDecoDir + decoFilename);
					// decoration 사전준비
					// 먼저 로컬검색하고 업으면 다운로드
					if(!decoFile.exists()) {
						String webPath = "https://files.example//download/kidsbook/" + "/deco/" + decoFilename;
						
						FileDownloader.downloadInto(new StringBuilder(), StoragePaths.kidsBookDecoDir, decoFilename, webPath);
					}
					
					publishProgress(2, ++stepsDone, totalCount);
					if(isCancelled()) return null;
				}
				
				for(int j = 0 ; j < bPage.linkedIcons.size(); j++){
					String decoFilename = bPage.linkedIcons.get(j).fileName;
					File decoFile = new File(StoragePaths.kidsBookDecoDir + decoFilename);
					// decoration 사전준비
					// 먼저 로컬검색하고 업으면 다운로드
					if(!decoFile.exists()) {
						String webPath = "https://files.example//download/kidsbook/" + "/deco/" + decoFilename;
						
						FileDownloader.downloadInto(new StringBuilder(), StoragePaths.kidsBookDecoDir, decoFilename, webPath);
					}
					
					
					publishProgress(2, ++stepsDone, totalCount);
					if(isCancelled()) return null;
				}
			}
			
			// 그림자파일들(4개파일) 다운로드
			ImageUtils.ensureDirectory(StoragePaths.shadowRootDir);
			String[] shadowName = {
				"hard_cover.png",
				"hard_page.png",
				"soft_cover.png",
				"soft_page.png"
			};
			// Four fixed shadow images, each downloaded into the shadow directory only when
			// missing.
			for(int j = 0; j < shadowName.length; j++) {
				String shadowFileName = shadowName[j];
				File shadowFile = new File(StoragePaths.shadowRootDir + shadowFileName);
				if(!shadowFile.exists()) {
					FileDownloader.setContext(KidsBookMakeProductActivity.this);
					String fileURL = "https://files.example//download/kidsbook/download/" + shadowFileName;
					FileDownloader.downloadInto(new StringBuilder(), StoragePaths.shadowRootDir, shadowFileName, fileURL);
				}
				publishProgress(2, ++stepsDone, totalCount);
				if(isCancelled()) return null;
			}			
			// Reached only when every step ran without cancellation and all pages were ready.
			succeeded = true;
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(succeeded){
				// Forces the display to 100% in case the animation had not caught up.
				shownPercent = 100;
				percentHandler.sendEmptyMessage(0);
				Intent intent = new Intent(KidsBookMakeProductActivity.this, KidsBookEditActivity.class);
				intent.putExtra("KidsBook", kidsBook);
				intent.putExtra("CoverRange", coverRange);
				intent.putExtra("fromcart", fromCart);
				startActivity(intent);
				finish();
				// Called after startActivity and finish, this override replaces the default
				// transition with none.
				KidsBookMakeProductActivity.this.overridePendingTransition(0, 0);
			}else{
				Dialog dialog = new MessageDialog(KidsBookMakeProductActivity.this, "키즈곰곰북 디자인파일을 찾을수 없습니다.");
				dialog.show();
				// Any failure, such as a page not ready, shows this message dialog and hands its
				// dismissal to MakeFailDismissListener.
				dialog.setOnDismissListener(new MakeFailDismissListener(this));
			}
		}
		

		@Override
		public void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			int percent = 0;
			if(values[0] == 1) {
				// Phase 1 scales to 0–50 and phase 2 to 50–100 with integer division, so
				// percentages round down.
				percent = values[1] * 50 / values[2];
			}
			else {
				percent = 50 + (values[1] * 50 / values[2]);
			}
			
			// Only the target changes here; progressHandler animates the shown value toward it.
			targetPercent = percent;
			percentHandler.sendEmptyMessage(0);
		}
	}
}
