package ru.calsanex.port;

import static org.junit.Assert.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.luaj.vm2.*;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class LuaEngineTest {
    /**
     * Copy-on-write because the host proxy appends from the script thread while the test reads
     * from its own.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private Sound sound;
    private LuaEngine e;

    /** The engine on the stand-in game; the host notes its calls. */
    @Before public void start() throws Exception {
        var c = RuntimeEnvironment.getApplication();
        Host.media();
        sound = new Sound(Res.inside(c, "scratches.res"));
        e = Host.engine(sound, calls);
    }

    @After public void stop() { e.shutdown(); }

    /** Runs Lua on the script thread, as the game does. */
    private Future<?> go(String code) {
        // Reads the private globals table g by reflection, compiles the code with loadstring and
        // calls the chunk; an error in the Lua surfaces from the future's get.
        var f = new FutureTask<>(() -> Play.<LuaTable>get(e, "g").get("loadstring").call(LuaValue.valueOf(code)).call());
        e.post(f);
        return f;
    }

    /**
     * Fails after 5 s, so each snippet must finish on the script thread within that time.
     */
    private void lua(String code) throws Exception { go(code).get(5, TimeUnit.SECONDS); }

    private double n(String name) { return e.number(name); }

    @Test public void timersFireLaterHoldInAPauseAndComeFromASave() throws Exception {
        lua("function tick() n = (n or 0) + 1 end function tock() m = 1 end "
                + "scTimerCreate(3, .1, 'tick') scTimerCreate(3, .5, 'tock') scTimerCreate(3, .01)");
        // An unset global reads as 0, so m is 0.0 until tock runs; id 3, armed three times, keeps
        // tock, and the first tick never runs, since n stays 0 until timer 8 fires.
        assertEquals("tock 0.0", e.pendingTimers().get(0).fn + " " + n("m"));
        Host.await(() -> n("m") == 1);
        e.setPaused(true);
        lua("scTimerCreate(4, .05, 'tick')");
        Thread.sleep(300); // its call is held, and a load drops it
        var now = System.currentTimeMillis();
        // Timer 7 is due a minute from now and timer 8 is already 300 ms overdue, so 8's call
        // comes due at once but waits for the pause.
        e.restoreTimers(List.of(new LuaEngine.Pending(7, "tock", now + 60_000), new LuaEngine.Pending(8, "tick", now - 300)));
        lua("scTimerCreate(9, .05, 'tick')");
        Thread.sleep(500);
        lua("scTimerCreate(9, 60, 'tock')");
        assertEquals(0, n("n"), 0);
        // Timers whose calls wait for the pause are still saved, 9 under its new entry.
        assertEquals("[7 tock, 8 tick, 9 tock]", timers());
        e.setPaused(false);
        lua("");
        lua(""); // the held calls, then what they post: only 8's, as 9 was re-armed
        assertEquals(1, n("n"), 0);
        assertEquals("[7 tock, 9 tock]", timers());
        // A new game drops the old one before the pause lifts; a held call doesn't run into it.
        e.setPaused(true);
        lua("scTimerCreate(5, .05, 'tick')");
        Thread.sleep(300);
        // The held tick of timer 5 goes with the abandoned game, so n stays 1 after the pause
        // lifts.
        e.abandonRunning();
        e.setPaused(false);
        lua("");
        lua("");
        assertEquals(1, n("n"), 0);
    }

    private String timers() { return e.pendingTimers().stream().map(p -> p.id + " " + p.fn).sorted().toList().toString(); }

    @Test public void sleepEndsOnSkipNotOnPause() throws Exception {
        var slept = go("scSleep(1) a = 1 scSleep(30)");
        Host.await(e::sleeping);
        e.setPaused(true);
        Thread.sleep(500);
        assertEquals(0, n("a"), 0);
        e.setPaused(false);
        Host.await(() -> n("a") == 1 && e.sleeping());
        // The skip reports more than 25 000 for the 30 s sleep and lets the future finish.
        assertTrue(e.skipWait() > 25_000);
        slept.get(5, TimeUnit.SECONDS);
        // The 30 s sleep here must still end within lua()'s 5 s.
        lua("scFXPlayEx(SC_STEP, 'fx-step.ogg', 0, 0) scSleep(30)");
    }

    @Test public void relanguageTurnsTheWordsOnly() throws Exception {
        lua("phase = 3");
        String radio = "Радио шипит \u2014 в эфире никого.";
        assertEquals(radio, e.relanguage(true).get("The radio hisses \u2014 nobody is on the air."));
        assertEquals(radio, e.world.node("hall", "n1").hot.get(5).arg);
        assertEquals(radio, e.global("msg0102"));
        // Only phase counts as changed, because switching the language alters no saved global.
        assertEquals(Map.of("phase", 3.0), e.changedGlobals());
    }

    @Test public void savedGlobalsAndLabels() throws Exception {
        lua("phase = 4 story = 1 name = 'x' answered = true t = {}");
        // story and the table t are left out of the changed globals.
        assertEquals(Map.of("phase", 4.0, "name", "x", "answered", true), e.changedGlobals());
        e.setPaused(true);
        e.call("chat");
        Host.await(() -> calls.contains("busy[true]"));
        // The globals are restored while chat's call waits on the pause; lamp comes in as the
        // string 1 and reads back as the number 1.0.
        e.restoreGlobals(Map.of("lamp", "1", "radio", 2));
        e.setPaused(false);
        lua("t = type(lamp)");
        assertEquals(Map.of("lamp", 1.0, "radio", 2.0, "t", "number"), e.changedGlobals());
        assertFalse(calls.toString().contains("feedback"));
        e.setView("hall", "n1", null);
        assertEquals("In the yard", e.labelFor(Map.of("lamp", 2), "yard"));
        // name no longer holds x after the restore, and global gives an empty string rather than
        // null, so this reads 1.0 hall.
        assertEquals("1.0 hall", n("lamp") + e.global("name") + " " + e.currentRoom());
        lua("save = nil");
        assertEquals("hall", e.saveLabel());
    }

    /** Each voiced line plays on the engine's voice channel, so cutting the talk stops it. */
    @Test public void linesShareTheVoiceChannel() throws Exception {
        go("scFeedbackEx(msg0106, 'msg0106.ogg')");
        Host.await(sound::speaking);
        sound.line("msg0405.ogg");
        // Once the line ends, channel 71 is the only key left in the map; stopTalk then empties
        // it.
        Host.await(() -> !sound.speaking() && channels().equals("[71]"));
        e.stopTalk();
        assertEquals("[]", channels());
    }

    private String channels() { synchronized (sound) { return Play.<Map<?, ?>>get(sound, "channel").keySet().toString(); } }

    @Test public void scriptCallsChangeTheWorld() throws Exception {
        e.setView("hall", "n2", null);
        lua("scSwitch(SC_ROOM, 'yard') scSwitch(SC_ROOM, 'hall') scSwitch(SC_NODE, 'n1') scSwitch(SC_ZOOMOUT) scSwitch(SC_ZOOMBACK) "
                + "scEnable(SC_RAIN) scBind(SC_OBJECT, 'hatch') scEnable(SC_OBJECT) function bag(i, f) "
                + "scBind(SC_ITEM, i) f() f() end bag('key', scInventoryAdd) bag('knife', scInventoryAdd) bag('key', scInventoryRemove)");
        World w = e.world;
        World.Node a = w.node("hall", "n1"), b = w.node("hall", "n2");
        e.setView("hall", "n1", null);
        e.setActive(a.hot.get(9));
        lua("grabRag_dc()");
        // There are four carriedChanged calls, for the key's add, the knife's add, the key's
        // remove and grabRag_dc's rag; each repeated add or remove changes nothing and calls
        // nothing.
        assertEquals("[showNode[yard, y1], showNode[hall, n2], showNode[hall, n1], zoomBack, zoomOut, carriedChanged, carriedChanged, "
                + "carriedChanged, carriedChanged, showNode[hall, n1]]", calls.toString());
        assertTrue(w.rain && b.hot.get(5).enabled && !a.hot.get(9).enabled);
        assertEquals("[knife, rag-dc] hs-cellar_dc_n2l.jpg hs-cellar_dc_n1l.jpg", w.carried + " " + a.faces[2] + " " + b.faces[2]);
    }
}
