/*
 * Jobs 1 to 3 and 19: the language question, the title menu, a new game, the script's abort.
 */
package ru.calsanex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.SCREEN)
public class TitleTest {
    @Test public void job1_languageQuestionStoresThePick() {
        org.robolectric.android.controller.ActivityController<MainActivity> c = Host.start();
        MainActivity a = c.get();
        ViewGroup box = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        GameTextView ru = (GameTextView) box.getChildAt(0), en = (GameTextView) box.getChildAt(1);
        assertEquals("РУССКИЙ", ru.text());
        assertEquals("ENGLISH", en.text());
        Play.touch(en, android.view.MotionEvent.ACTION_DOWN, 5, 5);
        Play.touch(en, android.view.MotionEvent.ACTION_UP, 5, 5);
        Host.run(500);
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("port", Context.MODE_PRIVATE).getBoolean("ru", true));
        // The activity came back in English with the title.
        MainActivity b = c.get();
        assertTrue(b != a && a.isDestroyed());
        assertFalse(Play.<LuaEngine>get(b, "engine").russian());
        assertTrue(Host.until(() -> Play.<View>get(b, "artMenu").getVisibility() == View.VISIBLE, 3000));
    }

    @Test public void job2_titleRevealsItsRowAndQuitEndsTheTask() {
        Play p = Play.start(false);
        // Play.start waited for the staged reveal to bring the row in; the title music plays.
        assertEquals("music-menu.ogg", Play.get(Play.get(p.a, "sound"), "musicFile"));
        assertEquals(java.util.List.of("new", "set", "load", "quit"), Play.get(p.menu(), "shown"));
        assertEquals(java.util.List.of(true, true, false, true), Play.get(p.menu(), "live"));
        // Labels from pictures: one that can't be had leaves quit where a tap finds it.
        World w = new World();
        w.menu.newGame = "m-new.tga"; w.menu.setup = "m-none.tga"; w.menu.load = "m-load.tga"; w.menu.quit = "m-quit.tga";
        MenuView m = new MenuView(p.a, p.get("res"), w, false, null);
        m.show(new String[]{"new", "set", "load", "quit"}, null);
        m.layout(0, 0, p.menu().getWidth(), p.menu().getHeight());
        Play.tapWhere(m, "hit", 3);
        p.pick("quit");
        assertTrue(p.a.isFinishing());
    }

    @Test public void job3_newGamePlaysTheIntroAndOpensTheCourse() {
        Play p = Play.start(false);
        p.pick("new");
        View choice = p.get("choice");
        assertEquals(View.VISIBLE, choice.getVisibility());
        Play.tapWhere(choice, "rowAt", 0);
        GameTextView caption = p.get("caption");
        assertTrue(p.until(() -> caption.getVisibility() == View.VISIBLE && !caption.text().isEmpty(), 8000));
        p.skipIntro();
        assertEquals("hall", p.get("room"));
        assertEquals("n1", p.get("node"));
    }

    /** A line that the second story gives while the course is open shows once the course closes. */
    @Test public void job3_aLineGivenDuringTheCourseShowsOnceItCloses() {
        Play p = Play.start(false);
        p.pick("new");
        Play.tapWhere(p.get("choice"), "rowAt", 1);
        String line = "Evening again. The house is quiet.";
        // Through the intro until the line is in while the course is open, then the course closes
        // at once; the clock runs only as far as the test says, well within the line's reading time.
        assertTrue(p.until(() -> { if (p.get("room") == null) Play.tap(p.view());
            return line.equals(p.say().text()) && p.<View>get("teach").getVisibility() == View.VISIBLE; }, 60000));
        p.a.onBackPressed();
        Host.run(1000);
        assertEquals(View.VISIBLE, p.say().getVisibility());
        assertEquals(line, p.say().text());
    }

    @Test public void job19_abortReturnsToTheTitleAndPauseHoldsTheGame() {
        Play p = Play.start(false);
        p.newGame();
        p.tapFace(World.BACK, 160, 512);
        p.idle();
        assertEquals("yard", p.get("room"));
        p.c.pause();
        assertTrue(p.engine().paused());
        p.c.resume();
        assertFalse(p.engine().paused());
        p.tapFace(World.LEFT, 512, 512);
        assertTrue(p.until(() -> "start".equals(p.get("menuPage")), 20000));
        assertFalse(p.<Boolean>get("started"));
        assertEquals(View.VISIBLE, p.menu().getVisibility());
    }
}
