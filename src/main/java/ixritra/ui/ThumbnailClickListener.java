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
    // Themes with repeatCount 2 and non-zero padding cannot be picked, and the dialog stays open.
    // The tag is the 0-based index into displayedThemes.
    if (((TextSettings)this.dialog.displayedThemes.get(i)).repeatCount == 2)
    {
      if (((TextSettings)this.dialog.displayedThemes.get(i)).padding != 0)
        return;
    }
    this.dialog.selectedIndex = i;

    this.dialog.selectedThemeKey = ((TextSettings)this.dialog.displayedThemes.get(i)).memo;
    this.dialog.selectedThemeType = ((TextSettings)this.dialog.displayedThemes.get(i)).repeatCount;//선택된 테마
    this.dialog.dismiss();
  }
}
