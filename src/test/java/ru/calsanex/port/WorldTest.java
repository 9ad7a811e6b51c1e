/*
 * Tests World's static geometry helpers (rays to cube faces, hotspot picking, clamped centres) and
 * its mutable state (ambience stepping, reset to captured defaults, text-key repainting, cursor
 * lookup). Each test builds its own World, Node and Zoom objects, so no state is shared between
 * tests.
 */
package ru.calsanex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Map;

public class WorldTest {
    /**
     * Every spot gets arg "k", so the repaint test can see that key swapped inside a hotspot.
     */
    static World.Hotspot spot(int face, int x, int y, int w, int h) {
        World.Hotspot s = new World.Hotspot();
        s.face = face; s.x = x; s.y = y; s.w = w; s.h = h; s.arg = "k";
        return s;
    }

    /**
     * Checks the chosen face exactly and the face coordinates within 0.01.
     */
    static void ray(int face, float u, float v, float x, float y, float z) {
        float[] t = new float[2];
        assertEquals(face, World.rayToFace(x, y, z, t));
        assertArrayEquals(new float[] {u, v}, t, 0.01f);
    }

    @Test public void raysLandOnTheFacesSeamlessly() {
        // Face coordinates run 0 to 1024, so a ray straight through a face centre would give 512,
        // 512.
        ray(World.FRONT, 768, 256, .5f, .5f, -1);
        ray(World.BACK, 256, 512, .5f, 0, 1);
        ray(World.RIGHT, 512, 256, 1, .5f, 0);
        ray(World.LEFT, 768, 512, -1, 0, -.5f);
        ray(World.UP, 512, 768, 0, 1, -.5f);
        ray(World.DOWN, 512, 256, 0, -1, -.5f);
        // Ties go to z, then x.
        ray(World.FRONT, 1024, 512, 1, 0, -1);
        // With x and y tied and no z, x wins, giving RIGHT with v = 0 at its top edge.
        ray(World.RIGHT, 512, 0, 1, 1, 0);
    }

    @Test public void picksTheSmallestEnabledSpot() {
        World.Node n = new World.Node();
        World.Hotspot big = spot(0, 0, 0, 100, 100), small = spot(0, 10, 10, 50, 50), twin = spot(0, 10, 10, 50, 50),
                off = spot(0, 20, 20, 5, 5), other = spot(1, 0, 0, 10, 10);
        // The disabled spot would be the smallest under (22, 22), so it checks that disabled spots
        // are skipped.
        off.enabled = false;
        n.hot.addAll(java.util.List.of(big, small, twin, off, other));
        // small and twin are the same size; small wins because it was added first.
        assertSame(small, World.pickFace(n, 0, 22, 22));
        // (60, 5) is above small's top at y = 10, so only big contains it.
        assertSame(big, World.pickFace(n, 0, 60, 5));
        // big spans x 0 to 100, and x = 100 misses it, so a spot's right edge is exclusive.
        assertNull(World.pickFace(n, 0, 100, 5));
        assertSame(other, World.pickFace(n, 1, 5, 5));
        World.Zoom z = new World.Zoom();
        z.hot.addAll(n.hot);
        // Unlike pickFace, pickZoom takes no face, so other (face 1) can win at (5, 5) as the
        // smaller spot.
        assertSame(small, World.pickZoom(z, 22, 22));
        assertSame(other, World.pickZoom(z, 5, 5));
        // The centre of the part on the picture.
        World.Hotspot edge = spot(0, -20, 1000, 100, 100);
        // The spot is clipped to the 1024 picture first: x -20..80 becomes 0..80, centre 40; y
        // 1000..1100 becomes 1000..1024, centre 1012.
        assertEquals(40, edge.centerX(1024), 0);
        assertEquals(1012, edge.centerY(1024), 0);
    }

