package ru.calsanex.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The room view: the node's cube seen from inside at the current yaw and pitch, or a zoom's
 * picture, with the ambience, the aim and the glass strip over it. The cube is raycast through
 * World.rayToFace into a small buffer that is scaled up, and taps are picked along the same rays,
 * so what is drawn and what is picked agree. Yaw 0 faces FRONT, 90 RIGHT; pitch 90 looks UP.
 */
public class GameView extends View {
    public interface Listener {
        void onActivate(World.Hotspot s);
        void onEmpty();
        void onTap();
        void onBack();
    }
    public interface ShotCallback { void onShot(Bitmap shot); }

    /** Field of view across the shorter side, in degrees. */
    private static final float FOV = 60;
    /** A door clip zooms in this far, over NARROW_MS (MainActivity waits 400 ms for it). */
    private static final float NARROW = 1.8f;
    private static final float NARROW_MS = 300, FADE_MS = 300;
    /** Time constant of the glass strip following its target. */
    private static final float GLASS_MS = 60;
    private static final int GLASS_ALPHA = 140;
    /** Buffer widths: coarse while the view moves, fine once it has rested REST_MS. */
    private static final int COARSE = 240, FINE = 480;
    private static final long REST_MS = 150;
    /** Degrees a second per unit of the script's movement speed: 25 turns 90 degrees in 0.9 s. */
    private static final float TURN = 4;
    /** The default sensitivity, at which the room under the finger follows it. */
    private static final float SENSITIVITY = 2.83f;
    /** Decoded faces and pictures kept: two nodes' worth. */
    private static final int KEEP = 12;
    private static final float AIM_DP = 36;
    /**
     * The loop asks for its next frame this long after a frame: on a device that is the next
     * vsync, and where vsync comes at once (Robolectric) it keeps frames from chaining without end.
     */
    private static final long FRAME_MS = 10;

    private World world;
    private final Res res;
    private Listener listener;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final float dp;
    private final int slop;

    // What is shown: the node while zoom is null, else the zoom ("" is plain black).
    private String room, node, zoom;
    private String backdrop;
    private Bitmap heldIcon;
    private String heldName;

    // Angles in degrees; read by the saves from the script thread.
    private volatile float yaw, pitch;
    private float sens = 1;
    private int moveSpeed = 25;

    private boolean turning;
    private float turnYaw, turnYawBy, turnPitch, turnPitchBy, turnT, turnMs;
    private Runnable turnDone;

    // Set from the script thread; the frame loop and onDraw read them.
    private volatile boolean busy, scripted, waiting, still, narrowOn, skipFade;
    /** 0 wide .. 1 narrowed. */
    private float narrowed;
    /** 0 black .. 1 shown. */
    private float fade = 1;
    private float reveal = 1;
    private float glassL, glassR, glassA, glassToL, glassToR, glassToA;

    private boolean resumed = true, looping;
    private long last, movedAt;
    private final List<Runnable> after = new ArrayList<>();
    /** Frames ticked since the next-frame work was queued without a draw. */
    private int unseen;

    // Touch: a drag turns, a still press taps, a long still press in a zoom marks the spots.
    private float downX, downY, lastX, lastY;
    private boolean dragged, twoFinger, marking;
    private final Runnable hold = () -> { if (zoom != null) { marking = true; invalidate(); } };

    /** A face's pixels; px is null for a face with no picture. */
    private static final class Face {
        static final Face NONE = new Face(0, 0, null);
        final int w, h; final int[] px;
        Face(int w, int h, int[] px) { this.w = w; this.h = h; this.px = px; }
    }
    private final Map<String, Face> faces = lru();
    private final Map<String, Bitmap> pics = lru();

    // The raycast buffer and what it was drawn with; dirty asks for a new cast.
    private Bitmap low;
    private int[] buf;
    private int lowStep, lowW, lowH, lowSky, lowSky2;
    private boolean dirty = true;
    private final float[] texel = new float[2], ray = new float[3];
    // Camera basis: forward, right, up.
    private float fx, fy, fz, rx, rz, ux, uy, uz;

    private final Paint filter = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shade = new Paint();
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect dst = new Rect();
    private final RectF box = new RectF();

