// Stand-in for Google Mobile Vision's com.google.android.gms.vision.face.Face (play-services-vision
// is not served by Maven Central): a detected face's top-left position and size.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Face {

    public PointF getPosition() {
        return new PointF();
    }

    public float getWidth() {
        return 0;
    }

    public float getHeight() {
        return 0;
    }
}
