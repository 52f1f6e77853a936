/*
 * Turns 160×120 grayscale frames into tracked people and counted jumps. process() compares each
 * frame with a learned background and splits the foreground columns into runs. Each run is matched
 * to the nearest unclaimed track by centre x and passed to judge(), a standing/air state machine
 * that calls countJump() on landing. Tracks, jump times and counters are shared with
 * externalJump(), nearestTrackId() and reset(), all synchronized on the detector. Every processed
 * frame ends with onPositions and onStats, and each jump also fires onJump with a fresh Stats
 * snapshot.
 */
package com.example.fireworkjumptv;

import java.util.ArrayList;
import java.util.List;

/**
 * CV 跟踪与起跳：背景只在没人处缓慢学习，前景按列切成人、按中心 x 跟踪（最多 5 人）；
 * 身体顶部明显高于站立基线再落回才算一跳，落地后冷却。
 */
public class JumpDetector {

    /** 帧尺寸 */
    public static final int W = 160, H = 120;

    /**
     * A pixel is foreground when it differs from the background by more than this many gray
     * levels.
     */
    private static final int FG_DIFF = 28;
    private static final int COL_MIN = 6;             // 一列至少这么多前景像素才算有人
    /**
     * Runs of person columns narrower than this are dropped as noise.
     */
    private static final int MIN_WIDTH = 5;
    /**
     * A run matches a track only if their centres are within 15% of the frame width.
     */
    private static final float MATCH_X = 0.15f;
    /**
     * A track not seen for longer than this is removed.
     */
    private static final long TTL_MS = 1200;
    /**
     * A jump starts when the body top rises more than 12% of the standing height above the
     * baseline. It ends when the top is back within 5%.
     */
    private static final float RISE = 0.12f, FALL = 0.05f;   // 相对身高：起跳 / 落地
    /**
     * Time in the air beyond MAX_AIR_MS is not counted as a jump. A new take-off needs COOLDOWN_MS
     * after the last landing.
     */
    private static final long MAX_AIR_MS = 1200, COOLDOWN_MS = 250;
    /**
     * The jump rate counts jumps within the last 3 seconds.
     */
    private static final long RATE_WINDOW_MS = 3000;

    public interface Listener {
        void onJump(JumpEvent jump, Stats stats);
        void onStats(Stats stats);
        void onPositions(PlayerBox[] people);
    }

    /** 归一化框；player=已跳过，否则是候选 */
    public static final class PlayerBox {
        public final int id;
        public final float left, top, right, bottom;
        public final boolean player;

        PlayerBox(int id, float left, float top, float right, float bottom, boolean player) {
            this.id = id; this.left = left; this.top = top;
            this.right = right; this.bottom = bottom; this.player = player;
        }
    }

    public static final class JumpEvent {
        public final int trackId;
        public final float nx, ny;     // 起跳位置（归一化）
        public final float strength;   // 1..3

        JumpEvent(int trackId, float nx, float ny, float strength) {
            this.trackId = trackId; this.nx = nx; this.ny = ny; this.strength = strength;
        }
    }

    /** 不可变快照 */
    public static final class Stats {
        public final float jumpsPerSecond;
        public final int players;
        public final PlayerBox[] people;
        public final int totalJumps;

        Stats(float jumpsPerSecond, int players, PlayerBox[] people, int totalJumps) {
            this.jumpsPerSecond = jumpsPerSecond; this.players = players;
            this.people = people; this.totalJumps = totalJumps;
        }

        public int candidateCount() {
            // Tracked people who have never jumped.
            return people.length - players;
        }
    }

    /**
     * x0 is inclusive and x1 is exclusive. top and bottom are the first and last body rows. A
     * baseTop below 0 means no standing baseline yet.
     */
    private static final class Track {
        int id;
        boolean player, air;
        long lastSeen, riseStart, lastJumpAt;
        int x0, x1, top, bottom;
        float baseTop, baseHeight, peak;

