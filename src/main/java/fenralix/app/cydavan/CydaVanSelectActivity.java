/*
 * Lets the user pick a phone model and a case design from two catalogs, hard (type 1) and bumper
 * (type 2), shown as a swipeable gallery of sample pictures with prices. onCreate clears the image
 * loader caches, wires the clicks and starts LoadCatalogTask. That task fills the image list,
 * downloads missing sample pictures and loads the per-type phone and case lists on a background
 * thread. It then picks the starting indexes on the UI thread, from intent extras or from
 * defaults. caseType, phoneIndex and caseIndex are shared state read by every selection method, so
 * caseType must be set before indexes are looked up. Next opens a photo picker, and its OK result
 * opens the photo setting screen.
 */
package fenralix.app.cydavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.book.model.CaseDetail;
import app.book.model.CaseInfo;
import app.book.model.ProductOption;
import app.book.model.SelectedPhotos;

import app.cydavan.CydaVanUpdater;

import ui.CoverAdapter;
import app.cydavan.ui.CoverImage;
import ui.GalleryItemListener;

import app.storage.FileDownloader;
import app.storage.StoragePaths;

import java.text.DecimalFormat;
import java.util.ArrayList;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.pelredor.id.SelectMainDuplicationActivity;
import fenralix.app.utils.OneFlingGallery;

public class CydaVanSelectActivity extends  PhotoActivity implements View.OnClickListener{
	/**
	 * Fallback position returned by the finder methods when nothing matches.
	 */
	public static final int DEFAULT_INDEX = 0;
	/**
	 * Chooses which pair of phone and case lists every method reads; switchTab and onPostExecute
	 * may change it back when the target lists are empty.
	 */
	public int caseType = 1; //1:하드, 2:범퍼
	
	public com.nostra13.universalimageloader.core.ImageLoader cacheManager = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	public OneFlingGallery gallery;	
	
	public TextView phoneNameView;
	public TextView caseNameView;
	public String[] phoneNamesHard;
	public String[] phoneNamesBumper;
	public String[] caseNamesHard;
	public String[] caseNamesBumper;
	/**
	 * Position in hardPhones or bumperPhones for the current caseType; reused unchanged only when
	 * the catalogs line up, otherwise remapped by switchTab.
	 */
	public int phoneIndex = 0;
	/**
	 * Position in the current case list, which is also the gallery position and the index into the
	 * current case name array.
	 */
	public int caseIndex = 0;
	
	public ArrayList<ProductOption> hardPhones = new ArrayList<ProductOption>();
	public ArrayList<CaseInfo> hardCases = new ArrayList<CaseInfo>();
	public ArrayList<ProductOption> bumperPhones = new ArrayList<ProductOption>();
	public ArrayList<CaseInfo> bumperCases = new ArrayList<CaseInfo>();
	
	/**
	 * Every CoverImage from the image list, matched later by exact phoneSize and caseId.
	 */
	public ArrayList<CoverImage> caseInfos = new ArrayList<CoverImage>();
	/**
	 * Backing list of the adapter; refreshGallery clears and refills this same list so the adapter
	 * sees the change.
	 */
	public ArrayList<CoverImage> photoItems = new ArrayList<CoverImage>();
	
