// Stand-in for the app's REST backend: stories area of the stub server.
package server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static server.StubServer.fail;

class Stories {
    Stories(StubServer s) {
        Store st = s.store;
        s.route("POST", "story/add", r -> {
            String f = r.file("content");
            if (f == null) throw fail("no_content", "The file part 'content' is missing.");
            Store.Story x = new Store.Story();
            x.id = st.next();
            x.userId = r.me.id;
            x.content = f;
            st.stories.put(x.id, x);
            return new JSONObject().put("story", st.story(r, x));
        });
        s.route("GET", "stories", r -> new JSONObject().put("stories", st.storyStrip(r)));
        s.route("GET", "stories/user/{user_id}", r -> {
            Store.User u = People.user(st, r, st.users.get(r.i("user_id")));
            return new JSONObject().put("stories", st.stories(r, st.liveStories(u.id)));
        });
        s.route("POST", "story/{id}/viewed", r -> {
            Store.Story x = story(st, r);
            if (!st.live(x)) throw fail("request_expired", "This story has expired.");
            if (x.userId != r.me.id) x.views.add(r.me.id);
            return new JSONObject().put("result", new JSONObject().put("story_id", x.id).put("views", x.views.size()));
        });
        s.route("POST", "story/{id}/delete", r -> {
            Store.Story x = own(st, r);
            st.stories.remove(x.id);
            return new JSONObject().put("result", new JSONObject().put("story_id", x.id));
        });
        s.route("POST", "story/{id}/restore", r -> {
            Store.Story x = own(st, r);
            if (st.live(x)) throw fail("invalid_parameter", "This story is still live.");
            x.time = System.currentTimeMillis();
            x.views.clear();
            return new JSONObject().put("story", st.story(r, x));
        });
        s.route("GET", "story/{id}/views", r -> Posts.users(st, r, new ArrayList<>(own(st, r).views)));
        s.route("GET", "my/stories", r -> {
            List<Store.Story> l = new ArrayList<>();
            for (Store.Story x : st.stories.values()) if (x.userId == r.me.id && !st.live(x)) l.add(0, x);
            return new JSONObject().put("stories", st.stories(r, l));
        });
    }

    static Store.Story story(Store st, StubServer.Req r) {
        Store.Story x = st.stories.get(r.i("id"));
        if (x == null || !st.visible(r.me, st.users.get(x.userId))) throw new StubServer.Fail(404, "story_not_found", "This story is not available.");
        return x;
    }

    static Store.Story own(Store st, StubServer.Req r) {
        Store.Story x = story(st, r);
        if (x.userId != r.me.id) throw new StubServer.Fail(403, "insufficient_permissions", "Not your story.");
        return x;
    }
}
