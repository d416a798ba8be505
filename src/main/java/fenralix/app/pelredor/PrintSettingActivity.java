package fenralix.app.pelredor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.book.model.CartItem2;
import app.book.model.MediaFile;
import app.pelredor.preview.PrintPreviewActivity;
import fenralix.app.CartActivity;
import fenralix.app.QuantityClickListener;
import fenralix.app.R;
import label.SizeLabel;

/**
 * Photo print settings: each selected photo gets a print size and a number of prints, photos can
 * be added, and the job is saved to the cart through PrintPreviewActivity's saveWithConfirm.
 * A new job comes from the photo selection as the PRINT_INFO extra; a cart item being edited is
 * handed over in pendingItem. Per photo, zoomLevel holds the size index (SizeLabel.SIZES) and
 * sampleRate the number of prints, as PrintPreviewActivity prices them.
 */
public class PrintSettingActivity extends PrintPreviewActivity implements View.OnClickListener {
    public static final int REQUEST_ADD_PHOTO = 1;

    /** Set by the cart (and the upload dialog) before opening this screen for an existing item. */
    public static CartItem2 pendingItem;

    public CartItem2 printInfo;
    public boolean fromCart;
    public LinearLayout photoList;
    public TextView totalCountText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_setting);

        printInfo = (CartItem2) getIntent().getSerializableExtra("PRINT_INFO");
        if (printInfo == null) {
            printInfo = pendingItem;
        }
        pendingItem = null;
        fromCart = getIntent().getBooleanExtra("fromcart", false);

        ((TextView) findViewById(R.id.txtDetailTitle)).setText("사진인화 설정");
        photoList = (LinearLayout) findViewById(R.id.layoutList);
        totalCountText = (TextView) findViewById(R.id.txtTotalCount);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnAddPhoto).setOnClickListener(this);
        findViewById(R.id.btnSaveCart).setOnClickListener(this);

        showPhotos();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            onBackPressed();
        } else if (id == R.id.btnAddPhoto) {
            Intent intent = new Intent(this, PhotoSelectMainActivity.class);
            intent.putExtra("addPhoto", true);
            intent.putExtra("PRINT_INFO", printInfo);
            intent.putExtra("PRINT_SIZE", lastSizeIndex());
            intent.putExtra("fromcart", fromCart);
            startActivityForResult(intent, REQUEST_ADD_PHOTO);
        } else if (id == R.id.btnSaveCart) {
            if (printInfo.photos.isEmpty()) {
                showMessageDialog("인화할 사진을 선택해 주십시오.");
                return;
            }
            saveWithConfirm(printInfo);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_PHOTO && resultCode == RESULT_OK && data != null) {
            CartItem2 result = (CartItem2) data.getSerializableExtra("PRINT_INFO");
            if (result != null) {
                printInfo = result;
                showPhotos();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Opened from the cart, back returns to the cart, which closed itself when opening this.
        if (fromCart) {
            startActivity(new Intent(this, CartActivity.class));
        }
        finish();
        overridePendingTransition(0, 0);
    }

    /** One row per photo: thumbnail, print size and number of prints. */
    public void showPhotos() {
        photoList.removeAllViews();
        String[] sizes = SizeLabel.SIZES;
        for (final MediaFile photo : printInfo.photos) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);

            ImageView thumbnail = new ImageView(this);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            Bitmap bitmap = BitmapFactory.decodeFile(photo.filePath, options);
            thumbnail.setImageBitmap(bitmap);
            // the thumbnail sized in dp and the size dropdown taking the width left, so that - and + fit the screen
            int side = app.storage.ImageUtils.dpToPx(this, 72);
            row.addView(thumbnail, new LinearLayout.LayoutParams(side, side));

            Spinner sizeSpinner = new Spinner(this);
            sizeSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, sizes));
            if (photo.zoomLevel >= 0 && photo.zoomLevel < sizes.length) {
                sizeSpinner.setSelection(photo.zoomLevel);
            }
            sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    photo.zoomLevel = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            row.addView(sizeSpinner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            final TextView countText = new TextView(this);
            countText.setText(String.valueOf(photo.sampleRate));
            Button minus = new Button(this);
            minus.setText("-");
            minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    photo.sampleRate = QuantityClickListener.clampQuantity(photo.sampleRate - 1);
                    countText.setText(String.valueOf(photo.sampleRate));
                    updateTotal();
                }
            });
            Button plus = new Button(this);
            plus.setText("+");
            plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    photo.sampleRate = QuantityClickListener.clampQuantity(photo.sampleRate + 1);
                    countText.setText(String.valueOf(photo.sampleRate));
                    updateTotal();
                }
            });
            row.addView(minus);
            row.addView(countText);
            row.addView(plus);
            photoList.addView(row);
        }
        updateTotal();
    }

    public void updateTotal() {
        totalCountText.setText(String.format("사진 %d장 / 인화 %d장", printInfo.photos.size(), totalPrints(printInfo)));
    }

    /** The size of the last photo, which the photo selection uses for its minimum resolution. */
    public int lastSizeIndex() {
        if (printInfo.photos.isEmpty()) {
            return 3;
        }
        return printInfo.photos.get(printInfo.photos.size() - 1).zoomLevel;
    }

    public static int totalPrints(CartItem2 item) {
        int total = 0;
        for (MediaFile photo : item.photos) {
            total += photo.sampleRate;
        }
        return total;
    }
}
