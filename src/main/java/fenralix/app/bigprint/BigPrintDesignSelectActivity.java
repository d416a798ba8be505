/*
 * Lists the designs of one catalog category as buttons and switches between the first two
 * categories with the tabs. onCreate reads the paper and category extras, loads DesignCatalog,
 * clamps the category index and labels the tabs and title, then showCategory builds the list. Each
 * button's tag is its position in designList, and the one shared OptionLaunchListener reads the
 * screen through DesignSelectHost.
 */
package fenralix.app.bigprint;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import design.DesignCatalog;
import fenralix.app.PhotoActivity;
import fenralix.app.R;

/**
 * Design choice of a big print. "Product" is the paper (0 A1, 1 A2, 2 A3) and "category" the
 * design category (0 landscape, 1 portrait), switched with the two tabs. Tapping a design opens
 * the option screen (OptionLaunchListener).
 */
public class BigPrintDesignSelectActivity extends PhotoActivity implements View.OnClickListener {

    /** What the design buttons' listener reads from this screen. */
    public static class DesignSelectHost {
        public final BigPrintDesignSelectActivity activity;

        public DesignSelectHost(BigPrintDesignSelectActivity activity) {
            this.activity = activity;
        }
    }

    public int productOption;
    public int selectedCategoryIndex;
    public ArrayList<DesignCatalog.Category> categoryList = new ArrayList<>();
    public ArrayList<DesignCatalog.Design> designList = new ArrayList<>();
    public LinearLayout designLayout;
    public TextView emptyText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bigprint_design_select);
        productOption = getIntent().getIntExtra("Product", 0);
        selectedCategoryIndex = getIntent().getIntExtra("category", 0);
        DesignCatalog.load(this);
        categoryList = DesignCatalog.categories;
        // An extra outside the loaded categories falls back to the first one, so showCategory
        // starts on a real tab.
        if (selectedCategoryIndex < 0 || selectedCategoryIndex >= categoryList.size()) {
            selectedCategoryIndex = 0;
        }
        designLayout = (LinearLayout) findViewById(R.id.layoutList);
        emptyText = (TextView) findViewById(R.id.txtEmpty);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnCategory0).setOnClickListener(this);
        findViewById(R.id.btnCategory1).setOnClickListener(this);
        // With fewer than two categories the tab keeps the text from its layout.
        if (categoryList.size() > 0) {
            ((Button) findViewById(R.id.btnCategory0)).setText(categoryList.get(0).name);
        }
        if (categoryList.size() > 1) {
            ((Button) findViewById(R.id.btnCategory1)).setText(categoryList.get(1).name);
        }
        // An option beyond the catalog's papers gives an empty paper name, so the title reads "대형
        // 인화  디자인 선택".
        String paper = productOption < DesignCatalog.entries.size() ? DesignCatalog.entries.get(productOption).name : "";
        ((TextView) findViewById(R.id.txtTitle)).setText("대형 인화 " + paper + " 디자인 선택");
        showCategory(selectedCategoryIndex);
    }

    public void showCategory(int index) {
        selectedCategoryIndex = index;
        // designList is replaced before the buttons are built, so each button's tag indexes the
        // list that belongs to the tab now shown.
        designList = DesignCatalog.inCategory(index);
        // The old category's buttons go first, so only the current category's designs stay
        // clickable.
        designLayout.removeAllViews();
        // One listener serves every button and tells them apart by the tag set below.
        OptionLaunchListener listener = new OptionLaunchListener(new DesignSelectHost(this));
        for (int i = 0; i < designList.size(); i++) {
            DesignCatalog.Design design = designList.get(i);
            Button button = new Button(this);
            // A design with no name is shown by its designId.
            button.setText(design.name.isEmpty() ? design.designId : design.name);
            button.setTag(i);
            button.setOnClickListener(listener);
            designLayout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // The empty-list text appears only when the category has no design.
        emptyText.setVisibility(designList.isEmpty() ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnCategory0).setSelected(index == 0);
        findViewById(R.id.btnCategory1).setSelected(index == 1);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            finish();
        } else if (id == R.id.btnCategory0) {
            showCategory(0);
        } else if (id == R.id.btnCategory1) {
            showCategory(1);
        }
    }
}
