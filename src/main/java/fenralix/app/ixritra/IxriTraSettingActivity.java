/*
 * Edits the settings of one photo book (an AlbumLayout), including print paper, theme, photo
 * order, taken-date flag, page count and font, and hands the edited album back to the caller as
 * the activity result. onCreate seeds the editable fields from the album, and the pickers change
 * only those fields until Save confirms. On Save, the fields are written into the album and, when
 * a sort order is chosen, the photos are sorted by taken time. The sort uses the static
 * IxritraColors photo index that onStart builds from MediaStore. The sorted photos are then
 * written into both the album's pages and the static IxriTraCurlActivity.pageViews. Fonts come
 * from the local card database merged with a server catalog by an AsyncTask.
 */
package fenralix.app.ixritra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.book.model.PageView;
import app.book.model.AlbumLayout;
import app.book.model.PhotoItem;
import app.book.model.Page;
import app.book.model.PrintOptions;
import app.book.model.TextSettings;
import app.book.model.SelectedPhotos;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import photo.db.CardDatabase;
import photo.db.ThemeDatabase2;

import app.storage.FileDownloader;
import app.storage.StoragePaths;
import app.storage.ImageUtils;

import app.upload.ConfirmDialog;
import upload.FontSelectDialog;
import app.upload.ProgressDialog;

import app.cydavan.ServerFontCatalog;

import app.norvevex.PrintValueWriter;
import app.norvevex.StorageHelper;

import ixritra.ui.PageCountDialog;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.ixritra.IxritraColors.Album;
import fenralix.app.ixritra.IxritraColors.Photo;

public class IxriTraSettingActivity extends PhotoActivity implements View.OnClickListener {
    /**
     * Read from the COVER_TYPE extra, falling back to the album's layoutMode; it selects which
     * themes are loaded for the title lookup.
     */
    public int coverType;
    /**
     * Request codes that onActivityResult uses to tell the theme screen's result from the print
     * paper screen's.
     */
    public int themeRequestCode = 1;
    public int printPaperRequestCode = 2;
    
    /**
     * Reset to 0 in every onCreate, so photos are reordered on Save only if the user picked
     * another order during this visit.
     */
    public int photoOrder = 0; // 0 : 입력순, 1 : 오래된 순, 2 : 최신 순
    /**
     * Seeded from ixriTra.photoCount and written back to it on Save; changed only through
     * PageCountDialog.
     */
    public int pageCount = 24;
    /**
     * Mirrors ixriTra.hasCover: seeded from it in onCreate and copied back on Save.
     */
    public boolean useTakenDate = false;
    
    public AlbumLayout ixriTra = null;
    public String themeTitle = "";
    /**
     * Becomes true only when the theme screen returns a non-empty theme name; it is sent back as
     * IS_SELECT_THEME.
     */
    public boolean themeChanged = false;
    
    public LinearLayout photoOrderButton;
    public LinearLayout takenDateButton;
    public LinearLayout fontButton;
    
    public TextView photoOrderText;
    public TextView takenDateText;
    public TextView fontNameText;
    
    /**
     * Index into StoragePaths.highGlossLabels, so refreshLabels needs it to be a valid index. It
     * is seeded from ixriTra.sortOrder.
     */
    public int printPaper = 0;
    
    /**
     * Row count of the MediaStore query in onStart; it stays unset when the static index already
     * holds albums.
     */
    public int photoCount;
    
    /**
     * Merged local and server font list, filled by LoadFontListTask and reused by later font
     * button presses.
     */
    public ArrayList<PrintOptions> fontList = new ArrayList<PrintOptions>();
    /**
     * Null until LoadFontListTask's background step assigns the local font rows; the font button
     * uses null to decide whether the list still has to be loaded.
     */
    public ArrayList<PrintOptions> fontCatalog = null;
    /**
     * Set only when a font's url matches ixriTra.fontName, or after a download. While it is null,
     * Save keeps the album's current fontName.
     */
    public PrintOptions selectedFont;
    
    /**
     * Open only inside onStart; the finally block there closes it and sets it back to null.
     */
    public Cursor mediaCursor = null;
    /**
     * From the PB_ID extra, with -1 when the extra is absent.
     */
    public int ixriTraId;
    
