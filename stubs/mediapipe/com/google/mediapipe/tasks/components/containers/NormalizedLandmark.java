// MediaPipe 替身（stand-in），见 README。
package com.google.mediapipe.tasks.components.containers;

import java.util.Optional;

public final class NormalizedLandmark {
    private final float x, y, z;
    private final Optional<Float> visibility;

    private NormalizedLandmark(float x, float y, float z, Optional<Float> visibility) {
        this.x = x; this.y = y; this.z = z; this.visibility = visibility;
    }

    public static NormalizedLandmark create(float x, float y, float z,
            Optional<Float> visibility, Optional<Float> presence) {
        // Presence is dropped here, unlike MediaPipe, which keeps it.
        return new NormalizedLandmark(x, y, z, visibility);
    }

    public float x() { return x; }
    public float y() { return y; }
    public float z() { return z; }
    public Optional<Float> visibility() { return visibility; }
}
