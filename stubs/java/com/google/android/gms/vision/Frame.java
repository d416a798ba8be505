// Stand-in for Google Mobile Vision's com.google.android.gms.vision.Frame (play-services-vision is
// served by Google's Maven repository, not Maven Central): a bitmap to run a detector on.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {

    public Bitmap bitmap;

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        public Frame build() {
            if (frame.bitmap == null) {
                throw new IllegalStateException("Missing image data.  Call either setBitmap or setImageData to specify the image");
            }
            return frame;
        }
    }
}
