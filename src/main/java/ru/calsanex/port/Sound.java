package ru.calsanex.port;

import android.media.AudioAttributes;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Playback of sound files on numbered channels, plus a music track, loops and
 * fades. A looping track chains two players to avoid the gap between repeats,
 * and line playback can wait for the clip to end.
 */
public class Sound {

    private static final String TAG = "scratches";
    // Predefined channels.
    public static final int VOICE = -1;
    public static final int SFX = -2;
    public static final int STEP = -3;
    public static final int PLAY = -4;

    // 0 while muted or asleep, otherwise 1
    private float gain() {
        return (muted || asleep) ? 0 : 1;
    }

    private boolean muted;
    private boolean asleep;

    /**
     * Reads the volatile latch once, so a wait that ends meanwhile and clears it cannot turn this
     * into a null call. The channel stops before the countdown, so the released play() returns
     * with the clip already silent.
     */
    public void skip() {
        CountDownLatch counter = waiter;
        if (counter == null) return;
        stop(waitCh);
        counter.countDown();
    }

    /**
     * True only while a play() with line set is inside its wait loop.
     */
    public boolean speaking() {
        return waiter != null;
    }

    /** In mute only the volume is dropped: the music and the sounds keep running. */
    public synchronized void setMuted(boolean muted) {
        this.muted = muted;
        apply();
    }

    /** While asleep the volume is dropped; playback keeps running in the silence. */
    public synchronized void setAsleep(boolean asleep) {
        this.asleep = asleep;
        apply();
    }

    /**
     * Stored volumes stay unscaled and gain is applied only to the players, so unmuting or waking
     * restores the exact levels set before.
     */
    private synchronized void apply() {
        float gain = gain();
        for (Map.Entry<Integer, MediaPlayer> e : channel.entrySet()) {
            Float v = volume.get(e.getKey());
            float value = (v != null ? v : 1) * gain;
            e.getValue().setVolume(value, value);
        }
        if (music != null) {
            music.setVolume(musicVolume * gain, musicVolume * gain);
        }
        if (musicNext != null) {
            musicNext.setVolume(musicVolume * gain, musicVolume * gain);
        }
        // looped channels take the new level too
        refreshLooped();
    }

    /** The audio did not play: say so in the log instead of staying silent. */
    private void note(String what, String why) {
        Log.w(TAG, what + ": " + why);
    }

    private final Map<Integer, MediaPlayer> channel = new HashMap<>();
    /**
     * A channel with a loop has an entry here and in loopFile and none in channel; stop() clears
     * all three.
     */
    private final Map<Integer, LoopSound> looped = new HashMap<>(); // loops played by LoopSound
    private final Map<Integer, String> loopFile = new HashMap<>(); // file of the running loop
    /** The file of every running loop, by channel. */
    public synchronized Map<Integer, String> loops() {
        return new HashMap<>(loopFile);
    }

    private final Map<Integer, Float> volume = new HashMap<>();
    private final Map<Integer, Float> fadeIn = new HashMap<>();   // fade-in of the next sound, s
    private final Map<Integer, Float> fadeOut = new HashMap<>();  // fade-out on stop, s
    private float musicVolume = 1f;

    private MediaPlayer music;
    private MediaPlayer musicNext; // the next repeat of a looping track, already prepared
    private String musicFile;
    private boolean musicLoop;
    private volatile boolean held;
    // channel of the line being waited for
    private volatile int waitCh;
    // the players playing at the moment of the hold: start them again on resume
    private final Set<MediaPlayer> waiting =
            Collections.newSetFromMap(new IdentityHashMap<>());
    // a pause started by the hold, not by the script: restored on resume
    private boolean musicWaits;
    private volatile long heldFrom;
    private volatile long heldMs;

    /** Total time spent on hold, ms, including a hold still in progress. */
    private long heldElapsed() {
        return heldMs + (heldFrom != 0 ? System.currentTimeMillis() - heldFrom : 0);
    }

    // Run repeatedly on the waiting thread while a line is waited for.
    private volatile Runnable idle;

    // released when the waited line ends or is skipped
    private volatile CountDownLatch waiter;

    private final Res res;

