/*
 * Runs the settings step of an ID-photo print order: it loads a layout template with its
 * backgrounds and icons, builds the list of chosen images, renders a preview, lets the user swap
 * or edit a photo and pick finish and retouching, then saves the order to the cart. onCreate reads
 * the intent extras, may show a guide, then starts DownloadResourcesTask. That task's
 * onPostExecute fills photos, either from the stored order or from SelectedPhotos, and chains into
 * PreviewTask. Picker and editor results replace entries in photos and rerun PreviewTask.
 * checkAndSave runs SaveImageTask, which writes the cart row and a PNG thumbnail.
 */
package fenralix.app.pelredor.id;

import app.norvevex.FormatConverter;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import data.CachePathResolver;

import app.aluminum.util.LayoutHelper;
import app.aluminum.util.ViewTextUtil;

import app.book.model.BookInfo;
import app.book.model.BookLayout;
import app.book.model.CartItem2;
import app.book.model.ContentItem2;
import model.IconInfo;
import app.book.model.ImageSources;
import app.book.model.PriceInfo2;
import app.book.model.SelectedPhotos;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.PageSwitcher;
import app.storage.StoragePaths;

import app.upload.ConfirmDialog2;
import app.upload.DialogResult;
import app.upload.GuideDialog;
import app.upload.MessageDialog;
import app.upload.PaperSettingDialog;
import app.upload.SaveProgressDialog;

import photo.db.UploadSession;

import fenralix.app.CartActivity;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.pelredor.PhotoStore;

import app.mivavex.page.ImageItem;
import items.OrderErrorListener;

/*
증명사진 인화 - 설정화면 담당
메시지 출력, 사진 확인, 용지/보정 선택 담당
 */

public class PhotoSettingActivity extends PhotoActivity implements View.OnClickListener, PageSwitcher.PageChangeListener {
    /**
     * Static, so every instance shares it; this class only reads it, passing it to saveCartItem
     * when saving.
     */
    public static CartItem2 userSession = null;
    public ContentItem2 photoData;    //선택된 탬플릿
    public BookLayout template;
    /**
     * Whole list is replaced by the stored order's items when orderId > 0; entries are replaced in
     * place at selectedIndex after picking or editing.
     */
    public ArrayList<ImageItem> photos = new ArrayList<ImageItem>(); //선택된 이미지 배열
    /**
     * Zero means a new order; a positive value means an existing cart entry. SaveImageTask
     * overwrites it with the id returned by saveCartItem, so later saves reuse it.
     */
    public long orderId = 0;   //장바구니 번호

    //옵션
    public int glossy = 1;	//0=무광, 1=유광
    public int retouch = 0; //0=보정안함, 1=보정함

    /**
     * Read from the intent and passed on both to saveCartItem and back to the product selection
     * screen.
     */
    public int productCode = 0;
    /**
     * Written only by updatePrice and stored with the cart item on save.
     */
    public int price = 0;
    /**
     * Position in photos that a picker or editor result replaces; -1 means nothing chosen, and
     * single-photo products force it to 0 before use.
     */
    public int selectedIndex = -1;
    /**
     * Number of photos the product needs; checkAndSave compares photos.size() with it, and
     * PreviewTask adds clickable slot overlays only when it is not 1.
     */
    public int imageCount = 1;
    public ImageView photoView;
    /**
     * Preview pixels per template unit, set by PreviewTask to place the slot overlays.
     */
    public float scaleX = 0;
    public float scaleY = 0;
    public RelativeLayout imageFrame;
    /**
     * Toggle state for the slot overlays: selectedSlot is the highlighted child index or -1, and
     * slotSelected tells whether that child is currently drawn highlighted.
     */
    public boolean slotSelected = false;
    public int selectedSlot = -1;
    /**
     * Created only when the first-run guide is shown; showPage dereferences it.
     */
    public GuideDialog guideDialog;

