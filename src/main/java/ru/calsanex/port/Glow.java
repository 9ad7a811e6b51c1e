package ru.calsanex.port;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** SKELETON: to be written (issue 5). */
final class Glow {
    static Paint brushFor(Bitmap art) { return new Paint(); }
    static void ring(Canvas c, Bitmap art, RectF box, Paint tint, float density) { }
}
