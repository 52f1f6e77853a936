// MediaPipe 替身（stand-in），见 README。
package com.google.mediapipe.tasks.vision.poselandmarker;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.List;

/**
 * Only landmarks are held, unlike MediaPipe's result.
 */
public final class PoseLandmarkerResult {
    private final List<List<NormalizedLandmark>> landmarks;

    PoseLandmarkerResult(List<List<NormalizedLandmark>> landmarks) {
        this.landmarks = landmarks;
    }

    public List<List<NormalizedLandmark>> landmarks() {
        return landmarks;
    }
}
