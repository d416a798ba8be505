/*
 * Restores the editor's selected image cell to its default orientation. A nonzero rotation is
 * undone with rotate(360 minus the rotation plus the image's stored default rotation); an
 * unrotated cell gets its initial matrix and layout back.
 */
package ixritra.ui;

import android.view.View;

import app.storage.FileDownloader;

public class ResetRotationListener
        implements View.OnClickListener
{
  public final IxriTraEditor ixriTra;

  public ResetRotationListener(IxriTraEditor editor)
  {
    this.ixriTra = editor;
  }

  public void onClick(View view)
  {
    if (this.ixriTra.imageCell != null)
      if (this.ixriTra.imageCell.rotation != 0) {
        // Example: rotation 90 with a stored default of 0 gives rotate(270), which with the
        // current 90 sums to 360.
        int i = this.ixriTra.imageCell.rotation;
        // 현재 회전을 되돌리고 이미지의 기본 회전값을 적용
        this.ixriTra.rotate(360 - i + FileDownloader.getRotationFor(this.ixriTra.imageCell.imageInfo.id));
      }
      else {
        this.ixriTra.imageCell.setImageMatrix(this.ixriTra.imageCell.initialMatrix);
        this.ixriTra.imageCell.resetLayout();
        this.ixriTra.imageCell.currentMatrix.set(this.ixriTra.imageCell.initialMatrix);
        this.ixriTra.imageCell.refreshBounds();
      }
  }
}
