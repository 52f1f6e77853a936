/*
 * Turns per-frame pose landmarks for several people into discrete jump events, at most one per
 * physical jump. For each visible person, update takes the hip, shoulder, nose and ankle points
 * and matches the person to one of at most five tracking slots by horizontal hip position. It then
 * runs that slot's grounded/airborne state machine against baselines measured in torso lengths.
 * Slots carry all state between frames and expire after 3.5 s unseen. The public methods are
 * synchronized, so reset and update never interleave.
 */
package com.example.fireworkjumptv;

import java.util.ArrayList;
import java.util.List;

/**
 * 起跳判定主力：基于「起跳 → 落地 → 滞空」的身体垂直状态机，而非糊时间窗口。
 *
 * 核心目标：人在镜头里明显跳动时，每次起跳触发恰好 1 次，不漏跳 / 不双计。
 * 三级防护：
 *   L1 状态机：须先落地(基线) → 起跳(rising 越阈值+鼻子同步) → 空中(峰值) → 落地(下落回基线)
 *      才算一跳。缺「落地」就绝不会给下一跳开闸。
 *   L2 冷却：落地后固定冷却，杜绝落地反弹/抖动二次触发。
 *   L3 去重：每人按横向位置跟踪到固定槽位编号。
 */
public class PoseJumpJudge {

    /**
     * Landmark indices. Each landmark takes four floats (x, y, z, visibility) at base + index*4,
     * and y grows downward, so a smaller y is higher in the frame.
     */
    public static final int NOSE = 0;
    public static final int L_SHOULDER = 11, R_SHOULDER = 12;
    public static final int L_HIP = 23, R_HIP = 24;
    public static final int L_ANKLE = 27, R_ANKLE = 28;
    /**
     * Visibility threshold for the body check and for deciding whether the ankles can be used.
     */
    private static final float VIS_MIN = 0.45f;

    // 每人一个跟踪槽位（编号 1-5 轮流分配）；超过 SLOT_TTL_MS 未见即过期。
    private static final long SLOT_TTL_MS = 3500;
    // 人体横向走动时该格仍是同一人（中心距阈值，归一化坐标）
    private static final float SLOT_MATCH_X = 0.20f;

    // 起跳判定阈值（相对躯干长度）
    private static final float RISE_START = 0.16f;
    /**
     * RISE_START opens the airborne state, but a jump is only emitted if the peak reaches the
     * higher RISE_MIN. A rise peaking between 0.16 and 0.19 lands with no jump yet still starts
     * the cooldown.
     */
    private static final float RISE_MIN = 0.19f;
    // 鼻子也要跟着上升，避免弯腰等动作让脚踝伪影上来误触发
    private static final float NOSE_MIN = 0.06f;
    private static final long MIN_AIR_MS = 140;               // 防误触发
    private static final long MAX_AIR_MS = 1150;              // 超久仍算落地复位
    private static final long COOLDOWN_MS = 300;              // 落地后 300ms 内不触发二次
    // 落地判定（回到基线附近）
    private static final float FALL_END = 0.06f;
    // 身体尺度离基线差距超此比例视为拉近/拉远镜头，不触发起跳并重置基线
    private static final float SCALE_TOL = 0.18f;

    /**
     * Per-person tracking state. slotFor creates it uninitialised, and rebase fills its baselines
     * on the first frame.
     */
    private static final class Slot {
        int id;
        boolean inited;
        int state;            // 0 idle, 1 air
        long riseStart;
        /**
         * Time of the last match. A value equal to the current frame time marks the slot as
         * already taken in that frame.
         */
        long lastSeen;
        /**
         * Landing or stuck-reset time, used for the cooldown check.
         */
        long lastJumpAt;
        float x, y;           // 髋部中心（用于跨帧匹配同一格上的人）
        float baseHip;        // 稳定状态基线（静止时缓慢跟随）
        float baseNose;       // 防弯腰误判：站姿 nose_y 基线
        float baseTorso;      // 防拉近镜头误判：肩髋距离基线
        float baseAnkle;      // 优先估算脚离地高度
        float peak;           // 当前上升过程峰值抬起量
    }

    public static final class Jump {
        public final int slot;

        public final float nx, ny;     // 起跳点（归一化；髋部中心）
        public final float strength;   // 1..3，峰值越高越大
        public final float rise;       // 相对基线的抬起量（诊断 / 日志用）
        public final boolean usedFeet; // true=脚踝监督，false=髋部兜底

        Jump(int slot, float nx, float ny, float strength, float rise, boolean usedFeet) {
            this.slot = slot; this.nx = nx; this.ny = ny;
            this.strength = strength; this.rise = rise; this.usedFeet = usedFeet;
        }
    }

    private final List<Slot> slots = new ArrayList<>();
    /**
     * Next id to hand out; slotFor wraps it from 5 back to 1.
     */
    private int nextId = 1;

