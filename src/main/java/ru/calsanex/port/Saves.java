/*
 * Saves game state as one JSON file per numbered slot and loads it back. save gathers engine
 * globals, world flags, sound, timers, the journal, visited rooms and the textures and hotspot
 * states that differ from their initial values, and it also lists every hotspot that is off. load
 * resets the world first and then applies those sections in a fixed order. It returns the room,
 * node, zoom and camera angles for the caller to use. label, describe and relabel only read a
 * slot's stored label, and relabel rewrites it through the engine. Every file is read whole and
 * written to a temporary file that is then renamed over the slot.
 */
package ru.calsanex.port;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Сохранения: каждый слот - JSON-файл в каталоге saves, рядом с ним снимок png.
 */
public class Saves {

    private static final String TAG = "scratches";

    public static final int SLOTS = 10;

    /** Слот автосохранения. */
    public static final int AUTO = 0;

    private final File dir;
    private final LuaEngine engine;
    private final World world;

    /**
     * Creates the saves subdirectory if it is missing. world is taken from the engine, so saving
     * and loading act on the engine's own world object.
     */
    public Saves(File filesDir, LuaEngine engine) {
        this.engine = engine;
        this.world = engine.world;
        dir = new File(filesDir, "saves");
        dir.mkdirs();
    }

    /**
     * The slot number goes straight into the name, so slot 3 maps to slot3.json and slot3.png in
     * the same directory.
     */
    public File file(int slot) { return new File(dir, "slot" + slot + ".json"); }
    public File shot(int slot) { return new File(dir, "slot" + slot + ".png"); }

    /**
     * Returns an empty string, never an exception, when the slot is missing or its file cannot be
     * read or parsed.
     */
    public String label(int slot) {
        if (!exists(slot)) return "";
        try { return label(read(slot)); } catch (Exception e) { return ""; }
    }

    public boolean exists(int slot) { return file(slot).isFile(); }
    public long changed(int slot) { return file(slot).lastModified(); }

    /**
     * Gives the label, three spaces and the stored "when" text. It gives "пусто" for a missing
     * slot and "не читается" when reading fails.
     */
    public String describe(int slot) {
        if (!exists(slot)) return "пусто";
        try {
            JSONObject o = read(slot);
            return label(o) + "   " + o.optString("when", "");
        } catch (Exception e) { return "не читается"; }
    }

    private String label(JSONObject o) {
        if (o == null) return "";
        return o.optString("label", "");
    }

    /** Пересчитывает подписи слотов по сохранённым в них переменным и комнате. */
    public void relabel() {
        // Scans slots 0 to 15 no matter what SLOTS says, and skips any slot with no file.
        for (int slot = 0; slot < 16; slot++) {
            if (!exists(slot)) continue;
            try {
                JSONObject o = read(slot);
                // The saved globals are copied into a map so that the engine can build the label
                // from the same values load would restore.
                Map<String, Object> g = new HashMap<>();
                JSONObject gl = o.optJSONObject("globals");
                if (gl != null) {
                    Iterator<String> it = gl.keys();
                    while (it.hasNext()) { String k = it.next(); g.put(k, gl.get(k)); }
                }
                String label = engine.labelFor(g, o.optString("room", ""));
                // Any labelKey marker is dropped. The file is rewritten only when the new label is
                // non-empty and either the marker was there or the label changed. For example, a
                // stored "A" with no marker and a computed "A" is skipped, but with the marker the
                // file is rewritten to remove it.
                boolean was = o.has("labelKey");
                if (was) o.remove("labelKey");
                if (label.isEmpty() || !was && label.equals(o.optString("label", ""))) continue;
                if (!label.isEmpty()) o.put("label", label);
                write(slot, o.toString());
            } catch (Exception e) {
                Log.w(TAG, "подпись записи " + slot + ": " + e);
            }
        }
    }

    // ------------------------------------------------------------------ запись

    public void save(int slot, String room, String node, String zoom, String when) {
        // Saves with yaw and pitch both 0.
        save(slot, room, node, zoom, when, 0, 0);
    }

