// Stand-in for the app's chat server: the store-and-forward relay behind services.MessagingService,
// chat attachment uploads and the GIF/sticker search that stands in for GIPHY.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import static server.StubServer.fail;

/**
 * Chat area of the stub server. Every user has a queue of events (message, delivered, seen, typing,
 * delete) with ids rising across the server; chat/send and chat/action put events on the queues of
 * the other party (or of every other member of a group), chat/poll hands a user the events after
 * the id it has processed, waiting up to ~20 s when there are none. Server message ids start from
 * the clock in ms, so they stay unique across restarts and all have the same number of digits
 * (the app's database compares them as text).
 */
public class Chat {

    /** What the chat relay needs to know about groups; a Groups area registers one with {@link #setGroups}. */
    public interface Groups {
        /** The ids of the group's members, or null when there is no such group. */
        Collection<Integer> members(long groupId);

        /**
         * The group as the app's Group.bindJson reads it, for one member:
         * {"id", "name", "description", "picture", "last_update"[, "isAvailable", "isAdmin"]}.
         */
        JSONObject info(StubServer.Req r, long groupId, int memberId) throws JSONException;
    }

    private static final Map<Store, Groups> GROUPS = Collections.synchronizedMap(new WeakHashMap<>());

    /** Tells the chat relay of the server holding this store who is in which group. */
    public static void setGroups(Store store, Groups groups) {
        GROUPS.put(store, groups);
    }

    static final long TYPING_TTL = 10000L;
    static final int PAGE = 24;

    /** A relayed message: who sent it, to which conversation. */
    static class Sent {
        int sender;
        long conversation;
        boolean group;
    }

    /** One GIF the search can answer with. */
    static class Gif {
        String name, title;
        int width, height;
        boolean sticker;
    }

    private final StubServer s;
    private final Store st;
    /** Event ids start from the clock too, so a client's last id from before a restart is below the new ones. */
    private long eventSeq = System.currentTimeMillis();
    private long messageSeq = System.currentTimeMillis();
    private final Map<Integer, List<JSONObject>> queues = new HashMap<>();
    private final Map<String, JSONObject> acks = new HashMap<>();
    private final Map<Long, Sent> sent = new HashMap<>();
    private List<Gif> builtIn;

    Chat(StubServer s) {
        this.s = s;
        this.st = s.store;
        s.route("POST", "chat/send", this::send);
        s.route("POST", "chat/action", this::action);
        s.route("GET", "chat/poll", this::poll);
        s.route("POST", "message_content/upload", r -> {
            String f = r.file("content");
            if (f == null) throw fail("no_content", "The file part 'content' is missing.");
            return new JSONObject().put("code", "FILE_UPLOADED").put("message_id", r.s("message_id", ""))
                    .put("key", f).put("url", Store.url(r, f));
        });
        s.route("GET", "gifs/search", this::gifs);
        s.route("GET", "gifs/trending", this::gifs);
    }

    /** message = Message.parseSendingJSON: {id, conversation_id, isGroup?, isForwarded?, data:{...}}. */
    private JSONObject send(StubServer.Req r) throws JSONException {
        JSONObject m;
        try {
            m = new JSONObject(r.need("message"));
        } catch (JSONException e) {
            throw fail("invalid_parameter", "message must be a JSON object");
        }
        JSONObject data = m.optJSONObject("data");
        if (data == null || !data.has("type")) throw fail("invalid_parameter", "message.data.type is required");
        data = new JSONObject(data.toString());
        if (!data.has("message")) data.put("message", "");
        if (!data.has("timestamp")) data.put("timestamp", System.currentTimeMillis());
        long local = m.optLong("id"), conv = m.optLong("conversation_id");
        boolean group = m.optBoolean("isGroup");
        // A repeated send (the reply was lost) gets the first answer and is not relayed again.
        String key = r.me.id + ":" + local + ":" + data.optLong("timestamp") + ":" + conv + ":" + group;
        JSONObject ack = acks.get(key);
        if (ack != null) return new JSONObject().put("message", ack);

        List<Integer> to = recipients(r, conv, group);
        long id = ++messageSeq, now = System.currentTimeMillis();
        for (int u : to) {
            JSONObject out = new JSONObject().put("id", id).put("conversation_id", group ? conv : r.me.id).put("data", data)
                    .put("sender", new JSONObject().put("id", r.me.id).put("name", r.me.name).put("profile", Store.url(r, r.me.picture)));
            if (m.optBoolean("isForwarded")) out.put("isForwarded", true);
            if (group) out.put("group", groups().info(r, conv, u));
            push(u, new JSONObject().put("type", "message").put("message", out));
        }
        Sent x = new Sent();
        x.sender = r.me.id;
        x.conversation = conv;
        x.group = group;
        sent.put(id, x);
        ack = new JSONObject().put("id", id).put("local_id", local).put("time", now).put("conversation_id", conv);
        acks.put(key, ack);
        return new JSONObject().put("message", ack);
    }

