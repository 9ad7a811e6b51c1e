package ru.calsanex.port;

import android.content.Context;
import android.view.View;

/** SKELETON: to be written (issue 3). */
public class GameTextView extends View {
    public GameTextView(Context c) { super(c); }
    public void setFont(GameFont f) { }
    public void setScale(float s) { }
    public void setTextColor(int c) { }
    public void setText(String s) { }
    public String text() { return ""; }
    public void setCentered(boolean on) { }
    public void setOutline(int color, float width) { }
    public void light(boolean on) { }
}
