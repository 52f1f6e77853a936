package com.example.fireworkjumptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * 摄像头：无预览画面的小尺寸 NV21 预览，回调在自己的后台线程。
 * 每帧 Y 平面缩成 JumpDetector 的灰度帧；每隔一段时间再给姿态识别一张同向的 Bitmap。
 */
@SuppressWarnings("deprecation")
public class CameraEngine implements Camera.PreviewCallback {

    private static final int POSE_W = 256, POSE_H = 192;
    private static final long POSE_EVERY_MS = 120;   // 姿态帧每秒几张即可

    public interface FrameCallback {
        void onFrame(byte[] gray, long timestampMs);
        void onError(String message);
    }

    public interface PoseFrameSink {
        void onPoseFrame(Bitmap bitmap, long timestampMs);
    }

    private final FrameCallback callback;
    private volatile PoseFrameSink poseSink;
    private HandlerThread thread;
    Camera camera;
    private int width, height;
    private long lastPoseAt;

    public CameraEngine(Context context, FrameCallback callback) {
        this.callback = callback;
    }

    public void setPoseSink(PoseFrameSink sink) {
        poseSink = sink;
    }

    public synchronized void start() {
        if (thread != null) return;
        final HandlerThread t = new HandlerThread("camera");
        thread = t;
        t.start();
        // 在相机线程里打开，预览回调就落在这个线程上
        new Handler(t.getLooper()).post(new Runnable() {
            @Override public void run() {
                open(t);
            }
        });
    }

    private void open(HandlerThread owner) {
        if (Camera.getNumberOfCameras() == 0) {
            callback.onError("没有找到摄像头");
            return;
        }
        Camera c = null;
        try {
            c = Camera.open(0);
            Camera.Parameters p = c.getParameters();
            Camera.Size best = null;
            if (p.getSupportedPreviewSizes() != null) {
                for (Camera.Size s : p.getSupportedPreviewSizes()) {
                    if (s.width >= JumpDetector.W && (best == null || s.width < best.width)) best = s;
                }
            }
            if (best != null) p.setPreviewSize(best.width, best.height);
            p.setPreviewFormat(ImageFormat.NV21);
            c.setParameters(p);
            Camera.Size size = c.getParameters().getPreviewSize();
            c.setPreviewTexture(new SurfaceTexture(0));   // 不上屏：烟花盖满屏幕
            c.setPreviewCallback(this);
            c.startPreview();
            synchronized (this) {
                if (thread != owner) throw new IllegalStateException("stopped");
                width = size.width;
                height = size.height;
                camera = c;
            }
        } catch (Exception e) {
            if (c != null) c.release();
            synchronized (this) {
                if (thread != owner) return;   // 打开途中已 stop
            }
            callback.onError("无法打开摄像头（" + e.getMessage() + "）");
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        int w, h;
        synchronized (this) {
            if (camera == null || data == null) return;
            w = width;
            h = height;
        }
        if (data.length < w * h) return;
        long now = System.currentTimeMillis();
        callback.onFrame(scale(data, w, h, JumpDetector.W, JumpDetector.H), now);
        PoseFrameSink sink = poseSink;
        if (sink != null && now - lastPoseAt >= POSE_EVERY_MS) {
            lastPoseAt = now;
            byte[] y = scale(data, w, h, POSE_W, POSE_H);
            int[] px = new int[y.length];
            for (int i = 0; i < y.length; i++) {
                int v = y[i] & 0xFF;
                px[i] = 0xFF000000 | (v << 16) | (v << 8) | v;
            }
            sink.onPoseFrame(Bitmap.createBitmap(px, POSE_W, POSE_H, Bitmap.Config.ARGB_8888), now);
        }
    }

    // Y 平面最近邻缩放
    private static byte[] scale(byte[] yPlane, int w, int h, int ow, int oh) {
        byte[] out = new byte[ow * oh];
        for (int y = 0; y < oh; y++) {
            int row = (y * h / oh) * w;
            for (int x = 0; x < ow; x++) out[y * ow + x] = yPlane[row + x * w / ow];
        }
        return out;
    }

    public void stop() {
        final Camera c;
        final HandlerThread t;
        synchronized (this) {
            c = camera;
            t = thread;
            camera = null;
            thread = null;
        }
        if (c != null) {
            c.setPreviewCallback(null);
            c.stopPreview();
            c.release();
        }
        if (t != null) t.quitSafely();
    }
}
