/*
 * Loads a room description JSON from assets into cube nodes with six face textures each and into
 * zooms, each holding rectangular hotspots, and answers taps. rayToFace turns a view direction
 * into a face index and pixel position on that face. pickFace and pickZoom then find the hotspot
 * under that point. Nodes and zooms are found by name through maps filled during load, and nodes
 * are also kept in file order.
 */
package ru.calsanex.port;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Сцена комнаты: узлы-кубы с шестью гранями и зумы, у каждого свои зоны-прямоугольники.
 */
public class Scene {

    public final List<Node> nodes = new ArrayList<>();

    public String room;

    /**
     * If two entries share a name, the later one replaces the earlier in the map, while nodes
     * still holds both.
     */
    private final Map<String, Node> nodeByName = new HashMap<>();
    private final Map<String, Zoom> zoomByName = new HashMap<>();

    public Node node(String name) { return nodeByName.get(name); }
    public Zoom zoom(String name) { return zoomByName.get(name); }

    public static class Node {
        public String name;
        /** в порядке FACE_KEY: front back left right up down */
        public String[] faces = new String[6];
        public final List<Hotspot> hot = new ArrayList<>();
    }

    public static class Zoom {
        public String name;
        public String texture;
        public final List<Hotspot> hot = new ArrayList<>();
    }

    /**
     * face is -1 for a zoom hotspot, and 0 to 5 for a node face.
     */
    public static class Hotspot {
        public String name;
        public String act;
        public String arg;
        public String cursor;
        public int x, y, w, h;
        public int face = -1;

        /**
         * The rectangle is half-open: x = 10 and w = 5 cover 10 ≤ px < 15.
         */
        public boolean covers(float px, float py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }

        // --- центр зоны, обрезанной краями картинки

        public float centerX(float faceSize) {
            // Clipping to the picture keeps the centre on screen. x = -100 with w = 300 on a 1024
            // face gives (0 + 200) / 2 = 100.
            return (Math.max(0, x) + Math.min(faceSize, x + w)) * 0.5f;
        }

        public float centerY(float faceSize) {
            return (Math.max(0, y) + Math.min(faceSize, y + h)) * 0.5f;
        }
    }

    // ------------------------------------------------------------ загрузка

    public static final int FRONT = 0, BACK = 1, LEFT = 2, RIGHT = 3, UP = 4, DOWN = 5;
    public static final String[] FACE_KEY = {"front", "back", "left", "right", "up", "down"};
    /**
     * Face textures are measured in pixels on this scale, and rayToFace scales u and v by it.
     */
    public static final float FACE_SIZE = 1024;
    public static final float ZOOM_W = 800, ZOOM_H = 472;

    /**
     * room, nodes, zooms, each node's six face names and each "hot" array are required. Any
     * missing one throws a JSONException.
     */
    public static Scene load(AssetManager assets, String url) throws Exception {
        JSONObject root = new JSONObject(readText(assets, url));
        Scene s = new Scene();
        s.room = root.getString("room");
        JSONArray nodes = root.getJSONArray("nodes");
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject src = nodes.getJSONObject(i);
            Node n = new Node();
            n.name = src.getString("name");
            JSONObject faces = src.getJSONObject("faces");
            for (int f = 0; f < 6; f++) n.faces[f] = faces.getString(FACE_KEY[f]);
            // The same kind of hot list serves both cases. Nodes keep only face hotspots and zooms
            // keep only zoom hotspots.
            readHotspots(src.getJSONArray("hot"), n.hot, true);
            s.nodes.add(n);
            s.nodeByName.put(n.name, n);
        }
        JSONArray zooms = root.getJSONArray("zooms");
        for (int i = 0; i < zooms.length(); i++) {
            JSONObject src = zooms.getJSONObject(i);
            Zoom z = new Zoom();
            z.name = src.getString("name");
            z.texture = src.getString("texture");
            readHotspots(src.getJSONArray("hot"), z.hot, false);
            s.zoomByName.put(z.name, z);
        }
        return s;
    }

    /** onFaces: брать зоны граней узла, иначе - зоны зума. */
    private static void readHotspots(JSONArray list, List<Hotspot> out, boolean onFaces)
            throws Exception {
        for (int i = 0; i < list.length(); i++) {
            JSONObject src = list.getJSONObject(i);
            // Entries with no x have no rectangle and are skipped.
            if (!src.has("x")) continue;
            // A hotspot with no face key counts as a zoom hotspot.
            String face = src.optString("face", "zoom");
            boolean onZoom = "zoom".equals(face);
            if (onZoom == onFaces) continue;
            Hotspot h = new Hotspot();
            h.name = src.getString("name");
            h.act = src.optString("act", "");
            h.arg = src.optString("arg", "");
            h.cursor = src.optString("cursor", "SC_NORMAL");
            h.face = onZoom ? -1 : faceIndex(face);
            // A node hotspot whose face name is not one of FACE_KEY is dropped.
            if (!onZoom && h.face < 0) continue;
            h.x = src.getInt("x"); h.y = src.getInt("y");
            h.w = src.getInt("w"); h.h = src.getInt("h");
            out.add(h);
        }
    }

    private static int faceIndex(String name) {
        for (int f = 0; f < 6; f++) if (FACE_KEY[f].equals(name)) return f;
        return -1;
    }

    // ------------------------------------------------------------ луч -> грань

    /** Направление взгляда -> номер грани куба; в uv пишутся координаты точки на грани в пикселях. */
    public static int rayToFace(float dx, float dy, float dz, float[] uv) {
        float ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz), u, v; int face;
        if (az >= ax && az >= ay) {
            float fx = dx / az, fy = dy / az;
            if (dz < 0) { u = (fx + 1) / 2; v = (1 - fy) / 2; face = FRONT; }
            else        { u = (1 - fx) / 2; v = (1 - fy) / 2; face = BACK; }
        } else if (ax >= ay) {
            float fz = dz / ax, fy = dy / ax;
            if (dx > 0) { u = (fz + 1) / 2; v = (1 - fy) / 2; face = RIGHT; }
            else        { u = (1 - fz) / 2; v = (1 - fy) / 2; face = LEFT; }
        } else {
            float fx = dx / ay, fz = dz / ay;
            // Unlike UP, DOWN takes v from +fz, so each face has its own image orientation.
            if (dy > 0) { u = (fx + 1) / 2; v = (1 - fz) / 2; face = UP; }
            else        { u = (fx + 1) / 2; v = (fz + 1) / 2; face = DOWN; }
        }
        uv[0] = u * FACE_SIZE; uv[1] = v * FACE_SIZE;
        return face;
    }

    /**
     * Returns the first matching hotspot in list order, even when several overlap.
     */
    public static Hotspot pickFace(Node node, int face, float sx, float sy) {
        for (Hotspot h : node.hot) if (h.face == face && h.covers(sx, sy)) return h;
        return null;
    }

    /** Из перекрывающихся зон выбирается наименьшая по площади. */
    public static Hotspot pickZoom(Zoom zoom, float sx, float sy) {
        // The area is computed in long so that w × h cannot overflow int. On equal areas the
        // earlier hotspot stays.
        Hotspot best = null; long bestArea = Long.MAX_VALUE;
        for (Hotspot h : zoom.hot) {
            if (!h.covers(sx, sy)) continue;
            long area = (long) h.w * h.h;
            if (area < bestArea) { bestArea = area; best = h; }
        }
        return best;
    }

    // ------------------------------------------------------------ вспомогательное

    static String readText(AssetManager assets, String url) throws Exception {
        try (InputStream in = assets.open(url)) {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            return b.toString("UTF-8");
        }
    }
}
