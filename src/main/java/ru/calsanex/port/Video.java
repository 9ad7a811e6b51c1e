package ru.calsanex.port;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Ролики поверх сцены на TextureView.
public class Video extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "scratches";

    // Пропорции кадра ролика.
    private static final float W = 800f;
    private static final float H = 472f;

    private final Res res;
    private final Handler ui = new Handler(Looper.getMainLooper());

    private Surface surface;
    private CountDownLatch ready;
    private CountDownLatch playing;
    private volatile MediaPlayer current;
    // Held by the game: the clip's timeout does not run meanwhile.
    private volatile boolean paused;

    // Кадр ролика ещё не показан: видео проявляется со второго кадра текстуры.
    private volatile boolean hidden;
    private int updates;
    private int show;
    private Runnable onReveal;
    private Runnable onSkip;

    // Дверные ролики заполняют весь вью без полос, остальные вписываются
    // с сохранением пропорций.
    private boolean fill;

    // Шторка сцены под видео. held и asked — просьбы держать или убрать
    // шторку; waiting — показ, чья шторка ждёт уборки; -1 если нет.
    private static final long CURTAIN_MS = 260;
    private View curtain;
    private volatile boolean held;
    private volatile boolean asked;
    private volatile int waiting = -1;

    public void setCurtain(View curtain) { this.curtain = curtain; }

    // Держать шторку до явной уборки.
    public void holdCurtain() { held = true; asked = false; }

    // Убрать ждущую шторку сразу, без анимации.
    public void uncoverNow() {
        held = false;
        asked = true;
        // Once this runs, asked is false whether or not a curtain was waiting.
        ui.post(() -> {
            asked = false;
            if (waiting < 0 || curtain == null) return;
            waiting = -1;
            curtain.animate().cancel();
            curtain.setVisibility(GONE);
            curtain.setAlpha(1f);
        });
    }

    // Плавно убрать ждущую шторку.
    public void clearCurtain() {
        held = false;
        asked = true;
        // With nothing waiting, asked stays true, so the next drop() removes its curtain at once.
        if (waiting < 0 || curtain == null) return;
        ui.post(() -> {
            if (waiting < 0 || curtain == null) return;
            waiting = -1;
            asked = false;
            curtain.animate().cancel();
            curtain.animate().alpha(0f).setDuration(CURTAIN_MS).withEndAction(() -> {
                curtain.setVisibility(GONE);
                curtain.setAlpha(1f);
            }).start();
        });
    }

    // Идёт ли сейчас ролик.
    public boolean playing() { return playing != null; }

    // Длина ролика в мс по метаданным; 0 если ролика нет или длина не читается.
    public long lengthOf(String name) {
        MediaDataSource src = res == null ? null : res.source(name);
        if (src == null) return 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(src);
            String d = mmr.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Any failure reads as 0. The retriever is always released.
            return d == null ? 0 : Long.parseLong(d);
        } catch (Exception e) {
            return 0;
        } finally {
            try { mmr.release(); } catch (Exception ignored) {}
        }
    }

    public void hold(boolean on) {
        paused = on;
        MediaPlayer m = current;
        if (m == null) return;
        try {
            // Pauses only a running player, and start() resumes it. State errors from a finished
            // or released player are ignored.
            if (on) { if (m.isPlaying()) m.pause(); }
            else m.start();
        } catch (IllegalStateException ignored) {}
    }
    public void setOnReveal(Runnable r) { onReveal = r; }
    // Обработчик тапа по ролику, вызываемый вместо пропуска.
    public void setOnSkip(Runnable r) { onSkip = r; }

    // Прерывает текущий ролик. Возвращает оставшуюся длину в мс, 0 если
    // ролик не шёл.
    public long skip() {
        CountDownLatch l = playing;
        if (l == null) return 0;
        long left = 0;
        MediaPlayer m = current;
        if (m != null) {
            try {
                // Clamped so a position past the reported duration never gives a negative value.
                left = Math.max(0, m.getDuration() - m.getCurrentPosition());
            } catch (IllegalStateException ignored) {}
        }
        // Wakes play(), which stops and releases the player in its finally block.
        l.countDown();
        return left;
    }

    private void note(String msg) { Log.w(TAG, msg); }

    public Video(Context context, Res res) {
        super(context);
        this.res = res;
        setSurfaceTextureListener(this);
        // No surface exists while the view is gone, hence the wait in play().
        setVisibility(GONE); // скрыт, пока нет ролика
        // Тап по видео — пропуск ролика.
        setOnClickListener(v -> {
            // A set onSkip replaces the default skip.
            if (onSkip != null) onSkip.run();
            else {
                CountDownLatch l = playing;
                if (l != null) l.countDown();
            }
        });
    }

    // Проигрывает ролик целиком и прячется. Блокирует вызывающий поток.
    public void play(String name) {
        MediaDataSource src = res == null ? null : res.source(name);
        if (src == null) {
            note("нет ролика " + name);
            return;
        }
        // Дверные кадры заполняют весь экран; остальные вписываются целиком.
        fill = name.toLowerCase().startsWith("vid-door");

        held = false;
        asked = false;
        updates = 0;
        hidden = true;
        show++;

        // Показываем прозрачный вью и ждём его поверхность.
        CountDownLatch vis = new CountDownLatch(1);
        // Set before posting so onSurfaceTextureAvailable can release this wait if the surface
        // only appears once the view turns visible.
        ready = vis;
        ui.post(() -> {
            animate().cancel();
            setClickable(true);
            if (curtain != null) { curtain.animate().cancel(); curtain.setAlpha(1f); }
            // Kept transparent until reveal(), so no stale or blank frame shows.
            setAlpha(0f);
            setVisibility(VISIBLE);
            // A surface kept from an earlier clip is reused at once. Otherwise the latch waits for
            // onSurfaceTextureAvailable.
            if (surface != null) vis.countDown();
        });
        if (!await(vis, 3000)) {
            note("поверхность ролика не готова");
            hide();
            return;
        }

        MediaPlayer mp = new MediaPlayer();
        current = mp;
        CountDownLatch done = new CountDownLatch(1);
        playing = done;
        try {
            mp.setDataSource(src);
            mp.setSurface(surface);
            mp.setOnCompletionListener(m -> done.countDown());
            mp.setOnErrorListener((m, what, extra) -> {
                done.countDown();
                return true;
            });
            mp.prepare();
            mp.start();
            Log.i(TAG, "ролик " + name + ", " + mp.getDuration() + " мс");
            // Two seconds of slack so a stalled player still returns. A 10000 ms clip waits at
            // most 12000 ms, time on hold left out.
            for (long left = mp.getDuration() + 2000L; left > 0 && !Thread.currentThread().isInterrupted(); ) {
                if (await(done, 100)) break;
                if (!paused) left -= 100;
            }
        } catch (Exception e) {
            note("ролик " + name + ": " + e);
        } finally {
            try { mp.stop(); } catch (Exception ignored) {}
            mp.release();
            // Cleared after release, so playing() turns false and skip() returns 0 from here on.
            playing = null;
            hide();
        }
    }

    // Показан ли уже кадр текущего ролика.
    public boolean shown() {
        return !hidden;
    }

    // Кадры ролика пошли: проявляем видео.
    private void reveal() {
        if (curtain != null) curtain.setVisibility(VISIBLE);
        shape();
        setAlpha(1f);
        if (onReveal != null) onReveal.run();
    }

    // Дверные ролики заполняют вью с обрезкой, как CSS object-fit: cover.
    private void shape() {
        int w = getWidth(), h = getHeight();
        if (!fill || w == 0 || h == 0) {
            setTransform(null); // вписка целиком делается в onMeasure
            return;
        }
        float ratio = W / H, box = (float) w / h;
        Matrix m = new Matrix();
        // The texture is first stretched to the view, then one axis is scaled back. In a 1000x472
        // view, box is about 2.119 against a ratio of about 1.695. Height is scaled 1.25 around
        // the centre, so the full width shows and the top and bottom are cropped.
        if (box > ratio) m.setScale(1f, box / ratio, w / 2f, h / 2f);
        else m.setScale(ratio / box, 1f, w / 2f, h / 2f);
        setTransform(m);
    }

    private void hide() {
        ui.post(() -> {
            setClickable(false);
            // onReveal also runs when a clip ends or fails, so whoever waits on it is never left
            // hanging.
            if (onReveal != null) onReveal.run();
        });
    }

    // Растворяем видео и шторку за ms миллисекунд.
    public void melt(long ms) {
        // Captured so that a fade posted for an older clip does nothing once play() has started a
        // newer one.
        int my = show;
        ui.post(() -> {
            if (my != show) return;
            if (curtain != null) {
                // Дверной ролик на весь экран: шторку убираем мгновенно.
                if (fill) {
                    curtain.setVisibility(GONE);
                } else {
                    curtain.animate().alpha(0f).setDuration(ms).withEndAction(() -> {
                        curtain.setVisibility(GONE);
                        curtain.setAlpha(1f);
                    }).start();
                }
            }
            animate().alpha(0f).setDuration(ms).withEndAction(() -> {
                if (my != show) return;
                setVisibility(GONE);
                setAlpha(0f);
                setClickable(true);
            }).start();
        });
    }

    // Мгновенно прячет видео. Шторка убирается сразу, если её уже просили
    // убрать, иначе остаётся ждать уборки.
    public void drop() {
        int my = show;
        ui.post(() -> {
            if (my != show) return;
            setVisibility(GONE);
            setAlpha(0f);
            setClickable(true);
            if (curtain == null) return;
            curtain.animate().cancel();
            if (asked) {
                asked = false;
                waiting = -1;
                curtain.setVisibility(GONE);
                curtain.setAlpha(1f);
            } else {
                curtain.setAlpha(1f);
                // Remembers which clip's curtain is left up, until clearCurtain or uncoverNow
                // removes it.
                waiting = my;
            }
        });
    }

    private boolean await(CountDownLatch l, long ms) {
        try {
            return l.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    // Вписываем кадр W:H в размер вью, как CSS object-fit: contain.
    @Override
    protected void onMeasure(int wspec, int hspec) {
        int w = MeasureSpec.getSize(wspec), h = MeasureSpec.getSize(hspec);
        if (fill) {
            setMeasuredDimension(w, h); // весь экран, обрезка — в shape()
            return;
        }
        // For 1080x1920, fitH = 637, so the height shrinks to 637. For 2400x1080,
        // fitH = 1416 > 1080, so the width becomes 1831 instead.
        int fitH = Math.round(w * H / W);
        if (fitH > h) w = Math.round(h * W / H); else h = fitH;
        setMeasuredDimension(w, h);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        surface = new Surface(st);
        if (ready != null) ready.countDown();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        if (surface != null) { surface.release(); surface = null; }
        // Returning true lets the view release the texture. Clearing surface makes the next play()
        // wait for a new one.
        return true;
    }

    // Видео проявляем со второго кадра ролика.
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
        // hidden and updates are reset in play(), so each clip counts its own frames.
        if (!hidden || ++updates < 2) return;
        hidden = false;
        reveal();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) { }
}
