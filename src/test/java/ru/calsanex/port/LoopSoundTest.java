/*
 * Plays a LoopSound over an empty data source, with the media shadow timing each clip at
 * Host.CLIP_MS, and counts started players through the repeats, a hold, a volume change and the
 * release.
 */
package ru.calsanex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class LoopSoundTest {
    /**
     * Filled by the shadow's create listener, so it holds every player made, including those made
     * for repeats.
     */
    private final List<MediaPlayer> made = new ArrayList<>();

    @Test public void repeatsHoldsAndStops() {
        Host.media();
        ShadowMediaPlayer.setCreateListener((p, s) -> made.add(p));
        LoopSound loop = new LoopSound(new MediaDataSource() {
            @Override public int readAt(long pos, byte[] b, int off, int n) { return -1; }
            @Override public long getSize() { return 0; }
            @Override public void close() { }
        }, 0.5f, "loop.ogg");
        assertEquals(1, playing());
        // 3100 ms lets three clip ends pass with 100 ms to spare.
        Host.run(Host.CLIP_MS * 3 + 100);
        // Three repeats later one player still sounds, and later players were made for them.
        assertEquals(1, playing());
        assertTrue(made.size() >= 4);
        loop.hold(true);
        assertEquals(0, playing());
        loop.hold(false);
        // Set after the hold lifts; the check below wants it on the player that is now started.
        loop.setVolume(0.2f);
        assertEquals(1, playing());
        assertTrue(made.stream().anyMatch(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED
                && shadowOf(p).getLeftVolume() == 0.2f));
        loop.release();
        assertEquals(0, playing());
    }

    /**
     * Only players in the STARTED state count; stopped or released ones don't.
     */
    private long playing() {
        return made.stream().filter(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED).count();
    }
}
