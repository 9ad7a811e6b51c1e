/*
 * Hosts the whole game on one screen: a panoramic room view with caption lines, an inventory bar,
 * a journal, reply lines, menus and a film layer stacked above it, and it answers the Lua story
 * engine as its host. Script requests such as showNode, cutscene, choose and lookAt go through
 * runOnUiThread to reach the views. Player actions go back through engine.post or postMenu, so
 * world changes run on the engine's own queue. The fields room, node, zoom and zoomStack hold the
 * current position, and every move mirrors them into the engine with setView. Menus, the course,
 * films and pauses share the flags started, teaching, bagPending and bagHidden, with holdGame and
 * talk. Until a language is stored, only the language question is built.
 */
package ru.calsanex.port;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import io.avm.r7.s;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Single-activity host: room view, sound, Lua story engine and menus. */
public class MainActivity extends Activity implements GameView.Listener, LuaEngine.Host {

    private GameView view;
    private Inventory bag;
    private Res res;
    /**
     * Overlay archive laid over res for language and voice-over. It is null when it cannot be
     * opened, and then voiceReady reports no voice choice.
     */
    private Res pack;
    private Sound sound;
    private LuaEngine engine;
    /**
     * Current room and node. Both are null after begin resets the world, until the script shows
     * its first node.
     */
    private String room;
    private String node;
    private GameTextView say, caption;
    private LinearLayout replies;
    /**
     * Hand-off between choose, which blocks outside the UI thread, and the reply buttons. Both
     * fields are set only while choose waits and are cleared in its finally block.
     */
    private ArrayBlockingQueue<String> pendingAnswer;
    private List<String[]> pendingOptions;
    private MenuView artMenu;
    private SettingsView setup;
    private ChoiceView choice;
    private SlotsView slots;
    /**
     * Slot storage. It is built on the current engine, so switchScript rebuilds it when the engine
     * is replaced.
     */
    private Saves saves;
    private TeachView teach;
    /**
     * True when the slots page writes a slot, false when it loads one. It decides both usable and
     * pick in slotsHost.
     */
    private boolean saveMode;
    /**
     * Full-screen black view, added last so it sits above every other layer. It is faded out by
     * liftVeil.
     */
    private android.view.View veil;
    private Video film;
    private JournalView diary;
    private SharedPreferences prefs;
    /**
     * True once a game has begun or been loaded. Before that, menus get their own backdrop and the
     * bag is never shown.
     */
    private boolean started;
    /**
     * Current zoom name, or null while standing at a node. Names starting with "phone" count as
     * the phone, and "black" sets blackNow.
     */
    private String zoom;
    /**
     * toast marks a system message in say that talk must not restore. hidePending means the hide
     * runnable is scheduled. talkHidden and repliesWas record what talk(false) took down.
     * afterFilm marks a door clip still held over the view. teachDue defers the course to the
     * first node.
     */
    private boolean toast, hidePending, talkHidden, repliesWas, teaching, afterFilm, teachDue, blackNow;
    /**
     * Visibilities saved by talk(false) and put back by talk(true). begin resets them so a new
     * game starts with nothing on screen.
     */
    private int sayWas = View.INVISIBLE, capWas = View.GONE;
    /**
     * Milliseconds of reading time left when talk(false) interrupted a pending hide. They are
     * re-armed on talk(true).
     */
    private long sayLeft;
    /**
     * SystemClock uptime at which the hide runnable fires. arm writes it so talk can work out the
     * time left.
     */
    private long sayUntil;
    /**
     * Latest screenshot of the game. It is taken when the in-game menu opens or at an autosave,
     * and saveTo writes it next to a slot.
     */
    private Bitmap lastShot;
    private GameFont fontSay, fontMenu, fontJournal;
    /**
     * The bag waits to appear until the script goes idle. busy, closeMenu and teach check this
     * flag.
     */
    private boolean bagPending;
    /**
     * Set only when holdBag itself faded the bag out, so that only a hide made by holdBag is
     * undone by holdBag.
     */
    private boolean bagHidden;
    /**
     * Volatile because hangup and busy may set them from outside the UI thread while dressPhone
     * reads them on it.
     */
    private volatile boolean inTalk, hangingUp;
    private volatile boolean speaking;
    /**
     * A skip is in progress, and the engine's intro query keeps answering true until it lands at
     * rushTo or the script goes idle.
     */
    private boolean rushing;
    /** Caption-track time a skip jumps to, or -1 when there is no seam ahead. */
    private long rushTo = -1;
    /**
     * Caption track of the running intro. It is null outside it, and onTap and captionTick both
     * test it.
     */
    private Subtitles subs;
    /**
     * Fonts already loaded by font(), keyed by asset name, so switching back and forth does not
     * reload them.
     */
    private final Map<String, GameFont> fonts = new HashMap<>();
    /**
     * Decoded slot thumbnails for the open slots page. A null bitmap is cached too, so a missing
     * file is not looked up again.
     */
    private final Map<Integer, Bitmap> shots = new HashMap<>();
    /**
     * Page the menu shows: "" is the in-game menu or no menu, and "start", "set", "campaign",
     * "save" and "load" are the others. onBackPressed reads it.
     */
    private String menuPage = "";
    /**
     * Zooms left behind when one zoom opened another. stepBack pops one, and zoomOut and loadFrom
     * clear it.
     */
    private final ArrayDeque<String> zoomStack = new ArrayDeque<>();
    /**
     * Polls the caption track every 100 ms by wall-clock time. The track's own since/setSince
     * mapping turns that into media time. The loop ends on its own once subs becomes null, and
     * subtitles(null) also removes it.
     */
    private final Runnable captionTick = new Runnable() {
        @Override public void run() {
            if (subs == null) return;
            String line = subs.at(System.currentTimeMillis());
            swapText(caption, line, View.INVISIBLE);
            caption.postDelayed(this, 100);
        }
    };
    /**
     * True exactly while a caption track is set. It is written by subtitles() and read by the
     * engine's intro query.
     */
    private volatile boolean introOn;
    /**
     * Fallback that undoes a door clip's narrowing after 1500 ms if no node change arrives first.
     * curtainOff cancels it.
     */
    private volatile Runnable lateFilm;
    /**
     * One-shot action run at the end of loadFrom, whether the slot read or not. onCreate uses it
     * to open the settings after resuming from the autosave.
     */
    private Runnable afterLoad;

    /**
     * Clears the prompt line when its reading time ends. Clearing toast here lets the next
     * talk(false) save say's real visibility again.
     */
    private final Runnable hide = new Runnable() {
        @Override public void run() {
            hidePending = false;
            swapText(say, "", View.INVISIBLE);
            toast = false;
        }
    };

    /**
     * Names of script functions. engine.has tests for them and begin calls them; the second one,
     * when present, makes "new" ask which story to start.
     */
    private static final String NEW_GAME = "newGameSDC", NEW_GAME_TLV = "newGameTLV";

    /** Timings of the title reveal: the title, the room behind it, the row, and the pause between them. */
    private static final long INTRO_TITLE = 900, INTRO_BACK = 950, INTRO_ROW = 800, INTRO_GAP = 150;
    /** Layout figures handed to the title menu, per language. */
    private static final float TITLE_ROW_RU = 0.70f, TITLE_BAND_RU = 0.60f;
    /**
     * The English title row sits lower and its band is wider than in Russian; both pairs go
     * straight to artMenu.show.
     */
    private static final float TITLE_ROW_EN = 0.85f, TITLE_BAND_EN = 0.90f;
    /**
     * FADE_MS times every text and panel fade; SWAP_MS is the settings dissolve during a language
     * change.
     */
    private static final long FADE_MS = 130, SWAP_MS = 260;
    /**
     * VEIL_MS is the fade of the black veil; BACK_MS is the slower return of the bag after the
     * course.
     */
    private static final long VEIL_MS = 300;
    private static final long BACK_MS = 420;
    /**
     * Band passed to the in-game menu in Russian; English passes 0.
     */
    private static final float GAME_BAND_RU = 0.82f;
    /**
     * Fade-in of the title music, in seconds (playMusic's last argument).
     */
    private static final float INTRO_MUSIC_FADE = 1.6f;
    /**
     * Length of the melt that removes a door clip's last frame once the new node is drawn.
     */
    private static final long MELT_MS = 450;
    /** Text speeds for the three positions of the setting. */
    private static final int[] TEXT_SPEEDS = {25, 50, 100};
    /** Caption sizes the player picks between. */
    private static final float[] SUB_SIZES = {0.26f, 0.315f, 0.375f};
    /**
     * Index into SUB_SIZES used when the player has not chosen a caption size.
     */
    private static final int SUB_DEFAULT = 1;
    /** Room shown when the script has no new-game entry. */
    private static final String ROOM = "house-kitchen";

