package ru.calsanex.port;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A subtitle track in the SRT format.
 */
public class Subtitles {

    /** The wall-clock moment, ms, the track counts from. */
    private long started = System.currentTimeMillis();

    /** Move the start of the track back by ms. */
    public void shift(long ms) {
        // Example: since() read 1000 just before shift(500) reads 1500 right after it.
        started -= ms; // since() grows as if the track started ms earlier
    }

    /** Set the track so that ms have already passed since its start. */
    public void setSince(long ms) {
        started = System.currentTimeMillis() - ms;
    }

    /**
     * The start times of the third and the eighth cue, or an empty array when
     * the track has fewer than eight cues.
     */
    public long[] seams() {
        // Cue indexes 2 and 7 are the third and the eighth cue.
        if (cues.size() >= 8) return new long[] { cues.get(2).from, cues.get(7).from };
        return new long[0];
    }

    /** The time into the track at the given moment, ms. */
    public long since(long now) {
        return now - started;
    }

    /**
     * The text from the first track with the timings of the second one, matched
     * cue by cue. Tracks of different length give the second track; a missing
     * track gives the first one.
     */
    public static Subtitles blend(Subtitles words, Subtitles timing) {
        if (words == null || timing == null) return words;
        // Only the cue count is compared: equal counts pair cues by position, whatever their text.
        if (words.cues.size() != timing.cues.size()) return timing;
        Subtitles mixed = new Subtitles();
        for (int i = 0; i < words.cues.size(); i++) {
            Cue wordsCue = words.cues.get(i);
            Cue timingCue = timing.cues.get(i);
            mixed.cues.add(new Cue(timingCue.from, timingCue.to, wordsCue.text));
        }
        return mixed;
    }

    public static class Cue {
        public final long from; // ms
        public final long to;
        public final String text;
        Cue(long from, long to, String text) {
            this.from = from; this.to = to; this.text = text;
        }
    }

    private final List<Cue> cues = new ArrayList<>();

    /** Reads the cues of an SRT stream; null when there are none. */
    public static Subtitles parse(InputStream in, String charset) {
        Subtitles subs = new Subtitles();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, charset))) {
            String line;
            long from = -1, to = -1;
            StringBuilder text = new StringBuilder();
            while ((line = r.readLine()) != null) {
                line = line.trim();
                int arrow = line.indexOf("-->");
                // Requires text before the arrow; the number line above a cue comes while from is
                // -1, so it is skipped.
                if (arrow > 0) {
                    from = time(line.substring(0, arrow));
                    to = time(line.substring(arrow + 3));
                    text.setLength(0);
                } else if (line.isEmpty()) {
                    // A blank line ends the cue. A cue whose time did not parse has from -1 and is
                    // dropped.
                    if (from >= 0 && text.length() > 0)
                        subs.cues.add(new Cue(from, to, text.toString()));
                    from = -1; text.setLength(0);
                } else if (from >= 0) {
                    if (text.length() > 0) text.append(' ');
                    text.append(LuaEngine.dashes(line));
                }
            }
            // The last cue counts even without a closing blank line.
            if (from >= 0 && text.length() > 0) subs.cues.add(new Cue(from, to, text.toString()));
        } catch (Exception ignored) {
            // a read error keeps the cues read up to that point
        }
        return subs.cues.isEmpty() ? null : subs;
    }

    private static long time(String s) {
        try {
            // 00:01:02,500 (the comma is the SRT format) and 01:02.500 are both accepted.
            String[] p = s.trim().replace(',', '.').split("[:]");
            // The last field holds seconds and fractions: "00:01:02,500" gives 2500 + 1 * 60000 =
            // 62500 ms, and "01:02.500" gives the same.
            long ms = Math.round(Double.parseDouble(p[p.length - 1]) * 1000);
            if (p.length > 1) ms += Long.parseLong(p[p.length - 2].trim()) * 60_000;
            if (p.length > 2) ms += Long.parseLong(p[p.length - 3].trim()) * 3_600_000;
            return ms;
        } catch (Exception e) {
            // -1 marks a bad time; parse() then drops the cue.
            return -1;
        }
    }

    /** The text of the cue at the given moment, or an empty string. */
    public String at(long ms) {
        long t = ms - started;
        // The start is inclusive and the end exclusive. With overlapping cues, the earlier one in
        // the file wins.
        for (Cue c : cues) if (t >= c.from && t < c.to) return c.text;
        return "";
    }

    public int size() { return cues.size(); }
}
