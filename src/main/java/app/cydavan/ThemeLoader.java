package app.cydavan;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;

import app.book.model.DateRange;
import app.book.model.TemplateConfig;

/**
 * The photo calendar's themes and start months. The themes are the two TemplateConfig names
 * (getServerXmlUrl, isAnimalTemplate): type "desk" with "sd_app_animal" (folder "animal"), and
 * type "mini" with "mn_app_simple" (folder "simple"); templates holds their template names.
 * dateRanges offers the next twelve months as start months (15 months from each), and
 * currentYear/currentMonth is next month.
 */
public class ThemeLoader {

    public static ArrayList<TemplateConfig> configs = new ArrayList<>();
    public static ArrayList<String> templates = new ArrayList<>();
    public static ArrayList<DateRange> dateRanges = new ArrayList<>();
    public static int currentYear;
    public static int currentMonth;

    public ThemeLoader(Context context) {
        configs = new ArrayList<>();
        templates = new ArrayList<>();
        String[][] themes = {{"desk", "sd_app_animal", "animal"}, {"mini", "mn_app_simple", "simple"}};
        for (String[] theme : themes) {
            TemplateConfig config = new TemplateConfig();
            config.type = theme[0];
            config.name = theme[1];
            config.templateName = theme[1];
            config.folder = theme[2];
            configs.add(config);
            templates.add(config.templateName);
        }
        dateRanges = startMonths(Calendar.getInstance());
        currentYear = dateRanges.get(0).startYear;
        currentMonth = dateRanges.get(0).startMonth;
    }

    /**
     * Twelve start months from the month after today; each range runs 15 months, endYear being
     * the year of its first month and currentYear the year of its last.
     */
    public static ArrayList<DateRange> startMonths(Calendar today) {
        ArrayList<DateRange> list = new ArrayList<>();
        Calendar month = (Calendar) today.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 1; i <= 12; i++) {
            Calendar start = (Calendar) month.clone();
            start.add(Calendar.MONTH, i);
            Calendar last = (Calendar) start.clone();
            last.add(Calendar.MONTH, 14);
            DateRange range = new DateRange();
            range.startYear = start.get(Calendar.YEAR);
            range.startMonth = start.get(Calendar.MONTH) + 1;
            range.endYear = start.get(Calendar.YEAR);
            range.currentYear = last.get(Calendar.YEAR);
            list.add(range);
        }
        return list;
    }
}
