package fenralix.app.airophotobook;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.book.model.SelectedPhotos;
import fenralix.app.PhotoActivity;
import fenralix.app.R;

/**
 * The start of the AI ("airo") photobook: the book size is chosen here, then the photos
 * (AiroSelectImageActivity), from which the book is laid out automatically.
 *
 * Extra Product (int product code, 3 by default) preselects a size; it is handed on as Product.
 */
public class AiroDesignSelectActivity extends PhotoActivity {

    /** The sizes offered, as product codes: 8x8 hard cover, 8x8 soft cover, 6x8 hard cover. */
    public static final int[] PRODUCTS = {3, 9, 2};
    public static final int[] BUTTONS = {R.id.radioSize1, R.id.radioSize2, R.id.radioSize3};

    public int product;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.airo_design_select);
        product = getIntent().getIntExtra("Product", 3);
        RadioGroup sizes = (RadioGroup) findViewById(R.id.groupSize);
        for (int i = 0; i < PRODUCTS.length; i++) {
            if (PRODUCTS[i] == product) ((RadioButton) findViewById(BUTTONS[i])).setChecked(true);
        }
        sizes.setOnCheckedChangeListener((group, checkedId) -> product = productOf(checkedId, product));
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnStart).setOnClickListener(v -> {
            SelectedPhotos.selected.clear();
            Intent intent = new Intent(this, AiroSelectImageActivity.class);
            intent.putExtra("Product", product);
            startActivity(intent);
            finish();
        });
    }

    /** The product of the size button checkedId, or current when it is none of them. */
    public static int productOf(int checkedId, int current) {
        for (int i = 0; i < BUTTONS.length; i++) {
            if (BUTTONS[i] == checkedId) return PRODUCTS[i];
        }
        return current;
    }
}
