package fenralix.app.sticker;

/** After a photo download of the sticker's photo selection: redraws the photo grid. */
public class CartDataHolder implements Runnable {

    public final StickerSelectImageActivity.FileDownloadTask task;

    public CartDataHolder(StickerSelectImageActivity.FileDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        StickerSelectImageActivity activity = task.activity();
        if (activity.gridAdapter != null) {
            activity.gridAdapter.notifyDataSetChanged();
        }
    }
}
