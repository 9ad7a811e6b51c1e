package ru.calsanex.port;

import android.content.Context;
import android.view.View;

/** SKELETON: to be written (issue 5). */
public class ChoiceView extends View {
    public interface Listener { void onPick(int index); }
    public ChoiceView(Context c, GameFont font) { super(c); }
    public void setListener(Listener l) { }
    public void show(String title, String[] options, String back) { }
    public void hide() { }
}