    /** {@code res} may be null: then sounds do not play. */
    public Sound(Res res) {
        this.res = res;
    }

    public void setIdle(Runnable idle) {
        this.idle = idle;
    }

    /** The channel that line() plays on. */
    private volatile int lineCh = VOICE;

    /** @param ch the channel that line() plays on */
    public void setLineChannel(int ch) {
        this.lineCh = ch;
    }

    /** Play a line on the line channel without waiting for it. */
    public void line(String file) {
        if (file == null || file.isEmpty()) return;
        // lineCh starts as VOICE until setLineChannel() changes it.
        new Thread(() -> play(lineCh, file, false, false), "line").start();
    }

    /** Play a phrase on the voice channel without waiting for it. */
    public void speak(String file) {
        if (file == null || file.isEmpty()) return;
        new Thread(() -> play(VOICE, file, false, false), "voice").start();
    }

    /** Play a sound on the given channel without waiting for it. */
    public void effect(int ch, String file) {
        if (file == null || file.isEmpty()) return;
        new Thread(() -> {
            Log.i(TAG, "звук " + file);
            play(ch, file, false, false);
        }, "effect").start();
    }

    /** Move the heard position of the channel to a playing time, ms. */
    public synchronized void seekTo(int ch, long ms) {
        MediaPlayer p = channel.get(ch);
        if (p == null || ms < 0) return;
        try {
            // Clamps to the last millisecond: duration 5000 and ms 9000 give 4999. An unknown
            // duration (-1) gives a negative value, and the seek is skipped.
            int at = (int) Math.min(p.getDuration() - 1, ms);
            if (at >= 0) p.seekTo(at);
        } catch (IllegalStateException ignored) {
        }
    }

    /** Stop the channel, fading it out if a fade-out is set for it. */
    public synchronized void stop(int ch) {
        loopFile.remove(ch);
        LoopSound s = looped.remove(ch);
        if (s != null) s.release();
        // The channel entry goes at once, so a new sound can take the channel while this player is
        // still fading. The ramp thread then owns the player and releases it at the end.
        MediaPlayer p = channel.remove(ch);
        if (p == null) return;
        Float sec = fadeOut.get(ch);
        Float v = volume.get(ch);
        if (sec != null && sec > 0) ramp(p, v != null ? v : 1, 0, sec, true);
        else release(p);
    }

    /** Channel volume. */
    public synchronized void setVolume(int ch, float v) {
        volume.put(ch, v);
        MediaPlayer p = channel.get(ch);
        if (p != null) p.setVolume(v * gain(), v * gain());
    }

    /** Fade-in time for the channel, s; the sound playing now fades in too. */
    public synchronized void setFadeIn(int ch, float sec) {
        fadeIn.put(ch, sec);
        MediaPlayer p = channel.get(ch);
        if (p == null || sec <= 0) return;
        Float v = volume.get(ch);
        // The current sound restarts its fade from silence, whatever level it had.
        p.setVolume(0, 0);
        ramp(p, 0, v != null ? v : 1, sec, false);
    }

    /** Fade-out time for the channel, s; the sound or loop playing now fades out too. */
    public synchronized void setFadeOut(int ch, float sec) {
        fadeOut.put(ch, sec);
        if (sec <= 0) return;
        float base = level(ch); // channel volume with mute applied
        MediaPlayer p = channel.get(ch);
        // Muting during the fade still silences it, because ramp() multiplies each step by the
        // gain of that moment.
        if (p != null) ramp(p, base, 0, sec, false); // the fade goes only towards zero, never lifts above the level
        LoopSound sl = looped.get(ch);
        if (sl != null) rampLoop(sl, base, sec);
    }

    /** Fade a running loop to silent in ramp steps, without stopping it. */
    private void rampLoop(LoopSound sl, float from, float sec) {
        new Thread(() -> {
            // 20 steps per second: 1.5 s gives 30 steps of 50 ms. The last step reaches 0, and the
            // loop keeps running silently until stopped.
            int steps = Math.max(1, (int) (sec * 20));
            try {
                for (int i = 1; i <= steps; i++) {
                    float level = from * (steps - i) / steps;
                    sl.setVolume(level);
                    Thread.sleep((long) (sec * 1000L / steps));
                }
            } catch (Exception ignored) { }
        }, "fade-loop").start();
    }

