package app.namesticker;

import android.content.Context;

import java.io.File;

import app.storage.FileDownloader;
import app.storage.StoragePaths;

/**
 * The name stickers' config ("config.asp" in the name sticker XML folder), which their screens
 * read: init fetches it again when refresh is true, else only when there is no copy yet.
 */
public class NameStickerStore {
    public static final String CONFIG_URL = "https://app.pelredor.example//download/namesticker_s1/config.asp";

    public static String configPath() {
        return StoragePaths.nameStickerXmlDir + "config.asp";
    }

    public static void init(Context context, boolean refresh) {
        if (refresh || !new File(configPath()).exists()) {
            FileDownloader.setContext(context);
            FileDownloader.download(CONFIG_URL, configPath());
        }
    }
}
