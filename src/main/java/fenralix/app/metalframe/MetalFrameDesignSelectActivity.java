package fenralix.app.metalframe;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

import app.book.model.ContentItem;
import app.book.model.FrameTemplate;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import files.FileResolver;
import fenralix.app.dicabook.BookItem;
import frame.BookCollection;
import frame.FrameDesignSelectBase;

/**
 * Design choice of a metal frame: the designs of the metal frame list (design.xml of the
 * metalframe service), or only those of size "SEL_SIZE" when the settings screen sends one back.
 * A chosen design opens MetalFrameSelectImageActivity with it as "DesignInfo".
 */
public class MetalFrameDesignSelectActivity extends FrameDesignSelectBase {

    public static final String LIST_URL = "https://app100.service.example//download/metalframe/design.xml";

    public String sizeFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getIntent().getBooleanExtra("From_Setting", false)) {
            sizeFilter = getIntent().getStringExtra("SEL_SIZE");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getTitleText() {
        return "메탈 액자 디자인 선택";
    }

    @Override
    public ArrayList<BookItem> loadDesigns() {
        ArrayList<BookItem> all = new BookCollection(this, StoragePaths.metalFrameDir, LIST_URL).items;
        if (sizeFilter == null || sizeFilter.isEmpty()) return all;
        ArrayList<BookItem> sized = new ArrayList<>();
        for (BookItem item : all) {
            if (item.bookSize.equals(sizeFilter)) sized.add(item);
        }
        return sized.isEmpty() ? all : sized;
    }

    /** The design as the picker and the settings screen read it. */
    public static ContentItem toDesignInfo(BookItem item) {
        ContentItem design = new ContentItem();
        design.name = item.name;
        design.type = item.bookSize;
        design.code = item.code;
        try {
            // The design's number is the one in its code: "MF01" is design 1.
            design.id = Integer.parseInt(item.code.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            design.id = 0;
        }
        if (!item.backgroundItems.isEmpty()) {
            design.xmlFile = item.backgroundItems.get(0).xml;
            design.imageFile = item.backgroundItems.get(0).thumb;
        }
        return design;
    }

    /**
     * Fetches the design's layout file when it is not there yet and opens the picker with the
     * design ("DesignInfo") and its layout ("PhotoInfo").
     */
    @Override
    public void onDesignSelected(int position) {
        final ContentItem design = toDesignInfo(designs.get(position));
        new Thread(new Runnable() {
            @Override
            public void run() {
                String xmlPath = FileResolver.localXmlPath(design.xmlFile);
                if (!design.xmlFile.isEmpty() && !new File(xmlPath).isFile()) {
                    FileDownloader.setContext(MetalFrameDesignSelectActivity.this);
                    FileDownloader.download("https://app100.service.example//download/metalframe/xml/" + design.xmlFile, xmlPath);
                }
                final FrameTemplate template = new FrameTemplate(xmlPath);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MetalFrameDesignSelectActivity.this, MetalFrameSelectImageActivity.class);
                        intent.putExtra("DesignInfo", design);
                        intent.putExtra("PhotoInfo", template);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(0, 0);
                    }
                });
            }
        }).start();
    }
}