        float cx() {
            // Normalized centre. For example, a track with x0 = 20 and x1 = 36 gives 28/160 =
            // 0.175.
            return (x0 + x1) * 0.5f / W;
        }
    }

    private final Listener listener;
    private final List<Track> tracks = new ArrayList<>();
    private final List<Long> jumpTimes = new ArrayList<>();
    /**
     * Per-pixel background brightness. It stays null until the first frame, and reset() clears it.
     */
    private float[] background;
    private int nextId = 1;
    private int totalJumps;
    private boolean jumpEnabled = true;

    public JumpDetector(Listener listener) {
        this.listener = listener;
    }

    public synchronized void reset() {
        tracks.clear();
        jumpTimes.clear();
        background = null;
        nextId = 1;
        totalJumps = 0;
    }

    public synchronized void setJumpEnabled(boolean enabled) {
        jumpEnabled = enabled;
    }

    public synchronized void process(byte[] gray, long timestampMs) {
        if (gray == null || gray.length < W * H) return;
        boolean[] fg = new boolean[W * H];
        // The first frame becomes the background, so nothing in it is foreground.
        if (background == null) {
            background = new float[W * H];
            for (int i = 0; i < W * H; i++) background[i] = gray[i] & 0xFF;
        }
        int[] colCount = new int[W];
        for (int i = 0; i < W * H; i++) {
            float v = gray[i] & 0xFF;
            if (Math.abs(v - background[i]) > FG_DIFF) {
                fg[i] = true;
                colCount[i % W]++;
            } else {
                // Only non-foreground pixels update the background, each moving 5% toward the new
                // value, so a person standing still is not absorbed into it.
                background[i] += (v - background[i]) * 0.05f;   // 没人的地方缓慢学习
            }
        }

        // 按列切分成人
        List<Track> seen = new ArrayList<>();
        // Scans left to right for runs of columns with at least COL_MIN foreground pixels; each
        // run is treated as one person.
        int x = 0;
        while (x < W) {
            if (colCount[x] < COL_MIN) { x++; continue; }
            int x0 = x;
            while (x < W && colCount[x] >= COL_MIN) x++;
            // x has already moved past the narrow run, so continue goes on from there.
            if (x - x0 < MIN_WIDTH) continue;
            int top = -1, bottom = -1;
            for (int y = 0; y < H; y++) {
                int n = 0;
                for (int c = x0; c < x; c++) if (fg[y * W + c]) n++;
                // A row belongs to the body when at least two of the run's columns are foreground
                // there. top is the first such row and bottom the last.
                if (n >= 2) { if (top < 0) top = y; bottom = y; }
            }
            if (top < 0) continue;
            // Tracks already claimed in this frame are excluded, so two runs never update the same
            // track.
            Track t = nearest((x0 + x) * 0.5f / W, MATCH_X, seen);
            if (t == null) {
                // With 5 tracks, an unmatched run is ignored until a track expires.
                if (tracks.size() >= 5) continue;
                t = new Track();
                t.id = nextId++;
                // Marks the baseline as unset, so judge() records it on this first sighting.
                t.baseTop = -1;
                tracks.add(t);
            }
            seen.add(t);
            t.x0 = x0; t.x1 = x; t.top = top; t.bottom = bottom; t.lastSeen = timestampMs;
            judge(t, timestampMs);
        }
        // Iterates backwards so that removing a track does not skip the next one.
        for (int i = tracks.size() - 1; i >= 0; i--) {
            if (timestampMs - tracks.get(i).lastSeen > TTL_MS) tracks.remove(i);
        }

        Stats stats = stats(timestampMs);
        listener.onPositions(stats.people);
        listener.onStats(stats);
    }

    private Track nearest(float nx, float maxDx, List<Track> taken) {
        // maxDx shrinks to the best distance found so far, so the closest unclaimed track wins. On
        // a tie, the earlier track is kept.
        Track best = null;
        for (Track t : tracks) {
            float d = Math.abs(t.cx() - nx);
            if (d <= maxDx && !taken.contains(t)) { maxDx = d; best = t; }
        }
        return best;
    }

