package app.mivavex.page;

import android.content.Intent;
import android.view.View;

import app.book.model.SelectedPhotos;

import fenralix.app.drag.MivaVexImageCell;
import fenralix.app.mivavex.BookPage;
import fenralix.app.mivavex.MivaVexPageFragment;
import fenralix.app.ixritra.PhotoSelectMainActivity;

public class ChangePhotoClickListener implements View.OnClickListener {
    public final MivaVexPageFragment page;

    public ChangePhotoClickListener(MivaVexPageFragment page) {
        this.page = page;
    }

    public void onClick(View view) {
        // The clicked view must be an MivaVexImageCell and its tag an Integer slot.
        // Non-editable cells are ignored.
        if (((MivaVexImageCell) view).editable) {
            BookPage pageObj = this.page.bookPage;
            // Page types 1, 2 and 3 get their own picker title. Every other type gets the
            // inner-page title.
            String title = pageObj.pageType == 1 ? "커버 사진 선택" : pageObj.pageType == 2 ? "프롤로그 사진 선택" : pageObj.pageType == 3 ? "에필로그 사진 선택" : "내지 사진 선택";
            this.page.bookPage.selectedSlot = (Integer) view.getTag();
            // The shared selection is emptied first so earlier picks don't carry over.
            SelectedPhotos.selected.clear();
            Intent intent = new Intent(this.page.hostContext, PhotoSelectMainActivity.class);
            intent.putExtra("CHANGE_IXRITRA_PHOTO", true);
            intent.putExtra("PHOTO_BOOK", this.page.ixriTra);
            intent.putExtra("TITLE", title);
            // The picker hands the chosen photo back as a result, as for the cover screens' request 3.
            this.page.getActivity().startActivityForResult(intent, 3);
        }
    }
}
