/*
 * Shows a ChoiceView with the menu font at 732x412 px and sends taps at chosen heights, checking
 * that a row reports its index, the back line reports -1 and a tap away from both reports nothing.
 */
package ru.calsanex.port;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.SCREEN)
public class ChoiceViewTest {
    @Test public void releaseOnRowPicksItAndBackIsNegative() {
        GameFont f = GameFont.load(RuntimeEnvironment.getApplication().getAssets(), "font-menu.tga");
        ChoiceView v = new ChoiceView(RuntimeEnvironment.getApplication(), f);
        // A new ChoiceView stays hidden until show is called.
        assertEquals(View.GONE, v.getVisibility());
        List<Integer> picks = new ArrayList<>();
        v.setListener(picks::add);
        v.show("which story?", new String[]{"scratches", "the last visit"}, "back");
        // The 412 px height set here is the one the tap heights below are computed from.
        v.layout(0, 0, 732, 412);
        v.draw(new Canvas(Bitmap.createBitmap(732, 412, Bitmap.Config.ARGB_8888)));
        // Two rows centred: the second starts at mid-height; the back line at 86% of it.
        float lh = f.lineHeight(0.55f * 412 / 768f);
        // 206 is half of 412, where the second row starts, so adding half a line lands inside it
        // and picks index 1.
        tap(v, 206 + lh / 2);
        // 412 × 0.86 is about 354.3 px, the back line's top, which reports -1.
        tap(v, 412 * 0.86f + lh / 2);
        // A tap at 20 px is above both rows and the back line, so the list stays at [1, -1].
        tap(v, 20);
        assertEquals(List.of(1, -1), picks);
    }

    private static void tap(View v, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up share the same time and x = 366, the view's horizontal middle.
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, a, 366, y, 0));
    }
}
