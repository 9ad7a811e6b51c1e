package ru.calsanex.port;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** All state the game needs, plus the geometry helpers it shares. */
public class World {

    // Per-frame pace of the sky and cloud colours.
    private static final float STEP = 0.0001f;
    private static final float DONE = 0.001f;     // closer than this, arrive
    public static final float ZOOM_W = 800, ZOOM_H = 472;

    // Face ids; also the order of a node's faces.
    public static final int FRONT = 0, BACK = 1, LEFT = 2, RIGHT = 3, UP = 4, DOWN = 5;
    public static final float FACE_SIZE = 1024;

    /**
     * Map a view ray to a cube face plus the texel it lands on. The axis with
     * the largest magnitude picks the face.
     */
    public static int rayToFace(float x, float y, float z, float[] texel) {
        float ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        int face;
        float u, v;
        // On equal magnitudes z wins, then x, then y, since the >= tests are made in that order.
        if (az >= ax && az >= ay) {
            float s = 1 / az, ud = x * s, vd = y * s;
            if (z < 0) { face = FRONT; u = (ud + 1) / 2; }
            else       { face = BACK;  u = (1 - ud) / 2; }
            // v runs downward: a larger y gives a smaller v, so the top of the face is row 0.
            v = (1 - vd) / 2;
        } else if (ax >= ay) {
            float s = 1 / ax, zd = z * s, yd = y * s;
            if (x > 0) { face = RIGHT; u = (zd + 1) / 2; }
            else       { face = LEFT;  u = (1 - zd) / 2; }
            v = (1 - yd) / 2;
        } else {
            float s = 1 / ay, zd = z * s;
            u = (x * s + 1) / 2;
            if (y > 0) { face = UP;   v = (1 - zd) / 2; }
            else       { face = DOWN; v = (zd + 1) / 2; }
        }
        // Example: ray (0, 0, -1) gives FRONT at (512, 512), and ray (1, .5, 0) gives RIGHT at
        // (512, 256).
        texel[0] = u * FACE_SIZE;
        texel[1] = v * FACE_SIZE;
        return face;
    }

    /**
     * The smallest enabled spot under a texel, or null. Ties keep the earlier
     * spot (strictly smaller only).
     */
    public static Hotspot pickFace(Node n, int face, float tx, float ty) {
        Hotspot best = null;
        // Starting at Long.MAX_VALUE lets the first covering spot always win.
        long size = Long.MAX_VALUE;
        for (Hotspot h : n.hot) {
            if (!h.enabled || h.face != face || !h.covers(tx, ty)) continue;
            // The area is taken as long so that w * h cannot overflow int before the comparison.
            long a = (long) h.w * h.h;
            if (a < size) { best = h; size = a; }
        }
        return best;
    }

    /** Same strictly-smaller rule, for hits on a zoom image. */
    public static Hotspot pickZoom(Zoom z, float tx, float ty) {
        Hotspot best = null;
        long size = Long.MAX_VALUE;
        for (Hotspot h : z.hot) {
            if (!h.enabled || !h.covers(tx, ty)) continue;
            long a = (long) h.w * h.h;
            if (a < size) { best = h; size = a; }
        }
        return best;
    }

    /** Which face an entry index begins, or -1. */
    public static int faceOf(int entry, int front, int back, int left, int right, int up, int down) {
        // Checked in face order, so when two indices are equal the earlier face wins.
        if (entry == front) return FRONT;
        if (entry == back)  return BACK;
        if (entry == left)  return LEFT;
        if (entry == right) return RIGHT;
        if (entry == up)    return UP;
        if (entry == down)  return DOWN;
        return -1;
    }

    public boolean night, rain, fog, dream, candle, lamp;

    /** Whether the sky is drawn. Default on. */
    public boolean sky = true;

    public final Journal journal = new Journal();
    public final Menu menu = new Menu();

    // Ambience is three independent channels: SC_SKY_COLOR (sky and its second
    // colour), SC_CLOUD_COLOR and SC_SCREEN_COLOR (the veil in front).

    /** Colour sets for each ambience id. */
    public static final class Ambience {
        public final float[] sky, sky2, cloud, veil;
        public final float veilAlpha;
        /**
         * The arrays are kept as given, so the table entries are shared by every world.
         */
        Ambience(float[] sky, float[] sky2, float[] cloud, float[] veil, float veilAlpha) {
            this.sky = sky; this.sky2 = sky2; this.cloud = cloud; this.veil = veil; this.veilAlpha = veilAlpha;
        }
    }

    private static final int DAWN = 309, MORNING = 311, DUSK = 317, STORM = 319;

