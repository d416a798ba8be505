package fenralix.app.kidsgom;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.dicabook.BookItem;
import loader.BookLoader;

/**
 * Lists the kids book designs of a product (extra "Product": 1 hard, 2 soft cover). Picking one
 * opens KidsBookOptionSelectActivity with "Product" and "Design" (the design's position, from 0).
 */
public class KidsBookDesignSelectActivity extends PhotoActivity {

	/** Holds the screen for DesignRefresher, which redraws its list on the UI thread. */
	public static class DesignScreenState {
		public final KidsBookDesignSelectActivity activity;

		public DesignScreenState(KidsBookDesignSelectActivity activity) {
			this.activity = activity;
		}
	}

	/** The kids book catalog as last loaded; the design chosen here is its book at that position. */
	public static BookLoader catalog;

	public int product;
	public ArrayList<String> designs = new ArrayList<String>();
	public ArrayAdapter<String> designAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booksb_design_select);
		product = getIntent().getIntExtra("Product", 1);
		KidsBookMakeProductActivity.sharedState = null;
		((TextView) findViewById(R.id.txtTitle)).setText(R.string.booksb_design_select);
		findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());
		designAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, designs);
		ListView list = (ListView) findViewById(R.id.listDesign);
		list.setAdapter(designAdapter);
		list.setOnItemClickListener((parent, view, position, id) -> {
			Intent intent = new Intent(this, KidsBookOptionSelectActivity.class);
			intent.putExtra("Product", product);
			intent.putExtra("Design", position);
			startActivity(intent);
			finish();
		});
		designs.addAll(Arrays.asList(getResources().getStringArray(R.array.booksb_kids_designs)));
		runOnUiThread(new DesignRefresher(new DesignScreenState(this)));
		// The catalog's books replace the built-in names once it is loaded.
		new Thread(() -> {
			final BookLoader loaded = new BookLoader(this);
			catalog = loaded;
			if (loaded.books.isEmpty()) return;
			runOnUiThread(() -> {
				designs.clear();
				for (BookItem book : loaded.books) designs.add(book.name);
				new DesignRefresher(new DesignScreenState(this)).run();
			});
		}).start();
	}
}
