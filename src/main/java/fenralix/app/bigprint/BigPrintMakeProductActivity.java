package fenralix.app.bigprint;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import app.book.model.CartItem2;
import app.storage.FileDownloader;
import calendar.CloseClickListener;
import design.DesignData;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.widgets.LoadingView;

/**
 * Makes a big print ready to edit: the SNS photos of "Url_List" are fetched to the paths of
 * "File_Path" and the print's design files are fetched, then the editor opens with the print
 * ("BigPrint"). cartItem is the cart row when the print comes from the cart.
 */
public class BigPrintMakeProductActivity extends PhotoActivity {

    /** The cart row being edited, set by the cart before it opens this screen; null for a new print. */
    public static CartItem2 cartItem;

    public DesignData designData;
    public ArrayList<String> urls;
    public ArrayList<String> filePaths;
    public TextView statusText;
    public LoadingView loadingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_design_make_newcalendar);
        designData = (DesignData) getIntent().getSerializableExtra("BigPrint");
        urls = getIntent().getStringArrayListExtra("Url_List");
        filePaths = getIntent().getStringArrayListExtra("File_Path");
        if (urls == null || filePaths == null) {
            urls = new ArrayList<>();
            filePaths = new ArrayList<>();
        }
        statusText = (TextView) findViewById(R.id.txtUpdateName);
        loadingView = (LoadingView) findViewById(R.id.loadingView);
        findViewById(R.id.imClose).setOnClickListener(new CloseClickListener(this));
        new MakeTask().execute();
    }

    /** Leaves the loading screen as the editor's back does: a print opened from the cart keeps its row as it was (no later print is saved there) and the cart opens again. */
    @Override
    public void onBackPressed() {
        if (cartItem != null) {
            cartItem = null;
            startActivity(new Intent(this, fenralix.app.CartActivity.class));
        }
        finish();
    }

    public class MakeTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            loadingView.setRange(100, 0);
            statusText.setText("대형 인화 만드는 중");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            FileDownloader.setContext(BigPrintMakeProductActivity.this);
            BigPrintOptionActivity.fetchFiles(designData);
            int total = Math.min(urls.size(), filePaths.size());
            for (int i = 0; i < total; i++) {
                if (!new File(filePaths.get(i)).exists()) {
                    FileDownloader.download(urls.get(i), filePaths.get(i));
                }
                publishProgress((i + 1) * 100 / total);
                if (!new File(filePaths.get(i)).exists()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            loadingView.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (isFinishing()) {
                return; // the screen was closed while its files loaded: nothing opens over what it went back to
            }
            if (!ok) {
                Toast.makeText(BigPrintMakeProductActivity.this, "사진을 받지 못했습니다.\n인터넷 연결을 확인해주세요.", Toast.LENGTH_LONG).show();
                onBackPressed();
                return;
            }
            loadingView.setProgress(loadingView.max);
            Intent intent = new Intent(BigPrintMakeProductActivity.this, BigPrintEditActivity.class);
            intent.putExtra("BigPrint", designData);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
