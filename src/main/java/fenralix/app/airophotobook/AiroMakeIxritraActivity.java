/*
 * Turns the photos in the shared SelectedPhotos list into a finished ixritra draft with rendered
 * preview images, while a four-photo slideshow and rotating tips keep the screen busy. The work
 * runs as AsyncTasks that hand off in onPostExecute. The first chain fetches tips, asks the server
 * for a page count, groups photos into pages, downloads layouts and gives every photo a page and
 * slot, then shows the title input. Once a title is confirmed, the second chain picks a design by
 * keyword, builds the draft and its pages, face-crops photos and writes PNG previews. The tasks
 * share the activity's public fields, so each stage relies on the earlier one having filled them,
 * and the destroyed and completed flags stop the chains and handlers.
 */
package fenralix.app.airophotobook;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.airo.ActivityDismissListener;
import app.airo.TitleInputFilter;
import app.storage.ImageUtils;
import app.book.model.FloatRect;
import app.book.model.ImageSources;
import app.book.model.PhotoItem;
import app.book.model.SelectedPhotos;
import catalog.Category;
import app.aluminum.util.BitmapNames;
import helper.PathUtils;
import app.aluminum.util.ViewTextUtil;
import app.config.SizeCalculator;
import app.ixritra.ui.IxriTraProject;
import app.ixritra.ui.IxritraLoader;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import app.upload.ExitConfirmDialog;
import app.upload.MessageDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;
import fenralix.app.dicabook.BookItem.BackgroundItem;
import fenralix.app.dicabook.CoverItem;
import fenralix.app.dicabook.DesignPackage;
import fenralix.app.newphotobook.IxriTraPage;
import fenralix.app.newphotobook.IxritraBuilder;
import fenralix.app.newphotobook.PageRenderer;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.utils.CircleProgressbar;
import text.TextBuilder;
import util.ListFactory;

/**
 * Builds a ixritra from SelectedPhotos in two chains of AsyncTasks. Before the title is entered:
 * TipLoadTask, PageCountTaskHolder, PageGroupTask, PageCountTask, PhotoAssignTask. After the
 * title, from onClick: TitleMatchTask, LayoutLoadTask, PageListBuildTask, RenderTask. Each task
 * starts the next from onPostExecute and stops once destroyed is set.
 */
public class AiroMakeIxritraActivity extends PhotoActivity implements View.OnClickListener {
	/**
	 * Set by onDestroy, a confirmed back press, the editor handoff or a failed page count or layout query. Every
	 * task and handler checks it to stop.
	 */
	public boolean destroyed = false;
	/**
	 * Set true when PhotoAssignTask or RenderTask finishes and cleared again in onClick. While it
	 * is true the slideshow and tip handlers return without reposting, so their loops end until
	 * onClick sends them new messages.
	 */
	public boolean completed = false;
	/**
	 * Product code from the launching Intent's Product extra, 3 when absent. It selects size
	 * codes, the product builder and the loader used throughout.
	 */
	public int product;
	/**
	 * Created by LayoutLoadTask and filled further by PageListBuildTask and RenderTask;
	 * openEditorHandler hands it to AiroPortraitEditActivity.
	 */
	public IxriTraProject draft;
	/**
	 * Slideshow position in SelectedPhotos.selected, -1 until the first tick moves it to 0. The
	 * tip handler also uses it to choose which tip to show.
	 */
	public int rotationIndex = -1;
	public CircleProgressbar progressBar;
	public AiroResources resources;
	public ImageView robotImage;
	public AnimationDrawable robotAnimation;
	public LinearLayout bottomLayout;
	/**
	 * Built in onCreate, used only for face positions in PageListBuildTask, and released in
	 * onDestroy.
	 */
	public com.google.android.gms.vision.face.FaceDetector faceDetector;
	/**
	 * bookPageCount comes from the server in PageCountTaskHolder and is -1 on failure.
	 * halfPageCount, its integer half, is how many page groups PageGroupTask creates, so 24 pages
	 * give 12 groups.
	 */
	public int halfPageCount, bookPageCount;
	public String titleText;
	/**
	 * The four slideshow image views, filled by slideshowHandler in this order with the photos
	 * that follow rotationIndex.
	 */
	public int[] photoImageIds = {R.id.imagePhoto1, R.id.imagePhoto2, R.id.imagePhoto3,
							R.id.imagePhoto4};
	/**
	 * Overlay views over the four slideshow images, shown when a chain completes and hidden when
	 * the title is confirmed.
	 */
	public int[] photoMaskIds = {R.id.layoutPhoto1Mask, R.id.layoutPhoto2Mask, R.id.layoutPhoto3Mask,
								R.id.layoutPhoto4Mask};
	/**
	 * Replaced by PageCountTask with the item list cover, prolog, one page per group and epilog,
	 * then given a title and backgrounds by TitleMatchTask and LayoutLoadTask before it becomes
	 * the draft's cover design.
	 */
	public BookItem newBook = new BookItem();
	/**
	 * One SortItem per selected photo from index 1 on, sorted by PageGroupTask; index 0 is left
	 * out because it becomes the cover photo.
	 */
	public ArrayList<SortItem> sortedItems = new ArrayList<SortItem>();
	/**
	 * Groups of SortItems, one per inner page; the size of a group picks its layout, and group i
	 * is placed on page i + 2.
	 */
	public ArrayList<ArrayList<SortItem>> pageGroups = new ArrayList<ArrayList<SortItem>>();
	public IxritraBuilder productBuilder;
	/**
	 * Filled by TitleMatchTask with one list of books per builder category, in category order.
	 */
	public ArrayList<ArrayList<BookItem>> groupedBooks = new ArrayList<ArrayList<BookItem>>();

	public ArrayList<BackgroundItem> coverPages = new ArrayList<BackgroundItem>();	//기본 표지를 제외한 표지 디자인 목록

	/**
	 * Every 2 seconds moves rotationIndex forward by one, wrapping at the end of the selection,
	 * and shows the next four photos after it, also wrapping. With 3 selected photos and
	 * rotationIndex 2, the views get photos 0, 1, 2 and 0. Local photos (sourceType 0) load from
	 * their file path; other photos load from their URL.
	 */
	public Handler slideshowHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(destroyed || completed) return;
			
			rotationIndex++;
			if(rotationIndex > SelectedPhotos.selected.size() - 1){
				rotationIndex = 0;
			}
			
			int index = rotationIndex;
			for(int i = 0; i < photoImageIds.length; i++){
				index++;
				if(index > SelectedPhotos.selected.size() - 1){
					index = 0;
				}
				
				if(SelectedPhotos.selected.get(index).sourceType == 0){
					PhotoStore.PhotoEntry entry = PhotoStore.getPhoto(SelectedPhotos.selected.get(index).photoId);
					if(entry != null){
						String url = TextBuilder.startingWith("file://").append(entry.path).toString();
						imageLoader.displayImage(url, (ImageView)findViewById(photoImageIds[i]), displayOptions, null);
					}
				}
				else{
					// For other sources, sourceType indexes SelectedPhotos.sources and photoId
					// indexes that source's photo list.
					ImageSources.Photo photo = SelectedPhotos.sources.elementAt(SelectedPhotos.selected.get(index).sourceType).photos.elementAt(SelectedPhotos.selected.get(index).photoId.intValue());
					if(photo != null){
						imageLoader.displayImage(photo.url, (ImageView)findViewById(photoImageIds[i]), displayOptions, null);
					}
				}
			}

