package fenralix.app.mivavex;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

import app.book.model.CartItem2;
import app.mivavex.page.BookItemSettings;
import app.upload.ConfirmDialog;
import fenralix.app.PhotoActivity;
import fenralix.app.R;

/**
 * The cover of an Instagram theme book: its title and first photo ("File_Path"). Preview opens
 * MivaVexCurlActivity on the photos; Cart asks whether to download the theme ("themeInfo") and
 * then goes to the cart (CoverDismissListener). From the cart it gets the saved book ("mivavex")
 * and the cart row (cartItem).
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
    public Serializable mivaVex;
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
        mivaVex = getIntent().getSerializableExtra("mivavex");
        ArrayList<String> list = (ArrayList<String>) getIntent().getSerializableExtra("File_Path");
        if (list != null) paths = list;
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
            ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.booksb_theme_download_ask, theme.name));
            dialog.show();
            dialog.setOnDismissListener(new CoverDismissListener(new CoverActivityListener(this)));
        });
    }
}
