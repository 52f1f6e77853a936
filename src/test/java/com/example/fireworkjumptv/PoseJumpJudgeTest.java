/*
 * Drives PoseJumpJudge with synthetic frames and counts the Jump objects that update returns.
 * person builds one 132-float record, 33 landmarks of four floats with x at i*4 and y at i*4+1,
 * and places seven joints around the hip centre. run feeds one such frame per y value, 100 ms
 * apart, to a judge that keeps its state across calls.
 */
package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PoseJumpJudgeTest {

    // (x, y) 为髋部中心，躯干长 0.2×scale
    static float[] person(float x, float y, float scale, float noseLift) {
        float[] f = new float[132];
        Arrays.fill(f, 0.9f);
        set(f, PoseJumpJudge.NOSE, x, y - 0.3f * scale - noseLift);
        set(f, PoseJumpJudge.L_SHOULDER, x - 0.05f, y - 0.2f * scale);
        set(f, PoseJumpJudge.R_SHOULDER, x + 0.05f, y - 0.2f * scale);
        set(f, PoseJumpJudge.L_HIP, x - 0.04f, y);
        set(f, PoseJumpJudge.R_HIP, x + 0.04f, y);
        set(f, PoseJumpJudge.L_ANKLE, x - 0.04f, y + 0.35f * scale);
        set(f, PoseJumpJudge.R_ANKLE, x + 0.04f, y + 0.35f * scale);
        return f;
    }

    private static void set(float[] f, int i, float x, float y) {
        f[i * 4] = x;
        f[i * 4 + 1] = y;
    }

    // 每个 y 一帧，间隔 100ms
    private static int run(PoseJumpJudge judge, long t0, float scale, float noseLift, float... ys) {
        int jumps = 0;
        for (int i = 0; i < ys.length; i++) {
            // The lift applies only on raised frames (hip y under 0.6). With noseLift -0.05, a hip
            // at 0.55 puts the nose at 0.55-0.3+0.05 = 0.3, the same as at rest.
            float lift = ys[i] < 0.6f ? noseLift : 0f;
            // The scale changes the third frame only.
            jumps += judge.update(person(0.5f, ys[i], i == 2 ? scale : 1f, lift), 1, t0 + i * 100).size();
        }
        return jumps;
    }

    @Test
    public void oneJumpPerArcWithCooldownAfterLanding() {
        PoseJumpJudge judge = new PoseJumpJudge();
        assertEquals(1, run(judge, 0, 1f, 0f, 0.6f, 0.6f, 0.55f, 0.54f, 0.55f, 0.6f, 0.6f));
        // 冷却内不算
        assertEquals(0, run(judge, 600, 1f, 0f, 0.55f, 0.55f, 0.6f));
        assertEquals(1, run(judge, 1300, 1f, 0f, 0.6f, 0.6f, 0.55f, 0.55f, 0.6f));
    }

    @Test
    public void noJumpWhenBodyScaleChangesOrNoseStays() {
        // 第三帧拉近镜头
        assertEquals(0, run(new PoseJumpJudge(), 0, 1.4f, 0f, 0.6f, 0.6f, 0.55f, 0.55f, 0.6f, 0.6f));
        // 鼻子不动
        assertEquals(0, run(new PoseJumpJudge(), 0, 1f, -0.05f, 0.6f, 0.6f, 0.55f, 0.55f, 0.6f, 0.6f));
    }

    @Test
    public void closePeopleGetOwnSlotsAndFreedIdsAfterExpiry() {
        PoseJumpJudge judge = new PoseJumpJudge();
        float[] xs = {0.05f, 0.15f, 0.725f, 0.95f, 0.5f};
        float[] five = new float[132 * 5];
        for (int i = 0; i < 5; i++) System.arraycopy(person(xs[i], 0.6f, 1f, 0f), 0, five, i * 132, 132);
        judge.update(five, 5, 0);
        assertEquals(5, judge.trackedCount());
        // Only the first four people are passed at 3000 ms, so the one at x 0.5 was last seen at 0
        // ms.
        judge.update(five, 4, 3000);
        judge.update(null, 0, 3600);                  // 0.5 处的 5 号过期
        assertEquals(4, judge.trackedCount());
        List<PoseJumpJudge.Jump> jumps = new ArrayList<>();
        float[] ys = {0.6f, 0.6f, 0.55f, 0.55f, 0.6f};
        for (int i = 0; i < 5; i++) jumps.addAll(judge.update(person(0.5f, ys[i], 1f, 0f), 1, 3700 + i * 100));
        assertEquals(5, jumps.get(0).slot);
    }
}
