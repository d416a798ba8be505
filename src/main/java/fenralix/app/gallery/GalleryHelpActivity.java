package fenralix.app.gallery;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import fenralix.app.R;

/**
 * How to pick photos in the gallery, shown by GalleryActivity while "gallery_help" is true.
 * Closing it with "don't show again" ticked sets "gallery_help" false; it always returns
 * RESULT_OK so that the gallery's guide follows.
 */
public class GalleryHelpActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_help);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (((CheckBox) findViewById(R.id.chkNoMoreHelp)).isChecked()) {
            getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).edit().putBoolean("gallery_help", false).commit();
        }
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(0, 0);
    }
}
