/*
 * Opens camera 0 on its own handler thread and runs an offscreen NV21 preview, whose callbacks
 * then arrive on that thread. Each frame's luma plane is shrunk to the detector's 160×120 size and
 * passed to FrameCallback. When a pose sink is set and at least 120 ms have passed, the frame is
 * also turned into a 256×192 gray bitmap for that sink. start() and stop() only queue open and
 * release on the camera thread, so the camera is opened, used and released in one place. Failures
 * go to onError.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * 摄像头：不上屏的小尺寸 NV21 预览，回调在自己的线程上。每帧 Y 平面缩成 JumpDetector 的灰度帧，
 * 每隔一段时间再给姿态识别一张同向的 Bitmap。
 */
@SuppressWarnings("deprecation")
public class CameraEngine implements Camera.PreviewCallback {

    /**
     * Size of the bitmap handed to the pose sink, separate from the detector's frame size.
     */
    private static final int POSE_W = 256, POSE_H = 192;
    /**
     * Minimum gap between two pose bitmaps, so pose frames arrive at most about 8 times a second.
     */
    private static final long POSE_EVERY_MS = 120;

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
    private Handler handler;
    /**
     * Volatile so other threads can see it become non-null after open() runs on the camera thread.
     */
    volatile Camera camera;   // 只在相机线程上打开、释放
    private int width, height;
    private long lastPoseAt;

    public CameraEngine(Context context, FrameCallback callback) {
        this.callback = callback;
    }

    public void setPoseSink(PoseFrameSink sink) {
        poseSink = sink;
    }

    public synchronized void start() {
        // A second start() while running is ignored, so only one camera thread ever exists.
        if (thread != null) return;
        thread = new HandlerThread("camera");
        thread.start();
        // 在相机线程里打开，回调就在这个线程上
        handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override public void run() {
                open();
            }
        });
    }

    private void open() {
        if (Camera.getNumberOfCameras() == 0) {
            callback.onError("没有找到摄像头");
            return;
        }
        try {
            camera = Camera.open(0);
            Camera.Parameters p = camera.getParameters();
            for (Camera.Size s : p.getSupportedPreviewSizes()) {   // 够用的最小尺寸
                // Each width is compared with the size already chosen, so the loop ends on the
                // narrowest width that is at least W, whatever the list order. For example, a
                // default of 640 with sizes 320 and 176 offered ends at 176.
                if (s.width >= JumpDetector.W && s.width < p.getPreviewSize().width) p.setPreviewSize(s.width, s.height);
            }
            p.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(p);
            width = p.getPreviewSize().width;
            height = p.getPreviewSize().height;
            // A texture with no on-screen view is enough for the preview to run and deliver
            // callbacks.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // Drops any half-opened camera before reporting, so a failed open leaves camera null.
            release();
            callback.onError("无法打开摄像头（" + e.getMessage() + "）");
        }
    }

    private void release() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // A frame delivered after release() set camera to null is ignored.
        if (camera == null || data == null) return;
        // Local copies keep one frame's width and height consistent throughout this call.
        int w = width, h = height;
        long now = System.currentTimeMillis();
        callback.onFrame(scale(data, w, h, JumpDetector.W, JumpDetector.H), now);
        PoseFrameSink sink = poseSink;
        // lastPoseAt is only read and written on the camera thread, so it needs no lock.
        if (sink != null && now - lastPoseAt >= POSE_EVERY_MS) {
            lastPoseAt = now;
            byte[] y = scale(data, w, h, POSE_W, POSE_H);
            int[] px = new int[y.length];
            // Multiplying the byte by 0x010101 copies it into red, green and blue. For example,
            // 0x80 becomes opaque 0xFF808080.
            for (int i = 0; i < y.length; i++) px[i] = 0xFF000000 | (y[i] & 0xFF) * 0x010101;
            sink.onPoseFrame(Bitmap.createBitmap(px, POSE_W, POSE_H, Bitmap.Config.ARGB_8888), now);
        }
    }

    // Y 平面最近邻缩放
    private static byte[] scale(byte[] yPlane, int w, int h, int ow, int oh) {
        byte[] out = new byte[ow * oh];
        for (int y = 0; y < oh; y++) {
            // Source row is y*h/oh and source column is x*w/ow. From 320×240 down to 160×120,
            // output pixel (x, y) reads input pixel (2x, 2y).
            for (int x = 0; x < ow; x++) out[y * ow + x] = yPlane[(y * h / oh) * w + x * w / ow];
        }
        return out;
    }

    /** 释放排在相机线程上，线程随后退出 */
    public synchronized void stop() {
        if (thread == null) return;
        handler.post(new Runnable() {
            @Override public void run() {
                release();
            }
        });
        thread.quitSafely();
        thread = null;
    }
}
