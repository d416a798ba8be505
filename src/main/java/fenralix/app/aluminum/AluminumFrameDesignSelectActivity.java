package fenralix.app.aluminum;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

import app.aluminum.util.CatalogXmlParser;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import common.AluminumFrame;
import fenralix.app.dicabook.BookItem;
import frame.FrameDesignSelectBase;

/**
 * Design choice of an aluminum frame: the aluminum products (CatalogXmlParser.loadBookProducts),
 * landscape or portrait (the option row). "size" (the size label the picker came back with)
 * is kept. A chosen design opens AluminumSelectImageActivity with the frame as "AluminumFrame".
 */
public class AluminumFrameDesignSelectActivity extends FrameDesignSelectBase {

    public static final String[] ORIENTATIONS = {"width", "height"};

    public String sizeLabel;
    public int orientationIndex;
    public int selectedDesign;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        sizeLabel = getIntent().getStringExtra("size");
        super.onCreate(savedInstanceState);
        addOption("가로형", 0);
        addOption("세로형", 1);
        selectOption(orientationIndex);
    }

    @Override
    public String getTitleText() {
        return "알루미늄 액자 디자인 선택";
    }

    @Override
    public ArrayList<BookItem> loadDesigns() {
        // The catalog lists a design once per direction, each with its own page: those of the chosen orientation.
        ArrayList<BookItem> shown = new ArrayList<>();
        for (BookItem item : CatalogXmlParser.loadBookProducts(this, false)) {
            if (item.direction.equals(ORIENTATIONS[orientationIndex])) shown.add(item);
        }
        return shown;
    }

    @Override
    public void onOptionSelected(int index) {
        orientationIndex = index;
        designs = new ArrayList<>();
        designAdapter.notifyDataSetChanged();
        reload();
    }

    @Override
    public void onDesignSelected(int position) {
        selectedDesign = position;
        onDesignSelected(this);
    }

    /**
     * Fetches the layout files of the design at activity.selectedDesign when they are not there
     * yet, reads its page as the picker's design (AluminumSelectImageActivity.designState) and
     * opens the photo picker with the frame.
     */
    public static void onDesignSelected(final AluminumFrameDesignSelectActivity activity) {
        if (activity.selectedDesign < 0 || activity.selectedDesign >= activity.designs.size()) return;
        BookItem design = activity.designs.get(activity.selectedDesign);
        final AluminumFrame frame = new AluminumFrame(design, activity.sizeLabel, ORIENTATIONS[activity.orientationIndex]);
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileDownloader.setContext(activity);
                frame.price = CatalogXmlParser.getDiscountPrice(frame.label, frame.kind, frame.orientation, frame.code, activity);
                fetch(StoragePaths.aluminumBackgroundDir, "background/", frame.layoutPath);
                fetch(StoragePaths.aluminumLayoutDir, "layout/", frame.templatePath);
                AluminumSelectImageActivity.designState = frame.buildDesign(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, AluminumSelectImageActivity.class);
                        intent.putExtra("AluminumFrame", frame);
                        activity.startActivity(intent);
                        activity.finish();
                        activity.overridePendingTransition(0, 0);
                    }
                });
            }
        }).start();
    }

    /** Downloads name from the aluminum service's folder into dir when it is not there yet. */
    static void fetch(String dir, String folder, String name) {
        if (name == null || name.isEmpty() || new File(dir + name).isFile()) return;
        FileDownloader.download("https://app100.service.example//download/aluminum_s1/" + folder + name, dir + name);
    }
}
