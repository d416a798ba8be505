package fenralix.app.apparel;

import android.os.Bundle;

import fenralix.app.R;
import fenralix.app.sticker.StickerEditActivity;

import java.util.ArrayList;


/**
 * 의류 편집: shows the product of the "Sticker" extra; the make button puts it in the cart and opens the
 * cart.
 */
public class ApparelEditActivity extends StickerEditActivity {

    /** The apparel being edited, set by the make screen. */
    public static Sticker sticker;
    /** Its printed sides, set by the make screen. */
    public static ArrayList<Sticker.PageLayout> pageLayouts = new ArrayList<Sticker.PageLayout>();

    @Override
    public int layoutId() {
        return R.layout.activity_apparel_edit;
    }

    @Override
    public String productExtra() {
        return "Sticker";
    }

    @Override
    public String title() {
        return "의류 편집";
    }
}
