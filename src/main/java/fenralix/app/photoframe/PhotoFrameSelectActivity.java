package fenralix.app.photoframe;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.book.model.CartItem2;
import app.book.model.HeightMapFiles;
import app.book.model.ImageItem;
import app.book.model.ImageSources;
import app.book.model.ItemRecord;
import app.book.model.SelectedPhotos;

import app.cydavan.ImageUrls;
import app.cydavan.PhotoFrameLoader;
import app.photoframe.ui.PhotoFrameGalleryAdapter;
import app.storage.FileDownloader;
import app.storage.FileUtils;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import app.upload.DialogResult;
import app.upload.HelpDialog;
import app.upload.MessageDialog;
import app.upload.ProgressDialog;

import photo.db.UploadSession;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Vector;

import fenralix.app.PhotoActivity;
import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.utils.OneFlingGallery;

/**
 * Activity that is also the click listener for every button registered in onCreate, so all button
 * handling goes through the single onClick switch.
 */
public class PhotoFrameSelectActivity extends PhotoActivity implements View.OnClickListener
{

	// 액자 선택화면: 상단 겔러리에 선택한 사진을 넣은 액자들을 페지로 보여준다.
	// 라이브러리 이미지 id (flid), 0이면 사용자가 선택한 사진을 사용
	public static int frameLibraryId = 0;
    // 현재 액자유형과 사이즈에 맞는 액자 목록
    public static ArrayList<HeightMapFiles> frameList = null;
    /**
     * Pager with one page per entry of frameList; its selection listener keeps currentPage and
     * selectedFrame in step with the visible page.
     */
    public  OneFlingGallery gallery;
    // 액자에 넣을 사진의 정보 (파일경로, 회전, 위치, 잘라내기 정보 등)
    public  ImageItem photo = null;
    // 겔러리 페지별 비트맵, 액자 목록이 바뀔때마다 recycle하고 비워둔다
    public  Vector<Bitmap> bitmaps = new Vector<Bitmap>();
	// 겔러리에서 현재 선택된 페지
    public  int currentPage = 0;
    // 액자유형 - 0: 일반액자, 1: 매트액자
    public  int frameType = 0;
    // 액자 사이즈
    public  String printSize = "4x6";
	
	// 상단의 사이즈 선택칸, 액자 선택칸
	public  TextView sizeView, frameView;
    /**
     * Replaced by a new instance on every refreshFrameList, whereas onActivityResult and
     * FrameFileLoader keep it and only swap its bitmapLoader photo and notify it.
     */
    public  PhotoFrameGalleryAdapter adapter;
    // 액자 선택 다이얼로그에 보여줄 액자 이름들
    public  String[] frameNames;
    // 사이즈 선택 다이얼로그에 보여줄 사이즈 이름들
    public  String[] sizeNames;
    /**
     * Static cart record read by CartSaver; when an existing row is edited it is passed through
     * ImageUtils.loadCartInfo, and the returned record supplies the upload columns that are
     * written back.
     */
    public static CartItem2 cartItem;
    // 장바구니에서 진입한 경우의 CART_INFO.idx, 새로 담으면 0
	public  long cartId = 0;
	// 현재 선택된 액자 정보, 겔러리 페지를 넘길때 갱신됨
    public  HeightMapFiles selectedFrame = null;
    /**
     * Taken from the FRAME_TYPE extra; on the selected-photo path onCreate compares it with
     * frame_photo_make and frame_mat_make to pick the starting type, and any other value keeps
     * frameType 0 and printSize 4x6.
     */
    public  String frameSource = "frame_photo_make";
    // 액자가격에 라이브러리 이미지 가격을 더한 값
    public  int totalPrice = 0;
    // 사진 변경 화면에서 라이브러리 이미지를 선택한 경우
    public  boolean flidSelected = false;
    
    /**
     * Dispatches on the clicked view id; the size and frame dialogs change state only from their
     * own item listeners, after the user picks an entry.
     */
    public void onClick(View v)
	{
		switch (v.getId())
		{
		default:
			break;
			// 액자 목록을 다이얼로그로 보여주고, 선택한 액자로 겔러리를 이동
		case R.id.txtSelFrame:
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle("액자 선택");
            dialogBuilder.setItems(frameNames, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // frameNames is built from frameList in the same order, so the tapped item
                    // index is also a gallery position, and moving the selection lets the
                    // gallery's selection listener update selectedFrame and the price.
                    if (which < frameList.size())
                    {
                        gallery.setSelection(which);
                    }
                }
            });
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();

			break;
			// 사이즈 목록을 다이얼로그로 보여주고, 사진 해상도가 충분하면 사이즈를 바꾸어 액자 목록을 다시 만든다

