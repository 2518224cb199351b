// Stand-in for the app's REST backend: feed and posts area of the stub server.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static server.StubServer.fail;

class Posts {
    static final List<String> KINDS = Arrays.asList("text", "image", "gif", "video");

    Posts(StubServer s) {
        Store st = s.store;
        s.route("GET", "feed/home", r -> {
            int from = r.i("from", 0);
            List<Store.Post> l = new ArrayList<>();
            for (Store.Post p : st.posts.values()) if (st.close(r.me.id, p.userId) && st.canSee(r.me, p)) l.add(p);
            JSONObject o = new JSONObject().put("posts", st.posts(r, Store.page(st.newest(l), from, 10)));
            if (from == 0) o.put("stories", st.storyStrip(r));
            return o;
        });
        s.route("POST", "add_post/{kind}", r -> {
            int type = KINDS.indexOf(r.s("kind")) + 1;
            if (type == 0) throw new StubServer.Fail(404, "not_found", "Unknown post type");
            String file = type == 1 ? null : r.file("content");
            if (type != 1 && file == null) throw fail("no_content", "The file part 'content' is missing.");
            String caption = r.s("caption", "");
            if (type == 1 && caption.trim().isEmpty()) throw fail("empty_post", "Write something to post.");
            Store.Post p = new Store.Post();
            p.id = st.next();
            p.userId = r.me.id;
            p.type = type;
            p.audience = Math.max(1, Math.min(3, r.i("audience", 3)));
            p.caption = caption;
            p.tags = r.s("tags", "").trim();
            if (file != null) p.contents.add(file);
            if (r.s("checkInAddress") != null) {
                p.place = r.s("checkInAddress");
                p.lat = r.d("lat");
                p.lng = r.d("long");
            }
            st.posts.put(p.id, p);
            return new JSONObject().put("post", st.post(r, p).put("post_id", String.valueOf(p.id)));
        });
        s.route("GET", "post/{id}", r -> {
            Store.Post p = visible(st, r);
            List<Store.Comment> l = st.commentsOf(st.orig(p).id, 0);
            List<Store.Comment> last = l.subList(Math.max(0, l.size() - 10), l.size());
            return new JSONObject().put("post", st.post(r, p).put("comments", st.comments(r, last)));
        });
        s.route("POST", "post/{id}/edit", r -> {
            Store.Post p = own(st, r);
            if (p.repostOf != 0) throw fail("insufficient_permissions", "A shared post cannot be edited.");
            p.caption = r.s("captions", r.s("caption", p.caption));
            p.tags = r.s("tags", p.tags).trim();
            return new JSONObject().put("post", st.post(r, p).put("post_id", p.id));
        });
        s.route("POST", "post/{id}/delete", r -> {
            Store.Post p = own(st, r);
            st.removePost(p);
            return new JSONObject().put("result", new JSONObject().put("post_id", p.id));
        });
        s.route("POST", "post/{id}/like/{state}", r -> {
            Store.Post o = st.orig(visible(st, r));
            if (r.i("state") == 1) {
                if (o.likes.add(r.me.id)) st.notify(o.userId, r.me.id, "liked_post", o.id, 0, 0);
            } else {
                o.likes.remove(r.me.id);
            }
            return new JSONObject().put("result", new JSONObject().put("post_id", o.id)
                    .put("viewer_react", o.likes.contains(r.me.id) ? 1 : 0).put("react_count", o.likes.size()));
        });
        s.route("POST", "post/{id}/repost", r -> {
            Store.Post o = st.orig(visible(st, r));
            if (o.audience != 3) throw fail("insufficient_permissions", "Only public posts can be shared.");
            for (Store.Post p : st.posts.values())
                if (p.repostOf == o.id && p.userId == r.me.id) throw fail("already_shared", "You already shared this post.");
            Store.Post p = new Store.Post();
            p.id = st.next();
            p.userId = r.me.id;
            p.repostOf = o.id;
            st.posts.put(p.id, p);
            st.notify(o.userId, r.me.id, "post_shared", o.id, 0, 0);
            return new JSONObject().put("post", st.post(r, p));
        });
        s.route("GET", "post/{id}/likes", r -> {
            Store.Post o = st.orig(visible(st, r));
            return users(st, r, new ArrayList<>(o.likes));
        });
        s.route("GET", "post/{id}/shares", r -> {
            Store.Post o = st.orig(visible(st, r));
            List<Integer> ids = new ArrayList<>();
            for (Store.Post p : st.newest(new ArrayList<>(st.posts.values()))) if (p.repostOf == o.id) ids.add(p.userId);
            return users(st, r, ids);
        });
        s.route("POST", "post/{id}/report", r -> {
            Store.Post o = st.orig(visible(st, r));
            o.reports.add(r.me.username + ": " + r.s("reason", ""));
            return new JSONObject().put("result", new JSONObject().put("post_id", o.id).put("reported", true));
        });
        s.route("POST", "post/{id}/view", r -> {
            Store.Post o = st.orig(visible(st, r));
            o.views.add(r.me.id);
            return new JSONObject().put("result", new JSONObject().put("post_id", o.id).put("views_count", o.views.size()));
        });
        s.route("*", "trending", r -> {
            List<Store.User> people = new ArrayList<>();
            for (Store.User u : st.users.values())
                if (u.id != r.me.id && !st.follows.has(r.me.id, u.id) && !st.friends.has(r.me.id, u.id) && st.visible(r.me, u)) people.add(u);
            people.sort((a, b) -> st.follows.to(b.id).size() - st.follows.to(a.id).size());
            List<Store.Post> popular = new ArrayList<>();
            for (Store.Post p : st.newest(new ArrayList<>(st.posts.values())))
                if (p.repostOf == 0 && p.audience == 3 && st.canSee(r.me, p)) popular.add(p);
            popular.sort((a, b) -> score(st, b) - score(st, a));
            JSONArray a = new JSONArray();
            a.put(new JSONObject().put("type", 0).put("title", "People to follow").put("users", st.users(r, Store.page(people, 0, 10))));
            a.put(new JSONObject().put("type", 1).put("title", "Popular posts").put("posts", st.posts(r, Store.page(popular, 0, 10))));
            return new JSONObject().put("trending", a);
        });
        s.route("GET", "search/{q}/posts", r -> {
            String q = r.need("q").trim().toLowerCase(Locale.ROOT);
            int type = r.i("type", 0);
            List<Store.Post> l = new ArrayList<>();
            for (Store.Post p : st.posts.values())
                if (p.repostOf == 0 && (type == 0 || p.type == type) && st.canSee(r.me, p) && matches(p, q)) l.add(p);
            return new JSONObject().put("posts", st.posts(r, Store.page(st.newest(l), r.i("from", 0), 10)));
        });
    }