    /**
     * Builds everything in a fixed order: preferences, archives, sound, engine, view, then the
     * overlay layers. A view added later is drawn above an earlier one. Any return before
     * setContentView(root) leaves either the language question or an error text on screen.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        s.g(this);
        // Keep the screen on and let the picture extend into the cutout area.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        // Black behind everything; the system bars stay hidden.
        getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.BLACK));
        hideBars();

        // Private preferences hold the language, voice, sound, caption size, text speed,
        // sensitivity, the course flag and the one-shot "resume" and "greeted" flags.
        prefs = getSharedPreferences("port", MODE_PRIVATE);
        // Ask the language before anything else is built; the game starts from the question.
        if (!prefs.contains("ru")) {
            askLanguage();
            return;
        }
        // Voice-over defaults to on until the player has set it.
        if (!prefs.contains("voice-set")) prefs.edit().putBoolean("voice", true).putBoolean("voice-set", true).apply();
        // The overlay archive is applied only when both archives opened; it gets the stored
        // language and voice choice.
        boolean ru = prefs.getBoolean("ru", false);
        res = Res.inside(this, "scratches.res");
        boolean speech = prefs.getBoolean("voice", false);
        if (res != null) {
            pack = Res.inside(this, "ru.res");
            if (pack != null) res.setOverlay(pack, ru, speech);
        }
        sound = new Sound(res);
        // The engine gets this activity as its host and shares the sound object. engine.run starts
        // the script edition for the stored language and may throw, which leaves only the error
        // text.
        engine = new LuaEngine(this, sound);
        try {
            engine.run(getAssets(), ru);
        } catch (Exception e) {
            fail("Скрипт игры не запустился: " + e);
            return;
        }

        // Without a new-game entry the script gets the kitchen as its starting view.
        if (!engine.has(NEW_GAME)) {
            // Fallback start: the first node of the kitchen becomes the view. Without it, room and
            // node stay null and the view starts with nothing chosen until the script shows a
            // node.
            World.Room kitchen = engine.world.room(ROOM);
            if (kitchen == null || kitchen.nodes.isEmpty()) {
                fail("Комната " + ROOM + " в мире не найдена");
                return;
            }
            room = ROOM;
            node = kitchen.nodes.get(0).name;
            engine.setView(room, node, null);
        }

        view = new GameView(this, engine.world, res, room, node);
        view.setListener(this);
        // Stored look sensitivity, 2.83 when never set. The same default is used in settingsHost.
        view.setSensitivity(prefs.getFloat("sens", 2.83f));
        sound.setMuted(!prefs.getBoolean("sound", true));
        // Stored speed position, default 1, picks the value from TEXT_SPEEDS; 1 gives 50.
        engine.setTextSpeed(TEXT_SPEEDS[prefs.getInt("txt", 1)]);

        // Display density, used throughout to turn font scales and margins into pixels.
        float dpi = getResources().getDisplayMetrics().density;
        fontSay = GameFont.load(getAssets(), "font-michael.tga");
        fontJournal = GameFont.load(getAssets(), "font-journal.tga");
        fontMenu = GameFont.load(getAssets(), "font-menu.tga");

        // The intent can ask for the language question again.
        if (getIntent() != null && getIntent().getBooleanExtra("ask-language", false)) {
            getIntent().removeExtra("ask-language");
            askLanguage();
            return;
        }

        // The prompt line for feedback and messages. Its scale here is replaced by applySubSize
        // further down.
        say = new GameTextView(this);
        say.setFont(fontSay);
        say.setScale(0.375f * dpi);
        say.setPadding(72, 12, 72, 12);
        say.setTextColor(0xFFFFFFFF);
        say.setOutline(0xFF000000, Math.max(1f, 0.5f * dpi));
        say.setCentered(true);
        say.setVisibility(View.INVISIBLE);

        FrameLayout root = new FrameLayout(this);
        root.addView(view);
        // Plain black layer between the room view and the film, handed to the film as its curtain
        // so a cut never shows a stale room.
        android.view.View black = new android.view.View(this);
        black.setBackgroundColor(Color.BLACK);
        black.setVisibility(View.GONE);
        root.addView(black, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        film = new Video(this, res);
        film.setCurtain(black);
        // A skip on the film goes through skipStep, so during the intro it aims at the next
        // caption seam instead of only cutting the clip.
        film.setOnSkip(this::skipStep);
        film.setOnReveal(() -> runOnUiThread(this::liftVeil));
        FrameLayout.LayoutParams filmLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        filmLp.gravity = android.view.Gravity.CENTER;
        root.addView(film, filmLp);
        FrameLayout.LayoutParams lpSay = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The prompt and caption lines share the same bottom band: 24 dp from the bottom and 56 dp
        // from each side.
        lpSay.gravity = Gravity.BOTTOM;
        lpSay.bottomMargin = Math.round(24 * dpi);
        lpSay.leftMargin = lpSay.rightMargin = Math.round(56 * dpi);
        root.addView(say, lpSay);

        // Subtitles: a caption line at the bottom of the screen.
        caption = new GameTextView(this);
        caption.setFont(fontSay);
        caption.setScale(0.34f * dpi);
        caption.setTextColor(0xFFFFFFFF);
        caption.setOutline(0xFF000000, Math.max(1f, 0.5f * dpi));
        caption.setCentered(true);
        caption.setPadding(64, 12, 64, 12);
        caption.setVisibility(View.GONE);
        // Applies to say as well, since it already exists. With the default index 1, say gets
        // 0.315 × density and the caption 0.91 of that, about 0.287 × density.
        applySubSize(prefs.getInt("subs", SUB_DEFAULT));
        FrameLayout.LayoutParams lpCap = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lpCap.gravity = Gravity.BOTTOM;
        lpCap.bottomMargin = Math.round(24 * dpi);
        lpCap.leftMargin = lpCap.rightMargin = Math.round(56 * dpi);
        root.addView(caption, lpCap);

        // Taps on items go to takeOrApply. The settings button opens the in-game menu through
        // openMenu(""), which pauses a running game.
        bag = new Inventory(this, engine.world, res);
        bag.setListener(new Inventory.Listener() {
            @Override public void onItemTapped(String name) { takeOrApply(name); }
            @Override public void onOpenChanged(boolean open) { }
            @Override public void onSetup() { openMenu(""); }
        });
        // The bar asks the room view to draw its glass strip behind it.
        bag.setGlass(view::glass);
        root.addView(bag, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        teach = new TeachView(this, res, fontMenu, prefs.getBoolean("ru", false));
        root.addView(teach, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        diary = new JournalView(this, engine.world, res);
        // The journal plays its close and page-turn sounds from the world's journal definition.
        diary.onClose = () -> sound.speak(engine.world.journal.closeSfx);
        diary.onTurn = () -> sound.speak(engine.world.journal.turnSfx);
        diary.setFont(fontJournal, dpi * 0.30f);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
            root.setOnApplyWindowInsetsListener((v, i) -> {
                if (i.getDisplayCutout() != null && diary != null)
                    diary.setPadding(i.getDisplayCutout().getSafeInsetLeft(), i.getDisplayCutout().getSafeInsetTop(),
                            i.getDisplayCutout().getSafeInsetRight(), i.getDisplayCutout().getSafeInsetBottom());
                return i;
            });
        // From API 28, the cutout's bounding rectangles, or null when there is none, go to the
        // journal so its pages can keep clear of them. The journal takes them itself, as the root
        // has the listener above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
            diary.setOnApplyWindowInsetsListener((v, i) -> {
                if (diary != null) diary.avoid(i.getDisplayCutout() == null ? null : i.getDisplayCutout().getBoundingRects());
                return i;
            });
        root.addView(diary, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Column of reply lines for choose(), placed in the same bottom band as the prompt line
        // and filled by showReplies.
        replies = new LinearLayout(this);
        replies.setOrientation(LinearLayout.VERTICAL);
        replies.setVisibility(View.GONE);
        FrameLayout.LayoutParams lpReplies = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lpReplies.gravity = Gravity.BOTTOM;
        lpReplies.bottomMargin = Math.round(24 * dpi);
        lpReplies.leftMargin = lpReplies.rightMargin = Math.round(56 * dpi);
        root.addView(replies, lpReplies);

        // The title and in-game menu; picks go to onMenuPick.
        artMenu = new MenuView(this, res, engine.world, prefs.getBoolean("ru", false), fontMenu);
        artMenu.setListener(this::onMenuPick);
        root.addView(artMenu, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setup = new SettingsView(this, fontMenu, settingsHost());
        root.addView(setup, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        choice = new ChoiceView(this, fontMenu);
        // Story picker; onStoryPick receives the index, with a negative value for back.
        choice.setListener(this::onStoryPick);
        root.addView(choice, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        slots = new SlotsView(this, fontMenu, slotsHost());
        root.addView(slots, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // A black veil over everything on a resume or right after the language pick; lifted later.
        veil = new android.view.View(this);
        veil.setBackgroundColor(Color.BLACK);
        // The veil starts opaque when resuming or right after the language pick, so the rebuilt
        // screen appears from black.
        veil.setVisibility(prefs.getInt("resume", 0) != 0 || prefs.getBoolean("greeted", false)
                ? android.view.View.VISIBLE : android.view.View.GONE);
        root.addView(veil, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Saves are bound to this engine. Relabelling is posted to the engine queue because it
        // reads the engine's language.
        saves = new Saves(getExternalFilesDir(null), engine);
        engine.post(() -> saves.relabel());
        // A resume request continues from the autosave or opens the settings; otherwise the title plays.
        int mode = prefs.getInt("resume", 0);
        prefs.edit().remove("resume").apply();
        if (mode == 2 && saves.exists(Saves.AUTO)) {
            started = true;
            bag.setVisibility(View.VISIBLE);
            // The settings open only after the load has applied on the UI thread, so they sit over
            // the loaded room.
            afterLoad = () -> { openMenu("set"); liftVeil(); };
            loadFrom(Saves.AUTO);
        } else if (mode != 0) {
            openMenu("set");
            liftVeil();
        } else {
            // Clearing "greeted" means the next plain launch starts without the veil.
            prefs.edit().remove("greeted").apply();
            dim();
            openMenu("start");
            liftVeil();
            intro();
        }
        // Reported in the stored language; show() does nothing if say was never built.
        if (res == null) show("архив игры не найден", "game archive not found");
    }

    /**
     * Replaces the whole screen with plain text. Nothing else is built after it, so the activity
     * stays on that message.
     */
    private void fail(String message) {
        android.widget.TextView tv = new android.widget.TextView(this);
        tv.setText(message);
        tv.setPadding(48, 48, 48, 48);
        setContentView(tv);
    }

