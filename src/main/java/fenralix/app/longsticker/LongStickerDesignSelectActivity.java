/*
 * Lists the long sticker products of the product config and, once one is picked, builds its long
 * sticker and opens photo selection. loadChoices reads the config in the background, then adds
 * each product's name (its code if the name is empty) to the inherited choices, so choice i stands
 * for products index i. onDesignChosen resets the shared photo selection and cart row, and takes
 * the picked product's page xml names. It downloads each page in the background, parses the pages
 * into LongStickerSelectImageActivity.longStickerPages and counts their frames before passing the
 * sticker on as "LongSticker".
 */
package fenralix.app.longsticker;

import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;

import app.book.model.SelectedPhotos;
import app.config.LongStickerData;
import app.config.ProductConfigLoader;
import app.storage.FileDownloader;
import app.storage.StoragePaths;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;
import fenralix.app.sticker.StickerDesignSelectActivity;

/**
 * Design choice of a long sticker (Product 5): the products of the long sticker config
 * (ProductConfigLoader). Choosing one fetches its page designs (the xml of each of its items),
 * starts the long sticker with those pages and opens its photo selection ("LongSticker").
 */
public class LongStickerDesignSelectActivity extends StickerDesignSelectActivity {

    public static final String XML_URL = "https://app100.service.example//download/longsticker_s1/xml/";

    public ArrayList<BookItem> products = new ArrayList<BookItem>();

    @Override
    public void loadChoices() {
        new AsyncTask<Void, Void, ProductConfigLoader>() {
            @Override
            protected ProductConfigLoader doInBackground(Void... params) {
                return new ProductConfigLoader(LongStickerDesignSelectActivity.this);
            }

            @Override
            protected void onPostExecute(ProductConfigLoader config) {
                // onDesignChosen looks up a tapped position in this list, so it must stay in the
                // same order as choices.
                products = config.products;
                for (BookItem product : products) {
                    choices.add(product.name.isEmpty() ? product.code : product.name);
                }
                choiceAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    public int layoutId() {
        return R.layout.activity_long_sticker_design_select;
    }

    @Override
    public String title() {
        return "롱스티커 디자인 선택";
    }

    @Override
    public void onDesignChosen(int position) {
        SelectedPhotos.selected.clear();
        LongStickerMakeProductActivity.cartItem = null; // a new long sticker has no cart row yet
        final LongStickerData longSticker = new LongStickerData();
        // A position past the product list leaves the sticker with no designs or pages, so nothing
        // is downloaded and imageCount stays 0.
        if (position < products.size()) {
            longSticker.designs.add(products.get(position));
            for (BookItem.BackgroundItem item : products.get(position).backgroundItems) {
                longSticker.pages.add(item.xml);
            }
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                FileDownloader.setContext(LongStickerDesignSelectActivity.this);
                for (String page : longSticker.pages) {
                    FileDownloader.download(XML_URL + page, StoragePaths.longStickerXmlDir + page);
                }
                // Parsing runs only after every page file has been downloaded.
                LongStickerSelectImageActivity.longStickerPages = longSticker.getPages(LongStickerDesignSelectActivity.this);
                for (LongStickerPage page : LongStickerSelectImageActivity.longStickerPages) {
                    // imageCount is the total number of frames on all pages; for example, pages
                    // with 3 and 2 frames give 5.
                    longSticker.imageCount += page.frames.size();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Intent intent = new Intent(LongStickerDesignSelectActivity.this, LongStickerSelectImageActivity.class);
                intent.putExtra("LongSticker", longSticker);
                startActivity(intent);
                finish();
                // Passing 0 for both animations opens the next screen with no transition.
                overridePendingTransition(0, 0);
            }
        }.execute();
    }
}
