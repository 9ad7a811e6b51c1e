/*
 * Tests Subtitles, which parses SRT cues from a stream, picks the cue showing at a time measured
 * from a movable start, finds seam times, and blends one track's text with another's timing. Runs
 * on plain JUnit, without Robolectric.
 */
package ru.calsanex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.io.ByteArrayInputStream;

public class SubtitlesTest {
    static Subtitles srt(String s) {
        return Subtitles.parse(new ByteArrayInputStream(s.getBytes()), "UTF-8");
    }

    /** n cues of a second each, texts p0, p1, ... */
    static Subtitles cues(int n, String p) {
        StringBuilder b = new StringBuilder();
        // Cue i runs from i to i + 1 seconds, so i = 2 gives cue 3 from 00:00:02,000 to
        // 00:00:03,000 with text p2; the single digit of seconds limits n to 9.
        for (int i = 0; i < n; i++) b.append(i + 1).append("\n00:00:0").append(i).append(",000 --> 00:00:0")
                .append(i + 1).append(",000\n").append(p).append(i).append("\n\n");
        return srt(b.toString());
    }

    /** The cue shown t ms into the track: at() takes wall-clock time, since(0) is minus the start. */
    static String at(Subtitles s, long t) { return s.at(t - s.since(0)); }

    @Test public void parsesCuesAndShowsThemByTime() {
        Subtitles s = srt("1\n00:00:01,000 --> 00:00:02,500\nOne -- two\n  three  \n\n"
                + "2\nbad --> 00:00:09,000\nDropped\n\n"
                + "3\n01:02.500 --> 01:04.000\nOverlaps\n\n"
                + "4\n00:01:03,000 --> 00:01:05,000\nHidden\n");
        assertEquals(3, s.size());
        assertEquals("", at(s, 999));
        // "--" becomes an em dash, and each line is trimmed before the lines are joined by one
        // space.
        assertEquals("One \u2014 two three", at(s, 1000));
        assertEquals("", at(s, 2500));
        // Times written as minutes:seconds.millis are read too; at 63500 both later cues overlap
        // and cue 3 shows, while at 64000 it has ended, since an end time is exclusive.
        assertEquals("Overlaps", at(s, 63500));
        assertEquals("Hidden", at(s, 64000));
        long was = s.since(0);
        s.shift(500);
        assertEquals(was + 500, s.since(0));
        s.setSince(1000);
        // setSince sets how long ago the track started, so since(now) is then about 1000.
        assertEquals(1000, s.since(System.currentTimeMillis()), 50);
        assertNull(srt("1\n\nno times here\n"));
    }

    @Test public void seamsAreTheThirdAndEighthCue() {
        assertArrayEquals(new long[] {2000, 7000}, cues(9, "c").seams());
        assertEquals(0, cues(7, "c").seams().length);
    }

    @Test public void blendTakesWordsWithTheOtherTiming() {
        Subtitles words = srt("1\n00:00:00,000 --> 00:00:01,000\nRu\n"), timing = srt("1\n00:00:05,000 --> 00:00:06,000\nEn\n");
        // Both tracks have one cue, so the Ru text takes the 5 to 6 second slot of the En cue.
        Subtitles mixed = Subtitles.blend(words, timing);
        assertEquals("", at(mixed, 500));
        assertEquals("Ru", at(mixed, 5500));
        Subtitles longer = cues(2, "t");
        // When the cue counts differ, the timing track comes back as it is; a null timing gives
        // back the words track.
        assertSame(longer, Subtitles.blend(words, longer));
        assertSame(words, Subtitles.blend(words, null));
    }
}