    private static final Map<Integer, Ambience> LIGHT = new HashMap<Integer, Ambience>();
    static {
        LIGHT.put(DAWN,    new Ambience(new float[]{1, 1, .75f},    new float[]{.8f, .05f, .05f}, new float[]{1, .7f, .55f}, new float[]{1, .55f, .55f}, .025f));
        LIGHT.put(MORNING, new Ambience(new float[]{.9f, .9f, .9f}, new float[]{.55f, .65f, .8f}, new float[]{.75f, .75f, .75f}, new float[]{1, 1, 1}, 0));
        LIGHT.put(DUSK,    new Ambience(new float[]{.45f, .5f, .6f}, new float[]{1, 0, 0},        new float[]{.75f, .55f, .45f}, new float[]{1, .25f, .25f}, .02f));
        LIGHT.put(STORM,   new Ambience(new float[]{.7f, .7f, .9f},  new float[]{.15f, .15f, .8f}, new float[]{.3f, .3f, .3f}, new float[]{0, 0, .15f}, .15f));
    }
    /**
     * A clone, so edits to this colour leave the MORNING table entry unchanged.
     */
    public static final float[] MENU_CLOUD = LIGHT.get(MORNING).cloud.clone();

    // Hint texts: open, grab, close, item.
    public String hintOpen = "", hintGrab = "", hintClose = "", hintItem = "";

    /**
     * The *Now arrays are clones because copy() and move() write into them. The *To fields below
     * point straight at the table arrays and are only read.
     */
    public final float[] skyNow   = LIGHT.get(MORNING).sky.clone();    // colour of the dome
    /** Second sky colour. */
    public final float[] sky2Now  = LIGHT.get(MORNING).sky2.clone();
    public final float[] cloudNow = LIGHT.get(MORNING).cloud.clone();
    public final float[] veilNow  = LIGHT.get(MORNING).veil.clone();   // in front of the world
    public float veilAlphaNow = 0;

    private float[] skyTo = LIGHT.get(MORNING).sky;
    private float[] sky2To = LIGHT.get(MORNING).sky2;
    private float[] cloudTo = LIGHT.get(MORNING).cloud;
    private float[] veilTo = LIGHT.get(MORNING).veil;
    public int skyWhen = MORNING, cloudWhen = MORNING, veilWhen = MORNING;
    private float veilAlphaTo = 0;
    private final float[] veilStep = new float[4]; // rgb + alpha, fixed pace per channel

    // ---- world geometry ----
    public final Map<Integer, String> cursors = new HashMap<Integer, String>();
    public String defaultCursor;

    public int hintStage;

    /** -1 when unset. */
    public int shapeBack = -1;

    public final Map<String, Choice> choices = new HashMap<String, Choice>();
    public final Map<String, Script> scripts = new HashMap<String, Script>();
    public final Map<String, Track> tracks = new HashMap<String, Track>();
    public final Map<String, Item> items = new HashMap<String, Item>();
    public final List<String> carried = new ArrayList<String>();
    public final Map<String, Room> rooms = new HashMap<String, Room>();
    public final Map<String, Node> nodes = new HashMap<String, Node>();
    public final Map<String, Zoom> zooms = new HashMap<String, Zoom>();
    public final List<String> roomOrder = new ArrayList<String>();

    public static class Track { public String name, file; public boolean loop; public float volume = 1, fadeIn, fadeOut; }
    public static class Item  {
        public String name, icon;
        public String title = "", desc = "", voice = "", titleRaw = "";
        public final Map<String, Action> onItem = new HashMap<String, Action>();
    }
    public static class Room  { public String name; public final List<Node> nodes = new ArrayList<Node>(); public final List<Zoom> zooms = new ArrayList<Zoom>(); public String lastVisited; }

    public static class Node {
        public String name, room, footstep;
        /** Image per face, by the face ids. */
        public final String[] faces = new String[6];
        final String[] faces0 = new String[6];
        /** Hotspots in file order: that order is the tie-break when two areas
         *  exactly overlap. */
        public final List<Hotspot> hot = new ArrayList<Hotspot>();

        /**
         * True only when all six faces have an image.
         */
        public boolean complete() {
            for (String f : faces) if (f == null) return false;
            return true;
        }
    }

    public static class Hotspot {
        public String name, act = "", arg = "", voice = "";
        public int x, y, w, h, cursor = -1;
        /** The face this spot sits on, or -1. */
        public int face = -1;
        public boolean placed;
        public final Map<String, Action> onItem = new HashMap<String, Action>();
        public boolean enabled = true;
        public boolean enabled0 = true;

