package calendar;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import calendarlayout.LayoutInfo;

/**
 * Fetches the list of calendar page layouts from the server into the layout folder and reads
 * it; the copy fetched last is read when the server cannot be reached, an empty list when there
 * is none. Runs off the main thread.
 */
public class LayoutLoader {

    public static final String LIST_URL = "https://files.photoapp.example/download/2018_carlendar_s2/layout/layout_list.xml";

    public LayoutInfo layoutInfo;

    public LayoutLoader(Context context) {
        this(context, LIST_URL, StoragePaths.calendarLayoutDir);
    }

    public LayoutLoader(Context context, String url, String dir) {
        FileDownloader.setContext(context);
        ImageUtils.ensureDirectory(dir);
        FileDownloader.download(url, dir + "layout_list.xml");
        layoutInfo = load(new File(dir + "layout_list.xml"));
    }

    public static LayoutInfo load(File file) {
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                return LayoutInfo.read(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new LayoutInfo();
    }
}
