package loader;

import android.content.Context;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/** Plays an animated GIF from the app's assets in a GifImageView. */
public class GifLoader {

    public static void load(GifImageView view, Context context, String assetPath) {
        try {
            view.setImageDrawable(new GifDrawable(context.getAssets(), assetPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
