package ru.calsanex.port;

import android.content.res.AssetManager;
import android.graphics.Canvas;

import java.util.List;

/** SKELETON: to be written (issue 3). */
public class GameFont {
    public static GameFont load(AssetManager assets, String name) { return null; }
    public float widthOf(String s, float scale) { return 0; }
    public float lineHeight(float scale) { return 0; }
    public void draw(Canvas c, String s, float x, float y, float scale, int color) { }
    public List<String> wrap(String text, int width, float scale) { return null; }
}
