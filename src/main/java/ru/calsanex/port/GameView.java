package ru.calsanex.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

/** SKELETON: to be written (issue 4). */
public class GameView extends View {
    public interface Listener {
        void onActivate(World.Hotspot s);
        void onEmpty();
        void onTap();
        void onBack();
    }
    public interface ShotCallback { void onShot(Bitmap shot); }

    public GameView(Context c, World world, Res res, String room, String node) { super(c); }
    public void setListener(Listener l) { }
    public void setSensitivity(float v) { }
    public void setMoveSpeed(int v) { }
    public void showNode(String room, String node) { }
    public void showZoom(String zoom) { }
    public void skipNextFade() { }
    public void afterNextFrame(Runnable r) { }
    public void setWorld(World w) { }
    public void refreshTextures() { }
    public void lookAt(int face, boolean instant) { }
    public void lookAt(int face, boolean instant, Runnable done) { }
    public void lookTo(float yaw, float pitch) { }
    public float yaw() { return 0; }
    public float pitch() { return 0; }
    public void narrow(boolean on) { }
    public void narrow(boolean on, boolean animate) { }
    public void setStill(boolean on) { }
    public void onPause() { }
    public void onResume() { }
    public void grabShot(ShotCallback cb) { }
    public void setHeld(Bitmap icon, String name) { }
    public void setBusy(boolean on) { }
    public void setScripted(boolean on) { }
    public void setWaiting(boolean on) { }
    public void setMenuReveal(float v) { }
    public void setMenuBackdrop(String file) { }
    public void glass(float x, float out, boolean animate) { }
}
