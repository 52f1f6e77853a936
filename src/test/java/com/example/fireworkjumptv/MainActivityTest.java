/*
 * Robolectric tests that drive MainActivity end to end. They launch it, press its buttons and
 * keys, push synthetic camera frames through the camera shadow, and set the poses PoseLandmarker
 * returns. Camera, pose and update-check work runs on other threads, so helpers poll with short
 * sleeps and then advance the main looper one 16 ms frame at a time. Private fields such as camera
 * and audio are read by reflection to check the engines' state.
 */
package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);   // 呼吸动画无限循环
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);   // 电视
        // Clears the PoseLandmarker handPoses and failCreation settings, so each test starts with
        // no poses and a model that loads.
        PoseLandmarker.handPoses(null);
        PoseLandmarker.failCreation(null);
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    // 推进一帧，post 的消息才会执行
    private static void idle() {
        // Advances the main looper clock by one 16 ms frame and runs the messages due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object o, String name) throws Exception {
        // getDeclaredField only finds fields declared on the object's own class.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void waitText(int id, String expected) throws Exception {
        // Polls for up to 200 × 20 ms = 4 s, because the text is set from results on other
        // threads.
        for (int i = 0; i < 200 && !text(id).contains(expected); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(text(id), text(id).contains(expected));
    }

    private Camera startPlaying() throws Exception {
        // Registers camera 0 and grants the camera permission before launch, so Start can open the
        // camera without a permission dialog.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        launch();
        click(R.id.btn_start);
        return camera();
    }

    private Camera camera() throws Exception {
        CameraEngine engine = get(activity, "camera");
        // The camera is opened on the camera thread, so this waits up to 2 s for the field to
        // become non-null.
        for (int i = 0; i < 200 && engine.camera == null; i++) Thread.sleep(10);
        return engine.camera;
    }

    private static boolean released(Camera camera) throws Exception {
        // Release runs on the camera thread after stop() returns, so this waits up to 1 s.
        for (int i = 0; i < 100 && !shadowOf(camera).isReleased(); i++) Thread.sleep(10);
        return shadowOf(camera).isReleased();
    }

    private void ok(int action) {
        activity.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    // 灰度帧放大成 320×240 的 NV21
    private static void feed(Camera camera, byte[] gray) {
        byte[] nv21 = new byte[320 * 240 * 3 / 2];
        // Copies each gray pixel into a 2×2 block of the luma plane; the chroma bytes stay 0.
        // Shrinking a 320×240 preview back to 160×120 then reads exactly the original pixels.
        for (int i = 0; i < 320 * 240; i++) nv21[i] = gray[(i / 320 / 2) * JumpDetector.W + (i % 320) / 2];
        shadowOf(camera).invokePreviewCallback(nv21);
        idle();
    }

    @Test
    public void openShowsFireworksBehindFocusedStart() {
        launch();
        assertTrue(activity.findViewById(R.id.btn_start).isFocused());
        FireworksRenderer renderer = activity.findViewById(R.id.fireworks);
        idle();
        // A particle exists right after launch because the renderer starts out owing one rocket.
        FireworksRenderer.Particle p = renderer.particles.get(0);
        float y = p.y;
        idle();
        // The rocket must have moved between two frames, which shows the animation loop is
        // running.
        assertNotEquals(y, p.y, 0.1f);
    }

    @Test
    public void startAsksForCameraThenPlays() throws Exception {
        launch();
        click(R.id.btn_start);
        // Start asks for camera permission first; 101 is the request code answered below.
        String[] camera = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, camera[0]);
        activity.onRequestPermissionsResult(101, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(text(R.id.center_status).startsWith("未获得摄像头权限"));

        activity.onRequestPermissionsResult(101, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, activity.findViewById(R.id.menu).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_bar).getVisibility());
        waitText(R.id.status, "摄像头提示：");
    }

    @Test
    public void jumpsCountPlayersAndLaunchFireworksWithBoom() throws Exception {
        Camera camera = startPlaying();
        FireworksRenderer renderer = activity.findViewById(R.id.fireworks);
        // An empty frame first, so the background learns the dark level before people appear.
        feed(camera, JumpDetectorTest.frame());
        feed(camera, JumpDetectorTest.frame(20, 50, 100, 50));
        assertEquals("人数 0/5 · 已识别 2 人", text(R.id.stats));
        // The left block starts at column 20, which is 20/160 = 0.125.
        assertEquals(0.125f, renderer.players[0].left, 0.01f);

        // The left block rises to 38, peaks at 36 and comes back to 50, which is one counted jump
        // for that track.
        for (int top : new int[]{38, 36, 50}) feed(camera, JumpDetectorTest.frame(20, top, 100, 50));
        // One jump in the 3 s window is 0.33 a second, shown as 0.3.
        assertEquals("人数 1/5   跳跃 0.3 次/秒   累计 1 次", text(R.id.stats));
        assertTrue(renderer.players[0].player);
        boolean launched = false;
        for (FireworksRenderer.Particle p : renderer.particles) {
            // A rocket launched for the jump starts at the track centre, 28/160 = 0.175 of the
            // width.
            launched |= p.rocket && Math.abs(p.x - 0.175f * renderer.getWidth()) < 1f;
        }
        assertTrue(launched);
        // Runs about 1.9 s of frames so the rocket reaches its burst height and plays the boom
        // sound.
        for (int i = 0; i < 120; i++) idle();
        AudioEngine audio = get(activity, "audio");
        assertTrue(shadowOf(audio.pool).wasResourcePlayed(R.raw.boom));
    }

    private static List<List<NormalizedLandmark>> pose(float hipY) {
        float[] f = PoseJumpJudgeTest.person(0.3f, hipY, 1f, 0f);
        List<NormalizedLandmark> marks = new ArrayList<>();
        for (int i = 0; i < 33; i++) {
            // Visibility and presence are both 0.9.
            marks.add(NormalizedLandmark.create(f[i * 4], f[i * 4 + 1], 0f, Optional.of(0.9f), Optional.of(0.9f)));
        }
        return Collections.singletonList(marks);
    }

    @Test
    public void poseOwnsJumpsWhileItSeesPeopleThenCvTakesOver() throws Exception {
        Camera camera = startPlaying();
        feed(camera, JumpDetectorTest.frame());
        // 人和方块一起跳：只由姿态计一次
        int[] tops = {50, 50, 50, 38, 38, 50, 50};
        float[] hips = {0.6f, 0.6f, 0.6f, 0.55f, 0.55f, 0.6f, 0.6f};
        for (int i = 0; i < tops.length; i++) {
            PoseLandmarker.handPoses(pose(hips[i]));
            feed(camera, JumpDetectorTest.frame(40, tops[i]));
            // Sleeping longer than the 120 ms pose interval lets every frame reach the pose engine
            // and be detected.
            Thread.sleep(150);
        }
        waitText(R.id.stats, "累计 1 次");
        // 姿态 1.5 秒看不到人：CV 起跳
        PoseLandmarker.handPoses(null);
        for (int i = 0; i < 12; i++) {
            // The block stays at the standing height while no poses are returned.
            feed(camera, JumpDetectorTest.frame(40, 50));
            Thread.sleep(150);
        }
        // A rise to 38 and a return to 50 are counted by the CV path this time.
        for (int top : new int[]{38, 50}) feed(camera, JumpDetectorTest.frame(40, top));
        waitText(R.id.stats, "累计 2 次");
    }

    @Test
    public void poseUnavailableSwitchesToLightMode() throws Exception {
        // Model creation fails, so PoseEngine reports it as unavailable.
        PoseLandmarker.failCreation("no model");
        launch();
        waitText(R.id.center_status, "已切换到轻量识别模式（");
    }

    @Test
    public void pauseCalibrateAndExit() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            // Returns default media info for any source, so MediaPlayer.create succeeds and the
            // music can play.
            @Override public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo();
            }
        });
        Camera camera = startPlaying();
        AudioEngine audio = get(activity, "audio");
        assertTrue(audio.music.isPlaying());

        click(R.id.btn_pause);
        // Pause must release the camera, which happens on the camera thread.
        assertTrue(released(camera));
        assertFalse(audio.music.isPlaying());
        assertEquals("继续", text(R.id.btn_start));
        assertEquals("已暂停", text(R.id.center_status));

        // OK on the focused Start button, now labelled Continue, resumes play and music.
        ok(KeyEvent.ACTION_DOWN);
        assertTrue(audio.music.isPlaying());
        idle();
        activity.findViewById(R.id.btn_calibrate).requestFocus();
        // The key is sent as separate down and up events, the way a remote control does.
        ok(KeyEvent.ACTION_DOWN);
        ok(KeyEvent.ACTION_UP);
        assertTrue(text(R.id.status).startsWith("已校准"));
        // Home 键
        camera = camera();
        controller.pause();
        assertTrue(released(camera));
        assertFalse(audio.music.isPlaying());
        controller.resume();
        assertTrue(audio.music.isPlaying());

        click(R.id.btn_exit);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the activity releases both audio players.
        assertTrue(audio.music == null && audio.pool == null);
        // rendering is private, so it is read by reflection to check that the animation loop
        // stopped.
        boolean rendering = get(activity.findViewById(R.id.fireworks), "rendering");
        assertFalse(rendering);
    }

    @Test
    public void newerVersionOnUpdateServerIsAnnouncedOtherwiseSilent() throws Exception {
        // Held in an array so the server's handler sees the body change between the two launches.
        final String[] body = {"{\"versionCode\": 2, \"versionName\": \"1.1\"}"};
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.update_url));
        // The server is bound on the loopback address, using the port and path taken from
        // update_url, so the checker reaches it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext(url.getPath(), new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                byte[] b = body[0].getBytes("UTF-8");
                exchange.sendResponseHeaders(200, b.length);
                exchange.getResponseBody().write(b);
                exchange.close();
            }
        });
        server.start();
        try {
            launch();
            waitText(R.id.status, "发现新版本 1.1");
            // A versionCode not above the installed one must leave the status empty.
            body[0] = "{\"versionCode\": 1, \"versionName\": \"1.0\"}";
            launch();
            // No text is expected, so the test just waits long enough for the check to finish
            // before asserting.
            Thread.sleep(500);
            idle();
            assertEquals("", text(R.id.status));
        } finally {
            server.stop(0);
        }
    }
}
