/*
 * Unit tests for the jump detector on synthetic frames: a dark background with 16×60 bright blocks
 * moved up and down. The listener keeps every JumpEvent and the latest Stats, so the tests can
 * check jump counts, player counts and the effect of reset() after a chosen sequence of frames.
 */
package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JumpDetectorTest {

    private final List<JumpDetector.JumpEvent> jumps = new ArrayList<>();
    private JumpDetector.Stats stats;
    private final JumpDetector detector = new JumpDetector(new JumpDetector.Listener() {
        @Override public void onJump(JumpDetector.JumpEvent jump, JumpDetector.Stats s) {
            jumps.add(jump);
            stats = s;
        }

        @Override public void onStats(JumpDetector.Stats s) {
            stats = s;
        }

        @Override public void onPositions(JumpDetector.PlayerBox[] people) {
        }
    });

    // 暗背景上 16×60 的亮块，每块给 (左, 顶)
    static byte[] frame(int... leftTop) {
        byte[] f = new byte[JumpDetector.W * JumpDetector.H];
        Arrays.fill(f, (byte) 40);
        for (int i = 0; i < leftTop.length; i += 2) {
            for (int y = leftTop[i + 1]; y < leftTop[i + 1] + 60; y++) {
                // Pixel values 40 and 220 differ by 180, well above FG_DIFF, so every block pixel
                // is foreground. Each block fills columns left..left+15 and rows top..top+59.
                Arrays.fill(f, y * JumpDetector.W + leftTop[i], y * JumpDetector.W + leftTop[i] + 16, (byte) 220);
            }
        }
        return f;
    }

    private void run(long t0, int... tops) {
        // Frames are 100 ms apart, and each holds one block at column 40 with the given top.
        for (int i = 0; i < tops.length; i++) detector.process(frame(40, tops[i]), t0 + i * 100);
    }

    @Test
    public void oneJumpPerArcWithCooldown() {
        // An empty frame first, so the background learns the dark level.
        detector.process(frame(), 0);
        // Top 50 sets the baseline (height 59). Top 38 gives lift 12/59 ≈ 0.20 and takes off, 36
        // raises the peak, and 50 lands at t = 500 and counts one jump.
        run(100, 50, 50, 38, 36, 50);
        assertEquals(1, jumps.size());
        // 冷却内又抬起：不算
        run(600, 38, 38, 50);
        assertEquals(1, jumps.size());
    }

    @Test
    public void externalJumpCountsForNearestTrackAndResetForgetsAll() {
        detector.process(frame(), 0);
        // Two blocks centred at 28/160 = 0.175 and 108/160 = 0.675 become two tracks.
        detector.process(frame(20, 50, 100, 50), 100);
        // 0.675 is 0.025 from 0.7 and 0.175 is 0.525 away, so the right-hand track is returned.
        int id = detector.nearestTrackId(0.7f, 0.3f);
        // The nearest centre, 0.675, is 0.275 from 0.95, outside the 0.1 limit.
        assertEquals(0, detector.nearestTrackId(0.95f, 0.1f));
        detector.externalJump(id, 2f);
        assertEquals(1, jumps.size());
        // An external jump is enough to make that track a player.
        assertEquals(1, stats.players);

        detector.reset();
        // After reset() this frame becomes the new background, so nothing is foreground and no one
        // is tracked.
        detector.process(frame(20, 50, 100, 50), 1000);
        assertEquals(0, stats.people.length);
        assertEquals(0, stats.totalJumps);
    }
}
