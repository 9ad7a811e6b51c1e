package ru.calsanex.port;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/** The story picker: a title, one centred row per story and a back line, as on the settings page. */
public class ChoiceView extends View {
    /** Gets the picked row, or a negative index for the back line. */
    public interface Listener { void onPick(int index); }

    private static final float GAME_H = 768f;
    private static final float TITLE_ZOOM = 0.75f;
    private static final float ROW_ZOOM = 0.55f;
    private static final float TITLE_Y = 0.10f;
    private static final float ROW_GAP = 0.45f;
    private static final float BACK_Y = 0.86f;
    private static final float[] HALO_RINGS = {1.7f, 3.4f};
    private static final int[] HALO_POWER = {22, 12};
    private static final int HALO_RGB = 0x7FFFFF;
    private static final int WHITE = 0xFFFFFFFF;
    /** hover value of the back line; -1 is none. */
    private static final int BACK = -2;

    private final GameFont font;
    private Listener listener;
    private String title = "", back = "";
    private String[] options = new String[0];
    /** Row tops of the last draw, the back line last; empty until then, so touches miss. */
    private float[] top = new float[0];
    private float scale;
    private int hover = -1;

    public ChoiceView(Context c, GameFont font) {
        super(c);
        this.font = font;
        // Hidden until show.
        setVisibility(GONE);
    }

    public void setListener(Listener l) { listener = l; }

    public void show(String title, String[] options, String back) {
        this.title = up(title);
        this.back = up(back);
        this.options = new String[options == null ? 0 : options.length];
        for (int i = 0; i < this.options.length; i++) this.options[i] = up(options[i]);
        top = new float[0];
        hover = -1;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() {
        hover = -1;
        setVisibility(GONE);
    }

    private static String up(String s) { return s == null ? "" : s.toUpperCase(Locale.ROOT); }

    @Override protected void onDraw(Canvas c) {
        if (font == null) return;
        float unit = getHeight() / GAME_H;
        float ts = TITLE_ZOOM * unit;
        font.draw(c, title, (getWidth() - font.widthOf(title, ts)) / 2f, getHeight() * TITLE_Y, ts, WHITE);
        scale = ROW_ZOOM * unit;
        float step = font.lineHeight(scale) * (1f + ROW_GAP);
        // The rows sit as one block in the middle of the screen, whatever their number.
        float y = (getHeight() - options.length * step) / 2f;
        float[] at = new float[options.length + 1];
        for (int i = 0; i <= options.length; i++) {
            boolean last = i == options.length;
            String s = last ? back : options[i];
            at[i] = last ? getHeight() * BACK_Y : y + i * step;
            float x = (getWidth() - font.widthOf(s, scale)) / 2f;
            if (hover == (last ? BACK : i)) halo(c, s, x, at[i]);
            font.draw(c, s, x, at[i], scale, WHITE);
        }
        top = at;
    }

    private void halo(Canvas c, String text, float x, float y) {
        float d = getResources().getDisplayMetrics().density;
        for (int ring = 0; ring < HALO_RINGS.length; ring++) {
            float r = HALO_RINGS[ring] * d;
            int color = (HALO_POWER[ring] << 24) | HALO_RGB;
            for (int k = 0; k < 8; k++) {
                double a = Math.PI * k / 4.0;
                font.draw(c, text, x + (float) Math.cos(a) * r, y + (float) Math.sin(a) * r, scale, color);
            }
        }
    }

    /** The row whose band holds y, across the whole width: an option index, BACK or -1. */
    private int rowAt(float y) {
        if (font == null) return -1;
        float lh = font.lineHeight(scale);
        for (int i = 0; i < top.length; i++)
            if (y >= top[i] - lh * 0.30f && y <= top[i] + lh * 1.10f) return i == top.length - 1 ? BACK : i;
        return -1;
    }

    private void setHover(int row) {
        if (hover == row) return;
        hover = row;
        invalidate();
    }

    @Override public boolean onHoverEvent(MotionEvent e) {
        setHover(e.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT ? -1 : rowAt(e.getY()));
        return true;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        int row = rowAt(e.getY());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setHover(row);
                return true;
            case MotionEvent.ACTION_UP:
                // The row under the release is picked, wherever the finger went down.
                setHover(-1);
                if (row != -1 && listener != null) listener.onPick(row == BACK ? -1 : row);
                return true;
            default:
                setHover(-1);
                return true;
        }
    }
}
