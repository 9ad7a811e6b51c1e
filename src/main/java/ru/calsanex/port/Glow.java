package ru.calsanex.port;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

/** The halo behind a lit key or menu label: its own silhouette in cyan, pushed out a few dp. */
final class Glow {
    /** The glow colour and strength (MenuView's HOVER_TINT and HOVER_ALPHA). */
    private static final int TINT = 0xFF00FFFF;
    private static final int ALPHA = 150;
    /** Radii of the two rings of copies, dp; the inner one fills the gaps between the outer. */
    private static final float[] RINGS_DP = {1.5f, 3f};

    private Glow() {}

    /**
     * SRC_IN keeps only the bitmap's alpha, so whatever bitmap is drawn comes out as its own shape
     * filled in the tint. The paint is therefore the same with or without art.
     */
    static Paint brushFor(Bitmap art) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setColorFilter(new PorterDuffColorFilter(TINT, PorterDuff.Mode.SRC_IN));
        p.setAlpha(ALPHA);
        return p;
    }

    /** Eight silhouettes on each ring around box; the caller draws the art itself on top. */
    static void ring(Canvas c, Bitmap art, RectF box, Paint tint, float density) {
        if (art == null || art.isRecycled()) return;
        for (float dp : RINGS_DP) {
            float r = dp * density;
            for (int k = 0; k < 8; k++) {
                double a = Math.PI * k / 4.0;
                int n = c.save();
                c.translate((float) Math.cos(a) * r, (float) Math.sin(a) * r);
                c.drawBitmap(art, null, box, tint);
                c.restoreToCount(n);
            }
        }
    }
}
