/*
 * Jobs 7 to 10: the bag, the journal, conversations and the story lines.
 */
package ru.calsanex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Each test starts a game through Play.start(false) under Robolectric with native graphics and the
 * Host.SCREEN qualifiers, drives it only by taps and clock runs, and checks views, the speech line
 * and the engine's world.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.SCREEN)
public class BagTest {
    /** The second story: straight to n2. */
    private static void evening(Play p) {
        p.pick("new");
        // Row index 1 is the second entry of the choice list shown after picking "new".
        Play.tapWhere(p.get("choice"), "rowAt", 1);
        p.skipIntro();
    }

    /** bagBtn, backBtn, or the catcher round the open bag. */
    private static void bag(Play p, String part) { Play.tap(Play.get(p.bag(), part)); }

    /** A carried item's key (the column keeps the carried order). */
    private static void item(Play p, String id) {
        // The key's child index is the item's index in world.carried, so an id that is not carried
        // gives -1, for which getChildAt returns null.
        Play.tap(Play.<LinearLayout>get(p.bag(), "column").getChildAt(p.engine().world.carried.indexOf(id)));
    }

    /**
     * Each tap on a face sits at height 512 and is followed by idle, so the step's results have
     * settled before the next call.
     */
    private static void face(Play p, int face, int u) { p.tapFace(face, u, 512); p.idle(); }

    private static void zoom(Play p, int x, int y) { p.tapZoom(x, y); p.idle(); }

    /** Waits for a new player on the journal's sound channel and gives it. */
    private static Object sounds(Play p, Object was) {
        // The channel map is read live, so the wait below sees a player put in after the journal
        // action.
        Map<Integer, ?> channel = Play.get(p.get("sound"), "channel");
        // The comparison is by reference: passing null waits for any voice player, and passing the
        // last one returned waits for a further new one.
        assertTrue(p.until(() -> channel.get(Sound.VOICE) != was, 3000));
        return channel.get(Sound.VOICE);
    }

    /** Two seconds of real time at most (a script sleep lasts five), the clock running alongside. */
    private static boolean soon(BooleanSupplier done) {
        // Each pass gives Host.run 20 ms and parks 10 ms of real time, so the loop ends when the
        // condition holds or after two real seconds.
        for (long end = System.currentTimeMillis() + 2000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Host.run(20);
            LockSupport.parkNanos(10_000_000);
        }
        // The condition is checked once more after the deadline, so a state reached on the last
        // pass still counts.
        return done.getAsBoolean();
    }

    private static void layout(Play p, int bagKey, int leave) {
        assertEquals(bagKey, Play.<View>get(p.bag(), "bagBtn").getVisibility());
        assertEquals(leave, Play.<View>get(p.bag(), "backBtn").getVisibility());
    }

    @Test public void job7_bagTakesPutsDownCombinesUsesRefusesAndDrops() {
        Play p = Play.start(false);
        p.newGame();
        // The first three face taps gather the knife; the following face and zoom taps gather the
        // mirror and the key.
        face(p, World.BACK, 160); face(p, World.RIGHT, 512); face(p, World.BACK, 512); // the yard's knife
        face(p, World.FRONT, 512); zoom(p, 160, 160); zoom(p, 400, 310); zoom(p, 200, 200); // mirror, key
        bag(p, "bagBtn");
        assertEquals(View.VISIBLE, Play.<View>get(p.bag(), "scroll").getVisibility());
        // Tapping a held item's key a second time puts it down again.
        item(p, "knife");
        assertEquals("knife", p.bag().held());
        item(p, "knife");
        assertNull(p.bag().held());
        // Both orders of combining mirror and knife must give the same refusal and leave nothing
        // held.
        for (String[] two : new String[][]{{"mirror", "knife"}, {"knife", "mirror"}}) {
            item(p, two[0]);
            item(p, two[1]);
            assertEquals("I don't want to scratch the mirror.", p.say().text());
            assertNull(p.bag().held());
        }
        item(p, "knife");
        bag(p, "catcher");
        // With the knife held and the bag closed by its catcher, a hotspot that refuses it says
        // so.
        zoom(p, 600, 200); // the wire won't take it
        assertEquals("That won't work.", p.say().text());
        // A tap on empty space drops the held item.
        zoom(p, 400, 330); // nothing there
        assertNull(p.bag().held());
        zoom(p, 750, 40); face(p, World.RIGHT, 512); // n2
        bag(p, "bagBtn"); item(p, "key"); bag(p, "catcher");
        face(p, World.LEFT, 512); // the chest
        assertEquals("The key turns. The chest opens.", p.say().text());
        // The key is gone after opening the chest, while the refused combination and use left the
        // journal, knife and mirror carried, in that order.
        assertEquals(List.of("journal", "knife", "mirror"), p.engine().world.carried);
    }

