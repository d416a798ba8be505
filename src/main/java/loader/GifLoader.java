package loader;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Plays an animated GIF from the app's assets in a GifImageView. Where the library's native GIF
 * decoder cannot be loaded, the GIF's first frame shows as a still picture.
 */
public class GifLoader {

    public static void load(GifImageView view, Context context, String assetPath) {
        try {
            view.setImageDrawable(new GifDrawable(context.getAssets(), assetPath));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (LinkageError noDecoder) {
            try (InputStream in = context.getAssets().open(assetPath)) {
                view.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
