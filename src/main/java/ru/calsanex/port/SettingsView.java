/*
 * Draws and drives the settings screen as one custom view: paint lays out a two-column list of
 * label and value rows, plus the controls and back entries, scaled from the view height. It also
 * stores row tops and column edges, which rowAt later uses to turn touch and hover coordinates
 * into a row index. Taps call pick, which cycles the matching Host setting, and a press on the
 * sensitivity row drags the slider instead. Before a hand-over, freeze must be called before
 * dissolve: freeze takes a bitmap snapshot, and dissolve fades that snapshot out and the live
 * content in.
 */
package ru.calsanex.port;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

// настройки: список «название — значение» с ползунком чувствительности и кнопками внизу
public class SettingsView extends View {
    /**
     * Callbacks that own every setting; the view keeps no copies and reads the current values from
     * here on each draw.
     */
    public interface Host {
        boolean ru();
        boolean sound();
        void setSound(boolean v);
        boolean voice();
        void setVoice(boolean v);
        boolean voiceReady();
        float sens();
        void setSens(float v);
        int textSpeed();
        void setTextSpeed(int v);
        int subSize();
        void setSubSize(int v);
        void setRu(boolean v);
        void back();
        void showTeach();
    }

    // строки и что они значат — единый список, чтобы слева, справа и подсветка не разъехались
    private static final int ROWS = 8;
    /**
     * Row indices; rows LANG through SUBS form the two-column list, and loops stop at TEACH so
     * those two centred entries are laid out separately.
     */
    private static final int LANG = 0;
    private static final int VOICE = 1;
    private static final int SOUND = 2;
    private static final int SENS = 3;
    private static final int TEXT = 4;
    private static final int SUBS = 5;
    private static final int TEACH = 6;
    private static final int BACK = 7;

    /**
     * Two glow rings around a hovered label, given as radii in density-independent pixels, each
     * paired with the alpha byte in HALO_POWER.
     */
    private static final float[] HALO_RINGS = {1.7f, 3.4f};
    private static final int[] HALO_POWER = {22, 12};
    private static final int HALO_RGB = 0x7FFFFF;
    private static final int DIM = 0xFF7A7268;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Reference height: a 1536 px tall view gives unit 2, so rows draw at zoom 1.1 and the title
     * at 1.5.
     */
    private static final float GAME_H = 768f;
    /**
     * Share of the dissolve timeline spent fading the snapshot; the remaining 0.55 fades the
     * content in.
     */
    private static final float FADE_OUT = 0.45f;

    private static final float TITLE_ZOOM = 0.75f;
    private static final float ROW_ZOOM = 0.55f;

    private static final float TITLE_Y = 0.10f;
    private static final float LIST_Y = 0.28f;
    private static final float ROW_GAP = 0.45f;
    private static final float COL_GAP = 1.2f;
    private static final float BACK_Y = 0.86f;

    public static final float SENS_MIN = 0.5f;
    public static final float SENS_MAX = 7.5f;

    private final GameFont font;
    private final Host host;
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Written by paint on every frame and read by halo, slider and rowAt, so hit-testing uses the
     * layout of the last drawn frame.
     */
    private float scale;
    private float step;
    /**
     * Baseline y of each row from the last paint; rowAt reads it.
     */
    private final float[] top = new float[ROWS];

    /**
     * Column edges from the last paint: label column start, value column start (also the slider's
     * left end), and the value column's right edge.
     */
    private float left;
    private float mid;
    private float right;

    private int hover = -1;
    private boolean dragging;

    // ghost — снимок вида на момент freeze, contentAlpha — насколько проявились сами настройки;
    // без снимка ghostAlpha = 0, contentAlpha = 255
    private android.graphics.Bitmap ghost;
    private int ghostAlpha = 0;
    private int contentAlpha = 255;
    private ValueAnimator ghostFade;
    private final Paint ghostPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    // снимок текущего вида; дальше он растворяется в dissolve
    public void freeze() {
        // Release first resets contentAlpha to 255 and drops any old snapshot, so the draw below
        // captures the fully visible current content rather than a half-faded frame.
        release();
        // A view that has not been laid out yet gets no snapshot, and a later dissolve then does
        // nothing.
        if (getWidth() > 0 && getHeight() > 0) {
            Bitmap shot = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            draw(new Canvas(shot));
            ghost = shot;
            ghostAlpha = 255;
            contentAlpha = 0;
        }
    }

