package ru.calsanex.port;

import android.media.AudioAttributes;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * A looping effect on a channel. Like the music in Sound, two players on the same source are
 * chained so each repeat starts without a gap; where chaining fails one player loops by itself.
 */
class LoopSound {
    private static final String TAG = "scratches";

    private final MediaDataSource src;
    private final String file;
    /** The player sounding now and the prepared next repeat; both null once released. */
    private MediaPlayer now, next;
    private float level;
    private boolean held, gone;

    LoopSound(MediaDataSource src, float level, String file) {
        this.src = src;
        this.level = level;
        this.file = file;
        synchronized (this) {
            now = open();
            if (now == null) return;
            chain(now);
            now.start();
        }
    }

    /** Pause in place, or go on from there. */
    synchronized void hold(boolean on) {
        held = on;
        if (now == null) return;
        try {
            if (on) { if (now.isPlaying()) now.pause(); } else now.start();
        } catch (IllegalStateException e) {
            Log.w(TAG, "петля " + file + ": " + e);
        }
    }

    /** The channel level with mute applied; the prepared repeat takes it too. */
    synchronized void setVolume(float v) {
        level = v;
        if (now != null) now.setVolume(v, v);
        if (next != null) next.setVolume(v, v);
    }

    synchronized void release() {
        gone = true;
        Sound.release(now);
        Sound.release(next);
        now = next = null;
    }

    private void chain(MediaPlayer p) {
        MediaPlayer n = open();
        if (n == null) { p.setLooping(true); return; }
        try {
            p.setNextMediaPlayer(n); // n starts the moment p ends
        } catch (Exception e) {
            Sound.release(n);
            p.setLooping(true);
            return;
        }
        next = n;
        p.setOnCompletionListener(done -> {
            synchronized (this) {
                Sound.release(done);
                if (gone || done != now) return;
                now = next;
                next = null;
                chain(now);
                // Where the chain did not take, the next repeat is started by hand; a held loop
                // waits for hold(false) instead.
                try {
                    if (held) { if (now.isPlaying()) now.pause(); }
                    else if (!now.isPlaying()) now.start();
                } catch (IllegalStateException e) {
                    Log.w(TAG, "петля " + file + ": " + e);
                }
            }
        });
    }

    private MediaPlayer open() {
        MediaPlayer p = new MediaPlayer();
        try {
            p.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            p.setDataSource(src);
            p.prepare();
            p.setVolume(level, level);
            return p;
        } catch (Exception e) {
            Log.w(TAG, "петля: не читается звук " + file + ": " + e);
            p.release();
            return null;
        }
    }
}