    public GameView(Context c, World world, Res res, String room, String node) {
        super(c);
        this.world = world;
        this.res = res;
        this.room = room;
        this.node = node;
        dp = c.getResources().getDisplayMetrics().density;
        slop = ViewConfiguration.get(c).getScaledTouchSlop();
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
    }

    private static <V> Map<String, V> lru() {
        return new LinkedHashMap<String, V>(16, .75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, V> e) { return size() > KEEP; }
        };
    }

    public void setListener(Listener l) { listener = l; }
    public void setSensitivity(float v) { sens = v / SENSITIVITY; }
    public void setMoveSpeed(int v) { moveSpeed = v; }

    // ---- what is shown ----

    public void showNode(String room, String node) { enter(room, node, null); }

    public void showZoom(String zoom) { enter(room, node, zoom == null ? "" : zoom); }

    /** A change of place fades in from black, unless the film's last frame already covers it. */
    private void enter(String r, String n, String z) {
        boolean moved = !Objects.equals(r, room) || !Objects.equals(n, node) || !Objects.equals(z, zoom);
        room = r; node = n; zoom = z;
        marking = false;
        if (skipFade) skipFade = false;
        else if (moved) fade = 0;
        changed();
    }

    public void skipNextFade() { skipFade = true; }

    /** Runs r on the UI thread once a frame has been drawn; without a draw, a few ticks later. */
    public void afterNextFrame(Runnable r) {
        onUi(() -> { after.add(r); unseen = 0; invalidate(); });
    }

    private void runAfter() {
        // Posted, so they run after the frame is done.
        for (Runnable r : after) ui.post(r);
        after.clear();
    }

    public void setWorld(World w) { world = w; marking = false; changed(); }

    /** The overlay may have swapped pictures: decode everything again. */
    public void refreshTextures() { faces.clear(); pics.clear(); changed(); }

    public void setHeld(Bitmap icon, String name) { heldIcon = icon; heldName = name; invalidate(); }
    public void setBusy(boolean on) { busy = on; postInvalidate(); }
    public void setScripted(boolean on) { scripted = on; }
    public void setWaiting(boolean on) { waiting = on; postInvalidate(); }
    public void setMenuReveal(float v) { reveal = Math.max(0, Math.min(1, v)); invalidate(); }
    public void setMenuBackdrop(String file) { backdrop = file; invalidate(); }

    /** Darkens the strip from x, out wide; zero width fades it away where it stands. */
    public void glass(float x, float out, boolean animate) {
        if (out > 0) { glassToL = x; glassToR = x + out; }
        glassToA = out > 0 ? 1 : 0;
        // A strip that isn't showing starts where it is asked for.
        if (!animate || glassA <= 0) { glassL = glassToL; glassR = glassToR; }
        if (!animate) glassA = glassToA;
        invalidate();
    }

    // ---- angles ----

    public float yaw() { return yaw; }
    public float pitch() { return pitch; }

    public void lookTo(float yaw, float pitch) { stopTurn(); turn(yaw, pitch); }

    public void lookAt(int face, boolean instant) { lookAt(face, instant, null); }

    /** Turns the shorter way round to face a cube face; UP and DOWN keep the yaw. */
    public void lookAt(int face, boolean instant, Runnable done) {
        stopTurn();
        float toYaw = yaw, toPitch = 0;
        switch (face) {
            case World.FRONT: toYaw = 0; break;
            case World.RIGHT: toYaw = 90; break;
            case World.BACK:  toYaw = 180; break;
            case World.LEFT:  toYaw = -90; break;
            case World.UP:    toPitch = 90; break;
            case World.DOWN:  toPitch = -90; break;
            default: toPitch = pitch; break;
        }
        float by = wrap(toYaw - yaw), bp = toPitch - pitch;
        float ms = Math.max(Math.abs(by), Math.abs(bp)) * 1000 / (TURN * Math.max(1, moveSpeed));
        if (instant || ms < 1) {
            turn(toYaw, toPitch);
            if (done != null) done.run();
            return;
        }
        turning = true;
        turnYaw = yaw; turnYawBy = by; turnPitch = pitch; turnPitchBy = bp;
        turnT = 0; turnMs = ms; turnDone = done;
    }

    /** An interrupted turn still reports, so the script waiting on it goes on. */
    private void stopTurn() {
        if (!turning) return;
        turning = false;
        Runnable d = turnDone;
        turnDone = null;
        if (d != null) d.run();
    }

    private boolean stepTurn(float dt) {
        if (!turning) return false;
        turnT += dt;
        float p = Math.min(1, turnT / turnMs), e = p * p * (3 - 2 * p);
        turn(turnYaw + turnYawBy * e, turnPitch + turnPitchBy * e);
        if (p >= 1) stopTurn();
        return true;
    }

    /** Pitch stops at straight up and down, so the view never turns over. */
    private void turn(float y, float p) {
        yaw = wrap(y);
        pitch = Math.max(-90, Math.min(90, p));
        movedAt = SystemClock.uptimeMillis();
        changed();
    }

    /** Into [-180, 180). */
    private static float wrap(float a) { return ((a % 360) + 540) % 360 - 180; }

    public void narrow(boolean on) { narrow(on, true); }

    /** Animated, the frame loop walks toward it (also when called from the script thread). */
    public void narrow(boolean on, boolean animate) {
        narrowOn = on;
        if (!animate) onUi(() -> { narrowed = on ? 1 : 0; movedAt = SystemClock.uptimeMillis(); changed(); });
    }

    private boolean stepNarrow(float dt) {
        float to = narrowOn ? 1 : 0;
        if (narrowed == to) return false;
        float s = dt / NARROW_MS;
        narrowed = Math.abs(to - narrowed) <= s ? to : narrowed + Math.signum(to - narrowed) * s;
        return true;
    }

    // ---- the frame loop ----

    public void setStill(boolean on) { still = on; postInvalidate(); }

    public void onPause() { resumed = false; removeCallbacks(frame); looping = false; }

    public void onResume() { resumed = true; last = 0; loop(); }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); last = 0; loop(); }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        looping = false;
        super.onDetachedFromWindow();
    }

    private final Runnable frame = () -> { looping = false; tick(); loop(); };

    private void loop() {
        if (resumed && !looping && isAttachedToWindow()) { looping = true; postOnAnimationDelayed(frame, FRAME_MS); }
    }

    /** One frame: step what moves and redraw only when something did. */
    private void tick() {
        long now = SystemClock.uptimeMillis();
        float dt = last == 0 ? 16 : Math.min(100, now - last);
        last = now;
        boolean redraw = stepGlass(dt) | waiting;
        if (!still) {
            int veil = veil();
            world.stepAmbience();
            if (stepTurn(dt) | stepNarrow(dt)) { movedAt = now; dirty = redraw = true; }
            if (fade < 1) { fade = Math.min(1, fade + dt / FADE_MS); redraw = true; }
            if (veil != veil()) redraw = true;
            // The sky shows through transparent texels only: recast when its colour steps.
            if (sky() != lowSky || rgb(world.sky2Now) != lowSky2) dirty = true;
        }
        // A coarse cast is redone finely once the view rests.
        if (lowStep > step(getWidth(), false) && now - movedAt > REST_MS) dirty = true;
        if (dirty && zoom == null && backdrop == null && node() != null || redraw) invalidate();
        if (!after.isEmpty() && ++unseen > 3) runAfter();
    }

    private boolean stepGlass(float dt) {
        if (glassL == glassToL && glassR == glassToR && glassA == glassToA) return false;
        float k = Math.min(1, dt / GLASS_MS);
        glassL = near(glassL, glassToL, k, .5f);
        glassR = near(glassR, glassToR, k, .5f);
        glassA = near(glassA, glassToA, k, .01f);
        return true;
    }

    private static float near(float a, float b, float k, float snap) {
        float v = a + (b - a) * k;
        return Math.abs(b - v) < snap ? b : v;
    }

    private void changed() {
        dirty = true;
        invalidate();
    }

    private void onUi(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else ui.post(r);
    }

    // ---- drawing ----

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        scene(c, w, h, SystemClock.uptimeMillis() - movedAt < REST_MS);
        if (fade < 1) c.drawColor(Color.argb(Math.round((1 - fade) * 255), 0, 0, 0));
        if (backdrop == null && !still) aim(c, w / 2f, h / 2f);
        marks(c, w, h);
        if (glassA > 0 && glassR > glassL) {
            shade.setColor(Color.argb(Math.round(GLASS_ALPHA * glassA), 0, 0, 0));
            c.drawRect(glassL, 0, glassR, h, shade);
        }
        if (reveal < 1) c.drawColor(Color.argb(Math.round((1 - reveal) * 255), 0, 0, 0));
        unseen = 0;
        if (!after.isEmpty()) runAfter();
    }

    /** The picture alone: the menu art, the zoom or the room, under its veil. */
    private void scene(Canvas c, int w, int h, boolean coarse) {
        c.drawColor(Color.BLACK);
        if (backdrop != null) {
            Bitmap b = pic(backdrop);
            if (b != null) c.drawBitmap(b, null, fit(w, h, b.getWidth(), b.getHeight(), 1), filter);
            return;
        }
        if (zoom != null) {
            World.Zoom z = world.zoom(zoom);
            Bitmap b = z == null ? null : pic(z.texture);
            if (b != null) c.drawBitmap(b, null, zoomRect(w, h), filter);
        } else if (node() != null) {
            int step = step(w, coarse);
            if (dirty || step != lowStep || w != lowW || h != lowH) cast(w, h, step);
            dst.set(0, 0, low.getWidth() * step, low.getHeight() * step);
            c.drawBitmap(low, null, dst, filter);
        }
        if (world.veilAlphaNow > 0) c.drawColor(veil());
    }

    /** Cube raycast into the buffer, one ray per step x step block of the view. */
    private void cast(int w, int h, int step) {
        int bw = (w + step - 1) / step, bh = (h + step - 1) / step;
        if (low == null || low.getWidth() != bw || low.getHeight() != bh) {
            low = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            buf = new int[bw * bh];
        }
        World.Node n = node();
        Face[] fs = new Face[6];
        for (int i = 0; i < 6; i++) fs[i] = face(n.faces[i]);
        int sky = sky(), sky2 = rgb(world.sky2Now);
        float f = focal(w, h), half = step / 2f;
        basis();
        for (int j = 0, o = 0; j < bh; j++) {
            float sy = j * step + half - h / 2f;
            // The row's ray at the view's left edge, then one right vector per block.
            float sx = half - w / 2f;
            float x = fx * f + rx * sx - ux * sy, y = fy * f - uy * sy, z = fz * f + rz * sx - uz * sy;
            float dx = rx * step, dz = rz * step;
            for (int i = 0; i < bw; i++, o++, x += dx, z += dz) buf[o] = sample(fs, x, y, z, sky, sky2);
        }
        low.setPixels(buf, 0, bw, 0, 0, bw, bh);
        lowStep = step; lowW = w; lowH = h; lowSky = sky; lowSky2 = sky2;
        dirty = false;
    }

    private int sample(Face[] fs, float x, float y, float z, int sky, int sky2) {
        Face fc = fs[World.rayToFace(x, y, z, texel)];
        if (fc.px == null) return 0xff000000;
        int tx = Math.min(fc.w - 1, Math.max(0, (int) (texel[0] * fc.w / World.FACE_SIZE)));
        int ty = Math.min(fc.h - 1, Math.max(0, (int) (texel[1] * fc.h / World.FACE_SIZE)));
        int c = fc.px[ty * fc.w + tx], a = c >>> 24;
        if (a == 255) return c;
        if (sky == 0) return mix(0xff000000, c, a);
        // The second colour at the horizon, the dome's overhead.
        float up = Math.max(0, y / (float) Math.sqrt(x * x + y * y + z * z));
        return mix(mix(sky2, sky, Math.round(up * 255)), c, a);
    }

    /** c over under at alpha a (0..255), opaque. */
    private static int mix(int under, int c, int a) {
        int rest = 255 - a;
        int r = ((c >> 16 & 255) * a + (under >> 16 & 255) * rest) / 255;
        int g = ((c >> 8 & 255) * a + (under >> 8 & 255) * rest) / 255;
        int b = ((c & 255) * a + (under & 255) * rest) / 255;
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    /** The sky's colour, or 0 while the sky is off. */
    private int sky() { return world.sky ? rgb(world.skyNow) : 0; }

    private int veil() {
        float[] v = world.veilNow;
        return Color.argb(Math.round(world.veilAlphaNow * 255), channel(v[0]), channel(v[1]), channel(v[2]));
    }

    private static int rgb(float[] v) { return Color.rgb(channel(v[0]), channel(v[1]), channel(v[2])); }

    private static int channel(float v) { return Math.max(0, Math.min(255, Math.round(v * 255))); }

    /** One ray per block: coarse while moving, finer at rest. */
    private static int step(int w, boolean coarse) {
        return Math.max(1, (w + (coarse ? COARSE : FINE) - 1) / (coarse ? COARSE : FINE));
    }

    /** The aim: the wait mark, the held item, the cursor of the spot under it, or a dot. */
    private void aim(Canvas c, float x, float y) {
        float r = AIM_DP * dp / 2;
        if (waiting) {
            float turn = SystemClock.uptimeMillis() % 1000 * .36f;
            box.set(x - r / 2, y - r / 2, x + r / 2, y + r / 2);
            for (int i = 0; i < 2; i++) { pen(i); c.drawArc(box, turn, 270, false, line); }
            return;
        }
        if (busy) return;
        World.Hotspot s = spotAt(x, y);
        Bitmap b = heldIcon != null ? heldIcon : s == null ? null : pic(world.cursorFile(s.cursor));
        if (b != null) {
            RectF d = fit(Math.round(2 * r), Math.round(2 * r), b.getWidth(), b.getHeight(), 1);
            d.offset(x - r, y - r);
            c.drawBitmap(b, null, d, filter);
        } else for (int i = 0; i < 2; i++) {
            pen(i);
            if (s == null) { c.drawPoint(x, y, line); continue; }
            float a = r / 2;
            c.drawLine(x - a, y, x + a, y, line);
            c.drawLine(x, y - a, x, y + a, line);
        }
    }

    /** Held in a zoom: a ring on every spot that would answer (to the held item, if any). */
    private void marks(Canvas c, int w, int h) {
        World.Zoom z = marking && zoom != null ? world.zoom(zoom) : null;
        if (z == null) return;
        RectF r = zoomRect(w, h);
        for (World.Hotspot s : z.hot) {
            if (!s.enabled || heldName != null && !s.onItem.containsKey(heldName)) continue;
            float x = r.left + s.centerX(World.ZOOM_W) / World.ZOOM_W * r.width();
            float y = r.top + s.centerY(World.ZOOM_H) / World.ZOOM_H * r.height();
            for (int i = 0; i < 2; i++) { pen(i); c.drawCircle(x, y, 12 * dp, line); }
        }
    }

    /** Marks are drawn twice, a wide dark edge (pass 0) under a white line, to show on any picture. */
    private void pen(int pass) {
        line.setStrokeWidth((pass == 0 ? 4 : 2) * dp);
        line.setColor(pass == 0 ? 0x99000000 : Color.WHITE);
    }

    // ---- geometry ----

    private World.Node node() { return room == null || node == null ? null : world.node(room, node); }

    /** Box of a w0 x h0 picture fitted whole into w x h, centred, scaled by s. */
    private RectF fit(int w, int h, float w0, float h0, float s) {
        float k = Math.min(w / w0, h / h0) * s, bw = w0 * k, bh = h0 * k;
        box.set((w - bw) / 2, (h - bh) / 2, (w + bw) / 2, (h + bh) / 2);
        return box;
    }

    /** The zoom picture's place: 800:472 fitted, and nearer while narrowed. */
    private RectF zoomRect(int w, int h) { return fit(w, h, World.ZOOM_W, World.ZOOM_H, focal(w, h) / focal0(w, h)); }

    private static float focal0(int w, int h) {
        return Math.min(w, h) / 2f / (float) Math.tan(Math.toRadians(FOV / 2));
    }

    /** Focal length in pixels; narrowing lengthens it, eased at both ends. */
    private float focal(int w, int h) {
        float e = narrowed * narrowed * (3 - 2 * narrowed);
        return focal0(w, h) * (1 + e * (NARROW - 1));
    }

    private void basis() {
        double a = Math.toRadians(yaw), b = Math.toRadians(pitch);
        float sa = (float) Math.sin(a), ca = (float) Math.cos(a), sb = (float) Math.sin(b), cb = (float) Math.cos(b);
        fx = sa * cb; fy = sb; fz = -ca * cb;
        rx = ca; rz = sa;
        ux = -sa * sb; uy = cb; uz = ca * sb;
    }

    /** The enabled spot under a point of the view, or null. */
    private World.Hotspot spotAt(float x, float y) {
        int w = getWidth(), h = getHeight();
        if (backdrop != null || w <= 0 || h <= 0) return null;
        if (zoom != null) {
            World.Zoom z = world.zoom(zoom);
            RectF r = zoomRect(w, h);
            if (z == null || !r.contains(x, y)) return null;
            return World.pickZoom(z, (x - r.left) / r.width() * World.ZOOM_W, (y - r.top) / r.height() * World.ZOOM_H);
        }
        World.Node n = node();
        if (n == null) return null;
        float f = focal(w, h), sx = x - w / 2f, sy = y - h / 2f;
        basis();
        ray[0] = fx * f + rx * sx - ux * sy;
        ray[1] = fy * f - uy * sy;
        ray[2] = fz * f + rz * sx - uz * sy;
        int face = World.rayToFace(ray[0], ray[1], ray[2], texel);
        return World.pickFace(n, face, texel[0], texel[1]);
    }

    // ---- pictures ----

    private Face face(String name) {
        if (name == null) return Face.NONE;
        Face f = faces.get(name);
        if (f != null) return f;
        Bitmap b = decode(name);
        if (b == null) f = Face.NONE;
        else {
            int w = b.getWidth(), h = b.getHeight();
            int[] px = new int[w * h];
            b.getPixels(px, 0, w, 0, 0, w, h);
            b.recycle();
            f = new Face(w, h, px);
        }
        faces.put(name, f);
        return f;
    }

    /** A decoded picture, cached; a missing one is cached as null too. */
    private Bitmap pic(String name) {
        if (name == null || name.isEmpty()) return null;
        if (pics.containsKey(name)) return pics.get(name);
        Bitmap b = decode(name);
        pics.put(name, b);
        return b;
    }

    private Bitmap decode(String name) {
        byte[] d = res == null ? null : res.read(name);
        if (d == null) return null;
        if (name.toLowerCase().endsWith(".tga")) return Tga.decode(d);
        return BitmapFactory.decodeByteArray(d, 0, d.length);
    }

    /** The picture as it stands, without the aim or the menu's dimming. */
    public void grabShot(ShotCallback cb) {
        onUi(() -> {
            int w = getWidth() > 0 ? getWidth() : (int) World.ZOOM_W, h = getHeight() > 0 ? getHeight() : (int) World.ZOOM_H;
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            scene(new Canvas(b), w, h, false);
            cb.onShot(b);
        });
    }

    // ---- touch ----

    @Override public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x; downY = lastY = y;
                dragged = twoFinger = marking = false;
                if (zoom != null) postDelayed(hold, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!dragged) twoFinger = true;
                removeCallbacks(hold);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragged && Math.hypot(x - downX, y - downY) > slop) { dragged = true; removeCallbacks(hold); }
                if (dragged && !twoFinger && !marking && zoom == null) drag(x - lastX, y - lastY);
                lastX = x; lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(hold);
                if (marking) { marking = false; invalidate(); }
                else if (twoFinger) { if (!dragged && listener != null) listener.onBack(); }
                else if (!dragged) tap(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(hold);
                marking = false;
                invalidate();
                break;
            default: break;
        }
        return true;
    }

    /** The room follows the finger: left turns right, down looks up. */
    private void drag(float dx, float dy) {
        stopTurn();
        float k = (float) Math.toDegrees(1 / focal(getWidth(), getHeight())) * sens;
        turn(yaw - dx * k, pitch + dy * k);
    }

    private void tap(float x, float y) {
        if (listener == null || backdrop != null) return;
        if (scripted) { listener.onTap(); return; }
        World.Hotspot s = spotAt(x, y);
        if (s != null) listener.onActivate(s); else listener.onEmpty();
    }
}
