/*
 * Runs when the confirm dialog closes; if it was confirmed, each selected photo is looked up in
 * the device store (source type 0) or in its other source. The photo is then measured, checked for
 * a supported format and size, and placed in the first empty cell of the activity's page grid.
 * Each accepted photo goes into SelectedPhotos.selected, its cell in selectStatus is marked taken,
 * and currentPage follows the fill. The loop stops at maxSelectCount, after which the preview or
 * the selected strip is refreshed and a loading check is posted.
 */
package app.ixritra.ui;

import android.content.DialogInterface;

import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;
import app.storage.FileDownloader;
import app.storage.ImageUtils;
import app.upload.ConfirmDialog3;

import java.util.ArrayList;
import java.util.Objects;

import fenralix.app.newphotobook.IxriTraSelectImageActivity;
import fenralix.app.pelredor.PhotoStore;

public class SelectImageDismissListener implements DialogInterface.OnDismissListener
{
	public final IxriTraSelectImageActivity activity;
	public final ArrayList selectedList;
	public SelectImageDismissListener(IxriTraSelectImageActivity activity, ArrayList list)
	{
		this.activity = activity;
		this.selectedList = list;
	}
	
	@Override
	public void onDismiss(DialogInterface dialogInterface)
	{
		// The dialog must be a ConfirmDialog3 or this cast throws; a dialog closed without
		// confirming adds nothing.
		ConfirmDialog3 dialog = (ConfirmDialog3) dialogInterface;
		if (dialog.confirmed)
		{
			// 다이얼로그 승인 후 선택한 사진 추가
			try
			{
				for (int n = 0; n < selectedList.size(); n ++)
				{
					SelectedPhotos.SelectedPhoto sp = (SelectedPhotos.SelectedPhoto) selectedList.get (n);
					SelectedPhotos.SelectedPhoto item = new SelectedPhotos.SelectedPhoto ();
					item.sourceType = sp.sourceType;

					PhotoStore.PhotoEntry ent = null;
					int width = 0, height = 0, rotation = 0;
					// Defaults to 30 MiB (31457280 bytes), equal to the limit below, so photos
					// from other sources, whose size is never read, always pass the size check.
					long size = 31457280;
					String extension = "UNKNOWN";
					ImageSources.Photo photo = null;

					if (sp.sourceType == 0) {
						for (int k = 0; k < PhotoStore.photos.size (); k ++)
						{
							if (PhotoStore.photos.get (k).id == sp.photoId.longValue ())
							{
								ent = PhotoStore.photos.elementAt (k);
								item.photoId = ent.id;
							}
						}
						// A photo no longer found in its source is skipped and takes no cell.
						if (ent == null) {
							continue;
						}
					}
					else {
						for (int k = 0; k < SelectedPhotos.sources.elementAt (sp.sourceType).photos.size (); k ++)
						{
							if (SelectedPhotos.sources.elementAt (sp.sourceType).photos.get (k).id == sp.photoId.longValue ())
							{
								photo = SelectedPhotos.sources.elementAt (sp.sourceType).photos.elementAt (k);
								item.photoId = photo.id;
							}
						}
						if (photo == null) {
							continue;
						}
					}
					if (sp.sourceType == 0)
					{
						// A width or height of 0 triggers a size and orientation read before the
						// dimensions are used.
						if (ent.width == 0 || ent.height == 0) {
							ent.loadSize ();
							ent.orientation = ImageUtils.readOrientation (ent.path);
						}
						width  = ent.width;
						height = ent.height;
						rotation = FileDownloader.getRotation (ent.path);
						// For a 90 or 270 degree rotation, a landscape-stored image is swapped to
						// its displayed shape, so 4000x3000 rotated 90 becomes 3000x4000.
						if (90 == rotation || 270 == rotation) {
							if (ent.width > ent.height) {
								int temp = width;
								width = height;
								height = temp;
							}
						}
					}
					else
					{
						width  = photo.width;
						height = photo.height;
					}
					if (sp.sourceType == 0)
					{
						extension = ent.extension;
						size = ent.fileSize;
					}
					else
					{
						extension = photo.extension;
					}
					// A negative dimension forces the extension check below to fail, so the photo
					// is dropped.
					if (width < 0 || height < 0) {
						extension = "UNKNOWN";
					}
					// 첫 번째 빈 셀 탐색
					int anchorPage = 0;
					int anchorCellIndex = 0;
					boolean exists = false;
					// Scans pages, then cells, for the first false entry; if no cell is free, the
					// anchor stays at page 0, cell 0.
					for (int i = 0; i < activity.selectStatus.size (); i++) {
						for (int j = 0; j < activity.selectStatus.get (i).size (); j++) {
							if (activity.selectStatus.get (i).get (j) == false) {
								exists = true;
								anchorPage = i;
								anchorCellIndex = j;
								break;
							}
						}
						if (exists == true) break;
					}
					int frameWidth  = activity.sizeGrid.get (anchorPage).get (anchorCellIndex).first;
					int frameHeight = activity.sizeGrid.get (anchorPage).get (anchorCellIndex).second;

					// Puts the shorter side in width, so 3000x4000 and 4000x3000 are both checked
					// as 3000 wide and 4000 high.
					if (width > height) {
						int temp = width;
						width = height;
						height = temp;
					}
					// Only JPEG, PNG and HEIC/HEIF files with each side at most 13000 px and at
					// most 31457280 bytes are accepted; any other photo is skipped without notice.
					if ((extension.toLowerCase ().equals ("jpg") || extension.toLowerCase ().equals ("jpeg") ||
							extension.toLowerCase ().equals ("png") || extension.toLowerCase ().equals ("heic") ||
							extension.toLowerCase ().equals ("heif")) &&
							width <= 13000 && height <= 13000 && size <= 31457280)
					{
						if (sp.sourceType == 0) {
							ent.selected = true;
						}
						else {
							Objects.requireNonNull(photo);
						}
						item.page = anchorPage;
						item.slot = anchorCellIndex;
						// A photo smaller than its frame on either side is still added but
						// flagged; for example, 800x1200 against a 1000x1000 frame is flagged
						// because 800 < 1000.
						if (width < frameWidth || height < frameHeight) {
							item.lowResolution = true;
						}
						SelectedPhotos.selected.add (item);
						activity.selectStatus.get (anchorPage).set (anchorCellIndex, true);
						// 현재 탐색한 지면에 비어있는 셀이 없는경우의 처리
						exists = false;
						// Once the anchor page has no free cell left, currentPage moves to the
						// next page so the view follows the fill.
						for (int j = 0; j < activity.selectStatus.get (anchorPage).size (); j ++) {
							if (activity.selectStatus.get(anchorPage).get(j) == false) {
								exists = true; break;
							}
						}
						if (exists) {
							// 비어있는 셀이 있음. 현재 페이지 유지
							activity.currentPage = anchorPage;
						} else {
							// 비어있는 셀이 없음. 다음 페이지로 변경.
							activity.currentPage = anchorPage + 1;
						}
						// Any selections still left in the list are ignored once the activity's
						// maximum count is reached.
						if (SelectedPhotos.selected.size () == activity.maxSelectCount)
						{
							break;
						}
					}
				}
				if (activity.previewAppear == true)
				{
					activity.showPage (activity.currentPage);
					// 프리뷰 화면 갱신
					activity.refreshPreview ();
				}
				else {
					// 선택 미리보기 화면 갱신
					activity.refreshSelectedStrip ();
				}
				// Posted 50 ms later, after the views above have been refreshed.
				activity.loadingCheckHandler.sendEmptyMessageDelayed (0, 50);
			}
			catch (Exception e) {
				// An exception ends the whole batch: photos added before it stay selected, but the
				// refresh calls are skipped.
				e.printStackTrace ();
			}
		}
	}
}