    // первые 45% анимации тает призрак, остальное время проявляется содержимое.
    // без призрака ничего не делает
    public void dissolve(long durationMs) {
        if (ghost == null) return;
        ghostAlpha = 255;
        contentAlpha = 0;
        invalidate();
        ghostFade = ValueAnimator.ofFloat(0f, 1f);
        ghostFade.setDuration(durationMs);
        // For example, at t = 0.225 the snapshot is at alpha 127; at t = 0.725 the content is at
        // (0.275 * 255 / 0.55) = 127; at t = 1 the content reaches 255.
        ghostFade.addUpdateListener(a -> {
            float t = (Float) a.getAnimatedValue();
            if (t < FADE_OUT) {
                ghostAlpha = (int) (255 * (1f - t / FADE_OUT));
                contentAlpha = 0;
            } else {
                ghostAlpha = 0;
                contentAlpha = (int) ((t - FADE_OUT) * 255 / 0.55f);
            }
            invalidate();
        });
        ghostFade.addListener(new AnimatorListenerAdapter() {
            // Once the fade has finished, the bitmap is recycled and the alphas return to fully
            // visible content.
            @Override public void onAnimationEnd(Animator an) { release(); }
        });
        ghostFade.start();
    }

    // срок жизни призрака: после проявления он уже не нужен и только держит память
    private void release() {
        // Cancelling first stops a running fade from writing alphas after the bitmap is gone.
        if (ghostFade != null) { ghostFade.cancel(); ghostFade = null; }
        if (ghost != null) { ghost.recycle(); ghost = null; }
        ghostAlpha = 0;
        contentAlpha = 255;
    }

    public SettingsView(Context ctx, GameFont font, Host host) {
        super(ctx);
        this.font = font;
        this.host = host;
        // Starts hidden; open makes it visible.
        setVisibility(GONE);
    }