    /**
     * Any exception is logged and the save is dropped. Because write goes through a temporary
     * file, the previous contents of the slot stay in place.
     */
    public void save(int slot, String room, String node, String zoom, String when, float camYaw, float camPitch) {
        try {
            JSONObject o = new JSONObject();
            o.put("label", engine.saveLabel());
            o.put("when", when);
            o.put("room", room);
            o.put("node", node);
            // zoom is left out when null, and load then returns null for it by checking
            // has("zoom").
            if (zoom != null) o.put("zoom", zoom);
            o.put("yaw", camYaw);
            o.put("pitch", camPitch);

            JSONArray light = new JSONArray();
            // The order is sky, cloud, veil. load accepts only an array of exactly three and maps
            // them to SC_SKY_COLOR, SC_CLOUD_COLOR and SC_SCREEN_COLOR in that order.
            light.put(world.skyWhen).put(world.cloudWhen).put(world.veilWhen);
            o.put("light", light);

            // Only the globals that changedGlobals reports are stored, so load restores onto the
            // engine's own values for the rest.
            o.put("globals", new JSONObject(engine.changedGlobals()));
            o.put("flags", new JSONObject()
                    .put("sky", world.sky).put("night", world.night).put("rain", world.rain)
                    .put("fog", world.fog).put("dream", world.dream)
                    .put("candle", world.candle).put("lamp", world.lamp));
            // track is written only when a tune is playing. load reads a missing key as null.
            if (engine.tune() != null) o.put("track", engine.tune());

            JSONObject loops = new JSONObject();
            // JSON keys must be strings, so the integer channel keys become text here, and load
            // turns them back with Integer.parseInt.
            for (Map.Entry<Integer, String> e : engine.loops().entrySet()) {
                loops.put(String.valueOf(e.getKey()), e.getValue());
            }
            o.put("loops", loops);

            o.put("carried", new JSONArray(world.carried));

            // таймер пишется как остаток до срока в секундах
            JSONArray timers = new JSONArray();
            long now = System.currentTimeMillis();
            for (LuaEngine.Pending p : engine.pendingTimers()) {
                // left is measured in seconds from this moment, so a timer due 5500 ms from now is
                // stored as 5.5, and an overdue one as a negative number. load adds left × 1000 to
                // its own clock, so timers resume relative to the time of loading.
                timers.put(new JSONObject().put("id", p.id).put("fn", p.fn).put("left", (p.due - now) / 1000.0));
            }
            o.put("timers", timers);

            JSONArray jr = new JSONArray();
            for (int i = 0; i < world.journal.entries.size(); i++) {
                // Each entry becomes [order[i][0], text], matching journal.add(int, String) on
                // load. order must hold at least as many items as entries.
                jr.put(new JSONArray().put(world.journal.order.get(i)[0]).put(world.journal.entries.get(i)));
            }
            o.put("journal", jr);

            JSONObject visited = new JSONObject();
            for (World.Room r : world.rooms.values()) {
                // Rooms never visited (lastVisited null) are left out and keep their reset value
                // on load.
                if (r.lastVisited != null) visited.put(r.name, r.lastVisited);
            }
            o.put("visited", visited);

            // картинки граней и зумов, отличные от исходных
            JSONObject pics = new JSONObject();
            for (World.Node n : world.nodes.values()) {
                for (int k = 0; k < 6; k++) {
                    // The key is the node key, "#" and the face index, for example "hall/n1#2",
                    // which load splits at the first '/' and the last '#'.
                    if (!same(n.faces[k], n.faces0[k])) pics.put(World.key(n.room, n.name) + "#" + k, n.faces[k]);
                }
            }
            for (World.Zoom z : world.zooms.values()) {
                if (!same(z.texture, z.texture0)) pics.put("zoom:" + z.name, z.texture);
            }
            o.put("pictures", pics);

            // зоны, чьё состояние отличается от исходного
            JSONObject zones = new JSONObject();
            for (World.Node n : world.nodes.values()) {
                for (int k = 0; k < n.hot.size(); k++) {
                    World.Hotspot h = n.hot.get(k);
                    // The index is the position in the hot list. A saved state reaches the right
                    // hotspot only if the scene builds that list in the same order.
                    if (h.enabled != h.enabled0) zones.put(World.key(n.room, n.name) + "#" + k, h.enabled);
                }
            }
            for (World.Zoom z : world.zooms.values()) {
                for (int k = 0; k < z.hot.size(); k++) {
                    World.Hotspot h = z.hot.get(k);
                    if (h.enabled != h.enabled0) zones.put("zoom:" + z.name + "#" + k, h.enabled);
                }
            }
            o.put("zones", zones);

            // все выключенные зоны: "n|комната/узел|индекс" или "z|зум|индекс"
            JSONArray off = new JSONArray();
            for (World.Node n : world.nodes.values()) {
                // Every hotspot that is off is listed, whether or not it started off. load applies
                // this list after the zone states, so these stay disabled.
                for (int k = 0; k < n.hot.size(); k++) if (!n.hot.get(k).enabled)
                    off.put("n|" + World.key(n.room, n.name) + "|" + k);
            }
            for (World.Zoom z : world.zooms.values()) {
                for (int k = 0; k < z.hot.size(); k++) if (!z.hot.get(k).enabled)
                    off.put("z|" + z.name + "|" + k);
            }
            o.put("off", off);

            write(slot, o.toString());
            Log.i(TAG, "сохранено в " + slot + ": " + o.optString("label"));
        } catch (Exception e) {
            Log.w(TAG, "не сохранилось: " + e);
        }
    }

