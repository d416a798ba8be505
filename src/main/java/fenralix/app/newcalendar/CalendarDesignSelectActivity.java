package fenralix.app.newcalendar;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import app.book.model.SelectedPhotos;
import calendar.CalendarProduct;
import common.CalendarUtils;
import fenralix.app.PhotoActivity;
import fenralix.app.R;

/**
 * Design choice of a calendar. The "Product" extra (21..34) names the calendar; without it the
 * calendar sizes are listed first. The designs that serve the product are fetched from the
 * server's list; choosing one makes the calendar (starting next month) and opens the design
 * update, which fetches its files.
 */
public class CalendarDesignSelectActivity extends PhotoActivity implements View.OnClickListener {

    public int productCode;
    public ListView listView;
    public TextView titleText;
    public TextView emptyText;
    public View loadingLayout;
    public ArrayList<CalendarDesign> designs = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a calendar made from here is a new one, not the cart's calendar last opened in its editor
        CalendarEditActivity.cartItem = null;
        setContentView(R.layout.calendar_design_select);
        productCode = getIntent().getIntExtra("Product", 0);
        listView = (ListView) findViewById(R.id.listDesign);
        titleText = (TextView) findViewById(R.id.txtTitle);
        emptyText = (TextView) findViewById(R.id.txtEmpty);
        loadingLayout = findViewById(R.id.layoutLoading);
        findViewById(R.id.btnBack).setOnClickListener(this);
        if (CalendarUtils.index(productCode) < 0) {
            showProducts();
        } else {
            showDesigns();
        }
    }

    /** The calendar sizes, for a start without a product. */
    public void showProducts() {
        titleText.setText("달력 크기 선택");
        ArrayList<String> names = new ArrayList<>();
        for (int code = CalendarUtils.FIRST_CODE; CalendarUtils.index(code) >= 0; code++) {
            names.add(CalendarUtils.productName(code) + " (" + CalendarUtils.productKey(code) + ")");
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                productCode = CalendarUtils.FIRST_CODE + position;
                showDesigns();
            }
        });
    }

    public void showDesigns() {
        titleText.setText(CalendarUtils.productName(productCode) + " 디자인 선택");
        listView.setAdapter(null);
        loadingLayout.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        new DesignLoadTask().execute();
    }

    /** The designs of the product from the server's list (off the main thread). */
    public ArrayList<CalendarDesign> loadDesigns() {
        return new DesignList(this).forProduct(CalendarUtils.productKey(productCode));
    }

    /** The screen that fetches the chosen design's files. */
    public Class<?> updateClass() {
        return CalendarDesignUpdateActivity.class;
    }

    /** The calendar made from a chosen design: it starts with the month after today. */
    public CalendarProduct makeCalendar(CalendarDesign design) {
        CalendarProduct calendar = new CalendarProduct();
        calendar.productCode = productCode;
        calendar.design = design;
        calendar.designId = design.designId;
        calendar.quantity = 1;
        calendar.title = CalendarUtils.productName(productCode);
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        calendar.startYear = next.get(Calendar.YEAR);
        calendar.startMonth = next.get(Calendar.MONTH) + 1;
        return calendar;
    }

    public void onDesignChosen(CalendarDesign design) {
        SelectedPhotos.selected.clear();
        Intent intent = new Intent(this, updateClass());
        intent.putExtra("Calendar", makeCalendar(design));
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    public class DesignLoadTask extends AsyncTask<Void, Void, ArrayList<CalendarDesign>> {
        @Override
        protected ArrayList<CalendarDesign> doInBackground(Void... params) {
            return loadDesigns();
        }

        @Override
        protected void onPostExecute(ArrayList<CalendarDesign> result) {
            loadingLayout.setVisibility(View.GONE);
            designs = result;
            if (designs.isEmpty()) {
                emptyText.setVisibility(View.VISIBLE);
                return;
            }
            ArrayList<String> names = new ArrayList<>();
            for (CalendarDesign design : designs) {
                names.add(design.name.isEmpty() ? design.designId : design.name);
            }
            listView.setAdapter(new ArrayAdapter<>(CalendarDesignSelectActivity.this, android.R.layout.simple_list_item_1, names));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onDesignChosen(designs.get(position));
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBack) {
            onBackPressed();
        }
    }
}
