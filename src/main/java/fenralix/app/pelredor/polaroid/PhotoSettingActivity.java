/*
 * Sets up one polaroid print: it reads the product type, photo record and finish settings from the
 * launching intent, then builds the layout template in the background, downloading the layout
 * file, backgrounds and icons into the cache when they are missing. It fills the template's frames
 * with images, either loaded from a saved cart entry or built from the shared photo selection, and
 * renders a preview. The click handlers, activity results and three background tasks share
 * template, selectedImages and selectedIndex. Editing, choosing photos and saving all return early
 * until LoadTemplateTask has set template.
 */
package fenralix.app.pelredor.polaroid;

import app.aluminum.util.LayoutHelper;
import app.aluminum.util.ViewTextUtil;

import app.norvevex.FormatConverter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cache.CachePathResolver;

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
import app.storage.StoragePaths;

import app.upload.ConfirmDialog2;
import app.upload.DialogResult;
import app.upload.MessageDialog;
import app.upload.PaperSettingDialog;
import app.upload.ProgressDialog;

import app.pelredor.CartOpenOnDismissListener;

import photo.db.UploadSession;

import fenralix.app.CartActivity;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.id.PhotoEditActivity;
import fenralix.app.pelredor.id.SelectMainActivity;

import app.mivavex.page.ImageItem;

