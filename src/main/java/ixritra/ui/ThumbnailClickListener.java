/*
 * Handles taps on per-theme thumbnails, where the view tag indexes displayedThemes. It stores that
 * index with the theme's memo and repeatCount, then dismisses the dialog.
 */
package ixritra.ui;

import android.view.View;

import app.book.model.TextSettings;

public class ThumbnailClickListener
        implements View.OnClickListener
{
  public final BackgroundDialog dialog;

  public ThumbnailClickListener(BackgroundDialog dialog)
  {
    this.dialog = dialog;
  }

  public void onClick(View view)
  {
    int i = ((Integer)view.getTag()).intValue();
    // Themes with repeatCount 2 and nonzero padding are not selectable, for example catalog themes
    // that onCreate added with padding 3.
    if (this.dialog.displayedThemes.get(i).repeatCount == 2)
    {
      if (this.dialog.displayedThemes.get(i).padding != 0)
        return;
    }
    this.dialog.selectedIndex = i;

    this.dialog.selectedThemeKey = this.dialog.displayedThemes.get(i).memo;
    this.dialog.selectedThemeType = this.dialog.displayedThemes.get(i).repeatCount;//선택된 테마
    this.dialog.dismiss();
  }
}