        case R.id.txtSelSize:
            dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle("사이즈 선택");
            dialogBuilder.setItems(sizeNames, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    int type = frameType;
                    ImageItem localImg = photo;
                    int pW = photo.width;
                    int pH = photo.height;
                    // The sides are ordered so pW is the short side and pH the long one, which
                    // lets landscape and portrait photos be checked against the same short-by-long
                    // table.
                    if (pW > pH)
                    {
                        pW = photo.height;
                        pH = photo.width;
                    }

                    // 사이즈별로 필요한 최소 해상도 (짧은 변, 긴 변)
                    int[] pictureWidths = {400, 500, 600, 800, 1100, 1200, 1800};
                    int[] pictureHeights = {600, 700, 800, 1000, 1400, 1700, 2550};
                    int[] matWidths = {600, 800, 1100, 1200};
                    int[] matHeights = {800, 1000, 1400, 1700};

                    int pX, pY;
                    boolean sizeleg = true;
                    String newSize;

                    // which indexes sizeNames, which refreshFrameList took from sizeNamesInch for
                    // type 0 and sizeNamesShortInch for type 1, the same arrays read here for
                    // newSize, so the table row matches the label the user tapped.
                    if (type == 0)
                    {
                        pX = pictureWidths[which];
                        pY = pictureHeights[which];
                        newSize = StoragePaths.sizeNamesInch[which];
                    }
                    else
                    {
                        pX = matWidths[which];
                        pY = matHeights[which];
                        newSize = StoragePaths.sizeNamesShortInch[which];
                    }

                    // Both sides must reach the minimum: a 2000x3000 photo on the type 0 row
                    // needing 1800x2550 passes, while a 1000x1500 photo on a row needing 1100x1400
                    // fails because 1000 is under 1100, so the message shows and printSize stays.
                    if (!(pX <= pW && pY <= pH))
                    {
                        String message = "사진 해상도가 낮아 " + newSize + " 액자에 사용할수 없습니다.";
                        showMessageDialog(message);
                        sizeleg = false;
                    }
                    if (sizeleg)
                    {
                        if (type == 0)
                        {
                            // printSize holds the plain size name that refreshFrameList compares
                            // with each frame's baseName; the inch names only appear in the dialog
                            // and the message.
                            printSize = StoragePaths.sizeNames4x6[which];
                        }
                        else
                        {
                            printSize = StoragePaths.sizeNamesShort[which];
                        }
                        // The placement fields are zeroed before the list is rebuilt, so the photo
                        // is laid out afresh in frames of the new size instead of keeping the old
                        // offsets, zoom and crop.
                        localImg.selected = false;
                        localImg.offsetX = 0;
                        localImg.offsetY = 0;
                        localImg.rotation = 0;
                        localImg.zoom = 0;
                        localImg.cropX = 0;
                        localImg.cropY = 0;
                        localImg.cropWidth = 0;
                        localImg.cropHeight = 0;
                        refreshFrameList();
                    }
                }
            });

            dialogBuilder.create().show();
			break;
            // 일반액자/매트액자 탭 전환, 매트액자에 없는 작은 사이즈는 6x8로 바꾼다

        case R.id.btnSetFrameType0:
            this.frameType = 0;
            // refreshFrameList reads fancyFrames for type 0 and normalFrames for type 1 and keeps
            // printSize, so switching tabs shows the other list at the same size.
            refreshFrameList();
            break;
        case R.id.btnSetFrameType1:
            this.frameType = 1;
            if (printSize.equals("3x5") || printSize.equals("4x6") || printSize.equals("5x7"))
                printSize = "6x8";
            refreshFrameList();
            break;
        case R.id.btnGoPrevPage:
            if (this.currentPage > 0)
            {
                // Animated move; currentPage is not changed here but by the gallery's selection
                // listener once the new page is selected.
                gallery.setSelection(this.currentPage - 1, true);
            }
            break;
        case R.id.btnGoNextPage:
            // Before the frame list has loaded there is no next page.
            if (frameList != null && this.currentPage < frameList.size() - 1)
            {
                gallery.setSelection(this.currentPage + 1, true);
            }
            break;
        case R.id.btnBack:
            restartMainHome(2);
            break;
            // 사진을 다시 선택하기 위해 사진 선택화면으로 이동
        case R.id.btnChangeImageFile:
            // The shared selection is emptied before launching, so on return with request 11
            // onActivityResult reads the newly chosen photo from index 0, or returns early if
            // nothing was chosen.
            SelectedPhotos.selected.clear();
            Intent photoIntent = new Intent(this, PhotoFrameMainActivity.class);
            photoIntent.putExtra("ChangePhoto", true);
            startActivityForResult(photoIntent, 11);
            break;
            // 사진 위치 편집화면으로 이동, 편집한 사진정보는 결과로 돌려받는다
        case R.id.btnChangeImagePosition:
            Intent editIntent = new Intent(this, PhotoFramePhotoEditActivity.class);
            // The current placement and frame go to the editor; its result, request 10, brings the
            // edited ImageItem back under the same PHOTO_FILE key.
            editIntent.putExtra("PHOTO_FILE", photo);
            editIntent.putExtra("FRAME_INFO", selectedFrame);
            startActivityForResult(editIntent, 10);
            break;
            // 장바구니에 저장
        case R.id.btnSaveCart:
        case R.id.btnNext:
            // Both buttons save the same way; a new task object is needed each time because an
            // AsyncTask can be executed only once.
            new CartSaver().execute();
            break;
            // 선택한 액자의 상세보기 화면으로 이동
        case R.id.btnDetailView:
            Intent detailIntent = new Intent(this, PhotoFrameDetailViewActivity.class);
            detailIntent.putExtra("FRAME_TYPE", "PhotoFrame");
            detailIntent.putExtra("FRAME_INFO", selectedFrame);
            startActivity(detailIntent);
            break;
        }
    }
    // 장바구니에서 진입한 경우 저장된 사진과 액자정보를 불러오고,
    // 라이브러리 이미지인 경우 이미지 파일을 받아오며, 그 외에는 선택한 사진으로 액자 목록을 만든다.
    public void onCreate(Bundle olddata)
    {
        SharedPreferences preferences;

        super.onCreate(olddata);
        setContentView(R.layout.photoframe_select);

        // Only the selected-photo path below reads frameSource; the cart path takes the type from
        // the saved frame, and the library path keeps the default.
        if (getIntent().hasExtra("FRAME_TYPE"))
        {
            this.frameSource = getIntent().getStringExtra("FRAME_TYPE");
        }
        getIntent().getBooleanExtra("fromcart", false);

        gallery = (OneFlingGallery) findViewById(R.id.gallery);
        gallery.setAlwaysDrawnWithCacheEnabled(true);
        sizeView = (TextView) findViewById(R.id.txtSelSize);
        frameView = (TextView) findViewById(R.id.txtSelFrame);
        sizeView.setOnClickListener(this);
        frameView.setOnClickListener(this);

        ImageView imgLoading = (ImageView) findViewById(R.id.imgLoading);
        com.bumptech.glide.request.target.DrawableImageViewTarget imageViewTarget = new com.bumptech.glide.request.target.DrawableImageViewTarget(imgLoading);
        com.bumptech.glide.Glide.with(this).load(R.raw.loading_icon).into(imageViewTarget);

        findViewById(R.id.btnSetFrameType0).setOnClickListener(this);
        findViewById(R.id.btnSetFrameType1).setOnClickListener(this);
        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnChangeImageFile).setOnClickListener(this);
        findViewById(R.id.btnChangeImagePosition).setOnClickListener(this);
        findViewById(R.id.btnSaveCart).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnDetailView).setOnClickListener(this);

        preferences = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        // The guide shows while this flag is true, which is also its default, so a first launch
        // shows it; it is turned off only when the dialog is dismissed with its checked flag set.
        if (preferences.getBoolean("HELP_FRMAE_GUIDE", true))
        {
            HelpDialog help = new HelpDialog(this);
            help.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                public void onDismiss(DialogInterface dialog)
                {
                    if (((HelpDialog) dialog).checked)
                    {
                        SharedPreferences pref_temp = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref_temp.edit();
                        editor.putBoolean("HELP_FRMAE_GUIDE", false);
                        editor.commit();
                    }
                }
            });
            help.show();
        }

        // Each page change, whether by fling or by the arrow buttons, lands here; currentPage and
        // selectedFrame then name the visible frame for updatePriceInfo, the position editor and
        // CartSaver.
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                currentPage = position;
                selectedFrame = frameList.get(position);
                updatePriceInfo();
                gallery.clearDisappearingChildren();
                gallery.clearAnimation();
                // Both arrows are shown first, then the one at an end of the list is hidden, so on
                // page 0 only the previous arrow disappears.
                findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
                findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
                if (currentPage == 0)
                    findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
                else if (currentPage == frameList.size() - 1)
                    findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
            }

            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        cartId = getIntent().getLongExtra("cartidx", 0);
        frameLibraryId = getIntent().getIntExtra("flid", 0);

        // The entry path is chosen in this order: a cartidx extra above 0 wins, then an flid extra
        // above 0, then the first photo in SelectedPhotos.
        if (cartId > 0)
        {
            // 장바구니에서 수정하기로 진입한 경우, 저장된 사진정보를 불러온다
            UploadSession uploadSession = new UploadSession(this);
            uploadSession.open();
            // Restores the photo saved for this cart row, including its placement; the session's
            // database is closed right after the read.
            photo = uploadSession.loadPhoto(cartId);
            uploadSession.database.close();

            // Returning here starts no loader, so frameList stays unset; the dismiss listener
            // sends the user back to the cart and finishes this screen.
            if (!photo.fileExists())
            {
                MessageDialog msg = new MessageDialog(this, "액자에 사용할 이미지가 삭제되었거나 이동되어 액자사진를 사용하실수 없습니다.\n장바구니에 있는 액자를 삭제하시고 새롭게 편집해 주십시오.");
                msg.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    public void onDismiss(DialogInterface dialog)
                    {
                        Intent i = new Intent(PhotoFrameSelectActivity.this, CartActivity.class);
                        startActivity(i);
                        finish();
                        overridePendingTransition(0, 0);
                    }
                });
                msg.show();
                return;
            }
            photo.loadImageSize();
            // The frameid extra, defaulting to 1, is matched against frame index first in
            // fancyFrames, which keeps frameType 0, and then in normalFrames, which sets frameType
            // 1.
            int tempId = getIntent().getIntExtra("frameid", 1);
            for (HeightMapFiles frameItem : PhotoFrameLoader.fancyFrames)
            {
                if (frameItem.index == tempId)
                {
                    selectedFrame = frameItem;
                    break;
                }
            }
            if (selectedFrame == null)
            {
                for (HeightMapFiles frmeItem : PhotoFrameLoader.normalFrames)
                {
                    if (frmeItem.index == tempId)
                    {
                        selectedFrame = frmeItem;
                        frameType = 1;
                        break;
                    }
                }
            }
            // Using the frame's baseName as printSize makes refreshFrameList filter to this
            // frame's size, and its variant match then reopens the gallery on this frame.
            printSize = selectedFrame.baseName;
            new FrameDataLoader().execute();
        }
        else if (this.frameLibraryId > 0)
        {
            new FrameFileLoader().execute();
        }
        else
        {
            int temp = SelectedPhotos.selected.size();
            if (temp == 0)
            {
                Toast.makeText(this, "액자에 사용할 이미지 정보가 없습니다.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // 사진 목록이 비어 있으면 다시 읽는다
            if (PhotoStore.photos == null || PhotoStore.photos.size() < 1)
                PhotoStore.loadPhotos(this);

            SelectedPhotos.SelectedPhoto ss = SelectedPhotos.selected.get(0);

            photo = new ImageItem();

            PhotoStore.PhotoEntry entry = PhotoStore.getPhoto(ss.photoId);
            // Source type 0 with a PhotoStore entry uses the local path and creation time; in
            // every other case the photo is looked up in SelectedPhotos.sources, with sourceType
            // as the source index and photoId as the position in its list, and that source's
            // directory is prefixed to the file name.
            if (ss.sourceType == 0 && entry != null)
            {
                photo.path = entry.path;
                photo.lastModified = entry.createdAt;

            }
            else
            {
                ImageSources.Photo photo_ = SelectedPhotos.sources.elementAt(ss.sourceType).photos.elementAt(ss.photoId.intValue());
                photo.path = StoragePaths.sharePlatformDirs[ss.sourceType] + photo_.fileName;
                photo.lastModified = photo_.lastModified;
            }

            // orderIndex keeps the rotation read from the file by FileDownloader.getRotation, and
            // CartSaver stores it in the rotation column.
            photo.orderIndex = FileDownloader.getRotation(photo.path);
            photo.loadImageSize();

            if (this.frameSource.equals("frame_photo_make"))
            {
                this.frameType = 0;
            }
            else if (this.frameSource.equals("frame_mat_make"))
            {
                this.frameType = 1;
                this.printSize = "6x8";
            }
            // The frame lists are loaded in the background, and refreshFrameList runs in
            // onPostExecute once the loader is done.
            new FrameDataLoader().execute();
        }
    }
    // 10: 사진 위치 편집 결과, 11/12: 사진 다시 선택 결과
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        int i;
        // Cancelled results leave the current photo and frame unchanged.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == 10)
            {
                try
                {
                    // The editor returns a new ImageItem, and the bitmaps are recycled and reset
                    // to one null slot per frame, so no page keeps a bitmap made from the old
                    // placement.
                    photo = (ImageItem) intent.getSerializableExtra("PHOTO_FILE");
                    if (bitmaps.size() > 0)
                    {
                        for (Bitmap bmp : bitmaps)
                            if (bmp != null)
                                bmp.recycle();
                        bitmaps.clear();
                    }
                    for (i = 0; i < frameList.size(); i++)
                        bitmaps.add(null);

                    adapter.bitmapLoader = photo;
                    adapter.notifyDataSetChanged();
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
            }
            else if (requestCode == 11 || requestCode == 12)
            {
                // A library image chosen on the photo screen comes back as flid; flidSelected
                // tells FrameFileLoader to keep the current frame list and only swap the photo.
                frameLibraryId = intent.getIntExtra("flid", 0);
                if (frameLibraryId > 0)
                {
                    this.flidSelected = true;
                    new FrameFileLoader().execute();
                }
                else
                {
                    if (SelectedPhotos.selected.size() == 0)
                        return;
                    SelectedPhotos.SelectedPhoto ss = SelectedPhotos.selected.get(0);
                    photo = new ImageItem();

                    // Builds the photo in the same way as onCreate's selected-photo path, then
                    // resets the bitmap slots for the current frame list.
                    if (ss.sourceType == 0)
                    {
                        PhotoStore.PhotoEntry entry = PhotoStore.getPhoto(ss.photoId);
                        photo.path = entry.path;
                        photo.lastModified = entry.createdAt;

                    }
                    else
                    {
                        ImageSources.Photo photo_ = SelectedPhotos.sources.elementAt(ss.sourceType).photos.elementAt(ss.photoId.intValue());
                        photo.path = StoragePaths.sharePlatformDirs[ss.sourceType] + photo_.fileName;
                        photo.lastModified = photo_.lastModified;
                    }
                    photo.orderIndex = FileDownloader.getRotation(photo.path);
                    photo.loadImageSize();
                    if (bitmaps.size() > 0)
                    {
                        for (Bitmap bmp : bitmaps)
                            if (bmp != null)
                                bmp.recycle();
                        bitmaps.clear();
                    }
                    for (i = 0; i < frameList.size(); i++)
                        bitmaps.add(null);

                    // Only the adapter's photo changes; frameList, currentPage and selectedFrame
                    // stay as they were.
                    adapter.bitmapLoader = photo;
                    adapter.notifyDataSetChanged();
                }

                // The price is refreshed because frameLibraryId may have changed, which adds or
                // removes the library image price.
                updatePriceInfo();
            }
        }
    }

    public void onBackPressed()
    {
        // The back key and the back button both leave through restartMainHome(2).
        restartMainHome(2);
    }
    /**
     * Rebuilds the header labels, prices and tab state from selectedFrame, frameType, printSize
     * and frameLibraryId, and recomputes totalPrice, which CartSaver stores; selectedFrame must
     * already be set.
     */
    public void updatePriceInfo()
    {
        this.totalPrice = 0;

        String nameLabel = (frameType == 0) ? "일반" : "매트";
        StringBuilder sb = new StringBuilder();
        sb.append(nameLabel).append("-").append(selectedFrame.tag);
        frameView.setText(sb.toString());

        sizeView.setText(new StringBuilder().append(printSize).append(" inch").toString());
        TextView txtOriginalPrice = (TextView) findViewById(R.id.txtOriginalPrice);

        // The frame's dpi value is shown struck through as the original price and its revision
        // value as the selling price; %,d groups digits, so 30000 shows as 30,000원.
        String price = String.format("%,d", Integer.valueOf(selectedFrame.dpi)) + "원";
        txtOriginalPrice.setText(price);
        txtOriginalPrice.setPaintFlags(txtOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        TextView txtSellingPrice = (TextView) findViewById(R.id.txtSellingPrice);
        price = "→" + String.format("%,d", Integer.valueOf(selectedFrame.revision)) + "원";
        txtSellingPrice.setText(price);

        // totalPrice starts from the selling price: for example, a revision of 30000 with a
        // library item whose scale is 5000 gives 35000, shown as →30,000원 plus + 5,000원.
        this.totalPrice = selectedFrame.revision;

        // The tab for the current type is made unclickable and styled as active while the other
        // stays clickable, so tapping the active tab does not rebuild the list.
        if (frameType == 0)
        {
            ((TextView) findViewById(R.id.btnSetFrameType1)).setClickable(true);

            ((TextView) findViewById(R.id.btnSetFrameType0)).setClickable(false);

            ((TextView) findViewById(R.id.btnSetFrameType0)).setTextColor(Color.parseColor("#FFff5014"));
            ((TextView) findViewById(R.id.btnSetFrameType0)).setBackgroundResource(R.drawable.tab_btn);
            ((TextView) findViewById(R.id.btnSetFrameType1)).setTextColor(Color.parseColor("#FF000000"));
            findViewById(R.id.btnSetFrameType1).setBackgroundResource(R.drawable.tab_btn_h);
        }
        else
        {
            ((TextView) findViewById(R.id.btnSetFrameType1)).setClickable(false);

            ((TextView) findViewById(R.id.btnSetFrameType0)).setClickable(true);

            ((TextView) findViewById(R.id.btnSetFrameType1)).setTextColor(Color.parseColor("#FFff5014"));
            ((TextView) findViewById(R.id.btnSetFrameType1)).setBackgroundResource(R.drawable.tab_btn);
            ((TextView) findViewById(R.id.btnSetFrameType0)).setTextColor(Color.parseColor("#FF000000"));
            findViewById(R.id.btnSetFrameType0).setBackgroundResource(R.drawable.tab_btn_h);
        }
        int libId = frameLibraryId;
        // The library price is added only when frameLibraryId is above 0, ImageUrls finds the item
        // and its scale is positive; the early return keeps the library labels visible, and every
        // other case falls through and hides them.
        if (libId > 0)
        {
            ItemRecord libraryPrice = ImageUrls.findItem(libId);
            if (libraryPrice != null)
            {
                if (libraryPrice.scale > 0)
                {
                    findViewById(R.id.txtLibraryPrice).setVisibility(View.VISIBLE);
                    findViewById(R.id.txtLibraryLabel).setVisibility(View.VISIBLE);
                    price = " + " + String.format("%,d", libraryPrice.scale) + "원";
                    ((TextView) findViewById(R.id.txtLibraryPrice)).setText(price);
                    totalPrice += libraryPrice.scale;
                    return;
                }
            }
        }
        findViewById(R.id.txtLibraryPrice).setVisibility(View.GONE);
        findViewById(R.id.txtLibraryLabel).setVisibility(View.GONE);
    }
    // 장바구니(CART_INFO, PRINTFRAME_FILE)에 액자정보를 저장하고, 현재 페지의 비트맵을 png 파일로 저장한다
	public  class CartSaver extends AsyncTask<Void, Void, Void>
    {
        public final PhotoFrameSelectActivity activity = PhotoFrameSelectActivity.this;

        public CartSaver()
        {
            super();
        }

        public  ProgressDialog saveDialog = null;

        /**
         * Writes the cart rows off the UI thread while a progress dialog shows; the activity's
         * fields are read directly, so they hold the state at the moment the task reaches them.
         */
        protected Void doInBackground(Void... params)
        {
            // A fresh helper opens the cart database for writing, and it is closed before the png
            // is written.
            SQLiteOpenHelper dbHelper = new UploadSession.CartDbHelper(PhotoFrameSelectActivity.this);
            SQLiteDatabase mDb = dbHelper.getWritableDatabase();
            mDb.enableWriteAheadLogging();

            PhotoFrameSelectActivity activity = PhotoFrameSelectActivity.this;
            CartItem2 cartItem_ = PhotoFrameSelectActivity.cartItem;
            long cartIdLocal = activity.cartId;
            HeightMapFiles frameInfoLocal = activity.selectedFrame;
            ImageItem photoLocal = activity.photo;
            int frameLibId = PhotoFrameSelectActivity.frameLibraryId;
            int price = activity.totalPrice;

            // A cartId below 1 means a new cart item: a row is inserted with count 1 and type 2,
            // with the frame's index in the printsize column and the library id in papertype.
            if (cartIdLocal < 1L)
            {
                ContentValues cv = new ContentValues();
                cv.put("printsize", frameInfoLocal.index);
                cv.put("papertype", frameLibId);
                cv.put("count", 1);
                cv.put("type", 2);
                cv.put("price", price);

                // insert returns the new row id, which becomes the cartidx of the photo row below
                // and the number in the png's name.
                cartIdLocal = mDb.insert("CART_INFO", null, cv);

                Bundle eventParam = new Bundle();
                eventParam.putString("content_type", "product");
                eventParam.putString("content_id", "P0");
                eventParam.putString("currency", "KRW");
                // Logs an Addtocart event with the price as its value through the Facebook app
                // events logger, and only for new cart items.
                com.facebook.appevents.AppEventsLogger.newLogger(activity).logEvent("Addtocart", price, eventParam);
            }
            else
            {
                ContentValues cv = new ContentValues();

                // The stored cart record is reloaded, so the upload status, basket, server and url
                // columns written here come from it, next to the new frame, library id and price.
                cartItem_ = ImageUtils.loadCartInfo(activity, cartItem_);

                cv.put("upload_status", cartItem_.uploadStatus);
                cv.put("basket_no", cartItem_.basketNo);
                cv.put("server_no", cartItem_.serverNo);
                cv.put("url_path", cartItem_.urlPath);
                cv.put("printsize", frameInfoLocal.index);
                cv.put("papertype", frameLibId);
                cv.put("price", price);
                // An edit updates the row by idx, so a cart item keeps its id across saves.
                mDb.update("CART_INFO", cv, "idx=" + cartIdLocal, null);
            }

            // 이전에 저장된 사진정보를 지우고 새로 넣는다
            String where = "cartidx =" + cartIdLocal;
            mDb.delete("PRINTFRAME_FILE", where, null);
            // A single photo row is then inserted for this cart id. offsetX, offsetY, rotation and
            // zoom go to imageleft, imageright, imagetop and imagebottom, and cropX, cropY,
            // cropWidth and cropHeight go to cropleft, cropright, croptop and cropbottom, so any
            // code that reads the row must use the same mapping.
            ContentValues cv = new ContentValues();

            cv.put("cartidx", cartIdLocal);
            cv.put("thumbnailId", photoLocal.lastModified);
            cv.put("filepath", photoLocal.path);
            cv.put("rotation", photoLocal.orderIndex);
            cv.put("imageleft", photoLocal.offsetX);
            cv.put("imageright", photoLocal.offsetY);
            cv.put("imagetop", photoLocal.rotation);
            cv.put("imagebottom", photoLocal.zoom);
            cv.put("cropleft", photoLocal.cropX);
            cv.put("cropright", photoLocal.cropY);
            cv.put("croptop", photoLocal.cropWidth);
            cv.put("cropbottom", photoLocal.cropHeight);
            // All nine matrix entries are stored, so photo.matrix must hold at least nine values.
            cv.put("matrixvalue0", photoLocal.matrix[0]);
            cv.put("matrixvalue1", photoLocal.matrix[1]);
            cv.put("matrixvalue2", photoLocal.matrix[2]);
            cv.put("matrixvalue3", photoLocal.matrix[3]);
            cv.put("matrixvalue4", photoLocal.matrix[4]);
            cv.put("matrixvalue5", photoLocal.matrix[5]);
            cv.put("matrixvalue6", photoLocal.matrix[6]);
            cv.put("matrixvalue7", photoLocal.matrix[7]);
            cv.put("matrixvalue8", photoLocal.matrix[8]);
            // selected is stored as isedit; the size dialog clears it when it resets the
            // placement.
            cv.put("isedit", photoLocal.selected);
            mDb.insert("PRINTFRAME_FILE", null, cv);

            // Writing the id back lets later saves, such as an auto-save in onTrimMemory followed
            // by the next button, update this row instead of inserting a second one.
            activity.cartId = cartIdLocal;
            dbHelper.close();

            try
            {
                PhotoFrameSelectActivity selectActivity = PhotoFrameSelectActivity.this;
                // Bitmap slots start as null. If this page has no usable bitmap yet, the png (and
                // any earlier one of this row) is left as it is, while the database rows above are
                // already written.
                Bitmap bitmap = selectActivity.bitmaps.get(selectActivity.currentPage);
                if (bitmap == null || bitmap.isRecycled())
                    return null;

                // The png is named after the cart id, so cart id 42 gives printframe_42.png under
                // StoragePaths.ixritraPrefixDir and a resave overwrites the same file; the PNG
                // format ignores the quality argument.
                String outPath = String.format("%s%s.png", StoragePaths.ixritraPrefixDir, "printframe_" + String.valueOf(PhotoFrameSelectActivity.this.cartId));
                File file = new File(outPath);
                FileOutputStream filecon = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, filecon);
                filecon.flush();
                filecon.close();
            }
            catch (Exception e)
            {
                // A failure while writing the file is printed and skipped, and the database rows
                // already written stay.
                e.printStackTrace();
            }

            return null;
        }
        /**
         * Runs on the UI thread after the save; the progress dialog is closed before the
         * completion dialog appears, and that dialog's dismissal is handed to
         * PhotoFrameSelectDismissListener.
         */
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            saveDialog.dismiss();
            saveDialog = null;

            if (this.isCancelled())
            {
                return;
            }

            DialogResult dialog;
            dialog = new DialogResult(PhotoFrameSelectActivity.this, "장바구니에 저장이 완료되었습니다");
            dialog.show();
            dialog.setOnDismissListener(new PhotoFrameSelectDismissListener(this));
        }
        /**
         * Shows the progress dialog before the background write starts; onPostExecute dismisses it
         * and clears the field.
         */
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (this.saveDialog != null)
                this.saveDialog.dismiss();
            this.saveDialog = new ProgressDialog(PhotoFrameSelectActivity.this);

            this.saveDialog.show();
        }
    }

    // 라이브러리 이미지 파일이 없으면 받아온 뒤, 그 이미지로 사진정보를 만든다
    public class FrameFileLoader extends AsyncTask<Void, Void, Void>
    {
        public FrameFileLoader()
        {
            super();
        }

        /**
         * Looks up the library item for frameLibraryId and downloads its file from
         * ImageUrls.baseUrl into printFrameLibraryDir only when no local copy exists, so a later
         * visit reuses the file; frameInfo stays null when the id is unknown.
         */
        protected Void doInBackground(Void... args)
        {
            frameInfo = ImageUrls.findItem(frameLibraryId);
            if (frameInfo != null)
            {
                String srcUrl = ImageUrls.baseUrl + frameInfo.title;
                String localFile = StoragePaths.printFrameLibraryDir + frameInfo.title;
                if (!FileUtils.exists(new File(localFile)))
                {
                    FileDownloader.download(srcUrl, localFile);
                }
            }

            return null;
        }

        protected void onPostExecute(Void arg)
        {
            if (this.loadDialog != null)
            {
                if (loadDialog.isShowing())
                    loadDialog.dismiss();
            }

            // An unknown library id closes the screen with the same toast as the selected-photo
            // path uses when there is no photo.
            if (this.frameInfo == null)
            {
                Toast.makeText(PhotoFrameSelectActivity.this, "액자에 사용할 이미지 정보가 없습니다.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            photo = new ImageItem();
            // Width and height come from the library record's downloadState and progress fields,
            // not from the file, and the size dialog's resolution check uses them.
            photo.width = frameInfo.downloadState;
            photo.height = frameInfo.progress;
            photo.path = StoragePaths.printFrameLibraryDir + frameInfo.title;
            photo.orderIndex = FileDownloader.getRotation(photo.path);

            // After a photo change the current frames are kept and only the photo is swapped;
            // otherwise the frame list is built with refreshFrameList.
            if (flidSelected)
            {
                if (bitmaps.size() > 0)
                {
                    for (Bitmap bmp : bitmaps)
                        if (bmp != null)
                            bmp.recycle();
                    bitmaps.clear();
                }
                for (int i = 0; i < frameList.size(); i++)
                    bitmaps.add(null);

                adapter.bitmapLoader = photo;
                adapter.notifyDataSetChanged();

            }
            else
            {
                refreshFrameList();
            }
        }

        /**
         * Shows a progress dialog for the lookup and download, and onPostExecute closes it if it
         * is still showing.
         */
        protected void onPreExecute()
        {
            this.loadDialog = new ProgressDialog(PhotoFrameSelectActivity.this);
            loadDialog.show();
        }

        public  ProgressDialog loadDialog = null;
        public  ItemRecord frameInfo = null;
    }

    // 액자 목록을 불러온 뒤 겔러리를 갱신한다
    public class FrameDataLoader extends AsyncTask<Void, Void, Void>
    {

        public FrameDataLoader()
        {
            super();
        }

        /**
         * Only the PhotoFrameLoader constructor runs here, off the UI thread, and the instance is
         * not kept; refreshFrameList then reads PhotoFrameLoader's static fancyFrames and
         * normalFrames.
         */
        protected Void doInBackground(Void... params)
        {
            new PhotoFrameLoader(PhotoFrameSelectActivity.this);
            return null;

        }

        protected void onPostExecute(Void arg0)
        {

            refreshFrameList();

        }

        protected void onPreExecute()
        {

        }
    }
    // 현재 액자유형과 사이즈에 맞는 액자 목록을 만들고, 겔러리 어댑터를 새로 설정한다
    public  void refreshFrameList()
    {

        // Keeps the source order, so gallery positions, frameNames entries and bitmap slots all
        // share one index.
        int i = 0;
        int spType = this.frameType;
        String sSize = this.printSize;
        ArrayList<HeightMapFiles> fancy = PhotoFrameLoader.fancyFrames;
        ArrayList<HeightMapFiles> normal = PhotoFrameLoader.normalFrames;
        ArrayList<HeightMapFiles> temp = new ArrayList<HeightMapFiles> ();
        // tp points at the new empty list before temp is pointed at a static source list, so
        // matches are collected into a fresh list and frameList never shares PhotoFrameLoader's
        // lists.
        ArrayList<HeightMapFiles> tp = temp;

        if (fancy.size() == 0)
            normal.size();

        // Type 0 draws from fancyFrames and type 1 from normalFrames; for example, printSize 6x8
        // with type 1 keeps only the normalFrames entries whose baseName is 6x8.
        if (spType == 0)
            temp = fancy;
        else
            temp = normal;

        for (HeightMapFiles f : temp)
        {
            if (f.baseName.equals(sSize))
                tp.add(f);
        }

        // If no frame matches the size, this returns before frameList is replaced, so frameList,
        // the adapter, the name arrays and the bitmaps keep their previous values.
        if (tp.size() == 0)
            return;
        this.frameList = tp;
        // The page restarts at 0 and then moves to the entry whose variant equals the current
        // selectedFrame's, so a size or type switch stays on the same frame style where it exists;
        // with several matches the last one wins.
        currentPage = 0;

        this.frameNames = new String[this.frameList.size()];
        for (i = 0; i < this.frameList.size(); i++)
        {
            this.frameNames[i] = this.frameList.get(i).tag;
            if (selectedFrame != null && this.frameList.get(i).variant.equals(selectedFrame.variant))
                this.currentPage = i;
        }
        // sizeNames follows the type so that the size dialog's index lines up with its resolution
        // tables: the short list for type 1 and the full list for type 0.
        if (this.frameType == 1)
        {
            this.sizeNames = StoragePaths.sizeNamesShortInch;
        }
        else
        {
            this.sizeNames = StoragePaths.sizeNamesInch;
        }
        // Old bitmaps are recycled and the vector is refilled with one null slot per frame, so
        // bitmaps.get(currentPage) in CartSaver stays within range.
        if (bitmaps.size() > 0)
        {
            for (Bitmap bmp : bitmaps)
                if (bmp != null)
                    bmp.recycle();
            bitmaps.clear();
        }
        for (i = 0; i < this.frameList.size(); i++)
            bitmaps.add(null);

        // The same bitmaps vector is passed to a new adapter along with the current photo, and
        // setSelection moves the gallery to the restored page.
        this.adapter = new PhotoFrameGalleryAdapter(this, bitmaps, photo);
        gallery.setAdapter(adapter);
        this.gallery.setSelection(currentPage);
    }
    // 화면이 숨겨질때 자동저장 설정이 켜져 있으면 장바구니에 저장
    public void onTrimMemory(int level)
    {

        // TRIM_MEMORY_UI_HIDDEN arrives when the app's UI is no longer visible; the auto-save
        // preference defaults to true, so a save runs unless the user has turned it off.
        if (level == TRIM_MEMORY_UI_HIDDEN)
        {
            SharedPreferences pref = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
            Boolean auto_save = Boolean.valueOf(pref.getBoolean("edit_auto_save_check", true));
            if (!auto_save)
                return;
            // Nothing to save before a frame is chosen (frames still loading, or the cart's photo missing).
            if (selectedFrame == null)
                return;
            // A fresh CartSaver runs the same save as the cart buttons, and once the first save
            // has set cartId, repeated hides update that one cart row.
            new CartSaver().execute();
        }
    }

}
