package fenralix.app.dicabook;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.book.model.SelectedPhotos;
import book.DicaBookData;
import fenralix.app.PhotoActivity;
import fenralix.app.R;

/**
 * Lists the designs of a DicaBook product (extra "Product", the product code). Picking one starts a
 * new book (book.DicaBookData with that product code and the design's name as title, its pages as
 * the shop describes the design: readDesign) and hands it
 * on as extra "DicaBook" to the screen nextScreen() names. The probook and simplebook screens of
 * the same name extend this one and name their own next screen.
 */
public class DicaBookDesignSelectActivity extends PhotoActivity {

    public int product;
    public ArrayList<String> designs = new ArrayList<String>();
    public ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booksb_design_select);
        product = productOf(getIntent().getExtras());
        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.booksb_design_select);
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, designs);
        ListView list = (ListView) findViewById(R.id.listDesign);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> startBook(position));
        refreshDesigns();
    }

    /** The "Product" extra: an int from the main menu, the book's product code (text) from its own screens. */
    public static int productOf(Bundle extras) {
        Object value = extras == null ? null : extras.get("Product");
        return value == null ? 1 : Integer.parseInt(String.valueOf(value));
    }

    /** The product's designs: the names of the designs the shop describes for it (DESIGN_URL), read off the UI thread. */
    public void refreshDesigns() {
        new Thread(() -> {
            ArrayList<String> names = designNames(app.storage.FileDownloader.fetchString(this, DESIGN_URL + product + ".xml"));
            runOnUiThread(() -> {
                designs.clear();
                designs.addAll(names);
                adapter.notifyDataSetChanged();
            });
        }).start();
    }

    /** The name of each {@code <design>} of a design list; none when xml is null or cannot be read. */
    public static ArrayList<String> designNames(String xml) {
        ArrayList<String> names = new ArrayList<String>();
        if (xml == null) return names;
        try {
            org.w3c.dom.NodeList list = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8"))).getElementsByTagName("design");
            for (int i = 0; i < list.getLength(); i++) names.add(((org.w3c.dom.Element) list.item(i)).getAttribute("name"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return names;
    }

    /** A new book of design design for product. */
    public static DicaBookData newBook(int product, String design) {
        DicaBookData book = new DicaBookData();
        book.productCode = String.valueOf(product);
        book.title = design;
        // The design the book is made of (its files are fetched by the next screens).
        book.bookItem = new BookItem();
        book.bookItem.name = design;
        return book;
    }

    /** Where the shop describes a product's designs: DESIGN_URL + product code + ".xml". */
    public static final String DESIGN_URL = "https://app100.ixritra.example/download/simplebook_v2/design/";

    /**
     * Gives book the pages of its design as the shop describes them: {@code <design name book_type
     * pages>} elements, each holding one {@code <item type page size background layout preview/>}
     * per cover ("cover", its size the product's cover code) or page ("page", numbered 1 .. 8)
     * background, whose files the next screens fetch. A design not described keeps no pages.
     */
    public static void readDesign(android.content.Context context, DicaBookData book) {
        String xml = app.storage.FileDownloader.fetchString(context, DESIGN_URL + book.productCode + ".xml");
        if (xml == null) return;
        try {
            org.w3c.dom.NodeList designs = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8"))).getElementsByTagName("design");
            for (int i = 0; i < designs.getLength(); i++) {
                org.w3c.dom.Element design = (org.w3c.dom.Element) designs.item(i);
                if (!design.getAttribute("name").equals(book.title)) continue;
                book.bookType = book.productCode; // the product the payment line names size and binding by, as the upload does
                book.totalPages = book.sheetCount = Integer.parseInt(design.getAttribute("pages"));
                org.w3c.dom.NodeList items = design.getElementsByTagName("item");
                for (int j = 0; j < items.getLength(); j++) {
                    org.w3c.dom.Element e = (org.w3c.dom.Element) items.item(j);
                    BookItem.BackgroundItem item = new BookItem.BackgroundItem();
                    item.type = e.getAttribute("type");
                    item.pageNumber = e.getAttribute("page");
                    item.sizeCode = e.getAttribute("size");
                    item.backgroundFile = e.getAttribute("background");
                    item.layoutFile = e.getAttribute("layout");
                    item.previewFile = e.getAttribute("preview");
                    book.bookItem.backgroundItems.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Class name of the screen that takes the new book (the photo selection of this line). */
    public String nextScreen() {
        return "fenralix.app.dicabook.DicaBookSelectImageActivity";
    }

    /** Readies what the next screen reads besides the book (none here); runs off the UI thread. */
    public void prepare(DicaBookData book, Intent intent) {
    }

    public void startBook(int position) {
        SelectedPhotos.selected.clear();
        DicaBookEditActivity.cartItem = null;
        final Intent intent = new Intent();
        intent.setClassName(this, nextScreen());
        final DicaBookData book = newBook(product, designs.get(position));
        // What the next screen reads may come from the shop's server, so it is readied off the UI thread.
        new Thread(() -> {
            readDesign(this, book);
            prepare(book, intent);
            intent.putExtra("DicaBook", book);
            runOnUiThread(() -> {
                startActivity(intent);
                finish();
            });
        }).start();
    }
}