	/**
	 * Created on the first refreshGallery call and reused afterwards.
	 */
	public CoverAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.cydavan_select);

		// 메모리 캐시와 디스크 캐시를 비운다
		cacheManager.clearMemoryCache();
		cacheManager.clearDiskCache();
		
		findViewById(R.id.btnTabHard).setOnClickListener(this);
		findViewById(R.id.btnTabBumper).setOnClickListener(this);

		gallery = (OneFlingGallery)findViewById(R.id.gallery);
		gallery.setAlwaysDrawnWithCacheEnabled(true);

		//control
		phoneNameView = (TextView)findViewById(R.id.txtSelPhone);
		caseNameView = (TextView)findViewById(R.id.txtSelCase);
		phoneNameView.setOnClickListener(this);
		caseNameView.setOnClickListener(this);
		
		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		
		gallery.setOnItemSelectedListener(new GalleryItemListener(this));
		
		// The lists stay empty until onPostExecute runs, so selection methods must not be called
		// before then.
		new LoadCatalogTask().execute();
	}

	@Override
	public void onBackPressed() {
		restartMainHome(5);
	}
	
	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder;
		switch (v.getId()) {
		case R.id.btnTabHard :
		{
			// Tapping the active tab does nothing; with saveIndex false the current selection is
			// mapped onto the other catalog.
			if(caseType != 1) {
				caseType = 1;
				switchTab(caseType, false);
			}
			break;
		}
		case R.id.btnTabBumper :
		{
			if(caseType != 2) {
				caseType = 2;
				switchTab(caseType, false);
			}
			break;
		}
		case R.id.txtSelPhone :
		{	
			builder = new AlertDialog.Builder(this);
			builder.setTitle("스마트폰 케이스 기종 선택");
			// Items are the name arrays filled by loadCatalogData; the chosen position goes to
			// selectPhone.
			builder.setItems(caseType == 1 ? phoneNamesHard : phoneNamesBumper, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int index) {
					selectPhone(index);
				}
			});
			builder.create().show();
			break;
		}
		case R.id.txtSelCase :
		{
			builder = new AlertDialog.Builder(this);
			builder.setTitle("스마트폰 케이스 디자인 선택");
			// Only the gallery position changes here; the case label is not set in this handler.
			builder.setItems(caseType == 1 ? caseNamesHard : caseNamesBumper, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int index) {
					if(gallery != null) {
						gallery.setSelection(index);
					}
				}
			});
			builder.create().show();
			break;
		}
		case R.id.btnGoPrevPage: {
			// Stays within 0 and the last case name, so the buttons stop at either end.
			if(caseIndex > 0) {
				caseIndex--;
				setGallerySelection(caseIndex);
			}
			break;
		}
		case R.id.btnGoNextPage: {
			// These arrays come from buildCaseNameLabels, so their length equals the case list
			// size.
			String[] caseNames = caseType == 1 ? caseNamesHard : caseNamesBumper;
			if(caseIndex < caseNames.length - 1) {
				caseIndex++;
				setGallerySelection(caseIndex);
			}
			break;
		}
		case R.id.btnBack: {
			restartMainHome(5);
			break;
		}
		case R.id.btnNext: {
			
			// The shared selection is emptied so the picker starts with nothing chosen.
			SelectedPhotos.selected.clear();
			int photoCount = 0;
			String phoneSize = null;
			String caseId = null;
			Intent intent = new Intent(CydaVanSelectActivity.this, SelectMainDuplicationActivity.class);
			
			if(caseType == 1) {
				ProductOption phoneInfo = hardPhones.get(phoneIndex);
				CaseInfo info = hardCases.get(caseIndex);
				phoneSize = phoneInfo.size;
				caseId = info.id;
				CaseDetail detail = new CaseDetail(phoneSize, caseId);
				// The number of photos the chosen case needs, taken from CaseDetail for this size
				// and id and passed as IMG_COUNT.
				photoCount = detail.photos.size();
				
				
			} else if(caseType == 2){
				ProductOption phoneInfo = bumperPhones.get(phoneIndex);
				CaseInfo info = bumperCases.get(caseIndex);
				phoneSize = phoneInfo.size;
				caseId = info.id;
				CaseDetail detail = new CaseDetail(phoneSize, caseId);
				photoCount = detail.photos.size();
				
			}

			intent.putExtra("IMG_COUNT", photoCount);
			intent.putExtra("CHANGE_PHOTO", false);
			intent.putExtra("MIN_WIDTH", 370);
			intent.putExtra("MIN_HEIGHT", 760);
			intent.putExtra("ALLOW_LOW", false);
			// Request code 10 is the one onActivityResult acts on.
			startActivityForResult(intent, 10);
			break;
		}
		default:
		break;
		}
	}
	
    /**
     * Stores the index, shows the struck-through list price and the discounted price, and then
     * sets the phone label. It then rebuilds the case titles and the gallery for that phone. The
     * prices are read with the raw index before the label step clamps phoneIndex.
     */
    public final void selectPhone(int index) {
    	phoneIndex = index;
    	
    	String sPrice;
    	String dPrice;
    	
		if(caseType == 1) {
			sPrice = hardPhones.get(index).sellingPrice;
			dPrice = hardPhones.get(phoneIndex).discountPrice;
		} else {
			sPrice = bumperPhones.get(index).sellingPrice;
			dPrice = bumperPhones.get(phoneIndex).discountPrice;
		}
		
		// The pattern groups thousands; for example 12900 becomes "12,900", shown as "12,900원".
		DecimalFormat df = new DecimalFormat("#,##0");
		double saleInPrice = 0;
		double purchInPrice = 0;
		
		// A null or unparsable price leaves 0, and the raw text is then shown instead, for example
		// "abc" shows as "abc원"; a price of "0" also shows as "0원".
		try {
			saleInPrice = Double.parseDouble(sPrice.trim());
		}
		catch (Exception e) {}
		try {
			purchInPrice = Double.parseDouble(dPrice.trim());
		}
		catch (Exception e) {}
		
		TextView txtOrigPrice = (TextView)findViewById(R.id.txtOriginalPrice);
		txtOrigPrice.setText(saleInPrice != 0 ? df.format(saleInPrice) + "원" : sPrice + "원");
		txtOrigPrice.setPaintFlags(txtOrigPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		((TextView)findViewById(R.id.txtSellingPrice)).setText(purchInPrice != 0 ? "→" + df.format(purchInPrice) + "원" : "→" + dPrice + "원");
		
		//phone care text
		if(caseType == 1) {
			// An index past the name array falls back to the first phone.
			if(phoneIndex >= phoneNamesHard.length) {
				phoneIndex = 0;
			}
			phoneNameView.setText(phoneNamesHard[phoneIndex]);
		} else if(caseType == 2) {
			if(phoneIndex >= phoneNamesBumper.length) {
				phoneIndex = 0;
			}
			phoneNameView.setText(phoneNamesBumper[phoneIndex]);
		} else {
			return;
		}
		
		// Case titles depend on the phone size, so they are rebuilt before the gallery is
		// refilled.
		buildCaseNameLabels();
		refreshGallery();
	}
	
	/**
	 * Stores the index, falling back to 0 past the end, and shows its title; it does not move the
	 * gallery.
	 */
	public final void selectCase(int index) {
		caseIndex = index;
		if(caseType == 1) {			
			if(index >= caseNamesHard.length) {
				caseIndex = 0;
			}
			caseNameView.setText(caseNamesHard[caseIndex]);
		} else if(caseType == 2) {			
			if(index >= caseNamesBumper.length) {
				caseIndex = 0;
			}
			caseNameView.setText(caseNamesBumper[caseIndex]);
		} else {
			return;
		}
	}
	
	public final void setGallerySelection(int caseIndex) {
		if(gallery != null) {
			gallery.setSelection(caseIndex);
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
 
        super.onActivityResult(requestCode, resultCode, data);
        
        // Cancelled or failed picker results leave this screen as it is.
        if(resultCode != Activity.RESULT_OK) return;
		
		String phoneSize = null;
		String caseId = null;

        
        if(requestCode == 10) {	
        	
        	if(caseType == 1) {
				ProductOption phoneInfo = hardPhones.get(phoneIndex);
				CaseInfo info = hardCases.get(caseIndex);
				phoneSize = phoneInfo.size;
				caseId = info.id;				
			} else if(caseType == 2){
				ProductOption phoneInfo = bumperPhones.get(phoneIndex);
				CaseInfo info = bumperCases.get(caseIndex);
				phoneSize = phoneInfo.size;
				caseId = info.id;				
			}
        	
        	// Without both a size and an id the screen stays open and nothing is started.
        	if(phoneSize == null || phoneSize.equals("") || caseId == null || caseId.equals("")) {
        		return;
        	}
        	
        	Intent intent = new Intent(CydaVanSelectActivity.this, CydaVanPhotoSettingActivity.class);
        	intent.putExtra("phoneSize", phoneSize);
        	intent.putExtra("caseId", caseId);
        	// caseType is sent as a long extra.
        	intent.putExtra("caseType", (long)caseType);
        	startActivity(intent);
        	// This screen is finished so it does not remain behind the photo setting screen.
        	finish();
        }
    }
    
	/**
	 * Callers set caseType to the target tab first, so the checks below read the target. When
	 * saveIndex is false the old tab's phone and case are mapped by substring match. Hard to
	 * bumper uses size and id as they are, and bumper to hard removes "_t" from the size and every
	 * "t" from the id. For example, "iphone6_t" becomes "iphone6" and case id "t105" becomes
	 * "105". An index out of range for the old lists returns before the tab visuals change.
	 */
	public void switchTab(int to, boolean saveIndex) {
		//saveIndex = true면 이전 탭의 선택을 새 탭의 인덱스로 옮기지 않는다.
		// An empty target catalog stops here, before the index mapping or the tab visuals, and
		// caseType goes back to the previous tab.
		if(caseType == 1 && (hardPhones.size() < 1 || hardCases.size() < 1)) {
			Toast.makeText(this, "하드케이스 정보가 없습니다.", Toast.LENGTH_SHORT).show();
			caseType = 2;
			return;
		}
		if(caseType == 2 && (bumperPhones.size() < 1 || bumperCases.size() < 1)) {
			Toast.makeText(this, "터프케이스 정보가 없습니다.", Toast.LENGTH_SHORT).show();
			caseType = 1;
			return;
		}
		if(!saveIndex) {
			if(caseType == 1) {
				if(bumperPhones.size() <= phoneIndex) {
					return;
				}
				if(bumperCases.size() <= caseIndex) {
					return;
				}
				ProductOption phoneInfo = bumperPhones.get(phoneIndex);
				CaseInfo info = bumperCases.get(caseIndex);			
				String phoneSizeBase = phoneInfo.size.replace("_t", "");
				phoneIndex = findPhoneIndex(hardPhones, phoneSizeBase);
				caseIndex = findCaseIndex(hardCases, info.id.replace("t", ""));
				
			} else if(caseType == 2){
				if(hardPhones.size() <= phoneIndex) {
					return;
				}
				if(hardCases.size() <= caseIndex) {
					return;
				}
				ProductOption phoneInfo = hardPhones.get(phoneIndex);
				CaseInfo info = hardCases.get(caseIndex);
				phoneIndex = findPhoneIndex(bumperPhones, phoneInfo.size);
				caseIndex = findCaseIndex(bumperCases, info.id);
			} else {
				return;
			}
		}
		
		// The tab visuals follow: the active tab is made unclickable and coloured, and the other
		// tab is made clickable.
		caseType = to;
		if(to == 1) {
			((TextView)findViewById(R.id.btnTabHard)).setClickable(false);
			((TextView)findViewById(R.id.btnTabBumper)).setClickable(true);
			((TextView)findViewById(R.id.btnTabHard)).setTextColor(Color.parseColor("#ff5014"));
			((TextView)findViewById(R.id.btnTabHard)).setBackgroundResource(R.drawable.tab_btn);
			((TextView)findViewById(R.id.btnTabBumper)).setBackgroundResource(R.drawable.tab_btn_h);
			((TextView)findViewById(R.id.btnTabBumper)).setTextColor(Color.parseColor("#313431"));
		} else {
			((TextView)findViewById(R.id.btnTabHard)).setClickable(true);
			((TextView)findViewById(R.id.btnTabBumper)).setClickable(false);
			((TextView)findViewById(R.id.btnTabHard)).setTextColor(Color.parseColor("#313431"));
			((TextView)findViewById(R.id.btnTabHard)).setBackgroundResource(R.drawable.tab_btn_h);
			((TextView)findViewById(R.id.btnTabBumper)).setBackgroundResource(R.drawable.tab_btn);
			((TextView)findViewById(R.id.btnTabBumper)).setTextColor(Color.parseColor("#ff5014"));
		}

		// With saveIndex true the caller runs selectPhone and selectCase itself.
		if(!saveIndex) {
			selectPhone(phoneIndex);
			selectCase(caseIndex);
		}
    }
    
    /**
     * Returns the first phone whose size contains the given text, or 0 when none matches. For
     * example, "iphone6" also matches an earlier "iphone6plus".
     */
    public final int findPhoneIndex(ArrayList<ProductOption> phones, String phoneSize) {
    	for(int i=0; i<phones.size(); i++) {
			ProductOption info = phones.get(i);
			if(info.size.contains(phoneSize)) {
				return i;
			}
		}
		return 0;
	}
    
    /**
     * Picks the first phone in the current catalog whose name contains the given model text,
     * otherwise DEFAULT_INDEX.
     */
    public final int findDefaultPhoneIndex() {
    	if(caseType == 1) {
    		for(int i=0; i<hardPhones.size(); i++) {
    			ProductOption phoneInfo = hardPhones.get(i);
    			if(phoneInfo.name.contains("갤럭시S5")) {
    				return i;
    			}
    		}
    	} else {
    		for(int i=0; i<bumperPhones.size(); i++) {
    			ProductOption phoneInfo = bumperPhones.get(i);
    			if(phoneInfo.name.contains("갤럭시S5")) {
        			return i;
        		}
    		}
    	}
    	return DEFAULT_INDEX;
	}
    
    /**
     * Substring match on the case id; the first hit wins.
     */
    public final int findCaseIndex(ArrayList<CaseInfo> cases, String caseName) {
    	for(int i=0; i<cases.size(); i++) {
			CaseInfo info = cases.get(i);
			if(info.id.contains(caseName)) {
				return i;
			}
		}
		return DEFAULT_INDEX;
	}
    /**
     * Picks the first case in the current catalog whose label contains "1매", otherwise
     * DEFAULT_INDEX.
     */
    public final int findDefaultCaseIndex() {
    	if(caseType == 1) {
    		for(int i=0; i<hardCases.size(); i++) {
    			CaseInfo info = hardCases.get(i);
    			if(info.label.contains("1매")) {
    				return i;
    			}
    		}
    	} else {
    		for(int i=0; i<bumperCases.size(); i++) {
    			CaseInfo info = bumperCases.get(i);
    			if(info.label.contains("1매")) {
        			return i;
        		}
    		}
    	}
    	return DEFAULT_INDEX;
	}
    
    /**
     * Builds one gallery item per case of the current catalog for the chosen phone. When no image
     * record matches, an empty CoverImage and an empty path are used.
     */
    public final void refreshGallery() {
    	
    	photoItems.clear();
    	
		if(caseType == 1) {
			ProductOption phoneInfo = hardPhones.get(phoneIndex);
			for(CaseInfo info : hardCases) {												
				CoverImage item = new CoverImage();
				CoverImage caseInfo = findCaseInfo(phoneInfo.size, info.id);
				item.copyFrom(caseInfo, buildImagePath(phoneInfo.size, info.id));
				photoItems.add(item);
			}
		} else {
			ProductOption phoneInfo = bumperPhones.get(phoneIndex);
			for(CaseInfo info : bumperCases) {
				CoverImage item = new CoverImage();
				CoverImage caseInfo = findCaseInfo(phoneInfo.size, info.id);
				item.copyFrom(caseInfo, buildImagePath(phoneInfo.size, info.id));
				photoItems.add(item);
			}
		}

    	if(adapter ==  null) {
    		adapter = new CoverAdapter(this, photoItems);
    		gallery.setAdapter(adapter);
    	} else {
    		adapter.notifyDataSetChanged();
    	}
    	// Runs after the data change so the gallery shows the current case.
    	setGallerySelection(caseIndex);
    }
    
    /**
     * Builds the sample directory followed by the file name taken from imageName and then ".png",
     * for the first exact phone and case match. It returns "" when no record matches.
     */
    public final String buildImagePath(String phone, String caseId) {
		String imageName = "";
		for(CoverImage coverInfo : caseInfos) {
			if(coverInfo.phoneSize.equals(phone) && coverInfo.caseId.equals(caseId)) {
				imageName = coverInfo.imageName;
				return String.format("%s%s%s", StoragePaths.cydaVanSampleDir , FileDownloader.getFileName(imageName), ".png");
			}
		}
		return "";
	}

    /**
     * Never returns null, so callers can copy from the result directly.
     */
    public final CoverImage findCaseInfo(String phone, String caseId) {				//기종과 케이스에 맞는 CoverImage 정보를 찾는다.
		for(CoverImage coverInfo : caseInfos) {
			if(coverInfo.phoneSize.equals(phone) && coverInfo.caseId.equals(caseId)) {
				return coverInfo;
			}
		}
		return new CoverImage();
	}
    
    /**
     * Titles depend on the current phone's size, so phoneIndex must be valid for the current
     * catalog.
     */
    public final void buildCaseNameLabels() {
    	if(caseType == 1) {
    		caseNamesHard = new String[hardCases.size()];
    		for(int i=0; i<hardCases.size(); i++) {
    			caseNamesHard[i] = CydaVanUpdater.buildCaseTitle(this, 1, hardCases.get(i).id, hardPhones.get(phoneIndex).size);
    		}
    	} else if(caseType == 2){
    		caseNamesBumper = new String[bumperCases.size()];
    		for(int i=0; i<bumperCases.size(); i++) {
    			caseNamesBumper[i] = CydaVanUpdater.buildCaseTitle(this, 2, bumperCases.get(i).id, bumperPhones.get(phoneIndex).size);
    		}
    	}
    }
    
	/**
	 * Runs on the background thread and only appends, so a second call would duplicate every list.
	 * caseInfos is filled first because buildImagePath reads it to choose each download target.
	 */
	public static void loadCatalogData(CydaVanSelectActivity activity) {
    	
    	// 카탈로그 데이터 로딩
    	activity.caseInfos.addAll(CydaVanUpdater.loadImageList(activity)); 	//상품의 정보들(phoneName, caseId, imageName...)
    	// Each case picture the gallery shows (the image list names its address) is fetched once into the sample folder.
    	for (CoverImage image : activity.caseInfos) {
    		String path = activity.buildImagePath(image.phoneSize, image.caseId);
    		// A picture already on disk is not downloaded again.
    		if (!FileDownloader.fileExists(path)) FileDownloader.download(image.imageName, path);
    	}
    	activity.hardPhones.addAll(CydaVanUpdater.loadSavedCases(activity, 1));
    	activity.hardCases.addAll(CydaVanUpdater.loadCaseList(activity, 1));
    	activity.phoneNamesHard = new String[activity.hardPhones.size()];
    	for (int i = 0; i < activity.hardPhones.size(); i++) {
    		activity.phoneNamesHard[i] = activity.hardPhones.get(i).name; //하드 케이스의 상품 이름 추가
    	}
    	activity.bumperPhones.addAll(CydaVanUpdater.loadSavedCases(activity, 2));
    	activity.bumperCases.addAll(CydaVanUpdater.loadCaseList(activity, 2));
    	activity.phoneNamesBumper = new String[activity.bumperPhones.size()];
    	for (int i = 0; i < activity.bumperPhones.size(); i++) {
    		// Bumper names have "[터프]" removed before they are shown in the picker.
    		activity.phoneNamesBumper[i] = activity.bumperPhones.get(i).name.replace("[터프]","");
    	}

	}
	
	public class LoadCatalogTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		public Void doInBackground(Void... params) {
			// Any failure is swallowed, leaving partly filled lists for onPostExecute to check.
			try {
				loadCatalogData(CydaVanSelectActivity.this);
			} catch (Exception e) {}
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			//====================================item 값을 넘겨 받았을 경우================================		
			if(getIntent().getIntExtra("fromType", 0) > 0){ //인트 값을 넘겨 받았을 경우
				String phone = getIntent().getStringExtra("phoneSize"); 
				String cases = getIntent().getStringExtra("caseId");
					
				//phoneIndex찾는 부분, caseIndex찾는 부분을 caseType이 테이블을 결정하므로 caseType값을 먼저 찾아준다.
				caseType = getIntent().getIntExtra("caseType", 1);
					
				if (phone != null && cases != null) {
					phoneIndex = 0;
					if(caseType == 1) {
						for(int i=0; i<hardPhones.size(); i++) {
							ProductOption phoneInfo = hardPhones.get(i);
							if(phoneInfo.size.equals(phone)) {
								phoneIndex = i;
								break;
							}
						}
					} else {
						for(int i=0; i<bumperPhones.size(); i++) {
							ProductOption phoneInfo = bumperPhones.get(i);
							if(phoneInfo.size.equals(phone)) {
								phoneIndex = i;
								break;
							}
						}
					}
						
					//caseIndex찾는 부분		
					caseIndex = 0;
					if(caseType == 1) {
						for(int i=0; i<hardCases.size(); i++) {			
							CaseInfo info = hardCases.get(i);
							if(info.id.contains(cases)) {
								caseIndex = i;
								break;
							}
						}
					} else {
						for(int i=0; i<bumperCases.size(); i++) {
							CaseInfo info = bumperCases.get(i);
							if(info.id.contains(cases)) {
								caseIndex = i;
								break;
							}
						}
					}
				} else {							
					// Extras without both a size and an id fall back to the default choices for
					// the requested type.
					phoneIndex = findDefaultPhoneIndex();
					caseIndex = findDefaultCaseIndex();
				}
			
			} else { 
				caseType = getIntent().getIntExtra("caseType", 1);
				phoneIndex = findDefaultPhoneIndex();
				caseIndex = findDefaultCaseIndex();
			}
				
			// Only the hard lists and the image list are checked here. An empty bumper catalog
			// falls back to the hard tab below.
			if(hardPhones.size() < 1 || hardCases.size() < 1 ||caseInfos == null || caseInfos.size()<1) {
				Toast.makeText(CydaVanSelectActivity.this, "폰케이스 정보가 유효하지 않습니다.", 	Toast.LENGTH_SHORT).show();
				restartMainHome(5);
			} else {
				// The defaults are recomputed because caseType changed to the hard catalog.
				if(caseType == 2 && (bumperPhones.size() < 1 || bumperCases.size() < 1)) {
					Toast.makeText(CydaVanSelectActivity.this, "터프케이스 정보가 없습니다.", Toast.LENGTH_SHORT).show();
					caseType = 1;
					phoneIndex = findDefaultPhoneIndex();
					caseIndex = findDefaultCaseIndex();
				}
				// saveIndex true keeps the indexes chosen above and only sets the tab visuals.
				// selectPhone then builds the titles and the gallery before selectCase sets the
				// case label.
				switchTab(caseType, true);
				selectPhone(phoneIndex);
				selectCase(caseIndex);
			}
			
			if(findViewById(R.id.layoutLoading) != null) {
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			}
			// Stops the loading-icon loop by removing its pending message.
			loadingHandler2.removeMessages(0);
		}
	}
	
	// 로딩 아이콘을 표시하고 100ms 뒤에 다시 호출한다
	public Handler loadingHandler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Returning here without re-posting ends the loop.
			if (findViewById(R.id.imgLoading) == null)
				return;
			
			try {
				com.bumptech.glide.request.target.DrawableImageViewTarget target = new com.bumptech.glide.request.target.DrawableImageViewTarget((ImageView)findViewById(R.id.imgLoading));
				com.bumptech.glide.Glide.with(CydaVanSelectActivity.this).load(R.raw.loading_icon).into(target);
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			
			Log.e("LoadingImageHandler", "Cur Image index = " + 0);
			// Re-posts itself every 100 ms until onPostExecute removes message 0.
			loadingHandler2.sendEmptyMessageDelayed(0, 100);
		}
	};
}
