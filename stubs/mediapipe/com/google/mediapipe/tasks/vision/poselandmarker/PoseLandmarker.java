// MediaPipe 替身（stand-in），见 README。
// 不估计姿态：detect 只返回 handPoses 交给它的姿态。
package com.google.mediapipe.tasks.vision.poselandmarker;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.ArrayList;
import java.util.List;

public class PoseLandmarker {

    private static List<List<NormalizedLandmark>> scene = new ArrayList<>();
    private static String createError;

    private final int numPoses;

    private PoseLandmarker(int numPoses) {
        this.numPoses = numPoses;
    }

    /** 替身自己的入口：画面里此刻的姿态（每人 33 个关键点），null 为没人 */
    public static synchronized void handPoses(List<List<NormalizedLandmark>> poses) {
        scene = poses == null ? new ArrayList<List<NormalizedLandmark>>() : new ArrayList<>(poses);
    }

    /** 替身自己的入口：之后的 createFromOptions 以此原因失败，null 恢复 */
    public static synchronized void failCreation(String reason) {
        createError = reason;
    }

    public static synchronized PoseLandmarker createFromOptions(Context context, PoseLandmarkerOptions options) {
        if (createError != null) throw new IllegalStateException(createError);
        return new PoseLandmarker(options.numPoses);
    }

    public PoseLandmarkerResult detect(MPImage image) {
        synchronized (PoseLandmarker.class) {
            // At most numPoses of the handed poses come back, in the order they were handed.
            return new PoseLandmarkerResult(new ArrayList<>(scene.subList(0, Math.min(numPoses, scene.size()))));
        }
    }

    /**
     * Empty here, while MediaPipe's close frees its native task.
     */
    public void close() {
    }

    public static final class PoseLandmarkerOptions {
        final int numPoses;

        private PoseLandmarkerOptions(int numPoses) {
            this.numPoses = numPoses;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private int numPoses = 1;

            /**
             * Base options and running mode are ignored here, so no model or mode is checked,
             * unlike MediaPipe.
             */
            public Builder setBaseOptions(BaseOptions baseOptions) {
                return this;
            }

            public Builder setRunningMode(RunningMode mode) {
                return this;
            }

            public Builder setNumPoses(Integer numPoses) {
                this.numPoses = numPoses;
                return this;
            }

            public PoseLandmarkerOptions build() {
                return new PoseLandmarkerOptions(numPoses);
            }
        }
    }
}
