/*
 * Jobs 4 to 6: looking round a node, the hotspots' actions, the close-ups and the ways out of them.
 */
package ru.calsanex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.SCREEN)
public class RoomTest {
    @Test public void job4_dragTurnsTheRoomAndDrawsEachFace() {
        Play p = Play.start(false);
        p.newGame();
        GameView g = p.view();
        float x = g.getWidth() / 2f - 60, y = g.getHeight() / 2f; // beside the aim
        assertEquals(face(p, "hall-n1-front.tga"), px(p, x, y));
        drag(g, 650, 200, 90, 200); // the finger goes left: the room turns right
        assertEquals(90, g.yaw(), 3);
        assertEquals(face(p, "hall-n1-right.tga"), px(p, x, y));
        drag(g, 300, 10, 300, 400); // down: it looks up, and stops there
        drag(g, 300, 10, 300, 400);
        assertEquals(90, g.pitch(), 0);
        assertEquals(face(p, "hall-n1-up.tga"), px(p, x, y));
    }

    @Test public void job5_aTapRunsTheSpotsAction() {
        Play p = Play.start(false);
        p.newGame();
        p.tapFace(World.LEFT, 512, 512);
        assertEquals("A note on the wall: back at six.", p.say().text());
        Object was = channel(p, p.engine().constant("SC_FX"));
        p.tapFace(World.LEFT, 512, 820);
        assertEquals("The radio hisses — nobody is on the air.", p.say().text());
        assertTrue(p.until(() -> channel(p, p.engine().constant("SC_FX")) != was, 3000));
        p.tapFace(World.FRONT, 512, 180);
        assertEquals("SC_PEEK glass", p.say().text());
        p.tapFace(World.UP, 512, 512); // the script's function runs on its own thread
        assertTrue(p.until(() -> p.engine().world.lamp && "The lamp is on.".equals(p.say().text()), 3000));
        p.tapFace(World.FRONT, 512, 512);
        p.tapZoom(400, 310);
        assertEquals("drawer", p.get("zoom"));
        p.tapZoom(750, 40); // out of every close-up at once
        assertNull(p.get("zoom"));
        p.tapFace(World.RIGHT, 512, 512);
        assertEquals("n2", p.get("node"));
        p.tapFace(World.BACK, 512, 512);
        p.tapFace(World.BACK, 160, 512);
        assertEquals("yard", p.get("room"));
    }

    @Test public void job6_closeUpsNestMarkTheirSpotsAndStepBackEveryWay() {
        Play p = Play.start(false);
        p.newGame();
        GameView g = p.view();
        Object s = channel(p, Sound.SFX);
        p.tapFace(World.FRONT, 512, 512);
        s = shows(p, "desk", s);
        p.tapZoom(400, 310);
        s = shows(p, "drawer", s);
        // Held, a ring shows round the key's spot (200, 200) until the finger lifts.
        float k = Math.min(g.getWidth() / World.ZOOM_W, g.getHeight() / World.ZOOM_H);
        float x = (g.getWidth() - World.ZOOM_W * k) / 2 + 200 * k + 12, y = (g.getHeight() - World.ZOOM_H * k) / 2 + 200 * k;
        int plain = px(p, x, y);
        Play.touch(g, MotionEvent.ACTION_DOWN, x, y);
        Host.run(800);
        assertNotEquals(plain, px(p, x, y));
        Play.touch(g, MotionEvent.ACTION_UP, x, y);
        assertEquals(plain, px(p, x, y));
        p.tapZoom(400, 440); // the back spot steps back one close-up
        shows(p, "desk", s);
        p.tapZoom(400, 310);
        s = shows(p, "drawer", s);
        View leave = Play.get(p.bag(), "backBtn");
        assertTrue(leave.isShown());
        Play.tap(leave);
        s = shows(p, "desk", s);
        twoFingerTap(g);
        shows(p, null, s);
    }

    /** The screen's pixel at a point. */
    private static int px(Play p, float x, float y) { return Host.screen(p.a).getPixel(Math.round(x), Math.round(y)); }

    /** The colour in the middle of a face's picture. */
    private static int face(Play p, String name) {
        return Tga.decode(Play.<Res>get(p.a, "res").read(name)).getPixel(64, 64);
    }

    /** The player now on a sound channel. */
    private static Object channel(Play p, int ch) {
        Sound s = p.get("sound");
        synchronized (s) { return Play.<Map<Integer, Object>>get(s, "channel").get(ch); }
    }

    /** Checks the close-up shown and waits for a new sound on the close-up channel; gives its player. */
    private static Object shows(Play p, String zoom, Object was) {
        assertEquals(zoom, p.get("zoom"));
        assertTrue(p.until(() -> channel(p, Sound.SFX) != null && channel(p, Sound.SFX) != was, 3000));
        return channel(p, Sound.SFX);
    }

    private static void drag(View v, float x0, float y0, float x1, float y1) {
        Play.touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 4; i++) Play.touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        Play.touch(v, MotionEvent.ACTION_UP, x1, y1);
        Host.run(300);
    }

    /** Two fingers down and up again without moving. */
    private static void twoFingerTap(View v) {
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pp[1].id = 1;
        pc[0].x = 300; pc[0].y = pc[1].y = 200; pc[1].x = 400;
        int two = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] acts = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | two, MotionEvent.ACTION_POINTER_UP | two, MotionEvent.ACTION_UP};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            MotionEvent e = MotionEvent.obtain(t, t, acts[i], i % 3 == 0 ? 1 : 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        Host.run(400);
    }
}
