/*
 * Handles taps on the numbered thumbnails by storing the view's tag as the dialog's selectedIndex
 * and dismissing it. Taps are ignored while displayMode is 2 and selectedTheme.padding is nonzero.
 */
package ixritra.ui;

import android.view.View;

public class ThemePickListener
        implements View.OnClickListener
{
  public final BackgroundDialog dialog;

  public ThemePickListener(BackgroundDialog dialog)
  {
    this.dialog = dialog;
  }

  public void onClick(View view)
  {
    if (this.dialog.displayMode == 2)
    {
      if (this.dialog.selectedTheme.padding != 0)
        return;
    }
    this.dialog.selectedIndex = ((Integer)view.getTag()).intValue();
    this.dialog.dismiss();
  }
}
