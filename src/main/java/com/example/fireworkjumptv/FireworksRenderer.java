/*
 * A custom view that runs its own animation loop: a tick posted with postOnAnimation advances the
 * particles by the elapsed time and redraws, until stopRendering(). Rockets are launched on a
 * steady schedule set by setIntensity() and also directly by jump(). Each rocket rises to a random
 * height, turns into a burst of sparks that fall under gravity and fade, and triggers the
 * AudioEngine boom. onDraw paints the particles first, then the player boxes, which setPlayers()
 * swaps in under the view's lock.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** 全屏烟花（火箭升空炸成火花，下落淡出，随跳跃节奏与人数变密）+ 每个人的标记。 */
public class FireworksRenderer extends View {

    /**
     * Palette shared by rockets and player markers; a player's colour is picked by id modulo its
     * length.
     */
    private static final int[] COLORS = {
            0xFFFF5252, 0xFFFFD740, 0xFF69F0AE, 0xFF40C4FF, 0xFFE040FB, 0xFFFF9100};

    /**
     * For a rocket, burstY is the screen y where it explodes and life stays 1. For a spark, life
     * fades to 0, and size is the rocket's strength, which sets the drawn radius.
     */
    static final class Particle {
        float x, y, vx, vy, life = 1f, size, burstY;
        int color;
        boolean rocket;
    }

