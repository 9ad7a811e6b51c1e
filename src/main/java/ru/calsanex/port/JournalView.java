package ru.calsanex.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The journal book: fullscreen, the page centred by its own proportions. */
public class JournalView extends FrameLayout {
    /**
     * KEY_DIM is the resting alpha handed to each Key (153 of 255). Sizes are in dp: at density 2
     * a key is 92 px square with 12 px margins.
     */
    private static final int KEY_DIM = 153, KEY_DP = 46, KEY_EDGE_DP = 6;
    /**
     * Fractions of the page's own size. The columns start 9% down and take 82% of the height, so
     * they end at 91%.
     */
    private static final float PAGE_Y = 0.09f, PAGE_H = 0.82f;
    /**
     * The left column spans 4.5% to 42% of the page width.
     */
    private static final float LEFT_X = 0.045f, LEFT_W = 0.375f;
    /**
     * The right column spans 48.5% to 86%, leaving a gutter between the two.
     */
    private static final float RIGHT_X = 0.485f, RIGHT_W = 0.375f;

    private World world;
    private final Res res;
    private final GameTextView left, right;
    private final Page page;
    private Key back, prev, next;
    private Bitmap paper;
    private GameFont font;
    private float scale = 1f;
    private final List<String> columns = new ArrayList<>();
    /**
     * The text the current columns were built from. Clearing it, or the columns, forces the next
     * paginate to rebuild.
     */
    private String built = "";
    /**
     * Spread n shows columns 2n and 2n+1.
     */
    private int spread;

    public Runnable onTurn;

    /** Tap near an edge to turn, anywhere else to close. */
    public Runnable onClose;

    public JournalView(Context context, World world, Res res) {
        super(context);
        this.world = world;
        this.res = res;

        /* Hidden until opened. */
        setVisibility(GONE);
        setBackgroundColor(0xE6000000);

        left = column(context);
        right = column(context);
        page = new Page(context);
        page.addView(left);
        page.addView(right);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        addView(page, lp);
    }

    private GameTextView column(Context c) {
        GameTextView t = new GameTextView(c);
        t.setTextColor(0xFF2A1F10);
        return t;
    }

    /** The old world's page picture and its proportions go with it. */
    public void setWorld(World w) { world = w; page.setBackground(null); page.setAspect(Page.PLAIN); relanguage(); }

    /** Next open repaginates and reloads the background; reopens at once if showing. */
    public void relanguage() { paper = null; built = ""; columns.clear(); if (getVisibility() == VISIBLE) open(); }

    public void setFont(GameFont f, float s) {
        font = f; scale = s;
        left.setFont(f); right.setFont(f);
        left.setScale(s); right.setScale(s);
        built = "";               /* A new size is a new set of columns. */
        columns.clear();
    }

    private Key key(String name, int gravity, Runnable go) {
        // Keys get no hold action, so only taps reach them.
        Key k = new Key(getContext(), ui(name), KEY_DIM, go, null);
        float d = getResources().getDisplayMetrics().density;
        int sz = Math.round(KEY_DP * d), m = Math.round(KEY_EDGE_DP * d);
        FrameLayout.LayoutParams kp = new FrameLayout.LayoutParams(sz, sz);
        kp.gravity = gravity;
        kp.bottomMargin = m;
        kp.rightMargin = m;
        kp.leftMargin = m;
        addView(k, kp);
        return k;
    }

