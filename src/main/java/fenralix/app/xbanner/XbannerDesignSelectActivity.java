package fenralix.app.xbanner;

import java.io.Serializable;

import app.book.model.CouponBook;
import fenralix.app.R;
import fenralix.app.mugcup.MugCupDesignSelectActivity;

/**
 * Design choice of an X banner ("selected_category" 0 = 6x13, 1 = 7.5x16.5). Choosing opens the
 * one-page photo selection with the banner ("product_name" xbanner).
 */
public class XbannerDesignSelectActivity extends MugCupDesignSelectActivity {

    @Override
    public int layoutId() {
        return R.layout.activity_xbanner_design_select;
    }

    @Override
    public String title() {
        return "X배너 디자인 선택";
    }

    @Override
    public Serializable makeProduct(int position) {
        return new CouponBook();
    }

    @Override
    public String productName() {
        return "xbanner";
    }
}
