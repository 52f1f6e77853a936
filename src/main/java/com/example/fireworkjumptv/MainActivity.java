/*
 * Runs the whole game screen. A firework view renders from launch. Starting play opens the camera,
 * starts the music and hides the menu, and pausing or leaving the foreground stops them again.
 * Each gray camera frame goes to the CV JumpDetector, which feeds player boxes, stats and jumps
 * into the renderer. Camera bitmaps also go to PoseEngine, whose PoseJumpJudge jumps are mapped
 * onto CV tracks and injected as external jumps. updateJumpOwnership runs after every frame and
 * decides whether CV or pose triggers jumps, so one jump is not counted twice. The playing flag is
 * the state shared by togglePlay, startPlay and the lifecycle methods.
 */
package com.example.fireworkjumptv;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

/**
 * 简化版入口：目标是「装上就能直接玩」。
 *
 * - 打开 App 就有烟花背景，中央一个大大的「开始」。
 * - 点击 / 遥控 OK 键 → 开启摄像头，画面里的人上下跳，本地实时识别，
 *   触发烟花，人越多烟花越多越热闹；背景音乐同步播放。
 * - 再次点击（或按「暂停」键）→ 暂停识别与背景音乐，回到菜单。
 */
public class MainActivity extends Activity {

    /**
     * Request code checked in onRequestPermissionsResult, which carries out the start that
     * togglePlay put off while asking for the camera.
     */
    private static final int REQ_CAMERA = 101;

    // 背景烟花 + 音乐
    private FireworksRenderer renderer;
    private AudioEngine audio;

    // 摄像头 + CV 跳跃检测
    private CameraEngine camera;
    private JumpDetector detector;

    // 姿态识别：「画面里看得到人」时由姿态接管起跳判定，CV 保留方块标记，
    // 姿态不可用或看不到人时由 CV 起跳。
    private PoseEngine poseEngine;
    /**
     * The two volatile fields below are reset together to 0 and false by calibrate and by
     * startPlay, which gives jump triggering back to CV.
     */
    private PoseJumpJudge poseJudge;
    // 最近一次看到人的时间；用于姿态闸门 + 一定的滞回防抖
    private volatile long lastPosePeopleAt;
    // 当前是否由姿态接管起跳
    private volatile boolean poseOwnsJumps;

    // UI：小 HUD + 菜单
    private TextView statsView;
    private TextView statusView;
    private TextView centerStatusView;   // 菜单里的醒目消息（权限/启动失败/暂停）
    private View menu;          // 中央主菜单
    private View topBar;        // 暂停键 + 状态 条（顶部）
    private View bottomBar;     // 校准 + 退出（底部）
    private Button startButton; // 「开始」
    private Button pauseButton; // 暂停图标按钮

    /**
     * Tells togglePlay which way to switch, and tells onResume and onPause whether the camera and
     * music need restarting or stopping.
     */
    private boolean playing = false;
    /**
     * Makes the menu centering in onGlobalLayout happen only once.
     */
    private boolean menuCentered = false;

    // ===== 更新检查 =====
    private Handler ui;
    private UpdateChecker updateChecker;
    /**
     * Limits the silent update check to the first onResume of this activity instance.
     */
    private boolean autoUpdateChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops the screen from sleeping while players only jump and press no keys.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        ui = new Handler(Looper.getMainLooper());

        renderer = findViewById(R.id.fireworks);
        audio = new AudioEngine(this);
        renderer.setAudio(audio);
        // Zero rate with zero players gives the sparse menu-time density, the same setting
        // togglePlay restores on pause.
        renderer.setIntensity(0f, 0);
        // 常驻烟花：打开 App 就开始渲染，点「开始」再叠加摄像头识别
        renderer.startRendering();