    /** type delivered|seen|typing|delete, message_id (server id), conversation_id, isGroup. */
    private JSONObject action(StubServer.Req r) throws JSONException {
        String type = r.need("type");
        long mid = number(r, "message_id", 0), conv = number(r, "conversation_id", -1);
        boolean group = "true".equalsIgnoreCase(r.s("isGroup", "")) || "1".equals(r.s("isGroup", ""));
        if (conv < 0) throw fail("missing_parameter", "conversation_id is required");
        long now = System.currentTimeMillis();
        JSONObject e = new JSONObject().put("type", type).put("message_id", mid).put("time", now)
                .put("conversation_id", group ? conv : r.me.id).put("isGroup", group);
        switch (type) {
            case "delivered":
            case "seen":
                // Receipts are kept for direct chats only: the app marks ticks on those alone.
                if (!group) {
                    Sent x = sent.get(mid);
                    int to = x != null && !x.group && x.conversation == r.me.id ? x.sender : (int) conv;
                    if (to != r.me.id && st.users.containsKey(to) && !st.blocked(r.me.id, to)) push(to, e);
                }
                break;
            case "typing":
                e.put("sender_id", r.me.id).put("sender_name", r.me.name);
                for (int u : recipients(r, conv, group)) push(u, e);
                break;
            case "delete":
                Sent x = sent.get(mid);
                if (x == null) throw new StubServer.Fail(404, "message_not_found", "No such message.");
                if (x.sender != r.me.id) throw new StubServer.Fail(403, "insufficient_permissions", "Not your message.");
                for (int u : recipients(r, x.conversation, x.group)) push(u, e);
                sent.remove(mid);
                break;
            default:
                throw fail("invalid_parameter", "Unknown action " + type);
        }
        return new JSONObject().put("result", new JSONObject().put("type", type).put("message_id", mid).put("time", now));
    }

    /** since = the last event id processed; wait = seconds to hold the call when nothing is queued (0-25, default 20). */
    private JSONObject poll(StubServer.Req r) throws Exception {
        long since = number(r, "since", 0);
        // An id above any this server gave out comes from before a restart: start over.
        if (since > eventSeq) since = 0;
        int wait = Math.max(0, Math.min(25, r.i("wait", 20)));
        List<JSONObject> q = queues.computeIfAbsent(r.me.id, k -> new ArrayList<>());
        long deadline = System.currentTimeMillis() + wait * 1000L;
        while (true) {
            long now = System.currentTimeMillis();
            for (Iterator<JSONObject> it = q.iterator(); it.hasNext(); ) {
                JSONObject e = it.next();
                if (e.getLong("id") <= since || ("typing".equals(e.getString("type")) && now - e.getLong("time") > TYPING_TTL))
                    it.remove();
            }
            if (!q.isEmpty() || now >= deadline) break;
            try {
                st.wait(deadline - now);
            } catch (InterruptedException e) {
                // The server is stopping.
                Thread.currentThread().interrupt();
                break;
            }
        }
        JSONArray events = new JSONArray();
        long last = since;
        for (JSONObject e : q) {
            events.put(e);
            last = Math.max(last, e.getLong("id"));
        }
        return new JSONObject().put("events", events).put("last", last);
    }

    private void push(int user, JSONObject event) throws JSONException {
        event.put("id", ++eventSeq);
        if (!event.has("time")) event.put("time", System.currentTimeMillis());
        queues.computeIfAbsent(user, k -> new ArrayList<>()).add(event);
        st.notifyAll();
    }

    private Groups groups() {
        Groups g = GROUPS.get(st);
        if (g == null) throw new StubServer.Fail(404, "invalid_group", "Groups are not available.");
        return g;
    }

