package fenralix.app.mivavex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

import app.book.model.CartItem2;
import app.book.model.ImageSources.Photo;
import app.mivavex.page.BookItemSettings;
import app.mivavex.page.BookRecord;
import app.mivavex.page.ImageItem;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.storage.StoragePaths;
import app.upload.ConfirmDialog;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import photo.db.MivaVexDbAdapter;
import photo.db.SavedProductDb;

/**
 * The cover of an Instagram theme book: its title and first photo ("File_Path"). Preview opens
 * MivaVexCurlActivity on the photos; Cart puts the book in the cart (a type 8 row, kind
 * "mivavex", its cover drawn as its picture), asks whether to download the theme ("themeInfo")
 * and then goes to the cart (CoverDismissListener). From the cart it gets the saved book ("mivavex") and the cart row
 * (cartItem); from MivaVexMakeProcessActivity it makes the book of the chosen posts (makeBook).
 */
public class MivaVexCoverActivity extends PhotoActivity {

    public static CartItem2 cartItem;

    /** Which theme set to download into (ThemeDownloadDialog's bookIndex). */
    public static class DownloadConfig implements Serializable {
        public int target;
    }

    /** Holds the screen for CoverDismissListener. */
    public static class CoverActivityListener {
        public final MivaVexCoverActivity activity;

        public CoverActivityListener(MivaVexCoverActivity activity) {
            this.activity = activity;
        }
    }

    public BookItemSettings theme = new BookItemSettings();
    public DownloadConfig downloadConfig = new DownloadConfig();
    public boolean returnToCart = true;
    public MivaVexModel mivaVex;
    public ArrayList<String> paths = new ArrayList<String>();

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booksb_cover);
        if (getIntent().getSerializableExtra("themeInfo") != null) {
            theme = (BookItemSettings) getIntent().getSerializableExtra("themeInfo");
        }
        downloadConfig.target = getIntent().getIntExtra("Cover", 1);
        mivaVex = (MivaVexModel) getIntent().getSerializableExtra("mivavex");
        ArrayList<String> list = (ArrayList<String>) getIntent().getSerializableExtra("File_Path");
        if (list != null) paths = list;
        if (mivaVex == null) {
            // a new book, for a new cart row
            cartItem = null;
            mivaVex = makeBook(theme, downloadConfig.target, getIntent().getStringExtra("StartDate"),
                    getIntent().getStringExtra("EndDate"), (ArrayList<Photo>) getIntent().getSerializableExtra("photo_List"), paths);
        } else {
            // the saved book of a cart row: its cover type, its posts (the body pages' photos, in
            // order, as makeBook lays them out) and its theme as installed (by its name, the book's)
            downloadConfig.target = mivaVex.theme;
            for (int i = 0; i < mivaVex.spreadCount; i++) paths.add(mivaVex.pageItems.get(26 + i).path);
            MivaVexDbAdapter themes = new MivaVexDbAdapter(this).open();
            for (BookItemSettings installed : themes.loadThemesByType(ImageUtils.pageSize(mivaVex.theme))) {
                if (installed.name.equals(mivaVex.title)) theme = installed;
            }
            themes.close();
        }
        ((TextView) findViewById(R.id.txtTitle)).setText(theme.name);
        if (!paths.isEmpty()) {
            ((ImageView) findViewById(R.id.imgCover)).setImageBitmap(BitmapFactory.decodeFile(paths.get(0)));
        }
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btnPreview).setOnClickListener(v -> {
            Intent intent = new Intent(this, MivaVexCurlActivity.class);
            intent.putExtra("File_Path", paths);
            startActivity(intent);
        });
        findViewById(R.id.btnCart).setOnClickListener(v -> {
            SavedProductDb.addToCart(this, cartItem != null ? cartItem.idx : 0, 8, "mivavex", mivaVex,
                    ImageUtils.getBookPrice(this, "8x6^" + (mivaVex.theme == 1 ? "H" : "S"), 0, mivaVex.pageWidth));
            // the cart row's and the order form's picture: the cover, under the book's id
            FileDownloader.saveBitmap(ImageUtils.renderInstaPage(this, mivaVex, (BookPage) mivaVex.buildPages(this, false, false).get(0), 2f),
                    String.format("%s%s.png", StoragePaths.ixritraPrefixDir, mivaVex.id), Bitmap.CompressFormat.PNG);
            ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.booksb_theme_download_ask, theme.name));
            dialog.show();
            dialog.setOnDismissListener(new CoverDismissListener(new CoverActivityListener(this)));
        });
    }

    /**
     * The book of posts (their photos' local paths, in order) for a theme and cover type (1 hard,
     * 2 soft), as MivaVexModel.buildPages and the cart read it: theme the cover type, title the
     * book's name (the theme's, by which its pages find the theme's folder), one body page per
     * post (spreadCount, bookInfo.pages with the post's date), and pageItems in page order: the cover, the intro, the intro's 24 grid photos, the body
     * pages' photos, the last page's; the posts are repeated in turn where a page needs more
     * photos than the first ones. pageCount (and pageWidth, UploadCodes' count) adds the four
     * pages around the body: 20 posts, the fewest, give the 24 pages the cart prices as its base.
     */
    public static MivaVexModel makeBook(BookItemSettings theme, int coverType, String start, String end,
            ArrayList<Photo> posts, ArrayList<String> paths) {
        MivaVexModel book = new MivaVexModel();
        book.theme = coverType;
        book.coverType = coverType;
        book.title = theme.name;
        book.bookInfo.title = theme.name;
        book.periodStart = start == null ? "" : start;
        book.periodEnd = end == null ? "" : end;
        book.spreadCount = paths.size();
        book.pageCount = book.pageWidth = paths.size() + 4;
        for (int i = 0; i < paths.size(); i++) {
            BookRecord page = new BookRecord();
            page.code = posts != null && i < posts.size() ? posts.get(i).date : "";
            book.bookInfo.pages.add(page);
        }
        for (int k = 0; !paths.isEmpty() && k < 27 + paths.size(); k++) {
            ImageItem item = new ImageItem();
            item.id = k;
            item.path = paths.get((k < 26 ? k : k - 26) % paths.size());
            // the name the upload stores the photo under (caption + extension), as its page's
            // imageFrame names it (BookPage.PageImage.applyTo: the file's name)
            item.caption = new java.io.File(item.path).getName().replaceFirst("\\.[^.]*$", "");
            book.pageItems.add(item);
        }
        return book;
    }
}