    final List<Particle> particles = new ArrayList<>();
    JumpDetector.PlayerBox[] players = new JumpDetector.PlayerBox[0];
    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AudioEngine audio;
    private boolean rendering;
    private float rate = 0.25f;
    /**
     * Fractional rockets owed to the schedule; whenever it reaches 1, a rocket is launched.
     */
    private float launchDebt = 1f;   // 一打开就先放一发
    private long lastTick;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!rendering) return;
            long now = SystemClock.uptimeMillis();
            // The first tick assumes 16 ms, and later gaps are capped at 50 ms, so a stalled frame
            // cannot make particles jump far.
            float dt = lastTick == 0 ? 0.016f : Math.min(0.05f, (now - lastTick) / 1000f);
            lastTick = now;
            step(dt);
            invalidate();
            // Re-posts itself every frame, and stops once rendering is false.
            postOnAnimation(this);
        }
    };

    public FireworksRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAudio(AudioEngine audio) {
        this.audio = audio;
    }

    /** 每秒烟花数，与 MainActivity 提示给用户的一致 */
    public void setIntensity(float jumpsPerSecond, int players) {
        // With no players, the rate is 0.25 rockets a second. For example, 1 jump/s with 2 players
        // gives 0.5 + 1×2.4×1.15 = 3.26 a second, and the rate is capped at 18.
        rate = players <= 0 ? 0.25f
                : Math.min(18f, 0.5f + jumpsPerSecond * 2.4f * (1f + (players - 1) * 0.15f));
    }

    public void startRendering() {
        if (rendering) return;
        rendering = true;
        // Resetting lastTick makes the first tick after a restart use 16 ms instead of the whole
        // paused time.
        lastTick = 0;
        postOnAnimation(tick);
    }

    public void stopRendering() {
        rendering = false;
        removeCallbacks(tick);
    }

    public void jump(JumpDetector.JumpEvent jump, JumpDetector.Stats stats) {
        // Only the jump's x position and strength are used; stats is ignored here.
        launch(jump.nx, jump.strength);
    }

    public synchronized void setPlayers(JumpDetector.PlayerBox[] people) {
        players = people == null ? new JumpDetector.PlayerBox[0] : people;
    }

    /**
     * Places a rocket at the bottom edge, nx across the width, and makes it rise at 0.9–1.2 view
     * heights a second. It bursts between 15% and 45% of the height from the top.
     */
    private void launch(float nx, float strength) {
        int h = getHeight();
        Particle p = new Particle();
        p.rocket = true;
        p.x = nx * getWidth();
        p.y = h;
        p.vy = -h * (0.9f + random.nextFloat() * 0.3f);
        p.burstY = h * (0.15f + random.nextFloat() * 0.3f);
        p.size = strength;
        p.color = COLORS[random.nextInt(COLORS.length)];
        particles.add(p);
    }

    private void step(float dt) {
        int h = getHeight();
        // Before layout the height is 0, so nothing is launched or moved.
        if (h == 0) return;
        launchDebt += rate * dt;
        // A while loop, because a large dt at a high rate could owe more than one rocket. At the
        // 50 ms cap and rate 18, 0.9 is added each tick.
        while (launchDebt >= 1f) {
            launchDebt -= 1f;
            launch(0.1f + random.nextFloat() * 0.8f, 1f + random.nextFloat());
        }
        // New sparks go into a separate list, so the reverse loop's indexes stay valid and sparks
        // do not move until the next tick.
        List<Particle> sparks = new ArrayList<>();
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle p = particles.get(i);
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            if (p.rocket) {
                // Screen y grows downward, so the rocket keeps rising while it is still below
                // burstY.
                if (p.y > p.burstY) continue;
                particles.remove(i);        // 到顶：炸开
                // A rocket of size 1 gives 30 sparks and one of size 3 gives 90. Scheduled rockets
                // have a size between 1 and 2.
                int n = (int) (30 * p.size);
                for (int k = 0; k < n; k++) {
                    Particle s = new Particle();
                    double a = random.nextDouble() * Math.PI * 2;
                    // Spark speed is 5%–17% of the view height per second, scaled by the rocket
                    // size, in a random direction.
                    float v = h * p.size * (0.05f + random.nextFloat() * 0.12f);
                    s.x = p.x; s.y = p.y;
                    s.vx = (float) Math.cos(a) * v;
                    s.vy = (float) Math.sin(a) * v;
                    s.size = p.size;
                    s.color = p.color;
                    sparks.add(s);
                }
                if (audio != null) audio.boom(p.size);
            } else {
                // Gravity is 0.3 view heights per second squared.
                p.vy += h * 0.3f * dt;       // 重力
                // Life falls by 0.8 a second, so a spark lasts at most 1.25 s unless it leaves the
                // bottom of the view first.
                p.life -= dt * 0.8f;
                if (p.life <= 0f || p.y > h) particles.remove(i);
            }
        }
        particles.addAll(sparks);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float dp = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
        for (Particle p : particles) {
            paint.setColor(p.color);
            // Alpha follows life; rockets keep life 1 and are drawn fully opaque.
            paint.setAlpha((int) (255 * Math.max(0f, p.life)));
            canvas.drawCircle(p.x, p.y, (p.rocket ? 3f : 1.5f + p.size) * dp, paint);
        }
        JumpDetector.PlayerBox[] people;
        // Copies the array reference under the same lock as setPlayers(), then draws without
        // holding the lock.
        synchronized (this) {
            people = players;
        }
        int w = getWidth(), h = getHeight();
        paint.setTextSize(18 * dp);
        for (JumpDetector.PlayerBox b : people) {
            // Box coordinates are normalized 0..1, so they are scaled to the view's pixel size.
            float l = b.left * w, t = b.top * h, r = b.right * w, bottom = b.bottom * h;
            if (b.player) {
                // 小兔占位：实心圆 + 编号
                float cx = (l + r) / 2f, rad = Math.max(16 * dp, (r - l) / 2f);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(COLORS[b.id % COLORS.length]);
                canvas.drawCircle(cx, t + rad, rad, paint);
                paint.setColor(0xFF000000);
                // The 6 dp offset moves the id text down to roughly centre it vertically in the
                // circle.
                canvas.drawText(String.valueOf(b.id), cx, t + rad + 6 * dp, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2 * dp);
                paint.setColor(0xCCFFFFFF);
                canvas.drawRect(l, t, r, bottom, paint);
            }
        }
    }
}
