/*
 * The start: launches MainActivity in its host as a device would, lets it run a few seconds of
 * its clock and saves the screen to target/start.png. Run by the README's start command only.
 */
package ru.calsanex.port;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.SCREEN)
public class Start {
    @Test public void start() throws Exception {
        MainActivity a = Host.start().get();
        Host.run(3000);
        File out = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream f = new FileOutputStream(out)) {
            Host.screen(a).compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("screen: " + out);
    }
}
