package fenralix.app.gallery;

/**
 * The zoomed view of the pickers whose products may use one photo more than once (stickers, photo
 * packs, outputs…). Its callers pass and read back the same extras as ImageZoomViewerAiroActivity,
 * so it is that viewer.
 */
public class ImageZoomViewerDuplicationActivity extends ImageZoomViewerAiroActivity {
}