    public synchronized void reset() {
        slots.clear();
        nextId = 1;
    }

    /**
     * Counts every live slot, including ones seen only once and not yet initialised.
     */
    public synchronized int trackedCount() {
        return slots.size();
    }

    /**
     * 喂入一帧姿态关键点，返回本帧新触发的起跳（一跳最多一条）。
     *
     * @param flat       n*132 关键点（每人 33×[x,y,z,vis]，归一化）
     * @param num        人数
     * @param nowMs      帧时间
     */
    public synchronized List<Jump> update(float[] flat, int num, long nowMs) {
        // A fresh list on each call; it stays empty when no jump landed in this frame.
        List<Jump> out = new ArrayList<>();
        // With no people, only expiry runs, so old slots still age out.
        if (flat == null || num <= 0) {
            expire(nowMs);
            return out;
        }

        int seen = 0;
        for (int p = 0; p < num; p++) {
            // 每人 33 个关键点 × 4 个分量 = 132
            int base = p * 132;
            // Stops at the first person whose 132 floats don't fit in the array.
            if (base + 132 > flat.length) break;
            if (!bodyVisible(flat, base)) continue;      // 遮挡/断肢：宁漏不错判

            float hx = (flat[base + L_HIP * 4] + flat[base + R_HIP * 4]) * 0.5f;
            float hy = (flat[base + L_HIP * 4 + 1] + flat[base + R_HIP * 4 + 1]) * 0.5f;
            float noseY = flat[base + NOSE * 4 + 1];
            float ankleY = (flat[base + L_ANKLE * 4 + 1] + flat[base + R_ANKLE * 4 + 1]) * 0.5f;
            float ankleVis = Math.min(flat[base + L_ANKLE * 4 + 3], flat[base + R_ANKLE * 4 + 3]);
            float shx = (flat[base + L_SHOULDER * 4] + flat[base + R_SHOULDER * 4]) * 0.5f;
            float shy = (flat[base + L_SHOULDER * 4 + 1] + flat[base + R_SHOULDER * 4 + 1]) * 0.5f;
            // Shoulder-center to hip-center distance. Every threshold below is divided by it, so
            // 0.16 means 16 percent of torso length whatever the person's size on screen.
            float torso = (float) Math.hypot(shx - hx, shy - hy);
            if (torso < 0.03f) continue;                 // 人太小（离镜头太远），跳过

            seen++;
            Slot s = slotFor(hx, hy, nowMs);
            if (s == null) continue;
            // A slot's first frame only records baselines, and detection starts on the next frame.
            if (!s.inited) { rebase(s, hy, noseY, ankleY, torso); s.inited = true; continue; }

            // 身体尺度对不上（拉近/拉远镜头）：不触发，并重置基线，防把镜头推近当起跳
            float scaleRel = torso / s.baseTorso - 1.0f;
            // Example: baseTorso 0.20 and torso 0.25 give 0.25, above 0.18, so baselines are reset
            // and any airborne state is dropped.
            if (Math.abs(scaleRel) > SCALE_TOL) {
                rebase(s, hy, noseY, ankleY, torso);
                s.state = 0;
                continue;
            }

            // 优先用脚离地高度判断起跳，避免髋部因为弯腰/下蹲造成误算。
            // 脚踝不可见时才退回髋部兜底。
            boolean ankleUsable = ankleVis > VIS_MIN && ankleY < 0.985f;
            // Positive values mean the point is above its baseline. Example: baseAnkle 0.90,
            // ankleY 0.84 and torso 0.25 give liftAnkle 0.24, past RISE_START.
            float lift = (s.baseHip - hy) / torso;
            float liftAnkle = (s.baseAnkle - ankleY) / torso;
            float riseSignal = ankleUsable ? liftAnkle : lift;
            float riseNose = (s.baseNose - noseY) / torso;

            if (s.state == 0) {
                // 落地稳定态：允许基线慢慢跟踪站立位置
                boolean grounded = Math.abs(riseSignal) < 0.07f && Math.abs(lift) < 0.10f;
                // Baselines follow only near the ground, closing 8 percent of the gap per frame (6
                // percent for torso). Slow drift in stance is absorbed while a jump is not.
                if (grounded) {
                    s.baseHip += (hy - s.baseHip) * 0.08f;
                    s.baseNose += (noseY - s.baseNose) * 0.08f;
                    s.baseAnkle += (ankleY - s.baseAnkle) * 0.08f;
                    s.baseTorso += (torso - s.baseTorso) * 0.06f;
                }
                // 起跳：抬起信号与鼻子上升都须越过阈值，且已过冷却
                boolean jumpLift = riseSignal > RISE_START && riseNose > NOSE_MIN;
                // The cooldown counts from lastJumpAt, so a bounce within 300 ms of landing can't
                // open a new rise.
                if (jumpLift && (nowMs - s.lastJumpAt) >= COOLDOWN_MS) {
                    s.state = 1; s.peak = riseSignal; s.riseStart = nowMs;
                }
            } else {                                      // state == 1: 空中
                // The peak only grows while airborne; rebase resets it to 0.
                if (riseSignal > s.peak) s.peak = riseSignal;
                long air = nowMs - s.riseStart;
                // 落地：回到基线附近 + 满足最短滞空
                boolean landed = riseSignal < FALL_END && air >= MIN_AIR_MS;
                if (landed) {
                    if (s.peak >= RISE_MIN) {
                        // 强度：峰值越高越大，夹在约 1..3
                        float strength = Math.min(2.0f, s.peak * 2.6f) + 1.0f;
                        // Example: a peak of 0.3 gives min(2, 0.78) + 1 = 1.78. A peak of about
                        // 0.77 or more caps at 3, and the lowest possible value, at RISE_MIN, is
                        // about 1.49.
                        out.add(new Jump(s.id, hx, hy, strength, s.peak, ankleUsable));
                    }
                    s.state = 0; s.lastJumpAt = nowMs;
                    // Rebasing on landing makes the next jump measure from where this one landed.
                    rebase(s, hy, noseY, ankleY, torso);
                } else if (air > MAX_AIR_MS) {            // 久未落地按卡住处理，复位防永久空中
                    // A stuck rise also sets lastJumpAt, so the cooldown applies after the reset
                    // too.
                    s.state = 0; s.lastJumpAt = nowMs;
                    rebase(s, hy, noseY, ankleY, torso);
                }
            }
        }

        expire(nowMs);
        return out;
    }

