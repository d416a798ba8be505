package fenralix.app.output;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import app.book.model.SelectedPhotos;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import fenralix.app.R;
import fenralix.app.sticker.StickerDesignSelectActivity;
import layouts.LayoutInfo;
import output.PaperCatalog;
import product.ActionItem;

/**
 * Design choice of a stationery output (the "Product" extra: slogan 1..3, poster 11..13, post card
 * 21). The designs are the backgrounds of the product's paper catalog (output.PaperCatalog); its
 * layout catalog lists the product's pages in order, one layout each. The catalogs' page and layout
 * files are fetched to the folders BookPageModel reads. Choosing a design makes the output, sets
 * its pages as the photo selection's pageList and opens the photo selection.
 */
public class OutputDesignSelectActivity extends StickerDesignSelectActivity {

    public LayoutInfo backgrounds = new LayoutInfo();
    public LayoutInfo layouts = new LayoutInfo();
    public ArrayList<LayoutInfo.Item> designs = new ArrayList<LayoutInfo.Item>();

    @Override
    public void loadChoices() {
        new OutputCatalogTask().execute();
    }

    /** Reads the product's catalogs (backgrounds and layouts). */
    public void readCatalogs() {
        PaperCatalog paper = new PaperCatalog(this, productType, "111");
        backgrounds = paper.backgrounds;
        layouts = paper.layouts;
    }

    /** The server folder holding the catalogs' background/ and layout/ files. */
    public String serverDir() {
        return PaperCatalog.BASE_URL;
    }

    public String backgroundDir() {
        return StoragePaths.outputBackgroundDir;
    }

    public String layoutDir() {
        return StoragePaths.outputLayoutDir;
    }

    /** Reads the catalogs and fetches the page and layout files they name, then lists the designs. */
    public class OutputCatalogTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            FileDownloader.setContext(OutputDesignSelectActivity.this);
            readCatalogs();
            for (LayoutInfo.Group group : backgrounds.groups) {
                for (LayoutInfo.Item item : group.items) {
                    FileDownloader.download(serverDir() + "background/" + item.fileName, backgroundDir() + item.fileName);
                }
            }
            for (LayoutInfo.Group group : layouts.groups) {
                for (LayoutInfo.Item item : group.items) {
                    FileDownloader.download(serverDir() + "layout/" + item.fileName, layoutDir() + item.fileName);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            choices.clear();
            designs.clear();
            for (LayoutInfo.Group group : backgrounds.groups) {
                for (LayoutInfo.Item item : group.items) {
                    designs.add(item);
                    choices.add(item.name.isEmpty() ? item.fileName : item.name);
                }
            }
            choiceAdapter.notifyDataSetChanged();
            TextView emptyText = (TextView) findViewById(R.id.txtEmpty);
            emptyText.setText(R.string.goods_no_design);
            emptyText.setVisibility(choices.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public String title() {
        return "출력물 디자인 선택";
    }

    @Override
    public int layoutId() {
        return R.layout.activity_output_design_select;
    }

    /**
     * The output made from the choice: the design's page file with one page per layout, its code
     * the page file's name without ".xml", as many photos as its pages have frames, its size code,
     * option and sheet count (its design file's pages) set. Its pages
     * become the photo selection's pageList. A new output has no cart row yet.
     */
    public ActionItem makeOutput(int position) {
        OutputEditActivity.cartItem = null;
        ActionItem output = new ActionItem();
        output.productType = productType;
        LayoutInfo.Item design = designs.get(position);
        output.design.code = design.fileName.replace(".xml", "");
        output.design.name = design.name;
        output.designId = output.design.code;
        // its size (a design ID's: its design code's first part, "did3x4"), option (the design) and printed sides, as the order form reads them
        output.sizeCode = productType == 22 ? output.design.code.split("_")[0] : app.storage.ProductCodes.actionType(productType);
        output.option.name = design.name;
        output.option.size = output.sizeCode;
        output.state.bookId = output.design.code;
        output.state.pageFile = design.fileName;
        for (LayoutInfo.Group group : layouts.groups) {
            for (LayoutInfo.Item layout : group.items) {
                output.pages.add(layout.fileName);
                ActionItem.Decoration decoration = new ActionItem.Decoration();
                decoration.size = layout.name;
                decoration.fileName = layout.fileName;
                output.design.decorations.add(decoration);
            }
        }
        if (productType == 22) { // a design ID's paper (the matte the order form names unless glossy) and pages, as its code sends them
            output.paperCode = output.glossType == 1 ? "GP" : "MP";
            output.pageCount = output.pages.size();
        }
        // its pages as the order form counts them (two to a sheet): those of the design's file, front and back
        try {
            output.sheetCount = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new java.io.File(backgroundDir() + design.fileName)).getElementsByTagName("page").getLength();
        } catch (Exception e) {
            output.sheetCount = output.pages.size(); // no design file: one page per layout
        }
        output.quantity = output.sheetCount; // the count its upload and payment lines send, as a sticker sends its sheets
        OutputSelectDuplicationImageActivity.pageList = output.getPages(this, true);
        for (BookPageModel page : OutputSelectDuplicationImageActivity.pageList) {
            output.imageCount += page.frames.size();
        }
        return output;
    }

    @Override
    public void onDesignChosen(int position) {
        SelectedPhotos.selected.clear();
        Intent intent = new Intent(this, OutputSelectDuplicationImageActivity.class);
        intent.putExtra("Output", makeOutput(position));
        intent.putExtra("Layout", layouts);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }
}
