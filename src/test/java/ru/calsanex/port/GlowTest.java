/*
 * Draws Glow.ring around a 20-pixel box of all-red art on an empty 40x40 bitmap under
 * Robolectric's native graphics, then checks one pixel just outside the box and one farther out.
 */
package ru.calsanex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.SCREEN)
public class GlowTest {
    @Test public void ringTintsJustAroundTheBox() {
        Bitmap art = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.RED);
        Bitmap out = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Glow.ring(new Canvas(out), art, new RectF(10, 10, 30, 30), Glow.brushFor(art), 1f);
        // Column 8 is two pixels left of the box's edge at 10; it must be tinted but carry no red,
        // so the ring is not the art's own colour.
        int edge = out.getPixel(8, 20);
        assertTrue(Color.alpha(edge) > 0);
        assertEquals(0, Color.red(edge));
        assertTrue(Color.green(edge) > 0 && Color.blue(edge) > 0);
        assertEquals(0, out.getPixel(2, 20));
    }
}