    /**
     * Sets all four baselines to the current frame and clears the peak.
     */
    private static void rebase(Slot s, float hy, float noseY, float ankleY, float torso) {
        s.baseHip = hy;
        s.baseNose = noseY;
        s.baseAnkle = ankleY;
        s.baseTorso = torso;
        s.peak = 0f;
    }

    /**
     * Needs nose, both shoulders and both hips above VIS_MIN; the ankles are optional and are
     * checked later in update.
     */
    private boolean bodyVisible(float[] f, int base) {
        float hipVis = Math.min(f[base + L_HIP * 4 + 3], f[base + R_HIP * 4 + 3]);
        float shVis = Math.min(f[base + L_SHOULDER * 4 + 3], f[base + R_SHOULDER * 4 + 3]);
        float noseVis = f[base + NOSE * 4 + 3];
        return hipVis > VIS_MIN && shVis > VIS_MIN && noseVis > VIS_MIN;
    }

    /**
     * Matches on horizontal distance only, under 0.20, ignoring expired slots and those taken in
     * this frame. With 5 slots full, the slot seen longest ago is replaced, and ids cycle 1 to 5,
     * skipping ids in use.
     */
    private Slot slotFor(float hx, float hy, long now) {
        // 找最近的跟踪格（位置足够近且未过期）
        Slot best = null;
        float bestD = Float.MAX_VALUE;
        for (Slot s : slots) {
            if (now - s.lastSeen > SLOT_TTL_MS || s.lastSeen == now) continue;
            float d = Math.abs(s.x - hx);                     // 横向对齐：同一躯干左右移动
            if (d < bestD && d < SLOT_MATCH_X) { bestD = d; best = s; }
        }
        if (best == null) {
            // 新格：没空位就替换最久未见的，编号轮询 1..5
            if (slots.size() >= 5) {
                // The first slot seeds the search, and the loop keeps the one with the smallest
                // lastSeen.
                Slot oldest = slots.get(0);
                for (Slot s : slots) if (s.lastSeen < oldest.lastSeen) oldest = s;
                slots.remove(oldest);
            }
            best = new Slot();
            boolean held;
            // At most four slots remain here, so some id in 1..5 is free and the loop ends.
            // Example: with ids 1 and 2 held and nextId at 2, id 2 is skipped and 3 is assigned.
            do {
                if (nextId > 5) nextId = 1;                   // 从 1 重新轮询，范围限定 1-5
                best.id = nextId++;
                held = false;
                for (Slot s : slots) if (s.id == best.id) held = true;
            } while (held);
            best.inited = false;
            slots.add(best);
        }
        // Setting lastSeen to now keeps the slot alive and also keeps later people in the same
        // frame from matching it.
        best.x = hx; best.y = hy; best.lastSeen = now;
        return best;
    }

    private void expire(long now) {
        // Walks backwards so that removing an index doesn't skip the next slot.
        for (int i = slots.size() - 1; i >= 0; i--) {
            if (now - slots.get(i).lastSeen > SLOT_TTL_MS) slots.remove(i);
        }
    }
}
