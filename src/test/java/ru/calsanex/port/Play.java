/*
 * A player's hands for the job tests: starts the game in a language, taps views where the player
 * would, and waits on the engine and the main looper. Private layout is read by reflection only to
 * find where a label or row lies on the screen.
 */
package ru.calsanex.port;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class Play {
    final org.robolectric.android.controller.ActivityController<MainActivity> c;
    final MainActivity a;

    private Play(org.robolectric.android.controller.ActivityController<MainActivity> c) { this.c = c; a = c.get(); }

    /** A started game with the language already stored, as on a second launch. */
    static Play start(boolean ru) {
        RuntimeEnvironment.getApplication().getSharedPreferences("port", Context.MODE_PRIVATE).edit()
                .putBoolean("ru", ru).putBoolean("voice", false).putBoolean("voice-set", true).commit();
        Play p = new Play(Host.start());
        p.until(() -> p.menu().getVisibility() == View.VISIBLE && p.<Float>get(p.menu(), "rowOn") >= 0.999f, 5000);
        return p;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) {
        try {
            for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields())
                    if (f.getName().equals(name)) { f.setAccessible(true); return (T) f.get(o); }
        } catch (IllegalAccessException e) { throw new AssertionError(e); }
        throw new AssertionError("no field " + name);
    }

    <T> T get(String name) { return get(a, name); }
    LuaEngine engine() { return get("engine"); }
    GameView view() { return get("view"); }
    Inventory bag() { return get("bag"); }
    MenuView menu() { return get("artMenu"); }
    GameTextView say() { return get("say"); }

    boolean until(java.util.function.BooleanSupplier done, long ms) { return Host.until(done, ms); }

    /** Runs the clock until the script has taken up what was queued and gone idle. */
    void idle() {
        java.util.concurrent.atomic.AtomicBoolean reached = new java.util.concurrent.atomic.AtomicBoolean();
        engine().post(() -> reached.set(true));
        until(() -> reached.get() && !engine().busy(), 20000);
        Host.run(300);
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        Host.run(400);
    }

    static void tap(View v) { tap(v, v.getWidth() / 2f, v.getHeight() / 2f); }

    /** Taps the point where the view's private hit method (int, from x and y) answers want. */
    static void tapWhere(View v, String hit, int want) {
        try {
            Method m = null;
            for (Method k : v.getClass().getDeclaredMethods()) if (k.getName().equals(hit)) m = k;
            m.setAccessible(true);
            v.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                    android.graphics.Bitmap.Config.ARGB_8888)));
            for (int y = 0; y < v.getHeight(); y += 3)
                for (int x = 0; x < v.getWidth(); x += 6) {
                    Object r = m.getParameterCount() == 1 ? m.invoke(v, (float) y) : m.invoke(v, (float) x, (float) y);
                    if ((int) r == want) { tap(v, x, y); return; }
                }
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        throw new AssertionError(hit + " never gives " + want);
    }

    /** Picks a label of the title or in-game menu. */
    void pick(String key) {
        tapWhere(menu(), "hit", this.<java.util.List<String>>get(menu(), "shown").indexOf(key));
        Host.run(400);
    }

    /** New game, the first story: through the picker, past the intro, the course closed. */
    void newGame() {
        pick("new");
        tapWhere(get("choice"), "rowAt", 0);
        skipIntro();
    }

    /**
     * Whether a tap now can't find the film's player made but without its source, where Robolectric's
     * shadow throws on the length that a device gives. A new player waits for the main looper to show
     * the film, so a film under way with its source set, or the script asleep, stays so until the tap.
     */
    boolean filmSettled() {
        Video f = get("film");
        if (f.playing()) return shadowOf(Play.<MediaPlayer>get(f, "current")).getState() != ShadowMediaPlayer.State.IDLE;
        return engine().sleeping();
    }

    /** Taps through the intro until the first node shows, then closes the course. */
    void skipIntro() {
        until(() -> { if (get("room") == null && filmSettled()) tap(view()); return get("room") != null; }, 60000);
        until(() -> this.<View>get("teach").getVisibility() == View.VISIBLE, 5000);
        a.onBackPressed();
        idle();
    }

    /** Turns to a point of a face (0..1024) and taps the middle of the room view. */
    void tapFace(int face, float u, float v) {
        float[] yaw = {0, 180, -90, 90, 0, 0};
        GameView g = view();
        if (face >= World.UP) g.lookTo(0, face == World.UP ? 90 : -90);
        else g.lookTo(yaw[face] + (float) Math.toDegrees(Math.atan((u - 512) / 512)),
                (float) -Math.toDegrees(Math.atan((v - 512) / 512)));
        Host.run(200);
        tap(g);
    }

    /** Taps a point of the zoom picture (800x472 fitted in the view). */
    void tapZoom(float x, float y) {
        GameView g = view();
        float k = Math.min(g.getWidth() / World.ZOOM_W, g.getHeight() / World.ZOOM_H);
        tap(g, (g.getWidth() - World.ZOOM_W * k) / 2 + x * k, (g.getHeight() - World.ZOOM_H * k) / 2 + y * k);
    }
}