    public void open() {
        // свежее открытие — без подсветки
        hover = -1;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() {
        // Hiding drops any snapshot and fade in progress, so a later open does not show a stale
        // ghost.
        release();
        hover = -1;
        setVisibility(GONE);
    }

    private boolean ru() { return host.ru(); }

    private String label(int i) {
        switch (i) {
            case LANG: return ru() ? "язык" : "language";
            case VOICE: return ru() ? "озвучка" : "voice";
            case SOUND: return ru() ? "музыка и эффекты" : "music and effects";
            case SENS: return ru() ? "чувствительность" : "sensitivity";
            case TEXT: return ru() ? "скорость текста" : "text speed";
            case SUBS: return ru() ? "размер субтитров" : "subtitle size";
            case TEACH: return ru() ? "управление" : "controls";
            default: return ru() ? "вернуться" : "back";
        }
    }

    // значение в правой колонке
    private String value(int i) {
        switch (i) {
            case LANG: return ru() ? "русский" : "english";
            case VOICE:
                // пока озвучка не готова, показывается английская
                if (!host.voiceReady()) return ru() ? "английская" : "english";
                return host.voice() ? (ru() ? "русская" : "russian") : (ru() ? "английская" : "english");
            case SOUND: return onOff(host.sound());
            case SENS: return null; // ползунок рисуется отдельно
            case TEXT:
                int ts = host.textSpeed();
                return ts == 0 ? (ru() ? "медленная" : "slow")
                        : ts == 2 ? (ru() ? "быстрая" : "fast")
                        : (ru() ? "средняя" : "medium");
            case SUBS: {
                int s = host.subSize();
                return s == 0 ? (ru() ? "маленькие" : "small")
                        : s == 1 ? (ru() ? "обычные" : "normal")
                        : (ru() ? "большие" : "large");
            }
            default: return null; // teach и back рисуются ниже поодиночке
        }
    }

    /**
     * Every text a row's value can take, used only to size the value column for the widest option
     * so the column does not jump when a value cycles; LANG lists only its current text.
     */
    private String[] variants(int i) {
        switch (i) {
            case LANG: return new String[]{value(LANG)};
            case VOICE: return ru()
                    ? new String[]{"русская", "английская"}
                    : new String[]{"russian", "english"};
            case SOUND: return new String[]{ru() ? "включены" : "on", ru() ? "выключены" : "off"};
            case TEXT: return ru()
                    ? new String[]{"медленная", "средняя", "быстрая"}
                    : new String[]{"slow", "medium", "fast"};
            case SUBS: return ru()
                    ? new String[]{"маленькие", "обычные", "большие"}
                    : new String[]{"small", "normal", "large"};
            default: return new String[0]; // sens и teach рисуются иначе
        }
    }

    private String onOff(boolean v) { return ru() ? (v ? "включены" : "выключены") : (v ? "on" : "off"); }

    // недоступный пункт (озвучка, пока она не готова) рисуется тускло и не нажимается
    private boolean live(int row) { return row != VOICE || host.voiceReady(); }

    @Override
    protected void onDraw(Canvas canvas) {
        // содержимое спрятано, а поверх — снимок, уходящий в прозрачность
        if (contentAlpha >= 255) {
            paint(canvas);
        } else if (contentAlpha > 0) {
            // содержимое проявляется целиком, одним слоем — иначе при исчезающей странице текст
            // просвечивал бы сквозь неё по буквам
            int n = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), contentAlpha);
            paint(canvas);
            canvas.restoreToCount(n);
        }
        if (ghost != null && !ghost.isRecycled() && ghostAlpha > 0) {
            ghostPaint.setAlpha(ghostAlpha);
            canvas.drawBitmap(ghost, 0, 0, ghostPaint);
        }
    }

    private void paint(Canvas c) {
        // Without a font nothing is drawn, step stays 0, and rowAt rejects every touch.
        if (font == null) return;
        // масштаб от высоты экрана
        float unit = getHeight() / GAME_H;
        float rowZoom = ROW_ZOOM * unit;
        scale = rowZoom;
        step = font.lineHeight(scale) * (1f + ROW_GAP);

        String title = ru() ? "настройки" : "setup";
        float ts = TITLE_ZOOM * unit;
        font.draw(c, up(title), (getWidth() - font.widthOf(up(title), ts)) / 2f, getHeight() * TITLE_Y, ts, WHITE);

        // слева названия, справа значения
        float leftRaw = 0, valueRaw = 0;
        // The label column width is the widest label, and the value column width is the widest
        // variant, across the list rows.
        for (int i = 0; i < TEACH; i++) {
            leftRaw = Math.max(leftRaw, font.widthOf(up(label(i)), scale));
            for (String v : variants(i)) valueRaw = Math.max(valueRaw, font.widthOf(up(v), scale));
        }
        float gap = font.lineHeight(scale) * COL_GAP;
        float span = leftRaw + gap + valueRaw;
        // The whole block of both columns plus the gap is centred horizontally.
        left = (getWidth() - span) / 2f;
        mid = left + leftRaw + gap;
        right = mid + valueRaw;

        float y = getHeight() * LIST_Y;
        for (int i = 0; i < TEACH; i++) {
            top[i] = y;
            int col = live(i) ? WHITE : DIM;
            // The halo is drawn before the text so the glow sits behind the white letters.
            if (i == hover && live(i)) halo(c, up(label(i)), left, y);
            font.draw(c, up(label(i)), left, y, scale, col);
            if (i == SENS) slider(c, y);
            else {
                String v = up(value(i));
                float vx = right - font.widthOf(v, scale);
                if (i == hover && live(i)) halo(c, v, vx, y);
                font.draw(c, v, vx, y, scale, col);
            }
            y += step;
        }

        // «управление» стоит перед «вернуться», по центру
        String teach = up(label(TEACH));
        float tx = (getWidth() - font.widthOf(teach, scale)) / 2f;
        // Controls gets an extra 0.35 of a row step of space below the list.
        top[TEACH] = y + step * 0.35f;
        if (hover == TEACH) halo(c, teach, tx, top[TEACH]);
        font.draw(c, teach, tx, top[TEACH], scale, WHITE);

        String back = up(label(BACK));
        float bx = (getWidth() - font.widthOf(back, rowZoom)) / 2f;
        // Back sits at a fixed 86% of the height, not right after the list.
        top[BACK] = getHeight() * BACK_Y;
        if (hover == BACK) halo(c, back, bx, top[BACK]);
        font.draw(c, back, bx, top[BACK], rowZoom, WHITE);
    }

    /**
     * Null values (sensitivity, controls, back) become an empty string, so width and draw calls
     * never see null.
     */
    private String up(String s) { return s == null ? "" : s.toUpperCase(Locale.ROOT); }

    private void halo(Canvas c, String text, float x, float y) {
        float d = getResources().getDisplayMetrics().density;
        for (int ring = 0; ring < HALO_RINGS.length; ring++) {
            float r1 = HALO_RINGS[ring] * d;
            // The ring alpha goes in the top byte over the fixed RGB, so the inner ring is at
            // alpha 22 and the outer one is fainter at alpha 12.
            int color = (HALO_POWER[ring] << 24) | HALO_RGB;
            // Eight copies at 45-degree steps around the text form each ring.
            for (int k = 0; k < 8; k++) {
                double a = Math.PI * k / 4.0;
                font.draw(c, text, x + (float) Math.cos(a) * r1, y + (float) Math.sin(a) * r1, scale, color);
            }
        }
    }

    // линия с маркером-узелком
    private void slider(Canvas c, float y) {
        float lh = font.lineHeight(scale);
        // lineY is the line's vertical position, and this.mid is the left edge of the value
        // column.
        float lineY = y + lh * 0.55f;
        // Sensitivity maps linearly onto the value column; for example, 4.0 gives t = 0.5 and puts
        // the knob halfway between mid and right. Out-of-range values are clamped to the ends.
        float t = (host.sens() - SENS_MIN) / (SENS_MAX - SENS_MIN);
        float knob = this.mid + (right - this.mid) * Math.max(0f, Math.min(1f, t));
        line.setStrokeWidth(Math.max(2f, lh * 0.035f));
        line.setColor(0x66_FFFFFF);
        // The full track is drawn translucent first, then the filled part from mid to the knob in
        // white over it.
        c.drawLine(this.mid, lineY, right, lineY, line);
        line.setColor(WHITE);
        c.drawLine(this.mid, lineY, knob, lineY, line);

        float h = lh * 0.32f;
        line.setStrokeWidth(Math.max(3f, lh * 0.06f));
        line.setColor((hover == SENS || dragging) ? 0xFF9CF6FF : WHITE);
        c.drawLine(knob, lineY - h, knob, lineY + h, line);
    }

    private int rowAt(float x, float y) {
        // step is still 0 before the first paint, so no row can be hit until the layout exists.
        if (font == null || step <= 0) return -1;
        float lh = font.lineHeight(scale);
        for (int i = 0; i < ROWS; i++) {
            // строка ловит касание чуть выше и ниже своего текста
            if (y < top[i] - lh * 0.30f || y > top[i] + lh * 1.10f) continue;
            // teach и back ловятся по всей ширине, остальные строки — только в пределах колонок
            if (i == BACK || i == TEACH || (x >= left - lh && x <= right + lh)) return i;
            // The first row whose band contains y decides the result; if x is outside the columns,
            // the search stops with -1 rather than trying later rows.
            return -1;
        }
        return -1;
    }

    @Override
    public boolean onHoverEvent(MotionEvent e) {
        // Hover exit clears the highlight; any other hover event highlights whatever row is under
        // the pointer.
        setHover(e.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT ? -1 : rowAt(e.getX(), e.getY()));
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int row = rowAt(e.getX(), e.getY());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setHover(row);
                // A press that lands on the sensitivity row starts a drag and moves the knob at
                // once; other rows are only highlighted until release.
                dragging = row == SENS;
                if (dragging) drag(e.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                // During a drag the finger may leave the row band vertically and the slider still
                // follows x.
                if (dragging) drag(e.getX()); else setHover(row);
                return true;
            case MotionEvent.ACTION_UP:
                // On release, the end of a drag applies the final x; a tap fires pick only if the
                // finger is still over a live row.
                if (dragging) { dragging = false; drag(e.getX()); }
                else if (row >= 0 && live(row)) pick(row);
                setHover(-1);
                return true;
            default:
                // Cancel and any other action end a drag and clear the highlight without applying
                // anything.
                dragging = false;
                setHover(-1);
                return true;
        }
    }

    // позиция пальца → значение: палец и есть узел на своём месте, без промежуточных шагов
    private void drag(float x) {
        // Max with 1 avoids division by zero when the value column has no width; for example, x =
        // mid + 0.5 * (right - mid) sets 0.5 + 0.5 * 7 = 4.0.
        float t = (x - mid) / Math.max(1f, right - mid);
        t = Math.max(0f, Math.min(1f, t));
        host.setSens(SENS_MIN + t * (SENS_MAX - SENS_MIN));
        invalidate();
    }

    private void setHover(int row) {
        // Redraws only when the highlighted row actually changes.
        if (hover == row) return;
        hover = row;
        invalidate();
    }

    private void pick(int row) {
        switch (row) {
            case LANG: host.setRu(!host.ru()); break;
            case VOICE: host.setVoice(!host.voice()); break;
            case SOUND: host.setSound(!host.sound()); break;
            // Text speed and subtitle size cycle through 0, 1, 2 and wrap from 2 back to 0.
            case TEXT: host.setTextSpeed((host.textSpeed() + 1) % 3); break;
            case SUBS: host.setSubSize((host.subSize() + 1) % 3); break;
            case TEACH: host.showTeach(); break;
            // Back returns without invalidating, since the host is leaving this screen.
            case BACK: host.back(); return;
        }
        invalidate();
    }
}
