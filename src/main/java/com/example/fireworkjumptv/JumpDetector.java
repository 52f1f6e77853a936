package com.example.fireworkjumptv;

import java.util.ArrayList;
import java.util.List;

/**
 * CV 兜底：在小尺寸灰度帧上做前景分割、多人跟踪与起跳判定。
 *
 * 背景模型只在没人的地方缓慢学习；前景按列切成一个个人，按中心 x 跨帧跟踪（最多 5 人）。
 * 起跳：身体顶部明显高于站立基线，再落回基线才算一跳；落地后冷却，一次弧线只计一次。
 */
public class JumpDetector {

    /** 帧尺寸：CameraEngine 把预览缩放到这个大小 */
    public static final int W = 160, H = 120;

    private static final int MAX_PEOPLE = 5;
    private static final int FG_DIFF = 28;            // 与背景差值超过即为前景
    private static final int COL_MIN = 6;             // 一列至少这么多前景像素才算有人
    private static final int MIN_WIDTH = 5;           // 太窄的列段当噪声
    private static final float MATCH_X = 0.15f;       // 跨帧匹配同一人的中心距（归一化）
    private static final long TRACK_TTL_MS = 1200;
    private static final float RISE = 0.12f;         // 顶部抬起超过身高的这个比例 → 起跳
    private static final float FALL = 0.05f;         // 回到基线附近 → 落地
    private static final long MAX_AIR_MS = 1200;
    private static final long COOLDOWN_MS = 250;
    private static final long RATE_WINDOW_MS = 3000;
    private static final long STATS_EVERY_MS = 250;

    public interface Listener {
        void onJump(JumpEvent jump, Stats stats);
        void onStats(Stats stats);
        void onPositions(PlayerBox[] people);
    }

