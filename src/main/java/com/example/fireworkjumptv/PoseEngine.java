package com.example.fireworkjumptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker;
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult;

import java.util.List;

/**
 * 姿态识别：MediaPipe PoseLandmarker（最多 5 人），在自己的线程上运行；
 * 输出展平成 PoseJumpJudge 的布局：每人 33 × [x, y, z, vis]。
 */
public class PoseEngine {

    public interface Callback {
        void onPose(float[] landmarks, int numPeople, long frameTimestampMs);
        void onUnavailable(String reason);
    }

    private final Callback callback;
    private HandlerThread thread;
    private Handler handler;
    private PoseLandmarker landmarker;
    private volatile boolean ready;
    private volatile boolean busy;

    public PoseEngine(Callback callback) {
        this.callback = callback;
    }

    public synchronized void start(final Context context) {
        if (thread != null) return;
        thread = new HandlerThread("pose");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override public void run() {
                try {
                    PoseLandmarker.PoseLandmarkerOptions options = PoseLandmarker.PoseLandmarkerOptions.builder()
                            .setBaseOptions(BaseOptions.builder().setModelAssetPath("pose_landmarker_lite.task").build())
                            .setRunningMode(RunningMode.IMAGE)
                            .setNumPoses(5)
                            .build();
                    landmarker = PoseLandmarker.createFromOptions(context, options);
                    ready = true;
                } catch (Exception e) {
                    Log.w("PoseEngine", "landmarker failed", e);
                    callback.onUnavailable("姿态模型加载失败");
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** 上一帧还在识别时丢帧 */
    public synchronized void submit(final Bitmap bitmap, final long timestampMs) {
        if (!ready || busy || handler == null) return;
        busy = true;
        handler.post(new Runnable() {
            @Override public void run() {
                try {
                    if (landmarker == null) return;
                    PoseLandmarkerResult result = landmarker.detect(new BitmapImageBuilder(bitmap).build());
                    List<List<NormalizedLandmark>> people = result.landmarks();
                    float[] flat = new float[people.size() * 132];
                    for (int p = 0; p < people.size(); p++) {
                        List<NormalizedLandmark> marks = people.get(p);
                        for (int i = 0; i < 33 && i < marks.size(); i++) {
                            NormalizedLandmark m = marks.get(i);
                            int k = p * 132 + i * 4;
                            flat[k] = m.x();
                            flat[k + 1] = m.y();
                            flat[k + 2] = m.z();
                            flat[k + 3] = m.visibility().orElse(0f);
                        }
                    }
                    callback.onPose(flat, people.size(), timestampMs);
                } finally {
                    busy = false;
                }
            }
        });
    }

    public synchronized void stop() {
        ready = false;
        if (thread == null) return;
        handler.post(new Runnable() {
            @Override public void run() {
                if (landmarker != null) landmarker.close();
                landmarker = null;
            }
        });
        thread.quitSafely();
        thread = null;
        handler = null;
    }
}
