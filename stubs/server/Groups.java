// Stand-in for the app's REST backend: groups area of the stub server.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static server.StubServer.fail;

/**
 * Groups area: messaging groups with members and admins. The creator is the first admin; admins
 * rename the group, change its description and photo, add and remove members and make or unmake
 * admins; a member leaves (not the only admin while others stay); an admin deletes the group. The
 * chat relay sends group messages to every member through {@link Chat#setGroups}. Group ids come
 * from the store's sequence, so they never equal a user id (the app keys conversations by id).
 */
class Groups {
    static final int PAGE = 20, MEMBERS_PAGE = 50;

    static class Group {
        int id;
        String name, description = "", picture = "";
        long created = System.currentTimeMillis(), updated = created;
        final Set<Integer> members = new LinkedHashSet<>(), admins = new LinkedHashSet<>();
    }

    private final Store st;
    private final Map<Integer, Group> groups = new LinkedHashMap<>();

    Groups(StubServer s) {
        st = s.store;
        s.route("POST", "group/create", r -> {
            String name = r.need("group_name");
            if (name.trim().length() < 5) throw fail("invalid_group_name", "Group name should be 5 characters long.");
            Group g = new Group();
            g.id = st.next();
            g.name = name;
            g.description = r.s("group_description", "");
            g.members.add(r.me.id);
            g.admins.add(r.me.id);
            g.members.addAll(people(r));
            if (g.members.size() < 2) throw fail("invalid_participants", "Add at least one participant.");
            String f = r.file("content");
            if (f != null) g.picture = f;
            groups.put(g.id, g);
            return new JSONObject().put("result", new JSONObject().put("id", g.id).put("group_name", g.name)
                    .put("group_description", g.description).put("group_picture", Store.url(r, g.picture))
                    .put("group_creation", Store.time(g.created)).put("last_update", g.updated));
        });
        s.route("GET", "group/list", r -> {
            List<Group> mine = new ArrayList<>();
            for (Group g : groups.values()) if (g.members.contains(r.me.id)) mine.add(g);
            mine.sort((a, b) -> Long.compare(b.updated, a.updated));
            JSONArray a = new JSONArray();
            for (Group g : Store.page(mine, r.i("from", 0), PAGE)) {
                a.put(new JSONObject().put("id", g.id).put("group_name", g.name).put("group_description", g.description)
                        .put("group_creation", Store.time(g.created)).put("group_picture", Store.url(r, g.picture))
                        .put("last_update", g.updated).put("participants", g.members.size())
                        .put("isAdmin", g.admins.contains(r.me.id) ? 1 : 0));
            }
            return new JSONObject().put("groups", a);
        });
        s.route("GET", "group/participants", r -> {
            Group g = member(r);
            JSONArray a = new JSONArray();
            for (int id : Store.page(new ArrayList<>(g.members), r.i("from", 0), MEMBERS_PAGE)) {
                if (st.users.containsKey(id)) a.put(st.user(r, st.users.get(id)).put("isAdmin", g.admins.contains(id)));
            }
            return new JSONObject().put("users", a);
        });
        s.route("POST", "group/change_name", r -> {
            Group g = admin(r);
            g.name = r.need("group_name");
            return result(g, "group_name", g.name);
        });
        s.route("POST", "group/change_description", r -> {
            Group g = admin(r);
            g.description = r.need("group_description");
            return result(g, "group_description", g.description);
        });
        s.route("POST", "group/update_picture", r -> {
            Group g = admin(r);
            String f = r.file("content");
            if (f == null) throw fail("no_content", "The file part 'content' is missing.");
            g.picture = f;
            return result(g, "group_picture", Store.url(r, g.picture));
        });
        s.route("POST", "group/remove_photo", r -> {
            Group g = admin(r);
            g.picture = "";
            return result(g, "group_picture", "");
        });
        s.route("POST", "group/add_participants", r -> {
            Group g = admin(r);
            List<Integer> added = new ArrayList<>();
            for (int id : people(r)) if (g.members.add(id)) added.add(id);
            if (added.isEmpty()) throw fail("invalid_participants", "No one new to add.");
            return result(g, "participants", new JSONArray(added));
        });
        s.route("POST", "group/assign_admin", r -> {
            Group g = admin(r);
            int m = inGroup(g, r);
            g.admins.add(m);
            return result(g, "member_id", m);
        });
        s.route("POST", "group/remove_admin", r -> {
            Group g = admin(r);
            int m = inGroup(g, r);
            if (g.admins.contains(m) && g.admins.size() == 1) throw fail("insufficient_permissions", "A group needs an admin.");
            g.admins.remove(m);
            return result(g, "member_id", m);
        });
        s.route("POST", "group/remove_member", r -> {
            Group g = admin(r);
            int m = inGroup(g, r);
            if (m == r.me.id) throw fail("invalid_parameter", "Leave the group instead.");
            g.members.remove(m);
            g.admins.remove(m);
            return result(g, "member_id", m);
        });
        s.route("POST", "group/leave_group", r -> {
            Group g = member(r);
            if (g.admins.size() == 1 && g.admins.contains(r.me.id) && g.members.size() > 1)
                throw new StubServer.Fail(403, "insufficient_permissions", "You are the only admin of this group.");
            g.members.remove(r.me.id);
            g.admins.remove(r.me.id);
            if (g.members.isEmpty()) groups.remove(g.id);
            return result(g);
        });
        s.route("POST", "group/delete_group", r -> {
            Group g = admin(r);
            groups.remove(g.id);
            return new JSONObject().put("result", new JSONObject().put("group_id", g.id).put("deleted", true));
        });

        Chat.setGroups(st, new Chat.Groups() {
            @Override
            public Collection<Integer> members(long groupId) {
                Group g = groups.get((int) groupId);
                return g == null ? null : new ArrayList<>(g.members);
            }

            @Override
            public JSONObject info(StubServer.Req r, long groupId, int memberId) throws JSONException {
                Group g = groups.get((int) groupId);
                return new JSONObject().put("id", g.id).put("name", g.name).put("description", g.description)
                        .put("picture", Store.url(r, g.picture)).put("last_update", g.updated)
                        .put("isAvailable", g.members.contains(memberId)).put("isAdmin", g.admins.contains(memberId));
            }
        });
    }