    @Override
    public void onClick(View v) {
        Log.e("IxriTraSetting", "OnClick listener");
        
        // Finishes without calling setResult, so the caller receives Activity's default canceled
        // result.
        if (v.getId() == R.id.btnBack) {
            finish();
        }
        else if (v.getId() == R.id.btnSave) {
            
            Dialog confirmDialog = null;
            
            String confirmMessage = null;
            // Any non-zero order adds a warning that automatic reordering resets all content
            // except cover edits; both versions say the change cannot be undone.
            if (photoOrder > 0) {
                confirmMessage = "선택한 설정을 확인 하였으며 적용합니다. \n" +
                        "(적용 후 취소 불가)\n" +
                        "\n" +
                        "포토북에 넣은 사진의 순서를 자동으로 변경할 경우, 커버 편집 내용을 제외한 모든 내용이 초기화 됩니다.";
            }
            else {
                confirmMessage = "선택한 설정을 확인 하였으며 적용합니다. \n" +
                        "(적용 후 취소 불가)";
            }
            
            confirmDialog = new ConfirmDialog(this, confirmMessage);
            confirmDialog.show();
    
            // The listener is added after show(). It acts on dismiss, and only when
            // ConfirmDialog's confirmed flag is set; otherwise the settings are dropped and the
            // activity stays open.
            confirmDialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface confirmDialog) {
                    if (((ConfirmDialog)confirmDialog).confirmed) {
                        // Copies the edited fields into the album: printPaper into sortOrder,
                        // useTakenDate into hasCover and pageCount into photoCount. The font url
                        // is copied only when a font is selected.
                        ixriTra.sortOrder = printPaper;
                        ixriTra.hasCover = useTakenDate;
                        ixriTra.photoCount = pageCount;
                        if (selectedFont != null) {
                        ixriTra.fontName = selectedFont.url;
                        }
                    
                        // Computed before sorting and sent as IS_CHANGE_ORDER, so the caller knows
                        // the page contents were rebuilt.
                        boolean isReOrdered = photoOrder > 0;

                        if (ixriTra.photos.size() > 0) {
                            if (photoOrder != 0) {
                                // Selection sort over a clone, rebuilding ixriTra.photos in the
                                // new order. For each position i, it scans the later items for the
                                // earliest (order 1) or latest (order 2) taken time and swaps that
                                // item into i. Example with order 1 and times [30,10,20]: i=0
                                // picks 10, giving [10,30,20]; i=1 picks 20, giving [10,20,30].
                                Vector<PhotoItem> orderList = (Vector<PhotoItem>) ixriTra.photos.clone();
                                ixriTra.photos.clear();

                                for (int i = 0; i < orderList.size(); i++) {
                                    Photo ph1 = IxritraColors.findPhoto(orderList.get(i).id);
                                    if (ph1 == null) {
                                        // If a book photo's id is not in IxritraColors, the
                                        // activity closes here without setting RESULT_OK, so none
                                        // of the changes are returned.
                                        finish();
                                        return;
                                    }

                                    Long curTime = ph1.takenTime;
                                    int curIndex = i;

                                    // Later items that are not in the index are skipped, and the
                                    // comparisons are strict, so on equal times the earlier item
                                    // stays in place.
                                    for (int j = i + 1; j < orderList.size(); j++) {
                                        Photo ph2 = IxritraColors.findPhoto(orderList.get(j).id);
                                        if (ph2 == null) {
                                            continue;
                                        }
                                        if (photoOrder == 1 && curTime > ph2.takenTime) {
                                            curTime = ph2.takenTime;
                                            curIndex = j;
                                        } else if (photoOrder == 2 && curTime < ph2.takenTime) {
                                            curTime = ph2.takenTime;
                                            curIndex = j;
                                        }
                                    }

                                    // Swapping, rather than only appending, keeps every item not
                                    // yet placed among the positions after i, where the next
                                    // iterations still scan it.
                                    PhotoItem orderBackup1 = orderList.get(i);
                                    PhotoItem orderBackup2 = orderList.get(curIndex);

                                    orderList.set(i, orderBackup2);
                                    orderList.set(curIndex, orderBackup1);

                                    ixriTra.photos.add(orderBackup2);
                                }

                                // Refills page slots from the sorted list in page order, one photo
                                // per slot. The total slot count across pages must not exceed
                                // ixriTra.photos.size(), or get(photoCnt) runs past the end.
                                int photoCnt = 0;
                                for (int j = 0; j < ixriTra.pages.size(); j++) {
                                    Page page = ixriTra.pages.get(j);

                                    // Each page whose layoutType is not 1 is marked fixed with
                                    // frameIndex -1, whether or not its photos change.
                                    if (page.layoutType != 1) {
                                        page.fixed = true;
                                        page.frameIndex = -1;
                                    }

                                    for (int k = 0; k < page.photos.size(); k++) {
                                        // The incoming photo's transform is reset before it fills
                                        // the slot. Remove followed by add at k replaces the slot
                                        // and keeps the page's photo count.
                                        ixriTra.photos.get(photoCnt).resetTransform();
                                        page.photos.remove(k);
                                        page.photos.add(k, ixriTra.photos.get(photoCnt));
                                        photoCnt++;
                                    }
                                }

                                // Applies the same order to the static
                                // IxriTraCurlActivity.pageViews. Slots whose id already matches are
                                // left untouched, and a slot is only reset when it is replaced.
                                photoCnt = 0;
                                for (int j = 0; j < IxriTraCurlActivity.pageViews.size(); j++) {
                                    PageView page = IxriTraCurlActivity.pageViews.get(j);

                                    for (int k = 0; k < page.photos.size(); k++) {
                                        // Three cases. When both the sorted photo and the slot are
                                        // non-null, they are compared by id. When both are null,
                                        // nothing changes. When only one is null, the slot is
                                        // replaced, and a reset is done only for a non-null
                                        // incoming photo.
                                        if (ixriTra.photos.get(photoCnt) != null && page.photos.get(k) != null) {
                                            if (!Long.valueOf(ixriTra.photos.get(photoCnt).id).equals(page.photos.get(k).id)) {
                                                ixriTra.photos.get(photoCnt).resetTransform();
                                                page.photos.remove(k);
                                                page.photos.add(k, ixriTra.photos.get(photoCnt));
                                            }
                                        } else if (ixriTra.photos.get(photoCnt) == null && page.photos.get(k) == null) {
                                            // 둘다 null일 경우 변경할 필요 없음
                                        } else {
                                            if (ixriTra.photos.get(photoCnt) != null) {
                                                ixriTra.photos.get(photoCnt).resetTransform();
                                            }
                                            page.photos.remove(k);
                                            page.photos.add(k, ixriTra.photos.get(photoCnt));
                                        }
                                        // Advances for every slot, replaced or not, so each view
                                        // slot is lined up with the same sorted photo as the
                                        // matching slot in the page loop above.
                                        photoCnt++;
                                    }
                                }
                            }
                        }

                        Toast.makeText(IxriTraSettingActivity.this, "포토북 설정이 변경되었습니다.",
                                Toast.LENGTH_SHORT).show();

                        // The result carries the edited album under PHOTO_BOOK plus the reorder
                        // and theme flags; the caller gets RESULT_OK only on this path.
                        Intent intent = new Intent();
                        intent.putExtra("PHOTO_BOOK", ixriTra);
                        intent.putExtra("IS_CHANGE_ORDER", isReOrdered);
                        intent.putExtra("IS_SELECT_THEME", themeChanged);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
            });
        }
        else if (v.getId() == R.id.btnCancel) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        else if (v.getId() == R.id.btnNext) {            
            // Compares against the album's own pageCount field, not the pageCount edited here.
            // Note that onCreate hides this button.
            if (ixriTra.photos.size() < ixriTra.pageCount) {
                // The shared selection is cleared before the picker opens, so the picker starts
                // empty.
                SelectedPhotos.selected.clear();
                Intent intent = new Intent(IxriTraSettingActivity.this, PhotoSelectMainActivity.class);
                intent.putExtra("PHOTO_BOOK", ixriTra);                
                startActivity(intent);
                
                finish();
                // Called right after finish() with zero animations, so the change of screens shows
                // no transition.
                overridePendingTransition(0, 0);
            }
            else {
                String confirmString = "이미 " + ixriTra.photos.size() + "장의 사진이 모두 선택되여 있습니다.\n" +
                        "사진을 새로 선택하시겠습니까?";
                Dialog newSelectDialog = new ConfirmDialog(this, confirmString);
                newSelectDialog.show();
                            
                newSelectDialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface newSelectDialog) {
                        // Confirming starts a new photo selection with a cleared shared selection.
                        // Declining opens the cover screen with the same album. In both cases this
                        // activity then finishes.
                        if (((ConfirmDialog)newSelectDialog).confirmed) {
                            SelectedPhotos.selected.clear();
                            Intent intent = new Intent(IxriTraSettingActivity.this, PhotoSelectMainActivity.class);
                            intent.putExtra("PHOTO_BOOK", ixriTra);                
                            IxriTraSettingActivity.this.startActivity(intent);
                        }
                        else {
                            Intent intent = new Intent(IxriTraSettingActivity.this, IxriTraCoverActivity.class);
                            intent.putExtra("PHOTO_BOOK", ixriTra);                
                            IxriTraSettingActivity.this.startActivity(intent);
                        }
                        
                        IxriTraSettingActivity.this.finish();
                        IxriTraSettingActivity.this.overridePendingTransition(0, 0);
                    }
                });
            }
        }
        else if (v.getId() == R.id.btnSetPrintPaper) {
            Intent intent = new Intent(IxriTraSettingActivity.this, IxriTraPrintPaperMainActivity.class);
            // The paper index is sent as a String, and onActivityResult parses the one that comes
            // back with Integer.valueOf.
            intent.putExtra("CoverSize", ixriTra.layoutMode);
            intent.putExtra("PrintPaper", String.valueOf(printPaper));
            startActivityForResult(intent, printPaperRequestCode);
        }
        else if (v.getId() == R.id.btnSetTheme) {
            // The current theme name lets the theme screen know the theme in use; the result
            // arrives under themeRequestCode.
            Intent intent = new Intent(IxriTraSettingActivity.this, IxriTraThemeMainActivity.class);
            intent.putExtra("CoverSize", ixriTra.layoutMode);
            intent.putExtra("themeName", ixriTra.name);
            startActivityForResult(intent, themeRequestCode);
        }
        else if (v.getId() == R.id.btnSetPhotoOrder) {
            // Strings to Show In Dialog with Radio Buttons                              
            
            // Creating and Building the Dialog 
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    IxriTraSettingActivity.this);
            builder.setTitle("사진순서 변경");
            // The item index maps directly onto photoOrder 0, 1 and 2. Because of
            // setCancelable(false), the dialog closes only through a choice or the cancel button,
            // and the cancel button leaves photoOrder unchanged.
            builder.setSingleChoiceItems(new CharSequence[]{
                    IxriTraSettingActivity.this.getResources().
                            getString(R.string.photo_order_1),
                    IxriTraSettingActivity.this.getResources().
                            getString(R.string.photo_order_2),
                    IxriTraSettingActivity.this.getResources().
                            getString(R.string.photo_order_3)
            }, photoOrder, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int item) {
                    
                    photoOrder = item;
                    IxriTraSettingActivity.this.refreshLabels();
                    dialog.dismiss();
                }

            }).setCancelable(false)
                    .setPositiveButton("취소", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }
        else if (v.getId() == R.id.btnSetTakenDate) {
            // Item 0 means the taken date is used and item 1 means it is not, so the preselected
            // index is the inverse of the flag.
            int pos = (!useTakenDate) ? 1 : 0;
            // Creating and Building the Dialog 
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    IxriTraSettingActivity.this);
            builder.setTitle("촬영일 입력");
            builder.setSingleChoiceItems(new CharSequence[]{
                    IxriTraSettingActivity.this.getResources().
                            getString(R.string.photo_taken_date_1),
                    IxriTraSettingActivity.this.getResources().
                            getString(R.string.photo_taken_date_2)
            }, pos, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int item) {

                    // The label is set directly here, while the other pickers go through
                    // refreshLabels.
                    useTakenDate = (item == 0) ? true : false;
                    takenDateText.setText((useTakenDate) ? R.string.photo_taken_date_1 : R.string.photo_taken_date_2);
                    dialog.dismiss();
                }

            }).setCancelable(false)
                    .setPositiveButton("취소", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }
        
        else if (v.getId() == R.id.btnSetPageCount) {
            Dialog selectPageCount = new PageCountDialog(this, pageCount);
            selectPageCount.show();
        
            selectPageCount.setOnDismissListener(new OnDismissListener() {            
                @Override
                public void onDismiss(DialogInterface selectPageCount) {
                    // Reads the dialog's chosenCount on every dismiss, but the label is redrawn
                    // only when the value actually changed.
                    int selectedCount = ((PageCountDialog)selectPageCount).chosenCount;
                    if (selectedCount != pageCount) {
                        pageCount = selectedCount;
                        refreshLabels();
                    }            
                }
            });
        
        }
        
        else if (v.getId() == R.id.btnSetFont) {
            // The first press loads the list in the background, and the task opens the font dialog
            // itself when it finishes. Later presses reuse fontList and preselect by
            // selectedFont.type.
            if (fontCatalog == null) {
                LoadFontListTask loadFontList = new LoadFontListTask();
                loadFontList.execute();
            }
            else {
                Dialog fontSelect = new FontSelectDialog(this, fontList, selectedFont.type);
                fontSelect.show();
            
                fontSelect.setOnDismissListener(new FontSelectListener(this));
            }
        }
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photobooksetting);
        
        ixriTraId = getIntent().getIntExtra("PB_ID", -1);

        getIntent().getBooleanExtra("fromcart", false);


        // A PHOTO_BOOK extra takes priority. Without it and without a PB_ID, a new album is built
        // whose layoutMode comes from COVER_TYPE.
        if (getIntent().getSerializableExtra("PHOTO_BOOK") != null) {
            this.ixriTra = (AlbumLayout)
                    getIntent().getSerializableExtra("PHOTO_BOOK");

        }
        else if (ixriTraId == -1) {
            ixriTra = new AlbumLayout();

            this.coverType = getIntent().getIntExtra("COVER_TYPE", 0);
            ixriTra.layoutMode = this.coverType;
            
            // Photo count by cover type: type 1 gives 41, types 2 to 9 give 25, and any other type
            // keeps AlbumLayout's default.
            switch (coverType) {
                case 1:
                    ixriTra.photoCount = 41;
                    break;
                case 4:
                    ixriTra.photoCount = 25;
                    break;
                case 2:
                case 7:
                case 3:
                case 9:
                case 5:
                case 8:
                case 6:
                    ixriTra.photoCount = 25;
                    break;
            }
        }

        // Read again after the album is settled, defaulting to its layoutMode. A passed-in album
        // therefore keeps its own mode unless COVER_TYPE is also supplied.
        coverType = getIntent().getIntExtra("COVER_TYPE", ixriTra.layoutMode);

        // Every setting except the photo order starts from the album's stored values.
        photoOrder = 0;
        useTakenDate = ixriTra.hasCover;
        pageCount = ixriTra.photoCount;
        printPaper = ixriTra.sortOrder;
        
        LinearLayout parent = (LinearLayout) findViewById(R.id.layoutList);
            
        photoOrderButton = (LinearLayout) findViewById(R.id.btnSetPhotoOrder);
        takenDateButton = (LinearLayout) findViewById(R.id.btnSetTakenDate);
        fontButton = (LinearLayout) findViewById(R.id.btnSetFont);
        
        LinearLayout photoOrderPopup = (LinearLayout) findViewById(R.id.popupPhotoOrder);
        LinearLayout takenDatePopup = (LinearLayout) findViewById(R.id.popupTakenDate);
        LinearLayout fontPopup = (LinearLayout) findViewById(R.id.popupFont);
        
        photoOrderText = (TextView) findViewById(R.id.txtPhotoOrder);
        takenDateText = (TextView) findViewById(R.id.txtTakenDate);
        fontNameText = (TextView) findViewById(R.id.txtFontName);
        
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnSave).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        // The Next listener is attached but the button is hidden, so its branch in onClick runs
        // only if the button is made visible later.
        findViewById(R.id.btnNext).setVisibility(View.GONE);

        findViewById(R.id.btnSetPrintPaper).setOnClickListener(this);
        findViewById(R.id.btnSetTheme).setOnClickListener(this);
        findViewById(R.id.btnSetPageCount).setOnClickListener(this);
        photoOrderButton.setOnClickListener(this);
        takenDateButton.setOnClickListener(this);
        fontButton.setOnClickListener(this);
        
        // Finds the display title of the album's theme by matching each theme's memo against
        // ixriTra.name. If nothing matches, themeTitle stays "".
        ThemeDatabase2 db2 = new ThemeDatabase2(this);
        db2.open();            
        ArrayList<TextSettings> themes = db2.loadThemes(coverType);
        db2.database.close();
        
        for (TextSettings t: themes) {
            if (t.memo.equals(ixriTra.name)) {
                this.themeTitle = t.text;
                break;
            }
        }
        
        // Matches the stored fonts by url against ixriTra.fontName. With no match, selectedFont
        // stays null and the font label keeps its layout text.
        CardDatabase cardDatabase = new CardDatabase(this);
        cardDatabase.open();
        ArrayList<PrintOptions> fonts = cardDatabase.loadFonts();            
        cardDatabase.database.close();
        
        for (PrintOptions f: fonts) {
            if (f.url.equals(ixriTra.fontName)) {
                selectedFont = f;
                fontNameText.setText(f.subtitle);
                break;
            }
        }
        
        // Needs printPaper to already hold the album's sortOrder, because that value indexes
        // highGlossLabels.
        refreshLabels();
    }
    
    /**
     * Builds the static album and photo index that Save's sort depends on, from a MediaStore query
     * ordered newest first.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        try {
            // The album and photo index in IxritraColors is static and built once. It is skipped
            // entirely while any album is already present.
            if (IxritraColors.albums.size() > 0) {
                return;
            }
            
            // The shared selected-id list is replaced with this album's photo ids only when the
            // album has photos; otherwise it keeps its earlier contents.
            if (ixriTra.photos.size() > 0) {
                IxritraColors.selectedIds.clear();
                for (PhotoItem item: ixriTra.photos) {
                    IxritraColors.selectedIds.add(item.id);
                }
            }
    
            String[] projection = new String[] { MediaStore.Images.Media._ID
                    , MediaStore.Images.Media.DATA
                    , MediaStore.Images.Media.SIZE
                    , MediaStore.Images.Media.DATE_TAKEN
            };
    
            mediaCursor = getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection, null, null, "datetaken desc");
            
            // With no cursor, the activity finishes; the finally block still runs and finds
            // nothing to close.
            if (mediaCursor == null)
                finish();
            else {
                int cId  = mediaCursor.getColumnIndex(MediaStore.Images.Media._ID);
                int cSize  = mediaCursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                int cPath = mediaCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int cTakenTime = mediaCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                
                int count = mediaCursor.getCount();
                this.photoCount = count;
                
                for (int position = 0; position < count; position++) {
                    mediaCursor.moveToPosition(position);
                    
                    int photoId = mediaCursor.getInt(cId);
                    Photo photo = new Photo();
                    
                    photo.id =  mediaCursor.getInt(cId);
                    photo.size = mediaCursor.getLong(cSize);
                    
                    // If the DATE_TAKEN column is missing, takenTime keeps its default and no date
                    // text is set.
                    if (cTakenTime != -1) {
                        photo.takenTime = mediaCursor.getLong(cTakenTime);
                        photo.dateText = ImageUtils.formatDate(new Date(photo.takenTime));
                    }
                    
                    // A row is indexed only when setPath accepts its path. Rows it rejects produce
                    // no Photo and no album.
                    if (photo.setPath(mediaCursor.getString(cPath))) {
                        //get the folder Name
                        String folder = photo.path; 
                        // The folder is the path cut just before the last occurrence of the file
                        // name. Example: "/a/b/c.jpg" with file name "c.jpg" gives "/a/b/".
                        int last = folder.lastIndexOf(photo.fileName);
                        String fPath = folder.substring(0, last);
                        //and add the photo to it's folder.
                        int albumIndex = IxritraColors.findAlbumIndex(fPath);
                        // A new folder's album records the current cursor position as its index,
                        // and that same position becomes the photo's albumIndex. The folder's
                        // first photo becomes the album cover.
                        if (albumIndex < 0) {
                            Album album = new Album();
                            album.index = position;
                            album.path = fPath;
                            album.name = photo.folderName;
                            album.coverId = photo.id;
                            album.count = 1;
                            IxritraColors.albums.add(album);
                            albumIndex = position;
                        }
                        photo.albumIndex = albumIndex;
                        
                        IxritraColors.photos.add(photo);
                    }
                }
            }
    
        }
        catch (Exception ex) {
            // 실패 시 무시
        }
        finally {
            // Runs on success, on failure and on the early return, so the cursor never outlives
            // onStart.
            if (mediaCursor != null) {
                mediaCursor.close();
                mediaCursor = null;
            }
        }
    }
    
    /**
     * Only RESULT_OK results are handled; any other result code changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode로 요청 받기 (어떤 액티비티가 실행 됐었는지 구분용)     
        // resultCode로 결과 받기 (해당 액티비티의 실행이 어떻게 됐는지 알려줌)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == themeRequestCode) {
                String themename = data.getStringExtra("themename");
                int islocal = data.getIntExtra("islocal", 1);
                // The title is taken before the empty-name check, so it changes even on the early
                // return, which skips refreshLabels.
                themeTitle = data.getStringExtra("strthemename");
                
                if (themename == null || themename.equals(""))
                    return;
                
                themeChanged = true;
                
                // A non-empty theme updates the album right away, and the islocal extra (default
                // 1) goes into layoutType.
                ixriTra.name = themename;
                ixriTra.layoutType = islocal;
                
            }
            else if (requestCode == printPaperRequestCode) {
                // The returned paper index is written into the album immediately, not only on
                // Save.
                printPaper = Integer.valueOf(data.getStringExtra("PrintPaper"));
                ixriTra.sortOrder = printPaper;
            }
            else {
                // An unknown request code returns here without refreshing the labels.
                return;
            }
            
            refreshLabels();
        }
    }
    
    @Override
    public void onBackPressed() {
        // Same as the Cancel button: the caller gets RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
    
    /**
     * Loads the font list off the main thread behind a progress dialog that cannot be cancelled,
     * then opens the font selection dialog.
     */
    public class LoadFontListTask extends AsyncTask<Void, Void, Void> {
        
        public ProgressDialog progressDialog;
        
        public void onPreExecute() {                
            // Pre Code
            this.progressDialog = new ProgressDialog(
                    IxriTraSettingActivity.this);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }
        /**
         * Merges the two lists by font type. A local font whose server entry has a higher count is
         * replaced by that server entry, marked with discount 1. Server fonts with no local match
         * are then appended with quality 2 and discount 3. Example: local type 5 with count 1 and
         * server type 5 with count 2 put the server entry in the list; a server-only type 7 is
         * appended.
         */
        public Void doInBackground(Void... unused) {

            ServerFontCatalog fca = new ServerFontCatalog(IxriTraSettingActivity.this);
            ArrayList<PrintOptions> fontListFromServer = fca.fonts;

            CardDatabase cardDatabase = new CardDatabase(IxriTraSettingActivity.this);
            cardDatabase.open();
            // Assigning fontCatalog here is what stops later font button presses from starting the
            // task again.
            fontCatalog = cardDatabase.loadFonts();
            cardDatabase.database.close();

            // 서버에 존재하는 폰트와 현재 저장된 폰트를 비교한다
            for (PrintOptions pointf: fontCatalog) {
                for (PrintOptions pointfOnline: fontListFromServer) {
                    if (pointf.type == pointfOnline.type) {
                        // 온라인에 폰트 업데이트가 있다면
                        if (pointf.count < pointfOnline.count) {
                            pointfOnline.discount = 1;
                            // Reassigning the loop variable changes only which object is added to
                            // fontList; fontCatalog still holds the local entry.
                            pointf = pointfOnline;
                        }
                        break;
                    }
                }

                fontList.add(pointf);
            }

            // 서버에 폰트가 추가되었을 경우
            for (PrintOptions pointfOnline: fontListFromServer) {
                boolean added = false;

                for (PrintOptions pointf: fontList) {
                    if (pointf.type == pointfOnline.type) {
                        added = true;
                        break;
                    }
                }

                // 현재 폰트 리스트에 추가되지 않은 폰트라면
                if (!added) {
                    pointfOnline.quality = 2;
                    pointfOnline.discount = 3;
                    fontList.add(pointfOnline);
                }
            }

            return null;
        }
        /**
         * Runs on the main thread. The selected font is looked up again by url in the merged list,
         * so a replaced server entry becomes the selection; without a match, the earlier
         * selectedFont is kept.
         */
        public void onPostExecute(Void unused) {
            this.progressDialog.dismiss();
            
            if (!isCancelled()) {
                // 선택된 폰트 찾기
                for (PrintOptions pointf: fontList) {
                    if (pointf.url.equals(ixriTra.fontName)) {
                        selectedFont = pointf;
                        break;
                    }
                }

                Dialog fontSelect = new FontSelectDialog(IxriTraSettingActivity.this,
                        fontList, selectedFont.type);
                fontSelect.show();

                fontSelect.setOnDismissListener(new FontSelectListener(IxriTraSettingActivity.this));
            }
        }
    }

    /**
     * Downloads a font's file and its preview image into StoragePaths.fontDir and records the font
     * in the local FONT_INFO table. fontItem must be set before execute.
     */
    public class DownloadFontTask extends AsyncTask<Void, Integer, Void> {

        public PrintOptions fontItem;
        public ProgressDialog progressDialog;

        //Before running code in the separate thread
        @Override
        public void onPreExecute() {
            this.progressDialog = new ProgressDialog(IxriTraSettingActivity.this);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        //The code to be executed in a background thread.
        @Override
        public Void doInBackground(Void... params) {

            // Both files are named after fontItem.url, one with a .ttf extension and one with
            // .png. The context is set again before the second download.
            FileDownloader.setContext(IxriTraSettingActivity.this);
            String path1 = String.format("https://download.example//download/font/ttf/%s.ttf", fontItem.url);
            String path2 = String.format("%s/%s.ttf", StoragePaths.fontDir, fontItem.url);

            FileDownloader.download(path1, path2);

            FileDownloader.setContext(IxriTraSettingActivity.this);
            path1 = String.format("https://download.example//download/font/image/%s.png", fontItem.url);
            path2 = String.format("%s/%s.png", StoragePaths.fontDir, fontItem.url);

            FileDownloader.download(path1, path2);

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {

        }

        //after executing the code in the thread
        @Override
        public void onPostExecute(Void result1) {
            // Any row with the same idx is deleted before the insert, so the table keeps one row
            // per font type. This write happens even if the task was cancelled.
            this.progressDialog.dismiss();

            SQLiteOpenHelper cardHelper = new CardDatabase.DatabaseHelper(IxriTraSettingActivity.this);
            SQLiteDatabase sq = cardHelper.getWritableDatabase();

            sq.delete("FONT_INFO", "idx=" + fontItem.type, null);

            ContentValues values = new ContentValues();
            values.put("idx", fontItem.type);
            values.put("name", fontItem.subtitle);
            StorageHelper.putStringAndTimestamp(values, "path", fontItem.url, "updatedate");
            PrintValueWriter.putIntPair(fontItem.count, values, "version", 2, "islocal");

            sq.insert("FONT_INFO", null, values);

            cardHelper.close();

            // After the download, the item becomes the selection and its discount is set to 0.
            selectedFont = fontItem;

            // 다운로드 받은 폰트 설정
            selectedFont.discount = 0;

            // Only the label update depends on the task not having been cancelled.
            if (!isCancelled()) {
                fontNameText.setText(selectedFont.subtitle);
            }
        }
    }

    /**
     * Redraws the labels from the current field values. The font label is left to the font paths,
     * a photoOrder outside 0 to 2 leaves its text as it was, and a pageCount of 24 shows as "24P".
     */
    public void refreshLabels() {
        takenDateText.setText(
                (useTakenDate) ? R.string.photo_taken_date_1
                        : R.string.photo_taken_date_2);
                
        TextView v = (TextView) findViewById(R.id.txtPrintPaper);
        v.setText(StoragePaths.highGlossLabels[printPaper]);
                
        v = (TextView) findViewById(R.id.txtThemeName);
        v.setText(themeTitle);
                
        if (photoOrder == 0) {
            photoOrderText.setText(R.string.photo_order_1);
        }
        else if (photoOrder == 1) {
            photoOrderText.setText(R.string.photo_order_2);
        }
        else if (photoOrder == 2) {
            photoOrderText.setText(R.string.photo_order_3);
        }
        
        TextView txtPageCount = (TextView) findViewById(R.id.txtPageCount);
        StringBuilder str = new StringBuilder();
        str.append(pageCount).append("P");
        txtPageCount.setText(str);
    }
}