public class PhotoSettingActivity extends PhotoActivity implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance of this screen; SaveTask passes it unchanged to
     * saveCartItem.
     */
    public static CartItem2 cartItem;

    public ImageView photoView;
    /**
     * Passed to PaperSettingDialog as a boolean (value greater than zero), compared with 1 by
     * updatePrice, and saved as the raw int by SaveTask.
     */
    public int glossy = 1;// 1:유광 0: 무광
    public int correction = 1; //  1:보정 0: 보정안함
    public RelativeLayout imageFrame;
    /**
     * Holds one ImageItem per template frame, in frame order; save only goes ahead when its size
     * equals the number of frames.
     */
    public ArrayList<ImageItem> selectedImages = new ArrayList<ImageItem>();
    public BookLayout template;
    public ContentItem2 photoInfo;
    /**
     * Zero means a new item. A positive id means a cart entry is being edited, which changes what
     * onBackPressed and LoadTemplateTask do. SaveTask overwrites it with the id that saveCartItem
     * returns.
     */
    public long savedId = 0;
    public int productType = 0;
    /**
     * Screen pixels per template unit, computed in LoadTemplateTask.onPostExecute and used to
     * place the frame views.
     */
    public float displayScale = 1f;
    /**
     * -1 means no frame is selected; isSelected records whether the frame at selectedIndex is
     * currently highlighted.
     */
    public int selectedIndex = -1;
    public boolean isSelected = false;

    /**
     * The discount price cut to an int by updatePrice, for example 1290.9 becomes 1290; it is
     * stored with the cart item.
     */
    public int price = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.print_wallet_photo_settng);

        // Missing extras default to 0 for the id and product type and to 1 for glossy and
        // correction.
        savedId = getIntent().getLongExtra("key_param1", 0);
        productType = getIntent().getIntExtra("key_param2", 0);
        photoInfo = (ContentItem2) getIntent().getSerializableExtra("key_param3");
        glossy = getIntent().getIntExtra("key_param4", 1);
        correction = getIntent().getIntExtra("key_param5", 1);

        // Loading needs photoInfo.xmlUrl, path and categoryNo, so without a photo record the
        // screen closes at once.
        if (photoInfo == null) {
            Toast.makeText(this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String type;
        // Only product types 1 and 2 get their own title; 0 and any unknown value fall back to the
        // original-size title.
        switch (productType) {
            case 1:
                type = "미디엄";
                break;
            case 2:
                type = "와이드";
                break;
            case 0:
                type = "오리지널";
                break;
            default:
                type = "오리지널";
                break;
        }

        TextView txtdetailTitle = (TextView) findViewById(R.id.txtDetailTitle);
        txtdetailTitle.setText("폴라로이드 " + type);

        // header events regiter
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);

        // content items
        photoView = (ImageView) findViewById(R.id.ivPhoto);


        // bottom events regiter
        findViewById(R.id.btnBottomPreview).setOnClickListener(this);
        findViewById(R.id.btnBottomEdit).setOnClickListener(this);
        findViewById(R.id.btnBottomNext).setOnClickListener(this);
        findViewById(R.id.imgChangeSetting).setOnClickListener(this); // 사진설정
        ( (ImageView)findViewById(R.id.imgChangeSetting) ).setVisibility(View.VISIBLE);
        // The buttons above are live straight away, but their handlers do nothing until this task
        // has set template.
        new LoadTemplateTask().execute();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.btnNext:
            // Both the header and bottom next buttons save into the cart.
            case R.id.btnBottomNext:
                save();// 장바구니에 담기

                break;
            case R.id.btnBottomPreview:

                openPhotoSelector();
                break;
            case R.id.btnBottomEdit: // 사진편집

                // template is null while loading is still running or after it failed.
                if (template == null) return;

                // With several frames, the user must first tap a frame that already has an image,
                // since the index is checked against selectedImages rather than the frame count; a
                // single-frame layout always edits index 0.
                if (template.frames.size() != 1) {
                    if (selectedIndex < 0 || selectedIndex >= selectedImages.size()) {
                        Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                } else {
                    selectedIndex = 0;
                }

                {
                    Intent intent = new Intent(this, PhotoEditActivity.class);
                    // Request 10 returns the edited item, and onActivityResult writes it back at
                    // the same selectedIndex.
                    intent.putExtra("key_param1", selectedImages.get(selectedIndex));
                    startActivityForResult(intent, 10);
                }

                break;
            case R.id.imgChangeSetting: {
                final PaperSettingDialog dialog = new PaperSettingDialog(this,
                        (correction > 0), (glossy > 0));

                // The dialog's flags are copied back on every dismiss, changed or not, and
                // updatePrice then refreshes the finish label and the price.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dlg) {

                        // glossy
                        if (dialog.glossy) {
                            glossy = 1;
                        } else {
                            glossy = 0;
                        }
                        if (dialog.correction) {
                            correction = 1;
                        } else {
                            correction = 0;
                        }

                        updatePrice(PhotoSettingActivity.this);
                    }
                });
                dialog.show();
            }
            break;

        }
    }

    /**
     * Writes a finish label (glossy or matte, then correction or none) into tvProductName and
     * obtains a "#,##0" format. It then looks up the price by photoInfo.categoryNo and shows the
     * discount price. When there is no price entry for the category, the activity finishes rather
     * than showing an empty price.
     */
    public static void updatePrice(PhotoSettingActivity main) {

        String info = "";

        info = (main.glossy == 1) ? "유광" : "무광";
        info = info + ((main.correction == 1) ? " / 보정" : " / 보정안함");
        DecimalFormat priceFormat = ViewTextUtil.setTextAndCreateFormat((TextView) main.findViewById(R.id.tvProductName), info, "#,##0");

        PriceInfo2 priceInfo = CachePathResolver.getPriceInfo(main,
                main.photoInfo.categoryNo);
        if (priceInfo == null) {
            main.finish();
            return;
        }
        main.price = (int) priceInfo.discountPrice;
        ((TextView) main.findViewById(R.id.tvPrice)).setText(FormatConverter.formatAndAppend(priceFormat, priceInfo.discountPrice, new StringBuilder(), "원"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored, which also avoids reading extras from a null data intent.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case 10: {
                ImageItem item = (ImageItem) data
                        .getSerializableExtra("key_param1");

                if (item == null) {
                    return;
                }
                // Replaces the item in the slot that onClick chose before launching the editor.
                selectedImages.set(selectedIndex, item);

                new RenderPreviewTask().execute();
            }
            break;
            // The chosen photo is prepared and fitted to the selected frame's size before it takes
            // that frame's slot, or the next empty slot when no filled frame is selected.
            case  11: {// src select activity
                ImageItem item = (ImageItem) data.getSerializableExtra("SelFile");
                if (item == null) {
                    return;
                }
                // Example with 3 frames and 2 images: selectedIndex 1 gives slot 1, which is
                // replaced; selectedIndex -1 gives slot 2, which is appended.
                int slotIndex = (selectedIndex >= 0 && selectedIndex < selectedImages.size()) ? selectedIndex : selectedImages.size();
                // The item is prepared and fitted before it is stored, so the preview renderer
                // gets an image already sized to its frame.
                item.prepare();
                item.fitToFrame(template.frames.get(slotIndex).width, template.frames.get(slotIndex).height);
                // assign to selected
                if (slotIndex < selectedImages.size()) {
                    this.selectedImages.set(slotIndex, item);
                } else {
                    this.selectedImages.add(item);
                }
                // render preview
                new RenderPreviewTask().execute();
                break;
            }
            case 12: {
                // The whole set is rebuilt only when the shared selection covers every frame; a
                // shorter selection is ignored and the current images stay.
                if (SelectedPhotos.selected == null || SelectedPhotos.selected.size() < template.frames.size()) return;
                this.buildSelectedImages();
                new RenderPreviewTask().execute();
                break;
            }
        }


    }

    @Override
    public void onBackPressed() {
        // When a saved cart entry is being edited, back returns to the cart with no transition
        // animation.
        if (savedId > 0) {
            Intent intent = new Intent(PhotoSettingActivity.this, CartActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        // A new item goes back to product selection, with the flag, product type and photo record
        // passed along.
        Intent intent = new Intent(PhotoSettingActivity.this, ProductPolaroidSelectActivity.class);
        intent.putExtra("key_param1", true);
        intent.putExtra("key_param2", this.productType);
        intent.putExtra("key_param3", this.photoInfo);
        startActivity(intent);
        finish();
    }


    /**
     * The tapped view's tag is parsed as its frame index. Tapping a different frame selects and
     * highlights it. Tapping the highlighted frame again clears the selection: with selectedIndex
     * 1 and isSelected true, a second tap on frame 1 resets the border, sets isSelected to false
     * and sets selectedIndex to -1.
     */
    public View.OnClickListener frameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int idx = Integer.parseInt((String) view.getTag());

            if (idx != selectedIndex) {
                isSelected = false;
                selectedIndex = idx;
            }


            // Child positions line up with frame indexes because onPostExecute adds one view per
            // frame, in frame order.
            for (int i = 0; i < imageFrame.getChildCount(); i++) {
                if (i == selectedIndex) {
                    if (!isSelected) {
                        imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select_h);
                        isSelected = true;
                    } else {
                        imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
                        isSelected = false;
                        selectedIndex = -1;
                    }
                } else {
                    imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
                }
            }
        }
    };

    @Override
    public void onTrimMemory(int level) {
        // Only fires when the UI is hidden; the auto-save preference defaults to true when it is
        // unset.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            SharedPreferences sp = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
            if (Boolean.valueOf(sp.getBoolean("edit_auto_save_check", true))) {
                save();
            }
        }
    }


    // save to upload
    public final void save() {

        if (template == null) return;
        // A complete set of images is saved at once; otherwise a confirm dialog appears, and if it
        // is dismissed without confirming, the photo picker opens.
        if (selectedImages.size() == template.frames.size()) {
            // Building CartItem and Save
            new SaveTask().execute();
        } else {
            ConfirmDialog2 confirmDialog = new ConfirmDialog2(this);
            confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dlg) {
                    ConfirmDialog2 confirmDialog = (ConfirmDialog2) dlg;
                    if (!confirmDialog.confirmed) openPhotoSelector();
                }

            });
            confirmDialog.show();
        }
    }


    /**
     * Opens the picker for one replacement photo, and onActivityResult handles it under request
     * 11. With several frames a frame must be selected first; with one frame, index 0 is used.
     */
    public final void openPhotoSelector() {

        if (template == null) return;

        if (template.frames.size() != 1) {
            if (selectedIndex < 0 || selectedIndex > template.frames.size()) {
                Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT)
                        .show();
                return;
            }
        } else {
            selectedIndex = 0;
        }

        // Open Photo select
        SelectedPhotos.selected.clear();
        {
            Intent intent = new Intent(this, SelectMainActivity.class);
            intent.putExtra("IMG_COUNT", 1);
            intent.putExtra("CHANGE_PHOTO", true);
            intent.putExtra("TYPE_PRODUCT", 2);
            startActivityForResult(intent, 11);
        }
    }


    /**
     * Rebuilds selectedImages from SelectedPhotos.selected. Entries with sourceType 0 are looked
     * up by id in PhotoStore, which is loaded first if it is empty. Other entries are read from
     * SelectedPhotos.sources at their sourceType, using photoId as a position, and their path gets
     * the matching directory prefix. Because the i-th photo is fitted to frames.get(i), template
     * must be set and must have a frame for each selected photo.
     */
    public final void buildSelectedImages() {
        this.selectedImages.clear();
        PhotoStore.PhotoEntry entry;
        if (PhotoStore.photos == null || PhotoStore.photos.size() < 1) {
            PhotoStore.loadPhotos(this);
        }

        for (int i = 0; i < SelectedPhotos.selected.size(); ++i) {
            SelectedPhotos.SelectedPhoto selected = SelectedPhotos.selected.get(i);
            ImageItem imageItem = new ImageItem();

            if (selected.sourceType == 0) {
                entry = PhotoStore.getPhoto(selected.photoId);
                if (entry.path != null) {
                    imageItem.path = entry.path;
                }
                imageItem.id = entry.id;
            } else {
                ImageSources sources = SelectedPhotos.sources
                        .elementAt(selected.sourceType);
                ImageSources.Photo sourcePhoto = sources.photos
                        .elementAt(selected.photoId.intValue());
                String fileName = StoragePaths.sharePlatformDirs[selected.sourceType] + sourcePhoto.fileName;
                if (fileName != null) {
                    imageItem.path = fileName;
                }
                imageItem.id = sourcePhoto.id;
            }
            // Each item is prepared and fitted to its frame, just like a single photo chosen in
            // request 11.
            imageItem.prepare();
            imageItem.fitToFrame(template.frames.get(i).width, template.frames.get(i).height);
            selectedImages.add(imageItem);
        }
    }




    /**
     * Downloads and parses the template off the main thread; onPostExecute then sizes the preview
     * area, fills the images, adds frame views and starts the first render.
     */
    public class LoadTemplateTask extends AsyncTask<Void, Void, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (photoLoader != null) photoLoader.show();
        }

        @Override
        protected Object doInBackground(Void... arg0) {

            try {
                // The layout file is downloaded only when it is not already cached, so later
                // openings reuse the file on disk.
                String filePath = CachePathResolver.resolve(photoInfo.xmlUrl);
                File f = new File(filePath);
                if (!f.exists()) {
                    FileDownloader.download(photoInfo.xmlUrl, filePath);
                }
                // create template
                template = new BookLayout(filePath);


                // download backgrounds
                for (int i = 0; i < template.backgrounds.size(); i++) {
                    BookLayout.BackgroundEntry background = template.backgrounds.get(i);
                    // Each background image is fetched only when its resolved path does not exist
                    // yet.
                    if (!FileDownloader.fileExists(background.resolvePath(2))) {
                        FileDownloader.setContext(PhotoSettingActivity.this);
                        FileDownloader.download(String.format("%s%s%s%s", "https://app.pelredor.example//download/polaroid/", photoInfo.path, "/background/", background.fileName), background.resolvePath(2));
                    }
                }

                // download icon set
                FileDownloader.setContext(PhotoSettingActivity.this);
                // The shared icon list file is also cached once and reused.
                String iconInfoPath = CachePathResolver.resolve("https://app.pelredor.example//download/polaroid/icon/icon.xml");
                File iconInfo = new File(iconInfoPath);
                if (!iconInfo.exists()) {
                    FileDownloader.setContext(PhotoSettingActivity.this);
                    FileDownloader.download("https://app.pelredor.example//download/polaroid/icon/icon.xml", iconInfoPath);
                }
                // Each template icon takes its prefix from the icon list entry with the same file
                // name. An icon with no matching entry gets an empty prefix, and a matching entry
                // with a null prefix leaves the icon's own value.
                ArrayList<IconInfo> iconSet = CachePathResolver.loadIconEntries(PhotoSettingActivity.this);
                for (int i = 0; i < template.icons.size(); i++) {
                    BookLayout.IconEntry icon = template.icons.get(i);

                    IconInfo src = null;
                    for (int k = 0; k < iconSet.size(); k++) {
                        if (icon.fileName.equals(iconSet.get(k).fileName)) {
                            src = iconSet.get(k);
                            break;
                        }
                    }
                    if(src == null) {
                        System.out.println("등록되지 않은 아이콘이 있습니다.");
                        icon.prefix = "";
                    }
                    else if (src.prefix != null) icon.prefix = src.prefix;
                    if (!FileDownloader.fileExists(icon.resolvePath(2))) {
                        FileDownloader.setContext(PhotoSettingActivity.this);
                        FileDownloader.download(String.format("%s%s%s%s", "https://app.pelredor.example//download/polaroid/", photoInfo.path, "/background/", icon.fileName), icon.resolvePath(2));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);


            // Runs before the null check, so the price is shown, or the screen closes for a
            // missing price, even when the template failed to load.
            updatePrice(PhotoSettingActivity.this);
            if (template == null) {
                if (photoLoader != null) photoLoader.dismiss();
                Toast.makeText(PhotoSettingActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
                return;
            }

            // adjust template to surface size
            Context context = PhotoSettingActivity.this;
            // The available area is the screen width minus a 38dp margin, and the screen height
            // minus the status bar, 175dp and the same margin.
            int margin = FileDownloader.dpToPx(context, 38.0f);
            float width = FileDownloader.getScreenWidth(context)
                    - margin;
            float height = (float) (FileDownloader.getScreenHeight(context) - FileDownloader.getStatusBarHeight(context) - FileDownloader.dpToPx(context, 175.0f))
                    - margin;
            float rate = template.pageHeight / template.pageWidth;
            float rate2 = height / width;


            // Fits the page to the area while keeping its aspect ratio. For an area of 1000x1400
            // and a 1000x1200 page, rate2 is 1.4 and rate is 1.2, so height becomes 1200 and
            // displayScale is 1. For a 1000x1000 area, width becomes about 833.3 and displayScale
            // about 0.833.
            if (rate2 > rate) {
                height = rate * width;
            } else {
                width = height / rate;
            }
            displayScale = width / template.pageWidth;
            // change frame size
            RelativeLayout frame = (RelativeLayout) findViewById(R.id.reFrame);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
            params.width = (int) width;
            params.height = (int) height;

            frame.setLayoutParams(params);


            // A saved entry reloads its images from the database and clears the shared selection.
            // If any loaded image fails isValid, a message dialog is shown instead of letting the
            // user carry on editing.
            if (savedId > 0) {
                UploadSession uploadSession = new UploadSession(PhotoSettingActivity.this);
                uploadSession.open();

                selectedImages.clear();
                // This replaces the list object itself with the one loaded from the database.
                selectedImages = uploadSession.loadImageItems(savedId);
                uploadSession.database.close();

                SelectedPhotos.selected.clear();

                // check whether any saved image is no longer available
                boolean containsUri = false;
                for (int i = 0; i < selectedImages.size(); i++) {
                    if (!selectedImages.get(i).isValid()) {
                        containsUri = true;
                        break;
                    }
                }

                if (containsUri) {
                    MessageDialog dialog = new MessageDialog(PhotoSettingActivity.this, "폴라로이드사진인화에 사용할 이미지가 삭제되었거나 이동되어 폴라로이드사진을 사용하실수 없습니다.\n장바구니에 있는 폴라로이드사진인화를 삭제하시고 새롭게 편집해 주십시오.");

                    dialog.setOnDismissListener(new CartOpenOnDismissListener(PhotoSettingActivity.this));
                    dialog.show();
                }
            } else {
                buildSelectedImages();
            }

            imageFrame = (RelativeLayout) findViewById(R.id.reImageFrame);

            // Only layouts with several frames get tappable frame views; a single-frame layout
            // needs no selection.
            if (PhotoSettingActivity.this.template.frames.size() != 1) {

                for (int i = 0; i < template.frames.size(); i++) {

                    BookLayout.FrameEntry frameEntry = template.frames.get(i);

                    ImageView imageView = new ImageView(PhotoSettingActivity.this);
                    PhotoSettingActivity.this.imageFrame.addView(imageView);
                    RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageView
                            .getLayoutParams();

                    // Template coordinates are multiplied by displayScale and truncated to whole
                    // pixels.
                    imageParams.width = (int) (frameEntry.width * PhotoSettingActivity.this.displayScale);
                    imageParams.height = (int) (frameEntry.height * PhotoSettingActivity.this.displayScale);
                    imageParams.leftMargin = (int) (frameEntry.x * PhotoSettingActivity.this.displayScale);
                    imageParams.topMargin = (int) (frameEntry.y * PhotoSettingActivity.this.displayScale);
                    LayoutHelper.applyLayoutParams(imageView, imageParams, i);

                    imageView.setOnClickListener(frameClickListener);
                }
            }
            // Renders the first preview once the images are in place.
            new RenderPreviewTask().execute();

        }

    }


    /**
     * Renders the template with the current images on a background thread, showing the loader
     * while it runs, then places the result in photoView.
     */
    public class RenderPreviewTask extends AsyncTask<Void, Void, Object> {

        public Bitmap previewBitmap = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (photoLoader != null) photoLoader.show();
        }

        @Override
        protected Object doInBackground(Void... arg0) {

            try {


                // If rendering fails, previewBitmap stays null and the image already shown is
                // kept.
                previewBitmap = ImageUtils.renderPreview(2, template, selectedImages);

            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object rst) {
            super.onPostExecute(rst);
            /////////////// Setup bitmap

            if (photoLoader != null) photoLoader.dismiss();
            // A recycled bitmap cannot be drawn, so it is skipped along with a null one.
            if (previewBitmap != null && !previewBitmap.isRecycled()) {
                PhotoSettingActivity.this.photoView.setImageBitmap(previewBitmap);
            }
        }
    }


    /********************* Inner Class *****************/

    public class SaveTask extends AsyncTask<Void, Void, Object> {

        public final PhotoSettingActivity activity = PhotoSettingActivity.this;

        public ProgressDialog progressDialog = null;

        /**
         * The non-cancelable progress dialog blocks the screen until the save finishes.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) progressDialog.dismiss();
            progressDialog = new ProgressDialog(PhotoSettingActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Void... arg0) {

            UploadSession uploadSession = new UploadSession(PhotoSettingActivity.this);
            uploadSession.open();
            // The returned id is kept in savedId, so the next save passes it back and the preview
            // file below is named after it.
            savedId = uploadSession.saveCartItem(PhotoSettingActivity.this, cartItem, savedId, 2, productType, glossy, correction, photoInfo, new BookInfo(), selectedImages, price);
            uploadSession.database.close();

            // Save preview image.

            try {
                // The preview is rendered again and its longer side capped at 800: a 1600x1200
                // render has a maximum of 1600, so it is scaled, while 800x600 is written as is.
                Bitmap image = ImageUtils.renderPreview(2, template, selectedImages);


                Bitmap previewImage = image;

                int max = Math.max(image.getWidth(), image.getHeight());

                if (max > 800) {
                    previewImage = FileDownloader.scaleBitmap(image, 800);
                }


                // The file path comes from savedId, so this step must run after saveCartItem.
                File file = new File(ImageUtils.getPreviewPath(savedId));

                FileOutputStream stream = new FileOutputStream(file);
                try {
                // PNG is lossless, so Bitmap.compress ignores the quality value of 100.
                previewImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
                } finally {
                // The finally block closes the stream even if compress or flush throws.
                stream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object rst) {

            super.onPostExecute(rst);
            progressDialog.dismiss();
            this.progressDialog = null;

            // The completion dialog is shown only when the task was not cancelled; the progress
            // dialog is dismissed either way.
            if (!isCancelled()) {
                DialogResult dialog = new DialogResult(PhotoSettingActivity.this, "장바구니에 저장이 완료되었습니다");
                dialog.show();
                dialog.setOnDismissListener(new PaperSettingDismissListener(this));
            }
        }
    }
}