    /**
     * The engine reports busy or idle here. The aim and scripted flags on the view are set at
     * once; bag work is queued with runOnUiThread.
     */
    @Override public void busy(boolean on) {
        // Going idle uncovers a film curtain that is no longer playing.
        if (!on && film != null && !film.playing()) film.uncoverNow();
        // The aim stays while an interruptible line plays.
        if (view != null) { view.setBusy(on && hidesAim() || teaching); view.setScripted(engine.locked() || teaching); }
        // Only a locked script hides the bag. A busy but unlocked engine, such as an interruptible
        // line, leaves it in place.
        boolean scripted = on && engine.locked();
        if (bag != null) runOnUiThread(() -> {
            wayOut();
            holdBag(scripted);
            // Going idle ends any rush, drops the slim talk layout and clears the hang-up state,
            // so the next call starts fresh.
            if (!on) { rushing = false;
                if (inTalk && bag != null) { inTalk = false; bag.slim(false, false); }
                hangingUp = false; }
            if (!on && bagPending && started && !teaching) {
                // A bag held back for the script appears once the script goes idle.
                bagPending = false;
                bag.setVisibility(View.VISIBLE);
                fadeIn(bag);
            }
        });
    }

    /** The HUD yields the screen to a scripted hold; play brings it back. */
    private void holdBag(boolean scripted) {
        if (bag == null || !started) return;
        if (onPhone()) { dressPhone(); return; }
        if (inTalk) { inTalk = false; bag.slim(false, false); }
        if (scripted) {
            if (!bagHidden && bag.getVisibility() == View.VISIBLE) {
                bagHidden = true;
                fadeOut(bag, () -> bag.setVisibility(View.GONE));
            }
        } else if (bagHidden && !teaching) {
            bagHidden = false;
            // While the title or in-game menu is visible the bag stays gone; closeMenu shows it
            // later.
            if (!menuOpen()) {
                if (film == null || !film.playing()) { bag.setVisibility(View.VISIBLE); fadeIn(bag); }
            }
        }
    }

    /**
     * Tells the engine whether voice-over is on; the stored value is true by default after the
     * first run.
     */
    @Override public boolean voices() { return prefs.getBoolean("voice", false); }

    /**
     * The engine's intro query. Outside the intro it returns whether a rush is running. Inside, it
     * returns false with no rush, keeps answering true while there is no seam ahead or the screen
     * is black, and otherwise lands the rush at the seam and returns false.
     */
    @Override public boolean intro(long playMs) {
        if (!introOn) return rushing;
        if (!rushing) return false;
        if (rushTo < 0) return true;
        if (blackNow) return true;
        arrive();
        return false;
    }


    /** Land a rush: move the captions and the narration to the seam. */
    private void arrive() {
        rushing = false;
        if (subs != null) subs.setSince(rushTo);
        if (sound != null) sound.seekTo(Sound.PLAY, rushTo);
    }

    /**
     * Outside the intro a skip ends the film outright and silences the narration channel.
     */
    private void skipFilm() {
        if (film == null || !film.playing()) return;
        film.skip();
        if (sound != null) sound.stop(Sound.PLAY);
    }

    /** One press, one jump: aim for the next seam past the line in hand. */
    private void skipStep() {
        if (!introOn) { skipFilm(); return; }
        long media = subs == null ? 0 : subs.since(System.currentTimeMillis());
        rushTo = -1;
        if (subs != null) for (long t : subs.seams())
            if (t > media + 500) { rushTo = t; break; }
        rushing = true;
        if (film != null && film.playing()) { film.skip(); return; }
        if (engine.sleeping()) engine.skipWait();
    }

    /**
     * The system-less back from the room view steps the bar back.
     */
    @Override public void onBack() { if (bag != null) bag.goBack(); }

    /** Advance on tap: skip the intro step or the film, cut a voiced line short and end a script wait. */
    @Override public void onTap() {
        if (teaching) return;
        // During the intro every tap becomes a skip step, even while a film plays.
        if (subs != null) { skipStep(); return; }
        if (film != null && film.playing()) { skipFilm(); return; }
        // A voiced line is cut unless it is an interruptible one: speaking with the engine
        // unlocked. That one keeps playing so the player can act over it.
        if (!speaking || engine.locked()) if (sound != null && sound.speaking()) sound.skip();
        if (engine != null && engine.sleeping()) engine.skipWait();
    }

    // ----- Engine host -----

    @Override public void onActivate(World.Hotspot s) {
        // While the script is busy only an interruptible line lets a hotspot through.
        if (engine.busy() && !(speaking && !engine.locked())) return;
        engine.setActive(s);
        String held = bag.held();
        if (held != null) {
            // An item-specific action for the held item wins. The item is put down before the
            // action runs.
            World.Action onItem = s.onItem.get(held);
            if (onItem != null) {
                hands(null);
                run(onItem);
                return;
            }
            // A walk-away overrides the hand: the item is simply put down.
            if (!World.leadsAway(s.act)) {
                refuse(held);
                return;
            }
            hands(null);
        }
        run(new World.Action(s.act, s.arg, s.voice));
    }

    /**
     * Dispatches an action by its name. Unknown names are shown on the prompt line as they are,
     * which makes gaps in the data visible.
     */
    private void run(World.Action a) {
        switch (a.act) {
            case "SC_ZOOMOUT": stepBack(); break;
            case "SC_ZOOMBACK": zoomOut(); break;
            case "SC_ZOOM": showZoom(a.arg); break;
            case "SC_NODE": showNode(room, a.arg); break;
            case "SC_ROOM": showRoom(a.arg); break;
            case "SC_CUSTOM":
                // A custom script call first cuts an interruptible line, so the new script does
                // not talk over it.
                if (speaking && !engine.locked()) if (sound != null) sound.skip();
                engine.call(a.arg);
                break;
            case "SC_FEEDBACK":
                feedback(a.arg);
                break;
            case "SC_FEEDBACK_EX":
                feedback(a.arg);
                // The extended form also plays the action's voice line after the text.
                sound.line(a.voice);
                break;
            default:
                show(a.act + " " + a.arg);
        }
    }

    /**
     * Inventory tap: opens the journal, picks an item up, puts the same item down, or combines two
     * items. Nothing happens while the script is busy.
     */
    private void takeOrApply(String name) {
        if (engine.busy()) return;
        // The journal opens its own view instead of going to the hand.
        if ("journal".equals(name)) {
            bag.setOpen(false);
            sound.speak(engine.world.journal.openSfx);
            diary.open();
            return;
        }
        String held = bag.held();
        if (held == null) { hands(name); return; }
        if (held.equals(name)) { hands(null); return; }
        World.Item other = engine.world.item(name);
        // The lookup tries both directions. With "key" held and "box" tapped, it tries box's
        // action for "key" first, then key's action for "box".
        World.Action a = other == null ? null : other.onItem.get(held);
        if (a == null) {
            World.Item heldItem = engine.world.item(held);
            if (heldItem != null) a = heldItem.onItem.get(name);
        }
        if (a != null) {
            hands(null);
            // Feedback combinations keep the bag open.
            if (!a.act.startsWith("SC_FEEDBACK")) bag.setOpen(false);
            run(a);
        } else {
            refuse(held);
        }
    }

    /** The game's own answer when two things do not combine: a line and a phrase. */
    private void refuse(String held) {
        World.Item item = engine.world.item(held);
        if (item == null) return;
        if (!item.desc.isEmpty()) feedback(item.desc);
        sound.line(item.voice);
    }

    /** The way out the bag offers from a zoom: the car's own exit, the zoom's back
     *  hotspot, or simply stepping back; none outside a zoom. */
    private void wayOut() {
        if (bag == null) return;
        if ("car-int".equals(zoom)) { bag.setWayOut(() -> run(new World.Action("SC_CUSTOM", "exitCar", null))); return; }
        World.Zoom z = zoom == null ? null : engine.world.zoom(zoom);
        if (z == null) { bag.setWayOut(null); return; }
        World.Hotspot through = null, leaving = null;
        for (World.Hotspot h : z.hot) {
            if (!h.enabled) continue;
            if (h.cursor == engine.world.shapeBack) { through = h; break; }
            if (leaving == null && World.leadsBack(h.act)) leaving = h;
        }
        if (through != null) leaving = through;
        World.Hotspot exit = leaving;
        // Where no hotspot leads out, the bar steps back on its own.
        bag.setWayOut(exit != null ? () -> onActivate(exit)
                : () -> { if (!engine.busy()) leaveZoom(); });
    }

    /** Walk back one step, with the hang-up sound when leaving the picked-up receiver. */
    private void leaveZoom() {
        if ("phone-pick".equals(zoom) && sound != null) {
            stepBack();
            sound.play(engine.constant("SC_FX"), "fx-phone_hang.ogg", false, false);
            return;
        }
        stepBack();
    }

