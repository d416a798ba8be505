package fenralix.app.output.designid;

import android.content.Intent;
import android.os.Bundle;

import app.book.model.SelectedPhotos;
import app.storage.StoragePaths;
import catalog.LayoutCatalog;
import fenralix.app.R;
import fenralix.app.output.OutputDesignSelectActivity;
import fenralix.app.output.OutputSelectDuplicationImageActivity;

/**
 * Design choice of a design ID (output type 22): the designs and pages come from the design-id
 * catalogs (catalog.LayoutCatalog), their files kept in the design-id folders. The "Size" extra is
 * handed on to photo selection, which hands it back on return.
 */
public class DesignIDSelectActivity extends OutputDesignSelectActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("Product", 22);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void readCatalogs() {
        backgrounds = LayoutCatalog.loadBackgrounds(this, Boolean.TRUE);
        layouts = LayoutCatalog.loadLayouts(this, Boolean.TRUE);
    }

    @Override
    public String serverDir() {
        return LayoutCatalog.BASE_URL;
    }

    @Override
    public String backgroundDir() {
        return StoragePaths.designIdBackgroundDir;
    }

    @Override
    public String layoutDir() {
        return StoragePaths.designIdLayoutDir;
    }

    @Override
    public int layoutId() {
        return R.layout.activity_design_id_select;
    }

    @Override
    public String title() {
        return "디자인 ID 선택";
    }

    @Override
    public void onDesignChosen(int position) {
        SelectedPhotos.selected.clear();
        Intent intent = new Intent(this, OutputSelectDuplicationImageActivity.class);
        intent.putExtra("Output", makeOutput(position));
        intent.putExtra("Layout", layouts);
        String size = getIntent().getStringExtra("Size");
        intent.putExtra("Size", size == null ? "" : size);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }
}
