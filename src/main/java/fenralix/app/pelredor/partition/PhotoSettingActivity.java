/*
 * Screen for arranging photos into a multi-frame print layout: it fetches the layout and its
 * assets, shows a scaled preview, lets the user fill, swap and edit each frame, and stores the
 * result as a cart item with a rendered PNG. onCreate reads the intent extras and starts
 * LoadPhotoTask, which downloads and parses the layout off the main thread, sizes the frame views,
 * fills photoSlots from a saved cart entry (cartId > 0) or from the shared SelectedPhotos list,
 * and then chains RenderPreviewTask. Picker and editor screens report back through
 * onActivityResult, which replaces or appends a slot and renders again. photoSlots,
 * partitionLayout, selectedIndex and the finish and correction flags are shared by the tasks,
 * click handlers and updatePrice, and the click handlers return early while partitionLayout is
 * still null. Saving only happens through finishOrPickPhotos, which starts SaveCompositeTask when
 * the slot count equals the frame count.
 */
package fenralix.app.pelredor.partition;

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

import app.elbetia.download.CartOpenDismissListener;
import app.elbetia.download.FileHelper;

import app.norvevex.FormatConverter;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;

import app.upload.ConfirmDialog2;
import app.upload.DialogResult;
import app.upload.MessageDialog;
import app.upload.PaperSettingDialog;
import app.upload.ProgressDialog;

import photo.db.UploadSession;

import android.app.Dialog;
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

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import fenralix.app.CartActivity;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.pelredor.PhotoStore;
import fenralix.app.pelredor.id.PhotoEditActivity;
import fenralix.app.pelredor.id.SelectMainActivity;

import app.mivavex.page.ImageItem;

