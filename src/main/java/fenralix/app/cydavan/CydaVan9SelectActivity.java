/*
 * Lets the user page through one phone model's case designs and continue with the design on
 * screen. onCreate reads caseType (default 1) and caseId, hides the hard and bumper tabs, and
 * loads the design list on a background thread before handing it to showCases on the UI thread.
 * showCases fills the gallery with each design's first background thumbnail and jumps to the
 * design whose code matches caseId. showPage keeps currentPage and caseId in step with the page
 * shown and displays its name and prices. Next passes phoneSize, caseId and caseType (as a long)
 * to CydaVanPhotoSettingActivity.
 */
package fenralix.app.cydavan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import app.cydavan.ui.PageSelectListener;
import app.storage.StoragePaths;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;
import fenralix.app.utils.OneFlingGallery;
import frame.BookCollection;

/**
 * Case choice for the Galaxy Note9 ("Note9s"): the Note9 case designs (design.xml of the case
 * service's note9 list) one per page of a gallery (PageSelectListener). "caseId" preselects a
 * case, "caseType" (1 hard, 2 bumper) is kept. Next opens CydaVanPhotoSettingActivity with
 * phoneSize "Note9s", the case id and the case type (as a long).
 */
public class CydaVan9SelectActivity extends PhotoActivity implements View.OnClickListener {

    public static final String PHONE_SIZE = "Note9s";
    public static final String LIST_URL = "https://app100.service.example//download/case_s1/note9/design.xml";

    /**
     * Empty until the list arrives, so the buttons that check pages.length do nothing before then.
     */
    public BookItem[] pages = new BookItem[0];
    public OneFlingGallery pager;
    /**
     * Index used by the arrow buttons; only showPage sets it.
     */
    public int currentPage;
    public int caseType;
    public String caseId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cydavan_select);
        // Kept as received, 1 when absent, and forwarded on Next.
        caseType = getIntent().getIntExtra("caseType", 1);
        caseId = getIntent().getStringExtra("caseId");
        pager = (OneFlingGallery) findViewById(R.id.gallery);
        pager.setOnItemSelectedListener(new PageSelectListener(this));
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);
        findViewById(R.id.btnTabHard).setVisibility(View.GONE);
        findViewById(R.id.btnTabBumper).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txtSelPhone)).setText("Galaxy Note9");
        // The list load runs off the UI thread; only the runOnUiThread part touches views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<BookItem> cases = new BookCollection(CydaVan9SelectActivity.this,
                        StoragePaths.cydaVan9Dir, LIST_URL).items;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCases(cases);
                    }
                });
            }
        }).start();
    }

    public void showCases(ArrayList<BookItem> cases) {
        // Replaces the array that the adapter below reads.
        pages = cases.toArray(new BookItem[0]);
        findViewById(R.id.layoutLoading).setVisibility(View.GONE);
        pager.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public Object getItem(int position) {
                return pages[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled ImageView when the gallery offers one.
                ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(CydaVan9SelectActivity.this);
                view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                BookItem item = pages[position];
                // A design with no background item, or with an empty thumb, gets a blank view.
                if (!item.backgroundItems.isEmpty() && !item.backgroundItems.get(0).thumb.isEmpty()) {
                    ImageLoader.getInstance().displayImage(item.backgroundItems.get(0).thumb, view);
                }
                return view;
            }
        });
        int start = 0;
        for (int i = 0; i < pages.length; i++) {
            // The loop does not stop at a match, so the last match wins; with no caseId or no
            // match the first page is shown.
            if (pages[i].code.equals(caseId)) start = i;
        }
        // An empty list leaves the gallery blank and caseId unchanged.
        if (pages.length > 0) {
            pager.setSelection(start);
            showPage(start);
        }
    }

    /** Shows the name and prices of the case on page position. */
    public void showPage(int position) {
        // Positions outside pages are ignored.
        if (position < 0 || position >= pages.length) return;
        currentPage = position;
        BookItem item = pages[position];
        // caseId follows the page shown, so Next sends the case on screen rather than the one
        // passed in.
        caseId = item.code;
        ((TextView) findViewById(R.id.txtSelCase)).setText(item.name);
        ((TextView) findViewById(R.id.txtOriginalPrice)).setText(item.originPrice.isEmpty() ? "" : item.originPrice + "원");
        ((TextView) findViewById(R.id.txtSellingPrice)).setText(item.salePrice.isEmpty() ? "" : item.salePrice + "원");
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            onBackPressed();
        } else if (id == R.id.btnGoPrevPage && currentPage > 0) {
            // Moves the gallery with animation; currentPage is not changed here, only by showPage.
            pager.setSelection(currentPage - 1, true);
        } else if (id == R.id.btnGoNextPage && currentPage < pages.length - 1) {
            pager.setSelection(currentPage + 1, true);
        } else if (id == R.id.btnNext && pages.length > 0) {
            Intent intent = new Intent(this, CydaVanPhotoSettingActivity.class);
            intent.putExtra("phoneSize", PHONE_SIZE);
            intent.putExtra("caseId", caseId);
            // Sent as a long, so the receiving screen has to read a long extra.
            intent.putExtra("caseType", (long) caseType);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through returnToHome instead of the default back handling.
        returnToHome();
    }
}
