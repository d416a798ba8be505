package fenralix.app.mask;

import android.content.Context;

import java.util.ArrayList;

import app.storage.FileDownloader;
import app.storage.StoragePaths;

/** The mask layouts the layout picker offers: those of layout.asp, fetched first when asked. */
public class LayoutOptionLoader {

    public static ArrayList<LayoutIndex.LayoutOption> load(Context context, boolean download) {
        if (download) {
            FileDownloader.setContext(context);
            FileDownloader.download(MaskLayoutHelper.LAYOUT_URL, StoragePaths.maskXmlDir + MaskLayoutHelper.LAYOUT_FILE);
        }
        return MaskLayouts.loadLayouts(context);
    }
}