    /** The users named in "participants" ("1,2,3"), each one the caller may see, the caller left out. */
    private List<Integer> people(StubServer.Req r) {
        List<Integer> l = new ArrayList<>();
        for (String p : r.s("participants", "").split(",")) {
            if (p.trim().isEmpty()) continue;
            Store.User u;
            try {
                u = st.users.get(Integer.parseInt(p.trim()));
            } catch (NumberFormatException e) {
                throw fail("invalid_parameter", "participants must be user ids");
            }
            if (!st.visible(r.me, u)) throw new StubServer.Fail(404, "invalid_user", "No such user.");
            if (u.id != r.me.id) l.add(u.id);
        }
        return l;
    }

    /** The group in "group_id" that the caller is a member of. */
    private Group member(StubServer.Req r) {
        Group g = groups.get(r.i("group_id"));
        if (g == null) throw new StubServer.Fail(404, "invalid_group", "No such group.");
        if (!g.members.contains(r.me.id)) throw new StubServer.Fail(403, "insufficient_permissions", "You are not a member of this group.");
        return g;
    }

    private Group admin(StubServer.Req r) {
        Group g = member(r);
        if (!g.admins.contains(r.me.id)) throw new StubServer.Fail(403, "insufficient_permissions", "Only admins can do this.");
        return g;
    }

    /** The member in "member_id". */
    private static int inGroup(Group g, StubServer.Req r) {
        int m = r.i("member_id");
        if (!g.members.contains(m)) throw new StubServer.Fail(404, "invalid_member", "Not a member of this group.");
        return m;
    }

    /** {"result":{"group_id","last_update", key, value...}} after a change (which moves last_update on). */
    private static JSONObject result(Group g, Object... kv) throws JSONException {
        g.updated = Math.max(System.currentTimeMillis(), g.updated + 1);
        JSONObject o = new JSONObject().put("group_id", g.id).put("last_update", g.updated);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return new JSONObject().put("result", o);
    }
}
