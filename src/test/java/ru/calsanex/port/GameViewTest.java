/*
 * The room view on its own: a hand-built world with six plain-coloured faces in a small archive,
 * picking on a face and in a zoom, the drag turn and its clamp, lookAt reaching the face.
 */
package ru.calsanex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Each test gets a fresh GameView over a one-node world and a generated archive, so colours read
 * back from a drawn frame show which face is in view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.SCREEN)
public class GameViewTest {
    /** Face colours, FRONT to DOWN. */
    private static final int[] COLOURS = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xff00ffff, 0xffff00ff};

    private GameView view;
    /**
     * Listener calls in order: a hotspot's name for an activation, and "empty", "tap" or "back"
     * for the other callbacks.
     */
    private final List<String> heard = new ArrayList<>();

    @Before public void setUp() throws Exception {
        World world = new World();
        World.Node n = new World.Node();
        n.name = "n";
        n.room = "r";
        for (int i = 0; i < 6; i++) n.faces[i] = "f" + i + ".tga";
        // The door spot covers 412 to 612 on both axes of the front face.
        n.hot.add(spot("door", World.FRONT, 412, 412, 200, 200));
        world.nodes.put(World.key("r", "n"), n);
        World.Zoom z = new World.Zoom();
        z.name = "z";
        // Face -1 is given to the zoom's spot; it covers 0 to 100 on both axes in zoom
        // coordinates.
        z.hot.add(spot("back", -1, 0, 0, 100, 100));
        world.zooms.put("z", z);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        view = new GameView(a, world, archive(), "r", "n");
        view.setListener(new GameView.Listener() {
            @Override public void onActivate(World.Hotspot s) { heard.add(s.name); }
            @Override public void onEmpty() { heard.add("empty"); }
            @Override public void onTap() { heard.add("tap"); }
            @Override public void onBack() { heard.add("back"); }
        });
        a.setContentView(view);
        // The clock runs 100 ms after the view is set as content and before any test reads the
        // view's size.
        Host.run(100);
    }

    @Test public void picksOnAFace() {
        int w = view.getWidth(), h = view.getHeight();
        // A centre tap lands on the door, a corner tap hits nothing, and in scripted mode the same
        // centre tap reports a plain tap instead of the door.
        tap(w / 2f, h / 2f);
        tap(5, 5);
        view.setScripted(true);
        tap(w / 2f, h / 2f);
        assertEquals(List.of("door", "empty", "tap"), heard);
    }

    @Test public void picksAndMarksInAZoom() {
        view.showZoom("z");
        Host.run(500);
        int w = view.getWidth(), h = view.getHeight();
        // k is the largest scale at which the zoom fits in the view; left and top are the margins
        // that centre it, so zoom point (x, y) is drawn at (left + x·k, top + y·k).
        float k = Math.min(w / World.ZOOM_W, h / World.ZOOM_H);
        float left = (w - World.ZOOM_W * k) / 2, top = (h - World.ZOOM_H * k) / 2;
        // Zoom point 50,50 is inside the back spot, and the view's centre is outside it.
        tap(left + 50 * k, top + 50 * k);
        tap(w / 2f, h / 2f);
        assertEquals(List.of("back", "empty"), heard);
        // A hold rings the spot's centre until the finger lifts, and taps nothing.
        int rx = Math.round(left + 50 * k + 12 * view.getResources().getDisplayMetrics().density), ry = Math.round(top + 50 * k);
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, w / 2f, h / 2f);
        Host.run(800);
        // 800 ms into the hold the ring pixel is no longer black; after the lift it is black
        // again.
        assertNotEquals(0xff000000, shot().getPixel(rx, ry));
        touch(t, MotionEvent.ACTION_UP, w / 2f, h / 2f);
        assertEquals(0xff000000, shot().getPixel(rx, ry));
        // The hold added nothing to the two earlier events.
        assertEquals(2, heard.size());
        // A second finger coming down and lifting counts as back.
        twoFingerTap(w / 2f, h / 2f);
        assertEquals("back", heard.get(2));
    }

    @Test public void dragTurnsAndClamps() {
        // Dragging left by 300 px turns the yaw past 30 degrees and takes the front face out of
        // the probe.
        assertEquals(COLOURS[World.FRONT], probe());
        drag(-300, 0);
        assertTrue(view.yaw() > 30);
        assertNotEquals(COLOURS[World.FRONT], probe());
        // A 3000 px drag down stops the pitch at 90 and a 6000 px drag up at -90; neither drag
        // reports any listener event.
        drag(0, 3000);
        assertEquals(90, view.pitch(), 0);
        drag(0, -6000);
        assertEquals(-90, view.pitch(), 0);
        assertTrue(heard.isEmpty());
    }

    @Test public void lookAtReachesTheFace() {
        boolean[] done = {false};
        view.lookAt(World.RIGHT, false, () -> done[0] = true);
        // The yaw is still 0 right after lookAt, reaches 90 and runs the callback within 2000 ms
        // of clock.
        assertEquals(0, view.yaw(), 0);
        Host.run(2000);
        assertTrue(done[0]);
        assertEquals(90, view.yaw(), .01);
        assertEquals(COLOURS[World.RIGHT], probe());
        // With true the UP face is in the probe without running the clock, as is the back face
        // after lookTo(180, 0).
        view.lookAt(World.UP, true);
        assertEquals(COLOURS[World.UP], probe());
        view.lookTo(180, 0);
        assertEquals(COLOURS[World.BACK], probe());
        Bitmap[] got = {null};
        // grabShot hands over a bitmap whose centre shows the back face.
        view.grabShot(b -> got[0] = b);
        assertNotNull(got[0]);
        assertEquals(COLOURS[World.BACK], got[0].getPixel(got[0].getWidth() / 2, got[0].getHeight() / 2));
    }

    // ---- helpers ----

    private static World.Hotspot spot(String name, int face, int x, int y, int w, int h) {
        World.Hotspot s = new World.Hotspot();
        s.name = name; s.face = face; s.x = x; s.y = y; s.w = w; s.h = h;
        return s;
    }

    /** A colour a little off the centre, clear of the aim. */
    private int probe() {
        // The 40 px offset keeps the sample off the aim at the very centre.
        return shot().getPixel(view.getWidth() / 2 + 40, view.getHeight() / 2 + 40);
    }

    private Bitmap shot() {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Each call draws a fresh frame, so a colour read from it shows the view's current state.
        view.draw(new Canvas(b));
        return b;
    }

    private void touch(long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        // The event is recycled only after dispatch has returned.
        e.recycle();
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, x, y);
        // Down and up share one down time and one point, so they make a tap with no movement.
        touch(t, MotionEvent.ACTION_UP, x, y);
    }

    /** A drag from the centre by dx, dy in ten moves. */
    private void drag(float dx, float dy) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves of equal steps reach the end point; the up is sent there.
        for (int i = 1; i <= 10; i++) touch(t, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        touch(t, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private void twoFingerTap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Pointer 0 sits at the given point and pointer 1 60 px to its right.
        for (int i = 0; i < 2; i++) { pp[i].id = i; pc[i].x = x + 60 * i; pc[i].y = y; }
        touch(t, MotionEvent.ACTION_DOWN, x, y);
        // The action's pointer index is 1, shifted into place, so the events name the second
        // finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (int a : new int[]{MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_POINTER_UP | second}) {
            // Both events carry two pointers; the first finger stays down until the final up.
            MotionEvent e = MotionEvent.obtain(t, t, a, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        touch(t, MotionEvent.ACTION_UP, x, y);
    }

    /** A Res archive holding f0..f5.tga, 4x4 plain 24-bit pictures in COLOURS. */
    private static Res archive() throws Exception {
        // Each picture is an 18-byte header and 16 pixels of 3 bytes, 66 bytes; the directory ends
        // at 260 + 92 × 6 = 812, where f0's data starts.
        int count = 6, size = 18 + 16 * 3, dir = 260 + 92 * count;
        ByteBuffer b = ByteBuffer.allocate(dir + count * size).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 256 holds the entry count; each 92-byte entry from 260 has the name at its start,
        // the data offset at +84 and the size at +88.
        b.putInt(256, count);
        for (int i = 0; i < count; i++) {
            int at = 260 + 92 * i, data = dir + i * size;
            byte[] name = ("f" + i + ".tga").getBytes("ISO-8859-1");
            for (int k = 0; k < name.length; k++) b.put(at + k, name[k]);
            b.putInt(at + 84, data).putInt(at + 88, size);
            // Header bytes follow TGA: image type 2 at byte 2, width 4 at 12, height 4 at 14, and
            // 24 bits per pixel at 16.
            b.put(data + 2, (byte) 2).putShort(data + 12, (short) 4).putShort(data + 14, (short) 4).put(data + 16, (byte) 24);
            for (int p = 0; p < 16; p++) {
                int c = COLOURS[i];
                // Pixels are written blue, green, red, the low byte of the colour first; for f1,
                // 0xff00ff00, each pixel is 0x00, 0xff, 0x00 from offset 878 + 18.
                b.put(data + 18 + 3 * p, (byte) c).put(data + 19 + 3 * p, (byte) (c >> 8)).put(data + 20 + 3 * p, (byte) (c >> 16));
            }
        }
        File f = File.createTempFile("faces", ".res");
        // The temp file is removed when the JVM exits.
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(b.array()); }
        return Res.open(f);
    }
}