        statsView = findViewById(R.id.stats);
        statusView = findViewById(R.id.status);
        centerStatusView = findViewById(R.id.center_status);
        menu = findViewById(R.id.menu);
        topBar = findViewById(R.id.top_bar);
        bottomBar = findViewById(R.id.bottom_bar);
        startButton = findViewById(R.id.btn_start);
        pauseButton = findViewById(R.id.btn_pause);
        updateChecker = new UpdateChecker(this);
        updateChecker.setStatusSink(new UpdateChecker.StatusSink() {
            @Override
            public void onStatus(String message) {
                // Update messages reach both the menu message and the HUD through setStatus.
                setStatus(message);
            }
        });

        detector = new JumpDetector(new JumpDetector.Listener() {
            @Override
            public void onJump(final JumpDetector.JumpEvent jump, final JumpDetector.Stats stats) {
                // Detector results are posted to the main looper so the renderer and the TextViews
                // are updated on the main thread.
                ui.post(new Runnable() {
                    @Override public void run() {
                        renderer.jump(jump, stats);
                        updateStats(stats);
                    }
                });
            }

            @Override
            public void onStats(final JumpDetector.Stats stats) {
                ui.post(new Runnable() {
                    @Override public void run() {
                        updateStats(stats);
                    }
                });
            }

            @Override
            public void onPositions(JumpDetector.PlayerBox[] people) {
                renderer.setPlayers(people);
            }
        });

        camera = new CameraEngine(this, new CameraEngine.FrameCallback() {
            @Override
            public void onFrame(byte[] gray, long timestampMs) {
                // 方块跟随 / 兜底起跳始终用 CV；姿态在看到人时接管起跳判定避免双计
                detector.process(gray, timestampMs);
                // Runs after every frame with that frame's timestamp, so ownership follows pose
                // visibility frame by frame.
                updateJumpOwnership(timestampMs);
            }

            @Override
            public void onError(final String message) {
                ui.post(new Runnable() {
                    @Override public void run() {
                        setStatus("摄像头提示：" + message);
                    }
                });
            }
        });

