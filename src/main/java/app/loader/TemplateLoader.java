package app.loader;

import android.content.Context;

import java.util.ArrayList;

import app.mivavex.page.BookContentHolder;
import app.pelredor.PrintCatalog;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import repository.ThemeLoader;

/**
 * The MivaVex theme page configs (theme_config.xml, format in repository.ThemeLoader) as the
 * theme download dialog looks them up: keyed size + "^" + ImageUtils.typeCode(bookIndex) + "^" +
 * theme.
 */
public class TemplateLoader {
    public int bookIndex;

    public TemplateLoader(Context context, int bookIndex) {
        this.bookIndex = bookIndex;
    }

    public ArrayList<BookContentHolder> load(Context context) {
        return ThemeLoader.parseConfigs(PrintCatalog.readList(context, StoragePaths.instagramDir, ThemeLoader.CONFIG_URL),
                ImageUtils.typeCode(bookIndex));
    }
}
