package fenralix.app.apparel;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.storage.FileDownloader;
import app.storage.StoragePaths;
import fenralix.app.R;
import fenralix.app.sticker.StickerEditActivity;

import java.util.ArrayList;


/**
 * 의류 편집: shows the apparel the make screen built (its design and the first side's background).
 * No cart row holds an apparel (the cart, upload and payment know no apparel type), so the screen has
 * no make button; back returns.
 */
public class ApparelEditActivity extends StickerEditActivity {

    /** The apparel being edited, set by the make screen. */
    public static Sticker sticker;
    /** Its printed sides, set by the make screen. */
    public static ArrayList<Sticker.PageLayout> pageLayouts = new ArrayList<Sticker.PageLayout>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.btnMake).setVisibility(View.GONE);
        if (sticker != null && sticker.backgroundFilename != null) {
            ((ImageView) findViewById(R.id.imgPreview)).setImageBitmap(
                    FileDownloader.decodeBitmap(StoragePaths.apparelBackgroundDir + sticker.backgroundFilename, 800));
        }
    }

    @Override
    public int layoutId() {
        return R.layout.activity_apparel_edit;
    }

    @Override
    public String title() {
        return "의류 편집";
    }

    @Override
    public String describe() {
        return sticker == null ? "" : "디자인 " + sticker.design.designCode + ", " + pageLayouts.size() + "면";
    }
}
