// Stand-in for the app's REST backend: comments area of the stub server.
package server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import static server.StubServer.fail;

class Comments {
    Comments(StubServer s) {
        Store st = s.store;
        s.route("GET", "post/{id}/comments", r -> {
            List<Store.Comment> l = st.commentsOf(st.orig(Posts.visible(st, r)).id, 0);
            Collections.reverse(l);
            return new JSONObject().put("comments", st.comments(r, Store.page(l, r.i("from", 0), 10)));
        });
        s.route("POST", "post/{id}/comment/add", r -> {
            Store.Post o = st.orig(Posts.visible(st, r));
            Store.Comment c = add(st, r, o, 0);
            st.notify(o.userId, r.me.id, "add_comment", o.id, c.id, 0);
            Set<Integer> mentioned = st.mentions(c.text);
            mentioned.remove(o.userId);
            for (int id : mentioned) st.notify(id, r.me.id, "comment_mentioned", o.id, c.id, 0);
            return new JSONObject().put("comment", st.comment(r, c));
        });
        s.route("POST", "post/{id}/comment/{cid}/edit", r -> {
            Store.Comment c = comment(st, r, "cid");
            if (c.userId != r.me.id) throw new StubServer.Fail(403, "insufficient_permissions", "Not your comment.");
            c.text = r.need("comment");
            return new JSONObject().put("comment", st.comment(r, c));
        });
        s.route("POST", "post/{id}/comment/{cid}/delete", r -> remove(st, r, comment(st, r, "cid")));
        s.route("POST", "post/{id}/comment/{cid}/reply/{rid}/delete", r -> remove(st, r, comment(st, r, "rid")));
        s.route("POST", "post/{id}/comment/{cid}/like/{state}", r -> {
            Store.Comment c = comment(st, r, "cid");
            if (r.i("state") == 1) {
                if (c.likes.add(r.me.id)) st.notify(c.userId, r.me.id, "liked_comment", c.postId, c.parent == 0 ? c.id : c.parent, 0);
            } else {
                c.likes.remove(r.me.id);
            }
            return new JSONObject().put("result", new JSONObject().put("comment_id", c.id)
                    .put("viewer_react", c.likes.contains(r.me.id) ? 1 : 0).put("react_count", c.likes.size()));
        });
        s.route("GET", "post/{id}/comment/{cid}/likes", r -> Posts.users(st, r, new ArrayList<>(comment(st, r, "cid").likes)));
        s.route("GET", "post/{id}/comment/{cid}/replies", r -> {
            Store.Comment c = comment(st, r, "cid");
            if (c.parent != 0) c = st.comments.get(c.parent);
            List<Store.Comment> l = st.commentsOf(c.postId, c.id), page = new ArrayList<>();
            int from = r.i("from", 0);
            if (from == 0) {
                int size = 10, focus = r.i("focusComment", 0);
                for (int k = 0; k < l.size(); k++) if (l.get(k).id == focus) size = Math.max(size, k + 1);
                page.add(c);
                page.addAll(Store.page(l, 0, size));
            } else {
                page = Store.page(l, from - 1, 10);
            }
            return new JSONObject().put("replies", st.comments(r, page));
        });
        s.route("POST", "post/{id}/comment/{cid}/reply/add", r -> {
            Store.Comment parent = comment(st, r, "cid");
            if (parent.parent != 0) throw fail("invalid_parameter", "Replies cannot be replied to.");
            Store.Comment c = add(st, r, st.posts.get(parent.postId), parent.id);
            st.notify(parent.userId, r.me.id, "add_reply", c.postId, parent.id, c.id);
            return new JSONObject().put("comment", st.comment(r, c));
        });
        s.route("GET", "friends_name/{q}", r -> {
            String q = r.need("q").toLowerCase();
            List<Integer> ids = st.friends.of(r.me.id);
            for (int id : st.follows.of(r.me.id)) if (!ids.contains(id)) ids.add(id);
            List<Store.User> l = new ArrayList<>();
            for (Store.User u : st.usersOf(r, ids))
                if (l.size() < 10 && (u.username.contains(q) || u.name.toLowerCase().contains(q))) l.add(u);
            return new JSONObject().put("users", st.users(r, l));
        });
    }

    static Store.Comment add(Store st, StubServer.Req r, Store.Post o, int parent) throws Exception {
        Store.Comment c = new Store.Comment();
        c.type = r.i("type", 1);
        c.text = r.s("comment", "");
        if (c.type == 2) {
            c.content = r.file("content");
            if (c.content == null) throw fail("no_content", "The file part 'content' is missing.");
        } else if (c.text.trim().isEmpty()) {
            throw fail("empty_comment", "Write a comment first.");
        }
        c.id = st.next();
        c.postId = o.id;
        c.parent = parent;
        c.userId = r.me.id;
        st.comments.put(c.id, c);
        return c;
    }

    /** The comment named by path variable k, on the post {id}, that the viewer may see. */
    static Store.Comment comment(Store st, StubServer.Req r, String k) {
        Store.Post o = st.orig(Posts.visible(st, r));
        Store.Comment c = st.comments.get(r.i(k));
        if (c == null || c.postId != o.id || !st.visible(r.me, st.users.get(c.userId)))
            throw new StubServer.Fail(404, "comment_not_found", "This comment is not available.");
        return c;
    }

    static JSONObject remove(Store st, StubServer.Req r, Store.Comment c) throws Exception {
        if (c.userId != r.me.id && st.posts.get(c.postId).userId != r.me.id)
            throw new StubServer.Fail(403, "insufficient_permissions", "Not your comment.");
        st.comments.remove(c.id);
        st.comments.values().removeIf(x -> x.parent == c.id);
        return new JSONObject().put("result", new JSONObject().put("comment_id", c.id));
    }
}