    static boolean matches(Store.Post p, String q) {
        String caption = p.caption.toLowerCase(Locale.ROOT), tags = p.tags.toLowerCase(Locale.ROOT);
        if (!q.startsWith("#")) return caption.contains(q) || tags.contains(q);
        for (String t : (tags + " " + caption).split("[^\\p{L}\\p{N}_#]+"))
            if (t.equals(q)) return true;
        return false;
    }

    static int score(Store st, Store.Post p) {
        return p.likes.size() + st.commentCount(p.id) + st.repostCount(p);
    }

    static Store.Post visible(Store st, StubServer.Req r) {
        Store.Post p = st.posts.get(r.i("id"));
        if (p == null || !st.canSee(r.me, p)) throw new StubServer.Fail(404, "post_not_found", "This post is not available.");
        return p;
    }

    static Store.Post own(Store st, StubServer.Req r) {
        Store.Post p = visible(st, r);
        if (p.userId != r.me.id) throw new StubServer.Fail(403, "insufficient_permissions", "Not your post.");
        return p;
    }

    /** A page of 50 users that the viewer may see: {"users":[...]}. */
    static JSONObject users(Store st, StubServer.Req r, List<Integer> ids) throws Exception {
        return new JSONObject().put("users", st.users(r, Store.page(st.usersOf(r, ids), r.i("from", 0), 50)));
    }
}
