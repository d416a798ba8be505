package preview;

import app.book.model.MediaFile;
import app.storage.FileDownloader;

/**
 * Completes a print photo once its file, size and print size are known: its rotation from the
 * photo's EXIF data and its orientation (0 landscape or square, 1 portrait) as the photo is shown.
 */
public class MediaFilePreparer {

    public static void prepare(MediaFile file) {
        file.rotation = FileDownloader.getRotation(file.filePath);
        boolean turned = file.rotation == 90 || file.rotation == 270;
        int shownWidth = turned ? file.heightPx : file.widthPx;
        int shownHeight = turned ? file.widthPx : file.heightPx;
        file.orientation = shownHeight > shownWidth ? 1 : 0;
    }
}