    // 站立 → 空中 → 落回基线，落地计一跳
    private void judge(Track t, long now) {
        // The first sighting, or the first after a reset baseline, only records the standing top
        // and height.
        if (t.baseTop < 0) {
            t.baseTop = t.top;
            t.baseHeight = Math.max(1, t.bottom - t.top);
            return;
        }
        // A positive lift means the body top is higher than the baseline. For example, baseTop 50,
        // top 38 and baseHeight 59 give 12/59 ≈ 0.20, which is above RISE.
        float lift = (t.baseTop - t.top) / t.baseHeight;
        if (!t.air) {
            if (Math.abs(lift) < FALL) {                  // 站稳时基线缓慢跟随
                // While standing still, the baseline moves 10% of the way toward the current
                // measurement on each frame.
                t.baseTop += (t.top - t.baseTop) * 0.1f;
                t.baseHeight += (Math.max(1, t.bottom - t.top) - t.baseHeight) * 0.1f;
            }
            // The cooldown is measured from the last landing or air timeout, not from take-off.
            if (lift > RISE && now - t.lastJumpAt >= COOLDOWN_MS) {
                t.air = true; t.peak = lift; t.riseStart = now;
            }
        } else {
            if (lift > t.peak) t.peak = lift;
            if (lift < FALL) {
                t.air = false; t.lastJumpAt = now;
                // Landing always sets lastJumpAt, but a jump is counted only when enabled.
                // Strength is 1 + 4×peak, capped at 3. For example, a peak of 0.24 gives about
                // 1.95, and a peak of 0.5 or more gives 3.
                if (jumpEnabled) countJump(t, Math.min(3f, 1f + t.peak * 4f), now);
            } else if (now - t.riseStart > MAX_AIR_MS) {  // 当作换了站位
                // Clearing baseTop makes the next frame take the current top as the new standing
                // baseline, and no jump is counted.
                t.air = false; t.lastJumpAt = now; t.baseTop = -1;
            }
        }
    }

    public synchronized void externalJump(int trackId, float strength) {
        for (Track t : tracks) {
            if (t.id == trackId) {
                // Counts at the track's last sighting time, and ignores jumpEnabled. An unknown id
                // does nothing.
                countJump(t, strength, t.lastSeen);
                return;
            }
        }
    }

    /** 没有则 0 */
    public synchronized int nearestTrackId(float nx, float maxDx) {
        // An empty taken list lets every track be considered.
        Track t = nearest(nx, maxDx, new ArrayList<Track>());
        return t == null ? 0 : t.id;
    }

    private void countJump(Track t, float strength, long now) {
        t.player = true;
        totalJumps++;
        jumpTimes.add(now);
        // ny is the body's bottom row as a fraction of the frame height.
        listener.onJump(new JumpEvent(t.id, t.cx(), (float) t.bottom / H, strength), stats(now));
    }

    private Stats stats(long now) {
        while (!jumpTimes.isEmpty() && now - jumpTimes.get(0) > RATE_WINDOW_MS) jumpTimes.remove(0);
        int players = 0;
        PlayerBox[] people = new PlayerBox[tracks.size()];
        for (int i = 0; i < people.length; i++) {
            Track t = tracks.get(i);
            if (t.player) players++;
            // right uses the exclusive x1 and bottom adds 1, so a box covers every body pixel.
            people[i] = new PlayerBox(t.id, (float) t.x0 / W, (float) t.top / H,
                    (float) t.x1 / W, (float) (t.bottom + 1) / H, t.player);
        }
        // Jumps in the window divided by 3 s. For example, one recent jump gives 0.33 a second.
        return new Stats(jumpTimes.size() * 1000f / RATE_WINDOW_MS, players, people, totalJumps);
    }
}
