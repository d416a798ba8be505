/*
 * Paint preset with anti-aliasing, bitmap filtering, dithering and subpixel text all enabled.
 */
package app.cydavan.ui;

import android.graphics.Paint;

public class AntiAliasPaint extends Paint {
   public AntiAliasPaint() {
      setAntiAlias(true);
      setFilterBitmap(true);
      setDither(true);
      setSubpixelText(true);
   }
}
