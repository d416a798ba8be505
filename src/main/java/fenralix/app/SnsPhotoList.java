package fenralix.app;

import java.util.List;

import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;

/**
 * The photo list of one SNS account, as the sign-in screens hand it to the photo pickers: source
 * 1 is Kakao, 2 Google, 3 Facebook and 4 Instagram in SelectedPhotos.sources.
 */
public class SnsPhotoList {

    /**
     * A photo of an account. fileName (the cache name) and extension come from the url without its
     * query, as GalleryActivity makes them: "https://a.b/c/d.jpg?x" gives "_a.b_c_d.jpg" and "jpg".
     */
    public static ImageSources.Photo photo(String mediaId, String url, String thumbnailUrl, String date, int width, int height) {
        ImageSources.Photo photo = new ImageSources.Photo();
        photo.mediaId = mediaId;
        photo.url = url;
        photo.previewUrl = thumbnailUrl;
        photo.thumbnailUrl = thumbnailUrl;
        String path = url.split("\\?")[0];
        photo.fileName = path.substring(Math.min(7, path.length())).replace("/", "_");
        photo.extension = path.substring(path.lastIndexOf(".") + 1);
        photo.date = date;
        photo.width = width;
        photo.height = height;
        return photo;
    }

    /**
     * Replaces the photos of source with photos and marks its account signed in; the ids are the
     * positions, as the pickers look them up.
     */
    public static void publish(int source, List<ImageSources.Photo> photos) {
        ImageSources images = SelectedPhotos.sources.elementAt(source);
        images.photos.clear();
        for (int i = 0; i < photos.size(); i++) {
            photos.get(i).id = i;
            images.photos.add(photos.get(i));
        }
        images.photoCount = photos.size();
        images.state = 1;
    }
}
