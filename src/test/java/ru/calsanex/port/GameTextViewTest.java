/*
 * Measures a GameTextView with a fixed 300 px width and unbounded height, checking that one line
 * plus padding gives one line height and that more lines make it taller.
 */
package ru.calsanex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.SCREEN)
public class GameTextViewTest {
    @Test public void heightGrowsWithLines() {
        GameFont f = GameFont.load(RuntimeEnvironment.getApplication().getAssets(), "font-michael.tga");
        GameTextView t = new GameTextView(RuntimeEnvironment.getApplication());
        t.setFont(f);
        // Five px above and five below add 10 to every measured height.
        t.setPadding(0, 5, 0, 5);
        int w = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        t.setText("one");
        t.measure(w, h);
        int one = t.getMeasuredHeight();
        // Two own breaks and a line too long for 300 px give at least four lines.
        t.setText("one\ntwo\nthree four five six seven eight nine ten");
        t.measure(w, h);
        float lh = f.lineHeight(1f);
        // A single line measures the line height rounded up plus the 10 px padding, within 1 px.
        assertEquals(Math.ceil(lh) + 10, one, 1);
        // Four lines or more give at least 10 + 4 line heights, less 1 px for rounding.
        assertTrue(t.getMeasuredHeight() >= 10 + 4 * lh - 1);
    }
}
