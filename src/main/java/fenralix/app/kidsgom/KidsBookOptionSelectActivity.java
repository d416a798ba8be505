package fenralix.app.kidsgom;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import app.upload.MessageDialog;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import loader.BookLoader;
import fenralix.app.mivavex.MivaVexOptionSelectActivity;

/**
 * Options of a kids book: the kid, the page count (24 or 32), the paper, the period of posts
 * (yyyy-MM-dd) and which kinds of posts (Think, Portfolio). Extras: "Product", "Design",
 * "KidsInfo" (CartDataHolder; else the app's MainApplication.kidsInfo), and when coming back from the photo selection ("From_Select")
 * the earlier choices "SelKid", "SelPageCnt" (0 = 24 pages, 1 = 32), "SelPaper", "Think",
 * "Portfolio". Next opens KidsBookPhotoSelectActivity with the book ("KidsBook"), "Think" and
 * "Portfolio".
 */
public class KidsBookOptionSelectActivity extends PhotoActivity {

	public static final int[] PAGE_COUNTS = {24, 32};

	public int product;
	public int design;
	public CartDataHolder kidsInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booksb_kids_option);
		product = getIntent().getIntExtra("Product", 1);
		design = getIntent().getIntExtra("Design", 0);
		kidsInfo = mainApplication.kidsInfo;
		if (getIntent().getSerializableExtra("KidsInfo") != null) {
			kidsInfo = (CartDataHolder) getIntent().getSerializableExtra("KidsInfo");
		}
		ArrayList<String> names = new ArrayList<String>();
		for (CartDataHolder.Kid kid : kidsInfo.kids) names.add(kid.name);
		Spinner kids = (Spinner) findViewById(R.id.spinnerKid);
		kids.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names));
		if (getIntent().getBooleanExtra("From_Select", false)) {
			int kid = getIntent().getIntExtra("SelKid", 0);
			if (kid < names.size()) kids.setSelection(kid);
			((RadioGroup) findViewById(R.id.groupPageCount)).check(getIntent().getIntExtra("SelPageCnt", 0) == 0 ? R.id.radioPage24 : R.id.radioPage32);
			((RadioGroup) findViewById(R.id.groupPaper)).check(getIntent().getIntExtra("SelPaper", 0) == 0 ? R.id.radioPaper0 : R.id.radioPaper1);
		}
		((CheckBox) findViewById(R.id.chkThink)).setChecked(getIntent().getBooleanExtra("Think", true));
		((CheckBox) findViewById(R.id.chkPortfolio)).setChecked(getIntent().getBooleanExtra("Portfolio", true));
		((TextView) findViewById(R.id.txtTitle)).setText(R.string.booksb_option_select);
		findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());
		findViewById(R.id.btnNext).setOnClickListener(v -> next());
	}

	/** The book these choices make. */
	public static KidsGomItem makeBook(int product, int design, int kid, int pageChoice, int paper, String start, String end) {
		KidsGomItem book = new KidsGomItem();
		book.product = product;
		book.coverType = product;
		book.quantity = 1;
		book.design = design;
		// The chosen book of the loaded catalog (KidsBookMakeProductActivity fetches its page files).
		BookLoader catalog = KidsBookDesignSelectActivity.catalog;
		if (catalog != null && design < catalog.books.size()) {
			book.bookItem = catalog.books.get(design);
			book.categoryType = book.bookItem.categoryCode;
		}
		book.selectedKid = kid;
		book.pageCount = PAGE_COUNTS[pageChoice];
		book.paper = book.paperIndex = paper;
		book.title = "키즈곰곰북"; // the product's name, as the make screen and the cart row show it
		book.startDate = start;
		book.endDate = end;
		return book;
	}

	public void next() {
		String start = ((EditText) findViewById(R.id.editStartDate)).getText().toString().trim();
		String end = ((EditText) findViewById(R.id.editEndDate)).getText().toString().trim();
		boolean think = ((CheckBox) findViewById(R.id.chkThink)).isChecked();
		boolean portfolio = ((CheckBox) findViewById(R.id.chkPortfolio)).isChecked();
		Spinner kids = (Spinner) findViewById(R.id.spinnerKid);
		if (kidsInfo.kids.isEmpty() || !MivaVexOptionSelectActivity.validPeriod(start, end) || !(think || portfolio)) {
			new MessageDialog(this, getString(R.string.booksb_period_invalid)).show();
			return;
		}
		int pageChoice = ((RadioGroup) findViewById(R.id.groupPageCount)).getCheckedRadioButtonId() == R.id.radioPage32 ? 1 : 0;
		int paper = ((RadioGroup) findViewById(R.id.groupPaper)).getCheckedRadioButtonId() == R.id.radioPaper1 ? 1 : 0;
		Intent intent = new Intent(this, KidsBookPhotoSelectActivity.class);
		intent.putExtra("KidsBook", makeBook(product, design, kids.getSelectedItemPosition(), pageChoice, paper, start, end));
		intent.putExtra("Think", think);
		intent.putExtra("Portfolio", portfolio);
		startActivity(intent);
		finish();
	}
}
