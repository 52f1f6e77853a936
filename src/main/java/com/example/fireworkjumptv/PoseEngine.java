/*
 * Runs MediaPipe PoseLandmarker in image mode on its own handler thread, for up to 5 people.
 * start() queues model loading and sets ready only if it succeeds; otherwise onUnavailable is
 * called. submit() drops frames until the model is ready and while a detection is running. Each
 * accepted frame is detected on the pose thread, flattened and delivered through onPose on that
 * thread. stop() clears ready first and then queues closing the model behind any pending
 * detection.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker;

import java.util.List;

/** 姿态识别：MediaPipe PoseLandmarker（最多 5 人）跑在自己的线程上，输出展平为每人 33×[x,y,z,vis]。 */
public class PoseEngine {

    public interface Callback {
        void onPose(float[] landmarks, int numPeople, long frameTimestampMs);
        void onUnavailable(String reason);
    }

    private final Callback callback;
    private HandlerThread thread;
    private Handler handler;
    private PoseLandmarker landmarker;
    /**
     * Volatile because they are written on the pose thread and read by callers of submit() and
     * isReady().
     */
    private volatile boolean ready, busy;

    public PoseEngine(Callback callback) {
        this.callback = callback;
    }

    public synchronized void start(final Context context) {
        thread = new HandlerThread("pose");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override public void run() {
                try {
                    // The model is loaded on the pose thread, so start() returns without waiting
                    // for it.
                    landmarker = PoseLandmarker.createFromOptions(context,
                            PoseLandmarker.PoseLandmarkerOptions.builder()
                                    .setBaseOptions(BaseOptions.builder().setModelAssetPath("pose_landmarker_lite.task").build())
                                    .setRunningMode(RunningMode.IMAGE)
                                    .setNumPoses(5)
                                    .build());
                    ready = true;
                } catch (RuntimeException e) {
                    // ready stays false after a failure, so every later submit() is dropped.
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
        // The check and the set of busy happen under the lock, so at most one detection is queued
        // at a time.
        if (!ready || busy) return;
        busy = true;
        handler.post(new Runnable() {
            @Override public void run() {
                try {
                    List<List<NormalizedLandmark>> people = landmarker.detect(new BitmapImageBuilder(bitmap).build()).landmarks();
                    // 33 landmarks × 4 values = 132 floats per person. With no people the array is
                    // empty and numPeople is 0.
                    float[] flat = new float[people.size() * 132];
                    for (int p = 0; p < people.size(); p++) {
                        for (int i = 0; i < 33; i++) {
                            NormalizedLandmark m = people.get(p).get(i);
                            // For example, person 1, landmark 2 starts at 132 + 8 = 140.
                            int k = p * 132 + i * 4;
                            flat[k] = m.x();
                            flat[k + 1] = m.y();
                            flat[k + 2] = m.z();
                            // Missing visibility is stored as 0.
                            flat[k + 3] = m.visibility().orElse(0f);
                        }
                    }
                    callback.onPose(flat, people.size(), timestampMs);
                } finally {
                    // Cleared in finally so a failed detection does not block later frames.
                    busy = false;
                }
            }
        });
    }

    public synchronized void stop() {
        // Cleared before anything else, so new frames are dropped even while the close is still
        // queued.
        ready = false;
        if (thread == null) return;
        handler.post(new Runnable() {
            @Override public void run() {
                // Closing is queued on the pose thread, so it runs after any detection already
                // queued there, before quitSafely() ends the thread.
                if (landmarker != null) landmarker.close();
                landmarker = null;
            }
        });
        thread.quitSafely();
        thread = null;
    }
}