    /** 一个被跟踪的人（归一化框）；player=已跳过，否则是候选 */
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
            return people.length - players;
        }
    }

    private static final class Track {
        int id;
        boolean player;
        boolean air;
        long lastSeen, riseStart, lastJumpAt;
        int x0, x1, top, bottom;
        float baseTop, baseHeight, peak;
    }

    private final Listener listener;
    private final List<Track> tracks = new ArrayList<>();
    private final List<Long> jumpTimes = new ArrayList<>();
    private float[] background;
    private int nextId = 1;
    private int totalJumps;
    private boolean jumpEnabled = true;
    private long lastStatsAt;
    private String lastStatsKey = "";

    public JumpDetector(Listener listener) {
        this.listener = listener;
    }

    public synchronized void reset() {
        tracks.clear();
        jumpTimes.clear();
        background = null;
        nextId = 1;
        totalJumps = 0;
        lastStatsKey = "";
    }

    public synchronized void setJumpEnabled(boolean enabled) {
        jumpEnabled = enabled;
    }

    /** 喂入一帧 W×H 灰度图 */
    public synchronized void process(byte[] gray, long timestampMs) {
        if (gray == null || gray.length < W * H) return;
        boolean[] fg = new boolean[W * H];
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
                background[i] += (v - background[i]) * 0.05f;   // 没人的地方缓慢学习
            }
        }

        // 按列切分成人，逐个跟踪
        List<Track> seen = new ArrayList<>();
        int x = 0;
        while (x < W) {
            if (colCount[x] < COL_MIN) { x++; continue; }
            int x0 = x;
            while (x < W && colCount[x] >= COL_MIN) x++;
            if (x - x0 < MIN_WIDTH) continue;
            int top = -1, bottom = -1;
            for (int y = 0; y < H; y++) {
                int n = 0;
                for (int c = x0; c < x; c++) if (fg[y * W + c]) n++;
                if (n >= 2) { if (top < 0) top = y; bottom = y; }
            }
            if (top < 0) continue;
            Track t = match((x0 + x) * 0.5f / W, seen);
            if (t == null) continue;
            seen.add(t);
            t.x0 = x0; t.x1 = x; t.top = top; t.bottom = bottom; t.lastSeen = timestampMs;
            judge(t, timestampMs);
        }
        for (int i = tracks.size() - 1; i >= 0; i--) {
            if (timestampMs - tracks.get(i).lastSeen > TRACK_TTL_MS) tracks.remove(i);
        }

        listener.onPositions(boxes());
        Stats stats = stats(timestampMs);
        String key = stats.players + "/" + stats.people.length + "/" + totalJumps;
        if (!key.equals(lastStatsKey) || timestampMs - lastStatsAt >= STATS_EVERY_MS) {
            lastStatsKey = key;
            lastStatsAt = timestampMs;
            listener.onStats(stats);
        }
    }

    private Track match(float cx, List<Track> taken) {
        Track best = null;
        float bestD = MATCH_X;
        for (Track t : tracks) {
            float d = Math.abs((t.x0 + t.x1) * 0.5f / W - cx);
            if (d < bestD && !taken.contains(t)) { bestD = d; best = t; }
        }
        if (best == null && tracks.size() < MAX_PEOPLE) {
            best = new Track();
            best.id = nextId++;
            best.baseTop = -1;
            tracks.add(best);
        }
        return best;
    }

    // 起跳状态机：站立 → 空中（顶部抬起）→ 落回基线，落地时计一跳
    private void judge(Track t, long now) {
        if (t.baseTop < 0) {
            t.baseTop = t.top;
            t.baseHeight = Math.max(1, t.bottom - t.top);
            return;
        }
        float lift = (t.baseTop - t.top) / t.baseHeight;
        if (!t.air) {
            if (Math.abs(lift) < FALL) {                  // 站稳时基线缓慢跟随
                t.baseTop += (t.top - t.baseTop) * 0.1f;
                t.baseHeight += (Math.max(1, t.bottom - t.top) - t.baseHeight) * 0.1f;
            }
            if (lift > RISE && now - t.lastJumpAt >= COOLDOWN_MS) {
                t.air = true; t.peak = lift; t.riseStart = now;
            }
        } else {
            if (lift > t.peak) t.peak = lift;
            if (lift < FALL) {
                t.air = false; t.lastJumpAt = now;
                if (jumpEnabled) countJump(t, Math.min(3f, 1f + t.peak * 4f), now);
            } else if (now - t.riseStart > MAX_AIR_MS) {  // 久未落地：当作换了站位，重设基线
                t.air = false; t.lastJumpAt = now; t.baseTop = -1;
            }
        }
    }

    /** 姿态识别到的起跳，按该跟踪目标计一跳 */
    public synchronized void externalJump(int trackId, float strength) {
        for (Track t : tracks) {
            if (t.id == trackId) {
                countJump(t, strength, t.lastSeen);
                return;
            }
        }
    }

    /** 中心 x 离 nx 最近（且在 maxDx 内）的跟踪编号，没有则 0 */
    public synchronized int nearestTrackId(float nx, float maxDx) {
        int id = 0;
        float bestD = maxDx;
        for (Track t : tracks) {
            float d = Math.abs((t.x0 + t.x1) * 0.5f / W - nx);
            if (d <= bestD) { bestD = d; id = t.id; }
        }
        return id;
    }

    private void countJump(Track t, float strength, long now) {
        t.player = true;
        totalJumps++;
        jumpTimes.add(now);
        JumpEvent e = new JumpEvent(t.id, (t.x0 + t.x1) * 0.5f / W, (float) t.bottom / H, strength);
        listener.onJump(e, stats(now));
    }

    private PlayerBox[] boxes() {
        PlayerBox[] out = new PlayerBox[tracks.size()];
        for (int i = 0; i < out.length; i++) {
            Track t = tracks.get(i);
            out[i] = new PlayerBox(t.id, (float) t.x0 / W, (float) t.top / H,
                    (float) t.x1 / W, (float) (t.bottom + 1) / H, t.player);
        }
        return out;
    }

    private Stats stats(long now) {
        while (!jumpTimes.isEmpty() && now - jumpTimes.get(0) > RATE_WINDOW_MS) jumpTimes.remove(0);
        int players = 0;
        for (Track t : tracks) if (t.player) players++;
        return new Stats(jumpTimes.size() * 1000f / RATE_WINDOW_MS, players, boxes(), totalJumps);
    }
}
