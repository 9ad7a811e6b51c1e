/*
 * Loads GameFont assets and checks that a missing file gives null and that wrap splits on width
 * and on its own line breaks, keeping a blank line as an empty string.
 */
package ru.calsanex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.SCREEN)
public class GameFontTest {
    @Test public void wrapKeepsBreaksAndBlankLinesAndMissingAssetIsNull() {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        assertNull(GameFont.load(assets, "no-such-font.tga"));
        GameFont f = GameFont.load(assets, "font-menu.tga");
        // The width fits "one two" exactly, rounded up, so "three" has to go to the next line.
        int w = (int) Math.ceil(f.widthOf("one two", 1f));
        assertEquals(Arrays.asList("one two", "three", "", "four"), f.wrap("one two three\n\nfour", w, 1f));
    }
}
