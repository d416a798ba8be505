package fenralix.app.output.designid;

import android.content.Intent;

import java.io.Serializable;

import fenralix.app.R;
import fenralix.app.sticker.StickerMakeProductActivity;

import fenralix.app.output.OutputEditActivity;

/**
 * Makes a product of the "Output" extra ready: the photos of "Url_List" are fetched to the paths of
 * "File_Path", then the output editor opens.
 */
public class DesignIdMakeProductActivity extends StickerMakeProductActivity {

    public Serializable output;

    @Override
    public int layoutId() {
        return R.layout.activity_design_id_make_product;
    }

    @Override
    public String productExtra() {
        return "Output";
    }

    @Override
    public String statusTitle() {
        return "디자인 ID 만드는 중";
    }

    @Override
    public void setProduct(Serializable product) {
        output = product;
    }

    @Override
    public Intent editIntent() {
        Intent intent = new Intent(this, OutputEditActivity.class);
        intent.putExtra("Output", output);
        intent.putExtra("Layout", getIntent().getSerializableExtra("Layout"));
        return intent;
    }
}
