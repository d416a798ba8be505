package fenralix.app.diagonal;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

import app.storage.FileDownloader;
import app.storage.StoragePaths;
import design.BasketInfo;
import design.DesignCatalog;
import fenralix.app.dicabook.BookItem;
import frame.BookCollection;
import frame.FrameDesignSelectBase;

/**
 * Design choice of a diagonal frame: the designs of the diagonal list (design.xml of the
 * diagonal_s1 service), landscape or portrait (the option row). A chosen design opens
 * DiagonalSelectImageActivity with the frame as "DiagonalFrame".
 */
public class DiagonalFrameDesignSelectActivity extends FrameDesignSelectBase {

    public static final String LIST_URL = "https://app100.service.example//download/diagonal_s1/design.xml";
    public static final String[] ORIENTATIONS = {"width", "height"};

    public int orientationIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addOption("가로형", 0);
        addOption("세로형", 1);
        selectOption(orientationIndex);
    }

    @Override
    public String getTitleText() {
        return "사선 액자 디자인 선택";
    }

    @Override
    public ArrayList<BookItem> loadDesigns() {
        return new BookCollection(this, StoragePaths.diagonalXmlDir, LIST_URL).items;
    }

    @Override
    public void onOptionSelected(int index) {
        orientationIndex = index;
    }

    /**
     * Fetches the design's layout file when it is not there yet, reads it as the picker's page
     * (DiagonalSelectImageActivity.printSpec) and opens the picker with the frame.
     */
    @Override
    public void onDesignSelected(int position) {
        final BasketInfo frame = new BasketInfo(designs.get(position), ORIENTATIONS[orientationIndex]);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!frame.layoutFile.isEmpty() && !new File(StoragePaths.diagonalLayoutDir + frame.layoutFile).isFile()) {
                    FileDownloader.setContext(DiagonalFrameDesignSelectActivity.this);
                    FileDownloader.download("https://app100.service.example//download/diagonal_s1/xml/" + frame.layoutFile,
                            StoragePaths.diagonalLayoutDir + frame.layoutFile);
                }
                // The picker reads the size list in onCreate, from the device only (no network on the main thread).
                DesignCatalog.loadSizes(DiagonalFrameDesignSelectActivity.this, false);
                DiagonalSelectImageActivity.printSpec = new DiagonalDocument(frame.layoutFile, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(DiagonalFrameDesignSelectActivity.this, DiagonalSelectImageActivity.class);
                        intent.putExtra("DiagonalFrame", frame);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(0, 0);
                    }
                });
            }
        }).start();
    }
}