        public boolean covers(float px, float py) {
            // The box is half-open, so a point exactly on x + w or y + h is outside it.
            return enabled && px >= x && px < x + w && py >= y && py < y + h;
        }

        /**
         * Centre of the part of this area that lies on the picture: the box is
         * clipped to [0, face] first, since spots along an edge may poke over it.
         */
        public float centerX(float face) {
            // Example: x = -20 and w = 100 on a 1024 face clip to 0..80, so the centre is 40, not
            // 30.
            return (Math.max(0, x) + Math.min(face, x + w)) / 2;
        }

        public float centerY(float face) {
            return (Math.max(0, y) + Math.min(face, y + h)) / 2;
        }
    }

    public static class Zoom {
        public String name, room, texture, exitSfx, enterSfx;
        public final List<Hotspot> hot = new ArrayList<Hotspot>();
        String texture0; // for reset()
    }

    public static class Script {
        public String name;
        public final List<String[]> lines = new ArrayList<String[]>();
    }

    public static class Choice  { public String name; public final List<String[]> options = new ArrayList<String[]>(); }

    public static class Action  {
        public String act, arg, voice;
        public Action(String act, String arg, String voice) { this.act = act; this.arg = arg; this.voice = voice; }
    }

    /** Journal pages and their sounds. */
    public static class Journal { public String background, font;
        public final List<int[]> order = new ArrayList<int[]>();  // {wid}
        public final List<String> entries = new ArrayList<String>();
        public String openSfx = "", turnSfx = "", closeSfx= "";

        /** Adds an entry once per id; repeats are ignored. */
        public void add(int wid, String text) {
            // order and entries are parallel lists, where index i in one belongs to index i in the
            // other. So both are only added to and cleared together.
            for (int[] o : order) if (o[0] == wid) return;
            order.add(new int[] { wid });
            entries.add(text);
        }
        public void clear() {
            order.clear();
            entries.clear();
        }
    }

    /** The start screen's images and sounds. */
    public static class Menu {
        public String logo;
        public String newGame, load, save, music;

        public String intro;
        public String outro;

        public String setup;
        public String image, back, startMain, startExtra, quit;

        public boolean ready() { return logo != null && newGame != null; }
    }

    // ===================================================================
    public void setAmbience(String channel, int c, boolean now) {
        Ambience t = LIGHT.get(c);
        // An unknown id gets the MORNING colours, but the *When field below still records the id
        // as given.
        if (t == null) t = LIGHT.get(MORNING);
        if ("SC_SKY_COLOR".equals(channel)) {
            skyWhen = c; skyTo = t.sky; sky2To = t.sky2;
            if (now) { copy(t.sky, skyNow); copy(t.sky2, sky2Now); }
        } else if ("SC_CLOUD_COLOR".equals(channel)) {
            cloudWhen = c; cloudTo = t.cloud;
            if (now) copy(t.cloud, cloudNow);
        } else if ("SC_SCREEN_COLOR".equals(channel)) {
            veilWhen = c; veilTo = t.veil; veilAlphaTo = t.veilAlpha;
            if (now) { copy(t.veil, veilNow); veilAlphaNow = veilAlphaTo; }
            // The pace is fixed here so every veil channel lands at the same time, in about a
            // thousand steps: its distance times DONE per step. Alpha going from 0 to .15 moves
            // .00015 a step. This runs after the immediate copy, so with now set every distance
            // and step is zero, and move() snaps.
            for (int i = 0; i < 3; i++) veilStep[i] = Math.abs(veilTo[i] - veilNow[i]) * DONE;
            veilStep[3] = Math.abs(veilAlphaTo - veilAlphaNow) * DONE;
        }
    }

    /**
     * Copies only the three colour entries. Alpha is set on its own.
     */
    private static void copy(float[] f, float[] to) { System.arraycopy(f, 0, to, 0, 3); }

    /** Moves every channel one linear step toward its target. */
    public void stepAmbience() {
        toward(skyNow, skyTo, STEP);
        toward(sky2Now, sky2To, STEP);
        toward(cloudNow, cloudTo, STEP);
        for (int i = 0; i < 3; i++) move(veilNow, i, veilTo[i], veilStep[i]);
        float da = veilAlphaTo - veilAlphaNow;
        // Alpha snaps within DONE, like the colour channels.
        if (Math.abs(da) < DONE) veilAlphaNow = veilAlphaTo;
        else veilAlphaNow += Math.signum(da) * veilStep[3];
    }

    private static void toward(float[] a, float[] b, float s) {
        for (int i = 0; i < 3; i++) move(a, i, b[i], s);
    }

