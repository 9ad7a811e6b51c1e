/*
 * Tests the archive reader Res on small archives written by a helper in the layout Res.open reads.
 * The tests cover case-blind lookup, how repeated, nameless and empty entries are kept or dropped,
 * a MediaDataSource over one entry, an overlay archive chosen by two flags, and an archive packed
 * in the app.
 */
package ru.calsanex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ResTest {
    /** An archive of name, text pairs: count at 256, entries from 260 every 92 bytes. */
    static Res res(String... kv) throws Exception {
        // Data starts right after the directory: for five pairs, at = 260 + 92 * 5 = 720, so the
        // first entry's bytes fill 720 to 722.
        int n = kv.length / 2, at = 260 + 92 * n;
        // Only 200 bytes follow the directory, so all the data together must fit in them; absolute
        // putInt leaves the position alone.
        ByteBuffer b = ByteBuffer.allocate(at + 200).order(ByteOrder.LITTLE_ENDIAN).putInt(256, n);
        for (int i = 0; i < n; i++) {
            byte[] name = kv[2 * i].getBytes("ISO-8859-1"), data = kv[2 * i + 1].getBytes("ISO-8859-1");
            b.position(260 + 92 * i);
            // Each name must fit the 84 bytes before its offset field, and the fresh buffer's
            // zeros end it; the offset and length are absolute writes.
            b.put(name).putInt(260 + 92 * i + 84, at).putInt(260 + 92 * i + 88, data.length);
            b.position(at);
            b.put(data);
            at += data.length;
        }
        File f = File.createTempFile("res", ".res");
        f.deleteOnExit();
        Files.write(f.toPath(), b.array());
        return Res.open(f);
    }

    static String read(Res r, String name) {
        byte[] d = r.read(name);
        return d == null ? null : new String(d);
    }

    @Test public void directoryAndReads() throws Exception {
        Res r = res("Pic.TGA", "old", "", "nameless", "pic.tga", "new", "empty.ogg", "", "snd.ogg", "abcdef");
        // Names match whatever their case; a repeated name keeps the later entry; empty names drop.
        assertEquals("new", read(r, "PIC.tga"));
        // Three: the two pic names fold into one and the nameless entry drops, while empty.ogg
        // still counts even though read gives null for it.
        assertEquals(3, r.size());
        assertNull(r.read("empty.ogg"));
        assertNull(r.read("none"));
        assertFalse(r.has("none"));
        MediaDataSource s = r.source("SND.ogg");
        byte[] buf = new byte[8];
        assertEquals(6, s.getSize());
        // Asked for 8 bytes at offset 4 of six, readAt copies only the 2 left into buf[1] and
        // buf[2]; at offset 6 it gives -1.
        assertEquals(2, s.readAt(4, buf, 1, 8));
        assertEquals("ef", new String(buf, 1, 2));
        assertEquals(-1, s.readAt(6, buf, 0, 8));
        assertNull(r.source("none"));
        // No entries, or no file, gives no archive.
        assertNull(res());
        assertNull(Res.open(new File("/nonexistent.res")));
    }

    @Test public void overlayReplacesTextOrVoiceByFlag() throws Exception {
        Res base = res("dlg01.ogg", "en-voice", "msg1.tga", "en-pic", "intro.ogg", "en-film", "base.tga", "b");
        Res ru = res("dlg01.ogg", "ru-voice", "msg1.tga", "ru-pic", "intro.ogg", "ru-film", "extra.tga", "x");
        // Text flag on: the picture and the intro film come from the overlay, the voice stays, and
        // names found only in the overlay become visible.
        base.setOverlay(ru, true, false);
        assertEquals("en-voice", read(base, "dlg01.ogg"));
        assertEquals("ru-pic", read(base, "MSG1.tga"));
        assertEquals("ru-film", read(base, "intro.ogg"));
        assertEquals("b", read(base, "base.tga"));
        assertTrue(base.has("extra.tga"));
        // Flags swapped: only the voice comes from the overlay, through source() as well, and
        // names found only in the overlay vanish.
        base.setOverlay(ru, false, true);
        assertEquals("ru-voice", read(base, "DLG01.OGG"));
        assertEquals(8, base.source("dlg01.ogg").getSize());
        assertEquals("en-pic", read(base, "msg1.tga"));
        assertEquals("en-film", read(base, "intro.ogg"));
        assertFalse(base.has("extra.tga"));
    }

    @Test public void insideReadsThePackedAsset() throws Exception {
        Res r = Res.inside(RuntimeEnvironment.getApplication(), "scratches.res");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/game/res/fx-step.ogg")), r.read("fx-step.ogg"));
        assertNull(Res.inside(RuntimeEnvironment.getApplication(), "missing.res"));
    }
}
