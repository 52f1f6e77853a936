/*
 * Plays a looping background track through MediaPlayer and an explosion sound through SoundPool.
 * Every public method is synchronized. release() nulls both players, so later boom() calls return
 * early, while a later startMusic() builds a new player.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;

/** 背景音乐（MediaPlayer 循环）+ 烟花爆炸声（SoundPool）。 */
public class AudioEngine {

    private final Context context;
    MediaPlayer music;
    SoundPool pool;
    private final int boomId;

    public AudioEngine(Context context) {
        this.context = context.getApplicationContext();
        pool = new SoundPool.Builder().setMaxStreams(6).build();
        boomId = pool.load(this.context, R.raw.boom, 1);
    }

    public synchronized void startMusic() {
        if (music == null) {
            music = MediaPlayer.create(context, R.raw.music);
            // A null from create leaves music null, so the next startMusic() tries to create it
            // again.
            if (music == null) return;      // 无法解码：不放音乐
            music.setLooping(true);
        }
        music.start();
    }

    public synchronized void pauseMusic() {
        if (music != null && music.isPlaying()) music.pause();
    }

    public synchronized void boom(float strength) {
        if (pool == null) return;
        // Volume grows with strength and is capped at 1. Strength 1 gives 0.6, strength 2 gives
        // 0.8, and strength 3 or more gives 1.
        float v = Math.min(1f, 0.4f + strength * 0.2f);
        pool.play(boomId, v, v, 1, 0, 1f);
    }

    public synchronized void release() {
        if (music != null) {
            music.release();
            music = null;
        }
        if (pool != null) {
            pool.release();
            pool = null;
        }
    }
}
