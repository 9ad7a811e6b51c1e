/*
 * Draws a five-column grid of slots supplied by a Host, with a centred title above and a back hint
 * below. Each cell shows a centre-cropped thumbnail or a flat placeholder, an optional label above
 * and a numbered caption beneath. Touch and hover are routed to Host.pick or Host.back. onDraw
 * recomputes the layout on every pass and stores the cell rectangles, side and scale. cellAt reads
 * those stored values, so hit testing always matches the last drawn frame. The view starts GONE
 * and appears only after show is called.
 */
package ru.calsanex.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

public class SlotsView extends View {
    private static final int COLS = 5;

    // Layout fractions are relative to the 768-pixel-high game screen.
    private static final float GAME_H = 768f;
    private static final float TITLE_ZOOM = 0.7f;
    private static final float CAPTION_GAP = 0.08f;
    private static final float CAPTION_ZOOM = 0.34f;
    private static final float CAPTION_MIN = 0.7f; // caption never shrinks below this
    private static final float SECOND_LINE = 0.82f; // caption line 2 vs line 1
    private static final float TITLE_Y = 0.06f;
    private static final float GRID_Y = 0.24f;
    private static final float BACK_Y = 0.90f;
    private static final float GAP = 0.16f; // gap between cells, in units of cell size
    private static final int INK = 0xFFFFFFFF;
    private static final int INK_OFF = 0xFF7A7268;
    private static final int EDGE = 0x59FFFFFF;
    private static final int EDGE_ON = 0xFF9CF6FF; // highlight on the cell under the cursor
    private static final int EDGE_OFF = 0x33FFFFFF;

    public interface Host {
        int slots();

        boolean filled(int index);

        boolean usable(int index);

        Bitmap shot(int index);

        String caption(int index);

        String topLabel(int index);

        void pick(int index);

        void back();
    }

    private final GameFont font;
    private final Host host;
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pic = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF box = new RectF();
    private final Rect src = new Rect();
    /**
     * Rebuilt by onDraw to hold one rectangle per slot; it stays empty until the first draw, so
     * touches before that hit no cell.
     */
    private RectF[] cells = new RectF[0];
    private float side;
    private float scale;
    private String title = "";
    private String back = "";
    /**
     * A value of -1 means nothing is highlighted, -2 means the back hint, and any other value is a
     * usable slot index.
     */
    private int hover = -1;

    public SlotsView(Context context, GameFont font, Host host) {
        super(context);
        this.font = font;
        this.host = host;
        line.setStyle(Paint.Style.STROKE);
        setVisibility(GONE);
    }

