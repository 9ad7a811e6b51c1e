package ru.calsanex.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Меню на весь экран: логотип сверху и ряд пунктов внизу. Пункты берутся из картинок
 * (assets menu/<lang>/*.png или файлы архива), а при наличии шрифта игры набираются им
 * с ореолом вокруг букв. Набранные надписи рисуются один раз и хранятся в кэше.
 */
public class MenuView extends View {
    public interface Listener { void onPick(String key); }

    /** Ключи пунктов меню. */
    private static final String NEW="new", SETUP="set", LOAD="load", SAVE="save", BACK="back", QUIT="quit";

    /** Высота игрового кадра, от которой считается масштаб. */
    private static final float GAME_H=768f;

    /** Увеличение логотипа относительно игрового кадра. */
    private static final float LOGO_ZOOM=2f;

    /** Картинки из assets нарисованы в 4 раза крупнее, чем файлы архива. */
    private static final float ASSET_SCALE=4f;

    /**
     * Разметка под язык: { положение логотипа по высоте, размер пунктов,
     * промежуток между пунктами, доля ширины под ряд }.
     */
    private static final float[] RU={0.30f,1.85f,16f,0.60f};
    /**
     * The gap in [2] is counted in item-size units, because onDraw multiplies it by [1]. At scale
     * 1 the Russian gap is 16*1.85 = 29.6 px and the English one is 26*1.85 = 48.1 px.
     */
    private static final float[] EN={0.30f,1.85f,26f,0.96f};

    /** Доля высоты экрана, на которой стоит центр ряда пунктов. */
    private static final float ROW_Y=0.93f;

    /** Во сколько раз набранная шрифтом надпись крупнее исходной картинки. */
    private static final float TYPED_SCALE=2f;

    /** Набираемые шрифтом надписи: ключ пункта и строки надписи. */
    private static final String[][] TYPED_RU={
            {NEW,"новая","игра"},{SETUP,"настройки"},{LOAD,"загрузить","игру"},
            {SAVE,"сохранить","игру"},{QUIT,"выход"},{BACK,"вернуться"}};
    private static final String[][] TYPED_EN={
            {NEW,"new"},{SETUP,"setup"},{LOAD,"load"},{SAVE,"save"},{QUIT,"quit"},{BACK,"back"}};

    /**
     * Два кольца ореола: радиус в долях высоты строки и прозрачность (alpha).
     */
    private static final float[] HALO_RINGS={0.022f, 0.045f};
    /**
     * Paired by index with HALO_RINGS, so it must be at least as long. Each value goes into the
     * top byte of the colour and must stay within 0..255; 16 gives 0x107FFFFF.
     */
    private static final int[] HALO_POWER={16, 9};
    /** Цвет ореола без альфы. */
    private static final int HALO_RGB=0x7FFFFF;

    private static final int HOVER_TINT=0xFF00FFFF;
    private static final int HOVER_ALPHA=150;
    /** Яркость недоступного пункта. */
    private static final float DIM=0.50f;

    /** Задержка перед выбором, чтобы нажатый пункт успел подсветиться. */
    private static final long FLASH_MS=130;

    private World.Menu menu;
    /** Разметка под язык картинок (RU или EN). */
    private float[] layout;
    /** Язык картинок в assets: "ru" или "en". */
    private String lang;
    /**
     * May be null; then every label comes from a picture file.
     */
    private GameFont font;
    /** Таблица набираемых надписей под текущий язык. */
    private String[][] words;

    private final Res res;
    private Listener listener;

    /** Непрозрачность логотипа и ряда пунктов (0..1). */
    private float logoOn=1f, rowOn=1f;

    private final Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimmed=new Paint(Paint.FILTER_BITMAP_FLAG);
    /** Кисть подсветки пункта под курсором или пальцем. */
    private Paint glow=new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Keyed by file name. Only decoded pictures are stored, so a name that failed is looked up
     * again on the next call.
     */
    private final Map<String,Bitmap> art=new HashMap<>();
    /** Во сколько раз картинка крупнее исходной (ASSET_SCALE или 1). */
    private final Map<String,Float> grew=new HashMap<>();

    /** Кэш набранных шрифтом надписей по ключу пункта. */
    private final Map<String,Bitmap> typed=new HashMap<>();

    /** Пункты в том порядке, как они стоят на экране, и их доступность. */
    private final List<String> shown=new ArrayList<>();
    /**
     * Parallel to shown: index i in both lists is the same item.
     */
    private final List<Boolean> live=new ArrayList<>();
    /** Прямоугольники нарисованных пунктов для попадания касанием. */
    private final List<RectF> boxes=new ArrayList<>();
    /**
     * Indices into shown, -1 for none. hover is set by a pointer, pressed by a finger.
     */
    private int hover=-1, pressed=-1;
    /** Множитель размера пунктов и доля ширины под ряд (0 - по разметке языка). */
    private float rowScale=1f, rowBand=0f;
    private final RectF dst=new RectF();

    public MenuView(Context context, Res res, World world, boolean ru, GameFont font) {
        super(context);
        this.res=res;
        this.font=font;
        words=ru?TYPED_RU:TYPED_EN;
        menu=world.menu;
        layout=ru?RU:EN; lang=ru?"ru":"en";
        // grey(0.5) is 0xFF808080, so multiplying scales each colour channel by 128/255.
        dimmed.setColorFilter(new PorterDuffColorFilter(grey(DIM), PorterDuff.Mode.MULTIPLY));
        // Multiplying by opaque white leaves colours unchanged.
        paint.setColorFilter(new PorterDuffColorFilter(grey(1f), PorterDuff.Mode.MULTIPLY));
        glow=Glow.brushFor(null);
        // Stays hidden until show() is called.
        setVisibility(GONE);
    }

    /** Задать непрозрачность логотипа и ряда пунктов. */
    public void reveal(float logoAlpha, float rowsAlpha) { logoOn=logoAlpha; rowOn=rowsAlpha; invalidate(); }

    /** Непрозрачный серый цвет заданной яркости (0..1). */
    private static int grey(float level) {
        // Clamped so levels outside 0..1 still give a valid byte; 0.5 rounds to 128.
        int v=Math.max(0, Math.min(255, Math.round(level*255)));
        return 0xFF000000|(v<<16)|(v<<8)|v;
    }

    public void setListener(Listener l) { listener=l; }

    /**
     * Сменить язык меню; картинки прежнего языка сбрасываются.
     */
    public void relanguage(World world, boolean ru) {
        menu=world.menu;
        layout=ru?RU:EN; lang=ru?"ru":"en";
        words=ru?TYPED_RU:TYPED_EN;
        // File names, typed words and scale factors all depend on the language, so the three
        // caches are cleared together.
        art.clear(); grew.clear(); typed.clear();
        invalidate();
    }

    /** Показать пункты; пункт без файла в меню мира пропускается. */
    public void show(String[] items, boolean[] enabled) { show(items, enabled, 1f); }

    public void show(String[] items, boolean[] enabled, float scale) { show(items, enabled, scale, 0f); }

    public void show(String[] items, boolean[] enabled, float scale, float band) {
        rowScale=scale;
        rowBand=band;
        shown.clear();
        live.clear();
        for (int i=0; i<items.length; i++) {
            // An item is dropped when the world menu has no file for it, even if it could be typed
            // with the font.
            if (file(items[i])==null) continue;
            shown.add(items[i]);
            // enabled is indexed by the original items, not by shown. A null or short array leaves
            // the item enabled.
            live.add(enabled==null || i>=enabled.length || enabled[i]);
        }
        // Old indices refer to the previous list.
        pressed=-1; hover=-1;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() { pressed=-1; hover=-1; setVisibility(GONE); }

    /** Имя файла надписи по ключу пункта или null для неизвестного ключа. */
    private String file(String key) {
        switch (key) {
            case NEW: return menu.newGame;
            case SETUP: return menu.setup;
            case LOAD: return menu.load;
            case SAVE: return menu.save;
            case QUIT: return menu.quit;
            case BACK: return menu.back;
            default: return null;
        }
    }

    /** Картинка по имени файла: сначала PNG из assets, иначе файл из архива. */
    private Bitmap bitmap(String file) {
        if (file==null) return null;
        Bitmap b=art.get(file);
        if (b!=null) return b;
        int dot=file.lastIndexOf('.');
        // The extension is replaced by .png, so "logo.tga" is looked up as menu/<lang>/logo.png.
        String name=dot<0?file:file.substring(0, dot);
        try (InputStream in=getContext().getAssets().open("menu/"+lang+"/"+name+".png")) {
            b=BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            b=null;
        }
        // Set before the archive fallback: 4 only when the asset was found, 1 for archive files
        // and missing ones.
        grew.put(file, b!=null?ASSET_SCALE:1f);
        if (b==null && res!=null) {
            byte[] data=res.read(file);
            if (file.toLowerCase().endsWith(".tga")) b=Tga.decode(data);
            else if (data!=null) b=BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        if (b!=null) art.put(file, b);
        return b;
    }

    /** Строки набираемой надписи по ключу или null, если шрифта нет или ключ не найден. */
    private String[] lines(String key) {
        if (font==null) return null;
        for (String[] w : words) {
            // Everything after the key is one line of text.
            if (w[0].equals(key)) return Arrays.copyOfRange(w, 1, w.length);
        }
        return null;
    }

    /**
     * Картинка пункта: набранная шрифтом (из кэша) или файл из меню мира.
     */
    private Bitmap label(String key) {
        String[] ln=lines(key);
        if (ln==null) return bitmap(file(key));
        Bitmap b=typed.get(key);
        if (b==null) { b=typeset(ln); typed.put(key, b); }
        return b;
    }

    /** Во сколько раз картинка пункта крупнее исходной. */
    private float labelGrew(String key) {
        // Typed labels always count as TYPED_SCALE, whatever the font size.
        if (lines(key)!=null) return TYPED_SCALE;
        return grew(file(key));
    }

    /**
     * Набрать строки заглавными буквами по центру: сначала ореол из смещённых
     * полупрозрачных копий, затем белый текст.
     */
    private Bitmap typeset(String[] ln) {
        String[] up=new String[ln.length];
        for (int i=0; i<ln.length; i++) up[i]=ln[i].toUpperCase(Locale.ROOT);

        float unit=1f; /** размер шрифта 1:1 */
        float w=0;
        for (String s : up) w=Math.max(w, font.widthOf(s, unit));
        float h=font.lineHeight(unit);

        // Padding of 30% of the line height leaves room for the halo, whose outer ring reaches
        // 4.5%. For h=40 and two lines, pad=12 and height=80+24=104.
        int pad=Math.round(h*0.30f);
        int width=Math.round(w)+pad*2;
        int height=Math.round(h*ln.length)+pad*2;
        Bitmap b=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c=new Canvas(b);
        for (int i=0; i<ln.length; i++) {
            float x=pad+(w-font.widthOf(up[i], unit))/2f;
            float y=pad+i*h;
            /** Ореол: каждое кольцо - восемь копий по кругу. */
            for (int r=0; r<HALO_RINGS.length; r++) {
                float rad=h*HALO_RINGS[r];
                int ring=(HALO_POWER[r]<<24)|HALO_RGB;
                for (int k=0; k<8; k++) {
                    // Eight offsets 45 degrees apart around the glyph.
                    double a=k*Math.PI/4.0;
                    font.draw(c, up[i], x+(float)Math.cos(a)*rad, y+(float)Math.sin(a)*rad, unit, ring);
                }
            }
            // Drawn last so the white text covers the halo copies.
            font.draw(c, up[i], x, y, unit, 0xFFFFFFFF);
        }
        return b;
    }

    private float grew(String file) { Float g=grew.get(file); return g!=null?g:1f; }

    @Override protected void onDraw(Canvas canvas) {
        /** Масштаб от игровой высоты кадра. */
        float s=getHeight()/GAME_H;
        float cx=getWidth()/2f;

        Bitmap logo=bitmap(menu.logo);
        paint.setAlpha(Math.round(logoOn*255));
        if (logo!=null && logoOn>0) {
            // Dividing by grew keeps asset and archive logos the same size. At s=1 an asset logo
            // is drawn at 2/4 = 0.5 of its pixels, an archive logo at 2.
            float lzoom=s*LOGO_ZOOM/grew(menu.logo);
            float lw=logo.getWidth()*lzoom;
            float lh=logo.getHeight()*lzoom;
            float ly=getHeight()*layout[0];
            dst.set(cx-lw/2f, ly, cx+lw/2f, ly+lh);
            canvas.drawBitmap(logo, null, dst, paint);
        }

        /** Размер пунктов и промежуток между ними по разметке языка. */
        float fontSize=s*layout[1]*rowScale;
        float gap=s*layout[2]*layout[1]*rowScale;
        /** Полная ширина ряда. */
        float total=0;
        for (int i=0; i<shown.size(); i++) {
            String key=shown.get(i);
            Bitmap b=label(key);
            // For example, a 200 px wide asset label at fontSize 1.85 takes 200*1.85/4 = 92.5 px.
            if (b!=null) total+=b.getWidth()*fontSize/labelGrew(key)+gap;
        }
        // Removes the gap after the last label.
        if (total>0) total-=gap;
        // A positive band from show() overrides the language layout.
        float maxW=getWidth()*(rowBand>0?rowBand:layout[3]);
        /** Слишком широкий ряд ужимается до доступной полосы. */
        if (total>maxW) { float k=maxW/total; fontSize*=k; gap*=k; total=maxW; }
        // Measured after shrinking, so heights match the drawn sizes.
        float labH=0;
        for (int i=0; i<shown.size(); i++) {
            String key=shown.get(i);
            Bitmap b=label(key);
            if (b!=null) labH=Math.max(labH, b.getHeight()*fontSize/labelGrew(key));
        }

        int buttonAlpha=Math.round(rowOn*255);
        paint.setAlpha(buttonAlpha);
        dimmed.setAlpha(buttonAlpha);

        boxes.clear();
        float x=(getWidth()-total)/2f;
        // Labels are centred on y, so the bottom of the tallest label lands at ROW_Y of the view
        // height.
        float y=getHeight()*ROW_Y-labH/2f;
        for (int i=0; i<shown.size(); i++) {
            String key=shown.get(i);
            Bitmap b=label(key);
            // An empty box keeps the boxes in step with shown, and nothing hits it.
            if (b==null) { boxes.add(new RectF()); continue; }
            float labelScale=fontSize/labelGrew(key);
            float w=b.getWidth()*labelScale;
            float h=b.getHeight()*labelScale;
            RectF dr=new RectF(x, y-h/2f, x+w, y+h/2f);
            boolean ok=live.get(i);
            // Only enabled items glow.
            if (ok && (i==hover || i==pressed))
                Glow.ring(canvas, b, dr, glow, getResources().getDisplayMetrics().density);
            /** Недоступный пункт рисуется затемнённым. */
            canvas.drawBitmap(b, null, dr, ok?paint:dimmed);
            // Rebuilt on every draw; hit() tests the rectangles of the last frame.
            boxes.add(dr);
            x+=w+gap;
        }
        // Both paints are returned to full opacity after the row.
        paint.setAlpha(255);
        dimmed.setAlpha(255);
    }

    /** Индекс доступного пункта под точкой или -1. */
    private int hit(float tx, float ty) {
        // Bounded by both lists, because boxes come from the last draw and may not yet match a new
        // shown list.
        for (int i=0; i<boxes.size() && i<shown.size(); i++) {
            if (live.get(i) && boxes.get(i).contains(tx, ty)) return i;
        }
        return -1;
    }

    @Override public boolean onHoverEvent(MotionEvent e) {
        int act=e.getActionMasked();
        // Leaving the view clears the hover mark, which is kept apart from the pressed mark.
        setHovered(act==MotionEvent.ACTION_HOVER_EXIT ? -1 : hit(e.getX(), e.getY()), false);
        return true;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Touches are consumed but ignored until the row is fully shown.
        if (rowOn<0.999f) return true; // ряд ещё проявляется
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setHovered(hit(e.getX(), e.getY()), true);
                return true;
            case MotionEvent.ACTION_UP: {
                // The item under the lift point is picked, even if the finger went down on another
                // one.
                int hit=hit(e.getX(), e.getY());
                setHovered(hit, true);
                if (hit>=0 && listener!=null) {
                    // The key is read now, so a show() during the delay does not change the
                    // choice.
                    String key=shown.get(hit);
                    /** Выбор с задержкой, чтобы подсветка нажатия была видна. */
                    postDelayed(() -> {
                        setHovered(-1, true);
                        listener.onPick(key);
                    }, FLASH_MS);
                }
                return true;
            }
            default:
                // Cancel and other actions clear the press mark.
                setHovered(-1, true);
                return true;
        }
    }

    /** Отметить пункт под курсором (press=false) или под пальцем (press=true). */
    private void setHovered(int index, boolean press) {
        int now=press?pressed:hover;
        // Redraws only when the mark changes.
        if (now==index) return;
        if (press) pressed=index; else hover=index;
        invalidate();
    }
}
