// Stand-in for the app's REST backend: profiles and people area of the stub server.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static server.StubServer.fail;

class People {
    People(StubServer s) {
        Store st = s.store;
        s.route("GET", "profile/{username}", r -> {
            Store.User u = user(st, r, st.find(r.s("username")));
            return new JSONObject().put("profile", st.user(r, u).put("posts", st.posts(r, Store.page(st.postsBy(r.me, u.id), 0, 10))));
        });
        s.route("GET", "profile/{username}/posts", r -> {
            Store.User u = user(st, r, st.find(r.s("username")));
            return new JSONObject().put("posts", st.posts(r, Store.page(st.postsBy(r.me, u.id), r.i("from", 0), 10)));
        });
        s.route("POST", "profile/{username}/follow", r -> {
            Store.User u = other(st, r, st.find(r.s("username")));
            if (st.follows.add(r.me.id, u.id)) st.notify(u.id, r.me.id, "follow", 0, 0, 0);
            return new JSONObject().put("user", st.user(r, u));
        });
        s.route("POST", "profile/{username}/unfollow", r -> {
            Store.User u = other(st, r, st.find(r.s("username")));
            st.follows.remove(r.me.id, u.id);
            return new JSONObject().put("user", st.user(r, u));
        });
        s.route("GET", "profile/{username}/list/{type}", r -> {
            Store.User u = user(st, r, st.find(r.s("username")));
            String type = r.s("type");
            List<Integer> ids = type.equals("friends") ? st.friends.of(u.id) : type.equals("followers") ? st.follows.to(u.id)
                    : type.equals("followings") ? st.follows.of(u.id) : null;
            if (ids == null) throw new StubServer.Fail(404, "not_found", "Unknown list " + type);
            return Posts.users(st, r, ids);
        });
        s.route("GET", "list/{id}/friends", r -> {
            Store.User u = user(st, r, st.users.get(r.i("id")));
            String q = r.s("search", "").trim().toLowerCase(Locale.ROOT);
            List<Integer> ids = new ArrayList<>();
            for (Store.User f : st.usersOf(r, st.friends.of(u.id)))
                if (f.username.contains(q) || f.name.toLowerCase(Locale.ROOT).contains(q)) ids.add(f.id);
            return Posts.users(st, r, ids);
        });
        s.route("GET", "friend_requests", r -> {
            List<Integer> ids = st.requests.to(r.me.id);
            Collections.reverse(ids);
            return new JSONObject().put("requests", st.users(r, Store.page(st.usersOf(r, ids), r.i("from", 0), 50)));
        });
        s.route("POST", "requests/{action}", r -> {
            Store.User u = other(st, r, st.users.get(r.i("friend_id")));
            int me = r.me.id;
            switch (r.s("action")) {
                case "new":
                    if (st.friends.has(me, u.id)) throw fail("already_friends", "You are already friends.");
                    if (st.requests.has(u.id, me)) {
                        befriend(st, me, u.id);
                    } else {
                        if (u.denyFriendRequest == 1) throw fail("insufficient_permissions", "This user does not take friend requests.");
                        if (st.requests.add(me, u.id)) st.notify(u.id, me, "friend_request", 0, 0, 0);
                    }
                    break;
                case "cancel":
                    if (!st.requests.remove(me, u.id)) throw fail("request_not_found", "There is no such request.");
                    break;
                case "accept":
                    if (!st.requests.has(u.id, me)) throw fail("request_not_found", "There is no such request.");
                    befriend(st, me, u.id);
                    break;
                case "reject":
                    if (!st.requests.remove(u.id, me)) throw fail("request_not_found", "There is no such request.");
                    break;
                case "remove":
                    if (!st.friends.remove(me, u.id)) throw fail("not_friends", "You are not friends.");
                    st.friends.remove(u.id, me);
                    break;
                default:
                    throw new StubServer.Fail(404, "not_found", "Unknown request action");
            }
            return new JSONObject().put("user", st.user(r, u));
        });
        s.route("POST", "user/{id}/block", r -> {
            Store.User u = other(st, r, st.users.get(r.i("id")));
            st.blocks.add(r.me.id, u.id);
            st.unlink(r.me.id, u.id);
            return new JSONObject().put("result", new JSONObject().put("user_id", u.id).put("blocked", true));
        });
        s.route("POST", "user/{id}/unblock", r -> {
            if (!st.blocks.remove(r.me.id, r.i("id"))) throw fail("not_blocked", "This user is not blocked.");
            return new JSONObject().put("result", new JSONObject().put("user_id", r.i("id")).put("blocked", false));
        });
        s.route("GET", "block_list", r -> {
            List<Store.User> l = new ArrayList<>();
            for (int id : st.blocks.of(r.me.id)) if (st.users.containsKey(id)) l.add(st.users.get(id));
            return new JSONObject().put("block_list", st.users(r, Store.page(l, r.i("from", 0), 50)));
        });
        s.route("POST", "settings/active_status", r -> {
            r.me.allowActiveStatus = r.i("allowActiveStatus") == 1 ? 1 : 0;
            return new JSONObject().put("result", new JSONObject().put("allowActiveStatus", r.me.allowActiveStatus));
        });
        s.route("POST", "profile/edit", r -> {
            Store.User u = r.me;
            if (r.s("name") != null) u.name = r.need("name").trim();
            u.about = r.s("about", u.about);
            u.homeland = r.s("homeland", u.homeland);
            u.gender = r.i("gender", u.gender);
            u.relationship = r.i("relationship", u.relationship);
            u.denyFriendRequest = r.i("denyFriendRequest", u.denyFriendRequest) == 1 ? 1 : 0;
            u.allowCalling = r.i("allowCalling", u.allowCalling) == 1 ? 1 : 0;
            return new JSONObject().put("user", st.user(r, u));
        });
        s.route("POST", "profile/picture", r -> {
            String f = r.file("content");
            if (f == null) throw fail("no_content", "The file part 'content' is missing.");
            r.me.picture = f;
            return new JSONObject().put("user", st.user(r, r.me));
        });
        s.route("GET", "search/{q}/profiles", r -> {
            String q = r.need("q").trim().toLowerCase(Locale.ROOT);
            List<Store.User> l = new ArrayList<>();
            for (Store.User u : st.users.values())
                if (st.visible(r.me, u) && (u.username.contains(q) || u.name.toLowerCase(Locale.ROOT).contains(q))) l.add(u);
            l.sort((a, b) -> rank(a, q) - rank(b, q));
            return new JSONObject().put("users", st.users(r, Store.page(l, r.i("from", 0), 20)));
        });
        s.route("POST", "update_location", r -> {
            r.me.lat = r.d("lat");
            r.me.lng = r.d("long");
            return new JSONObject().put("result", new JSONObject().put("latitude", r.me.lat).put("longitude", r.me.lng));
        });
        s.route("GET", "nearby", r -> {
            double lat = r.s("latitude") != null ? r.d("latitude") : r.me.lat != null ? r.me.lat : Double.NaN;
            double lng = r.s("longitude") != null ? r.d("longitude") : r.me.lng != null ? r.me.lng : Double.NaN;
            if (Double.isNaN(lat) || Double.isNaN(lng)) throw fail("location_unknown", "Send latitude and longitude.");
            List<Store.User> l = new ArrayList<>();
            for (Store.User u : st.users.values()) if (u.id != r.me.id && u.lat != null && st.visible(r.me, u)) l.add(u);
            l.sort((a, b) -> Double.compare(miles(lat, lng, a.lat, a.lng), miles(lat, lng, b.lat, b.lng)));
            JSONArray a = new JSONArray();
            for (Store.User u : Store.page(l, 0, 50))
                a.put(st.user(r, u).put("distance", Math.round(miles(lat, lng, u.lat, u.lng) * 100) / 100.0)
                        .put("latitude", String.valueOf(u.lat)).put("longitude", String.valueOf(u.lng)));
            return new JSONObject().put("users", a);
        });
        s.route("GET", "notifications", r -> {
            long before = Long.parseLong(r.s("uniq_id", "0").matches("\\d+") ? r.s("uniq_id", "0") : "0");
            JSONArray a = new JSONArray();
            for (int k = st.notes.size() - 1; k >= 0 && a.length() < 20; k--) {
                Store.Note n = st.notes.get(k);
                if (n.to == r.me.id && !n.action.equals("friend_request") && (before == 0 || n.id < before) && st.visible(r.me, st.users.get(n.from))) a.put(st.note(r, n));
            }
            return new JSONObject().put("notifications", a);
        });
    }

    static void befriend(Store st, int me, int other) {
        st.requests.remove(other, me);
        st.requests.remove(me, other);
        st.friends.add(me, other);
        st.friends.add(other, me);
        st.follows.add(me, other);
        st.follows.add(other, me);
        st.notify(other, me, "accept_request", 0, 0, 0);
    }

    static int rank(Store.User u, String q) {
        return u.username.equals(q) ? 0 : u.username.startsWith(q) ? 1 : u.name.toLowerCase(Locale.ROOT).startsWith(q) ? 2 : 3;
    }

    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** A user the viewer may see, else 404 profile_unavailable. */
    static Store.User user(Store st, StubServer.Req r, Store.User u) {
        if (!st.visible(r.me, u)) throw new StubServer.Fail(404, "profile_unavailable", "This profile is not available.");
        return u;
    }

    /** Another user the viewer may see. */
    static Store.User other(Store st, StubServer.Req r, Store.User u) {
        if (user(st, r, u).id == r.me.id) throw fail("invalid_parameter", "Not allowed on your own account.");
        return u;
    }
}