    /**
     * Each overlay's tag must hold its slot index as a String. Tapping a new slot resets the
     * toggle, and the loop then highlights only that child. Tapping the same slot again clears it:
     * tap slot 2 gives highlight and selectedSlot 2, and a second tap on 2 restores the plain
     * border and sets selectedSlot to -1.
     */
    public View.OnClickListener slotClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            int i = Integer.parseInt((String) v.getTag());
            if (i != selectedSlot) {
                slotSelected = false;
                selectedSlot = i;
                selectedIndex = 1;

            }

            // Every other child gets the plain border, so at most one slot is highlighted.
            for (int x=0; x<imageFrame.getChildCount();x++) {
                View childView = imageFrame.getChildAt(x);
                if (x== selectedSlot) {
                    if (!slotSelected) {
                        childView.setBackgroundResource(R.drawable.border_red_select_h);
                        slotSelected = true;
                    } else {
                        childView.setBackgroundResource(R.drawable.border_red_select);
                        slotSelected = false;
                        selectedSlot = -1;
                    }
                } else {
                    childView.setBackgroundResource(R.drawable.border_red_select);
                }
            }
        }
    };



    /**
     * Non-OK results are ignored. Request 10 is the editor (btnBottomEdit) and 11 is the picker
     * (openPhotoSelect); both replace the item at selectedIndex. Request 12 rebuilds the whole
     * list from SelectedPhotos. Each branch that changes photos reruns PreviewTask.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode != RESULT_OK)
            return;

        if(requestCode == 10) {
            ImageItem item = (ImageItem)data.getSerializableExtra("key_param1");
            if(item != null) {
                photos.set(selectedIndex, item);
                new PreviewTask().execute();

            }
        } else if(requestCode == 11) {
            //사진 변경
            try {
                ImageItem item = (ImageItem)data.getSerializableExtra("SelFile");
                if (item == null)
                    return;

                // Same preparation as buildPhotoList: the new image is sized to the template's
                // first frame before it enters the list.
                item.prepare();
                item.setSize(template.frames.get(0).width, template.frames.get(0).height);
                photos.set(selectedIndex, item);
                new PreviewTask().execute();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

        } else if(requestCode == 12) {
            // An empty selection keeps the current list instead of clearing it.
            if(SelectedPhotos.selected == null || SelectedPhotos.selected.size() < 1)
                return;

            buildPhotoList();
            new PreviewTask().execute();
        }
    }

    /**
     * Converts every SelectedPhotos entry, in order, into a prepared ImageItem sized to the first
     * template frame. It needs template to be loaded, so it only runs after DownloadResourcesTask.
     * PhotoStore is loaded on demand when its list is empty.
     */
    public final void buildPhotoList() {
        photos.clear();
        if(PhotoStore.photos == null || PhotoStore.photos.size() < 1) {
            PhotoStore.loadPhotos(this);
        }
        
        for(int i = 0; i < SelectedPhotos.selected.size(); ++i) {
            SelectedPhotos.SelectedPhoto s = SelectedPhotos.selected.get(i);
            ImageItem item = new ImageItem();
            long photoId;
            // Source type 0 is looked up by id in PhotoStore; any other type indexes both
            // SelectedPhotos.sources and StoragePaths.sharePlatformDirs.
            if (s.sourceType == 0) {
                PhotoStore.PhotoEntry e = PhotoStore.getPhoto(s.photoId);
                if(e.path != null)
                    item.path = e.path;
                photoId = e.id;
            } else {
                ImageSources sc2 = SelectedPhotos.sources.elementAt(s.sourceType);
                // For non-zero sources photoId is used as a position in that source's photo
                // vector, not as an id.
                ImageSources.Photo p = sc2.photos.elementAt(s.photoId.intValue());
                String filePath = StoragePaths.sharePlatformDirs[s.sourceType] + p.fileName;
                if(filePath != null)
                    item.path = filePath;
                photoId = p.id;
            }

            item.photoId = photoId;
            item.prepare();
            // Every item takes frame 0's size, so the template must have at least one frame.
            item.setSize(template.frames.get(0).width, template.frames.get(0).height);
            photos.add(item);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_id_photo_settng);
        imageFrame = (RelativeLayout)findViewById(R.id.reImageFrame);
        orderId = getIntent().getLongExtra("key_param1", 0);
        productCode = getIntent().getIntExtra("key_param2", 0);
        photoData = (ContentItem2)getIntent().getSerializableExtra("key_param3");
        glossy = getIntent().getIntExtra("key_param4", 1);
        retouch = getIntent().getIntExtra("key_param5", 0);
        if(photoData == null) {
            Toast.makeText(this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        photoView = (ImageView)findViewById(R.id.ivPhoto);
        findViewById(R.id.btnBottomPreview).setOnClickListener(this);
        findViewById(R.id.btnBottomEdit).setOnClickListener(this);
        findViewById(R.id.btnBottomNext).setOnClickListener(this);
        findViewById(R.id.imgChangeSetting).setOnClickListener(this);

        ImageView ivCS = (ImageView)findViewById(R.id.imgChangeSetting);
        ivCS.setVisibility(View.VISIBLE);
        //최초 실행시 가이드 보여지게
        boolean guide=false;
        SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
        // The flag defaults to true and is not written in this class, so the guide appears
        // whenever the flag is unset or true.
        guide = prefs.getBoolean("fenralix_id_guide", true);
        if( guide ) {
            guideDialog = new GuideDialog(this, photoData.bookSize);
            // The download starts only after the guide closes, so the loader does not appear over
            // the guide.
            guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    new DownloadResourcesTask().execute();
                }
            });
            guideDialog.show();
        } else {    // 아니면 다운로드
            new DownloadResourcesTask().execute();
        }
    }

    @Override
    public void onTrimMemory (int level) {
        // When the UI is hidden and auto-save is on (default true), it runs the same path as the
        // Next button. With a full photo list this saves to the cart; otherwise it shows the
        // confirm dialog.
        if(level == android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Boolean isAutoSave = getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("edit_auto_save_check", true);

            if (isAutoSave) // 자동 저장(임시저장) 설정이 되어있는경우만..
                checkAndSave();
        }
    }

    @Override
    public void onBackPressed() {
        // An existing cart entry returns to the cart without animation. A new order returns to
        // product selection with the product code and content item, plus key_param1 set to true.
        if(orderId > 0) {
            Intent nextI = new Intent(PhotoSettingActivity.this, CartActivity.class);
            startActivity(nextI);
            finish();
            overridePendingTransition(0,0);

        } else{
            Intent intent = new Intent(PhotoSettingActivity.this,ProductIDSelectActivity.class);
            intent.putExtra("key_param1", true);
            intent.putExtra("key_param2", productCode);
            intent.putExtra("key_param3", photoData);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnNext:
            case R.id.btnBottomNext:
                checkAndSave();
                break;
            case R.id.btnBack:
                onBackPressed();
                break;
            // The dialog starts from the current options. On dismiss its flags are written back as
            // 0 or 1, and updatePrice refreshes the label and price.
            case R.id.imgChangeSetting: //하단 인화설정 버튼 눌렀을때
                boolean isRetouch,isGlossy;
                isRetouch = retouch > 0;
                isGlossy = glossy > 0;
                final PaperSettingDialog paperDialog = new PaperSettingDialog(this,isRetouch,isGlossy);
                paperDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(paperDialog.glossy) {
                            glossy = 1;
                        } else {
                            glossy = 0;
                        }
                        if(paperDialog.correction) {
                            retouch = 1;
                        } else {
                            retouch = 0;
                        }
                        updatePrice(PhotoSettingActivity.this);
                    }
                });
                paperDialog.show();
                break;

            case R.id.btnBottomPreview: //하단 변경하기 버튼
                // Single-photo products always change photo 0; multi-photo products require a
                // selected index first.
                if(imageCount != 1) {
                    if(selectedIndex < 0 || selectedIndex > imageCount) {
                        Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                else
                    selectedIndex = 0;

                openPhotoSelect();
                break;

            case R.id.btnBottomEdit: {//사진편집

                // Editing needs a loaded template and at least one photo. The chosen item is sent
                // to the editor, and its result comes back as request 10.
                if(template == null)
                    return;

                if(photos == null || photos.size() < 1) {
                    return;
                }

                if(imageCount != 1) {
                    if(selectedIndex < 0 || selectedIndex > imageCount) {
                        Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else
                    selectedIndex = 0;


                Intent intent = new Intent(this, PhotoEditActivity.class);
                intent.putExtra("key_param1", photos.get(selectedIndex));

                startActivityForResult(intent, 10);
            }
            break;
        }
    }

    /**
     * Clears the shared selection before opening the picker so that only new picks come back. The
     * extras carry the photo count, change mode, a 200x300 minimum size and product type 0; the
     * result arrives as request 11.
     */
    public final void openPhotoSelect() {
        SelectedPhotos.selected.clear();


        Intent i = new Intent(PhotoSettingActivity.this,SelectMainActivity.class);

        i.putExtra("IMG_COUNT",imageCount);
        i.putExtra("CHANGE_PHOTO",true);
        i.putExtra("MIN_WIDTH",200);
        i.putExtra("MIN_HEIGHT",300);
        i.putExtra("TYPE_PRODUCT",0);
        startActivityForResult(i, 11);
    }

    public final void checkAndSave() {

        // Saves only when the list holds exactly imageCount photos. For example, with imageCount 1
        // and an empty list it shows the confirm dialog instead.
        if(photos.size() == imageCount) {
            new SaveImageTask().execute();
        } else {
            final ConfirmDialog2 dialog = new ConfirmDialog2(PhotoSettingActivity.this);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Confirming only closes the dialog; any other dismissal reopens the picker.
                    if(((ConfirmDialog2)dialog).confirmed)
                        return;

                    openPhotoSelect();
                }
            });
            dialog.show();

        }
    }

    //DownloadResourcesTask 초기화과정.. 서버접속해서 관련된 ID사진, 배경을 다운 받는다.
    public class DownloadResourcesTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // photoLoader belongs to the parent activity and is shown only if it exists.
            if(photoLoader != null)
                photoLoader.show();

        }
        @Override
        public Void doInBackground(Void... params) {
            try {
                String xml = CachePathResolver.readContent(photoData.xmlUrl);
                FileDownloader.download(photoData.xmlUrl, xml);
                template = new BookLayout(xml);
                // The count is fixed at one photo here, whatever the template holds.
                imageCount = 1;
                if (imageCount == 0) //기본적으로 한장을 선택할수 있게한다.
                    imageCount = 1;

                // Backgrounds are downloaded on every run, unlike icons, which are checked for a
                // cached file first.
                for (int i = 0; i < template.backgrounds.size(); ++i) {
                    BookLayout.BackgroundEntry bg = template.backgrounds.get(i);

                    FileDownloader.setContext(PhotoSettingActivity.this);
                    String url = String.format("%s%s%s%s", "https://files.example//download/idphoto/", photoData.path, "/background/", bg.fileName);
                    FileDownloader.download(url, bg.resolvePath(0));
                }

                //가이드 아이콘 목록(아이콘 prefix) 다운받기
                FileDownloader.setContext(PhotoSettingActivity.this);
                String xml2 = CachePathResolver.readContent("https://files.example//download/idphoto/icon/icon.xml");
                FileDownloader.setContext(PhotoSettingActivity.this);
                FileDownloader.download("https://files.example//download/idphoto/icon/icon.xml", xml2);
                ArrayList<IconInfo> iconList = CachePathResolver.loadIconEntries(PhotoSettingActivity.this); //아이콘 정보(파일명+PREFIX) 불러오기

                // Linear search of the icon list for each template icon, stopping at the first
                // name match.
                for (int i = 0; i < template.icons.size(); ++i) {
                    BookLayout.IconEntry icon = template.icons.get(i);

                    IconInfo iE = null;
                    for (int j = 0; j < iconList.size(); j++) {
                        if (icon.fileName.equals(iconList.get(j).fileName)) {
                            iE = iconList.get(j);
                            break;
                        }
                    }
                    // An icon missing from the list gets an empty prefix; a listed icon with a
                    // null prefix keeps the prefix it already had.
                    if (iE == null) {
                        System.out.println("등록되지 않은 아이콘이 있습니다.");
                        icon.prefix = ""; //못찾으면 prefix 비움
                    } else if (iE.prefix != null) {
                        icon.prefix = iE.prefix;
                    }

                    // Resolved after the prefix is assigned above.
                    String cachedImagePath = icon.resolvePath(0);

                    if (!FileDownloader.fileExists(cachedImagePath)) {
                        FileDownloader.setContext(PhotoSettingActivity.this);
                        // Icons are fetched from the same background folder as the backgrounds.
                        String url = String.format("%s%s%s%s", "https://files.example//download/idphoto/", photoData.path, "/background/", icon.fileName);
                        FileDownloader.download(url, icon.resolvePath(0));
                    }
                }

            } catch(Exception e) {
                e.printStackTrace();
            } catch(OutOfMemoryError e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void _void) {
            super.onPostExecute(_void);
            PhotoSettingActivity.updatePrice(PhotoSettingActivity.this); //금액 책정(할인가격선택)
            if(template == null) {
                if(photoLoader != null)
                    photoLoader.dismiss();
                Toast.makeText(PhotoSettingActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
                return;
            }

            if(orderId > 0) { //제품을 임시저장후 들어왔을때 다시 받는다.

                    UploadSession session = new UploadSession(PhotoSettingActivity.this);
                    session.open();
                    photos.clear();
                    // The list is replaced by the session's own list, so the clear above only
                    // empties the old one.
                    photos = session.loadImageItems(orderId);

                    session.database.close();

                // The shared selection is emptied; a stored order's photos come only from the
                // session.
                SelectedPhotos.selected.clear();

                for(ImageItem item : photos) {
                    // At the first item that fails isValid, a message is shown whose dismiss
                    // listener handles the order error. The loop stops there, leaving later items
                    // unprepared, but the preview below still runs.
                    if(!item.isValid()) {
                        final MessageDialog messageDialog = new MessageDialog(PhotoSettingActivity.this,
                                "증명사진인화에 사용할 이미지가 삭제되었거나 이동되어 증명사진을 사용하실수 없습니다.\n장바구니에 있는 증명사진을 삭제하시고 새롭게 편집해 주십시오.");
                        messageDialog.setOnDismissListener(new OrderErrorListener(PhotoSettingActivity.this));
                        messageDialog.show();
                        break;
                    }

                    item.prepare();

                }
            } else { //신규주문일경우
                buildPhotoList();   // make photos list from SelectedPhotos.photos
            }
            new PreviewTask().execute();
        }
    }

    /**
     * Renders page 0 of the template with the current photos into one bitmap, then sizes the
     * preview to it and, for multi-photo products, overlays one tappable view per frame.
     */
    public class PreviewTask extends AsyncTask<Void, Void, Void> {
        public Bitmap previewBitmap = null;
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if(photoLoader != null)
                photoLoader.show();


        }
        @Override
        public Void doInBackground(Void... params) {
            try {

                previewBitmap = ImageUtils.renderBook(0, template, photos);

            } catch (Exception e) {
                e.printStackTrace();
            } catch(OutOfMemoryError e) {
                e.printStackTrace();
                // doInBackground runs off the UI thread, so the toast is posted through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                Toast.makeText(PhotoSettingActivity.this, "메모리 부족으로 인해 상품을 생성하지 못했습니다.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }

        @Override
        public void onPostExecute(Void _void) {
            super.onPostExecute(_void);
            if(photoLoader != null)
                photoLoader.dismiss();

            // A null bitmap clears the image, and the view keeps its old size.
            photoView.setImageBitmap(previewBitmap);
            if(previewBitmap != null) {
                // The height follows the bitmap's aspect ratio at the view's current width. For
                // example, width 600 and a 1200x1600 bitmap give ad 0.75 and height 800; the
                // overlay frame gets the same size.
                ViewGroup.LayoutParams op1= photoView.getLayoutParams();
                op1.width = photoView.getWidth();
                float ad = ((float)previewBitmap.getWidth()) / ((float)previewBitmap.getHeight());
                op1.height = (int)(op1.width / ad);
                photoView.setLayoutParams(op1);

                ViewGroup.LayoutParams op2 = imageFrame.getLayoutParams();
                op2.width = op1.width;
                op2.height = op1.height;
                imageFrame.setLayoutParams(op2);
                // Template coordinates times these factors give preview pixels; for example,
                // pageWidth 1200 shown at 600 px gives scaleX 0.5.
                scaleX = (float) op1.width / template.pageWidth;
                scaleY = op1.height / template.pageHeight;
                if(imageCount != 1) {
                    // Each frame's template rectangle is scaled into margins and size. For
                    // example, x 100 with scaleX 0.5 gives leftMargin 50.
                    for(int i = 0; i<template.frames.size(); i++) {
                        BookLayout.FrameEntry mFrame = template.frames.get(i);

                        float targetWidth =  mFrame.width;
                        float targetHeight =  mFrame.height;
                        float p3 = mFrame.x*scaleX;
                        float p4 = mFrame.y*scaleY;
                        targetWidth*=scaleX;
                        targetHeight*=scaleY;

                        ImageView ll= new ImageView(PhotoSettingActivity.this);
                        // The view is added before its params are read, because a view created in
                        // code has no layout params until a parent gives it defaults.
                        imageFrame.addView(ll);

                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ll.getLayoutParams();
                        lp.width=(int)(targetWidth);
                        lp.height=(int)(targetHeight);
                        lp.leftMargin = (int)(p3);
                        lp.topMargin = (int)(p4);

                        LayoutHelper.applyLayoutParams(ll, lp, i);

                        ll.setOnClickListener(slotClickListener);
                    }
                }
            }
        }
    }

    /**
     * Writes the cart record through UploadSession and keeps the returned id in orderId. It then
     * renders the page, limits its longest side to 800 and writes it as a PNG at the path for that
     * order. A rendering or file error is printed after the record is already stored.
     */
    public class SaveImageTask extends AsyncTask<Void, Void, Void> {
        public final PhotoSettingActivity activity = PhotoSettingActivity.this;
        public SaveProgressDialog progressDialog=null;
        @Override
        public void onPreExecute() {
            super.onPreExecute();

            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = new SaveProgressDialog(PhotoSettingActivity.this);
            // Not cancelable, so the dialog cannot be dismissed while the save runs.
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
        @Override
        public Void doInBackground(Void... params) {
            UploadSession session = new UploadSession(PhotoSettingActivity.this);
            session.open();

            BookInfo book = new BookInfo();
            orderId = session.saveCartItem(PhotoSettingActivity.this, userSession, orderId, 0, productCode, glossy, retouch, photoData, book, photos, price);
            session.database.close();

            try {
                Bitmap bitmap = ImageUtils.renderBook(0, template, photos);
                // Only bitmaps larger than 800 on the longest side are scaled; for example,
                // 1200x1600 is passed to scaleBitmap with limit 800.
                if(Math.max(bitmap.getWidth(), bitmap.getHeight()) > 800)
                    bitmap = FileDownloader.scaleBitmap(bitmap, 800);

                File file = new File(ImageUtils.outputPath(orderId));
                // An existing file for this order is removed so the new thumbnail replaces it.
                if(file.exists())
                    file.delete();

                FileOutputStream out = new FileOutputStream(file);
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void _void) {
            super.onPostExecute(_void);
            progressDialog.dismiss();
            progressDialog=null;

            if(!isCancelled()) {
                DialogResult dw = new DialogResult(PhotoSettingActivity.this, "장바구니에 저장이 완료되었습니다");
                dw.show();
                dw.setOnDismissListener(new PhotoSettingDismissListener(this));
            }
        }
    }

    @Override
    public void showPage(int pageIndex) {
        guideDialog.currentPage = pageIndex;
        if(pageIndex == 0) {
            ImageView imageShow= (ImageView) guideDialog.findViewById(R.id.imagePage1);
            imageShow.setImageResource(R.drawable.icon_purple1_circle);
            imageShow = (ImageView) guideDialog.findViewById(R.id.imagePage2);
            imageShow.setImageResource(R.drawable.icon_purple1_border_circle);
            TextView tetxShow;
            tetxShow = (TextView) guideDialog.findViewById(R.id.txtClose);
            tetxShow.setVisibility(android.view.View.GONE);
            tetxShow = (TextView) guideDialog.findViewById(R.id.txtOk);
            LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams) tetxShow.getLayoutParams();
            mlp.leftMargin = 0;
            tetxShow.setLayoutParams(mlp);
            tetxShow.setText("다음");
        } else {
            ImageView imageShow= (ImageView) guideDialog.findViewById(R.id.imagePage1);
            imageShow.setImageResource(R.drawable.icon_purple1_border_circle);
            imageShow = (ImageView) guideDialog.findViewById(R.id.imagePage2);
            imageShow.setImageResource(R.drawable.icon_purple1_circle);
            TextView tetxShow;
            tetxShow = (TextView) guideDialog.findViewById(R.id.txtClose);
            tetxShow.setVisibility(android.view.View.VISIBLE);
            LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams) tetxShow.getLayoutParams();
            mlp.rightMargin = FileDownloader.dpToPx(guideDialog.context, 3.0F);
            tetxShow.setLayoutParams(mlp);
            tetxShow = (TextView) guideDialog.findViewById(R.id.txtOk);
            mlp = (LinearLayout.LayoutParams) tetxShow.getLayoutParams();
            mlp.leftMargin = FileDownloader.dpToPx(guideDialog.context, 3.0F);
            tetxShow.setLayoutParams(mlp);
            tetxShow.setText("닫기");
        }

    }

    /**
     * Builds the option label from glossy and retouch, for example "glossy / retouch" or "matte /
     * no retouch", and creates a "#,##0" number format. It then looks up the price for the
     * content's size, using id_1 when the size is null or the lookup throws. The event price
     * applies when a specific other package is installed, otherwise the discount price. The value
     * is truncated into price (12500.7 becomes 12500) and shown with a won suffix.
     */
    public static void updatePrice(PhotoSettingActivity context) {
        String productName = context.glossy == 1? "유광" : "무광";
        productName += context.retouch == 1? " / 보정" : " / 보정안함";

        TextView tvProductInfoName = (TextView)context.findViewById(R.id.tvProductName);
        DecimalFormat format = ViewTextUtil.setTextAndCreateFormat(tvProductInfoName, productName, "#,##0");

        String bookSize = context.photoData.bookSize;
        if ( bookSize == null )
            bookSize = "id_1";

        PriceInfo2 priceInfo = null;
        try {
            priceInfo = CachePathResolver.getPriceInfo(context, bookSize);
        } catch (Exception e) {
            priceInfo = CachePathResolver.getPriceInfo(context, "id_1");
        }

        // 해당 앱이 설치되어 있으면 이벤트 가격 적용
        boolean installed = true;
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // selects the discount price.
            context.getPackageManager().getPackageInfo("com.abyz.ezphoto", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        double discountVal;
        if(installed){
            discountVal = priceInfo.eventPrice;
        } else {
            discountVal = priceInfo.discountPrice;
        }
        context.price = (int)discountVal;
        TextView tvPrice = (TextView) context.findViewById(R.id.tvPrice);
        tvPrice.setText(FormatConverter.formatAndAppend(format, discountVal, new StringBuilder(), "원"));
    }


}
