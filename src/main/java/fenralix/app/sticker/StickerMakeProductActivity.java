package fenralix.app.sticker;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import app.book.model.CartItem2;
import app.storage.FileDownloader;
import fenralix.app.PhotoActivity;
import fenralix.app.R;

/**
 * Makes a sticker ready to edit: the SNS photos of "Url_List" are fetched to the paths of
 * "File_Path", then the editor opens with the sticker ("Sticker"). cartItem is the cart row when
 * the sticker comes from the cart.
 */
public class StickerMakeProductActivity extends PhotoActivity {

    /** The cart row being edited, set by the cart; null for a new sticker. */
    public static CartItem2 cartItem;
    /** The sticker being made, set by the screen that opens this one. */
    public static StickerItem2 sticker;

    public ArrayList<String> urls;
    public ArrayList<String> filePaths;
    public TextView statusText;
    public ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId());
        Serializable extra = getIntent().getSerializableExtra(productExtra());
        if (extra != null) {
            setProduct(extra);
        }
        urls = getIntent().getStringArrayListExtra("Url_List");
        filePaths = getIntent().getStringArrayListExtra("File_Path");
        if (urls == null || filePaths == null) {
            urls = new ArrayList<String>();
            filePaths = new ArrayList<String>();
        }
        statusText = (TextView) findViewById(R.id.txtUpdateName);
        statusText.setText(statusTitle());
        progressBar = (ProgressBar) findViewById(R.id.progressMake);
        findViewById(R.id.imClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        new MakeTask().execute();
    }

    public int layoutId() {
        return R.layout.activity_sticker_make_product;
    }

    public String productExtra() {
        return "Sticker";
    }

    public String statusTitle() {
        return "스티커 만드는 중";
    }

    public void setProduct(Serializable product) {
        sticker = (StickerItem2) product;
    }

    /** The editor the made product opens in, with the product as its extra. */
    public Intent editIntent() {
        Intent intent = new Intent(this, StickerEditActivity.class);
        intent.putExtra("Sticker", sticker);
        return intent;
    }

    /** Fetches each photo not yet on disk; false when one could not be fetched. */
    public boolean fetchPhotos(MakeTask task) {
        int total = Math.min(urls.size(), filePaths.size());
        for (int i = 0; i < total; i++) {
            if (!new File(filePaths.get(i)).exists()) {
                FileDownloader.download(urls.get(i), filePaths.get(i));
            }
            task.progress((i + 1) * 100 / total);
            if (!new File(filePaths.get(i)).exists()) {
                return false;
            }
        }
        return true;
    }

    public class MakeTask extends AsyncTask<Void, Integer, Boolean> {
        public void progress(int percent) {
            publishProgress(percent);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            FileDownloader.setContext(StickerMakeProductActivity.this);
            return fetchPhotos(this);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (isFinishing()) return; // closed while the photos were fetched
            if (!ok) {
                Toast.makeText(StickerMakeProductActivity.this, "사진을 받지 못했습니다.\n인터넷 연결을 확인해주세요.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            progressBar.setProgress(100);
            startActivity(editIntent());
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
