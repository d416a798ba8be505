/*
 * On a click with a selected cell, records that cell's tag as the book page's selected slot and
 * clears the shared selected-photo list. It then opens SelectMainActivity for a result, with
 * request code 15, the IMG_COUNT flag and a minimum photo size of 320 by 320.
 */
package app.mivavex.page;

import android.content.Intent;
import android.view.View;

import app.book.model.SelectedPhotos;

import fenralix.app.mivavex.BookPage;
import fenralix.app.mivavex.MivaVexPageFragment;
import fenralix.app.pelredor.id.SelectMainActivity;

public class SelectImageCountListener implements View.OnClickListener {
    public final MivaVexPageFragment page;

    public SelectImageCountListener(MivaVexPageFragment page) {
        this.page = page;
    }

    public void onClick(View view) {
        if (this.page.selectedCell != null) {
            BookPage pageObj = this.page.bookPage;
            int pageType = pageObj.pageType;
            if (pageType == 1) {
            }

            // The cell's tag must be an Integer, or the cast throws.
            this.page.bookPage.selectedSlot = (Integer) this.page.selectedCell.getTag();
            // Empties the shared selection so the picker starts with no photos chosen.
            SelectedPhotos.selected.clear();
            Intent intent = new Intent(this.page.hostContext, SelectMainActivity.class);
            intent.putExtra("IMG_COUNT", true);
            intent.putExtra("MIN_WIDTH", 320);
            intent.putExtra("MIN_HEIGHT", 320);

            // The result comes back to the hosting activity with request code 15.
            this.page.getActivity().startActivityForResult(intent, 15);
        }
    }
}
