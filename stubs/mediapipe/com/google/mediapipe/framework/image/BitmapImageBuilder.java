// MediaPipe 替身（stand-in），见 README。
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class BitmapImageBuilder {
    /**
     * The bitmap is dropped here, unlike MediaPipe, whose image wraps it.
     */
    public BitmapImageBuilder(Bitmap bitmap) {
    }

    public MPImage build() {
        return new MPImage();
    }
}
