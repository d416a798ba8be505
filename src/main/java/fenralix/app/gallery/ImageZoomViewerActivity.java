package fenralix.app.gallery;

/**
 * The photo pickers' zoomed view of their photos, one at a time with select/unselect. Its callers
 * pass what ImageZoomViewerAiroActivity reads ("FromSNS", "ImageList", "IMG_COUNT", "Sel",
 * "SelectStatus", "MinWidHet", "MIN_WIDTH", "MIN_HEIGHT", "ALLOW_EXCEPTION") and read back what
 * it returns ("SelectStatus"), so it is that viewer.
 */
public class ImageZoomViewerActivity extends ImageZoomViewerAiroActivity {
}
