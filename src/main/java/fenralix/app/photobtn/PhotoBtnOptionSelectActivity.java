/*
 * Shows a chosen photo-button design with its thumbnail, name, size and price, and lets the user
 * pick an option that reprices it. Both the make and next buttons run SaveAndOpenTask. The task
 * caches the design's theme archive on disk in the background and parses it into an IxriTraLayout
 * carrying the chosen option. On the UI thread it then hands the layout and design to
 * SinglePageSelectImageActivity. checkedNumber is shared by the option dialog, the price lookup
 * and the task.
 */
package fenralix.app.photobtn;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import helper.ProductHelper;
import pathutil.PathUtil;

import java.io.File;
import java.text.DecimalFormat;

import app.book.model.IxriTraLayout;
import app.book.model.SelectedPhotos;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;
import fenralix.app.general.SinglePageSelectImageActivity;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import dialogs.PaperSettingDialog;

import util.Constants;
import app.storage.FileUtils;
import util.Utils;
import app.norvevex.FormatConverter;

public class PhotoBtnOptionSelectActivity extends PhotoActivity implements View.OnClickListener {
	public IxriTraLayout photobtn;
    public BookItem currentDesign;
    public final static int DES_CG_GROUP_PHOTO_BTN=0;
    /**
     * Index of the chosen option in optionNames, also passed to PathUtil.getPrice and stored on
     * the layout; it starts at the first option.
     */
    public int checkedNumber=0;
    public String[] optionNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_btn_option_select);

        Intent i = getIntent();
        // The design arrives as a serializable extra; the code below assumes it is present and has
        // at least one design file.
        currentDesign=(BookItem)i.getSerializableExtra("designInfo");

        findViewById(R.id.btnMake).setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.txtOption).setOnClickListener(this);
        RequestCreator imgDownloader = Picasso.with(this).load(currentDesign.designFiles.get(0).thumbnailUrl);
        imgDownloader.transform(transformation);
        imgDownloader.into((ImageView)findViewById(R.id.imgDesign), null);

        ((TextView)findViewById(R.id.txtDesign)).setText(currentDesign.name);
        ((TextView)findViewById(R.id.txtSize)).setText(currentDesign.sizeLabel);

        // Designs whose sizeType is "대형" get a third option; every other size gets only the first
        // two entries of Constants.photoBtnOptions.
        if(currentDesign.sizeType.equals("대형")) {
            optionNames=new String[3];
        } else {
            optionNames=new String[2];
        }
        optionNames[0]=Constants.photoBtnOptions[0];
        optionNames[1]=Constants.photoBtnOptions[1];
        if(currentDesign.sizeType.equals("대형")) {
            optionNames[2]= Constants.photoBtnOptions[2];
        }
        // The price depends on the design code and the option index, so it is looked up again
        // whenever the option changes. With the #,##0 pattern, a price of 12000 is shown as 12,000
        // followed by the suffix 원.
        currentDesign.price=PathUtil.getPrice(this, currentDesign.designCode, checkedNumber);
        DecimalFormat df = new DecimalFormat("#,##0");
        ((TextView)findViewById(R.id.txtDiscountPrice)).setText(FormatConverter.formatAndAppend(df, currentDesign.price, new StringBuilder(), "원"));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnMake:
                new SaveAndOpenTask().execute();
                break;
            case R.id.btnBack:
                // Opens the design list again and then runs the normal back handling.
                Intent intent = new Intent(this,PhotoBtnDesignSelectActivity.class);
                startActivity(intent);
                onBackPressed();
                break;
            case R.id.btnNext:
                new SaveAndOpenTask().execute();
                break;
            case R.id.txtOption:
                // The dialog opens with the current option checked; its result is read only in the
                // dismiss listener attached right after show.
                final PaperSettingDialog optionDialog=new PaperSettingDialog(this, optionNames, checkedNumber);
                optionDialog.title="옵션 선택";
                optionDialog.show();
                optionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // A cancelled dialog changes nothing; on confirm, checkedNumber, the
                        // option label and the shown price are updated together.
                        if(((PaperSettingDialog)dialog).confirmed){
                            checkedNumber=((PaperSettingDialog)dialog).selectedPaper;
                            ((TextView)findViewById(R.id.txtOption)).setText(optionNames[checkedNumber]);
                            currentDesign.price=PathUtil.getPrice(PhotoBtnOptionSelectActivity.this, currentDesign.designCode, checkedNumber);
                            DecimalFormat df = new DecimalFormat("#,##0");
                            ((TextView)findViewById(R.id.txtDiscountPrice)).setText(FormatConverter.formatAndAppend(df, currentDesign.price, new StringBuilder(), "원"));
                        }
                    }
                });
                break;
        }
    }

    public class SaveAndOpenTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if(photoLoader != null) photoLoader.show();
        }

        @Override
        public Void doInBackground(Void... params) {
        	try {
                // 테마 파일 로컬에 캐시하기
        		SharedPreferences pref = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = pref.edit();
				// Preference key per category and design, holding the theme version last saved; a
				// missing key reads as 0.
				String soggueKey = currentDesign.categoryCode + "_" + currentDesign.designCode;
                String srcPath = ProductHelper.getLocalPath(currentDesign.designFiles.get(0).archiveUrl);
                File srcDir = new File(srcPath);
                // The archive is fetched again when the local directory is missing or the design's
                // version is newer than the stored one. For example, stored 3 and version 4
                // deletes the old files and re-saves; stored 4, version 4 and a missing directory
                // re-saves without deleting.
                if (srcDir.exists() == false || currentDesign.version > pref.getInt(soggueKey, 0)) {
					if (currentDesign.version > pref.getInt(soggueKey, 0)) {
						// On a version bump, the old layout is parsed first so each background and
						// icon file it lists can be removed before the new archive is written.
						photobtn = new IxriTraLayout(srcPath,PhotoBtnOptionSelectActivity.this);
                    	for (int i = 0; i < photobtn.backgrounds.size(); i++) {
        	        		IxriTraLayout.IxriTraBackground backpage = photobtn.backgrounds.get(i);
                            File deleteFile = new File(backpage.getFilePath());
                            if(deleteFile.exists()) deleteFile.delete();
                	    }
                    	for (int j = 0; j < photobtn.icons.size(); j++) {
                    	    IxriTraLayout.IxriTraIcon frontpage = photobtn.icons.get(j);
                    	    File deleteFile = new File(frontpage.getFilePath());
                    	    if(deleteFile.exists()) deleteFile.delete();
                    	}
                    }
                    FileUtils.saveTheme(currentDesign.designFiles.get(0).archiveUrl, srcPath);
					prefEditor.putInt(soggueKey, currentDesign.version);
					prefEditor.commit();
                }

                photobtn = new IxriTraLayout(srcPath,PhotoBtnOptionSelectActivity.this);
				photobtn.option = checkedNumber;
            } catch(Exception e) {
                e.printStackTrace();
                photobtn = null;
            } catch(OutOfMemoryError e) {
            	e.printStackTrace();
                photobtn = null;
            }
            return null;
        }

        @Override
        public void onPostExecute(Void info) {
            super.onPostExecute(info);
            if(photoLoader != null) photoLoader.dismiss();
            // The loader is dismissed before this check, so a failed load still hides it and
            // leaves the user on this screen.
            if(photobtn == null) return;
            // Earlier photo selections are cleared before the new flow starts, and the design is
            // attached so the next screen receives it with the layout.
            SelectedPhotos.selected.clear();

	        photobtn.bookState = currentDesign;

	        Intent nextIntent = new Intent(PhotoBtnOptionSelectActivity.this, SinglePageSelectImageActivity.class);
	        nextIntent.putExtra("product_name", "photobtn");
	        nextIntent.putExtra("photobtn", photobtn);
	        startActivity(nextIntent);
	        finish();

        }
    }

    // 도안 전체화면으로 보여지게 하는 transformation
    public Transformation transformation = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            // Scales the thumbnail to the screen width minus 20dp, keeping the aspect ratio. With
            // a 1080-pixel screen and 20dp at 60 pixels, a 500x700 source becomes 1020x1428.
            int targetWidth = getWindowManager().getDefaultDisplay().getWidth()- Utils.dpToPx(PhotoBtnOptionSelectActivity.this, 20.0F);
            int targetHeight = (int) ((float) targetWidth / source.getWidth() * source.getHeight());
            Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
            // The source is recycled only when a new bitmap was made, since the returned bitmap
            // must stay usable.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "transformation desiredWidth";
        }
    };
}