        // 姿态识别作为起跳判定主力；不可用时 onUnavailable 走降级
        poseJudge = new PoseJumpJudge();
        poseEngine = new PoseEngine(new PoseEngine.Callback() {
            @Override
            public void onPose(float[] landmarks, int numPeople, long frameTimestampMs) {
                // Frames with nobody in them leave lastPosePeopleAt unchanged, which lets
                // updateJumpOwnership later hand jumps back to CV.
                if (numPeople <= 0) return;
                lastPosePeopleAt = System.currentTimeMillis();
                List<PoseJumpJudge.Jump> jumps = poseJudge.update(landmarks, numPeople, frameTimestampMs);
                for (PoseJumpJudge.Jump j : jumps) {
                    // 归到最近的 CV 跟踪目标；归不上则忽略
                    int trackId = detector.nearestTrackId(j.nx, 0.3f);
                    // Only positive track ids are used, and any other result drops the pose jump.
                    if (trackId > 0) {
                        detector.externalJump(trackId, j.strength);
                    }
                }
            }

            @Override
            public void onUnavailable(final String reason) {
                // 姿态不可用：退回纯 CV 起跳
                ui.post(new Runnable() {
                    @Override public void run() {
                        // Turns CV jump detection back on and clears pose ownership so jumps keep
                        // firing without pose.
                        detector.setJumpEnabled(true);
                        poseOwnsJumps = false;
                        setStatus("已切换到轻量识别模式（" + reason + "）");
                    }
                });
            }
        });
        // Started once here, independent of play state, and stopped only in onDestroy.
        poseEngine.start(this);
        camera.setPoseSink(new CameraEngine.PoseFrameSink() {
            @Override
            public void onPoseFrame(Bitmap bitmap, long timestampMs) {
                poseEngine.submit(bitmap, timestampMs);
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                togglePlay();
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                togglePlay();
            }
        });
        findViewById(R.id.btn_calibrate).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Restores the same detection state as startPlay without touching the camera or
                // the music, so CV owns jumps until pose sees a person again.
                detector.reset();
                poseJudge.reset();
                lastPosePeopleAt = 0;
                poseOwnsJumps = false;
                detector.setJumpEnabled(true);
                statusView.setText("已校准：请让人站在摄像头画面中，然后开始跳");
            }
        });
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // finish leads through onPause and onDestroy, which stop the camera and release
                // the engines.
                finish();
            }
        });

        // 默认焦点落在「开始」上，确保遥控器按 OK 能直接对它生效
        startButton.post(new Runnable() {
            @Override public void run() {
                startButton.requestFocus();
            }
        });

        // 把「开始」按钮移到屏幕中央（相对 root 而非父布局）
        final View root = findViewById(android.R.id.content);
        // Waits for the first layout pass, when sizes and on-screen positions are known, then
        // removes itself.
        menu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                if (menuCentered) return;
                menuCentered = true;
                menu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int[] rootLoc = new int[2];
                int[] btnLoc = new int[2];
                root.getLocationOnScreen(rootLoc);
                startButton.getLocationOnScreen(btnLoc);
                float rootCenterY = rootLoc[1] + root.getHeight() / 2f;
                float btnCenterY = btnLoc[1] + startButton.getHeight() / 2f;
                // Shifts the whole menu by the gap between the two centers. Example: root top 0
                // and height 1080 give a center of 540; a button at top 700 with height 100 has
                // its center at 750, so the translation changes by -210.
                menu.setTranslationY(menu.getTranslationY() + (rootCenterY - btnCenterY));
            }
        });

        // 开始按钮呼吸脉冲
        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(startButton,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.045f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.045f));
        // 950 ms each way with REVERSE repeat, so one grow-and-shrink cycle takes 1.9 s.
        pulse.setDuration(950);
        pulse.setRepeatCount(ObjectAnimator.INFINITE);
        pulse.setRepeatMode(ObjectAnimator.REVERSE);
        pulse.start();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN toggles, and it is consumed so the focused start or pause button
        // doesn't also receive it and toggle a second time. A held key's repeats don't toggle;
        // focused calibrate or exit gets the key.
        if (event.getAction() == KeyEvent.ACTION_DOWN && !bottomBar.hasFocus()) {
            int code = event.getKeyCode();
            if (code == KeyEvent.KEYCODE_DPAD_CENTER
                    || code == KeyEvent.KEYCODE_ENTER
                    || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                if (event.getRepeatCount() == 0) togglePlay();
                return true;
            }
        }
        // Key-up events, other keys, and any key while calibrate or exit holds focus follow normal
        // dispatch.
        return super.dispatchKeyEvent(event);
    }

    private void setStatus(String text) {
        // Writes the same text to the menu's center message and to the in-game status line, so it
        // is visible whether or not the menu is shown.
        centerStatusView.setText(text);
        statusView.setText(text);
    }

    // 姿态是否接管起跳判定：姿态引擎就绪且最近在画面里看过人 → 接管；
    // 较长时间看不到人则把判定权交还 CV。
    private void updateJumpOwnership(long now) {
        // Without a ready pose engine, CV must own jumps. Ownership is switched back only once,
        // not on every frame.
        if (!poseEngine.isReady()) {
            if (poseOwnsJumps) {
                poseOwnsJumps = false;
                detector.setJumpEnabled(true);
            }
            return;
        }
        // Hysteresis between 800 ms and 1500 ms. Example: people last seen at 10000 and a frame at
        // 10900 gives a gap of 900, which is neither under 800 nor over 1500, so ownership stays
        // as it is.
        boolean seenRecently = (now - lastPosePeopleAt) < 800;
        if (seenRecently && !poseOwnsJumps) {
            poseOwnsJumps = true;
            detector.setJumpEnabled(false);
            Log.i("JumpPose", "jump owner = pose");
        } else if (!seenRecently && (now - lastPosePeopleAt) > 1500 && poseOwnsJumps) {
            poseOwnsJumps = false;
            detector.setJumpEnabled(true);
            Log.i("JumpPose", "jump owner = cv (pose sees nobody)");
        }
    }

    private void togglePlay() {
        if (playing) {
            // 暂停
            playing = false;
            // Pausing stops the camera and music but keeps the firework view rendering behind the
            // menu.
            camera.stop();
            audio.pauseMusic();
            renderer.setIntensity(0f, 0); // 平静时烟花稀疏
            menu.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            startButton.setText(R.string.btn_continue);
            setStatus("已暂停");
            // Posted so focus returns to the start button after the visibility changes, and the
            // remote's OK key lands on it.
            startButton.post(new Runnable() {
                @Override public void run() { startButton.requestFocus(); }
            });
        } else {
            // Without permission, a request is made and startPlay is left to
            // onRequestPermissionsResult.
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
                return;
            }
            startPlay();
        }
    }

    private void startPlay() {
        // Resets come before camera.start, so the first frames meet cleared detector and judge
        // state. CV owns jumps until pose reports a person.
        detector.reset();
        poseJudge.reset();
        lastPosePeopleAt = 0;
        poseOwnsJumps = false;
        detector.setJumpEnabled(true);   // 姿态未显示人时先由 CV 起跳，看到人后自动切回姿态
        renderer.startRendering();
        camera.start();
        audio.startMusic();
        playing = true;
        menu.setVisibility(View.GONE);
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        statsView.setText("人数 0/5");
        statusView.setText("站到画面里，跳一下召唤你的小兔");
        // Focus moves to the pause button so OK pauses while the menu is hidden.
        pauseButton.post(new Runnable() {
            @Override public void run() { pauseButton.requestFocus(); }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because only CAMERA is requested. A denial or an empty
        // result from a cancelled request leaves the menu showing the settings hint.
        if (requestCode == REQ_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startPlay();
        } else {
            setStatus("未获得摄像头权限：请在 设置 > 高级设置 > 应用 > 应用权限 中开启");
        }
    }

    private void updateStats(JumpDetector.Stats stats) {
        // 烟花密度由「跳跃节奏 + 人数」驱动
        renderer.setIntensity(stats.jumpsPerSecond, stats.players);
        renderer.setPlayers(stats.people);

        int candidates = stats.candidateCount();
        // Three cases: people detected but no player yet, nobody at all, and active players with
        // their rates.
        if (stats.players == 0 && candidates > 0) {
            statsView.setText(String.format("人数 0/5 · 已识别 %d 人", candidates));
            statusView.setText("站好跳一下，小兔就出现啦");
            return;
        }
        if (stats.players == 0) {
            statsView.setText("人数 0/5");
            statusView.setText("站到画面里，跳一下召唤你的小兔");
            return;
        }
        statsView.setText(String.format("人数 %d/5   跳跃 %.1f 次/秒   累计 %d 次",
                stats.players, stats.jumpsPerSecond, stats.totalJumps));
        statusView.setText(String.format("烟花 %.1f 个/秒 · 跳得越快越热闹", estimateFireworkRate(stats)));
    }

    /** 烟花密度随跳跃频率与人数略增（有上限）。 */
    private float estimateFireworkRate(JumpDetector.Stats stats) {
        // updateStats returns before calling this when there are no players, so the 0.25 case only
        // applies to other callers.
        if (stats.players <= 0) return 0.25f;
        // Each extra player adds 15 percent. Example: 3 players jumping 2 times a second gives a
        // bonus of 1.3, so 0.5 + 2 × 2.4 × 1.3 = 6.74, under the cap of 18.
        float groupBonus = 1f + (stats.players - 1) * 0.15f;
        return Math.min(18f, 0.5f + stats.jumpsPerSecond * 2.4f * groupBonus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!autoUpdateChecked) {
            autoUpdateChecked = true;
            updateChecker.checkSilently();
        }
        // Restarts only what onPause stopped; the menu state is left as it was.
        if (playing) {   // 回到前台：接着识别、放音乐
            camera.start();
            audio.startMusic();
        }
    }

    @Override
    protected void onPause() {
        // 退到后台（如按 Home）：关摄像头、停音乐
        if (playing) {
            // Camera and music run only while playing, so nothing needs stopping from the menu.
            camera.stop();
            audio.pauseMusic();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases everything onCreate started. poseEngine and the renderer live for the whole
        // activity, not only while playing.
        camera.stop();
        poseEngine.stop();
        renderer.stopRendering();
        audio.release();
        super.onDestroy();
    }
}
