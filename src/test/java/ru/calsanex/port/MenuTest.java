/*
 * Jobs 15 to 18: the settings, saving, loading, the in-game menu and the back key.
 */
package ru.calsanex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Each job test starts a fresh English game through Play and drives the menus by tapping where the
 * player would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.SCREEN)
public class MenuTest {
    /** The bag's menu button: the in-game menu. */
    private static void menuButton(Play p) { Play.tap(Play.get(p.bag(), "setupBtn")); }

    @Test public void job15_settingsApplyOnTheFly() {
        Play p = Play.start(false);
        p.newGame();
        p.tapFace(World.LEFT, 512, 512);
        assertEquals("A note on the wall: back at six.", p.say().text());
        menuButton(p);
        p.pick("set");
        View set = p.get("setup");
        // Row 0 switches the language; the engine reports Russian only once the switch has gone
        // through, hence the wait.
        Play.tapWhere(set, "rowAt", 0);
        assertTrue(p.until(() -> p.engine().russian(), 5000));
        Play.tapWhere(set, "rowAt", 2);
        assertTrue(Play.<Boolean>get(Play.get(p.a, "sound"), "muted"));
        float scale = Play.get(p.say(), "scale");
        // Row 5 changes the text size, so the scale must move by more than 0.001.
        Play.tapWhere(set, "rowAt", 5);
        assertNotEquals(scale, Play.<Float>get(p.say(), "scale"), 0.001f);
        Play.tapWhere(set, "rowAt", 4);
        // Row 4 sets the text speed to 100.
        assertEquals(100, p.engine().textSpeed());
        Play.tapWhere(set, "rowAt", 7);
        p.pick("back");
        // The line on screen came back in the other language.
        assertEquals(View.VISIBLE, p.say().getVisibility());
        assertEquals("Записка на стене: вернусь к шести.", p.say().text());
    }

    @Test public void job16_saveWritesASlotWithPictureAndLabel() {
        Play p = Play.start(false);
        p.newGame();
        Saves saves = p.get("saves");
        // The first node of a game is a new room: the autosave.
        assertTrue(p.until(() -> saves.exists(0) && saves.shot(0).isFile(), 5000));
        menuButton(p);
        p.pick("save");
        Play.tapWhere(p.get("slots"), "cellAt", 3);
        assertTrue(p.until(() -> "SAVED".equals(p.say().text()), 5000));
        // The label names the room the game is in, the hall.
        assertEquals("In the hall", saves.label(3));
        android.graphics.Bitmap shot = android.graphics.BitmapFactory.decodeFile(saves.shot(3).getPath());
        // The slot's picture is taken from the game's screen, so its middle isn't plain black.
        assertNotEquals(android.graphics.Color.BLACK, shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));
    }

    @Test public void job17_loadRestoresASlotAndADamagedOneSaysSo() throws Exception {
        Play p = Play.start(false);
        p.newGame();
        // The tap on the up face comes before the save, so the load must bring back lamp 1 and the
        // lit up face checked below.
        p.tapFace(World.UP, 512, 512);
        p.idle();
        menuButton(p);
        p.pick("save");
        Play.tapWhere(p.get("slots"), "cellAt", 2);
        Saves saves = p.get("saves");
        // The save goes on without blocking the test, so the slot is waited for.
        assertTrue(p.until(() -> saves.exists(2), 5000));
        // These changes come after the save, so the second tap up and the move to n2 must both be
        // undone by the load.
        p.tapFace(World.UP, 512, 512);
        p.tapFace(World.RIGHT, 512, 512);
        p.idle();
        assertEquals("n2", p.get("node"));
        menuButton(p);
        p.pick("load");
        Play.tapWhere(p.get("slots"), "cellAt", 2);
        assertTrue(p.until(() -> "n1".equals(p.get("node")), 5000));
        assertEquals(1, p.engine().number("lamp"), 0);
        assertEquals("hall-n1-up-lit.tga", p.engine().world.node("hall", "n1").faces[World.UP]);
        // Cuts the slot's file to a JSON object that ends after its first key, so it can't be
        // parsed.
        try (FileOutputStream f = new FileOutputStream(saves.file(2))) { f.write("{\"room\": ".getBytes()); }
        menuButton(p);
        p.pick("load");
        Play.tapWhere(p.get("slots"), "cellAt", 2);
        assertTrue(p.until(() -> "SAVE FILE IS DAMAGED".equals(p.say().text()), 5000));
    }

    @Test public void job17_aResumeOverADamagedAutosaveStillLiftsTheVeil() throws Exception {
        java.io.File dir = new java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "saves");
        dir.mkdirs();
        // Slot 0 is the autosave; the same cut-off JSON goes straight into the saves folder before
        // the activity starts.
        try (FileOutputStream f = new FileOutputStream(new java.io.File(dir, "slot0.json"))) { f.write("{\"room\": ".getBytes()); }
        // The prefs read as on a later launch, with language and voice already chosen and resume
        // stored as 2; the veil must still go within 3 s.
        RuntimeEnvironment.getApplication().getSharedPreferences("port", 0).edit().putBoolean("ru", false)
                .putBoolean("voice-set", true).putInt("resume", 2).commit();
        View veil = Play.get(Host.start().get(), "veil");
        assertTrue(Host.until(() -> veil.getVisibility() == View.GONE, 3000));
    }

    @Test public void job18_menuButtonHoldsTheGameAndBackKeyWorksInEveryState() {
        Play p = Play.start(false);
        p.newGame();
        menuButton(p);
        // The menu button pauses the engine and shows the menu, with no clock run but tap's own
        // 400 ms.
        assertTrue(p.engine().paused());
        assertEquals(View.VISIBLE, p.menu().getVisibility());
        p.a.onBackPressed();
        // 400 ms of looper time lets the menu's closing run before the checks.
        Host.run(400);
        assertFalse(p.engine().paused());
        assertEquals(View.GONE, p.menu().getVisibility());
        // With the bag on screen back opens the menu; from a page back returns to the menu.
        p.a.onBackPressed();
        Host.run(400);
        assertTrue(p.engine().paused());
        p.pick("set");
        p.c.pause().resume(); // away and back with the page open: still held
        assertTrue(p.engine().paused());
        p.a.onBackPressed();
        Host.run(400);
        // An empty menuPage means the menu's root rather than one of its pages.
        assertEquals("", p.get("menuPage"));
        assertEquals(View.VISIBLE, p.menu().getVisibility());
        p.pick("back");
        assertFalse(p.engine().paused());
        // In a close-up with the bag on screen back opens the menu too, and the close-up stays.
        p.tapFace(World.FRONT, 512, 512);
        // The point 400,310 in the 800x472 zoom picture opens the drawer close-up.
        p.tapZoom(400, 310);
        p.a.onBackPressed();
        Host.run(400);
        assertTrue(p.engine().paused());
        assertEquals("drawer", p.get("zoom"));
        p.a.onBackPressed();
        Host.run(400);
        assertFalse(p.engine().paused());
        assertEquals("drawer", p.get("zoom"));
        // An open bag closes first.
        Play.tap(Play.get(p.bag(), "bagBtn"));
        assertTrue(p.bag().isOpen());
        // No clock runs here, so the bag must close on the back press itself.
        p.a.onBackPressed();
        assertFalse(p.bag().isOpen());
    }
}
