// Stand-in for the app's REST backend: the stub server's in-memory data and JSON shapes.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stub server data: the in-memory model (users, tokens, relations, posts, comments, stories,
 * notifications) and the JSON shapes the app's dataset parsers read, computed for the viewer.
 * Handlers run holding this object's monitor.
 */
public class Store {
    public static final long DAY = 86400000L;
    static final SecureRandom RANDOM = new SecureRandom();

    public static class User {
        public int id, gender = 1, relationship, allowActiveStatus = 1, allowCalling = 1, denyFriendRequest, isVerified;
        public String name, username, email, password, about = "", homeland = "", picture = "", fcm = "", appVersion = "", phoneModel = "";
        public boolean suspended;
        public long joined = System.currentTimeMillis(), seen;
        public Double lat, lng;
    }

    public static class Post {
        public int id, userId, type = 1, audience = 3, repostOf;
        public String caption = "", tags = "", place;
        public double lat, lng;
        public long time = System.currentTimeMillis();
        public final List<String> contents = new ArrayList<>(), reports = new ArrayList<>();
        public final Set<Integer> likes = new LinkedHashSet<>(), views = new LinkedHashSet<>();
    }

    public static class Comment {
        public int id, postId, parent, userId, type = 1;
        public String text = "", content = "";
        public long time = System.currentTimeMillis();
        public final Set<Integer> likes = new LinkedHashSet<>();
    }

    public static class Story {
        public int id, userId;
        public String content = "";
        public long time = System.currentTimeMillis();
        public final Set<Integer> views = new LinkedHashSet<>();
    }

    public static class Note {
        public int id, to, from, postId, commentId, replyId;
        public String action;
        public long time = System.currentTimeMillis();
    }

    public static class Reset {
        public int userId;
        public String code;
        public long expires;
        public boolean checked;
    }

    /** A directed relation a→b. Symmetric relations are stored both ways. */
    public static class Rel {
        final Map<Integer, Set<Integer>> m = new HashMap<>();

        public boolean has(int a, int b) {
            Set<Integer> s = m.get(a);
            return s != null && s.contains(b);
        }

        public boolean add(int a, int b) {
            return m.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
        }

        public boolean remove(int a, int b) {
            Set<Integer> s = m.get(a);
            return s != null && s.remove(b);
        }

        public List<Integer> of(int a) {
            return new ArrayList<>(m.getOrDefault(a, Collections.emptySet()));
        }

        public List<Integer> to(int b) {
            List<Integer> l = new ArrayList<>();
            for (Map.Entry<Integer, Set<Integer>> e : m.entrySet()) if (e.getValue().contains(b)) l.add(e.getKey());
            return l;
        }
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, Integer> tokens = new HashMap<>();
    public final Map<Integer, Post> posts = new LinkedHashMap<>();
    public final Map<Integer, Comment> comments = new LinkedHashMap<>();
    public final Map<Integer, Story> stories = new LinkedHashMap<>();
    public final List<Note> notes = new ArrayList<>();
    public final Map<String, Reset> resets = new HashMap<>();
    public final Map<String, String> lastCodes = new HashMap<>();
    public final Rel follows = new Rel(), requests = new Rel(), friends = new Rel(), blocks = new Rel();
    /** Called for each notification recorded (e.g. to push it). */
    public final List<Consumer<Note>> noteListeners = new ArrayList<>();
    int seq;

    public int next() {
        return ++seq;
    }