    @Test public void job8_journalOpensOnTheLatestSpreadTurnsAndCloses() {
        Play p = Play.start(false);
        p.newGame();
        JournalView diary = p.get("diary");
        GameTextView left = Play.get(diary, "left"), right = Play.get(diary, "right");
        int middle = p.view().getHeight() / 2;
        // The 20 by 20 px rect at the left edge and mid-height is where the prev key would sit;
        // the top-margin check below shows that key was moved off it.
        diary.avoid(List.of(new android.graphics.Rect(0, middle - 10, 20, middle + 10))); // a cutout by the left key
        bag(p, "bagBtn");
        item(p, "journal");
        // Opening the journal must start a voice-channel player; each later page turn and the
        // close are checked the same way.
        Object heard = sounds(p, null);
        assertTrue(((android.widget.FrameLayout.LayoutParams) Play.<View>get(diary, "prev").getLayoutParams()).topMargin != 0);
        assertTrue(right.text().endsWith("a guest.")); // the last entry's end
        View page = Play.get(diary, "page");
        // The sample sits at 45% of the page's width and half its height; its green channel must
        // match within 12.
        int paper = Host.screen(p.a).getPixel(page.getLeft() + page.getWidth() * 45 / 100, page.getTop() + page.getHeight() / 2);
        assertEquals(0xb4, Color.green(paper), 12); // the page's picture
        String last = left.text();
        // Turning back changes the left page, and a tap at 90% width and 20% height turns forward
        // again to the same spread.
        Play.tap(Play.get(diary, "prev"));
        heard = sounds(p, heard);
        assertFalse(last.equals(left.text()));
        Play.tap(diary, diary.getWidth() * 0.9f, diary.getHeight() * 0.2f);
        heard = sounds(p, heard);
        assertEquals(last, left.text());
        // A plain tap on the journal closes it with a sound and hides it.
        Play.tap(diary);
        sounds(p, heard);
        assertEquals(View.GONE, diary.getVisibility());
    }

    @Test public void job9_phoneRepliesRunTheirFunctionOrEndWhenWalkingAway() {
        Play p = Play.start(false);
        evening(p);
        face(p, World.FRONT, 512); // the phone
        LinearLayout replies = p.get("replies");
        layout(p, View.VISIBLE, View.VISIBLE);
        bag(p, "bagBtn");
        // While slim(true, false) is set over the open bag, the leave key and the view's glassToA
        // must both sit at 0.
        p.bag().slim(true, false); // the replies' layout over the open bag
        assertEquals(0f, Play.<View>get(p.bag(), "backBtn").getTranslationX(), 0);
        assertEquals(0f, Play.<Float>get(p.view(), "glassToA"), 0);
        p.bag().slim(false, false);
        // Tapping the phone's zoom at 400,225 dials; the replies appear within five seconds.
        p.tapZoom(400, 225); // dial
        assertTrue(p.until(() -> replies.getVisibility() == View.VISIBLE, 5000));
        assertEquals("When will you be back?", ((GameTextView) replies.getChildAt(1)).text());
        // While replies show, only the leave key stays visible.
        layout(p, View.GONE, View.VISIBLE);
        // Walking away hides the replies, keeps the phone zoom open and leaves answered at 0.
        bag(p, "backBtn"); // walk away
        p.idle();
        assertEquals(View.GONE, replies.getVisibility());
        assertEquals("phone", p.get("zoom"));
        assertEquals(0, p.engine().number("answered"), 0);
        p.tapZoom(400, 225);
        assertTrue(p.until(() -> replies.getVisibility() == View.VISIBLE, 5000));
        // Every player from now on reports a 3000 ms length, so the spoken answer lasts three
        // seconds.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0)); // a 3 s answer
        Play.tap(replies.getChildAt(1));
        assertTrue(p.until(() -> "Not before the storm is over.".equals(p.say().text()), 2000));
        // During the answer both keys are hidden; after idle the reply's function has set answered
        // to 1 and the keys return.
        layout(p, View.GONE, View.GONE);
        p.idle();
        assertEquals(1, p.engine().number("answered"), 0);
        layout(p, View.VISIBLE, View.VISIBLE);
    }

    @Test public void job10_linesReadForTheirTimeAndTapsCutLinesAndSleeps() {
        // The "port" preferences get txt = 2 before the game starts, so this test runs with fast
        // text.
        RuntimeEnvironment.getApplication().getSharedPreferences("port", 0).edit().putInt("txt", 2).commit(); // fast text
        Play p = Play.start(false);
        evening(p);
        p.tapFace(World.LEFT, 512, 512); // 20 letters at speed 100, read as the floor's 32: 1 s + 32/16 s
        // The line lasts 1000 + 2000 = 3000 ms: at 2400 ms it still shows, and after 700 ms more
        // (3100 ms) it is hidden.
        Host.run(2400);
        assertEquals("The chest is locked.", p.say().text());
        assertEquals(View.VISIBLE, p.say().getVisibility());
        Host.run(700);
        assertEquals(View.INVISIBLE, p.say().getVisibility());
        // A 60 s length per player means no line of the portrait talk ends by itself.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0)); // only taps end them
        Sound sound = p.get("sound");
        p.tapFace(World.RIGHT, 512, 512); // the portrait
        for (String line : new String[]{"Nice portrait. Who is it?", "The man who built this house.", "He does not look happy."}) {
            // Each line must be on screen with its voice playing before the tap that cuts it.
            assertTrue(line, soon(() -> line.equals(p.say().text()) && sound.speaking()));
            Play.tap(p.view());
        }
        // After the third tap the talk is over: the line is hidden and the engine is no longer
        // busy.
        assertTrue(soon(() -> p.say().getVisibility() == View.INVISIBLE && !p.engine().busy()));
        p.tapFace(World.UP, 512, 512); // the clock: a 5 s sleep
        assertTrue(soon(() -> p.engine().sleeping()));
        // A tap during the clock's sleep cuts it, so the last line and node n1 arrive within two
        // real seconds instead of five.
        Play.tap(p.view());
        assertTrue(soon(() -> "Tick, tock. Nothing happens.".equals(p.say().text()) && "n1".equals(p.get("node"))));
    }
}
