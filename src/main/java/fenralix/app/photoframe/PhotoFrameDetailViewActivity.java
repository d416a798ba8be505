package fenralix.app.photoframe;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import app.book.model.HeightMapFiles;
import app.storage.StoragePaths;
import fenralix.app.PhotoActivity;
import fenralix.app.R;

/**
 * A closer look at one frame ("FRAME_INFO", the HeightMapFiles of the frame; "FRAME_TYPE" names
 * the line): its picture (the frame's height png under the print frame folder), size and price.
 */
public class PhotoFrameDetailViewActivity extends PhotoActivity implements View.OnClickListener {

    public HeightMapFiles frame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frames_edit);
        frame = (HeightMapFiles) getIntent().getSerializableExtra("FRAME_INFO");
        ((TextView) findViewById(R.id.txtTitle)).setText("액자 상세보기");
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnCart).setVisibility(View.GONE);
        if (frame == null) return;
        ((TextView) findViewById(R.id.txtOption)).setText(frame.baseName + " " + frame.variant + "  " + String.format("%,d", frame.revision) + "원");
        String path = StoragePaths.printFrameDir + frame.getHeightPngName();
        if (new File(path).isFile()) {
            ((ImageView) findViewById(R.id.imgView)).setImageBitmap(BitmapFactory.decodeFile(path));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBack) finish();
    }
}
