package fenralix.app.newcalendar.newcalendar_s8;

import java.util.ArrayList;

import app.storage.ImageUtils;
import calendar.CalendarProduct;
import common.CalendarUtils;
import fenralix.app.newcalendar.CalendarDesign;
import fenralix.app.newcalendar.CalendarDesignSelectActivity;
import products.ProductMatch;
import products.ProductRepository;

/**
 * Design choice of an S8 calendar: as CalendarDesignSelectActivity, with the designs and the
 * product option of the S8 list; the calendar is marked "S8" and takes the S8 price of its size
 * (price_calendar_s8_ + its S8 size code, in the prices shipped with the app).
 */
public class CalendarS8_DesignSelectActivity extends CalendarDesignSelectActivity {

    public String productOption = "";

    @Override
    public ArrayList<CalendarDesign> loadDesigns() {
        String key = CalendarUtils.productKey(productCode);
        ProductRepository repository = new ProductRepository(this);
        for (ProductMatch match : repository.products) {
            if (match.productKeys.contains(key)) {
                productOption = match.productOption;
                break;
            }
        }
        ArrayList<CalendarDesign> result = new ArrayList<>();
        for (CalendarDesign design : repository.templates) {
            if (design.serves(key)) {
                result.add(design);
            }
        }
        return result;
    }

    @Override
    public Class<?> updateClass() {
        return CalendarS8_DesignUpdateActivity.class;
    }

    @Override
    public CalendarProduct makeCalendar(CalendarDesign design) {
        CalendarProduct calendar = super.makeCalendar(design);
        calendar.calendarType = "S8";
        calendar.productOption = productOption;
        calendar.fixedPrice = ImageUtils.getPrice(this, "price_calendar_s8_" + ImageUtils.getSpecialCalendarCode(productCode));
        return calendar;
    }
}