    /**
     * Keeps the bar's held item and the view's cursor icon in step; null empties both.
     */
    private void hands(String name) {
        bag.setHeld(name);
        view.setHeld(bag.heldIcon(), name);
    }

    /**
     * A tap on nothing drops the held item, but only while the script is idle.
     */
    @Override public void onEmpty() {
        if (!engine.busy() && bag.held() != null) hands(null);
    }

    /**
     * The script changed the inventory; the bar redraws on the UI thread.
     */
    @Override public void carriedChanged() {
        runOnUiThread(() -> {
            if (bag != null) bag.refresh();
        });
    }

    /** Overwrite the auto slot with where we are now, and picture it.
     *  Called whenever the player crosses into another room. */
    private void autosave() {
        String room2 = room, node2 = node;
        float yaw = view == null ? 0 : view.yaw();
        float pitch = view == null ? 0 : view.pitch();
        engine.post(() -> saves.save(Saves.AUTO, room2, node2, null, now(), yaw, pitch));
        if (view != null) view.grabShot(shot -> {
            lastShot = shot;
            engine.post(() -> writeShot(Saves.AUTO, shot));
        });
    }

    /**
     * Slot labels always use Russian month names, whichever language is chosen.
     */
    private static String now() {
        return new SimpleDateFormat("d MMM, HH:mm", new java.util.Locale("ru")).format(new Date());
    }

    /** Walk into a room by name: open it where the player last left it, or where it starts. */
    private void showRoom(String name) {
        World.Room r = engine.world.room(name);
        if (r == null || r.nodes.isEmpty()) { show("комната " + name + " не найдена"); return; }
        String to = r.lastVisited != null ? r.lastVisited : r.nodes.get(0).name;
        if (!hasPicture(r.nodes.get(0).faces[0])) { show("комната " + name + ": её картинок нет"); return; }
        showNode(name, to);
    }

    /** Whether a picture can be found in the archive or the assets. */
    private boolean hasPicture(String face) {
        if (face == null) return false;
        if (res != null && res.has(face)) return true;
        try {
            java.io.InputStream is = getAssets().open(face);
            if (is != null) is.close();
            return true;
        } catch (Exception ignored) { }
        return false;
    }

    /**
     * moved and sameRoom are computed before room and node are overwritten. The first node after
     * begin, when room is null, therefore counts as a new room and autosaves.
     */
    @Override public void showNode(String r, String n) {
        boolean moved = !Objects.equals(n, node) || !Objects.equals(r, room);
        boolean sameRoom = Objects.equals(r, room);
        room = r;
        node = n;
        zoom = null;
        engine.setView(r, n, null);
        // A lesson due at the start of a game opens once the first node is on screen.
        final boolean deferTeach = teachDue;
        // The course pauses the engine here, before the node is drawn, and opens only inside the
        // UI block below, after the view has shown the node.
        if (deferTeach) { teachDue = false; teaching = true;engine.setPaused(true); }
        // The curtain is held until the new frame has been drawn.
        if (film != null) film.holdCurtain();
        // The film's curtain is cleared only after the view has drawn the new node. curtainOff
        // finishes a door clip, and liftVeil uncovers the screen.
        if (view != null) runOnUiThread(() -> { view.setMoveSpeed(engine.moveSpeed());view.showNode(r, n); if(film!=null)view.afterNextFrame(film::clearCurtain); curtainOff(); liftVeil();
            wayOut();
            if (deferTeach) teach(false);
        });
        if (moved) {
            World.Node nd = engine.world.node(r, n);
            // Footsteps play on the STEP channel only when the position really changed.
            if (nd != null) sound.effect(Sound.STEP, nd.footstep);
        }
        // Entering another room is the autosave point.
        if (!sameRoom && saves != null) autosave();
    }

    /**
     * Opening another zoom from a zoom stacks the old one. Entering from a node stacks nothing, so
     * a later step back returns straight to the node.
     */
    @Override public void showZoom(String z) {
        if (film != null) film.holdCurtain();
        blackNow = "black".equals(z);
        if (zoom != null && !zoom.equals(z)) zoomStack.push(zoom);
        enterZoom(z);
    }

    /**
     * Handled exactly like showZoom, so the zoom left behind is stacked too.
     */
    @Override public void switchZoom(String z) {
        showZoom(z);
    }

    /** Player back-step: pop one level, or leave to the node if nothing is stacked. */
    private void stepBack() {
        if (zoomStack.isEmpty()) zoomOut();
        else zoomBack();
    }

    /**
     * Plays the exit sound of the zoom being left on the SFX channel, then shows the zoom popped
     * from the stack. An empty stack falls back to zoomOut.
     */
    @Override public void zoomBack() {
        if (zoomStack.isEmpty()) {
            zoomOut();
            return;
        }
        World.Zoom exiting = zoom == null ? null : engine.world.zoom(zoom);
        if (exiting != null) sound.effect(Sound.SFX, exiting.exitSfx);
        String back = zoomStack.pop();
        zoom = back;
        engine.setView(room, node, back);
        if (view != null) runOnUiThread(() -> {
            view.setMoveSpeed(engine.moveSpeed());view.showZoom(back); if(film!=null)view.afterNextFrame(film::clearCurtain);wayOut();
        });
    }

    /**
     * Redraws a zoom the script changed, but only if the player is still in it.
     */
    @Override public void refreshZoom(String z) {
        if (view == null || !z.equals(zoom)) return;
        runOnUiThread(() -> { view.setMoveSpeed(engine.moveSpeed());view.showZoom(z); });
    }

    /**
     * The SFX channel carries the zoom enter and exit sounds.
     */
    private void enterZoom(String name) {
        zoom = name;
        engine.setView(room, node, name);
        if (view != null) runOnUiThread(() -> {
            view.setMoveSpeed(engine.moveSpeed());view.showZoom(name); if(film!=null)view.afterNextFrame(film::clearCurtain);curtainOff();wayOut();
        });
        World.Zoom z = engine.world.zoom(name);
        if (z != null) sound.effect(Sound.SFX, z.enterSfx);
    }

    /**
     * Leaves every zoom level at once. With no room or node, as right after begin, it shows an
     * empty black zoom and keeps blackNow set, so the intro skip keeps going.
     */
    @Override public void zoomOut() {
        World.Zoom leaving = zoom == null ? null : engine.world.zoom(zoom);
        zoom = null;
        blackNow = false;
        hangingUp = false;
        zoomStack.clear();
        if (room != null && node != null) {
            engine.setView(room, node, null);
            if (view != null) runOnUiThread(() -> {
                view.setMoveSpeed(engine.moveSpeed());view.showNode(room, node); if(film!=null)view.afterNextFrame(film::clearCurtain);wayOut();
            });
            if (leaving != null) sound.effect(Sound.SFX, leaving.exitSfx);
            return;
        }
        engine.setView(null, null, null);
        blackNow = true;
        runOnUiThread(() -> { if (view != null) view.showZoom(""); wayOut(); });
        if (leaving != null) sound.effect(Sound.SFX, leaving.exitSfx);
    }