    @Test public void ambienceWalksToItsTarget() {
        // done jumps straight to the targets, so it holds the end values that w must reach by
        // stepping.
        World w = new World(), done = new World();
        w.setAmbience("SC_SKY_COLOR", 317, false);
        w.setAmbience("SC_SCREEN_COLOR", 319, false);
        done.setAmbience("SC_SKY_COLOR", 317, true);
        done.setAmbience("SC_SCREEN_COLOR", 319, true);
        float sky = w.skyNow[0];
        for (int i = 0; i < 990; i++) w.stepAmbience();
        // After 990 steps the veil is still short of its target.
        assertTrue(w.veilNow[2] > done.veilNow[2] && w.veilAlphaNow < done.veilAlphaNow);
        for (int i = 0; i < 20; i++) w.stepAmbience();
        // The veil lands on every channel at once; the sky moves at its fixed pace.
        assertArrayEquals(done.veilNow, w.veilNow, 0);
        assertEquals(done.veilAlphaNow, w.veilAlphaNow, 0);
        // The sky moves 0.0001 per step, so after 1010 steps the first channel has moved 0.101.
        assertEquals(1010 * .0001f, Math.abs(sky - w.skyNow[0]), 1e-3f);
        // 8000 more steps are enough for both sky colours to reach their targets.
        for (int i = 0; i < 8000; i++) w.stepAmbience();
        assertArrayEquals(done.skyNow, w.skyNow, 0);
        assertArrayEquals(done.sky2Now, w.sky2Now, 0);
        // An unknown id is recorded but looks like morning.
        done.setAmbience("SC_SKY_COLOR", 5, true);
        assertEquals(5, done.skyWhen);
        assertArrayEquals(new World().skyNow, done.skyNow, 0);
    }

    @Test public void resetRestoresTheAuthoredWorld() {
        World w = new World();
        World.Node n = new World.Node();
        World.Hotspot h = spot(0, 0, 0, 1, 1);
        n.faces[2] = "left.tga"; h.enabled = false; n.hot.add(h);
        w.nodes.put("r/n", n);
        World.Zoom z = new World.Zoom();
        z.texture = "z.tga";
        w.zooms.put("z", z);
        World.Room r = new World.Room();
        w.rooms.put("r", r);
        // The snapshot taken here is what reset returns to; everything changed after it must be
        // undone.
        w.captureDefaults();
        n.faces[2] = "open.tga"; z.texture = "z2.tga"; h.enabled = true; r.lastVisited = "n"; w.rain = true; w.sky = false;
        w.carried.add("key"); w.journal.add(1, "x"); w.setAmbience("SC_CLOUD_COLOR", 319, true);
        w.reset();
        assertEquals("left.tga z.tga", n.faces[2] + " " + z.texture);
        assertTrue(!h.enabled && r.lastVisited == null && !w.rain && w.sky && w.carried.isEmpty() && w.journal.entries.isEmpty());
        assertArrayEquals(new World().cloudNow, w.cloudNow, 0);
    }

    @Test public void repaintSwapsKeysWhereverTheySit() {
        World w = new World();
        World.Node n = new World.Node();
        n.hot.add(spot(0, 0, 0, 1, 1));
        w.nodes.put("r/n", n);
        World.Item it = new World.Item();
        it.desc = "k"; it.onItem.put("a", new World.Action("SC_FEEDBACK", "k", ""));
        w.items.put("i", it);
        w.journal.add(1, "k"); w.journal.add(1, "again"); w.hintGrab = "k"; w.hintOpen = "o";
        // Only the key "k" is mapped, so hintOpen "o" stays as it is.
        w.repaint(Map.of("k", "text"));
        assertEquals("text text text text text o", String.join(" ", n.hot.get(0).arg, it.desc,
                it.onItem.get("a").arg, w.journal.entries.get(0), w.hintGrab, w.hintOpen));
        // A second add with the same id 1 makes no new entry, since the surviving entry came from
        // "k".
        assertEquals(1, w.journal.entries.size());
    }

    @Test public void rulesOnActionsAndCursors() {
        assertTrue(World.leadsAway("SC_NODE") && World.leadsAway("SC_ZOOMBACK"));
        assertFalse(World.leadsAway("SC_FEEDBACK") || World.leadsBack("SC_ROOM"));
        assertTrue(World.leadsBack("SC_ZOOMOUT") && World.leadsBack("SC_ZOOMBACK"));
        World w = new World();
        w.cursors.put(5, "hand.tga");
        w.defaultCursor = "arrow.tga";
        assertEquals("hand.tga", w.cursorFile(5));
        // An id with no cursor entry falls back to defaultCursor.
        assertEquals("arrow.tga", w.cursorFile(6));
        // The first of the six ids to match gives the face: 3 sits at indices 2 and 3, and index 2
        // is LEFT.
        assertEquals(World.LEFT, World.faceOf(3, 0, 1, 3, 3, 4, 5));
        assertEquals(-1, World.faceOf(9, 0, 1, 2, 3, 4, 5));
    }
}
