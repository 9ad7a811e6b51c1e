/*
 * Jobs 11 to 14: the intro's captions, films, sound, timers.
 */
package ru.calsanex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.SCREEN)
public class MediaTest {
    @Test public void job11_captionsRunOnTimeAndATapJumpsToTheNextSeam() {
        Play p = Play.start(false);
        p.pick("new");
        Play.tapWhere(p.get("choice"), "rowAt", 0);
        GameTextView cap = p.get("caption");
        assertTrue(p.until(() -> "The letter came on a Monday.".equals(cap.text()), 5000));
        assertTrue(p.until(p::filmSettled, 5000));
        Play.tap(p.view()); // over the film: past the black, to the seam at 4 s
        assertTrue(p.until(() -> "An old house, far from town,".equals(cap.text()), 5000));
        assertEquals("intro-a", p.get("zoom"));
        assertTrue(p.until(() -> "had been left to me.".equals(cap.text()), 5000));
        Play.tap(p.view()); // the seam at 14 s, eight seconds ahead
        assertTrue(within(4000, () -> "The door was not locked.".equals(cap.text())));
        assertEquals("intro-b", p.get("zoom"));
    }

    @Test public void job12_aDoorFilmNarrowsTheViewAndATapSkipsIt() {
        Play p = Play.start(false);
        p.newGame();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE / 2, 0)); // ends only if skipped
        Video film = p.get("film");
        GameView v = p.view();
        p.tapFace(World.BACK, 512, 512);
        assertTrue(p.until(() -> film.playing() && p.filmSettled() && Play.<Float>get(v, "narrowed") == 1f, 5000));
        assertEquals(View.VISIBLE, film.getVisibility());
        assertTrue(edgeLikeMiddle(p)); // narrowed: the door's face reaches the screen's edge
        Play.tap(film);
        assertTrue(p.until(() -> film.getVisibility() == View.GONE && "yard".equals(p.get("room"))
                && Play.<Float>get(v, "narrowed") == 0f, 5000));
        assertFalse(edgeLikeMiddle(p)); // wide again: the next face shows at the edge
    }

    @Test public void job12_aFilmHeldPastItsTimeoutPlaysOn() throws Exception {
        Host.media();
        Video film = new Video(RuntimeEnvironment.getApplication(), Res.inside(RuntimeEnvironment.getApplication(), "scratches.res"));
        film.onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);
        Thread t = new Thread(() -> film.play("vid-door1.mp4"));
        t.start();
        assertTrue(Host.until(() -> film.playing() && on(Play.get(film, "current")), 3000));
        film.hold(true);
        Thread.sleep(Host.CLIP_MS + 2500); // past the clip and its two seconds of slack
        film.hold(false);
        assertTrue(film.playing());
        Host.run(Host.CLIP_MS);
        t.join(2000);
        assertFalse(t.isAlive() || film.playing());
    }

    @Test public void job13_effectsLoopsMusicFadesAndMuteHoldInTheMenu() throws Exception {
        List<MediaPlayer> made = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((m, s) -> made.add(m));
        Play p = Play.start(false);
        p.newGame();
        Sound s = p.get("sound");
        assertTrue(p.until(() -> vol(Play.get(s, "music")) == 0.8f, 4000)); // the theme at its volume 8
        Map<Integer, MediaPlayer> ch = Play.get(s, "channel");
        MediaPlayer step = ch.get(-3);
        p.tapFace(World.BACK, 160, 512); // to the yard, a footstep on its channel
        assertTrue(p.until(() -> "yard".equals(Play.get(p.view(), "room")) && !p.engine().busy() && ch.get(-3) != step, 3000));
        p.tapFace(World.UP, 512, 512); // the sky: rain loops on channel 5 at volume 5, the wind plays
        assertTrue(p.until(() -> Map.of(5, "fx-rain.ogg").equals(s.loops()) && vol(rain(s)) == 0.5f && !p.engine().busy(), 3000));
        p.tapFace(World.UP, 512, 512); // calm: the rain stops, the theme fades in
        // Waited by the wall clock: with the looper still, the theme's first play can't end mid-fade.
        Host.await(() -> s.loops().isEmpty() && "theme".equals(p.engine().tune()) && !p.engine().busy());
        assertTrue(vol(Play.get(s, "music")) < 0.8f);
        p.tapFace(World.UP, 512, 512); // the storm again
        // By the wall clock too, so the wind's first play can't end before the menu holds it.
        Host.await(() -> rain(s) != null && "wind".equals(p.engine().tune()) && !p.engine().busy());
        Play.tap(Play.get(p.bag(), "setupBtn"));
        assertTrue(made.stream().noneMatch(MediaTest::on)); // the menu holds every sound
        p.pick("set");
        Play.tapWhere(p.get("setup"), "rowAt", 2); // sound off
        p.a.onBackPressed();
        p.a.onBackPressed();
        assertTrue(p.until(() -> on(rain(s)) && on(Play.get(s, "music")), 2000));
        assertEquals(0f, vol(rain(s)) + vol(Play.get(s, "music")), 0); // muted, still running
    }

    @Test public void job14_aTimerWaitsOutThePauseAndTheSaveCarriesIt() throws Exception {
        Play p = ringHeldInTheMenu();
        p.pick("save");
        Play.tapWhere(p.get("slots"), "cellAt", 1);
        assertTrue(p.until(() -> p.engine().number("phone") == 1, 3000)); // called once the game runs
        assertTrue(p.until(() -> "Somewhere a phone is ringing.".equals(p.say().text()), 2000));
        // The save, made before the call, carries the timer that came due in the menu.
        String saved = new String(Files.readAllBytes(Play.<Saves>get(p.a, "saves").file(1).toPath()));
        assertTrue(saved, saved.contains("\"phone_ring\""));
    }

    @Test public void job14_aCallHeldInTheMenuDoesNotRunInTheGameALoadBrings() {
        Play p = ringHeldInTheMenu();
        p.pick("load");
        Play.tapWhere(p.get("slots"), "cellAt", 0); // the autosave from the story's start
        assertTrue(p.until(() -> "LOADED".equals(p.say().text()), 3000));
        p.idle();
        assertEquals(0, p.engine().number("phone"), 0);
        assertEquals("LOADED", p.say().text());
        assertTrue(p.engine().pendingTimers().isEmpty());
    }

    /** A new game where the lever's phone timer came due while the in-game menu is open. */
    private static Play ringHeldInTheMenu() {
        Play p = Play.start(false);
        p.newGame();
        p.tapFace(World.RIGHT, 512, 820); // the lever arms the phone's timer, 4 s
        assertTrue(p.until(() -> !p.engine().busy() && !p.engine().pendingTimers().isEmpty(), 3000));
        long due = p.engine().pendingTimers().get(0).due;
        Play.tap(Play.get(p.bag(), "setupBtn"));
        assertTrue(p.until(() -> System.currentTimeMillis() > due + 300, 8000));
        assertEquals(0, p.engine().number("phone"), 0); // held in the menu
        return p;
    }

    /** Runs the clock until cond holds, for at most ms of wall time. */
    private static boolean within(long ms, BooleanSupplier cond) {
        for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean(); Host.run(20))
            if (System.currentTimeMillis() > end) return false;
        return true;
    }

    private static boolean edgeLikeMiddle(Play p) {
        Bitmap b = Host.screen(p.a);
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == b.getPixel(b.getWidth() - 3, b.getHeight() / 2);
    }

    private static MediaPlayer rain(Sound s) {
        Object loop = Play.<Map<Integer, Object>>get(s, "looped").get(5);
        return loop == null ? null : Play.get(loop, "now");
    }

    private static boolean on(MediaPlayer m) {
        return m != null && shadowOf(m).getState() == ShadowMediaPlayer.State.STARTED;
    }

    private static float vol(MediaPlayer m) {
        return m == null ? Float.NaN : shadowOf(m).getLeftVolume();
    }
}