			// Reposting from inside the handler keeps the loop going; the destroyed or completed
			// check at the top is the only thing that ends it.
			slideshowHandler.sendEmptyMessageDelayed(0, 2000);
		}
	};

	/**
	 * Every 5 seconds shows the tip at rotationIndex modulo the tip count, so the tip changes with
	 * the slideshow position. With no tips loaded the text is left as it is, but the loop still
	 * reposts.
	 */
	public Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(destroyed || completed) return;

			if(!resources.tips.isEmpty()){
			((TextView)findViewById(R.id.txtAiroMsg)).setText(resources.tips.get(rotationIndex % resources.tips.size()).text);
			}
			messageHandler.sendEmptyMessageDelayed(0, 5000);
		}
	};

	/**
	 * When handled, marks the activity destroyed so that running tasks stop. It then copies the
	 * cover design's code, shape, theme, style and background items into backDesign and opens
	 * AiroPortraitEditActivity with the draft and the alternate covers. Each background item is
	 * rebuilt field by field, so backDesign gets its own item objects; items already in backDesign
	 * are kept and the copies are appended after them.
	 */
	public Handler openEditorHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			destroyed = true;
			Intent i = new Intent(AiroMakeIxritraActivity.this, AiroPortraitEditActivity.class);
			draft.backDesign.code = draft.coverDesign.code;
			draft.backDesign.shape = draft.coverDesign.shape;
			draft.backDesign.theme = draft.coverDesign.theme;
			draft.backDesign.style = draft.coverDesign.style;
			for(int number = 0; number < draft.coverDesign.backgroundItems.size(); number++){
				BackgroundItem item = draft.coverDesign.backgroundItems.get(number);
				BackgroundItem newItem = new BackgroundItem();
				newItem.type = item.type;
				newItem.sizeCode = item.sizeCode;
				newItem.index = item.index;
				newItem.backgroundFile = item.backgroundFile;
				newItem.layoutFile = item.layoutFile;
				newItem.decoFile = item.decoFile;
				newItem.memo = item.memo;
				newItem.note = item.note;
				draft.backDesign.backgroundItems.add(newItem);
			}
			// The draft reaches the editor through its static field, while the cover list goes as
			// an Intent extra.
			AiroPortraitEditActivity.currentBook = draft;
			i.putExtra("CoverList", coverPages);

			// finish is called before startActivity, and the zero transition removes the animation
			// between the two screens.
			finish();
            startActivity(i);
			overridePendingTransition(0, 0);
		}		
	};

	//6장을 넘는 페이지 그룹의 사진을 앞 페이지로 나눈다
	public static void balancePageGroups(AiroMakeIxritraActivity activity, int start) {
		// Walks the groups from the last one back. For each group above start with more than five
		// photos, group start+1 absorbs group start+2 and every later group up to i-1 shifts one
		// place toward the front, which empties group i-1; that group then takes the overflow from
		// the front of group i. With start -1 and sizes [2,3,7], group 0 absorbs group 1 to give
		// [5,0,7], then two photos move and leave [5,2,5].
		for(int i = activity.pageGroups.size() - 1; i >= 0; i--){
			if(i > start && activity.pageGroups.get(i).size() > 5 && i != 0){
				int previous = i - 1;
				for(int j = 0; j < previous; j++){
					if(j > start){
						for(int q = 0; q < activity.pageGroups.get(j + 1).size(); q++){
							activity.pageGroups.get(j).add(activity.pageGroups.get(j + 1).get(q));
						}
						activity.pageGroups.get(j + 1).clear();
					}
				}

				// The overflow is the count above five, but an excess of exactly one moves half
				// the group instead: a group of 6 gives away 3 and keeps 3, while a group of 8
				// gives away 3 and keeps 5.
				int count = activity.pageGroups.get(i).size() - 5;
				if(count == 1){
					count = activity.pageGroups.get(i).size() / 2;
				}
				// Taking from index 0 and appending keeps the photo order across the boundary of
				// the two groups.
				for(int q = 0; q < count; q++){
					activity.pageGroups.get(previous).add(activity.pageGroups.get(i).get(0));
					activity.pageGroups.get(i).remove(0);
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_airo_make_ixritra);
		product = getIntent().getIntExtra("Product", 3);

		// Tracking is off, and landmark and classification types are 0, which the vision API
		// defines as none, so detection reports only face positions and sizes for still frames.
		com.google.android.gms.vision.face.FaceDetector.Builder detectorBuilder = new com.google.android.gms.vision.face.FaceDetector.Builder(this);
		detectorBuilder.setTrackingEnabled(false);
		detectorBuilder.setLandmarkType(0);
		detectorBuilder.setClassificationType(0);
		faceDetector = detectorBuilder.build();
		//# 초기화
		robotImage = (ImageView) findViewById(R.id.imageRobot);
		bottomLayout = (LinearLayout) findViewById(R.id.layoutBottom);
		progressBar = (CircleProgressbar) findViewById(R.id.circleProgressbar);

		//# 텍스트뷰
		EditText title = (EditText) findViewById(R.id.editTitle);

		TitleInputFilter filter = new TitleInputFilter(this);
		title.setFilters(new InputFilter[]{filter});

		findViewById(R.id.txtTitleOk).setOnClickListener(this);

		//# 레이아웃 사이즈 조정
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();

		// The bottom strip is a quarter of the screen width after 50 dp are taken off. At 1080 px
		// wide and 3 px per dp this is (1080 - 150) / 4 = 232 px.
		int bottomHeight = (screenWidth - ImageUtils.dpToPx(this, 50.0f)) / 4;
		params.height = bottomHeight;
		bottomLayout.setLayoutParams(params);

		//# 로봇 애니메이션
		robotImage.setBackgroundResource(R.drawable.airo_animation);
		// The drawable set as the background is read back as an AnimationDrawable and loops until
		// PhotoAssignTask stops it.
		robotAnimation = (AnimationDrawable) robotImage.getBackground();
		robotAnimation.setOneShot(false);
		robotAnimation.start();

		findViewById(R.id.layoutCircleProgress).setVisibility(View.VISIBLE);//회전하는 로딩아이콘 표시
		findViewById(R.id.layoutTitle).setVisibility(View.GONE);//타이틀설정 및 확인버튼
		findViewById(R.id.layoutFinish).setVisibility(View.GONE);//마무리 다이얼로그 화면

		// Starts the slideshow at once; the tip loop starts only after TipLoadTask, so that it has
		// tips to show.
		slideshowHandler.sendEmptyMessage(0);

		//리소스 생성 후 팁 정보 읽기
		resources = new AiroResources(this, product);
		// AiroResources must exist before TipLoadTask runs, since that task and every later one
		// read its sources, queries and lists.
		new TipLoadTask().execute();
	}

	public class TipLoadTask extends AsyncTask<Void, Void, Void>{
		@Override
		public void onPreExecute() {
		}

		@Override
		public Void doInBackground(Void... params) {
			InputStream stream = null;
			try{
				// Reads the tip XML stream and keeps the text of each tip_info element that sits
				// directly under the root, in document order. An IO or parser failure is only
				// printed, so the chain goes on with whatever tips were read, possibly none.
				stream = FileDownloader.openStream(resources.tipSource);
				if(stream != null){
					NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream)
							.getDocumentElement().getChildNodes();
					for(int i = 0; i < nodes.getLength(); i++){
						if(nodes.item(i).getNodeType() == Node.ELEMENT_NODE
								&& nodes.item(i).getNodeName().equals("tip_info")){
							Element element = (Element) nodes.item(i);
							AiroResources.Tip tip = resources.new Tip();
							//fixed, sort 값은 사용하지 않고 숫자 형식만 확인된다
							Integer.valueOf(element.getAttribute("fixed")).intValue();
							Integer.valueOf(element.getAttribute("sort")).intValue();
							tip.text = element.getTextContent();
							resources.tips.add(tip);
						}
					}
				}
			}
			catch(IOException ex){
				ex.printStackTrace();
			}
			catch(ParserConfigurationException ex){
				ex.printStackTrace();
			}
			catch(SAXException ex){
				ex.printStackTrace();
			}
			// The close sits after the try, so it runs after success and after a caught failure
			// alike.
			if(stream != null){
				try{
					stream.close();
				}
				catch(IOException ex){
					ex.printStackTrace();
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if(destroyed) return;

			// Tips are loaded by now, so the 5-second tip loop begins here, and the page count
			// request follows.
			messageHandler.sendEmptyMessage(0);
			progressBar.setPercent(10);	//앱,서버에서 자료 데이터 로딩
			new PageCountTaskHolder().execute();
		}
	}

	public class PageCountTask extends AsyncTask<Void, Integer, Void>{
		@Override
		public void onPreExecute() {
		}

		@Override
		public void onProgressUpdate(Integer[] values) {
			// Maps download progress onto 30 to 90 percent: step 5 of 20 gives 5 * 60 / 20 = 15,
			// shown as 45. values[0] is not read here.
			int percent = (values[1] * 60) / values[2];
			progressBar.setPercent(30 + percent);
		}

		@Override
		public Void doInBackground(Void... params) {
			// Starts from reset resources and a fresh BookItem with default code, shape, theme,
			// title and style; TitleMatchTask may later replace the title, style and theme.
			resources.reset();

			newBook = new BookItem();
			newBook.code = "H";
			newBook.shape = "square";
			newBook.theme = "airo_ixritra";
			newBook.title = "아이로";
			newBook.style = "simple";

			ArrayList<BackgroundItem> items = new ArrayList<BackgroundItem>();
			// Background items are built in a fixed order that later code reads by position: 0 is
			// the cover, 1 the prolog, 2 up to size-2 the inner pages, and the last one the
			// epilog. Cover, prolog and epilog each take only the first matching item.
			for(int number = 0; number < resources.pageItems.size(); number++){	//size code가 같고  index가 1인 백그라운드 아이템을 배경 item에 넣어준다
				BackgroundItem item = resources.pageItems.get(number);
				if(item.sizeCode.equals(ImageUtils.getSizeCode(product)) && Integer.parseInt(item.index) == 1){
					items.add(resources.pageItems.get(number));
					break;
				}
			}

			for(int number = 0; number < resources.pageItems.size(); number++){	//백그라운드 아이템 리스트에서 prolog인 경우에만 item에 넣어준다
				if(resources.pageItems.get(number).type.equals("prolog")){
					items.add(resources.pageItems.get(number));
					break;
				}
			}

			for(int number = 0; number < pageGroups.size(); number++){		//페이지 그룹의 사진 수에 맞는 layout xml을 1개씩 꺼내 배치한다
				BackgroundItem item = new BackgroundItem();
				item.type = "page";
				// Each group takes the first unused layout for its photo count from groupLayouts,
				// and that layout is removed, so no two pages of the same size share one. This
				// needs as many layouts per size as there are groups of that size.
				item.layoutFile = resources.groupLayouts.get(pageGroups.get(number).size() - 1).get(0);
				resources.groupLayouts.get(pageGroups.get(number).size() - 1).remove(0);
				item.backgroundFile = "";
				item.decoFile = "";
				item.memo = "";
				// Inner page indexes count from 1. Backgrounds stay empty here and are filled
				// later by TitleMatchTask or LayoutLoadTask.
				item.index = String.valueOf(number+1);
				items.add(item);
			}

			for(int number = 0; number < resources.pageItems.size(); number++){	//백그라운드 아이템 리스트에서 epilog인 경우에만 item에 넣어준다
				if(resources.pageItems.get(number).type.equals("epilog")){
					items.add(resources.pageItems.get(number));
					break;
				}
			}
			newBook.backgroundItems = items;

			int total = SizeCalculator.computeSize(resources.pageItems, 2, items.size());
			int progress = 0;


			String layoutPath = StoragePaths.ixritraLayoutDir;
			ImageUtils.ensureDirectory(layoutPath);
			String bgPath = StoragePaths.ixritraBackgroundDir;
			ImageUtils.ensureDirectory(bgPath);

			// Downloads each missing layout of the new book, skipping empty names and files
			// already on disk, and reports one progress step per item whether or not anything was
			// fetched.
			for(int number = 0; number < newBook.backgroundItems.size(); number++){
				if(destroyed) return null;

				String name = newBook.backgroundItems.get(number).layoutFile;
				File file = new File(PathUtils.join(layoutPath, name));

				if(!name.isEmpty() && !file.exists()){
					FileDownloader.setContext(AiroMakeIxritraActivity.this);
					FileDownloader.download(layoutPath, name, "https://app100.ixritra.example//download/ixritra_s8/layout/" + name);
				}

				// destroyed is checked before each download and isCancelled after it, so a stop
				// takes effect at the next item boundary.
				if(isCancelled()) return null;
				publishProgress(1, ++progress, total);
			}		//layout xml 다운로드

			// Next, every item in pageItems gets its layout and its background fetched the same
			// way, which counts two progress steps per item.
			for(int number = 0; number < resources.pageItems.size(); number++){
				if(destroyed) return null;

				String name = resources.pageItems.get(number).layoutFile;
				File file = new File(PathUtils.join(layoutPath, name));

				if(!name.isEmpty() && !file.exists()){
					FileDownloader.setContext(AiroMakeIxritraActivity.this);
					FileDownloader.download(layoutPath, name, "https://app100.ixritra.example//download/ixritra_s8/layout/" + name);
				}

				if(isCancelled()) return null;
				publishProgress(1, ++progress, total);


				name = resources.pageItems.get(number).backgroundFile;
				file = new File(PathUtils.join(bgPath, name));

				if(!name.isEmpty() && !file.exists()){
					FileDownloader.setContext(AiroMakeIxritraActivity.this);
					FileDownloader.download(bgPath, name, "https://app100.ixritra.example//download/ixritra_s8/background/" + name);
				}

				if(isCancelled()) return null;
				publishProgress(1, ++progress, total);

			}   //layout xml, background 이미지 다운로드

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if(destroyed) return;

			progressBar.setPercent(80);
			new PhotoAssignTask().execute();

		}
	}

	public class PhotoAssignTask extends AsyncTask<Void, Void, Void>{
		@Override
		public void onPreExecute() {
		}

		@Override
		public Void doInBackground(Void... params) {
			// The first selected photo is reserved for the cover, page 0 slot 0; PageGroupTask
			// never puts it into a group.
			SelectedPhotos.selected.get(0).page = 0;
			SelectedPhotos.selected.get(0).slot = 0;

			//뒤쪽 페이지 그룹의 첫 사진을 1번 페이지 그룹에 배치
			SelectedPhotos.SelectedPhoto prologPhoto1 = new SelectedPhotos.SelectedPhoto();
			// The prolog, page 1, gets copies of the first photo of groups 9, 8, 7 and 6 in slots
			// 0 to 3, so at least ten non-empty groups are required. The copies are appended to
			// SelectedPhotos.selected and share source type and id with the photos they copy.
			prologPhoto1.sourceType = SelectedPhotos.selected.get(pageGroups.get(9).get(0).index).sourceType;
			prologPhoto1.photoId = SelectedPhotos.selected.get(pageGroups.get(9).get(0).index).photoId;
			prologPhoto1.page = 1;
			prologPhoto1.slot = 0;
			SelectedPhotos.selected.add(prologPhoto1);

			SelectedPhotos.SelectedPhoto prologPhoto2 = new SelectedPhotos.SelectedPhoto();
			prologPhoto2.sourceType = SelectedPhotos.selected.get(pageGroups.get(8).get(0).index).sourceType;
			prologPhoto2.photoId = SelectedPhotos.selected.get(pageGroups.get(8).get(0).index).photoId;
			prologPhoto2.page = 1;
			prologPhoto2.slot = 1;
			SelectedPhotos.selected.add(prologPhoto2);

			SelectedPhotos.SelectedPhoto prologPhoto3 = new SelectedPhotos.SelectedPhoto();
			prologPhoto3.sourceType = SelectedPhotos.selected.get(pageGroups.get(7).get(0).index).sourceType;
			prologPhoto3.photoId = SelectedPhotos.selected.get(pageGroups.get(7).get(0).index).photoId;
			prologPhoto3.page = 1;
			prologPhoto3.slot = 2;
			SelectedPhotos.selected.add(prologPhoto3);

			SelectedPhotos.SelectedPhoto prologPhoto4 = new SelectedPhotos.SelectedPhoto();
			prologPhoto4.sourceType = SelectedPhotos.selected.get(pageGroups.get(6).get(0).index).sourceType;
			prologPhoto4.photoId = SelectedPhotos.selected.get(pageGroups.get(6).get(0).index).photoId;
			prologPhoto4.page = 1;
			prologPhoto4.slot = 3;
			SelectedPhotos.selected.add(prologPhoto4);

			//앞쪽 페이지 그룹의 첫 사진을 마지막 페이지 그룹에 배치
			SelectedPhotos.SelectedPhoto epilogPhoto1 = new SelectedPhotos.SelectedPhoto();
			epilogPhoto1.sourceType = SelectedPhotos.selected.get(pageGroups.get(0).get(0).index).sourceType;
			epilogPhoto1.photoId = SelectedPhotos.selected.get(pageGroups.get(0).get(0).index).photoId;
			// The epilog copies take the first photo of groups 0 to 3 and go on the page of the
			// last background item, one past the last inner page.
			epilogPhoto1.page = newBook.backgroundItems.size() - 1;
			epilogPhoto1.slot = 0;
			SelectedPhotos.selected.add(epilogPhoto1);

			SelectedPhotos.SelectedPhoto epilogPhoto2 = new SelectedPhotos.SelectedPhoto();
			epilogPhoto2.sourceType = SelectedPhotos.selected.get(pageGroups.get(1).get(0).index).sourceType;
			epilogPhoto2.photoId = SelectedPhotos.selected.get(pageGroups.get(1).get(0).index).photoId;
			epilogPhoto2.page = newBook.backgroundItems.size() - 1;
			epilogPhoto2.slot = 1;
			SelectedPhotos.selected.add(epilogPhoto2);

			SelectedPhotos.SelectedPhoto epilogPhoto3 = new SelectedPhotos.SelectedPhoto();
			epilogPhoto3.sourceType = SelectedPhotos.selected.get(pageGroups.get(2).get(0).index).sourceType;
			epilogPhoto3.photoId = SelectedPhotos.selected.get(pageGroups.get(2).get(0).index).photoId;
			epilogPhoto3.page = newBook.backgroundItems.size() - 1;
			epilogPhoto3.slot = 2;
			SelectedPhotos.selected.add(epilogPhoto3);

			SelectedPhotos.SelectedPhoto epilogPhoto4 = new SelectedPhotos.SelectedPhoto();
			epilogPhoto4.sourceType = SelectedPhotos.selected.get(pageGroups.get(3).get(0).index).sourceType;
			epilogPhoto4.photoId = SelectedPhotos.selected.get(pageGroups.get(3).get(0).index).photoId;
			epilogPhoto4.page = newBook.backgroundItems.size() - 1;
			epilogPhoto4.slot = 3;
			SelectedPhotos.selected.add(epilogPhoto4);

			//페이지 그룹 순서대로 사진의 위치를 정한다
			for(int i = 0; i < pageGroups.size(); i++){
				for(int j = 0; j < pageGroups.get(i).size(); j++){
					SelectedPhotos.selected.get(pageGroups.get(i).get(j).index).page = i + 2;
					SelectedPhotos.selected.get(pageGroups.get(i).get(j).index).slot = j;
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if(destroyed) return;

			progressBar.setPercent(100);
			for(int number = 0; number < photoMaskIds.length; number++){
				findViewById(photoMaskIds[number]).setVisibility(View.VISIBLE);
			}
			// Setting completed stops the slideshow and tip loops; the title entry then becomes
			// visible and waits for onClick.
			completed = true;
			robotAnimation.stop();
			findViewById(R.id.layoutCircleProgress).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutTitle).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutFinish).setVisibility(View.GONE);
			findViewById(R.id.layoutCircleCenter).setVisibility(View.GONE);

			((ImageView)findViewById(R.id.imageMsg)).setImageResource(R.drawable.white_circle_admiration_mark);

			((TextView)findViewById(R.id.txtMsg)).setText("포토북 구성이 완료되었습니다.\n주문 전 미리보기를 꼭 확인해주세요.");
		}
	}

	public class PageListBuildTask extends AsyncTask<Void, Integer, Void>{
		@Override
		public void onPreExecute() {
		}

		@Override
		public void onProgressUpdate(Integer[] values) {
			// Maps progress onto 10 to 80 percent: step 35 of 70 shows 10 + 35 = 45.
			int percent = (values[1] * 70) / values[2];
			progressBar.setPercent(10 + percent);
		}

		@Override
		public Void doInBackground(Void... params) {

			try{
				// For category H products, page height and left margin come from the first cover
				// item whose key equals the product's size code; other products keep the draft's
				// own values.
				if (ImageUtils.getCategoryCode(draft.pageSpacing).equals("H")) {
					for (CoverItem cover : productBuilder.coverItems) {
						if (ImageUtils.getSizeCode(draft.pageSpacing).equals(cover.key)) {
							draft.pageHeight = cover.pageHeight;
							draft.marginLeft = cover.marginLeft;
							break;
						}
					}
				}

				String decoPath = StoragePaths.ixritraDecoDir;
				ImageUtils.ensureDirectory(decoPath);
				int progress = 0;
                // Deco files of the cover design are fetched when missing. This loop checks only
                // isCancelled, not destroyed, and reports no progress.
                for (int number = 0; number < draft.coverDesign.backgroundItems.size(); number++) {
                    String name = draft.coverDesign.backgroundItems.get(number).decoFile;
                    File file = new File(decoPath + name);

                    if (!name.isEmpty() && !file.exists()) {
                        FileDownloader.setContext(AiroMakeIxritraActivity.this);
						FileDownloader.download("https://app100.ixritra.example//download/ixritra_s8/deco/" + name, decoPath + name);
                    }
                    if (isCancelled()) return null;
                }

                String textboxPath = StoragePaths.textDir;
                ImageUtils.ensureDirectory(textboxPath);
                File file = new File(StoragePaths.textXmlPath);
                // The textbox XML is fetched once and reused for as long as it exists on disk.
                if (!file.exists()) {
                    FileDownloader.setContext(AiroMakeIxritraActivity.this);
					FileDownloader.download("https://app100.ixritra.example//download/textbox/horizontal_11pt.xml", StoragePaths.textXmlPath);
                }

                // The pages read each item's files and page number under the names IxriTraPage uses.
                for (BackgroundItem item : draft.coverDesign.backgroundItems) {
                    item.title = item.backgroundFile;
                    item.author = item.layoutFile;
                    item.note = item.decoFile;
                    item.pageNumber = item.index;
                }
                // createPages builds the pages from the cover design. The photos of each
                // draft.pageItemLists entry are then appended to the page with the same index, so
                // the two lists must line up page for page.
                AiroPortraitEditActivity.bookPages = draft.createPages(AiroMakeIxritraActivity.this, true);

                for (int number = 0; number < draft.pageList.size(); number++) {
                    for (int index = 0; index < draft.pageItemLists.get(number).size(); index++) {
                        AiroPortraitEditActivity.bookPages.get(number).items.add(draft.pageItemLists.get(number).get(index));
                    }
                }

				// The cover page's frame with id book_textbox_seneca receives the typed title;
				// only the first match is set.
				for(int number = 0; number < AiroPortraitEditActivity.bookPages.get(0).textFrames.size(); number++){
					if("book_textbox_seneca".equals(AiroPortraitEditActivity.bookPages.get(0).textFrames.get(number).frameId)){
						AiroPortraitEditActivity.bookPages.get(0).textFrames.get(number).text = draft.title;
						break;
					}
				}

                String bgPath = StoragePaths.ixritraBackgroundDir;
                String layoutPath = StoragePaths.ixritraLayoutDir;
                ImageUtils.ensureDirectory(bgPath);
                ImageUtils.ensureDirectory(layoutPath);

                // total counts one step per page plus one per icon frame, layout icon, deco icon
                // and photo item, which matches the publishProgress calls below, so the bar ends
                // at 80.
                int total = AiroPortraitEditActivity.bookPages.size();
                for (int count = 0; count < AiroPortraitEditActivity.bookPages.size(); count++) {
                    IxriTraPage sourcePage = AiroPortraitEditActivity.bookPages.get(count);
                    total += sourcePage.iconFrames.size()
							+ sourcePage.layoutIcons.size()
							+ sourcePage.decoIcons.size()
							+ sourcePage.items.size();
                }

                String message = "";
                progress = 0;

                for (int number = 0; number < AiroPortraitEditActivity.bookPages.size(); number++) {
                    message += "페이수" + AiroPortraitEditActivity.bookPages.size() + "\\n";
                    IxriTraPage targetPage = AiroPortraitEditActivity.bookPages.get(number);
					String name = targetPage.getBackgroundFileName();
                    file = new File(bgPath + name);

                    if (!file.exists()) {
                        FileDownloader.setContext(AiroMakeIxritraActivity.this);
						FileDownloader.download("https://app100.ixritra.example//download/ixritra_s8/background/" + name, bgPath + name);
                    }
					publishProgress(1, ++progress, total);
                    if (destroyed) return null;

					for(int i = 0; i < targetPage.iconFrames.size(); i++){
						String iconName = targetPage.iconFrames.get(i).fileName;
						file = new File(decoPath + iconName);

						if(!file.exists()){
							FileDownloader.setContext(AiroMakeIxritraActivity.this);
							FileDownloader.download("https://app100.ixritra.example//download/ixritra_s8/deco/" + iconName, decoPath + iconName);
						}
						publishProgress(2, ++progress, total);
						if(destroyed) return null;
					}

					for(int i = 0; i < targetPage.layoutIcons.size(); i++){
						String iconName = targetPage.layoutIcons.get(i).fileName;
						file = new File(decoPath + iconName);

						if(!file.exists()){
							FileDownloader.setContext(AiroMakeIxritraActivity.this);
							FileDownloader.download("https://app100.ixritra.example//download/ixritra_s8/deco/" + iconName, decoPath + iconName);
						}
						publishProgress(2, ++progress, total);
						if(destroyed) return null;
					}

					for(int i = 0; i < targetPage.decoIcons.size(); i++){
						String iconName = targetPage.decoIcons.get(i).fileName;
						file = new File(decoPath + iconName);

						if(!file.exists()){
							FileDownloader.setContext(AiroMakeIxritraActivity.this);
							FileDownloader.download("https://app100.ixritra.example//download/ixritra_s8/deco/" + iconName, decoPath + iconName);
						}
						publishProgress(3, ++progress, total);
						if(destroyed) return null;
					}

                    // Each photo item is decoded at a sampled size around 256 and run through the
                    // face detector; when faces are found, it is cropped around them to fit slot i
                    // of the page. Null, pathless and undecodable items only count a progress
                    // step.
                    for (int i = 0; i < targetPage.items.size(); i++) {
                        if (destroyed) return null;
                        PhotoItem item = targetPage.items.get(i);

                        if (item == null) {
							publishProgress(4, ++progress, total);
                        } else {
                            if (item.path == null) {
								publishProgress(4, ++progress, total);
                            } else {
                                if (item.path.isEmpty()) {
									publishProgress(4, ++progress, total);
                                } else {
                                    message = "photoboofile:" + item.path;
                                    Bitmap bitmap = FileDownloader.decodeSampledBitmap(item.path, 256, item.orientation);
                                    if (bitmap == null) {
                                        message = "get bitmap failed.path:" + item.path;
                                        publishProgress(4, ++progress, total);
                                        continue;
                                    }

                                    //얼굴 인식용 프레임 구성
                                    com.google.android.gms.vision.Frame frame = new com.google.android.gms.vision.Frame.Builder().setBitmap(bitmap).build();
                                    SparseArray<com.google.android.gms.vision.face.Face> faces = faceDetector.detect(frame);
                                    if (destroyed) return null;
                                    float cc = 0, dd = 0;

                                    int width = 0, height = 0;
                                    // For 90 or 270 degree orientations the stored width and
                                    // height swap, so that width and height describe the photo
                                    // upright.
                                    if (item.orientation % 180 == 0) {
                                        width = item.width;
                                        height = item.height;
                                    } else {
                                        width = item.height;
                                        height = item.width;
                                    }

                                    // Face positions come from the small bitmap, and resizeRatio
                                    // scales them up to the full upright size: a 4000 px wide
                                    // photo decoded at 250 px gives a ratio of 16.
                                    float resizeRatio = (float) width / bitmap.getWidth();
                                    item.cropInfo.width = width;
                                    item.cropInfo.height = height;
                                    if (faces.size() > 0) {
                                        float totalX = 0;
                                        float totalY = 0;
                                        for (int count1 = 0; count1 < faces.size(); ++count1) {
                                            com.google.android.gms.vision.face.Face face = faces.valueAt(count1);
                                            float a = face.getPosition().x * resizeRatio;
                                            float b = face.getPosition().y * resizeRatio;

                                            if (a < 0) a = 0;
                                            if (b < 0) b = 0;

                                            // The FloatRect holds left, top, width and height, so
                                            // its right and bottom fields are sizes, and left +
                                            // right / 2 is the center of the face. Negative
                                            // positions are clamped to 0 first.
                                            FloatRect faceR = new FloatRect(a, b, face.getWidth() * resizeRatio, face.getHeight() * resizeRatio);
                                            item.cropInfo.rects.add(faceR);

                                            float x = faceR.left + (faceR.right / 2);
                                            float y = faceR.top + (faceR.bottom / 2);

                                            totalX += x;
                                            totalY += y;
                                        }
                                        // cc and dd are the mean face center over all faces on
                                        // this photo, the point on which the crop is centered.
                                        cc = totalX / (float) item.cropInfo.rects.size();
                                        dd = totalY / (float) item.cropInfo.rects.size();

                                        if (targetPage.slots.size() <= i) {//슬롯이 없으면 다음 페이지로
                                            break;
                                        }
                                        FloatRect slot = targetPage.slots.get(i);
                                        // ff is the slot's width-to-height ratio and gg the
                                        // photo's. When the slot is narrower than the photo, the
                                        // crop keeps the full height and takes width height * ff
                                        // centered on cc; otherwise it keeps the full width and
                                        // takes height width / ff centered on dd. Either way the
                                        // window is shifted back inside the photo when it runs
                                        // past an edge.
                                        float ff = slot.right / slot.bottom;
                                        float gg = (float) width / (float) height;
                                        float hh;
                                        if (ff < gg) {
                                            item.cropInfo.top = 0;
                                            item.cropInfo.bottom = height;
                                            float crW = height * ff;
                                            item.cropInfo.left = cc - crW / 2;
                                            item.cropInfo.right = item.cropInfo.left + crW;

                                            // A 4000 x 3000 photo in a square slot gives crW 3000.
                                            // With cc at 500 the left edge would be -1000, so the
                                            // window becomes 0 to 3000.
                                            if (item.cropInfo.left < 0) {
                                                item.cropInfo.left = 0;
                                                item.cropInfo.right = crW;
                                            } else if (item.cropInfo.right > width) {
                                                item.cropInfo.right = width;
                                                item.cropInfo.left = width - crW;
                                            }
                                            // hh is the number of photo pixels per slot unit along
                                            // the kept dimension: 3000 px over a slot 100 high
                                            // gives 30.
                                            hh = height / slot.bottom;
                                        } else {
                                            item.cropInfo.left = 0;
                                            item.cropInfo.right = width;
                                            float crH = width / ff;
                                            item.cropInfo.top = dd - crH / 2;
                                            item.cropInfo.bottom = item.cropInfo.top + crH;

                                            if (item.cropInfo.top < 0) {
                                                item.cropInfo.top = 0;
                                                item.cropInfo.bottom = crH;
                                            } else if (item.cropInfo.bottom > height) {
                                                item.cropInfo.bottom = height;
                                                item.cropInfo.top = height - crH;
                                            }
                                            hh = width / slot.right;
                                        }

                                        // rotation and translateY get the slot's left and top
                                        // minus the crop offset in slot units, so a crop left of
                                        // 600 with hh 30 gives slot.left - 20. skew and translateX
                                        // come from BitmapNames.normalizeAndOffset with the photo
                                        // size, the crop edge, hh and the slot's far edge, and
                                        // flipped is set true on every item cropped here.
                                        item.rotation = slot.left - item.cropInfo.left / hh;
                                        item.translateY = slot.top - item.cropInfo.top / hh;
                                        float slotBottom = slot.top + slot.bottom;
                                        item.skew = BitmapNames.normalizeAndOffset(height, item.cropInfo.bottom, hh, slotBottom);
                                        float slotRight = slot.left + slot.right;
                                        item.translateX = BitmapNames.normalizeAndOffset(width, item.cropInfo.right, hh, slotRight);
                                        item.flipped = true;
                                        targetPage.items.set(i, item);
                                    }
                                    // Each decoded bitmap is recycled before the next one is
                                    // decoded, so only one is held at a time.
                                    bitmap.recycle();
									publishProgress(4, ++progress, total);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception ends the task after it is printed and sent to Crashlytics;
                // onPostExecute still starts RenderTask unless the activity is destroyed.
                ex.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(ex);
                return null;
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (destroyed) {
                return;
            }
            RenderTask task = new RenderTask();
            task.execute();
        }

	}

	public class RenderTask extends AsyncTask<Void, Integer, Void>{
		@Override
		public void onPreExecute() {
		}

		@Override
		public void onProgressUpdate(Integer[] values) {
			// Maps progress onto the last stretch, 80 to 100 percent.
			int percent = (values[1] * 20) / values[2];
			progressBar.setPercent(80 + percent);
		}

		@Override
		public Void doInBackground(Void... params) {
            try{
				// The preview folder is emptied first, so only this run's PNGs remain; the new
				// files are named from draft.createdTime.
				String exportPath = StoragePaths.ixritraAiroPreviewDir;
				ImageUtils.ensureDirectory(exportPath);

				File folder = new File(exportPath);
				String[] files = folder.list();
				for(int number = 0; number < files.length; number++){
					File f = new File(folder, files[number]);
					f.delete();
				}

				int progress = 0;
				coverPages.clear();
				// coverPages is rebuilt from pageItems with every item of this product's size
				// whose index is not 1; these are the cover designs offered in the editor.
				for(int number = 0; number < resources.pageItems.size(); number++){
					BackgroundItem item = resources.pageItems.get(number);
					if(item.sizeCode.equals(ImageUtils.getSizeCode(product)) && !item.index.equals("1")){
						coverPages.add(item);
					}
				}
				// The loader's designPackage lists the shared design files to download; its
				// constructor receives the product and 01.
				IxritraLoader loader = new IxritraLoader(AiroMakeIxritraActivity.this, draft.pageSpacing, "01");
				DesignPackage design = loader.designPackage;

				String designPath = StoragePaths.ixritraShadowDir;
				ImageUtils.ensureDirectory(designPath);

				int total = AiroPortraitEditActivity.bookPages.size() + coverPages.size()+ design.items.size();

				SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
				for(int fileNum = 0; fileNum < design.items.size(); fileNum++){
					String fileName = design.items.get(fileNum).fileName;
					File targetFile = new File(designPath + fileName);
					// A design file is downloaded when it is missing or when the version saved
					// under its name in the fenralix_photo preferences is lower than the listed
					// one. After the download the new version is committed, so the next run skips
					// the file, and a file never seen before reads as version 0.
					if(pref.getInt(fileName, 0) < design.items.get(fileNum).version || !targetFile.exists()){
						FileDownloader.setContext(AiroMakeIxritraActivity.this);
						FileDownloader.download("https://app100.ixritra.example//download/ixritra_s8/download/" + fileName, designPath + fileName);
						SharedPreferences.Editor editor = pref.edit();
						editor.putInt(fileName, design.items.get(fileNum).version);
						editor.commit();
					}
					publishProgress(4, ++progress, total);
					if(destroyed) return null;
				}  //디자인 파일 다운로드

				// The cover's layout and background names are read back from page 0's author and
				// title, which were set from the item's files before createPages.
				String layoutName = AiroPortraitEditActivity.bookPages.get(0).author;
				String bgName = AiroPortraitEditActivity.bookPages.get(0).title;
				String bgPath = StoragePaths.ixritraBackgroundDir;
				String layoutPath = StoragePaths.ixritraLayoutDir;
				String decoPath = StoragePaths.ixritraDecoDir;

				for(int number = 0; number < coverPages.size(); number++){
					String fileName = exportPath + draft.createdTime + "_cover_" + (number + 1) + ".png";

					// Each alternate cover is rendered on a copy of page 0, but items is assigned
					// page 0's own list, so the trimming and null padding below also change page
					// 0's items.
					IxriTraPage page = AiroPortraitEditActivity.bookPages.get(0).copy2();
					page.items = AiroPortraitEditActivity.bookPages.get(0).items;

					page.templateId = 1;
					page.loadLayout(coverPages.get(number).layoutFile, coverPages.get(number).decoFile);
					page.loadPage(coverPages.get(number).backgroundFile);

					for(int index = 0; index < page.textFrames.size(); index++){
						if("book_textbox_seneca".equals(page.textFrames.get(index).frameId)){
							page.textFrames.get(index).text = draft.title;
							break;
						}
					}

					// With several slots the cover photo must sit in the last one: all items but
					// the last are dropped and nulls are put in front, so [p] with three slots
					// becomes [null, null, p], and the first selected photo on page 0 gets slot 2.
					// For the next cover, the same step first drops those nulls again.
					if(page.slots.size() > 1){
						int removeCount = page.items.size() - 1;
						for(int index = 0; index < removeCount; index++){
							page.items.remove(0);
						}
						for(int index = 0; index < page.slots.size() - 1; index++){
							page.items.add(0, null);
						}

						for(int index = 0; index < SelectedPhotos.selected.size(); index++){
							SelectedPhotos.SelectedPhoto selected = SelectedPhotos.selected.get(index);
							if(selected.page == 0){
								selected.slot = page.slots.size() - 1;
								break;
							}
						}
					}
					else{
						// With one slot, only the last item is kept and the cover photo goes back
						// to slot 0.
						if(page.items.size() > 1){
							int removeCount = page.items.size() - 1;
							for(int index = 0; index < removeCount; index++){
								page.items.remove(0);
							}
						}

						for(int index = 0; index < SelectedPhotos.selected.size(); index++){
							SelectedPhotos.SelectedPhoto selected = SelectedPhotos.selected.get(index);
							if(selected.page == 0){
								selected.slot = 0;
								break;
							}
						}
					}

					for(int i = 0; i < page.items.size(); i++){
						if(destroyed) return null;
						PhotoItem item = page.items.get(i);
						if(item == null) continue;
						if(item.path == null) continue;
						if(item.path.isEmpty()) continue;

						int width = 0, height = 0;
						if (item.orientation % 180 == 0) {
							width = item.width;
							height = item.height;
						} else {
							width = item.height;
							height = item.width;
						}

						item.cropInfo.width = width;
						item.cropInfo.height = height;

						// The crop is recomputed from the face rectangles stored by
						// PageListBuildTask, for this cover's slot shape. No detection runs here,
						// and the rotation and translation fields are left as they were.
						if(item.cropInfo.rects.size() > 0){
							float totalX = 0;
							float totalY = 0;

							for(int index = 0; index < item.cropInfo.rects.size(); index++){
								FloatRect faceRect = item.cropInfo.rects.get(index);
								float x = faceRect.left + (faceRect.right / 2);
								float y = faceRect.top + (faceRect.bottom / 2);

								totalX += x;
								totalY += y;
							}

							float cc = totalX / (float)item.cropInfo.rects.size();
							float dd = totalY / (float)item.cropInfo.rects.size();

							float ff = (page.slots.get(i).right / page.slots.get(i).bottom);
							float gg = (float) width / (float) height;

							if(ff < gg){
								item.cropInfo.top = 0;
								item.cropInfo.bottom = height;
								float crW = height * ff;
								item.cropInfo.left = cc - crW / 2;
								item.cropInfo.right = item.cropInfo.left + crW;

								if(item.cropInfo.left < 0){
									item.cropInfo.left = 0;
									item.cropInfo.right = crW;
								}
								else if(item.cropInfo.right > width){
									item.cropInfo.right = width;
									item.cropInfo.left = width - crW;
								}
							}
							else{
								item.cropInfo.left = 0;
								item.cropInfo.right = width;
								float crH = width / ff;
								item.cropInfo.top = dd - crH / 2;
								item.cropInfo.bottom = item.cropInfo.top + crH;

								if(item.cropInfo.top < 0){
									item.cropInfo.top = 0;
									item.cropInfo.bottom = crH;
								}
								else if(item.cropInfo.bottom > height){
									item.cropInfo.bottom = height;
									item.cropInfo.top = height - crH;
								}
							}
							item.flipped = true;
							page.items.set(i, item);
						}
					}

					// Assets for this cover are fetched the same way as for the inner pages,
					// stopping only on isCancelled.
					String name = page.getBackgroundFileName();
					File file = new File(bgPath + name);

					if(!file.exists()){
						FileDownloader.setContext(AiroMakeIxritraActivity.this);
						FileDownloader.download("https://app100.ixritra.example//download/ixritra_s8/background/" + name, bgPath + name);
					}
					if(isCancelled()) return null;

					for(int i = 0; i < page.iconFrames.size(); i++){
						String iconName = page.iconFrames.get(i).fileName;
						file = new File(decoPath + iconName);

						if(!file.exists()){
							FileDownloader.setContext(AiroMakeIxritraActivity.this);
							FileDownloader.download("https://app100.ixritra.example//download/ixritra_s8/deco/" + iconName, decoPath + iconName);
						}
						if(isCancelled()) return null;
					}

					for(int i = 0; i < page.layoutIcons.size(); i++){
						String iconName = page.layoutIcons.get(i).fileName;
						file = new File(decoPath + iconName);

						if(!file.exists()){
							FileDownloader.setContext(AiroMakeIxritraActivity.this);
							FileDownloader.download("https://app100.ixritra.example//download/ixritra_s8/deco/" + iconName, decoPath + iconName);
						}
						if(isCancelled()) return null;
					}

					for(int i = 0; i < page.decoIcons.size(); i++){
						String iconName = page.decoIcons.get(i).fileName;
						file = new File(decoPath + iconName);

						if(!file.exists()){
							FileDownloader.setContext(AiroMakeIxritraActivity.this);
							FileDownloader.download("https://app100.ixritra.example//download/ixritra_s8/deco/" + iconName, decoPath + iconName);
						}
						if(isCancelled()) return null;
					}

					// A failed render is logged and skipped, so one bad cover does not stop the
					// others; the progress step is counted either way.
					try{
						Bitmap bitmap = PageRenderer.renderPage(AiroMakeIxritraActivity.this, draft, page, AiroPortraitEditActivity.bookPages.get(0), 1.0f);
						File imgFile = new File(fileName);
						FileOutputStream fos = new FileOutputStream(imgFile);
						// PNG is lossless, so the quality argument of 100 does not change the
						// output.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.flush();
						fos.close();
						bitmap.recycle();
					}
					catch(Exception ex){
						ex.printStackTrace();
						FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
						crashlytics.recordException(ex);
					}
					publishProgress(0, ++progress, total);
               	}  //표지 디자인별 썸네일 생성

				//표지와 페이지 썸네일 생성
				for (int number = 0; number < AiroPortraitEditActivity.bookPages.size(); number++) {
					String fileName;
					if(number == 0){
						fileName = exportPath + draft.createdTime + "_cover_" + number + ".png";
					}
					else{
						fileName = exportPath + draft.createdTime + "_page_" + number + ".png";
					}

					if(number == 0){
						AiroPortraitEditActivity.bookPages.get(0).templateId = 1;
						// Page 0 reloads its own layout icons and background, taking the deco file
						// from the first alternate cover, so coverPages needs at least one entry.
						AiroPortraitEditActivity.bookPages.get(0).loadLayoutIcons(layoutName, coverPages.get(number).decoFile);
						AiroPortraitEditActivity.bookPages.get(0).loadPage(bgName);

						for (int index = 0; index < AiroPortraitEditActivity.bookPages.get(0).textFrames.size(); index++) {
							if ("book_textbox_seneca".equals(AiroPortraitEditActivity.bookPages.get(0).textFrames.get(index).frameId)) {
								AiroPortraitEditActivity.bookPages.get(0).textFrames.get(index).text = draft.title;
								break;
							}
						}

						if (AiroPortraitEditActivity.bookPages.get(0).slots.size() > 1) {
							// The loop counts from size - 1 down to 1, so it removes that many
							// items from the front and keeps only the last.
							for (int index = AiroPortraitEditActivity.bookPages.get(0).items.size() - 1; index > 0; index--) {
								AiroPortraitEditActivity.bookPages.get(0).items.remove(0);
							}
							for (int index = 0; index < AiroPortraitEditActivity.bookPages.get(0).slots.size() - 1; index++) {
								// draft.pageItemLists 0 gets the same leading nulls, so it stays
								// aligned with the cover page's slots.
								draft.pageItemLists.get(0).add(0, null);
								AiroPortraitEditActivity.bookPages.get(0).items.add(0, null);
							}
							for (int index = 0; index < SelectedPhotos.selected.size(); index++) {
								SelectedPhotos.SelectedPhoto selected = SelectedPhotos.selected.get(index);
								if (selected.page == 0) {
									selected.slot = AiroPortraitEditActivity.bookPages.get(0).slots.size() - 1;
									break;
								}
							}
						}
						else{
							if(AiroPortraitEditActivity.bookPages.get(0).items.size() > 1){
								for (int index = AiroPortraitEditActivity.bookPages.get(0).items.size() - 1; index > 0; index--) {
									AiroPortraitEditActivity.bookPages.get(0).items.remove(0);
								}
							}

							for(int index = 0; index < SelectedPhotos.selected.size(); index++) {
								SelectedPhotos.SelectedPhoto selected = SelectedPhotos.selected.get(index);
								if (selected.page == 0) {
									selected.slot = 0;
									break;
								}
							}
						}

						// Page 0's cover photo is then re-cropped with the full placement,
						// including rotation, translateY, skew and translateX, the same way
						// PageListBuildTask handles inner pages.
						IxriTraPage coverPage = AiroPortraitEditActivity.bookPages.get(0);
						for (int i = 0; i < coverPage.items.size(); i++) {
							if (destroyed) return null;
							PhotoItem item = coverPage.items.get(i);
							if (item == null) continue;
							if (item.path == null) continue;
							if (item.path.isEmpty()) continue;

							int width = 0, height = 0;
							if (item.orientation % 180 == 0) {
								width = item.width;
								height = item.height;
							} else {
								width = item.height;
								height = item.width;
							}
							item.cropInfo.width = width;
							item.cropInfo.height = height;

							if(item.cropInfo.rects.size() > 0){
								float totalX = 0;
								float totalY = 0;

								for(int index = 0; index < item.cropInfo.rects.size(); index++){
									FloatRect faceRect = item.cropInfo.rects.get(index);
									float x = faceRect.left + (faceRect.right / 2);
									float y = faceRect.top + (faceRect.bottom / 2);

									totalX += x;
									totalY += y;
								}

								float cc = totalX / (float)item.cropInfo.rects.size();
								float dd = totalY / (float)item.cropInfo.rects.size();

								FloatRect slot = coverPage.slots.get(i);
								float ff = (slot.right / slot.bottom);
								float gg = (float) width / (float) height;
								float hh;
								if(ff < gg){
									item.cropInfo.top = 0;
									item.cropInfo.bottom = height;
									float crW = height * ff;
									item.cropInfo.left = cc - crW / 2;
									item.cropInfo.right = item.cropInfo.left + crW;

									if(item.cropInfo.left < 0){
										item.cropInfo.left = 0;
										item.cropInfo.right = crW;
									}
									else if(item.cropInfo.right > width){
										item.cropInfo.right = width;
										item.cropInfo.left = width - crW;
									}
									hh = height / slot.bottom;
								}
								else{
									item.cropInfo.left = 0;
									item.cropInfo.right = width;
									float crH = width / ff;
									item.cropInfo.top = dd - crH / 2;
									item.cropInfo.bottom = item.cropInfo.top + crH;

									if(item.cropInfo.top < 0){
										item.cropInfo.top = 0;
										item.cropInfo.bottom = crH;
									}
									else if(item.cropInfo.bottom > height){
										item.cropInfo.bottom = height;
										item.cropInfo.top = height - crH;
									}
									hh = width / slot.right;
								}

								item.rotation = slot.left - item.cropInfo.left / hh;
								item.translateY = slot.top - item.cropInfo.top / hh;
								float slotBottom = slot.top + slot.bottom;
								item.skew = BitmapNames.normalizeAndOffset(height, item.cropInfo.bottom, hh, slotBottom);
								float slotRight = slot.left + slot.right;
								item.translateX = BitmapNames.normalizeAndOffset(width, item.cropInfo.right, hh, slotRight);
								item.flipped = true;
								coverPage.items.set(i, item);
							}
						}
					}

					try {
						Bitmap bitmap = PageRenderer.renderPage(AiroMakeIxritraActivity.this, draft, AiroPortraitEditActivity.bookPages.get(number), AiroPortraitEditActivity.bookPages.get(0), 1.0f);
						File imgFile = new File(fileName);
						FileOutputStream fos = new FileOutputStream(imgFile);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.flush();
						fos.close();
						bitmap.recycle();
					} catch (Exception ex) {
						ex.printStackTrace();
						FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
						crashlytics.recordException(ex);
					}
					publishProgress(0, ++progress, total);
				}

				// A second loader is built with 11; the instance is not kept.
				new IxritraLoader(AiroMakeIxritraActivity.this, draft.pageSpacing, "11");
			}catch(Exception exx){
				exx.printStackTrace();
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				crashlytics.recordException(exx);
				return null;
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if(destroyed) return;

			// Shows the finished screen and a message dialog; what happens when it is dismissed is
			// left to ActivityDismissListener.
			for(int number = 0; number < photoMaskIds.length; number++){
				findViewById(photoMaskIds[number]).setVisibility(View.VISIBLE);
			}
			completed = true;
			findViewById(R.id.layoutCircleProgress).setVisibility(View.GONE);
			findViewById(R.id.layoutTitle).setVisibility(View.GONE);
			findViewById(R.id.layoutFinish).setVisibility(View.VISIBLE);

			((ImageView)findViewById(R.id.imageMsg)).setImageResource(R.drawable.white_circle_admiration_mark);

			((TextView)findViewById(R.id.txtMsg)).setText("포토북 구성이 완료되었습니다.\n주문 전 미리보기를 꼭 확인해주세요.");

			Dialog dialog = new MessageDialog(AiroMakeIxritraActivity.this, "얼굴 등 중요 부위가 잘리진 않는지\n미리보기를 꼭 확인해 주세요.\n");
			dialog.setOnDismissListener(new ActivityDismissListener(AiroMakeIxritraActivity.this));
			dialog.show(); //사진이 잘리지 않게 확인요청
		}
	}

	public class TitleMatchTask extends AsyncTask<Void, Void, Void>{
		@Override
		public void onPreExecute() {
		}

		@Override
		public Void doInBackground(Void... params) {
			// The builder supplies the categories and books for this product. groupedBooks is
			// rebuilt with one list per category, holding the books whose style equals the
			// category key, each stamped with the category's sort order.
			productBuilder = new IxritraBuilder(AiroMakeIxritraActivity.this, product);

			groupedBooks.clear();

			for(Category category : productBuilder.categories){
				ArrayList<BookItem> books = new ArrayList<BookItem>();
				for(BookItem book : productBuilder.bookItems){
					if(category.key.equals(book.style)){
						book.groupIndex = category.sortOrder;
						books.add(book);
					}
				}
				groupedBooks.add(books);
			}

			int length = 4096, index = -1;		//제목에서 가장 앞에 나오는 키워드의 위치와 그 책

			// Each book's keywords are split on spaces, with # removed. The book whose keyword
			// appears earliest in the title wins, and because of the strict comparison an earlier
			// book keeps a tie; 4096 just starts above any position. For the title summer beach, a
			// keyword beach at 7 loses to summer at 0.
			for(int i = 0; i < productBuilder.bookItems.size(); i++){
				BookItem test = productBuilder.bookItems.get(i);
				if(test.keywords != null && !test.keywords.isEmpty()){
					String[] keywords = test.keywords.split(" ");
					for(int j = 0; j < keywords.length; j++){
						String tag = keywords[j];
						if(tag.isEmpty()) continue;

						if(tag.contains("#")){
							tag = tag.replace("#", "");
						}
						String text = titleText;

						if(Pattern.matches("^[a-zA-Z]*$", text)){		//알파벳만 있으면 소문자로 비교
							text = text.toLowerCase();
						}
						// Case is folded only when a string is all ASCII letters, so a title with
						// a space or any other character is compared as typed.
						if(Pattern.matches("^[a-zA-Z]*$", tag)){
							tag = tag.toLowerCase();
						}

						if(text.contains(tag)){
							if(length > text.indexOf(tag)){
								index = i;
								length = text.indexOf(tag);
							}
						}
					}
				}
			}

			// With no match, newBook keeps the defaults from PageCountTask and its empty page
			// backgrounds, which LayoutLoadTask then fills from the server.
			if(index != -1){
				BookItem book = productBuilder.bookItems.get(index);
				newBook.title = book.title;
				newBook.style = book.style;
				newBook.theme = book.theme;
				newBook.keywords = book.keywords;

				ArrayList<String> backgrounds = new ArrayList<String>();
				for(int number = 0; number < book.backgroundItems.size(); number++){
					// From the chosen book, the size-matching cover sets the layout and background
					// of item 0, the prolog sets item 1 and the epilog the last item; when several
					// items match, the last one wins.
					if(book.backgroundItems.get(number).type.equals("cover") && ImageUtils.getSizeCode(product).equals(book.backgroundItems.get(number).sizeCode)){
						newBook.backgroundItems.get(0).layoutFile = book.backgroundItems.get(number).layoutFile;
						newBook.backgroundItems.get(0).backgroundFile = book.backgroundItems.get(number).backgroundFile;
					}
					if(book.backgroundItems.get(number).type.equals("prolog")){
						newBook.backgroundItems.get(1).backgroundFile = book.backgroundItems.get(number).backgroundFile;
					}
					if(book.backgroundItems.get(number).type.equals("page")){
						backgrounds.add(book.backgroundItems.get(number).backgroundFile);
					}
					if(book.backgroundItems.get(number).type.equals("epilog")){
						newBook.backgroundItems.get(newBook.backgroundItems.size() - 1).backgroundFile = book.backgroundItems.get(number).backgroundFile;
					}
				}

				// Inner pages 2 to size-2 take the book's page backgrounds in turn, starting over
				// when they run out, so three backgrounds over five pages give b0, b1, b2, b0, b1.
				// This needs at least one page background in the book.
				int count = 0;
				for(int number = 2; number < newBook.backgroundItems.size() - 1; number++){
					newBook.backgroundItems.get(number).backgroundFile = backgrounds.get(count);
					count++;
					if(count >= backgrounds.size()){
						count = 0;
					}
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if(destroyed) return;

			progressBar.setPercent(5);
			LayoutLoadTask task = new LayoutLoadTask();
			task.execute();
		}
	}

	public class PageGroupTask extends AsyncTask<Void, Void, Void>{
		@Override
		public void onPreExecute() {
		}

		@Override
		public Void doInBackground(Void... params) {
			// Starts at 1 because photo 0 is the cover photo.
			for(int i = 1; i < SelectedPhotos.selected.size(); i++){
				SortItem sort = new SortItem();
				sort.index = i;

				SelectedPhotos.SelectedPhoto selected = SelectedPhotos.selected.get(i);
				if(selected.sourceType == 0){
					PhotoStore.PhotoEntry entry = PhotoStore.getPhoto(selected.photoId);
					// Local photos fall back to dateText when label is null or empty. For
					// other sources, an empty label leaves category null.
					sort.category = entry.label == null || entry.label.isEmpty() ? entry.dateText : entry.label;
				}
				else{
					ImageSources.Photo photo = SelectedPhotos.sources.elementAt(selected.sourceType).photos.elementAt(selected.photoId.intValue());
					if(!photo.date.isEmpty()){
						sort.category = photo.date;
					}
				}
				sortedItems.add(sort);
			}
			Collections.sort(sortedItems, new SortItemComparator(this));	//같은 성격의 포토라벨을 한 페이지에 몰아주기

			// One empty group is created per half page.
			pageGroups.clear();
			for(int i = 0; i < halfPageCount; i++){
				ArrayList<SortItem> items = new ArrayList<SortItem>();
				pageGroups.add(items);
			}

			String label = sortedItems.get(sortedItems.size() - 1).category;		//페이지 시작
			int page = pageGroups.size() - 1;

			int number = sortedItems.size() - 1;
			// Walks the sorted list from its end and puts each run of one category at the front of
			// the current group. A new category moves on to the previous group, but never below
			// group 0, so surplus runs pile into group 0. Sorted A, A, B, C, C, C over three
			// groups gives [A, A], [B], [C, C, C]. The index is not decreased on a change, so the
			// same item is placed after the switch.
			while(number >= 0){
				if(sortedItems.get(number).category.equals(label)){
					pageGroups.get(page).add(0, sortedItems.get(number));		//page position 0번에 해당 photoitem을 삽입(결과적으로 같은 라벨의 아이템이 한 페이지에 담긴다)
				}
				else{
					label = sortedItems.get(number).category;
					if(page != 0){
						page--;
					}
					continue;
				}
				number--;
			}	//페이지 끝

			// The fixes below repeat until no group holds exactly one photo, and destroyed is
			// checked on each pass.
			boolean retry = true;
			int index;
			while(retry){
				if(destroyed) return null;

				// A single-photo group at 0 is moved into group 1. Anywhere else, group i-1 is
				// prepended to group i and every earlier group moves one place back, so the
				// emptied group ends up at 0: [A,A],[B],[C,C,C] becomes [],[A,A,B],[C,C,C].
				for(int i = pageGroups.size() - 1; i >= 0; i--){	//사진이 1장뿐인 페이지를 앞 페이지와 합친다
					if(pageGroups.get(i).size() == 1){
						if(i == 0){
							pageGroups.get(1).add(0, pageGroups.get(0).get(0));
							pageGroups.get(0).clear();
						}
						else{
							for(index = pageGroups.get(i - 1).size() - 1; index >= 0; index--){	//앞 페이지의 사진을 현재 페이지 앞쪽으로 옮긴다
								pageGroups.get(i).add(0, pageGroups.get(i - 1).get(index));		//맨 뒤부터 이동해야 사진순서가 망가지지 않는다
							}
							pageGroups.get(i - 1).clear();
						}
						for(int j = i - 2; j >= 0; j--){	//그 앞의 페이지들도 한 칸씩 뒤로 민다
							for(int q = pageGroups.get(j).size() - 1; q >= 0; q--){
								pageGroups.get(j + 1).add(0, pageGroups.get(j).get(q));
							}
							pageGroups.get(j).clear();
						}
					}
				}

				balancePageGroups(AiroMakeIxritraActivity.this, -1);

				// Runs only while group 0 holds more than five. For each oversized group i, the
				// first later pair of groups whose sizes add up to under six is found, the groups
				// between i and that pair's second group are merged into it, balancePageGroups
				// runs from i, and the excess of group i moves to the front of group i + 1.
				// Without such a pair, group i is left as it is.
				if(pageGroups.get(0).size() > 5){		//첫번째 페이지의 아이템 개체가 6개이상인 경우(아래로 밀어낸다)
					for(int i = 0; i < pageGroups.size(); i++){
						if(pageGroups.get(i).size() > 5){
							int insert = 0;
							boolean balance = false;
							for(index = i + 1; index < pageGroups.size() - 1; index++){
								for(int q = index + 1; q < pageGroups.size(); q++){
									int Alpha = pageGroups.get(index).size();
									if(Alpha + pageGroups.get(q).size() < 6){
										insert = q;		//두 페이지의 합이 6장 미만인 위치를 저장
										balance = true;
										break;
									}
								}
								if(balance) break;
							}
							if(balance){
								for(int q = insert - 1; q > i; q--){	//사이에 있는 페이지의 사진을 삽입페이지로 이동
									for(int j = pageGroups.get(q).size() - 1; j >= 0; j--){
										pageGroups.get(insert).add(0, pageGroups.get(q).get(j));
									}
									pageGroups.get(q).clear();
								}
								balancePageGroups(AiroMakeIxritraActivity.this, i);
								int count = pageGroups.get(i).size() - 5;	//5장을 넘는 만큼 다음 페이지로 넘긴다(1장만 넘치면 절반을 넘긴다)
								if(count == 1){
									count = pageGroups.get(i).size() / 2;
								}

								int next = i + 1;
								for(int q = 0; q < count; q++){
									// The overflow is taken from the end of group i and inserted
									// at the front of group i + 1, keeping photo order.
									pageGroups.get(next).add(0, pageGroups.get(i).get(pageGroups.get(i).size() - 1));
									pageGroups.get(i).remove(pageGroups.get(i).size() - 1);
								}
							}
						}
					}
				} //6장 이상인 페이지 처리

				// max ends at the last index holding the largest group, since >= lets later ties
				// win.
				int max = 0;
				boolean minus = false;
				for(int i = 0; i < pageGroups.size(); i++){
					if(pageGroups.get(i).size() == 0){
						minus = true;
					}

					if(pageGroups.get(i).size() >= pageGroups.get(max).size()){
						max = i;
					}
				}	//빈 페이지 여부와 사진이 가장 많은 페이지를 구한다

				// While a group is empty, the groups before max - 1 are folded toward the front
				// and half of group max moves to the end of group max - 1. From [],[A,A,B],[C,C,C]
				// with max 2 this gives [A,A,B],[C],[C,C]. The new single-photo group then sends
				// the outer loop round again, which ends at [A,A],[B,C],[C,C].
				while(minus){
					for(int i = 0; i < max - 1; i++){	//사진이 가장 많은 페이지 앞까지의 페이지들을 앞쪽으로 합친다
						for(int q = 0; q < pageGroups.get(i + 1).size(); q++){
							pageGroups.get(i).add(pageGroups.get(i + 1).get(q));
						}
						pageGroups.get(i + 1).clear();
					}

					int count = pageGroups.get(max).size() / 2;
					for(int i = 0; i < count; i++){
						pageGroups.get(max - 1).add(pageGroups.get(max).get(0));
						pageGroups.get(max).remove(0);
					}

					minus = false;
					for(int i = 0; i < pageGroups.size(); i++){
						if(pageGroups.get(i).size() == 0){
							minus = true;
						}

						if(pageGroups.get(i).size() >= pageGroups.get(max).size()){
							max = i;
						}
					}
				}	//빈 페이지가 없어질 때까지 사진을 분산시킨다

				retry = false;
				for(int i = 0; i < pageGroups.size(); i++){
					if(pageGroups.get(i).size() == 1){
						retry = true;
						break;
					}
				}	//사진이 1장인 페이지가 남아 있으면 다시 수행한다
			}

			// Counts the groups by size from 1 to 6 to build the layout query; sizes outside that
			// range are not counted.
			int count1 = 0;
			int count2 = 0;
			int count3 = 0;
			int count4 = 0;
			int count5 = 0;
			int count6 = 0;
			for(int i = 0; i < pageGroups.size(); i++){		//사진 수별 페이지 개수를 센다
				switch(pageGroups.get(i).size()){
					case 1: count1++; break;
					case 2: count2++; break;
					case 3: count3++; break;
					case 4: count4++; break;
					case 5: count5++; break;
					case 6: count6++; break;
				}
			}

			String path = String.format(resources.layoutFormat, count1, count2, count3, count4, count5, count6);
			
			try{
				// On success, the response's layout_data entries are sorted into six lists by
				// whichever key from lay1 to lay6 they carry, with .xml appended, so list n-1
				// holds the layouts for n photos. On failure nothing is added, and an empty
				// groupLayouts makes onPostExecute finish the activity.
				String json = FileDownloader.fetchJson(resources.serverUrl, path);
				if(json != null){
					JSONObject root = new JSONObject(json);
					String value = root.getString("result_msg");
					if(value.equals("success")){
						for(int i = 0; i < 6; i++){
							ArrayList<String> items = new ArrayList<String>();		//사진 수(1~6)별 레이아웃 목록

							resources.groupLayouts.add(items);
						}

						JSONArray list = root.getJSONArray("layout_data");		//layout xml 목록
						for(int i = 0; i < list.length(); i++){
							JSONObject object = list.getJSONObject(i);
							if(object.has("lay1")){
								resources.groupLayouts.get(0).add(object.getString("lay1") + ".xml");
							}
							else if(object.has("lay2")){
								resources.groupLayouts.get(1).add(object.getString("lay2") + ".xml");
							}
							else if(object.has("lay3")){
								resources.groupLayouts.get(2).add(object.getString("lay3") + ".xml");
							}
							else if(object.has("lay4")){
								resources.groupLayouts.get(3).add(object.getString("lay4") + ".xml");
							}
							else if(object.has("lay5")){
								resources.groupLayouts.get(4).add(object.getString("lay5") + ".xml");
							}
							else if(object.has("lay6")){
								resources.groupLayouts.get(5).add(object.getString("lay6") + ".xml");
							}
						}
					}
				}
			}
			catch(IOException ex){
				ex.printStackTrace();
			}
			catch(JSONException ex){
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if(destroyed) return;

			if(resources.groupLayouts.isEmpty()){
				destroyed = true;
				finish();
				return;
			}
			progressBar.setPercent(30);
			PageCountTask task = new PageCountTask();
			task.execute();
		}
	}

	/**
	 * index points into SelectedPhotos.selected; category is the label, date text or date that
	 * PageGroupTask groups by.
	 */
	public class SortItem{
		public int index;
		public String category;
	}

	public class LayoutLoadTask extends AsyncTask<Void, Integer, Void>{
		@Override
		public void onPreExecute() {
		}

		@Override
		public void onProgressUpdate(Integer[] values) {
			// Progress here fills only 5 to 10 percent.
			int percent = (values[1] * 5) / values[2];
			progressBar.setPercent(5 + percent);
		}

		@Override
		public Void doInBackground(Void... params) {
			// Asks for two background names per page group; the answer replaces backgroundNames
			// only on a success result.
			int backgroundCount = pageGroups.size() * 2;		//background 파일이름 정보 구성
			String query = resources.backgroundQuery + backgroundCount;
			try{
				String json = FileDownloader.fetchJson(resources.serverUrl, query);
				if(json != null){
					JSONObject root = new JSONObject(json);
					if(root.getString("result_msg").equals("success")){
						resources.backgroundNames.clear();
						JSONArray list = root.getJSONArray("background_data");
						for(int i = 0; i < list.length(); i++){
							JSONObject object = list.getJSONObject(i);
							resources.backgroundNames.add(object.getString("background"));
						}
					}
				}
			}
			catch(IOException ex){
				ex.printStackTrace();
			}
			catch(JSONException ex){
				ex.printStackTrace();
			}

			// Server backgrounds are used only when item 2 still has no background, that is when
			// TitleMatchTask found no book. Page item n takes name n - 2, so there must be at
			// least as many names as inner pages.
			if(newBook.backgroundItems.get(2).backgroundFile.isEmpty()){	//background list -> object에 삽입
				for(int number = 2; number < newBook.backgroundItems.size() - 1; number++){
					newBook.backgroundItems.get(number).backgroundFile = resources.backgroundNames.get(number - 2);
				}
			}

			// The draft takes the product, its product key, one copy, newBook as its cover design,
			// the theme and book title copied into note, memo and extraText, and the typed title.
			// draft.title therefore holds the user's text, while memo holds the book's title.
			draft = new IxriTraProject();
			draft.pageSpacing = product;
			draft.productCode = ImageUtils.getProductKey(product);
			draft.copies = 1;
			draft.coverDesign = newBook;
			draft.note = draft.coverDesign.theme;
			draft.memo = draft.coverDesign.title;
			draft.extraText = draft.note;
			draft.pageCount = SizeCalculator.computeSize(pageGroups, 2, 2);
			draft.currentIndex = 0;
			draft.setPaper(draft.currentIndex);
			draft.title = titleText;
			draft.hasCover = true;

			int total = newBook.backgroundItems.size();
			int progress = 0;

			String bgPath = StoragePaths.ixritraBackgroundDir;
			String layoutPath = StoragePaths.ixritraLayoutDir;
			ImageUtils.ensureDirectory(bgPath);
			// Every item's background is fetched when missing; only item 0, the cover, also gets
			// its layout here.
			for(int number = 0; number < newBook.backgroundItems.size(); number++){
				String name = newBook.backgroundItems.get(number).backgroundFile;
				File file = new File(PathUtils.join(bgPath, name));

				if(!name.isEmpty() && !file.exists()){
					FileDownloader.setContext(AiroMakeIxritraActivity.this);
					FileDownloader.download(bgPath, name, "https://app100.ixritra.example//download/ixritra_s8/background/" + name);
				}

				if(destroyed) return null;
				if(number == 0){
					name = newBook.backgroundItems.get(number).layoutFile;
					file = new File(PathUtils.join(layoutPath, name));

					if(!name.isEmpty() && !file.exists()){
						FileDownloader.setContext(AiroMakeIxritraActivity.this);
						FileDownloader.download(layoutPath, name, "https://app100.ixritra.example//download/ixritra_s8/layout/" + name);
					}
					if(destroyed) return null;
				}
				publishProgress(1, ++progress, total);
			}		//배경과 표지 레이아웃 다운로드

			draft.pageItemLists.clear();
			// One photo list per page: page 0 holds one photo, page 1 four, the page at
			// AiroPageLists.count(pageCount, 2, 2, 2) four for the epilog, and every other page as
			// many photos as its group, group i - 2.
			int max = AiroPageLists.count(draft.pageCount, 2, 2, 3);

			for(int i = 0; i < max; i++){
				ArrayList<PhotoItem> items = ListFactory.newList();

				int length = 0;
				if(i == 0){
					length = 1;
				}
				else if(i == 1){
					length = 4;
				}
				else if(i == AiroPageLists.count(draft.pageCount, 2, 2, 2)){
					length = 4;
				}
				else{
					length = pageGroups.get(i - 2).size();
				}

				for(int j = 0; j < length; j++){
					PhotoItem item = new PhotoItem();

					// A slot is filled from the first selected photo with a matching page and
					// slot. A slot with no match adds nothing, so a list can be shorter than
					// length. Photos from other sources take their path from the source's folder
					// plus the file name, and their rotation from the photo's own path.
					for(int index = 0; index < SelectedPhotos.selected.size(); index++){
						SelectedPhotos.SelectedPhoto selected = SelectedPhotos.selected.get(index);
						if(selected.page == i && selected.slot == j){
							if(selected.sourceType == 0){
								PhotoStore.PhotoEntry entry = PhotoStore.getPhoto(selected.photoId);
								item.id = entry.id;
								item.path = entry.path;
								item.orientation = FileDownloader.getRotation(entry.path);
								item.width = entry.width;
								item.height = entry.height;
							}
							else{
								ImageSources.Photo photo = SelectedPhotos.sources.elementAt(selected.sourceType).photos.get(selected.photoId.intValue());
								item.id = photo.id;
								item.path = StoragePaths.sharePlatformDirs[selected.sourceType] + photo.fileName;
								item.orientation = FileDownloader.getRotation(photo.path);
								item.width = photo.width;
								item.height = photo.height;
							}
							items.add(item);
							break;
						}
					}
				}
				draft.pageItemLists.add(items);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if(destroyed) return;

			progressBar.setPercent(10);
			PageListBuildTask task = new PageListBuildTask();
			task.execute();
		}

	}

	public class PageCountTaskHolder extends AsyncTask<Void, Void, Void>{
		@Override
		public void onPreExecute() {
		}

		@Override
		public Void doInBackground(Void... params) {
			// -1 marks failure. photoCount leaves out the cover photo, so 25 selected photos query
			// 24.
			int pageCount = -1;
			int photoCount = SelectedPhotos.selected.size() - 1;
			try{
				String json = FileDownloader.fetchJson(resources.serverUrl, resources.pageCountQuery + photoCount);
				if(json != null){
					JSONObject root = new JSONObject(json);
					if(root.getString("result_msg").equals("success")){
						pageCount = root.getInt("book_page");
					}
				}
			}
			catch(IOException ex){
				ex.printStackTrace();
			}
			catch(JSONException ex){
				ex.printStackTrace();
			}
			bookPageCount = pageCount;
			halfPageCount = bookPageCount / 2;
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if(destroyed) return;

			// A negative count finishes the activity; otherwise grouping starts at 20 percent.
			if(bookPageCount < 0){
				destroyed = true;
				finish();
			}
			else{
				progressBar.setPercent(20);
				PageGroupTask newTask = new PageGroupTask();
				newTask.execute();
			}
		}
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.txtTitleOk){
			EditText title = (EditText) findViewById(R.id.editTitle);
			// The title must be non-empty and at most 25 by ViewTextUtil.getTextLength. Each
			// failure shows a toast and leaves the screen as it is.
			if (title.getText().toString().isEmpty()) {
				Toast.makeText(this, "포토북의 제목을 입력해주세요.", Toast.LENGTH_SHORT).show();
				return;
			}

			if (ViewTextUtil.getTextLength((EditText) findViewById(R.id.editTitle)) > 25) {
				Toast.makeText(this, "최대 한글 25자/50byte까지 입력가능합니다.", Toast.LENGTH_SHORT).show();
				return;
			}

			titleText = ((EditText) findViewById(R.id.editTitle)).getText().toString();

			for(int number = 0; number < photoMaskIds.length; number++){	//포토객체 프레임(마스크) 감추기
				findViewById(photoMaskIds[number]).setVisibility(View.GONE);
			}

			InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);	//키보드 감추기
			manager.hideSoftInputFromWindow(((EditText)findViewById(R.id.editTitle)).getWindowToken(), 0);

			findViewById(R.id.layoutCircleProgress).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutTitle).setVisibility(View.GONE);

			findViewById(R.id.layoutCircleCenter).setVisibility(View.VISIBLE);
			progressBar.setPercent(0);
			((ImageView) findViewById(R.id.imageRobot)).setBackgroundColor(Color.parseColor("#35365A"));
			((ImageView) findViewById(R.id.imageRobot)).setImageResource(R.drawable.airo_background_icon);

			TextView msg = (TextView) findViewById(R.id.txtAiroMsg);
			msg.setText("아이로가 제목에 어울리는 배경을\n그려 넣고 있습니다.");

			((ImageView) findViewById(R.id.imageMsg)).setImageResource(R.drawable.white_triangle_warning);
			((TextView) findViewById(R.id.txtMsg)).setText("완료될 때까지 앱을 종료하거나\n네트워크를 중단하지 마십시오");

			// TitleMatchTask starts the second chain. completed is cleared and both handlers are
			// posted again, restarting the loops that stopped when PhotoAssignTask set completed.
			TitleMatchTask task = new TitleMatchTask();
			task.execute();

			completed = false;
			messageHandler.sendEmptyMessageDelayed(0, 2000);
			slideshowHandler.sendEmptyMessageDelayed(0, 2000);
		}
	}

	@Override
	public void onBackPressed() {		//AIRO 생성중 back key action
		Dialog dialog = new ExitConfirmDialog(this, "포토북 만들기를 취소하고\n메인으로 이동하시겠습니까?");
		// Only a confirmed dialog clears the shared selection, sets destroyed so running tasks
		// stop at their next check, and closes the screen; any other dismissal leaves the work
		// running.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(((ExitConfirmDialog)dialog).confirmed){
					SelectedPhotos.selected.clear();
					destroyed = true;
					finish();
					overridePendingTransition(0, 0);
				}
			}			
		});
		dialog.show();
	}

	@Override
	public void onDestroy() {
		// destroyed is set before teardown so that pending handler messages and running tasks
		// return at their next check; the face detector is released last.
		destroyed = true;
		super.onDestroy();
		faceDetector.release();
	}
}
