/*
 * The start: launches MainActivity in its host as a device would, lets it run a few seconds of
 * its clock and saves the screen to target/start.png: the language question on a fresh start.
 * Then it answers ENGLISH and saves the title that comes back to target/start-title.png.
 * Run by the README's start command only.
 */
package ru.calsanex.port;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.SCREEN)
public class Start {
    @Test public void start() throws Exception {
        ActivityController<MainActivity> c = Host.start();
        Host.run(3000);
        save(c.get(), "start.png");
        ViewGroup words = (ViewGroup) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        if (words.getChildCount() < 2) return;
        Play.touch(words.getChildAt(1), MotionEvent.ACTION_DOWN, 5, 5);
        Play.touch(words.getChildAt(1), MotionEvent.ACTION_UP, 5, 5);
        Host.run(5000);
        save(c.get(), "start-title.png");
    }

    private static void save(MainActivity a, String name) throws Exception {
        File out = new File("target/" + name).getAbsoluteFile();
        try (FileOutputStream f = new FileOutputStream(out)) {
            Host.screen(a).compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("screen: " + out);
    }
}
