package ui;

import android.content.Context;

import app.storage.FileDownloader;
import app.storage.StoragePaths;
import design.DesignPackageLoader;
import fenralix.app.dicabook.DesignPackage;

/**
 * The design package of the photo packs (the shared background files their pages draw, fetched
 * to photopackDir): package.xml of the photo pack service's xml folder, one
 * &lt;entry code file version/&gt; per file as the sticker packages (design.DesignPackageLoader).
 * It stays empty when the list cannot be read.
 */
public class ProductConfigLoader {

    public static final String PACKAGE_URL = "https://app.photopack.example/" + StoragePaths.photopackDownloadPath + "xml/package.xml";

    public DesignPackage designPackage = new DesignPackage();

    public ProductConfigLoader(Context context) {
        try {
            String xml = FileDownloader.fetchString(context, PACKAGE_URL);
            if (xml != null) designPackage = DesignPackageLoader.parse(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
