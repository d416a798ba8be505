package fenralix.app.dicabook;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Vector;

import app.book.model.CartItem2;
import book.DicaBookData;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import photo.db.SavedProductDb;

/**
 * Edits a DicaBook page by page. pageList holds the book's pages, read from the book when the
 * screen opens (the cover is first); a pro book's page manage button opens
 * DicaBookPageManageActivity (extra "DICABOOK"), which adds, moves and deletes them in pageList
 * and hands the book back;
 * cartItem is the cart row being edited when the book came from the cart (null for a new book). The cart button puts the book in the cart (a row of type 10, kind
 * "dicabook", as CartActivity reads it, with its page count as height and its cover as its picture; the row it came from keeps it) and leaves for the cart.
 */
public class DicaBookEditActivity extends PhotoActivity {

    public static CartItem2 cartItem;
    public static Vector<BookPage> pageList = new Vector<BookPage>();

    public DicaBookData dicaBook;
    public int currentPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booksb_edit);
        dicaBook = (DicaBookData) getIntent().getSerializableExtra("DicaBook");
        if (dicaBook != null) ((TextView) findViewById(R.id.txtTitle)).setText(dicaBook.title);
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btnPrev).setOnClickListener(v -> showPage(currentPage - 1));
        findViewById(R.id.btnNext).setOnClickListener(v -> showPage(currentPage + 1));
        findViewById(R.id.btnCart).setOnClickListener(v -> openCart());
        if (dicaBook != null) pageList = dicaBook.getPages(this, false);
        boolean pro = dicaBook != null && app.storage.ImageUtils.isProBook(dicaBook.productCode);
        findViewById(R.id.btnPageManage).setVisibility(pro ? android.view.View.VISIBLE : android.view.View.GONE);
        findViewById(R.id.btnPageManage).setOnClickListener(v -> startActivityForResult(new Intent(this,
                fenralix.app.dicabook.probook.DicaBookPageManageActivity.class).putExtra("DICABOOK", dicaBook), PAGE_MANAGE_REQUEST));
        showPage(0);
    }

    public static final int PAGE_MANAGE_REQUEST = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.hasExtra("DICABOOK")) dicaBook = (DicaBookData) data.getSerializableExtra("DICABOOK");
        showPage(currentPage);
    }

    /** Index of page wanted among count pages, held inside 0..count-1. */
    public static int clampPage(int wanted, int count) {
        return Math.max(0, Math.min(wanted, count - 1));
    }

    public void showPage(int index) {
        currentPage = clampPage(index, pageList.size());
        ((TextView) findViewById(R.id.txtPage)).setText((currentPage + 1) + " / " + pageList.size());
        // the page as drawn for the book's pictures: its photos in its slots (the cover's as the cart's picture has them)
        if (currentPage < pageList.size()) ((android.widget.ImageView) findViewById(R.id.imgPage)).setImageBitmap(
                app.storage.ImageUtils.renderPageBitmap(this, pageList.get(currentPage), pageList.get(currentPage).images, dicaBook.bookType));
    }

    public void openCart() {
        // two pages a spread after the cover, but the pro book's first and last inner pages, which are single (as its page manager counts)
        dicaBook.pageCount = dicaBook.height = (pageList.size() - (app.storage.ImageUtils.isProBook(dicaBook.productCode) ? 2 : 1)) * 2;
        // the cart row's and the order form's picture: the cover, under the book's id
        app.storage.FileDownloader.saveBitmap(app.storage.ImageUtils.renderCover(this, dicaBook, pageList.get(0), 2f), String.format("%s%s.png",
                app.storage.StoragePaths.ixritraPrefixDir, dicaBook.id), android.graphics.Bitmap.CompressFormat.PNG);
        SavedProductDb.addToCart(this, cartItem != null ? cartItem.idx : 0, 10, "dicabook", dicaBook);
        Intent intent = new Intent();
        intent.setClassName(this, "fenralix.app.CartActivity");
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }
}
