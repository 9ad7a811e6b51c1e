/*
 * Builds a game world by running Lua scenario scripts through luaj, then plays that world by
 * calling script functions on demand. run() registers Java handlers for every sc* API call with
 * install() and loads two script assets into the globals table g. While the scripts load, those
 * handlers fill World with rooms, nodes, zooms, hotspots, items, tracks, choices and scripts,
 * using the cur* creation cursor and the bound* binding cursor. Later, each action runs as one
 * task on the single "script" thread, and timers fire on the "timers" scheduler before being
 * posted to that thread. Pause, menu chores and the era counter coordinate waiting tasks: a world
 * change raises era, so a task still waiting throws Abandoned. Saves combine changedGlobals
 * (measured against a baseline), pendingTimers and the sound state, and relanguage swaps in texts
 * read from the other language's script.
 */
package ru.calsanex.port;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaEngine {
    private static final String TAG = "scratches";

    /**
     * Filled by the sc* handlers while run() loads the scripts; hosts read it directly.
     */
    public final World world = new World();
    private final Host host;
    private final Sound sound;
    /**
     * One worker thread, so call(), post() and postMenu() tasks run one at a time in submission
     * order and never overlap on g.
     */
    private final ExecutorService script =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "script"));
    /**
     * Only fires timers; its callbacks never touch g themselves, they hand the call to the script
     * thread through whenRunning and call.
     */
    private final ScheduledExecutorService clock =
            Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "timers"));
    /**
     * Armed futures by timer id; this map's monitor also guards pending, so the two always change
     * together.
     */
    private final Map<Integer, ScheduledFuture<?>> timers = new HashMap<>();
    /** Кто и на сколько взведён — чтобы сохранение забрало их с собой. */
    private final Map<Integer, Pending> pending = new HashMap<>();

    /**
     * A saved timer: the id, the name of the global function to call, and the absolute wall-clock
     * time in milliseconds when it was due, so restoreTimers can work out how much is left.
     */
    public static final class Pending {
        public final int id;
        public final String fn;
        public final long due;
        Pending(int id, String fn, long due) { this.id = id; this.fn = fn; this.due = due; }
    }
    /**
     * The script's global table; null until run() starts, which is why has() checks it first.
     */
    private LuaTable g;

    /** Защёлка текущего scSleep — её снимают пропуск и пауза. */
    private volatile CountDownLatch sleeper;
    /**
     * Absolute deadline of the current sleep slice, kept so skipWait can report how much sleep was
     * cut off.
     */
    private volatile long sleepUntil;

    /** Стопка открытых scBegin — чтобы scEnd закрыл правильное */
    private final List<String> stack = new ArrayList<>();
    /** Таймеры, сработавшие на паузе, — ждут её снятия. */
    private final List<Runnable> held = new ArrayList<>();

    /** Русская версия скрипта: тексты в windows-1251. */
    private boolean ru;
    /**
     * Set by scFXPlayEx only when the channel is SC_STEP, read and cleared by the next scSleep,
     * and cleared by scSwitch.
     */
    private boolean stepped;

    /** SC_* — числа, а значит имена теряются. Помним, чтобы говорить. */
    private final Map<String, Integer> consts = new HashMap<>();
    /**
     * First name found for each number; which name is "first" follows luaj's traversal order of g.
     */
    private final Map<Integer, String> constNames = new HashMap<>();

    /** Имена действий, которые берутся раньше прочих имён того же числа. */
    private static final String[] ACTIONS = {"SC_FEEDBACK", "SC_CUSTOM", "SC_ZOOMOUT",
            "SC_ZOOMBACK", "SC_FEEDBACK_EX", "SC_ROOM", "SC_NODE", "SC_ZOOM"};
    /**
     * Every name for each number, joined by "/", e.g. two constants both equal to 5 give
     * "SC_A/SC_B"; only args() reads it.
     */
    private final Map<Integer, String> allNames = new HashMap<>();

    // --- лист создания ---
    private World.Room curRoom;
    /**
     * The cur* fields point at what the script is creating during load: scCreate sets one kind and
     * clears the narrower or preceding kinds, and scEnd clears them by type, so later setup calls
     * land on the right entity.
     */
    private World.Node curNode;
    private World.Zoom curZoom;
    private World.Choice curChoice;
    private World.Script curScript;
    private World.Track curTrack;
    private World.Item curItem;
    private World.Hotspot curObject;

    /**
     * The bound* fields are the scBind targets used during play once the cur* fields are empty;
     * setView drops the room, node and zoom binds.
     */
    private World.Room boundRoom;
    private World.Node boundNode;
    private World.Zoom boundZoom;
    private World.Track boundTrack;
    private World.Item boundItem;
    private World.Hotspot boundObject;
    /** Объект, с которым сейчас имеет дело игрок — запасная цель target() */
    private World.Hotspot activeObject;

    /**
     * Percent-style speeds; scSet may replace them with 25, 50 or 75 for the preset constants, or
     * with any positive raw value.
     */
    private int txtSpeed = 50, movSpeed = 25;

    /** Очередь служебных дел меню, пока сценарий стоит на паузе */
    private final Object gate = new Object();
    /**
     * Guarded by gate; filled by postMenu only while paused and drained by doChores.
     */
    private final ArrayDeque<Runnable> chores = new ArrayDeque<>();
    /** Эпоха — растёт, когда текущую задачу списывают. Задача, вставшая в очередь до того, уже не та. */
    private volatile int era;
    /** Эпоха задачи, которая сейчас бежит — чтобы она могла встать, когда время вышло. */
    private volatile int taskEra;

    /** Начальный смысл переменных — с ним сверяем, что изменилось и что хранить. */
    private final Map<String, LuaValue> baseline = new HashMap<>();
    /** Ассеты — для смены языка и субтитров */
    private AssetManager assets;

    /**
     * Sound receives serveMenu as its idle callback, so whatever it runs while idle serves menu
     * chores and can abort a stale task by throwing Abandoned.
     */
    public LuaEngine(Host host, Sound sound) {
        this.host = host;
        this.sound = sound;
        if (sound != null) {
            sound.setIdle(this::serveMenu);
        }
    }

    /** Что взведено прямо сейчас — уезжает в сохранение. */
    public List<Pending> pendingTimers() {
        // The copy is taken under the timers lock, so the caller gets a consistent list even while
        // timers fire.
        List<Pending> out = new ArrayList<>();
        synchronized (timers) {
            // A timer stays here until its call runs, so one that came due during a pause is
            // carried too, overdue.
            out.addAll(pending.values());
        }
        return out;
    }

    /** Поднять таймеры из сохранения — ровно столько, сколько им оставалось. */
    public void restoreTimers(List<Pending> pending) {
        // Every armed timer is cancelled and both maps are emptied before rescheduling, all under
        // one lock.
        synchronized (timers) {
            // Every armed timer is dropped, not only the ids in the save, so timers from the
            // current game cannot outlive the load. cancel(false) lets a callback that is already
            // running finish; its call, like one held by a pause, then finds its entry gone.
            for (ScheduledFuture<?> f : timers.values()) f.cancel(false);
            timers.clear();
            this.pending.clear();
        }
        // Remaining delay is due minus now, floored at 0.05 s: a timer due 3000 ms from now gets
        // 3.0 s, and one already 2 s overdue fires after 0.05 s.
        long now = System.currentTimeMillis();
        for (Pending p : pending) schedule(p.id, Math.max(0.05,
                (p.due - now) / 1000.0), p.fn);
    }

    /**
     * paused is checked under the held lock that setPaused also takes while draining, so a
     * runnable is either parked and posted on unpause or run now, never lost in between.
     */
    private void whenRunning(Runnable r) {
        synchronized (held) {
            if (paused) { held.add(r); return; }
        }
        r.run();
    }

    /**
     * True while a task runs or the script holds scLock.
     */
    public boolean busy() { return running || locked; }
    public boolean locked() { return locked; }
    /**
     * Only functions count; a global holding any other value gives false.
     */
    public boolean has(String name) { return g != null && g.get(name).isfunction(); }

    /**
     * The steps are ordered: handlers must exist before any script loads, constants are cached
     * after the first asset defines them because every handler compares codes through c() (which
     * returns Integer.MIN_VALUE until then), text edits come next, and the baseline is taken last
     * so saves measure against the edited texts.
     */
    public void run(AssetManager assets, boolean ru) throws Exception {
        this.ru = ru;
        this.assets = assets;
        g = JsePlatform.standardGlobals();
        install();
        load(assets, "scream.sc", "@scream.lua");
        cacheConstants();
        // канал реплик: номера SC_* известны только теперь
        if (sound != null) sound.setLineChannel(c("SC_FX"));
        // The world receives the numeric value of SC_ZOOMOUT, which is only known after
        // cacheConstants.
        world.shapeBack = c("SC_ZOOMOUT");
        // The scenario asset is chosen by language; its top-level code calls scCreate and friends,
        // which build world.
        load(assets, ru ? "scratches-ru.sc" : "scratches.sc", "@scratches.lua");
        dropTutorial();
        fixRussian();
        mendScript();
        captureBaseline();
        world.captureDefaults();
        Log.i(TAG, "мир построен: комнат " + world.rooms.size()
                + ", точек обзора " + world.nodes.size() + ", крупных планов " + world.zooms.size());
    }

    /** Реплики msg01109–msg01117 гасим пустой строкой. */
    private void dropTutorial() {
        // The key is padded to two digits: i = 9 gives "msg01109" and i = 17 gives "msg01117";
        // say() skips any key that isn't already a string global.
        for (int i = 9; i <= 17; i++) {
            say("msg011" + (i < 10 ? "0" : "") + i, "");
        }
    }

    /** Подмена grabRag_dc: в оригинальном скрипте она падает. */
    private void mendScript() {
        // The global is replaced only if the script defined it; the replacement makes its calls
        // through g by name.
        if (g.get("grabRag_dc").isfunction()) {
            g.set("grabRag_dc", new VarArgFunction() {
                @Override public Varargs invoke(Varargs a) {
                    // The steps play the grab sound, disable the target object, bind and add the
                    // item, set the left face of the current or bound node, then bind node n2 and
                    // set its left face too, each with its own numeric flag.
                    sc("scFXPlay", LuaValue.valueOf("fx-grab.ogg"));
                    sc("scDisable", g.get("SC_OBJECT"));
                    sc("scBind", g.get("SC_ITEM"), LuaValue.valueOf("rag-dc"));
                    sc("scInventoryAdd");
                    sc("scTextureUpdate", g.get("SC_LEFT"),
                            LuaValue.valueOf("hs-cellar_dc_n2l.jpg"), LuaValue.valueOf(1));
                    sc("scBind", g.get("SC_NODE"), LuaValue.valueOf("n2"));
                    sc("scTextureUpdate", g.get("SC_LEFT"),
                            LuaValue.valueOf("hs-cellar_dc_n1l.jpg"), LuaValue.valueOf(0));
                    return LuaValue.NIL;
                }
            });
            Log.i(TAG, "скрипт: grabRag_dc заменён — в оригинале он падает");
        }
    }

    /**
     * Calls a global by name with the given arguments, doing nothing if it isn't a function.
     */
    private void sc(String name, LuaValue... args) {
        LuaValue f = g.get(name);
        if (f.isfunction()) f.invoke(LuaValue.varargsOf(args));
    }

    /** Правки русского перевода. */
    private void fixRussian() {
        // Only the windows-1251 script gets these edits; each one goes through say(), so hints
        // with the same text follow.
        if (!ru) return;
        say("msg50028", "Но я оплакивал не Блэквуда. Я оплакивал самого себя\u2026");
        say("msg50030", "Я оставил это там, в поместье Блэквуд. Навеки.");
        // в оригинальных строках латинские «a» и «e» вместо кириллических
        mend("dlg01144", "чертовa", "чертова");
        mend("dlg01248", "прeбывание", "пребывание");
        mend("dlg01223", "увидешь", "увидишь");
        typos();
    }

    /** Переводчики по-разному раздают пробелы у многоточий и знаков препинания */
    private void typos() {
        // Every string-keyed global named msg* or dlg* is visited; numbers are skipped by the
        // TSTRING check even though Lua counts them as strings.
        for (LuaValue k : g.keys()) {
            if (!k.isstring()) continue;
            String t = k.tojstring();
            if (!t.startsWith("msg") && !t.startsWith("dlg")) continue;
            LuaValue v = g.get(k);
            if (v.type() != LuaValue.TSTRING) continue;
            // text() decodes the bytes in the current encoding; the Cyrillic test below keeps
            // Latin-only strings unchanged.
            String s = text(v);
            // только тексты с кириллицей
            if (s == null || !s.matches("(?s).*[А-Яа-яЁё].*")) continue;

            // двойные пробелы, пробел перед знаком пунктуации, три точки слитно
            // со словом, две точки в конце вместо многоточия
            String c = s.replaceAll("[ ]{2,}", " ")
                    .replaceAll("[ ]+([,.;:!?])(?!\\.)", "$1")
                    .replaceAll("\\.\\.\\.(?=[А-Яа-яЁё])", "... ")
                    .replaceAll("(?<=[А-Яа-яЁёA-Za-z])\\.\\.(?!\\.)\\s*$", "...")
                    // точка после ! или ? лишняя
                    .replaceAll("([!?])\\.(?!\\.)", "$1")
                    .trim();
            // The rules trace like this: "Тихо  ,  там.." loses the double spaces, then the space
            // before the comma becomes "Тихо, там..", then the final two dots become three, giving
            // "Тихо, там..."; a space before "..." is kept because of the lookahead, "...Да"
            // becomes "... Да", and "!." becomes "!".
            if (!c.equals(s)) say(t, c);
        }
    }

    /**
     * No-op when the key is missing or the fragment is absent, so running it again after
     * relanguage does no harm; every occurrence is replaced and the result trimmed.
     */
    private void mend(String key, String from, String to) {
        String s = text(g.get(key));
        if (s == null || !s.contains(from)) return;
        say(key, s.replace(from, to).trim());
    }

    /** Заменить текст реплики; подсказки с тем же текстом меняются вместе с ней. */
    private void say(String key, String s) {
        // Only existing string globals are replaced; the old text is compared decoded, and an
        // empty old text is not matched, so empty hints stay empty.
        if (g.get(key).type() != LuaValue.TSTRING) return;
        String old = text(g.get(key));
        // bytes() encodes in the current language, matching how text() will read the value back.
        g.set(key, bytes(s));
        if (old == null || old.isEmpty()) return;
        if (old.equals(world.hintOpen)) world.hintOpen = s;
        if (old.equals(world.hintGrab)) world.hintGrab = s;
        if (old.equals(world.hintClose)) world.hintClose = s;
        if (old.equals(world.hintItem)) world.hintItem = s;
    }

    public int textSpeed() { return txtSpeed; }
    public void setTextSpeed(int v) { txtSpeed = v; }
    public int moveSpeed() { return movSpeed; }
    public boolean russian() { return ru; }

    /** Двойной дефис из скрипта — тире. */
    static String dashes(String s) { return s.indexOf('-') < 0 ? s : s.replace("--", "\u2014"); }

    /** Строка скрипта — её байты прочитаны в кодировке текущего языка */
    private String text(LuaValue v) {
        // The raw Lua bytes are decoded as windows-1251 or ISO-8859-1 rather than through luaj's
        // own conversion; ISO-8859-1 maps each byte to one char, so bytes() gives the same bytes
        // back.
        if (!v.isstring()) return "";
        LuaString s = v.checkstring();
        try {
            return dashes(new String(s.m_bytes, s.m_offset, s.m_length,
                    ru ? "windows-1251" : "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            return v.tojstring();
        }
    }

    /**
     * Сменить язык на ходу: прочитать скрипт другого языка, взять из него тексты
     * и подменить ими строки текущего мира.
     *
     * Состояние (флаги, инвентарь, сцена) не трогаем, подменяются только слова.
     * Возвращает пары «старый текст — новый текст».
     */
    public Map<String, String> relanguage(boolean to) {
        // Nothing to do if the language is already the requested one or run() hasn't stored the
        // assets yet.
        if (to == ru || assets == null) return new HashMap<>();
        // Snapshot of the non-text state, compared again at the end to log anything the swap
        // disturbed.
        Map<String, String> before = stateSnapshot();
        Map<String, String> changed = new HashMap<>();
        try {
            // A second, separate globals table with sc* stubs, so the other script's top-level
            // code runs but cannot create world entries or touch sound.
            LuaTable other = JsePlatform.standardGlobals();
            hush(other);
            try (InputStream in = assets.open(to ? "scratches-ru.sc" : "scratches.sc")) {
                LoadState.load(in, "@other.lua", other).call();
            }
            // тексты другого языка по именам
            Map<String, String> words = new HashMap<>();
            for (LuaValue k = LuaValue.NIL;;) {
                Varargs n = other.next(k);
                if ((k = n.arg1()).isnil()) break;
                // textIn decodes with the target language's encoding, because ru still names the
                // old language at this point.
                if (words(k, n.arg(2))) words.put(k.tojstring(), textIn(n.arg(2), to));
            }
            Map<String, String> old = new HashMap<>();
            List<String> mine = new ArrayList<>();
            // Only names present in both scripts are swapped; their old texts are decoded now,
            // before ru changes encoding.
            for (LuaValue k = LuaValue.NIL;;) {
                Varargs n = g.next(k);
                if ((k = n.arg1()).isnil()) break;
                if (words(k, n.arg(2))) {
                    String nm = k.tojstring();
                    if (words.containsKey(nm)) { mine.add(nm); old.put(nm, text(n.arg(2))); }
                }
            }
            ru = to; // до применения — чтобы новые байты пошли в новой кодировке
            for (String nm : mine) {
                String next = words.get(nm);
                String cur = old.get(nm);
                if (next.equals(cur)) continue; // один текст в двух языках — не перекрашиваем зря
                // Encoded after ru flipped, so the bytes match the new language.
                LuaValue v = bytes(next);
                g.set(nm, v);
                // Updating the baseline too keeps a swapped text from being reported by
                // changedGlobals as a player change.
                if (baseline.containsKey(nm)) baseline.put(nm, v);
                // Keyed by the old displayed text (text() already applied dashes) so world.repaint
                // can find the strings on screen.
                changed.put(cur, dashes(next));
            }
        } catch (Exception e) {
            // The flag moves only with the texts, in the try above.
            Log.w(TAG, "смена языка: " + e);
        }
        // Repaint and retitling run even if loading failed, with whatever pairs were collected;
        // items keep titleRaw so the localized title can be rebuilt.
        world.repaint(changed);
        for (World.Item it : world.items.values())
            it.title = ru ? ItemNames.ru(it.titleRaw) : it.titleRaw;
        // The other language's texts overwrite earlier edits, so the blank lines and text edits
        // are applied again.
        dropTutorial();
        fixRussian();
        Log.i(TAG, "язык сменён: перекрашено слов " + changed.size());

        // сверка: смена языка не должна менять состояние скрипта
        Map<String, String> after = stateSnapshot();
        for (Map.Entry<String, String> o : before.entrySet()) {
            String now = after.get(o.getKey());
            if (now == null) Log.w(TAG, "СГИНУЛО " + o.getKey() + " = " + o.getValue());
            else if (!now.equals(o.getValue()))
                Log.w(TAG, "ИЗМЕНИЛОСЬ " + o.getKey() + ": " + o.getValue() + " -> " + now);
        }
        for (String k : after.keySet())
            if (!before.containsKey(k)) Log.w(TAG, "ПОЯВИЛОСЬ " + k + " = " + after.get(k));
        return changed;
    }

    /** Нестроковые простые глобалы — имя и значение, для сверки при смене языка. */
    private Map<String, String> stateSnapshot() {
        // String-keyed globals whose value is not a string, function or table, compared by their
        // tojstring form.
        Map<String, String> out = new HashMap<>();
        for (LuaValue k = LuaValue.NIL;;) {
            Varargs n = g.next(k);
            if ((k = n.arg1()).isnil()) break;
            LuaValue v = n.arg(2);
            if (k.type() == LuaValue.TSTRING && v.type() != LuaValue.TSTRING
                    && !v.isfunction() && !v.istable())
                out.put(k.tojstring(), v.tojstring());
        }
        return out;
    }

    /**
     * Both key and value must be Lua strings in the strict TSTRING sense, so numbers are left out.
     */
    private static boolean words(LuaValue k, LuaValue v) {
        return k.type() == LuaValue.TSTRING && v.type() == LuaValue.TSTRING;
    }

    /** Заглушить вызовы движка во втором мире, чтобы его загрузка ничего не меняла. */
    private void hush(LuaTable t) {
        // Iterates this engine's g, not t: every sc-prefixed function registered here gets a
        // matching no-op in t.
        for (LuaValue k = LuaValue.NIL;;) {
            Varargs n = g.next(k);
            if ((k = n.arg1()).isnil()) break;
            if (!k.isstring() || !n.arg(2).isfunction()) continue;
            String nm = k.tojstring();
            if (nm.startsWith("sc")) t.set(nm, new VarArgFunction() {
                @Override public Varargs invoke(Varargs a) { return LuaValue.NIL; }
            });
        }
    }

    /**
     * Every ".srt" in the name gets "-ru", so "intro.srt" becomes "intro-ru.srt".
     */
    private static String ru(String srt) { return srt.replace(".srt", "-ru.srt"); }

    /**
     * Subtitle files are read as UTF-8, unlike the script strings; a missing asset is reported to
     * the host and gives null.
     */
    private Subtitles srt(String file) {
        try (InputStream in = assets.open(file)) {
            return Subtitles.parse(in, "UTF-8");
        } catch (Exception e) {
            host.unimplemented("нет субтитров " + file);
            return null;
        }
    }

    /** Текст в кодировке указанного языка. */
    private String textIn(LuaValue v, boolean to) {
        // Same decoding as text() but with the language given by the caller and without the dash
        // conversion; checkstring throws for a non-string, so callers filter with words() first.
        LuaString s = v.checkstring();
        try { return new String(s.m_bytes, s.m_offset, s.m_length, to ? "windows-1251" : "ISO-8859-1"); }
        catch (UnsupportedEncodingException e) { return v.tojstring(); }
    }

    /** Текст в байты скрипта — в кодировке текущего языка */
    private LuaValue bytes(String s) {
        // Inverse of text() for the current language; String.getBytes replaces characters the
        // charset cannot encode.
        try { return LuaString.valueOf(s.getBytes(ru ? "windows-1251" : "ISO-8859-1")); }
        catch (UnsupportedEncodingException e) { return LuaValue.valueOf(s); }
    }

    /**
     * The chunk name is what luaj shows in error messages for code from this asset.
     */
    private void load(AssetManager am, String file, String name)
            throws Exception {
        try (InputStream in = am.open(file)) {
            LoadState.load(in, name, g).call();
        }
    }

    /** Запомнить константы SC_* и их имена. */
    private void cacheConstants() {
        // Every global whose name starts with SC_ and whose value is a number is recorded; toint
        // truncates fractions.
        for (LuaValue k = LuaValue.NIL;;) {
            Varargs n = g.next(k);
            if ((k = n.arg1()).isnil()) break;
            if (!k.isstring()) continue;
            String name = k.tojstring();
            if (!name.startsWith("SC_") || !n.arg(2).isnumber()) continue;
            int id = n.arg(2).toint();
            consts.put(name, id);
            // первое имя остаётся основным
            if (!constNames.containsKey(id)) constNames.put(id, name);
            String prev = allNames.get(id);
            // Appends each further name for the same number, in traversal order.
            allNames.put(id, prev == null ? name : prev + "/" + name);
        }
    }

    /** Число константы по имени; Integer.MIN_VALUE, если такой нет. */
    public int constant(String name) { return c(name); }

    /**
     * Integer.MIN_VALUE stands for a missing constant, so comparisons against it fail for any
     * ordinary argument.
     */
    private int c(String name) {
        Integer id = consts.get(name);
        return id == null ? Integer.MIN_VALUE : id;
    }

    /**
     * Falls back to "SC_" plus the number, e.g. 7 gives "SC_7".
     */
    private String nameOf(int id) {
        String n = constNames.get(id);
        return n == null ? "SC_" + id : n;
    }

    /**
     * When an action constant shares its number with other constants, the action name wins, so
     * hotspot actions carry names that speaks() recognises.
     */
    private String actionName(int id) {
        for (String name : ACTIONS) if (c(name) == id) return name;
        return nameOf(id);
    }

    /**
     * Maps a face constant to an index through World.faceOf using the current constant values;
     * callers treat a negative result as "not a face".
     */
    private int faceOf(int kind) {
        return World.faceOf(kind, c("SC_FRONT"), c("SC_BACK"), c("SC_LEFT"),
                c("SC_RIGHT"), c("SC_UP"), c("SC_DOWN"));
    }

    /** Что сейчас на экране. */
    private String viewRoom, viewNode, viewZoom;

    public String currentRoom() { return viewRoom; }
    public String currentNode() { return viewNode; }

    /**
     * Clearing the room, node and zoom binds makes later scBind SC_NODE resolve against the new
     * room and lets scTexture fall back to the view; the node recorded here is the one scSwitch
     * SC_ROOM returns to.
     */
    public void setView(String room, String node, String zoom) {
        viewRoom = room;
        viewNode = node;
        viewZoom = zoom;
        boundRoom = null;
        boundNode = null;
        boundZoom = null;
        if (room != null && node != null) {
            World.Room r = world.room(room);
            if (r != null) r.lastVisited = node;
        }
    }

    // ---------- вызовы действий ----------

    public void call(String global, double arg) {
        // The lookup happens on the caller's thread, so a missing function is reported at once
        // without queueing anything.
        LuaValue f = g.get(global);
        if (!f.isfunction()) {
            host.unimplemented("нет функции " + global);
            return;
        }
        script.execute(() -> {
            // taskEra records the era this task started in, which waitWhilePaused and serveMenu
            // compare against.
            taskEra = era; running = true; host.busy(true);
            try {
                f.call(LuaValue.valueOf(arg));
            } catch (Exception e) {
                // Abandoned only logs, because abandoned() finds it anywhere in the cause chain
                // even when the throw comes back wrapped by the Lua call.
                if (abandoned(e)) Log.i(TAG, "задача " + global + " брошена: мир сменили");
                else { Log.w(TAG, "ошибка в " + global, e); host.unimplemented(global + ": " + e.getMessage()); }
            } finally { running = false; locked = false; host.busy(false); }
        });
    }

    /**
     * Same as the numeric form, but the function is called without arguments and the task always
     * runs.
     */
    public void call(String global) { call(global, () -> true); }

    /** Как call, но задача бежит, лишь если still ещё верно, когда до неё дошла очередь. */
    private void call(String global, BooleanSupplier still) {
        LuaValue f = g.get(global);
        if (!f.isfunction()) {
            host.unimplemented("нет функции " + global);
            return;
        }
        script.execute(() -> {
            // The condition is checked on the script thread when the task's turn comes, not when
            // it was queued; timers use this to drop stale calls.
            if (!still.getAsBoolean()) return;
            taskEra = era; running = true; host.busy(true);
            try {
                f.call();
            } catch (Exception e) {
                if (abandoned(e)) Log.i(TAG, "задача " + global + " брошена: мир сменили");
                else { Log.w(TAG, "ошибка в " + global, e); host.unimplemented(global + ": " + e.getMessage()); }
            } finally { running = false; locked = false; host.busy(false); }
        });
    }

    /**
     * Runs r on the script thread after everything already queued.
     */
    public void post(Runnable r) { script.execute(r); }
    /** Оборвать реплику. */
    public void stopTalk() { if (sound != null) sound.stop(c("SC_FX")); }

    /**
     * Служебное дело меню: без паузы — в очередь скрипта; на паузе — в очередь дел,
     * которую разбирает ждущий сценарий или сама нитка скрипта.
     */
    public void postMenu(Runnable r) {
        // Unpaused, the chore joins the script queue like any task; paused, it is queued under
        // gate and any task waiting in waitWhilePaused is woken to run it.
        synchronized (gate) {
            if (!paused) {
                script.execute(r);
                return;
            }
            chores.add(r);
            gate.notifyAll();
        }
        // Also queued on the script thread so the chore still runs when no task is waiting;
        // whichever runs first drains the queue and the other finds it empty.
        script.execute(this::doChores);
    }

    /** Разобрать накопленные дела меню. */
    public void doChores() {
        // Each chore is taken under gate but run outside it, so a chore may call postMenu or
        // setPaused; one chore's exception is logged and the rest still run.
        for (;;) {
            Runnable r;
            synchronized (gate) { r = chores.poll(); }
            if (r == null) return;
            try { r.run(); } catch (Exception e) { Log.w(TAG, "дело меню: " + e); }
        }
    }

    /**
     * Idle callback for Sound: serves chores, then throws Abandoned if the world changed since the
     * running task started.
     */
    private void serveMenu() {
        doChores();
        // мир сменили, пока задача ждала — она брошена
        if (era != taskEra) throw new Abandoned();
    }

    /** Сменили мир — текущая задача брошена, ждущих будим. */
    public void abandonRunning() {
        // The notify wakes a task waiting in waitWhilePaused, which then sees the new era and
        // throws.
        newEra();
        synchronized (gate) { gate.notifyAll(); }
    }

    /**
     * Paired with abandonIfStale: read the era before a long step, then check it afterwards.
     */
    public int era() { return era; }

    /** Бросить задачу, если мир сменили после эпохи seen. */
    public void abandonIfStale(int seen) { if (era != seen) throw new Abandoned(); }

    /**
     * Raising era makes every task started earlier stale.
     */
    private void newEra() { era++; }

    /** Брошенная задача; без стека — это не ошибка. */
    private static final class Abandoned extends RuntimeException {
        /**
         * Suppression and the stack trace are turned off, so throwing it to unwind a task is
         * cheap.
         */
        Abandoned() { super(null, null, false, false); }
    }

    /**
     * Walks the cause chain, so a wrapped Abandoned still counts.
     */
    private static boolean abandoned(Throwable t) {
        for (; t != null; t = t.getCause()) if (t instanceof Abandoned) return true;
        return false;
    }

    /** Ждать снятия паузы, попутно делая дела меню; смена мира бросает задачу. */
    private void waitWhilePaused() {
        // Loops until the pause is lifted and no chores are left: with chores queued it runs them,
        // paused with none it waits on gate, and after each step a changed era throws Abandoned;
        // an interrupt returns with the interrupt flag set.
        int mine = taskEra;
        for (;;) {
            synchronized (gate) {
                if (era != mine) break; // смену мира сценарий не переживает
                if (!paused && chores.isEmpty()) return;
                if (chores.isEmpty()) {
                    try { gate.wait(); } catch (InterruptedException e) {
                        Thread.currentThread().interrupt(); return;
                    }
                    continue;
                }
            }
            doChores();
            if (era != mine) break;
        }
        throw new Abandoned();
    }

    public void setPaused(boolean p) {
        // paused is set under gate and waiters are woken; when unpausing with chores left, a drain
        // is queued, since no paused task is waiting to run them.
        synchronized (gate) { paused = p; gate.notifyAll(); if (!p && !chores.isEmpty()) script.execute(this::doChores); }
        // пауза будит спящий scSleep
        if (p) {
            // Pausing wakes scSleep early; pause() then waits out the pause and sleeps the
            // remainder. The flag is already set, so the woken sleep doesn't take it for a skip.
            CountDownLatch wake = sleeper;
            if (wake != null) wake.countDown();
        }
        // Also taken under held, so whenRunning sees the same value; on unpause the parked timer
        // calls are posted in the order they fired.
        synchronized (held) {
            paused = p;
            if (!p) {
                for (Runnable r : held) script.execute(r);
                held.clear();
            }
        }
    }
    /**
     * The volatile fields below are read from the host, timers and script threads.
     */
    public boolean paused() { return paused; }
    private volatile boolean paused;
    private volatile boolean locked, running;

    // ---------- звук ----------

    /** Текущая дорожка музыки. */
    private String tune;

    /**
     * Name of the last track started by playTrack; scTrackStop and scTrackFadeOut clear it, and a
     * save records it for restoreSound.
     */
    public String tune() { return tune; }

    /**
     * A missing track or one without a file is only logged; tune changes only when music actually
     * starts.
     */
    public void playTrack(String name) {
        World.Track t = name == null ? null : world.track(name);
        if (sound == null) return;
        if (t == null || t.file == null) {
            Log.i(TAG, "нет дорожки " + name);
            return;
        }
        tune = name;
        sound.playMusic(t.file, t.loop, t.volume, t.fadeIn);
    }

    /**
     * Channel-to-file map from Sound, or empty without sound.
     */
    public Map<Integer, String> loops() {
        return sound == null ? new HashMap<>() : sound.loops();
    }

    /** Звук из сохранения: петли по каналам и дорожка. */
    public void restoreSound(String track, Map<Integer, String> loops) {
        // Each saved loop is replayed on its own channel, then the music track, if one was saved.
        if (sound == null) return;
        for (Map.Entry<Integer, String> l : loops.entrySet())
            sound.play(l.getKey(), l.getValue(), false, true);
        if (track != null && !track.isEmpty()) playTrack(track);
    }

    /**
     * shutdownNow interrupts the script thread, and pause() and waitWhilePaused return when
     * interrupted.
     */
    public void shutdown() {
        clock.shutdownNow();
        script.shutdownNow();
        if (sound != null) sound.stopAll();
    }

    // ---------- регистр функций API ----------

    /** Вызовы, для которых есть только заглушка. */
    private static final String[] REST = {};
    /** Вызовы, которые движку не нужны. */
    private static final String[] SKIPPED = {"scInit", "scRun", "scTerminate",
            "scMenuSetSaveFunc",
    };

    /**
     * Each handler runs on the thread running the Lua code: the loading thread during run(), the
     * script thread afterwards.
     */
    private void install() {
        fn("scCreate", a -> {
            // Argument 1 is the kind constant and argument 2 the name; kinds not matched here are
            // ignored.
            int type = a.arg(1).toint();
            String name = a.arg(2).tojstring();
            // A new room closes any open node, zoom and object; nodes and zooms need an open room
            // and are otherwise ignored.
            if (type == c("SC_ROOM")) {
                curRoom = new World.Room(); curRoom.name = name;
                world.rooms.put(name, curRoom); world.roomOrder.add(name);
                curNode = null; curZoom = null; curObject = null;
            } else if (type == c("SC_NODE") && curRoom != null) {
                curNode = new World.Node(); curNode.name = name; curNode.room = curRoom.name;
                // Nodes are keyed by room and name; zooms below are keyed by name alone, so a
                // later zoom with the same name replaces the earlier entry in world.zooms.
                curRoom.nodes.add(curNode); world.nodes.put(World.key(curRoom.name, name), curNode);
                curZoom = null; curObject = null;
            } else if (type == c("SC_ZOOM") && curRoom != null) {
                curZoom = new World.Zoom(); curZoom.name = name; curZoom.room = curRoom.name;
                curRoom.zooms.add(curZoom); world.zooms.put(name, curZoom);
                curObject = null;
            } else if (type == c("SC_CHOICE")) {
                curChoice = new World.Choice(); curChoice.name = name;
                world.choices.put(name, curChoice); curObject = null;
            } else if (type == c("SC_SCRIPT")) {
                curChoice = null; // иначе scChoiceAdd дописал бы в прошлый выбор
                curScript = new World.Script(); curScript.name = name;
                world.scripts.put(name, curScript); curObject = null;
            } else if (type == c("SC_TRACK")) {
                // Each new kind clears the cursor of the kind handled just before it, so a later
                // scTrackSet, scInventorySet or scScriptAdd cannot land on a stale entity.
                curScript = null;
                curTrack = new World.Track(); curTrack.name = name;
                world.tracks.put(name, curTrack); curObject = null;
            } else if (type == c("SC_ITEM")) {
                curTrack = null;
                curItem = new World.Item(); curItem.name = name;
                world.items.put(name, curItem); curObject = null;
            } else if (type == c("SC_OBJECT")) {
                curItem = null;
                curObject = new World.Hotspot(); curObject.name = name;
                // Объект живёт в точке обзора или в крупном плане — это решает стопка scBegin.
                if (inside("SC_ZOOM") && curZoom != null) curZoom.hot.add(curObject);
                else if (curNode != null) curNode.hot.add(curObject);
            }
            return LuaValue.NIL;
        });

        // Pushes the first name of the construct number; inside() reads the top of this stack.
        fn("scBegin", a -> { stack.add(nameOf(a.arg(1).toint())); return LuaValue.NIL; });
        // Pops one entry whatever the argument, then clears cursors by type; the object cursor is
        // cleared in every case.
        fn("scEnd", a -> {
            if (!stack.isEmpty()) stack.remove(stack.size() - 1);
            int type = a.arg(1).toint();
            if (type == c("SC_ZOOM")) curZoom = null;
            else if (type == c("SC_NODE")) curNode = null;
            else if (type == c("SC_ROOM")) { curRoom = null; curNode = null; curZoom = null; }
            curObject = null;
            return LuaValue.NIL;
        });
        // During load the cur* entities are targeted, during play the bound ones; the face SC_ZOOM
        // sets the zoom picture instead of a node face.
        fn("scTexture", a -> {
            int face = a.arg(1).toint();
            String file = a.arg(2).tojstring();
            World.Zoom zoom = curZoom != null ? curZoom : boundZoom;
            World.Node node = curNode != null ? curNode : boundNode;
            if (face == c("SC_ZOOM")) {
                if (zoom != null) zoom.texture = file;
            } else if (node != null) {
                int f = faceOf(face);
                if (f >= 0) node.faces[f] = file;
            }
            return LuaValue.NIL;
        });
        // Arguments are x, y, width, height and face; face SC_ZOOM is stored as -1.
        fn("scPlace", a -> {
            World.Hotspot h = target();
            if (h == null) return LuaValue.NIL;
            h.x = a.arg(1).toint(); h.y = a.arg(2).toint();
            h.w = a.arg(3).toint(); h.h = a.arg(4).toint();
            int face = a.arg(5).toint();
            h.face = face == c("SC_ZOOM") ? -1 : faceOf(face);
            h.placed = true;
            return LuaValue.NIL;
        });
        fn("scOnHover", a -> {
            World.Hotspot h = target();
            if (h != null) h.cursor = a.arg(1).toint();
            return LuaValue.NIL;
        });
        // The argument is decoded as script text only for speaking actions; other actions keep it
        // as a plain Java string, with "" for nil.
        fn("scOnClick", a -> {
            World.Hotspot h = target();
            if (h == null) return LuaValue.NIL;
            h.act = actionName(a.arg(1).toint());
            // у реплик аргумент — текст в кодировке языка, у прочих действий — как есть
            h.arg = speaks(h.act) ? text(a.arg(2)) : a.arg(2).isnil() ? "" : a.arg(2).tojstring();
            h.voice = a.arg(3).isstring() ? a.arg(3).tojstring() : "";
            return LuaValue.NIL;
        });
        // Only applies while a node is being created.
        fn("scFootstep", a -> { if (curNode != null) curNode.footstep = a.arg(1).tojstring(); return LuaValue.NIL; });

        // ---------- привязка и переходы ----------
        fn("scBind", a -> {
            int type = a.arg(1).toint();
            String name = a.arg(2).isnil() ? "" : a.arg(2).tojstring();
            // A room bind resets node and zoom; a node is looked up in the bound room or else the
            // viewed room; node and zoom binds clear each other so findObject searches one place.
            if (type == c("SC_ROOM")) { boundRoom = world.room(name); boundNode = null; boundZoom = null; }
            else if (type == c("SC_NODE")) { String r = boundRoom != null ? boundRoom.name : viewRoom; boundNode = world.node(r, name); boundZoom = null; }
            else if (type == c("SC_ZOOM")) { boundZoom = world.zoom(name); boundNode = null; }
            else if (type == c("SC_TRACK")) boundTrack = world.track(name);
            else if (type == c("SC_ITEM")) boundItem = world.item(name);
            else if (type == c("SC_OBJECT")) boundObject = findObject(name);
            return LuaValue.NIL;
        });
        // Clears stepped, so a sleep after a switch is never skipped as a footstep sleep.
        fn("scSwitch", a -> {
            int type = a.arg(1).toint();
            String name = a.arg(2).isnil() ? "" : a.arg(2).tojstring();
            stepped = false;
            if (type == c("SC_ROOM")) {
                // в комнату — на последнюю посещённую точку обзора, иначе на первую
                World.Room rm = world.room(name);
                // Returns to the node recorded by setView or scSetLastVisited, else the room's
                // first node; a room with no nodes switches nowhere.
                if (rm != null && !rm.nodes.isEmpty()) {
                    String node = rm.lastVisited != null ? rm.lastVisited : rm.nodes.get(0).name;
                    host.showNode(name, node);
                }
            } else if (type == c("SC_NODE")) host.showNode(viewRoom, name);
            else if (type == c("SC_ZOOM")) host.switchZoom(name);
            else if (type == c("SC_ZOOMOUT")) host.zoomBack();
            else if (type == c("SC_ZOOMBACK")) host.zoomOut();
            return LuaValue.NIL;
        });
        // Applies to the bound room, otherwise the viewed one.
        fn("scSetLastVisited", a -> {
            World.Room r = boundRoom != null ? boundRoom : world.room(viewRoom);
            if (r != null) r.lastVisited = a.arg(1).tojstring();
            return LuaValue.NIL;
        });
        // Instant only when the second argument equals SC_INSTANT; non-face constants are ignored.
        fn("scLookAt", a -> {
            int face = faceOf(a.arg(1).toint());
            boolean instant = a.arg(2).toint() == c("SC_INSTANT");
            if (face >= 0) host.lookAt(face, instant);
            return LuaValue.NIL;
        });
        fn("scEnable", a -> { toggle(a.arg(1).toint(), true); return LuaValue.NIL; });
        fn("scDisable", a -> { toggle(a.arg(1).toint(), false); return LuaValue.NIL; });
        fn("scFeedback", a -> { if (a.arg(1).isstring()) host.feedback(text(a.arg(1))); return LuaValue.NIL; });
        // The view names come back as "" before anything is shown; unknown keys return nil.
        fn("scGet", a -> {
            int what = a.arg(1).toint();
            if (what == c("SC_ROOM")) return LuaValue.valueOf(viewRoom != null ? viewRoom : "");
            if (what == c("SC_NODE")) return LuaValue.valueOf(viewNode != null ? viewNode : "");
            if (what == c("SC_TXT_SPEED")) return LuaValue.valueOf(txtSpeed);
            if (what == c("SC_MOV_SPEED")) return LuaValue.valueOf(movSpeed);
            return LuaValue.NIL;
        });
        // Resource paths and the splash are ignored; speeds accept presets or raw values, e.g.
        // scSet(SC_TXT_SPEED, SC_HI) stores 75 and a raw 40 stores 40, while zero or below is
        // ignored; anything else is reported through host.stub.
        fn("scSet", a -> {
            int what = a.arg(1).toint();
            if (what == c("SC_RES_PATH") || what == c("SC_RES_FILE") || what == c("SC_SPLASH"))
                return LuaValue.NIL;
            if (what == c("SC_TXT_SPEED") || what == c("SC_MOV_SPEED")) {
                int v = a.arg(2).toint();
                if (v == c("SC_LO")) v = 25;
                else if (v == c("SC_MED")) v = 50;
                else if (v == c("SC_HI")) v = 75;
                if (v <= 0) return LuaValue.NIL;
                if (what == c("SC_TXT_SPEED")) txtSpeed = v; else movSpeed = v;
                return LuaValue.NIL;
            }
            host.stub("scSet", args(a));
            return LuaValue.NIL;
        });
        fn("scHints", a -> LuaValue.NIL);
        // A non-string text clears the hint to ""; unknown hint kinds are ignored.
        fn("scHintsSet", a -> {
            int which = a.arg(1).toint();
            String text = a.arg(2).isstring() ? text(a.arg(2)) : "";
            if (which == c("SC_HINTS_OPEN")) world.hintOpen = text;
            else if (which == c("SC_HINTS_GRAB")) world.hintGrab = text;
            else if (which == c("SC_HINTS_CLOSE")) world.hintClose = text;
            else if (which == c("SC_HINTS_ITEM")) world.hintItem = text;
            return LuaValue.NIL;
        });

        // ---------- журнал ----------
        fn("scJournalSet", a -> {
            // Missing background or font become null, missing sounds become "".
            world.journal.background = a.arg(1).isstring() ? a.arg(1).tojstring() : null;
            world.journal.font = a.arg(2).isstring() ? a.arg(2).tojstring() : null;
            world.journal.openSfx = a.arg(3).isstring() ? a.arg(3).tojstring() : "";
            world.journal.turnSfx = a.arg(4).isstring() ? a.arg(4).tojstring() : "";
            world.journal.closeSfx = a.arg(5).isstring() ? a.arg(5).tojstring() : "";
            return LuaValue.NIL;
        });
        fn("scJournalAdd", a -> {
            // Argument 1 is taken as an int key and argument 2 as decoded text; entries without
            // text are skipped.
            if (a.arg(2).isstring()) world.journal.add(a.arg(1).toint(), text(a.arg(2)));
            return LuaValue.NIL;
        });
        fn("scJournalClear", a -> { world.journal.clear(); return LuaValue.NIL; });

        // ---------- выбор и скрипты ----------
        fn("scChoiceAdd", a -> {
            // Each option is {displayed text, name of the function to run}; options only go to a
            // choice still being created.
            if (curChoice != null && a.arg(1).isstring())
                curChoice.options.add(new String[]{text(a.arg(1)),
                        a.arg(2).isstring() ? a.arg(2).tojstring() : ""});
            return LuaValue.NIL;
        });
        // The host's pick is looked up as a global function and called inline inside this task; an
        // empty or null pick does nothing.
        fn("scChoiceGo", a -> {
            String name = a.arg(1).isstring() ? a.arg(1).tojstring() : "?";
            World.Choice ch = a.arg(1).isstring() ? world.choice(name) : null;
            Log.i(TAG, "выбор " + name + ": " + (ch == null ? "нет такого" : "строк " + ch.options.size()));
            if (ch == null || ch.options.isEmpty()) return LuaValue.NIL;
            String picked = host.choose(ch.options);
            Log.i(TAG, "выбрано: " + picked);
            if (picked == null || picked.isEmpty()) return LuaValue.NIL;
            // выбранная строка — имя функции скрипта
            LuaValue f = g.get(picked);
            if (f.isfunction()) f.call();
            else host.unimplemented("нет функции " + picked);
            return LuaValue.NIL;
        });
        // Each line is {voice file or "", decoded text}.
        fn("scScriptAdd", a -> {
            if (curScript != null)
                curScript.lines.add(new String[]{a.arg(1).isstring() ? a.arg(1).tojstring() : "",
                        text(a.arg(2))});
            return LuaValue.NIL;
        });
        // Before each line the task waits out any pause (and may be abandoned), then shows the
        // text and plays the voice on the SC_FX channel with the third flag true, as scFeedbackEx
        // does.
        fn("scScriptGo", a -> {
            World.Script sc = a.arg(1).isstring() ? world.script(a.arg(1).tojstring()) : null;
            if (sc == null) return LuaValue.NIL;
            for (String[] line : sc.lines) {
                waitWhilePaused();
                host.feedback(line[1]);
                if (sound != null && !line[0].isEmpty()) sound.play(c("SC_FX"), line[0], true, false);
            }
            host.feedback(""); // убрать последнюю строку
            return LuaValue.NIL;
        });

        // ---------- таймеры ----------
        fn("scTimerCreate", a -> { timer(a); return LuaValue.NIL; });
        fn("scTimerCreateGlobal", a -> { timer(a); return LuaValue.NIL; });

        // ---------- ролики и субтитры ----------
        fn("scCutscene", a -> {
            String v = a.arg(1).isstring() ? a.arg(1).tojstring() : null;
            if (v != null) host.cutscene(v);
            justFilmed = true;
            return LuaValue.NIL;
        });
        // Text follows the game language and voice follows host.voices(): a Russian game with
        // English voices blends "x-ru.srt" with "x.srt", and when both match one parsed file
        // serves both.
        fn("scLoadSubtitle", a -> {
            if (!a.arg(1).isstring()) return LuaValue.NIL;
            String srt = a.arg(1).tojstring();
            // текст — на языке игры, голос — на языке озвучки
            boolean v = host.voices();
            Subtitles text = srt(ru ? ru(srt) : srt);
            Subtitles voice = v == ru ? text : srt(v ? ru(srt) : srt);
            host.subtitles(Subtitles.blend(text, voice));
            return LuaValue.NIL;
        });
        fn("scUnloadSubtitle", a -> { host.subtitles(null); return LuaValue.NIL; });
        fn("scWait", a -> { host.waiting(true); return LuaValue.NIL; });
        fn("scGo", a -> { host.waiting(false); return LuaValue.NIL; });
        fn("scAbort", a -> { host.abort(); return LuaValue.NIL; });

        fn("scFont", a -> { if (a.arg(1).isstring()) host.font(a.arg(1).tojstring()); return LuaValue.NIL; });

        // ---------- фоны сцен ----------
        fn("scSetAmbience", a -> {
            // The kind is passed by constant name; argument 3 counts as on only when it equals 1.
            world.setAmbience(nameOf(a.arg(1).toint()), a.arg(2).toint(), a.arg(3).toint() == 1);
            return LuaValue.NIL;
        });

        // ---------- курсор ----------
        fn("scCursor", a -> {
            // Every cursor is stored by number; the SC_NORMAL one also becomes the default.
            if (!a.arg(2).isstring()) return LuaValue.NIL;
            int which = a.arg(1).toint();
            String path = a.arg(2).tojstring();
            world.cursors.put(which, path);
            if (which == c("SC_NORMAL")) world.defaultCursor = path;
            return LuaValue.NIL;
        });

        // ---------- звуки крупного плана ----------
        fn("scAudio", a -> {
            // Only the zoom being created or bound gets the enter and exit sounds.
            World.Zoom z = curZoom != null ? curZoom : boundZoom;
            if (z == null || !a.arg(2).isstring()) return LuaValue.NIL;
            int which = a.arg(1).toint();
            if (which == c("SC_ZOOM")) z.enterSfx = a.arg(2).tojstring();
            else if (which == c("SC_ZOOMOUT")) z.exitSfx = a.arg(2).tojstring();
            return LuaValue.NIL;
        });

        // ---------- смена текстур ----------
        fn("scTextureUpdate", a -> {
            // For SC_ZOOM the target falls back from created to bound to viewed zoom, and the host
            // redraws only if that zoom is on screen.
            if (!a.arg(2).isstring()) return LuaValue.NIL;
            String file = a.arg(2).tojstring();
            int which = a.arg(1).toint();
            if (which == c("SC_ZOOM")) {
                World.Zoom z = curZoom != null ? curZoom : boundZoom;
                if (z == null && viewZoom != null) z = world.zoom(viewZoom);
                if (z == null) return LuaValue.NIL;
                z.texture = file;
                if (z.name.equals(viewZoom)) host.refreshZoom(z.name);
                return LuaValue.NIL;
            }
            // Same fallback for nodes; the node is rebuilt only when it is the one shown and no
            // zoom is open over it.
            World.Node n = curNode != null ? curNode : boundNode;
            if (n == null && viewRoom != null) n = world.node(viewRoom, viewNode);
            int face = faceOf(which);
            if (n == null || face < 0) return LuaValue.NIL;
            n.faces[face] = file;
            // показанный сейчас узел пересобрать, чтобы новая текстура дошла до экрана
            if (n.room.equals(viewRoom) && n.name.equals(viewNode) && viewZoom == null)
                host.showNode(n.room, n.name);
            return LuaValue.NIL;
        });

        // ---------- инвентарь ----------
        fn("scInventorySet", a -> {
            // Arguments are icon, title, description and voice; titleRaw keeps the script title so
            // relanguage can rebuild the localized one.
            World.Item i = item();
            if (i != null) {
                i.icon = a.arg(1).tojstring();
                i.titleRaw = text(a.arg(2));
                i.title = ru ? ItemNames.ru(i.titleRaw) : i.titleRaw;
                i.desc = text(a.arg(3));
                i.voice = a.arg(4).isstring() ? a.arg(4).tojstring() : "";
            }
            return LuaValue.NIL;
        });
        // Keyed by the item name in argument 1; the action comes from arguments 2 to 4.
        fn("scInventoryReaction", a -> {
            World.Item i = item();
            if (i != null && a.arg(1).isstring()) i.onItem.put(a.arg(1).tojstring(), action(a));
            return LuaValue.NIL;
        });
        fn("scReaction", a -> {
            World.Hotspot h = target();
            if (h != null && a.arg(1).isstring()) h.onItem.put(a.arg(1).tojstring(), action(a));
            return LuaValue.NIL;
        });
        // Adding an item already carried does nothing; the host hears only about real changes.
        fn("scInventoryAdd", a -> {
            World.Item i = item();
            if (i != null && !world.carried.contains(i.name)) {
                world.carried.add(i.name);
                host.carriedChanged();
            }
            return LuaValue.NIL;
        });
        // Same rule for removal: carriedChanged only when the item was actually carried.
        fn("scInventoryRemove", a -> {
            World.Item i = item();
            if (i != null && world.carried.remove(i.name)) host.carriedChanged();
            return LuaValue.NIL;
        });

        // ---------- сон и блокировка ----------
        fn("scSleep", a -> {
            // сон сразу после звука шага (SC_STEP) пропускаем
            boolean byStep = stepped;
            // Example: a footstep played with scFXPlayEx then scSleep(1) skips that second; the
            // flag is used up, so the next sleep runs.
            stepped = false;
            if (!byStep) pause(a.arg(1).todouble());
            return LuaValue.NIL;
        });
        // Makes busy() true until scUnlock or the end of the task.
        fn("scLock", a -> { locked = true; host.busy(true); return LuaValue.NIL; });
        // Reports busy() instead of false, so a running task still counts as busy.
        fn("scUnlock", a -> { locked = false; host.busy(busy()); return LuaValue.NIL; });

        // ---------- звук ----------
        fn("scFXPlay", a -> {
            // A file name containing "phone_hang" tells the host before the sound plays, and also
            // when there is no sound.
            if (a.arg(1).isstring() && a.arg(1).tojstring().contains("phone_hang")) host.hangup();
            if (sound != null && a.arg(1).isstring()) sound.play(Sound.PLAY, a.arg(1).tojstring(), false, false);
            return LuaValue.NIL;
        });
        fn("scFXPlayEx", a -> {
            if (a.arg(2).isstring() && a.arg(2).tojstring().contains("phone_hang")) host.hangup();
            // Set on every call, so any other channel clears a pending footstep flag.
            stepped = a.arg(1).toint() == c("SC_STEP");
            if (sound != null && a.arg(2).isstring())
                sound.play(a.arg(1).toint(), a.arg(2).tojstring(), a.arg(3).toint() == 1, a.arg(4).toint() == 1);
            return LuaValue.NIL;
        });
        fn("scFXStop", a -> { if (sound != null) sound.stop(a.arg(1).toint()); return LuaValue.NIL; });
        fn("scFXSet", a -> {
            if (sound == null) return LuaValue.NIL;
            int ch = a.arg(1).toint(), param = a.arg(2).toint();
            float v = (float) a.arg(3).todouble();
            // Script volumes run 0 to 10 and are clamped to 0 to 1: 7 gives 0.7 and 15 gives 1.0.
            if (param == c("SC_VOLUME")) sound.setVolume(ch, Math.max(0f, Math.min(1f, v / 10f)));
            else if (param == c("SC_FADEIN")) sound.setFadeIn(ch, v);
            else if (param == c("SC_FADEOUT")) sound.setFadeOut(ch, v);
            return LuaValue.NIL;
        });
        fn("scTrackPlay", a -> { if (a.arg(1).isstring()) playTrack(a.arg(1).tojstring()); return LuaValue.NIL; });
        // Argument 2 counts as looping only when it is 1.
        fn("scTrackSet", a -> {
            World.Track t = track();
            if (t != null && a.arg(1).isstring()) {
                t.file = a.arg(1).tojstring();
                t.loop = a.arg(2).toint() == 1;
            }
            return LuaValue.NIL;
        });
        // Here the loop flag is argument 4; arguments 2 and 3 are not read.
        fn("scTrackSet3D", a -> {
            World.Track t = track();
            if (t != null && a.arg(1).isstring()) {
                t.file = a.arg(1).tojstring();
                t.loop = a.arg(4).toint() == 1;
            }
            return LuaValue.NIL;
        });
        fn("scTrackSetEx", a -> {
            World.Track t = track();
            if (t == null) return LuaValue.NIL;
            int set = a.arg(1).toint();
            float v = (float) a.arg(2).todouble();
            // Same 0 to 10 scale as scFXSet: 5 gives 0.5.
            if (set == c("SC_VOLUME")) t.volume = Math.max(0f, Math.min(1f, v / 10f));
            else if (set == c("SC_FADEIN")) t.fadeIn = v;
            else if (set == c("SC_FADEOUT")) t.fadeOut = v;
            return LuaValue.NIL;
        });
        // tune is cleared, so a later save does not restart the music.
        fn("scTrackStop", a -> {
            tune = null;
            if (sound != null) sound.stopMusic();
            return LuaValue.NIL;
        });
        fn("scTrackFadeOut", a -> {
            tune = null;
            if (sound != null) sound.fadeOutMusic((float) a.arg(1).todouble());
            return LuaValue.NIL;
        });

        // ---------- прочее ----------
        fn("scFeedbackEx", a -> {
            // The pause is waited out before showing the line; speaking is reset in finally even
            // if playback throws Abandoned.
            waitWhilePaused();
            if (a.arg(1).isstring()) host.feedback(text(a.arg(1)));
            if (sound != null && a.arg(2).isstring()) {
                host.speaking(true);
                try { sound.play(c("SC_FX"), a.arg(2).tojstring(), true, false); } finally { host.speaking(false); }
            }
            return LuaValue.NIL;
        });

        // Each name in REST gets a handler that reports its call and arguments through host.stub.
        for (String name : REST) fn(name, a -> { host.stub(name, args(a)); return LuaValue.NIL; });

        // ---------- главное меню ----------
        fn("scMenuSet", a -> {
            // Nine menu slots in fixed argument order; non-string arguments store null.
            World.Menu m = world.menu;
            m.logo = str(a.arg(1));        m.back = str(a.arg(2));
            m.newGame = str(a.arg(3));     m.setup = str(a.arg(4));
            m.load = str(a.arg(5));        m.save = str(a.arg(6));
            m.quit = str(a.arg(7));        m.startMain = str(a.arg(8));
            m.startExtra = str(a.arg(9));
            return LuaValue.NIL;
        });
        fn("scMenuSetEx", a -> {
            int slot = a.arg(1).toint();
            String v = str(a.arg(2));
            World.Menu m = world.menu;
            // Unknown slots are ignored.
            if (slot == c("SC_STEREO")) m.music = v;  else if (slot == c("SC_INTRO")) m.intro = v;
            else if (slot == c("SC_OUTRO")) m.outro = v; else if (slot == c("SC_IMAGE")) m.image = v;
            return LuaValue.NIL;
        });
        // These calls are registered as no-ops so the script can call them without error.
        for (String name : SKIPPED) fn(name, a -> LuaValue.NIL);

    }

    /**
     * Argument 1 is the id, 2 the delay in seconds, 3 the function name; without a name nothing is
     * scheduled.
     */
    private void timer(Varargs a) {
        int id = a.arg(1).toint();
        double delay = a.arg(2).todouble();
        if (!a.arg(3).isstring()) return;
        schedule(id, delay, a.arg(3).tojstring());
    }
    /** Повторный вызов с тем же id перезаводит таймер */
    private void schedule(int id, double delay, String fn) {
        // The old future with this id is cancelled and a new entry written under one lock; delay
        // 2.5 gives a due time 2500 ms ahead, and the era at arming time is captured for the check
        // below.
        synchronized (timers) {
            ScheduledFuture<?> old = timers.remove(id);
            if (old != null) old.cancel(false);
            Pending entry = new Pending(id, fn, System.currentTimeMillis()
                    + (long) (delay * 1000));
            pending.put(id, entry);
            int armed = era;
            timers.put(id, clock.schedule(() -> {
                // The future leaves timers on firing, while its pending entry stays until the call
                // runs.
                synchronized (timers) { timers.remove(id); }
                // While paused, the call is held and only posted to the script thread when the
                // pause lifts. The timer leaves pending as its call starts, so a save taken until
                // then carries it. The call runs only if its own entry was still pending and the era
                // is the one it was armed in: a load or a new game clears pending and moves the era
                // on, and a timer re-armed under the same id has a new entry.
                whenRunning(() -> call(fn, () -> {
                    synchronized (timers) { return pending.remove(id, entry) && era == armed; }
                }));
            }, (long) (delay * 1000), TimeUnit.MILLISECONDS));
        }
    }

    // ---------- вспомогательное ----------

    private void fn(String called, Body b) {
        // Every handler passes through here, so the first call after a cutscene, unless it is
        // scSwitch, uncovers the screen before running.
        g.set(called, new VarArgFunction() {
            @Override public Varargs invoke(Varargs a) {
                if (justFilmed) {
                    justFilmed = false;
                    // после ролика первый вызов, кроме перехода, снимает заслонку
                    if (!"scSwitch".equals(called) && host != null) host.uncover();
                }
                return b.run(a);
            }
        });
    }

    /**
     * Created entities win over bound ones, as in the other setup calls.
     */
    private World.Track track() { return curTrack != null ? curTrack : boundTrack; }
    private World.Item item() { return curItem != null ? curItem : boundItem; }
    private static String str(LuaValue v) { return v.isstring() ? v.tojstring() : null; }

    /** Действия, у которых аргумент — текст реплики. */
    private static boolean speaks(String act) {
        // Only these two actions carry text to be decoded.
        return "SC_FEEDBACK".equals(act) || "SC_FEEDBACK_EX".equals(act);
    }

    /**
     * Argument 1 is the item name used by callers, so the action, its argument and voice sit one
     * position later than in scOnClick.
     */
    private World.Action action(Varargs a) {
        String act = actionName(a.arg(2).toint());
        String arg = speaks(act) ? text(a.arg(3))
                : a.arg(3).isstring() ? a.arg(3).tojstring() : "";
        String voice = a.arg(4).isstring() ? a.arg(4).tojstring() : "";
        return new World.Action(act, arg, voice);
    }

    // ---------- состояние для сохранений ----------

    /** Запомнить начальные значения простых глобалов — с ними сверяет сохранение. */
    private void captureBaseline() {
        // Only numbers, strings and booleans are recorded; these are the values a save can hold.
        baseline.clear();
        for (LuaValue k = LuaValue.NIL;;) {
            Varargs n = g.next(k);
            if ((k = n.arg1()).isnil()) break;
            LuaValue v = n.arg(2);
            if (k.isstring() && simple(v)) baseline.put(k.tojstring(), v);
        }
        Log.i(TAG, "снимок начального состояния: " + baseline.size() + " переменных");
    }

    /**
     * Lua counts numbers as strings too, so the string test alone would also accept them.
     */
    private static boolean simple(LuaValue v) {
        return v.isnumber() || v.isstring() || v.isboolean();
    }

    /** Простые глобалы, отличные от начальных. */
    public Map<String, Object> changedGlobals() {
        // Globals missing from the baseline count as changed; numbers come out as doubles,
        // booleans as booleans, strings decoded by text().
        Map<String, Object> out = new HashMap<>();
        for (LuaValue k = LuaValue.NIL;;) {
            Varargs n = g.next(k);
            if ((k = n.arg1()).isnil()) break;
            LuaValue v = n.arg(2);
            if (!k.isstring() || !simple(v)) continue;
            String name = k.tojstring();
            LuaValue was = baseline.get(name);
            // raweq compares without metamethods; an equal value is left out of the save.
            if (was != null && was.raweq(v)) continue;
            if (v.isnumber()) out.put(name, v.todouble());
            else if (v.isboolean()) out.put(name, v.toboolean());
            else out.put(name, text(v));
        }
        return out;
    }

    /** Вернуть начальные глобалы и наложить сохранённые; текущая задача брошена. */
    public void restoreGlobals(Map<String, Object> vars) {
        // The era moves first so any waiting task is abandoned, then every baseline value is
        // written back and the saved ones laid on top; globals absent from both are left as they
        // are.
        newEra();
        for (Map.Entry<String, LuaValue> e : baseline.entrySet()) g.set(e.getKey(), e.getValue());
        for (Map.Entry<String, Object> e : vars.entrySet()) set(e.getKey(), e.getValue());
    }

    /**
     * Numbers and booleans go back as Lua values of the same kind; anything else is handled as
     * text below.
     */
    private void set(String name, Object v) {
        if (v instanceof Number) {
            g.set(name, LuaValue.valueOf(((Number) v).doubleValue()));
            return;
        }
        if (v instanceof Boolean) {
            g.set(name, LuaValue.valueOf(((Boolean) v).booleanValue()));
            return;
        }
        LuaValue was = baseline.get(name);
        String s = String.valueOf(v);
        // число, сохранённое строкой, возвращаем числом
        if (was != null && was.isnumber() && s.matches("-?\\d+(\\.\\d+)?")) {
            g.set(name, LuaValue.valueOf(Double.parseDouble(s)));
            return;
        }
        g.set(name, bytes(s));
    }

    public String global(String name) {
        LuaValue v = g.get(name);
        return v.isstring() ? text(v) : "";
    }

    public double number(String name) {
        LuaValue v = g.get(name);
        return v.isnumber() ? v.todouble() : 0.0;
    }

    /** Подпись записи для сохранённых глобалов: save() скрипта на время подставленного состояния. */
    public String labelFor(Map<String, Object> vars, String room) {
        // The saved values and room are put in place just for the call to the script's save(), and
        // the name it writes becomes the label; any failure gives "".
        LuaValue f = g.get("save");
        if (!f.isfunction()) return "";
        Map<String, LuaValue> saved = new HashMap<>();
        String was = viewRoom;
        String label = "";
        try {
            for (Map.Entry<String, Object> e : vars.entrySet()) {
                saved.put(e.getKey(), g.get(e.getKey()));
                set(e.getKey(), e.getValue());
            }
            // save() may write these four globals, so their current values are kept too, unless a
            // saved value already claimed the slot with its earlier value.
            for (String k : new String[]{"name", "room", "day", "aux"})
                if (!saved.containsKey(k)) saved.put(k, g.get(k));
            viewRoom = room;
            f.call();
            LuaValue name = g.get("name");
            if (name.type() == LuaValue.TSTRING) label = text(name);
        } catch (Exception e) {
            Log.w(TAG, "подпись записи: " + e);
            return "";
        } finally {
            // Every touched global and the view room go back, whether save() succeeded or not.
            viewRoom = was;
            for (Map.Entry<String, LuaValue> e : saved.entrySet()) g.set(e.getKey(), e.getValue());
        }
        return label;
    }

    /** Подпись записи для текущего состояния. */
    public String saveLabel() {
        // Runs save() on the live state and leaves what it writes; the label falls back from name
        // to room to the viewed room, then "".
        LuaValue f = g.get("save");
        if (f.isfunction()) {
            try {
                f.call();
                LuaValue name = g.get("name");
                if (name.isstring()) return text(name);
                LuaValue room = g.get("room");
                if (room.isstring()) return text(room);
            } catch (Exception e) {
                Log.w(TAG, "save(): " + e);
            }
        }
        return viewRoom == null ? "" : viewRoom;
    }

    /** Аргументы вызова для заглушек: числа — именами констант. */
    private String args(Varargs a) {
        // Numbers show as their constant names, e.g. 5 as "SC_A/SC_B", or as digits when unnamed;
        // strings are quoted without decoding.
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= a.narg(); i++) {
            if (i > 1) sb.append(", ");
            LuaValue v = a.arg(i);
            if (v.isnumber()) sb.append(allNames.getOrDefault(v.toint(), v.tojstring()));
            else if (v.isstring()) sb.append('"').append(v.tojstring()).append('"');
            else sb.append(v.tojstring());
        }
        return sb.toString();
    }

    /** Сон скрипта; пауза его продлевает, пропуск обрывает. */
    private void pause(double seconds) {
        // Sleeps in slices: a pause wakes the latch, the elapsed time is subtracted and the rest
        // is slept after the pause; e.g. a 3 s sleep paused after 1 s resumes with 2 s, while a
        // skip ends it at once.
        long left = (long) (seconds * 1000);
        // A true result from host.intro means the host handled the wait and nothing is slept here.
        if (host.intro(left)) return; // хозяин взял ожидание на себя
        while (left > 0) {
            waitWhilePaused();
            if (Thread.currentThread().isInterrupted()) return;
            // A new latch for each slice, published through the volatile field so skipWait and
            // setPaused can reach it.
            CountDownLatch wake = sleeper = new CountDownLatch(1);
            long since = System.currentTimeMillis();
            sleepUntil = since + left;
            boolean woke;
            try {
                woke = wake.await(left, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } finally { sleeper = null; }
            left -= System.currentTimeMillis() - since;
            if (woke && !paused) return; // разбудил пропуск, а не пауза
        }
    }

    /** Прервать сон; вернуть, сколько ему оставалось. */
    public long skipWait() {
        // Returns 0 when nothing sleeps; otherwise reports the time left before waking the
        // sleeper.
        CountDownLatch wake = sleeper;
        if (wake == null) return 0;
        long left = Math.max(0, sleepUntil - System.currentTimeMillis());
        wake.countDown();
        return left;
    }

    /** Спит ли скрипт в scSleep. */
    public boolean sleeping() { return sleeper != null; }

    /**
     * Objects go through target(); the other constants switch world-wide flags, and unknown ones
     * are ignored.
     */
    private void toggle(int thing, boolean on) {
        if (thing == c("SC_OBJECT")) {
            World.Hotspot h = target();
            if (h != null) h.enabled = on;
        } else if (thing == c("SC_SKY")) world.sky = on;
        else if (thing == c("SC_NIGHT")) world.night = on;
        else if (thing == c("SC_RAIN")) world.rain = on;
        else if (thing == c("SC_FOG")) world.fog = on;
        else if (thing == c("SC_DREAM")) world.dream = on;
        else if (thing == c("SC_CANDLE")) world.candle = on;
        else if (thing == c("SC_LAMP")) world.lamp = on;
    }

    /**
     * Dropping the bound object lets target() fall back to this hotspot unless one is being
     * created.
     */
    public void setActive(World.Hotspot h) { activeObject = h; boundObject = null; }

    /** Цель действий над объектом: создаваемый, привязанный или активный */
    private World.Hotspot target() {
        // Order: the object being created, then the bound object, then the one the player is
        // dealing with; null if none.
        if (curObject != null) return curObject;
        if (boundObject != null) return boundObject;
        return activeObject;
    }

    /** Поиск объекта: в привязанном месте, затем в текущем крупном плане и точке обзора. */
    private World.Hotspot findObject(String name) {
        // Searches the bound zoom or node first, then the viewed zoom, then the viewed node; the
        // first hotspot with the name wins.
        List<World.Hotspot> where = boundZoom != null ? boundZoom.hot
                : boundNode != null ? boundNode.hot : null;
        World.Hotspot h = findIn(where, name);
        if (h != null) return h;
        if (viewZoom != null && world.zoom(viewZoom) != null)
            if ((h = findIn(world.zoom(viewZoom).hot, name)) != null) return h;
        if (viewRoom != null && viewNode != null) {
            World.Node n = world.node(viewRoom, viewNode);
            if (n != null) return findIn(n.hot, name);
        }
        return null;
    }

    /**
     * A null list gives null rather than failing.
     */
    private static World.Hotspot findIn(List<World.Hotspot> list, String name) {
        if (list == null) return null;
        for (World.Hotspot h : list) if (name.equals(h.name)) return h;
        return null;
    }

    /**
     * Only the innermost open construct counts.
     */
    private boolean inside(String construct) {
        return !stack.isEmpty() && construct.equals(stack.get(stack.size() - 1));
    }

    /** Только что показан ролик — заслонку снимет следующий вызов API. */
    private volatile boolean justFilmed;

    /**
     * Handlers call these from the thread running the Lua code; the missing-function report in
     * call() comes from the caller's thread, which for timers is the timers thread.
     */
    public interface Host {
        void abort();

        void busy(boolean busy);

        void carriedChanged();

        String choose(List<String[]> options);

        void cutscene(String file);

        void feedback(String text);

        void font(String file);

        void hangup();

        boolean intro(long millis);

        void lookAt(int face, boolean instant);

        void refreshZoom(String zoom);

        void showNode(String room, String node);

        void showZoom(String zoom);

        void speaking(boolean speaking);

        void stub(String name, String args);

        void subtitles(Subtitles subtitles);

        void switchZoom(String zoom);

        void uncover();

        void unimplemented(String what);

        boolean voices();

        void waiting(boolean waiting);

        void zoomBack();

        void zoomOut();
    }

    /**
     * Body of one sc* handler, wrapped by fn() into a luaj function.
     */
    private interface Body {
        LuaValue run(Varargs a);
    }
}
