/*
 * The host's part under Robolectric, shared by the start and the tests: what a device does that
 * Robolectric leaves out. The main code gets no help from here beyond what a device would give.
 */
package ru.calsanex.port;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

final class Host {
    /** A landscape phone, as the game is laid out for. */
    static final String SCREEN = "w732dp-h412dp-land-mdpi";
    /** How long every clip lasts for the media shadow. */
    static final int CLIP_MS = 1000;

    private Host() {}

    /** Media info for every data source, so that prepare and start work and completion fires. */
    static void media() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
    }

    /** A real engine on the stand-in game, with a host that notes each call and answers nothing. */
    static LuaEngine engine(Sound sound, java.util.List<String> calls) throws Exception {
        LuaEngine e = new LuaEngine((LuaEngine.Host) java.lang.reflect.Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {LuaEngine.Host.class}, (p, m, a) -> {
                    calls.add(m.getName() + (a == null ? "" : java.util.List.of(a)));
                    return m.getReturnType() == boolean.class ? false : null;
                }), sound);
        e.run(RuntimeEnvironment.getApplication().getAssets(), false);
        return e;
    }

    /** Starts the activity as a device would, with the film's surface handed over. */
    static ActivityController<MainActivity> start() {
        media();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        surface(c.get().getWindow().getDecorView());
        return c;
    }

    /** The compositor's part: each film view gets its surface. */
    static void surface(View v) {
        if (v instanceof Video) ((Video) v).onSurfaceTextureAvailable(new SurfaceTexture(0), v.getWidth(), v.getHeight());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) surface(((ViewGroup) v).getChildAt(i));
    }

    /** Advances the main looper's clock. */
    static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the clock in small steps until the condition holds; false when it never did. */
    static boolean until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms * 4 + 5000;
        for (long t = 0; t <= ms || System.currentTimeMillis() < end; t += 20) {
            if (done.getAsBoolean()) return true;
            run(20);
            if (t > ms) Thread.yield();
        }
        return done.getAsBoolean();
    }

    /** Waits by the wall clock alone, the main looper still, until the condition holds; fails after 5 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(5))
            if (System.currentTimeMillis() > end) throw new AssertionError("never came");
    }

    /** What the screen shows now (with native graphics). */
    static Bitmap screen(MainActivity a) {
        View d = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        return b;
    }
}
