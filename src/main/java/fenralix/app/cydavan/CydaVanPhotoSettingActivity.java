/*
 * Loads phone case product and case data for the phone size and case id passed in the intent,
 * builds or restores the ordered page images for that case, shows a rendered preview, and saves
 * the result to the cart database. onCreate reads the extras into the state fields and starts
 * LoadCaseTask, which fetches the lists in the background and then, on the UI thread, matches the
 * product and case, builds caseInfo, fills selectedPhotos, sets the labels and calls
 * renderPreview. Edited or reselected pages come back through onActivityResult with request codes
 * 10 and 11. Saving goes through saveOrConfirm, which runs SaveCartTask only when selectedPhotos
 * has as many pages as caseInfo.photos.
 */
package fenralix.app.cydavan;

import app.aluminum.util.ViewTextUtil;

import app.norvevex.FormatConverter;

import android.app.Dialog;
import android.content.ContentValues;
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
import android.widget.Toast;

import app.book.model.CartItem2;
import app.book.model.CaseDetail;
import app.book.model.CaseInfo;
import app.book.model.ImageSources;
import app.book.model.PageImage;
import app.book.model.ProductOption;
import app.book.model.SelectedPhotos;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.storage.FileUtils;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import app.upload.ConfirmDialog2;
import app.upload.MessageDialog;
import app.upload.ProgressDialog;
import app.upload.ResultDialog;

import app.cydavan.ui.CartOpenDismissListener;

import app.cydavan.CaseDataLoader;
import app.cydavan.CydaVanUpdater;

import photo.db.UploadSession;

import fenralix.app.CartActivity;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.id.SelectMainActivity;

/**
 * The activity is its own click listener, so every button in the layout is handled in onClick by
 * view id.
 */
public class CydaVanPhotoSettingActivity extends PhotoActivity implements View.OnClickListener {

    /**
     * Static, so one value is shared by every instance; in this class it is read only in
     * SaveCartTask's fromCart branch, where it is passed to ImageUtils.loadCartInfo.
     */
    public static CartItem2 cartItem;

    public ImageView photoView;

    /**
     * Zero means no CART_INFO row yet and a positive value is a row id; it picks restore or fresh
     * build on load, update or insert on save, and where back navigation goes.
     */
    public long cartIdx = 0;
    public String phoneSize;
    public String caseId;
    public int caseType;
    public boolean fromCart = false;

    /**
     * Filled in the background by loadCaseData and searched by size in LoadCaseTask.onPostExecute.
     */
    public ArrayList<ProductOption> photoList = new ArrayList<>();
    public ArrayList<CaseInfo> caseList = new ArrayList<>();
    /**
     * Ordered pages of the case; saving requires its size to equal caseInfo.photos.size().
     */
    public ArrayList<PageImage> selectedPhotos = new ArrayList<>();

    /**
     * Copies of the matching list entries; they stay null when no entry matches, which sends the
     * user back to the select screen.
     */
    public ProductOption selectedProduct = null;
    public CaseInfo selectedCase = null;