public class PhotoSettingActivity extends PhotoActivity implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance; this class never assigns it and only hands it
     * unchanged to saveCartItem when saving.
     */
    public static CartItem2 sProductSession;

    /**
     * Supplies the layout XML URL, the path segment used for asset downloads and the categoryNo
     * used for pricing; onCreate finishes the screen when it is missing.
     */
    public ContentItem2 photoItem;
    /**
     * Read from the intent only when the option flag is set; its path names the option image and
     * its score is added to the price.
     */
    public BookInfo productOption;
    public BookLayout partitionLayout;

    /**
     * 1 means glossy and 0 matte, as the settings dialog maps them; correctionType below uses 1
     * and 0 the same way for correction on or off.
     */
    public int finishType = 1;
    public int correctionType = 1;

    public ImageView photoView;
    public RelativeLayout imageFrame;

    /**
     * Index i holds the photo for frame i of partitionLayout; the list length equals the frame
     * count only once every frame is filled, which is the save condition.
     */
    public ArrayList<ImageItem> photoSlots = new ArrayList<>();

    /**
     * A value above 0 means an existing cart entry is being edited: slots come from the database,
     * back returns to the cart, and the save updates this id.
     */
    public long cartId = 0;
    /**
     * Values 0, 1 and 2 choose both the title suffix and the reference geometry used to size the
     * image frame.
     */
    public int productType = 0;
    public boolean hasProductOption = false;
    public String optionImagePath = "";

    /**
     * View pixels per layout page unit, set in LoadPhotoTask after the frame is sized and used to
     * place each frame view.
     */
    public float scaleX = 1f;
    public float scaleY = 1f;

    /**
     * -1 means no slot is chosen; slotSelected records whether the chosen slot currently shows the
     * highlight border, so a second tap can clear it.
     */
    public int selectedIndex = -1;
    public boolean slotSelected = false;

    /**
     * Written by updatePrice and stored with the cart item by SaveCompositeTask.
     */
    public int totalPrice = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_wallet_photo_settng);
        // Keys key_param1 to key_param7 carry cart id, product type, content, option flag, option,
        // finish and correction; onBackPressed sends back the same keys.
        this.cartId = getIntent().getLongExtra("key_param1", 0);
        this.productType = getIntent().getIntExtra("key_param2", 0);
        photoItem = (ContentItem2) getIntent().getSerializableExtra("key_param3");
        this.finishType = getIntent().getIntExtra("key_param6", 1);
        this.correctionType = getIntent().getIntExtra("key_param7", 1);
        // The option is used only when the flag is true and the object deserializes to non-null;
        // hasProductOption stays false otherwise.
        if (getIntent().getBooleanExtra("key_param4", false)) {
            productOption = (BookInfo) getIntent().getSerializableExtra("key_param5");
            hasProductOption = productOption != null;
        }
        // Without a content item there is no layout to load, so a message is shown and the screen
        // closes before any view is wired.
        if (photoItem == null) {
            Toast.makeText(this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Types other than 0, 1 and 2 keep the first title.
        String printType = "미니";
        if (productType == 0) {
            printType = "미니";
        } else if (productType == 1) {
            printType = "오리지널";
        } else if (productType == 2) {
            printType = "라지";
        }
        ((TextView) findViewById(R.id.txtDetailTitle)).setText("분할사진 " + printType);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        photoView = (ImageView) findViewById(R.id.ivPhoto);
        imageFrame = (RelativeLayout) findViewById(R.id.reImageFrame);
        findViewById(R.id.btnBottomPreview).setOnClickListener(this);
        findViewById(R.id.btnBottomEdit).setOnClickListener(this);
        findViewById(R.id.btnBottomNext).setOnClickListener(this);
        findViewById(R.id.imgChangeSetting).setOnClickListener(this);
        ((ImageView) findViewById(R.id.imgChangeSetting)).setVisibility(View.VISIBLE);
        // All layout-dependent setup happens in this task's onPostExecute, so partitionLayout is
        // null until it finishes.
        new LoadPhotoTask().execute(new Void[0]);
    }

    public class LoadPhotoTask extends AsyncTask<Void, Void, Void> {
        public LoadPhotoTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            PhotoSettingActivity photoSettingActivity = PhotoSettingActivity.this;
            // The loader shown here stays up through the chained RenderPreviewTask.
            if (photoSettingActivity.photoLoader != null) {
                photoSettingActivity.photoLoader.show();
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                String prefix;
                // The layout XML is downloaded only when no local copy exists, so a cached copy is
                // reused across visits.
                String path = FileHelper.getLocalPath(photoItem.xmlUrl);
                if (!new File(path).exists()) {
                    FileDownloader.download(photoItem.xmlUrl, path);
                }
                partitionLayout = new BookLayout(path);
                // Each background file is fetched only if missing at its resolvePath(4) location,
                // built from the base URL, the content path and the file name.
                for (int i = 0; i < partitionLayout.backgrounds.size(); i++) {
                    BookLayout.BackgroundEntry backgroundEntry = partitionLayout.backgrounds.get(i);
                    if (!FileDownloader.fileExists(backgroundEntry.resolvePath(4))) {
                        Object[] objArr = new Object[4];
                        FileDownloader.setContext(PhotoSettingActivity.this);
                        objArr[0] = "https://app.photoservice.example//download/partition/";
                        objArr[1] = photoItem.path;
                        objArr[2] = "/background/";
                        objArr[3] = backgroundEntry.fileName;
                        FileDownloader.download(String.format("%s%s%s%s", objArr), backgroundEntry.resolvePath(4));
                    }
                }
                FileDownloader.setContext(PhotoSettingActivity.this);
                // The shared icon registry XML is cached the same way; loadIconEntries then reads
                // the registered icons with their prefixes.
                path = FileHelper.getLocalPath("https://app.photoservice.example//download/partition/icon/icon.xml");
                if (!new File(path).exists()) {
                    FileDownloader.setContext(PhotoSettingActivity.this);
                    FileDownloader.download("https://app.photoservice.example//download/partition/icon/icon.xml", path);
                }
                ArrayList<IconInfo> entries = FileHelper.loadIconEntries(PhotoSettingActivity.this);
                // Each layout icon is matched by file name against the registry with a linear
                // search that stops at the first match.
                for (int j = 0; j < partitionLayout.icons.size(); j++) {
                    BookLayout.IconEntry iconEntry = partitionLayout.icons.get(j);
                    IconInfo toFindEntry = null;
                    for (int k = 0; k < entries.size(); k++) {
                        if (iconEntry.fileName.equals(entries.get(k).fileName)) {
                            toFindEntry = entries.get(k);
                            break;
                        }
                    }
                    // An icon missing from the registry gets an empty prefix; a matched icon whose
                    // registry prefix is null keeps whatever prefix it already had.
                    if (toFindEntry == null) {
                        System.out.println("등록되지 않은 아이콘이 있습니다.");
                        iconEntry.prefix = "";
                    } else {
                        prefix = toFindEntry.prefix;
                        if (prefix != null) {
                            iconEntry.prefix = prefix;
                        }
                    }
                    // Icon files are fetched from the same background folder URL as the
                    // backgrounds when not yet stored locally.
                    if (!FileDownloader.fileExists(iconEntry.resolvePath(4))) {
                        Object[] objArr = new Object[4];
                        FileDownloader.setContext(PhotoSettingActivity.this);
                        objArr[0] = "https://app.photoservice.example//download/partition/";
                        objArr[1] = photoItem.path;
                        objArr[2] = "/background/";
                        objArr[3] = iconEntry.fileName;
                        FileDownloader.download(String.format("%s%s%s%s", objArr), iconEntry.resolvePath(4));
                    }
                }
                PhotoSettingActivity photoSettingActivity = PhotoSettingActivity.this;
                // The option image's local path comes from the cached path of the text read from
                // the option's path, and the image is downloaded there when absent.
                if (photoSettingActivity.hasProductOption) {
                    photoSettingActivity.optionImagePath = FileHelper.getCachedPath(
                            FileDownloader.readText(photoSettingActivity.productOption.path));
                    if (!FileDownloader.fileExists(optionImagePath)) {
                        FileDownloader.download(PhotoSettingActivity.this.productOption.path, PhotoSettingActivity.this.optionImagePath);
                    }
                }
            } catch (Exception ex) {
                // Errors are only logged; a failure before the BookLayout is built leaves
                // partitionLayout null, which onPostExecute treats as a network problem, while a
                // later failure leaves the layout set and the screen proceeds.
                ex.printStackTrace();
            } catch (OutOfMemoryError o) {
                o.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs before the layout check, so the price label is filled even on failure;
            // updatePrice may itself finish the activity when no price is found.
            updatePrice(PhotoSettingActivity.this);
            if (partitionLayout == null) {
                if (photoLoader != null)
                    photoLoader.dismiss();
                Toast.makeText(PhotoSettingActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Available width is the screen width minus 38dp; available height also subtracts the
            // status bar and a further 175dp.
            float screenWidth = ((float) FileDownloader.getScreenWidth(PhotoSettingActivity.this)) - FileDownloader.dpToPx(PhotoSettingActivity.this, 38.0f);
            float screenHeight = (((float) ((FileDownloader.getScreenHeight(PhotoSettingActivity.this) - FileDownloader.getStatusBarHeight(PhotoSettingActivity.this)) - FileDownloader.dpToPx(PhotoSettingActivity.this, 175.0f)))) - FileDownloader.dpToPx(PhotoSettingActivity.this, 38.0f);
            float targetWidth = 0.0f;
            float targetHeight = 0.0f;
            float bottomMargin = 0.0f;
            float referenceHeight = 0.0f;
            // Per product the four values act as left edge, right edge, top edge and bottom edge
            // of the photo area within the reference space.
            if (PhotoSettingActivity.this.productType == 0) {
                targetWidth = 36.0f;
                targetHeight = 324.0f;
                bottomMargin = 52.0f;
                referenceHeight = 250.0f;
            } else if (PhotoSettingActivity.this.productType == 1) {
                targetWidth = 32.0f;
                targetHeight = 329.0f;
                bottomMargin = 46.0f;
                referenceHeight = 255.0f;
            } else if (PhotoSettingActivity.this.productType == 2) {
                targetWidth = 34.0f;
                targetHeight = 328.0f;
                bottomMargin = 33.0f;
                referenceHeight = 268.0f;
            }
            // Shrinks one side so the area keeps the 360:300 shape; for a 360 by 400 area the
            // height becomes 300, and for 360 by 200 the width becomes 240.
            if (screenHeight / screenWidth > 0.8333333f) {
                screenHeight = screenWidth * 0.8333333f;
            } else {
                screenWidth = screenHeight / 0.8333333f;
            }
            // Values above are in a 360x300 reference space; scale them to the available area
            float scale = screenWidth / 360.0f;
            float verticalScale = screenHeight / 300.0f;
            // Product 0 with a 360 by 300 area gives scale 1: left 36, width 324 - 36 = 288, top
            // 52, height 250 - 52 = 198.
            targetWidth *= scale;
            float baseWidth = (targetHeight * scale) - targetWidth;
            bottomMargin *= verticalScale;
            float baseHeight = (referenceHeight * verticalScale) - bottomMargin;
            // Horizontal padding is 24% of the left offset and vertical padding keeps the base
            // area's aspect; in the example 8.64 and 198 / 288 * 8.64 = 5.94.
            float paddingX = targetWidth * 0.24f;
            float paddingY = baseHeight / baseWidth * paddingX;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageFrame.getLayoutParams();
            // Padding is added on both sides and taken off the margins, so the example frame is
            // 305 by 209 at left 27 and top 46 after truncation to int.
            float paddedWidth = paddingX * 2.0f + baseWidth;
            layoutParams.width = (int) paddedWidth;
            float paddedHeight = 2.0f * paddingY + baseHeight;
            layoutParams.height = (int) paddedHeight;
            layoutParams.leftMargin = (int) (targetWidth - paddingX);
            layoutParams.topMargin = (int) (bottomMargin - paddingY);
            imageFrame.setLayoutParams(layoutParams);
            // Layout page units map onto the padded frame, so frame coordinates from the XML can
            // be multiplied directly into view pixels.
            scaleX = paddedWidth / partitionLayout.pageWidth;
            scaleY = paddedHeight / partitionLayout.pageHeight;
            // The outer container takes the fitted area size computed above.
            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.reFrame);
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
            layoutParams2.width = (int) screenWidth;
            layoutParams2.height = (int) screenHeight;
            relativeLayout.setLayoutParams(layoutParams2);
            // Single-frame layouts get no tappable slot views; the edit and picker buttons then
            // use slot 0 directly.
            if (partitionLayout.frames.size() != 1) {
                for (int i = 0; i < partitionLayout.frames.size(); i++) {
                    BookLayout.FrameEntry frame = partitionLayout.frames.get(i);
                    float frameWidth = frame.width * scaleX;
                    float frameHeight = frame.height * scaleY;
                    float frameX = frame.x * scaleX;
                    float frameY = frame.y * scaleY;
                    // Child views are added in frame order, so child i of imageFrame is frame i,
                    // which slotClickListener relies on when it highlights by index.
                    final ImageView imageView = new ImageView(PhotoSettingActivity.this);
                    imageFrame.addView(imageView);
                    final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                    lp.width = (int) frameWidth;
                    lp.height = (int) frameHeight;
                    lp.leftMargin = (int) frameX;
                    lp.topMargin = (int) frameY;
                    // slotClickListener parses each view's tag as an integer string, so these
                    // views need a String tag carrying their index i.
                    LayoutHelper.applyLayoutParams(imageView, lp, i);
                    imageView.setOnClickListener(slotClickListener);
                }
            }
            PhotoSettingActivity photoSettingActivity = PhotoSettingActivity.this;
            // For a saved entry the slots come from the database and the shared selection is
            // cleared; otherwise they are built from SelectedPhotos.
            if (cartId > 0) {
                UploadSession session = new UploadSession(photoSettingActivity);
                session.open();
                photoSettingActivity.photoSlots.clear();
                photoSettingActivity.photoSlots = session.loadImageItems(cartId);
                session.database.close();
                SelectedPhotos.selected.clear();
                Iterator<ImageItem> it = photoSettingActivity.photoSlots.iterator();
                while (it.hasNext()) {
                    // Only the first invalid item raises the message; the loop stops there and the
                    // preview still renders.
                    if (!it.next().isValid()) {
                        Dialog messageDialog = new MessageDialog(
                                photoSettingActivity,
                                "분할사진인화에 사용할 이미지가 삭제되었거나 이동되어 분할사진을 사용하실수 없습니다.\n장바구니에 있는 분할사진인화를 삭제하시고 새롭게 편집해 주십시오.");
                        messageDialog.setOnDismissListener(new CartOpenDismissListener(photoSettingActivity));
                        messageDialog.show();
                        break;
                    }
                }
            } else {
                photoSettingActivity.loadSelectedPhotos();
            }
            // Rendering is chained here so it always sees the slots just filled.
            new RenderPreviewTask().execute();
        }
    }

    public class RenderPreviewTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays null when rendering throws, in which case onPostExecute leaves the current image
         * in place.
         */
        public Bitmap previewBitmap;

        public RenderPreviewTask() {
            previewBitmap = null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            PhotoSettingActivity photoSettingActivity = PhotoSettingActivity.this;
            if (photoSettingActivity.photoLoader != null) {
                photoSettingActivity.photoLoader.show();
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            Void voidR = null;
            try {
                // The same renderBitmap call as SaveCompositeTask, so the preview matches the
                // stored image at full size.
                previewBitmap = ImageUtils.renderBitmap(
                        PhotoSettingActivity.this.partitionLayout,
                        PhotoSettingActivity.this.photoSlots,
                        PhotoSettingActivity.this.hasProductOption,
                        PhotoSettingActivity.this.optionImagePath,
                        PhotoSettingActivity.this.productType
                );
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (OutOfMemoryError o) {
                o.printStackTrace();
            }
            return voidR;
        }

        @Override
        public void onPostExecute(Void result) {
            // Runs on the main thread, so the bitmap can be attached to the view here.
            super.onPostExecute(result);
            // The loader shown by LoadPhotoTask stays up through the first render and is dismissed
            // here, or in LoadPhotoTask when the layout fails to load.
            if(photoLoader != null)
                photoLoader.dismiss();

            // A recycled bitmap cannot be drawn, so it is skipped as well as a null one.
            if (previewBitmap != null && !previewBitmap.isRecycled()) {

                photoView.setImageBitmap(previewBitmap);
            }
        }
    }

    public class SaveCompositeTask extends AsyncTask<Void, Void, Void> {
        public final PhotoSettingActivity activity = PhotoSettingActivity.this;
        public ProgressDialog progressDialog;

        public SaveCompositeTask() {
            progressDialog = null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Dismisses a dialog left from an earlier run before a new non-cancelable one blocks
            // input for the save.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(PhotoSettingActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params) {

            // The cart row is written first; the returned id replaces cartId so a new entry's id
            // names the output file.
            UploadSession session = new UploadSession(PhotoSettingActivity.this);
            session.open();

            // Cart에 저장
            if (PhotoSettingActivity.this.hasProductOption && productOption != null) {
                // Product category 4 is passed with type, finish, correction, content, option,
                // slots and totalPrice.
                cartId = session.saveCartItem(PhotoSettingActivity.this, sProductSession, PhotoSettingActivity.this.cartId, 4, PhotoSettingActivity.this.productType, PhotoSettingActivity.this.finishType, PhotoSettingActivity.this.correctionType, PhotoSettingActivity.this.photoItem, PhotoSettingActivity.this.productOption, PhotoSettingActivity.this.photoSlots, PhotoSettingActivity.this.totalPrice);
            } else {
                // Without an option an empty BookInfo is stored in its place.
                cartId = session.saveCartItem(PhotoSettingActivity.this, sProductSession, PhotoSettingActivity.this.cartId, 4, PhotoSettingActivity.this.productType, PhotoSettingActivity.this.finishType, PhotoSettingActivity.this.correctionType, PhotoSettingActivity.this.photoItem, new BookInfo(), PhotoSettingActivity.this.photoSlots, PhotoSettingActivity.this.totalPrice);
            }

            session.database.close();

            try {
                // Rendered again rather than reusing the preview, so the stored image reflects the
                // current slots.
                Bitmap previewBitmap = ImageUtils.renderBitmap(
                        PhotoSettingActivity.this.partitionLayout,
                        PhotoSettingActivity.this.photoSlots,
                        PhotoSettingActivity.this.hasProductOption,
                        PhotoSettingActivity.this.optionImagePath,
                        PhotoSettingActivity.this.productType
                );

                // Only bitmaps whose longer side exceeds 800 pixels go through scaleBitmap with a
                // limit of 800 before being written.
                if(Math.max(previewBitmap.getWidth(),previewBitmap.getHeight()) > 800)
                    previewBitmap = FileDownloader.scaleBitmap(previewBitmap, 800);

                File outputFile = new File(ImageUtils.getOutputPath(PhotoSettingActivity.this.cartId));
                FileOutputStream fos = new FileOutputStream(outputFile);
                try {
                // PNG output is lossless, so the quality argument of 100 has no effect on the
                // written pixels.
                previewBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                } finally {
                fos.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog must be dismissed here because it was created non-cancelable.
            progressDialog.dismiss();
            progressDialog = null;
            if (!isCancelled()) {
                Dialog messageDialog = new DialogResult(PhotoSettingActivity.this, "장바구니에 저장이 완료되었습니다");
                messageDialog.show();
                // The result dialog's dismissal is handled by PartitionDismissListener, which
                // receives this task.
                messageDialog.setOnDismissListener(new PartitionDismissListener(this));
            }
        }
    }

    /**
     * Request 10 comes from the edit button, request 11 from the photo pickers, and request 12
     * reloads the whole shared selection.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results change nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 10:
                    // The edited item replaces the slot at selectedIndex, the slot that was sent
                    // to the editor.
                    ImageItem editedImage = (ImageItem) data.getSerializableExtra("key_param1");
                    if (editedImage != null) {
                        photoSlots.set(selectedIndex, editedImage);
                        new RenderPreviewTask().execute(new Void[0]);
                    }
                    break;
                // A newly picked photo is sized to its target frame before it replaces that slot,
                // or fills the next empty slot when no filled slot is selected.
                case 11:
                    ImageItem selectedImage = (ImageItem) data.getSerializableExtra("SelFile");
                    if (selectedImage != null) {
                        // With 4 frames, 2 filled slots and nothing selected, slotIndex is 2 and
                        // the photo is appended; with slot 1 selected it replaces slot 1.
                        int slotIndex = (selectedIndex >= 0 && selectedIndex < photoSlots.size()) ? selectedIndex : photoSlots.size();
                        // prepare and setSize run before storing, matching how loadSelectedPhotos
                        // builds slots, so the item is fitted to its frame.
                        selectedImage.prepare();
                        selectedImage.setSize(partitionLayout.frames.get(slotIndex).width, this.partitionLayout.frames.get(slotIndex).height);
                        if (slotIndex < photoSlots.size()) {
                            photoSlots.set(slotIndex, selectedImage);
                        } else {
                            photoSlots.add(selectedImage);
                        }
                        new RenderPreviewTask().execute(new Void[0]);
                    }
                    break;
                case 12:
                    // The selection is only taken when it holds at least one photo per frame,
                    // since loadSelectedPhotos indexes a frame for every selected record.
                    if (SelectedPhotos.selected != null && SelectedPhotos.selected.size() >= partitionLayout.frames.size()) {
                        loadSelectedPhotos();
                        new RenderPreviewTask().execute(new Void[0]);
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent;
        // Editing a cart entry returns to the cart without a transition animation.
        if (cartId > 0) {
            intent = new Intent(PhotoSettingActivity.this, CartActivity.class);
            PhotoSettingActivity.this.startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        // A new layout returns to the product selection with the same content and option, with
        // key_param1 set to true.
        intent = new Intent(PhotoSettingActivity.this, ProductPartitionSelectActivity.class);
        intent.putExtra("key_param1", true);
        intent.putExtra("key_param2", productType);
        intent.putExtra("key_param3", photoItem);
        intent.putExtra("key_param4", hasProductOption);
        if(hasProductOption)
            intent.putExtra("key_param5", productOption);
        startActivity(intent);
        PhotoSettingActivity.this.finish();
     }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btnNext:
                finishOrPickPhotos();
                return;
            case R.id.btnBack:
                onBackPressed();
                return;
            case R.id.btnBottomEdit:
                if (partitionLayout == null) {
                    return;
                }
                // With several frames a filled slot must be selected; a single frame always edits
                // slot 0.
                if (partitionLayout.frames.size() != 1) {
                    if (selectedIndex < 0 || selectedIndex >= photoSlots.size()) {
                        Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    selectedIndex = 0;
                }
                intent = new Intent(PhotoSettingActivity.this, PhotoEditActivity.class);
                intent.putExtra("key_param1", photoSlots.get(selectedIndex));
                startActivityForResult(intent, 10);
                return;
            case R.id.btnBottomPreview:
                if (partitionLayout == null) {
                    return;
                }
                // This button opens the photo picker to replace or add a single photo, returned as
                // request 11.
                if (partitionLayout.frames.size() != 1) {
                    if (selectedIndex < 0 || selectedIndex > partitionLayout.frames.size()) {
                        Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    selectedIndex = 0;
                }
                // The minimum size requested from the picker comes from the largest frame width
                // and height, which may belong to different frames.
                float maxWidth = 0.0f;
                float maxHeight = 0.0f;
                for (BookLayout.FrameEntry frame : partitionLayout.frames) {
                    if (frame.width > maxWidth)
                        maxWidth = frame.width;
                    if (frame.height > maxHeight)
                        maxHeight = frame.height;
                }
                SelectedPhotos.selected.clear();
                intent = new Intent(PhotoSettingActivity.this, SelectMainActivity.class);
                intent.putExtra("IMG_COUNT", 1);
                intent.putExtra("CHANGE_PHOTO", true);
                // A largest frame of 300 by 400 units asks for 630 by 840 before roundSize adjusts
                // the values.
                intent.putExtra("MIN_WIDTH", FileDownloader.roundSize((int) (maxWidth * 2.1)));
                intent.putExtra("MIN_HEIGHT", FileDownloader.roundSize((int) (maxHeight * 2.1)));
                intent.putExtra("TYPE_PRODUCT", 4);
                startActivityForResult(intent, 11);
                return;
            case R.id.btnBottomNext:
                finishOrPickPhotos();
                return;
            case R.id.imgChangeSetting:
                // The dialog starts from the current flags; on dismiss its glossy and correction
                // choices become 1 or 0 and the price is recomputed.
                final PaperSettingDialog dialog = new PaperSettingDialog(this, correctionType > 0, finishType > 0);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if(dialog.glossy) {
                            finishType = 1;
                        } else {
                            finishType = 0;
                        }
                        if(dialog.correction) {
                            correctionType = 1;
                        } else {
                            correctionType = 0;
                        }
                        updatePrice(PhotoSettingActivity.this);
                    }
                });
                dialog.show();
                return;
            default:
                return;
        }
    }

    /**
     * Saves when every frame has a photo; otherwise asks first and, unless confirmed, opens the
     * picker for one more photo.
     */
    public final void finishOrPickPhotos() {
        if (partitionLayout == null) {
            return;
        }
        if (photoSlots.size() == partitionLayout.frames.size()) {
            (new SaveCompositeTask()).execute(new Void[0]);
        } else {
            Dialog messageDialog = new ConfirmDialog2(this);
            messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // A confirmed dialog does nothing further, leaving the slots as they are.
                    if(!((ConfirmDialog2)dialog).confirmed) {
                        SelectedPhotos.selected.clear();
                        Intent intent = new Intent(PhotoSettingActivity.this, SelectMainActivity.class);
                        intent.putExtra("IMG_COUNT", 1);
                        intent.putExtra("CHANGE_PHOTO", true);
                        intent.putExtra("TYPE_PRODUCT", 4);
                        PhotoSettingActivity.this.startActivityForResult(intent, 11);
                    }
                }
            });
            messageDialog.show();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // When the auto-save preference is on (true when unset),
        // leaving the screen takes the same path as the next button.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            // The preference is read from the private fenralix_photo file.
            SharedPreferences preferences = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
            if (preferences.getBoolean("edit_auto_save_check", true)) {
                finishOrPickPhotos();
            }
        }
    }

    /**
     * Rebuilds photoSlots in the order of SelectedPhotos.selected, fitting photo i to frame i, so
     * the selection must not have more records than the layout has frames.
     */
    public final void loadSelectedPhotos() {
        photoSlots.clear();
        // The photo store is loaded lazily when empty because source type 0 records are looked up
        // there by id.
        if (PhotoStore.photos == null || PhotoStore.photos.size() < 1) {
            PhotoStore.loadPhotos(this);
        }
        for (int i = 0; i < SelectedPhotos.selected.size(); i++) {
            SelectedPhotos.SelectedPhoto record = SelectedPhotos.selected.get(i);
            ImageItem slot = new ImageItem();
            long id = 0;
            // Source type 0 takes path and id from the photo store; other types index
            // SelectedPhotos.sources and prefix the file name with that source's share directory.
            if (record.sourceType == 0) {
                PhotoStore.PhotoEntry photoEntry = PhotoStore.getPhoto(record.photoId);
                String name;
                if (photoEntry.path != null) {
                    name = photoEntry.path;
                    slot.path = name;
                }
                id = photoEntry.id;
            }else {
                ImageSources.Photo sourcePhoto = SelectedPhotos.sources.elementAt(record.sourceType).photos.elementAt(record.photoId.intValue());
                String sharePath = StoragePaths.sharePlatformDirs[record.sourceType] + sourcePhoto.fileName;
                if (sharePath != null) {
                    String path = sharePath;
                    slot.path = path;
                }
                id = sourcePhoto.id;
            }
            slot.id = id;
            // prepare runs before setSize, the same order used for photos picked in
            // onActivityResult.
            slot.prepare();
            slot.setSize(partitionLayout.frames.get(i).width, partitionLayout.frames.get(i).height);
            photoSlots.add(slot);
        }
    }

    /**
     * Toggles the highlight: a tap on a new slot selects it, a second tap on the same slot clears
     * the selection back to -1.
     */
    public View.OnClickListener slotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping slot 2 with nothing selected sets selectedIndex to 2 and clears the flag, so
            // the loop highlights child 2 and sets the flag; tapping it again keeps the flag, so
            // the loop resets it and clears the index.
            int selection = Integer.parseInt((String) v.getTag());
            if (selection != selectedIndex) {
                slotSelected = false;
                selectedIndex = selection;
            }
            // Every other child is reset to the plain border so at most one slot shows the
            // highlight.
            for (int i = 0; i < imageFrame.getChildCount(); i++) {
                if (i == selectedIndex) {
                    if (!slotSelected) {
                        imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select_h);
                        slotSelected = true;
                    } else {
                        imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
                        slotSelected = false;
                        selectedIndex = -1;
                    }
                } else {
                    imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
                }
            }
        }
    };

    /**
     * Static and passed the activity, so it can run from the load task and the settings dialog; it
     * fills the label and price and sets totalPrice.
     */
    public static void updatePrice(PhotoSettingActivity settingActivity) {
        String finishTypeName = settingActivity.finishType == 1 ? "유광" : "무광";
        finishTypeName = finishTypeName + (settingActivity.correctionType == 1 ? " / 보정" : " / 보정안함");
        TextView textView = (TextView) settingActivity.findViewById(R.id.tvProductName);
        // The label text is set together with creating the number format with the #,##0 pattern
        // used for the price below.
        DecimalFormat fmt = ViewTextUtil.setTextAndCreateFormat(textView, finishTypeName, "#,##0");
        // With no price for the content's category the screen cannot be priced and closes.
        PriceInfo2 priceInfo = FileHelper.findPriceInfo(settingActivity, settingActivity.photoItem.categoryNo);
        if (priceInfo == null) {
            settingActivity.finish();
            return;
        }
        if (settingActivity.hasProductOption) {
            // The option's score is added to the discounted price; 5000 plus 1000 stores 6000 and
            // shows it formatted with the won suffix.
            settingActivity.totalPrice = (int) (priceInfo.discountPrice + settingActivity.productOption.score);
            ((TextView) settingActivity.findViewById(R.id.tvPrice)).setText(FormatConverter.formatAndAppend(fmt, priceInfo.discountPrice + settingActivity.productOption.score, new StringBuilder(), "원"));
            return;
        }
        settingActivity.totalPrice = (int) priceInfo.discountPrice;
        ((TextView) settingActivity.findViewById(R.id.tvPrice)).setText(FormatConverter.formatAndAppend(fmt, priceInfo.discountPrice, new StringBuilder(), "원"));
    }
}
