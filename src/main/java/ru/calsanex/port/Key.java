/*
 * Draws a bitmap as a key and runs a tap or hold action from touches. Hover sets the lit flag, a
 * press sets the down flag, and setStuck forces the lit look, and onDraw reads all three. A press
 * posts a delayed hold check after HOLD_MS. A release inside the key that did not already fire a
 * hold keeps the key lit for the flash delay and then runs the tap.
 */
package ru.calsanex.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/** An image key that lights up while hovered, pressed or stuck. */
public class Key extends View {
    /** How long a pressed key stays lit before its tap runs. */
    private static final long FLASH_MS = 130;
    /** How long a press must last to count as a hold. */
    private static final long HOLD_MS = 400;

    private final Bitmap art;
    private final Mark mark;
    private final Runnable tap, hold;
    /**
     * Runs the hold only if the press is still down, and sets waited so the following release
     * skips the tap.
     */
    private final Runnable longer;
    private final float density;
    private static final float INSET_DP = 6;
    private long flash = FLASH_MS;

    private boolean lit, down, waited;
    /** Keeps the key lit whatever the touch state. */
    private boolean stuck;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Paint tint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF box = new RectF(), ink = new RectF();
    private final int rest;

    public Key(Context c, Bitmap art, int rest, Runnable tap, Runnable hold) {
        this(c, art, rest, Mark.RING, tap, hold);
    }

    /**
     * Negative values become zero, which makes the tap run at once on release.
     */
    public void setFlash(long ms) { flash = Math.max(0, ms); }

    /** Length of {@code cells} plus a fixed padding, scaled by {@code screen}. */
    public static int span(int cells, float unit, float screen) {
        // For example, span(3, u, 2f) gives round(2 × 15) = 30.
        return Math.round(screen * (cells + 12f));
    }

    public Key(Context c, Bitmap art, int rest, Mark look, Runnable tap, Runnable hold) {
        super(c);
        this.art = art;
        this.mark = look;
        // Only the ring look draws with tint, so the other looks keep the default paint unused.
        if (look == Mark.RING) tint = Glow.brushFor(art);
        this.rest = rest;
        this.tap = tap;
        this.hold = hold;
        density = c.getResources().getDisplayMetrics().density;
        longer = () -> {
            if (down && hold != null) { waited = true; hold.run(); }
        };
    }

    public void setStuck(boolean s) {
        if (stuck == s) return;
        stuck = s;
        invalidate();
    }

    public boolean hasArt() { return art != null; }

    private void mark(boolean l, boolean d) {
        // Redraws only when a flag actually changes.
        if (lit == l && down == d) return;
        lit = l;
        down = d;
        invalidate();
    }

    private boolean inside(MotionEvent e) {
        return e.getX() >= 0 && e.getY() >= 0 && e.getX() < getWidth() && e.getY() < getHeight();
    }

    @Override protected void onDraw(Canvas canvas) {
        if (art == null) return;
        float inset = INSET_DP * density;
        box.set(inset, inset, getWidth() - inset, getHeight() - inset);
        boolean on = lit || down || stuck;
        if (on && mark == Mark.RING) Glow.ring(canvas, art, box, tint, density);
        // An unlit key, or any NONE key, is drawn at the rest alpha, where 153 of 255 is about 60%
        // opacity.
        paint.setAlpha(on && mark != Mark.NONE ? 0xFF : rest);
        canvas.drawBitmap(art, null, box, paint);
    }

    @Override public boolean onHoverEvent(MotionEvent ev) {
        mark(ev.getActionMasked() != MotionEvent.ACTION_HOVER_EXIT, down);
        return true;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        /* A faded key does not take touches. */
        if (getAlpha() < 0.5f) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                waited = false;
                mark(lit, true);
                if (hold != null) postDelayed(longer, HOLD_MS);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Sliding outside clears down, so a hold already posted finds it false and does
                // nothing.
                mark(lit, inside(e));
                if (!down) removeCallbacks(longer);  /* Slid off: cancel the hold. */
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longer);
                /* A release after a hold fired does not also tap. */
                if (inside(e) && !waited) {
                    // The key stays lit during the flash delay, and the tap runs only after it
                    // goes dark.
                    mark(lit, true);
                    if (flash == 0) { mark(lit, false); tap.run(); }
                    else postDelayed(() -> { mark(lit, false); tap.run(); }, flash);
                } else mark(lit, false);
                return true;
            default:
                // Cancel and other actions end the press without a tap.
                removeCallbacks(longer);
                mark(lit, false);
                return true;
        }
    }

    public enum Mark { RING, NONE }
}
