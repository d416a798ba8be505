package fenralix.app.mivavex;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.mivavex.page.BookContentHolder;
import app.mivavex.page.BookItemSettings;
import app.upload.MessageDialog;
import fenralix.app.PhotoActivity;
import fenralix.app.R;

/**
 * Options of an Instagram theme book: the period of posts (start and end date, yyyy-MM-dd) and
 * whether the posts' comments are printed. Next opens MivaVexPhotoSelectActivity with the theme
 * ("themeInfo"), its config ("configInfo"), the cover ("Cover"), "StartDate", "EndDate" (in the
 * app's yyyy.MM.dd form, which the Instagram photos' dates have), "comment" and the Instagram
 * "session" of the signed-in account (the sign-in stores it under account_instagram_session).
 */
public class MivaVexOptionSelectActivity extends PhotoActivity {

    public BookItemSettings themeInfo;
    public BookContentHolder configInfo;
    public int coverIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booksb_mivavex_option);
        themeInfo = (BookItemSettings) getIntent().getSerializableExtra("themeInfo");
        configInfo = (BookContentHolder) getIntent().getSerializableExtra("configInfo");
        coverIndex = getIntent().getIntExtra("Cover", 1);
        if (themeInfo != null) ((TextView) findViewById(R.id.txtTitle)).setText(themeInfo.name);
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btnNext).setOnClickListener(v -> next());
    }

    /** A period is valid when both dates are yyyy-MM-dd and start is not after end. */
    public static boolean validPeriod(String start, String end) {
        String pattern = "\\d{4}-\\d{2}-\\d{2}";
        return start.matches(pattern) && end.matches(pattern) && start.compareTo(end) <= 0;
    }

    public void next() {
        String start = ((EditText) findViewById(R.id.editStartDate)).getText().toString().trim();
        String end = ((EditText) findViewById(R.id.editEndDate)).getText().toString().trim();
        if (!validPeriod(start, end)) {
            new MessageDialog(this, getString(R.string.booksb_period_invalid)).show();
            return;
        }
        Intent intent = new Intent(this, MivaVexPhotoSelectActivity.class);
        intent.putExtra("themeInfo", themeInfo);
        intent.putExtra("configInfo", configInfo);
        intent.putExtra("Cover", coverIndex);
        intent.putExtra("StartDate", start.replace('-', '.'));
        intent.putExtra("EndDate", end.replace('-', '.'));
        intent.putExtra("comment", ((CheckBox) findViewById(R.id.chkComment)).isChecked());
        intent.putExtra("session", getSharedPreferences("fenralix_photo", MODE_PRIVATE).getString("account_instagram_session", ""));
        startActivity(intent);
        finish();
    }
}
