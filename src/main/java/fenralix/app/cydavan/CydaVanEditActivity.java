package fenralix.app.cydavan;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.book.model.CaseDetail;
import app.book.model.PageImage;
import app.cydavan.ui.FinishClickListener;
import app.cydavan.ui.Rotate90ClickListener;
import app.cydavan.ui.RotateLeftClickListener;
import app.cydavan.ui.SaveClickListener;
import app.cydavan.ui.ZoomInClickListener;
import app.cydavan.ui.ZoomOutClickListener;
import fenralix.app.PhotoActivity;
import fenralix.app.R;
import fenralix.app.drag.CydaVanImageCell;

/**
 * The phone case photo editor: the case ("PHONE_CASE_INFO") and its photos ("key_param_array",
 * PageImages) one cell each (cellIds); a tapped cell can be zoomed and rotated. Save
 * (SaveClickListener) returns the edited photos as "key_param_array" with RESULT_OK; close returns
 * RESULT_CANCELED.
 */
public class CydaVanEditActivity extends PhotoActivity {

    /** The cells' containers, one per photo. */
    public static final int[] cellIds = {R.id.cydavanCell0, R.id.cydavanCell1, R.id.cydavanCell2,
            R.id.cydavanCell3, R.id.cydavanCell4, R.id.cydavanCell5};

    /** The photos being edited, the ones the cells show. */
    public static class ImageLayout {
        public ArrayList<PageImage> items = new ArrayList<>();
    }

    public ArrayList<PageImage> imageItems = new ArrayList<>();
    public ImageLayout imageLayout = new ImageLayout();
    public CydaVanImageCell selectedCell;

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cydavan_edit);
        ArrayList<PageImage> photos = (ArrayList<PageImage>) getIntent().getSerializableExtra("key_param_array");
        if (photos != null) imageItems = photos;
        while (imageItems.size() > cellIds.length) imageItems.remove(imageItems.size() - 1);
        imageLayout.items = imageItems;
        findViewById(R.id.btnBack).setOnClickListener(new FinishClickListener(this));
        findViewById(R.id.btnSave).setOnClickListener(new SaveClickListener(this));
        findViewById(R.id.btnZoomIn).setOnClickListener(new ZoomInClickListener(this));
        findViewById(R.id.btnZoomOut).setOnClickListener(new ZoomOutClickListener(this));
        findViewById(R.id.btnRotateLeft).setOnClickListener(new RotateLeftClickListener(this));
        findViewById(R.id.btnRotate90).setOnClickListener(new Rotate90ClickListener(this));
        final LinearLayout cells = (LinearLayout) findViewById(R.id.layoutCells);
        cells.post(new Runnable() {
            @Override
            public void run() {
                buildCells(cells);
            }
        });
    }

    /** One cell per photo, side by side, as tall as the row. */
    public void buildCells(LinearLayout cells) {
        int count = Math.max(1, imageItems.size());
        int cellWidth = Math.max(1, cells.getWidth() / count);
        int cellHeight = Math.max(1, cells.getHeight());
        CaseDetail caseInfo = (CaseDetail) getIntent().getSerializableExtra("PHONE_CASE_INFO");
        for (int i = 0; i < imageItems.size(); i++) {
            FrameLayout holder = new FrameLayout(this);
            holder.setId(cellIds[i]);
            final CydaVanImageCell cell = new CydaVanImageCell(this, imageItems.get(i));
            int width = cellWidth;
            int height = cellHeight;
            if (caseInfo != null && i < caseInfo.photos.size() && caseInfo.photos.get(i).width > 0 && caseInfo.photos.get(i).height > 0) {
                // The cell has the shape of the photo's slot on the case.
                CaseDetail.SlotRect slot = caseInfo.photos.get(i);
                float fit = Math.min(cellWidth / slot.width, cellHeight / slot.height);
                width = Math.max(1, (int) (slot.width * fit));
                height = Math.max(1, (int) (slot.height * fit));
                cell.slotWidth = slot.width;
            }
            holder.addView(cell, new FrameLayout.LayoutParams(width, height));
            cells.addView(holder, new LinearLayout.LayoutParams(cellWidth, cellHeight));
            cell.load(1024, width, height);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(cell);
                }
            });
        }
    }

    public void select(CydaVanImageCell cell) {
        if (selectedCell != null) selectedCell.setAlpha(1f);
        selectedCell = cell;
        cell.setAlpha(0.85f);
    }

    /** Turns the selected photo by degrees (clockwise) and fits it to its cell again. */
    public void rotateSelected(int degrees) {
        if (selectedCell == null) return;
        selectedCell.rotation = (selectedCell.rotation + degrees) % 360;
        selectedCell.load(1024, (int) selectedCell.maxX, (int) selectedCell.maxY);
    }
}
