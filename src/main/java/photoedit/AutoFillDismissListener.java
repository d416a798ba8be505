/*
 * Fills empty photo slots automatically once a ConfirmDialog3 closes with its confirmed flag set.
 * Each chosen photo is looked up either in the static PhotoStore.photos list (source type 0) or in
 * SelectedPhotos.sources at the index given by its source type. The photo's dimensions, extension
 * and byte size are checked before it goes into the first free slot in activity.selectStatus.
 * Accepted photos are appended to the shared SelectedPhotos.selected list, and the activity's
 * current page and preview are then refreshed.
 */
package photoedit;

import android.content.DialogInterface;

import app.upload.ConfirmDialog3;

import java.util.ArrayList;

import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;

import fenralix.app.pelredor.PhotoStore;
import fenralix.app.sticker.StickerSelectImageActivity;

import app.storage.FileDownloader;
import app.storage.ImageUtils;

public class AutoFillDismissListener implements DialogInterface.OnDismissListener
{
	/**
	 * Raw list whose elements are cast to SelectedPhotos.SelectedPhoto; their order decides which
	 * photo takes which free slot.
	 */
	public final ArrayList selectedImages;
	public final StickerSelectImageActivity activity;

	public AutoFillDismissListener(StickerSelectImageActivity activity, ArrayList selectedImages)
	{
		this.activity = activity;
		this.selectedImages = selectedImages;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// The cast is outside the try, so a dialog of any other type throws here instead of being
		// swallowed below.
		ConfirmDialog3 dialog3 = (ConfirmDialog3) dialog;
		if (dialog3.confirmed)
		{
			try
			{
				for (int i = 0; i < selectedImages.size(); i++)
				{
					SelectedPhotos.SelectedPhoto src = (SelectedPhotos.SelectedPhoto) selectedImages.get(i);
					SelectedPhotos.SelectedPhoto dst = new SelectedPhotos.SelectedPhoto();
					dst.sourceType = src.sourceType;

					ImageSources.Photo photo = null;
					PhotoStore.PhotoEntry entry = null;

					// Lookup keeps the last entry with a matching id, since the loop does not
					// break. A photo whose id is not found is skipped and uses no slot.
					if (src.sourceType == 0)
					{
						for (int j = 0; j < PhotoStore.photos.size(); j++)
							if (PhotoStore.photos.get(j).id == src.photoId)
							{
								entry = PhotoStore.photos.elementAt(j);
								dst.photoId = entry.id;
							}
						if (entry == null)
							continue;
					} else
					{
						for (int j = 0; j < SelectedPhotos.sources.elementAt(src.sourceType).photos.size(); j++)
							if (SelectedPhotos.sources.elementAt(src.sourceType).photos.get(j).id == src.photoId)
							{
								photo = SelectedPhotos.sources.elementAt(src.sourceType).photos.elementAt(j);
								dst.photoId = photo.id;
							}
						if (photo == null)
							continue;
					}

					int width = 0;
					int height = 0;

					if (entry != null)
					{
						// A zero width or height means the entry has not been measured yet, so
						// loadSize and the orientation read fill it in before use.
						if (entry.width == 0 || entry.height == 0)
						{
							entry.loadSize();
							entry.orientation = ImageUtils.readOrientation(entry.path);
						}
						width = entry.width;
						height = entry.height;

						int ang = FileDownloader.getRotation(entry.path);
						if ((90 == ang) || (270 == ang))
						{
							width = entry.width;
							height = entry.height;
							if (width > height)
							{
								width = entry.height;
								height = entry.width;
							}
						}
					}

					String ext = "UNKNOWN";
					// The default is 30 MiB, which is 31,457,280 bytes. Non-local photos are
					// always given exactly this size, so they pass the later "greater than 30 MiB"
					// test.
					long size = 30 * 1024 * 1024;

					if (dst.sourceType == 0)
					{
						ext = entry.extension;
						size = entry.fileSize;
					} else
					{
						width = photo.width;
						height = photo.height;
						ext = photo.extension;
						size = 30 * 1024 * 1024;
					}

					// A negative dimension turns the extension into UNKNOWN, which the format
					// check below then rejects.
					if (width < 0 || height < 0)
						ext = "UNKNOWN";

					// The search scans pages, then slots, for the first false entry. If every slot
					// is taken, page 0, slot 0 is used.
					int pageIndex = 0;
					int slotIndex = 0;
					boolean flag = false;

					// 비어 있는 첫 슬롯을 찾는다
					for (int j = 0; j < activity.selectStatus.size(); j++)
					{
						for (int k = 0; k < activity.selectStatus.get(j).size(); k++)
						{
							if (!activity.selectStatus.get(j).get(k))
							{
								flag = true;
								pageIndex = j;
								slotIndex = k;
								break;
							}
						}

						if (flag)
							break;
					}

					// The minimum size for the slot comes from sizeLimits at the same page and
					// slot, with first as the width and second as the height.
					int requiredW = activity.sizeLimits.get(pageIndex).get(slotIndex).first;
					int requiredH = activity.sizeLimits.get(pageIndex).get(slotIndex).second;

					// Every photo is turned to portrait before comparison; for example, 4000x3000
					// becomes 3000x4000.
					if (width > height)
					{
						int temp = width;
						width = height;
						height = temp;
					}

					// Only jpg, jpeg, png, heic and heif pass, compared without regard to case.
					// Photos over 13000 px on a side or over 30 MiB are also skipped.
					if (!(ext.toLowerCase().equals("jpg") || ext.toLowerCase().equals("jpeg") || ext.toLowerCase().equals("png") || ext.toLowerCase().equals("heic") || ext.toLowerCase().equals("heif")))
						continue;
					if (width > 13000 || height > 13000)
						continue;
					if (size > 30 * 1024 * 1024)
						continue;

					if (dst.sourceType == 0)
					{
						entry.selected = true;
						entry.selectCount++;
					} else
						photo.selectCount++;

					dst.page = pageIndex;
					dst.slot = slotIndex;

					// An undersized photo is still placed but flagged; for example, 800x1200
					// against a required 1000x1500 sets lowResolution.
					if ((width < requiredW) || (height < requiredH))
						dst.lowResolution = true;

					SelectedPhotos.selected.add(dst);
					activity.selectStatus.get(pageIndex).set(slotIndex, true);

					// When the slot just filled completes its page, currentPage moves on to the
					// next page.
					boolean full = true;

					for (int j = 0; j < activity.selectStatus.get(pageIndex).size(); j++)
					{
						if (!activity.selectStatus.get(pageIndex).get(j))
						{
							full = false;
							break;
						}
					}

					if (full)
						activity.currentPage = pageIndex + 1;
					else
						activity.currentPage = pageIndex;

					// The loop stops once the shared selection reaches requiredCount, and that
					// count includes photos chosen earlier.
					if (SelectedPhotos.selected.size() == activity.requiredCount)
						break;
				}

				if (activity.previewExpanded)
				{
					activity.showPage(activity.currentPage);
					activity.refreshPreview();
				} else
					activity.refreshSelectedStrip();

				// Sends message 0 to the gallery handler 50 ms after the view refresh.
				activity.galleryWaitHandler.sendEmptyMessageDelayed(0, 50);

			} catch (Exception e)
			{
				// An exception ends the loop and skips any refresh that has not run yet; photos
				// already added stay selected.
				e.printStackTrace();
			}
		}
	}
}
