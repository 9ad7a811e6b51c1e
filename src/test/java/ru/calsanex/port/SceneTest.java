/*
 * Tests Scene, which loads a room's nodes, faces, close-ups and hotspots from a JSON asset and
 * answers hit tests on them. names() flattens hotspots to name:face:act:cursor, so a whole list
 * compares as one string. The second test builds close-up hotspots by hand and checks that Scene
 * maps rays to faces the same way World does.
 */
package ru.calsanex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    static String names(java.util.List<Scene.Hotspot> hot) {
        return hot.stream().map(h -> h.name + ":" + h.face + ":" + h.act + ":" + h.cursor).collect(Collectors.joining(" "));
    }

    @Test public void job20_sceneLoadKeepsOnlyPlacedZonesOfTheirKind() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // The stand-in game's scene: a zone without a box, one on an unknown face, one with a face in a zoom.
        Scene s = Scene.load(assets, "scene-hall.json");
        assertEquals("hall", s.room);
        Scene.Node n = s.node("n1");
        assertEquals("hall-n1-front.tga hall-n1-down.tga", n.faces[Scene.FRONT] + " " + n.faces[Scene.DOWN]);
        assertEquals("desk:0:SC_ZOOM:SC_ZOOM to-n2:3:SC_NODE:SC_NORMAL", names(n.hot));
        assertEquals("back:-1:SC_ZOOMOUT:SC_ZOOMOUT drawer:-1:SC_ZOOM:SC_NORMAL", names(s.zoom("desk").hot));
        // A point inside to-n2's box on its face picks it; a point on the front face outside every
        // box picks null.
        assertSame(n.hot.get(1), Scene.pickFace(n, Scene.RIGHT, 384, 639));
        assertNull(Scene.pickFace(n, Scene.FRONT, 640, 400));
        assertThrows(Exception.class, () -> Scene.load(assets, "no-scene.json"));
    }

    @Test public void helpersPickAndMapLikeTheWorld() {
        Scene.Zoom z = new Scene.Zoom();
        // A big box holding two identical small boxes, each given as x, y, w, h.
        for (int[] b : new int[][] {{0, 0, 100, 100}, {10, 10, 20, 20}, {10, 10, 20, 20}}) {
            Scene.Hotspot h = new Scene.Hotspot();
            h.x = b[0]; h.y = b[1]; h.w = b[2]; h.h = b[3];
            z.hot.add(h);
        }
        // At (15, 15) all three boxes hold the point, and the first small box wins over both the
        // big one and its later twin; x = 30 is the small boxes' x + w, which lies outside them,
        // so the big one is picked.
        assertSame(z.hot.get(1), Scene.pickZoom(z, 15, 15));
        assertSame(z.hot.get(0), Scene.pickZoom(z, 30, 15));
        assertEquals(40, z.hot.get(0).centerX(80), 0);
        float[] a = new float[2], b = new float[2];
        // Steps of .5 are exact in binary, so x, y and z each take the five values from -1 to 1
        // and the loops try 124 directions; the zero vector has no face and is skipped.
        for (float x = -1; x <= 1; x += .5f)
            for (float y = -1; y <= 1; y += .5f)
                for (float z2 : new float[] {-1, -.5f, 0, .5f, 1}) {
                    if (x == 0 && y == 0 && z2 == 0) continue;
                    assertEquals(World.rayToFace(x, y, z2, a), Scene.rayToFace(x, y, z2, b));
                    assertEquals(a[0] + "," + a[1], b[0] + "," + b[1]);
                }
        // ru trims the name before looking it up; an unknown name comes back as given, and null as
        // null.
        assertEquals("Лампа", ItemNames.ru(" Lamp "));
        assertEquals("Old Lamp", ItemNames.ru("Old Lamp"));
        assertNull(ItemNames.ru(null));
    }
}
