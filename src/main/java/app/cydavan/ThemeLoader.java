package app.cydavan;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilderFactory;

import app.book.model.DateRange;
import app.book.model.TemplateConfig;

/**
 * The photo calendar's themes and start months. The themes come from the bundled
 * "xml/calendar_themes.xml" ({@code <theme name template folder version download/>} elements),
 * else the default theme alone; templates holds their template names. dateRanges offers the next
 * twelve months as start months (15 months from each), and currentYear/currentMonth is next month.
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
        try (InputStream in = context.getAssets().open("xml/calendar_themes.xml")) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getElementsByTagName("theme");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                TemplateConfig config = new TemplateConfig();
                config.name = e.getAttribute("name");
                config.templateName = e.getAttribute("template");
                config.folder = e.getAttribute("folder");
                config.downloadUrl = e.getAttribute("download");
                try {
                    config.version = Integer.parseInt(e.getAttribute("version").trim());
                } catch (NumberFormatException ex) {
                    config.version = 1;
                }
                configs.add(config);
            }
        } catch (Exception e) {
            // no bundled list
        }
        if (configs.isEmpty()) {
            TemplateConfig config = new TemplateConfig();
            config.name = "sd_app_animal";
            config.templateName = "sd_app_animal";
            config.folder = "animal";
            configs.add(config);
        }
        for (TemplateConfig config : configs) {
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
