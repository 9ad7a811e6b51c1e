package ru.calsanex.port;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** A font file from the assets, drawn at BASE pixels times the caller's scale. */
public class GameFont {
    /**
     * Text size at scale 1. The menu labels are typeset at scale 1 and drawn near 1:1 on a phone,
     * and the settings page's rows at 0.55 × height/768 then take about 5% of the height each.
     */
    private static final float BASE = 64f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    /** Ascent (negative) and full line height at BASE; both grow linearly with the scale. */
    private final float ascent, height;

    private GameFont(Typeface face) {
        paint.setTypeface(face);
        paint.setTextSize(BASE);
        Paint.FontMetrics m = paint.getFontMetrics();
        ascent = m.ascent;
        height = m.descent - m.ascent;
    }

    /** The font in that asset, or null when it is missing or can't be read. */
    public static GameFont load(AssetManager assets, String name) {
        // createFromAsset throws for a missing file and quietly gives the default face for a
        // broken one, so the asset is opened first and the default face counts as a failure.
        try (InputStream in = assets.open(name)) {
            if (in.read() < 0) return null;
        } catch (IOException e) {
            return null;
        }
        try {
            Typeface face = Typeface.createFromAsset(assets, name);
            return face == null || face == Typeface.DEFAULT ? null : new GameFont(face);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Paint at(float scale) {
        paint.setTextSize(BASE * scale);
        return paint;
    }

    public float widthOf(String s, float scale) {
        return s == null || s.isEmpty() ? 0 : at(scale).measureText(s);
    }

    public float lineHeight(float scale) { return height * scale; }

    /** One line with its top at y; the colour's alpha is kept (the halo rings are faint copies). */
    public void draw(Canvas c, String s, float x, float y, float scale, int color) {
        if (s == null || s.isEmpty()) return;
        at(scale).setColor(color);
        c.drawText(s, x, y - ascent * scale, paint);
    }

    /** The lines that fit width, broken at spaces; the text's own breaks and empty lines stay. */
    public List<String> wrap(String text, int width, float scale) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        Paint p = at(scale);
        for (String para : text.split("\n", -1)) {
            String line = "";
            for (String word : para.split(" ", -1)) {
                String tried = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && p.measureText(tried) > width) { out.add(line); tried = word; }
                line = tried;
                // A word wider than the line is cut where it overflows instead of sticking out.
                while (line.length() > 1 && p.measureText(line) > width) {
                    int n = Math.max(1, p.breakText(line, true, width, null));
                    out.add(line.substring(0, n));
                    line = line.substring(n);
                }
            }
            out.add(line);
        }
        return out;
    }
}