    public static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    public static String hash(String salt, String pw) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + pw).getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (byte x : d) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String time(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    public static <T> List<T> page(List<T> l, int from, int size) {
        return from >= l.size() || from < 0 ? new ArrayList<T>() : new ArrayList<>(l.subList(from, Math.min(l.size(), from + size)));
    }


    public User addUser(String name, String username, String email, String password, int gender) {
        User u = new User();
        u.id = next();
        u.name = name;
        u.username = username;
        u.email = email;
        u.gender = gender;
        u.password = hash(username, password);
        users.put(u.id, u);
        return u;
    }

    public void setPassword(User u, String pw) {
        u.password = hash(u.username, pw);
    }

    public boolean checkPassword(User u, String pw) {
        return u.password.equals(hash(u.username, pw));
    }

    public String newToken(User u) {
        String t = random(24);
        tokens.put(t, u.id);
        return t;
    }

    public User byUsername(String s) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(s)) return u;
        return null;
    }

    public User byEmail(String s) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(s)) return u;
        return null;
    }

    /** By username, or by id when the text is a number (the app sometimes sends an id as username). */
    public User find(String s) {
        User u = s == null ? null : byUsername(s);
        if (u == null && s != null && s.matches("\\d+")) u = users.get(Integer.parseInt(s));
        return u;
    }

    public boolean suspend(String username) {
        User u = byUsername(username);
        if (u != null) u.suspended = true;
        return u != null;
    }

    public boolean blocked(int a, int b) {
        return blocks.has(a, b) || blocks.has(b, a);
    }

    /** Whether the viewer may see this user at all (not blocked either way, not suspended). */
    public boolean visible(User v, User u) {
        return u != null && !u.suspended && (v == null || !blocked(v.id, u.id));
    }

    public boolean close(int a, int b) {
        return a == b || follows.has(a, b) || friends.has(a, b);
    }

    public void unlink(int a, int b) {
        follows.remove(a, b);
        follows.remove(b, a);
        friends.remove(a, b);
        friends.remove(b, a);
        requests.remove(a, b);
        requests.remove(b, a);
    }

    public int postCount(int uid) {
        int n = 0;
        for (Post p : posts.values()) if (p.userId == uid) n++;
        return n;
    }


    public Post orig(Post p) {
        return p == null || p.repostOf == 0 ? p : posts.get(p.repostOf);
    }

    public boolean canSee(User v, Post p) {
        Post o = orig(p);
        if (o == null || !visible(v, users.get(p.userId)) || !visible(v, users.get(o.userId))) return false;
        if (v.id == o.userId || o.audience == 3) return true;
        if (o.audience == 2) return friends.has(v.id, o.userId);
        return follows.has(v.id, o.userId) || friends.has(v.id, o.userId);
    }

    public List<Post> newest(List<Post> l) {
        l.sort((a, b) -> Long.compare(b.time, a.time) != 0 ? Long.compare(b.time, a.time) : b.id - a.id);
        return l;
    }

    public List<Post> postsBy(User v, int uid) {
        List<Post> l = new ArrayList<>();
        for (Post p : posts.values()) if (p.userId == uid && canSee(v, p)) l.add(p);
        return newest(l);
    }

    public void removePost(Post p) {
        posts.remove(p.id);
        if (p.repostOf != 0) return;
        posts.values().removeIf(x -> x.repostOf == p.id);
        comments.values().removeIf(c -> c.postId == p.id);
    }

    public int repostCount(Post o) {
        int n = 0;
        for (Post p : posts.values()) if (p.repostOf == o.id) n++;
        return n;
    }

    public List<Comment> commentsOf(int postId, int parent) {
        List<Comment> l = new ArrayList<>();
        for (Comment c : comments.values()) if (c.postId == postId && c.parent == parent) l.add(c);
        return l;
    }

    public int commentCount(int postId) {
        int n = 0;
        for (Comment c : comments.values()) if (c.postId == postId) n++;
        return n;
    }

    public boolean live(Story s) {
        return System.currentTimeMillis() - s.time < DAY;
    }

    public List<Story> liveStories(int uid) {
        List<Story> l = new ArrayList<>();
        for (Story s : stories.values()) if (s.userId == uid && live(s)) l.add(s);
        return l;
    }

    /** One entry per user with live stories (own first, then people followed, newest first). */
    public JSONArray storyStrip(StubServer.Req r) throws JSONException {
        List<Story> latest = new ArrayList<>();
        for (User u : users.values()) {
            if (!close(r.me.id, u.id) || !visible(r.me, u)) continue;
            List<Story> l = liveStories(u.id);
            if (!l.isEmpty()) latest.add(l.get(l.size() - 1));
        }
        latest.sort((a, b) -> a.userId == r.me.id ? -1 : b.userId == r.me.id ? 1 : Long.compare(b.time, a.time));
        JSONArray a = new JSONArray();
        for (Story s : latest) {
            boolean all = true;
            for (Story x : liveStories(s.userId)) all &= x.views.contains(r.me.id);
            a.put(story(r, s).put("viewer_viewed", all || s.userId == r.me.id));
        }
        return a;
    }


    public void notify(int to, int from, String action, int postId, int commentId, int replyId) {
        if (to == from || !users.containsKey(to)) return;
        Note n = new Note();
        n.id = next();
        n.to = to;
        n.from = from;
        n.action = action;
        n.postId = postId;
        n.commentId = commentId;
        n.replyId = replyId;
        notes.add(n);
        for (Consumer<Note> c : noteListeners) c.accept(n);
    }

    static final Pattern MENTION = Pattern.compile("href=['\"](\\d+)['\"]");

    public Set<Integer> mentions(String html) {
        Set<Integer> s = new LinkedHashSet<>();
        Matcher m = MENTION.matcher(html);
        while (m.find()) s.add(Integer.parseInt(m.group(1)));
        return s;
    }


    public static String url(StubServer.Req r, String name) {
        return name == null || name.isEmpty() || name.startsWith("http") ? (name == null ? "" : name) : r.base + "files/" + name;
    }

    public boolean active(User u) {
        return u.allowActiveStatus == 1 && System.currentTimeMillis() - u.seen < 5 * 60000L;
    }

    /** User.setupUserFromJSON, with the viewer-relative fields for r.me. */
    public JSONObject user(StubServer.Req r, User u) throws JSONException {
        int v = r.me == null ? 0 : r.me.id;
        JSONObject o = new JSONObject()
                .put("id", u.id).put("name", u.name).put("username", u.username)
                .put("profilePicture", url(r, u.picture)).put("about", u.about).put("homeland", u.homeland)
                .put("joinedTime", time(u.joined)).put("gender", u.gender).put("relationship", u.relationship)
                .put("isActive", active(u)).put("allowActiveStatus", u.allowActiveStatus).put("allowCalling", u.allowCalling)
                .put("totalFollowers", follows.to(u.id).size()).put("totalFollowings", follows.of(u.id).size())
                .put("totalFriends", friends.of(u.id).size()).put("totalPosts", postCount(u.id))
                .put("viewer_own", v == u.id ? 1 : 0)
                .put("viewer_friend", friends.has(v, u.id) ? 2 : requests.has(v, u.id) || requests.has(u.id, v) ? 1 : 0)
                .put("request_own", requests.has(v, u.id) ? 1 : 0)
                .put("viewer_follower", follows.has(u.id, v) ? 1 : 0).put("viewer_following", follows.has(v, u.id) ? 1 : 0)
                .put("isVerified", u.isVerified).put("denyFriendRequest", u.denyFriendRequest);
        if (v == u.id) o.put("email", u.email).put("pendingRequests", requests.to(u.id).size());
        return o;
    }

    public JSONArray users(StubServer.Req r, List<User> l) throws JSONException {
        JSONArray a = new JSONArray();
        for (User u : l) a.put(user(r, u));
        return a;
    }

    /** The users with these ids that the viewer may see, in order. */
    public List<User> usersOf(StubServer.Req r, List<Integer> ids) {
        List<User> l = new ArrayList<>();
        for (Integer id : ids) if (visible(r.me, users.get(id))) l.add(users.get(id));
        return l;
    }

    /** Post.setupPostFromJSON; a repost entry carries the original's content and its own id. */
    public JSONObject post(StubServer.Req r, Post p) throws JSONException {
        Post o = orig(p);
        int v = r.me.id;
        JSONArray contents = new JSONArray();
        for (String c : o.contents) contents.put(url(r, c));
        JSONObject j = new JSONObject()
                .put("id", p.id).put("repostId", p.repostOf).put("user_id", o.userId).put("type", o.type)
                .put("audience", o.audience).put("caption", o.caption).put("tags", o.tags)
                .put("isRepost", p.repostOf != 0 ? 1 : 0).put("postTime", time(p.time))
                .put("viewer_own", p.userId == v ? 1 : 0).put("viewer_react", o.likes.contains(v) ? 1 : 0)
                .put("viewer_viewed", o.views.contains(v) ? 1 : 0).put("views_count", o.views.size())
                .put("react_count", o.likes.size()).put("comments_count", commentCount(o.id))
                .put("repost_count", repostCount(o)).put("viewer_favorite", false)
                .put("user", user(r, users.get(o.userId))).put("contents", contents);
        if (o.place != null) j.put("checkin", new JSONObject().put("address", o.place).put("lat", o.lat).put("long", o.lng));
        if (p.repostOf != 0) j.put("repost_info", user(r, users.get(p.userId)));
        return j;
    }

    public JSONArray posts(StubServer.Req r, List<Post> l) throws JSONException {
        JSONArray a = new JSONArray();
        for (Post p : l) a.put(post(r, p));
        return a;
    }

    /** Comment.setupCommentFromJSON (also replies). */
    public JSONObject comment(StubServer.Req r, Comment c) throws JSONException {
        return new JSONObject()
                .put("id", c.id).put("post_id", c.postId).put("type", c.type).put("comment", c.text)
                .put("content", url(r, c.content)).put("viewer_react", c.likes.contains(r.me.id) ? 1 : 0)
                .put("counts", new JSONObject().put("react_count", c.likes.size())
                        .put("comments_count", c.parent == 0 ? commentsOf(c.postId, c.id).size() : 0))
                .put("time", time(c.time)).put("parentCommentId", c.parent)
                .put("viewer_own", c.userId == r.me.id).put("user", user(r, users.get(c.userId)));
    }

    public JSONArray comments(StubServer.Req r, List<Comment> l) throws JSONException {
        JSONArray a = new JSONArray();
        for (Comment c : l) a.put(comment(r, c));
        return a;
    }

    /** Story.setupStoryFromJSON. */
    public JSONObject story(StubServer.Req r, Story s) throws JSONException {
        return new JSONObject()
                .put("id", s.id).put("user_id", s.userId).put("content", url(r, s.content)).put("storyTime", time(s.time))
                .put("viewer_viewed", s.views.contains(r.me.id)).put("viewer_own", s.userId == r.me.id)
                .put("views", s.views.size()).put("user", user(r, users.get(s.userId)));
    }

    public JSONArray stories(StubServer.Req r, List<Story> l) throws JSONException {
        JSONArray a = new JSONArray();
        for (Story s : l) a.put(story(r, s));
        return a;
    }

    /** Notification.setupNotificationFromJSON (notifyTime in UNIX seconds). */
    public JSONObject note(StubServer.Req r, Note n) throws JSONException {
        User u = users.get(n.from);
        return new JSONObject()
                .put("id", String.valueOf(n.id)).put("user_id", String.valueOf(u.id)).put("username", u.username)
                .put("profilePicture", url(r, u.picture)).put("name", u.name)
                .put("post_id", String.valueOf(n.postId)).put("comment_id", String.valueOf(n.commentId))
                .put("reply_id", String.valueOf(n.replyId)).put("action", n.action)
                .put("notifyTime", String.valueOf(n.time / 1000)).put("counts", 0);
    }
}
