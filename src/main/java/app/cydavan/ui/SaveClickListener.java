/*
 * Save handler for the edit activity: for each layout item it reads the cell's image matrix, turns
 * translation and scale into crop values on the cell's PageImage, and puts a new PageImage built
 * from it into imageItems at the same index. It then returns imageItems under key_param_array with
 * RESULT_OK and finishes.
 */
package app.cydavan.ui;

import app.aluminum.util.CropMath;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.view.View;
import android.widget.FrameLayout;

import app.book.model.PageImage;

import fenralix.app.drag.CydaVanImageCell;
import fenralix.app.cydavan.CydaVanEditActivity;

public class SaveClickListener implements View.OnClickListener {
   public final CydaVanEditActivity activity;

   public SaveClickListener(CydaVanEditActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View v) {
      for (int i = 0; i < activity.imageLayout.items.size(); ++i) {
         // Cell i is child 0 of the frame with id cellIds[i], so cellIds needs at least as many
         // entries as imageLayout.items.
         CydaVanImageCell cell = (CydaVanImageCell)((FrameLayout)activity.findViewById(CydaVanEditActivity.cellIds[i])).getChildAt(0);
         PageImage pi = cell.image;
         float[] m = new float[9];
         float imageWidth;
         float imageHeight;
         cell.matrix.getValues(m);
         // Displayed image size in cell coordinates, e.g. width 400 at scale 2 gives 800.
         imageWidth = cell.width * m[Matrix.MSCALE_X];
         imageHeight = cell.height * m[Matrix.MSCALE_Y];
         pi.cropCenterX = (m[Matrix.MTRANS_X] - cell.originX) / cell.cellSize + cell.baseOffsetX;
         pi.cropTop = CropMath.normalizeAndOffset(m[Matrix.MTRANS_Y], cell.topValue, cell.cellSize, cell.topEdge);
         pi.cropBottom = CropMath.normalizeAndOffset(m[Matrix.MTRANS_Y] + imageHeight, cell.bottomValue, cell.cellSize, cell.bottomEdge);
         pi.cropLeft = CropMath.normalizeAndOffset(m[Matrix.MTRANS_X], cell.originX, cell.cellSize, cell.baseOffsetX);
         pi.cropRight = CropMath.normalizeAndOffset(m[Matrix.MTRANS_X] + imageWidth, cell.rightValue, cell.cellSize, cell.rightEdge);
         // Offset of minX into the image in image units, e.g. minX 0, translate -50, scale 2 gives
         // 25.
         pi.cropStartX = (cell.minX - m[Matrix.MTRANS_X]) / m[Matrix.MSCALE_X];
         pi.cropStartY = (cell.minY - m[Matrix.MTRANS_Y]) / m[Matrix.MSCALE_Y];
         // Drops the part extending past maxX, converted back by the scale, e.g. translate -50,
         // displayed width 800, maxX 600 gives 400 - 150 / 2 = 325.
         pi.cropWidth = cell.width - (m[Matrix.MTRANS_X] + imageWidth - cell.maxX) / m[Matrix.MSCALE_X];
         pi.cropHeight = cell.height - (m[Matrix.MTRANS_Y] + imageHeight - cell.maxY) / m[Matrix.MSCALE_Y];
         pi.rotation = cell.rotation;

         // All nine matrix values are stored on the image alongside the crop values.
         for (int j = 0; j < 9; j++) {
            cell.image.matrix[j] = m[j];
         }

         cell.image.edited = true;

         // pi and cell.image are the same object, so the crop fields set above are what the new
         // PageImage is built from.
         activity.imageItems.set(i, new PageImage(cell.image));
      }

      Intent data = new Intent();
      data.putExtra("key_param_array", activity.imageItems);
      activity.setResult(Activity.RESULT_OK, data);
      activity.finish();
   }
}