    /** @param fadeInSec fade-in, seconds (0 is immediate) */
    public synchronized void playMusic(String file, boolean loop, float volume, float fadeInSec) {
        if (file != null && file.equals(musicFile) && loop == musicLoop) {
            try {
                if (music != null && music.isPlaying()) return; // already sounds - do not restart
            } catch (IllegalStateException ignored) { }
        }
        // Opens the new file before stopMusic(), so a missing file leaves the current track
        // playing.
        MediaPlayer p = open(file);
        if (p == null) {
            note("звук", "нет файла дорожки " + file);
            return;
        }
        stopMusic();
        music = p;
        musicFile = file;
        // Kept without the mute gain; apply() and every fade step multiply by gain() themselves.
        musicVolume = volume;
        musicLoop = loop;
        // A looping track chains two players: at the finish of one the other has
        // already been prepared with the file, so the next repeat starts without a silent gap.
        if (loop) chain(p);
        else p.setLooping(false);
        if (fadeInSec > 0) {
            p.setVolume(0, 0);
            rampUp(p, volume, fadeInSec);
        } else {
            p.setVolume(volume * gain(), volume * gain());
        }
        p.start();
    }

    private Thread fade;

    private void rampUp(MediaPlayer p, float target, float sec) {
        // Only one fade thread runs at a time: a newer fade interrupts the older one.
        stopFade();
        fade = new Thread(() -> {
            int steps = Math.max(1, (int) (sec * 20));
            try {
                for (int i = 1; i <= steps; i++) {
                    float v = target * i / steps;
                    // Gain is read on every step, so mute or sleep takes effect in the middle of a
                    // fade.
                    p.setVolume(v * gain(), v * gain());
                    Thread.sleep((long) (sec * 1000 / steps));
                }
            } catch (Exception ignored) { }
        }, "fade-in");
        fade.start();
    }

    public synchronized void stopMusic() {
        stopFade();
        release(music);
        release(musicNext);
        music = null;
        musicNext = null;
        musicLoop = false;
    }

    /** A looping track chains two players: at the finish of one the other has already been prepared with the file. */
    private void chain(MediaPlayer p) {
        final MediaPlayer next = open(musicFile);
        if (next == null) {
            // could not prepare the next player: loop the simple way
            p.setLooping(true);
            return;
        }
        next.setVolume(musicVolume * gain(), musicVolume * gain());
        try {
            p.setNextMediaPlayer(next); // from this moment the next player starts after p without a gap
        } catch (Exception e) {
            release(next);
            p.setLooping(true);
            return;
        }
        musicNext = next;
        // Runs each time a repeat ends, and re-arms the chain on the player now playing. If music
        // no longer points at the finished player, the track was stopped or replaced, and the
        // prepared next one is dropped.
        p.setOnCompletionListener(done -> {
            synchronized (this) {
                release(done); // the one just finished can be released: the next one is already playing
                if (music != done) { release(next); return; } // the track was stopped or replaced
                music = next;
                // Cleared before chain(next) sets it again, so that stopMusic() never releases a
                // player twice.
                musicNext = null;
                next.setVolume(musicVolume * gain(), musicVolume * gain());
                if (musicLoop) chain(next);
            }
        });
    }

    /** Fade the track to silence over the given seconds, then release it. */
    public synchronized void fadeOutMusic(float sec) {
        MediaPlayer p = music;
        if (p == null) return;
        stopFade();
        release(musicNext); // the next repeat is not needed: the track is being stopped
        musicNext = null;
        musicLoop = false;
        // The track is detached at once, so a playMusic() during the fade starts a fresh player.
        // The fade thread alone releases this one, also when stopFade() interrupts it.
        music = null;
        // The fade starts from the track's own volume, kept before a new track can change it.
        float from = musicVolume;
        fade = new Thread(() -> {
            int steps = Math.max(1, (int) (sec * 20));
            try {
                for (int i = steps; i > 0; i--) {
                    float v = (float) i / steps * from * gain();
                    p.setVolume(v, v);
                    Thread.sleep((long) (sec * 1000 / steps));
                }
            } catch (Exception ignored) {
            } finally {
                release(p);
            }
        }, "fade");
        fade.start();
    }

