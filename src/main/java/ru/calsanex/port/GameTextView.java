package ru.calsanex.port;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.List;

/** A text in a GameFont, wrapped to the view's width less padding. */
public class GameTextView extends View {
    /** The accent the other views light their rows with. */
    private static final int LIT = 0xFF9CF6FF;

    private GameFont font;
    private float scale = 1f;
    private int color = 0xFFFFFFFF;
    private String text = "";
    private boolean centered, lit;
    private int ring;
    private float ringWidth;

    public GameTextView(Context c) { super(c); }

    // A new font, size or text changes the measured height, so these lay out again.
    public void setFont(GameFont f) { font = f; relayout(); }

    public void setScale(float s) { scale = s; relayout(); }

    public void setText(String s) {
        s = s == null ? "" : s;
        if (s.equals(text)) return;
        text = s;
        relayout();
    }

    /** What setText gave. */
    public String text() { return text; }

    public void setTextColor(int c) { color = c; invalidate(); }

    public void setCentered(boolean on) { centered = on; invalidate(); }

    /** A ring of that colour around the letters; color 0 or width 0 is none. */
    public void setOutline(int color, float width) { ring = color; ringWidth = width; invalidate(); }

    /** The line under the finger or cursor is drawn in the accent. */
    public void light(boolean on) {
        if (lit == on) return;
        lit = on;
        invalidate();
    }

    private void relayout() { requestLayout(); invalidate(); }

    private List<String> lines(int width) {
        return font.wrap(text, Math.max(1, width - getPaddingLeft() - getPaddingRight()), scale);
    }

    @Override protected void onMeasure(int ws, int hs) {
        int pads = getPaddingLeft() + getPaddingRight();
        int natural = pads;
        if (font != null)
            for (String s : text.split("\n", -1)) natural = Math.max(natural, pads + (int) Math.ceil(font.widthOf(s, scale)));
        int w = resolveSize(natural, ws);
        int h = getPaddingTop() + getPaddingBottom()
                + (font == null ? 0 : (int) Math.ceil(lines(w).size() * font.lineHeight(scale)));
        setMeasuredDimension(w, resolveSize(h, hs));
    }

    @Override protected void onDraw(Canvas c) {
        if (font == null || text.isEmpty()) return;
        float lh = font.lineHeight(scale);
        float inner = getWidth() - getPaddingLeft() - getPaddingRight();
        float y = getPaddingTop();
        boolean outlined = ring != 0 && ringWidth > 0;
        for (String s : lines(getWidth())) {
            // A fixed-size view (a journal column) draws what fits; the first line always shows.
            if (y > getPaddingTop() && y + lh > getHeight() - getPaddingBottom() + 1) break;
            float x = getPaddingLeft() + (centered ? (inner - font.widthOf(s, scale)) / 2f : 0);
            // The outline is eight copies pushed out around the letters, under the text itself.
            if (outlined)
                for (int k = 0; k < 8; k++) {
                    double a = Math.PI * k / 4.0;
                    font.draw(c, s, x + (float) Math.cos(a) * ringWidth, y + (float) Math.sin(a) * ringWidth, scale, ring);
                }
            font.draw(c, s, x, y, scale, lit ? LIT : color);
            y += lh;
        }
    }
}
