/*
 * Opens the photo picker for one image frame of the page being edited. A click stores the clicked
 * cell's Integer tag as the page model's selectedIndex. For a selectable cell it then works out
 * minimum pixel sizes from the overlay page size, the size of that frame and two directory values
 * chosen by product type, and starts PortOnePhotoSelectActivity with them through the host
 * activity.
 */
package fenralix.app.output;

import android.content.Intent;
import android.view.View;

import app.book.model.SelectedPhotos;

import app.storage.ImageUtils;

import fenralix.app.drag.OutputImageCell;
import fenralix.app.general.PortOnePhotoSelectActivity;

public class PhotoSelectClickListener implements View.OnClickListener {

    public final EditFragment owner;

    public PhotoSelectClickListener(EditFragment page) {
        this.owner = page;
    }

    @Override
    public void onClick(View v) {
        // The view must be an OutputImageCell whose tag is an Integer index into pageModel.frames;
        // the index is stored even when the cell is not selectable.
        owner.pageModel.selectedIndex = (Integer) v.getTag();
        if (((OutputImageCell)v).selectable) {
            owner.pageModel.selectedIndex = (Integer) v.getTag();
            String typeD = "";
            // typeD is set only for the slogan, poster and postcard keys and for product type 22,
            // where it is the layout file name with every "did" removed; other products pass an
            // empty string.
            if (ImageUtils.getTypeKey(owner.actionItem.productType).equals("slogan")) {
                typeD = ImageUtils.getTypeDir(3);
            } else if (ImageUtils.getTypeKey(owner.actionItem.productType).equals("poster")) {
                typeD = ImageUtils.getTypeDir(12);
            } else if (ImageUtils.getTypeKey(owner.actionItem.productType).equals("postcard")) {
                typeD = ImageUtils.getTypeDir(21);
            } else if (owner.actionItem.productType == 22) {
                typeD = owner.actionItem.state.layoutFile.replaceAll("did","");
            }
            // The product's own directory, except for type 22, which uses typeD for both
            // arguments.
            String type = ImageUtils.getTypeDir(owner.actionItem.productType);
            // type 22 sizes against the layout-derived directory
            if (owner.actionItem.productType == 22) {
                type = typeD;
            }
            float overlayWidth = owner.pageModel.getOverlayWidth();
            float overlayHeight = owner.pageModel.getOverlayHeight();
            float frameWidth = owner.pageModel.frames.get(owner.pageModel.selectedIndex).width;
            float frameHeight = owner.pageModel.frames.get(owner.pageModel.selectedIndex).height;
            // Both minimums take the same 150, overlay size and directories, and differ only in
            // using the selected frame's width or its height.
            int actualMinWidth = ImageUtils.minPixelWidth(150, overlayWidth, overlayHeight, typeD, frameWidth, type);
            int actualMinHeight = ImageUtils.minPixelHeight(150, owner.pageModel.getOverlayWidth(), owner.pageModel.getOverlayHeight(), typeD, owner.pageModel.frames.get(owner.pageModel.selectedIndex).height, type);
            // The static selection list is emptied before the picker starts.
            SelectedPhotos.selected.clear();
            Intent intent = new Intent(owner.context, PortOnePhotoSelectActivity.class);
            // ALLOW is true only for the postcard and poster keys and for product type 22.
            intent.putExtra("ALLOW", ImageUtils.getTypeKey(owner.actionItem.productType).equals("postcard") || ImageUtils.getTypeKey(owner.actionItem.productType).equals("poster") || owner.actionItem.productType == 22);
            intent.putExtra("MIN_WIDTH", actualMinWidth);
            intent.putExtra("MIN_HEIGHT", actualMinHeight);
            // Started through the activity, so the result with request code 15 goes to the
            // activity's onActivityResult and not to this fragment's.
            owner.getActivity().startActivityForResult(intent, 15);
        }
    }
}