    private void stopFade() {
        Thread f = fade;
        if (f != null) {
            f.interrupt();
            fade = null;
        }
    }

    /** Pause or resume everything: the channels, the track and the running loops. */
    public synchronized void hold(boolean on) {
        // A repeated hold keeps the players that the first one paused.
        boolean again = held && on;
        if (on) {
            // Repeated holds keep the first start time. heldMs adds up every finished hold, and
            // play() uses it to leave hold time out of its timeout.
            if (heldFrom == 0) heldFrom = System.currentTimeMillis();
        } else if (heldFrom != 0) {
            heldMs += System.currentTimeMillis() - heldFrom;
            heldFrom = 0;
        }
        held = on;
        for (LoopSound s : looped.values()) s.hold(on); // loops: freeze in place, without being recreated
        if (on) {
            // pause the players, remembering who was playing: on resume they must play again
            if (!again) waiting.clear();
            for (MediaPlayer p : channel.values()) {
                try {
                    if (p != null && p.isPlaying()) {
                        p.pause();
                        // Only the players that were actually sounding are restarted on resume.
                        // Finished or already paused ones stay as they were.
                        waiting.add(p);
                    }
                } catch (IllegalStateException ignored) { }
            }
            // the track pauses too
            try {
                if (music != null && music.isPlaying()) {
                    music.pause();
                    // Set only when the hold itself paused the track, so resume does not start a
                    // track that was not playing.
                    musicWaits = true;
                }
            } catch (IllegalStateException ignored) { }
        } else {
            for (MediaPlayer p : waiting) {
                try { p.start(); } catch (IllegalStateException ignored) { }
            }
            waiting.clear();
            if (musicWaits) {
                musicWaits = false;
                try { if (music != null) music.start(); } catch (IllegalStateException ignored) { }
            }
        }
    }

    public synchronized void stopAll() {
        for (MediaPlayer p : channel.values()) release(p);
        channel.clear();
        for (LoopSound s : looped.values()) s.release();
        looped.clear();
        loopFile.clear();
        stopMusic();
    }

    /** Looping sound on a channel, played by LoopSound. */
    private void loop(int ch, String file) {
        // The source is read outside the lock; only the map changes are synchronized.
        MediaDataSource src = res == null ? null : res.source(file);
        if (src == null) {
            note("звук", "не читается звук " + file);
            return;
        }
        synchronized (this) {
            stop(ch); // the previous loop on the channel closes
            LoopSound s = new LoopSound(src, level(ch), file);
            looped.put(ch, s);
            loopFile.put(ch, file);
            if (held) s.hold(true); // a loop started on hold does not play
        }
    }

    /** Channel volume with mute applied. */
    private float level(int ch) {
        Float v = volume.get(ch);
        return (v != null ? v : 1) * gain();
    }

    private synchronized void refreshLooped() {
        for (Map.Entry<Integer, LoopSound> e : looped.entrySet()) {
            e.getValue().setVolume(level(e.getKey()));
        }
    }

