package fenralix.app.photoframe;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cydavan.ImageUrls;
import app.photoframe.ui.MainMenuClickListener;
import fenralix.app.PhotoActivity;
import fenralix.app.R;

/**
 * Start of the photo frame line: frame an own photo (the picker, request 10) or a picture of the
 * frame library by category (PhotoFrameLibraryPhotoActivity, request 11); see MainMenuClickListener.
 * Opened for a result with "ChangePhoto" true (from PhotoFrameSelectActivity) it returns the choice
 * (RESULT_OK, with "flid" for a library picture); otherwise it opens PhotoFrameSelectActivity with
 * it. "FRAME_TYPE" (the main menu's id) is handed on.
 */
public class PhotoFrameMainActivity extends PhotoActivity implements View.OnClickListener {

    public boolean changePhoto;
    public String frameType;
    public LinearLayout menuLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frames_menu);
        changePhoto = getIntent().getBooleanExtra("ChangePhoto", false);
        frameType = getIntent().getStringExtra("FRAME_TYPE");
        ((TextView) findViewById(R.id.txtTitle)).setText("액자 만들기");
        findViewById(R.id.btnBack).setOnClickListener(this);
        menuLayout = (LinearLayout) findViewById(R.id.layoutMenu);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ImageUrls.items.isEmpty()) {
                    new ImageUrls(PhotoFrameMainActivity.this);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMenu();
                    }
                });
            }
        }).start();
    }

    /** One button for an own photo (tag 0), then one per library category (tag 1, its name). */
    public void showMenu() {
        menuLayout.removeAllViews();
        MainMenuClickListener listener = new MainMenuClickListener(this);
        Button own = new Button(this);
        own.setText("내 사진으로 만들기");
        own.setTag(0);
        own.setOnClickListener(listener);
        menuLayout.addView(own);
        for (String name : ImageUrls.categoryNames) {
            if (name.isEmpty()) continue;
            Button button = new Button(this);
            button.setText("라이브러리 - " + name);
            button.setTag(1);
            button.setTag(R.string.KEY_PARAM_1, name);
            button.setOnClickListener(listener);
            menuLayout.addView(button);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || (requestCode != 10 && requestCode != 11)) return;
        Intent result = data != null ? new Intent(data) : new Intent();
        if (changePhoto) {
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        Intent intent = new Intent(this, PhotoFrameSelectActivity.class);
        if (frameType != null) intent.putExtra("FRAME_TYPE", frameType);
        if (requestCode == 11) intent.putExtra("flid", result.getIntExtra("flid", 0));
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBack) onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (changePhoto) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            returnToHome();
        }
    }
}
