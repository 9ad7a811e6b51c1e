/*
 * Tests Sound, the channel mixer over MediaPlayer, against Robolectric's shadow players. A create
 * listener collects every player made, in order, so a test can find the newest one or those in
 * STARTED state. The tests cover one player per channel, channel volumes, mute and hold across
 * loops and music, music fades, and voice lines that block their caller until they end or are
 * skipped.
 */
package ru.calsanex.port;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class SoundTest {
    /**
     * A copy-on-write list, since one test makes players on a second thread while the test thread
     * reads the list.
     */
    private final List<MediaPlayer> made = new CopyOnWriteArrayList<>();
    private Sound s;

    @Before public void start() {
        Host.media();
        ShadowMediaPlayer.setCreateListener((p, sh) -> made.add(p));
        s = new Sound(Res.inside(RuntimeEnvironment.getApplication(), "scratches.res"));
    }

    @After public void stop() { s.stopAll(); }

    private ShadowMediaPlayer last() { return shadowOf(made.get(made.size() - 1)); }

    private List<ShadowMediaPlayer> playing() {
        return made.stream().map(p -> shadowOf(p)).filter(p -> p.getState() == State.STARTED).toList();
    }

    @Test public void aNewSoundStopsTheChannelsLast() throws Exception {
        // A volume set before play applies to the channel's next player, and a later change
        // reaches the player already running.
        s.setVolume(5, .5f);
        s.play(5, "fx-door.ogg", false, false);
        ShadowMediaPlayer door = last();
        s.play(6, "fx-lamp.ogg", false, false);
        ShadowMediaPlayer lamp = last();
        // A second sound on channel 5 ends the first player there; channel 6 is untouched.
        s.play(5, "fx-grab.ogg", false, false);
        assertEquals(State.END, door.getState());
        assertEquals(List.of(lamp, last()), playing());
        assertEquals(.5f, last().getLeftVolume(), 0);
        s.setVolume(5, .2f);
        assertEquals(.2f, last().getLeftVolume(), 0);
        // With a fade-out set for channel 6, stop lets the player run on, and it ends only when
        // the fade is over.
        s.setFadeOut(6, .3f);
        s.stop(6);
        assertEquals(State.STARTED, lamp.getState());
        Host.await(() -> lamp.getState() == State.END);
    }

    @Test public void muteAndHoldReachChannelsLoopsAndMusic() {
        s.setVolume(7, .5f);
        s.play(7, "fx-rain.ogg", false, true);
        s.play(5, "fx-door.ogg", false, false);
        s.playMusic("music-theme.ogg", false, .8f, 0);
        assertEquals(Map.of(7, "fx-rain.ogg"), s.loops());
        s.setMuted(true);
        assertTrue(playing().stream().allMatch(p -> p.getLeftVolume() == 0));
        s.setMuted(false);
        // In creation order: rain at its channel's .5, the door at the default 1 and the music at
        // .8, so unmuting restores each level.
        assertEquals(List.of(.5f, 1f, .8f), playing().stream().map(p -> p.getLeftVolume()).toList());
        s.hold(true);
        s.hold(true); // a second hold keeps what the first paused
        // A loop started during the hold stays paused; releasing the hold starts it along with the
        // three paused players, four in all.
        s.play(8, "fx-rain.ogg", false, true);
        assertEquals(List.of(), playing());
        s.hold(false);
        assertEquals(4, playing().size());
        s.stop(7);
        assertEquals(Map.of(8, "fx-rain.ogg"), s.loops());
        assertEquals(3, playing().size());
    }

    @Test public void musicFadesInAndOut() throws Exception {
        s.playMusic("music-theme.ogg", true, .8f, .3f);
        ShadowMediaPlayer m = shadowOf(made.get(0));
        assertTrue(m.getLeftVolume() < .8f);
        Host.await(() -> Math.abs(m.getLeftVolume() - .8f) < 1e-4);
        int n = made.size();
        // Asking for the playing track again, or for music-none.ogg, makes no player and leaves
        // the theme playing.
        s.playMusic("music-theme.ogg", true, .8f, 0);
        s.playMusic("music-none.ogg", false, 1, 0);
        assertEquals(n, made.size());
        assertEquals(List.of(m), playing());
        s.fadeOutMusic(.3f);
        assertEquals(State.STARTED, m.getState());
        float[] top = {0};
        Host.await(() -> { top[0] = Math.max(top[0], m.getLeftVolume()); return m.getState() == State.END; });
        assertEquals(.8f, top[0], 1e-4); // the fade starts from the track's volume
    }

    @Test public void linesWaitUntilTheirEndOrASkip() throws Exception {
        AtomicInteger idle = new AtomicInteger();
        s.setIdle(idle::incrementAndGet);
        s.setLineChannel(9);
        s.line("msg0405.ogg");
        Host.await(() -> playing().size() == 1);
        ShadowMediaPlayer line = last();
        // With the third argument true, play waits for the line to end, so it runs on its own
        // thread; starting it ends the earlier line.
        Thread t = new Thread(() -> s.play(9, "msg0106.ogg", true, false));
        t.start();
        Host.await(s::speaking);
        assertEquals(State.END, line.getState());
        // skip releases the waiting play, which returns with nothing playing and the idle callback
        // called.
        s.skip();
        t.join(1000);
        assertFalse(t.isAlive() || s.speaking());
        assertEquals(List.of(), playing());
        assertTrue(idle.get() > 0);
        t = new Thread(() -> s.play(9, "msg0106.ogg", true, false));
        t.start();
        Host.await(s::speaking);
        // Without a skip, running the clock past one clip's length lets the wait end by itself.
        Host.run(Host.CLIP_MS + 50);
        t.join(800);
        assertFalse(t.isAlive());
    }
}