    /** The users an event of this conversation goes to, the caller left out. */
    private List<Integer> recipients(StubServer.Req r, long conv, boolean group) {
        List<Integer> l = new ArrayList<>();
        if (group) {
            Collection<Integer> members = groups().members(conv);
            if (members == null) throw new StubServer.Fail(404, "invalid_group", "No such group.");
            if (!members.contains(r.me.id)) throw new StubServer.Fail(403, "insufficient_permissions", "You are not a member of this group.");
            for (Integer u : members) if (u != r.me.id && st.users.containsKey(u)) l.add(u);
        } else {
            Store.User u = st.users.get((int) conv);
            if (u == null || u.suspended) throw new StubServer.Fail(404, "invalid_user", "No such user.");
            if (st.blocked(r.me.id, u.id)) throw new StubServer.Fail(403, "user_blocked", "You can't message this user.");
            if (u.id != r.me.id) l.add(u.id);
        }
        return l;
    }

    private static long number(StubServer.Req r, String k, long def) {
        String v = r.s(k);
        if (v == null || v.trim().isEmpty()) return def;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw fail("invalid_parameter", k + " must be a number");
        }
    }

    // ---- GIF / sticker search ----

    /** type gifs|stickers, q (words matched against titles; empty = all), from (offset). */
    private JSONObject gifs(StubServer.Req r) throws Exception {
        boolean stickers = r.s("type", "gifs").startsWith("sticker");
        String q = r.s("q", "").trim().toLowerCase(Locale.ROOT);
        int from = Math.max(0, r.i("from", 0));
        List<Gif> all = new ArrayList<>();
        // Results come only from the eight designs drawn here and from GIF files uploaded to this
        // server, unlike GIPHY, whose search and trending answer from its own hosted catalogue;
        // gifs/trending also runs this same search, so with no q it lists every built-in GIF or
        // sticker and every uploaded GIF.
        for (Gif g : builtIn()) if (g.sticker == stickers) all.add(g);
        all.addAll(uploaded());
        List<Gif> hits = new ArrayList<>();
        for (Gif g : all) {
            boolean ok = true;
            for (String w : q.split("\\s+")) ok &= w.isEmpty() || g.title.toLowerCase(Locale.ROOT).contains(w);
            if (ok) hits.add(g);
        }
        JSONArray a = new JSONArray();
        for (Gif g : Store.page(hits, from, PAGE)) {
            a.put(new JSONObject().put("id", g.name).put("title", g.title).put("url", Store.url(r, g.name))
                    .put("preview", Store.url(r, g.name)).put("width", g.width).put("height", g.height));
        }
        return new JSONObject().put("gifs", a).put("from", from).put("total", hits.size());
    }

    /** GIF files that reached the server through any upload. */
    private List<Gif> uploaded() {
        List<Gif> l = new ArrayList<>();
        File[] files = s.dir.listFiles();
        if (files == null) return l;
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File f : files) {
            String n = f.getName();
            if (!n.toLowerCase(Locale.ROOT).endsWith(".gif") || n.startsWith("gif_") || n.startsWith("sticker_")) continue;
            Gif g = new Gif();
            g.name = n;
            g.title = "uploaded " + n;
            try (InputStream in = Files.newInputStream(f.toPath())) {
                byte[] h = in.readNBytes(10);
                if (h.length < 10 || h[0] != 'G' || h[1] != 'I' || h[2] != 'F') continue;
                g.width = (h[6] & 0xff) | (h[7] & 0xff) << 8;
                g.height = (h[8] & 0xff) | (h[9] & 0xff) << 8;
            } catch (IOException e) {
                continue;
            }
            l.add(g);
        }
        return l;
    }

    private static final String[][] DESIGNS = {
            {"heart", "heart love like"}, {"smile", "smile happy face"}, {"star", "star shine wow"},
            {"ball", "ball bounce fun"}, {"spinner", "loading wait spinner"}, {"rainbow", "rainbow colors party"},
            {"check", "check ok yes done"}, {"sun", "sun sunny hot summer"}};

    /** The built-in set, drawn once per server into its files dir: each design as a GIF and as a sticker. */
    private List<Gif> builtIn() throws IOException {
        if (builtIn != null) return builtIn;
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        List<Gif> l = new ArrayList<>();
        for (boolean sticker : new boolean[]{false, true}) {
            for (String[] d : DESIGNS) {
                Gif g = new Gif();
                g.sticker = sticker;
                g.name = (sticker ? "sticker_" : "gif_") + d[0] + ".gif";
                g.title = d[1] + (sticker ? " sticker" : " gif");
                g.width = g.height = 120;
                File f = new File(s.dir, g.name);
                if (!f.isFile()) Files.write(f.toPath(), animate(d[0], 120, !sticker));
                l.add(g);
            }
        }
        builtIn = l;
        return l;
    }

    static final int FRAMES = 8;

    static byte[] animate(String design, int size, boolean opaque) throws IOException {
        List<BufferedImage> frames = new ArrayList<>();
        for (int i = 0; i < FRAMES; i++) {
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (opaque) {
                g.setColor(new Color(0xE8EAF6));
                g.fillRect(0, 0, size, size);
            }
            draw(g, design, size, i / (double) FRAMES);
            g.dispose();
            frames.add(img);
        }
        return gif(frames, !opaque, 10);
    }

    /** One frame of a design at phase t in [0, 1). */
    static void draw(Graphics2D g, String design, int n, double t) {
        double c = n / 2.0, wave = Math.sin(t * 2 * Math.PI);
        switch (design) {
            case "heart": {
                double k = n * (0.34 + 0.06 * wave);
                Path2D p = new Path2D.Double();
                p.moveTo(c, c + k * 0.9);
                p.curveTo(c - k * 1.4, c - k * 0.1, c - k * 0.7, c - k * 1.2, c, c - k * 0.45);
                p.curveTo(c + k * 0.7, c - k * 1.2, c + k * 1.4, c - k * 0.1, c, c + k * 0.9);
                g.setColor(new Color(0xE53935));
                g.fill(p);
                break;
            }
            case "smile": {
                int r = (int) (n * 0.42);
                g.setColor(new Color(0xFDD835));
                g.fillOval((int) c - r, (int) c - r, 2 * r, 2 * r);
                g.setColor(new Color(0x4E342E));
                int eh = t > 0.6 && t < 0.8 ? 2 : n / 8;
                g.fillOval((int) (c - n * 0.17) - n / 20, (int) (c - n * 0.12) - eh / 2, n / 10, eh);
                g.fillOval((int) (c + n * 0.17) - n / 20, (int) (c - n * 0.12) - eh / 2, n / 10, eh);
                g.setStroke(new BasicStroke(n / 24f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.drawArc((int) (c - n * 0.22), (int) (c - n * 0.15), (int) (n * 0.44), (int) (n * 0.36), 200, 140);
                break;
            }
            case "star": {
                Path2D p = new Path2D.Double();
                for (int k = 0; k < 10; k++) {
                    double a = t * 2 * Math.PI / 5 + k * Math.PI / 5 - Math.PI / 2, r = k % 2 == 0 ? n * 0.44 : n * 0.18;
                    if (k == 0) p.moveTo(c + r * Math.cos(a), c + r * Math.sin(a));
                    else p.lineTo(c + r * Math.cos(a), c + r * Math.sin(a));
                }
                p.closePath();
                g.setColor(new Color(0xFFB300));
                g.fill(p);
                break;
            }
            case "ball": {
                int r = n / 6;
                double y = n * 0.5 * Math.sin(t * Math.PI);
                g.setColor(new Color(0x1E88E5));
                g.fillOval((int) c - r, (int) (n - 4 - 2 * r - y), 2 * r, 2 * r);
                g.setColor(new Color(0x90A4AE));
                g.fillRect(n / 6, n - 4, n * 2 / 3, 4);
                break;
            }
            case "spinner": {
                g.setStroke(new BasicStroke(n / 12f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                for (int k = 0; k < 8; k++) {
                    double a = k * Math.PI / 4;
                    int shade = (int) (((k - t * 8) % 8 + 8) % 8 * 28);
                    g.setColor(new Color(shade, shade, 255 - shade / 3));
                    g.drawLine((int) (c + n * 0.2 * Math.cos(a)), (int) (c + n * 0.2 * Math.sin(a)),
                            (int) (c + n * 0.4 * Math.cos(a)), (int) (c + n * 0.4 * Math.sin(a)));
                }
                break;
            }
            case "rainbow": {
                Color[] colors = {Color.RED, Color.ORANGE, Color.YELLOW, Color.GREEN, Color.BLUE, new Color(0x8E24AA)};
                int shift = (int) (t * colors.length);
                g.setStroke(new BasicStroke(n / 16f));
                for (int k = 0; k < colors.length; k++) {
                    int r = (int) (n * 0.45) - k * n / 16;
                    g.setColor(colors[(k + shift) % colors.length]);
                    g.drawArc((int) c - r, (int) (c * 1.3) - r, 2 * r, 2 * r, 0, 180);
                }
                break;
            }
            case "check": {
                g.setColor(new Color(0x43A047));
                int r = (int) (n * 0.42);
                g.fillOval((int) c - r, (int) c - r, 2 * r, 2 * r);
                g.setColor(Color.WHITE);
                g.setStroke(new BasicStroke(n / 12f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                double p = Math.min(1, t * 1.6);
                double x0 = c - n * 0.2, y0 = c, x1 = c - n * 0.05, y1 = c + n * 0.15, x2 = c + n * 0.22, y2 = c - n * 0.15;
                Path2D path = new Path2D.Double();
                path.moveTo(x0, y0);
                if (p < 0.4) path.lineTo(x0 + (x1 - x0) * p / 0.4, y0 + (y1 - y0) * p / 0.4);
                else {
                    path.lineTo(x1, y1);
                    path.lineTo(x1 + (x2 - x1) * (p - 0.4) / 0.6, y1 + (y2 - y1) * (p - 0.4) / 0.6);
                }
                g.draw(path);
                break;
            }
            default: {
                g.setColor(new Color(0xFB8C00));
                g.setStroke(new BasicStroke(n / 20f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                for (int k = 0; k < 12; k++) {
                    double a = t * Math.PI / 6 + k * Math.PI / 6;
                    g.drawLine((int) (c + n * 0.28 * Math.cos(a)), (int) (c + n * 0.28 * Math.sin(a)),
                            (int) (c + n * 0.45 * Math.cos(a)), (int) (c + n * 0.45 * Math.sin(a)));
                }
                g.setColor(new Color(0xFFCA28));
                int r = (int) (n * 0.22);
                g.fillOval((int) c - r, (int) c - r, 2 * r, 2 * r);
            }
        }
    }

    /** An animated, looping GIF of ARGB frames on a 6x6x6 colour cube; index 0 is transparent when asked. */
    static byte[] gif(List<BufferedImage> frames, boolean transparent, int delayCs) throws IOException {
        byte[] rs = new byte[217], gs = new byte[217], bs = new byte[217];
        for (int i = 0; i < 216; i++) {
            rs[i + 1] = (byte) (i / 36 * 51);
            gs[i + 1] = (byte) (i / 6 % 6 * 51);
            bs[i + 1] = (byte) (i % 6 * 51);
        }
        IndexColorModel palette = transparent ? new IndexColorModel(8, 217, rs, gs, bs, 0) : new IndexColorModel(8, 217, rs, gs, bs);
        ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            w.setOutput(out);
            w.prepareWriteSequence(null);
            boolean first = true;
            for (BufferedImage f : frames) {
                BufferedImage img = new BufferedImage(f.getWidth(), f.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, palette);
                for (int y = 0; y < f.getHeight(); y++) {
                    for (int x = 0; x < f.getWidth(); x++) {
                        int p = f.getRGB(x, y);
                        int idx = (p >>> 24) < 128 ? 0
                                : 1 + ((p >> 16 & 0xff) + 25) / 51 * 36 + ((p >> 8 & 0xff) + 25) / 51 * 6 + ((p & 0xff) + 25) / 51;
                        img.getRaster().setSample(x, y, 0, idx);
                    }
                }
                ImageWriteParam param = w.getDefaultWriteParam();
                IIOMetadata meta = w.getDefaultImageMetadata(new ImageTypeSpecifier(img), param);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                IIOMetadataNode control = node(root, "GraphicControlExtension");
                control.setAttribute("disposalMethod", "restoreToBackgroundColor");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", transparent ? "TRUE" : "FALSE");
                control.setAttribute("delayTime", String.valueOf(delayCs));
                control.setAttribute("transparentColorIndex", "0");
                if (first) {
                    IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                    loop.setAttribute("applicationID", "NETSCAPE");
                    loop.setAttribute("authenticationCode", "2.0");
                    loop.setUserObject(new byte[]{1, 0, 0});
                    node(root, "ApplicationExtensions").appendChild(loop);
                    first = false;
                }
                meta.setFromTree(format, root);
                w.writeToSequence(new IIOImage(img, null, meta), param);
            }
            w.endWriteSequence();
        } finally {
            w.dispose();
        }
        return bytes.toByteArray();
    }

    private static IIOMetadataNode node(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equalsIgnoreCase(name)) return (IIOMetadataNode) root.item(i);
        }
        IIOMetadataNode n = new IIOMetadataNode(name);
        root.appendChild(n);
        return n;
    }
}
