/*
 * Tests Saves, which writes game state to numbered slot files and reads it back into a LuaEngine
 * and its World. Each test starts from a fresh engine, with a Sound over the packed archive and
 * slots in an empty temporary folder. The first test sets many kinds of state, saves, scrambles it
 * all, then loads and checks each part. The second covers damaged, empty and older slot files.
 */
package ru.calsanex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SavesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Sound sound;
    private LuaEngine engine;
    private Saves saves;

    /** The engine on the stand-in game, with a host that answers every call with nothing. */
    @Before public void start() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Host.media();
        sound = new Sound(Res.inside(c, "scratches.res"));
        engine = Host.engine(sound, new java.util.ArrayList<>());
        // Slots live in the rule's folder, so no slot exists when a test starts.
        saves = new Saves(tmp.getRoot(), engine);
    }

    @After public void stop() { engine.shutdown(); }

    @Test public void aSlotRestoresTheGame() throws Exception {
        World w = engine.world;
        engine.restoreGlobals(Map.of("phase", 3, "lamp", 1));
        w.rain = true; w.sky = false;
        w.setAmbience("SC_SKY_COLOR", 317, true);
        w.carried.add("mirror");
        w.journal.add(1, "Day one.");
        long due = System.currentTimeMillis() + 60_000;
        // A timer due a minute ahead; after the load, its id and function must match and its due
        // time must come back within a second.
        engine.restoreTimers(List.of(new LuaEngine.Pending(7, "phone_ring", due)));
        sound.play(5, "fx-rain.ogg", false, true);
        engine.playTrack("theme");
        w.node("hall", "n1").faces[World.UP] = "hall-n1-up-lit.tga";
        w.zoom("drawer").texture = "z-drawer-2.tga";
        w.node("hall", "n2").hot.get(5).enabled = true;   // the hatch starts off
        w.zoom("desk").hot.get(2).enabled = false;
        w.room("hall").lastVisited = "n2";
        // save takes the slot, room, node, close-up, a text and two view angles; label(3) then
        // names the slot by its room, not by the text given.
        saves.save(3, "hall", "n2", "desk", "today", 1.5f, -.25f);
        assertEquals("In the hall", saves.label(3));

        // Everything else in the game moves on before the load.
        sound.stopAll();
        engine.playTrack("radio");
        engine.restoreGlobals(Map.of());
        engine.restoreTimers(List.of());
        // Each part set above is cleared or changed here, so the asserts below pass only if load
        // puts it back.
        w.reset();
        // load gives the room, node and close-up, then the two angles as strings: 1.5f and -.25f
        // come back as "1.5" and "-0.25".
        assertArrayEquals(new String[] {"hall", "n2", "desk", "1.5", "-0.25"}, saves.load(3));
        assertEquals(3, engine.number("phase"), 0);
        assertEquals(1, engine.number("lamp"), 0);
        // radio was never among the saved globals, so it reads 0 after the load.
        assertEquals(0, engine.number("radio"), 0);
        assertTrue(w.rain && !w.sky && !w.night);
        assertEquals(317, w.skyWhen);
        assertEquals(List.of("mirror"), w.carried);
        assertEquals(List.of("Day one."), w.journal.entries);
        LuaEngine.Pending t = engine.pendingTimers().get(0);
        assertEquals("7 phone_ring", t.id + " " + t.fn);
        assertEquals(due, t.due, 1000);
        // Only the looping sound survives, keyed by its channel 5.
        assertEquals(Map.of(5, "fx-rain.ogg"), sound.loops());
        assertEquals("theme", engine.tune());
        assertEquals("hall-n1-up-lit.tga", w.node("hall", "n1").faces[World.UP]);
        assertEquals("z-drawer-2.tga", w.zoom("drawer").texture);
        assertTrue(w.node("hall", "n2").hot.get(5).enabled);
        assertFalse(w.zoom("desk").hot.get(2).enabled);
        assertEquals("n2", w.room("hall").lastVisited);
    }

    @Test public void damagedOrOldSlots() throws Exception {
        // A slot file cut off inside the JSON: load gives null and describe gives its fixed label
        // for a slot it cannot parse.
        Files.write(saves.file(1).toPath(), "{\"room\": \"hall\", \"node".getBytes());
        assertNull(saves.load(1));
        assertEquals("не читается", saves.describe(1));
        // Slot 2 was never written: no file, null from load and a different label.
        assertNull(saves.load(2));
        assertEquals("пусто", saves.describe(2));
        // A slot from before timers were saved gets back the phone call its state waits for.
        Files.write(saves.file(4).toPath(), "{\"room\": \"hall\", \"node\": \"n1\", \"globals\": {\"phase\": 4, \"jerry_st\": 9}}".getBytes());
        assertEquals("hall", saves.load(4)[0]);
        assertEquals("phone_ring", engine.pendingTimers().get(0).fn);
    }
}