    /** Для записей без таймеров: возвращает ожидаемый таймер телефона, если состояние его требует. */
    private java.util.List<LuaEngine.Pending> oweCall(long now) {
        java.util.List<LuaEngine.Pending> out = new java.util.ArrayList<>();
        // Applies only when phase is 4 and jerry_st is 9. Otherwise the list is empty and nothing
        // is owed.
        if (engine.number("phase") != 4 || engine.number("jerry_st") != 9) return out;
        // With phone == 1 the owed call is phone_stop under the id in timer_phone_stop; otherwise
        // it is phone_ring under timer_phone_ring.
        boolean ring = engine.number("phone") == 1;
        String fn = ring ? "phone_stop" : "phone_ring";
        int id = (int) engine.number(ring ? "timer_phone_stop" : "timer_phone_ring");
        // An id of 0 means no such timer is pending, so nothing is added.
        if (id != 0) {
            Log.i(TAG, "запись без таймеров: возвращаю " + fn);
            // The owed timer fires 20 seconds after loading.
            out.add(new LuaEngine.Pending(id, fn, now + 20_000));
        }
        return out;
    }

    /** Загружает слот; возвращает комнату, узел, зум, yaw и pitch или null при ошибке. */
    public String[] load(int slot) {
        // Any exception, such as a missing file, bad JSON or a missing room or node, is logged and
        // gives null. Sections applied before the failure stay in effect.
        try {
            JSONObject o = read(slot);
            // The reset must come first, because pictures and zones hold only differences from the
            // initial state and are laid over the reset values.
            world.reset();

            Map<String, Object> globals = new java.util.HashMap<>();
            JSONObject g = o.optJSONObject("globals");
            if (g != null) {
                Iterator<String> it = g.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    globals.put(k, g.get(k));
                }
            }
            // Globals are restored before the timers, because oweCall reads engine numbers such as
            // phase and phone.
            engine.restoreGlobals(globals);

            JSONObject fl = o.optJSONObject("flags");
            // Without a flags object the reset values stand. A flags object with a key missing
            // gives true for sky and false for the others.
            if (fl != null) {
                world.sky = fl.optBoolean("sky", true);
                world.night = fl.optBoolean("night", false);
                world.rain = fl.optBoolean("rain", false);
                world.fog = fl.optBoolean("fog", false);
                world.dream = fl.optBoolean("dream", false);
                world.candle = fl.optBoolean("candle", false);
                world.lamp = fl.optBoolean("lamp", false);
            }

            Map<Integer, String> loops = new HashMap<>();
            JSONObject lj = o.optJSONObject("loops");
            // emptyIt lets a missing section run the same loop with no null check.
            Iterator<String> lk = lj == null ? emptyIt() : lj.keys();
            while (lk.hasNext()) { String k = lk.next(); loops.put(Integer.parseInt(k), lj.getString(k)); }
            engine.restoreSound(o.optString("track", null), loops);

            JSONArray light = o.optJSONArray("light");
            // An array of any other length is ignored and the reset lighting stays.
            if (light != null && light.length() == 3) {
                world.setAmbience("SC_SKY_COLOR", light.getInt(0), true);
                world.setAmbience("SC_CLOUD_COLOR", light.getInt(1), true);
                world.setAmbience("SC_SCREEN_COLOR", light.getInt(2), true);
            }

            JSONArray carried = o.optJSONArray("carried");
            for (int i = 0; carried != null && i < carried.length(); i++) {
                world.carried.add(carried.getString(i));
            }

            List<LuaEngine.Pending> timers = new java.util.ArrayList<>();
            JSONArray tj = o.optJSONArray("timers");
            long now = System.currentTimeMillis();

            // Only a record with no timers array at all gets the owed phone timer. An empty array
            // restores no timers.
            if (tj == null) timers.addAll(oweCall(now));
            for (int i = 0; tj != null && i < tj.length(); i++) {
                JSONObject t = tj.getJSONObject(i);
                // A missing left counts as 0, so the timer is due right away.
                timers.add(new LuaEngine.Pending(t.getInt("id"), t.getString("fn"),
                        (long) (t.optDouble("left", 0) * 1000) + now));
            }
            engine.restoreTimers(timers);

            JSONArray jr = o.optJSONArray("journal");
            for (int i = 0; jr != null && i < jr.length(); i++) {
                JSONArray e = jr.getJSONArray(i);
                world.journal.add(e.getInt(0), e.getString(1));
            }

            JSONObject visited = o.optJSONObject("visited");
            Iterator<String> vk = visited == null ? emptyIt() : visited.keys();
            while (vk.hasNext()) {
                String k = vk.next();
                World.Room r = world.room(k);
                // Names that match no room are skipped.
                if (r != null) r.lastVisited = visited.getString(k);
            }

            // ключ: "комната/узел#индекс" или "zoom:имя#индекс"
            JSONObject zones = o.optJSONObject("zones");
            Iterator<String> zk = zones == null ? emptyIt() : zones.keys();
            while (zk.hasNext()) {
                String k = zk.next(); boolean en = zones.getBoolean(k);
                // Keys with no '#' are skipped.
                int hash = k.lastIndexOf('#'); if (hash < 0) continue;
                int idx = Integer.parseInt(k.substring(hash + 1));
                List<World.Hotspot> hot = null;
                // "zoom:" is 5 characters long, so "zoom:desk#2" gives zoom "desk" and index 2.
                if (k.startsWith("zoom:")) {
                    World.Zoom z = world.zoom(k.substring(5, hash)); if (z != null) hot = z.hot;
                } else {
                    // For "hall/n1#0" the room is "hall", the node is "n1" and the index is 0.
                    int slash = k.indexOf('/');
                    World.Node nd = world.node(k.substring(0, slash), k.substring(slash + 1, hash));
                    if (nd != null) hot = nd.hot;
                }
                // An index past the end of the list is ignored, so a scene whose list got shorter
                // does not fail here.
                if (hot != null && idx < hot.size()) hot.get(idx).enabled = en;
            }

            JSONObject pics = o.optJSONObject("pictures");
            Iterator<String> gk = pics == null ? emptyIt() : pics.keys();
            while (gk.hasNext()) {
                String k = gk.next(); String texture = pics.getString(k);
                // Zoom picture keys carry no index, because a zoom has a single texture.
                if (k.startsWith("zoom:")) {
                    World.Zoom z = world.zoom(k.substring(5));
                    if (z != null) z.texture = texture;
                } else {
                    int hash = k.lastIndexOf('#'); int slash = k.indexOf('/');
                    World.Node n = world.node(k.substring(0, slash), k.substring(slash + 1, hash));
                    // The number after '#' picks which of the node's faces gets the texture.
                    if (n != null) n.faces[Integer.parseInt(k.substring(hash + 1))] = texture;
                }
            }

            JSONArray off = o.optJSONArray("off");
            for (int i = 0; off != null && i < off.length(); i++) {
                // The regex escapes the pipe, so "n|hall/n1|3" splits into tag, key and index.
                String[] p = off.getString(i).split("\\|");
                List<World.Hotspot> hot;
                // Any tag other than "z" is treated as a node key.
                if ("z".equals(p[0])) {
                    World.Zoom z = world.zoom(p[1]); hot = z == null ? null : z.hot;
                } else {
                    int slash = p[1].indexOf('/');
                    World.Node n = world.node(p[1].substring(0, slash), p[1].substring(slash + 1));
                    hot = n == null ? null : n.hot;
                }
                int idx = Integer.parseInt(p[2]);
                if (hot != null && idx < hot.size()) hot.get(idx).enabled = false;
            }

            // yaw and pitch are returned as text. A missing value becomes "NaN", and a missing
            // room or node throws, which makes the result null.
            return new String[] { o.getString("room"), o.getString("node"),
                    o.has("zoom") ? o.getString("zoom") : null,
                    String.valueOf(o.optDouble("yaw", Double.NaN)),
                    String.valueOf(o.optDouble("pitch", Double.NaN)) };
        } catch (Exception e) {
            Log.w(TAG, "не загрузилось: " + e);
            return null;
        }
    }

    /**
     * Equality that also works when a is null: two nulls count as the same.
     */
    private static boolean same(String a, String b) {
        if (a == null) return b == null;
        return a.equals(b);
    }

    private static Iterator<String> emptyIt() { return new java.util.ArrayList<String>().iterator(); }

    // ------------------------------------------------------------------ файлы

    private JSONObject read(int slot) throws Exception {
        try (InputStream in = new FileInputStream(file(slot))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // The loop stops when read returns 0 or -1. The bytes are decoded as UTF-8 only after
            // the whole file has been read.
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            return new JSONObject(b.toString("UTF-8"));
        }
    }

    private void write(int slot, String s) throws Exception {
        // Written beside the slot and moved over it, so a failed write leaves the old save whole.
        File part = new File(dir, "slot" + slot + ".part");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(part), "UTF-8")) {
            w.write(s);
        }
        // A failed rename throws, and the callers' catch blocks log it.
        if (!part.renameTo(file(slot))) throw new java.io.IOException("ячейка " + slot + " не записана");
    }
}