    /**
     * An instant turn is fire-and-forget. Otherwise the caller blocks until the view reports the
     * turn done, or for 6 seconds at most, and then returns either way. An interrupt keeps the
     * thread's interrupt flag set.
     */
    @Override public void lookAt(int frame, boolean instant) {        if (view == null) return;
        if (instant) { runOnUiThread(() -> view.lookAt(frame, true)); return; }
        CountDownLatch done = new CountDownLatch(1);
        runOnUiThread(() -> view.lookAt(frame, false, () -> done.countDown()));
        try { done.await(6, TimeUnit.SECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /**
     * The reading time is taken before the thread switch. An empty text gives 0 and clears the
     * line. During the course the text is stored without a fade and marked visible in sayWas, so
     * talk(true) shows it afterwards for its full reading time.
     */
    @Override public void feedback(String text) {
        if (say == null || text == null) return;
        long hold = readTime(text);
        runOnUiThread(() -> {                    say.removeCallbacks(hide);
            if (hold == 0) { swapText(say, "", View.INVISIBLE); return; }
            if (teaching) { say.setText(text);say.setTag(text);sayWas=View.VISIBLE; hidePending=false; return; }
            swapText(say, text, View.INVISIBLE);
            arm(hold);
        });
    }

    // choose() is called from the engine's worker thread.

    @Override public String choose(List<String[]> options) {
        ArrayBlockingQueue<String> answer = new ArrayBlockingQueue<>(1);
        pendingOptions = options;
        pendingAnswer = answer;
        runOnUiThread(this::showReplies);
        int life = engine.era();
        try {
            String picked;
            while ((picked = answer.poll(100, TimeUnit.MILLISECONDS)) == null) {
                engine.doChores();
                engine.abandonIfStale(life);
            }
            return picked;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            pendingOptions = null;
            pendingAnswer = null;
        }
    }

    /** Walk away from the conversation: take the replies down, end the talk and step back. */
    private void dropReplies() {
        // offer on the one-place queue does nothing if an answer is already there, so a click and
        // a walk-away cannot both land.
        ArrayBlockingQueue<String> answer = pendingAnswer;
        fadeOut(replies, () -> { replies.setVisibility(View.GONE); dressPhone(); });
        if (answer != null) answer.offer("");
        engine.stopTalk();
        wayOut();
        // The step back is posted through the engine queue and then to the UI thread, so it runs
        // after the engine has handled stopTalk.
        engine.post(() -> runOnUiThread(this::leaveZoom));
    }

    /** Lay out the pending reply lines; a click hands the picked answer to the waiting script. */
    private void showReplies() {
        List<String[]> opts = pendingOptions;
        ArrayBlockingQueue<String> answer = pendingAnswer;
        if (opts == null || answer == null) return;
        // The way out drops the conversation.
        bag.setWayOut(this::dropReplies);
        replies.removeAllViews();
        float dpi = getResources().getDisplayMetrics().density;
        // Reply lines use the chosen caption size, clamped into the array, so a stored index of 7
        // still gives 0.375.
        float scale = SUB_SIZES[Math.max(0, Math.min(SUB_SIZES.length - 1, prefs.getInt("subs", SUB_DEFAULT)))];
        int pad = Math.round(6 * dpi);
        // Each option is a pair: element 0 is the text shown, element 1 is the value handed back
        // to choose.
        for (String[] option : opts) {
            GameTextView reply = new GameTextView(this);
            reply.setFont(fontSay);
            reply.setScale(dpi * scale);
            reply.setTextColor(0xFFFFFFFF);
            reply.setOutline(0xFF000000, Math.max(1f, 0.5f * dpi));
            reply.setText(option[0]);
            reply.setPadding(0, pad, 0, pad);
            reply.setClickable(true);
            // Light up under the finger or the cursor.
            reply.setOnTouchListener((v, e) -> { int a = e.getActionMasked();
                if (a == android.view.MotionEvent.ACTION_DOWN) reply.light(true);
                else if (a == android.view.MotionEvent.ACTION_UP || a == android.view.MotionEvent.ACTION_CANCEL) reply.light(false); return false; });
            reply.setOnHoverListener((v, e) -> { switch (e.getActionMasked()) {
                case android.view.MotionEvent.ACTION_HOVER_ENTER: reply.light(true); break;
                case android.view.MotionEvent.ACTION_HOVER_EXIT: reply.light(false); break; } return false; });
            // The panel fades away and the bag is redressed before the answer is offered, so the
            // script resumes with the panel already going.
            reply.setOnClickListener(v -> {
                reply.light(false);
                fadeOut(replies, () -> { replies.setVisibility(View.GONE); dressPhone(); });
                wayOut();
                answer.offer(option[1]);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            replies.addView(reply, lp);
        }
        replies.setVisibility(View.VISIBLE);
        fadeIn(replies);
        // On the phone the bag takes its slim listing form while replies are up.
        dressPhone();
        Log.i(TAG, "строки выбора разложены: " + opts.size() + ", видимость " + replies.getVisibility()
                + ", в столбце " + replies.getChildCount());
    }

    /**
     * The index is clamped into SUB_SIZES. The caption line is drawn at 0.91 of the prompt line's
     * size.
     */
    private void applySubSize(int i) {
        float scale = SUB_SIZES[Math.max(0, Math.min(SUB_SIZES.length - 1, i))];
        float dpi = getResources().getDisplayMetrics().density;
        if (say != null) say.setScale(dpi * scale);
        if (caption != null) caption.setScale(dpi * scale * 0.91f);
    }

    // ----- LuaEngine.Host -----

    @Override public void cutscene(String name) {
        if (film == null) return;
        // The credits clear the prompt line first.
        if (name != null && name.toLowerCase().contains("credits")) runOnUiThread(() -> {
            if (say != null) { say.removeCallbacks(hide);
                swapText(say, "", View.INVISIBLE); }
        });
        // While rushing, a film with no seam ahead is not played at all; otherwise the rush lands
        // at its seam before the film starts.
        if (rushing) { if (rushTo < 0) return; arrive(); }
        // The bag leaves the screen while the film plays.
        runOnUiThread(() -> fadeOut(bag, () -> bag.setVisibility(View.GONE)));
        // Door clips narrow the view before they play and widen it again afterwards.
        final boolean doorClip = name != null && name.toLowerCase().startsWith("vid-door");
        if (doorClip && view != null) {
            view.narrow(true);
            // The 400 ms sleep lets the narrowing play on the view before the clip covers it.
            try { Thread.sleep(400); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        try { film.play(name); }
        finally {
            // On the phone the bag is dressed right away; elsewhere it waits for the script to go idle.
            if (onPhone()) runOnUiThread(this::dressPhone); else bagPending = true;
        }
        // Ordinary clips are dropped at once. A door clip keeps its last frame over the view until
        // curtainOff or the 1500 ms fallback.
        if (!doorClip) { film.drop(); return; }
        afterFilm = true;
        // The film's last frame stays over the view, so the view skips its own fade-in.
        if (view != null && film.shown()) view.skipNextFade();
        Runnable late = () -> { afterFilm = false; film.drop(); film.clearCurtain(); if (view != null) view.narrow(false); };
        lateFilm = late;
        runOnUiThread(() -> view.postDelayed(late, 1500));
    }

    /** After a door clip: widen the view behind the held film and melt the film away once the new frame is drawn. */
    private void curtainOff() {
        if (!afterFilm) return;
        afterFilm = false;
        if (lateFilm != null && view != null) { view.removeCallbacks(lateFilm); lateFilm = null; }
        if (view != null) {
            view.narrow(false, false);
            view.afterNextFrame(() -> film.melt(MELT_MS));
        } else { film.drop(); film.clearCurtain(); }
    }

    /**
     * A null track stops the narration channel and the caption loop. A new track resets any rush,
     * so a skip from an earlier step does not carry into it.
     */
    @Override public void subtitles(Subtitles lines) {
        if (lines == null) if (sound != null) sound.stop(Sound.PLAY);
        // The intro runs exactly while a caption track is set.
        introOn = lines != null;
        if (lines != null) { rushing = false; rushTo = -1; }
        runOnUiThread(() -> {            subs = lines;
            if (lines == null) { caption.setVisibility(View.GONE); caption.removeCallbacks(captionTick); }
            else caption.post(captionTick);
        });
    }

    /**
     * A font that fails to load is ignored and the current one stays. The new font also becomes
     * fontSay, so later reply lines use it.
     */
    @Override public void font(String asset) {
        GameFont f = fonts.get(asset);
        if (f == null) {
            f = GameFont.load(getAssets(), asset);
            if (f == null) return;
            fonts.put(asset, f);
        }
        fontSay = f;
        Log.i(TAG, "начертание: " + asset);
        GameFont g = f;
        runOnUiThread(() -> { if (say != null) say.setFont(g); if (caption != null) caption.setFont(g);});
    }

    /**
     * Forwarded to the view as it stands.
     */
    @Override public void waiting(boolean on) { if (view != null) view.setWaiting(on); }

    /**
     * Records whether an interruptible line is playing and recomputes whether the aim is hidden.
     */
    @Override public void speaking(boolean on) {
        speaking = on;
        if (view != null) view.setBusy(hidesAim() || teaching);
    }

    /** A line is audible but interruptible; an uninterruptible one owns the screen. */
    private boolean hidesAim() { return engine.busy() && (!speaking || engine.locked()); }

    /** Any zoom whose name starts with "phone" counts as the phone. */
    private boolean onPhone() { return zoom != null && zoom.startsWith("phone"); }

    /** The call has ended: redress the bag for it. */
    @Override public void hangup() {
        hangingUp = true;
        runOnUiThread(this::dressPhone);
    }

    /**
     * Three bag layouts on the phone: slim for listing replies, full while dialing at the "phone"
     * zoom, slim and reduced otherwise. inTalk is true in all but dialing. A hidden bag is brought
     * back unless a film plays.
     */
    private void dressPhone() {
        if (bag == null || !started || !onPhone()) return;
        boolean listing = replies != null && replies.getVisibility() == View.VISIBLE;
        boolean dialing = "phone".equals(zoom) && !hangingUp;
        if (listing) bag.slim(true, false);
        else if (dialing) bag.slim(false, false);
        else bag.slim(true, true);
        inTalk = !dialing;
        if (bag.getVisibility() != View.VISIBLE && (film == null || !film.playing())) {
            bagHidden = false;
            bag.setVisibility(View.VISIBLE);
            fadeIn(bag);
        }
    }

    /**
     * The script asks for the film's black curtain to be lifted.
     */
    @Override public void uncover() { if (film != null) film.clearCurtain(); }

    /** The script gave up the story: back to the title. */
    @Override public void abort() {
        sound.stopAll();
        if (film != null) film.clearCurtain();
        runOnUiThread(() -> {
            started = false;
            hands(null);
            if (diary != null) diary.close();
            dim();
            openMenu("start");
            intro();
        });
    }

    /**
     * Script commands this host does not handle are only logged.
     */
    @Override public void unimplemented(String command) { Log.w(TAG, command); }

    @Override public void stub(String name, String args) { Log.w(TAG, name + "(" + args + ")"); }

    /**
     * Picks the text for the stored language and upper-cases it with that language's locale.
     */
    private void show(String ru, String en) {
        show((prefs.getBoolean("ru", false) ? ru : en).toUpperCase(new java.util.Locale(prefs.getBoolean("ru", false) ? "ru" : "en")));
    }

    /**
     * A message stays 2600 ms. toast makes talk(false) record the line as hidden, so a message
     * never comes back after a menu.
     */
    private void show(String message) {
        if (say == null) return;
        runOnUiThread(() -> {
            swapText(say, message, View.INVISIBLE);
            toast = true;
            say.removeCallbacks(hide);
            arm(2600);
        });
    }

    // ----- display helpers -----

    /** How long a line stays: a base from the text speed plus a share per character. */
    private long readTime(String text) {
        if (text == null || text.isEmpty()) return 0;
        int length = text.length();
        if (length < 32) length = 32; // short lines get a flat floor
        return Math.round((100f / engine.textSpeed() + length / 16f) * 1000);
    }

    /**
     * Records the deadline so talk(false) can work out how much reading time remains.
     */
    private void arm(long after) {
        hidePending = true;
        sayUntil = SystemClock.uptimeMillis() + after;
        say.removeCallbacks(hide);
        say.postDelayed(hide, after);
    }

    /** Change the caption as one continuous moment: the old text fades out, then the new one fades in. */
    private void swapText(GameTextView view, String text, int emptyVisibility) {
        if (text.equals(view.getTag())) return;
        view.setTag(text);
        view.animate().cancel();
        boolean wasVisible = view.getVisibility() == View.VISIBLE;
        if (text.isEmpty()) {
            if (!wasVisible) { view.setVisibility(emptyVisibility); view.setAlpha(1f); return; }
            view.animate().alpha(0f).setDuration(FADE_MS).withEndAction(() -> { view.setVisibility(emptyVisibility); view.setAlpha(1f); }).start();
        } else if (!wasVisible) {
            view.setText(text);
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).setDuration(FADE_MS).start();
        } else if (!text.equals(view.text())) {
            view.animate().alpha(0f).setDuration(FADE_MS).withEndAction(() -> {
                view.setText(text);
                view.animate().alpha(1f).setDuration(FADE_MS).start();
            }).start();
        }
    }

    /**
     * Starts from fully transparent; the caller sets the visibility.
     */
    private void fadeIn(android.view.View v) {
        v.setAlpha(0f);
        v.animate().alpha(1f).setDuration(FADE_MS).start();
    }

    /**
     * A view that is not visible gets its follow-up at once. Otherwise alpha is reset to 1 after
     * the follow-up, so the next show starts opaque.
     */
    private void fadeOut(android.view.View v, final Runnable then) {
        if (v.getVisibility() != android.view.View.VISIBLE) {
            if (then != null) then.run();
            return;
        }
        v.animate().alpha(0f).setDuration(FADE_MS).withEndAction(() -> {
            if (then != null) then.run();
            v.setAlpha(1f);
        }).start();
    }

    // ----- menu art -----

    /** The title and the room behind it start fully hidden. */
    private void dim() {
        if (artMenu != null) artMenu.reveal(0f, 0f);
        if (view != null) view.setMenuReveal(0f);
    }

    /** Reveal the title menu in stages: the title, then the room behind it, then the row. */
    private void intro() {
        if (artMenu == null) return;
        dim();
        stage(0, INTRO_TITLE, v -> artMenu.reveal(v, 0f));
        stage(INTRO_TITLE + INTRO_GAP, INTRO_BACK, v -> { if (view != null) view.setMenuReveal(v); });
        stage(INTRO_TITLE + INTRO_GAP + INTRO_BACK + INTRO_GAP, INTRO_ROW, v -> artMenu.reveal(1f, v));
    }

    /**
     * Each stage is an independent animator from 0 to 1, started after its delay; a negative start
     * counts as zero.
     */
    private void stage(long start, long length, Step step) {
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setStartDelay(Math.max(0, start));
        a.setDuration(length);
        a.addUpdateListener(x -> step.at((float) x.getAnimatedValue()));
        a.start();
    }

    /**
     * Replace the text of visible lines through the given translation map. A line the menu took
     * down counts as visible, since talk(true) brings it back.
     */
    private void retext(Map<String, String> map) {
        if (map == null || map.isEmpty()) return;
        for (GameTextView v : new GameTextView[]{say, caption}) {
            boolean shown = v != null && (v.getVisibility() == android.view.View.VISIBLE
                    || talkHidden && (v == say ? sayWas : capWas) == android.view.View.VISIBLE);
            if (!shown) continue;
            String to = map.get(v.text());
            if (to != null) { v.setText(to); v.setTag(to); }
        }
    }

    /**
     * Does nothing unless the veil is showing. Alpha is reset after hiding, so begin can show the
     * veil again opaque.
     */
    private void liftVeil() {
        if (veil == null || veil.getVisibility() != android.view.View.VISIBLE) return;
        veil.animate().cancel();
        veil.animate().alpha(0f).setDuration(VEIL_MS).withEndAction(() -> {
            veil.setVisibility(android.view.View.GONE);
            veil.setAlpha(1f);
        }).start();
    }

    /** Open a menu page; the empty page is the in-game menu, which pauses the running game. */
    private void openMenu(String page) {
        if(bag!=null)bag.shut();
        // The in-game menu stills the game and keeps a shot of it for a save.
        if (started && view != null && "".equals(page) && !engine.paused()) {
            holdGame(true);
            view.grabShot(shot -> lastShot = shot);
            // The glass strip spans the full width while the menu is open; closeMenu sets it back
            // to zero width.
            view.glass(0, view.getWidth(), true);
        }
        showPage(page);
    }

    /**
     * Every page hides the bag and the story lines. "start" and "" show the art menu; other pages
     * hide it and show their own panel.
     */
    private void showPage(String page) {
        menuPage = page;
        if(bag!=null)bag.setVisibility(View.GONE);talk(false);
        // Before a game has started the menu gets its own backdrop.
        if (!started) { bag.setVisibility(View.GONE); if(view!=null) view.setMenuBackdrop(engine.world.menu.image != null ? engine.world.menu.image : engine.world.menu.back); }
        if ("start".equals(page) || page.isEmpty()) {
            if (setup != null) fadeOut(setup, setup::hide);
            if (choice != null) fadeOut(choice, choice::hide);
            if (slots != null) fadeOut(slots, slots::hide);
            if ("start".equals(page)) {
                if (engine.world.menu.music != null) sound.playMusic(engine.world.menu.music, true, 1f, INTRO_MUSIC_FADE);
                boolean save = latestSave() >= 0;
                boolean ru = prefs.getBoolean("ru", false);
                // "load" is enabled only when some slot holds a save.
                artMenu.show(new String[]{"new", "set", "load", "quit"},
                        new boolean[]{true, true, save, true}, ru ? TITLE_ROW_RU : TITLE_ROW_EN, ru ? TITLE_BAND_RU : TITLE_BAND_EN);
            } else {
                // In-game row: back, new, settings, load, save and quit; only load depends on
                // saves existing.
                artMenu.show(new String[]{"back", "new", "set", "load", "save", "quit"},
                        new boolean[]{true, true, true, latestSave() >= 0, true, true}, 1f, prefs.getBoolean("ru",false)?GAME_BAND_RU:0f);
            }
            fadeIn(artMenu);
        } else {
            fadeOut(artMenu, artMenu::hide);
            // The language page is served by the same settings panel.
            if ("set".equals(page) || "lang".equals(page)) {
                if (choice != null) choice.hide();
                if (slots != null) slots.hide();
                setup.open();
                fadeIn(setup);
            } else if ("campaign".equals(page)) {
                setup.hide();
                boolean ru = prefs.getBoolean("ru", false);
                choice.show(ru ? "какую историю начнём?" : "which story?",
                        ru ? new String[]{"шорох", "последний визит"} : new String[]{"scratches", "the last visit"},
                        ru ? "вернуться" : "back");
                fadeIn(choice);
            } else if ("save".equals(page) || "load".equals(page)) {
                setup.hide();
                choice.hide();
                boolean ru = prefs.getBoolean("ru", false);
                saveMode = "save".equals(page);
                // Thumbnails are decoded afresh each time the page opens, so a save made since
                // shows its new picture.
                shots.clear();
                slots.show(saveMode ? (ru ? "сохранить игру" : "save game")
                                : (ru ? "загрузить игру" : "load game"),
                        ru ? "вернуться" : "back");
                fadeIn(slots);
            } else {
                setup.hide();
                choice.hide();
                slots.hide();
            }
        }
    }

    /**
     * Bridges the settings panel to preferences and live objects. Every setter stores its value
     * and applies it at once.
     */
    private SettingsView.Host settingsHost() {
        return new SettingsView.Host() {
            @Override public boolean ru() { return prefs.getBoolean("ru", false); }
            @Override public void setRu(boolean on) { setLanguage(on); }
            @Override public boolean voice() { return prefs.getBoolean("voice", false); }
            @Override public void setVoice(boolean on) { MainActivity.this.setVoice(on); }
            @Override public boolean voiceReady() { return pack != null; }
            @Override public void showTeach() { closeMenu(); teach(true); }
            @Override public boolean sound() { return prefs.getBoolean("sound", true); }
            @Override public void setSound(boolean on) {
                prefs.edit().putBoolean("sound", on).apply();
                sound.setMuted(!on);
            }
            @Override public int subSize() { return prefs.getInt("subs", SUB_DEFAULT); }
            @Override public void setSubSize(int i) {
                prefs.edit().putInt("subs", i).apply();
                applySubSize(i);
            }
            @Override public int textSpeed() { return prefs.getInt("txt", 1); }
            @Override public void setTextSpeed(int i) {
                prefs.edit().putInt("txt", i).apply();
                engine.setTextSpeed(TEXT_SPEEDS[i]);
            }
            @Override public float sens() { return prefs.getFloat("sens", 2.83f); }
            @Override public void setSens(float v) {
                prefs.edit().putFloat("sens", v).apply();
                view.setSensitivity(v);
            }
            // Back leads to the in-game menu during a game and to the title otherwise.
            @Override public void back() { openMenu(started ? "" : "start"); }
        };
    }

    /**
     * Quit ends the task outright. "new" asks which story only when the script has the second
     * new-game function.
     */
    private void onMenuPick(String item) {
        switch (item) {
            case "back": closeMenu(); break;
            case "quit": finishAndRemoveTask();break;
            case "new":
                if (engine.has(NEW_GAME_TLV)) openMenu("campaign");
                else begin(NEW_GAME);
                break;
            case "set": openMenu("set"); break;
            case "save": openMenu("save"); break;
            case "load": openMenu("load"); break;
        }
    }

    /**
     * Ten slots; slot 0 is the autosave, shown with its own label and never writable from the
     * menu.
     */
    private SlotsView.Host slotsHost() {
        return new SlotsView.Host() {
            @Override public int slots() { return Saves.SLOTS; }
            @Override public String topLabel(int i) {
                if (i != Saves.AUTO) return null;
                return prefs.getBoolean("ru", false) ? "автосохранение" : "autosave";
            }
            @Override public boolean filled(int i) { return saves.exists(i); }
            @Override public String caption(int i) { return saves.label(i); }
            @Override public boolean usable(int i) { return saveMode ? i != Saves.AUTO : saves.exists(i); }
            @Override public Bitmap shot(int i) {
                if (shots.containsKey(i)) return shots.get(i);
                // Decoded once and kept until the page reopens or the slot is written.
                java.io.File f = saves.shot(i);
                // A missing file caches null, so the slot shows no picture without checking the
                // disk again.
                Bitmap b = f.isFile() ? android.graphics.BitmapFactory.decodeFile(f.getPath()) : null;
                shots.put(i, b);
                return b;
            }
            @Override public void pick(int i) {
                if (saveMode) {
                    if (i != Saves.AUTO) saveTo(i);
                } else if (saves.exists(i)) {
                    loadFrom(i);
                }
            }
            @Override public void back() { openMenu(started ? "" : "start"); }
        };
    }

    /**
     * A negative index is the back line; 0 starts the first story and any other index the second.
     */
    private void onStoryPick(int i) {
        if (i < 0) openMenu(started ? "" : "start");
        else begin(i == 0 ? NEW_GAME : NEW_GAME_TLV);
    }

    /** Show the course once, on the first real game; {@code force} is the settings button's way.
     *  Unforced, it opens after a delay. */
    private void teach(boolean force) {
        if (teach == null || !force && prefs.getBoolean("taught", false)) return;
        prefs.edit().putBoolean("taught", true).apply();
        teaching = true;
        talk(false);
        if ( bag != null) bag.setVisibility(View.GONE);
        if (view != null) { view.setBusy(true); view.setScripted(true); }
        // The game is paused while the course is open.
        Runnable show = () -> { holdGame(true);teach.start(() -> {
            teaching = false;holdGame(false);
            talk(true);
            if (view != null) {view.setBusy(hidesAim());view.setScripted(engine.locked()); }
            if (started) {
                if (bag != null) { bagPending = false;bag.setVisibility(View.VISIBLE);bag.setAlpha(0f);bag.animate().alpha(1f).setDuration(BACK_MS).start(); }
            } if (!started)openMenu("set");
        });};
        if (force) {  // the settings button opens the course instantly
            show.run();
            return;
        }
        teach.postDelayed(show, TeachView.WAIT_MS);
    }

    /**
     * edition() runs first because it may replace the engine, so everything after uses the new
     * one. The veil goes up and the bag waits for the script to go idle. The world, globals and
     * timers are reset on the engine queue before the script function is called.
     */
    private void begin(String script) {
        // Make sure the loaded script matches the chosen language.
        edition();
        started = true;
        // Clearing "taught" and setting teachDue makes the course open on the first node of every
        // new game.
        prefs.edit().putBoolean("taught", false).apply();
        teachDue = true;
        sayWas = View.INVISIBLE;
        capWas = View.GONE;
        // The old game's task and timer calls are dropped before the pause lifts, so none of them
        // runs into the new game.
        engine.abandonRunning();
        if (engine.paused()) holdGame(false);
        bag.setVisibility(View.GONE);
        bagPending = true;                // the HUD appears once the script goes idle
        // The veil covers the screen until the first node is shown.
        if (veil != null) { veil.animate().cancel(); veil.setAlpha(1f); veil.setVisibility(android.view.View.VISIBLE); }
        closeMenu();
        // A missing script function stops here. The veil and the pending bag stay as set above.
        if (!engine.has(script)) { show("В скрипте игры нет " + script); return; }
        // Drop whatever the previous game was doing before the new one starts.
        sound.stopAll();
        zoomStack.clear();
        room = null;
        node = null;
        zoom = null;
        // Black until the script shows its first node, which lifts the veil through showNode.
        blackNow = true;
        if (view != null) view.showZoom("");
        engine.post(() -> {
            engine.world.reset();
            engine.restoreGlobals(Collections.emptyMap());
            engine.restoreTimers(Collections.emptyList());
            engine.setView(null, null, null);
            runOnUiThread(() -> {
                hands(null);
                bag.refresh();
                if (diary != null) diary.close();
            });
            engine.call(script);
        });
    }

    /** Newest filled slot, or -1: what decides whether loading is offered. */
    private int latestSave() {
        int best = -1;
        long newest = -1;
        for (int i = 0; i < Saves.SLOTS; i++) {
            if (!saves.exists(i)) continue;
            long at = saves.changed(i);
            if (at > newest) { newest = at; best = i; }
        }
        return best;
    }

    /** Flip the game's own language table and refresh what is on screen. */
    private void setLanguage(boolean ru) {
        // A pick of the edition already shown is no pick at all.
        if (prefs.contains("ru") && ru == prefs.getBoolean("ru", false)) {
            openMenu(started ? "" : "start");
            return;
        }
        // The settings panel is frozen and dissolves over SWAP_MS while the engine relanguages.
        setup.freeze();
        prefs.edit().putBoolean("ru", ru).apply();
        setup.dissolve(SWAP_MS);
        engine.postMenu(() -> {
            Map<String, String> map = engine.relanguage(ru);
            if (saves != null) saves.relabel();
            runOnUiThread(() -> {
                retext(map);
                if (res != null && pack != null) res.setOverlay(pack, ru, prefs.getBoolean("voice", false));
                view.refreshTextures();
                artMenu.relanguage(engine.world, ru);
                if (bag != null) bag.relanguage();
                if (diary != null) diary.relanguage();
                if (teach != null) teach.setRu(ru);
                setup.invalidate();
                if (replies != null && replies.getVisibility() == android.view.View.VISIBLE) showReplies();
            });
        });
    }

    /** Stop the media, close the engine and reopen the edition for the new language. */
    private void switchScript(boolean ru, boolean sameStory) {
        sound.stopMusic();
        sound.stopAll();
        engine.shutdown();
        if (res != null && pack != null) res.setOverlay(pack, ru, prefs.getBoolean("voice", false));
        engine = new LuaEngine(this, sound);
        try {
            engine.run(getAssets(), ru);
        } catch (Exception e) {
            fail("Скрипт игры не запустился: " + e);
            return;
        }
        engine.setTextSpeed(TEXT_SPEEDS[prefs.getInt("txt", 1)]);
        saves = new Saves(getExternalFilesDir(null), engine);
        if (view != null) { view.setWorld(engine.world); view.refreshTextures(); artMenu.relanguage(engine.world, ru); }
        if (bag != null) { bag.setWorld(engine.world); bag.setWayOut(null); }
        if (diary != null) diary.setWorld(engine.world);
        if (teach != null) teach.setRu(ru);
        if (!sameStory) return;
        openMenu("set");
        setup.invalidate();
    }

    /** Toggle the alternate voice-over. */
    private void setVoice(boolean on) {
        prefs.edit().putBoolean("voice", on).putBoolean("voice-set", true).apply();
        if (res != null && pack != null) res.setOverlay(pack, prefs.getBoolean("ru", false), on);
    }

    /** First run: the language is asked before the engine exists, as two words side by side. */
    private void askLanguage() {
        if (fontMenu == null) fontMenu = GameFont.load(getAssets(), "font-menu.tga");
        float dpi = getResources().getDisplayMetrics().density;
        final android.widget.LinearLayout box = new android.widget.LinearLayout(this);
        box.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        box.setBackgroundColor(0xFF000000);
        box.setGravity(android.view.Gravity.CENTER);
        final String[] words = {"РУССКИЙ", "ENGLISH"};
        for (int i = 0; i < 2; i++) {
            final boolean ru = i == 0;
            GameTextView word = new GameTextView(this);
            word.setFont(fontMenu);
            word.setScale(dpi * 0.55f);
            word.setTextColor(0xFFE7DECB);
            word.setCentered(true);
            word.setText(ru ? "РУССКИЙ" : "ENGLISH");
            word.setPadding(Math.round(24 * dpi), Math.round(16 * dpi), Math.round(24 * dpi), Math.round(16 * dpi));
            Runnable lit = () -> word.setOutline(0x559CF6FF, dpi * 1.6f);
            Runnable unlit = () -> word.setOutline(0, 0);
            word.setOnHoverListener((v, e) -> {
                if (e.getActionMasked() == android.view.MotionEvent.ACTION_HOVER_EXIT) unlit.run();
                else lit.run();
                return true;
            });
            word.setOnTouchListener((v, e) -> {
                switch (e.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN: lit.run(); break;
                    case android.view.MotionEvent.ACTION_UP: chooseLanguage(box, ru); break;
                    case android.view.MotionEvent.ACTION_CANCEL: unlit.run(); break;
                }
                return true;
            });
            // Each word is sized to its own rendered width plus 48 dp of padding.
            int w = Math.round(fontMenu.widthOf(words[i], dpi * 0.55f)) + Math.round(48 * dpi);
            android.widget.LinearLayout.LayoutParams p = new android.widget.LinearLayout.LayoutParams(w,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            p.leftMargin = p.rightMargin = Math.round(18 * dpi);
            box.addView(word, p);
        }
        setContentView(box);
    }

    /** One word chosen: remember the language and rebuild the activity in it. */
    private void chooseLanguage(View box, boolean ru) {
        prefs.edit().putBoolean("ru", ru).putBoolean("voice", ru).putBoolean("voice-set", true)
                .putBoolean("greeted", true).apply();
        box.setEnabled(false);
        box.animate().alpha(0f).setDuration(FADE_MS).withEndAction(this::recreate).start();
    }

    /** Pause or resume the engine, the view, the sound and the film together. */
    private void holdGame(boolean on) {
        if (engine != null) engine.setPaused(on);
        if (view != null) view.setStill(on);
        if (sound != null) sound.hold(on);
        if (film != null) film.hold(on);
    }

    /** Take the story lines off and bring them back as they were. */
    private void talk(boolean show) {
        if (say == null || caption == null || talkHidden != show) return;
        talkHidden = !show;
        if (show) {
            say.setVisibility(sayWas);
            caption.setVisibility(capWas);
            if (hidePending) arm(sayLeft);
            // A line that was on screen gets its full reading time again.
            else if (sayWas == View.VISIBLE && say.text() != null && !say.text().isEmpty()) arm(readTime(say.text()));
            // The replies come back only if choose is still waiting for them.
            if (repliesWas && pendingOptions != null) replies.setVisibility(View.VISIBLE);
            repliesWas = false;
        } else {
            if (hidePending) {
                sayLeft = Math.max(0, sayUntil - SystemClock.uptimeMillis());
                say.removeCallbacks(hide);
            }
            // The lines vanish in one step, without a fade.
            say.animate().cancel();
            say.setAlpha(1f);
            caption.animate().cancel();
            caption.setAlpha(1f);
            repliesWas = replies != null && replies.getVisibility() == android.view.View.VISIBLE;
            if (repliesWas) { replies.setVisibility(android.view.View.GONE); }
            sayWas = toast ? View.INVISIBLE : say.getVisibility();
            capWas = caption.getVisibility();
            say.setVisibility(View.INVISIBLE);
            caption.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the page, brings the story lines back and resumes a paused game. The bag returns
     * unless it is waiting for the script.
     */
    private void closeMenu() {
        // Resume the game where the menu stilled it.
        menuPage = "";talk(true);
        if (engine.paused()) holdGame(false);
        if (view != null) view.glass(0, 0, true);
        if (started && !bagPending && bag != null) bag.setVisibility(View.VISIBLE);
        if (setup != null) fadeOut(setup, setup::hide);
        if (choice != null) fadeOut(choice, choice::hide);
        if (slots != null) fadeOut(slots, slots::hide);
        fadeOut(artMenu, artMenu::hide);
        if (view != null) view.setMenuBackdrop(null);
    }

    /**
     * Only the art menu counts: the settings, story and slot panels alone do not.
     */
    private boolean menuOpen() {
        return artMenu != null && artMenu.getVisibility() == View.VISIBLE;
    }

    private GameTextView title(String text) {
        GameTextView t = menuText(text, 0xFFD9A441, 0.30f);
        t.setPadding(0, 0, 0, 16);
        return t;
    }

    private GameTextView menuText(String text, int color, float scale) {
        float dpi = getResources().getDisplayMetrics().density;
        GameTextView t = new GameTextView(this);
        t.setFont(fontMenu);
        t.setScale(dpi * scale);
        t.setTextColor(color);
        t.setText(text);
        return t;
    }

    // ----- save / load -----

    private void saveTo(int slot) {
        String room2 = room, node2 = node;
        String zoom2 = zoom;
        float yaw = view == null ? 0 : view.yaw();
        float pitch = view == null ? 0 : view.pitch();
        Bitmap shot = lastShot;
        // Posted while the game is still held, so the save is served at once, not after the script.
        engine.postMenu(() -> {
            saves.save(slot, room2, node2, zoom2, now(), yaw, pitch);
            writeShot(slot, shot);
            runOnUiThread(() -> {
                shots.remove(slot);
                show("Сохранено", "Saved");
            });
        });
        closeMenu();
    }

    /**
     * A null shot leaves any earlier picture for that slot on disk. PNG is lossless, so the
     * quality value has no effect.
     */
    private void writeShot(int slot, Bitmap shot) {
        java.io.File file = saves.shot(slot);
        if (shot == null) { Log.w(TAG, "снимок не пришёл, ячейка " + slot); return; }
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 90, out);
        } catch (Exception e) {
            Log.w(TAG, "снимок не сохранился: " + e);
        }
    }

    /**
     * The script edition is matched first and sound stopped. The menu closes at once while the
     * slot is read on the engine's menu queue. A damaged slot only shows a message.
     */
    private void loadFrom(int slot) {
        if (!saves.exists(slot)) return;
        edition();
        sound.stopAll();
        engine.postMenu(() -> {
            String[] loaded = saves.load(slot);
            runOnUiThread(() -> {
                if (loaded == null) {
                    show("Запись не читается", "Save file is damaged");
                    // A resume request still opens its page and lifts the veil.
                    runAfterLoad();
                    return;
                }
                hands(null);
                bag.refresh();
                started = true;
                bag.setVisibility(View.VISIBLE);
                if (engine.paused()) holdGame(false);
                room = loaded[0];
                node = loaded[1];
                zoom = loaded[2];
                engine.setView(room, node, zoom);
                if (zoom != null) view.showZoom(zoom); else view.showNode(room, node);
                zoomStack.clear();
                wayOut();
                // Elements 3 and 4 are yaw and pitch. Shorter records, or text that does not
                // parse, keep the view's current angles.
                if (loaded.length > 4) {
                    try {
                        float yaw = Float.parseFloat(loaded[3]), pitch = Float.parseFloat(loaded[4]);
                        if (!Float.isNaN(yaw) && !Float.isNaN(pitch)) view.lookTo(yaw, pitch);
                    } catch (NumberFormatException ignored) { }
                }
                // Any reply panel from the game being left is dropped, so the loaded position
                // starts without one.
                pendingOptions = null;
                if (replies != null) { replies.removeCallbacks(null);replies.setVisibility(View.GONE);repliesWas=false; }
                show("Загружено", "Loaded");
                runAfterLoad();
            });
        });
        closeMenu();
    }

    /** Takes afterLoad and runs it, so it runs once. */
    private void runAfterLoad() {
        if (afterLoad != null) { Runnable then = afterLoad;afterLoad = null;then.run(); }
    }

    /**
     * Replaces the engine only when the running edition differs from the stored language.
     */
    private void edition() {
        boolean ru = prefs.getBoolean("ru", false);
        if (engine.russian() != ru) switchScript(ru, false);
    }

    // ----- system -----

    @Override public void onBackPressed() {
        if (teach != null && teach.getVisibility() == View.VISIBLE) { teach.back();return; }
        if (diary != null && diary.getVisibility() == View.VISIBLE) { diary.close();return; }
        // An open bag closes first.
        if (bag != null && bag.isOpen()) { bag.setOpen(false);return; }
        if (!started) {
            if ("start".equals(menuPage)) finish();
            else openMenu("start");
        } else if (menuOpen() || !menuPage.isEmpty()) {
            // From the in-game menu back resumes the game; from a sub-page it returns to the in-game menu.
            if (menuPage.isEmpty()) closeMenu();
            else openMenu("");
        } else if (inTalk || replies != null && (replies.getVisibility() == android.view.View.VISIBLE || repliesWas) || (bag != null && bag.getVisibility() == View.VISIBLE && bag.getAlpha() >= 0.5f)) {
            // In a conversation, or with the bag on screen, back opens the in-game menu.
            openMenu("");
        }
    }

    /**
     * Regaining focus restores the hidden bars.
     */
    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) hideBars();
    }

    /** Fullscreen immersive: hide the status and navigation bars. */
    private void hideBars() {
        getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                        | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Only the engine is paused here, together with the view and sound. onResume uses holdGame,
     * which also releases the film.
     */
    @Override protected void onPause() {
        super.onPause();
        if (view != null) view.onPause();
        if (sound != null) sound.setAsleep(true);
        if (engine != null) engine.setPaused(true);   // the script clock stops in the background
    }

    /**
     * Resumes everything unless the title or in-game menu, a menu page or the course is showing.
     */
    @Override protected void onResume() {
        super.onResume();
        if (view != null) view.onResume();
        if (sound != null) sound.setAsleep(false);
        // An open menu, page or course keeps the game paused.
        if (engine != null && !menuOpen() && menuPage.isEmpty() && !teaching) holdGame(false);
    }

    /**
     * Stops the engine this activity owns; the views and sound are left to the activity's
     * teardown.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (engine != null) engine.shutdown();
    }

    private static final String TAG = "scratches";

    /**
     * Callback for stage(), receiving the animated value from 0 to 1.
     */
    private interface Step { void at(float v); }
}