    /**
     * Playback on a channel; with {@code line} the call waits for the clip to
     * finish. The safety timeout is the clip length plus a second, and time
     * spent on hold is not counted against it.
     */
    public void play(int ch, String file, boolean line, boolean loop) {
        if (loop) {
            loop(ch, file);
            return;
        }
        // prepare() runs outside the lock, so a slow file does not block other channels.
        MediaPlayer p = open(file);
        if (p == null) return;
        CountDownLatch latch = line ? new CountDownLatch(1) : null;
        synchronized (this) {
            // a wait on this channel ends before its player closes
            if (ch == waitCh) {
                CountDownLatch current = waiter;
                if (current != null) current.countDown();
            }
            stop(ch); // a new sound in the channel stops the previous one, with its fadeOut
            channel.put(ch, p);
            Float v = volume.get(ch);
            float base = v != null ? v : 1;
            Float fin = fadeIn.get(ch);
            if (fin != null && fin > 0) {
                p.setVolume(0, 0);
                ramp(p, 0, base, fin, false);
            } else {
                p.setVolume(base * gain(), base * gain());
            }
            if (loop) {
                chainLoop(ch, file, p);
            } else {
                p.setLooping(false);
                // The latch is released only by natural completion, by skip(), or by a newer sound
                // on the same channel.
                p.setOnCompletionListener(done -> { if (latch != null) latch.countDown(); });
            }
            // A sound given on hold waits with the paused ones and starts on resume.
            if (held) waiting.add(p);
            else p.start();
        }
        if (latch != null) {
            // Set after the sound has started (or, on hold, waits to start), so speaking() and skip()
            // see the wait only from here on.
            waiter = latch;
            waitCh = ch;
            try {
                // safety limit: the clip length plus a second, or 30 s when it is unknown. A player
                // already released by a stop or a newer sound on the channel ends the wait.
                long cap;
                try { cap = p.getDuration() > 0 ? p.getDuration() + 1000 : 30000; }
                catch (IllegalStateException released) { return; }
                long start = System.currentTimeMillis();
                long heldAt = heldElapsed(); // time on hold is left out
                while (true) {
                    if (System.currentTimeMillis() - start - (heldElapsed() - heldAt) >= cap) return;
                    Runnable idle = this.idle;
                    // The idle callback runs on this waiting thread about every 100 ms, between
                    // latch checks.
                    if (idle != null) idle.run();
                    if (latch.await(100, TimeUnit.MILLISECONDS)) return;
                }
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag that await() cleared, for the caller to see.
                Thread.currentThread().interrupt();
            } finally {
                // A newer line's wait may have taken the field: that one stays.
                if (waiter == latch) waiter = null;
            }
        }
    }

    // Looping the channel through the chain: the current player already has
    // the next one loaded, so there is no gap between repeats.
    private void chainLoop(int ch, String file, MediaPlayer p) {
        final MediaPlayer next = open(file);
        if (next == null) {
            p.setLooping(true);
            return;
        }
        Float lv = volume.get(ch);
        float lf = lv != null ? lv : 1;
        next.setVolume(lf * gain(), lf * gain());
        try {
            p.setNextMediaPlayer(next);
        } catch (Exception e) {
            release(next);
            p.setLooping(true);
            return;
        }
        p.setOnCompletionListener(done -> {
            synchronized (this) {
                release(done); // the one just finished can be released: the next one is already playing
                // A channel that was stopped or given a new sound no longer points at the finished
                // player, so the chain ends there.
                if (channel.get(ch) != done) { release(next); return; } // the channel was stopped
                channel.put(ch, next);
                Float v = volume.get(ch);
                float f = v != null ? v : 1;
                next.setVolume(f * gain(), f * gain());
                chainLoop(ch, file, next);
            }
        });
    }

    private void ramp(MediaPlayer p, float from, float to, float sec, boolean release) {
        new Thread(() -> {
            int steps = Math.max(1, (int) (sec * 20));
            try {
                for (int i = 1; i <= steps; i++) {
                    float v = from + (to - from) * i / steps;
                    p.setVolume(v * gain(), v * gain());
                    Thread.sleep((long) (sec * 1000 / steps));
                }
            } catch (Exception ignored) {
            } finally {
                // Also runs when the ramp is interrupted, so a player handed over for release is
                // always released.
                if (release) release(p);
            }
        }, "ramp").start();
    }

    private MediaPlayer open(String file) {
        if (res == null) return null;
        MediaDataSource src = res.source(file);
        if (src == null) return null;
        MediaPlayer p = new MediaPlayer();
        try {
            // The attributes go on before setDataSource() and prepare(); MediaPlayer accepts them
            // only before preparation.
            p.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            p.setDataSource(src);
            p.prepare();
            return p;
        } catch (Exception e) {
            note("звук", "не читается звук " + file + ": " + e);
            p.release();
            return null;
        }
    }

    static void release(MediaPlayer p) {
        if (p == null) return;
        // stop() throws in some player states, for example after an error; it is ignored so that
        // release() still runs.
        try { p.stop(); } catch (Exception ignored) { }
        p.release();
    }
}