    private Bitmap ui(String name) {
        try (InputStream in = getContext().getAssets().open("ui/" + name + ".png")) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) { return null; }
    }

    /* --- keep the page keys clear of the given screen areas ----------------------- */

    private List<Rect> cuts = Collections.emptyList();

    /**
     * A null list counts as no areas. The list is kept as given.
     */
    public void avoid(List<Rect> r) { cuts = r != null ? r : Collections.emptyList(); stepAside(); }

    @Override protected void onLayout(boolean changed, int l, int t, int rgt, int btm) {
        super.onLayout(changed, l, t, rgt, btm);
        // Only a changed size or position can move the keys relative to the areas.
        if (changed) stepAside();
    }

    /** Moves each side key up or down, never across, off any area it overlaps. */
    private void stepAside() {
        // prev is null until the first open creates the keys. Height is 0 before the first layout.
        // With no areas the loop below puts each key back at rest.
        if (prev == null || getHeight() == 0) return;
        float d = getResources().getDisplayMetrics().density;
        int sz = Math.round(KEY_DP * d), gap = Math.round(KEY_EDGE_DP * d);
        // Top of a vertically centred key. A height of 1000 and sz of 92 give 454.
        int rest = (getHeight() - sz) / 2;
        for (int side = 0; side < 2; side++) {
            Key k = side == 0 ? prev : next;
            boolean toLeft = side == 0;
            int dy = 0;
            for (Rect c : cuts) {
                // An area matters to a side only if it reaches within one key width of that edge.
                boolean near = toLeft ? c.left <= sz : c.right >= getWidth() - sz;
                // Areas that miss the key's resting band vertically are skipped.
                if (!near || c.bottom <= rest || c.top >= rest + sz) continue;
                int down = c.bottom + gap - rest;   /* just under the cut */
                int up = c.top - gap - sz - rest;  /* or just over it */
                // Take the upward shift only if it is shorter and keeps the key on screen. With
                // rest 454, sz 92, gap 12 and an area spanning 400..500, the shifts are 58 down
                // and 158 up, so 58 wins. When several areas overlap, the last one sets dy.
                if (Math.abs(up) < down && rest + up > 0) down = up;
                dy = down;
            }
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) k.getLayoutParams();
            // Only real changes are applied. setLayoutParams lays out again and so calls back
            // here, and this check ends that loop.
            if (lp.topMargin != dy) { lp.topMargin = dy; k.setLayoutParams(lp); }
        }
    }

    private void keys() {
        // Created once, on the first open.
        if (back == null) {
            back = key("back", Gravity.END | Gravity.BOTTOM, this::close);
            prev = key("left", Gravity.START | Gravity.CENTER_VERTICAL, () -> turn(-1));
            next = key("right", Gravity.END | Gravity.CENTER_VERTICAL, () -> turn(1));
            // Areas given before the keys existed apply to them now.
            stepAside();
        }
        // Index of the last spread. Five columns give 2, and zero columns give 0.
        int last = Math.max(0, (columns.size() - 1) / 2);
        prev.setVisibility(spread > 0 ? VISIBLE : INVISIBLE);
        next.setVisibility(spread < last ? VISIBLE : INVISIBLE);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Every event is consumed so the release arrives. Only the release acts.
        if (e.getAction() != MotionEvent.ACTION_UP) return true;
        // max(1, …) avoids dividing by zero before layout.
        float frac = e.getX() / Math.max(1, getWidth());
        if (frac < 0.25f) turn(-1);
        else if (frac > 0.75f) turn(1);
        else close();
        return true;
    }

    private void turn(int dir) {
        int last = Math.max(0, (columns.size() - 1) / 2);
        // Clamped to the range of spreads. At either end nothing happens and onTurn does not run.
        int to = Math.min(last, Math.max(0, spread + dir));
        if (to == spread) return;
        spread = to;
        showSpread();
        keys();
        if (onTurn != null) onTurn.run();
    }

    /** Does nothing when already hidden. */
    public void close() {
        if (getVisibility() != VISIBLE) return;
        setVisibility(GONE);
        if (onClose != null) onClose.run();
    }

    public void open() {
        // The background is decoded once and reused until relanguage clears it. If decoding fails,
        // paper stays null and the next open tries again.
        if (paper == null && res != null && world.journal.background != null) {
            byte[] d = res.read(world.journal.background);
            if (d != null && (paper = BitmapFactory.decodeByteArray(d, 0, d.length)) != null) {
                page.setBackground(new BitmapDrawable(getResources(), paper));
                /* The page takes the picture's proportions. */
                page.setAspect((float) paper.getWidth() / paper.getHeight());
            }
        }
        StringBuilder body = new StringBuilder();
        for (String s : world.journal.entries) {
            // Entries are separated by a blank line.
            if (body.length() > 0) body.append("\n\n");
            body.append(s);
        }
        // An empty journal still shows one placeholder line.
        if (body.length() == 0) body.append("Пока пусто.");
        setVisibility(VISIBLE);
        String text = body.toString();
        // Deferred so the columns may have a size by then. paginate leaves the columns as they
        // were while they have none.
        post(() -> {
            paginate(text);
            // Every open starts on the last spread, whatever spread was shown before.
            spread = Math.max(0, (columns.size() - 1) / 2);   /* Open on the latest spread. */
            showSpread();
            keys();
        });
    }

    /** Splits the text into columns of as many lines as fit in one column. */
    private void paginate(String text) {
        int w = left.getWidth(), h = left.getHeight();
        // Without a font or a size, the old columns stay.
        if (font == null || w <= 0 || h <= 0) return;
        if (text.equals(built) && !columns.isEmpty()) return;  /* turning pages is not repeating work */
        List<String> lines = font.wrap(text, w, scale);
        // At least one line per column, even if a line is taller than the column. A height of 600
        // with 40-px lines gives 15.
        int per = Math.max(1, (int) (h / font.lineHeight(scale)));
        columns.clear();
        for (int at = 0; at < lines.size(); at += per) {
            StringBuilder column = new StringBuilder();
            for (int i = at; i < Math.min(lines.size(), at + per); i++) {
                if (column.length() > 0) column.append('\n');
                column.append(lines.get(i));
            }
            columns.add(column.toString());
        }
        // If wrapping yields no lines, the raw text becomes the only column.
        if (columns.isEmpty()) columns.add(text);
        built = text;
    }

    private void showSpread() {
        left.setText(spread * 2 < columns.size() ? columns.get(spread * 2) : "");
        // With an odd column count, the last right page is blank.
        right.setText(spread * 2 + 1 < columns.size() ? columns.get(spread * 2 + 1) : "");
    }

    /** A book of a known shape: the height follows the width, capped by what the screen offers,
     *  and every proportion is a fraction of the result rather than of the space around it. */
    private static class Page extends FrameLayout {
        /**
         * Used until a background image supplies its own proportions.
         */
        private static final float PLAIN = 1.6949153f;
        private float aspect = PLAIN;

        Page(Context c) { super(c); }

        /**
         * Non-positive ratios are ignored.
         */
        void setAspect(float a) { if (a > 0) { aspect = a; requestLayout(); } }

        @Override protected void onMeasure(int ws, int hs) {
            int w = MeasureSpec.getSize(ws), maxH = MeasureSpec.getSize(hs);
            // At width 1080 the height is 637. If only 500 is available, the height becomes 500
            // and the width 847.
            int h = Math.round(w / aspect);
            if (h > maxH) { h = maxH; w = Math.round(h * aspect); }
            // Child 0 is the left column and child 1 the right, in the order the constructor added
            // them.
            fit(getChildAt(0), w, h, LEFT_W);
            fit(getChildAt(1), w, h, RIGHT_W);
            setMeasuredDimension(w, h);
        }

        private void fit(View v, int w, int h, float frac) {
            v.measure(MeasureSpec.makeMeasureSpec(Math.round(w * frac), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(h * PAGE_H), MeasureSpec.EXACTLY));
        }

        @Override protected void onLayout(boolean ch, int l, int t, int r, int b) {
            // Column positions are fractions of the page itself, not of the space around it.
            int w = getWidth(), top = Math.round(getHeight() * PAGE_Y);
            View lv = getChildAt(0), rv = getChildAt(1);
            lv.layout(Math.round(w * LEFT_X), top, Math.round(w * (LEFT_X + LEFT_W)),
                    top + lv.getMeasuredHeight());
            rv.layout(Math.round(w * RIGHT_X), top, Math.round(w * (RIGHT_X + RIGHT_W)),
                    top + rv.getMeasuredHeight());
        }
    }
}