    public void show(String title, String back) {
        this.title = up(title);
        this.back = up(back);
        this.hover = -1;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() {
        hover = -1;
        setVisibility(GONE);
    }

    private static String up(String text) {
        return text == null ? "" : text.toUpperCase(Locale.ROOT);
    }

    @Override protected void onDraw(Canvas canvas) {
        if (font == null) return;
        int slots = host.slots();
        // Ceiling division: 12 slots give (12 + 4) / 5 = 3 rows.
        int rows = (slots + COLS - 1) / COLS;
        float s = getHeight() / GAME_H;

        scale = CAPTION_ZOOM * s;
        // The height reserved under each row for up to two caption lines.
        float two = font.lineHeight(scale) * 1.9f;

        // Pick the largest cell that fits both the available width and the
        // available height, leaving room for two caption lines under each row.
        float fill = 0.92f, clearBottom = 0.63f;
        // The first bound is a width limit. At a width of 1000 it is 920 / (5 + 4 × 0.16) ≈ 163.
        // The second bound spreads 63% of the height over the rows after subtracting the caption
        // bands.
        float fit = Math.min(getWidth() * fill / (COLS + (COLS - 1) * GAP),
                        (getHeight() * clearBottom - rows * two)
                                / (rows + (rows - 1) * GAP));
        // Too many rows can make the height bound negative, so the cell side never drops below one
        // pixel.
        side = Math.max(1f, fit);
        float gap = side * GAP;

        // Title, centred, in white.
        float titleScale = TITLE_ZOOM * s;
        float titleWidth = font.widthOf(title, titleScale);
        font.draw(canvas, title, (getWidth() - titleWidth) / 2f,
                getHeight() * TITLE_Y, titleScale, INK);

        float gridWidth = COLS * side + (COLS - 1) * gap;
        float gridLeft = (getWidth() - gridWidth) / 2f;
        float gridTop = getHeight() * GRID_Y;

        // The array is reused while the slot count is unchanged; entries are only reset in place.
        if (cells.length != slots) cells = new RectF[slots];
        for (int i = 0; i < slots; i++) {
            int col = i % COLS;
            int row = i / COLS;
            float left = gridLeft + col * (side + gap);
            // The row step adds the caption band, so the captions of one row never overlap the
            // cells of the next.
            float top = gridTop + row * (side + gap + two);
            if (cells[i] == null) cells[i] = new RectF();
            cells[i].set(left, top, left + side, top + side);
            cell(canvas, i);
        }

        // Back hint centred under the grid, accent on hover.
        float backScale = s * 0.55f;
        float backWidth = font.widthOf(back, backScale);
        font.draw(canvas, back, (getWidth() - backWidth) / 2f, getHeight() * BACK_Y,
                backScale, hover == -2 ? EDGE_ON : INK);
    }

    private void cell(Canvas canvas, int index) {
        RectF rect = cells[index];
        boolean used = host.filled(index);
        boolean ok = host.usable(index);
        // The highlight applies only to usable cells, even if hover still names the index.
        boolean hot = (hover == index) && ok;

        // Label above the cell, small, centred.
        String top = host.topLabel(index);
        if (top != null) {
            String topText = up(top);
            float width = font.widthOf(topText, scale);
            font.draw(canvas, topText, rect.left + (side - width) / 2f,
                    rect.top - font.lineHeight(scale) * 1.25f, scale,
                    ok || !used ? INK : INK_OFF);
        }

        Bitmap thumb = used ? host.shot(index) : null;
        if (thumb != null) {
            // Centre-crops to a square: a 200×100 bitmap gives square 100 and src (50, 0, 150,
            // 100).
            int square = Math.min(thumb.getWidth(), thumb.getHeight());
            src.set((thumb.getWidth() - square) / 2, (thumb.getHeight() - square) / 2,
                    (thumb.getWidth() + square) / 2, (thumb.getHeight() + square) / 2);
            // Hovered cells are opaque, usable ones slightly faded, and unusable ones about half
            // faded.
            pic.setAlpha(hot ? 255 : (ok ? 225 : 110));
            canvas.drawBitmap(thumb, src, rect, pic);
        } else {
            // The shared paint is switched to FILL for the placeholder and restored afterwards,
            // because frame draws with it expecting STROKE.
            line.setStyle(Paint.Style.FILL);
            line.setColor(used ? 0x33FFFFFF : 0x22000000);
            canvas.drawRect(rect, line);
            line.setStyle(Paint.Style.STROKE);
        }

        frame(canvas, rect, hot ? EDGE_ON : (used && ok ? EDGE : EDGE_OFF));

        int textColor = (used && ok) ? INK : INK_OFF;
        String caption = used ? host.caption(index) : "";
        String firstLine = caption;
        String rest = "";
        // Requiring comma > 0 means a leading comma never splits. "Town, Day 3" becomes "1. TOWN"
        // with "DAY 3" on a smaller second line.
        int comma = caption.indexOf(',');
        if (comma > 0) {
            firstLine = caption.substring(0, comma).trim();
            rest = caption.substring(comma + 1).trim();
        }
        float below = rect.bottom + font.lineHeight(scale) * CAPTION_GAP;
        // The slot number is 1-based. An empty slot shows only "N.".
        line(canvas, up((index + 1) + "." + (firstLine.isEmpty() ? "" : " " + firstLine)),
                rect.left, below, scale, textColor);
        if (!rest.isEmpty()) {
            line(canvas, up(rest), rect.left, below + font.lineHeight(scale),
                    scale * SECOND_LINE, textColor);
        }
    }

    /** Draw a cell caption centred under its cell, clamped to the cell's width. */
    private void line(Canvas canvas, String text, float left, float y, float textScale,
                      int color) {
        float width = font.widthOf(text, textScale);
        if (width > side) {
            // Shrinks just enough to fit, but never below 70% of the requested scale. With side
            // 100 and width 200, max(0.7, 0.5) keeps 0.7 of the scale.
            textScale = Math.max(textScale * CAPTION_MIN, textScale * side / width);
            width = font.widthOf(text, textScale);
        }
        String shown = text;
        // Each pass drops three characters and adds two dots, so the text shrinks by one character
        // per pass. The loop stops once the text fits or is four characters long, so very long
        // text may still overflow.
        while (width > side && shown.length() > 4) {
            shown = shown.substring(0, shown.length() - 3) + "..";
            width = font.widthOf(shown, textScale);
        }
        font.draw(canvas, shown, left + (side - width) / 2f, y, textScale, color);
    }

    private void frame(Canvas canvas, RectF rect, int color) {
        line.setColor(color);
        // Stroke width follows the cell size, with a floor of 1.5 pixels.
        line.setStrokeWidth(Math.max(1.5f, side * 0.008f));
        box.set(rect);
        canvas.drawRect(box, line);
    }

    private int cellAt(float x, float y) {
        for (int i = 0; i < cells.length; i++) {
            // The first cell containing the point decides the result. An unusable cell returns -1
            // at once instead of falling through to the back-hint test.
            if (cells[i] != null && cells[i].contains(x, y)) return host.usable(i) ? i : -1;
        }
        float reach = font == null ? 0 : font.lineHeight(scale);
        // The back-hint zone runs from one line height above BACK_Y to two below it. With no font,
        // reach is 0 and the zone is empty.
        if (y > getHeight() * BACK_Y - reach && y < getHeight() * BACK_Y + reach * 2f) return -2;
        return -1;
    }

    private void setHover(int value) {
        // Skips invalidate when nothing changed, so moves within one cell cause no redraws.
        if (hover == value) return;
        hover = value;
        invalidate();
    }

    @Override public boolean onHoverEvent(MotionEvent event) {
        // Leaving the view clears the highlight; any other hover event recomputes it.
        setHover(event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT
                ? -1 : cellAt(event.getX(), event.getY()));
        return true;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
                setHover(cellAt(event.getX(), event.getY()));
                return true;
            case MotionEvent.ACTION_UP:
                // The target is resolved before the hover is cleared, so releasing over a usable
                // cell or the back hint triggers pick or back, and any other release does nothing.
                int index = cellAt(event.getX(), event.getY());
                setHover(-1);
                if (index == -2) host.back();
                else if (index >= 0) host.pick(index);
                return true;
            // Cancel and any other action only clear the highlight and trigger nothing.
            default:
                setHover(-1);
                return true;
        }
    }
}
