/*
 * Rotates the editor's selected image cell by 270 through rotate, and does nothing when no cell is
 * selected.
 */
package ixritra.ui;

import android.view.View;

public class Rotate270Listener
        implements View.OnClickListener
{
  public final IxriTraEditor ixriTra;

  public Rotate270Listener(IxriTraEditor editor)
  {
    this.ixriTra = editor;
  }

  public void onClick(View view)
  {
    if (this.ixriTra.imageCell != null)
      this.ixriTra.rotate(270);
  }
}