    private static void move(float[] a, int i, float to, float s) {
        float d = to - a[i];
        // The snap also ends each walk. A channel at .9 heading for .45 at STEP moves .0001 a
        // frame and snaps once it is under DONE away, after roughly 4,490 frames.
        if (Math.abs(d) < DONE || s <= 0) a[i] = to;   // a non-positive step would never land
        else a[i] += Math.signum(d) * s;
    }

    /** Whether an action takes you to another place. */
    public static boolean leadsAway(String target) {
        return "SC_ZOOM".equals(target) || "SC_NODE".equals(target) || "SC_ROOM".equals(target)
                || "SC_ZOOMOUT".equals(target) || "SC_ZOOMBACK".equals(target);
    }

    /** Whether an action is the way out of a zoom. */
    public static boolean leadsBack(String target) {
        // Every target accepted here is also accepted by leadsAway().
        return "SC_ZOOMOUT".equals(target) || "SC_ZOOMBACK".equals(target);
    }

    public String cursorFile(int id) {
        String f = cursors.get(id);
        // Ids with no entry fall back to defaultCursor, which may itself be null.
        return f != null ? f : defaultCursor;
    }

    public Choice choice(String name)  { return choices.get(name); }
    public Script script(String name)  { return scripts.get(name); }
    public Track  track(String name)   { return tracks.get(name); }
    public Item   item(String name)    { return items.get(name); }
    public Room   room(String name)    { return rooms.get(name); }

    /** Remember the authored state so reset() can restore it. */
    public void captureDefaults() {
        for (Node n : nodes.values()) {
            System.arraycopy(n.faces, 0, n.faces0, 0, 6);
            for (Hotspot h : n.hot) h.enabled0 = h.enabled;
        }
        for (Zoom z : zooms.values()) {
            z.texture0 = z.texture;
            for (Hotspot h : z.hot) h.enabled0 = h.enabled;
        }
    }

    /** Restores the authored state for a new game. */
    public void reset() {
        for (Node n : nodes.values()) {
            System.arraycopy(n.faces0, 0, n.faces, 0, 6);
            for (Hotspot h : n.hot) h.enabled = h.enabled0;
        }
        for (Zoom z : zooms.values()) {
            z.texture = z.texture0;
            for (Hotspot h : z.hot) h.enabled = h.enabled0;
        }
        // Rooms forget their last visited node.
        for (Room r : rooms.values()) r.lastVisited = null;
        night = rain = fog = dream = false; sky = true;
        candle = lamp = false;
        carried.clear();
        journal.clear();
        // Immediate switch, so the colours jump to MORNING and no fade follows.
        setAmbience("SC_SKY_COLOR", MORNING, true);
        setAmbience("SC_CLOUD_COLOR", MORNING, true);
        setAmbience("SC_SCREEN_COLOR", MORNING, true);
    }

    /** Replaces every text key that has an entry in the map with its text. */
    public void repaint(Map<String, String> resolved) {
        // Each value is replaced in place and the key is not kept. A later call with another map
        // can only match the texts now stored, and reset() does not bring the keys back. Values
        // with no entry stay as they are.
        for (Node n : nodes.values())
            for (Hotspot h : n.hot) repaint(h, resolved);
        for (Zoom z : zooms.values())
            for (Hotspot h : z.hot) repaint(h, resolved);
        for (Item it : items.values()) {
            it.desc = pick(it.desc, resolved);
            for (Action a: it.onItem.values()) a.arg = pick(a.arg, resolved);
        }
        for (Script s : scripts.values())
            for (String[] l : s.lines) l[1] = pick(l[1], resolved);
        for (Choice c : choices.values())
            for (String[] o : c.options) o[0] = pick(o[0], resolved);
        for (int i = 0; i < journal.entries.size(); i++)
            journal.entries.set(i, pick(journal.entries.get(i), resolved));

        hintOpen  = pick(hintOpen,  resolved);
        hintGrab  = pick(hintGrab,  resolved);
        hintClose = pick(hintClose, resolved);
        hintItem  = pick(hintItem,  resolved);
    }

    private static void repaint(Hotspot h, Map<String,String> resolved) {
        h.arg = pick(h.arg, resolved);
        for (Action a: h.onItem.values()) a.arg = pick(a.arg, resolved);
    }

    private static String pick(String text, Map<String, String> resolved) {
        String line = resolved.get(text);
        return line == null ? text : line;
    }

    // ====================================================================
    // access
    public static String key(String room, String name) { return room + '/' + name; }
    /**
     * Nodes are stored under key(room, name), so room "hall" and name "n1" give "hall/n1".
     */
    public Node node(String room, String name) { return nodes.get(key(room, name)); }
    public Zoom zoom(String name) { return zooms.get(name); }

}