    /**
     * Stays null until LoadCaseTask passes its first match check; the edit button and auto-save
     * test it before use.
     */
    public CaseDetail caseInfo = null;
    /**
     * Whole-number price, truncated from the parsed discount price and stored with the cart row.
     */
    public int price=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.cydavan_photo_settng);

        cartIdx = getIntent().getLongExtra("cartidx", 0);
        phoneSize= getIntent().getStringExtra("phoneSize");
        caseId = getIntent().getStringExtra("caseId");
        // The case type arrives as a long extra and is narrowed to int; without the extra it is 1.
        caseType=(int)getIntent().getLongExtra("caseType", 1);
        fromCart = getIntent().getBooleanExtra("fromcart", false);

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        photoView=(ImageView)findViewById(R.id.ivPhoto);

        findViewById(R.id.btnBottomPreview).setOnClickListener(this);
        findViewById(R.id.btnBottomEdit).setOnClickListener(this);
        findViewById(R.id.btnBottomNext).setOnClickListener(this);
        // The lists are filled off the UI thread; the loading overlay stays visible until
        // onPostExecute hides it.
        new LoadCaseTask().execute();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // A canceled or failed child screen leaves the current pages unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (reqCode ==10) {

            // The key matches the one sent to CydaVanEditActivity, so edited pages replace the
            // current list.
            ArrayList<PageImage> pageList = (ArrayList<PageImage>) data.getSerializableExtra("key_param_array");
            // A missing page list keeps the current pages rather than clearing them.
            if (pageList == null) {
                return;
            }

            selectedPhotos.clear();
            selectedPhotos.addAll(pageList);

            renderPreview();

        }
        else if (reqCode == 11) {
            // Code 11 comes from SelectMainActivity, and the result is read from the static
            // SelectedPhotos.selected, not from the intent. Only a selection with exactly one
            // photo per case slot is taken: with two slots and one photo picked, nothing changes.
            if (SelectedPhotos.selected == null || SelectedPhotos.selected.size() != caseInfo.photos.size()) {
                return;
            }

            // Rebuilding replaces every page, so earlier edits to the old pages are dropped.
            buildPhotoItems();

            renderPreview();

        }
    }

    @Override
    public void onBackPressed() {

        // An item opened from an existing cart row returns to the cart; a new item returns to the
        // case select screen.
        if (cartIdx > 0) {
            Intent intent = new Intent(this, CartActivity.class);
            startActivity(intent);
            this.finish();
            // Zero animation ids turn off the transition.
            overridePendingTransition(0, 0);
        }
        else {
            openSelectActivity();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btnBack:
                onBackPressed();
                break;

            case R.id.btnNext:
                saveOrConfirm();
                break;
            case R.id.btnBottomPreview:
                openPhotoSelect();
                break;
            // The edit screen gets the case detail and current pages, and its result comes back as
            // request code 10.
            case R.id.btnBottomEdit: {
                if (caseInfo == null) {
                    return;
                }

                Intent intent = new Intent(this, CydaVanEditActivity.class);
                intent.putExtra("PHONE_CASE_INFO", caseInfo);

                intent.putExtra("key_param_array", selectedPhotos);

                startActivityForResult(intent, 10);

            }

            break;

            case R.id.btnBottomNext: {
                saveOrConfirm();
            }
            break;


        }
    }


    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN is sent when the UI goes out of view; with the preference on,
        // which is the default, a loaded item is saved, or the count dialog is shown if pages are
        // missing.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            SharedPreferences pref = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
            boolean auto_save = pref.getBoolean("edit_auto_save_check", true);
            if (auto_save && caseInfo != null) {
                saveOrConfirm();
            }
        }
    }

    public final void openSelectActivity() {
        Intent intent = null;
        // The Note9s size has its own select screen, matching the Note9s branch in loadCaseData;
        // phoneSize must be non-null here.
        if (phoneSize.equals("Note9s")){
            intent = new Intent(this, CydaVan9SelectActivity.class);
        }else{
            intent = new Intent(this, CydaVanSelectActivity.class);
        }
        intent.putExtra("phoneSize", phoneSize);
        intent.putExtra("caseId", caseId);
        intent.putExtra("caseType", caseType);
        intent.putExtra("fromType", 1);
        startActivity(intent);
        // Finishing keeps this screen off the back stack, so back from the select screen does not
        // return here.
        this.finish();
    }

    public final void openPhotoSelect() {

        Intent intent = new Intent(this, SelectMainActivity.class);
        // The image count is the number of case slots, so the selection that comes back can pass
        // the size check under request code 11.
        intent.putExtra("IMG_COUNT", caseInfo.photos.size());
        intent.putExtra("CHANGE_PHOTO", true);

        intent.putExtra("MIN_WIDTH", 370);
        intent.putExtra("MIN_HEIGHT", 760);
        startActivityForResult(intent, 11);

    }

    public final void saveOrConfirm() {

        // A page count that differs from the slot count shows ConfirmDialog2 instead of saving.
        // When it is dismissed without confirmation, the photo picker opens; once confirmed,
        // nothing else happens. For example, three slots and two pages show the dialog.
        if (caseInfo.photos.size() != selectedPhotos.size()) {
            ConfirmDialog2 dlg = new ConfirmDialog2(this);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ConfirmDialog2 dialog2 = (ConfirmDialog2) dialog;
                    if (dialog2.confirmed) {
                        return;
                    }
                    openPhotoSelect();
                }
            });
            dlg.show();
        }
        else {
            new SaveCartTask().execute();
        }
    }

    /**
     * Shows a progress dialog, writes the cart rows and a PNG preview in the background, then
     * shows a result dialog whose dismissal is handled by CartRedirectListener.
     */
    public class SaveCartTask  extends AsyncTask<Void, Void, Void>{
        public final CydaVanPhotoSettingActivity activity = CydaVanPhotoSettingActivity.this;

        public ProgressDialog progressDialog = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The progress dialog uses the activity as its context and stays up until
            // onPostExecute.
            progressDialog = new ProgressDialog(CydaVanPhotoSettingActivity.this);
            progressDialog.show();
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();
            progressDialog = null;

            // A canceled task dismisses the progress dialog but shows no result dialog.
            if (!isCancelled()) {
                Dialog confirmDlg = new ResultDialog(CydaVanPhotoSettingActivity.this, "장바구니에 저장이 완료되었습니다");
                confirmDlg.show();
                confirmDlg.setOnDismissListener(new CartRedirectListener(this));
            }

        }

        @Override
        public Void doInBackground(Void... params) {
            // The session stays open for the database writes only and is closed before the preview
            // file is written.
            UploadSession session = new UploadSession(CydaVanPhotoSettingActivity.this);
            session.open();

              // The fromCart path writes the rows here; the other path hands the same state to
              // UploadSession.saveCartItem, which returns the row id.
              if (CydaVanPhotoSettingActivity.this.fromCart) {

                  // Local copies fix the values this branch reads; the local cartIdx is then
                  // replaced by the inserted row id when a new row is made.
                  CartItem2 cartItem = CydaVanPhotoSettingActivity.cartItem;
                  long cartIdx = CydaVanPhotoSettingActivity.this.cartIdx;
                  int caseType = CydaVanPhotoSettingActivity.this.caseType;
                  CaseDetail caseInfo = CydaVanPhotoSettingActivity.this.caseInfo;
                  ArrayList<PageImage> selectedPhotos = CydaVanPhotoSettingActivity.this.selectedPhotos;
                  int price = CydaVanPhotoSettingActivity.this.price;
                  // No row yet: a new CART_INFO row is inserted with count 1 and type 3, its id is
                  // taken from insert, and the price is saved with saveCartPrice.
                  if (cartIdx < 1) {

                      ContentValues cv = new ContentValues();
                      cv.put("phonesize", caseInfo.phoneSize);
                      cv.put("caseid", caseInfo.caseId);
                      cv.put("casetype", caseType);
                      cv.put("count", 1);
                      cv.put("type", 3);
                      cartIdx = session.database.insert("CART_INFO", null, cv);

                      session.saveCartPrice(price);
                  }

                  else {
                      ContentValues cv = new ContentValues();

                      // Existing row: the upload status, basket, server and URL fields are
                      // refreshed from loadCartInfo along with the case fields, and the row is
                      // updated by idx.
                      CartItem2 newItem = ImageUtils.loadCartInfo(CydaVanPhotoSettingActivity.this, cartItem);
                      cv.put("upload_status", newItem.uploadStatus);
                      cv.put("basket_no", newItem.basketNo);
                      cv.put("server_no", newItem.serverNo);
                      cv.put("url_path", newItem.urlPath);

                      cv.put("phonesize", caseInfo.phoneSize);
                      cv.put("caseid", caseInfo.caseId);
                      cv.put("casetype", caseType);

                      String whereClause = "idx=" + cartIdx;

                      session.database.update("CART_INFO", cv, whereClause, null);

                  }

                  // All CYDAVAN_FILE rows for the cart are deleted, then one row per page is
                  // inserted in list order, so the table mirrors selectedPhotos exactly, including
                  // pages that were removed.
                  String whereClause = "cartidx =" + cartIdx;
                  session.database.delete("CYDAVAN_FILE", whereClause, null);

                  for (int i = 0; i < selectedPhotos.size(); i++) {
                      ContentValues cv2 = new ContentValues();

                      cv2.put("cartidx", cartIdx);
                      cv2.put("thumbnailId", selectedPhotos.get(i).id);
                      cv2.put("filepath", selectedPhotos.get(i).path);
                      cv2.put("isedit", selectedPhotos.get(i).edited);

                      cv2.put("rotation", selectedPhotos.get(i).rotation);
                      cv2.put("imageleft", selectedPhotos.get(i).imageLeft);
                      cv2.put("imageright", selectedPhotos.get(i).imageRight);
                      cv2.put("imagetop", selectedPhotos.get(i).imageTop);
                      cv2.put("imagebottom", selectedPhotos.get(i).imageBottom);

                      cv2.put("cropleft", selectedPhotos.get(i).cropLeft);
                      cv2.put("cropright", selectedPhotos.get(i).cropRight);
                      cv2.put("croptop", selectedPhotos.get(i).cropTop);
                      cv2.put("cropbottom", selectedPhotos.get(i).cropBottom);

                      // The nine matrix values are flattened into nine columns, so each page's
                      // matrix needs at least nine entries.
                      cv2.put("matrixvalue0", selectedPhotos.get(i).matrix[0]);
                      cv2.put("matrixvalue1", selectedPhotos.get(i).matrix[1]);
                      cv2.put("matrixvalue2", selectedPhotos.get(i).matrix[2]);

                      cv2.put("matrixvalue3", selectedPhotos.get(i).matrix[3]);
                      cv2.put("matrixvalue4", selectedPhotos.get(i).matrix[4]);
                      cv2.put("matrixvalue5", selectedPhotos.get(i).matrix[5]);

                      cv2.put("matrixvalue6", selectedPhotos.get(i).matrix[6]);
                      cv2.put("matrixvalue7", selectedPhotos.get(i).matrix[7]);
                      cv2.put("matrixvalue8", selectedPhotos.get(i).matrix[8]);

                      session.database.insert("CYDAVAN_FILE", null, cv2);
                  }

                  // Writing the id back lets the preview file name and any later save in this
                  // activity use the same row.
                  CydaVanPhotoSettingActivity.this.cartIdx = cartIdx;

              }

            else {

                CydaVanPhotoSettingActivity.this.cartIdx = session.saveCartItem(CydaVanPhotoSettingActivity.this.cartIdx, CydaVanPhotoSettingActivity.this.caseType, CydaVanPhotoSettingActivity.this.caseInfo, CydaVanPhotoSettingActivity.this.selectedPhotos, CydaVanPhotoSettingActivity.this.price);

            }
            session.dbHelper.close();

            // A failure while building or writing the preview is printed and ignored, so the cart
            // save still reports success.
            try {
                android.graphics.Bitmap previewBitmap = ImageUtils.createPreviewBitmap(CydaVanPhotoSettingActivity.this, caseInfo, selectedPhotos);

                // This resolves to the activity field, already updated above. For example, row 42
                // gives "cydavan_42.png" under ixritraPrefixDir.
                File file = new File(String.format("%s%s.png", StoragePaths.ixritraPrefixDir, "cydavan_"+cartIdx));
                FileOutputStream fos = new FileOutputStream(file);
                // PNG is lossless, so the quality argument of 100 does not change the output.
                previewBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

                fos.flush();
                fos.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Fetches the product and case lists in the background, then builds the screen state on the UI
     * thread.
     */
    public class LoadCaseTask  extends AsyncTask<Void, Void, Void>{

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);


            // Fields of the matching option are copied into a new object; if several options share
            // the size, the last one wins.
            for (ProductOption productOption : photoList) {
                if (productOption.size.equals(phoneSize)){
                    selectedProduct = new ProductOption();
                    selectedProduct.cover = productOption.cover;
                    selectedProduct.discountPrice = productOption.discountPrice;
                    selectedProduct.name = productOption.name;
                    selectedProduct.pagePrice = productOption.pagePrice;
                    selectedProduct.size = productOption.size;
                    selectedProduct.sellingPrice = productOption.sellingPrice;
                    selectedProduct.caseType = productOption.caseType;
                }
            }

            // The loop variable shadows the caseInfo field, so the field is not touched here;
            // options is copied by reference.
            for (CaseInfo caseInfo : caseList) {
                if (caseInfo.caseId.equals(caseId)){

                    selectedCase = new CaseInfo();
                    selectedCase.caseType = caseInfo.caseType;
                    selectedCase.listPrice = caseInfo.listPrice;
                    selectedCase.caseId = caseInfo.caseId;
                    selectedCase.name = caseInfo.name;
                    selectedCase.imageUrl = caseInfo.imageUrl;
                    selectedCase.sellingPrice = caseInfo.sellingPrice;
                    selectedCase.options = caseInfo.options;
                    selectedCase.discountPrice = caseInfo.discountPrice;

                }
            }

            // every exit from this block still hides the loading overlay below
            load:
            {
                // No match, often because loading failed and left the lists empty, shows a toast
                // and returns to the select screen.
                if (selectedProduct ==null || selectedCase ==null){
                    Toast.makeText(CydaVanPhotoSettingActivity.this, "잘못된 폰케이스입니다.",Toast.LENGTH_SHORT).show();
                    openSelectActivity();
                    break load;
                }

                // The detail's photos list gives the number of slots that every later count check
                // uses.
                caseInfo = new CaseDetail(selectedProduct.size, selectedCase.caseId);

                if (phoneSize == null || caseId == null || photoList.size() < 1 || caseList.size() < 1 ||  selectedProduct == null || selectedCase == null) {

                    Toast.makeText(CydaVanPhotoSettingActivity.this, "잘못된 폰케이스입니다.",Toast.LENGTH_SHORT).show();
                    openSelectActivity();
                    break load;
                }

                // An existing cart row restores its pages from the database; a new item builds
                // them from the shared selection.
                if (cartIdx > 0) {

                    UploadSession session = new UploadSession(CydaVanPhotoSettingActivity.this);
                    session.open();

                    selectedPhotos.clear();

                     selectedPhotos = session.loadPhotoPages(cartIdx);

                    session.dbHelper.close();

                    // Empties the static selection that buildPhotoItems and the request code 11
                    // check read.
                    SelectedPhotos.selected.clear();

                    for (int i = 0; i < selectedPhotos.size(); i++) {

                        // One missing file stops the restore: a message dialog is shown, its
                        // dismissal goes to the cart, and the labels and preview are skipped.
                        if (!FileUtils.exists(new File(selectedPhotos.get(i).path))) {
                            MessageDialog dialog = new MessageDialog(CydaVanPhotoSettingActivity.this, "폰케이스에 사용할 이미지가 삭제되었거나 이동되어 폰케이스를 사용하실수 없습니다.\n장바구니에 있는 폰케이스를 삭제하시고 새롭게 편집해 주십시오.");
                            dialog.setOnDismissListener(new CartOpenDismissListener(CydaVanPhotoSettingActivity.this));
                            dialog.show();

                            break load;
                        }

                        selectedPhotos.get(i).refresh();
                        long photoId = selectedPhotos.get(i).id;

                    }

                }

                else {

                    buildPhotoItems();

                }


                // The label is the product name up to its first "[" followed by a case type word,
                // which depends on whether caseType is 1. Any exception leaves the label empty.
                String productName="";
                try{
                    String caseName = selectedCase.name;
                    if (caseName.indexOf("(") >= 0) caseName = caseName.substring(0, caseName.indexOf("("));
                    String name2[] = selectedProduct.name.split("\\[");
                    String pckType = selectedProduct.caseType == 1 ? "하드케이스" : "터프케이스";
                    productName = name2[0]+" / "+pckType;
                }catch(Exception e){}
                // Sets the info label and returns a "#,##0" DecimalFormat that is reused for the
                // price text.
                DecimalFormat df = ViewTextUtil.setTextAndCreateFormat((TextView) findViewById(R.id.tvCydaVanInfo), productName, "#,##0");

                double discountPrice = 0;
                try {
                    // Surrounding spaces are trimmed before parsing, and an unparsable or missing
                    // value counts as zero. For example, " 15000 " parses to 15000.0, is formatted
                    // as "15,000" with the currency suffix, and sets price to 15000.
                    discountPrice = Double.parseDouble(selectedProduct.discountPrice.trim());
                } catch (Exception e) {
                    discountPrice = 0;
                }
                // A zero price shows the raw string with the suffix rather than the formatted
                // number.
                if (discountPrice != 0) {
                    ((TextView) findViewById(R.id.tvPrice)).setText(FormatConverter.formatAndAppend(df, discountPrice, new StringBuilder(), "원"));
                    price = (int) discountPrice;
                }
                else {
                    ((TextView) findViewById(R.id.tvPrice)).setText(selectedProduct.discountPrice + "원");
                    // Reached only when the parsed value is 0, so the price is 0.
                    price = (int) discountPrice;
                }

                renderPreview();
            }

            // The overlay is hidden on every path out of the labeled block, including the early
            // breaks.
            if (findViewById(R.id.layoutLoading)!=null){
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            }
            loadingHandler.removeMessages(0);
        }

        @Override
        public Void doInBackground(Void... params) {

            // Exceptions are swallowed, so onPostExecute runs with whatever was loaded; empty
            // lists end in the no-match toast.
            try {
                loadCaseData(CydaVanPhotoSettingActivity.this);
                return null;
            }
            catch (Exception e) {
            }

            return null;
        }

    }

    /**
     * Appends to the activity's lists rather than replacing them, so a second call would duplicate
     * entries. Note9s uses CaseDataLoader and every other size uses CydaVanUpdater, each filtered
     * by caseType.
     */
    public static void loadCaseData(CydaVanPhotoSettingActivity context) {

        if (context.phoneSize.equals("Note9s")) {
            context.photoList.addAll(CaseDataLoader.loadVariants(context, context.caseType));
            context.caseList.addAll(CaseDataLoader.loadCases(context, context.caseType));
        }
        else {
            context.photoList.addAll(CydaVanUpdater.loadSavedCases(context, context.caseType));
            context.caseList.addAll(CydaVanUpdater.loadCaseList(context, context.caseType));
        }

    }

    /**
     * Rebuilds selectedPhotos from the static selection in its order, loading the PhotoStore first
     * when it is empty.
     */
    public final void buildPhotoItems() {
        selectedPhotos.clear();

        if (PhotoStore.photos == null || PhotoStore.photos.size() < 1) {
            PhotoStore.loadPhotos(this);
        }

        for (int ii = 0; ii < SelectedPhotos.selected.size(); ii++) {
            SelectedPhotos.SelectedPhoto selected = SelectedPhotos.selected.get(ii);
            long photoId = 0;

            PageImage photo = new PageImage();
            // Source type 0 is a PhotoStore lookup by id; other types index SelectedPhotos.sources
            // and sharePlatformDirs by source type, with photoId used as the position in that
            // source.
            if (selected.sourceType == 0) {
                PhotoStore.PhotoEntry entry = PhotoStore.getPhoto(selected.photoId);
                photo.path = entry.path;
                photoId = entry.id;
            }
            else {

                ImageSources.Photo sourcePhoto = SelectedPhotos.sources.elementAt(selected.sourceType).photos.elementAt(selected.photoId.intValue());
                photo.path = StoragePaths.sharePlatformDirs[selected.sourceType] + sourcePhoto.fileName;
                photoId = sourcePhoto.id;
            }

            photo.id = photoId;
            // Rotation is read from the image file so the preview can draw it upright.
            photo.rotation = FileDownloader.getRotation(photo.path);
            photo.refresh();

            selectedPhotos.add(photo);
        }
    }

    /**
     * Renders the case with the current pages into the preview view; an exception or
     * OutOfMemoryError leaves the previous image in place.
     */
    public final void renderPreview() {
        try{
            android.graphics.Bitmap previewBitmap = ImageUtils.createPreviewBitmap(this, caseInfo, selectedPhotos);

            photoView.setImageBitmap(previewBitmap);
        }
        catch(Exception e){
        }
        catch(OutOfMemoryError e){
        }
    }

}
