/*
 * Turns a catalog design and a chosen paper into a DesignData print, fetches its files off the
 * main thread, and opens the photo choice only once the layout's page has enough frames. makePrint
 * fills the print from the design's first page option. fetchFiles and fetch download each missing
 * file from SERVER into the local folders, and the make and edit screens call the same fetchFiles
 * before drawing. The page read here reaches BigPrintSelectImageActivity through its static
 * printSpec.
 */
package fenralix.app.bigprint;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import app.book.model.SelectedPhotos;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import design.DesignCatalog;
import design.DesignData;
import fenralix.app.PhotoActivity;
import fenralix.app.R;

/**
 * Options of a big print: for the design ("designInfo") of a category ("categoryInfo") the user
 * picks the paper (A1/A2/A3, "productOption" first). "다음" fetches the design's files, reads
 * its page and opens the photo choice with the print ("BigPrint").
 */
public class BigPrintOptionActivity extends PhotoActivity implements View.OnClickListener {

    public static final String SERVER = "https://app100.service.example/download/bigprint_s2/";

    public DesignCatalog.Design design;
    public DesignCatalog.Category category;
    public int productOption;
    public Spinner paperSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bigprint_option);
        design = (DesignCatalog.Design) getIntent().getSerializableExtra("designInfo");
        category = (DesignCatalog.Category) getIntent().getSerializableExtra("categoryInfo");
        // productOption is an index into DesignCatalog.entries, the same order in which the
        // spinner's papers are added below.
        productOption = getIntent().getIntExtra("productOption", 0);
        ((TextView) findViewById(R.id.txtTitle)).setText(design.name.isEmpty() ? design.designId : design.name);
        ArrayList<String> papers = new ArrayList<>();
        for (DesignCatalog.Entry entry : DesignCatalog.entries) {
            papers.add(entry.name + " (" + entry.sizeText + ")");
        }
        paperSpinner = (Spinner) findViewById(R.id.spinnerPaper);
        paperSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, papers));
        // An out-of-range option leaves the spinner on its first paper.
        if (productOption < papers.size()) {
            paperSpinner.setSelection(productOption);
        }
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
    }

    /** The print for the chosen paper: the design's first page files, one photo per frame. */
    public static DesignData makePrint(DesignCatalog.Design design, DesignCatalog.Category category, int paper) {
        DesignData data = new DesignData();
        data.product = paper;
        // paper indexes DesignCatalog.entries, so the spinner position maps straight to the entry
        // whose sizeCode is stored. Later, the editor prices the print from "price_bigprint_" plus
        // this code.
        data.sizeCode = DesignCatalog.entries.get(paper).sizeCode;
        // Without a category the print is treated as landscape ("width").
        data.orientation = category != null ? category.orientation : "width";
        data.designId = design.designId;
        data.catalogEntry = design;
        // At least one frame is demanded, even for a design with frameCount 0. For example,
        // frameCount 3 sets pageCount 3.
        data.pageCount = Math.max(1, design.frameCount);
        // With no page options the file names keep DesignData's starting values, and the layout
        // check below decides what happens next.
        if (!design.pageOptions.isEmpty()) {
            DesignCatalog.PageOption option = design.pageOptions.get(0);
            data.layoutFile = option.layoutFile;
            data.backgroundFile = option.backgroundFile;
            data.overlayFile = option.overlayFile;
        }
        return data;
    }

    /** Fetches the print's background, layout and overlay files that are not there yet. */
    public static void fetchFiles(DesignData data) {
        // Each kind of file has its own local folder and its own server subfolder.
        fetch(StoragePaths.bigPrintBackgroundDir, "background/", data.backgroundFile);
        fetch(StoragePaths.bigPrintLayoutDir, "layout/", data.layoutFile);
        fetch(StoragePaths.bigPrintIconDir, "icon/", data.overlayFile);
    }

    static void fetch(String dir, String folder, String fileName) {
        // Null or empty names are skipped, and a file already on disk is not fetched again.
        if (fileName != null && !fileName.isEmpty() && !new File(dir + fileName).exists()) {
            // For example, a background named "b1.png" comes from SERVER + "background/b1.png" and
            // is saved as bigPrintBackgroundDir + "b1.png".
            FileDownloader.download(SERVER + folder + fileName, dir + fileName);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBack) {
            // Back reopens the design list on this paper and the design's own category, so the
            // same tab shows again.
            Intent intent = new Intent(this, BigPrintDesignSelectActivity.class);
            intent.putExtra("Product", productOption);
            intent.putExtra("category", design.category);
            startActivity(intent);
            finish();
        } else if (view.getId() == R.id.btnNext) {
            // The spinner's position is the paper index passed to makePrint.
            final DesignData data = makePrint(design, category, paperSpinner.getSelectedItemPosition());
            new AsyncTask<Void, Void, DesignPage>() {
                @Override
                protected DesignPage doInBackground(Void... params) {
                    // The downloader gets its context on the worker thread before fetching, as the
                    // make and edit tasks also do.
                    FileDownloader.setContext(BigPrintOptionActivity.this);
                    fetchFiles(data);
                    // Without a layout file no page can be read, so null sends onPostExecute to
                    // the failure message.
                    if (data.layoutFile.isEmpty()) {
                        return null;
                    }
                    return new DesignPage(BigPrintOptionActivity.this, 0, data.backgroundFile, data.layoutFile, data.overlayFile, true);
                }

                @Override
                protected void onPostExecute(DesignPage page) {
                    // The print fails when the page is missing or has fewer frames than pageCount.
                    // For example, pageCount 3 with 2 frames shows the message and stays on this
                    // screen.
                    if (page == null || page.frames.size() < data.pageCount) {
                        Toast.makeText(BigPrintOptionActivity.this, "디자인 파일을 받지 못했습니다.\n인터넷 연결을 확인해주세요.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The page must be in printSpec before the photo choice starts, and the
                    // selected photos are cleared so that choice begins empty.
                    BigPrintSelectImageActivity.printSpec = page;
                    SelectedPhotos.selected.clear();
                    Intent intent = new Intent(BigPrintOptionActivity.this, BigPrintSelectImageActivity.class);
                    intent.putExtra("BigPrint", data);
                    startActivity(intent);
                    finish();
                }
            }.execute();
        }
    }
}
