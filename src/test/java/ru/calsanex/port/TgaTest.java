/*
 * Tests Tga.decode on tiny 2x2 images built byte by byte. They cover truecolour and greyscale, raw
 * and run-length data, both row orders, forced opaque alpha, the inputs it refuses with null, and
 * PNG data passed through.
 */
package ru.calsanex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TgaTest {
    /** A 2x2 TGA with a top-left origin: header (with a 1-byte id) and the given pixel bytes. */
    static byte[] tga(int type, int bpp, int... px) {
        // 18 header bytes plus the 1-byte id put the pixels at 19; d[2] is the image type, d[12]
        // and d[14] are the low bytes of width and height, d[16] is bits per pixel, and bit 0x20
        // of d[17] puts row 0 at the top.
        byte[] d = new byte[19 + px.length];
        d[0] = 1; d[2] = (byte) type; d[12] = 2; d[14] = 2; d[16] = (byte) bpp; d[17] = 0x20;
        for (int i = 0; i < px.length; i++) d[19 + i] = (byte) px[i];
        return d;
    }

    static int[] pixels(Bitmap b) {
        return new int[] {b.getPixel(0, 0), b.getPixel(1, 0), b.getPixel(0, 1), b.getPixel(1, 1)};
    }

    @Test public void decodesRawAndRunLengthTopRowFirst() {
        // Blue, green, red order; rows from the top.
        check(new int[] {0xffff0000, 0xff00ff00, 0xff0000ff, 0xff102030},
                Tga.decode(tga(2, 24, 0, 0, 255, 0, 255, 0, 255, 0, 0, 0x30, 0x20, 0x10)));
        // A run of three pixels, then one literal; alpha kept or forced.
        byte[] rle = tga(10, 32, 0x82, 0, 0, 255, 0x40, 0x00, 0x30, 0x20, 0x10, 255);
        check(new int[] {0x40ff0000, 0x40ff0000, 0x40ff0000, 0xff102030}, Tga.decode(rle));
        check(new int[] {0xffff0000, 0xffff0000, 0xffff0000, 0xff102030}, Tga.decode(rle, true));
        int[] grey = {0xff101010, 0xff101010, 0xff808080, 0xff808080};
        // Type 11 holds two runs of two grey pixels; type 3 stores the same four pixels raw.
        check(grey, Tga.decode(tga(11, 8, 0x81, 0x10, 0x81, 0x80)));
        check(grey, Tga.decode(tga(3, 8, 0x10, 0x10, 0x80, 0x80)));
        // The format's default origin, bottom-left: the first row stored is the bottom one.
        byte[] up = tga(3, 8, 0x80, 0x80, 0x10, 0x10);
        up[17] = 0;
        check(grey, Tga.decode(up));
    }

    @Test public void rejectsWhatItCannotRead() {
        // Refused: fewer than 18 header bytes, type 1 colour-mapped data, 16 bits per pixel, three
        // bytes where four 24-bit pixels need twelve, and a run of four with no pixel after it.
        assertNull(Tga.decode(new byte[17]));
        assertNull(Tga.decode(tga(1, 8, 0, 0, 0, 0)));
        assertNull(Tga.decode(tga(2, 16, 0, 0, 0, 0, 0, 0, 0, 0)));
        assertNull(Tga.decode(tga(2, 24, 1, 2, 3)));
        assertNull(Tga.decode(tga(10, 24, 0x83)));
    }

    @Test public void passesPngThrough() {
        Bitmap b = Bitmap.createBitmap(new int[] {0x80ff0000, 0xff00ff00, 0xff0000ff, 0xff102030}, 2, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG's half alpha 0x80 survives unless opaque alpha is forced.
        assertEquals(0x80, pixels(Tga.decode(png.toByteArray()))[0] >>> 24);
        check(new int[] {0xffff0000, 0xff00ff00, 0xff0000ff, 0xff102030}, Tga.decode(png.toByteArray(), true));
    }

    static void check(int[] want, Bitmap got) { assertArrayEquals(want, pixels(got)); }
}
